/*
 * Shows reason codes in a table and offers static helpers for the text of an inventory trigger and
 * for an invoice category radio group. The shared resource bundle serves both the column headers
 * and these texts.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The reason codes (code, description, inventory trigger, garment and linen reason). It also
 * gives the texts of the inventory triggers (the index is the trigger stored in the reason code)
 * and the options of the invoice category of a reason code.
 */
public class ReasoncodeTableModel extends ABSPOTableModel {

	private static transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

	/** The number of inventory triggers (0 to 11). */
	private static final int TRIGGER_LENGTH = 12;

	public static int getTriggerLength() {
		return TRIGGER_LENGTH;
	}

	/** The text of the inventory trigger. */
	public static String getTrigger(int trigger) {
		// The text key is built from the number, e.g. trigger 3 reads key Trigger_3.
		return res.getString("Trigger_" + trigger);
	}

	/** The invoice categories of a reason code: 0 none, 1 to 3. */
	public static ABSRBBtnGroupModel createInvoiceCategoryRBGroupModel() {
		// Each call builds a new group; the instance initializer of the anonymous subclass fills
		// the options, so value and position coincide.
		return new ABSRBBtnGroupModel() {
			{
				optionValues = new int[] {0, 1, 2, 3};
				optionText = new String[] {res.getString("billingTriggers_None"), res.getString("billingTriggers_Inv1"),
						res.getString("billingTriggers_Inv2"), res.getString("billingTriggers_Inv3")};
			}
		};
	}

	public int getColumnCount() {
		return 5;
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return res.getString("colCode");
		case 1:
			return res.getString("colDescription");
		case 2:
			return res.getString("Triggers");
		case 3:
			return res.getString("colGarmentReason");
		default:
			// Column 4 and any higher index get the linen reason header.
			return res.getString("colLinenReason");
		}
	}

	public Class getColumnClass(int col) {
		return col >= 3 ? Boolean.class : String.class;
	}

	/**
	 * Maps a column to a reason code property name; column 1, the language-dependent description,
	 * has none and gets null.
	 */
	public String getColumnProperty(int col) {
		switch (col) {
		case 0:
			return "code";
		case 2:
			return "inventoryTrigger";
		case 3:
			return "garmentReason";
		case 4:
			return "linenReason";
		default:
			return null;
		}
	}

	public Object getValueAt(int row, int col) {
		ReasonCode rc = (ReasonCode) getObjectAt(row);
		if (rc == null) {
			return null;
		}
		switch (col) {
		case 0:
			return rc.getCode();
		case 1: {
			DescriptionObject d = rc.getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? rc.getDescription() : d.getDescription();
		}
		case 2:
			// A trigger outside 0 to 11 shows as null instead of looking up a Trigger_ key for it.
			return rc.getInventoryTrigger() >= 0 && rc.getInventoryTrigger() < TRIGGER_LENGTH ? getTrigger(rc.getInventoryTrigger()) : null;
		case 3:
			return Boolean.valueOf(rc.isGarmentReason());
		default:
			return Boolean.valueOf(rc.isLinenReason());
		}
	}
}
