/*
 * Sets the name, tooltip, function-key accelerator and icon of an AbstractAction; subclasses add
 * actionPerformed.
 */
package obvatia.ts;

import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Action of a touch-screen button: a description, the function key that triggers it (0 for none) and the
 * icon loaded from the class path.
 */
public abstract class ActionTS extends AbstractAction {

	public ActionTS(String description, int keyCode, String iconResource) {
		super(description);
		putValue(SHORT_DESCRIPTION, description);
		if (keyCode != 0) {
			// No modifiers are used, so the bare key triggers it.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, 0));
		}
		if (iconResource != null) {
			// The resource is looked up from the subclass's class; a missing resource leaves the
			// action without an icon.
			URL url = getClass().getResource(iconResource);
			if (url != null) {
				putValue(SMALL_ICON, new ImageIcon(url));
			}
		}
	}
}
