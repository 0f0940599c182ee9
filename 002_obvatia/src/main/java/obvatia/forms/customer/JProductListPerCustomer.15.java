package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.forms.billing.ImageCareField;
import obvatia.forms.garment.EmblemTemplateComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.models.customer.ProductListPerCustomerResidentialTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

    
    transient ABSResourceBundle res;

    private static String PERCENT = "%";

    private ProductListPerCustomer currentplpc = null;

    

    private JABSOptionsComboBox cmbBillingMethod;

    private EmblemTemplateComboBox cmbEmblemTemplate;

    // gain loss fixed info
    private ArrayList comboFixedInfo = null;
    
    private JABSFaddingLabel titleLostReason;

    private JLabel lblGainReason;
    private GainLostReasonComboBox cmbGainReason;

    private JLabel lblGainFrom;
    private CompetitorComboBox cmbGainCompetitor;

    private JLabel lblLostReason;
    private GainLostReasonComboBox cmbLostReason;

    private JLabel lblLostFrom;
    private CompetitorComboBox cmbLostCompetitor;

    private JABSFaddingLabel titleDepositStock;

    private JABSCheckBox cbAllowDepositStock;

    private JLabel lblDepositStockLocation;
    private JABSStringTextField txtDepositStockLocation;

    private JLabel lblDepositStockChargePerc;
    private JABSRealTextField dfDepositStockChargePerc;
    private JLabel lblDepositStockChargePerc2;

    private JLabel lblCalculatedRentPriceCurrency;
    private JABSRedisplayField txtCalculatedRentPrice;

    private JABSFaddingLabel titleSpecial;

    private JABSCheckBox cbAllowToReplace;

    private JLabel lblSortAddress;
    private JABSStringTextField txtSortAddress;

    private JLabel lblRemark;
    private JABSStringTextField txtRemark;

    private JLabel lblImageCare;
    private ImageCareField cmbImageCare;

    private ABSRBBtnGroup btnGroupBudgetUsage;
    private JABSExternalField srfCustomerBudgetDefinition;
    private boolean hasSelfPayingClients;
    private JLabel lblSelfPayment;
    private ABSRBBtnGroup rbSelfPayment;
    private JABSCheckBox cbGDImportRelevant;
    private JABSCheckBox cbSpecificFillPercentage;
    private JABSSpinField spSpecificFillPercentage;
    private JLabel lblPercent;
    private boolean hasRentOnStock;
    private ConnectTemplateWizzardForm connectTemplateForm;
    private boolean hasFillPercentage;
    private boolean hasImageCare;
    private JLabel lblCustomerCostSpecification;
    private CustomerCostSpecificationComboBox cmbCustomerCostSpecification;
    /** Business unit */
    protected JLabel lblRentBU;
    /** Combo box of business units */
    protected BusinessUnitComboBox cmbRentBU;
    /** Commission contract end date */
    protected JLabel lblCommissionEndDate;
    /** Date */
    protected JABSDateField dfCommissionEndDate;

    private void createGainLostPanel()
    {
        // create gain loss label
        this.titleLostReason = new JABSFaddingLabel();
        this.titleLostReason.setText(res
                .getString("titleLostReason_Text"));
                
        // create gain reason label
        this.lblGainReason = new JLabel();
        this.lblGainReason.setText(res.getString("lblGainReason_Text"));
        // create gain reason combo
        this.cmbGainReason = GainLostReasonComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(5));
                
        this.cmbGainReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblGainReason.setLabelFor(this.cmbGainReason);

        // create gain from lable
        this.lblGainFrom = new JLabel();
        this.lblGainFrom.setText(res.getString("lblGainFrom_Text"));

        // create gain competitor combo
        this.cmbGainCompetitor = CompetitorComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(6));
        this.cmbGainCompetitor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblGainFrom.setLabelFor(this.cmbGainCompetitor);

        // create loss reason label
        this.lblLostReason = new JLabel();
        this.lblLostReason.setText(res.getString("lblLostReason_Text"));

        // create loss reason combo
        this.cmbLostReason = GainLostReasonComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(7));
              
        this.cmbLostReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblLostReason.setLabelFor(this.cmbLostReason);

        // create loss to label
        this.lblLostFrom = new JLabel();
        this.lblLostFrom.setText(res.getString("lblLostFrom_Text"));

        // create loss competitor combo
        this.cmbLostCompetitor = CompetitorComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(6));
        this.cmbLostCompetitor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblLostFrom.setLabelFor(this.cmbLostCompetitor);
    }

   

    
    private void fillCustomerBudgetDefSrf() {
        // Wash, rent and sales selections are read before clearField so the field can be rebuilt
        // from the budgets dialog state; the dialog is assumed to be a
        // ProductListPerCustomerBudgetsDlg.
        CustomerBudgetDefinition washSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getWashSelectedItem();
        CustomerBudgetDefinition rentSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getRentSelectedItem();
        CustomerBudgetDefinition salesSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getSalesSelectedItem();
        // The field is always reset to blank, with the generic tooltip and default background, so
        // a stale value never survives when neither branch below sets text.
        srfCustomerBudgetDefinition.clearField();
        srfCustomerBudgetDefinition.setToolTipText(res
                .getString("lblCustomerBudget"));
        srfCustomerBudgetDefinition.setBackground(UIManager.getColor("ScrollBar.foreground"));
        // Text is shown only when budget usage option 2 is selected or when no budget is chosen at
        // all; any other usage with a selection leaves the field blank.
        if (btnGroupBudgetUsage.getSelectedValue() == 2 || (washSelectedItem == null && rentSelectedItem == null && salesSelectedItem == null)) {
            boolean sameValue = ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog()).isSameValueForAllFields();
            // One shared budget, or a wash budget alone, is displayed as a single entry built from
            // the wash item.
            if (sameValue || (washSelectedItem != null && rentSelectedItem == null && salesSelectedItem == null)){
                // The code is padded to 7 characters so the " | " separator lines up, e.g. code
                // "AB" becomes "AB     | description".
                srfCustomerBudgetDefinition.setText(ABSUtil.rightPad(washSelectedItem.getCode(), 7, ' ')
                            + " | " + washSelectedItem.getDescription());
                
                // The orange highlight is applied only in mode 2 and only when the dialog reports
                // it; otherwise the default background set above stays.
                if (getMode() == 2 && ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog()).isFieldOrange()){
                    srfCustomerBudgetDefinition.setBackground(Color.ORANGE);
                }
                
                srfCustomerBudgetDefinition
                        .setToolTipText(ABSUtil.rightPad(washSelectedItem.getCode(),
                                7, ' ')
                                + " | " + washSelectedItem.getDescription());
            }
            else if (!sameValue){
                // The multiple-budget text needs a stored wash budget (ID above 0) plus at least
                // one rent or sales budget; without a wash budget nothing is written.
                if (washSelectedItem != null && washSelectedItem.getID() > 0 &&
                        (rentSelectedItem != null && salesSelectedItem != null || rentSelectedItem == null && salesSelectedItem != null || rentSelectedItem != null && salesSelectedItem == null)) {
                    srfCustomerBudgetDefinition.setText(res.getString("txtBudgetDefinitionMultiple"));
                    // The tooltip is HTML so each budget appears on its own line through the br
                    // tags.
                    String toolTipText = "<html>"; 
                    toolTipText = toolTipText +  res.getString("lblBudgetForWash") + ": " + washSelectedItem.getCode() + " | " + washSelectedItem.getDescription() + "<br>";
                    if (rentSelectedItem != null) {
                        toolTipText = toolTipText + res.getString("lblBudgetForRent") + ": " + rentSelectedItem.getCode() + " | "+ rentSelectedItem.getDescription() + "<br>";
                    }
                    if (salesSelectedItem != null) {
                        toolTipText = toolTipText + res.getString("lblBudgetForSales") + ": " + salesSelectedItem.getCode() + " | "+ salesSelectedItem.getDescription() + "<br>";
                    }
                    toolTipText = toolTipText + "</html>";
                    srfCustomerBudgetDefinition.setToolTipText(toolTipText);
                }
            }
        }
    }

    private void actionConnectToWearer() {
        // A template must be chosen before the wizard opens, because the loaded record receives
        // the selected combo item as its emblem template.
        if ((EmblemTemplate) cmbEmblemTemplate.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, res
                    .getString("msgErrorEmbTemplate"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The record is reloaded from the contract manager by the current ID instead of reusing
        // currentplpc, so the wizard works on a separate instance.
        ProductListPerCustomer plpc = new ProductListPerCustomer(
                this.currentplpc.getID());
        try {
            plpc = (ProductListPerCustomer) ProxyAppServer.getInstance()
                    .getContractMgr()
                    .genericLoad(plpc.getID(), ProductListPerCustomer.class);

            // Customer, product and finishing method are replaced by fully loaded objects looked
            // up by the IDs on the reloaded record.
            plpc.setCustomer((Customer) ProxyAppServer.getInstance()
                    .getCustomerMgr().getCustomerMinimalInfo(
                            plpc.getCustomer().getID()));
            plpc.setProduct((Product) ProxyAppServer.getInstance()
                    .getProductMgr().getProduct(plpc.getProduct().getID()));
            plpc.setFinishingMethod((FinishingMethod) ProxyAppServer
                    .getInstance().getProductMgr().genericLoad(
                            plpc.getFinishingMethod().getID(),
                            FinishingMethod.class));
            plpc.setEmblemTemplate((EmblemTemplate) this.cmbEmblemTemplate
                    .getSelectedItem());

            // The active flag comes from the template held in currentplpc, so the newly selected
            // template keeps the shown state.
            if (this.currentplpc.getEmblemTemplate() != null) {
                plpc.getEmblemTemplate().setActive(
                        this.currentplpc.getEmblemTemplate().isActive());
            }
            
            // The size definition and finishing method defined flags are copied from the on-screen
            // record; these calls need both objects to be non-null on the reloaded record.
            plpc.getSizeDefinition().setProductSizeDefined(currentplpc.getSizeDefinition().isProductSizeDefined());
            
            plpc.getFinishingMethod().setProductFinishingMethodDefined(currentplpc.getFinishingMethod().isProductFinishingMethodDefined());

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        
        // Any wizard left over from an earlier call is disposed first, so only one connect wizard
        // belongs to this form.
        if (this.connectTemplateForm != null){
            this.connectTemplateForm.dispose();
        }

        this.connectTemplateForm = new ConnectTemplateWizzardForm(this
                .getParentFrame(), plpc);
    }

    private void createDepositStockPanel()
    {
        // create deposit stock label
        this.titleDepositStock = new JABSFaddingLabel();
        
        // With rent on stock, the title and checkbox use the rent-on-stock texts; otherwise they
        // use the deposit stock texts.
        if (hasRentOnStock) {
            this.titleDepositStock.setText(res.getString("titleRentOnStock_Text"));
        } else {
            this.titleDepositStock.setText(res
                .getString("titleDepositStock_Text"));
        }
        
        // create allow deposit class checkbox
        this.cbAllowDepositStock = new JABSCheckBox();
        
        if (hasRentOnStock) {
            this.cbAllowDepositStock.setText(res.getString("cbChargeRentForStock_Text"));
        } else {
            this.cbAllowDepositStock
                .setText(res.getString("cbDepositStock_Text"));
        }
        this.cbAllowDepositStock.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // default location
        this.lblDepositStockLocation = new JLabel();
        this.lblDepositStockLocation.setText(res
                .getString("lblDefaultLocation_Text"));

        // create default location textfield
        this.txtDepositStockLocation = new JABSStringTextField();
        this.txtDepositStockLocation.setNoOfChars(6);
        this.txtDepositStockLocation
                .setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblDepositStockLocation
                .setLabelFor(this.txtDepositStockLocation);

        // percent to be charged on rent price
        this.lblDepositStockChargePerc = new JLabel();
        this.lblDepositStockChargePerc.setText(res
                .getString("lblCharge_Text"));

        // create charge textfield
        this.dfDepositStockChargePerc = new JABSRealTextField();
        // The charge percentage allows up to 6 characters with two fixed decimals, e.g. 12.50.
        this.dfDepositStockChargePerc.setNoOfChars(6);
        this.dfDepositStockChargePerc.setFractionDigits(2);
        this.dfDepositStockChargePerc.useFixedFractionDigits(true);
        this.dfDepositStockChargePerc
                .setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // second label containing the "%"
        this.lblDepositStockChargePerc2 = new JLabel();
        // The percent sign sits in a separate label after the field, and both labels point to the
        // same field.
        this.lblDepositStockChargePerc2.setText(PERCENT);

        this.lblDepositStockChargePerc.setLabelFor(this.dfDepositStockChargePerc);
        this.lblDepositStockChargePerc2.setLabelFor(this.dfDepositStockChargePerc);

        // create an actionlistener on the deposit Stock charge textfield
        this.dfDepositStockChargePerc
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        recalculateDepositStockChargedPrice();
                    }
                });

        // create an focuslistener on the deposit Stock charge textfield
        this.dfDepositStockChargePerc
                .addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        recalculateDepositStockChargedPrice();
                    }
                });
        
        // The calculated rent price is display only and right-aligned like other amounts; its
        // currency label starts without text.
        this.txtCalculatedRentPrice = new JABSRedisplayField();
        this.txtCalculatedRentPrice.setHorizontalAlignment(SwingConstants.RIGHT);
        this.txtCalculatedRentPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        
        this.lblCalculatedRentPriceCurrency = new JLabel();
        this.lblCalculatedRentPriceCurrency.setLabelFor(this.txtCalculatedRentPrice);        
    }    

    private void selectFillPercentage() {
        // Nothing happens unless the fill percentage controls were created, which only happens
        // when hasFillPercentage is true in createSpecialPanel.
        if (hasFillPercentage && spSpecificFillPercentage != null && cbSpecificFillPercentage != null && lblPercent != null) {
            spSpecificFillPercentage.setVisible(cbSpecificFillPercentage.isSelected());
            lblPercent.setVisible(cbSpecificFillPercentage.isSelected());
            // Checking the box resets the spinner each time: 0 when billing option 1 is selected,
            // 100 otherwise. Unchecking hides it but keeps the last value.
            if (cbSpecificFillPercentage.isSelected()) {
                if (cmbBillingMethod.getSelectedOption() == 1) {
                    spSpecificFillPercentage.setValue(0);
                } else {
                    spSpecificFillPercentage.setValue(100);
                }
            }
        }
    }
    
    
    private void createSpecialPanel()
    {
        // create special label
        this.titleSpecial = new JABSFaddingLabel();
        this.titleSpecial.setText(res.getString("titleSpecial_Text"));

        // remark label
        this.lblRemark = new JLabel();
        this.lblRemark.setText(res.getString("lblRemark"));

        // create remark text field
        this.txtRemark = new JABSStringTextField();
        this.txtRemark.setNoOfChars(80);
        this.txtRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        this.lblRemark.setLabelFor(this.txtRemark);

        // create allow to replace checkbox
        this.cbAllowToReplace = new JABSCheckBox();
        this.cbAllowToReplace.setText(res.getString("cbAllowToReplace_Text"));
        this.cbAllowToReplace
                .setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // sort address
        this.lblSortAddress = new JLabel();
        this.lblSortAddress.setText(res.getString("lblSortAddress"));

        // create sort address textfield
        this.txtSortAddress = new JABSStringTextField();
        this.txtSortAddress.setNoOfChars(6);
        this.txtSortAddress.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblSortAddress.setLabelFor(this.txtSortAddress);

        // customer cost spec
        this.lblCustomerCostSpecification = new JLabel();
        this.lblCustomerCostSpecification.setText(res.getString("lblCostSpec"));

        this.cmbCustomerCostSpecification = CustomerCostSpecificationComboBox.createEmptyComboBox();
        this.cmbCustomerCostSpecification.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.cmbCustomerCostSpecification
                .setOptimiseCombo(true);
        this.lblCustomerCostSpecification
                .setLabelFor(this.cmbCustomerCostSpecification);
        
        if (hasFillPercentage) {
            // create check box for specific percentage value
            this.cbSpecificFillPercentage = new JABSCheckBox();
            this.cbSpecificFillPercentage.setText(res.getString("cbSpecificFillPercentage_Text"));
            this.cbSpecificFillPercentage.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            this.cbSpecificFillPercentage.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    selectFillPercentage();
                }
            });
            
            // The fill percentage is limited to 0 to 100 and may be left empty.
            this.spSpecificFillPercentage = new JABSSpinField();
            this.spSpecificFillPercentage.setMinMaxValues(0, 100);
            this.spSpecificFillPercentage.setNotNull(false);
            this.lblPercent = new JLabel();
            this.lblPercent.setText(PERCENT);            
        }
        
        // rent BU
        this.lblRentBU = new JLabel();
        this.lblRentBU.setText(res.getString("lblRentBU")); 

        this.cmbRentBU = new BusinessUnitComboBox();
        this.cmbRentBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblRentBU.setLabelFor(this.cmbRentBU);

        // commission end date
        this.lblCommissionEndDate = new JLabel();
        this.lblCommissionEndDate.setText(res.getString("lblCommissionEndDate"));
        this.dfCommissionEndDate = new JABSDateField();
        this.lblCommissionEndDate.setLabelFor(this.dfCommissionEndDate);
        
        // Image care, self payment and fill percentage controls exist only when their flag is set,
        // so code using them must allow for null fields.
        if (hasImageCare) {
            // image care
            this.lblImageCare = new JLabel();
            this.lblImageCare.setText(res.getString("lblImageCare_Text"));

            // The image care field is given this form and must always hold a value.
            this.cmbImageCare = new ImageCareField(this);
            this.cmbImageCare.setNotNull(true);
            this.cmbImageCare.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            this.lblImageCare.setLabelFor(this.cmbImageCare);
        }
        
        if (hasSelfPayingClients) {
            this.lblSelfPayment = new javax.swing.JLabel();
            lblSelfPayment.setText(res.getString("lblSelfPayment_Text"));
            // The self payment radio group comes from the residential table model, so its options
            // match that model.
            rbSelfPayment = new ProductListPerCustomerResidentialTableModel.SelfPaymentRBBtnGroup().createABSRBBtnGroup();
            lblSelfPayment.setLabelFor(rbSelfPayment);
        }
        
        // Clicking the checkbox marks the parent dialog as changed for the GD import flag; this
        // assumes the parent form is a ProductListPerCustomerDialog.
        this.cbGDImportRelevant = new JABSCheckBox();
        this.cbGDImportRelevant.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProductListPerCustomersTable.ProductListPerCustomerDialog plpcDlg = (ProductListPerCustomersTable.ProductListPerCustomerDialog) getParentDataEntryForm();
                if (plpcDlg != null) {
                    plpcDlg.setGdImportRelevantChanged(true);
                }
            }
        });
        
        this.cbGDImportRelevant.setText(res.getString("GDImportRelevant"));

    }
}
