/*
 * Maintains the rag reasons as a table panel with add, modify, delete, selection-criteria, column
 * and print buttons. The table reads and deletes records through the scan manager's generic calls
 * for RagReason. Add and modify open RagReasonDialog on the table's own model. That dialog's
 * JRagReason edits a code, a description in the current language and six flags. JRagReason maps
 * between screen and object, and does its create, store and remove through the same generic calls.
 * Defaults and editability depend on the dialog's add, duplicate or modify mode.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.DescriptionObject;
import obvatia.bl.scan.RagReason;
import obvatia.models.scan.RagReasonTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The rag reasons: a rag reason is added, changed or deleted here.
 */
public class RagReasonTable extends JABSTablePanel {

	/**
	 * Loaded in the constructor. The inner dialog also reads it for its title.
	 */
	private transient ABSResourceBundle res;

	public RagReasonTable(JABSPresentationObject parentPresentationObject) {
		// The first argument is passed straight to JABSTablePanel, together with the set of
		// toolbar buttons offered.
		super(true, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_SELECTION_CRITERIA | BTN_SHOW_COLUMNS | BTN_PRINT);
		res = ABSResourceBundle.getBundle("RagReason_Res");
		setTitle(res.getString("titleRag_Reason"));
		setParentPresentationObject(parentPresentationObject);
	}

	/**
	 * The selection criteria chosen by the user go to the server unchanged. The server returns the
	 * matching rag reasons.
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().genericGetAll(conditions, RagReason.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getScanMgr().genericDelete(id, RagReason.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the table's model, so the rows it adds or changes are the ones shown in
		// this table.
		return new RagReasonDialog(getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new RagReasonTableModel();
	}

	/**
	 * Seven columns, where column i shows model column i at the given preferred width. The count
	 * and order must match the columns of RagReasonTableModel.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 250));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 100));
		tcm.addColumn(new TableColumn(5, 100));
		tcm.addColumn(new TableColumn(6, 100));
		return tcm;
	}

	/**
	 * Adds and changes one rag reason.
	 */
	private class RagReasonDialog extends JDataEntryDialog {

		public RagReasonDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
			// The access level and table model are handed on to JDataEntryDialog, which decides
			// which actions the user may take.
			super(accessLevel, tableModel, true);
			setTitleForm(res.getString("titleRag_Reason"));
		}

		protected JABSPresentationObject createPresentationObject() {
			JRagReason ragReason = new JRagReason();
			ragReason.setParentDataEntryForm(this);
			// the dialog's records are rag reasons: a new one is one of these
			ragReason.setCurrentObject(new RagReason());
			return ragReason;
		}
	}

	/**
	 * The fields of one rag reason.
	 */
	private class JRagReason extends JABSPresentationObject {

		private JABSStringTextField txtCode;
		private JABSStringTextField txtDescription;
		private JABSCheckBox cbActive;
		private JABSCheckBox cbAllowReIssue;
		private JABSCheckBox cbChargeResidualValue;
		private JABSCheckBox cbProcessLostItems;
		private JABSCheckBox cbDefaultReasonUndoReceivePO;
		private JABSCheckBox cbOrContentsItems;

		protected void jbInit() {
			// The labels come from the same resource bundle as the table.
			ABSResourceBundle r = ABSResourceBundle.getBundle("RagReason_Res");
			// The code is at most 10 characters, is turned to upper case and must be filled in.
			txtCode = new JABSStringTextField(10);
			txtCode.setUppercase(true);
			txtCode.setNotNull(true);
			txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtDescription = new JABSStringTextField(40);
			txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cbActive = new JABSCheckBox(r.getString("colActive"));
			cbAllowReIssue = new JABSCheckBox(r.getString("colAllowReIssue"));
			cbChargeResidualValue = new JABSCheckBox(r.getString("colChargeResidualValue"));
			cbProcessLostItems = new JABSCheckBox(r.getString("colProcessLostItems"));
			cbDefaultReasonUndoReceivePO = new JABSCheckBox(r.getString("cbDefaultReasonUndoReceivePO"));
			cbOrContentsItems = new JABSCheckBox(r.getString("cbOrContentsItems"));

			ABSGridBagPanel panel = new ABSGridBagPanel();
			// Labels go in column 1 and fields in column 2, one row each. The check boxes carry
			// their own text, so they sit in column 2 with no label, and the post-increment gives
			// each its own row.
			int lineNo = 1;
			JLabel lblCode = new JLabel(r.getString("colCode"));
			lblCode.setLabelFor(txtCode);
			panel.addComponent(lblCode, lineNo, 1);
			panel.addComponent(txtCode, lineNo, 2);
			lineNo++;
			panel.addComponent(new JLabel(r.getString("colDescription")), lineNo, 1);
			panel.addComponent(txtDescription, lineNo, 2);
			lineNo++;
			panel.addComponent(cbActive, lineNo++, 2);
			panel.addComponent(cbAllowReIssue, lineNo++, 2);
			panel.addComponent(cbChargeResidualValue, lineNo++, 2);
			panel.addComponent(cbProcessLostItems, lineNo++, 2);
			panel.addComponent(cbDefaultReasonUndoReceivePO, lineNo++, 2);
			panel.addComponent(cbOrContentsItems, lineNo++, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			RagReason rr = (RagReason) po;
			// With no record, the fields are cleared instead of being filled.
			if (rr == null) {
				clearAllFields();
				return;
			}
			txtCode.setText(rr.getCode());
			// Only the description stored for the current language is shown. When there is none,
			// the field is empty.
			txtDescription.setText(rr.getDescription(ABSSettings.getCurrentLanguage()) != null
					? rr.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
			cbActive.setSelected(rr.isActive());
			cbAllowReIssue.setSelected(rr.isAllowReIssue());
			cbChargeResidualValue.setSelected(rr.isChargeResidualValue());
			cbProcessLostItems.setSelected(rr.isProcessLostItems());
			cbDefaultReasonUndoReceivePO.setSelected(rr.isDefaultReasonUndoReceivePO());
			cbOrContentsItems.setSelected(rr.isOrContentsItems());
			// the code is the key of a rag reason: it is entered once
			txtCode.setEditable(isAddMode() || isDuplicateMode());
		}

		protected void mapScreenToObject(PersistentObject po) {
			RagReason rr = (RagReason) po;
			// All fields are copied back, including the code, which is read-only when an existing
			// reason is modified.
			rr.setCode(txtCode.getText());
			// the description in the user's language, stored with the rag reason
			rr.addDescription(new DescriptionObject(' ', ABSSettings.getCurrentLanguage(), txtDescription.getText()));
			rr.setActive(cbActive.isSelected());
			rr.setAllowReIssue(cbAllowReIssue.isSelected());
			rr.setChargeResidualValue(cbChargeResidualValue.isSelected());
			rr.setProcessLostItems(cbProcessLostItems.isSelected());
			rr.setDefaultReasonUndoReceivePO(cbDefaultReasonUndoReceivePO.isSelected());
			rr.setOrContentsItems(cbOrContentsItems.isSelected());
		}

		public PersistentObject load(long oID) throws Exception {
			return ProxyAppServer.getInstance().getScanMgr().genericLoad(oID, RagReason.class);
		}

		public void create() throws Exception {
			PersistentObject po = getCurrentObject();
			mapScreenToObject(po);
			// The ID returned by the server is stored on the object, so a later store or remove in
			// the same dialog targets the new record.
			po.setID(ProxyAppServer.getInstance().getScanMgr().genericCreate(po));
		}

		public void store() throws Exception {
			PersistentObject po = getCurrentObject();
			mapScreenToObject(po);
			// The screen is copied onto the loaded object before the update, so any field left out
			// of mapScreenToObject would be lost.
			ProxyAppServer.getInstance().getScanMgr().genericUpdate(po);
		}

		public void remove() throws Exception {
			ProxyAppServer.getInstance().getScanMgr().genericDelete(getCurrentObject().getID(), RagReason.class);
		}

		public void fillDefaultValues() {
			// After the inherited defaults, a new rag reason starts as active.
			super.fillDefaultValues();
			cbActive.setSelected(true);
		}
	}
}
