package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Supplier;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.SupplierComboBox;
import obvatia.models.garment.LegalEntityComboBox;
import obvatia.models.product.AreaComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Widget references are kept as fields because they are used in separate steps: initialize creates
 * them, jbInit and its helpers place them, mapObjectToScreen fills them and mapScreenToObject
 * reads them back. Several helper tables and button groups are built with this form as an
 * argument.
 */
public class JStockRoom extends JABSPresentationObject
{
    /**
     * Resource bundle StockRoom_Res, assigned at the start of initialize. Every label text and
     * message lookup goes through it, so nothing that calls res.getString can run correctly before
     * initialize has run.
     */
    private transient ABSResourceBundle res;

    JLabel lblCode;
    JABSStringTextField txtCode;
    JLabel lblDescription;
    JABSStringTextField txtDescription;
    JLabel lblBusinessUnit;
    BusinessUnitComboBox cmbBusinessUnit;
    JLabel lblEmployee;
    JABSEmployeeSearchField srfEmployee;
    JLabel lblRemark;
    JABSStringTextField txtRemark;
    JABSCheckBox cbVolumeCheck;

    //tab Services
    JABSFaddingLabel titleServices;
    /**
     * Two-button group for serving other business units. mapObjectToScreen selects value 2 when
     * the stock room serves other business units and value 1 otherwise, and mapScreenToObject
     * stores true only for value 2.
     */
    ABSRBBtnGroup rbServiceToOther;
    JABSButton btnNonBusinessDays;
    JABSFaddingLabel titleWorkOrderApproval;
    JLabel lblPaswordWOAppoval;
    JABSStringTextField txtPaswordWOApproval;

    JABSFaddingLabel titleBackOrderAllocation;
    JABSCheckBox cbIncludeBackOrderAllocationsInAvailabilityCalc;
    
    /**
     * Created in initialize only when the washroom module was licensed for the session plant,
     * otherwise it stays null. jbInit, mapObjectToScreen and mapScreenToObject each test it for
     * null before using it.
     */
    JABSCheckBox cbUseGradeCategoryDefect;
    LocationTypesStockroomTable locationTypesTable;    
    
    /**
     * defaultDefect is true when the USEGRADECATEGORYDEFECT setting is used as a default and
     * decides whether the defect check box is editable. useG is that setting's value, which modes
     * 1 and 4 preselect instead of the stored flag.
     */
    boolean defaultDefect = false;
    boolean useG = false;
    
    JABSFaddingLabel lblServiceForType;
    JABSCheckBox cbServiceGarments;
    JABSCheckBox cbServiceNonGarments;
    JABSCheckBox cbServiceEmblems;
    JABSCheckBox cbServiceDisposible;
    /**
     * The serving business unit table and the logistical scheme table are both populated from the
     * stock room, and store merges their rows through getStockRoomServicingBUsFromTabs.
     */
    StockRoomBUTable buTable;
    StockRoomLogisticalSchemeTable logisticalSchemeTable;

    /**
     * The define-locations button is enabled only in mode 2, both by setMode and by
     * mapObjectToScreen.
     */
    JABSButton btnDefineLocations;    
    // dialog opened from this form, checked in canCloseChildDialogs
    StockRoomLocationsDialog dialog;
    
    // tabs for address information
    JABSFaddingLabel titleAddress;
    GenericAddressPanel deliveryAddress;
       
    // tab for purchasing 
    JPanel purchasingPanel;
    JPanel pickingPanel;
    
    JABSFaddingLabel titlePOApproval;
    JLabel lblPasswordForPOApproval;
    JABSStringTextField txtPasswordForPOApproval;
    
    JABSFaddingLabel titlePurchasingRoles;
    JABSCheckBox cbInternalSupplier;
    JLabel lblSupplier;
    JABSRedisplayField txtSupplier;
    JABSCheckBox cbInternalCustomer;
    JLabel lblCustomer;
    JABSRedisplayField txtCustomer;    
    JABSCheckBox cbBillToCompany;
    LegalEntityComboBox cmbLegalEntity;
    JABSFaddingLabel titlePurchaseRequisitions;
    JABSCheckBox cbAllowLinkPreqToReplenishmentPO;
    JABSCheckBox cbAllowPreqAlternativeSupplier;
    
    // tab for suppliers
    StockRoomSupplierTable suppliersTable;
    
    // tab for stock labels
    StockLabelsTable stockLabelsTableNew;
    StockLabelsTable stockLabelsTableUsed;
    
    POSplittingCriteriaTable poSplittingCriteriaGarmentsTable;
    POSplittingCriteriaTable poSplittingCriteriaEmblemsTable;
    
    /**
     * Out-of-service actions table. create and store save it with the stock room ID, and jbInit
     * adds its tab only when the PSPOOS module is licensed.
     */
    StockroomOOSActionsTable OOSTable; 
       
    //tab for picking
    JABSFaddingLabel titlePickingParam;
    JABSCheckBox cbRegisterPickingStock;
    JABSCheckBox cbWorkOrderPersGarm;
    JABSCheckBox cbWorkOrderGeneralPool;
    JABSCheckBox cbWorkOrderCustRelatedPool;
    JABSCheckBox cbWorkOrderSalesNotes;
    JABSCheckBox cbStockDelivery;
    JABSCheckBox cbMounting;
    /**
     * registerPickingFromStock holds the REGISTERPICKINGFROMSTOCK value that modes 1 and 4
     * preselect. defaultRegisterPickingFromStock decides whether the check box is editable. Both
     * are read once, in the constructor.
     */
    boolean registerPickingFromStock;
    boolean defaultRegisterPickingFromStock;
    
    /**
     * Stock room IDs sent to allPickListOrdersProcessed by checkRegisterPicking. mapObjectToScreen
     * appends the shown ID each time it is positive, so showing the same record twice adds it
     * twice.
     */
    ArrayList stockRoomList = new ArrayList();
    /**
     * Picking options as loaded, captured only in mode 2. validateObject compares each one with
     * its check box to detect that an option was switched off during this edit.
     */
    boolean oldRegisterPickingForWorkorder;
    boolean oldRegisterPickingForGeneralPool;
    boolean oldRegisterPickingForCustomerPool;
    boolean oldRegisterPickingForSalesNote;
    boolean oldRegisterPickingForStockDeliver;
    boolean oldRegisterPickingForMounting;    
    
    
    /**
     * Module flags refreshed by refreshStoreNonUniquePerLocationSetting for the managing unit's
     * plant. They decide which picking options enableCheckBoxes unlocks and which picking fields
     * are visible.
     */
    boolean hasWashRoomLicense = false;
    boolean hasAdvancedPickingModule = false;
    boolean hasTransferStockModule = false;
    private JLabel lblCmbSeparatePickListPerArea;
    private ComboBoxSeparatePickListPerArea cmbSeparatePickListPerArea;
    /**
     * Per-area pick list choice, taken from the loaded record or, in modes 1 and 4, from the combo
     * after the plant default was applied.
     */
    boolean oldSeparatePickListPerArea;
    /**
     * True when the plant setting USESTOCKROOMLOCATIONAREA is non-zero. Area combos are then shown
     * next to the row-location combos, and the transit label uses the area-and-row text.
     */
    boolean useStockroomLocationArea = false;
    /**
     * Business unit whose plant decides the module licenses. load sets it to the stock room's
     * managing unit when one is stored, and otherwise to the session's current unit.
     */
    BusinessUnit currentManagedBU;
    
    private JLabel lblGroupMinBatch;
    private JABSSpinField spGroupMinBatch;
    private JLabel lblGroupMaxBatch;
    private JABSSpinField spGroupMaxBatch;
    JABSCheckBox cbPrintPickListFromPDA;
    boolean oldPrintPickListFromPDA;
    boolean hasPickingAssistant = false;
    
    /**
     * Main tab pane. The special tab is found in it by title, so mapObjectToScreen can add or
     * remove that tab.
     */
    JTabbedPane tabPanel;
    
    // tab for special functions
    ABSGridBagPanel panelSpecial;    
    // tab for PO splitting
    ABSGridBagPanel panelPOSplit;
    
    /**
     * Panel of the special tab, built by jbInitTabSpecial. It is kept in a field so
     * mapObjectToScreen can add it back once the ATP or WMS module is found.
     */
    private JPanel tabSpecial;
    private JLabel lblPODeliveryTerm;
    private JABSNumberTextField txtDays;
    private JLabel lblDays;
    private JABSCheckBox cbMoveItemsToTransitLocation;
    private JLabel lblTransitArea;
    private AreaComboBox cmbAreaCode;
    /**
     * Row-location combo for the transit location. mapObjectToScreen refreshes it per stock room
     * and area, and refreshTransitComboBoxes enables or clears it.
     */
    private RowLocationComboBox cmbTransitLocation;
    

    private JABSCheckBox cbUseSplittingCriteriaGarment;
    private JABSCheckBox cbUseSplittingCriteriaEmblem;
    
    private JLabel lblReceiveShipmentLocation;
    private AreaComboBox cmbReceiveAreaCode;
    private RowLocationComboBox cmbReceiveLocation;
    
    private JABSCheckBox cbDetermineATP;
    
    private JABSFaddingLabel titleInterfaceWarehouseManagementSystem;
    private JABSCheckBox cbInterfaceWMSActive;
    
	private JLabel lblWmsOverflowLocation;
	private JLabel lblWmsOverflowLocationArea;
	private JLabel lblWmsOverflowRowLocation;
	private JABSRedisplayField txtWmsOverflowLocationArea;
	private JABSRedisplayField txtWmsOverflowRowLocation;
    
	/**
	 * Back-order rule tab: the per-grade-category check box sits above three sub-tabs in the order
	 * all categories, new, used. The tab indices 0, 1 and 2 used when enabling sub-tabs depend on
	 * this order.
	 */
	private JPanel panelSuppyChainRuleForBackOrder;
	private JTabbedPane tabbedPanelSuppliers;
	private JTabbedPane tabbedPanelSupplyChainRuleForBackOrders;
	private JABSFaddingLabel titleSupplyChainRulesForBackOrders;
	private JABSCheckBox cbSupplyChainRulePerGradeCategory;
	
	/**
	 * Widget set 1 edits the rule for all grade categories, grade category 0.
	 */
	private JPanel panelAllGradeCategories;
	private JLabel lblPurchasingStockroom1;
	private ABSRBBtnGroup rbPurchasingStockroom1; 
    private SupplierComboBox cmbInternalPreferredSupplier1;
    private JABSCheckBox cbFixedInternalPreferredSupplier1;
    private JLabel lblExternalSupplier1;
    private SupplierComboBox cmbExternalPreferredSupplier1;
    private JABSCheckBox cbFixedExternalPreferredSupplier1; 
    private InternalSupplyChainTable internalSuppChainTableAll;
	
	/**
	 * Widget set 2 edits the rule for grade category 1, shown on the new-category sub-tab.
	 */
	private JPanel panelCategoryNew;
	private JLabel lblPurchasingStockroom2;
	private ABSRBBtnGroup rbPurchasingStockroom2; 
    private SupplierComboBox cmbInternalPreferredSupplier2;
    private JABSCheckBox cbFixedInternalPreferredSupplier2;
    private JLabel lblExternalSupplier2;
    private SupplierComboBox cmbExternalPreferredSupplier2;
    private JABSCheckBox cbFixedExternalPreferredSupplier2; 
    private InternalSupplyChainTable internalSuppChainTableNew;
	
	/**
	 * Widget set 3 edits the rule for grade category 2, shown on the used-category sub-tab.
	 */
	private JPanel panelCategoryUsed;
	private JLabel lblPurchasingStockroom3;
	private ABSRBBtnGroup rbPurchasingStockroom3; 
    private SupplierComboBox cmbInternalPreferredSupplier3;
    private JABSCheckBox cbFixedInternalPreferredSupplier3;
    private JLabel lblExternalSupplier3;
    private SupplierComboBox cmbExternalPreferredSupplier3;
    private JABSCheckBox cbFixedExternalPreferredSupplier3; 
    private InternalSupplyChainTable internalSuppChainTableUsed;
    
    private JABSFaddingLabel titlePreDefinedCheckIn;
    
    private JLabel lblCheckInLocation;
    private JLabel lblCheckInLocationCustomer;
    private JLabel lblCheckInLocationSpecific;
    
    /**
     * The standard check-in location is shown in display fields. The customer and specific
     * check-in areas are picked from combos, while their row-location fields show a fixed text set
     * at initialization.
     */
    private JABSRedisplayField txtCheckInLocationArea;
    private AreaComboBox cmbCheckInLocationCustomerArea;
    private AreaComboBox cmbCheckInLocationSpecificArea;
    private JLabel lblCheckInLocationArea;
    private JLabel lblCheckInLocationCustomerArea;
    private JLabel lblCheckInLocationSpecificArea;
    
    private JABSRedisplayField txtCheckInRowLocation;
    private JABSRedisplayField txtCheckInCustomerRowLocation;
    private JABSRedisplayField txtCheckInSpecificRowLocation;
    private JLabel lblCheckInRowLocation;
    private JLabel lblCheckInCustomerRowLocation;
    private JLabel lblCheckInSpecificRowLocation;
    
    private JABSFaddingLabel titlePreDefinedPrewash;
    
    private JLabel lblPrewashForLaundry;
    private JLabel lblPrewashForCustomerRelated;
    private JLabel lblPrewashForCustomerOwned;
    
    private JLabel lblPrewashForLaundryArea;
    private JABSRedisplayField txtPrewashForLaundryArea;
    private JLabel lblPrewashForLaundryRowLocation;
    private JABSRedisplayField txtPrewashForLaundryRowLocation;
    private JLabel lblPrewashCustRelatedArea;
    private JABSRedisplayField txtPrewashCustRelatedArea;
    private JLabel lblPrewashCustRelatedRowLocation;
    private JABSRedisplayField txtPrewashCustRelatedRowLocation;
    private JLabel lblPrewashCustOwnedArea;
    private JABSRedisplayField txtPrewashCustOwnedArea;
    private JLabel lblPrewashCustOwnedRowLocation;
    private JABSRedisplayField txtPrewashCustOwnedRowLocation;
    
    /**
     * Sub-tabs of the locations tab, created in stockLocationsPanel.
     * mapObjectToScreenCheckInLocations adds or removes the check-in sub-tab and sets the strip's
     * visibility.
     */
    private JTabbedPane tabsLocations;
    
    // truck stock locations are only shown with the washroom module
    private TruckStockLocationsTable truckStockLocationsTable;
    
    /**
     * Rules loaded with the stock room by mapObjectToScreenSupplyChainRule.
     * mapScreenToObjectSupplyChainRule reads their grade categories and IDs to choose insert,
     * update, delete or ignore.
     */
    ArrayList<SupplyChainRules> supplyChainRules = new ArrayList<SupplyChainRules>();
   
    /**
     * Module flags. The extended customer service, shipment list and PO split flags are set by
     * refreshStoreNonUniquePerLocationSetting from the session plant. ADVANCEDPURCHASING is set by
     * jbInit and jbInitTabSuppliers, and ATP and WMS are set by mapObjectToScreen from the
     * managing unit's plant.
     */
    boolean hasEXTENDEDCUSTOMERSERVICE;
    boolean hasSHIPMENTLIST;
    boolean hasPOSPLIT;
    boolean existsLocationTypeTransit;
    boolean hasADVANCEDPURCHASING;
    boolean hasDETERMINEATP;
    boolean hasWMSINTERFACE;
    
    /**
     * ID of the stock room last shown, or -1 before mapObjectToScreen has run.
     * checkLocationTransit skips its server query while the value is -1.
     */
    long stockRoomID = -1;
    
    /**
     * Locations and blocked flag returned by loadStockRoomForScreen. They are filled only on the
     * advanced purchasing path of load, and getLocation searches the list.
     */
    ArrayList<StockRoomLocation> stockRoomLocations;
    boolean hasLocationBlocked;

    /**
     * Starts with an empty StockRoom as the current object and reads the grade-category-defect and
     * register-picking settings once. Showing another record does not read these settings again.
     */
    public JStockRoom()
    {
        setCurrentObject(new StockRoom());
        try
        {
            defaultDefect = ProxyAppServer.getInstance().isSettingUsedAsDefault("USEGRADECATEGORYDEFECT");
            useG = ProxyAppServer.getInstance().getBooleanSettingValue("USEGRADECATEGORYDEFECT");
            defaultRegisterPickingFromStock = ProxyAppServer.getInstance().isSettingUsedAsDefault("REGISTERPICKINGFROMSTOCK");
            registerPickingFromStock = ProxyAppServer.getInstance().getBooleanSettingValue("REGISTERPICKINGFROMSTOCK");
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
        }
    }

    /**
     * The stock room is created first because the stock labels, out-of-service and supply-chain
     * tables save rows that refer to it. The new ID is set on the object so the label tables see
     * it.
     */
    @Override
    public void create() throws Exception
    {
        PersistentObject po = getCurrentObject();     
        long newSRId = ProxyAppServer.getInstance().getStockRoomMgr().genericCreate (po);
        po.setID(newSRId);
        // The boolean is true for the new-grade label table and false for the used-grade one, the
        // same pairing as in the populate calls of mapObjectToScreen.
        stockLabelsTableNew.saveStockLabels((StockRoom) po,true);
        stockLabelsTableUsed.saveStockLabels((StockRoom) po,false);
        OOSTable.actionSave(newSRId);
        
        // The supply-chain tables are filled only when advanced purchasing is licensed, so they
        // are saved only then. Each receives the new ID with the same trailing arguments as in
        // store.
        if(hasADVANCEDPURCHASING)
        {
	        internalSuppChainTableAll.actionSave(newSRId, -1, -1, 1);
	        internalSuppChainTableNew.actionSave(newSRId, -1, -1, 1);
	        internalSuppChainTableUsed.actionSave(newSRId, -1, -1, 1);
        }
    }

    /**
     * Loads by ID. With advanced purchasing, a screen-specific call also returns the locations and
     * the blocked flag. Otherwise a generic load returns the stock room alone and leaves
     * stockRoomLocations unchanged.
     */
    @Override
    public PersistentObject load(long id) throws Exception
    {        
    	// This object carries only the ID. It is replaced by the loaded stock room on either path.
    	StockRoom stockRoom = new StockRoom(id);
    	if(!hasADVANCEDPURCHASING) 
    	{
	        stockRoom = (StockRoom) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad (id, StockRoom.class);
    	}
    	else
    	{ 
    		// list holds the stockroom, its locations and the blocked flag
    		ArrayList locationInfoList = ProxyAppServer.getInstance().getStockRoomMgr().loadStockRoomForScreen(stockRoom);
    		// The element order comes from the server call: 0 is the stock room, 1 the location
    		// list and 2 the Boolean blocked flag.
    		stockRoom = (StockRoom) locationInfoList.get(0);
    		stockRoomLocations = (ArrayList)locationInfoList.get(1);
    		hasLocationBlocked = (Boolean)locationInfoList.get(2);
    	} 
    	
    	// Defaults to the session's business unit so that later module checks have a plant even
    	// when the stock room has no managing unit. A failed load of the managing unit is logged
    	// and this default is kept.
    	currentManagedBU = ABSSettings.getCurrentBusinessUnit();
        if (stockRoom.getManagedByBU() != null) 
        {
        	try 
        	{
        		currentManagedBU = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().genericLoad(stockRoom.getManagedByBU().getID(),BusinessUnit.class);
    		} 
    		catch (Exception ex) 
    		{
    			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    		}            	
        } 
        
        return stockRoom;
    }

    /**
     * Deletes the stock room by the ID of the current object.
     */
    public void remove() throws Exception
    {
        ProxyAppServer.getInstance().getStockRoomMgr().genericDelete(
                getCurrentObject().getID(), StockRoom.class);
    }

    /**
     * Rebuilds the serving business units from both service tabs before the update. The stock
     * label, out-of-service and supply-chain tables then save their own rows with the stock room
     * ID.
     */
    @Override
    public void store() throws Exception
    {
        StockRoom stockRoom = (StockRoom)getCurrentObject();
        // The serving unit list replaces the object's list on every store, so rows removed from
        // the tables do not stay on the object.
        stockRoom.setAllStockRoomServicingBUs(getStockRoomServicingBUsFromTabs());
        ProxyAppServer.getInstance().getStockRoomMgr().genericUpdate(stockRoom);
        stockLabelsTableNew.actionSave(stockRoom.getID());
        stockLabelsTableUsed.actionSave(stockRoom.getID());
        OOSTable.actionSave(stockRoom.getID());
        
        if(hasADVANCEDPURCHASING)
        {
             internalSuppChainTableAll.actionSave(stockRoom.getID(), -1, -1, 1);
	         internalSuppChainTableNew.actionSave(stockRoom.getID(), -1, -1, 1);
	         internalSuppChainTableUsed.actionSave(stockRoom.getID(), -1, -1, 1);
        }
    }

    /**
     * Copies widget values into the StockRoom and ignores a null object. Several values are
     * written only when their widgets are visible, so options that are hidden keep the value the
     * object already had.
     */
    protected void mapScreenToObject(PersistentObject po)
    {
        StockRoom c = (StockRoom) po;

        if (c == null) return;

        c.setCode(txtCode.getText());
        c.setName(txtDescription.getText());
        c.setManagedByBU((BusinessUnit) cmbBusinessUnit.getSelectedItem());
        c.setResponsibleEmployee(srfEmployee.getSelectedEmployee());
        c.setRemark(txtRemark.getText());
        c.setVolumeCheck(cbVolumeCheck.isSelected());
        // Only radio value 2 means the stock room serves other business units; value 1 stores
        // false.
        c.setServiceToOtherBU(rbServiceToOther.getSelectedValue() == 2);
        c.setServiceGarment(cbServiceGarments.isSelected());
        c.setServiceNonGarment(cbServiceNonGarments.isSelected());
        c.setServiceEmblem(cbServiceEmblems.isSelected());
        c.setServiceDisposible(cbServiceDisposible.isSelected());
        c.setPasswordApprovePo(txtPasswordForPOApproval.getText());
        c.setPasswordApproveWo(txtPaswordWOApproval.getText());
        
        // When the object has no address, or in mode 4, a fresh Address receives the panel values,
        // so the object loaded for mode 4 does not keep its original address object.
        if (c.getDeliveryAddress() == null || this.getMode() == 4)
			c.setDeliveryAddress(new Address());
        deliveryAddress.mapPanelToObject(c.getDeliveryAddress());
        // Each table model's row list is passed to the stock room as that collection: suppliers,
        // the two PO splitting lists and the location types.
        c.setAllSuppliers(suppliersTable.getTableModel().getDataArray());
        c.setAllPoSplittingCriteriaGarments(poSplittingCriteriaGarmentsTable.getTableModel().getDataArray());        
        c.setAllPoSplittingCriteriaEmblems(poSplittingCriteriaEmblemsTable.getTableModel().getDataArray());
        c.setAllLocationTypes(locationTypesTable.getTableModel().getDataArray());
        c.setInternalSupplier(cbInternalSupplier.isSelected());
        c.setInternalCustomer(cbInternalCustomer.isSelected());
        // The defect check box exists only with the washroom module. Without it the flag is stored
        // as false.
        if (cbUseGradeCategoryDefect == null) c.setUseGradecategoryDefect(false);
        else c.setUseGradecategoryDefect(cbUseGradeCategoryDefect.isSelected());
        c.setRegisterPickingFromStock(cbRegisterPickingStock.isSelected());
        c.setRegisterPickingForWorkorder(cbWorkOrderPersGarm.isSelected());
        c.setRegisterPickingForGeneralPool(cbWorkOrderGeneralPool.isSelected());
        c.setRegisterPickingForCustomerPool(cbWorkOrderCustRelatedPool.isSelected());
        c.setRegisterPickingForSalesNote(cbWorkOrderSalesNotes.isSelected());
        c.setRegisterPickingForStockDeliver(cbStockDelivery.isSelected());
        c.setRegisterPickingForMounting(cbMounting.isSelected());
        // A hidden combo leaves the object's per-area value untouched. Index 1 is the per-area
        // choice, since mapObjectToScreen selects index 1 when isCreatePickListPerArea is true.
        if(cmbSeparatePickListPerArea.isVisible()){
        	c.setCreatePickListPerArea(cmbSeparatePickListPerArea.getSelectedIndex());
        }
        // The spinner values are Integers limited to 0..9999 by initialize, and validateObject
        // rejects a minimum above the maximum.
        c.setPickGroupMinBatchQty((Integer)spGroupMinBatch.getValue());
        c.setPickGroupMaxBatchQty((Integer)spGroupMaxBatch.getValue());
        // Written only when the box is visible, which needs both advanced picking and the picking
        // assistant. It is stored as 1 or 0.
        if (cbPrintPickListFromPDA.isVisible())
        	c.setPrintPickListFromPDA(cbPrintPickListFromPDA.isSelected() ? 1 : 0);
        // CFC locations
        c.setPoDeliveryTerm((int)txtDays.getValue());
        // Check box states for transit and PO splitting are stored as 1 or 0 integers. The transit
        // location is whatever the combo holds, and refreshTransitComboBoxes clears it when moving
        // to transit is unchecked.
        c.setMoveItemsIntoTransit(cbMoveItemsToTransitLocation.isSelected()?1:0);
        // A null selection stores no transit location.
        c.setTransitLocation((StockRoomLocation)cmbTransitLocation.getSelectedItem());
        c.setUsePoSplitForGarments(cbUseSplittingCriteriaGarment.isSelected()?1:0);
        c.setReceiveShipmentLocation((StockRoomLocation)cmbReceiveLocation.getSelectedItem()); 
        
        // tab determine ATP and WMS
        c.setDetermineATP(cbDetermineATP.isSelected()?1:0);
        
    	c.setWmsInterfaceActive(cbInterfaceWMSActive.isSelected()?1:0);
    	 
    	c.setLegalEntity((LegalEntity)cmbLegalEntity.getSelectedItem());
    	c.setBackOrdersInAvailableCalc(cbIncludeBackOrderAllocationsInAvailabilityCalc.isSelected() ? 1 : 0);
    	c.setAllowLinkPreqToReplenishmentPO(cbAllowLinkPreqToReplenishmentPO.isSelected() ? 1 : 0);
    	c.setAllowPreqAlternativeSupplier(cbAllowPreqAlternativeSupplier.isSelected() ? 1 : 0);
        
    	// Rules are rebuilt only with advanced purchasing, the only case in which
    	// mapObjectToScreenSupplyChainRule loaded them into supplyChainRules.
    	if(hasADVANCEDPURCHASING)
         {
        	mapScreenToObjectSupplyChainRule(c);
         }
        
        // Check-in areas are written only while their combos are visible, which
        // setVisibleCheckInLocations ties to the existence of a standard check-in location.
        // Otherwise both are stored as null.
        c.setCheckinAreaCust(cmbCheckInLocationCustomerArea.isVisible() ? 
				(String)cmbCheckInLocationCustomerArea.getObjectSelected() : null);
        c.setCheckinAreaSpec(cmbCheckInLocationSpecificArea.isVisible() ? 
				(String)cmbCheckInLocationSpecificArea.getObjectSelected() : null);
    }
    
    /**
     * Always gives the stock room three rules, one each for grade categories 0, 1 and 2, each with
     * a database flag. The per-grade check box decides which rules are live, and the rules loaded
     * earlier decide between insert and update, or between delete and ignore.
     */
    private void mapScreenToObjectSupplyChainRule(StockRoom c) {
        c.setSupplyChainPerGradeCategory(cbSupplyChainRulePerGradeCategory.isSelected() ? 1 : 0);   
        
        ArrayList<SupplyChainRules> newSupplyChainRules = new ArrayList<SupplyChainRules>();                
        // Each rule starts with ID -1. When a loaded rule has the same grade category, its ID is
        // copied, so updates and deletes address the existing row.
        SupplyChainRules supplyChainRule = new SupplyChainRules(-1);   
        SupplyChainRules supplyChainRuleNew = new SupplyChainRules(-1);   
        SupplyChainRules supplyChainRuleUsed = new SupplyChainRules(-1);   
    
        // Only the active widget set is copied. The inactive rules keep empty fields because they
        // will be flagged X or D.
        if (!cbSupplyChainRulePerGradeCategory.isSelected()) {
        	supplyChainRule.setStockroom(new StockRoom(c.getID()));
        	supplyChainRule.setDefinitionLevel(1);
        	supplyChainRule.setGradeCategory(0);
        	supplyChainRule.setPurchasingStockroom(rbPurchasingStockroom1.getSelectedValue());
        	supplyChainRule.setPreferredInternalSupplier((Supplier)cmbInternalPreferredSupplier1.getSelectedItem());
        	supplyChainRule.setFixedInternalSupplier(cbFixedInternalPreferredSupplier1.isSelected() ? 1 : 0);
        	supplyChainRule.setPreferredExternalSupplier((Supplier)cmbExternalPreferredSupplier1.getSelectedItem());
        	supplyChainRule.setFixedExternalSupplier(cbFixedExternalPreferredSupplier1.isSelected() ? 1 : 0);
        	supplyChainRule.setSpecificRuleLevel(1);
        } else {       	
        	supplyChainRuleNew.setStockroom(new StockRoom(c.getID()));
        	supplyChainRuleNew.setDefinitionLevel(1);
        	supplyChainRuleNew.setGradeCategory(1);
        	supplyChainRuleNew.setPurchasingStockroom(rbPurchasingStockroom2.getSelectedValue());
        	supplyChainRuleNew.setPreferredInternalSupplier((Supplier)cmbInternalPreferredSupplier2.getSelectedItem());
        	supplyChainRuleNew.setFixedInternalSupplier(cbFixedInternalPreferredSupplier2.isSelected() ? 1 : 0);
        	supplyChainRuleNew.setPreferredExternalSupplier((Supplier)cmbExternalPreferredSupplier2.getSelectedItem());
        	supplyChainRuleNew.setFixedExternalSupplier(cbFixedExternalPreferredSupplier2.isSelected() ? 1 : 0);
        	supplyChainRuleNew.setSpecificRuleLevel(1);
        	
        	supplyChainRuleUsed.setStockroom(new StockRoom(c.getID()));
        	supplyChainRuleUsed.setDefinitionLevel(1);
        	supplyChainRuleUsed.setGradeCategory(2);
        	supplyChainRuleUsed.setPurchasingStockroom(rbPurchasingStockroom3.getSelectedValue());
        	supplyChainRuleUsed.setPreferredInternalSupplier((Supplier)cmbInternalPreferredSupplier3.getSelectedItem());
        	supplyChainRuleUsed.setFixedInternalSupplier(cbFixedInternalPreferredSupplier3.isSelected() ? 1 : 0);
        	supplyChainRuleUsed.setPreferredExternalSupplier((Supplier)cmbExternalPreferredSupplier3.getSelectedItem());
        	supplyChainRuleUsed.setFixedExternalSupplier(cbFixedExternalPreferredSupplier3.isSelected() ? 1 : 0);
        	supplyChainRuleUsed.setSpecificRuleLevel(1);
        }                
        
        // db flags: I = insert, U = update, D = delete, X = ignore
        if (supplyChainRules != null) {
        	if (supplyChainRules.size() == 0) {
        		if (!cbSupplyChainRulePerGradeCategory.isSelected()) {
        			supplyChainRule.setDbFlag('I');
        			supplyChainRuleNew.setDbFlag('X');
        			supplyChainRuleUsed.setDbFlag('X');
        		} else {
        			supplyChainRule.setDbFlag('X');
        			supplyChainRuleNew.setDbFlag('I');
        			supplyChainRuleUsed.setDbFlag('I');
        		}
        	} else {
        		// A loaded category-1 rule stands for the pair of per-grade rules; category 2 only
        		// supplies its ID. Example: the loaded list holds one category-0 rule and the box
        		// is now checked, so the all-category rule gets that ID and flag D, and the new
        		// and used rules get I.
        		boolean existsRuleAllCategory = false;
        		boolean existsRuleCategoryNew = false;
        		
        		for(SupplyChainRules s : supplyChainRules) {
        			if (s.getGradeCategory() == 0) {
        				existsRuleAllCategory = true;
        				supplyChainRule.setID(s.getID());
        			}
        			if (s.getGradeCategory() == 1) {
        				existsRuleCategoryNew = true;
        				supplyChainRuleNew.setID(s.getID());
        			}
        			if (s.getGradeCategory() == 2) {   				
        				supplyChainRuleUsed.setID(s.getID());
        			}
        		}
        		
        		if (!cbSupplyChainRulePerGradeCategory.isSelected()) {
        			if (existsRuleAllCategory) {
        				supplyChainRule.setDbFlag('U');
        			} else {
        				supplyChainRule.setDbFlag('I');
        			}
        			
        			if (existsRuleCategoryNew) {
        				supplyChainRuleNew.setDbFlag('D');
        				supplyChainRuleUsed.setDbFlag('D');
        			} else {
        				supplyChainRuleNew.setDbFlag('X');
        				supplyChainRuleUsed.setDbFlag('X');
        			}
        		} else {
        			if (existsRuleCategoryNew) {
        				supplyChainRuleNew.setDbFlag('U');
        				supplyChainRuleUsed.setDbFlag('U');
        			} else {
        				supplyChainRuleNew.setDbFlag('I');
        				supplyChainRuleUsed.setDbFlag('I');
        			}
        			
        			if (existsRuleAllCategory) {
        				supplyChainRule.setDbFlag('D');
        			} else {
        				supplyChainRule.setDbFlag('X');
        			}
        		}
        	}
        } else {
        	// A null list is handled like an empty one: the active rules are inserted and the
        	// others ignored.
        	if (!cbSupplyChainRulePerGradeCategory.isSelected()) {
    			supplyChainRule.setDbFlag('I');
    			supplyChainRuleNew.setDbFlag('X');
    			supplyChainRuleUsed.setDbFlag('X');
        	} else {
    			supplyChainRule.setDbFlag('X');
    			supplyChainRuleNew.setDbFlag('I');
    			supplyChainRuleUsed.setDbFlag('I');
        	}
        }
        
        // The list order 0, 1, 2 follows the grade categories. All three are always passed,
        // including those flagged X.
        newSupplyChainRules.add(supplyChainRule);
        newSupplyChainRules.add(supplyChainRuleNew);
        newSupplyChainRules.add(supplyChainRuleUsed);
        c.setAllSupplyChainRules(newSupplyChainRules);
    }

    /**
     * Fills every tab from the StockRoom and also re-applies visibility and enabling from module
     * licenses, plant settings and the form mode. It queries the server several times, so it does
     * more than copy values.
     */
    protected void mapObjectToScreen(PersistentObject po)
    {
        StockRoom sr = (StockRoom) po;
        // Remembered for checkLocationTransit, which runs later in this method.
        stockRoomID = po.getID();

        txtCode.setText(sr.getCode());
        txtDescription.setText(sr.getName());
        if(sr.getID()> 0) stockRoomList.add(Long.valueOf(sr.getID()));
        cmbBusinessUnit.setSelectedItem(sr.getManagedByBU());
        // The responsible employee is shown only when the business unit combo holds a selection
        // after the stored unit was set.
        if (cmbBusinessUnit.getSelectedItem() != null)
            srfEmployee.setPersistentObject(sr.getResponsibleEmployee());
        txtPasswordForPOApproval.setText(sr.getPasswordApprovePo());
        txtPaswordWOApproval.setText(sr.getPasswordApproveWo());
        txtRemark.setText(sr.getRemark());
        cbVolumeCheck.setSelected(sr.isVolumeCheck());
        cbServiceGarments.setSelected(sr.isServiceGarment());
        cbServiceNonGarments.setSelected(sr.isServiceNonGarment());
        cbServiceEmblems.setSelected(sr.isServiceEmblem());
        cbServiceDisposible.setSelected(sr.isServiceDisposible());
        
        // Gives the object an empty address when it has none, so the panel always receives an
        // object; this changes the StockRoom itself.
        if (sr.getDeliveryAddress() == null)
            sr.setDeliveryAddress(new Address());

        deliveryAddress.mapObjectToPanel(sr.getDeliveryAddress());
        
        // Both service tables read their rows from the stock room. The radio value is set between
        // them: 2 for serving other business units, else 1.
        buTable.populate(sr);
        rbServiceToOther.setSelectedValue(sr.isServiceToOtherBU() ? 2 : 1);
        logisticalSchemeTable.populate(sr);
        
        // Locations can only be defined in mode 2; every other mode disables the button.
        if (getMode() == 2)
            btnDefineLocations.setEnabled(true);
        else
            btnDefineLocations.setEnabled(false);
        
        // The non-business-days button is shown only with the EXTENDEDCUSTOMERSERVICE module.
        if(hasEXTENDEDCUSTOMERSERVICE)
           btnNonBusinessDays.setVisible(true);
        else
           btnNonBusinessDays.setVisible(false);
        
        // populate the stockRoom Suppliers table
        suppliersTable.populate(sr.getAllSuppliers());
        // The PO splitting tables show the stored criteria. Their add and delete buttons are set
        // later from the splitting check boxes.
        poSplittingCriteriaGarmentsTable.populate(sr.getAllPoSplittingCriteriaGarments());         
        poSplittingCriteriaEmblemsTable.populate(sr.getAllPoSplittingCriteriaEmblems());
        
       if(hasADVANCEDPURCHASING)
       {
	     //Table with all grade categories 
	        internalSuppChainTableAll.setStockroom(sr);
	        internalSuppChainTableAll.populate();
	     //Table with grade category New
	        internalSuppChainTableNew.setStockroom(sr);
	        internalSuppChainTableNew.populate();
	     //Table with grade category Used
	        internalSuppChainTableUsed.setStockroom(sr);
	        internalSuppChainTableUsed.populate();
       }
               
        // populate the stockRoom Stock Labels tables
        stockLabelsTableNew.clearTable();
        stockLabelsTableUsed.clearTable();
        // Modes 2 and 3 show all labels, with mode 3 read-only; mode 1 passes false as the third
        // argument; mode 4 shows all labels and switches both tables to duplicate mode. Errors are
        // printed and the rest of the form still loads.
        try{
        	if (2 == getMode() || 3 == getMode() ){
        		//in this case we show all items 
        		stockLabelsTableNew.populate(sr,true,true);
        		stockLabelsTableUsed.populate(sr,false,true);
        		if(3 == getMode()){
        			stockLabelsTableNew.setEnabled(false);
        			stockLabelsTableUsed.setEnabled(false);
        		}else{
        			stockLabelsTableNew.setEnabled(true);
        			stockLabelsTableUsed.setEnabled(true);
        		}
        	}else if (1 == getMode()){            	            	
        		stockLabelsTableNew.populate(sr,true,false);
        		stockLabelsTableNew.setEnabled(true);
        		stockLabelsTableUsed.populate(sr,false,false);
        		stockLabelsTableUsed.setEnabled(true);
        	}else if (4 == getMode()){
        		stockLabelsTableNew.populate(sr,true,true);   
        		stockLabelsTableNew.setTableForDuplicateMode();
        		stockLabelsTableNew.setEnabled(true);
        		stockLabelsTableUsed.populate(sr,false,true);
        		stockLabelsTableUsed.setTableForDuplicateMode();
        		stockLabelsTableUsed.setEnabled(true);
        	}
        }catch (Exception e){
        	e.printStackTrace();
        }
        // populate location Types table
        locationTypesTable.populate(sr.getAllLocationTypes());
        
        // The internal supplier and customer boxes show the stored flags and are locked once a
        // flag is set, so the user can switch them on but not off.
        cbInternalSupplier.setSelected(sr.isInternalSupplier());
        //disable the checkBox, once is set
        cbInternalSupplier.setEnabled(!sr.isInternalSupplier());
        cbInternalCustomer.setSelected(sr.isInternalCustomer());
        //disable the checkBox, once is set
        cbInternalCustomer.setEnabled(!sr.isInternalCustomer());
        // The server returns the linked supplier and customer. The display fields are filled only
        // when exactly two values come back; otherwise they keep their earlier text. A failed call
        // is logged and the empty list is used.
        ArrayList supplierAndCustomer = new ArrayList();
        try {
			supplierAndCustomer = ProxyAppServer.getInstance().getStockRoomMgr().getSupplierAndCustomerForStockRoom(sr.getID(), 1);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		if (supplierAndCustomer.size() == 2) {
			txtSupplier.setText(String.valueOf(supplierAndCustomer.get(0)));
			txtCustomer.setText(String.valueOf(supplierAndCustomer.get(1)));
		}
		cmbLegalEntity.setSelectedItem(sr.getLegalEntity());
        // Bill-to-company is shown checked whenever a legal entity is stored.
        cbBillToCompany.setSelected(sr.getLegalEntity() != null);
        // Billing, back-order allocation and purchase requisition options are shown only with
        // advanced purchasing, although their stored values are loaded either way.
        if(hasADVANCEDPURCHASING == false)
        {
        	cbBillToCompany.setVisible(false);
        	cmbLegalEntity.setVisible(false);
        }
        else
        {
        	cbBillToCompany.setVisible(true);
        	cmbLegalEntity.setVisible(true);
        }
        cbIncludeBackOrderAllocationsInAvailabilityCalc.setSelected(sr.getBackOrdersInAvailableCalc() == 1);
        if(hasADVANCEDPURCHASING == false)
        {
        	this.titleBackOrderAllocation.setVisible(false);
        	cbIncludeBackOrderAllocationsInAvailabilityCalc.setVisible(false);
        }
        else
        {
        	this.titleBackOrderAllocation.setVisible(true);
        	cbIncludeBackOrderAllocationsInAvailabilityCalc.setVisible(true);
        }
        this.titlePurchaseRequisitions.setVisible(hasADVANCEDPURCHASING);
        cbAllowLinkPreqToReplenishmentPO.setSelected(sr.getAllowLinkPreqToReplenishmentPO() == 1);
        cbAllowLinkPreqToReplenishmentPO.setVisible(hasADVANCEDPURCHASING);
        cbAllowPreqAlternativeSupplier.setSelected(sr.getAllowPreqAlternativeSupplier() == 1);
        cbAllowPreqAlternativeSupplier.setVisible(hasADVANCEDPURCHASING);
        
        // Modes 1 and 4 take the plant setting instead of the stored flag. Whether the box can be
        // changed follows the setting's default flag read in the constructor.
        if (cbUseGradeCategoryDefect != null){
        	if (1 == getMode() || 4 == getMode() ) cbUseGradeCategoryDefect.setSelected(useG);
        	else cbUseGradeCategoryDefect.setSelected(sr.isUseGradecategoryDefect());
        	cbUseGradeCategoryDefect.setEnabled(defaultDefect);
        }
          // Same rule as for the defect box: modes 1 and 4 preselect the REGISTERPICKINGFROMSTOCK
          // value, and the default flag decides whether the box is editable.
          if (1 == getMode() || 4 == getMode() ) cbRegisterPickingStock.setSelected(registerPickingFromStock);
          else cbRegisterPickingStock.setSelected(sr.isRegisterPickingFromStock());
          cbRegisterPickingStock.setEnabled(defaultRegisterPickingFromStock);
          cbWorkOrderPersGarm.setSelected(sr.isRegisterPickingForWorkorder());
          cbWorkOrderGeneralPool.setSelected(sr.isRegisterPickingForGeneralPool());
          cbWorkOrderCustRelatedPool.setSelected(sr.isRegisterPickingForCustomerPool());
          cbWorkOrderSalesNotes.setSelected(sr.isRegisterPickingForSalesNote());
          cbStockDelivery.setSelected(sr.isRegisterPickingForStockDeliver());
          cbMounting.setSelected(sr.isRegisterPickingForMounting());
          
          // Captured only in mode 2 so that validateObject can tell that an option was switched
          // off in this edit.
          if (getMode() == 2){
        	  oldRegisterPickingForWorkorder = sr.isRegisterPickingForWorkorder();
              oldRegisterPickingForGeneralPool = sr.isRegisterPickingForGeneralPool();
              oldRegisterPickingForCustomerPool = sr.isRegisterPickingForCustomerPool();
              oldRegisterPickingForSalesNote = sr.isRegisterPickingForSalesNote();
              oldRegisterPickingForStockDeliver = sr.isRegisterPickingForStockDeliver();
              oldRegisterPickingForMounting = sr.isRegisterPickingForMounting();
          }
          
          //Enable the other check box's if the check Register Picking From Stock is set
          enableCheckBoxes(cbRegisterPickingStock.isSelected());
          
          // The loaded values are set first. refreshStoreNonUniquePerLocationSetting runs after
          // them and, in modes 1 and 4, overwrites the per-area, PDA-print and batch values with
          // plant defaults, so this order matters.
          cmbSeparatePickListPerArea.setSelectedIndex(sr.isCreatePickListPerArea()?1:0);
          oldSeparatePickListPerArea = sr.isCreatePickListPerArea();
          spGroupMinBatch.setValue(sr.getPickGroupMinBatchQty());
          spGroupMaxBatch.setValue(sr.getPickGroupMaxBatchQty());
          
          cbPrintPickListFromPDA.setSelected(sr.isPrintPickListFromPDA());
          oldPrintPickListFromPDA = sr.isPrintPickListFromPDA();
                    
          // Re-reads licenses and settings for the managing unit loaded with this record, then
          // applies the picking enabling and defaults.
          refreshStoreNonUniquePerLocationSetting();
          
          // The delivery term fields need the PO split module. The transit and receive shipment
          // controls need the shipment list module.
          this.lblPODeliveryTerm.setVisible(hasPOSPLIT);
          this.lblDays.setVisible(hasPOSPLIT);
          this.txtDays.setVisible(hasPOSPLIT);
          
          this.cbMoveItemsToTransitLocation.setVisible(hasSHIPMENTLIST);
                    
          this.lblTransitArea.setVisible(hasSHIPMENTLIST);
          
          // Must run before the area combo's visibility and refreshTransitComboBoxes are set,
          // since both use the result.
          existsLocationTypeTransit = checkLocationTransit();
          
          // The transit area combo also needs stock room areas and at least one transit-type
          // location. The receive area combo needs areas but no transit location.
          this.cmbAreaCode.setVisible(hasSHIPMENTLIST && useStockroomLocationArea && existsLocationTypeTransit);
          this.cmbTransitLocation.setVisible(hasSHIPMENTLIST);
          
          this.lblReceiveShipmentLocation.setVisible(hasSHIPMENTLIST);
          
          
          this.cmbReceiveAreaCode.setVisible(hasSHIPMENTLIST && useStockroomLocationArea);
          this.cmbReceiveLocation.setVisible(hasSHIPMENTLIST);
          
          
          // ATP and WMS licenses are read for the managing unit's plant each time a record is
          // shown. A failed check is printed and the flag keeps its previous value.
          try {
          	hasDETERMINEATP = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"DETERMINEATP");          	
          }
          catch (Exception  e)
          {
          	e.printStackTrace();
          }
          
          cbDetermineATP.setVisible(hasDETERMINEATP);

          try {
          	hasWMSINTERFACE = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"WMSINTERFACE");           	
          }
          catch (Exception  e)
          {
          	e.printStackTrace();
          }
          
          titleInterfaceWarehouseManagementSystem.setVisible(hasWMSINTERFACE);
          cbInterfaceWMSActive.setVisible(hasWMSINTERFACE);          
         
		// WMS overflow fields appear only with the module and a location flagged as the standard
		// WMS overflow location. The row field receives both the row code and the location code.
		boolean visibleWmsOverFlowLocation = false;
        StockRoomLocation standardWMSLocation = null;
        if(hasWMSINTERFACE)
        {
    	 	standardWMSLocation = getLocation("STANDARDWMSOVERFLOWLOCATION");
    	 	visibleWmsOverFlowLocation = standardWMSLocation != null;
        }
        setVisibleWmsOverflowLocations(visibleWmsOverFlowLocation);
        if (visibleWmsOverFlowLocation)
        {
        	txtWmsOverflowLocationArea.setText(standardWMSLocation.getAreaCode());            	            	
        	txtWmsOverflowRowLocation.setText(standardWMSLocation.getRowCode(), standardWMSLocation.getLocationCode());
        }
        
    	// Adds or removes the special tab by its title, so showing records whose plants differ in
    	// licenses keeps the tab in step. A tab added here is appended at the end.
    	int index = tabPanel.indexOfTab(res.getString("tabSpecial"));
	   	if (index != -1 && !hasDETERMINEATP && !hasWMSINTERFACE) tabPanel.remove(index);
	   	else if (index == -1 &&( (hasDETERMINEATP || hasWMSINTERFACE))) tabPanel.addTab(res.getString("tabSpecial"), tabSpecial);
          
          // initialize the CFC location values
          txtDays.setValue(sr.getPoDeliveryTerm());
          cbMoveItemsToTransitLocation.setSelected(sr.getMoveItemsIntoTransit()>0);
          // refresh comboBox "Area Code"
          cmbAreaCode.refreshForStockroomLocation(sr.getID());
          // The transit area comes from the stored transit location, or null when there is none.
          // The area combo is refreshed first so this area can be selected, and the row combo is
          // then limited to it and to location type 12 before the stored location is selected.
          String selectedAreaCode = sr.getTransitLocation()!=null?sr.getTransitLocation().getAreaCode():null;
          cmbAreaCode.setSelectedItem(selectedAreaCode);          
          // refresh comboBox "Transit Row Location"
          cmbTransitLocation.refresh(sr.getID(), selectedAreaCode, 12);
          cmbTransitLocation.setSelectedItem(sr.getTransitLocation());
          // Applies the enable rules after the selections, clearing both combos when moving into
          // transit is not set.
          refreshTransitComboBoxes();          
          //receive shipment location
          // refresh for future options (areaCodes) - for all locations
          cmbReceiveAreaCode.refreshForStockroomLocation(sr.getID());
          // The receive area and location combos are refreshed for this stock room and the stored
          // receive location's area, then set to the stored location.
          cmbReceiveAreaCode.setSelectedItem(sr.getReceiveShipmentLocation()!=null?sr.getReceiveShipmentLocation().getAreaCode():null);
          
          cmbReceiveLocation.refresh(sr.getID(), sr.getReceiveShipmentLocation()!=null?sr.getReceiveShipmentLocation().getAreaCode():null, -1, 'N');
          cmbReceiveLocation.setSelectedItem(sr.getReceiveShipmentLocation());
          
          cbDetermineATP.setSelected(sr.getDetermineATP() == 1);
        
          cbInterfaceWMSActive.setSelected(sr.getWmsInterfaceActive() == 1);
          
          // The add and delete buttons of each splitting table follow the state of its check box.
          cbUseSplittingCriteriaGarment.setSelected(sr.getUsePoSplitForGarments()==1);
          poSplittingCriteriaGarmentsTable.refreshButtonsAddDelete(cbUseSplittingCriteriaGarment.isSelected());
          poSplittingCriteriaEmblemsTable.refreshButtonsAddDelete(cbUseSplittingCriteriaEmblem.isSelected());          
         
        // The out-of-service table is cleared and refilled. The flag passed is true only in mode
        // 1, and errors are printed without stopping the method.
        OOSTable.clearTable();
        try
        {
        	OOSTable.populate(sr, (1 == getMode()));
            OOSTable.setEnabled(true);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        // Supply-chain rules and check-in locations are shown only with advanced purchasing, the
        // only case in which load fills stockRoomLocations.
        if(hasADVANCEDPURCHASING)
        {
        	mapObjectToScreenSupplyChainRule(sr);
            mapObjectToScreenCheckInLocations(sr);
        }
        
        // TruckStockLocationsTable is only populated with the washroom module
        if (hasWashRoomLicense) {
        	truckStockLocationsTable.populate(sr);
        }
    }

    /**
     * Shows the standard check-in and prewash locations found among the loaded locations,
     * refreshes the two check-in area combos, and adds or removes the check-in sub-tab depending
     * on whether either standard location exists.
     */
    private void mapObjectToScreenCheckInLocations(StockRoom sr)
    {
        StockRoomLocation standardCheckInLocation = getLocation("STANDARDCHECKINLOCATION");
        boolean visibleCheckInLocation = standardCheckInLocation != null;
        setVisibleCheckInLocations(visibleCheckInLocation);
        if (visibleCheckInLocation)
        {
        	txtCheckInLocationArea.setText(standardCheckInLocation.getAreaCode());            	            	
        	txtCheckInRowLocation.setText(standardCheckInLocation.getRowCode(), standardCheckInLocation.getLocationCode());
        }
        
        // Both area combos use the same criteria: this stock room and location type 13.
        SelectionCriteria sc1 = new SelectionCriteria();
    	sc1.addCondition("stockRoom", 1, Long.valueOf(sr.getID()), 9);
    	sc1.addCondition("sl.locationType_id", 1, Integer.valueOf(13), 9);
    	
    	cmbCheckInLocationCustomerArea.refresh(sc1, false);
    	// A stored area is selected only when it is not null or empty. Otherwise the combo stays
    	// unselected, because auto-selection of the first row was switched off in
    	// initializeTabCheckInLocations.
    	if(sr.getCheckinAreaCust() != null && !sr.getCheckinAreaCust().isEmpty())
    	{
    		cmbCheckInLocationCustomerArea.setSelectedItem(sr.getCheckinAreaCust());    		
    	}
    	
    	cmbCheckInLocationSpecificArea.refresh(sc1, false);
    	if(sr.getCheckinAreaSpec() != null && !sr.getCheckinAreaSpec().isEmpty())
    	{
    		cmbCheckInLocationSpecificArea.setSelectedItem(sr.getCheckinAreaSpec());    		
    	}
        
        StockRoomLocation standardPreWashLocation = getLocation("STANDARDPREWASHLOCATION");
        boolean visiblePreWashLocation = standardPreWashLocation != null;
        setVisiblePrewashLocations(visiblePreWashLocation);
        // All three prewash area fields show the area of the standard prewash location. Only the
        // laundry row field gets its row and location code; the other two row fields keep their
        // fixed text.
        if (visiblePreWashLocation)
        {
        	txtPrewashForLaundryArea.setText(standardPreWashLocation.getAreaCode());
        	txtPrewashForLaundryRowLocation.setText(standardPreWashLocation.getRowCode(), standardPreWashLocation.getLocationCode());
        	txtPrewashCustRelatedArea.setText(standardPreWashLocation.getAreaCode());
        	txtPrewashCustOwnedArea.setText(standardPreWashLocation.getAreaCode());
        }
        
        // Re-adding the tab builds its panel again. That moves the shared field instances into the
        // new panel, since a Swing component has only one parent.
        int index = tabsLocations.indexOfTab(res.getString("titleCheckInLocations"));
        if (visibleCheckInLocation || visiblePreWashLocation) 
        {
        	if (index == -1)
        		tabsLocations.addTab(res.getString("titleCheckInLocations"), checkInLocationsTabPanel());
        }
        else 
        {
        	if (index != -1)
        		tabsLocations.remove(index);
        }
        
        // Example: advanced purchasing licensed, no standard check-in or prewash location and none
        // of PO split, shipment list or washroom gives false, so the whole sub-tab strip is
        // hidden.
        tabsLocations.setVisible(hasADVANCEDPURCHASING && (visibleCheckInLocation || visiblePreWashLocation || hasPOSPLIT || hasSHIPMENTLIST || hasWashRoomLicense));
    }
    
    /**
     * Shows or hides every prewash title, label and field together.
     */
    private void setVisiblePrewashLocations(boolean visible)
    {
    	this.titlePreDefinedPrewash.setVisible(visible);
		this.txtPrewashForLaundryArea.setVisible(visible);
		this.txtPrewashForLaundryRowLocation.setVisible(visible);
		this.txtPrewashCustRelatedArea.setVisible(visible);
		this.txtPrewashCustRelatedRowLocation.setVisible(visible);
		this.txtPrewashCustOwnedArea.setVisible(visible);
		this.txtPrewashCustOwnedRowLocation.setVisible(visible);
		
		this.lblPrewashCustOwnedArea.setVisible(visible);
		this.lblPrewashCustOwnedRowLocation.setVisible(visible);
		this.lblPrewashCustRelatedArea.setVisible(visible);
		this.lblPrewashCustRelatedRowLocation.setVisible(visible);
		this.lblPrewashForCustomerOwned.setVisible(visible);
		this.lblPrewashForCustomerRelated.setVisible(visible);
		this.lblPrewashForLaundry.setVisible(visible);
		this.lblPrewashForLaundryArea.setVisible(visible);
		this.lblPrewashForLaundryRowLocation.setVisible(visible);
    }
    
    /**
     * Shows or hides the check-in title, labels and fields together.
     */
    private void setVisibleCheckInLocations(boolean visible)
    {
        this.titlePreDefinedCheckIn.setVisible(visible);
        this.txtCheckInLocationArea.setVisible(visible);
        this.txtCheckInRowLocation.setVisible(visible);
        this.cmbCheckInLocationCustomerArea.setVisible(visible);
        // setNotNull follows visibility, so the area combos are required only while they are
        // shown.
        this.cmbCheckInLocationCustomerArea.setNotNull(visible);
        this.cmbCheckInLocationSpecificArea.setVisible(visible);
        this.cmbCheckInLocationSpecificArea.setNotNull(visible);
        this.txtCheckInCustomerRowLocation.setVisible(visible);
        this.txtCheckInSpecificRowLocation.setVisible(visible);
        this.lblCheckInLocation.setVisible(visible);
        this.lblCheckInLocationArea.setVisible(visible);
        this.lblCheckInRowLocation.setVisible(visible);
		this.lblCheckInLocationCustomer.setVisible(visible);
		this.lblCheckInLocationCustomerArea.setVisible(visible);
		this.lblCheckInCustomerRowLocation.setVisible(visible);
		this.lblCheckInLocationSpecific.setVisible(visible);
		this.lblCheckInLocationSpecificArea.setVisible(visible);
		this.lblCheckInSpecificRowLocation.setVisible(visible);
    }

	/**
	 * Shows or hides the WMS overflow labels and fields together.
	 */
	private void setVisibleWmsOverflowLocations(boolean visible)
    {
        this.txtWmsOverflowLocationArea.setVisible(visible);
        this.txtWmsOverflowRowLocation.setVisible(visible);
        this.lblWmsOverflowLocation.setVisible(visible);
        this.lblWmsOverflowLocationArea.setVisible(visible);
        this.lblWmsOverflowRowLocation.setVisible(visible);
    }
    
    // returns the first location flagged as the given standard location type
    private StockRoomLocation getLocation(String standardLocationType)
    {
    	// The loop returns the first match in list order. A null or empty list yields null.
    	StockRoomLocation result = null;
    	
    	if(stockRoomLocations != null && !stockRoomLocations.isEmpty())
    	{
    		for (StockRoomLocation location: stockRoomLocations)
    		{
    			// The type string decides which flag is tested. A string other than the three
    			// known types matches nothing and yields null.
    			if ("STANDARDCHECKINLOCATION".equals(standardLocationType) && location.isStandardCheckinLocation()
    					|| "STANDARDPREWASHLOCATION".equals(standardLocationType) && location.isStandardPrewashLocation()
    					|| "STANDARDWMSOVERFLOWLOCATION".equals(standardLocationType) && location.isStandardWMSOverflowLocation())
    			{
    				result = location;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }
    
    public void actionDefineLocations()
    {  
        // a new dialog is created on every call
        dialog = new StockRoomLocationsDialog(getParentFrame(), this,
                (StockRoom) getCurrentObject());
        // The field keeps only the latest dialog, so canCloseChildDialogs asks only that one.
        dialog.show();
    }
    
    /**
     * Lets the base class veto closing first, then asks the locations dialog to close. If the
     * dialog refuses, the form stays open.
     */
    @Override
    public boolean canCloseChildDialogs()
    {
        boolean retValue = super.canCloseChildDialogs();
        if (retValue == false)
            return false;

        // With no dialog opened yet, only the base class decides.
        if (dialog != null && !dialog.actionClose())
            return false;

        return true;   
    }
    
    /**
     * Creates every widget and reads licenses and settings. It must run before the layout code in
     * jbInit, which reads the module flags that refreshStoreNonUniquePerLocationSetting sets here.
     */
    protected void initialize()
    {
        // Loaded first, since every label below reads its text from it.
        res = ABSResourceBundle.getBundle("StockRoom_Res");
        lblCode = new JLabel();
        lblCode.setText(res.getString("lblCode_Text"));
        // The code is required, at most 12 characters and forced to upper case. The description
        // allows 30 characters and the remark 80.
        txtCode = new JABSStringTextField();
        txtCode.setNotNull(true);
        txtCode.setNoOfChars(12);
        txtCode.setUppercase(true);
        txtCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCode.setLabelFor(txtCode);
        lblDescription = new JLabel();
        lblDescription.setText(res.getString("lblDescription_Text"));
        txtDescription = new JABSStringTextField();
        txtDescription.setNoOfChars(30);
        txtDescription.setNotNull(true);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDescription.setLabelFor(txtDescription);
        lblBusinessUnit = new JLabel();
        lblBusinessUnit.setText(res.getString("lblBusinessUnit_Text"));
        cmbBusinessUnit = new BusinessUnitComboBox();
        cmbBusinessUnit.setNotNull(true);
        cmbBusinessUnit.refresh(null);
        cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblBusinessUnit.setLabelFor(cmbBusinessUnit);
        cmbBusinessUnit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		});
        lblEmployee = new JLabel();
        lblEmployee.setText(res.getString("lblEmployee_Text"));
        // The employee search is required and is limited to the active plant through
        // setFilterForActivePlantAndDialog.
        srfEmployee = new JABSEmployeeSearchField("StockRoom");
        srfEmployee.setNotNull(true);
        srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfEmployee.setFilterForActivePlantAndDialog(true);
        lblEmployee.setLabelFor(srfEmployee);
        lblRemark = new JLabel();
        lblRemark.setText(res.getString("lblRemark_Text"));
        txtRemark = new JABSStringTextField();
        txtRemark.setNoOfChars(80);
        txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblRemark.setLabelFor(txtRemark);
        
        // button for the non-business days
        btnNonBusinessDays = new JABSButton();
        btnNonBusinessDays.setText(res.getString("btnNonBusinessDays"));
        btnNonBusinessDays.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				actionNonBusinessDays();
			}
		});
        

        titleServices = new JABSFaddingLabel();
        titleServices.setText(res.getString("titleServices_Text"));

        rbServiceToOther = new ServiceToOtherBURBBtnGroup(this).createABSRBBtnGroup();
        
        rbServiceToOther.addPropertyChangeListener(new ServiceToOtherBUChangeListener(this,null));
        
        titleWorkOrderApproval = new JABSFaddingLabel();
        titleWorkOrderApproval.setText(res.getString("titleWorkOrderApproval"));
        
        lblPaswordWOAppoval = new JLabel();
        lblPaswordWOAppoval.setText(res.getString("lblPaswordWOAppoval"));
        txtPaswordWOApproval = new JABSStringTextField();
        txtPaswordWOApproval.setNoOfChars(20);
        txtPaswordWOApproval.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblPaswordWOAppoval.setLabelFor(txtPaswordWOApproval);
        
        // Read here from the session unit's plant so the defect check box can be created.
        // refreshStoreNonUniquePerLocationSetting reads it again later for the managing unit's
        // plant. A failed check means no license.
        try {
            hasWashRoomLicense = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
        } catch (Exception ex) {
            hasWashRoomLicense = false;
        }
        
        titleBackOrderAllocation = new JABSFaddingLabel();
        titleBackOrderAllocation.setText(res.getString("titleBackOrderAllocation"));
        
        cbIncludeBackOrderAllocationsInAvailabilityCalc = new JABSCheckBox();
        cbIncludeBackOrderAllocationsInAvailabilityCalc.setText(res.getString("cbIncludeBackOrderAllocationsInAvailabilityCalc"));
        cbIncludeBackOrderAllocationsInAvailabilityCalc.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
			}
		});
        
            //use check box USE Grade Category DEFECT
	        if (hasWashRoomLicense){
	        	// Without the washroom module this box is never created and stays null.
	        	cbUseGradeCategoryDefect = new JABSCheckBox();
	        	cbUseGradeCategoryDefect.setText(res.getString("Use_Grade_Category_Defect"));
	       	 	cbUseGradeCategoryDefect.addActionListener(new java.awt.event.ActionListener() {
	       	 		
					// On every click that leaves the box unchecked, isDefect asks the server. When
					// it returns true, including when the check fails, the box is set again.
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// keep the check box set while defect items are in stock
						if (!cbUseGradeCategoryDefect.isSelected() && isDefect())
							cbUseGradeCategoryDefect.setSelected(true);
					}
	       	 	});
	        }
        
        lblServiceForType = new JABSFaddingLabel();
        lblServiceForType.setText(res.getString("lblServiceForType_Text"));
        cbServiceGarments = new JABSCheckBox();
        cbServiceGarments.setText(res.getString("cbServiceGarments_Text"));
        cbServiceNonGarments = new JABSCheckBox();
        cbServiceNonGarments.setText(res.getString("cbServiceNonGarments_Text"));
        cbServiceEmblems = new JABSCheckBox();
        cbServiceEmblems.setText(res.getString("cbServiceEmblems_Text"));
        cbServiceDisposible = new JABSCheckBox();
        cbServiceDisposible.setText(res.getString("cbServiceDisposible_Text"));

        buTable = new StockRoomBUTable(this);
        logisticalSchemeTable = new StockRoomLogisticalSchemeTable(this);

        // initialize section with address data
        titleAddress = new JABSFaddingLabel();
        titleAddress.setText(res.getString("titleAddress_Text"));

        // The address panel is formatted for the country of the session plant.
        deliveryAddress = new GenericAddressPanel(ABSSettings
                .getCurrentBusinessUnit().getPlant().getCountry());
        
        // initialize section with purchasing data
        
        titlePOApproval = new JABSFaddingLabel();
        titlePOApproval.setText(res.getString("lblPasswordPO_Text1"));
        
        lblPasswordForPOApproval = new JLabel();
        lblPasswordForPOApproval.setText(res.getString("lblPasswordForPOApproval"));
        txtPasswordForPOApproval = new JABSStringTextField();
        txtPasswordForPOApproval.setNoOfChars(20);
        txtPasswordForPOApproval.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblPasswordForPOApproval.setLabelFor(txtPasswordForPOApproval);
        
        titlePurchasingRoles = new JABSFaddingLabel();
        titlePurchasingRoles.setText(res.getString("titlePurchasingRoles"));
        
        cbInternalSupplier = new JABSCheckBox();
        cbInternalSupplier.setText(res.getString("cbInternalSupplier_Text"));
        
        lblSupplier = new JLabel();
        lblSupplier.setText(res.getString("lblSupplier"));
        txtSupplier = new JABSRedisplayField();
        txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSupplier.setLabelFor(txtSupplier);
        
        cbInternalCustomer = new JABSCheckBox();
        cbInternalCustomer.setText(res.getString("cbInternalCustomer_Text"));
        
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        
        cbBillToCompany = new JABSCheckBox();
		cbBillToCompany.setText(res.getString("cbBillToCompany_Text"));
		// Checking bill-to-company shows the legal entity combo and makes it required and
		// editable. Unchecking hides it, disables it and drops the requirement.
		cbBillToCompany.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cmbLegalEntity.setVisible(cbBillToCompany.isSelected());
				boolean addRemoveButtonEnabled = cbBillToCompany.isSelected();
				cmbLegalEntity.setNotNull(addRemoveButtonEnabled);
				cmbLegalEntity.setEnabled(addRemoveButtonEnabled);
			}
		});
		// The legal entity combo's visibility is also set by mapObjectToScreen from the advanced
		// purchasing flag.
		this.cmbLegalEntity = LegalEntityComboBox.createComboBox();
		cmbLegalEntity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		this.titlePurchaseRequisitions = new JABSFaddingLabel();
        titlePurchaseRequisitions.setText(res.getString("titlePurchaseRequisitions"));
        
        this.cbAllowLinkPreqToReplenishmentPO = new JABSCheckBox();
        this.cbAllowLinkPreqToReplenishmentPO.setText(res.getString("cbAllowLinkPreqToReplenishmentPO"));
        
        this.cbAllowPreqAlternativeSupplier = new JABSCheckBox();
        this.cbAllowPreqAlternativeSupplier.setText(res.getString("cbAllowPreqAlternativeSupplier"));

        // One label table each for new and used grades, each with a 300 by 200 preferred size.
        stockLabelsTableNew =new StockNewLabelsTable(this);
        stockLabelsTableNew.setPreferredSize(new Dimension(300, 200));
        
        stockLabelsTableUsed =new StockUsedLabelsTable(this);
        stockLabelsTableUsed.setPreferredSize(new Dimension(300, 200));

        
        //tab for picking
        titlePickingParam = new JABSFaddingLabel();
        titlePickingParam.setText(res.getString("titlePickingParam"));
        cbRegisterPickingStock = new JABSCheckBox();
        cbRegisterPickingStock.setText(res.getString("cbRegisterPickingStock_Text"));
        // Unchecking register-picking clears all six dependent options before disabling them, so
        // no option stays selected while it cannot be edited.
        cbRegisterPickingStock.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbRegisterPickingStock.isSelected())
				{ 					
					enableCheckBoxes(true);
				}
				else
				{
					cbWorkOrderPersGarm.setSelected(false);
					cbWorkOrderGeneralPool.setSelected(false);
					cbWorkOrderCustRelatedPool.setSelected(false);
					cbStockDelivery.setSelected(false);
					cbMounting.setSelected(false);
					cbWorkOrderSalesNotes.setSelected(false);
					enableCheckBoxes(false);
				}
			}
		});
        cbWorkOrderPersGarm = new JABSCheckBox();
        cbWorkOrderPersGarm.setText(res.getString("cbWorkOrderPersGarm_Text"));
        // Each dependent option calls checkCheckBoxes when it becomes selected. The result is not
        // used here.
        cbWorkOrderPersGarm.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbWorkOrderPersGarm.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});       
        cbWorkOrderGeneralPool = new JABSCheckBox();
        cbWorkOrderGeneralPool.setText(res.getString("cbWorkOrderGeneralPool_Text"));
        cbWorkOrderGeneralPool.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbWorkOrderGeneralPool.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});        
        cbWorkOrderCustRelatedPool = new JABSCheckBox();
        cbWorkOrderCustRelatedPool.setText(res.getString("cbWorkOrderCustRelatedPool_Text"));
        cbWorkOrderCustRelatedPool.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbWorkOrderCustRelatedPool.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});        
        cbWorkOrderSalesNotes = new JABSCheckBox();
        cbWorkOrderSalesNotes.setText(res.getString("cbWorkOrderSalesNotes_Text"));
        cbWorkOrderSalesNotes.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbWorkOrderSalesNotes.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});        
        cbStockDelivery = new JABSCheckBox();
        cbStockDelivery.setText(res.getString("cbStockDelivery_Text"));
        cbStockDelivery.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbStockDelivery.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});        
        cbMounting = new JABSCheckBox();
        cbMounting.setText(res.getString("cbMounting_Text"));
        cbMounting.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e){
				
				if(cbMounting.isSelected())
				{									
					checkCheckBoxes();
				}
			}
		});
        
        // create a label for SeparatePickListPerArea combo
        this.lblCmbSeparatePickListPerArea = new JLabel();
        lblCmbSeparatePickListPerArea.setText(res.getString("lblCmbSeparatePickListPerArea"));
        // The two texts are index 0 and index 1. mapObjectToScreen selects index 1 for per-area
        // pick lists, and mapScreenToObject stores the index.
        this.cmbSeparatePickListPerArea = new ComboBoxSeparatePickListPerArea(this,new String[]{
        		res.getString("cmbSeparatePickListPerArea_Text_Value_0"),
        		res.getString("cmbSeparatePickListPerArea_Text_Value_1")        		        		
        });        
        lblCmbSeparatePickListPerArea.setLabelFor(cmbSeparatePickListPerArea);        
        cmbSeparatePickListPerArea.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{   
			}
		});
        
        lblGroupMinBatch = new JLabel();
        spGroupMinBatch = new JABSSpinField();
        // Batch sizes range from 0 to 9999. validateObject requires that the minimum is not above
        // the maximum.
        spGroupMinBatch.setMinMaxValues(0, 9999);
        lblGroupMinBatch.setText(res.getString("spGroupMinBatch"));
        lblGroupMinBatch.setLabelFor(spGroupMinBatch);
        
        lblGroupMaxBatch = new JLabel();
        spGroupMaxBatch = new JABSSpinField();
        spGroupMaxBatch.setMinMaxValues(0, 9999);
        lblGroupMaxBatch.setText(res.getString("spGroupMaxBatch"));
        lblGroupMaxBatch.setLabelFor(spGroupMaxBatch);
        
        cbPrintPickListFromPDA = new JABSCheckBox();
        cbPrintPickListFromPDA.setText(res.getString("cbPrintPickListFromPDA_Text"));                 
        cbPrintPickListFromPDA.addActionListener(new java.awt.event.ActionListener() {
        	public void actionPerformed(ActionEvent e){						
        	}
		});
                
        // Must run after the picking widgets exist, since it enables and fills them. It must also
        // run before the CFC widgets are built, because the transit label reads
        // useStockroomLocationArea set here; it also sets the shipment list and PO split flags
        // that the locations tab layout tests.
        refreshStoreNonUniquePerLocationSetting();
        // initialize tab for special functions
        initializeTabSpecial();
        // initialize tab for POSplit and DeliveryTerm
        initializeTabPOSplit();
        
        //stockRoom supplier tab
        initializeTabSuppliers();
        
        // initialize stock locations tab
        this.initializeTabStockLocations();
        
        
        // The out-of-service table is created last. jbInit places it in its tab only when PSPOOS
        // is licensed.
        OOSTable =new StockroomOOSActionsTable(this); 
        OOSTable.setPreferredSize(new Dimension(300,200));
    }
    
    /**
     * Creates the location-type table, the volume check box, the define-locations button, the
     * check-in and CFC widgets and the truck table.
     */
    private void initializeTabStockLocations() {
    	// initialize the table with all location types
        locationTypesTable = new LocationTypesStockroomTable(this);
        locationTypesTable.setPreferredSize(new Dimension(300, 200));
        
        // initialize tab with Volume Check Checkbox
        cbVolumeCheck = new JABSCheckBox();
        cbVolumeCheck.setText(res.getString("cbVolumeCheck_Text"));        
        
        // Create the Define Locations button here
        btnDefineLocations = new JABSButton();
        btnDefineLocations.setText(res.getString("btnDefineLocations_Text"));        
        btnDefineLocations.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				actionDefineLocations();
			}
		});     
        
        initializeTabCheckInLocations();
        initializeTabCFCLocations();
        // The truck table is always built but is added as a sub-tab only with the washroom module.
        truckStockLocationsTable = new TruckStockLocationsTable(this);
    }
    
    /**
     * Creates the check-in and prewash labels and fields. Only the customer and specific check-in
     * areas are editable combos; the other values are display fields.
     */
    private void initializeTabCheckInLocations()
    {
    	this.titlePreDefinedCheckIn =  new JABSFaddingLabel();
        titlePreDefinedCheckIn.setText(res.getString("titlePreDefinedCheckIn"));
        
        this.lblCheckInLocation =  new JLabel();
        lblCheckInLocation.setText(res.getString("lblCheckInLocation"));
        this.lblCheckInLocationCustomer =  new JLabel();
        lblCheckInLocationCustomer.setText(res.getString("lblCheckInLocationCustomer"));
        this.lblCheckInLocationSpecific =  new JLabel();
        lblCheckInLocationSpecific.setText(res.getString("lblCheckInLocationSpecific"));        
        
        this.lblCheckInLocationArea =  new JLabel();
        lblCheckInLocationArea.setText(res.getString("lblArea"));
        this.txtCheckInLocationArea = new JABSRedisplayField();
        this.txtCheckInLocationArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblCheckInLocationArea.setLabelFor(txtCheckInLocationArea);
        
        this.lblCheckInLocationCustomerArea =  new JLabel();
        lblCheckInLocationCustomerArea.setText(res.getString("lblArea"));
        // Starts unselected and never auto-selects a first row, so an area is chosen only by the
        // user or from the stored value.
        this.cmbCheckInLocationCustomerArea = AreaComboBox.createComboBox();
        cmbCheckInLocationCustomerArea.setSelectedItem(null);
        this.cmbCheckInLocationCustomerArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.cmbCheckInLocationCustomerArea.setAutoSelectFirstRow(false); 
        this.lblCheckInLocationCustomerArea.setLabelFor(cmbCheckInLocationCustomerArea);
        
        this.lblCheckInLocationSpecificArea =  new JLabel();
        lblCheckInLocationSpecificArea.setText(res.getString("lblArea"));
        this.cmbCheckInLocationSpecificArea = AreaComboBox.createComboBox();
        cmbCheckInLocationSpecificArea.setSelectedItem(null);
        this.cmbCheckInLocationSpecificArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.cmbCheckInLocationSpecificArea.setAutoSelectFirstRow(false); 
        this.lblCheckInLocationSpecificArea.setLabelFor(cmbCheckInLocationSpecificArea);
        
        this.lblCheckInRowLocation =  new JLabel();
        lblCheckInRowLocation.setText(res.getString("lblRowLocation"));
        this.txtCheckInRowLocation = new JABSRedisplayField();
        this.txtCheckInRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.lblCheckInRowLocation.setLabelFor(txtCheckInRowLocation);
        
        this.lblCheckInCustomerRowLocation =  new JLabel();
        lblCheckInCustomerRowLocation.setText(res.getString("lblRowLocation"));
        this.txtCheckInCustomerRowLocation = new JABSRedisplayField();
        this.txtCheckInCustomerRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        // The customer and specific check-in row fields, like the customer-related and
        // customer-owned prewash row fields, show only the fixed lblDynamic text, centered.
        this.txtCheckInCustomerRowLocation.setText(res.getString("lblDynamic"));
        this.txtCheckInCustomerRowLocation.setHorizontalAlignment(SwingConstants.CENTER);
        this.lblCheckInCustomerRowLocation.setLabelFor(txtCheckInCustomerRowLocation);
        
        this.lblCheckInSpecificRowLocation =  new JLabel();
        lblCheckInSpecificRowLocation.setText(res.getString("lblRowLocation"));
        this.txtCheckInSpecificRowLocation = new JABSRedisplayField();
        this.txtCheckInSpecificRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.txtCheckInSpecificRowLocation.setText(res.getString("lblDynamic"));
        this.txtCheckInSpecificRowLocation.setHorizontalAlignment(SwingConstants.CENTER);
        this.lblCheckInSpecificRowLocation.setLabelFor(txtCheckInSpecificRowLocation);
        
        titlePreDefinedPrewash =  new JABSFaddingLabel();
        this.titlePreDefinedPrewash.setText(res.getString("titlePreDefinedPrewash"));
        
        this.lblPrewashForLaundry =  new JLabel();
        this.lblPrewashForLaundry.setText(res.getString("lblPrewashForLaundry"));
        this.lblPrewashForCustomerRelated =  new JLabel();
        this.lblPrewashForCustomerRelated.setText(res.getString("lblPrewashForCustomerRelated"));
        this.lblPrewashForCustomerOwned =  new JLabel();
        this.lblPrewashForCustomerOwned.setText(res.getString("lblPrewashForCustomerOwned"));
        
        this.lblPrewashForLaundryArea =  new JLabel();
        this.lblPrewashForLaundryArea.setText(res.getString("lblArea"));
        this.txtPrewashForLaundryArea = new JABSRedisplayField();
        this.txtPrewashForLaundryArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblPrewashForLaundryArea.setLabelFor(txtPrewashForLaundryArea);
        
        this.lblPrewashForLaundryRowLocation =  new JLabel();
        this.lblPrewashForLaundryRowLocation.setText(res.getString("lblRowLocation"));
        this.txtPrewashForLaundryRowLocation = new JABSRedisplayField();
        this.txtPrewashForLaundryRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.lblPrewashForLaundryRowLocation.setLabelFor(txtPrewashForLaundryRowLocation);
        
        this.lblPrewashCustRelatedArea =  new JLabel();
        this.lblPrewashCustRelatedArea.setText(res.getString("lblArea"));
        this.txtPrewashCustRelatedArea = new JABSRedisplayField();
        this.txtPrewashCustRelatedArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblPrewashCustRelatedArea.setLabelFor(txtPrewashCustRelatedArea);
        
        this.lblPrewashCustRelatedRowLocation =  new JLabel();
        this.lblPrewashCustRelatedRowLocation.setText(res.getString("lblRowLocation"));
        this.txtPrewashCustRelatedRowLocation = new JABSRedisplayField();
        this.txtPrewashCustRelatedRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.txtPrewashCustRelatedRowLocation.setText(res.getString("lblDynamic"));
        this.txtPrewashCustRelatedRowLocation.setHorizontalAlignment(SwingConstants.CENTER);
        this.lblPrewashCustRelatedRowLocation.setLabelFor(txtPrewashCustRelatedRowLocation);
        
        this.lblPrewashCustOwnedArea =  new JLabel();
        this.lblPrewashCustOwnedArea.setText(res.getString("lblArea"));
        this.txtPrewashCustOwnedArea = new JABSRedisplayField();
        this.txtPrewashCustOwnedArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblPrewashCustOwnedArea.setLabelFor(txtPrewashCustOwnedArea);
        
        this.lblPrewashCustOwnedRowLocation =  new JLabel();
        this.lblPrewashCustOwnedRowLocation.setText(res.getString("lblRowLocation"));
        this.txtPrewashCustOwnedRowLocation = new JABSRedisplayField();
        this.txtPrewashCustOwnedRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        this.txtPrewashCustOwnedRowLocation.setText(res.getString("lblDynamic"));
        this.txtPrewashCustOwnedRowLocation.setHorizontalAlignment(SwingConstants.CENTER);
        this.lblPrewashCustOwnedRowLocation.setLabelFor(txtPrewashCustOwnedRowLocation);
    }

    /**
     * Builds the layout: the header grid goes north of the main tab pane. Tabs are added in a
     * fixed order, and several are added only when a module flag is already set at this point.
     */
    protected void jbInit()
    {
        initialize();
        
        try
		{
			// Read before stockLocationsPanel and jbInitTabSuppliers so the check-in and
			// supply-chain tabs can depend on it. A failure goes to the visible exception handler
			// and the flag stays false.
			this.hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
		}
		
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        
        // Row counter; line++ on the last component of a row moves the next component to the
        // following row.
        int line = 1;
        
        gridBagPanel.addComponent(lblCode,line, 1);
        gridBagPanel.addFilledComponent(txtCode, line, 2, 2, 1,GridBagConstraints.HORIZONTAL);
        
        // The non-business-days button sits at the right end of the code row. mapObjectToScreen
        // decides whether it is visible.
        gridBagPanel.addComponent(btnNonBusinessDays,line++,4,1,1);
        
        gridBagPanel.addComponent(lblDescription, line, 1);
        gridBagPanel.addFilledComponent(txtDescription, line++, 2, 2, 1,GridBagConstraints.HORIZONTAL);

        gridBagPanel.addComponent(lblBusinessUnit, line, 1);
        gridBagPanel.addFilledComponent(cmbBusinessUnit, line++, 2, 2, 1,GridBagConstraints.HORIZONTAL);

        gridBagPanel.addComponent(lblEmployee, line, 1);
        gridBagPanel.addFilledComponent(srfEmployee, line++, 2, 2, 1,GridBagConstraints.HORIZONTAL);

        gridBagPanel.addComponent(lblRemark, line, 1);
        gridBagPanel.addFilledComponent(txtRemark, line++, 2, 2, 1,GridBagConstraints.HORIZONTAL);

        
        // create the tabs panel, with all tabs inside
        tabPanel = new JTabbedPane();
        //tab services
        ABSGridBagPanel panelServices = new ABSGridBagPanel();
        panelServices.addFilledComponent(titleServices, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL);
        panelServices.addComponent(rbServiceToOther.getRBButton(1), 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
       
        panelServices.addComponent(rbServiceToOther.getRBButton(2), 3, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelServices.addFilledComponent(titleWorkOrderApproval, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        // The password label and field share row 2, column 2. The field's left inset of 20 plus 6
        // pixels per label character pushes it past the label; a 15-character label gives 20 + 90
        // = 110 pixels.
        panelServices.addComponent(lblPaswordWOAppoval, 2, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        // the password field is placed right of its label in the same cell
        panelServices.addComponent(txtPaswordWOApproval, 2, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20+lblPaswordWOAppoval.getText().length()*6, 0, 0));
        
        panelServices.addFilledComponent(lblServiceForType, 4, 1, 1, 1, GridBagConstraints.HORIZONTAL);
        panelServices.addComponent(cbServiceGarments, 5, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));

        panelServices.addComponent(cbServiceEmblems, 6, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));

        panelServices.addComponent(cbServiceDisposible, 7, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));

        panelServices.addComponent(cbServiceNonGarments, 8, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        // Add titleBackOrderAllocation
        panelServices.addFilledComponent(titleBackOrderAllocation, 4, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        panelServices.addComponent(cbIncludeBackOrderAllocationsInAvailabilityCalc, 5, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        if (cbUseGradeCategoryDefect != null) panelServices.addComponent(cbUseGradeCategoryDefect, 8, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        
        // Each tab grid is wrapped at BorderLayout NORTH so it keeps its preferred height at the
        // top of the tab.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(panelServices, BorderLayout.NORTH);
        
        //tab address
        ABSGridBagPanel addressPanel = new ABSGridBagPanel();

        // The address panel places its own components in the grid, starting at row 1, column 1,
        // over four columns.
        deliveryAddress.setComponentsOnPanel(addressPanel, 1, 1, 4);
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(addressPanel, BorderLayout.NORTH);
               
        
        //tab purchasing
        purchasingPanel = new JPanel(new BorderLayout());
        
        ABSGridBagPanel panelPurchasing = new ABSGridBagPanel();
        line = 1;
        
        panelPurchasing.addFilledComponent(titlePOApproval, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panelPurchasing.addComponent(lblPasswordForPOApproval, line, 1, 1, 1);
        panelPurchasing.addComponent(txtPasswordForPOApproval, line++, 2, 2, 1);

        panelPurchasing.addFilledComponent(titlePurchasingRoles, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panelPurchasing.addComponent(cbInternalSupplier, line, 1, 1, 1);
        // internal supplier
        panelPurchasing.addComponent(lblSupplier, line, 2, 1, 1);
        panelPurchasing.addComponent(txtSupplier, line++, 3, 1, 1);
        
        panelPurchasing.addComponent(cbInternalCustomer, line, 1, 1, 1);
        // internal customer
        panelPurchasing.addComponent(lblCustomer, line, 2, 1, 1);
        panelPurchasing.addComponent(txtCustomer, line++, 3, 1, 1);

        panelPurchasing.addComponent(cbBillToCompany, line,	1, 1, 1);
        panelPurchasing.addComponent(cmbLegalEntity, line++, 3, 1, 1);
                
        panelPurchasing.addFilledComponent(titlePurchaseRequisitions, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panelPurchasing.addComponent(this.cbAllowLinkPreqToReplenishmentPO, line++, 1, 3, 1);
        panelPurchasing.addComponent(this.cbAllowPreqAlternativeSupplier, line, 1, 3, 1);
        
        purchasingPanel.add(panelPurchasing, BorderLayout.NORTH);
        
        
       //tab suppliers
        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(suppliersTable, BorderLayout.CENTER);
         
        // stockRoom Stock Labels tab
        JTabbedPane panelStockLabels = new JTabbedPane();
             
        JPanel panel4 = new JPanel(new BorderLayout());
        panel4.add(stockLabelsTableNew, BorderLayout.CENTER);  
        JPanel panel5 = new JPanel(new BorderLayout());
        panel5.add(stockLabelsTableUsed, BorderLayout.CENTER);
              
        panelStockLabels.addTab(res.getString("titleGradeNew"), panel4);
        panelStockLabels.addTab(res.getString("titleGradeUsed"), panel5);
       
        // The stock labels tab needs PRINTSTOCKRECEPTIONSTICKERS. A failed check counts as no
        // license.
        boolean hasPRINTSTOCKRECEPTIONSTICKERS = false;
        try {
        	hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTSTOCKRECEPTIONSTICKERS");
        } catch (Exception ex) {
        	hasPRINTSTOCKRECEPTIONSTICKERS = false;
		}
        
        //tab picking
        pickingPanel = new JPanel(new BorderLayout());
        ABSGridBagPanel panelPicking = new ABSGridBagPanel();
        
        panelPicking.addFilledComponent(titlePickingParam, 1, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        
        panelPicking.addComponent(cbRegisterPickingStock, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        ABSGridBagPanel panelPicking1 = new ABSGridBagPanel();
        
        // Empty labels act as spacer columns: lb before the picking options and lb2 between them
        // and the batch and pick list fields.
        JLabel lb = new JLabel();
        lb.setSize(20,20);
        panelPicking1.addComponent(lb,1,1,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        panelPicking1.addComponent(cbWorkOrderPersGarm, 1, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelPicking1.addComponent(cbWorkOrderGeneralPool, 2, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelPicking1.addComponent(cbWorkOrderCustRelatedPool, 3, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelPicking1.addComponent(cbWorkOrderSalesNotes, 4, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelPicking1.addComponent(cbStockDelivery, 5, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));
        
        panelPicking1.addComponent(cbMounting, 6, 2, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0));     
        JLabel lb2 = new JLabel();
        lb2.setSize(60,20);
        panelPicking1.addComponent(lb2,1,3,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        
        
        panelPicking1.addComponent(lblGroupMinBatch,1,4,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        panelPicking1.addComponent(spGroupMinBatch,1,5,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));        
        panelPicking1.addComponent(lblGroupMaxBatch,2,4,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        panelPicking1.addComponent(spGroupMaxBatch,2,5,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));     
        panelPicking1.addComponent(lblCmbSeparatePickListPerArea,3,4,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        panelPicking1.addComponent(cmbSeparatePickListPerArea,3,5,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));
        panelPicking1.addComponent(cbPrintPickListFromPDA,4,4,2,1,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 20, 0, 0));     
        
        
        
        // The nested grid with options and batch fields goes under the register-picking check box.
        panelPicking.addComponent(panelPicking1,3,1);
        
        pickingPanel.add(panelPicking, BorderLayout.NORTH);
        
        // Tab order: services, service to, stock locations, address, purchasing, suppliers,
        // picking, then optional stock labels, special, PO split and out-of-service.
        tabPanel.addTab(res.getString("titleServices_Text"), panel);
                
        JPanel subPanelBU = new JPanel(new BorderLayout());
        subPanelBU.add(buTable, BorderLayout.CENTER);
        
        JPanel subPanelLogisticalScheme = new JPanel(new BorderLayout());
        subPanelLogisticalScheme.add(logisticalSchemeTable, BorderLayout.CENTER);
        
        JTabbedPane panelServiceTo = new JTabbedPane();
        panelServiceTo.addTab(res.getString("subTabServiceTo_BU"), subPanelBU);
        // The logistical scheme sub-tab needs EXTENDEDCUSTOMERSERVICE, read during initialize. Its
        // table is still read by getStockRoomServicingBUsFromTabs either way.
        if (hasEXTENDEDCUSTOMERSERVICE)
            panelServiceTo.addTab(res.getString("subTabServiceTo_LogisticalScheme"),
                    subPanelLogisticalScheme);
        tabPanel.addTab(res.getString("tabService_to"), panelServiceTo);
        // Built here rather than in initialize because it tests hasADVANCEDPURCHASING, which is
        // set at the start of jbInit.
        tabPanel.addTab(res.getString("titleStockLocations"), stockLocationsPanel());
        tabPanel.addTab(res.getString("Address"), panel2);
        tabPanel.addTab(res.getString("Purchasing"), purchasingPanel);
        tabbedPanelSuppliers = new JTabbedPane();
        
        // Must come after tabbedPanelSuppliers is created, since it fills that pane.
        jbInitTabSuppliers();
        tabPanel.addTab(res.getString("Suppliers"), tabbedPanelSuppliers);        
        tabPanel.addTab(res.getString("Picking"), pickingPanel);

        if(hasPRINTSTOCKRECEPTIONSTICKERS)
        	tabPanel.addTab(res.getString("StockLabels"), panelStockLabels); 
                
        // The special tab is always built. It is added here only if the ATP or WMS flag is already
        // true; mapObjectToScreen sets those flags and adds or removes the tab.
        jbInitTabSpecial();
        
        if (hasDETERMINEATP || hasWMSINTERFACE)
        	tabPanel.addTab(res.getString("tabSpecial"), tabSpecial);
       
        
        JPanel subPanel71 = new JPanel(new BorderLayout());
        subPanel71.add(this.cbUseSplittingCriteriaGarment, BorderLayout.NORTH);
        subPanel71.add(poSplittingCriteriaGarmentsTable, BorderLayout.CENTER);
        
        JPanel subPanel72 = new JPanel(new BorderLayout());
        subPanel72.add(this.cbUseSplittingCriteriaEmblem, BorderLayout.NORTH);
        subPanel72.add(poSplittingCriteriaEmblemsTable, BorderLayout.CENTER);
        
        JTabbedPane panelPOSplit = new JTabbedPane(); 
        panelPOSplit.addTab(res.getString("subTabPOSplit_Garments"), subPanel71);
        panelPOSplit.addTab(res.getString("subTabPOSplit_Emblems"), subPanel72);       
        
        // The PO split tab, with its garment and emblem sub-tabs, is shown only with the POSPLIT
        // module.
        if(hasPOSPLIT)
        	tabPanel.addTab(res.getString("tabPOSplit"), panelPOSplit);
        	  
       // tab out of service
        JPanel panelOutOfService = new JPanel(new BorderLayout());
        panelOutOfService.add(OOSTable, BorderLayout.CENTER);
        // Read for currentManagedBU, which refreshStoreNonUniquePerLocationSetting set to the
        // session unit during initialize if load had not set it. A failed check hides the tab.
        boolean hasPSPOOS = false;
        try
        {
        	hasPSPOOS = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(), "PSPOOS");
        }
        catch (Exception ex)
        {
        	hasPSPOOS = false;
        }
                
        if (hasPSPOOS) tabPanel.addTab(res.getString("OutOfService"),panelOutOfService);
                       
        // The header goes north and the tab pane fills the rest of the form.
        setLayout(new BorderLayout());
        add(gridBagPanel, BorderLayout.NORTH);
        add(tabPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the stock locations tab: a location types sub-tab, and a locations sub-tab holding
     * the volume check, the define button and, when a relevant module is licensed, the nested
     * check-in, CFC and truck tabs.
     */
    private JPanel stockLocationsPanel() {
    	JPanel panel = new JPanel(new BorderLayout());    	
    	JTabbedPane tabs = new JTabbedPane();
    	
    	JPanel panelLocation = new JPanel(new BorderLayout());
    	ABSGridBagPanel gbPanelLocation = new ABSGridBagPanel();
    	gbPanelLocation.addComponent(cbVolumeCheck, 1, 1, 1, 1);
        gbPanelLocation.addComponent(btnDefineLocations, 1, 2, 1, 1);
        gbPanelLocation.addFilledComponent(new JLabel(), 1,3,2,1, GridBagConstraints.HORIZONTAL);
        panelLocation.add(gbPanelLocation, BorderLayout.NORTH);
        
        tabsLocations = new JTabbedPane();
        
        // Which sub-tabs exist depends on licenses. The check-in sub-tab is later found by its
        // title, not by index.
        if(hasADVANCEDPURCHASING)
        	tabsLocations.addTab(res.getString("titleCheckInLocations"), checkInLocationsTabPanel());
        if(this.hasSHIPMENTLIST || hasPOSPLIT)
        	tabsLocations.addTab(res.getString("titleCFCLocations"), CFCLocationsTabPanel());
        if (hasWashRoomLicense) {
        	tabsLocations.addTab(res.getString("titleTruckLocations"), truckStockLocationsTable);
        }
        // The nested tab strip is placed only when at least one of its sub-tabs can exist.
        if(this.hasADVANCEDPURCHASING || this.hasSHIPMENTLIST || hasPOSPLIT || hasWashRoomLicense)
        	panelLocation.add(tabsLocations, BorderLayout.CENTER);
        
        tabs.addTab(res.getString("titleLocationTypes"), locationTypesTable);
        
        tabs.addTab(res.getString("titleLocations"), panelLocation);
        
        panel.add(tabs, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * Lays out three check-in rows and three prewash rows in five columns: row label, area label,
     * area, row-location label, row location.
     */
    private JPanel checkInLocationsTabPanel(){
    	JPanel panelCheckInLocations = new JPanel(new BorderLayout());
    	ABSGridBagPanel gbPanelCheckInLocations = new ABSGridBagPanel(); 
    	int line = 1;    	
    	gbPanelCheckInLocations.addFilledComponent(this.titlePreDefinedCheckIn,line++,1,5,1, GridBagConstraints.HORIZONTAL);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocation, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocationArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(txtCheckInLocationArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtCheckInRowLocation, line++, 5, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocationCustomer, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocationCustomerArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(cmbCheckInLocationCustomerArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInCustomerRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtCheckInCustomerRowLocation, line++, 5, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocationSpecific, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInLocationSpecificArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(cmbCheckInLocationSpecificArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblCheckInSpecificRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtCheckInSpecificRowLocation, line++, 5, 1, 1);    	
    	gbPanelCheckInLocations.addFilledComponent(this.titlePreDefinedPrewash,line++,1,5,1, GridBagConstraints.HORIZONTAL);
    	gbPanelCheckInLocations.addComponent(lblPrewashForLaundry, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashForLaundryArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(txtPrewashForLaundryArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashForLaundryRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtPrewashForLaundryRowLocation, line++, 5, 1, 1); 
    	gbPanelCheckInLocations.addComponent(lblPrewashForCustomerRelated, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashCustRelatedArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(txtPrewashCustRelatedArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashCustRelatedRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtPrewashCustRelatedRowLocation, line++, 5, 1, 1);  
    	gbPanelCheckInLocations.addComponent(lblPrewashForCustomerOwned, line, 1, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashCustOwnedArea, line, 2, 1, 1);
    	gbPanelCheckInLocations.addComponent(txtPrewashCustOwnedArea, line, 3, 1, 1);
    	gbPanelCheckInLocations.addComponent(lblPrewashCustOwnedRowLocation, line, 4, 1, 1);    	
    	gbPanelCheckInLocations.addComponent(txtPrewashCustOwnedRowLocation, line++, 5, 1, 1);  
    	
    	panelCheckInLocations.add(gbPanelCheckInLocations, BorderLayout.NORTH);
    	
    	return panelCheckInLocations;
    }
    
    /**
     * Rows: the move-to-transit option; the transit area and location; the receive area and
     * location; the delivery term.
     */
    private JPanel CFCLocationsTabPanel(){
    	JPanel panelCFCLocations = new JPanel(new BorderLayout());
    	ABSGridBagPanel gbPanelCFCLocations = new ABSGridBagPanel();    	
    	int line = 1;
    	
    	gbPanelCFCLocations.addFilledComponent(this.cbMoveItemsToTransitLocation, line++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        gbPanelCFCLocations.addComponent(lblTransitArea,line, 1);
        gbPanelCFCLocations.addComponent(cmbAreaCode,line, 2);
        gbPanelCFCLocations.addComponent(cmbTransitLocation,line++, 3);
      
        gbPanelCFCLocations.addComponent(lblReceiveShipmentLocation, line, 1);
        gbPanelCFCLocations.addComponent(cmbReceiveAreaCode, line, 2);
        gbPanelCFCLocations.addComponent(cmbReceiveLocation, line++, 3);
        
        gbPanelCFCLocations.addComponent(lblPODeliveryTerm, line, 1);
        // The days field and its label share one grid cell through a plain JPanel, which uses flow
        // layout by default.
        JPanel p = new JPanel();
        p.add(txtDays);
        p.add(lblDays);
        gbPanelCFCLocations.addComponent(p, line, 2, 1, 1);
        
        panelCFCLocations.add(gbPanelCFCLocations, BorderLayout.NORTH);
        
        return panelCFCLocations;
    }
    
     /**
      * Returns true after telling the user when the server reports defect items in this stock
      * room's stock. It also returns true when the check fails, so the defect box stays set
      * whenever the check cannot complete.
      */
     private boolean isDefect(){
    	try{
    		if(!ProxyAppServer.getInstance().getStockRoomMgr().existDefectItemsInStock(getCurrentObject().getID())){
    	    	return false; 
    		}else{
    			JOptionPane.showMessageDialog(this, res.getString("msgItemGradeCategory_exists"));
    			return true;
    		}    		    		    		
    		
    	}catch (Exception e){
    		// The exception is dropped without logging.
    		return true;
    	}
    }
   
    /**
     * Shows the msgCheckBoxes error and returns false when any of the six dependent picking
     * options is selected, and returns true otherwise.
     */
    private boolean checkCheckBoxes(){
    	boolean result = true;    	
        if(cbWorkOrderPersGarm.isSelected() || cbWorkOrderGeneralPool.isSelected() || cbWorkOrderCustRelatedPool.isSelected() || 
        		cbWorkOrderSalesNotes.isSelected() || cbStockDelivery.isSelected() || cbMounting.isSelected())
        {
        	result = false;
        	JOptionPane.showMessageDialog(this, res.getString("msgCheckBoxes"),res.getString("Error"),JOptionPane.ERROR_MESSAGE);
        }
    	
    	return result;
    }
   
    //tab picking  
    private boolean checkRegisterPicking(ArrayList originList, ArrayList stockRoomList)
    {
    	// Asks the server whether all pick list orders of the given origin codes in the listed
    	// stock rooms are processed; false shows an error. A failed call is only logged and keeps
    	// true, so validation continues.
    	boolean result = true;
    	try {
			result = ProxyAppServer.getInstance().getStockRoomMgr().allPickListOrdersProcessed(originList, stockRoomList);
			if(!result) JOptionPane.showMessageDialog(this, res.getString("msgThere_are_orders"),res.getString("Error"),JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e , res.getString("msgThere_are_orders"));
		}
		
    	return result;
    }
    
    /**
     * Reads the module licenses and plant settings and updates the picking options.
     * Returns the STORENONUNIQUEPERLOCATION setting.
    **/
    private boolean refreshStoreNonUniquePerLocationSetting(){
    	// Called from initialize and from each mapObjectToScreen. Besides its return value it
    	// refreshes every module flag, enables the picking widgets and, in modes 1 and 4,
    	// overwrites the per-area, PDA-print and batch fields with plant defaults.
    	boolean result = false;
    	// Before any record is loaded the session business unit is used.
    	if(currentManagedBU == null)
    		currentManagedBU = ABSSettings.getCurrentBusinessUnit();
    	try {
			hasWashRoomLicense = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"WASHROOM");			
		} catch (Exception ex) {
			hasWashRoomLicense = false;
		}
    	try {
			hasAdvancedPickingModule = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"ADVANCEDPICKING");			
		} catch (Exception ex) {
			hasAdvancedPickingModule = false;
		}
    	try {
			hasTransferStockModule = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"TRANSFERSTOCK");			
		} catch (Exception ex) {
			hasTransferStockModule = false;
		}
    	try {
			hasPickingAssistant = ProxyAppServer.getInstance().hasModule(currentManagedBU.getPlant().getCode(),"PICKINGASSISTANT");			
		} catch (Exception ex) {
			hasPickingAssistant = false;
		} 
    	
    	
    	
        try
		{
            // These three flags use the session plant rather than the managing unit's plant. A
            // failed check is printed and keeps the previous value.
            this.hasEXTENDEDCUSTOMERSERVICE = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCUSTOMERSERVICE");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
		try
		{
			this.hasSHIPMENTLIST = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SHIPMENTLIST");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}  
		try
		{
			this.hasPOSPLIT = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSPLIT");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The setting arrives as an Integer; any non-zero value counts as true.
		useStockroomLocationArea = (Integer)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(),
		"USESTOCKROOMLOCATIONAREA")==0?false:true;
    	
    	// When STORENONUNIQUEPERLOCATION is off, every register-picking option is cleared and
    	// locked. When it is on, enableCheckBoxes still unlocks each option only for its modules.
    	result = (Boolean) ProxyAppServer.getInstance().getSettingValue(currentManagedBU.getPlant(), "STORENONUNIQUEPERLOCATION");
    	enableCheckBoxes(result);//enable check boxes for context-sensitive options
    	
    	//uncheck all picking check boxes if the setting is off
    	if (!result)
    	{
      		cbWorkOrderPersGarm.setSelected(result);
      		cbWorkOrderGeneralPool.setSelected(result);
      		cbWorkOrderCustRelatedPool.setSelected(result);
      		cbWorkOrderSalesNotes.setSelected(result);
      		cbStockDelivery.setSelected(result);
      		cbMounting.setSelected(result);

      		cbRegisterPickingStock.setSelected(result);
    	}
    	
    	cbRegisterPickingStock.setEnabled(result);
    	// The per-area combo needs advanced picking and stock room areas. The batch spinners need
    	// advanced picking, and PDA printing also needs the picking assistant.
    	cmbSeparatePickListPerArea.setVisible(this.hasAdvancedPickingModule() && useStockroomLocationArea);
    	
    	lblGroupMinBatch.setVisible(hasAdvancedPickingModule());
        spGroupMinBatch.setVisible(hasAdvancedPickingModule());
        lblGroupMaxBatch.setVisible(hasAdvancedPickingModule());
        spGroupMaxBatch.setVisible(hasAdvancedPickingModule());
        cbPrintPickListFromPDA.setVisible(hasAdvancedPickingModule() && hasPickingAssistant);
        
        // Each isSettingUsedAsDefaultNoMsg result makes its widget editable.
        boolean defaultValue = ProxyAppServer.getInstance().isSettingUsedAsDefaultNoMsg(currentManagedBU.getPlant(), "PICKLISTPERSTOCKROOMAREA");
        boolean defaultValuePickGroupMax = ProxyAppServer.getInstance().isSettingUsedAsDefaultNoMsg(currentManagedBU.getPlant(), "PICKGROUPMAXBATCHVALUE");
        boolean defaultValuePickGroupMin = ProxyAppServer.getInstance().isSettingUsedAsDefaultNoMsg(currentManagedBU.getPlant(), "PICKGROUPMINBATCHVALUE");
        
        cmbSeparatePickListPerArea.setEnabled(defaultValue);
        spGroupMaxBatch.setEnabled(defaultValuePickGroupMax);
        spGroupMinBatch.setEnabled(defaultValuePickGroupMin);
        
        boolean defaultValuePrintPLFromPDA = ProxyAppServer.getInstance().isSettingUsedAsDefaultNoMsg(currentManagedBU.getPlant(), "PRINTPICKLISTFROMPDA");
        cbPrintPickListFromPDA.setEnabled(defaultValuePrintPLFromPDA);
        
        // New and duplicated records take plant values. The old-value fields are refreshed here so
        // they match what is shown.
        if (this.getMode() == 4 || this.getMode() == 1)    
        {
        	if (cmbSeparatePickListPerArea.isVisible())
        	{	
        		boolean pickListPerStockroomArea = (Integer)ProxyAppServer.getInstance().getSettingValue(currentManagedBU.getPlant(), "PICKLISTPERSTOCKROOMAREA") == 1;
        		cmbSeparatePickListPerArea.selectPerArea(pickListPerStockroomArea);
        	}
        	oldSeparatePickListPerArea = cmbSeparatePickListPerArea.isSelectedPerArea();
        	
        	if (cbPrintPickListFromPDA.isVisible())
        	{	
        		boolean printPickListFromPDA = (Integer)ProxyAppServer.getInstance().getSettingValue(currentManagedBU.getPlant(), "PRINTPICKLISTFROMPDA") == 1;
        		cbPrintPickListFromPDA.setSelected(printPickListFromPDA);  
        	}
        	oldPrintPickListFromPDA = cbPrintPickListFromPDA.isSelected();

        	
        	// Without advanced picking, both batch sizes are reset to 0.
        	if (hasAdvancedPickingModule()) 
        	{
        		Integer pickGroupMaxVal = (Integer)ProxyAppServer.getInstance().getSettingValue(currentManagedBU.getPlant(), "PICKGROUPMAXBATCHVALUE");
                int pickGroupMinVal = (Integer)ProxyAppServer.getInstance().getSettingValue(currentManagedBU.getPlant(),
				"PICKGROUPMINBATCHVALUE");
                
                // A batch value is kept only in mode 4 when its setting is editable. Example: in
                // mode 4 with PICKGROUPMAXBATCHVALUE editable, the copied maximum stays, while in
                // mode 1 it is always replaced by the setting.
                if (defaultValuePickGroupMax == false || (getMode() != 4))
                	spGroupMaxBatch.setValue(pickGroupMaxVal);
                if (defaultValuePickGroupMin == false || (getMode() != 4))
                	spGroupMinBatch.setValue(pickGroupMinVal);
        	}
        	else
        	{
        		spGroupMaxBatch.setValue(0);
        		spGroupMinBatch.setValue(0);
        	}
        	
    	}
    	 
    	return result;
    }
    
    /**
     * Disabling locks all six options. Enabling unlocks each by license: work order and both pools
     * need advanced picking, sales notes need advanced picking or washroom, stock delivery needs
     * advanced picking or transfer stock, and mounting needs washroom.
     */
    private void enableCheckBoxes(boolean enable)
    {
    	if(!enable)
    	{
    		cbWorkOrderPersGarm.setEnabled(false);
    		cbWorkOrderGeneralPool.setEnabled(false);
    		cbWorkOrderCustRelatedPool.setEnabled(false);
    		cbWorkOrderSalesNotes.setEnabled(false);
    		cbStockDelivery.setEnabled(false);
    		cbMounting.setEnabled(false);
    	}
    	else
    	{
    		cbWorkOrderPersGarm.setEnabled(this.hasAdvancedPickingModule());
    		cbWorkOrderGeneralPool.setEnabled(this.hasAdvancedPickingModule());
    		cbWorkOrderCustRelatedPool.setEnabled(this.hasAdvancedPickingModule());
    		cbWorkOrderSalesNotes.setEnabled(this.hasAdvancedPickingModule() || this.hasWashRoomLicense());
    		cbStockDelivery.setEnabled(this.hasAdvancedPickingModule() || this.hasTransferStockModule());
    		cbMounting.setEnabled(this.hasWashRoomLicense());    		
    	}    	
    }
    
    /**
     * Runs the form checks in order and stops at the first failure: options switched off in mode
     * 2, batch limits, the address fields, then the base class checks.
     */
    @Override
    protected boolean validateObject()
    {
      boolean ret = true;
      boolean verif = false;
      // in edit mode, unchecking a picking option is only allowed when all its pick list orders are processed
      if(this.getMode() == 2)
      {
    	  // An option counts as switched off when it was set on load, is now unchecked, and either
    	  // it or register-picking can still be edited. Each option sends its own origin codes;
    	  // the general and customer pools send the same code.
    	  if(oldRegisterPickingForWorkorder && !cbWorkOrderPersGarm.isSelected() && (cbWorkOrderPersGarm.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(1));
    		  originList.add(Integer.valueOf(3));
    		  originList.add(Integer.valueOf(4));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
    	  if(oldRegisterPickingForGeneralPool && !cbWorkOrderGeneralPool.isSelected() && (cbWorkOrderGeneralPool.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(2));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
    	  if(oldRegisterPickingForCustomerPool && !cbWorkOrderCustRelatedPool.isSelected() && (cbWorkOrderCustRelatedPool.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(2));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
    	  if(oldRegisterPickingForSalesNote && !cbWorkOrderSalesNotes.isSelected() && (cbWorkOrderSalesNotes.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(6));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
    	  if(oldRegisterPickingForStockDeliver && !cbStockDelivery.isSelected() && (cbStockDelivery.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(8));
    		  originList.add(Integer.valueOf(9));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
    	  if(oldRegisterPickingForMounting && !cbMounting.isSelected() && (cbMounting.isEnabled() || cbRegisterPickingStock.isEnabled()))
    	  {
    		  ArrayList originList = new ArrayList();
    		  originList.add(Integer.valueOf(10));
    		  
    		  ret = checkRegisterPicking(originList, stockRoomList);   	          	                     		      		        	  
    		  if(!ret) return false;          	        	  
    	  }
      }
      
      // Example: a minimum of 50 with a maximum of 20 fails; equal values pass.
      if(((Integer)spGroupMinBatch.getValue()).intValue() > ((Integer)spGroupMaxBatch.getValue()).intValue()){
    	  JOptionPane.showMessageDialog(this,res.getString("msgGroupMinBatchValue"),res.getString("Error"),JOptionPane.ERROR_MESSAGE);
    	  return false;
      }  
      
      // The address panel checks its own required fields before the base class validation runs.
      ret = deliveryAddress.checkNotNullFields();
		if (!ret)	return false;		
		
		ret = super.validateObject();
        
        return ret;
    }
    

	/**
	 * Copies the plant address of the selected business unit into the delivery address panel when
	 * clearAddress is true, or when street, street2, city, state and zip are each null, empty or
	 * '?'. Without a selected business unit nothing happens.
	 */
	public void defaultAddressUsingMangedBU(boolean clearAddress)
	{
		if(cmbBusinessUnit.getSelectedItem() == null)
			return;

		// Reads the panel into a scratch Address only to test whether it is empty; the stock room
		// is not changed here.
		Address adr = new Address();		
		deliveryAddress.mapPanelToObject(adr);
		
		// take the plant address if requested or if the current address is empty
		if (clearAddress == true || ((adr.getStreet() == null
				|| adr.getStreet().equals("") || adr.getStreet().equals("?"))
				&& (adr.getStreet2() == null || adr.getStreet2().equals("") || adr
						.getStreet2().equals("?"))
				&& (adr.getCity() == null || adr.getCity().equals("") || adr.getCity()
						.equals("?"))
				&& (adr.getState() == null || adr.getState().equals("") || adr.getState()
						.equals("?")) && (adr.getZipCode() == null
				|| adr.getZipCode().equals("") || adr.getZipCode().equals("?"))))
		{
			Plant p = null;
			
				try
				{
				p = (Plant) ProxyAppServer.getInstance().getPlantMgr().genericLoad(
						((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID(), 
						Plant.class);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
				}

			// A failed plant load is logged and leaves the panel as it was.
			if (p != null)
				deliveryAddress.mapObjectToPanel(p.getAddress());
		}
	}
	
	/**
	 * Return the flags last set by refreshStoreNonUniquePerLocationSetting. enableCheckBoxes reads
	 * them through these accessors.
	 */
	public boolean hasAdvancedPickingModule()
	{
		return hasAdvancedPickingModule;
	}
	
	public boolean hasTransferStockModule()
	{
		return hasTransferStockModule;
	}
	
	public boolean hasWashRoomLicense()
	{
		return hasWashRoomLicense;
	}
   
    /**
     * Creates the delivery-term, move-to-transit and transit and receive location widgets. The
     * transit label text is chosen here from useStockroomLocationArea and is not changed later.
     */
    protected void initializeTabCFCLocations()
	{
		this.lblPODeliveryTerm = new JLabel();
		lblPODeliveryTerm.setText(res.getString("lblPODeliveryTerm"));
		this.txtDays = new JABSNumberTextField();
		txtDays.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		// The delivery term accepts positive numbers up to 99 days.
		txtDays.setPositive(true);
		txtDays.setMaxValue(99);
		// initialize label	        
		this.lblPODeliveryTerm.setLabelFor(txtDays);
		 // initialize the label about the field shipment window - days...
        lblDays = new JLabel();
        lblDays.setText(res.getString("lblDays"));
		
        cbMoveItemsToTransitLocation = new JABSCheckBox();
        cbMoveItemsToTransitLocation.setText(res.getString("cbMoveItems_to_Transit_Location"));
        // Toggling the transit option re-runs the enable rules and clears both transit combos when
        // it is unchecked.
        cbMoveItemsToTransitLocation.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshTransitComboBoxes();
			}
		});
        
        // initialize panel "Transit Area" and corresponding Label
        this.lblTransitArea = new JLabel();
        // The text mentions the area only when stock room areas are used.
        this.lblTransitArea.setText(this.useStockroomLocationArea ? res.getString("lblTransitAreaRowLoc") : res.getString("lblTransitRowLoc"));
        
        this.cmbAreaCode = AreaComboBox.createComboBox();  
        // add action listener    		                
        cmbAreaCode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		});      
        this.cmbAreaCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
              
        // we need a combo with all location with type TRANSIT
        this.cmbTransitLocation = RowLocationComboBox.createComboBox();
        cmbTransitLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Changing the transit location re-runs the same enable rules.
        cmbTransitLocation.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshTransitComboBoxes();
						
			}
		});
        
        //--------------------- initialize panel "Receive Shipment Location" ---------------------------
        //---- create labels
        this.lblReceiveShipmentLocation = new JLabel();
        lblReceiveShipmentLocation.setText(res.getString("lblReceiveShipmentLocation"));
        //---- create comboBoxs
        this.cmbReceiveAreaCode = AreaComboBox.createComboBox();        
        // add action listener    		                
        cmbReceiveAreaCode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		});
        cmbReceiveAreaCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        
        // combo with the locations for receiving shipments
        this.cmbReceiveLocation = RowLocationComboBox.createComboBox();     
        cmbReceiveLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        
	}
    
    /**
     * Creates the ATP and WMS widgets. mapObjectToScreen sets their visibility for each record.
     */
    protected void initializeTabSpecial()
    {
      // DETERMINE ATP
      this.cbDetermineATP = new JABSCheckBox();
      this.cbDetermineATP.setText(res.getString("cbDetermineATP"));
         
      this.titleInterfaceWarehouseManagementSystem = new JABSFaddingLabel();
      this.titleInterfaceWarehouseManagementSystem.setText(res.getString("titleInterfaceWarehouseManagementSystem"));
      this.cbInterfaceWMSActive = new JABSCheckBox();
      this.cbInterfaceWMSActive.setText(res.getString("cbInterfaceWMSActive"));
      
      this.lblWmsOverflowLocation = new JLabel();
      this.lblWmsOverflowLocation.setText(res.getString("lblWmsOverflowLocation"));
      this.lblWmsOverflowLocationArea =  new JLabel();
      this.lblWmsOverflowLocationArea.setText(res.getString("lblArea"));
      this.txtWmsOverflowLocationArea = new JABSRedisplayField();
      this.txtWmsOverflowLocationArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      this.lblWmsOverflowLocationArea.setLabelFor(txtWmsOverflowLocationArea);
      this.lblWmsOverflowRowLocation =  new JLabel();
      this.lblWmsOverflowRowLocation.setText(res.getString("lblRowLocation"));
      this.txtWmsOverflowRowLocation = new JABSRedisplayField();
      this.txtWmsOverflowRowLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      this.lblWmsOverflowRowLocation.setLabelFor(txtWmsOverflowRowLocation);
    }

    /**
     * Each splitting check box toggles the add and delete buttons of its table. The garment and
     * emblem tables are built with the constants 2L and 4L.
     */
    protected void initializeTabPOSplit(){
        this.cbUseSplittingCriteriaGarment = new JABSCheckBox();
        cbUseSplittingCriteriaGarment.setText(res.getString("cbUseSplittingCriteria"));
        this.cbUseSplittingCriteriaGarment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{	
				poSplittingCriteriaGarmentsTable.refreshButtonsAddDelete(cbUseSplittingCriteriaGarment.isSelected());
			}
		});
        // create table with po splitting criteria
        poSplittingCriteriaGarmentsTable = new POSplittingCriteriaTable(this, 2L);
        poSplittingCriteriaGarmentsTable.setPreferredSize(new Dimension(300, 200));       
               
        this.cbUseSplittingCriteriaEmblem = new JABSCheckBox();
        // The emblem label is the shared text with a fixed English suffix appended.
        cbUseSplittingCriteriaEmblem.setText(res.getString("cbUseSplittingCriteria")+" for Emblems ");
        cbUseSplittingCriteriaEmblem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{	
				poSplittingCriteriaEmblemsTable.refreshButtonsAddDelete(cbUseSplittingCriteriaEmblem.isSelected());
			}
		});
        // create table with po splitting criteria
        poSplittingCriteriaEmblemsTable = new POSplittingCriteriaTable(this, 4L);
        poSplittingCriteriaEmblemsTable.setPreferredSize(new Dimension(300, 200));    
    }
    
    /**
     * Lays out the ATP option, then the WMS title, option and overflow row. It wraps the grid in
     * two NORTH-anchored BorderLayout panels so it stays at the top of the tab.
     */
    protected void jbInitTabSpecial()
    {
       panelSpecial = new ABSGridBagPanel(); 
       int idx = 1;
       
       panelSpecial.addComponent(this.cbDetermineATP, idx++, 1);
       
       panelSpecial.addFilledComponent(this.titleInterfaceWarehouseManagementSystem, idx++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
       panelSpecial.addComponent(this.cbInterfaceWMSActive, idx++, 1);
       panelSpecial.addComponent(this.lblWmsOverflowLocation, idx, 1, 1, 1);
       panelSpecial.addComponent(this.lblWmsOverflowLocationArea, idx, 2, 1, 1);
       panelSpecial.addComponent(this.txtWmsOverflowLocationArea, idx, 3, 1, 1);
       panelSpecial.addComponent(this.lblWmsOverflowRowLocation, idx, 4, 1, 1);    	
       panelSpecial.addComponent(this.txtWmsOverflowRowLocation, idx++, 5, 1, 1);
       
       JPanel panel6 = new JPanel(new BorderLayout());
       panel6.add(panelSpecial, BorderLayout.NORTH);
       
       tabSpecial = new JPanel(new BorderLayout());
       tabSpecial.add(panel6, BorderLayout.NORTH);
    }
    
    /**
     * Builds one StockRoomServicingBU per logistical scheme row, then merges customs and
     * service-day values from the business unit rows, matching rows by ID and business unit code.
     * Returns an empty list when the business unit table has no rows, even if logistical rows
     * exist.
     */
    public ArrayList<StockRoomServicingBU> getStockRoomServicingBUsFromTabs()
    {
        ArrayList<StockRoomServicingBU> srbuList = new ArrayList();
        ArrayList listBU = buTable.getTableModel().getDataArray();
        ArrayList listLogistic = logisticalSchemeTable.getTableModel().getDataArray();
        
        if(listBU == null || listBU.isEmpty())
            return srbuList;
        
        for(Iterator it1 = listLogistic.iterator(); it1.hasNext();)
        {
            ArrayList srbuLogistic = (ArrayList)it1.next();
            // Columns used: 0 is the ID as a Long, 1 the business unit code, and 5 to 11 the seven
            // day values as Integers. The business unit is a stub with ID -1 that holds only the
            // code.
            StockRoomServicingBU srbu = new StockRoomServicingBU((Long)srbuLogistic.get(0));
            srbu.setBusinessUnit(new BusinessUnit(-1));
            srbu.getBusinessUnit().setCode((String)srbuLogistic.get(1));
            
            srbu.setLogicalDaysDay1((Integer)srbuLogistic.get(5));
            srbu.setLogicalDaysDay2((Integer)srbuLogistic.get(6));
            srbu.setLogicalDaysDay3((Integer)srbuLogistic.get(7));
            srbu.setLogicalDaysDay4((Integer)srbuLogistic.get(8));
            srbu.setLogicalDaysDay5((Integer)srbuLogistic.get(9));
            srbu.setLogicalDaysDay6((Integer)srbuLogistic.get(10));
            srbu.setLogicalDaysDay7((Integer)srbuLogistic.get(11));           
            
            srbuList.add(srbu);
        }
        
        for(Iterator it1 = listBU.iterator(); it1.hasNext();)
        {
            ArrayList srbuBU = (ArrayList)it1.next();
            // Customs fields are set only when column 6 is a true Boolean and column 7 an
            // Employee. Example: a row with ID 5, code BU1, true and an employee marks the
            // logistical entry with ID 5 and code BU1 for customs with that employee.
            for(Iterator it2 = srbuList.iterator(); it2.hasNext();)
            {
                StockRoomServicingBU srbuToUpdate = (StockRoomServicingBU)it2.next();
                if (srbuBU.size() > 6 && srbuBU.get(6) instanceof Boolean &&
                        ((Boolean) srbuBU.get(6)).booleanValue() == true &&
                        srbuBU.size() > 7 && srbuBU.get(7) instanceof Employee &&
                        srbuToUpdate.getID() == ((Long)srbuBU.get(0)).longValue() &&
                        srbuToUpdate.getBusinessUnit().getCode().equals((String)srbuBU.get(1)))
                {
                    srbuToUpdate.setCustomsDeclaration(true);
                    srbuToUpdate.setCustomsEmployee((Employee)srbuBU.get(7));
                }                
            }            

            // Service days come from column 8 whenever the row has more than seven columns.
            for(Iterator it2 = srbuList.iterator(); it2.hasNext();)
            {
                StockRoomServicingBU srbuToUpdate = (StockRoomServicingBU)it2.next();
                if (srbuBU.size() > 7 &&
                        srbuToUpdate.getID() == ((Long)srbuBU.get(0)).longValue() &&
                        srbuToUpdate.getBusinessUnit().getCode().equals((String)srbuBU.get(1)))
                {
                    srbuToUpdate.setServiceDays(((Integer)srbuBU.get(8)).intValue());
                }                
            }
        }
        return srbuList;
    }
    
    /**
     * Example: transit option checked, areas not used and a transit-type location present gives a
     * disabled area combo and an enabled row combo. Unchecking clears both selections, so
     * mapScreenToObject stores no transit location.
     */
    public void refreshTransitComboBoxes()
    {
    	// before the refresh, enable/disable combo boxes (need refresh)
		cmbAreaCode.setEnabled(cbMoveItemsToTransitLocation.isSelected() && this.useStockroomLocationArea && this.existsLocationTypeTransit);
		cmbTransitLocation.setEnabled(cbMoveItemsToTransitLocation.isSelected() && this.existsLocationTypeTransit);	
			
		if(!cbMoveItemsToTransitLocation.isSelected())
		{	
			cmbAreaCode.setSelectedNullItem();
			cmbTransitLocation.setSelectedNullItem();
		}
   }
    
    /**
     * Reports whether the shown stock room has any location of type 12, the type the transit row
     * combo is refreshed with. A new record with ID -1 returns false without a query, and a failed
     * query is logged and counts as none.
     */
    public boolean checkLocationTransit()
    {
    	if(this.stockRoomID == -1) return false;	    	
    	
		SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("stockRoom", 1, Long.valueOf(stockRoomID), 9);
        sc.addCondition("A.LOCATIONTYPE_ID", 1, Integer.valueOf(12), 9);
        ArrayList data = null;
        try {
        	data = ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockRoomLocation.class);
        } catch (Exception e) {
        	ExceptionHandler.addToLog(e.getMessage());
        }
        
        return data!=null && data.size()>0; 
        
	}
    
    /**
     * Creates the suppliers table and, on its property changes, refreshes and re-enables the
     * supply-chain supplier combos. The null check covers changes fired before those combos are
     * created further down.
     */
    public void initializeTabSuppliers(){
    	suppliersTable = new StockRoomSupplierTable(this);
   	 	suppliersTable.addPropertyChangeListener(new PropertyChangeListener(){
        	 
			public void propertyChange(PropertyChangeEvent ev)
			{
				if(cmbExternalPreferredSupplier1 != null){
					refreshSupplyChainSuppliers();
					enableCmbSupplier();
				}
			}
		});	 
        suppliersTable.setPreferredSize(new Dimension(300, 200));
        suppliersTable.setPreferredSize(new Dimension(300, 200));
        initializeTabSupplyChainRuleForBackOrder();
    } 
    
    /**
     * Creates the per-grade check box and the three rule widget sets. The box's listener switches
     * between the all-categories sub-tab (0) and the new and used sub-tabs (1, 2), enabling only
     * the active widgets and tables, then re-applies enableCmbSupplier.
     */
    public void initializeTabSupplyChainRuleForBackOrder() {    	    	
    	titleSupplyChainRulesForBackOrders = new JABSFaddingLabel();
    	titleSupplyChainRulesForBackOrders.setText(res.getString("SupplyChainRuleForBackOrders"));
    	this.cbSupplyChainRulePerGradeCategory = new JABSCheckBox();
    	this.cbSupplyChainRulePerGradeCategory.setText(res.getString("cbSupplyChainRulePerGradeCategory"));
    	cbSupplyChainRulePerGradeCategory.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(cbSupplyChainRulePerGradeCategory.isSelected()){
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(0,false);
					// Component 0 is the grid that jbInitTabAllGradeCategories adds first to
					// panelAllGradeCategories, so this listener needs that layout to be done.
					ABSGridBagPanel gridPanel = (ABSGridBagPanel)panelAllGradeCategories.getComponent(0);
					Component[] components = gridPanel.getComponents();
					for(Component component: components){
						component.setEnabled(false);
					}
					internalSuppChainTableAll.setEnabled(false);
					internalSuppChainTableNew.setEnabled(true);
					internalSuppChainTableUsed.setEnabled(true);
					tabbedPanelSupplyChainRuleForBackOrders.setSelectedIndex(1);
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(1,true);
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(2,true);					
				}else{					
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(0,true);
					ABSGridBagPanel gridPanel = (ABSGridBagPanel)panelAllGradeCategories.getComponent(0);
					Component[] components = gridPanel.getComponents();
					for(Component component: components){
						component.setEnabled(true);
					}
					internalSuppChainTableAll.setEnabled(true);
					internalSuppChainTableNew.setEnabled(false);
					internalSuppChainTableUsed.setEnabled(false);
					tabbedPanelSupplyChainRuleForBackOrders.setSelectedIndex(0);
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(1,false);
					tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(2,false);
				}
				enableCmbSupplier();
			}
		});
    	// The three panels are created before their initializers, which only fill the widgets; the
    	// jbInitTab methods lay them out later.
    	panelAllGradeCategories =  new JPanel();    	
		initializeTabAllGradeCategories();
		panelCategoryNew =  new JPanel();    	
		initializeTabCategoryNew();
		panelCategoryUsed =  new JPanel();    	
		initializeTabCategoryUsed(); 		
    }
    
    /**
     * Builds set 1: purchasing choice buttons, internal and external supplier combos with fixed
     * flags, and the internal supply chain table.
     */
    public void initializeTabAllGradeCategories() {
    	lblPurchasingStockroom1 = new JLabel();
    	lblPurchasingStockroom1.setText(res.getString("lblPurchasingStockroom"));        
    	rbPurchasingStockroom1 = new PurchasingStockroomRBBtnGroup(this).createABSRBBtnGroup();        
        rbPurchasingStockroom1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(cmbInternalPreferredSupplier1 != null) {
					enableCmbSupplier();
				}
			}
		});
        cmbInternalPreferredSupplier1 = SupplierComboBox.createComboBox();
    	lblPurchasingStockroom1.setLabelFor(cmbInternalPreferredSupplier1);
    	cbFixedInternalPreferredSupplier1 = new JABSCheckBox();    	
    	cbFixedInternalPreferredSupplier1.setText(res.getString("lblFixed"));     	
    	lblExternalSupplier1 = new JLabel();
    	lblExternalSupplier1.setText(res.getString("lblExternalSupplier"));
    	cmbExternalPreferredSupplier1 = SupplierComboBox.createComboBox();
    	lblExternalSupplier1.setLabelFor(cmbExternalPreferredSupplier1);
    	cbFixedExternalPreferredSupplier1 = new JABSCheckBox();    	
    	cbFixedExternalPreferredSupplier1.setText(res.getString("lblFixed")); 
    	internalSuppChainTableAll = new InternalSupplyChainTable(this);
    	// Grade category 0 and definition level 1 match the all-category rule written by
    	// mapScreenToObjectSupplyChainRule; set 2 uses grade category 1 and set 3 grade category
    	// 2.
    	internalSuppChainTableAll.setGradeCategory(0);
    	internalSuppChainTableAll.setDefinitionLevel(1);
    }
    
    /**
     * Builds set 2 for grade category 1, with the same layout and listener as set 1.
     */
    public void initializeTabCategoryNew() {
    	lblPurchasingStockroom2 = new JLabel();
    	lblPurchasingStockroom2.setText(res.getString("lblPurchasingStockroom"));        
    	rbPurchasingStockroom2 = new PurchasingStockroomRBBtnGroup(this).createABSRBBtnGroup();        
        rbPurchasingStockroom2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(cmbInternalPreferredSupplier2 != null) {
					enableCmbSupplier();
				}
			}
		});
        cmbInternalPreferredSupplier2 = SupplierComboBox.createComboBox();
    	lblPurchasingStockroom2.setLabelFor(cmbInternalPreferredSupplier2);
    	cbFixedInternalPreferredSupplier2 = new JABSCheckBox();    	
    	cbFixedInternalPreferredSupplier2.setText(res.getString("lblFixed")); 
    	lblExternalSupplier2 = new JLabel();
    	lblExternalSupplier2.setText(res.getString("lblExternalSupplier"));
    	cmbExternalPreferredSupplier2 = SupplierComboBox.createComboBox();
    	lblExternalSupplier2.setLabelFor(cmbExternalPreferredSupplier2);
    	cbFixedExternalPreferredSupplier2 = new JABSCheckBox();    	
    	cbFixedExternalPreferredSupplier2.setText(res.getString("lblFixed")); 
    	internalSuppChainTableNew = new InternalSupplyChainTable(this);
    	internalSuppChainTableNew.setGradeCategory(1);
    	internalSuppChainTableNew.setDefinitionLevel(1);
    }
    
    /**
     * Builds set 3 for grade category 2, with the same layout and listener as set 1.
     */
    public void initializeTabCategoryUsed() {
    	lblPurchasingStockroom3 = new JLabel();
    	lblPurchasingStockroom3.setText(res.getString("lblPurchasingStockroom"));        
    	rbPurchasingStockroom3 = new PurchasingStockroomRBBtnGroup(this).createABSRBBtnGroup();        
        rbPurchasingStockroom3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(cmbInternalPreferredSupplier3 != null) {
					enableCmbSupplier();
				}
			}
		});
        cmbInternalPreferredSupplier3 = SupplierComboBox.createComboBox();
    	lblPurchasingStockroom3.setLabelFor(cmbInternalPreferredSupplier3);
    	cbFixedInternalPreferredSupplier3 = new JABSCheckBox();    	
    	cbFixedInternalPreferredSupplier3.setText(res.getString("lblFixed")); 
    	lblExternalSupplier3 = new JLabel();
    	lblExternalSupplier3.setText(res.getString("lblExternalSupplier"));
    	cmbExternalPreferredSupplier3 = SupplierComboBox.createComboBox();
    	lblExternalSupplier3.setLabelFor(cmbExternalPreferredSupplier3);        	
    	cbFixedExternalPreferredSupplier3 = new JABSCheckBox();    	
    	cbFixedExternalPreferredSupplier3.setText(res.getString("lblFixed"));
    	internalSuppChainTableUsed = new InternalSupplyChainTable(this);
    	internalSuppChainTableUsed.setGradeCategory(2);
    	internalSuppChainTableUsed.setDefinitionLevel(1);
    }
    
    /**
     * Adds the per-stock-room supplier table tab and, with advanced purchasing, the back-order
     * rule tab. The rule panel is built either way, so its widgets exist for the mapping methods.
     */
    public void jbInitTabSuppliers(){
    	tabbedPanelSuppliers.addTab(res.getString("Suppliers_per"), suppliersTable);
    	try{
			this.hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
		}
    	// The flag is read again just before so the tab decision uses a current value.
    	jbInitTabSupplyChainRuleForBackOrder();
    	if (hasADVANCEDPURCHASING){
    		tabbedPanelSuppliers.addTab(res.getString("SupplyChainRuleForBackOrders"), panelSuppyChainRuleForBackOrder);
    	}  			    	    	
    }
    
    /**
     * Puts the title and per-grade box at the top and the three sub-tabs below them. The sub-tabs
     * are laid out before being added so each panel already holds its grid and table.
     */
    public void jbInitTabSupplyChainRuleForBackOrder(){
    	panelSuppyChainRuleForBackOrder =  new JPanel();
    	tabbedPanelSupplyChainRuleForBackOrders =  new JTabbedPane();
    	JPanel dummyPanel = new JPanel();
    	ABSGridBagPanel dummyGridPanel = new ABSGridBagPanel();							
		dummyGridPanel.addFilledComponent(titleSupplyChainRulesForBackOrders, 1, 1, 6, 1, GridBagConstraints.HORIZONTAL);
		dummyGridPanel.addComponent(cbSupplyChainRulePerGradeCategory, 2, 1);
		dummyPanel.setLayout(new BorderLayout());
		dummyPanel.add(dummyGridPanel, BorderLayout.NORTH);
    	jbInitTabAllGradeCategories();
    	jbInitTabCategoryNew();
    	jbInitTabCategoryUsed();
    	// The add order defines indices 0, 1 and 2, which the per-grade listener and
    	// mapObjectToScreenSupplyChainRule rely on.
    	tabbedPanelSupplyChainRuleForBackOrders.addTab(res.getString("AllGradeCategories"), panelAllGradeCategories);
    	tabbedPanelSupplyChainRuleForBackOrders.addTab(res.getString("CategoryNew"), panelCategoryNew);
    	tabbedPanelSupplyChainRuleForBackOrders.addTab(res.getString("CategoryUsed"), panelCategoryUsed);    	
    	panelSuppyChainRuleForBackOrder.setLayout(new BorderLayout());
    	panelSuppyChainRuleForBackOrder.add(dummyPanel, BorderLayout.NORTH);
    	panelSuppyChainRuleForBackOrder.add(tabbedPanelSupplyChainRuleForBackOrders, BorderLayout.CENTER);
    }
    /**
     * Row 1 holds the purchasing choice buttons, the internal supplier and its fixed flag; row 2
     * holds the external supplier and its fixed flag in the same columns. The grid goes first, at
     * NORTH, so it is component 0 of the panel.
     */
    public void jbInitTabAllGradeCategories() {    	    	
    	ABSGridBagPanel gridPanel = new ABSGridBagPanel();
    	int line = 1;
    	gridPanel.addComponent(lblPurchasingStockroom1, line, 1);
    	gridPanel.addComponent(rbPurchasingStockroom1.getRBButton(1), line, 2, 1, 1);
    	gridPanel.addComponent(rbPurchasingStockroom1.getRBButton(2), line, 3, 1, 1);    	
    	gridPanel.addFilledComponent(cmbInternalPreferredSupplier1, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedInternalPreferredSupplier1, line++, 6);
    	gridPanel.addComponent(lblExternalSupplier1, line, 1);
    	gridPanel.addFilledComponent(cmbExternalPreferredSupplier1, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedExternalPreferredSupplier1, line++, 6);
    	panelAllGradeCategories.setLayout(new BorderLayout());
    	panelAllGradeCategories.add(gridPanel, BorderLayout.NORTH);
    	panelAllGradeCategories.add(internalSuppChainTableAll,BorderLayout.CENTER);
    }
    public void jbInitTabCategoryNew() {    	    	
    	ABSGridBagPanel gridPanel = new ABSGridBagPanel();
    	int line = 1;
    	gridPanel.addComponent(lblPurchasingStockroom2, line, 1);
    	gridPanel.addComponent(rbPurchasingStockroom2.getRBButton(1), line, 2, 1, 1);
    	gridPanel.addComponent(rbPurchasingStockroom2.getRBButton(2), line, 3, 1, 1);    	
    	gridPanel.addFilledComponent(cmbInternalPreferredSupplier2, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedInternalPreferredSupplier2, line++, 6);
    	gridPanel.addComponent(lblExternalSupplier2, line, 1);
    	gridPanel.addFilledComponent(cmbExternalPreferredSupplier2, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedExternalPreferredSupplier2, line++, 6);
    	panelCategoryNew.setLayout(new BorderLayout());
    	panelCategoryNew.add(gridPanel, BorderLayout.NORTH);
    	panelCategoryNew.add(internalSuppChainTableNew,BorderLayout.CENTER);
    }
    public void jbInitTabCategoryUsed() {    	    	
    	ABSGridBagPanel gridPanel = new ABSGridBagPanel();
    	int line = 1;
    	gridPanel.addComponent(lblPurchasingStockroom3, line, 1);
    	gridPanel.addComponent(rbPurchasingStockroom3.getRBButton(1), line, 2, 1, 1);
    	gridPanel.addComponent(rbPurchasingStockroom3.getRBButton(2), line, 3, 1, 1);    	
    	gridPanel.addFilledComponent(cmbInternalPreferredSupplier3, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedInternalPreferredSupplier3, line++, 6);
    	gridPanel.addComponent(lblExternalSupplier3, line, 1);
    	gridPanel.addFilledComponent(cmbExternalPreferredSupplier3, line, 4, 2, 1, GridBagConstraints.HORIZONTAL);
    	gridPanel.addComponent(cbFixedExternalPreferredSupplier3, line++, 6);
    	panelCategoryUsed.setLayout(new BorderLayout());
    	panelCategoryUsed.add(gridPanel, BorderLayout.NORTH);
    	panelCategoryUsed.add(internalSuppChainTableUsed,BorderLayout.CENTER);
    }

    /**
     * Opens the non-business days form for the current stockroom.
     **/
    public void actionNonBusinessDays(){
    	// The form is created with the current access level and the current stock room.
    	new StockroomNonBusinessDaysForm(getAccessLevel(), (StockRoom) currentObject);
    } 
    
    /**
     * Shows the loaded back-order rules: sets the per-grade box and the matching sub-tab enabling,
     * refills every supplier combo from the suppliers table, then fills each widget set from the
     * rule of its grade category.
     */
    private void mapObjectToScreenSupplyChainRule(StockRoom sr){
    	cbSupplyChainRulePerGradeCategory.setSelected(sr.getSupplyChainPerGradeCategory() == 1 ? true : false);
        if(cbSupplyChainRulePerGradeCategory.isSelected()){
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(0, false);
			ABSGridBagPanel gridPanel = (ABSGridBagPanel)panelAllGradeCategories.getComponent(0);
			Component[] components = gridPanel.getComponents();
			for(Component component: components){
				component.setEnabled(false);
			}
        	tabbedPanelSupplyChainRuleForBackOrders.setSelectedIndex(1);
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(1, true);
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(2, true);
        }else{
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(0, true);
        	ABSGridBagPanel gridPanel = (ABSGridBagPanel)panelAllGradeCategories.getComponent(0);
			Component[] components = gridPanel.getComponents();
			for(Component component: components){
				component.setEnabled(true);
			}
        	tabbedPanelSupplyChainRuleForBackOrders.setSelectedIndex(0);
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(1, false);
        	tabbedPanelSupplyChainRuleForBackOrders.setEnabledAt(2, false);        	
        }
        // supplier type 0 = external, 1 = internal
        cmbExternalPreferredSupplier1.refreshForSpecificSupplierTypeFromList(0, suppliersTable.getTableModel().getDataArray());
        // External combos are refreshed with supplier type 0 and internal ones with type 1, all
        // from the rows currently in the suppliers table.
        cmbExternalPreferredSupplier2.refreshForSpecificSupplierTypeFromList(0, suppliersTable.getTableModel().getDataArray());
        cmbExternalPreferredSupplier3.refreshForSpecificSupplierTypeFromList(0, suppliersTable.getTableModel().getDataArray());
        cmbInternalPreferredSupplier1.refreshForSpecificSupplierTypeFromList(1, suppliersTable.getTableModel().getDataArray());
        cmbInternalPreferredSupplier2.refreshForSpecificSupplierTypeFromList(1, suppliersTable.getTableModel().getDataArray());
        cmbInternalPreferredSupplier3.refreshForSpecificSupplierTypeFromList(1, suppliersTable.getTableModel().getDataArray());            
        // Kept so that mapScreenToObjectSupplyChainRule can choose the database flags.
        supplyChainRules = sr.getAllSupplyChainRules();
        if(supplyChainRules != null && supplyChainRules.size() >0){
	        for(SupplyChainRules supplyChainRule: supplyChainRules){
	        	if(supplyChainRule.getGradeCategory() == 0){
		        	rbPurchasingStockroom1.getRBButton(1).setSelected(supplyChainRule.getPurchasingStockroom() == 1);
			        rbPurchasingStockroom1.getRBButton(2).setSelected(supplyChainRule.getPurchasingStockroom() == 2);
			        cmbInternalPreferredSupplier1.setSelectedItem(supplyChainRule.getPreferredInternalSupplier());
			        cbFixedInternalPreferredSupplier1.setSelected(supplyChainRule.getFixedInternalSupplier() == 1);
			        cmbExternalPreferredSupplier1.setSelectedItem(supplyChainRule.getPreferredExternalSupplier());
			        cbFixedExternalPreferredSupplier1.setSelected(supplyChainRule.getFixedExternalSupplier() == 1);
	        	}
	        	if(supplyChainRule.getGradeCategory() == 1){
		        	rbPurchasingStockroom2.getRBButton(1).setSelected(supplyChainRule.getPurchasingStockroom() == 1);
			        rbPurchasingStockroom2.getRBButton(2).setSelected(supplyChainRule.getPurchasingStockroom() == 2);
			        cmbInternalPreferredSupplier2.setSelectedItem(supplyChainRule.getPreferredInternalSupplier());
			        cbFixedInternalPreferredSupplier2.setSelected(supplyChainRule.getFixedInternalSupplier() == 1);
			        cmbExternalPreferredSupplier2.setSelectedItem(supplyChainRule.getPreferredExternalSupplier());
			        cbFixedExternalPreferredSupplier2.setSelected(supplyChainRule.getFixedExternalSupplier() == 1); 
	        	}
	        	if(supplyChainRule.getGradeCategory() == 2){
		        	rbPurchasingStockroom3.getRBButton(1).setSelected(supplyChainRule.getPurchasingStockroom() == 1);
			        rbPurchasingStockroom3.getRBButton(2).setSelected(supplyChainRule.getPurchasingStockroom() == 2);
			        cmbInternalPreferredSupplier3.setSelectedItem(supplyChainRule.getPreferredInternalSupplier());
			        cbFixedInternalPreferredSupplier3.setSelected(supplyChainRule.getFixedInternalSupplier() == 1);
			        cmbExternalPreferredSupplier3.setSelectedItem(supplyChainRule.getPreferredExternalSupplier());
			        cbFixedExternalPreferredSupplier3.setSelected(supplyChainRule.getFixedExternalSupplier() == 1);
	        	}
	        }
        }else{
        	// With no rules, each set defaults to purchasing choice 1, which enableCmbSupplier
        	// turns into an enabled external supplier combo.
        	rbPurchasingStockroom1.getRBButton(1).setSelected(true);
        	rbPurchasingStockroom2.getRBButton(1).setSelected(true);
        	rbPurchasingStockroom3.getRBButton(1).setSelected(true);        	
        }                
        // Applies the enabling after the selections, so combos that the chosen purchasing option
        // disables are cleared.
        enableCmbSupplier();
    }
    
    /**
     * For the active set, purchasing choice 2 enables the internal supplier combo and choice 1 the
     * external one. Each fixed box follows its combo, and disabled combos are cleared together
     * with their fixed box. Combos of the inactive sets are never required.
     */
    private void enableCmbSupplier(){
    	// An enabled combo is required only when the suppliers table has rows. Example: set 1 with
    	// choice 2 and two supplier rows makes the internal combo enabled and required, while the
    	// external combo is cleared and its fixed box unchecked.
    	boolean hasSuppliers = suppliersTable.getTableModel().getDataArray() != null && suppliersTable.getTableModel().getDataArray().size() > 0;
    	if(!cbSupplyChainRulePerGradeCategory.isSelected()){
    		cmbInternalPreferredSupplier1.setEnabled(rbPurchasingStockroom1.getSelectedValue() == 2);
            cmbInternalPreferredSupplier1.setNotNull(hasSuppliers && cmbInternalPreferredSupplier1.isEnabled());
            cmbExternalPreferredSupplier1.setEnabled(rbPurchasingStockroom1.getSelectedValue() == 1);
            cmbExternalPreferredSupplier1.setNotNull(hasSuppliers && cmbExternalPreferredSupplier1.isEnabled());
            cbFixedInternalPreferredSupplier1.setEnabled(cmbInternalPreferredSupplier1.isEnabled());
            cbFixedExternalPreferredSupplier1.setEnabled(cmbExternalPreferredSupplier1.isEnabled());		            
            if(!cmbInternalPreferredSupplier1.isEnabled()){
            	cmbInternalPreferredSupplier1.setSelectedNullItem();
            	cbFixedInternalPreferredSupplier1.setSelected(false);
            }
            if(!cmbExternalPreferredSupplier1.isEnabled()){
            	cmbExternalPreferredSupplier1.setSelectedNullItem();
            	cbFixedExternalPreferredSupplier1.setSelected(false);
            }
            cmbInternalPreferredSupplier2.setNotNull(false);
            cmbExternalPreferredSupplier2.setNotNull(false);            
            cmbInternalPreferredSupplier3.setNotNull(false);
            cmbExternalPreferredSupplier3.setNotNull(false); 
        }else{
        	// Per-grade mode applies the same rules to sets 2 and 3 independently.
        	cmbInternalPreferredSupplier2.setEnabled(rbPurchasingStockroom2.getSelectedValue() == 2);        	             
            cmbInternalPreferredSupplier2.setNotNull(hasSuppliers && cmbInternalPreferredSupplier2.isEnabled());
            cmbExternalPreferredSupplier2.setEnabled(rbPurchasingStockroom2.getSelectedValue() == 1);        	     
            cmbExternalPreferredSupplier2.setNotNull(hasSuppliers && cmbExternalPreferredSupplier2.isEnabled());
            cbFixedInternalPreferredSupplier2.setEnabled(cmbInternalPreferredSupplier2.isEnabled());
            cbFixedExternalPreferredSupplier2.setEnabled(cmbExternalPreferredSupplier2.isEnabled());
            if(!cmbInternalPreferredSupplier2.isEnabled()){
            	cmbInternalPreferredSupplier2.setSelectedNullItem();
            	cbFixedInternalPreferredSupplier2.setSelected(false);
            }
            if(!cmbExternalPreferredSupplier2.isEnabled()){
            	cmbExternalPreferredSupplier2.setSelectedNullItem();
            	cbFixedExternalPreferredSupplier2.setSelected(false);
            }
            cmbInternalPreferredSupplier3.setEnabled(rbPurchasingStockroom3.getSelectedValue() == 2);        	            
            cmbInternalPreferredSupplier3.setNotNull(hasSuppliers && cmbInternalPreferredSupplier3.isEnabled());
            cmbExternalPreferredSupplier3.setEnabled(rbPurchasingStockroom3.getSelectedValue() == 1);        	             
            cmbExternalPreferredSupplier3.setNotNull(hasSuppliers && cmbExternalPreferredSupplier3.isEnabled());
            cbFixedInternalPreferredSupplier3.setEnabled(cmbInternalPreferredSupplier3.isEnabled());
            cbFixedExternalPreferredSupplier3.setEnabled(cmbExternalPreferredSupplier3.isEnabled());
            if(!cmbInternalPreferredSupplier3.isEnabled()){
            	cmbInternalPreferredSupplier3.setSelectedNullItem();
            	cbFixedInternalPreferredSupplier3.setSelected(false);
            }
            if(!cmbExternalPreferredSupplier3.isEnabled()){
            	cmbExternalPreferredSupplier3.setSelectedNullItem();
            	cbFixedExternalPreferredSupplier3.setSelected(false);
            }
            // The all-category combos keep their enabled state in this mode but are no longer
            // required.
            cmbInternalPreferredSupplier1.setNotNull(false);
            cmbExternalPreferredSupplier1.setNotNull(false);
        }      
    }
    
    /**
     * Keeps the mode-dependent buttons in step whenever the mode changes. The null checks cover
     * calls made before initialize has created the widgets.
     */
    @Override
    /** The suppliers, location types and locations are changed only while the stock room is (their buttons follow the mode). */
    public void setMode(int mode)
    {
        super.setMode(mode);
        // Locations can be defined only in mode 2, the same rule mapObjectToScreen applies.
        if (btnDefineLocations != null)
            btnDefineLocations.setEnabled(mode == 2);
        if (suppliersTable != null)
            suppliersTable.refreshButtons();
        if (locationTypesTable != null)
            locationTypesTable.refreshButtons();
    }

    /**
     * Detaches this form from the suppliers table's property change listeners before the base
     * class teardown.
     */
    public void actionDestroy()
    {
        suppliersTable.removePropertyChangeListener(this);
        super.actionDestroy();
    }

    // refreshes the supplier combos and keeps the selection when still available
    private void refreshSupplyChainSuppliers()
	{
    	// External combos get supplier type 0 and internal ones type 1. Each previous selection is
    	// restored only if the refreshed list still contains it; otherwise it is not restored.
    	ArrayList<StockRoomSupplier> suppliers = suppliersTable.getTableModel().getDataArray();
    	Supplier selectedSupplier = (Supplier)cmbExternalPreferredSupplier1.getSelectedItem();
    	cmbExternalPreferredSupplier1.refreshForSpecificSupplierTypeFromList(0, suppliers);
    	if (cmbExternalPreferredSupplier1.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbExternalPreferredSupplier1.setSelectedItem(selectedSupplier);
    	selectedSupplier = (Supplier)cmbExternalPreferredSupplier2.getSelectedItem();
    	cmbExternalPreferredSupplier2.refreshForSpecificSupplierTypeFromList(0, suppliers);
    	if (cmbExternalPreferredSupplier2.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbExternalPreferredSupplier2.setSelectedItem(selectedSupplier);
    	selectedSupplier = (Supplier)cmbExternalPreferredSupplier3.getSelectedItem();
    	cmbExternalPreferredSupplier3.refreshForSpecificSupplierTypeFromList(0, suppliers);
    	if (cmbExternalPreferredSupplier3.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbExternalPreferredSupplier3.setSelectedItem(selectedSupplier);
    	selectedSupplier = (Supplier)cmbInternalPreferredSupplier1.getSelectedItem();
    	cmbInternalPreferredSupplier1.refreshForSpecificSupplierTypeFromList(1, suppliers);
    	if (cmbInternalPreferredSupplier1.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbInternalPreferredSupplier1.setSelectedItem(selectedSupplier);
    	selectedSupplier = (Supplier)cmbInternalPreferredSupplier2.getSelectedItem();
    	cmbInternalPreferredSupplier2.refreshForSpecificSupplierTypeFromList(1, suppliers);
    	if (cmbInternalPreferredSupplier2.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbInternalPreferredSupplier2.setSelectedItem(selectedSupplier);
    	selectedSupplier = (Supplier)cmbInternalPreferredSupplier3.getSelectedItem();
    	cmbInternalPreferredSupplier3.refreshForSpecificSupplierTypeFromList(1, suppliers);
    	if (cmbInternalPreferredSupplier3.getSupplierTableModel().getDataArray().contains(selectedSupplier)) cmbInternalPreferredSupplier3.setSelectedItem(selectedSupplier);
    }
}
