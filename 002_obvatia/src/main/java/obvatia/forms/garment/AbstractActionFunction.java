/*
 * Gives a Swing action only its name, which is what a button built from it shows; subclasses
 * supply actionPerformed.
 */
package obvatia.forms.garment;

import javax.swing.AbstractAction;

/**
 * An action of a screen button (and its key), named by its function; the screen gives what it
 * does in actionPerformed.
 */
public abstract class AbstractActionFunction extends AbstractAction {

	public AbstractActionFunction(String functionName) {
		super(functionName);
	}
}
