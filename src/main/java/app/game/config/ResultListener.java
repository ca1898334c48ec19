package app.game.config;

/**
 * Receives the outcome of an asynchronous step, such as a Play Games sign-in.
 */
public interface ResultListener {
    /**
     * success tells only whether the step completed; no error detail comes with it.
     */
    void onResult(boolean success);
}
