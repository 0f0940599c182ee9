/*
 * Event that carries nothing but its source, handed to ChangeColorListener.changeColorPerformed.
 */
package obvatia.event;

import java.util.EventObject;

/**
 * The user chose another colour; the source is the colour chooser button.
 */
public class ChangeColorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ChangeColorEvent(Object source) {
		super(source);
	}
}
