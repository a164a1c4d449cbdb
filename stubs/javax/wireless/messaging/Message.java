package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's interface (no registry serves that API): only what
 * the game calls.
 */
public interface Message {
}
