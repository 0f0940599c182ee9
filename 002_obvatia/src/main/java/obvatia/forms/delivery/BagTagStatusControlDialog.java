/*
 * A data entry dialog, fixed at 800 by 600, that shows one bag tag status control at a time from
 * the given table model through a JBagTagStatusControl presentation.
 */
package obvatia.forms.delivery;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The details of a route of the bag transfer status control: the bag tags of the route control
 * chosen, walking through the routes of the list.
 */
public class BagTagStatusControlDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");

	public BagTagStatusControlDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, false);
		// Fetched again if the field initializer left it null, because the title below reads it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");
		}
		setSize(800, 600);
		setTitleForm(res.getString("titleBagTags"));
	}

	protected JABSPresentationObject createPresentationObject() {
		// The presentation gets this dialog as its owner.
		return new JBagTagStatusControl(this);
	}
}
