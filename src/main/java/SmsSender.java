import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This is the sms send class. When called up, it connects to the given
 * address and sends a message. 
 */

public final class SmsSender extends Thread {
    private String address;
    private String message;

    private boolean sent = false;
    /**
     * Public so that the thread that started this sender can poll for completion.
     */
    public boolean finished = false;

    public SmsSender(String addr, String msg) {
        address = addr;
        message = msg;
    }
    
    public final void run () {
    	send();
    }

    /**
     * Try to send the message, set finish flag and return true if success
     * @return boolean if success
     */
    public final boolean send() {
        // A sender works only once; later calls return false without sending.
        if (finished) {
            return false;
        }
        // Sends to the given number on port 5000.
        String url = "sms://" + address + ":5000";
        MessageConnection smsconn = null;
        try {
            smsconn = (MessageConnection) Connector.open(url);
            TextMessage txt = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            
            txt.setPayloadText(message);
            smsconn.send(txt);
            sent = true;
        } catch (Exception e) {
            // A failure still sets finished, so pollers stop waiting.
            finished = true;
            return false;
        } 

        // close connection
        try {
            if (smsconn != null) {
                smsconn.close();
            }
        } catch (Exception e1) {
        }
        
        // finished is set after the close attempt; sent holds the result.
        finished = true;
        return sent;
    }    
}
