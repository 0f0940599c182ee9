/*
 * Single-method listener interface, so a lambda can implement it. The event's source tells what
 * fired.
 */
package obvatia.event;

import java.util.EventListener;

/**
 * Told when the user chose another colour on a colour chooser button.
 */
public interface ChangeColorListener extends EventListener {

	public void changeColorPerformed(ChangeColorEvent event);
}
