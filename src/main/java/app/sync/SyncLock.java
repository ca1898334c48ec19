/*
 * Abstract base holding one private static lock object.
 */
package app.sync;

public abstract class SyncLock {
    private static final Object sLock = new Object();
}
