package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's interface: only what the game calls.
 */
public interface TextMessage extends Message {

	void setPayloadText(String text);
}
