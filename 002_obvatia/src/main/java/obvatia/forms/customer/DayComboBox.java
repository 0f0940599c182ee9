/*
 * Combo box listing every Day from the customer manager, showing the day number and its
 * description in the current language. The list is loaded once, when the box is created.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the days of the week (delivery and driving days): number and description.
 */
public class DayComboBox extends JABSComboBox {

	private DayComboModel cmbModel;

	private DayComboBox(DayComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every day. */
	public static DayComboBox createComboBox() {
		// A failed load is reported to ExceptionHandler and leaves the box with no rows rather
		// than a partial list.
		DayComboBox cmb = new DayComboBox(new DayComboModel());
		try {
			cmb.cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmb.cmbModel.removeAllRows();
		}
		return cmb;
	}

	/** Rows of the box: number and description. */
	static class DayComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			Day obj = (Day) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Column 0 is the day number as an Integer, matching getColumnClass. Any other column
			// gives the description in the current language, or null when the day has none for it.
			if (column == 0) {
				return Integer.valueOf(obj.getDayNumber());
			}
			DescriptionObject description = obj.getDescription(ABSSettings.getCurrentLanguage());
			return description == null ? null : description.getDescription();
		}
	}
}
