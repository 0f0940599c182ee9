package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSDataField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer
      extends JABSPresentationObject implements TableModelListener {

    transient ABSResourceBundle res;

   

    private Customer cust = null;

    private Product product = null;

    private ProductListPerCustomer currentplpc = null;

    private JABSProductSearchField srfProduct;

    private JABSOptionsComboBox cmbBillingMethod;

    private JABSRentalQtysField dfCircInventory1;

    private JABSRentalQtysField dfCircInventory2;

    private JABSRentalQtysField dfCircInventory3;

    private JABSRentalQtysField dfCircInventory4;

    private JABSCheckBox cbSoilCounted;

    private JABSCheckBox cbAutomaticSales;

    private JABSCheckBox cbAllowSales;

    //Internal Calculation Panel Functions

    private JABSFaddingLabel titleInternalCalculation;

    protected javax.swing.JLabel lblWashPriceLOG;

    protected javax.swing.JLabel lblWashPriceCOG;

    protected JABSRealRedisplayField txtWashPriceLOG;

    protected JABSRealRedisplayField txtWashPriceCOG;

    protected JABSCheckBox cbInternalCalcLOG;

    protected JABSCheckBox cbInternalCalcCOG;

    protected javax.swing.JLabel lblInternalCalcLOG;

    protected javax.swing.JLabel lblInternalCalcCOG;

    protected JABSRealTextField txtInternalCalcLOG;

    protected JABSRealTextField txtInternalCalcCOG;

    protected javax.swing.JLabel lblCalcPriceLOG;

    protected javax.swing.JLabel lblCalcPriceCOG;

    protected JABSRealRedisplayField txtCalcPriceLOG;

    protected JABSRealRedisplayField txtCalcPriceCOG;

    //For CBNotChargeOutstandingLoans
    private boolean hasRelatedLoanBilling;

    private JABSCheckBox cbNotChargeOutstandingLoans;

    private boolean notChargeOutstandingLoansSelected;

    // AutoSoil Panel Defaults

    private int autoSoilSystemSetting;

    private boolean isDefaultAutoSoilSystemSetting;

    //AutoSoil panel 

    private JABSFaddingLabel titleAutoSoil;

    private JABSCheckBox cbAutoSoil;

    private transient CBRBAutoSoilGroup cbrbAutoSoil;

    private ABSRBBtnGroup btnGroupAutoSoil;

    private JABSRealTextField dfAutoSoilPercentage;

    private java.util.ArrayList delDays;

    private javax.swing.JLabel[] lblAutoSoilDay;

    private JABSCheckBox[] cbAutoSoilDay;

    private JABSNumberTextField[] txtAutoSoilQty;

    transient ABSDataField groupAutoSoilDay;

    transient ABSDataField groupAutoSoilQty;

    private static Day[] days = null;

    class GroupComponents

          implements ABSDataField {

        Component[] vector;

        String toolTip;

        public GroupComponents(Component[] vector) {

            this.vector = vector;

        }

        /**
         * Every component in the group must be an ABSDataEntryField, or the cast throws
         * ClassCastException.
         */
        public void setABSToolTipText(String toolTip) {

            this.toolTip = toolTip;

            for (int i = 0; i < vector.length; i++) {

                ((ABSDataEntryField) vector[i]).
                      setABSToolTipText(toolTip);
            }

        }

        /**
         * Returns the last tooltip set, or null if none has been set.
         */
        public String getABSToolTipText() {
            return toolTip;
        }

    }

    private void createInternalCalculationPanel() {

        titleInternalCalculation = new JABSFaddingLabel();

        titleInternalCalculation.setText(res.getString("InternalCalculation"));

        txtWashPriceLOG = new JABSRealRedisplayField(10, 4);

        txtWashPriceLOG.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

        lblWashPriceLOG = new javax.swing.JLabel();

        lblWashPriceLOG.setText(res.getString("lblWashPriceLOG"));

        lblWashPriceLOG.setLabelFor(txtWashPriceLOG);

        txtWashPriceCOG = new JABSRealRedisplayField(10, 4);

        txtWashPriceCOG.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

        lblWashPriceCOG = new javax.swing.JLabel();

        lblWashPriceCOG.setText(res.getString("lblWashPriceCOG"));

        lblWashPriceCOG.setLabelFor(txtWashPriceCOG);

        cbInternalCalcLOG = new JABSCheckBox(res.getString("cbInternalCalcLOG"));

        txtInternalCalcLOG = new JABSRealTextField(5, 1);

        txtInternalCalcLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        txtInternalCalcLOG.setPositive(true);

        txtInternalCalcLOG.setMaxValue(999.9);

        txtInternalCalcLOG.addFocusListener(new java.awt.event.FocusListener() {

            public void focusGained(java.awt.event.FocusEvent e) {

            }

            public void focusLost(java.awt.event.FocusEvent e) {

                // Calculated price = internal percentage / 100 × wash price. Example: 80.0 and
                // 12.5000 give 10.0. Dividing first keeps the percentage on a 0–999.9 scale.
                if (txtInternalCalcLOG.isFilled() &&
                      txtWashPriceLOG.isFilled()) {

                    txtCalcPriceLOG.setValue(txtInternalCalcLOG.getValue() /
                          100 * txtWashPriceLOG.getValue());

                } else {

                    // If either input is empty, the result is cleared rather than left stale.
                    txtCalcPriceLOG.clearField();

                }

            }

        });

        // Enter and focus loss run the same calculation, so the result is up to date whichever way
        // the user leaves the field.
        txtInternalCalcLOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                if (txtInternalCalcLOG.isFilled() &&
                      txtWashPriceLOG.isFilled()) {

                    txtCalcPriceLOG.setValue(txtInternalCalcLOG.getValue() /
                          100 * txtWashPriceLOG.getValue());

                } else {

                    txtCalcPriceLOG.clearField();

                }

            }

        });

        cbInternalCalcLOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // The percentage is required and editable only while its checkbox is ticked.
                // Unticking it also clears both the percentage and the result.
                txtInternalCalcLOG.setNotNull(cbInternalCalcLOG.isSelected());

                txtInternalCalcLOG.setEnabled(cbInternalCalcLOG.isSelected());

                if (!cbInternalCalcLOG.isSelected()) {

                    txtInternalCalcLOG.clearField();

                    txtCalcPriceLOG.clearField();

                }

            }

        });

        lblInternalCalcLOG = new javax.swing.JLabel();

        lblInternalCalcLOG.setText(res.getString("cbInternalCalcLOG"));

        lblInternalCalcLOG.setLabelFor(txtInternalCalcLOG);

        cbInternalCalcCOG = new JABSCheckBox(res.getString("cbInternalCalcCOG"));

        txtInternalCalcCOG = new JABSRealTextField(5, 1);

        txtInternalCalcCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        txtInternalCalcCOG.setPositive(true);

        txtInternalCalcCOG.setMaxValue(999.9);

        txtInternalCalcCOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                if (txtInternalCalcCOG.isFilled() &&
                      txtWashPriceCOG.isFilled()) {

                    txtCalcPriceCOG.setValue(txtInternalCalcCOG.getValue() /
                          100 * txtWashPriceCOG.getValue());

                } else {

                    txtCalcPriceCOG.clearField();

                }

            }

        });

        txtInternalCalcCOG.addFocusListener(new java.awt.event.FocusListener() {

            public void focusGained(java.awt.event.FocusEvent e) {

            }

            public void focusLost(java.awt.event.FocusEvent e) {

                if (txtInternalCalcCOG.isFilled() &&
                      txtWashPriceCOG.isFilled()) {

                    txtCalcPriceCOG.setValue(txtInternalCalcCOG.getValue() /
                          100 * txtWashPriceCOG.getValue());

                } else {

                    txtCalcPriceCOG.clearField();

                }

            }

        });

        cbInternalCalcCOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // Same rule as the LOG checkbox, written out branch by branch.
                if (!cbInternalCalcCOG.isSelected()) {

                    txtInternalCalcCOG.setNotNull(false);

                    txtInternalCalcCOG.setEnabled(false);

                    txtInternalCalcCOG.clearField();

                    txtCalcPriceCOG.clearField();

                } else {

                    txtInternalCalcCOG.setNotNull(true);

                    txtInternalCalcCOG.setEnabled(true);

                }

            }

        });

        lblInternalCalcCOG = new javax.swing.JLabel();

        lblInternalCalcCOG.setText(res.getString("cbInternalCalcCOG"));

        lblInternalCalcCOG.setLabelFor(txtInternalCalcCOG);

        // The result fields are created after the listeners above that use them. The listeners
        // only fire later, from user events, so they are assigned in time.
        txtCalcPriceLOG = new JABSRealRedisplayField();

        txtCalcPriceLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        lblCalcPriceLOG = new javax.swing.JLabel();

        lblCalcPriceLOG.setText(res.getString("lblCalcPriceLOG"));

        lblCalcPriceLOG.setLabelFor(txtCalcPriceLOG);

        txtCalcPriceCOG = new JABSRealRedisplayField();

        txtCalcPriceCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        lblCalcPriceCOG = new javax.swing.JLabel();

        lblCalcPriceCOG.setText(res.getString("lblCalcPriceCOG"));

        lblCalcPriceCOG.setLabelFor(txtCalcPriceCOG);

    }

    //AutoSoilPanel down below

    private void createAutoSoilPanel() {

        titleAutoSoil = new JABSFaddingLabel();

        titleAutoSoil.setText(res.getString("AutoSoil"));

        cbAutoSoil = new JABSCheckBox();

        cbAutoSoil.setText(res.getString("AutoSoil"));

        cbAutoSoil.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // Turning auto-soil off clears the panel through refreshAutoSoil(null) and leaves
                // no radio button selected.
                if (!cbAutoSoil.isSelected()) {

                    refreshAutoSoil(null);

                    if (cbrbAutoSoil.getBtnGroup() != null) {

                        cbrbAutoSoil.getBtnGroup().deselectAll();

                    }

                } else if (!isDefaultAutoSoilSystemSetting && autoSoilSystemSetting != 0) {
                    //Set to systemsetting and disable

                    cbrbAutoSoil.setSelectedValue(autoSoilSystemSetting);

                    cbrbAutoSoil.setEnabled(false);
                }

            }

        });

        btnGroupAutoSoil = ProductListPerCustomerTableModel.createAutoSoilRBGroupModel().createABSRBBtnGroup();

        btnGroupAutoSoil.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        // Links the checkbox to the radio group. The third argument is passed as given.
        cbrbAutoSoil = new CBRBAutoSoilGroup(cbAutoSoil, btnGroupAutoSoil, 1);

        dfAutoSoilPercentage = new JABSRealTextField();

        dfAutoSoilPercentage.setNoOfChars(6);

        dfAutoSoilPercentage.setFractionDigits(1);

        dfAutoSoilPercentage.useFixedFractionDigits(true);

        dfAutoSoilPercentage.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        dfAutoSoilPercentage.setMaxValue(100.0);

        dfAutoSoilPercentage.setMinValue(0.0);


        //create days headers

        try {

            delDays = null;

            // The sort sets which weekday lands in which slot: days[i], the day labels and the
            // per-day soil checkboxes are all matched by position, and the server query is sent j
            // + 1 for slot j.
            delDays = this.getAllDaysForPresentationObject();
            Collections.sort(delDays);

            //re-initialize days

            Iterator it = delDays.iterator();

            int index = 0;
            // Fixed at seven slots. If more than seven days come back, the loop below overruns the
            // array; if fewer come back, the remaining slots stay null.
            days = new Day[7];
            while (it.hasNext()) {
                days[index] = (Day) it.next();
                index++;
            }

        } catch (Exception ex) {

            ExceptionHandler.handle(ex);

        }

        lblAutoSoilDay = new javax.swing.JLabel[7];

        for (int i = 0; i < 7; i++) {

            lblAutoSoilDay[i] = new javax.swing.JLabel();

            lblAutoSoilDay[i].setPreferredSize(new Dimension(30, 19));

        }

        // This loop always runs seven times, even if fewer days were loaded.
        for (int i = 0; i < 7; i++) {

            try {

                // A null delDays, a null code or a null description ends up in the catch below. An
                // index past the list's end throws IndexOutOfBoundsException, which this catch
                // does not handle.
                lblAutoSoilDay[i].setText(((Day) delDays.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());

            } catch (NullPointerException e) {

                // Fallback label: the resource key is the one-based slot number as a string, "1"
                // through "7".
                lblAutoSoilDay[i].setText(res.getString("" + (i + 1)));

            }

        }

        txtAutoSoilQty = new JABSNumberTextField[7];

        for (int i = 0; i < 7; i++) {

            txtAutoSoilQty[i] = new JABSNumberTextField();

            txtAutoSoilQty[i].setPreferredSize(ABSGridBagPanel.TINY_FIELD);

            txtAutoSoilQty[i].setNoOfChars(6);

        }

        groupAutoSoilQty = new GroupComponents(txtAutoSoilQty);

        cbAutoSoilDay = new JABSCheckBox[7];

        for (int i = 0; i < 7; i++) {

            cbAutoSoilDay[i] = new JABSCheckBox();

            cbAutoSoilDay[i].setPreferredSize(new Dimension(30, 19));

            final int j = i;

            cbAutoSoilDay[i].addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    if (cbAutoSoilDay[j].isSelected()) {

                        // Value 2 lets the user type the quantity for this day. Any other
                        // selection fills the quantity in automatically and keeps the field
                        // read-only.
                        if (cbrbAutoSoil.getSelectedValue() == 2) {

                            txtAutoSoilQty[j].setEnabled(true);

                        } else {

                            // Only in mode 2 does a current record exist to read customer,
                            // product, size, finishing method and percentage from.
                            if (getMode() == 2) {
                                //Set Agreed Standard Sales Transaction Quantity
                                Customer cust = currentplpc.getCustomer();
                                Product product = currentplpc.getProduct();
                                SizeDefinition size = currentplpc.
                                      getSizeDefinition();
                                FinishingMethod fm = currentplpc.
                                      getFinishingMethod();
                                double perc = currentplpc.
                                      getAutoSoilPercentage();
                                // The server is asked only when all four keys are present and the
                                // percentage is non-zero. Otherwise the field keeps its old value.
                                if (cust != null && product != null &&
                                      size != null && fm != null && perc != 0) {
                                    // If the server call fails, the handler reports it and the
                                    // field is set to 0.
                                    int redisplayValue = 0;
                                    try {
                                        //redisplayValue of int is set on Autosoil Qty
                                        redisplayValue =
                                              ProxyAppServer.getInstance().
                                              getContractMgr().
                                              getSumOfStandardDelAmountForAutoSoil(
                                                    cust.getID(),
                                                    product.getID(),
                                                    size.getID(),
                                                    fm.getID(),
                                                    j + 1,
                                                    true,
                                                    perc);
                                    } catch (Exception ex) {
                                        ExceptionHandler.handle(ex);
                                    }
                                    // The result replaces the quantity shown for this day even
                                    // when the call failed.
                                    txtAutoSoilQty[j].setValue(redisplayValue);
                                }
                            }

                            txtAutoSoilQty[j].setEnabled(false);

                        }

                    } else {

                        // With manual entry, clearing the day also resets its quantity to 0. With
                        // automatic quantities, the old value stays and the field is only
                        // disabled.
                        if (cbrbAutoSoil.getSelectedValue() == 2) {

                            txtAutoSoilQty[j].setEnabled(false);

                            txtAutoSoilQty[j].setValue(0L);

                        } else {

                            txtAutoSoilQty[j].setEnabled(false);

                        }

                    }

                }

            });

        }

        groupAutoSoilDay = new GroupComponents(cbAutoSoilDay);

    }

    public void setAllowSalesField() {

        if (hasRelatedLoanBilling) {
            // Nothing is changed until a product, the automatic-sales checkbox and the billing
            // method combo are all present. The whole method does nothing when
            // hasRelatedLoanBilling is false.
            if ((Product) srfProduct.getPersistentObject() != null &&
                  cbAutomaticSales != null && cmbBillingMethod != null) {

                //Merchandise type 3 or automatic sales: sales allowed,
                // soil counting switched off
                if (((Product) srfProduct.getPersistentObject()).
                      getTypeOfMerchandise() == 3 ||
                      cbAutomaticSales.isSelected()) {

                    cbAllowSales.setSelected(true);

                    cbAllowSales.setEnabled(false);

                    cbSoilCounted.setSelected(false);

                    cbSoilCounted.setEnabled(false);

                    //Otherwise allowSales OR soilCounted is shown
                    // according to the billingMethod
                } else {

                    if (cmbBillingMethod.getSelectedOption() == 4) {
                        //If allowSale is selected, soilCounted is disabled
                        //If soilCounted is selected, allowSale is disabled
                        cbSoilCounted.setEnabled(!cbAllowSales.isSelected());

                        // The two lines read each other's current selection. Ticking one box
                        // disables the other, and both stay enabled while neither is ticked.
                        cbAllowSales.setEnabled(!cbSoilCounted.isSelected());

                    } else {

                        // For billing methods other than 4, sales are always switched off. Soil
                        // counting stays editable.
                        cbAllowSales.setSelected(false);

                        cbAllowSales.setEnabled(false);

                        cbSoilCounted.setEnabled(true);

                    }

                }

            }
        }

    }

    private class BudgetUsageRBBtnGroup

          extends ABSRBBtnGroupModel {

        /**
         * Option values 0, 1 and 2 match their array positions.
         */
        BudgetUsageRBBtnGroup() {

            optionValues = new int[3];

            optionText = new String[3];

            optionValues[0] = 0;

            optionText[0] = res.getString("lblNotIn_Budget_Definition");

            optionValues[1] = 1;

            optionText[1] = res.getString("lblSelf_Paid");

            optionValues[2] = 2;

            optionText[2] = res.getString("lblIn_Budget_Definition");

        }

    }

    private void actionCBNotChargeOutstandingLoans() {

        // A confirmation is asked only in mode 2, and only when the box differs from the loaded
        // value notChargeOutstandingLoansSelected.
        if (getMode() == 2 &&
              notChargeOutstandingLoansSelected !=
              cbNotChargeOutstandingLoans.isSelected()) {

            // showConfirmDialog returns 0 for Yes. Any other answer, including closing the dialog,
            // puts the box back to its loaded state.
            if (0 != JOptionPane.showConfirmDialog(JProductListPerCustomer.this,
                  res.getString("msgPLPCChanges"),
                  res.getString("msgWarning"),
                  JOptionPane.YES_NO_OPTION)) {

                cbNotChargeOutstandingLoans.setSelected(
                      notChargeOutstandingLoansSelected);

            }

        }

    }

    public JABSRentalQtysField getDfCircInventory1() {
        return dfCircInventory1;
    }

    public JABSRentalQtysField getDfCircInventory2() {
        return dfCircInventory2;
    }

    public JABSRentalQtysField getDfCircInventory3() {
        return dfCircInventory3;
    }

    public JABSRentalQtysField getDfCircInventory4() {
        return dfCircInventory4;
    }

    /**
     * All four fields must already exist, or this throws NullPointerException.
     */
    public void setEnabledDfCircInventory(boolean isEnabled) {
        this.dfCircInventory1.setEnabled(isEnabled);
        this.dfCircInventory2.setEnabled(isEnabled);
        this.dfCircInventory3.setEnabled(isEnabled);
        this.dfCircInventory4.setEnabled(isEnabled);

    }

} //Class
