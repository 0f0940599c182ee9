package obvatia.forms.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

    transient ABSResourceBundle res;
    private JABSFaddingLabel titlePrices;
    private transient PricesContainer pricesContainer;
    private ABSRBBtnGroup btnGroupBudgetUsage;
    private CustomerBudgetDefinitionComboBox cmbCustomerBudgetDef;
    private JABSExternalField srfCustomerBudgetDefinition;
    /**
     * Product conversion
     */
    private JABSFaddingLabel titleProductConversion;
    private JABSCheckBox cbConvert;
    private JLabel lblDestProduct;
    private JABSRedisplayField txtDestProduct;
    private JLabel lblSizeType;
    private JABSRedisplayField txtSizeType;
    private JLabel lblConversionStartDate;
    private JABSDateField dfConversionStartDate;
    private ConversionTable conversionTable;
    /**
     * Ragged item actions
     */
    private JABSFaddingLabel titleRaggedItemActions;
    private JLabel lblRaggedItemAction;
    private JABSOptionsComboBox cmbRaggedItemAction;

    private boolean hasBudgetMGMInvoiceing;
    private boolean hasBudgetBI;
    
    /**
     * Internal calculation percentages
     */
    protected JABSRealTextField txtInternalCalcLOG;
    protected JABSRealTextField txtInternalCalcCOG;
    
    
    private boolean hasInternalCalc;
    private boolean hasRelatedLoanBilling;
    private boolean hasHeavySoil;
    private boolean hasTextileControlling;
    
    private boolean existsCustomerBudgetDef;
    
    private JABSCheckBox cbNotChargeOutstandingLoans;   //not charge outstanding loans amounts

    public class ConversionTable extends JABSTablePanel {

        public ConversionTable(JABSPresentationObject parentPresentationObject) {
            // The conversion table has no entry dialog, no record source and no delete action, so
            // its rows come only from code that fills its model directly.
            super(true, 0);
            setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
            setTitle(res.getString("lblSize1"));
        }

        protected IABSTableModel initTableModel() {
            return new POCodeMLDescriptionTableModel();
        }

        /**
         * Column 0 is 100 pixels wide and column 1 is 200, matching the two columns of the code
         * and description model.
         */
        protected TableColumnModel initTableColumnModel() {
            TableColumnModel tcm = new DefaultTableColumnModel();
            tcm.addColumn(new TableColumn(0, 100));
            tcm.addColumn(new TableColumn(1, 200));
            return tcm;
        }

        protected DataEntryFormIC createDataEntryDialog() {
            return null;
        }

        public Collection getCollection(SelectionCriteria conditions) {
            return null;
        }

        public void deleteRecord(long id) {
        }
    }

    private void checkBudgetUsage() {
        // Radio button 2 can only be chosen when a customer budget definition exists; this runs
        // before the branches, so both budget modes respect it.
        btnGroupBudgetUsage.getRBButton(2).setEnabled(existsCustomerBudgetDef);        
        // Textile controlling or budget invoicing use the combo only when the BI budget mode is
        // off; with BI on, the external field below is used instead.
        if ((hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI) {
            // Value 2 is the only budget-usage choice that enables the budget definition combo;
            // any other choice clears it first, so no stale definition stays selected while the
            // combo is disabled.
            if (btnGroupBudgetUsage.getSelectedValue() != 2) {
                cmbCustomerBudgetDef.setSelectedNullItem();
            }
            cmbCustomerBudgetDef.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
            cmbCustomerBudgetDef.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);            
        }
        else if(hasBudgetBI){
            // In BI mode the field and its dialog selections are always reset, whatever option is
            // chosen, so a mode change starts from an empty selection.
            srfCustomerBudgetDefinition.clearField();
            ((ProductListPerCustomerBudgetsDlg)
                srfCustomerBudgetDefinition.getDialog()).setSelectedNullItems();
            
            // the field is colored manually
            srfCustomerBudgetDefinition.setBackground(UIManager.getColor("ScrollBar.foreground"));
            
            // Mandatory and enabled follow the same test, so the field is never required while it
            // cannot be edited.
            srfCustomerBudgetDefinition.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
            srfCustomerBudgetDefinition.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
            srfCustomerBudgetDefinition.setToolTipText(res.getString("lblCustomerBudget"));
        }
    }    

    private void createPricesPanel() {
        titlePrices = new JABSFaddingLabel();
        titlePrices.setText(res.getString("titlePrices_Text2"));
        // The override makes every price change recheck rent charging and then recompute internal
        // calculation, in that order.
        pricesContainer = new PricesContainer(4, hasRelatedLoanBilling, hasHeavySoil) {
            public void checkPricesStatus() {
                JProductListPerCustomer.this.checkSRCChargeRent();

                JProductListPerCustomer.this.actionInternalCalc();
            }
        };
        // Price types are added in this order: 2, 1, 3, 4, then the optional ones.
        pricesContainer.addPriceType(2);
        pricesContainer.addPriceType(1);
        pricesContainer.addPriceType(3);
        pricesContainer.addPriceType(4);
        // Type 104 and the outstanding-loans checkbox share the related loan billing flag, so the
        // checkbox is null whenever that flag is off.
        if(hasRelatedLoanBilling) {
            pricesContainer.addPriceType(104);
        }
        // Type 105 is added only with heavy soil, matching the flag handed to the container.
        if(hasHeavySoil) {
            pricesContainer.addPriceType(105);
        }
        pricesContainer.setParentTitle(res.getString("pricesContainer_ParentTitle"));

        if(hasRelatedLoanBilling) {
            cbNotChargeOutstandingLoans = new JABSCheckBox();
            cbNotChargeOutstandingLoans.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionCBNotChargeOutstandingLoans();
                }
            });
            cbNotChargeOutstandingLoans.setText(res.getString("cbNotChargeOutstandingLoans"));
        }
    }
    
    private void actionInternalCalc() {
        if (hasInternalCalc) {
            // Only reached when internal calculation is on, so the edited object is assumed to be
            // a ProductListPerCustomer.
            ProductListPerCustomer plpc = (ProductListPerCustomer) getObject();
            // Either percentage field may be absent; each is written only when it exists, and the
            // other value is left as it was.
            if (txtInternalCalcLOG != null){
                // -999 marks an empty field
                plpc.setInternalCalcPercentageLog(txtInternalCalcLOG.isFilled() ? 
                    txtInternalCalcLOG.getValue(): -999);
            }
            
            if (txtInternalCalcCOG != null){
                plpc.setInternalCalcPercentageCog(txtInternalCalcCOG.isFilled() ? 
                    txtInternalCalcCOG.getValue(): -999);
                }
            
            // Runs after both percentages are stored, so the fields are refreshed from the updated
            // object.
            setInternalCalcFields(plpc);
        }

    }

    private void createProductConversion() {
        titleProductConversion = new JABSFaddingLabel();
        titleProductConversion.setText(res.getString("titleProductConversion"));
        cbConvert = new JABSCheckBox();
        cbConvert.setText(res.getString("cbConvert"));
        lblDestProduct = new JLabel();
        lblDestProduct.setText(res.getString("lblDestProduct"));
        txtDestProduct = new JABSRedisplayField();
        txtDestProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblSizeType = new JLabel();
        lblSizeType.setText(res.getString("lblSizeType"));
        txtSizeType = new JABSRedisplayField();
        txtSizeType.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblConversionStartDate = new JLabel();
        lblConversionStartDate.setText(res.getString("lblStartDate_Text"));
        dfConversionStartDate = new JABSDateField();
        // The conversion start date starts out optional and disabled.
        dfConversionStartDate.setNotNull(false);
        dfConversionStartDate.setEnabled(false);
        // Linking the label to the date field gives the field the label's mnemonic and accessible
        // name.
        lblConversionStartDate.setLabelFor(dfConversionStartDate);
        conversionTable = new ConversionTable(this);
    }

    private void createRaggedItemActions() {
        titleRaggedItemActions = new JABSFaddingLabel();
        titleRaggedItemActions.setText(res.getString("titleRaggedItemActions_Text"));
        lblRaggedItemAction = new JLabel(res.getString("lblRaggedItemAction"));
        // The combo box takes its options from the ragged item actions radio group built by the
        // table model.
        cmbRaggedItemAction = ProductListPerCustomerTableModel.createRaggedItemActionsRBGroup().createComboBox();
    } 
    
    
        
    private ArrayList comboFixedInfo = null;

}
