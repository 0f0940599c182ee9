/*
 * A non-focusable button bound to a function key through the WHEN_IN_FOCUSED_WINDOW input map, so
 * the key works wherever focus is in the window. The constructor sets the key text, font and
 * margin, then maps the keystroke to an action that clicks the button.
 */
package obvatia.scan;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Button of the scan screens with a function key: the text shows the key ("F5 Repair"), and the key
 * presses the button anywhere in its window (F6 and F8 on their release, as the main frame leaves only
 * their release to the screens).
 */
public class JScanButton extends JButton {

	public static final Insets BTN_MARGIN = new Insets(2, 4, 2, 4);

	protected int keyCode;

	/** The modifiers of the key (InputEvent masks, e.g. 2 for Ctrl); 0 for the key alone. */
	protected int modifiers;

	public JScanButton(int keyCode, String text) {
		this(keyCode, text, null);
	}

	public JScanButton(int keyCode, String text, Action action) {
		this(keyCode, 0, text, action);
	}

	public JScanButton(int keyCode, int modifiers, String text, Action action) {
		super();
		this.keyCode = keyCode;
		this.modifiers = modifiers;
		if (action != null) {
			this.setAction(action);
		}
		// the key in front of the constructor's text only: the screens set later texts with their key themselves
		this.setText(this.keyCode == 0 || text == null ? text : keyText() + " " + text);
		this.setFont(ABSScanSettings.BUTTON_FONT);
		this.setMargin(BTN_MARGIN);
		// Not focusable, so clicking it leaves keyboard focus where it was.
		this.setFocusable(false);
		// The action-map name is built from the key and the modifiers; for example, F5 alone gives
		// "JScanButton116_0".
		String name = "JScanButton" + keyCode + "_" + modifiers;
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, modifiers,
				keyCode == KeyEvent.VK_F6 || keyCode == KeyEvent.VK_F8), name);
		this.getActionMap().put(name, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The key is ignored while the button is disabled or not showing, so a button on a
				// hidden screen cannot fire.
				if (JScanButton.this.isEnabled() && JScanButton.this.isShowing()) {
					JScanButton.this.doClick();
				}
			}
		});
	}

	/**
	 * The name of the key ("F5", "Ctrl+F5").
	 */
	private String keyText() {
		String key = KeyEvent.getKeyText(this.keyCode);
		if (this.modifiers != 0) {
			// Modifier text comes first, so mask 2 with F5 gives "Ctrl+F5".
			key = KeyEvent.getKeyModifiersText(this.modifiers) + "+" + key;
		}
		return key;
	}
}
