/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: only the
 * members the game calls. A message handed to MessageConnection.send.
 */
package javax.wireless.messaging;

public interface Message {
}
