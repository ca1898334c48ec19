package app.game2;

/**
 * A task that redraws its own view; while it runs it is the controller's view host.
 */
public interface GameListener {

    /**
     * Redraws the view this task owns while it is the controller's view host.
     */
    void refreshView();
}
