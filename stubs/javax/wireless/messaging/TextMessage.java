/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: the members SmsSender
 * calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
