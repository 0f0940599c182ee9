/*
 * Opens a modal table of the cost center report lines of one invoice line. The constructor builds
 * the table from createTableModel, which a subclass may override to show other rows, and gives
 * every Double column the AmountCellRenderer with the passed number of decimals. It then shows the
 * dialog, so the constructor returns only once the dialog is closed. CostReportModel maps each
 * CostCenterReport to seven columns by index.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the cost report of an invoice line: per cost center and week the quantity, the quantity
 * delivered, the minimum quantity and the amount (the cost center report lines of the line). The
 * quantities show the number of decimals of the line's quantity field.
 */
public class InquireCostReportDialog extends ABSSimpleDialog {

    protected ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    protected InvoiceLine invoiceLine;
    protected int decimals;

    public InquireCostReportDialog(Frame owner, InvoiceLine invoiceLine, int decimals) {
        super(owner);
        this.invoiceLine = invoiceLine;
        this.decimals = decimals;
        setModal(true);
        // A line without a description gets only the title and a trailing space.
        setTitleDialog(res.getString("titleCostReport") + " " + (invoiceLine.getDescription() == null ? "" : invoiceLine.getDescription()));
        JTable table = new JTable(createTableModel());
        // Quantities and the amount are all Double columns, so all four use these decimals; year
        // and week are Integer and keep the default renderer.
        table.setDefaultRenderer(Double.class, new AmountCellRenderer(decimals));
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(650, 350));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        pack();
        centerDialog();
        setVisible(true);
    }

    /** The rows of the report: the cost center report lines of the invoice line. */
    protected ABSPOTableModel createTableModel() {
        // Runs inside the constructor, before any subclass constructor body, so an override may
        // only use invoiceLine, decimals and res, which are set by then.
        CostReportModel model = new CostReportModel();
        ArrayList lines = invoiceLine.getAllCostCenterReportLines();
        // A line with no report lines gives an empty table rather than a null data array.
        model.setDataArray(lines != null ? lines : new ArrayList());
        return model;
    }

    class CostReportModel extends ABSPOTableModel {

        private final String[] keys = {"colCostCenter", "colYear", "colWeek", "colQuantity", "colDeliveredQty", "colMinimumQty", "colAmount"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Column 0 is the cost center code, columns 1 and 2 are year and week, and the rest
            // are quantities and amount; for example, column 4 gives Double.
            return column == 0 ? String.class : column < 3 ? Integer.class : Double.class;
        }

        public Object getValueAt(int row, int column) {
            CostCenterReport ccr = (CostCenterReport) getObjectAt(row);
            if (ccr == null) {
                return null;
            }
            switch (column) {
            case 0:
                return ccr.getCostCenter() == null ? null : ccr.getCostCenter().getCode();
            case 1:
                return Integer.valueOf(ccr.getYear());
            case 2:
                return Integer.valueOf(ccr.getWeek());
            case 3:
                return Double.valueOf(ccr.getQuantity());
            case 4:
                return Double.valueOf(ccr.getDeliveredQty());
            case 5:
                return Double.valueOf(ccr.getMinimumQty());
            case 6:
                return Double.valueOf(ccr.getAmount());
            default:
                return null;
            }
        }
    }
}
