/*
 * Shows, read only, the approvals of the purchase order that the parent screen currently holds.
 * populate() builds selection criteria on that order's ID and passes them to the inherited
 * populate(SelectionCriteria), which fetches the rows through getCollection. ApprovalsModel then
 * turns each approval DTO into four cells. No entry dialog is offered, so rows can't be added or
 * changed here.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DTOPurchaseOrderApproval;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The approvals of the purchase order of the parent screen: when, by which employee and user.
 */
public class PurchaseOrderApprovalsTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	public PurchaseOrderApprovalsTable(JABSPresentationObjectGeneric parent) {
		super(false, 0);
		// Fetches the bundle again if the field initializer left it null, so setTitle below has a
		// bundle to read.
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setParentPresentationObject(parent);
		setTitle(res.getString("titleApprovals"));
	}

	/** Reads the approvals of the purchase order the parent screen shows. */
	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		// With no parent screen or no current order, the ID falls back to -1, so the query still
		// runs and just asks for header -1.
		PersistentObject po = getParentPresentationObjectGeneric() == null ? null
				: getParentPresentationObjectGeneric().getCurrentObject();
		sc.addCondition("POA.PURCHASEORDERHEADER_ID", 1, po != null ? po.getID() : -1, 9);
		populate(sc);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		List<DTOPurchaseOrderApproval> rows = ProxyAppServer.getInstance().getStockRoomMgr().getPurchaseOrderApprovalCollectionForPO(sc);
		// The server list is copied into a new ArrayList, and a null answer becomes an empty list,
		// so callers never get null.
		return rows != null ? new ArrayList(rows) : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// There is no data entry dialog, because approvals are only shown here.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ApprovalsModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model columns 0 to 3 with their starting widths: date, employee number, employee name,
		// user.
		tcm.addColumn(new TableColumn(0, 140));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 180));
		tcm.addColumn(new TableColumn(3, 120));
		return tcm;
	}

	/**
	 * Reads each row as a DTOPurchaseOrderApproval, which getCollection supplies.
	 */
	class ApprovalsModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

		public int getColumnCount() {
			return 4;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("colApprovalDate");
			case 1:
				return res.getString("colEmployeeNumber");
			case 2:
				return res.getString("colEmployeeName");
			default:
				// Column 3 and any higher index fall through to the approving user.
				return res.getString("colApprovalUser");
			}
		}

		public Class getColumnClass(int col) {
			// Column 0 is typed as Date and column 1 as Long, so the renderers and sorting treat
			// them as such; the name columns are String.
			return col == 0 ? java.util.Date.class : col == 1 ? Long.class : String.class;
		}

		public long getRowID(int row) {
			DTOPurchaseOrderApproval dto = (DTOPurchaseOrderApproval) getObjectAt(row);
			// A row without an object gives -1 rather than throwing.
			return dto == null ? -1 : dto.getPurchaseOrderApprovalID();
		}

		public Object getValueAt(int row, int col) {
			DTOPurchaseOrderApproval dto = (DTOPurchaseOrderApproval) getObjectAt(row);
			if (dto == null) {
				return null;
			}
			switch (col) {
			case 0:
				return dto.getApprovalTimestamp();
			case 1:
				// The employee number is only shown when the employee ID is positive; otherwise
				// the cell stays blank instead of showing a meaningless number.
				return dto.getEmployeeID() > 0 ? Long.valueOf(dto.getEmployeeNumber()) : null;
			case 2:
				return dto.getEmployeeName();
			default:
				return dto.getApprovalUserName();
			}
		}
	}
}
