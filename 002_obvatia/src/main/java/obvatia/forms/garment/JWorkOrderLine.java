/*
 * Edits one work order line as a Swing form inside a data entry dialog, and reads the parent work
 * order through getParentObject. jbInit builds every widget first (initialize, then the ordering
 * and emblem tabs) and lays them out. load fetches the line and remembers its earlier quantities,
 * and mapObjectToScreen fills the widgets and decides what is visible or editable from the work
 * order type, the form mode, the access level and the plant's modules. Listeners on the product,
 * size, finishing, grade, modification and quantity widgets chain into productSelected,
 * actionProductListPerCustomer, calculateAvailableStock and checkOOS, which share the product,
 * plpc, availableStock and oosRestriction fields. mapScreenToObject copies the widgets back,
 * validateObject checks quantities, discount, purchasing links and out-of-service rules against
 * the remembered quantities, and store or create send the line to the garment manager.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JWorkOrderLine extends JABSPresentationObject {
    private static final long serialVersionUID = 1L;
    
    /**
     * Loaded at the start of initialize and transient, so it is not serialized. Every label,
     * option text and error message goes through it, so nothing here may run before initialize.
     */
    private transient ABSResourceBundle res;
    
    JABSFaddingLabel titleWorkOrderInformation;    
    
    JLabel lblWONumber;
    JABSRedisplayField txtWONumber;
    
    JLabel lblWOStatus;
    JABSRedisplayField txtWOStatus;
    
    JLabel lblWOType;
    JABSRedisplayField txtWOType;
    
    JLabel lblWOPriority;
    JABSRedisplayField txtWOPriority;
    
    JLabel lblReasonCode;
    ReasonCodeComboBox cmbReasonCode;
    
    JLabel lblCustomer;
    JABSRedisplayField txtCustomer;
    
    /**
     * Display only: mapObjectToScreen selects button 1 when the work order's customer has customer
     * type 0 and button 2 otherwise, then disables the group.
     */
    ABSRBBtnGroup rbCustomerType;
    
    JLabel lblWearer;
    JABSRedisplayField txtWearer;
    
    JLabel lblEmployment;
    JABSRedisplayField txtEmployment;
    
    JLabel lblDepartment;
    JABSRedisplayField txtDepartment;
    
    JLabel lblDistributionPoint;
    JABSRedisplayField txtDistributionPoint;
    
    JLabel lblStockroom;
    JABSRedisplayField txtStockroom;
    
// Product details
    JABSFaddingLabel titleProductInformation;    
    
    JLabel lblSelectProductFrom;
    /**
     * Value 1 offers the customer's product list and value 2 all active products (see
     * ProductTypeRBBtnGroup). Its buttons are enabled only for work order type 4 in mode 1.
     */
    ABSRBBtnGroup rbProductType;
        
    JLabel lblProduct;
    JLabel lblProduct2;
    /**
     * cmbProduct and srfProduct share one grid cell, and every branch in mapObjectToScreen makes
     * one of them visible and not-null and the other hidden. Types 2, 6 and 7 read the product
     * from srfProduct; every other type reads it from this combo.
     */
    ProductComboBox cmbProduct;
    JABSProductSearchField srfProduct;
    
    JLabel lblSizeDefinition;
    SizeDefinitionComboBox cmbSizeDefinition;
    
    JLabel lblFinishingMethod;
    FinishingMethodComboBox cmbFinishingMethod;
    
    /**
     * Ticking or unticking it adds or removes the uniquePoolItem condition on scProduct, so it
     * narrows what the product search field offers.
     */
    JABSCheckBox cbCodeUniquely;
    
    JABSCheckBox cbPreWash;

    JABSFaddingLabel titleFinancialInformation;
    
    JLabel lblSalesPrice;
    JABSRealTextField txtSalesPrice;
    
    JLabel lblDiscount;
    JLabel lblDiscount2;
    JABSRealTextField txtDiscount;
    JABSRedisplayField txtCurrency;
    
// Modifications details
    JABSFaddingLabel titleModifications;    
    
    JLabel lblModification1;
    JLabel lblModification2;
    JLabel lblModification3;
    /**
     * Three boxes, where index i holds the modification with sequence number i + 1.
     * getModificationsList turns the filled boxes back into line modifications.
     */
    ModificationComboBox[] cmbModification;
    
    protected JLabel lblExecutedBy;
    /**
     * Shows the text for internal or external execution. It is filled from the line on mapping and
     * from the chosen modifications whenever a box changes.
     */
    protected JABSRedisplayField txtExecutedBy;
    
    JABSFaddingLabel titleDates;    
    
    JLabel lblRequestedDeliveryDate;
    JABSDateField dfRequestedDeliveryDate;
    
    JLabel lblSlaDeliveryDate;
    JABSDateField dfSlaDeliveryDate;
    
    JLabel lblExpectedDeliveryDate;
    JABSDateField dfExpectedDeliveryDate;
    
    JLabel lblFullfillmentDate;
    JABSDateField dfFullfillmentDate;
    
    JABSFaddingLabel titleOrderingInformation;    
    
    JLabel lblQualityGrade;
    QualityGradeComboBox cmbQualityGrade;

    JLabel lblRequestedQty;
    JABSSpinField sfRequestedQty;
    
    JLabel lblIssuedQty;
    JABSRedisplayField txtIssuedQty;
        
    JLabel lblReservedQty;
    JABSRedisplayField txtReservedQty;
    
    JLabel lblCancelledQty;
    JABSSpinField txtCancelledQty;
    
    JLabel lblOutstandingQty;
    JABSRedisplayField txtOutstandingQty;
    
    JLabel lblAvailableOnStockQty;
    JABSRedisplayField txtAvailableOnStockQty;
    
    JLabel lblSubstituteQty;
    JABSRedisplayField txtSubstituteQty;
    
    JABSButton btnShowReservations;
    
    JABSLabel lblBackOrderQty;
    JABSRedisplayField txtBackOrderQty;
    JABSButton btnBackOrderExecution;
    
    JABSFaddingLabel titleWorkOrderLineInstruction;
    JLabel lblInstructions;
    JABSRemarkExternalField efInstructions;
    
    JLabel lblDefaultSupplier;
    /**
     * Built, laid out and mapped only when the DEFINEDEFAULTSUPPLIERPLPC setting is 1. Any use of
     * it is guarded by that same setting.
     */
    JABSSupplierExternalField srfDefaultSupplier;

    JABSFaddingLabel titleSalesRepresentatives;
    
    JLabel lblSalesEmpl1;
    JABSEmployeeSearchField srfSalesEmployee1;
    JLabel lblSalesEmpl2;
    JABSEmployeeSearchField srfSalesEmployee2;
    
// Panels
    ABSGridBagPanel panel;
    JTabbedPane workPanel;
    JPanel panel2;
    ABSGridBagPanel panelOrderingInformation;
    /**
     * Edits the line's emblems. mapObjectToScreen populates it and mapScreenToObject reads its
     * data array back into the line.
     */
    WorkOrderLineEmblemTable emblemsTable;    
    
// State
    Customer customer;
    /**
     * The product currently chosen. productSelected and checkOOS both set it from whichever
     * product widget the work order type uses.
     */
    Product product;
    WorkOrderLine line;
    WearerInventory wearerinventory;
    WearerEmployment wearerEmployment;
    /**
     * The customer's product list entry for the chosen product, size and finishing.
     * actionProductListPerCustomer sets it in mode 1, and the prewash default, the default
     * supplier and validateObject's active-date check read it.
     */
    ProductListPerCustomer plpc;
    /**
     * Extra criteria for srfProduct: a packType condition set in initialize, plus the
     * uniquePoolItem condition that cbCodeUniquely toggles.
     */
    SelectionCriteria scProduct;
    int workOrderType;
    /**
     * Set by load from the stored line. validateObject compares the edited quantities with this
     * and the next two fields to detect increases and changes.
     */
    int prevQuantity;
    int prevQuantityCancelled;
    int prevOutstanding;                                         
    int limitedWOLineModification;
    long distributionPointID;
    /**
     * Null means not yet computed. QuantityChangeListener then calls calculateAvailableStock, and
     * displayAvailableStock shows null as 0.
     */
    Long availableStock = null;
    /**
     * Set by validateObject when pick lists block a change of the cancelled quantity.
     * mapScreenToObject then writes prevQuantityCancelled back instead of the field value, and
     * store clears it.
     */
    boolean restoreQtyCancelled;
    /**
     * Set from the MAG module in initializeTabEmblems. Without it the available stock row is never
     * laid out, and both stock methods return at once.
     */
    boolean hasStockRoom;
    boolean useWorkOrderPicking;
    boolean hasAxapta;
    boolean hasWearerGarmentsBudget;
    boolean hasWorkOrderDiscount;
    boolean poolLinesWO = false;
    boolean hasProductConvertModule;
    boolean zipSalesEmployee;
    boolean hasTrade;
    boolean hasAdvancedPurchasing;
    boolean hasPSPOOS;
    /**
     * Read once in initialize. At 1 it creates, lays out, maps and saves the default supplier
     * field.
     */
    int settingDEFINEDEFAULTSUPPLIERPLPC;
    WorkOrderReservationsDialog dialogWorkOrderReservation;
    /**
     * Kept so actionBackOrder and canCloseChildDialogs can destroy an earlier dialog before a new
     * one is opened or the form closes.
     */
    BackOrderWOLDialog backOrderWOLDialog;
    /**
     * Set by actionBackOrder before the dialog is built, because
     * BackOrderWOLDialog.createPresentationObject reads this field.
     */
    WorkOrder wo;
    /**
     * Looked up only while it is null, in checkOOS or colorFieldsForOOSInRedAndDenySaving. Once
     * found, it is reused for later checks.
     */
    private OOSRestriction oosRestriction;
    /**
     * Stays -1 until setStockRoomID is called. checkOOS does nothing unless it is at least 1.
     */
    long stockRoomID = -1;
    /**
     * Set by checkOOS from the server's out-of-service answer, but only when that call succeeds.
     * validateObject uses it together with hasPSPOOS.
     */
    private boolean isOutOfService = false;
    protected boolean hasEXTENDEDCUSTOMERSERVICE;

    /**
     * Starts with an empty line and reads the picking and line-modification settings. Each module
     * flag is probed in its own try block, so one failing probe leaves the others set. A failed
     * probe leaves its flag false, and the settings keep their defaults.
     */
    public JWorkOrderLine() {
        setCurrentObject(new WorkOrderLine());
        try{
            useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
            limitedWOLineModification = ProxyAppServer.getInstance().getIntegerSettingValue("LIMITEDWOLINEMODIFICATION");
        }catch(Exception ex){
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
        try{
        	hasProductConvertModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHASEINOUTPLPC");
        }catch(Exception e){
        	hasProductConvertModule = false;
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        try{
        	hasPSPOOS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
        }catch(Exception e){
        	hasPSPOOS = false;
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        try {
			hasEXTENDEDCUSTOMERSERVICE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCUSTOMERSERVICE");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
    }

    /**
     * When true, mapObjectToScreen limits the product search with setFilterForMultiPlantSetting.
     */
    public void setPoolLines(boolean bStatus) {
        poolLinesWO = bStatus;
    }
    
    /**
     * Fills every widget from the line and its parent work order and decides visibility and
     * editability. Later steps deliberately override earlier ones: the requested quantity's
     * enabled state, for example, is set several times, and the last applicable rule wins.
     */
    protected void mapObjectToScreen(PersistentObject po) {
        line = (WorkOrderLine) po;
        WorkOrder wo = (WorkOrder) getParentObject();
        // Without a parent work order nothing is mapped, and the widgets keep what the previous
        // line left in them.
        if (wo == null) return;
        
        // Work orders of origin 8 or 9 search products without the business unit filter; all other
        // origins keep it.
        if (wo.getOrigin() == 8 || wo.getOrigin() == 9) {
            srfProduct.setFilterForBusinessUnit(false);
        } else {
            srfProduct.setFilterForBusinessUnit(true);
        }
        
        ArrayList emblems = line.getAllEmblems();
        // Reset so a previous line's distribution point cannot narrow this line's product and size
        // lists. Only the customer product list branch sets it again.
        distributionPointID = 0;
        workOrderType = wo.getWorkOrderType();
        customer = wo.getCustomer();
        sfRequestedQty.setEnabled(getAccessLevel() == 0 && workOrderType != 121);
        if (customer != null) {
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
            try {
                Currency currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customer.getID());
                // The sales price and currency fields exist only when the discount setting built
                // them in initialize, hence this guard. The price is shown with the customer
                // currency's number of decimals.
                if(hasWorkOrderDiscount){
	                txtSalesPrice.setFractionDigits(currency.getDecimals());
	                txtCurrency.setText(currency.getCode());
                }
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        else {
            txtCustomer.setText("");
        }

        // In mode 1 the line starts without a product and takes the work order's reason code. For
        // type 2 the uniquePoolItem condition is dropped, so the search starts unfiltered until
        // the checkbox is ticked again.
        if (getMode() == 1) {
            line.setProduct(null);
            line.setReasonCode(wo.getReasonCode());
            if(workOrderType == 2){
            	SelectionCriteria.ConditionObject sc = (SelectionCriteria.ConditionObject)(scProduct.getConditionForField("uniquePoolItem"));
            	if(sc != null)
            		scProduct.removeCondition(sc);
            }
        }
        // The reason code always comes from the work order and can never be edited here; one that
        // the box's list leaves out (a stock replenishment reason without its module) is added to it.
        cmbReasonCode.refreshExtraObjectAndSelect(line.getReasonCode());
        cmbReasonCode.setEnabled(false);
        
        // Only a type 4 work order in mode 1 may switch between the customer's product list and
        // all products.
        if (workOrderType == 4 && getMode() == 1) {
            rbProductType.getRBButton(1).setEnabled(true);
            rbProductType.getRBButton(2).setEnabled(true);
        } else {
            rbProductType.getRBButton(1).setEnabled(false);
            rbProductType.getRBButton(2).setEnabled(false);
        }

        // Default: all products through the search field. The branches below switch to the combo
        // where the type or the customer calls for it.
        rbProductType.setSelectedValue(2);
        wearerEmployment = wo.getWearerEmployment();
        srfProduct.setVisible(true);
        srfProduct.setNotNull(true);
        cmbProduct.setVisible(false);
        cmbProduct.setNotNull(false);

        // Type 1: the wearer employment is reloaded without its inventories, and the combo holds
        // only the line's own product, so the product cannot be swapped for another one.
        if (workOrderType == 1) {
            try {
                wearerEmployment = (WearerEmployment) ProxyAppServer.getInstance().getGarmentMgr()
                        .getWearerEmploymentWithoutWearerInventories(wearerEmployment);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            ((ABSPOTableModel) cmbProduct.getModel()).removeAllRows();
            ((ABSPOTableModel) cmbProduct.getModel()).addObject(line.getProduct());
            rbProductType.setSelectedValue(1);
            srfProduct.setVisible(false);
            srfProduct.setNotNull(false);
            cmbProduct.setVisible(true);
            cmbProduct.setNotNull(true);
            showWearerInfo(true);
            if(wo.getWearerEmployment() != null){
	            txtEmployment.setText(String.valueOf(wo.getWearerEmployment().getSequenceNumber()));
	            if(wo.getWearerEmployment().getWearer() != null)
	            	txtWearer.setText(String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()), wo.getWearerEmployment().getWearer().getFullName());
            }
        } else {
            // Types 2, 6, 7 and 121 pick from the search field over merchandise types 1, 2, 4 and
            // 3. Passing null drops scProduct for these types.
            if(workOrderType == 2 || workOrderType == 6 || workOrderType == 7 || workOrderType == 121) {
                cmbProduct.setVisible(false);
                cmbProduct.setNotNull(false);
                srfProduct.setNotNull(true);
                srfProduct.setVisible(true);
                srfProduct.setPersistentObject(line.getProduct());
                srfProduct.setAdditionalSelectionCriteria(null);
                srfProduct.setAllowedTypesOfMerchandize(1, 2, 4, 3);
            } else {
                // The remaining types use the combo filled from the customer's product list,
                // narrowed by the work order's distribution point when there is one. Without a
                // customer the search field stays.
                if (wo.getDistributionPoint() != null)
                    distributionPointID = wo.getDistributionPoint().getID();
                if (customer != null) {
                    rbProductType.setSelectedValue(1);
                    srfProduct.setVisible(false);
                    srfProduct.setNotNull(false);
                    cmbProduct.setVisible(true);
                    cmbProduct.setNotNull(true);
                    refreshProductListPerCustomer();
                }
            }
            showWearerInfo(false);
            txtWearer.setText("");
            txtEmployment.setText("");
            // Adding the stored product, size and finishing to the combo models lets them be
            // selected even when the refreshed lists do not contain them. Without a product the
            // size and finishing lists are refreshed with 0.
            if (line.getProduct() != null)
                ((ABSPOTableModel) cmbProduct.getModel()).addObject(line.getProduct());
            else{
                cmbSizeDefinition.refresh(0);
                cmbFinishingMethod.refresh(0);
            }
            if (line.getSizeDefinition() != null)
                ((ABSPOTableModel) cmbSizeDefinition.getModel()).addObject(line.getSizeDefinition());
            if (line.getFinishingMethod() != null)
                ((ABSPOTableModel) cmbFinishingMethod.getModel()).addObject(line.getFinishingMethod());
            if(wo.getDistributionPoint() != null)
            	txtDepartment.setText(Long.toString(wo.getDistributionPoint().getDepartment().getNumber()), wo.getDistributionPoint().getDepartment().getDescription());
            else
            	txtDepartment.setText("");
            if(wo.getDistributionPoint() != null)
            	txtDistributionPoint.setText(Long.toString(wo.getDistributionPoint().getDistributionPointNumber()), wo.getDistributionPoint().getDescription());
            else
            	txtDistributionPoint.setText("");
        }
        
        // Unique coding can be changed only on a type 2 work order in mode 1 or 4.
        cbCodeUniquely.setSelected(line.isCodeUniquely());
        cbCodeUniquely.setEnabled((workOrderType == 2)
                && (getMode() == 1 || getMode() == 4));
        // Types 6 and 7 list all active products, except in mode 2, where the list holds only the
        // line's product. productSelected then refreshes the dependent lists for that product.
        if(workOrderType == 6 || workOrderType == 7){
        	if(getMode() != 2)
        		cmbProduct.refreshForAllActive();
        	else
        		((POCodeMLDescriptionTableModel)cmbProduct.getModel()).setDataArray(new ArrayList(Arrays.asList(new Product[]{line.getProduct()})));
            cmbProduct.setSelectedItem(line.getProduct());
            productSelected();
        }
        cmbProduct.setSelectedItem(line.getProduct());
        cmbSizeDefinition.setSelectedItem(line.getSizeDefinition());
        cmbFinishingMethod.setSelectedItem(line.getFinishingMethod());
        // A new line defaults to the highest-priority grade; otherwise the line's requested grade
        // is shown.
        if (getMode() == 1) {
            QualityGrade qg = cmbQualityGrade.getQualityGradeForHighPriority(true, false);
            cmbQualityGrade.setSelectedItem(qg);
        } else {
            cmbQualityGrade.setSelectedItem(line.getRequestedGrade());
        }
        // Clears all three boxes and their orange highlight, so a previous line's modifications
        // and colours do not stay.
        for(int i =0; i< 3; i++){
        	cmbModification[i].setSelectedItem(null);
        	cmbModification[i].setNeedsColoring(false);
        	cmbModification[i].backgroundColorForTextEditor();
        	cmbModification[i].setColoredStandard();
        }
        // Each stored modification goes into the box for its sequence number (1 to 3, so box seq -
        // 1). refreshForWorkOrder reloads that box for the product and reports whether the
        // modification moved from its group, which is stored on the modification.
        ArrayList<WorkOrderLineModification> modifications = line.getAllWorkOrderLineModification();
        if (modifications != null) {
            Iterator it = modifications.iterator();
            int idx = 0;
            while (it.hasNext()) {
                WorkOrderLineModification mod = (WorkOrderLineModification) it.next();
                if (line != null && line.getProduct() != null) {
                	boolean movedFromGroup = cmbModification[mod.getSequenceNumber() - 1].refreshForWorkOrder(
                            line.getProduct().getID(), mod.getSequenceNumber(), mod, 0);
                	if(movedFromGroup)
                		mod.setMovedFromGroup(true);
                	else
                		mod.setMovedFromGroup(false);
                }
                cmbModification[mod.getSequenceNumber() - 1].setSelectedItem(mod);
                mod.setActive(isWorkOrderLineModificationActive(mod));
                
                // inactive or moved modifications are colored orange
                if (!mod.isActive() || mod.isMovedFromGroup()) {
                    cmbModification[idx].getEditor().getEditorComponent().setBackground(Color.ORANGE);
                    cmbModification[idx].setNeedsColoring(true);
                }
                cmbModification[idx].backgroundColorForTextEditor();
                cmbModification[idx].setColoredStandard();
                idx++;
            }
        }
        // Replenishment work order
        if(workOrderType == 121){
        	for(int i =0; i< 3; i++)
        		 cmbModification[i].setEnabled(false);
        	hideCustomerDetailsForReplenishmentWO();
        	showStockroomForReplenishmentWO(wo);
        	hideOrderingInformationForReplenishmentWO();
        	emblemsTable.setAccessLevel(1);
        }else
        	hideStockroom();
            
        // For a new line, type 1 takes each box's default modification and other types start
        // empty. Types other than 1, 2, 6 and 7 are always coded uniquely. The product is cleared
        // and the available stock shows 0.
        if (getMode() == 1) {
            for(int i =0; i< 3; i++){
	            if (workOrderType == 1)
	                cmbModification[i].setDefaultValueForWorkOrder(i + 1);
	            else
	                cmbModification[i].setSelectedItem(null);
            }
            if (workOrderType != 1
                    && workOrderType != 6
                    && workOrderType != 7
                    && workOrderType != 2)
                line.setCodeUniquely(true);
            cmbProduct.setSelectedIndex(-1);
            srfProduct.setPersistentObject(null);
            availableStock = Long.valueOf(0);
            displayAvailableStock();
        }
        // The requested quantity stays editable only without a wearer employment, with status code
        // 10 or 05, at access level 0 and not on type 121. enableStockDelivery and the pick list
        // rule below may override this.
        if(wo.getWearerEmployment() == null && (wo.getStatus().getCode().equals("10") || wo.getStatus().getCode().equals("05"))){
        	sfRequestedQty.setEnabled(getAccessLevel() == 0 && workOrderType != 121);
        }
        else
        	sfRequestedQty.setEnabled(false);
        sfRequestedQty.setIntValue(line.getQuantityOrdered());
        txtIssuedQty.setText(String.valueOf(line.getQuantityFilled()));
        txtCancelledQty.setIntValue(line.getQuantityCancelled());
        // A work order reason code with inventory trigger 6 locks the cancelled quantity;
        // otherwise it follows inquiry mode.
        if(wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6)
        	txtCancelledQty.setEnabled(false);
        else
        	txtCancelledQty.setEnabled(!isInquiryMode());
        // Outstanding = ordered - issued - cancelled; for example 10 ordered, 3 issued and 2
        // cancelled give 5. QuantityChangeListener recomputes it the same way.
        txtOutstandingQty.setText(String.valueOf(line.getQuantityOrdered() - line.getQuantityFilled()
                - line.getQuantityCancelled()));
        dfFullfillmentDate.setDate(line.getCompletionDate());
        dfFullfillmentDate.setEnabled(false);
        txtSubstituteQty.setText(String.valueOf(line.getQuantitySubstitute()));
        efInstructions.setText(line.getInstructions());
        
        // With extended customer service, a new line whose parent form does not compute the
        // expected date takes the work order's needed date. A work order with status type WO and
        // code 05 is excluded. Everywhere else the line's own expected date is shown.
        if (hasEXTENDEDCUSTOMERSERVICE && getMode() == 1 && !((JWorkOrder)getParentPresObj()).shouldComputeEDD()
        		&& !(wo.getStatus() != null && "WO".equals(wo.getStatus().getStatusType()) && "05".equals(wo.getStatus().getCode()))) {
            dfExpectedDeliveryDate.setDate(wo.getNeededDate());
        } else {
        	dfExpectedDeliveryDate.setDate(line.getExpectedDate());
        }
        dfExpectedDeliveryDate.setEnabled(false);
        if(hasAxapta){
            dfSlaDeliveryDate.setDate(line.getSLADeliveryDate());
            dfSlaDeliveryDate.setEnabled(false);
        }
        
        // Mode 2 locks product, size, finishing and grade. In other modes access level 0 unlocks
        // them, and the grade follows the finishing method's enabled state.
        if (getMode() == 2) {
            srfProduct.setEnabled(false);
            cmbProduct.setEnabled(false);
            cmbSizeDefinition.setEnabled(false);
            cmbFinishingMethod.setEnabled(false);
            cmbQualityGrade.setEnabled(false);
        } else {
            srfProduct.setEnabled(getAccessLevel() == 0);
            cmbProduct.setEnabled(getAccessLevel() == 0);
            cmbSizeDefinition.setEnabled(getAccessLevel() == 0);
            cmbFinishingMethod.setEnabled(getAccessLevel() == 0);
            cmbQualityGrade.setEnabled(cmbFinishingMethod.isEnabled());
        }
        emblemsTable.populate(emblems);
        // A new line leaves availableStock null, so the first quantity change computes it. Stored
        // lines compute it here.
        if(getMode() != 1)
        	calculateAvailableStock();
        else
        	availableStock = null;
        
        if(hasWorkOrderDiscount){
        	//display financial details
            if(wo.isSalesPriceDefined()){
	            txtSalesPrice.setValue(line.getSalesPrice());
	            txtDiscount.setValue(line.getDiscount());
	            // disable sales price field
	            txtSalesPrice.setEnabled(false);
	            // discount field depends on access and work order status
	            txtDiscount.setEnabled(getAccessLevel() == 0 && wo.getStatus().getCode().equals("10"));
            }
            // financial fields are only visible when a sales price is defined
            titleFinancialInformation.setVisible(wo.isSalesPriceDefined());
            lblSalesPrice.setVisible(wo.isSalesPriceDefined());
            txtSalesPrice.setVisible(wo.isSalesPriceDefined());
            txtCurrency.setVisible(wo.isSalesPriceDefined());
            lblDiscount.setVisible(wo.isSalesPriceDefined());
            lblDiscount2.setVisible(wo.isSalesPriceDefined());
            txtDiscount.setVisible(wo.isSalesPriceDefined());
        }
            
        // Reservations are shown when the work order delivers from 2, or for types 6 and 7. The
        // button is enabled only when the product records passive stock, the line is not in mode 1
        // and the status is not 05, 30 or 40.
        if (wo.getDeliverFrom() == 2L)
            btnShowReservations.setVisible(true);
        else
            btnShowReservations.setVisible(false);
        if(workOrderType == 6 || workOrderType == 7){
            enableStockDelivery();
            btnShowReservations.setVisible(true);
        }
        if(line.getProduct() != null && line.getProduct().isRecordPassiveStock())
            btnShowReservations.setEnabled(true);
        else
            btnShowReservations.setEnabled(false);
        if (getMode() == 1)
            btnShowReservations.setEnabled(false);
        if(wo.getStatus().getCode().equals("05") || wo.getStatus().getCode().equals("30")
        		|| wo.getStatus().getCode().equals("40"))
            btnShowReservations.setEnabled(false);
        
        // The advanced purchasing module is probed again on every mapping. A failed probe counts
        // as absent and hides the back-order row.
        try {
        	hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
        } catch (Exception e) {
        	hasAdvancedPurchasing = false;
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        
        if( hasAdvancedPurchasing ){
        	lblBackOrderQty.setVisible(true);
        	txtBackOrderQty.setVisible(true);
        	txtBackOrderQty.setEnabled(false);
        	long backOrderQty=0;
			try {
				backOrderQty=ProxyAppServer.getInstance().getGarmentMgr().getBackOrderQtyForWOL(line.getID());
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
        	// A back-order quantity of 0 or below is shown as 0, and the back-order button is
        	// enabled only for a positive quantity; for example 0 shows 0 with the button
        	// disabled.
        	txtBackOrderQty.setText(""+(backOrderQty>0?backOrderQty:0));
        	btnBackOrderExecution.setVisible(true);
        	btnBackOrderExecution.setEnabled( backOrderQty > 0 );
        }else{
        	lblBackOrderQty.setVisible(false);
        	txtBackOrderQty.setVisible(false);
        	btnBackOrderExecution.setVisible(false);
        }
        
        if (poolLinesWO) {
            srfProduct.setFilterForMultiPlantSetting();
        }
        
        // Once the parent work order's pick list is printed, the requested quantity of a mode 2
        // line can no longer change.
        if(getMode() == 2 && ((WorkOrder)getParentDataEntryForm().getParentObject()).isPickListPrinted())
        	sfRequestedQty.setEnabled(false);

        setFocusOnFirstField();
        
        // Execution 1 shows the internal text, 2 the external text, and any other value a blank.
        // The row is shown only for work order origins 1 and 3.
        if (getModificationsList() != null && getModificationsList().size() > 0) {
            if (line.getExecutedBy() == 1) {
                txtExecutedBy.setText(res.getString("lblInternal"));
            } else if (line.getExecutedBy() == 2) {
                txtExecutedBy.setText(res.getString("lblExternal"));
            } else {
                txtExecutedBy.setText("");
            }        
            if(wo.getOrigin()==1 || wo.getOrigin()==3){
                lblExecutedBy.setVisible(true);
                txtExecutedBy.setVisible(true);
            }else{
                lblExecutedBy.setVisible(false);
                txtExecutedBy.setVisible(false);
            }
        } else {
            txtExecutedBy.setText("");
        }
        // With LIMITEDWOLINEMODIFICATION at 1, a mode 2 line of origin 1 or 3 at access level 0
        // loses its modification boxes when the garment manager reports it linked to a purchase
        // requisition or order.
        if( getAccessLevel()==0 && getMode()==2 && 
                limitedWOLineModification==1 && (wo.getOrigin()==1 || wo.getOrigin()==3 ) ){
	    	boolean linked=false;
	    	try {
				//Don't allow modifications on the line if it is linked to purchasing
				linked=ProxyAppServer.getInstance().getGarmentMgr().linkedToPurchReqOrPurchOrder(-1, line.getID(), true, true, false);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}        
	        if( linked ){
	            for (int i = 0; i < 3; i++)
	                cmbModification[i].setEnabled(false);        
	        }
        }
        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1){
	    	boolean linked=false;
        	try {
        		linked=ProxyAppServer.getInstance().getGarmentMgr().linkedToPurchReqOrPurchOrder(-1, line.getID(), false, true, false);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
        	// The default supplier is editable at access level 0 in mode 1, or in mode 2 with
        	// status 05 or 10 while the line is not linked. A new line proposes the default
        	// supplier from plpc, and stored lines show their own.
        	srfDefaultSupplier.setEnabled(getAccessLevel() == 0 && (getMode() == 1 || getMode() == 2 && (wo.getStatus().getCode().equals("05") || wo.getStatus().getCode().equals("10")) && !linked  ) );
            if(getAccessLevel() == 0 && getMode() == 1 && plpc != null)
	              srfDefaultSupplier.setSupplier(plpc.getDefaultSupplier());
            else if(getAccessLevel() == 0 && getMode() == 1 )
                  srfDefaultSupplier.setSupplier(null);
            else
                  srfDefaultSupplier.setSupplier(line.getDefaultSupplier());
        }

        // Map status code description
        txtWONumber.setText(Long.toString(wo.getWorkOrderNumber()));
        // The status description in the current language is shown when it exists; otherwise the
        // bare status code.
        DescriptionObject statusDesc = wo.getStatus().getDescription(ABSSettings.getCurrentLanguage());
        txtWOStatus.setText(statusDesc != null ? statusDesc.getDescription() : wo.getStatus().getCode());
        txtWOType.setText(getWorkOrderType(wo.getWorkOrderType()));
        txtWOPriority.setText(wo.getOrderPriority().getCode());
        // The priority shows code and description when a description exists in the current
        // language, and stays blank otherwise. Its background takes the priority's colour value.
        if(wo.getOrderPriority()!= null && wo.getOrderPriority().getDescription(ABSSettings.getCurrentLanguage())!= null){
        	txtWOPriority.setText(wo.getOrderPriority().getCode(), wo.getOrderPriority().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        }
        else
        	txtWOPriority.setText("");
        txtWOPriority.setBackground(ABSUtil.getColorFromHexaValue(wo.getOrderPriority().getPriorityColor()));
        if(wo.getCustomer() != null && wo.getCustomer().getCustomerType() == 0)
            rbCustomerType.getRBButton(1).setSelected(true);
        else
            rbCustomerType.getRBButton(2).setSelected(true);
        rbCustomerType.setEnabled(false);
        if(line.getPrewash() == 1)
        	cbPreWash.setSelected(true);
        else
        	cbPreWash.setSelected(false);
        cbPreWash.setEnabled(false);
        txtReservedQty.setText(Integer.toString(line.getQtyReserved()));
        dfRequestedDeliveryDate.setDate(wo.getNeededDate());
        dfRequestedDeliveryDate.setEnabled(false);
        // Sales representatives apply only with the ZIPSALESEMPLOYEE module and origin 6;
        // otherwise the whole section is hidden. In mode 1 or 4 each employee is proposed by
        // findSalesEmployee for the product, size and finishing.
        if (zipSalesEmployee && wo.getOrigin()==6) {
        	// set sales employee
        	srfSalesEmployee1.setEmployeeNumberAllowed(line.getSalesEmployee1() == null ? -2 :line.getSalesEmployee1().getEmployeeNumber());
            srfSalesEmployee1.setPersistentObject(line.getSalesEmployee1());
	        if(getMode()==1 || getMode()==4){
	        	try{
	        		// With the TRADE module, a customer of type 1 and a debtor on the work order,
	        		// the debtor's ID is used for the lookup; otherwise the customer's ID. The
	        		// last argument selects representative 1 or 2.
	        		srfSalesEmployee1.setPersistentObject(ProxyAppServer.getInstance().getGarmentMgr().findSalesEmployee(-1, hasTrade && customer != null && customer.getCustomerType() == 1 && wo.getDebtor() != null ? wo.getDebtor().getID() : wo.getCustomer().getID(),
	        				line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID(), 1));
	        	} catch(Exception ex) {
	        		ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
				}
	        }

        	srfSalesEmployee2.setEmployeeNumberAllowed(line.getSalesEmployee2() == null ? -2 :line.getSalesEmployee2().getEmployeeNumber());
        	srfSalesEmployee2.setPersistentObject(line.getSalesEmployee2());
            if(getMode()==1 || getMode()==4){
	        	try{
	        		srfSalesEmployee2.setPersistentObject(ProxyAppServer.getInstance().getGarmentMgr().findSalesEmployee(-1, hasTrade && customer != null && customer.getCustomerType() == 1 && wo.getDebtor() != null ? wo.getDebtor().getID() : wo.getCustomer().getID(),
                		line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID(), 2));
	        	} catch(Exception ex) {
	        		ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
				}
	        }
        } else {
            titleSalesRepresentatives.setVisible(false);
            lblSalesEmpl1.setVisible(false);
            srfSalesEmployee1.setVisible(false);
            srfSalesEmployee2.setVisible(false);
            lblSalesEmpl2.setVisible(false);
        }
        
        // Restores the neutral grade colours and clears the out-of-service tooltips, so a red
        // highlight from an earlier line is not carried over.
        if(hasPSPOOS) {
        	cmbQualityGrade.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            cmbQualityGrade.comboBoxEditor.txtEditor.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            cmbQualityGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor("TextField.foreground"));
        	cmbProduct.setToolTipText(null);
        	srfProduct.setToolTipText(null);
        	cmbSizeDefinition.setToolTipText(null);
        	cmbQualityGrade.setToolTipText(null);
        }
    }

    @Override
	public void setFocusOnFirstField (){
    	srfProduct.getEditor().getEditorComponent().requestFocus();
    	//If a product is already filled in, select it
    	if(cmbProduct != null && cmbProduct.isVisible()) {
    		JTextField txtCmbProd = ((JABSComboBox.ABSComboBoxEditor)cmbProduct.getEditor()).txtEditor;
			if (txtCmbProd != null && !txtCmbProd.getText().trim().equals("")
					&& !txtCmbProd.getText().equals("?") && isAddMode()) {
				if(line != null && line.getProduct() != null)
					cmbProduct.setSelectedIndex(0);
				productSelected();
			}
    	}
    }
    
    /**
     * Builds a fresh WorkOrder that carries only the parent's ID, deliver-from, status,
     * customer-owned flag, customer, bill-to flag, processing stockroom and origin, and attaches
     * it to the line instead of the full parent.
     */
    protected void mapScreenToObject(PersistentObject po){
        WorkOrderLine line = (WorkOrderLine)po;
        WorkOrder wo = (WorkOrder)getParentObject();
        
        line.setWorkOrder(new WorkOrder(wo.getID()));
        // set the deliver from
        line.getWorkOrder().setDeliverFrom(wo.getDeliverFrom());
        line.getWorkOrder().setStatus(wo.getStatus());
        
        line.getWorkOrder().setCustomerOwned(wo.isCustomerOwned());
        line.getWorkOrder().setCustomer(wo.getCustomer());
        line.getWorkOrder().setBillToCustomerRelated(wo.isBillToCustomerRelated());
        line.getWorkOrder().setProcessingStockRoom(wo.getProcessingStockRoom());
        // The product comes from the widget that the work order type uses, as in productSelected.
        if(workOrderType == 2 || workOrderType == 6 || workOrderType == 7)
        	line.setProduct(srfProduct.getSelectedProduct());
        else
        	line.setProduct((Product) cmbProduct.getSelectedItem());
        
        line.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
        line.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
        line.setReasonCode((ReasonCode) cmbReasonCode.getSelectedItem());
        line.setRequestedGrade((QualityGrade) cmbQualityGrade.getSelectedItem());
        line.setQuantityOrdered(sfRequestedQty.getIntValue());
        // When validateObject has asked for it, the cancelled quantity reverts to the value loaded
        // by load instead of what was typed.
        line.setQuantityCancelled(restoreQtyCancelled ? prevQuantityCancelled : txtCancelledQty.getIntValue());
        
        line.setCodeUniquely(cbCodeUniquely.isSelected());
        line.setCompletionDate(dfFullfillmentDate.getSQLDate());
        line.setInstructions(efInstructions.getText());
        
        // The substituted quantity is display text, so non-numeric text such as a blank is saved
        // as 0.
        try {
            line.setQuantitySubstitute(Integer.parseInt(txtSubstituteQty.getText()));
        } catch (NumberFormatException e) {
            line.setQuantitySubstitute(0);
        }
        line.setAllWorkOrderLineModification(getModificationsList());
        line.setAllEmblems(emblemsTable.getTableModel().getDataArray());
        // New lines are flagged 'I' on the data object.
        if(getMode() == 1)
        	line.setDbFlag('I');
        
        // A discount is taken only from a visible and enabled field, so a locked discount keeps
        // the value already on the line.
        if(hasWorkOrderDiscount){
	        if(txtDiscount.isVisible() && txtDiscount.isEnabled())
	        	line.setDiscount(txtDiscount.getValue());
        }

        line.getWorkOrder().setOrigin(wo.getOrigin());    
        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1)
            line.setDefaultSupplier(srfDefaultSupplier.getSupplier());
        // The sales representatives are copied only for origin 6, the same origin for which
        // mapObjectToScreen shows them.
        if (wo.getOrigin()==6) {
        	if(srfSalesEmployee1!=null)
        		line.setSalesEmployee1(srfSalesEmployee1.getSelectedEmployee());
        	if(srfSalesEmployee2!=null)
        		line.setSalesEmployee2(srfSalesEmployee2.getSelectedEmployee());
        }
        line.setPrewash(cbPreWash.isSelected() ? 1 : 0);

        // A blank expected date field leaves the line's stored expected date unchanged.
        if( dfExpectedDeliveryDate.getSQLDate()!= null) {
        	line.setExpectedDate(dfExpectedDeliveryDate.getSQLDate());
        }
    }

    /**
     * Returns a new list with one modification per filled box, numbered by box position. For
     * example, boxes 1 and 3 filled give sequence numbers 1 and 3 in a list of two. The list is
     * never null, but it may be empty.
     */
    private ArrayList<WorkOrderLineModification> getModificationsList() {
        ArrayList<WorkOrderLineModification> modifs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (cmbModification[i].getSelectedItem() != null) {
                WorkOrderLineModification wm = new WorkOrderLineModification (
                        (Modification) cmbModification[i].getSelectedItem(),
                        (short) (i + 1));
                modifs.add(wm);
            }
        }
        return modifs;
    }

    /**
     * Besides fetching the line, remembers its ordered and cancelled quantities for
     * validateObject. The outstanding quantity is remembered only when a reservation exists; for
     * example 10 ordered, 3 issued and 2 cancelled give 5, and without a reservation it is 0.
     */
    public PersistentObject load(long id) throws Exception {
        WorkOrderLine po = (WorkOrderLine) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderLine(id);
        prevQuantity = po.getQuantityOrdered();
        prevQuantityCancelled = po.getQuantityCancelled();
        prevOutstanding = 0;
        
        boolean existsWorkOrderlineReservation = ProxyAppServer.getInstance().getScanMgr().existsWorkOrderlineReservation(po.getID());
        if( existsWorkOrderlineReservation ){
        	prevOutstanding = po.getQuantityOrdered() - po.getQuantityFilled() - po.getQuantityCancelled();
        }
        WorkOrder wo = (WorkOrder)getParentObject();
        // The server copy is linked to the parent work order so later mapping and validation see
        // the parent's data.
        po.setWorkOrder(wo);

        return po;
    }

    public void store() throws Exception {
        // After a successful update the restore flag is cleared, so the next edit uses the typed
        // cancelled quantity again.
        ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderLine((WorkOrderLine) getCurrentObject());
        restoreQtyCancelled = false;
    }

    /**
     * The parent form decides whether the work order's expected date is updated along with the new
     * line. The first result element is the new ID. An optional second element carries the work
     * order's new system user and timestamp, which are copied onto the parent object.
     */
    public void create() throws Exception {
        PersistentObject po = getCurrentObject();
        boolean shouldUpdateEDDOnWO = ((JWorkOrder) getParentPresObj()).shouldUpdateEDDOnWO();
        ArrayList result = ProxyAppServer.getInstance().getGarmentMgr().addWorkOrderLine(po, shouldUpdateEDDOnWO);
        po.setID(((Long) result.get(0)).longValue());
        //should set back the timestamp for the work order
        if(result.size() == 2){
        	POUpdateInfo info = (POUpdateInfo) result.get(1);
        	if(info != null){
        		getParentObject().setSystemUserID(info.getSystemUserID());
        		getParentObject().setTimestamp(info.getTimestamp());
        	}
        }
    }
    
    /**
     * Does nothing here.
     */
    public void remove() throws Exception {}

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    /**
     * One class serves both spin fields: the event source tells which field holds the new value.
     * Outstanding = requested - issued - cancelled; for example 8 requested, 3 issued and 1
     * cancelled give 4.
     */
    private class QuantityChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (e.getSource() == sfRequestedQty){
            	JABSSpinField spinField = (JABSSpinField) e.getSource();
		        txtOutstandingQty.setText(String.valueOf(spinField.getIntValue()
		                - line.getQuantityFilled() - txtCancelledQty.getIntValue()));
            }else{
            	JABSSpinField spinField = (JABSSpinField) e.getSource();
                txtOutstandingQty.setText(String.valueOf(sfRequestedQty.getIntValue()
                     - line.getQuantityFilled() - spinField.getIntValue()));
            }
            // Stock is fetched only while availableStock is still null, so later quantity changes
            // just redisplay it.
            if(availableStock == null)
	            calculateAvailableStock();
            displayAvailableStock();
            
        }
    }

    // INITIALIZE
    protected void initialize(){// User Interface
    	res = ABSResourceBundle.getBundle("WorkOrder_Res");
    	hasWorkOrderDiscount = ProxyAppServer.getInstance().getBooleanSettingValue("WORKORDERDISCOUNT");
    	settingDEFINEDEFAULTSUPPLIERPLPC = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEDEFAULTSUPPLIERPLPC");
        workPanel = new JTabbedPane();
        // Work Order Information
        titleWorkOrderInformation = new JABSFaddingLabel();
        titleWorkOrderInformation.setText(res.getString("titleWorkOrderInformation"));

        lblWONumber = new JLabel();
        lblWONumber.setText(res.getString("lblWONumber"));
        txtWONumber = new JABSRedisplayField();
        
        lblWOStatus = new JLabel();
        lblWOStatus.setText(res.getString("lblWOStatus"));
        txtWOStatus = new JABSRedisplayField();
        
        lblWOType = new JLabel();
        lblWOType.setText(res.getString("lblWOType"));
        txtWOType = new JABSRedisplayField();
        
        lblWOPriority = new JLabel();
        lblWOPriority.setText(res.getString("lblWOPriority"));
        txtWOPriority = new JABSRedisplayField();
        
        lblReasonCode = new JLabel();
        lblReasonCode.setText(res.getString("lblReasonCode_Text"));
        // Always disabled after mapping, because the reason code comes from the work order.
        // mapScreenToObject still reads it back.
        cmbReasonCode = ReasonCodeComboBox.createComboBox();
        cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbReasonCode.setNotNull(true);
        lblReasonCode.setLabelFor(cmbReasonCode);

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        rbCustomerType = new CustomerTypeRBBtnGroup().createABSRBBtnGroup();
        
        lblWearer = new JLabel();
        lblWearer.setText(res.getString("lblWearer_Text"));
        txtWearer = new JABSRedisplayField();
        txtWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblWearer.setLabelFor(txtWearer);
        
        lblEmployment = new JLabel();
        lblEmployment.setText(res.getString("lblEmployment_Text"));
        txtEmployment = new JABSRedisplayField();
        txtEmployment.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        lblEmployment.setLabelFor(txtEmployment);
        
        lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("lblDepartment_Text"));
        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        
        lblDistributionPoint = new JLabel();
        lblDistributionPoint.setText(res.getString("lblDistributionPoint"));
        txtDistributionPoint = new JABSRedisplayField();
        txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        
        lblStockroom = new JLabel();
        lblStockroom.setText(res.getString("lblStockroom"));
        txtStockroom = new JABSRedisplayField();
        txtStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // Product details
        titleProductInformation = new JABSFaddingLabel();
        titleProductInformation.setText(res.getString("titleProductInformation"));
        
        lblSelectProductFrom = new JLabel();
        lblSelectProductFrom.setText(res.getString("lblSelectProductFrom"));
        rbProductType = new ProductTypeRBBtnGroup().createABSRBBtnGroup();
        // the product box of a sales note's line offers the list chosen: every active product, or the customer's list
        rbProductType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rbProductType.getSelectedValue() == 2)
                    cmbProduct.refreshForAllActive();
                else if (customer != null)
                    refreshProductListPerCustomer();
            }
        });
        
        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct_Text"));
        lblProduct2 = new JLabel();
        lblProduct2.setText(res.getString("lblProduct_Text"));
        cmbProduct = ProductComboBox.createComboBox();
        cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbProduct.setNotNull(true);
        // Choosing a product refreshes its dependent lists. In mode 1 the pickable stock is also
        // fetched again.
        cmbProduct.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                productSelected();
                if (getMode() == 1) {
                    calculateAvailableStock();
                }
            }
        });
        lblProduct.setLabelFor(cmbProduct);
        
        srfProduct = new JABSProductSearchField();
        srfProduct.setFilterForBusinessUnit(true);
        srfProduct.setType('B');
        srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfProduct.setNotNull(true);
        srfProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				productSelected();
				if (getMode() == 1) {
					calculateAvailableStock();
				}
			}
        	
        });
        // Disabling focus traversal lets the key listener below receive TAB and send focus
        // straight to the size box.
        srfProduct.getEditor().getEditorComponent().setFocusTraversalKeysEnabled(false);
        srfProduct.getEditor().getEditorComponent().addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_TAB)
					cmbSizeDefinition.requestFocus();
			}
			public void keyReleased(KeyEvent e) {}
        	
        });
        lblProduct2.setLabelFor(srfProduct);
        // The criteria start with a packType condition on value 2. The search field offers only
        // active products of merchandise types 2 and 1 until mapObjectToScreen changes them.
        scProduct = new SelectionCriteria();
        scProduct.addCondition("packType", 2, Integer.valueOf(2), 9);
        srfProduct.setAllowedTypesOfMerchandize(2, 1);
        srfProduct.setFilterForActive(true);
        srfProduct.setAdditionalSelectionCriteria(scProduct);
        
        lblSizeDefinition = new JLabel();
        lblSizeDefinition.setText(res.getString("lblSizeDefinition_Text"));
        cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
        cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbSizeDefinition.setNotNull(true);
        lblSizeDefinition.setLabelFor(cmbSizeDefinition);
        // A size change reloads the product list entry and the prewash default. In mode 1 it
        // refetches stock, and it rechecks out-of-service.
        cmbSizeDefinition.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionProductListPerCustomer();    
                if (getMode() == 1) {
                    calculateAvailableStock();
                }
                checkOOS();
            }
        });
        
        lblFinishingMethod = new JLabel();
        lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
        cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFinishingMethod.setNotNull(true);
        lblFinishingMethod.setLabelFor(cmbFinishingMethod);
        // A finishing change reloads the product list entry. It moves focus to the quantity when
        // no search product is chosen and the quantity is editable, then sets the default grade
        // and refetches stock.
        cmbFinishingMethod.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionProductListPerCustomer();
                if(srfProduct.getSelectedProduct()==null && sfRequestedQty.isEnabled()){
                    sfRequestedQty.requestFocus();
                }
                actionQualityGrade();
            }
        });
        
        cbCodeUniquely = new JABSCheckBox();
        cbCodeUniquely.setText(res.getString("cbCodeUniquely_Text"));
        //Filters the products on unique pool items
        cbCodeUniquely.addActionListener(new ActionListener() {
			// The condition goes through scProduct, which srfProduct holds as its additional
			// criteria, so the next search uses it.
			public void actionPerformed(ActionEvent e) {
				if(cbCodeUniquely.isSelected())
					scProduct.addCondition("uniquePoolItem", 1, "Y", 9);
				else
					scProduct.removeCondition("uniquePoolItem", 1, "Y", 9);
			}
        });
        
        cbPreWash = new JABSCheckBox();
        cbPreWash.setText(res.getString("cbPreWash"));
        
        // These widgets exist only with the WORKORDERDISCOUNT setting, so jbInit, mapping, saving
        // and validation check the same flag before touching them.
        if(hasWorkOrderDiscount) {
            //Financial information
            titleFinancialInformation = new JABSFaddingLabel();
            titleFinancialInformation.setText(res.getString("titleFinancialInformation"));
            
            lblSalesPrice = new JLabel();
            lblSalesPrice.setText(res.getString("lblSalesPrice"));
            
            lblDiscount = new JLabel();
            lblDiscount2 = new JLabel();
            lblDiscount.setText(res.getString("colDiscount"));
            lblDiscount2.setText(res.getString("lblDiscount2"));
            
            txtSalesPrice = new JABSRealTextField();
            txtSalesPrice.setNoOfChars(10);
            txtSalesPrice.setNotNull(true);
            txtSalesPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            lblSalesPrice.setLabelFor(txtSalesPrice);
            
            txtDiscount = new JABSRealTextField();
            txtDiscount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            
            txtCurrency = new JABSRedisplayField();
            txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        }
        
        titleModifications = new JABSFaddingLabel();
        titleModifications.setText(res.getString("titleModifications"));

        lblModification1 = new JLabel();
        lblModification1.setText(res.getString("lblModification1"));
        lblModification2 = new JLabel();
        lblModification2.setText(res.getString("lblModification2"));
        lblModification3 = new JLabel();
        lblModification3.setText(res.getString("lblModification3"));

        // Each box shows a blank executed-by text when nothing is selected. Otherwise it shows
        // external if any chosen modification is executed by 2, and internal if none is. In mode 1
        // a change also refetches stock, because modifications affect the pickable quantity.
        cmbModification = new ModificationComboBox[3];
        for (int i = 0; i < 3; i++) {
            cmbModification[i] = ModificationComboBox.createComboBox();
            cmbModification[i].setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbModification[i].setColoredStandard();
            // update executed by when a modification is changed
            cmbModification[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (getMode() == 1) {
                        calculateAvailableStock();
                    }
                    boolean external = false;                    
                    if (getModificationsList() != null) {
                        Iterator it = (getModificationsList()).iterator();
                        while (it.hasNext()) {
                            WorkOrderLineModification mod = (WorkOrderLineModification) it.next();                            
                            if (mod.getExecutedBy() == 2) {
                                external = true;                                
                            }
                        }
                        txtExecutedBy.setText(external ? res.getString("lblExternal") : res.getString("lblInternal"));
                        if (getModificationsList().size() == 0) {
                            txtExecutedBy.setText("");
                        }
                    }   
                }                
            });
        }
        
        lblExecutedBy = new JLabel();
        lblExecutedBy.setText(res.getString("lblExecutedBy"));
        txtExecutedBy = new JABSRedisplayField();
        txtExecutedBy.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

        // Work order line dates
        titleDates = new JABSFaddingLabel();
        titleDates.setText(res.getString("titleDates"));

        lblRequestedDeliveryDate = new JLabel();
        lblRequestedDeliveryDate.setText(res.getString("lblRequestedDeliveryDate"));
        dfRequestedDeliveryDate = new JABSDateField();

        lblFullfillmentDate = new JLabel();
        lblFullfillmentDate.setText(res.getString("lblFullfillmentDate_Text"));
        dfFullfillmentDate = new JABSDateField();

        //axapta work order
        try{
	        hasAxapta = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AXAPTAWORKORDER");
        }catch(Exception e){
        	hasAxapta = false;
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        lblSlaDeliveryDate = new JLabel();
        lblSlaDeliveryDate.setText(res.getString("lblSlaDeliveryDate"));
        dfSlaDeliveryDate = new JABSDateField();
        dfSlaDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
        
        lblExpectedDeliveryDate = new JLabel();
        lblExpectedDeliveryDate.setText(res.getString("lblExpectedDelDate"));
        dfExpectedDeliveryDate = new JABSDateField();
        dfExpectedDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		initializeTabOrderingInformation();
        initializeTabEmblems();
    }

    /**
     * Used by the instruction and supplier fields, whose focus traversal keys are off, so typing
     * TAB moves focus to the emblem table.
     */
    private void changeFocus(java.awt.event.KeyEvent e){
    	if(e.getKeyChar() == KeyEvent.VK_TAB)
    		emblemsTable.requestFocus();
    }
    
    /**
     * Lays out two columns from the same start row: modifications on the left (5 rows) and dates
     * on the right (4 rows, 5 with Axapta). For example, starting at row 11 the left column ends
     * at 16 and the right at 15, so the financial block starts at 16.
     */
    protected void jbInit() {// Layout
    	initialize();
	    panel = new ABSGridBagPanel();
	    int line = 1;
	    
	    // Ordering details
	    panel.addFilledComponent(titleWorkOrderInformation, line++, 1, 8, 1, 2);
	    
	    panel.addComponent(lblWONumber, line, 1);
	    panel.addFilledComponent(txtWONumber, line, 2, 2, 1, 2);
	    panel.addComponent(lblWOType, line, 4);
        panel.addFilledComponent(txtWOType, line++, 6, 2, 1, 2);
	    
	    panel.addComponent(lblWOStatus, line, 1);
	    panel.addFilledComponent(txtWOStatus, line, 2, 2, 1, 2);
	    panel.addComponent(lblWOPriority, line, 4);
	    panel.addFilledComponent(txtWOPriority, line++, 6, 2, 1, 2);
	        
	    panel.addComponent(lblReasonCode, line, 1);
	    panel.addFilledComponent(cmbReasonCode, line++, 2, 2, 1, 2);
	    
	    panel.addComponent(lblCustomer, line, 1);
	    panel.addFilledComponent(txtCustomer, line, 2, 2, 1, 2);	    
	    panel.addComponent(rbCustomerType.getRBButton(1), line, 4, 1, 1);
	    panel.addComponent(rbCustomerType.getRBButton(2), line++, 6, 1, 1);
	    
	    panel.addComponent(lblWearer, line, 1);
	    panel.addFilledComponent(txtWearer, line, 2, 2, 1, 2);
        panel.addComponent(lblEmployment, line, 4, 1, 1);
        panel.addComponent(txtEmployment, line++, 6, 1, 1);
	    
	    panel.addComponent(lblDepartment, line, 1);
        panel.addFilledComponent(txtDepartment, line++, 2, 2, 1, 2);
        
        panel.addComponent(lblDistributionPoint, line, 1);
        panel.addFilledComponent(txtDistributionPoint, line++, 2, 2, 1, 2);
        
	    panel.addComponent(lblStockroom, line, 1);
        panel.addFilledComponent(txtStockroom, line++, 2, 2, 1, 2);
	    
	    // Product details
	    panel.addFilledComponent(titleProductInformation, line++, 1, 8, 1, 2);

	    panel.addComponent(lblSelectProductFrom, line, 1);
	    panel.addComponent(rbProductType.getRBButton(1), line, 2, 1 ,1);
	    panel.addComponent(rbProductType.getRBButton(2), line++, 3, 1 ,1);
	    
	    panel.addComponent(lblProduct, line, 1);
	    // Both product widgets occupy the same cell; mapping shows only one of them.
	    panel.addFilledComponent(cmbProduct, line, 2, 2, 1, 2);
	    panel.addFilledComponent(srfProduct, line++, 2, 2, 1, 2);
	    
	    panel.addComponent(lblSizeDefinition, line, 1);
	    panel.addFilledComponent(cmbSizeDefinition, line, 2, 2, 1, 2);
	    panel.addComponent(cbCodeUniquely, line++, 4, 2, 1);
        
	    panel.addComponent(lblFinishingMethod, line, 1);
	    panel.addFilledComponent(cmbFinishingMethod, line, 2, 2, 1, 2);
        panel.addComponent(cbPreWash,line++,4,2,1);
        
        int lineLeft = line;
        int lineRight = line;
	    
	    // Modifications
	    panel.addFilledComponent(titleModifications, lineLeft++, 1, 3, 1, 2);

	    panel.addComponent(lblModification1, lineLeft, 1);
	    panel.addFilledComponent(cmbModification[0], lineLeft++, 2, 2, 1, 2);

	    panel.addComponent(lblModification2, lineLeft, 1);
	    panel.addFilledComponent(cmbModification[1], lineLeft++, 2, 2, 1, 2);

	    panel.addComponent(lblModification3, lineLeft, 1);
	    panel.addFilledComponent(cmbModification[2], lineLeft++, 2, 2, 1, 2);

	    panel.addComponent(lblExecutedBy, lineLeft, 1);
	    panel.addFilledComponent(txtExecutedBy, lineLeft++, 2, 2, 1, 2);
	    
	    // Dates
	    panel.addFilledComponent(titleDates, lineRight++, 4, 4, 1, 2);

	    panel.addComponent(lblRequestedDeliveryDate, lineRight, 4);
	    panel.addFilledComponent(dfRequestedDeliveryDate, lineRight++, 5, 3, 1, 2);
	    
	    panel.addComponent(lblExpectedDeliveryDate, lineRight, 4);
	    panel.addFilledComponent(dfExpectedDeliveryDate, lineRight++, 5, 3, 1, 2);
	    
	    if(hasAxapta){
	        panel.addComponent(lblSlaDeliveryDate, lineRight, 4);
	        panel.addFilledComponent(dfSlaDeliveryDate, lineRight++, 5, 3, 1, 2);
	    }
	    
	    panel.addComponent(lblFullfillmentDate, lineRight, 4);
	    panel.addFilledComponent(dfFullfillmentDate, lineRight++, 5, 3, 1, 2);
	    	    
	    if(lineLeft >= lineRight)
	        line = lineLeft;
	    else
	        line = lineRight;
	    
	    if(hasWorkOrderDiscount){      
	        panel.addFilledComponent(titleFinancialInformation, line++, 1, 8, 1, 2);
	        panel.addComponent(lblSalesPrice, line, 1);
	        panel.addFilledComponent(txtSalesPrice, line, 2, 2, 1, 2);
	        panel.addComponent(txtCurrency, line, 4);
	        panel.addComponent(lblDiscount, line, 5);
	        panel.addComponent(txtDiscount, line, 6);
	        panel.addComponent(lblDiscount2, line++, 7);
	    }
	    
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
        add(workPanel, BorderLayout.CENTER);
        jbInitOrderingInformationTab();
        jbInitEmblemsTab();
        workPanel.setPreferredSize(new Dimension(100, 150));
    }

    /**
     * Maps a work order type to its label, using the same type numbers that drive the rest of this
     * form. Unknown types give an empty string.
     */
    private String getWorkOrderType(int woType)
    {
    	String woTypeStr ;
    	switch(woType){
 			case 1: woTypeStr = res.getString("lblPersonalized_Garments");  break;
 			case 2: woTypeStr = res.getString("lblGeneral_Use_Pool");  break;
 			case 3: woTypeStr = res.getString("lblCustomer_Related_Pool");  break;
 			case 4: woTypeStr = res.getString("lblSalesNote");  break;
 			case 5: woTypeStr = res.getString("lblCrediNote");  break;
 			case 6: woTypeStr = res.getString("lblInternalPurchaseOrder");  break;
 			case 7: woTypeStr = res.getString("lblStockDelivery");  break;
 			case 91: woTypeStr = res.getString("lblPushOrderQuick");  break;
 			case 121: woTypeStr = res.getString("lblStockReplenishment");  break;
 			default :  woTypeStr = "";
 		}   
    	return woTypeStr;
    }
    
    /**
     * Finds the wearer inventory for the employment, product and size. Any failure, including a
     * line without product or size, leaves it null, which validateObject and determineDefaultGrade
     * must then cope with. It also refreshes hasWearerGarmentsBudget.
     */
    private void calculateWearerInventory() {
        if (wearerEmployment != null) {
            try {
                long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
                    "WEARERINVENTORY", "WEARERINVENTORY_ID",
                    "WEAREREMPLOYMENT_ID", Long.valueOf(wearerEmployment.getID()),
                    "PRODUCT_ID", Long.valueOf(line.getProduct().getID()),
                    "SIZEDEFINITION_ID", Long.valueOf(line.getSizeDefinition().getID())
                );
                    wearerinventory = ProxyAppServer.getInstance().getGarmentMgr().getWearerInventory(id);
                    hasWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
            } catch (Exception e) {
                wearerinventory = null;
            }
            
        } else {
            wearerinventory = null;
        }
    }

    /**
     * Acts only in mode 1 once product, size and finishing are all chosen, and fetches the
     * customer's product list entry with prices active today. For types other than 6 and 7 the
     * entry's unique-coding flag replaces the checkbox.
     */
    private void actionProductListPerCustomer() {
    	boolean prevCodeUniquely = cbCodeUniquely.isSelected();
        if (getMode() == 1 && cmbProduct.getSelectedItem() != null
                && cmbSizeDefinition.getSelectedItem() != null
                && cmbFinishingMethod.getSelectedItem() != null) {
            try {
                plpc = ProxyAppServer.getInstance().getContractMgr()
                        .getProductListPerCustomerAndActivePrices(
                                customer.getID(),
                                ((Product) cmbProduct.getSelectedItem()).getID(),
                                ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID(),
                                ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID(),
                                ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())),
                                false);
                if (plpc != null && workOrderType != 7 && workOrderType != 6) {
                	cbCodeUniquely.setSelected(plpc.isCodeUniquely());
                }
                //Refresh the size definition related to the product; a sales note's product taken from all
                //products keeps the product's sizes
                if (prevCodeUniquely && !cbCodeUniquely.isSelected()
                		&& !(workOrderType == 4 && rbProductType.getSelectedValue() == 2)) {
                	Object prevObj = cmbSizeDefinition.getSelectedItem();
                	cmbSizeDefinition.refreshFinishedSizes(customer.getID(), product.getID(), distributionPointID);
                	cmbSizeDefinition.setSelectedItem(prevObj);
                }
                // Prewash is proposed from the product when there is no list entry, and from the
                // entry otherwise. For example, with an entry whose allowPreWash is 0 the box is
                // cleared, even if the product allows prewash.
                boolean allowPrewash = plpc == null  && product.getAllowPreWash() != 0 ||  plpc != null && plpc.getAllowPreWash() != 0;
                cbPreWash.setSelected(allowPrewash);
                WorkOrder wo = (WorkOrder) getParentObject();
                // Used only when the parent form computes expected dates with the extended
                // customer service module. Missing customer or wearer IDs are passed as -1, and
                // both calls are skipped without a processing stockroom ID above 0.
                if(hasEXTENDEDCUSTOMERSERVICE && ((JWorkOrder)getParentPresObj()).shouldComputeEDD()) {

            		DTOWorkOrderDelivery dto = null;
            		
            		long processingStockRoomId = wo.getProcessingStockRoom().getID();
            		long customerId = wo.getCustomer()!= null? wo.getCustomer().getID():-1;
            		long wearerId = wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null ? wo.getWearerEmployment().getWearer().getID() : -1;
            		long businessUnitId = wo.getBusinessUnit().getID();
            		long departmentID = ((JWorkOrder)getParentPresObj()).getDepartmentID();
                	int prewash = plpc == null ? product.getAllowPreWash() : plpc.getAllowPreWash();
                	long lminimumFutureDate = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
                	
                	// Failures here are only logged, so the expected date then keeps its previous
                	// value.
                	try {
                		if( processingStockRoomId > 0 )
	                		dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(processingStockRoomId, customerId, wearerId, 
	                																								product.getID(), businessUnitId, lminimumFutureDate, false, departmentID, 
	                																								prewash, product.getTypeOfMerchandise());
                	}catch(Exception e) {
                		ExceptionHandler.addToLog("Err on calculateDefaultDeliveryDate: " + e.getMessage());
                	}
                	if(dto != null) {
                		dfExpectedDeliveryDate.setDate(dto.getDefaultDeliveryDate());
                	}
	
	            	// The second call gives the internal shipping date, which goes straight onto
	            	// the current line object, not into a widget.
	            	dto = null;
                	try {
                		if( processingStockRoomId > 0)
                		dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateInternalShippingDateForExtendedCustomerService(processingStockRoomId, customerId, 
                																								product.getID(), businessUnitId, lminimumFutureDate, prewash);
                	}catch(Exception e) {
                		ExceptionHandler.addToLog("Err on calculateDefaultDeliveryDate: " + e.getMessage());
                	}
                	if(dto != null) {
                		((WorkOrderLine)currentObject).setInternalShippingDate(dto.getDefaultDeliveryDate());
                	}
				}
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Without a finishing method the grade cannot be chosen. With one, it is editable only in mode
     * 1, where an empty grade gets determineDefaultGrade for the product of the active widget, and
     * stock is refetched.
     */
    private void actionQualityGrade() {
        if (cmbFinishingMethod.getSelectedItem() == null) {
            cmbQualityGrade.setEnabled(false);
        } else {
            cmbQualityGrade.setEnabled(getMode() == 1);
            if (getMode() == 1 && cmbQualityGrade.getSelectedItem() == null){
                if (workOrderType == 2
                    || workOrderType == 6 || workOrderType == 7)
                    cmbQualityGrade.setSelectedItem(determineDefaultGrade(srfProduct.getSelectedProduct().getID()));
                else
                    cmbQualityGrade.setSelectedItem(determineDefaultGrade(((Product) cmbProduct.getSelectedItem()).getID()));
            }
            if (getMode() == 1) {
                calculateAvailableStock();
            }
        }
    }

    /**
     * Shows the wait cursor and reads the product from the widget that the work order type uses.
     * Without a product, size and finishing are cleared and the method returns early.
     */
    private void productSelected() {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        product = null;
        if(workOrderType == 2 || workOrderType == 6 || workOrderType == 7)
        	product = (Product) srfProduct.getPersistentObject();
        else
        	product = (Product) cmbProduct.getSelectedItem();
        if( product == null ){
            cmbSizeDefinition.refresh(0);        
            cmbFinishingMethod.refresh(0);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        // For a new or mode 4 pool line, prewash follows the product's allowPreWash, and only the
        // value 1 keeps the box editable.
        if (workOrderType  == 2 && (getMode() == 1 || getMode() == 4)) {
            cbPreWash.setSelected(product.getAllowPreWash() != 0);
            cbPreWash.setEnabled(product.getAllowPreWash() == 1);
        }
        // Types 2 and 7 in mode 1 or 4 keep unique coding editable and propose the product's
        // unique-pool flag. Every other case locks the box at the line's stored value.
        if((getMode() == 1 || getMode() == 4) && (workOrderType == 7 || workOrderType == 2)){
        	cbCodeUniquely.setEnabled(product.isUniquePoolItem() || workOrderType == 2 || workOrderType == 7);
        	cbCodeUniquely.setSelected(product.isUniquePoolItem());
        }else{
        	cbCodeUniquely.setEnabled(false);
        	cbCodeUniquely.setSelected(line.isCodeUniquely());
        }
        SizeDefinition size = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        FinishingMethod finish = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
        // Types 5, 91 and 121 have no case here and keep their current lists; a sales note (4) takes
        // the sizes of the customer's product list as a customer pool order does, or those of the
        // product when it was chosen from all products.
        switch (workOrderType) {
            case 1:
                actionProductSelectedForPersonalizedGarmentsWO();
                break;
            case 2:
                refreshSizeAndFinishing(product.getID());
                break;
            case 4:
            case 3:
            	if (workOrderType == 4 && rbProductType.getSelectedValue() == 2)
            		refreshSizeAndFinishing(product.getID());
            	else
            		actionProductSelectedForCustomerPoolWO();
            	break;
            case 6:
            case 7:
            case 8:
                refreshSizeAndFinishing(product.getID(), true);
                break;
        }
        // After the lists are refreshed, the earlier size and finishing are selected again, so a
        // product change keeps them when the new lists still allow it.
        if (size != null) {
            cmbSizeDefinition.setSelectedItem(size);
        }
        if (finish != null) {
            cmbFinishingMethod.setSelectedItem(finish);
        }
        // Out-of-service, wearer inventory and modifications depend on the new product, so they
        // are redone last, and then the cursor is restored.
        checkOOS();
        calculateWearerInventory();
        actionProductSelectedForModifications();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Reloads each box for the product and its sequence number, disables boxes that come back
     * empty, and otherwise enables them at access level 0. The previous choice is kept and
     * coloured orange when inactive. In mode 1 every box then takes its default instead.
     */
    private void actionProductSelectedForModifications() {
        if (product != null) {
            for (int i = 0; i < 3; i++) {
            	Modification m = (Modification)cmbModification[i].getSelectedItem();
            	cmbModification[i].removeAllItems();
                cmbModification[i].refreshForWorkOrderLine(product.getID(), i + 1);
                if (cmbModification[i].getModel().getSize() == 0)
                    cmbModification[i].setEnabled(false);
                else
                    cmbModification[i].setEnabled(getAccessLevel() == 0);
                if(m != null){
                	cmbModification[i].setSelectedItem(m);
                    m.setActive(isModificationActive(m)); 
                    // inactive modifications are colored orange
                    if (!m.isActive())
                        cmbModification[i].getEditor().getEditorComponent().setBackground(Color.ORANGE);
                    cmbModification[i].setNeedsColoring(!m.isActive() || m.isMovedFromGroup());
                    cmbModification[i].backgroundColorForTextEditor();
                    cmbModification[i].setColoredStandard();
                }
            }
            if (getMode() == 1) {
                for(int i =0; i<3;i++)
                    cmbModification[i].setDefaultValueForWorkOrder(i+1);
            }
        }
    }

    /**
     * A unique pool item that is coded uniquely lists the customer's finished sizes for any
     * distribution point; otherwise the sizes are narrowed to the work order's point. Finishing
     * methods come from the customer and product.
     */
    private void actionProductSelectedForCustomerPoolWO(){
    	if(product.isUniquePoolItem() && cbCodeUniquely.isSelected()) {
    		cmbSizeDefinition.refreshFinishedSizes(customer.getID(), product.getID());
    	} else {
    		cmbSizeDefinition.refreshFinishedSizes(customer.getID(), product.getID(), distributionPointID);
    	}
    	cmbFinishingMethod.refresh(customer.getID(), product.getID());
    }
    /**
     * With a stored customer (ID above 0), size and finishing lists hold only the line's own
     * values, so a personalized line keeps them. Otherwise both lists are refreshed with 0.
     */
    private void actionProductSelectedForPersonalizedGarmentsWO() {
        if (customer.getID() > 0) {
            ((ABSPOTableModel) cmbSizeDefinition.getModel()).removeAllRows();
            ((ABSPOTableModel) cmbFinishingMethod.getModel()).removeAllRows();
            ((ABSPOTableModel) cmbSizeDefinition.getModel()).addObject(line.getSizeDefinition());
            ((ABSPOTableModel) cmbFinishingMethod.getModel()).addObject(line.getFinishingMethod());
        } else {
            cmbSizeDefinition.refresh(0);
            cmbFinishingMethod.refresh(0);
        }
    }
    
    /**
     * Compares today with the modification's inactive date; only a comparison result of 1 marks it
     * inactive, and every other result counts as active.
     */
    private boolean isModificationActive(Modification m){
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if(ABSUtil.compareSQLDates(currentDate, m.getDateInactive()) == 1)
            return false;
        return true;
    }
    
    /**
     * Same test as isModificationActive, applied to a stored line modification while the line is
     * mapped.
     */
    private boolean isWorkOrderLineModificationActive(WorkOrderLineModification wlm){
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if(ABSUtil.compareSQLDates(currentDate, wlm.getDateInactive()) == 1)
            return false;
        return true;
    }

    /**
     * Picks the default grade in steps, and the first step that yields a grade wins; without a
     * customer the result is null. The customer is reloaded first, and a first-days grade applies
     * while today lies after the customer's active date and before that date plus the
     * special-grade day count.
     */
    private QualityGrade determineDefaultGrade(long productID) {
        if (customer == null)
            return null;
        QualityGrade grade = null;
        try {
            customer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        Date currentDate = new Date(System.currentTimeMillis());
        Date startDate = customer.getDateActive();
        Date endDate = ABSUtil.getDatePlusDays(startDate, customer.getDaysSpecialGrade());
        if(ABSUtil.compareSQLDates(startDate, currentDate) < 0 
                && ABSUtil.compareSQLDates(currentDate, endDate) < 0 && customer.getFirstDaysGrade() != null){
            grade = customer.getFirstDaysGrade();
            try{
                grade = (QualityGrade)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(grade.getID(), QualityGrade.class);
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
        }
            
        // For wearers, three candidates compete: the first-issue grade (only for a first-issue
        // reason code), the function's minimum grade and the inventory's special grade. The lower
        // priority number wins; for example priorities 3, 2 and none give the grade with priority
        // 2.
        if (grade == null && wearerEmployment != null) {
            QualityGrade grade1 = null;
            QualityGrade grade2 = null;
            QualityGrade grade3 = null;
            if(((ReasonCode) cmbReasonCode.getSelectedItem()).isFirstIssue())
                grade1 = customer.getFirstIssueGrade();
            if(wearerEmployment.getWearerFunction() != null)
                grade2 = wearerEmployment.getWearerFunction().getSpecialMinimumGrade();
            if(wearerinventory != null)
                grade3 = wearerinventory.getSpecialGrade();
            grade = grade1;
            if(grade == null || grade2 != null && grade.getPriority() > grade2.getPriority())
                grade = grade2;
            if(grade == null || grade3 != null && grade.getPriority() > grade3.getPriority())
                grade = grade3;
        }
        // If still nothing is found, the customer's own grade is loaded.
        if (grade == null && customer.getQualityGrade() != null){
            grade = customer.getQualityGrade();
            try{
                grade = (QualityGrade)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(grade.getID(), QualityGrade.class);
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        // A grade with a lower priority number than the function's maximum grade is replaced by
        // that maximum; for example priority 1 against a maximum of priority 2 gives the maximum.
        if (grade !=null && wearerEmployment !=null && wearerEmployment.getWearerFunction() !=null 
                && wearerEmployment.getWearerFunction().getSpecialMaximumGrade() != null 
                && grade.getPriority() < wearerEmployment.getWearerFunction().getSpecialMaximumGrade().getPriority()){
            grade = wearerEmployment.getWearerFunction().getSpecialMaximumGrade();
        }
        return grade;
    }

    /**
     * Runs the checks in order, and the first failure shows a message and returns false. Only pick
     * list trouble lets the save go on, after setting restoreQtyCancelled. Discounts must lie from
     * 0 to 100; for example 120 or -5 is rejected.
     */
    protected boolean validateObject() {
        boolean ret = super.validateObject();
        if (!ret)
            return false;
        WorkOrderLine line = (WorkOrderLine) getCurrentObject();
        
        if(hasWorkOrderDiscount){
            if (txtDiscount.getValue() > 100) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgDiscount_should_be"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (txtDiscount.getValue() < 0) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgDiscountShouldBe"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        WorkOrder wo = (WorkOrder)getParentObject();
        // For new lines: with the product conversion module, a non-unique product is rejected when
        // its list entry is not active yet or ends before the work order's needed date. A type 2
        // line may be coded uniquely only for a unique pool item.
        if(product != null && (getMode() == 1)){
			boolean isUniquePoolItem = false;
			try {
				isUniquePoolItem = ProxyAppServer.getInstance().getProductMgr().isUniquePoolItem(product.getID());
			}catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
            if(plpc!=null && hasProductConvertModule && wo!=null && !isUniquePoolItem && (ABSUtil.compareSQLDates(new Date(System.currentTimeMillis()), plpc.getDateActive()) < 0 ||
            		ABSUtil.compareSQLDates(plpc.getDateInactive(), wo.getNeededDate()) < 0 )  ){
                JOptionPane.showMessageDialog(this,
                        res.getString("plpcNoActive"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
				if( workOrderType == 2 && !isUniquePoolItem && cbCodeUniquely.isSelected()) {
	                JOptionPane.showMessageDialog(this,
	                        res.getString("uniquePoolNotAllowed"),
	                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
	                return false;
				}
        }
        // On personalized lines, the outstanding quantity may not exceed what the wearer inventory
        // still allows. With inventory trigger 5 the limit is the remaining free-of-charge
        // quantity; for example a maximum of 4 with 1 used allows 3. Otherwise the limit is the
        // maximum inventory.
        if (workOrderType == 1) {
            ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
            if(reasonCode.getInventoryTrigger() == 5){
                if ( line.getQuantityOrdered() - line.getQuantityFilled()
                        - line.getQuantityCancelled() 
                        > wearerinventory.getMaxFreeOfCharge() - wearerinventory.getFreeOfChargerQty()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOrdered_quantity")
                            + " " + (wearerinventory.getMaxFreeOfCharge() - wearerinventory.getFreeOfChargerQty()) + " !", 
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }                
            } else if(line.getQuantityOrdered() - line.getQuantityFilled()
                - line.getQuantityCancelled() > wearerinventory.getMaxInventory()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOrdered_quantity1") + " " 
                            + wearerinventory.getMaxInventory() + " !", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
            }
        }
        
        // Ordered may not fall below issued plus cancelled; for example 5 ordered with 4 issued
        // and 2 cancelled is rejected.
        if (line.getQuantityOrdered() < line.getQuantityFilled() + line.getQuantityCancelled() ) {
            JOptionPane.showMessageDialog(this, res.getString("msgYou_cannot_order_less"), 
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A line tied to a purchase order line may not be ordered above the quantity loaded by
        // load.
        if (line.getQuantityOrdered() > prevQuantity && line.getPurchaseOrderLine() != null) {
            JOptionPane.showMessageDialog(this, res.getString("msgPurchaseOrder"), res
                    .getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // When the line becomes fully issued or cancelled while substitutes exist, the user must
        // confirm; any answer other than yes stops the save.
        if (line.getQuantityOrdered() == line.getQuantityFilled() + line.getQuantityCancelled() ) {
            if(line.getQuantitySubstitute() > 0 && 0 != JOptionPane.showConfirmDialog(this,
                    res.getString("msgCancellingThisWorkOrder"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION))
                return false;
        }
        
        // A stored line whose ordered or cancelled quantity changed is rejected when the scan
        // manager reports a non-pool unique item for a replacement line. Otherwise, with advanced
        // purchasing, the purchasing links are checked.
        if(getMode() == 2 && line.getID() > 0){
	        if(line.getQuantityOrdered() != prevQuantity || line.getQuantityCancelled() != prevQuantityCancelled) {
				boolean b = false;
				try {
					b = ProxyAppServer.getInstance().getScanMgr().hasUniqueItemNonPoolForReplacementWorkOrderLine(line.getID());
				}catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
	            if(b) {
	                JOptionPane.showMessageDialog(this,
	                        res.getString("msgNotAllowedCancelAndRedo1")+"\n"+res.getString("msgNotAllowedCancelAndRedo2"), 
	                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
	                return false;
				} else if(hasAdvancedPurchasing && !validateWOLProcessedToPurchasing())
					return false;
	        }
        }
        
		// Pick list failures are only logged, so they never block the save.
		try {
			// Check if the work order line was sent in a pickList
			if ((line.getQuantityCancelled() != prevQuantityCancelled)) {
		            
		            // check the status for the pickList
		            @SuppressWarnings("unchecked")
		            ArrayList<PickList> pickLists = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrder(line.getWorkOrder().getID());
		            // if one or more pick lists are neither confirmed nor issued completely,
		            // the user is informed and the cancelled quantity is restored
		            if (pickLists != null && pickLists.size() > 0) {
						// Nothing is reported once the parent work order is picked. Otherwise the
						// numbers of the pick lists in other statuses are joined with ", ", for
						// example "12, 15", and when the work order number is still 0 it is looked
						// up by ID.
						boolean doCancel = ((WorkOrder) getParentObject()).isWorkOrderPicked();
						if (!doCancel) {
				             long confirmedStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL", "30", Locale.getDefault());
				             long issuedCompletelyStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL", "60", Locale.getDefault());
				             
				             StringBuilder sbNotConfirmedPL = new StringBuilder("");
				             for (int j = 0; j < pickLists.size(); j++) {
				                 PickList pl = pickLists.get(j);
				                 long plStatusID = pl.getStatus().getID();
				                 if(plStatusID != confirmedStatusID && plStatusID != issuedCompletelyStatusID) {
				                     if(!"".equals(sbNotConfirmedPL.toString()))
				                     	sbNotConfirmedPL.append(", ");
				                     sbNotConfirmedPL.append(String.valueOf(Long.toString(pl.getPicklistNumber())));
				                 }
				             }
                                if(!"".equals(sbNotConfirmedPL.toString()))
                 				{
					             long woNumber = ( line.getWorkOrder().getWorkOrderNumber() == 0 )? ProxyAppServer.getInstance().getHelperMgr().
				                 getIDByCode("WORKORDER","WORKORDER_ID","WORKORDERNUMBER",Long.valueOf(line.getWorkOrder().getID())) : 
				        					 line.getWorkOrder().getWorkOrderNumber();
				                     JOptionPane.showMessageDialog(this,res.getString("msgPickList") + " < " 
				                    		 + sbNotConfirmedPL.toString() + " > " + res.getString("msgPickListCreated") + " < "+ woNumber 
				 		            			+ " > " + res.getString("msgPickListNotConfirmed"));
                 					restoreQtyCancelled=true;
                 				}
                                
            			}
		            }
		    }
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
            
		// A new or mode 4 line is rejected when the dialog's table already holds a line with the
		// same product, as JWorkOrder.isModelContainsSameProduct decides.
		if (  
                (
                        ( getMode() == 1 || getMode() == 4 )
                        && 
                        ((JDataEntryDialog) getParentDataEntryForm()).getTableModel() != null
                        &&
                        JWorkOrder.isModelContainsSameProduct(((JDataEntryDialog) getParentDataEntryForm()).getTableModel().getDataArray(), (WorkOrderLine) getObject())
                   )) {
	        JOptionPane.showMessageDialog(this, res.getString("msgSameProdSize"),
	                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
	        return false;
        }
		// With restriction 5, the requested quantity may not exceed the available stock text; for
		// example 6 requested against 4 available is rejected. Restriction 2 refuses any save.
		// This block needs the out-of-service flag from checkOOS, and the next one applies with
		// advanced purchasing whenever a restriction is cached.
		if(hasPSPOOS && isOutOfService && oosRestriction != null) {
			if(oosRestriction.getID() == 5 && sfRequestedQty.getIntValue() > Integer.parseInt(txtAvailableOnStockQty.getText())) {
				JOptionPane.showMessageDialog(this, res.getString("msgOOSQty") + " " + txtAvailableOnStockQty.getText(),
		                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		        return false;
			}
			if(oosRestriction.getID() == 2) {
				JOptionPane.showMessageDialog(this, res.getString("msgCannotSaveOOS"),
		                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		        return false;
			}
		}
		if(hasAdvancedPurchasing && oosRestriction != null) {
			if(oosRestriction.getID() == 5 && sfRequestedQty.getIntValue() > Integer.parseInt(txtAvailableOnStockQty.getText())) {
				JOptionPane.showMessageDialog(this, res.getString("msgOOSQty") + " " + txtAvailableOnStockQty.getText(),
		                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		        return false;
			}
			if(oosRestriction.getID() == 2) {
				JOptionPane.showMessageDialog(this, res.getString("msgCannotSaveOOS"),
		                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		        return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only for the three blocking results on the line itself. Emblems are checked
	 * afterwards, but they only warn. Any failure is handled and counts as passing.
	 */
	private boolean validateWOLProcessedToPurchasing() {
		try {
			int result = ProxyAppServer.getInstance().getGarmentMgr().getBackOrderExecutionProcessingLevelForWorkOrderLine(line);
			if (result == 1) {
				// line linked to a purchase requisition: no changes allowed
				JOptionPane.showMessageDialog(this, res.getString("msgWOL_linked_requisition_not_change"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else if (result == 2 && line.getQuantityOrdered() - line.getQuantityCancelled() > prevQuantity - prevQuantityCancelled) {
				// line linked to an approved purchase order: the quantity may not be increased
				JOptionPane.showMessageDialog(this, res.getString("msgWOL_linked_PO_Approved_not_increase"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else if (result == 3) {
				// line linked to a purchase order waiting for approval: no changes allowed
				JOptionPane.showMessageDialog(this, res.getString("msgWOL_linked_PO_Waiting_For_Approval_not_change"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			ArrayList<WorkOrderLineEmblem> emblems = line.getAllEmblems();
			for (WorkOrderLineEmblem wole : emblems) {
				validateWOLEmblemProcessedToPurchasing(wole);
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return true;
	}

	/**
	 * Warns about one emblem's purchasing link without stopping the save. The shown-flags start
	 * fresh on each call, so each emblem can raise at most one warning.
	 */
	private void validateWOLEmblemProcessedToPurchasing(WorkOrderLineEmblem wole) {
		boolean warningRequisitionShown = false;
		boolean warningApprovedPOShown = false;
		boolean warningWaitingApprovalPOShown = false;

		int result = 0;
		try {
			result = ProxyAppServer.getInstance().getGarmentMgr().getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(wole);
			if(result == 1){
				if (!warningRequisitionShown) {
					JOptionPane.showMessageDialog(this, res.getString("msgWOL_has_emblems_linked_requisition_not_update"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					warningRequisitionShown = true;
				}
			} else if(result == 2 && line.getQuantityOrdered() - line.getQuantityCancelled() > prevQuantity - prevQuantityCancelled){
				if (!warningApprovedPOShown) {
					JOptionPane.showMessageDialog(this, res.getString("msgWOL_has_emblems_linked_PO_Approved_not_update"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					warningApprovedPOShown = true;
				}
			} else if(result == 3){
				if (!warningWaitingApprovalPOShown) {
					JOptionPane.showMessageDialog(this, res.getString("msgWOL_has_emblems_linked_PO_Waiting_For_Approval_not_update"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					warningWaitingApprovalPOShown = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
    /**
     * An open reservations dialog is closed first, so only one shows the current line.
     */
    protected void actionShowReservations(){
        if (dialogWorkOrderReservation != null )
        	dialogWorkOrderReservation.actionClose();
        dialogWorkOrderReservation = new WorkOrderReservationsDialog(this.getParentFrame(), this, (WorkOrderLine) this.getCurrentObject());
        dialogWorkOrderReservation.setVisible(true);
    }

    /**
     * If the dialog cannot be built, the error is handled and the old dialog reference is used
     * instead.
     */
    protected void actionBackOrder() {
    	wo = (WorkOrder)getParentObject();
		if (backOrderWOLDialog != null)
			backOrderWOLDialog.actionDestroy();
		try {
					backOrderWOLDialog = new BackOrderWOLDialog(getAccessLevel());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		backOrderWOLDialog.setVisible(true);
    }

    /**
     * Needs the stockroom module, a product in either widget, a size and a grade; otherwise it
     * returns without changing availableStock.
     */
    protected void calculateAvailableStock() {
        if (!hasStockRoom || (cmbProduct.getSelectedItem() == null && srfProduct.getSelectedProduct() == null) 
                || cmbSizeDefinition.getSelectedItem() == null || cmbQualityGrade.getSelectedItem() == null) {
            return;
        }
        try {
            WorkOrder wo = (WorkOrder) getParentObject();
            long customerID = -1;
            if(wo.getCustomer() != null)
                customerID = wo.getCustomer().getID();
            
            // The related customer is the debtor for related value 2 (when it differs from the
            // customer), the master account for 3, and, for 4, the common customer if the BDE or
            // BUSINESSINTELLIGENCE module is present or the database code matches
            // CustomerCode.AMM. It stays -1 when none applies.
            long relatedCustomerID = -1;
            if(wo.getCustomer() != null && wo.getCustomer().getCustomerRelated() == 2 
                    && wo.getCustomer().getDebtor().getID()!= wo.getCustomer().getID())
                relatedCustomerID = wo.getCustomer().getDebtor().getID();
            if(wo.getCustomer() != null && wo.getCustomer().getCustomerRelated() == 3)
                relatedCustomerID = wo.getCustomer().getMasterAccount().getID();
            
            if(wo.getCustomer() != null && wo.getCustomer().getCustomerRelated() == 4){
                boolean allowCommonCustomer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE")
                		|| ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUSINESSINTELLIGENCE") 
                			|| CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
                if(allowCommonCustomer && wo.getCustomer().getCommonCustomer() != null)
                    relatedCustomerID = wo.getCustomer().getCommonCustomer().getID();
            }
            if(wo.getCustomer() != null && wo.getCustomer().getCustomerRelated() == 3 && wo.getCustomer().getOtherCustomer() != null)
                relatedCustomerID = wo.getCustomer().getMasterAccount().getID();
            
            boolean customerOwned = wo.isCustomerOwned();
            long productID = 0;
            if(workOrderType == 2 || workOrderType == 6 || workOrderType == 7)
                productID = srfProduct.getSelectedProduct().getID();
            else
                productID = ((Product) cmbProduct.getSelectedItem()).getID();
            long sizeID = ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID();
            int priority = ((QualityGrade) cmbQualityGrade.getSelectedItem()).getPriority();
            // Unique coding switches to counting all items instead of only non-unique ones. Any
            // chosen modification that is not stock with standard size sets addModif, since it
            // changes what counts as pickable.
            boolean onlyNonUnique = !cbCodeUniquely.isSelected();
            boolean addModif = false;
            if(getModificationsList() != null){
                Iterator it = getModificationsList().iterator();
                while(it.hasNext()){
                    WorkOrderLineModification mod = (WorkOrderLineModification)it.next();
                    if (!mod.isStockWithStandardSize())
                        addModif = true;
                }
            }
            long preferredStockroom = wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : 0;
            
            long finishingMethodID = -1;
            if(cmbFinishingMethod.getSelectedItem() != null)
            	finishingMethodID = ((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID();
            
            boolean custRelated = false;
            boolean woForWearers = false;
            if(workOrderType == 1)
                woForWearers = true;
            // A customer whose related value is above 0 uses the customer-related pickable query.
            // Other customers, and work orders without a customer, use the general query with
            // priority, modifications, related customer and preferred stockroom.
            if(customerID > 0){ 
                int custRel = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(customerID);
                if(custRel > 0) {
                	custRelated = ProxyAppServer.getInstance().getGarmentMgr().getPLPCCustomerRelated(customerID, productID, sizeID, finishingMethodID);
                	availableStock = ProxyAppServer.getInstance().getStockRoomMgr().getQuantityPickableForCustomerRelatedWOL(line.getID(), (wo.isBillToCustomerRelated()), customerID, productID, sizeID, onlyNonUnique);
                }else{
                    availableStock = ProxyAppServer.getInstance().getStockRoomMgr().getQuantityPickableForWOL(line.getID(), 
                            customerID, customerOwned, productID , sizeID, priority, onlyNonUnique, addModif, relatedCustomerID, custRelated, preferredStockroom, wo.getOrigin(), woForWearers);
                }
            }else{
                availableStock = ProxyAppServer.getInstance().getStockRoomMgr().getQuantityPickableForWOL(line.getID(), 
                        customerID, customerOwned, productID , sizeID, priority, onlyNonUnique, addModif, relatedCustomerID, custRelated, preferredStockroom, wo.getOrigin(), woForWearers);
            }
            displayAvailableStock();
        } catch (NullPointerException ex) {
            txtAvailableOnStockQty.setText("");
            ExceptionHandler.handle(ex);
        } catch( Exception ex ) {
        	ExceptionHandler.handle(ex);
        }
    }
    
    /**
     * Needs the stockroom module and a filled outstanding field. Null stock shows as 0. For
     * deliveries from anything but 1, zero or more shows green and below zero red, for example -2
     * shows red; delivery from 1 just disables the field.
     */
    private void displayAvailableStock(){
        if(!hasStockRoom)
            return;
        if(txtOutstandingQty.getText() == null || "".equals(txtOutstandingQty.getText())) return;

        try {
            txtAvailableOnStockQty.setText((availableStock != null ? availableStock.longValue() : 0) + "");
            WorkOrder wo = (WorkOrder)getParentObject();
            if (wo.getDeliverFrom() != 1L) {
                if (availableStock != null && availableStock.longValue() >= 0) {
                    txtAvailableOnStockQty.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
                } else {
                    txtAvailableOnStockQty.setBackground(ABSStyleProperties.NEW_RED_COLOR);
                }
            } else {
                txtAvailableOnStockQty.setEnabled(false);
            }
        } catch (NullPointerException ex) {
            txtAvailableOnStockQty.setText("");
        }
    }
    
    /**
     * Shows either the wearer and employment rows or the department and distribution point rows.
     * Both substituted quantity and unique coding are made visible either way.
     */
    private void showWearerInfo(boolean b) {
        lblWearer.setVisible(b);
        txtWearer.setVisible(b);
        lblEmployment.setVisible(b);
        txtEmployment.setVisible(b);
        lblDepartment.setVisible(!b);
        txtDepartment.setVisible(!b);
        lblDistributionPoint.setVisible(!b);
        txtDistributionPoint.setVisible(!b);
        if(hasAxapta)
            showDeliveryNote(true);
        txtSubstituteQty.setVisible(true);
        lblSubstituteQty.setVisible(true);
        
        cbCodeUniquely.setVisible(true);
    }
    
    /**
     * Reuses showWearerInfo(true) to hide department and distribution point, then also hides the
     * wearer rows and the substituted quantity. Type 6 locks the requested quantity, while type 7
     * unlocks it in modes 1, 4 and 2, overriding the earlier status rule.
     */
    private void enableStockDelivery(){
    	showWearerInfo(true);
    	lblWearer.setVisible(false);
        txtWearer.setVisible(false);
    	lblEmployment.setVisible(false);
        txtEmployment.setVisible(false);
        cbCodeUniquely.setVisible(true);
        txtSubstituteQty.setVisible(false);
        lblSubstituteQty.setVisible(false);
        if(workOrderType == 6)
        	sfRequestedQty.setEnabled(false);
        else if (workOrderType == 7)
        	sfRequestedQty.setEnabled(getMode() == 1 || getMode()==4 || getMode()==2);
    }
    
    // Replenishment work order
    private void hideCustomerDetailsForReplenishmentWO(){
    	lblCustomer.setVisible(false);
        txtCustomer.setVisible(false);
        rbCustomerType.setVisible(false);
    	lblDepartment.setVisible(false);
        txtDepartment.setVisible(false);
        lblDistributionPoint.setVisible(false);
        txtDistributionPoint.setVisible(false);
    }

    // Replenishment work order
	private void hideOrderingInformationForReplenishmentWO() {
		lblReservedQty.setVisible(false);
		txtReservedQty.setVisible(false);
		btnShowReservations.setVisible(false);
		lblAvailableOnStockQty.setVisible(false);
		txtAvailableOnStockQty.setVisible(false);
		// On replenishment lines the issued quantity is labelled as put away.
		lblIssuedQty.setText(res.getString("lblPutAwayQty"));
	}
    
    // Replenishment work order
    private void showStockroomForReplenishmentWO(WorkOrder wo){
    	lblStockroom.setVisible(true);
        txtStockroom.setVisible(true);
        // Expects the work order to have a processing stockroom; code and name are both shown.
        txtStockroom.setText(wo.getProcessingStockRoom().getCode(), wo.getProcessingStockRoom().getName());
    }
    
    private void hideStockroom(){
    	lblStockroom.setVisible(false);
        txtStockroom.setVisible(false);
        txtStockroom.setText("");
    }
    
    /**
     * The expected date row follows the flag and stays read-only. The SLA row exists only with
     * Axapta, so it is touched only then.
     */
    private void showDeliveryNote(boolean b){

    	lblExpectedDeliveryDate.setVisible(b);
        dfExpectedDeliveryDate.setVisible(b);
        dfExpectedDeliveryDate.setEnabled(false);
    	if( !hasAxapta )
        	return;
        lblSlaDeliveryDate.setVisible(b);
        dfSlaDeliveryDate.setVisible(b);
        if(b)
            dfSlaDeliveryDate.setEnabled(false);
    }
    
    private void refreshSizeAndFinishing(long productId){
    	refreshSizeAndFinishing(productId, false);
    }
    
    /* Refreshes sizes and finishing methods for the product,
     * optionally depending on its type of merchandise
     */
    private void refreshSizeAndFinishing(long productId, boolean allFinishingMethods){
    	cmbSizeDefinition.refreshFinishedSizes(productId, false);
    	if(!allFinishingMethods) {
    		cmbFinishingMethod.refresh(productId);
    		return;
    	}
    	if(product != null && product.getTypeOfMerchandise() == 4){
    		cmbFinishingMethod.refresh();
    	}else{
    		cmbFinishingMethod.refresh(productId);
    	}
    	// merchandise types 3 and 4 use the highest priority quality grade, which cannot be changed
		if (product != null && (product.getTypeOfMerchandise() == 4
				|| product.getTypeOfMerchandise() == 3)) {
			QualityGrade qg = cmbQualityGrade.getQualityGradeForHighPriority(true, false);
			cmbQualityGrade.setSelectedItem(qg);
			cmbQualityGrade.setEnabled(false);
		} else{
			// Otherwise the grade list is reloaded, the chosen grade is reselected when there is
			// one, and the grade stays locked while no reason code is selected.
			QualityGrade selectedGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();
			cmbQualityGrade.refresh();
			if(selectedGrade != null){
				cmbQualityGrade.setSelectedItem(selectedGrade);
			}
			if(cmbReasonCode.getSelectedItem() == null) {
				cmbQualityGrade.setEnabled(false);
			}
		}
    }
    
    /**
     * The products of the customer's product list. Customers that are not customer-related (value
     * other than 1) only see non-garments. A distribution point greater than 0 narrows the list to
     * that point.
     */
    private void refreshProductListPerCustomer() {
        // Reads customer without a null check, so both callers test for a customer first.
        if (customer.getCustomerRelated() != 1) {
            if(distributionPointID > 0)
                cmbProduct.refreshNonGarmentsForWorkOrder(customer.getID(), distributionPointID);
            else
            	cmbProduct.refreshMerchandiseNonGarments(customer.getID(), false, true);
        } else {
        	if(distributionPointID > 0)
        		cmbProduct.refreshGarmentsAndNonGarmentsForWorkOrder(customer.getID(), distributionPointID);
        	else
        		cmbProduct.refreshMerchandiseGarmentsAndNonGarments(customer.getID(), false, true);
        }
    }

    /**
     * Option 1 is the customer's product list and option 2 all products, the values tested by the
     * radio listener, actionProductListPerCustomer and productSelected. It reads res, so it must
     * be created after initialize has loaded the bundle.
     */
    protected class ProductTypeRBBtnGroup extends ABSRBBtnGroupModel {
        ProductTypeRBBtnGroup(){
        	optionValues = new int[2];
        	optionText = new String[2];
        	optionValues[0] = 1;
        	optionText[0] = JWorkOrderLine.this.res.getString("rbProduct_List_Per_Customer");
        	optionValues[1] = 2;
        	optionText[1] = JWorkOrderLine.this.res.getString("rbAll_Products");
        }
    }
    
    /**
     * Option 1 is labelled external and 2 internal. mapObjectToScreen selects option 1 for
     * customer type 0.
     */
    protected class CustomerTypeRBBtnGroup extends ABSRBBtnGroupModel {
        CustomerTypeRBBtnGroup(){
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = 1;
            optionText[0] = JWorkOrderLine.this.res.getString("rbExternalCustomer");
            optionValues[1] = 2;
            optionText[1] = JWorkOrderLine.this.res.getString("rbInternalCustomer");
        }
    }
    
    /**
     * Builds the ordering tab's widgets; jbInitOrderingInformationTab lays them out later. The
     * grade box lists only new and used grades. Both quantity spinners accept 0 to 99999 and get
     * their own QuantityChangeListener.
     */
    private void initializeTabOrderingInformation() {        
	    // Tab for ordering information
    	panel2 = new JPanel();
    	panelOrderingInformation = new ABSGridBagPanel();
	    
        titleOrderingInformation = new JABSFaddingLabel();
        titleOrderingInformation.setText(res.getString("titleOrderingInformation"));

        lblQualityGrade = new JLabel();
        lblQualityGrade.setText(res.getString("lblQualityGrade"));
        cmbQualityGrade = QualityGradeComboBox.createComboBox();
        cmbQualityGrade.refreshOnlyForNewAndUsed();
        cmbQualityGrade.setNotNull(true);
        lblQualityGrade.setLabelFor(cmbQualityGrade);
        cmbQualityGrade.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if (getMode() == 1) {
                    calculateAvailableStock();
                }
                checkOOS();
            }            
        });

        lblRequestedQty = new JLabel();
        lblRequestedQty.setText(res.getString("lblRequestedQty"));
        sfRequestedQty = new JABSSpinField();
        sfRequestedQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        sfRequestedQty.setMinMaxValues(0, 99999);
        lblRequestedQty.setLabelFor(sfRequestedQty);
        sfRequestedQty.addChangeListener(new QuantityChangeListener());
        
        lblReservedQty = new JLabel();
        lblReservedQty.setText(res.getString("lblReservedQty"));
        txtReservedQty = new JABSRedisplayField();
        txtReservedQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtReservedQty.setHorizontalAlignment(SwingConstants.RIGHT);

		btnShowReservations = new JABSButton();
		btnShowReservations.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		btnShowReservations.setText(res.getString("btnShowReservations_Text"));
		btnShowReservations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionShowReservations();
			}
		});

        lblBackOrderQty=new JABSLabel();
        lblBackOrderQty.setText(res.getString("lblBackOrderQty"));	
        
		txtBackOrderQty = new JABSRedisplayField();
		txtBackOrderQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtBackOrderQty.setHorizontalAlignment(SwingConstants.RIGHT);
		
        btnBackOrderExecution = new JABSButton();
    	btnBackOrderExecution.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    	btnBackOrderExecution.setText(res.getString("btnBackOrderExecution"));
    	btnBackOrderExecution.addActionListener(
    			new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					actionBackOrder();
    				}
    			}				
    	);

        lblIssuedQty = new JLabel();
        lblIssuedQty.setText(res.getString("lblIssuedQty"));
        txtIssuedQty = new JABSRedisplayField();
        txtIssuedQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtIssuedQty.setHorizontalAlignment(SwingConstants.RIGHT);
        
        lblCancelledQty = new JLabel();
        lblCancelledQty.setText(res.getString("lblCancelledQty"));
        txtCancelledQty = new JABSSpinField();
        txtCancelledQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtCancelledQty.setMinMaxValues(0, 99999);
        txtCancelledQty.addChangeListener(new QuantityChangeListener());
        lblCancelledQty.setLabelFor(txtCancelledQty);
        
        lblOutstandingQty = new JLabel();
        lblOutstandingQty.setText(res.getString("lblOutstandingQty"));
        txtOutstandingQty = new JABSRedisplayField();
        txtOutstandingQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtOutstandingQty.setHorizontalAlignment(SwingConstants.RIGHT);

        lblAvailableOnStockQty = new JLabel();
        lblAvailableOnStockQty.setText(res.getString("lblAvailableOnStock"));
        txtAvailableOnStockQty = new JABSRedisplayField();
        txtAvailableOnStockQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtAvailableOnStockQty.setHorizontalAlignment(SwingConstants.RIGHT);
        
        lblSubstituteQty = new JLabel();
        lblSubstituteQty.setText(res.getString("lblSubstituted"));
        txtSubstituteQty = new JABSRedisplayField();
        txtSubstituteQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        txtSubstituteQty.setHorizontalAlignment(SwingConstants.RIGHT);
        
        titleWorkOrderLineInstruction = new JABSFaddingLabel();
        titleWorkOrderLineInstruction.setText(res.getString("titleWorkOrderLineInstruction"));
        
        lblInstructions = new JLabel();
        lblInstructions.setText(res.getString("lblInstructions_Text"));
        // Confirming the instruction editor marks the form as changed, so the edit is offered for
        // saving.
        efInstructions = new JABSRemarkExternalField(JWorkOrderLine.this, 300, "lblInstructions"){
        	public void actionOk() {
        		super.actionOk();
        		JWorkOrderLine.this.setSomethingChanged( true );
        	}
        };
        efInstructions.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        efInstructions.setFocusTraversalKeysEnabled(false);
        efInstructions.addKeyListener(new KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent e) {
				changeFocus(e);
			}
		});
        lblInstructions.setLabelFor(efInstructions);
        
        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1){ 
            lblDefaultSupplier = new JLabel();
            lblDefaultSupplier.setText(res.getString("lblDefaultSupplier_Text"));
            srfDefaultSupplier = new JABSSupplierExternalField (JWorkOrderLine.this) { 
                public void somethingChanged() {
                    super.somethingChanged();
                    JWorkOrderLine.this.setSomethingChanged( true );
                }
            };
            srfDefaultSupplier.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            srfDefaultSupplier.setFocusTraversalKeysEnabled(false);
            srfDefaultSupplier.setRequestedSupplierType(0);
            srfDefaultSupplier.addKeyListener(new KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    changeFocus(e);
                }
            });
            // Entering the supplier editor clears it. Leaving it fills the supplier for the
            // current product and size and marks the form changed.
            srfDefaultSupplier.getEditor().addFocusListener(
                    new FocusListener(){
						public void focusGained(FocusEvent e) {
							srfDefaultSupplier.clearField();
                            srfDefaultSupplier.setSupplier(null);
						}
						public void focusLost(FocusEvent e) {
							srfDefaultSupplier.populate(product, (SizeDefinition)cmbSizeDefinition.getSelectedItem());
                            JWorkOrderLine.this.setSomethingChanged( true );
						}
                        
                    }
            );
            lblDefaultSupplier.setLabelFor(srfDefaultSupplier);
        }
        // The sales representative modules are probed here because jbInitOrderingInformationTab
        // decides from zipSalesEmployee whether to lay out that section. A failure leaves both
        // false.
        try{
        	zipSalesEmployee = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE");
        	hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
        }catch(Exception e){
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        
        titleSalesRepresentatives = new JABSFaddingLabel();
        titleSalesRepresentatives.setText(res.getString("titleSalesRepresentatives"));
        
        lblSalesEmpl1 = new JLabel();
        lblSalesEmpl1.setText(res.getString("lblSalesEmpl1"));
        srfSalesEmployee1 = new JABSEmployeeSearchField("WorkOrder");
        srfSalesEmployee1.setFilterForActive(true);
        srfSalesEmployee1.setFilterForActivePlantAndDialogSpecificPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
        srfSalesEmployee1.getAccessibleContext().setAccessibleName(lblSalesEmpl1.getText());
        srfSalesEmployee1.setChangeBackgroundColorOnInactive(true);
        
        lblSalesEmpl2 = new JLabel();
        // Both representative labels use the same resource key.
        lblSalesEmpl2.setText(res.getString("lblSalesEmpl1"));
        srfSalesEmployee2 = new JABSEmployeeSearchField("WorkOrder");
        srfSalesEmployee2.setFilterForActive(true);
        srfSalesEmployee2.setFilterForActivePlantAndDialogSpecificPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
        srfSalesEmployee2.getAccessibleContext().setAccessibleName(lblSalesEmpl2.getText());
        srfSalesEmployee2.setChangeBackgroundColorOnInactive(true);
    }

    /**
     * Also probes the stockroom module, which the stock methods and the ordering tab's layout
     * depend on. A failed probe is handled and leaves it false.
     */
    private void initializeTabEmblems() {
        emblemsTable = new WorkOrderLineEmblemTable(JWorkOrderLine.this);
        emblemsTable.setPreferredSize(new Dimension(400, 200));
        
        try {
            hasStockRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
    
    /**
     * Hosts the back-order screen for the parent work order. Record navigation is hidden, closing
     * only hides the dialog, and saving validates the screen before storing it.
     */
    private class BackOrderWOLDialog extends JDataEntryDialog {
        private static final long serialVersionUID = 1L;

        public BackOrderWOLDialog(int accessLevel) throws Exception {
            super(accessLevel, null, false, false);
            setTitleForm( JWorkOrderLine.this.res.getString("titleBackOrderWOL") );
            setSize( 800, 750 );
            titleLabel.setText(JWorkOrderLine.this.res.getString("titleBackOrderWOL"));

            btnFirst.setVisible(false);
            btnNext.setVisible(false);
            btnPrevious.setVisible(false);
            btnLast.setVisible(false);
            absPresentationObject.setSomethingChanged(false);
        }
        
        public JABSButton getBtnSave() {
            return btnSave;
        }

        protected JABSPresentationObject createPresentationObject() {
            return new JBackOrderWOL(JWorkOrderLine.this.getParentFrame(), JWorkOrderLine.this, JWorkOrderLine.this.wo);
        }
        
        public synchronized boolean actionClose() {
            setVisible(false);
            return false;
        }
        
        public boolean actionSave() {
            if( saveCurrentRecord() ) {
                setVisible(false);
                return true;
            }            
        	return false;
        }
        
        /**
         * A failed validation keeps the dialog open. A storing error shows a dialog and also
         * returns false.
         */
        public boolean saveCurrentRecord() {
            try {
                JBackOrderWOL backOrderScreen = (JBackOrderWOL) getPresentationObject();
                boolean result =  backOrderScreen.validateObject();
                if (!result) {
                    return false;
                }
                absPresentationObject.store();
               
                return true;
            } catch (Exception ex) {
            	ExceptionHandler.handleWithDialog(ex, JWorkOrderLine.this.res.getString("msgCannot_save_changes_1"));                
                return false;
            }
        }
    }//inner class BackOrderWOLDialog

    /**
     * The title takes row 1, and both columns start at row 2. The left column ends at 6; the right
     * ends at 5, or at 6 with the stock row. The instructions therefore start at row 6.
     */
    private void jbInitOrderingInformationTab() {
        int line = 1;
        int lineLeft = line + 1;
        int lineRight = line + 1;
        
        //PANEL LEFT
        panelOrderingInformation.addFilledComponent(titleOrderingInformation, line++, 1, 5, 1, 2);

        panelOrderingInformation.addComponent(lblQualityGrade, lineLeft, 1);
        panelOrderingInformation.addComponent(cmbQualityGrade, lineLeft++, 2, 1, 1);

        panelOrderingInformation.addComponent(lblRequestedQty, lineLeft, 1);
        panelOrderingInformation.addComponent(sfRequestedQty, lineLeft++, 2, 1, 1);
       
        panelOrderingInformation.addComponent(lblReservedQty, lineLeft, 1);
        panelOrderingInformation.addComponent(txtReservedQty, lineLeft, 2, 1, 1);
        panelOrderingInformation.addComponent(btnShowReservations, lineLeft++, 3, 1, 1);

        panelOrderingInformation.addComponent(lblBackOrderQty, lineLeft, 1);
        panelOrderingInformation.addComponent(txtBackOrderQty, lineLeft, 2, 1, 1);
        panelOrderingInformation.addComponent(btnBackOrderExecution, lineLeft++, 3, 1, 1);
        
        panelOrderingInformation.addComponent(lblIssuedQty, lineRight, 4);
        panelOrderingInformation.addComponent(txtIssuedQty, lineRight++, 5, 1, 1);

        panelOrderingInformation.addComponent(lblCancelledQty, lineRight, 4);
        panelOrderingInformation.addComponent(txtCancelledQty, lineRight++, 5, 1, 1);

        panelOrderingInformation.addComponent(lblOutstandingQty, lineRight, 4);
        panelOrderingInformation.addComponent(txtOutstandingQty, lineRight++, 5, 1, 1);

        if(hasStockRoom){
            panelOrderingInformation.addComponent(lblAvailableOnStockQty, lineRight, 4);
            panelOrderingInformation.addComponent(txtAvailableOnStockQty, lineRight++, 5, 1, 1);
        }
                
        if(lineLeft >= lineRight)
            line = lineLeft;
        else
            line = lineRight;
        
        panelOrderingInformation.addFilledComponent(titleWorkOrderLineInstruction, line++, 1, 5, 1, 2);
        panelOrderingInformation.addComponent(lblInstructions, line, 1);
        panelOrderingInformation.addFilledComponent(efInstructions, line++, 2, 4, 1, 2);

        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1){
	        panelOrderingInformation.addComponent(lblDefaultSupplier, line, 1);
	        panelOrderingInformation.addFilledComponent(srfDefaultSupplier, line++, 2, 4, 1, 2);
        }
        
        if(zipSalesEmployee){
	        panelOrderingInformation.addFilledComponent(titleSalesRepresentatives, line++, 1, 5, 1, 2);
	        panelOrderingInformation.addComponent(lblSalesEmpl1, line, 1);
	        panelOrderingInformation.addFilledComponent(srfSalesEmployee1, line++, 2, 4, 1, 2);
	        panelOrderingInformation.addComponent(lblSalesEmpl2, line, 1);
	        panelOrderingInformation.addFilledComponent(srfSalesEmployee2, line++, 2, 4, 1, 2);
        }
        
        panel2.setLayout(new BorderLayout());
        panel2.add(panelOrderingInformation, BorderLayout.NORTH);
        workPanel.addTab(res.getString("titleOrderingInformation"), panel2); 
    }

    private void jbInitEmblemsTab() {
        workPanel.addTab(res.getString("titleEmblems"), emblemsTable); 
    }

    /**
     * Returns the restriction of the first stockroom action whose ID matches, or null when none
     * matches or the lookup fails.
     */
    public OOSRestriction getStockRoomOOSRestriction(long stockroomID, long oosActionID){
    	try {
    		ArrayList<StockroomOOSActions> list = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockroomOOSActions(stockroomID);
    		for(StockroomOOSActions sooa : list)
    			if(sooa.getOOSAction().getID() == oosActionID)
    				return sooa.getOOSRestriction();
    	}catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
    	return null;
    }
    
    /**
     * Rechecks out-of-service only with the PSPOOS module, a product, size and grade, a stockroom
     * ID of at least 1 and type 2 or 3. Restriction 2 colours red and blocks saving, 1 restores
     * normal colours, and 5 marks the quantity yellow. Other restriction IDs leave the colours as
     * they are.
     */
    private void checkOOS() {
		if (workOrderType == 2 || workOrderType == 6 
				|| workOrderType == 7) 
			product = (Product) srfProduct.getPersistentObject();
		else
			product = (Product) cmbProduct.getSelectedItem();
    	if(hasPSPOOS && product != null && cmbSizeDefinition.getSelectedItem() != null && cmbQualityGrade.getSelectedItem() != null
    			&& stockRoomID >= 1 && (workOrderType == 2 || workOrderType == 3)) {
    		boolean isOOS = false;
    		try {
    			isOOS = ProxyAppServer.getInstance().getStockRoomMgr().checkOutOfService(stockRoomID, product.getID(), ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID(), ((QualityGrade)cmbQualityGrade.getSelectedItem()).getID(), null, -1);
    			isOutOfService = isOOS;
    		}catch(Exception ex) {
    			ExceptionHandler.handle(ex);
    			isOOS = false;
    		}
    		if(isOOS) {
    			if(oosRestriction == null)
    				oosRestriction = getStockRoomOOSRestriction(stockRoomID, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
    			int restriction = oosRestriction != null ? (int)oosRestriction.getID() : -1;
                if(restriction == 2) {
                    colorFieldsForOOSInRedAndDenySaving();
                    return;
                }
                else if(restriction == 1) {
                	colorFieldsForNotOOSAndAllowSaving();
                	return;
                }else if(restriction == 5) {
                	colorFieldsForMaxAvailableAndRestrictSave();
                	return;
                }
    		}else {
    			colorFieldsForNotOOSAndAllowSaving();
    		}
    	}else
    		return;
    }
    
    /**
     * Marks product, size and grade red with an out-of-service tooltip and disables the parent
     * dialog's save button. The parent must be a WorkOrderLinesTable.WorkOrderLinesDialog, or the
     * cast fails.
     */
    private void colorFieldsForOOSInRedAndDenySaving() {
        if(oosRestriction == null)
        	oosRestriction = getStockRoomOOSRestriction(stockRoomID, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
		cmbProduct.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
		
		srfProduct.setEditorBackgroundColor(ABSStyleProperties.NEW_RED_COLOR);
		
		cmbSizeDefinition.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		cmbSizeDefinition.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
		
		cmbQualityGrade.setBgColor(ABSStyleProperties.NEW_RED_COLOR);
		cmbQualityGrade.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		cmbQualityGrade.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
		cmbProduct.setToolTipText(res.getString("toolTipOutOfService"));
		srfProduct.setToolTipText(res.getString("toolTipOutOfService"));
		cmbSizeDefinition.setToolTipText(res.getString("toolTipOutOfService"));
		cmbQualityGrade.setToolTipText(res.getString("toolTipOutOfService"));
		
		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setAllowsEnabled(false);
		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setEnabled(false);
    }
    
    /**
     * Undoes the red marking and re-enables saving, but only with PSPOOS.
     */
    private void colorFieldsForNotOOSAndAllowSaving() {
    	if(!hasPSPOOS)
    		return;
    	JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)sfRequestedQty.getEditor() ;
    	editor.getTextField().setBackground(Color.WHITE);
    	editor.getTextField().setForeground(Color.BLACK);
    	
		srfProduct.setEditorBackgroundColor(UIManager.getColor("ComboBox.disabledBackground"));
		cmbProduct.comboBoxEditor.txtEditor.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
		cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor("TextField.foreground"));
		
		cmbSizeDefinition.comboBoxEditor.txtEditor.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
		cmbSizeDefinition.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor("TextField.foreground"));
		
		cmbQualityGrade.setBgColor(UIManager.getColor("ComboBox.disabledBackground"));
		cmbQualityGrade.comboBoxEditor.txtEditor.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
		cmbQualityGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor("TextField.foreground"));
		cmbProduct.setToolTipText(null);
		srfProduct.setToolTipText(null);
		cmbSizeDefinition.setToolTipText(null);
		cmbQualityGrade.setToolTipText(null);
		
		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setAllowsEnabled(true);
		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setEnabled(true);
    }
    
	/**
	 * Highlights the requested quantity in yellow and still allows saving; validateObject then
	 * refuses quantities above the available stock.
	 */
	private void colorFieldsForMaxAvailableAndRestrictSave() {
		if (!hasPSPOOS)
			return;
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) sfRequestedQty.getEditor();
		editor.getTextField().setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		editor.getTextField().setForeground(Color.WHITE);

		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setAllowsEnabled(true);
		((WorkOrderLinesTable.WorkOrderLinesDialog) getParentDataEntryForm()).getBtnSave().setEnabled(true);
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	/**
	 * Must be set to a stockroom ID of 1 or more before checkOOS will check anything.
	 */
	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	/**
	 * An open back-order dialog is destroyed before the usual child-dialog check runs.
	 */
	public boolean canCloseChildDialogs() {
		if (backOrderWOLDialog != null) {
			backOrderWOLDialog.actionDestroy();
		}
		return super.canCloseChildDialogs();
	}
}
