/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: only the
 * members the game calls. The connection that Connector.open("sms://" + number) gives; no
 * connection of this kind exists in MicroEmulator, so there every open fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
