/*
 * Builds a combo box of LegalEntity objects only through its static factories, which create the
 * model, wrap it and load it at once. refresh fetches the entities from the billing manager of the
 * application server proxy and puts them into the model. On any failure the error goes to
 * ExceptionHandler and the box is emptied rather than left with its former rows.
 */
package obvatia.models.garment;

import obvatia.bl.billing.LegalEntity;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the legal entities (the companies billed): code and name.
 */
public class LegalEntityComboBox extends JABSComboBox {

	private LegalEntityComboModel cmbModel;

	/**
	 * Private, so every box is made by a factory and has its model loaded from the start.
	 */
	private LegalEntityComboBox(LegalEntityComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every legal entity. */
	public static LegalEntityComboBox createComboBox() {
		return createComboBox(null);
	}

	/** A box holding the legal entities the criteria select (null: all). */
	public static LegalEntityComboBox createComboBox(SelectionCriteria sc) {
		LegalEntityComboBox cmb = new LegalEntityComboBox(new LegalEntityComboModel());
		cmb.refresh(sc);
		return cmb;
	}

	/** Loads the legal entities the criteria select (null: all). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, LegalEntity.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and name. */
	static class LegalEntityComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			LegalEntity le = (LegalEntity) getObjectAt(row);
			if (le == null) {
				return null;
			}
			return column == 0 ? le.getCode() : le.getName();
		}
	}
}
