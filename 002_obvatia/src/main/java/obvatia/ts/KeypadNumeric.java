/*
 * Builds a 4x3 grid of digit, clear and point keys, with a read-only display above it and an Enter
 * button below. Each key press appends to the display or clears it. Enter takes the text, empties
 * the display and passes the text to every registered IScreenTS through keypadTextEntered. The
 * point key is enabled only in TYPE_DECIMAL.
 */
package obvatia.ts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Numeric keypad of the touch screens: digits typed on it gather in its field; Enter hands the text to
 * every listening screen and clears the field.
 */
public class KeypadNumeric extends JPanel {

	/** digits only */
	public static final int TYPE_INTEGER = 0;
	/** digits and the decimal point */
	public static final int TYPE_DECIMAL = 1;

	private final JTextField display = new JTextField();
	private final ArrayList<IScreenTS> listeners = new ArrayList<IScreenTS>();
	private JButton btnPoint;
	private int type = TYPE_INTEGER;

	public KeypadNumeric() {
		super(new BorderLayout(4, 4));
		display.setFont(TSSettings.TEXT_FIELD_FONT);
		// Read-only, so text reaches the display only through the keys and not through a keyboard.
		display.setEditable(false);
		display.setHorizontalAlignment(JTextField.RIGHT);
		add(display, BorderLayout.NORTH);

		JPanel keys = new JPanel(new GridLayout(4, 3, 4, 4));
		String[] labels = { "7", "8", "9", "4", "5", "6", "1", "2", "3", "C", "0", "." };
		for (int i = 0; i < labels.length; i++) {
			JButton b = new JButton(labels[i]);
			b.setFont(TSSettings.BUTTON_DIGIT_FONT);
			// Not focusable, so tapping a key leaves the keyboard focus where it was on the
			// screen.
			b.setFocusable(false);
			b.setPreferredSize(new Dimension(70, 60));
			// A final copy of the label is needed for the anonymous listener; each button passes
			// its own label to keyPressed.
			final String key = labels[i];
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					keyPressed(key);
				}
			});
			if (".".equals(key)) {
				btnPoint = b;
			}
			keys.add(b);
		}
		add(keys, BorderLayout.CENTER);

		JButton enter = new JButton("Enter");
		enter.setFont(TSSettings.BUTTON_BIG_FONT);
		enter.setFocusable(false);
		enter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enter();
			}
		});
		add(enter, BorderLayout.SOUTH);
		// Starts in integer mode, which disables the point key; btnPoint is assigned in the loop
		// above, so this call has to come after it.
		setType(TYPE_INTEGER);
	}

	private void keyPressed(String key) {
		if ("C".equals(key)) {
			clear();
		} else if (!".".equals(key) || display.getText().indexOf('.') < 0) {
			display.setText(display.getText() + key);
		}
	}

	private void enter() {
		String text = display.getText();
		// Cleared before the listeners run, so the display is empty for the next entry even if a
		// listener throws.
		clear();
		// a copy, a listener may leave the keypad while it handles the text
		for (IScreenTS listener : new ArrayList<IScreenTS>(listeners)) {
			listener.keypadTextEntered(text);
		}
	}

	public void addKeypadListener(IScreenTS listener) {
		// Ignores null and a screen that is already registered, so each screen gets the text once
		// per Enter.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeKeypadListener(IScreenTS listener) {
		listeners.remove(listener);
	}

	public void clear() {
		display.setText("");
	}

	/**
	 * @param type
	 *            TYPE_INTEGER or TYPE_DECIMAL
	 */
	public void setType(int type) {
		this.type = type;
		btnPoint.setEnabled(type == TYPE_DECIMAL);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// JPanel.setEnabled does not reach child components, so the state is pushed down
		// recursively to the display, every key and Enter.
		for (java.awt.Component c : getComponents()) {
			setEnabled(c, enabled);
		}
	}

	private void setEnabled(java.awt.Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof java.awt.Container) {
			for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
				setEnabled(child, enabled);
			}
		}
	}
}
