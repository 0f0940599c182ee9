package obvatia.forms.ors;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of the counted content of a cleanroom batch (JCleanroomBatchCountContent), opened from
 * the cleanroom batch status control.
 */
public class CleanRoomBatchContentDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	public CleanRoomBatchContentDialog(int accessLevel, IABSTableModel tableModel, boolean modal) {
		super(accessLevel, tableModel, modal);
		setTitleForm(ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("titleCountContent"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JCleanroomBatchCountContent();
	}
}
