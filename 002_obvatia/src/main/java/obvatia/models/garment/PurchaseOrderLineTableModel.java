/*
 * Shows the lines of one purchase order as table rows and lets only the tax code be edited. The
 * constructor asks the application server once whether the current plant has the module
 * FININTERFACEPOS. That flag both gates isCellEditable and decides whether the
 * TaxCodeRBBtnGroupModel of tax group codes is built. getValueAtColumn maps each column to a line
 * field, and setValueAt writes a chosen tax code back into the line and flags the line and the
 * model as changed for saving.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Lines of a purchase order. A line is active while it still waits for goods (ordered more than received
 * and cancelled). With the module FININTERFACEPOS the tax code of a line (column 20) can be changed.
 */
public class PurchaseOrderLineTableModel extends ABSPOActiveChildTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	public static final int COL_TAXCODE = 20;

	/**
	 * Header keys, one per column; their order and count must match COLUMN_CLASSES, the cases of
	 * getValueAtColumn and COL_TAXCODE, which points at the last key.
	 */
	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colSize",
			"colPurchasePrice", "colQtyOrdered", "Ordered_Direct_Issue", "colQtyOrderedStock", "colQtyConfirmed",
			"colQtyCancelled", "colQtyReceived", "colLineAmount", "colSupplierProductCode", "colSupplierSizeCode",
			"colQualityGrade", "colLastReceiveDate", "Quantity_Received", "colConfirmedDate", "colRemark",
			"colPrewashBySupplier", "colUniqueItem", "colTaxCode"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, Double.class,
			Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Double.class,
			String.class, String.class, String.class, java.sql.Date.class, Integer.class, java.sql.Date.class,
			String.class, Boolean.class, Boolean.class, String.class};

	private Status status;

	private boolean hasFININTERFACEPOS;

	private TaxCodeRBBtnGroupModel taxCodes;

	public PurchaseOrderLineTableModel() {
		try {
			// The module is looked up for the plant of the current business unit; if the lookup
			// fails the error is reported and the flag stays false, so the tax code column is
			// read-only.
			hasFININTERFACEPOS = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FININTERFACEPOS");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			hasFININTERFACEPOS = false;
		}
		// The tax group list is only fetched with the module, so taxCodes is null without it.
		if (hasFININTERFACEPOS) {
			taxCodes = new TaxCodeRBBtnGroupModel();
		}
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The status of the purchase order of the lines.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean getFININTERFACEPOSModule() {
		return hasFININTERFACEPOS;
	}

	/**
	 * A line still waits for goods.
	 */
	protected boolean checkAllActive(Object obj) {
		PurchaseOrderLine pol = (PurchaseOrderLine) obj;
		// For example ordered 10, received 7 and cancelled 3 gives 10 > 10, so the line is no
		// longer active; with 6 received it stays active.
		return pol.getQuantityOrdered() > pol.getQuantityReceived() + pol.getQuantityCancelled();
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	protected Object getValueAtColumn(IPOChild poChild, int col) {
		PurchaseOrderLine pol = (PurchaseOrderLine) poChild;
		switch (col) {
		case 0:
			return pol.getProduct() == null ? null : pol.getProduct().getCode();
		case 1:
			if (pol.getProduct() == null) {
				return null;
			}
			DescriptionObject d = pol.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			// Falls back to the product's own description when none exists in the current
			// language.
			return d == null ? pol.getProduct().getDescription() : d.getDescription();
		case 2:
			return pol.getSizeDefinition() == null ? null : pol.getSizeDefinition().getCode();
		case 3:
			return Double.valueOf(pol.getPurchasePrice());
		case 4:
			return Integer.valueOf(pol.getQuantityOrdered());
		case 5:
			return Integer.valueOf(pol.getQuantityOrderedDirrectIssue());
		case 6:
			return Integer.valueOf(pol.getQuantityOrderedStock());
		case 7:
			return Integer.valueOf(pol.getQuantityConfirmed());
		case 8:
			return Integer.valueOf(pol.getQuantityCancelled());
		case 9:
			return Integer.valueOf(pol.getQuantityReceived());
		case 10:
			// The line amount leaves out the cancelled quantity: price 2.5, ordered 10, cancelled
			// 4 gives 2.5 × 6 = 15.0.
			return Double.valueOf(pol.getPurchasePrice() * (pol.getQuantityOrdered() - pol.getQuantityCancelled()));
		case 11:
			return pol.getSupplierProductCode();
		case 12:
			return pol.getSupplierSizeCode();
		case 13:
			return pol.getQualityGrade() == null ? null : pol.getQualityGrade().getCode();
		case 14:
			return pol.getLastReceiveDate();
		case 15:
			return Integer.valueOf(pol.getQuantityReceivedDirectIssue());
		case 16:
			return pol.getConfirmedDate();
		case 17:
			return pol.getRemark();
		case 18:
			// Only the stored value 1 counts as prewashed; any other number shows false.
			return Boolean.valueOf(pol.getPrewashBySupplier() == 1);
		case 19:
			return Boolean.valueOf(pol.isUniqueitem());
		case COL_TAXCODE:
			return pol.getTaxCode();
		default:
			return null;
		}
	}

	/**
	 * Only the tax code is edited here (with the module FININTERFACEPOS).
	 */
	public boolean isCellEditable(int row, int col) {
		return col == COL_TAXCODE && hasFININTERFACEPOS;
	}

	public void setValueAt(Object value, int row, int col) {
		if (col != COL_TAXCODE) {
			return;
		}
		PurchaseOrderLine pol = (PurchaseOrderLine) getObjectAt(row);
		if (pol == null) {
			return;
		}
		String taxCode;
		// An Integer is the option value of the tax code radio group, turned back into the code;
		// without the group the tax code becomes null.
		if (value instanceof Integer) {
			taxCode = taxCodes == null ? null : taxCodes.getOptionText(((Integer) value).intValue());
		} else {
			taxCode = value == null ? null : value.toString();
		}
		// An empty code is stored as null.
		pol.setTaxCode(taxCode == null || taxCode.length() == 0 ? null : taxCode);
		// A line still flagged 'I' for insert keeps that flag so it is inserted, not updated; any
		// other line is marked 'U'.
		if (pol.getDbFlag() != 'I') {
			pol.setDbFlag('U');
		}
		// Tells the owner of the model that there is something to save.
		isAnythingEdited = true;
	}

	/**
	 * The tax codes to choose from (the codes of the tax groups); the option value is the position of the
	 * code.
	 */
	public static class TaxCodeRBBtnGroupModel extends ABSRBBtnGroupModel {

		public TaxCodeRBBtnGroupModel() {
			ArrayList taxGroups = null;
			try {
				// All tax groups come from the billing manager; on failure the error is reported
				// and the group ends up with no options.
				taxGroups = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(null, TaxGroup.class);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			int n = taxGroups == null ? 0 : taxGroups.size();
			optionValues = new int[n];
			optionText = new String[n];
			for (int i = 0; i < n; i++) {
				// The option value is the index, so setValueAt can map a selected value straight
				// back to the code at that position.
				optionValues[i] = i;
				optionText[i] = ((TaxGroup) taxGroups.get(i)).getCode();
			}
		}
	}
}
