// Stand-in for the SMS centre of a phone's network. MicroEmulator opens
// "sms://" addresses through the class org.microemu.cldc.sms.Connection; this
// one delivers a text message by writing its number and text as one line to
// standard output, and refuses an address with no phone number in it.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
  // the phone number of the address sms://<number>:<port>
  private String number;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
    Connection connection = new Connection();
    String address = name.substring(name.indexOf("//") + 2);
    int port = address.indexOf(':');
    connection.number = port < 0 ? address : address.substring(0, port);
    return connection;
  }

  public Message newMessage(String type) {
    // Any type gives a text message here; WMA throws IllegalArgumentException for an unknown type.
    return new Text();
  }

  public void send(Message msg) throws IOException {
    if (number.length() == 0) {
      throw new IOException("No phone number in the address");
    }
    System.out.println("SMS to " + number + ": " + ((Text) msg).text);
  }

  public void close() {
  }

  // a text message: its payload
  static class Text implements TextMessage {
    String text;

    public void setPayloadText(String data) {
      text = data;
    }
  }
}
