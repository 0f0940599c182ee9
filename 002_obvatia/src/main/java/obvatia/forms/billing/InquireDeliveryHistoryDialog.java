/*
 * Lists, in a non-modal dialog, the delivery history rows that match an invoice line. The
 * constructor builds the table and buttons, then populate fetches the rows through the delivery
 * manager with a SelectionCriteria made from the line and its header, and then the dialog is
 * shown. The two price columns are kept as TableColumn objects so the check box can take them out
 * of the column model and put them back without rebuilding the table; the data model keeps all
 * eight columns throughout. Every way of closing ends in actionDestroy.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;

/**
 * Shows the deliveries behind an invoice line: the delivery history of the customer for the
 * product, size and finishing method of the line within the invoice period. The price columns can
 * be shown or hidden (the "show columns" check box).
 */
public class InquireDeliveryHistoryDialog extends JDialog {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    protected JInvoiceLine invoiceLineForm;
    protected InvoiceLine invoiceLine;

    private JTable table;
    private DeliveryHistoryModel model = new DeliveryHistoryModel();
    private JCheckBox cbShowColumns;
    private TableColumn[] priceColumns;

    public InquireDeliveryHistoryDialog(Frame owner, JInvoiceLine invoiceLineForm, InvoiceLine invoiceLine) {
        super(owner);
        this.invoiceLineForm = invoiceLineForm;
        this.invoiceLine = invoiceLine;
        setTitle(res.getString("titleDeliveryHistory"));
        // The window's close button does nothing by itself; the listener routes it to actionClose,
        // the same as the Close button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionClose();
            }
        });
        table = new JTable(model);
        // Taken right after the table is built, while view and model indexes still match, so these
        // are the price and discount columns.
        priceColumns = new TableColumn[] {table.getColumnModel().getColumn(6), table.getColumnModel().getColumn(7)};
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(700, 350));

        // Starts checked because both price columns are shown at first.
        cbShowColumns = new JCheckBox(res.getString("cbShowPrices"), true);
        cbShowColumns.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (cbShowColumns.isSelected()) {
                    showColumns();
                } else {
                    closeShowColumns();
                }
            }
        });
        JButton btnClose = new JButton(res.getString("btnClose"));
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionClose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cbShowColumns);
        buttons.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        populate();
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /** Loads the delivery history of the line's customer and article in the invoice period. */
    protected void populate() {
        InvoiceHeader ih = invoiceLine == null ? null : invoiceLine.getInvoiceHeader();
        // Only product lines carry product, size and finishing method; any other line, or a header
        // without a customer, shows an empty table without asking the server.
        if (ih == null || ih.getCustomer() == null || !(invoiceLine instanceof InvoiceLineProduct)) {
            model.setDataArray(new ArrayList());
            return;
        }
        InvoiceLineProduct ilp = (InvoiceLineProduct) invoiceLine;
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_LINK_ID", 1, Long.valueOf(ih.getCustomer().getID()), 9);
        // Product, size and finishing method each narrow the search only when set; a missing one
        // leaves that part open, so more rows can match.
        if (ilp.getProduct() != null) {
            sc.addCondition("PRODUCT_LINK_ID", 1, Long.valueOf(ilp.getProduct().getID()), 9);
        }
        if (ilp.getSizeDefinition() != null) {
            sc.addCondition("SIZEDEFINITION_LINK_ID", 1, Long.valueOf(ilp.getSizeDefinition().getID()), 9);
        }
        if (ilp.getFinishingMethod() != null) {
            sc.addCondition("FINISHINGMETHOD_ID", 1, Long.valueOf(ilp.getFinishingMethod().getID()), 9);
        }
        // The line's own dates take precedence over the header's; when both are null for one side,
        // the delivery date is not limited on that side.
        Date from = ilp.getStartdate() != null ? ilp.getStartdate() : ih.getStartDate();
        Date to = ilp.getEnddate() != null ? ilp.getEnddate() : ih.getEndDate();
        if (from != null) {
            sc.addCondition("DELIVERYDATE", 4, from, 9);
        }
        if (to != null) {
            sc.addCondition("DELIVERYDATE", 5, to, 9);
        }
        try {
            ArrayList rows = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, DeliveryHistory.class);
            model.setDataArray(rows != null ? rows : new ArrayList());
        } catch (Exception e) {
            // On failure the error is reported and the table still gets an empty list.
            ExceptionHandler.handle(e);
            model.setDataArray(new ArrayList());
        }
    }

    /** Hides the price columns. */
    public void closeShowColumns() {
        for (int i = 0; i < priceColumns.length; i++) {
            // Only the view loses the columns; the model still returns price and discount for
            // indexes 6 and 7.
            table.getColumnModel().removeColumn(priceColumns[i]);
        }
        // Keeps the check box in step when this method is called from outside its listener.
        cbShowColumns.setSelected(false);
    }

    private void showColumns() {
        for (int i = 0; i < priceColumns.length; i++) {
            // addColumn appends, so the columns come back last, which is their first place only
            // while no other column has been moved.
            table.getColumnModel().addColumn(priceColumns[i]);
        }
    }

    public boolean actionClose() {
        return actionDestroy();
    }

    public boolean actionDestroy() {
        setVisible(false);
        dispose();
        return true;
    }

    class DeliveryHistoryModel extends ABSPOTableModel {

        private final String[] keys = {"colDeliveryDate", "colWeek", "colAmountStandard", "colAmountOrdered", "colAmountDelivered", "colAmountShortage",
                "colPrice", "colDiscountPercentage"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Column 0 is the delivery date, columns 1 to 4 are whole counts (Long), and columns 5
            // to 7 are shortage, price and discount (Double).
            return column == 0 ? Date.class : column < 5 ? Long.class : Double.class;
        }

        public Object getValueAt(int row, int column) {
            DeliveryHistory dh = (DeliveryHistory) getObjectAt(row);
            // A missing row gives empty cells.
            if (dh == null) {
                return null;
            }
            switch (column) {
            case 0:
                return dh.getDeliveryDate();
            case 1:
                return Long.valueOf(dh.getWeek());
            case 2:
                return Long.valueOf(dh.getAmountStandard());
            case 3:
                return Long.valueOf(dh.getAmountOrdered());
            case 4:
                return Long.valueOf(dh.getAmountDelivered());
            case 5:
                return Double.valueOf(dh.getAmountShortage());
            case 6:
                return Double.valueOf(dh.getPrice());
            case 7:
                return Double.valueOf(dh.getDiscount());
            default:
                return null;
            }
        }
    }
}
