/*
 * Shows colours in a two-column combo box loaded from the product manager. Each refresh method
 * fetches every colour again, filters on the client and replaces all rows. refreshForResidential
 * filters by the residential flag; refreshForEmblemTypeAndCustomer filters by emblem use, the part
 * of the emblem and the customer.
 */
package obvatia.forms.product;

import obvatia.bl.product.Color;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of colours: code and description; all of them, those for residential services or those for emblems.
 */
public class ColorComboBox extends JABSComboBox {

	private ColorComboModel cmbModel;

	private ColorComboBox(ColorComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every colour; an inactive one set on it shows highlighted if asked. */
	public static ColorComboBox createComboBox(boolean displayInactiveHighlighted) {
		ColorComboBox cmb = new ColorComboBox(new ColorComboModel());
		if (displayInactiveHighlighted) {
			cmb.setHighlightUnavailableObject(true, false);
		}
		cmb.refresh();
		return cmb;
	}

	/** Loads every colour. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Color.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load leaves no rows, so colours from an earlier filter are not still
			// offered.
			cmbModel.removeAllRows();
		}
	}

	/** Loads the colours used for residential services. */
	public void refreshForResidential() {
		try {
			ArrayList colors = new ArrayList();
			for (Object o : ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Color.class)) {
				// Only a flag of exactly 1 counts; any other value leaves the colour out.
				if (((Color) o).getUseForResidentialServices() == 1) {
					colors.add(o);
				}
			}
			cmbModel.setDataArray(colors);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Loads the colours used for emblems: for emblem type 1 background colours, 2 border colours,
	 * 3 text colours, any other type all emblem colours; with a customer (not -1) the colours
	 * reserved for business units are left out.
	 */
	public void refreshForEmblemTypeAndCustomer(int emblemType, long customerID) {
		try {
			ArrayList colors = new ArrayList();
			for (Object o : ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Color.class)) {
				Color c = (Color) o;
				// Colours not used for emblems are dropped before the type check, so type 0 still
				// gives only emblem colours.
				if (!c.isUsedForEmblem()) {
					continue;
				}
				if ((emblemType == 1 && !c.isForBackground()) || (emblemType == 2 && !c.isForBorder()) || (emblemType == 3 && !c.isForText())) {
					continue;
				}
				// Example: for emblem type 2 and customer 42, a border colour reserved for
				// business units is left out; with customer -1 it stays.
				if (customerID != -1 && c.isOnlyAvailableForBUs()) {
					continue;
				}
				colors.add(c);
			}
			cmbModel.setDataArray(colors);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class ColorComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Color obj = (Color) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
