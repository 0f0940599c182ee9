/*
 * A JScanButton bound to a key code and action. The print icon is set after the parent
 * constructor, so it replaces any icon the parent set.
 */
package obvatia.forms.scan;

import obvatia.scan.JScanButton;
import obvatia.util.ABSIconProvider;

import javax.swing.Action;

/**
 * Function-key button of the scan screens that prints; it shows the print icon.
 */
public class JScanPrintButton extends JScanButton {

	public JScanPrintButton(int keyCode, String text, Action action) {
		super(keyCode, text, action);
		this.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
	}
}
