/*
 * Non-editable, non-focusable text field that shows a value, or a code and a description joined by
 * spaces whose total width is given in pixels. The two-part setText variants build the text
 * through getSeparator, which turns splitSeparatorWidth into spaces of the current font. The
 * combo-box variant first recomputes that width so the description starts where the combo's
 * description column does. An optional persistent object ID is kept with the text, and clearField
 * resets both, the ID to 0.
 */
package obvatia.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Read-only field that shows a value of the screen, or a code and its description side by side
 * (separated by a gap of the split separator width, in pixels). It may remember the ID of the
 * persistent object it shows.
 */
public class JABSRedisplayField extends JTextField {

	protected long persistenObjectID = 0;

	protected int splitSeparatorWidth = 8;

	public JABSRedisplayField() {
		super();
		this.setEditable(false);
		// Not focusable, so tabbing skips the field.
		this.setFocusable(false);
		this.setBackground(UIManager.getColor("TextField.inactiveBackground"));
	}

	/**
	 * The field keeps the width the screen gave it (its preferred size or its columns) when its panel is
	 * narrower than the layout would like, rather than shrinking to a caret's width (as JABSTextField).
	 */
	@Override
	public Dimension getMinimumSize() {
		if (!this.isMinimumSizeSet() && (this.isPreferredSizeSet() || this.getColumns() > 0)) {
			return this.getPreferredSize();
		}
		return super.getMinimumSize();
	}

	/**
	 * Shows the code and the description.
	 */
	public void setText(String code, String description) {
		if ((code == null || code.length() == 0) && (description == null || description.length() == 0)) {
			this.setText("");
			return;
		}
		this.setText((code == null ? "" : code) + this.getSeparator() + (description == null ? "" : description));
		// The caret goes to 0 so a text longer than the field shows its start rather than its end.
		this.setCaretPosition(0);
	}

	/**
	 * Shows the code and the description; an inactive object is shown in the disabled colour.
	 */
	public void setText(String code, String description, boolean inactive) {
		this.setText(code, description);
		this.setForeground(inactive ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("TextField.foreground"));
	}

	/**
	 * Shows the text; an inactive object is shown in the disabled colour.
	 */
	public void setText(String text, boolean inactive) {
		this.setText(text == null ? "" : text);
		this.setCaretPosition(0);
		this.setForeground(inactive ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("TextField.foreground"));
	}

	/**
	 * Shows the code and the description, the description lined up with the description column of
	 * the combo box (the code column of its list is as wide as the code part here).
	 */
	public void setText(String code, String description, JABSComboBox alignWith) {
		if (alignWith != null) {
			FontMetrics fm = this.getFontMetrics(this.getFont());
			int codeWidth = code == null ? 0 : fm.stringWidth(code);
			// For example, a popup code column of 100 px and a code of 60 px give a 40 px gap, and
			// at least one space's width is kept. The width stays set for later calls.
			this.splitSeparatorWidth = Math.max(fm.charWidth(' '), alignWith.getPopupColumnPreferredWidth(0) - codeWidth);
		}
		this.setText(code, description);
	}

	protected String getSeparator() {
		FontMetrics fm = this.getFontMetrics(this.getFont());
		// At least 1 so the loop below always ends, even for a font that reports a zero-width
		// space.
		int spaceWidth = Math.max(1, fm.charWidth(' '));
		StringBuffer sb = new StringBuffer(" ");
		// Starts with one space and adds one per space width until the target width is reached,
		// rounding up. With 4 px spaces, a width of 8 gives two spaces and 10 gives three.
		for (int w = spaceWidth; w < this.splitSeparatorWidth; w += spaceWidth) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public void setSplitSeparatorWidth(int splitSeparatorWidth) {
		this.splitSeparatorWidth = splitSeparatorWidth;
	}

	public void setPersistenObjectID(long persistenObjectID) {
		this.persistenObjectID = persistenObjectID;
	}

	public long getPersistenObjectID() {
		return this.persistenObjectID;
	}

	/**
	 * Sets the background even where the look and feel keeps its own for read-only fields.
	 */
	public void setBackgroundNoRestrictions(Color color) {
		this.setOpaque(true);
		super.setBackground(color);
	}

	public void clearField() {
		this.setText("");
		this.persistenObjectID = 0;
	}
}
