/*
 * Prints labels for a residential client from one screen. The user picks a customer, one of its
 * clients, when the product is known, a label printer and a count. actionPrint then asks the PWB
 * manager for one label per count and prints directly any queue entry it returns. Listeners chain
 * the fields: a new customer filters and may clear the client, resets the product and picks the
 * customer's label printer; the When choice enables the product boxes; a product choice reloads
 * sizes and finishing methods. enableDisablePrintButton and enableDisablePatchingPrice then update
 * the print button and the charge box, and the ignoreEvents flag guards customerChanged while it
 * changes the client field itself.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.forms.applicationaccess.LabelPrinterComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Prints labels for the items of a residential client: a new item is made for the client per label
 * (with the ID code scanned or typed, else a new one), its label goes to the print queue of the label
 * printer. "When" tells whether the product of the items is known now (product, size and finishing
 * method are chosen) or is given when the items are counted in. The labels are charged unless the
 * client still has free-of-charge labels, or the user says not to.
 */
public class GenerateLabelsPresentation extends JABSPresentationObject {

    /** Dialog type of the labels generated here (as the label print queue records it). */
    private static final int DIALOG_TYPE_GENERATE_LABELS = 1;

    /**
     * This bundle and all components are assigned in jbInit and must keep having no initializers,
     * since an initializer would run after jbInit and replace the value it set.
     */
    private transient ABSResourceBundle res;

    JABSCustomerSearchField srfCustomer;
    JABSClientSearchField srfClient;
    ABSRBBtnGroup btnGroupWhen;
    ResidentialProductComboBox cmbProduct;
    SizeDefinitionComboBox cmbSizeDefinition;
    FinishingMethodComboBox cmbFinishingMethod;
    LabelPrinterComboBox cmbLabelPrinter;
    JABSSpinField spNumberOfLabels;
    JABSCheckBox cbChargePatching;
    JIDCodeFieldSingleRead txtIDCode;
    JButton btnPrint;

    /** Set while the screen changes its own fields, so their listeners do nothing. */
    private boolean ignoreEvents;

    public GenerateLabelsPresentation() {
        super();
    }

    /** Runs from the base constructor, before the field initializers of this class. */
    protected void jbInit() {
        res = ABSResourceBundle.getBundle("GenerateLabels_Res");

        srfCustomer = new JABSCustomerSearchField();
        srfCustomer.setFilterForPWB(true);
        srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        srfCustomer.addActionListener(e -> customerChanged());

        srfClient = new JABSClientSearchField();
        srfClient.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        srfClient.setNotNull(true);
        srfClient.addActionListener(new GenerateLabelsPresentationClosure4(this));

        btnGroupWhen = new WhenRBGroup().createABSRBBtnGroup();
        // Value 1 is chosen first, matching the disabled product boxes set at the end of jbInit.
        btnGroupWhen.setSelectedValue(1);
        btnGroupWhen.addActionListener(e -> whenChanged());

        cmbProduct = new ResidentialProductComboBox();
        cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbProduct.addActionListener(e -> productChanged());
        cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
        cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        cmbLabelPrinter = LabelPrinterComboBox.createComboBox();
        cmbLabelPrinter.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbLabelPrinter.addActionListener(e -> enableDisablePrintButton());

        spNumberOfLabels = new JABSSpinField();
        // Between 1 and 999 labels per print, starting at 1.
        spNumberOfLabels.setMinMaxValues(1, 999);
        spNumberOfLabels.setIntValue(1);

        cbChargePatching = new JABSCheckBox(res.getString("cbChargeLabels"));

        txtIDCode = new JIDCodeFieldSingleRead(false);
        txtIDCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        btnPrint = new JButton(res.getString("btnPrint"));
        btnPrint.addActionListener(e -> actionPrint());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        int line = 1;
        panel.addComponent(new JLabel(res.getString("lblCustomer")), line, 1);
        panel.addComponent(srfCustomer, line++, 2, 3, 1);
        panel.addComponent(new JLabel(res.getString("lblClient")), line, 1);
        panel.addComponent(srfClient, line++, 2, 3, 1);
        panel.addComponent(new JLabel(res.getString("lblWhen")), line, 1);
        panel.addComponent(btnGroupWhen.getRBButton(1), line++, 2, 3, 1);
        panel.addComponent(btnGroupWhen.getRBButton(2), line++, 2, 3, 1);
        panel.addComponent(new JLabel(res.getString("lblProduct")), line, 1);
        panel.addComponent(cmbProduct, line++, 2, 3, 1);
        panel.addComponent(new JLabel(res.getString("lblSize")), line, 1);
        panel.addComponent(cmbSizeDefinition, line, 2);
        panel.addComponent(new JLabel(res.getString("lblFinishingMethod")), line, 3);
        panel.addComponent(cmbFinishingMethod, line++, 4);
        panel.addComponent(new JLabel(res.getString("lblIDCode")), line, 1);
        panel.addComponent(txtIDCode, line++, 2);
        panel.addComponent(new JLabel(res.getString("lblLabelPrinter")), line, 1);
        panel.addComponent(cmbLabelPrinter, line++, 2);
        panel.addComponent(new JLabel(res.getString("lblNumberOfLabels")), line, 1);
        panel.addComponent(spNumberOfLabels, line++, 2);
        panel.addComponent(cbChargePatching, line++, 2, 3, 1);
        panel.addComponent(btnPrint, line, 2);

        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);

        // The starting state matches When 1 with no client: product boxes off and empty, charge
        // box off, printing disabled.
        setProductsRelatedControlsEnabled(false);
        enableDisablePatchingPrice();
        enableDisablePrintButton();
    }

    /**
     * Gets the screen ready: the label printers are read, the scanner of ID codes is opened and the
     * title is shown.
     */
    public void prepareConfiguration(JABSFaddingLabel titleLabel) {
        if (titleLabel != null) {
            titleLabel.setText(res.getString("title_GenerateLabelsForm"));
        }
        cmbLabelPrinter.refresh();
        try {
            // A scanner that fails to open is only logged, so the ID code can still be typed.
            txtIDCode.openComPorts();
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        srfCustomer.requestFocus();
    }

    /** Releases the serial ports of the ID code scanner. */
    public void closeComPorts() {
        txtIDCode.closeComPorts();
    }

    /** A new customer: the client is chosen among its clients. */
    private void customerChanged() {
        if (ignoreEvents) {
            return;
        }
        Customer customer = srfCustomer.getSelectedCustomer();
        // The flag is set while the client field is filtered and maybe cleared, so any listener
        // that checks it ignores the events this raises.
        ignoreEvents = true;
        srfClient.setCustomerToFilterFor(customer);
        Client client = (Client) srfClient.getPersistentObject();
        // The client is kept only if its customer has the new customer's ID; no customer, or a
        // client without a customer, clears it.
        if (client != null && (customer == null || client.getCustomer() == null || client.getCustomer().getID() != customer.getID())) {
            srfClient.setPersistentObject(null);
        }
        ignoreEvents = false;
        // The product is always cleared, since the product list belongs to one customer, and
        // reloaded only when When is 2.
        cmbProduct.setSelectedItem(null);
        if (btnGroupWhen.getSelectedValue() == 2 && customer != null) {
            cmbProduct.refreshForUniqueResidentialItem(customer.getID());
        }
        // The label printer, the charge box and the print button then follow the new customer and
        // the possibly cleared client.
        refreshLabelPrinter();
        enableDisablePatchingPrice();
        enableDisablePrintButton();
    }

    private void whenChanged() {
        // Value 2 enables product, size and finishing method; value 1 disables and empties them
        // through setProductsRelatedControlsEnabled.
        boolean withProduct = btnGroupWhen.getSelectedValue() == 2;
        setProductsRelatedControlsEnabled(withProduct);
        Customer customer = srfCustomer.getSelectedCustomer();
        if (withProduct && customer != null) {
            cmbProduct.refreshForUniqueResidentialItem(customer.getID());
        }
        enableDisablePrintButton();
    }

    private void productChanged() {
        Product product = (Product) cmbProduct.getSelectedItem();
        Customer customer = srfCustomer.getSelectedCustomer();
        // Sizes and finishing methods depend on both customer and product, so without either they
        // are only cleared.
        if (product == null || customer == null) {
            cmbSizeDefinition.setSelectedItem(null);
            cmbFinishingMethod.setSelectedItem(null);
        } else {
            cmbSizeDefinition.refresh(customer.getID(), product.getID());
            cmbFinishingMethod.refresh(customer.getID(), product.getID());
        }
        enableDisablePrintButton();
    }

    /** The product, size and finishing method are chosen only for labels of items with a known product. */
    public void setProductsRelatedControlsEnabled(boolean enabled) {
        cmbProduct.setEnabled(enabled);
        cmbSizeDefinition.setEnabled(enabled);
        cmbFinishingMethod.setEnabled(enabled);
        // Product and size become required with When 2; finishing method stays optional, as in
        // enableDisablePrintButton and actionPrint, which sends -1 when none is chosen.
        cmbProduct.setNotNull(enabled);
        cmbSizeDefinition.setNotNull(enabled);
        if (!enabled) {
            cmbProduct.setSelectedItem(null);
            cmbSizeDefinition.setSelectedItem(null);
            cmbFinishingMethod.setSelectedItem(null);
        }
    }

    /**
     * The labels of a client that still has free-of-charge labels are not charged; otherwise the
     * user decides (ticked: charged).
     */
    public void enableDisablePatchingPrice() {
        Client client = (Client) srfClient.getPersistentObject();
        boolean free = false;
        if (client != null) {
            try {
                // If the check fails, the error is shown and the client counts as having no free
                // labels, so its labels are charged by default.
                free = ProxyAppServer.getInstance().getPWBMgr().existsFreeChargeLabels(client.getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // A client with free labels gets an unticked, disabled box, so nothing is charged. A
        // client without free labels gets a ticked box the user may untick. No client gives an
        // unticked, disabled box.
        cbChargePatching.setEnabled(client != null && !free);
        cbChargePatching.setSelected(client != null && !free);
    }

    /** The label printer of the customer's residential settings, when it has one. */
    private void refreshLabelPrinter() {
        Customer customer = srfCustomer.getSelectedCustomer();
        if (customer == null) {
            return;
        }
        try {
            CustomerResidentialSettings crs = ProxyAppServer.getInstance().getPWBMgr().getCustomerResidentialSettings(customer.getID());
            // A customer without residential settings, or without a printer in them, keeps the
            // printer already chosen; failures are only logged.
            if (crs != null && crs.getLabelPrinter() != null) {
                cmbLabelPrinter.setSelectedItem(crs.getLabelPrinter());
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
    }

    private void enableDisablePrintButton() {
        boolean ready = srfClient.getPersistentObject() != null && cmbLabelPrinter.getSelectedItem() != null;
        // With When 2 the product and size must be chosen too, and printing needs access level 0
        // in every case.
        if (btnGroupWhen.getSelectedValue() == 2) {
            ready = ready && cmbProduct.getSelectedItem() != null && cmbSizeDefinition.getSelectedItem() != null;
        }
        btnPrint.setEnabled(ready && getAccessLevel() == 0);
    }

    /** Makes the items of the client and puts their labels in the print queue. */
    protected void actionPrint() {
        Client client = (Client) srfClient.getPersistentObject();
        LabelPrinter printer = (LabelPrinter) cmbLabelPrinter.getSelectedItem();
        if (client == null || printer == null) {
            return;
        }
        // With When 1, product, size and finishing method are all sent as -1, whatever the boxes
        // hold.
        boolean withProduct = btnGroupWhen.getSelectedValue() == 2;
        Product product = withProduct ? (Product) cmbProduct.getSelectedItem() : null;
        SizeDefinition size = withProduct ? (SizeDefinition) cmbSizeDefinition.getSelectedItem() : null;
        FinishingMethod fm = withProduct ? (FinishingMethod) cmbFinishingMethod.getSelectedItem() : null;
        // The count and the ID code are read once before the loop, so edits during printing do not
        // change this run.
        int times = spNumberOfLabels.getIntValue();
        String idCode = txtIDCode.getText();
        try {
            for (int i = 0; i < times; i++) {
                // a scanned ID code belongs to the first item only; the others get new codes
                ArrayList result = ProxyAppServer.getInstance().getPWBMgr().generateLabel(printer.getID(), client.getID(),
                        product == null ? -1L : product.getID(), size == null ? -1L : size.getID(), fm == null ? -1L : fm.getID(),
                        -1L, -1L, -1L, cbChargePatching.isSelected(), i == 0 ? idCode : null, DIALOG_TYPE_GENERATE_LABELS);
                // A null result stops the loop at once: calls already made are not undone here,
                // the ID code is not cleared and no message is shown.
                if (result == null) {
                    return;
                }
                // a second element is the print queue entry that this workstation prints
                if (result.size() == 2) {
                    ArrayList data = new ArrayList(1);
                    data.add(result.get(1));
                    // Each returned entry is printed in its own call, one label at a time.
                    ProxyAppServer.getInstance().printLabelDirectly(data);
                }
            }
            // After all labels, the ID code is cleared so it is not reused, and the charge box is
            // checked again because the client may have used up its free labels.
            txtIDCode.setText("");
            enableDisablePatchingPrice();
            // The message gives the count asked for, such as 3 after three labels.
            JOptionPane.showMessageDialog(this, res.getString("msgLabelsPrinted") + " " + times, res.getString("titlePrintCodeLabel"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // A failure in any call ends the loop there with the error shown; earlier calls are
            // not undone here.
            ExceptionHandler.handle(ex);
        }
    }

    // The screen shows no stored object.
    protected void mapObjectToScreen(PersistentObject po) {
    }

    /**
     * Nothing is read back either; actionPrint takes its values straight from the fields.
     */
    protected void mapScreenToObject(PersistentObject po) {
    }

    /**
     * These package-level static methods let other classes of the package read and set
     * ignoreEvents, reach the product box, and run refreshLabelPrinter and
     * enableDisablePrintButton, which are private here.
     */
    static boolean _access$600(GenerateLabelsPresentation presentation) {
        return presentation.ignoreEvents;
    }

    static boolean _access$502(GenerateLabelsPresentation presentation, boolean ignoreEvents) {
        // The setter returns the value it has just set.
        presentation.ignoreEvents = ignoreEvents;
        return ignoreEvents;
    }

    /** The product box, whose product may not suit a newly chosen client. */
    static JABSComboBox _access$900(GenerateLabelsPresentation presentation) {
        return presentation.cmbProduct;
    }

    static void _access$800(GenerateLabelsPresentation presentation) {
        presentation.refreshLabelPrinter();
    }

    static void _access$1000(GenerateLabelsPresentation presentation) {
        presentation.enableDisablePrintButton();
    }

    /** When the product of the items is known: 1 when they are counted in, 2 now. */
    static class WhenRBGroup extends ABSRBBtnGroupModel {
        WhenRBGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateLabels_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[] {res.getString("rbWhenInscan"), res.getString("rbWhenNow")};
        }
    }

    /** The products of the customer's product list, for items of residential clients. */
    static class ResidentialProductComboBox extends JABSComboBox {

        private POCodeMLDescriptionTableModel model;

        ResidentialProductComboBox() {
            this(new POCodeMLDescriptionTableModel(true));
        }

        /**
         * The model is kept in a field so that refreshForUniqueResidentialItem can replace the
         * rows the box shows.
         */
        private ResidentialProductComboBox(POCodeMLDescriptionTableModel model) {
            super(model);
            this.model = model;
        }

        /** The active products of the customer's product list. */
        public void refreshForUniqueResidentialItem(long customerID) {
            try {
                // The products are those of the current business unit in ABSSettings for this
                // customer.
                model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(
                        ABSSettings.getCurrentBusinessUnit().getID(), customerID, true, false, null));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                // On failure the box is emptied, so no product of an earlier customer stays
                // selectable.
                model.removeAllRows();
            }
        }
    }
}
