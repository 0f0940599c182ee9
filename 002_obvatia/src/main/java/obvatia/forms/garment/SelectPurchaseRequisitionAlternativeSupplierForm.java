/*
 * Shows a dialog for choosing an alternative supplier for a list of purchase requisitions. The
 * caller sets the stockroom and requisitions and calls refreshSupplier to fill the supplier combo
 * box for that stockroom. Picking a supplier enables the select button. Confirming hands the
 * requisitions and the chosen supplier to a SelectAlternativeSupplierThread.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.product.SupplierComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class SelectPurchaseRequisitionAlternativeSupplierForm extends ABSSelectionDialog {
    /**
     * Has no initializer, so a value assigned while the superclass constructor runs is kept;
     * adding one would reset it to null once super returns.
     */
    private transient ABSResourceBundle res;

    private JLabel lblSupplierNumber;
    private SupplierComboBox cmbSupplier;
    private StockRoom stockroom;
    private List<PurchaseRequisition> purchaseRequisitions;

    private transient ABSProcessListener processListener;

    public SelectPurchaseRequisitionAlternativeSupplierForm(Frame f) throws Exception {
        this(f, null);
    }

    public SelectPurchaseRequisitionAlternativeSupplierForm(Frame f, ABSProcessListener processListener) throws Exception {
        super(f);
        // Depends on res already being loaded; initializeMainPanel is the only place that assigns
        // it.
        setTitle(res.getString("titleAlternativeSuppliers"));
        setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
        btnOk.setText(res.getString("btnSelect"));
        // Stays disabled until actionSupplier sees a non-null selection.
        btnOk.setEnabled(false);
        this.processListener = processListener;
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        setResizable(false);
    }

    /**
     * Returns true as soon as the thread has started, without waiting for its work; false is
     * returned only if creating or starting the thread throws.
     */
    public boolean actionOk() {
        try {
            new SelectAlternativeSupplierThread(this, purchaseRequisitions, (Supplier) cmbSupplier.getSelectedItem()).start();
            return true;
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
            return false;
        }
    }

    public void initializeMainPanel() throws Exception {
        res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

        lblSupplierNumber = new JLabel();
        lblSupplierNumber.setText(res.getString("lblSupplierNumber"));
        lblSupplierNumber.setName("lblSupplierNumber");

        cmbSupplier = SupplierComboBox.createComboBox();
        cmbSupplier.setName("cmbSupplier");
        cmbSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbSupplier.addActionListener(ae -> actionSupplier());

        mainPanel = new ABSGridBagPanel();

        mainPanel.addComponent(lblSupplierNumber, 2, 1);
        mainPanel.addFilledComponent(cmbSupplier, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
    }

    public StockRoom getStockroom() {
        return stockroom;
    }

    public void setStockroom(StockRoom stockroom) {
        this.stockroom = stockroom;
    }

    public List<PurchaseRequisition> getPurchaseRequisitions() {
        return purchaseRequisitions;
    }

    public void setPurchaseRequisitions(List<PurchaseRequisition> purchaseRequisitions) {
        this.purchaseRequisitions = purchaseRequisitions;
    }

    /**
     * Requires setStockroom to have been called with a non-null stockroom, since its ID is read
     * directly.
     */
    public void refreshSupplier() {
        cmbSupplier.refreshForStockRoom(stockroom.getID());
    }

    /**
     * Runs on every combo action, so clearing the selection disables the button again; focus moves
     * to the button only for a real selection that it doesn't already hold.
     */
    private void actionSupplier() {
        btnOk.setEnabled(cmbSupplier.getSelectedItem() != null);
        if (cmbSupplier.getSelectedItem() != null && !btnOk.hasFocus()) {
            btnOk.requestFocus();
        }
    }
}
