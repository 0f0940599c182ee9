/*
 * Turns each GarmentDispenser into a row list whose order must match the eight columns added in
 * the constructor: ID, code, description, dispenser number, two sort addresses and two flags.
 */
package obvatia.models.garment;

import obvatia.bl.garment.GarmentDispenser;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.StringAsNumber;

import java.util.ArrayList;

/**
 * Table model of the garment dispensers of a customer; each row is built from one GarmentDispenser
 * in the order of the columns added in the constructor.
 */
public class CustomerGarmentDispenserTableModel extends ABSDefaultTableModel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");

	/**
	 * Only the ID column is not editable, and it alone has a property, "id". The other headers
	 * come from the bundle, which is already set because field initialisers run before the
	 * constructor body.
	 */
	public CustomerGarmentDispenserTableModel() {
		addColumn("COLUMN_0", "ID", Long.class, false, "id");
		addColumn("COLUMN_1", res.getString("lblCode_Text"), String.class, true, null);
		addColumn("COLUMN_2", res.getString("lblDescription_Text"), String.class, true, null);
		addColumn("COLUMN_3", res.getString("lblDispenserNumber_Text"), Integer.class, true, null);
		addColumn("COLUMN_4", res.getString("lblSortAddress1_Text"), String.class, true, null);
		addColumn("COLUMN_5", res.getString("lblSortAddress2_Text"), String.class, true, null);
		addColumn("COLUMN_6", res.getString("cbUsedForPool"), Boolean.class, true, null);
		addColumn("COLUMN_7", res.getString("cbUseSecondaryID"), Boolean.class, true, null);
	}

	protected ArrayList mapObjectToRow(Object obj) {
		GarmentDispenser gd = (GarmentDispenser) obj;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(gd.getID()));
		// The code is wrapped in StringAsNumber rather than kept as a plain String.
		row.add(new StringAsNumber(gd.getCode()));
		row.add(gd.getDescription());
		row.add(Integer.valueOf(gd.getDispenserNumber()));
		row.add(gd.getSortAddress1());
		row.add(gd.getSortAddress2());
		row.add(Boolean.valueOf(gd.isUsedForPool()));
		row.add(Boolean.valueOf(gd.isUseSecondaryID()));
		return row;
	}
}
