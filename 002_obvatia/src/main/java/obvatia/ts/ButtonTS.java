/*
 * Styles a JButton for touch use and binds its action's function key in the window. setAction
 * moves that key binding from the old action to the new one, and prepareAction wraps a plain
 * button in an action so that the binding and the enabled state sit in one action.
 */
package obvatia.ts;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Button of the touch screens: big font, text beside or below the icon, and the function key of its action
 * bound in the window.
 */
public class ButtonTS extends JButton {

	public ButtonTS() {
		this(SwingConstants.CENTER, SwingConstants.BOTTOM);
	}

	/**
	 * @param horizontalTextPosition
	 *            where the text stands beside the icon (SwingConstants)
	 * @param verticalTextPosition
	 *            where the text stands above or below the icon (SwingConstants)
	 */
	public ButtonTS(int horizontalTextPosition, int verticalTextPosition) {
		super();
		setFont(TSSettings.BUTTON_FONT);
		setHorizontalTextPosition(horizontalTextPosition);
		setVerticalTextPosition(verticalTextPosition);
		// Because the button takes no focus, a press leaves the focus where it was, for example in
		// a text field.
		setFocusable(false);
	}

	/**
	 * Sets the icon from a class path resource.
	 */
	public void setIconResource(String resource) {
		URL url = getClass().getResource(resource);
		// A missing resource removes the icon instead of failing.
		setIcon(url == null ? null : new ImageIcon(url));
	}

	/**
	 * Gives a button without an action one of its own (its text and icon, enabled as the button), so
	 * that its enabled state is kept in an action; the listeners of the button stay as they are.
	 */
	protected void prepareAction() {
		if (getAction() != null) {
			return;
		}
		// The action does nothing itself, so a press still runs only the listeners already added.
		Action a = new ActionTS(getText(), 0, null) {
			public void actionPerformed(ActionEvent e) {
			}
		};
		// setAction takes the icon and the enabled state from the action, so these are copied in
		// first to keep the button as it is.
		a.putValue(Action.SMALL_ICON, getIcon());
		a.setEnabled(isEnabled());
		setAction(a);
	}

	@Override
	public void setAction(Action a) {
		Action old = getAction();
		if (old != null && old.getValue(Action.ACCELERATOR_KEY) != null) {
			// Drops the old key binding so the old function key no longer presses this button.
			getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove((KeyStroke) old.getValue(Action.ACCELERATOR_KEY));
			getActionMap().remove(old);
		}
		super.setAction(a);
		if (a != null && a.getValue(Action.ACCELERATOR_KEY) != null) {
			// the function key triggers the action wherever the focus is in the window
			getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) a.getValue(Action.ACCELERATOR_KEY), a);
			// The action is its own key in both maps, which is what the removal above looks up.
			getActionMap().put(a, a);
		}
	}
}
