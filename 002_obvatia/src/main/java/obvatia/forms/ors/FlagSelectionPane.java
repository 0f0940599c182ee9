/*
 * A flag selection dialog that passes its parent frame, flag list and removeOtherForNav switch
 * unchanged to JFlagPane.
 */
package obvatia.forms.ors;

import obvatia.scan.JFlagPane;

import java.awt.Frame;
import java.util.ArrayList;

public class FlagSelectionPane extends JFlagPane {

	public FlagSelectionPane(Frame parent, ArrayList flags, boolean removeOtherForNav) {
		super(parent, flags, removeOtherForNav);
	}
	
}
