package obvatia.swing;

/**
 * Marks the window that holds the pull-down menu of the client (the main frame).
 */
public interface PullDownMenuIC {
}
