package obvatia.ts.mat;

import java.awt.Frame;

import obvatia.bl.ors.CleanroomBatch;

/**
 * The outscan of the mat storage station: the outscan window of the client, in mode 1 (outscan)
 * or 2 (outscan per route).
 */
public class OutscanDialog extends obvatia.forms.scan.OutscanDialog {

	private static final long serialVersionUID = 1L;

	public OutscanDialog(Frame owner, CleanroomBatch cb, int mode) throws Exception {
		super(owner, cb, mode);
	}
}
