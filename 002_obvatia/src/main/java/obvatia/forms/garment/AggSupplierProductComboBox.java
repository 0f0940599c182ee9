/*
 * A combo box over a code and description model that starts without rows; refresh replaces all
 * rows with the supplier products the product manager returns for the criteria. The constructor is
 * private, so createComboBox is the way to build one.
 */
package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the products of suppliers (aggregated supplier products): code and description.
 */
public class AggSupplierProductComboBox extends JABSComboBox {

	private ABSCodeDescriptionTableModel cmbModel;

	private AggSupplierProductComboBox(ABSCodeDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refresh fills it. */
	public static AggSupplierProductComboBox createComboBox() {
		return new AggSupplierProductComboBox(new ABSCodeDescriptionTableModel());
	}

	/** The supplier products that meet the criteria. A failed load clears the rows. */
	public void refresh(SelectionCriteria sc) {
		try {
			ArrayList products = ProxyAppServer.getInstance().getProductMgr().getAggSupplierProductListsDynamic(sc);
			// A null result is stored as an empty list.
			cmbModel.setDataArray(products == null ? new ArrayList() : products);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After reporting the failure the box is emptied, so no rows from an earlier load
			// remain.
			cmbModel.setDataArray(new ArrayList());
		}
	}
}
