/*
 * Stand-in for the phone's SMS device (JSR 120, javax.wireless.messaging) used
 * to run the game in MicroEmulator. This is NOT the real JSR 120 API: it holds
 * only what the game's SmsSender uses, written from those callers.
 */
package javax.wireless.messaging;

/** A message that a {@link MessageConnection} can send. */
public interface Message
{
}
