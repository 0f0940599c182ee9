/*
 * Fills a two-column combo box with the garment dispensers of a customer, optionally narrowed to
 * one delivery point. Each refresh replaces the rows as a whole, and a failed or empty load leaves
 * the box empty. The chosen dispenser is read back through getSelectedObject.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.GarmentDispenser;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the garment dispensers of a customer: code and dispenser number.
 */
public class GarmentDispenserComboBox extends JABSComboBox {

	private GarmentDispenserComboModel cmbModel;

	private GarmentDispenserComboBox(GarmentDispenserComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static GarmentDispenserComboBox createComboBox() {
		return new GarmentDispenserComboBox(new GarmentDispenserComboModel());
	}

	/** The garment dispensers of the customer. A failed load clears the rows. */
	public void refresh(long customerID) {
		// -1 adds no delivery point condition, so every dispenser of the customer is listed.
		refresh(customerID, -1);
	}

	/** The garment dispensers of the customer at the delivery point (0 or less: all). */
	public void refresh(long customerID, long deliveryPointID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		// Only a positive ID narrows the list; 0 and -1 both list every dispenser of the customer.
		if (deliveryPointID > 0) {
			sc.addCondition("DELIVERYPOINT_ID", 1, Long.valueOf(deliveryPointID), 9);
		}
		try {
			ArrayList dispensers = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, GarmentDispenser.class);
			// A null result is shown as an empty box.
			cmbModel.setDataArray(dispensers != null ? dispensers : new ArrayList());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** The garment dispenser chosen. */
	public GarmentDispenser getSelectedObject() {
		return (GarmentDispenser) getSelectedItem();
	}

	static class GarmentDispenserComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			// Column 1 holds the dispenser number boxed as an Integer, so it is typed as Integer
			// rather than String.
			return column == 0 ? String.class : Integer.class;
		}

		public Object getValueAt(int row, int column) {
			GarmentDispenser gd = (GarmentDispenser) getObjectAt(row);
			if (gd == null) {
				return null;
			}
			return column == 0 ? gd.getCode() : Integer.valueOf(gd.getDispenserNumber());
		}
	}
}
