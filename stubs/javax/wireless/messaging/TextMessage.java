/*
 * Stand-in for the WMA (JSR 120) TextMessage interface, which no registry serves: the member the
 * game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
