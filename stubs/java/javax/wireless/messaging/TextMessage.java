// Stand-in for the WMA API (JSR 120), which no registry serves: only what SmsSender uses.
package javax.wireless.messaging;

/**
 * A message with text as its payload.
 */
public interface TextMessage extends Message {
  void setPayloadText(String data);
}
