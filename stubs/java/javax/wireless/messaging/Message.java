// Stand-in for the WMA API (JSR 120), which no registry serves: only what SmsSender uses.
package javax.wireless.messaging;

/**
 * A message that a MessageConnection sends.
 */
public interface Message {
}
