package obvatia.util;

import java.awt.Component;

/**
 * Shows an error to the user of a program that has its own error dialog (the touch-screen
 * stations); ExceptionHandler uses it instead of its own dialog once it is set.
 */
public interface IABSDialogError {

	/** Shows the message, with its details, over the parent (which may be null). */
	void showError(Component parent, String message, String details);
}
