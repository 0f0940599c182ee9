/*
 * Lists the count lines of the batch shown by its parent screen and offers Modify and Delete on
 * them. Rows are gathered in two steps: the batch content gives the batch-customer IDs, then the
 * count lines of each ID are fetched and joined in that order. Modify opens a new modal entry
 * dialog on the same table model, and Delete sends the object of the chosen row to the server.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.models.ors.CleanroomBatchCountContentTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The count lines of the cleanroom batch of the parent screen (CleanRoomBatchContentDialog); Modify
 * opens a line in JCleanroomBatchCountContent, Delete removes it.
 */
public class CleanroomBatchCountContentTable extends JABSTablePanel {

	public CleanroomBatchCountContentTable() {
		super(false, BTN_MODIFY | BTN_DELETE);
	}

	protected IABSTableModel initTableModel() {
		return new CleanroomBatchCountContentTableModel();
	}

	/**
	 * The count lines of every batch customer of the batch (the content rows of the batch carry the
	 * batch customer as their ID).
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		CleanroomBatch cleanroomBatch = (CleanroomBatch) getParentObject();
		// A missing batch, or one with an ID of 0 or less, yields an empty table without calling
		// the server.
		if (cleanroomBatch == null || cleanroomBatch.getID() <= 0) {
			return Collections.emptyList();
		}
		List<Long> cleanroomBatchCustomerIDs = new ArrayList<Long>();
		// Several content rows can share one batch-customer ID; the contains check keeps each ID
		// once in first-seen order, so IDs 7, 7, 9 give the list [7, 9] and two fetches below.
		for (DTOCleanroomBatchContent content : ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchContent(cleanroomBatch.getID())) {
			if (!cleanroomBatchCustomerIDs.contains(content.getID())) {
				cleanroomBatchCustomerIDs.add(content.getID());
			}
		}
		List<CleanroomBatchCountContent> result = new ArrayList<CleanroomBatchCountContent>();
		for (Long cleanroomBatchCustomerID : cleanroomBatchCustomerIDs) {
			result.addAll(ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchCountContents(cleanroomBatchCustomerID));
		}
		return result;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// A new modal dialog is built on every call and shares this panel's table model and access
		// level.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JCleanroomBatchCountContent();
			}
		};
		dialog.setTitleForm(ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("titleCountContentLine"));
		return dialog;
	}

	public void deleteRecord(long id) throws Exception {
		ABSPOTableModel model = (ABSPOTableModel) tableModel;
		List<CleanroomBatchCountContent> list = new ArrayList<CleanroomBatchCountContent>();
		// The row object is found by its ID through the model and sent alone, as a one-element
		// list, to the server delete.
		list.add((CleanroomBatchCountContent) model.getObjectAt(model.getIndexOf(id)));
		ProxyAppServer.getInstance().getOrsMgr().deleteCleanroomBatchCountContent(list);
	}
}
