/*
 * Part of the stand-in for the game's servers (see StandIn): the field encodings that the client's
 * ByteStream reads and writes. All numbers are big-endian; a string is a short byte count followed
 * by that many UTF-8 bytes, and a count of 0 is "".
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reader takes fields one at a time from a fixed request byte array, and Writer appends fields to
 * a growing buffer whose bytes toByteArray returns. Each Writer method returns the writer, so a
 * reply's fields chain in wire order, and Writer rethrows stream errors as IllegalStateException.
 */
final class Wire {

    private Wire() {
    }

    /** Reads the fields of a request payload. */
    static final class Reader {
        private final DataInputStream in;

        Reader(byte[] data) {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }

        int b() throws IOException {
            return in.readByte();
        }

        boolean z() throws IOException {
            return in.readByte() != 0;
        }

        int s() throws IOException {
            return in.readShort();
        }

        int i() throws IOException {
            return in.readInt();
        }

        String str() throws IOException {
            int len = in.readShort();
            if (len <= 0) {
                return "";
            }
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /** Whether fields are left to read. */
        boolean more() throws IOException {
            return in.available() > 0;
        }
    }

    /** Writes the fields of a reply payload. */
    static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Writer b(int value) {
            try {
                out.writeByte(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer z(boolean value) {
            return b(value ? 1 : 0);
        }

        Writer s(int value) {
            try {
                out.writeShort(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer i(int value) {
            try {
                out.writeInt(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer l(long value) {
            try {
                out.writeLong(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer bytes(byte[] data, int offset, int length) {
            try {
                out.write(data, offset, length);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer str(String value) {
            byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            s(data.length);
            try {
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
