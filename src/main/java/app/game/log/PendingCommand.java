/*
 * One queued remote command: a type code plus its byte value.
 */
package app.game.log;

public final class PendingCommand {
    public int type;
    public int value;
}
