package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;

/**
 * Edit panel for one ProductListPerCustomer entry: customer, product, size definition, finishing
 * method, start and end dates, billing options and prices. The easy care and customer insurance
 * price fields exist only when hasEasyCare or hasCustomerInsurancePriceProduct is set before
 * createHeaderPanel runs; otherwise those fields stay null.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {


    /**
     * A utility class to get the date modification for the additional flag.
     */
    class AddFlagDialog extends ABSSimpleDialog {

        protected JLabel lblAddFlagForCust;
        protected JABSDateField dfStartDate;
        protected Date defaultDate;

        private JABSOKButton btnOK;

        /**
         * The constructor blocks until the dialog is closed, because it is made modal and shown at
         * the end. A caller can read getDate() as soon as the constructor returns.
         */
        public AddFlagDialog(Frame frame,Date defaultDate) {
            super(frame);
            try {
                jbInit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This overrides the current date that jbInit put in the field. If jbInit failed,
            // dfStartDate may still be null, and this line then throws out of the constructor.
            dfStartDate.setDate(defaultDate);
            this.defaultDate = defaultDate;

            pack();
            centerDialog();
            setModal(true);
            setVisible(true);
        }


        public void jbInit() throws Exception {
            ABSGridBagPanel utilPanel = new ABSGridBagPanel();
            setTitle(res.getString("msgAddFlag"));
            lblAddFlagForCust = new JLabel();
            lblAddFlagForCust.setText(res.getString("lblAddFlagForCust2"));

            dfStartDate = new JABSDateField();
            dfStartDate.setDate(new Date(System.currentTimeMillis()));
            utilPanel.addComponent(lblAddFlagForCust,1,1);
            utilPanel.addComponent(dfStartDate,1,2);

            btnOK = new JABSOKButton(false);
            btnOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionOk();
                }
            });
            btnOK.setEnabled(true);
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(btnOK);

            getContentPane().add(utilPanel, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * Hiding the dialog first ends the modal wait in the constructor. The date field keeps its
         * value after actionDestroy, so getDate() is still read afterwards.
         */
        public void actionOk() {
            this.setVisible(false);
            actionDestroy();
        }

        public Date getDate() {
            return dfStartDate.getSQLDate();
        }
    }

    transient ABSResourceBundle res;

    private Customer cust = null;
    private Product product = null;
    private SizeDefinition sizeDefinition = null;
    private FinishingMethod finishingMethod = null;
    private ProductListPerCustomer currentplpc = null;

    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;
    private Color savTxtColor;

    private JLabel lblProduct;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;

    private JLabel lblSizeDefinition;
    private SizeDefinitionComboBox cmbSizeDefinition;

    private JLabel lblFinishingMethod;
    private FinishingMethodComboBox cmbFinishingMethod;

    private JLabel lblStartDate;
    private JABSDateField dfStartDate;

    private JLabel lblEndDate;
    public JABSDateField dfEndDate;

    private JABSOptionsComboBox cmbBillingMethod;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    private transient PricesContainer pricesContainer;
    private DeliverySchemeComboBox cmbDeliveryScheme;
    private JABSStringTextField dfEANNumber;

    private ArrayList typeOfMerchandise = null;

    private int mandatoryPrices;
    private boolean useMasterAccountManagement;

    private boolean fromMapObjectToScreen;

    private boolean hasEasyCare;
    private boolean hasCustomerInsurancePriceProduct;
    private JGenericPriceField easyCarePriceField;
    protected JABSCheckBox cbEasyCare;
    private JLabel lblPlpcInsurance;
    private JGenericPriceField plpcInsurancePriceField;


    /**
     * Returns the date picked in the modal dialog, starting from inactiveDate. Returns null only
     * if building or showing the dialog throws. Closing the dialog without OK still returns
     * whatever date the field holds.
     */
    protected Date getDateAddAutomaticFlag(Date inactiveDate) {
        try {
            AddFlagDialog dialog = new AddFlagDialog(this.getParentFrame(),inactiveDate);
            return dialog.getDate();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return null;
    }


    public boolean isFromMapObjectToScreen() {
        return fromMapObjectToScreen;
    }

    public void setFromMapObjectToScreen(boolean fromMapObjectToScreen) {
        this.fromMapObjectToScreen = fromMapObjectToScreen;
    }

    public void setDeliverySchemeForCMBDeliveryScheme(DeliveryScheme deliveryScheme) {
        cmbDeliveryScheme.setSelectedItem(deliveryScheme);

    }

    protected boolean checkExistenceOfPriceList(Product currentProduct,
                                              SizeDefinition currentSizeDefinition,
                                              FinishingMethod currentFinishingMethod) {

        boolean isProductDefinedInPriceListPerCustomer;

        // The check against the server applies only when master account management is on and the
        // customer's contract usage is 1. In every other case, and when the server call throws,
        // the method returns true and the save goes ahead.
        if (useMasterAccountManagement && cust.getContractUsage() == 1) {
            try {
                isProductDefinedInPriceListPerCustomer = ProxyAppServer
                    .getInstance()
                    .getContractMgr()
                    .isProductDefinedInPriceListPerCustomer(cust.getID(),
                                                            currentProduct.getID(),
                                                            currentSizeDefinition != null? currentSizeDefinition.getID() : -1,
                                                            currentFinishingMethod != null? currentFinishingMethod.getID() : -1);
                if (isProductDefinedInPriceListPerCustomer)
                    return true;

                JOptionPane.showMessageDialog(this
                                              , res.getString("msgProduct_not_def_pricelist")+"."
                                              , res.getString("msgError")
                                              , JOptionPane.WARNING_MESSAGE);

                return false;
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, "Error in checkExistenceOfPriceList!");
            }
        }
        return true;
    }

    /**
     * Gate before saving. mandatoryPrices 0 skips every check. The numbers passed to
     * pricesContainer are price slots. A slot counts as missing only if neither a single nor a
     * multiple price is defined and the slot is enabled. One exception: slot 1 under billing
     * method 3 with ChargeWashesOnlyForCOG 1 is required even when disabled. The billing method 4
     * branch runs for any non-zero mandatoryPrices, before the level 1 and 2 checks. Shows one
     * error dialog and returns false on the first failing rule.
     */
    protected boolean getValidMandatoryPrices(){
        if (mandatoryPrices == 0)
            return true;
        else if (cmbBillingMethod.getSelectedOption() == 4 && btnChargeWashesOnlyCOG4.getSelectedValue() == 4 &&
                 !pricesContainer.isPriceDefined(4) && !pricesContainer.isMultiplePriceDefined(4) && pricesContainer.isPriceEnabled(4)) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgSales_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (mandatoryPrices == 1 &&
                   ((!pricesContainer.isPriceDefined(2) && !pricesContainer.isMultiplePriceDefined(2) && pricesContainer.isPriceEnabled(2)) ||
                   (currentplpc.getBillingMethod() == 3 && currentplpc.getChargeWashesOnlyForCOG() == 1 && !pricesContainer.isMultiplePriceDefined(1) && !pricesContainer.isPriceDefined(1)) ||
                   ((currentplpc.getBillingMethod() != 3 || currentplpc.getChargeWashesOnlyForCOG() != 1) && !pricesContainer.isPriceDefined(1) && !pricesContainer.isMultiplePriceDefined(1) && pricesContainer.isPriceEnabled(1)))) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgRentWash_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (mandatoryPrices == 2 &&
                  ((!pricesContainer.isPriceDefined(2) && !pricesContainer.isMultiplePriceDefined(2) && pricesContainer.isPriceEnabled(2)) ||
                  (currentplpc.getBillingMethod() == 3 && currentplpc.getChargeWashesOnlyForCOG() == 1 && !pricesContainer.isPriceDefined(1)) ||
                  ((currentplpc.getBillingMethod() != 3 || currentplpc.getChargeWashesOnlyForCOG() != 1) && !pricesContainer.isPriceDefined(1) && !pricesContainer.isMultiplePriceDefined(1) && pricesContainer.isPriceEnabled(1)) ||
                  (!pricesContainer.isPriceDefined(4) && !pricesContainer.isMultiplePriceDefined(4) && pricesContainer.isPriceEnabled(4)) ||
                  (!pricesContainer.isPriceDefined(3) && !pricesContainer.isMultiplePriceDefined(3) && pricesContainer.isPriceEnabled(3)))) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgRentWashSalesRepl_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        } else { return true;}

    }



    /**
     * Editing the EAN number marks the panel changed but puts back the external data changed flag
     * as it was before super ran. The EAN edit therefore never switches that flag itself.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        boolean ext = isExternalDataChanged();
        super.propertyChange(evt);
        if (evt.getSource() == dfEANNumber) { //external data of the PLPC changed
            setSomethingChanged(true);
            setExternalDataChanged(ext);
        }
    }


    private void createHeaderPanel() {

        //////
        // Customer Components
        //////
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));

        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        savTxtColor = txtCustomer.getBackground();

        lblCustomer.setLabelFor(txtCustomer);

        //////
        // Product Components
        //////
        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct_Text"));

        srfProduct = new JABSProductSearchField();
        // The allowed merchandise types 1 to 3 here match the typeOfMerchandise list built further
        // down. Change both together.
        srfProduct.setType('B');
        srfProduct.setAllowedTypesOfMerchandize(
        		new int[] {
        				1,
        				2,
        				3});
        srfProduct.setNotNull(true);
        srfProduct.setDisplayOneColumn(false);
        srfProduct.setFilterForBusinessUnit(true);
        srfProduct.setFilterForActive(true);
        srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfProduct.setChangeBackgroundColorOnInactive(true, false);
        lblProduct.setLabelFor(srfProduct);
        srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));

        // The extra filters are set after the basic configuration of the search field.
        srfProduct.setFilterForMultiPlantSetting();
        srfProduct.setResetAfterCalendarClose(false);

        cmbProduct = ProductComboBox.createComboBox(true);
        cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
        cmbProduct.setHighlightUnavailableObject(true, false);

        typeOfMerchandise = new ArrayList(3);
        typeOfMerchandise.add(Integer.valueOf(1));
        typeOfMerchandise.add(Integer.valueOf(2));
        typeOfMerchandise.add(Integer.valueOf(3));

        /////
        // Size Definition Components
        /////
        lblSizeDefinition = new JLabel();
        lblSizeDefinition.setText(res.getString("lblSizeDefinition_Text"));

        cmbSizeDefinition = SizeDefinitionComboBox.createComboBox(true);
        cmbSizeDefinition.setNotNull(true);
        cmbSizeDefinition.setHighlightUnavailableObject(true, false);
        cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        lblSizeDefinition.setLabelFor(cmbSizeDefinition);

        /////
        // Finishing Method Components
        /////
        lblFinishingMethod = new JLabel();
        lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));

        cmbFinishingMethod = FinishingMethodComboBox.createComboBox(true);
        cmbFinishingMethod.setNotNull(true);
        cmbFinishingMethod.setHighlightUnavailableObject(true, false);
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        lblFinishingMethod.setLabelFor(cmbFinishingMethod);

        /////
        // Start Date Components
        /////
        lblStartDate = new JLabel();
        lblStartDate.setText(res.getString("lblStartDate_Text"));

        dfStartDate = new JABSDateField();
        dfStartDate.setNotNull(true);
        lblStartDate.setLabelFor(dfStartDate);

        /////
        // End Date Components
        /////
        lblEndDate = new JLabel();
        lblEndDate.setText(res.getString("lblEndDate_Text"));

        dfEndDate = new JABSDateField();
        dfEndDate.setNotNull(true);
        dfEndDate.setEndDateField();
        lblEndDate.setLabelFor(dfEndDate);

        // These price fields and cbEasyCare are created only under this flag. changeEasyCare and
        // setEasyCarePrice dereference them without a check, so they must not be called when
        // hasEasyCare is false.
        if(hasEasyCare) {
            easyCarePriceField = new JGenericPriceField(9);
            easyCarePriceField.setParentTitle(res.getString("priceField_ParentTitle1"));
            easyCarePriceField.setNumberFormat(NumberFormat.getInstance());
            easyCarePriceField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
            easyCarePriceField.setTitle(res.getString("EasyCare"));

            cbEasyCare = new JABSCheckBox();
            cbEasyCare.setText(res.getString("EasyCare"));
            cbEasyCare.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setEasyCarePrice(cbEasyCare.isSelected());
                }
            });
        }

        if(hasCustomerInsurancePriceProduct) {
            lblPlpcInsurance = new JLabel();
            lblPlpcInsurance.setText(res.getString("lblInsurance"));

            plpcInsurancePriceField = new JGenericPriceField(9);
            plpcInsurancePriceField.setParentTitle(res.getString("priceField_ParentTitle1"));
            plpcInsurancePriceField.setNumberFormat(NumberFormat.getInstance());
            plpcInsurancePriceField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
            plpcInsurancePriceField.setTitle(res.getString("plpcInsurancePriceField"));

            // Runs while the panel is still being built. The selection getters may return null at
            // this point, in which case no insurance price is looked up and the field falls into
            // the clear and not applicable or empty enabled branch.
            setPLPCInsurancePrice(plpcInsurancePriceField.isEnabled());
        }
    }

    /**
     * Keeps the check box and the price field in step when the state is set in code, since
     * setSelected does not fire the action listener that the user's click uses.
     */
    public void changeEasyCare(boolean b) {
        cbEasyCare.setSelected(b);
        setEasyCarePrice(b);
    }

    /**
     * Looks up today's insurance price for the selected customer, product, size and finishing
     * method, and only when all four are selected. If the lookup throws, the error is shown and
     * the field is left as it was.
     */
    private void setEasyCarePrice(boolean showPrice) {
        GenericPrice gp = null;

        try {
            Customer customer = getCustomerSelected();
            Product product = getProductSelected();
            SizeDefinition sizeDefinition = getSizeDefinitionSelected();
            FinishingMethod finishingMethod = getFinishingMethodSelected();

            if(customer != null && product != null && sizeDefinition != null && finishingMethod != null) {
                gp = ProxyAppServer.getInstance().getContractMgr().findInsurancePrice(
                        customer.getID(),
                        product.getID(),
                        sizeDefinition.getID(),
                        finishingMethod.getID(),
                        ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                        false);
            }
        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("INSURANCE"));
            return;
        }

        if(gp != null && showPrice) {
            easyCarePriceField.setGenericPrice(gp);

            PriceListPerCustomer customerPriceList = null;
            try{
                // try to load user specific price syst
                if (getCustomerSelected() != null) {
                    // 9 and -1 are passed on to getPriceListPerCustomer exactly as the
                    // JGenericPriceField(9) constructor uses 9.
                    customerPriceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(
                            getCustomerSelected().getID(),
                            9,
                            -1,
                            ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

                }
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Cannot load price list per customer when loading PLPC.");
                customerPriceList = null;
                // If loading the customer price list fails, the field keeps the generic price
                // already set but its enabled state is left unchanged.
                return;
            }
            // A price that comes from the general price list, with no customer price list, is
            // shown read-only with specific priority -1. It can only be edited once a customer
            // price list exists.
            if(gp.getGeneralPriceList() != null && customerPriceList == null) {
                easyCarePriceField.setSpecificPriority(-1);
                easyCarePriceField.setEnabled(false);
            } else {
                easyCarePriceField.setEnabled(true);
            }
        } else {
            // Either no price was found or the price is hidden. When shown, the field is cleared
            // and left editable, and gp may be null here. When hidden, it is marked not
            // applicable.
            easyCarePriceField.clearField();
            if(showPrice) {
                easyCarePriceField.setEnabled(true);
                easyCarePriceField.setGenericPrice(gp);
            } else {
                easyCarePriceField.setNotApplicable();
            }
        }
    }

    /**
     * Same flow as setEasyCarePrice, applied to the customer insurance field.
     */
    private void setPLPCInsurancePrice(boolean showPrice) {
        GenericPrice gp = null;

        try {
            Customer customer = getCustomerSelected();
            Product product = getProductSelected();
            SizeDefinition sizeDefinition = getSizeDefinitionSelected();
            FinishingMethod finishingMethod = getFinishingMethodSelected();

            if(customer != null && product != null && sizeDefinition != null && finishingMethod != null) {
                gp = ProxyAppServer.getInstance().getContractMgr().findInsurancePrice(
                        customer.getID(),
                        product.getID(),
                        sizeDefinition.getID(),
                        finishingMethod.getID(),
                        ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                        false);
            }
        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("INSURANCE"));
            return;
        }

        if(gp != null && showPrice) {
            // In mode 1 the price found is not written into the field, so the value already there
            // is kept. The enabled state below is still updated.
            if(this.getMode() != 1) {
                plpcInsurancePriceField.setGenericPrice(gp);
            }

            PriceListPerCustomer customerPriceList = null;
            try{
                // try to load user specific price syst
                if (getCustomerSelected() != null) {
                    customerPriceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(
                            getCustomerSelected().getID(),
                            9,
                            -1,
                            ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

                }
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Cannot load price list per customer when loading PLPC.");
                customerPriceList = null;
                return;
            }
            if(gp.getGeneralPriceList() != null && customerPriceList == null) {
                plpcInsurancePriceField.setSpecificPriority(-1);
                plpcInsurancePriceField.setEnabled(false);
            } else {
                plpcInsurancePriceField.setEnabled(true);
            }
        } else {
            plpcInsurancePriceField.clearField();
            if(showPrice) {
                plpcInsurancePriceField.setEnabled(true);
                plpcInsurancePriceField.setGenericPrice(gp);
            } else {
                plpcInsurancePriceField.setNotApplicable();
            }
        }
    }
}
