/*
 * Maintains WorkOrderReferenceNumber records through the garment manager's generic calls:
 * getCollection reads them, deleteRecord deletes them, and ReferenceNumberDialog with the
 * JReferenceNumber form creates and updates them. canBeOpen tells a caller whether the current
 * business unit has a non-blank next reference number. JReferenceNumber uses that same value to
 * prefill the number of a new record. The panel fills itself once in its constructor with every
 * record.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The fixed work order reference numbers (number and description). The screen opens only when
 * the business unit has the sequence of the reference numbers; a new number is proposed from it.
 */
public class WorkOrderReferenceNumberTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public WorkOrderReferenceNumberTable(Frame parent) {
		super(true, 1 | 2 | 4 | 0x20 | 0x40);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setTitle(res.getString("titleWOReferenceNumbers"));
		// Empty criteria load every reference number.
		populate();
	}

	/** The business unit has a sequence for the work order reference numbers. */
	public static boolean canBeOpen() {
		try {
			// The business unit info is fetched fresh from the server on every check.
			BusinessUnit bu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
			// A value that is null or only blanks gives false. For example, "  " trims to length
			// 0.
			return bu != null && bu.getNextWorkOrderReferenceNumber() != null && bu.getNextWorkOrderReferenceNumber().trim().length() > 0;
		} catch (Exception e) {
			// Any failure, including no current business unit, is only logged, and the screen is
			// reported as not openable.
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			return false;
		}
	}

	public void populate() {
		populate(new SelectionCriteria());
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WorkOrderReferenceNumber.class);
		// A null answer becomes an empty list.
		return rows != null ? rows : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, WorkOrderReferenceNumber.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog shares this panel's tableModel.
		return new ReferenceNumberDialog(getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new ReferenceNumbersModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 250));
		return tcm;
	}

	class ReferenceNumbersModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col) {
			return col == 0 ? res.getString("colWOReferenceNumber_Number") : res.getString("colWOReferenceNumber_Description");
		}

		public Class getColumnClass(int col) {
			return col == 0 ? Long.class : String.class;
		}

		public String getColumnProperty(int col) {
			// The property names of the two columns, in column order.
			return col == 0 ? "referenceNumber" : "description";
		}

		public Object getValueAt(int row, int col) {
			WorkOrderReferenceNumber r = (WorkOrderReferenceNumber) getObjectAt(row);
			if (r == null) {
				return null;
			}
			// Column 0 is a Long, to match getColumnClass.
			return col == 0 ? Long.valueOf(r.getReferenceNumber()) : r.getDescription();
		}
	}

	class ReferenceNumberDialog extends JDataEntryDialog {

		ReferenceNumberDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			setSize(450, 200);
			setTitleForm(res.getString("titleWOReferenceNumbers"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JReferenceNumber();
		}
	}

	class JReferenceNumber extends JABSPresentationObject {

		JABSNumberTextField txtNumber;
		JABSStringTextField txtDescription;

		protected void jbInit() {
			txtNumber = new JABSNumberTextField();
			// The number is required and must be positive.
			txtNumber.setNotNull(true);
			txtNumber.setPositive(true);
			txtDescription = new JABSStringTextField();
			txtDescription.setNoOfChars(60);
			txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			ABSGridBagPanel p = new ABSGridBagPanel();
			// Labels go in column 1 and fields in column 2, with the number in row 1 and the
			// description in row 2.
			p.addFilledComponent(new JLabel(res.getString("colWOReferenceNumber_Number")), 1, 1, 1, 1, 2);
			p.addFilledComponent(txtNumber, 1, 2, 1, 1, 2);
			p.addFilledComponent(new JLabel(res.getString("colWOReferenceNumber_Description")), 2, 1, 1, 1, 2);
			p.addFilledComponent(txtDescription, 2, 2, 1, 1, 2);
			setLayout(new BorderLayout());
			add(p, BorderLayout.NORTH);
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, WorkOrderReferenceNumber.class);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			WorkOrderReferenceNumber r = (WorkOrderReferenceNumber) po;
			// A null object means a new record, so a fresh one is built and its number is
			// prefilled.
			if (r == null) {
				r = new WorkOrderReferenceNumber();
				try {
					BusinessUnit bu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
					// The next number is parsed after trimming. If it is missing or not numeric,
					// the exception is logged and the number keeps the new object's default.
					r.setReferenceNumber(Long.parseLong(bu.getNextWorkOrderReferenceNumber().trim()));
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				}
				// The new object becomes the current one, so mapScreenToObject and create work on
				// it.
				setCurrentObject(r);
			}
			txtNumber.setValue(r.getReferenceNumber());
			txtDescription.setText(r.getDescription());
		}

		protected void mapScreenToObject(PersistentObject po) {
			WorkOrderReferenceNumber r = (WorkOrderReferenceNumber) po;
			r.setReferenceNumber(txtNumber.getValue());
			r.setDescription(txtDescription.getText());
		}

		public void create() throws Exception {
			// The ID returned by the server is set on the object, so later store calls update that
			// record.
			getCurrentObject().setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(getCurrentObject()));
		}

		public void store() throws Exception {
			ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(getCurrentObject());
		}
	}
}
