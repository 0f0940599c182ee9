/*
 * Lists, read-only, the packing notes per customer for the period and search that the screen sets.
 * The screen pushes its choices into the fields through the setters and then calls
 * populateLastSelectionCriteria or actionRefresh. getCollection turns the fields into criteria, a
 * customer ID, a delivery point ID and long dates, and sends them to the server with the business
 * units and the parent's sterile flag. CustomerTableModel maps each returned DTO to the six
 * columns.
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
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The customer tab of the OR pack status control: the packing notes of OR packs per customer in
 * the period, for the business units and the search the screen set.
 */
public class ORPackStatusControlCustomerTable extends JABSTablePanel {

	private final JORPackStatusControl parent;

	/**
	 * -1 until the screen sets a unit; sent to the server unchanged.
	 */
	private long procBusinessUnitId = -1;
	private long intBusinessUnitId = -1;
	private Date dateFrom;
	private Date dateTo;
	/** field searched (JORPackStatusControl.SEARCH_...), -1 for none */
	private int selectionField = -1;
	/** relational operator of the search (1 equal to, 11 begins with, 12 contains) */
	private int operator = -1;
	private String value;
	private DeliveryPoint deliverypoint;
	/** date the period applies to (the choice of the screen) */
	private int dateType = 1;

	public void setProcBusinessUnitId(long procBusinessUnitId) {
		this.procBusinessUnitId = procBusinessUnitId;
	}

	public void setIntBusinessUnitId(long intBusinessUnitId) {
		this.intBusinessUnitId = intBusinessUnitId;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public void setSelectionField(int selectionField) {
		this.selectionField = selectionField;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDeliverypoint(DeliveryPoint deliverypoint) {
		this.deliverypoint = deliverypoint;
	}

	public void setDateType(int dateType) {
		this.dateType = dateType;
	}

	/** The search of the screen: a customer search gives the customer, the others a condition. */
	protected SelectionCriteria getSearchCriteria() {
		SelectionCriteria sc = new SelectionCriteria();
		// Only a search field above the customer number adds a condition, and only with a value.
		// Its name is taken from fields at index selectionField, so the SEARCH_ constants must
		// match the positions in that array.
		if (selectionField > JORPackStatusControl.SEARCH_CUSTOMER_NUMBER && value != null) {
			String[] fields = {"customerNumber", "masterAccountNumber", "clusterCode", "chainCode"};
			sc.addCondition(fields[selectionField], operator, value, 9);
		}
		return sc;
	}

	protected long getSearchCustomerID() {
		// A customer number search is sent as an ID instead: value "1234" gives 1234, while a null
		// value or another field gives -1. A value that is not a whole number throws
		// NumberFormatException.
		return selectionField == JORPackStatusControl.SEARCH_CUSTOMER_NUMBER && value != null ? Long.parseLong(value) : -1;
	}

	protected long getDeliveryPointID() {
		// -1 when no delivery point is chosen.
		return deliverypoint == null ? -1 : deliverypoint.getID();
	}

	protected long getFromDateValue() {
		return ABSUtil.fromDateToLong(dateFrom);
	}

	protected long getToDateValue() {
		return ABSUtil.fromDateToLong(dateTo);
	}

	/** Reads the rows again with the search the screen set. */
	public void populateLastSelectionCriteria() {
		populate(getSearchCriteria());
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			tcm.addColumn(new TableColumn(i, 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the rows are only shown
		return null;
	}

	public ORPackStatusControlCustomerTable(JORPackStatusControl parent) {
		super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
		this.parent = parent;
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Null criteria are replaced by the screen's search, so every reload still applies it. The
		// other arguments are read from the fields on each call, and the sterile flag from the
		// parent.
		return ProxyAppServer.getInstance().getOrsMgr().getORCustomerInfo(sc == null ? getSearchCriteria() : sc, JORPackStatusControl.TYPE_CUSTOMER, dateType,
				getSearchCustomerID(), getDeliveryPointID(), procBusinessUnitId, intBusinessUnitId, parent.getSterile(), getFromDateValue(), getToDateValue());
	}

	public void actionRefresh() {
		// Rebuilds the criteria from the current fields instead of reusing earlier ones.
		populateLastSelectionCriteria();
	}

	protected IABSTableModel initTableModel() {
		return new CustomerTableModel();
	}

	static class CustomerTableModel extends ABSPOTableModel {

		private static final String[] COLUMN_KEYS = {"colPackingNote", "colCustomerNumber", "colCustomerName", "colDeliveryPoint", "colDeliveryDate", "colQuantity"};

		private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Date.class, Integer.class};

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
			DTOORPackStatusControlCustomer o = (DTOORPackStatusControlCustomer) getObjectAt(row);
			if (o == null) {
				return null;
			}
			// The cases must follow the order of COLUMN_KEYS and COLUMN_CLASSES.
			switch (column) {
			case 0:
				return o.getPackingNoteNumber();
			case 1:
				return o.getCustomerNumber();
			case 2:
				return o.getCustomerName();
			case 3:
				return o.getDeliveryPoint();
			case 4:
				return o.getDeliveryDate();
			case 5:
				// Boxed to Integer to match the column class.
				return Integer.valueOf(o.getQuantity());
			default:
				return null;
			}
		}
	}
}
