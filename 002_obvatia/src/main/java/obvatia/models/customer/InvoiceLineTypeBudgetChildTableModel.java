/*
 * Shows the invoice line types linked to a customer budget as two columns: the line type's type
 * value and its description in the current UI language. Column headings come from the
 * CustomerBudgetDefinition_Res bundle.
 */
package obvatia.models.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.util.ABSResourceBundle;

public class InvoiceLineTypeBudgetChildTableModel extends ABSPOChildTableModel{

	private transient ABSResourceBundle res;

	public InvoiceLineTypeBudgetChildTableModel(){
		res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public boolean isColumnSuposeToShow(int col) {
		// Only columns 0 and 1 are shown, which matches the count of 2 from getColumnCount; any
		// higher index is hidden.
		if (col > 1){
			return false;
		}
		else{
			return true;
		}
	}

	public String getColumnName(int col) {
	    switch (col) {
	    case 0: return res.getString("Type");
	    case 1: return res.getString("Description");
	    default: return null;
	    }
	}

	public Class getColumnClass(int col) {
	    switch (col) {
	    case 0: return Integer.class;
	    case 1: return String.class;
	    default: return null;
	    }
	}

	protected Object getValueAtColumn(IPOChild poChild, int col) {
		CustomerBudgetInvLineType cbilt = (CustomerBudgetInvLineType) poChild;
		switch (col) {
		case 0: return cbilt.getInvoiceLineType().getType();
		case 1: 
			try {
				// The line type is cast to IPOCodeMLDescription to fetch its description for the
				// current language. A null line type or a null per-language description raises the
				// NullPointerException caught below, and the cell is then null.
				return ((IPOCodeMLDescription)cbilt.getInvoiceLineType()).getDescription(ABSSettings.getCurrentLanguage()).getDescription();
			} catch (NullPointerException npe) {
				return null;
			}
		default: return null;
		}
	}

	public void setValueAt(Object value, int row, int col) {
		CustomerBudgetInvLineType cbilt = (CustomerBudgetInvLineType) getObjectAt(row);
	}    
}
