package obvatia.swing.button;

import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button of the screens. A tool bar button shows its text under the icon; a button that is not TAB
 * traverseable is skipped by the keyboard focus. The standard buttons (OK, Cancel, ...) take their text
 * from StandardButtons_Res and their icon from /obvatia/icons, and setABSText() puts that text back.
 */
public class JABSButton extends JButton {

	protected String absText;

	protected boolean withinToolBar = false;

	public JABSButton() {
		super();
	}

	public JABSButton(boolean withinToolBar) {
		super();
		this.setWithinToolBar(withinToolBar);
	}

	public JABSButton(String text) {
		super(text);
		this.absText = text;
	}

	/**
	 * A standard button: text from StandardButtons_Res (key), icon from /obvatia/icons (iconName, may be null).
	 */
	public JABSButton(boolean withinToolBar, String key, String iconName) {
		this(withinToolBar);
		this.absText = ABSResourceBundle.getBundle("StandardButtons_Res").getString(key);
		this.setText(this.absText);
		this.setToolTipText(this.absText);
		if (iconName != null) {
			this.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/" + iconName));
		}
	}

	public void setWithinToolBar(boolean withinToolBar) {
		this.withinToolBar = withinToolBar;
		if (withinToolBar) {
			this.setHorizontalTextPosition(SwingConstants.CENTER);
			this.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.setMargin(new Insets(1, 1, 1, 1));
			this.setFocusPainted(false);
		} else {
			this.setHorizontalTextPosition(SwingConstants.TRAILING);
			this.setVerticalTextPosition(SwingConstants.CENTER);
		}
	}

	public void setTABTraverseable(boolean traverseable) {
		this.setFocusable(traverseable);
	}

	/**
	 * Puts back the standard text of the button.
	 */
	public void setABSText() {
		this.setText(this.absText);
	}

	public String getABSText() {
		return this.absText;
	}
}
