/*
 * Lists WeighingCategory objects by code and description in a combo box. The factories create the
 * box empty or filled with every category, optionally highlighting an inactive one that is set on
 * it. The customer-based loaders ask the contract manager for weighing-category-per-customer rows
 * and keep only each row's category, because the model reads rows as WeighingCategory. Every
 * loader replaces the data and empties the box on failure.
 */
package obvatia.forms.product;

import obvatia.bl.product.WeighingCategory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

import obvatia.bl.customer.WeighingCategoryPerCustomer;

/**
 * Combo box of weighing categories: all of them, or those defined for a customer.
 */
public class WeighingCategoryComboBox extends JABSComboBox {

	private WeighingCategoryComboModel cmbModel;

	private WeighingCategoryComboBox(WeighingCategoryComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every weighing category. */
	public static WeighingCategoryComboBox createComboBox() {
		return createComboBox(false);
	}

	/** A box holding every weighing category; an inactive one set on it shows highlighted if asked. */
	public static WeighingCategoryComboBox createComboBox(boolean displayInactiveHighlighted) {
		WeighingCategoryComboBox cmb = createEmptyComboBox(displayInactiveHighlighted);
		cmb.refresh();
		return cmb;
	}

	/** An empty box; one of the refresh methods fills it. */
	public static WeighingCategoryComboBox createEmptyComboBox() {
		return createEmptyComboBox(false);
	}

	public static WeighingCategoryComboBox createEmptyComboBox(boolean displayInactiveHighlighted) {
		WeighingCategoryComboBox cmb = new WeighingCategoryComboBox(new WeighingCategoryComboModel());
		if (displayInactiveHighlighted) {
			// Highlighting is switched on only when asked for; otherwise the box keeps
			// JABSComboBox's default.
			cmb.setHighlightUnavailableObject(true, false);
		}
		return cmb;
	}

	/** Loads every weighing category. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, WeighingCategory.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the weighing categories of the customer processed by the current business unit. */
	public void refresh(boolean callFromWeighingTicketTS, long customerID, boolean checkInvoiceBU) {
		try {
			// The business unit is always the one currently set in ABSSettings, read at the moment
			// of the call.
			ArrayList data = ProxyAppServer.getInstance().getContractMgr().getAllWeighingCategoryPerCustomersByBU(customerID,
					ABSSettings.getCurrentBusinessUnit().getID(), callFromWeighingTicketTS, checkInvoiceBU);
			cmbModel.setDataArray(categories(data));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Same load with the first two arguments in the other order.
	 */
	public void refresh(long customerID, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) {
		refresh(callFromWeighingTicketTS, customerID, checkInvoiceBU);
	}

	/**
	 * Loads the weighing categories of the customer for the process, invoice and (with internal
	 * calculation) internal processing business units.
	 */
	public void refreshClean(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID, long internalBusinessUnitID,
			boolean checkInternalBU, boolean callFromWeighingTicketTS) {
		try {
			// This variant names the three business units explicitly and passes a trailing true
			// that the other loader does not.
			ArrayList data = ProxyAppServer.getInstance().getContractMgr().getAllWeighingCategoryPerCustomersByBU(customerID, processBusinessUnitID,
					invoiceBusinessUnitID, internalBusinessUnitID, callFromWeighingTicketTS, checkInternalBU, true);
			cmbModel.setDataArray(categories(data));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** The categories of the customer's rows (the box holds weighing categories, as its screens read it). */
	private static ArrayList categories(ArrayList weighingCategoriesPerCustomer) {
		ArrayList categories = new ArrayList();
		// A null list gives an empty box. Rows map one to one and in order, so three customer rows
		// that share one category give that category three times.
		for (int i = 0; weighingCategoriesPerCustomer != null && i < weighingCategoriesPerCustomer.size(); i++) {
			categories.add(((WeighingCategoryPerCustomer) weighingCategoriesPerCustomer.get(i)).getWeighingCategory());
		}
		return categories;
	}

	/** Rows of the box: code and description. */
	static class WeighingCategoryComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			WeighingCategory obj = (WeighingCategory) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? obj.getCode() : obj.getDescription();
		}
	}
}
