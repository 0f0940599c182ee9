/*
 * Combo box listing supplier models by code and description, filled from the product manager with
 * the rows matching a selection criteria. Creation gives an empty box; refresh replaces its rows.
 */
package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of supplier models: code and description.
 */
public class SupplierModelComboBox extends JABSComboBox {

	private ABSCodeDescriptionTableModel cmbModel;

	/**
	 * The model is kept so refresh can replace its rows later.
	 */
	private SupplierModelComboBox(ABSCodeDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refresh fills it. */
	public static SupplierModelComboBox createComboBox() {
		return new SupplierModelComboBox(new ABSCodeDescriptionTableModel());
	}

	/** The supplier models that meet the criteria. A failed load clears the rows. */
	public void refresh(SelectionCriteria sc) {
		try {
			ArrayList models = ProxyAppServer.getInstance().getProductMgr().getSupplierModelListsDynamic(sc);
			// A null result is shown as an empty list.
			cmbModel.setDataArray(models == null ? new ArrayList() : models);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}
}
