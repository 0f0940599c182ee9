/*
 * Holds a long value in the range min to max and shows it in a text field beside a plus and a
 * minus button. The buttons, and a read of the typed text on Enter or focus loss, all go through
 * setValue. setValue clamps the number, rewrites the text when it differs and fires "value" only
 * on a real change. The field value is the state they share; the text is read back into it only at
 * those two moments.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A number field with up and down buttons, between a minimum and a maximum, changed by a step. A change
 * of the value fires the property "value". The text typed goes through forceUppercase first.
 */
public class JABSCustomSpinner extends JPanel {

	private final long min;
	private final long max;
	private final int step;
	private long value;
	private JTextField txtValue;
	private JButton btnUp;
	private JButton btnDown;

	/**
	 * The initial value is clamped before the text field is made, so the first text shown is
	 * already in range.
	 */
	public JABSCustomSpinner(long min, long max, int step, long initialValue) {
		super(new BorderLayout());
		this.min = min;
		this.max = max;
		this.step = step;
		this.value = clamp(initialValue);
		txtValue = new JTextField(String.valueOf(this.value), 4);
		txtValue.setHorizontalAlignment(JTextField.RIGHT);
		txtValue.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Runs on every insert, including the rewrite forceUppercase itself posts; that
				// text is already upper case, so nothing more is posted.
				forceUppercase(txtValue.getText());
			}

			public void removeUpdate(DocumentEvent e) {
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		txtValue.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				readText();
			}
		});
		txtValue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readText();
			}
		});
		btnUp = new JButton("+");
		btnDown = new JButton("-");
		btnUp.setMargin(new Insets(0, 2, 0, 2));
		btnDown.setMargin(new Insets(0, 2, 0, 2));
		btnUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The sum is clamped by setValue: with max 10, step 2 and value 9 the result is
				// 10, and a further click fires nothing.
				setValue(value + JABSCustomSpinner.this.step);
			}
		});
		btnDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(value - JABSCustomSpinner.this.step);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(2, 1));
		buttons.add(btnUp);
		buttons.add(btnDown);
		add(txtValue, BorderLayout.CENTER);
		add(buttons, BorderLayout.EAST);
	}

	/**
	 * Puts the text typed in upper case.
	 */
	protected void forceUppercase(final String text) {
		// Posted with invokeLater because a Swing document may not be changed from inside its own
		// listener.
		if (text != null && !text.equals(text.toUpperCase())) {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					txtValue.setText(text.toUpperCase());
				}
			});
		}
	}

	public long getValue() {
		return value;
	}

	/**
	 * Sets the value (kept between the minimum and maximum).
	 */
	public void setValue(long newValue) {
		long old = value;
		value = clamp(newValue);
		// Rewriting only a differing text spares document events; a typed "007" is read as 7 and
		// then shown as "7".
		if (!txtValue.getText().equals(String.valueOf(value))) {
			txtValue.setText(String.valueOf(value));
		}
		if (old != value) {
			firePropertyChange("value", old, value);
		}
	}

	public JComponent getTextComponent() {
		return txtValue;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		txtValue.setEnabled(enabled);
		btnUp.setEnabled(enabled);
		btnDown.setEnabled(enabled);
	}

	private void readText() {
		try {
			// Empty text or text such as "12a" throws, and the catch puts the current value back.
			setValue(Long.parseLong(txtValue.getText().trim()));
		} catch (NumberFormatException e) {
			txtValue.setText(String.valueOf(value));
		}
	}

	private long clamp(long v) {
		// With min 0 and max 10, 15 gives 10 and -3 gives 0.
		return Math.max(min, Math.min(max, v));
	}
}
