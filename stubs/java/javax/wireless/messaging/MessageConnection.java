// Stand-in for the WMA API (JSR 120), which no registry serves: only what SmsSender uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that makes messages and sends them to its address.
 */
public interface MessageConnection extends Connection {
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
