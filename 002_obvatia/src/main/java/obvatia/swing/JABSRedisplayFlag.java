/*
 * Shows a Flag in a read-only field. setFlag keeps the flag, writes its code and the description
 * for the current language through the code-and-description setText, and stores its ID. A null
 * flag goes through clearField, which also forgets the kept flag.
 */
package obvatia.swing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;

import javax.swing.UIManager;

/**
 * Shows a flag: its code and description in the user's language. A flag that is not active yet is
 * shown in grey (the screen gives an active flag its colour).
 */
public class JABSRedisplayFlag extends JABSRedisplayField {

	private Flag flag;

	public JABSRedisplayFlag() {
		super();
	}

	public Flag getFlag() {
		return flag;
	}

	/** Shows the flag as active (none when null). */
	public void setFlag(Flag flag) {
		this.setFlag(flag, true);
	}

	public void setFlag(Flag flag, boolean active) {
		this.flag = flag;
		if (flag == null) {
			clearField();
			return;
		}
		DescriptionObject d = flag.getDescription(ABSSettings.getCurrentLanguage());
		// Falls back to the flag's own description when there is none for the current language.
		setText(flag.getCode(), d == null ? flag.getDescription() : d.getDescription(), !active);
		setPersistenObjectID(flag.getID());
		if (!active) {
			setBackground(UIManager.getColor("TextField.inactiveBackground"));
		}
	}

	public void clearField() {
		flag = null;
		super.clearField();
	}
}
