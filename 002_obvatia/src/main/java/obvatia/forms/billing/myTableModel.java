/*
 * Gives a table two columns for InvoiceAppendix rows: the appendix type as an Integer, and a
 * localized label built from the report type and the appendix type.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The invoice appendixes of AvailablePrintInvoiceAppendix: the appendix type, and whether it is
 * printed as a report or exported to CSV (report type 2).
 */
class myTableModel extends ABSPOTableModel {

    /**
     * Static, so every instance shares one bundle, loaded when the class is first used.
     */
    private static final ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return res.getString(column == 0 ? "colAppendixType" : "colAppendixDescription");
    }

    public Class getColumnClass(int column) {
        return column == 0 ? Integer.class : String.class;
    }

    public Object getValueAt(int row, int column) {
        InvoiceAppendix ia = (InvoiceAppendix) getObjectAt(row);
        if (ia == null) {
            return null;
        }
        if (column == 0) {
            return Integer.valueOf(ia.getInvoiceAppendixType());
        }
        // Report type 2 with appendix type 3 gives the CSV label followed by " 3"; any other
        // report type takes the report label instead.
        return res.getString(ia.getReportType() == 2 ? "lblAppendixCSV" : "lblAppendixReport") + " " + ia.getInvoiceAppendixType();
    }
}
