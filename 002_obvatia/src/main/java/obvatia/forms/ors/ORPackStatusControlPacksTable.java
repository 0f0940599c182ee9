/*
 * Lists OR packs read-only, either on the pack status control or, when given a run screen, on the
 * sterilization run status control. Every load takes its criteria from the hosting screen through
 * getScreenConditions. getCollection adds the business units, date type and period held here
 * before asking the server; without screen criteria the table stays empty. A double click or
 * actionOpen reloads the selected pack from the server and shows it in PackDetailsDialog.
 * PacksTableModel is public so that the customer details table can reuse it.
 */
package obvatia.forms.ors;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ExceptionHandler;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The OR packs of the OR pack status control, or of a sterilization run: the criteria come from
 * the screen (getConditions) with the business units and the period set here. A double click
 * opens the details of the pack.
 */
public class ORPackStatusControlPacksTable extends JABSTablePanel {

	private final JABSPresentationObject parent;
	/**
	 * Null on the pack status control; when set, its criteria take precedence over the parent's.
	 */
	private final JSterilizationRunStatusControl sterilizationRunScreen;
	private long procBusinessUnitID = -1;
	private long intBusinessUnitID = -1;
	private Date fromDate;
	private Date toDate;
	/**
	 * -1 until set; sent to the server unchanged, like the units and dates.
	 */
	private int dateType = -1;

	public ORPackStatusControlPacksTable(JORPackStatusControl parent, String title) {
		this(parent, null, title);
	}

	public ORPackStatusControlPacksTable(JABSPresentationObject parent, JSterilizationRunStatusControl sterilizationRunScreen, String title) {
		super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
		this.parent = parent;
		this.sterilizationRunScreen = sterilizationRunScreen;
		setTitle(title);
		getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click with a selected row opens the details; a single click just
				// selects.
				if (e.getClickCount() == 2 && getSelectedObject() != null) {
					doubleClick();
				}
			}
		});
	}

	public void setProcBusinessUnitID(long procBusinessUnitID) {
		this.procBusinessUnitID = procBusinessUnitID;
	}

	public void setIntBusinessUnitID(long intBusinessUnitID) {
		this.intBusinessUnitID = intBusinessUnitID;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public void setDateType(int dateType) {
		this.dateType = dateType;
	}

	/** The criteria of the screen the table lies in. */
	private SelectionCriteria getScreenConditions() {
		if (sterilizationRunScreen != null) {
			return sterilizationRunScreen.getConditions();
		}
		// A parent that is not a JORPackStatusControl gives null, which getCollection turns into
		// an empty list.
		return parent instanceof JORPackStatusControl ? ((JORPackStatusControl) parent).getConditions() : null;
	}

	public void populate() {
		// Overridden so that a plain reload also asks the screen for fresh criteria instead of
		// reusing old ones.
		populate(getScreenConditions());
	}

	public void populateLastSelectionCriteria() {
		populate(getScreenConditions());
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if (sc == null) {
			// no sterilization run loaded
			return new ArrayList();
		}
		// The internal unit is passed before the processing unit, the reverse of the field order.
		// The dates go as longs via ABSUtil.
		return ProxyAppServer.getInstance().getOrsMgr().getORPacks(sc, intBusinessUnitID, procBusinessUnitID, dateType,
				ABSUtil.fromDateToLong(fromDate), ABSUtil.fromDateToLong(toDate));
	}

	/** A double click on a pack: its details are opened. */
	public void doubleClick() {
		actionOpen();
	}

	/** Opens the details of the selected pack. */
	public void actionOpen() {
		DTOORPackStatusControlPacks row = (DTOORPackStatusControlPacks) getSelectedObject();
		if (row == null) {
			return;
		}
		try {
			// The pack is read again by its unique ID for the details; if the server returns none,
			// the row already shown is used.
			DTOORPackStatusControlPacks dto = ProxyAppServer.getInstance().getOrsMgr().loadPackForSterilizationRunStatusControl(row.getUniqueORPackID());
			new PackDetailsDialog(dto == null ? row : dto).setVisible(true);
		} catch (Exception e) {
			// A failed load is reported and no dialog opens.
			ExceptionHandler.handle(e);
		}
	}

	protected IABSTableModel initTableModel() {
		return new PacksTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			tcm.addColumn(new TableColumn(i, 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the packs are opened in their details dialog
		return null;
	}

	/** Window of the details of a pack. */
	private static class PackDetailsDialog extends JDataEntryDialog {

		PackDetailsDialog(DTOORPackStatusControlPacks dto) throws Exception {
			super(1, null, false, false);
			ABSResourceBundle res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
			// Each dialog is disposed when closed, whether by the window button or by actionClose,
			// so none is kept.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setTitleForm(res.getString("titlePackDetails"));
			setTextLabel(res.getString("titlePackDetails"));
			((JORPackStatusControlPackDetails) getPresentationObject()).populate(dto);
		}

		public synchronized boolean actionClose() {
			dispose();
			return true;
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JORPackStatusControlPackDetails();
		}
	}

	/**
	 * Public and static so that ORPackStatusControlCustomerDetailsTable can build it; every row it
	 * is given must be a DTOORPackStatusControlPacks.
	 */
	public static class PacksTableModel extends ABSPOTableModel {

		private static final String[] COLUMN_KEYS = {"colPackID", "colProductCode", "colProductDescription", "colStatus", "colCustomerName", "colDeliveryPoint", "colChargeNumber", "colSterilizationDate", "colExpirationDate"};

		private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, java.sql.Timestamp.class, Date.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			DTOORPackStatusControlPacks o = (DTOORPackStatusControlPacks) getObjectAt(row);
			if (o == null) {
				return null;
			}
			// The cases must follow COLUMN_KEYS and COLUMN_CLASSES; the sterilization date is a
			// Timestamp and the expiration date a Date.
			switch (column) {
			case 0:
				return o.getPrimaryID();
			case 1:
				return o.getProductCode();
			case 2:
				return o.getProductDescription();
			case 3:
				return o.getStatus();
			case 4:
				return o.getCustomerName();
			case 5:
				return o.getDeliveryPoint();
			case 6:
				return o.getChargeNumber();
			case 7:
				return o.getSterilizationDate();
			case 8:
				return o.getExpirationDate();
			default:
				return null;
			}
		}
	}
}
