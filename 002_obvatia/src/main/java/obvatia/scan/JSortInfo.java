/*
 * Shows where a scanned item is sorted in a bordered two-row panel, with a large main label over a
 * smaller second label. Every setText overload ends in setText(text, secondLine), which turns a
 * null main text into "" and falls back to the stored additional text when no second line is
 * passed. The additional text is state shared by setText, setAdditionalText and isCanBeCleared.
 * While it is set, the field reports that it must not be cleared, and clearField puts it back on
 * the second line.
 */
package obvatia.scan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Field of the scan screens that shows where a scanned item is sorted: a main text, a second line and
 * an additional text of the sorting system (which stays when the screen's fields are cleared).
 */
public class JSortInfo extends JPanel {

	protected JLabel lblMain = new JLabel("", SwingConstants.CENTER);
	protected JLabel lblSecond = new JLabel("", SwingConstants.CENTER);
	/**
	 * Null until setAdditionalText is called; while non-null it fills the second line whenever a
	 * caller passes none.
	 */
	protected String additionalText;

	public JSortInfo() {
		super(new GridLayout(2, 1));
		this.setBorder(BorderFactory.createEtchedBorder());
		this.lblMain.setFont(ABSScanSettings.IDCODE_FONT);
		this.lblSecond.setFont(ABSScanSettings.MESSAGE_FONT);
		this.add(this.lblMain);
		this.add(this.lblSecond);
	}

	public void setText(String text) {
		this.setText(text, null);
	}

	public void setText(String text, String secondLine) {
		this.lblMain.setText(text == null ? "" : text);
		// Only null falls back to the additional text; an empty string passed as second line
		// blanks it, so "" and null differ here.
		this.lblSecond.setText(secondLine == null ? (this.additionalText == null ? "" : this.additionalText) : secondLine);
	}

	/**
	 * A main text with two texts under it, shown on the second line one after the other (for
	 * example the day and the packing deadline of a route).
	 */
	public void setText(String text, String secondLine, String thirdText) {
		// Because null becomes "" here, this overload always passes a second line on and so never
		// shows the additional text.
		String second = secondLine == null ? "" : secondLine;
		if (thirdText != null && thirdText.length() > 0) {
			// For example ("Mon", "12:00") gives "Mon 12:00", and (null, "12:00") gives "12:00"
			// without a leading blank.
			second = second.length() == 0 ? thirdText : second + " " + thirdText;
		}
		this.setText(text, second);
	}

	public String getText() {
		return this.lblMain.getText();
	}

	/**
	 * Text of the sorting system, shown on the second line while nothing else is.
	 */
	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
		// Written only into an empty second line; a line already shown stays until the next
		// setText.
		if (this.lblSecond.getText() == null || this.lblSecond.getText().length() == 0) {
			this.lblSecond.setText(additionalText == null ? "" : additionalText);
		}
	}

	/**
	 * The field is cleared with the others unless it shows the text of the sorting system.
	 */
	public boolean isCanBeCleared() {
		return this.additionalText == null;
	}

	public void clearField() {
		// Both texts are null, so the main label empties and the second line returns to the
		// additional text, or "".
		this.setText(null);
	}

	/**
	 * Colours the field (the background of the panel and of its texts).
	 */
	public void setBackgroundColor(Color color) {
		this.setBackground(color);
		this.lblMain.setOpaque(false);
		this.lblSecond.setOpaque(false);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// The JPanel constructor can reach setForeground while the look and feel installs its
		// colours, before the label fields are initialized; the check skips them then.
		if (this.lblMain != null) {
			this.lblMain.setForeground(fg);
			this.lblSecond.setForeground(fg);
		}
	}
}
