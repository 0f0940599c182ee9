/*
 * Menu screen that lists reason codes. The form builds a ReasonCodes presentation holding a
 * ReasonCodesTable, which loads every reason code through the garment manager and opens a
 * ReasonCodeDialog showing JReasoncode for a row. The form's access level is passed to the table
 * and from there to each dialog. The constructor fills the table once the base panel is set up, so
 * createPresentationObject must have stored presentation by then.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.models.garment.ReasoncodeTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The reason codes screen of the menu (dialog ReasonCode): the table of the reason codes; a reason
 * code is added, changed and shown in JReasoncode.
 */
public class ReasonCodeForm extends JDataEntryPanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

	/**
	 * Set by createPresentationObject and read by the constructor to fill its table, so it must be
	 * set before the constructor body runs.
	 */
	protected ReasonCodes presentation;

	public ReasonCodeForm(Frame f) {
		this(0, f);
	}

	public ReasonCodeForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		if (res == null) {
			res = ABSResourceBundle.getBundle("ReasonCode_Res");
		}
		setTitle(res.getString("Title"));
		// Loads the table with empty criteria, which means every reason code.
		presentation.table.populate();
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new ReasonCodes(getAccessLevel());
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}

	/** The screen's content: the table of the reason codes. */
	public static class ReasonCodes extends JABSPresentationObject {

		/**
		 * Public so that the form can fill it.
		 */
		public ReasonCodesTable table;

		public ReasonCodes(int accessLevel) {
			setLayout(new BorderLayout());
			table = new ReasonCodesTable();
			// The table keeps the screen's access level and later passes it to each dialog it
			// creates.
			table.setAccessLevel(accessLevel);
			table.setParentPresentationObject(this);
			add(table, BorderLayout.CENTER);
		}

		public void actionDestroy() {
			// The table is destroyed before the presentation itself.
			table.actionDestroy();
			super.actionDestroy();
		}
	}

	/** All reason codes; a row is opened in JReasoncode. */
	public static class ReasonCodesTable extends JABSTablePanel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

		public ReasonCodesTable() {
			super();
			if (res == null) {
				res = ABSResourceBundle.getBundle("ReasonCode_Res");
			}
			setTitle(res.getString("Title"));
		}

		public void populate() {
			populate(new SelectionCriteria());
		}

		public Collection getCollection(SelectionCriteria sc) throws Exception {
			ArrayList codes = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, ReasonCode.class);
			// A null server answer becomes an empty list.
			return codes != null ? codes : new ArrayList();
		}

		public void deleteRecord(long id) throws Exception {
			// Deletes the reason code by ID through the garment manager.
			ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, ReasonCode.class);
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// The dialog receives this table's access level and its table model.
			return new ReasonCodeDialog(getAccessLevel(), tableModel);
		}

		protected IABSTableModel initTableModel() {
			return new ReasoncodeTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Five widths for model columns 0 to 4, in order.
			tcm.addColumn(new TableColumn(0, 80));
			tcm.addColumn(new TableColumn(1, 250));
			tcm.addColumn(new TableColumn(2, 150));
			tcm.addColumn(new TableColumn(3, 90));
			tcm.addColumn(new TableColumn(4, 90));
			return tcm;
		}

		/** One reason code in JReasoncode. */
		public class ReasonCodeDialog extends JDataEntryDialog {

			public ReasonCodeDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
				super(accessLevel, tableModel, true);
				setTitleForm(res.getString("Title"));
				// Sized to its content after the title has been set.
				pack();
			}

			protected JABSPresentationObject createPresentationObject() {
				JReasoncode reasonCode = new JReasoncode();
				// Links the presentation back to this dialog as its data entry form.
				reasonCode.setParentDataEntryForm(this);
				return reasonCode;
			}
		}
	}
}
