package com.zenravio.lib;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one entry {destination, body, prompt} of a payment as a text message.
 */
public final class SMSSender {

	/**
	 * Returns false when the message could not be sent, for whatever reason.
	 */
	public boolean send(String[] message) {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + message[0]);
			TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			text.setPayloadText(message[1]);
			connection.send(text);
			connection.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
