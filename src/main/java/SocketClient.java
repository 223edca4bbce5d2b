/*
 * Opens one socket to SERVER_URL at construction, frames outgoing messages, and collects incoming
 * payloads into a growing buffer. send writes a marker, length, tab index, session id and code
 * before the data. receive skips to the marker, copies the tab index and session id into
 * GameConfig, and appends the payload. flushBuffer passes the accumulated bytes to the owner's
 * reader and empties the buffer, and it shares the instance lock with appendChunk. The streams are
 * static, so every instance uses the same pair.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient {

	/**
	 * send refuses to write while this is false, and each received packet sets it back to true.
	 */
	public static boolean connected = true;

	private volatile boolean connecting = false;

	public static boolean connectEnabled = true;

	public byte state = 0;

	public static byte STATE_IDLE = 0;

	private static byte STATE_WRITE_ERROR = 1;

	public static byte STATE_READY = 2;

	private static byte STATE_FAILED = 3;

	public static byte STATE_CONNECTED = 4;

	/**
	 * Starts at 3072 bytes and grows in steps of 3072 inside appendChunk.
	 */
	private byte[] receiveBuffer = new byte[3072];

	private int bufferLength = 0;

	private byte[] chunk;

	private SocketConnection socket;

	private static DataInputStream input;

	private static DataOutputStream output;

	private final GameProtocol owner;

	public static String SERVER_URL = "socket://203.0.113.10:1888";

	private int payloadLength;

	public SocketClient(GameProtocol owner)
	{
		this.state = 0;
		this.owner = owner;
		this.connecting = true;
		if (connectEnabled) {
			try {
				// Mode 3 is Connector.READ_WRITE, and false asks for no timeout exceptions.
				socket = (SocketConnection) Connector.open(SERVER_URL, 3, false);
				socket.setSocketOption((byte) 2, 0);
				socket.setSocketOption((byte) 0, 0);
				socket.setSocketOption((byte) 1, 5);

				input = ((InputConnection) socket).openDataInputStream();
				output = ((OutputConnection) socket).openDataOutputStream();
				new MessageLoop(this);

				connecting = false;
				this.state = STATE_CONNECTED;
				return;
			} catch (Exception e) {
				// On any failure the partly opened streams are closed before the state is set.
				close2();

				this.state = STATE_FAILED;
				System.out.println("[FATAL ERROR]:无法建立网络连接!");
			}
		}
	}

	public final void close2()
	{
		this.connecting = true;
		if (input != null) {
			try {
				input.close();
			} catch (IOException ignored) {}
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException ignored) {}
		}
		if (socket != null) {
			try {
				((Connection) socket).close();
			} catch (IOException ignored) {}
		}
		input = null;
		output = null;
		socket = null;
	}

	private synchronized void appendChunk()
	{
		try {
			// Grows until the payload fits. For example, 3000 buffered bytes plus 500 incoming
			// need 3500, which takes one step to 6144.
			while (this.bufferLength + this.payloadLength > this.receiveBuffer.length) {
				byte[] newBuf = new byte[this.receiveBuffer.length + 3072];
				System.arraycopy(this.receiveBuffer, 0, newBuf, 0, this.receiveBuffer.length);
				this.receiveBuffer = newBuf;
			}
			System.arraycopy(this.chunk, 0, this.receiveBuffer, this.bufferLength, this.payloadLength);
			this.bufferLength += this.payloadLength;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("==" + e.getMessage());
		}
	}

	public final synchronized void flushBuffer()
	{
		if (this.bufferLength > 0) {
			this.owner.reader.wrap(this.receiveBuffer, this.bufferLength);
			this.bufferLength = 0;
		}
	}

	public final boolean send(int code, byte[] data)
	{
		if (!connected) {
			return false;
		}
		if (output == null) return false;
		// Codes outside this list are recorded as the owner's pendingOp before sending.
		if ((code != 1) && (code != 143) && (code != 133) && (code != 136) && (code != 11) && (code != 160) && (code != 288)) {
			this.owner.pendingOp = code;
		}
		try {
			// packet start marker
			output.writeShort(9253);
			// The 9 covers this length field (2), tab index (1), session id (4) and code (2), so
			// 20 data bytes give 29.
			output.writeShort((short) (9 + data.length));
			output.writeByte(GameConfig.tabIndex);
			output.writeInt(GameConfig.sessionId);
			output.writeShort((short) code);
			output.write(data);
			output.flush();
			return true;
		} catch (IOException e) {
			this.state = STATE_WRITE_ERROR;
			e.printStackTrace();
		}
		return false;
	}

	static void receive(SocketClient c)
	{
		try {
			// skip until the packet start marker
			while (c.input.readShort() != 9253) {}
			// Removing the 2-byte length field and the 5 bytes of tab index and session id leaves
			// the code plus data, so 29 gives 22.
			c.payloadLength = (c.input.readShort() - 2);
			GameConfig.tabIndex = c.input.readByte();
			GameConfig.sessionId = c.input.readInt();
			c.payloadLength -= 5;
			if (c.payloadLength < 0) {
				throw new IOException("invalid packet length: " + c.payloadLength);
			}
			c.chunk = new byte[c.payloadLength];
			int offset = 0;
			int n = 0;
			int toRead;
			// read may return fewer bytes than asked, so the loop continues until the whole
			// payload is in the chunk.
			if ((toRead = c.payloadLength) > 0) for (; (offset != toRead) && (n != -1); offset += n) {
				n = c.input.read(c.chunk, offset, toRead - offset);
				if (n == -1) throw new IOException("end of stream before packet end");
			}
			c.appendChunk();
			// Counts each complete packet.
			GameConfig.state += 1;
			if (!connected) connected = true;
		} catch (Throwable thrown) {
			// Passes any failure on unchanged without receive having to declare it.
			throw rethrow(thrown);
		}
	}

	static GameProtocol getOwner(SocketClient client)
	{
		return client.owner;
	}

	/** Rethrows the given throwable unchanged without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
