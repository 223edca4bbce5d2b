/*
 * Runs one login request on a thread started by the constructor: an HTTP GET whose response
 * supplies a user id and session key for GameConfig, either as headers or as key=value text in the
 * body. Both values are first set to "1". The request succeeds only when both end up non-null and
 * different from "1", which sets parent.hasResource. The status field bounds the attempt loop and
 * is raised to 2 on failure, so a failed first attempt gets exactly one retry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class ServerRequest implements Runnable {

     private String onlineHost;
     private String pathSuffix;
     private GameProtocol parent;
     private Thread thread;
     // número de tentativas; 2 repete após falha, -1 encerra
     private byte status;

     public ServerRequest(GameProtocol midlet, String service, String server) {
          this.pathSuffix = "";
          this.onlineHost = "";
          this.parent = midlet;
          this.onlineHost = service;
          this.pathSuffix = server;
          this.status = 1;
          
          if (this.thread == null) {
               this.thread = new Thread(this);
          }
          
          // The success check treats these placeholders as not logged in.
          GameConfig.userId = "1";
          GameConfig.sessionKey = "1";

          this.thread.start();
     }

     public final void run() {
          // status is re-read on each pass. Starting at 1 gives one attempt, a failure sets 2 to
          // allow a second, and -1 ends the loop at once. Once attempt reaches 2 the loop ends
          // whatever the retry does.
          for (byte attempt = 0; attempt < this.status; attempt++) {
               HttpConnection httpConnection = null;
               DataInputStream inputStream = null;
               try {
                    try {
                         // With loginStep 0 the URL uses serverAddresses[4] and the real host goes
                         // in X-Online-Host; otherwise the host is used directly. Mode 3 opens the
                         // connection for reading and writing.
                         if (GameConfig.loginStep == 0) {
                              // acesso pelo gateway da operadora
                              httpConnection = (HttpConnection) Connector.open(new StringBuffer()
                                      .append(GameConfig.protocol).append(GameConfig.serverAddresses[4]).append(this.pathSuffix)
                                      .toString(), 3);
                              httpConnection.setRequestProperty("X-Online-Host", this.onlineHost);
                              httpConnection.setRequestProperty("Accept", "*/*");

                         } else {
                              httpConnection = (HttpConnection) Connector.open(new StringBuffer()
                                      .append(GameConfig.protocol).append(this.onlineHost).append(this.pathSuffix)
                                      .toString(), 3);
                         }

                         httpConnection.setRequestMethod("GET");
                         int statusCode = 0;

                         // Any status other than 200 throws into the catch below, which marks a
                         // retry.
                         if ((statusCode = httpConnection.getResponseCode()) != HttpConnection.HTTP_OK) {
                              this.status = 2;
                              throw new IOException(new StringBuffer().append("HTTP response code: ").append(statusCode)
                                      .toString());

                         }

                         // leitura hRet
                         String hRet = httpConnection.getHeaderField("hRet");
                         httpConnection.getHeaderField("status");
                         // Header values are taken first; a body, when one is read, overwrites
                         // them.
                         GameConfig.userId = httpConnection.getHeaderField("userId");
                         GameConfig.sessionKey = httpConnection.getHeaderField("key");

                         if (hRet != null) {

                              // An hRet header stops retries, unless the user id or key headers
                              // are missing or "1"; the check below then turns it back into a
                              // retry.
                              this.status = -1;

                         } else {
                              inputStream = ((InputConnection) httpConnection).openDataInputStream();
                              String body = null;

                              // A known length is read in 1024-byte chunks, and an early end
                              // throws EOFException. Otherwise bytes are read one at a time until
                              // the end of the stream.
                              int length = (int) ((ContentConnection) httpConnection).getLength();

                              if (length > 0) {

                                   ByteArrayOutputStream out = new ByteArrayOutputStream();
                                   byte[] chunk = new byte[1024];
                                   int remaining = length;
                                   while (remaining > 0) {
                                        int read = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
                                        if (read == -1) {
                                             throw new EOFException();
                                        }
                                        out.write(chunk, 0, read);
                                        remaining -= read;
                                   }
                                   byte[] buffer = out.toByteArray();
                                   body = new String(buffer, 0, buffer.length, "UTF-8");
                              } else {

                                   int count = 0;
                                   ByteArrayOutputStream out = new ByteArrayOutputStream();
                                   int value;

                                   while ((value = inputStream.read()) != -1) {
                                        out.write(value);
                                        count++;
                                   }

                                   if (count > 0) {
                                        byte[] buffer = out.toByteArray();
                                        body = new String(buffer, 0, count, "UTF-8");

                                   }
                              }

                              if (body != null) {
                                   // After CRLF pairs are removed, userId is the text between
                                   // "userId=" and "key=", and the key runs from after "key=" to
                                   // the end. For example, hRet=0status=1userId=42key=ab gives
                                   // "42" and "ab".
                                   body = GuiUtil.removeSubstring(body, "\r\n");

                                   // nessa ordem: hRet, status, userId, key
                                   int[] positions;
                                   (positions = new int[8])[0] = body.indexOf("hRet=") + 5;
                                   positions[1] = body.indexOf("status=");
                                   positions[2] = positions[1] + 7;
                                   positions[3] = body.indexOf("userId=");
                                   positions[4] = positions[3] + 7;
                                   positions[5] = body.indexOf("key=");
                                   positions[6] = positions[5] + 4;
                                   positions[7] = body.length();

                                   body.substring(positions[0], positions[1]);
                                   body.substring(positions[2], positions[3]);
                                   GameConfig.userId = body.substring(positions[4], positions[5]);
                                   GameConfig.sessionKey = body.substring(positions[6], positions[7]);
                              }

                              inputStream.close();
                         }

                         // Success needs both values present and changed from the placeholder;
                         // otherwise another attempt is allowed.
                         if ((GameConfig.userId == null) || (GameConfig.userId.equals("1"))
                                 || (GameConfig.sessionKey == null) || (GameConfig.sessionKey.equals("1"))) {
                              this.status = 2;
                         } else {
                              this.parent.hasResource = true;
                         }
                    } catch (Exception ex) {
                         this.status = 2;
                    }
               } finally {
                    // The stream and connection are closed after every attempt, and errors from
                    // closing are ignored.
                    try {
                         if (inputStream != null)
                              inputStream.close();
                    } catch (IOException ex) {
                    }
                    try {
                         if (httpConnection != null)
                              httpConnection.close();
                    } catch (IOException ex) {
                    }
               }
          }
     }
}
