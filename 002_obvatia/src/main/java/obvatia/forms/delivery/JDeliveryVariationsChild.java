/*
 * Provides the Swing panel for viewing, entering and maintaining one DeliveryVariations record
 * (product, size, finishing method, reason codes, delivery date, quantity and loan dates) for a
 * distribution point. mapObjectToScreen fills the screen from the record and settles the mode,
 * access level and which product picker is shown. Listeners on the pickers, date and checkboxes
 * then keep the dependent lists, price, delivery scheme, billing method and last-delivery display
 * in step. validateObject copies the screen into the record and runs a chain of local and server
 * checks, and create, store, load and remove pass the record to the delivery manager. Settings and
 * plant modules read in jbInit and the constructor decide which components exist and which checks
 * run.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.customer.CustomerProductContractView;
import obvatia.forms.customer.DeliverySchemeComboBox;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.garment.ReasonCodeComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSelectDeliveryDateField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Mode, access level, current object and parent object are inherited from JABSPresentationObject,
 * and nearly every method here branches on mode numbers 1, 2, 3, 4 and 6 and on access level 0
 * (full access) or 1.
 */
public class JDeliveryVariationsChild extends JABSPresentationObject
{
	ABSResourceBundle res;
	JLabel lblCustomer;
	JABSRedisplayField txtCustomer;
	JLabel lblDepartment;
	JABSRedisplayField txtDepartment;
	JLabel lblDistributionPoint;
	JABSRedisplayField txtDistributionPoint;
	JLabel lblProduct;
	ProductComboBox cmbProduct;
	JABSProductSearchField srfProduct;
	JLabel lblSize;
	SizeDefinitionComboBox cmbSize;
	JLabel lblFinishingMethod;
	FinishingMethodComboBox cmbFinishingMethod;
	JLabel lblReasonCode;
	ReasonCodeComboBox cmbReasonCode;
	/**
	 * ID of the reason code the reason-code item listener last acted on, -1 for none; the listener
	 * compares against it to react only to a real change, and showProductComponent uses it to
	 * reselect the reason after rebuilding the list.
	 */
	long lastValueforCmbReasonCode;
	JLabel lblDeliveryDate;
	JABSDateFieldDelivery dfDeliveryDate;
	JABSCheckBox cbAddToExistingPN;

	JLabel lblBillingMethod;
	JABSRedisplayField txtBillingMethod;

	JLabel lblQuantity;
	JABSSpinField sfQuantity;
	JABSCheckBox cbFixedAmount;
	JLabel lblReference;
	JABSStringTextField txtReference;
	/**
	 * Set in mapObjectToScreen from the distribution point's department; the server lookups in the
	 * listeners and in validateObject call customer.getID(), so they depend on mapObjectToScreen
	 * having run with a parent distribution point.
	 */
	Customer customer;

	private CustomerProductContractView cpContractView;
	JLabel lblOrigin;
	JABSRedisplayField txtOrigin;
	JABSCheckBox cbUpdateRentQty;
	JLabel lblAdjustmentReason;
	ReasonCodeComboBox cmbAdjustmentReason;
	private JLabel lblEndDate;
	private JABSDateField dfEndDate;
	private JLabel lblChargeStartDate; 	
	private JABSDateField dfChargeStartDate;
	protected JABSSelectDeliveryDateField dfPanel;

	private JLabel lblSelectProducts;
	private ABSRBBtnGroup productSelectionGroup;

	private JLabel lblPrice;
	private JLabel lblAmount;
	private JABSRealRedisplayField txtAmount;
	private JABSRedisplayField txtPrice;

	/**
	 * Filled in the constructor with the merchandise type numbers 2, 1, 3 and 4 and handed to
	 * cpContractView.setCustomer to limit which products it offers.
	 */
	ArrayList allowedTypesOfMerchandise = new ArrayList();

	
	/**
	 * Value of setting ALLOWALLPRODDELVAR, compared against the PRODUCT_* constants to pick the
	 * product picker shown at start; the UsedDefault flag below decides whether the radio group
	 * may be changed in modes 1 and 4.
	 */
	private int ssAllowAllProdDelVar;
	private boolean ssAllowAllProdDelVarUsedDefault;

	/**
	 * Values of the product selection radio group, which also serve as indexes into its option
	 * arrays: PRODUCT_PLPC fills the product combo through cpContractView, PRODUCT_ALL uses the
	 * search field, PRODUCT_CPL fills the combo with refreshAllProductListPerDistributionPoint.
	 */
	private final static int PRODUCT_PLPC = 0;
	private final static int PRODUCT_ALL = 1;
	private final static int PRODUCT_CPL = 2;

	boolean settingOverFreeQtyWarning;
	boolean settingCheckOnSiteInvLimit;
	boolean settingCheckOnSiteInvLimit3;

	private boolean showAllInOutscanSortBatch;

	private JABSCheckBox cbDeliveryScheme;
	private DeliverySchemeComboBox cmbDeliveryScheme;

	private DistributionPoint dp= null;
	/**
	 * Key of the last getProductListPerCustomerSmallInfo call (customer, product, size, finishing
	 * method and lastDate); plpcSav holds its result. -1 means nothing cached yet. plpcSav is also
	 * read by the rent business unit check and by actionDisplayBillingMethod.
	 */
	private long custSavID= -1, prodSavID= -1, sizeSavID= -1, fmSavID= -1;
	/**
	 * ID of the product ProductActionListener last handled, -1 for none; choosing the same product
	 * again leaves the quantity alone.
	 */
	private long oldProdID= -1;
	private ProductListPerCustomer plpcSav;
	private Date lastDate;

	private JLabel lblLastDelivery;
	private JLabel lblLastQuantity;
	private JABSRealRedisplayField txtLastQuantity;
	private JABSDateField dfLastDelivery;

	/**
	 * delVariationFixedQty is the fixed-amount checkbox value preset in modes 1 and 6;
	 * isDefaultDelVariationFixedQty decides whether that checkbox may be changed.
	 */
	private boolean delVariationFixedQty;
	private boolean isDefaultDelVariationFixedQty;
	private boolean isDvShowPriceInfo;
	/**
	 * Days added to the delivery date to suggest the end date and charge start date; with 14 and a
	 * delivery date on the 3rd, both are proposed for the 17th.
	 */
	private int defaultDaysForLoan;
	private boolean isDefaultSSDefaultDaysForLoan;

	private int ssDeliveryVarReference;

	/**
	 * Value of setting DELIVERYVARREASONCODE: 0 means no reason-code combo is built (cmbReasonCode
	 * stays null) and the adjustment reason combo follows cbUpdateRentQty; any other value builds
	 * cmbReasonCode, and 2 also makes it required.
	 */
	private int deliveryVarReasonCode;

	private boolean hasROUTEASSISTANTPDA;
	/**
	 * -1 when the setting cannot be read; values 1 and 2 turn the temporary delivery stop message
	 * in validateObject from a warning into a blocking error.
	 */
	private int ssALWAYSCONSIDERDELSTOPCPL= -1;
    private boolean hasRELATEDLOANBILLING; 
    /**
     * 0 turns off the rent business unit check; 1 asks the user to confirm; any other value
     * refuses the rent quantity update outright.
     */
    protected int ssRENTBUSINESSUNIT= 0;
    private boolean hasORS; 
    private boolean isShowDelVarBillingMethod;

    private boolean settingSHOWLASTDELINDELVARIATION; 
    

	private boolean hasSCRUTINY;
	private boolean isAllowDelVarWithoutRQA;
	
	private boolean hasPhaseInOutPLPC;

	private boolean isCustomerBDE;
    
    /**
     * Key of the last reason-code list refresh, compared in enableAditionalCombos and
     * refreshReasonCodesBasedOnAllowSales; -1 forces the next refresh to reload.
     */
    private long prevProductID = -1;
    private long prevSizeID = -1;
    private long prevFinishingMethodID = -1;
    private long prevSelectionProduct = -1;

    /**
     * Quantity of the record as it was shown; in mode 2 validateObject checks the change rather
     * than the total, so a record loaded with 10 and edited to -2 is checked as -12.
     */
    int oldAmount;

	private boolean hasLoadOptimizer;
	private DeliveryVariationsChildTable parentTable;
	/**
	 * Last billing method shown by actionDisplayBillingMethod, -1 while none was found; create
	 * writes it into the new record.
	 */
	private int billMethod = -1;

	/**
	 * Business unit IDs given to cpContractView.setCustomer when the panel is not opened from CPL.
	 */
	private long processingBuID;
	private long internalBuID;
	/**
	 * Value of setting MAINTAINDELIVERYVARIATION; when it is 1, mapObjectToScreen only allows
	 * editing records of origin 2 or 3.
	 */
	private int maintainDeliveryVariation;
	
	public JDeliveryVariationsChild()
	{
		this(null);
	}
	
	public JDeliveryVariationsChild(DataEntryFormIC dataEntryFormIC)
	{
		this(dataEntryFormIC, null);
	}

	/**
	 * The listeners registered here dereference components that only jbInit creates, so jbInit
	 * must already have run by the time the super call returns.
	 */
	public JDeliveryVariationsChild(DataEntryFormIC dataEntryFormIC, DeliveryVariationsChildTable parentTable)
	{
		super(dataEntryFormIC);
		// A new empty record is the current object until the form supplies one.
		setCurrentObject(new DeliveryVariations());
		this.parentTable = parentTable;
		try
		{
			// Each setting is read in its own try block, so one failing read is reported and
			// leaves its field at its default without stopping the others.
			settingOverFreeQtyWarning= ProxyAppServer.getInstance().getBooleanSettingValue("OVERFREEQTYWARNING");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		try
		{
			settingCheckOnSiteInvLimit= ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		try
		{
			settingCheckOnSiteInvLimit3= ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT3");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}

		try
		{
			showAllInOutscanSortBatch = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWALLINOUTSCANSORTBATCH");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}

		try
		{
			defaultDaysForLoan = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTDAYSFORLOAN");
			// Records whether DEFAULTDAYSFORLOAN is used as default; it decides whether the
			// suggested loan dates may still be edited.
			isDefaultSSDefaultDaysForLoan= ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTDAYSFORLOAN");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		
		try {
			// When the plant has module LOADOPTIMIZER, load maps rows through the parent table,
			// store sends only a few values, and disableFieldsForLoadOptimizer locks fields.
			hasLoadOptimizer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER"); 
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// On each delivery date change the end date and charge start date are recalculated as
		// delivery date plus defaultDaysForLoan, but only while the field is visible and either
		// enabled or the default-days setting is not used as default. The form is then marked
		// changed and the delivery scheme and billing method are refreshed, because both depend on
		// the date.
		dfDeliveryDate.addDateChangeListener(new DateChangeListener()
		{
			public void dateChanged(DateChangeEvent e)
			{
				if ((dfDeliveryDate.getSQLDate() != null) && (dfEndDate.isVisible()))
				{
					if (dfEndDate.isEnabled() || !isDefaultSSDefaultDaysForLoan)
				    dfEndDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
				}
				setSomethingChanged(true);
				checkDeliveryScheme();
			    if (dfDeliveryDate.getSQLDate()!= null && hasRELATEDLOANBILLING && dfChargeStartDate.isVisible()) {
					if (dfChargeStartDate.isEnabled() || !isDefaultSSDefaultDaysForLoan)
			        dfChargeStartDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
			    }
			    actionDisplayBillingMethod();
			}
		});

		try
		{
		hasROUTEASSISTANTPDA= ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
													"ROUTEASSISTANTPDS");
		}
		catch (Exception e)
			{
			// A failed module check counts as absent; when present, checkDeliveryScheme ticks the
			// scheme checkbox and locks it.
			hasROUTEASSISTANTPDA = false;
			ExceptionHandler.handle(e);
			}

		try
		{
			ssALWAYSCONSIDERDELSTOPCPL= ProxyAppServer.getInstance().getIntegerSettingValue("ALWAYSCONSIDERDELSTOPCPL");
		}
		catch (Exception e)
		{
			// -1 keeps the temporary delivery stop as a warning only.
			ssALWAYSCONSIDERDELSTOPCPL= -1;
			ExceptionHandler.handle(e);
		}

		try
		{
			ssRENTBUSINESSUNIT= ProxyAppServer.getInstance().getIntegerSettingValue("RENTBUSINESSUNIT");
		}
		catch (Exception e)
		{
			ssRENTBUSINESSUNIT= 0;
			ExceptionHandler.handle(e);
		}

		// Types are added in the order 2, 1, 3, 4.
		allowedTypesOfMerchandise.add(Integer.valueOf(2));
		allowedTypesOfMerchandise.add(Integer.valueOf(1));
		allowedTypesOfMerchandise.add(Integer.valueOf(3));
		allowedTypesOfMerchandise.add(Integer.valueOf(4));

		// The end date depends on the adjustment reason's inventory trigger, so every change of
		// that combo re-evaluates it.
		cmbAdjustmentReason.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					enableEndDate();					
				}
			});
		this.isCustomerBDE = false;
		try
		{
			// True only when the database code is exactly "BDE"; validateObject then skips the
			// check for clean counts and delivery notes in progress.
			this.isCustomerBDE = "BDE".equals(ProxyAppServer.getInstance().getDatabaseCode());
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			this.isCustomerBDE = false;
		}
		// Sets the end date and charge start fields to match the adjustment reason selected at
		// start.
		enableEndDate();
	}
	
	public JDeliveryVariationsChild(DataEntryFormIC dataEntryFormIC, DeliveryVariationsChildTable parentTable, long processingBuID, long internalBuID)
	{
		this(dataEntryFormIC, parentTable);
		this.processingBuID = processingBuID;
		this.internalBuID = internalBuID;
	}
	
	/**
	 * Clears the reason-code refresh key so the next refreshReasonCodesBasedOnAllowSales reloads
	 * the list whatever is selected.
	 */
	private void resetCachingProduct()
    {
        prevSelectionProduct = -1;
        prevProductID = -1;
        prevSizeID = -1;
        prevFinishingMethodID = -1;
    }

    /**
     * True only in mode 2 for a record whose origin is neither 3 nor 6 (the codes
     * getOriginDescription shows as "Manual" and "Electronic_Order"). It locks the reason fields
     * for trigger-3 reasons, drops temporary inventory triggers from the reason lists and relaxes
     * the end date check.
     */
    private boolean isInPending()
	{
    	if(getMode() == 2) {
	    	int dvOrigin = ((DeliveryVariations)getObject()).getOrigin();
	    	if(!(dvOrigin == 3 || dvOrigin == 6)) {
	    		return true;
	    	}
    	}
    	return false;
    }

	/**
	 * Shows the end date only when the adjustment reason has inventory trigger 3. In modes 2 and 3
	 * it is also locked for records with a cause note or an origin other than 3 and 6, and it is
	 * only editable in a mode other than 3 with access level 0. Hidden fields are cleared and lose
	 * their not-null rule so validation does not demand them. The charge start date follows the
	 * end date when module RELATEDLOANBILLING is present.
	 */
	protected void enableEndDate()
	{
		// Kept to detect a visibility flip, which needs a relayout at the end.
		boolean wasVisible = dfEndDate.isVisible();
		boolean isVisible = true;
		boolean isEnabled = true;
		
		if (cmbAdjustmentReason.getSelectedItem() == null || ((ReasonCode)cmbAdjustmentReason.getSelectedItem()).getInventoryTrigger() != 3)
		{
			isVisible = false;
		}
		if (isVisible) {
			PackingNote causeNote = ((DeliveryVariations)getObject()).getCauseNote();
			int origin = ((DeliveryVariations)getObject()).getOrigin();
			if (getMode() == 2 || getMode() == 3) {
				if (causeNote != null || (origin != 3 && origin != 6))
				isEnabled = false;
			}
		} else {
			isEnabled = false;
		}

		// isEnabled is always false when isVisible is false, so this branch runs exactly when the
		// end date must be hidden.
		if (!isVisible && !isEnabled)
		{
			dfEndDate.setVisible(false);
			lblEndDate.setVisible(false);
			dfEndDate.setEnabled(false);
			dfEndDate.setNotNull(false);
			dfEndDate.setDate(null);
			if (hasRELATEDLOANBILLING)
			{
				dfChargeStartDate.setEnabled(false);
				dfChargeStartDate.setNotNull(false);
				dfChargeStartDate.setDate(null);
				lblChargeStartDate.setVisible(false);
				dfChargeStartDate.setVisible(false);
			}
		}
		else
		{
			dfEndDate.setVisible(true);
			lblEndDate.setVisible(true);
			
			// Narrows the enabled state by mode and access level, so mode 3 or access level 1
			// always shows the date read-only.
			isEnabled= isEnabled == true && (getMode() != 3 && getAccessLevel() == 0)? true : false;

			dfEndDate.setEnabled(isEnabled);
			dfEndDate.setNotNull(isEnabled);
			if (hasRELATEDLOANBILLING)
			{
				dfChargeStartDate.setEnabled(getMode() != 3 && getAccessLevel() == 0);
				dfChargeStartDate.setNotNull(true);
				lblChargeStartDate.setVisible(true);
				dfChargeStartDate.setVisible(true);
			}
			
			// In modes 1 and 4 the dates are always replaced by delivery date plus
			// defaultDaysForLoan, and editability then follows isDefaultSSDefaultDaysForLoan
			// instead of the value computed above.
			if (getMode() == 1 || getMode() == 4)
			{
				if (dfDeliveryDate.getSQLDate() != null)
				{
					dfEndDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
					dfEndDate.setEnabled(isDefaultSSDefaultDaysForLoan);
					if (hasRELATEDLOANBILLING)
					{
						dfChargeStartDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
						dfChargeStartDate.setEnabled(isDefaultSSDefaultDaysForLoan);
					}
				}
			}
			else	
			{
			    // Fill in missing dates with the default loan period
				if (isEnabled && dfEndDate.getSQLDate() == null) {
					dfEndDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
					if (hasRELATEDLOANBILLING)
					{
						dfChargeStartDate.setDate(ABSUtil.getDatePlusDays(dfDeliveryDate.getSQLDate(), defaultDaysForLoan));
					}
				}
			    dfEndDate.setDate(dfEndDate.getSQLDate());
			    if (hasRELATEDLOANBILLING)
			       dfChargeStartDate.setDate(dfChargeStartDate.getSQLDate());
			}

		}

		// Only a change of visibility triggers revalidate and pack, which assumes the parent form
		// is a JDataEntryDialog.
		if ((wasVisible && !dfEndDate.isVisible()) ||(!wasVisible && dfEndDate.isVisible())) {
			this.revalidate();
			if (getParentDataEntryForm() != null)
			{
				 ((JDataEntryDialog)getParentDataEntryForm()).pack();
			}			
		}
	}

	/**
	 * Needs a selected distribution point, product, size and finishing method in the record and a
	 * loaded customer. The plant departments are cleared and the billing method shown on screen is
	 * stored. The server returns the new ID, and the count sequence for that distribution point,
	 * product, size and finishing method is then fetched and stored in the record.
	 */
	public void create() throws Exception
	{
		 // Evaluated before the record is sent, from the screen's adjustment reason and product
		 // selection.
		 boolean checkUL = checkUnrelatedLoan(); 
		 DeliveryVariations po= (DeliveryVariations) getCurrentObject();
		 po.setPlantDepartment(null);
		 po.setOldPlantDepartment(null);
		 po.setBillingMethod(billMethod);
		 po.setID(ProxyAppServer.getInstance().getDeliveryMgr().addDeliveryVariationsAndUnrelatedLoan(po, customer.getID(), checkUL));
		 long distributionPointID = po.getDistributionPoint().getID();
		 long productID = po.getProduct().getID();
		 long sizeDefinitionID = po.getSizeDefinition().getID();
		 long finishingMethodID = po.getFinishingMethod().getID();
		 po.setCountSequence((short) ProxyAppServer.getInstance().getContractMgr().getCountSequencePLPDP(distributionPointID, productID, sizeDefinitionID, finishingMethodID));
	}

	/**
	 * With the load optimizer and a parent table, the loaded record is replaced by the one
	 * parentTable.mapRowToObject builds from it.
	 */
	public PersistentObject load(long id) throws Exception
	{
	    DeliveryVariations dv = (DeliveryVariations) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, DeliveryVariations.class);
		if (hasLoadOptimizer && parentTable != null) {
			dv = (DeliveryVariations)parentTable.mapRowToObject(dv);
		}
		return dv;
	}

	public void remove() throws Exception
	{
		ProxyAppServer.getInstance().getDeliveryMgr().genericDelete(((DeliveryVariations) getCurrentObject()).getID(),
																	DeliveryVariations.class);
	}

	/**
	 * The load-optimizer path applies to records whose origin is not 3 and that have a cause note.
	 * It sends the amount change (original 12, now 15 gives +3), the delivery date as a long and
	 * the scheme ID, or -1 without a scheme; every other record gets a full generic update.
	 */
	public void store() throws Exception
	{
		DeliveryVariations currentDV = (DeliveryVariations)getCurrentObject();
		// Load optimizer: only the amount difference, delivery date and scheme are updated
		if (hasLoadOptimizer && currentDV.getOrigin() != 3 && currentDV.getCauseNote() != null) {
			ProxyAppServer.getInstance().getDeliveryMgr().updateDeliveryVariationsForLoadOptimizer(currentDV.getAmount() - currentDV.getOriginalAmount(), ABSUtil.fromDateToLong(currentDV.getDeliveryDate()), 
					(currentDV.getDeliveryScheme() != null? currentDV.getDeliveryScheme().getID() : -1), currentDV.getID());
		} else 
		ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(currentDV);
	}

	/**
	 * Whichever product picker is visible receives the focus; the combo wins when both report
	 * visible.
	 */
	public JComponent getFocusedComponent(int mode)
	{
		if (cmbProduct.isVisible()) {
			return cmbProduct;
		} else {
			return srfProduct;
		}
	}

  	/**
  	 * True only when an adjustment reason with inventory trigger 3 is selected and the product did
  	 * not come from the PRODUCT_PLPC list; create passes the result to the server.
  	 */
  	private boolean checkUnrelatedLoan(){
    	int productSelection = productSelectionGroup.getSelectedValue();
    	ReasonCode reason = ((ReasonCode)cmbAdjustmentReason.getSelectedItem());
    	if (reason != null && productSelection != PRODUCT_PLPC && reason.getInventoryTrigger() == 3) {
    		return true;
    	} else {
    		return false;
    	}
  	}

	/**
	 * Copies the screen into the record; validateObject calls it first, so every check there reads
	 * these values.
	 */
	protected void mapScreenToObject(PersistentObject po)
	{
		DeliveryVariations dv= (DeliveryVariations) po;
		
		// From CPL the record already carries its distribution point; otherwise the parent object
		// supplies it, and the result is also kept in dp for later server calls.
		if (isCalledFromCPL())
			dp= dv.getDistributionPoint();
		else
			dp= (DistributionPoint) getParentObject();
		
		dv.setDistributionPoint(dp);
		
		// Records of origin 3 always get soil count subtype 0.
		dv.setSoilCountSubType(dv.getOrigin()==3?0:dv.getSoilCountSubType());

		dv.setProduct(getCurrentProduct());
		dv.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
		dv.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
		if (cmbReasonCode != null)
		{
			dv.setReasonCode((ReasonCode)cmbReasonCode.getSelectedItem());
		}
		else
		{
			dv.setReasonCode(null);
		}
		dv.setDeliveryDate(dfDeliveryDate.getSQLDate());
		dv.setAmount(sfQuantity.getIntValue());
		dv.setFixedAmount(cbFixedAmount.isSelected());
		dv.setReference(txtReference.getText());
		dv.setUpdateRentQty(cbUpdateRentQty.isSelected());
		dv.setAdjustmentReason((ReasonCode)cmbAdjustmentReason.getSelectedItem());
		// A hidden end date is stored as null, so an old end date is dropped when the adjustment
		// reason no longer has trigger 3.
		if (dfEndDate.isVisible())  //impossible to have enddate without reasoncode
		{		
		  dv.setEndDate(dfEndDate.getSQLDate());
		} else {
		  dv.setEndDate(null);
		}
		// The charge start date is kept only when it is both visible and editable; a read-only
		// date is stored as null.
		if (hasRELATEDLOANBILLING && dfChargeStartDate.isEnabled() && dfChargeStartDate.isVisible())  //impossible to have chargestartdate without reasoncode
		{		
		  dv.setChargeStartDate(dfChargeStartDate.getSQLDate());
		} else {
		  dv.setChargeStartDate(null);			
		}
		
		dv.setDeliveryScheme((DeliveryScheme) cmbDeliveryScheme.getSelectedItem());

		// The price field holds either empty text (stored as null), the "<Multiple>" resource text
		// (stored as -1), or a number written by setPrice or mapObjectToScreen; any other text
		// makes Double.valueOf throw NumberFormatException.
		if (isDvShowPriceInfo)
		{
			dv.setAmount(sfQuantity.getIntValue());
			if (txtPrice.getText() == null || "".equals(txtPrice.getText()))
				dv.setPrice(null);
			else
			{ 
				if (res.getString("<Multiple>").equals(txtPrice.getText())){
					dv.setPrice(Double.valueOf(-1));
				} else
				{
				dv.setPrice(Double.valueOf(txtPrice.getText()));
			    }
			}

		}

		// Without module SCRUTINY the status is 0. With it, status 10 is set when the customer's
		// DV exclusion flag is 1 or the selected reason code excludes the check, and 11 otherwise.
		if (!hasSCRUTINY)
		{
			dv.setScrutinyStatus(0);
		} else  
		{
		  if ((customer != null && customer.getScrutinyExcludeCheckDV() == 1) ||
			  (cmbReasonCode != null && cmbReasonCode.getSelectedItem() != null && 
			  ((ReasonCode)cmbReasonCode.getSelectedItem()).isExcludeScrutinyCheck())) { //only if reasoncode is set
				dv.setScrutinyStatus(10);
			} else
			{
			  dv.setScrutinyStatus(11);	
			}
		}
		
		dv.setAddToExistingPN(cbAddToExistingPN.isSelected());		
	}

	/**
	 * Applies only in mode 2 with the load optimizer to records of origin other than 3 that have a
	 * cause note. It locks the product, size, reason and loan fields and the price, leaving
	 * quantity, delivery date and delivery scheme open, which are the values store sends for such
	 * records.
	 */
	private void disableFieldsForLoadOptimizer(DeliveryVariations deliveryVariations) {
		if (hasLoadOptimizer &&
			getMode() == 2 &&
			deliveryVariations.getOrigin() != 3 &&
			deliveryVariations.getCauseNote() != null) {
			cmbProduct.setEnabled(false);
			cmbSize.setEnabled(false);
			if (cmbReasonCode != null) {
				cmbReasonCode.setEnabled(false);				
			}
			if (cbFixedAmount != null) {
				cbFixedAmount.setEnabled(false);						
			}
			if (txtReference != null) {
				txtReference.setEnabled(false);
			}
			if (cbUpdateRentQty != null) {
				cbUpdateRentQty.setEnabled(false);
			}
			if (cmbAdjustmentReason != null) {
				cmbAdjustmentReason.setEnabled(false);
			}
			if (dfEndDate != null) {
				dfEndDate.setEnabled(false);
			}
			if (dfChargeStartDate != null) {
				dfChargeStartDate.setEnabled(false);
			}
			if (txtPrice != null) {
				txtPrice.setEnabled(false);
			}			
		}			
	}
	
	/**
	 * Returns false here; the CPL branches in this class only run where this method returns true.
	 */
	public boolean isCalledFromCPL()
	{
		return false;
	}

	public boolean isCalledFromORS()
	{
		return false;
	}
 
	/**
	 * Puts the same date into both the delivery date and the end date.
	 */
	public void setDate(Date date)
	{
		dfDeliveryDate.setDate(date);
		dfEndDate.setDate(date);
	}

	/**
	 * Settles mode and access level first, then fills the screen in an order the listeners depend
	 * on: distribution point and date, product picker, size and finishing method, reason codes,
	 * loan dates, delivery scheme and price. The field locks for the load optimizer and for origin
	 * 2 are applied last so they override the enabling done above.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
	    // Clears the reason-code refresh key so the reason list is reloaded for the new record.
	    prevProductID = -1;
	    prevSizeID = -1;
	    prevFinishingMethodID = -1;
		DeliveryVariations dv= (DeliveryVariations) po;
		DeliveryVariationsForm dvForm = null;
		if(getParentDataEntryForm() != null  && (getParentDataEntryForm() instanceof DeliveryVariationsChildTable.DeliveryVariationsDialog)){
			dvForm = ((DeliveryVariationsChildTable.DeliveryVariationsDialog)getParentDataEntryForm()).getDeliveryVariationsForm();
		}
		
			// When the outer form is in mode 2, a record in mode 2 or 3 becomes editable (access
			// 0, mode 2) only without a product conversion and when MAINTAINDELIVERYVARIATION is
			// not 1 or the origin is 2 or 3; otherwise it is read-only (access 1, mode 3). An
			// outer form in mode 3 always forces read-only.
			if (dvForm != null && dvForm.getMode() == 2) {
				if (getMode() == 3 || getMode() == 2) {
					if (dv.getProductConversionCPL() == null && (maintainDeliveryVariation != 1 || (dv.getOrigin()== 3) || (dv.getOrigin() == 2))) {
						setAccessLevel(0);
						setMode(2); 
					    if(getParentDataEntryForm() != null){
					        ((DeliveryVariationsChildTable.DeliveryVariationsDialog)getParentDataEntryForm()).refreshToolbar(0);
					    }
					} else {
						setAccessLevel(1);
						setMode(3);
					}
				}
		    } else if (dvForm != null && dvForm.getMode() == 3) {
		    	setAccessLevel(1);
		    	setMode(3);
		    }
			
			// Captured after the mode adjustment above; these two flags decide most of the
			// enabling below.
			boolean fullAccess= (getAccessLevel() == 0);
			boolean mode= (getMode() != 3);

			// New records in modes 1 and 4 always get origin 3; mode 4 also drops the cause note
			// and the product conversion.
			if(getMode() == 1 || getMode() == 4) { 
				dv.setOrigin(3);
			}
			if (getMode() == 4) {
				dv.setCauseNote(null);
				dv.setProductConversionCPL(null);
			}

			if (!isCalledFromCPL())
				dp= (DistributionPoint) getParentObject();
			else
				dp= dv.getDistributionPoint();

			// Without a distribution point the customer, department and date fields are left
			// untouched and customer stays as it was.
			if (dp != null)
			{
				try
				{
					Department department = dp.getDepartment();
					customer = dp.getDepartment().getCustomer();
					txtCustomer.setText(String.valueOf(customer.getNumber()),customer.getName(), cmbProduct);
					
					// cpContractView only needs the customer when products come from its list.
					if(ssAllowAllProdDelVar == PRODUCT_PLPC){
						cpContractView.setCustomer(customer, allowedTypesOfMerchandise, true);
					}
					txtDepartment.setText(String.valueOf(department.getNumber()), department.getDescription(), cmbProduct);
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
				}

				txtDistributionPoint.setText(String.valueOf(dp.getDistributionPointNumber()),dp.getDescription() , cmbProduct);

				// The date field gets the customer, department and distribution point IDs for its
				// day checks; in mode 1 it starts at getFirstDeliveryAndVisitOrMovedInDate and the
				// product combo is cleared.
				dfDeliveryDate.setCustomerID(dp.getDepartment().getCustomer().getID());
				dfDeliveryDate.setDepartmentID(dp.getDepartment().getID());
				dfDeliveryDate.setDistributionPointID(dp.getID());
				if (getMode() == 1)
				{
					dfDeliveryDate.setDate(dfDeliveryDate.getFirstDeliveryAndVisitOrMovedInDate());
					cmbProduct.setSelectedItem(null);
				}
				else
					dfDeliveryDate.setDate(dv.getDeliveryDate());

				dfPanel.setEnabled(mode && fullAccess);
			}

			// Adding to an existing packing note is offered only for products with pack type 2.
			if(dv.getProduct() != null && dv.getProduct().getPackType() == 2){
				cbAddToExistingPN.setEnabled(true);
			}else{
				cbAddToExistingPN.setEnabled(false);
			}
			cbAddToExistingPN.setSelected(dv.isAddToExistingPN());

			// The product selection may only be switched in modes 1 and 4, with full access,
			// outside CPL and when ALLOWALLPRODDELVAR is used as default.
			if (getMode()==1 || getMode()==4)
			{
				if (ssAllowAllProdDelVarUsedDefault&& isCalledFromCPL()==false)
					productSelectionGroup.setEnabled(fullAccess);
				else
					productSelectionGroup.setEnabled(false);
			}
			else
				productSelectionGroup.setEnabled(false);

				productSelectionGroup.setSelectedValue(ssAllowAllProdDelVar);
					
				// The product is selected again after showProductComponent because that method
				// empties and refills the pickers.
				if (cmbProduct.isVisible())
				  cmbProduct.refreshExtraObjectAndSelect(dv.getProduct());
				if (srfProduct.isVisible())
					srfProduct.setPersistentObject(dv.getProduct());

				if(ssAllowAllProdDelVar == PRODUCT_PLPC)
				{
					cpContractView.setMode(getMode());
					cpContractView.setProduct(dv.getProduct());
				}

				// From CPL the product and finishing method stay locked, and the size is editable
				// only when the stored size code is "*".
				if (isCalledFromCPL())
				{
					cmbProduct.setEnabled(false);
					srfProduct.setEnabled(false);
					boolean isStar= dv.getSizeDefinition() != null &&
									dv.getSizeDefinition().getCode().compareTo("*") == 0;
					cmbSize.setEnabled(isStar == true && mode && fullAccess);
					cmbFinishingMethod.setEnabled(false);
					cmbSize.refreshExtraObjectAndSelect(dv.getSizeDefinition());
					cmbFinishingMethod.refreshExtraObjectAndSelect(dv.getFinishingMethod());
				}

				sfQuantity.setIntValue(dv.getAmount());
				// Modes 1 and 6 take the fixed-amount default from the setting; other modes show
				// the record's own value.
				if (getMode() == 1 || getMode() == 6){
				   cbFixedAmount.setSelected(delVariationFixedQty);
				} else {
				   cbFixedAmount.setSelected(dv.isFixedAmount());				
				}
				cbFixedAmount.setEnabled(isDefaultDelVariationFixedQty && mode && fullAccess);
				txtReference.setText(dv.getReference());
				txtOrigin.setText(getOriginDescription(dv.getOrigin(), po));

				if (getMode() == 1 || getMode() == 4) {
					showProductComponent(ssAllowAllProdDelVar);
				}
				
				if (cmbProduct.isVisible())
				cmbProduct.refreshExtraObjectAndSelect(dv.getProduct());

				if (srfProduct.isVisible())
					srfProduct.setPersistentObject(dv.getProduct());

				// In mode 2 product, size and finishing method are locked; with the search field
				// the size and finishing method lists are first loaded for the product so the
				// stored values can be selected.
				if (getMode() == 2)
				{
					if (cmbProduct.isVisible()){
						cmbProduct.setEnabled(false);
					}
					if (srfProduct.isVisible())	
					{
						srfProduct.setPersistentObject(dv.getProduct());
						if (dv.getProduct()!=null)
						{
							cmbSize.refresh(dv.getProduct().getID());
							cmbFinishingMethod.refresh(dv.getProduct().getID());
						}
						srfProduct.setEnabled(false);
					}
					cmbSize.refreshExtraObjectAndSelect(dv.getSizeDefinition());
					cmbFinishingMethod.refreshExtraObjectAndSelect(dv.getFinishingMethod());
					cmbSize.setEnabled(false);
					cmbFinishingMethod.setEnabled(false);
				}

				// The reason combo follows mode and access, but a pending record with a trigger-3
				// reason keeps it locked. When editable, its caches are cleared and its list
				// reloaded; when locked, its model holds just the record's reason so that value
				// can still be displayed.
				if (cmbReasonCode != null){
					cmbReasonCode.setEnabled(mode && fullAccess);
					if (isInPending() && dv.getReasonCode()!= null && dv.getReasonCode().getInventoryTrigger() == 3) {
						cmbReasonCode.setEnabled(false);						
					}
					if (cmbReasonCode.isEnabled()) {
						cmbReasonCode.resetCaching();
						resetCachingProduct();
						refreshReasonCodesBasedOnAllowSales();
					} else {
						ArrayList dataModelForInquiry = new ArrayList();
						dataModelForInquiry.add(dv.getReasonCode());
						((ReasonCodeComboModel)cmbReasonCode.getModel()).setDataArray(dataModelForInquiry);
					}
					cmbReasonCode.setSelectedItem(dv.getReasonCode());
					// Stores the shown reason's ID, -1 for none, as the base for the item
					// listener's next comparison.
					lastValueforCmbReasonCode = (dv.getReasonCode() == null ? -1 :dv.getReasonCode().getID());
				}

				// Modes 3 and 4 select the stored size and finishing method after loading them
				// into the combos.
				if (getMode() == 4 || getMode() == 3)
				{
					if (srfProduct.isVisible())
						srfProduct.setPersistentObject(dv.getProduct());
					if (dv.getProduct()!=null)
					{
						cmbSize.refreshExtraObjectAndSelect(dv.getSizeDefinition());
						cmbFinishingMethod.refreshExtraObjectAndSelect(dv.getFinishingMethod());
						cmbSize.setSelectedItem(dv.getSizeDefinition());
						cmbFinishingMethod.setSelectedItem(dv.getFinishingMethod());
					}
				}


				if(cmbProduct.isVisible() && cmbProduct.getSelectedItem() !=null) {
			      enableAditionalCombos();
				}
			   
				cbUpdateRentQty.setSelected(dv.isUpdateRentQty());
				cmbAdjustmentReason.refreshExtraObjectAndSelect(dv.getAdjustmentReason());
				// With setting 0 the adjustment reason is editable and required only while
				// cbUpdateRentQty is ticked and enabled; with a reason-code combo the adjustment
				// reason is hidden and filled by that combo's listener instead.
				if (deliveryVarReasonCode == 0) {
					if (cbUpdateRentQty.isSelected() && cbUpdateRentQty.isEnabled()) {
					  cmbAdjustmentReason.setEnabled(mode && fullAccess);
					  cmbAdjustmentReason.setNotNull(true);
					}	
					else
					{
					  cmbAdjustmentReason.setEnabled(false);
					  cmbAdjustmentReason.setNotNull(false);
					}
					if (isInPending() && dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3) {
						cmbAdjustmentReason.setEnabled(false);						
					}
				} else {
					cmbAdjustmentReason.setVisible(false);
					lblAdjustmentReason.setVisible(false);
					cbUpdateRentQty.setEnabled(false);  
				}
				// The stored dates are set before enableEndDate, which in modes other than 1 and 4
				// only fills in dates that are missing.
				dfEndDate.setDate(dv.getEndDate());
				if (hasRELATEDLOANBILLING)
				{
				  dfChargeStartDate.setDate(dv.getChargeStartDate());
				}
				enableEndDate();
				
				// checkDeliveryScheme may clear or reload the scheme list, so the record's scheme
				// checkbox and scheme are restored after it; actionDeliveryScheme selects the
				// first scheme, which the next call then overrides.
				checkDeliveryScheme();
				cbDeliveryScheme.setSelected((dv.getDeliveryScheme() != null));
				actionDeliveryScheme();
				cmbDeliveryScheme.setSelectedItem(dv.getDeliveryScheme());
				
				// A stored price of -1 is shown as the "<Multiple>" text. Otherwise it is rounded
				// to the customer's currency decimals when that number is above 0, and the amount
				// is quantity times price: 5 pieces at 2.5 show 12.5. A failing currency lookup
				// leaves 0 decimals and the price unrounded.
				if (isDvShowPriceInfo)
				{
					
					if (dv.getPrice() != null)
					{ 
						int decimals = 0;
						if (dv.getPrice().doubleValue()== -1) {
							txtPrice.setText(res.getString("<Multiple>") );
						} else {
							if (customer != null)
							{
								Currency currency= null;
								try
								{
									currency= ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customer.getID());
								}
								catch (Exception e)
								{
								}

								if (currency != null)
								{	
									decimals= currency.getDecimals();
									txtAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
								}
							}
							txtPrice.setText("" + ((decimals > 0)?ABSUtil.round(dv.getPrice().doubleValue(), decimals): dv.getPrice().doubleValue()));
							txtAmount.setValue(dv.getAmount() * dv.getPrice().doubleValue());
						}
					}
					else
					{
						txtPrice.setText("");
						txtAmount.setText("");
					}
				}
				// The last delivery fields are shown only in modes 1, 4 and 6, and the frame is
				// repacked only when their visibility actually changes.
				if (settingSHOWLASTDELINDELVARIATION)
				{
					if (getMode() != 1 && getMode() != 6 && getMode() != 4)
					{
						if (lblLastDelivery.isVisible())
						{
							lblLastDelivery.setVisible(false);
							dfLastDelivery.setVisible(false);
							lblLastQuantity.setVisible(false);
							txtLastQuantity.setVisible(false);
							if (getParentFrame() != null)
								getParentFrame().pack();
						}
					}
					else
					{
						if (! lblLastDelivery.isVisible())
						{
							lblLastDelivery.setVisible(true);
							dfLastDelivery.setVisible(true);
							lblLastQuantity.setVisible(true);
							txtLastQuantity.setVisible(true);
							dfLastDelivery.setEnabled(false);
							if (getParentFrame() != null)
								getParentFrame().pack();
						}
					}
				}
				oldAmount = dv.getAmount();		
			// Applied after all enabling so its locks win.
			disableFieldsForLoadOptimizer(dv);
			// Mode 2 records of origin 2 get quantity, delivery date and, with full access, the
			// reason code back after the locks above.
			if (getMode() == 2 && dv.getOrigin() == 2) {
				if (cmbReasonCode != null){
					cmbReasonCode.setEnabled(mode && fullAccess);
				}
				sfQuantity.setEnabled(true);
				dfDeliveryDate.setEnabled(true);		
			}
			sfQuantity.requestFocus();
	}

    /**
     * Maps origin codes 1 to 8 to resource texts; origin 7 picks the abuse text for soil count
     * subtype 0 and the loss text otherwise, and any other code gives an empty string.
     */
    private String getOriginDescription(int originCode, PersistentObject po) {
    	String origin= "";
    	DeliveryVariations dv = (DeliveryVariations)po;

		switch (originCode)
		{

			case 1:
				origin= res.getString("Soil_Count"); break;
			case 2:
				origin= res.getString("Stock_Count"); break;
			case 3:
				origin= res.getString("Manual"); break;
			case 4:
				origin= res.getString("Packing_Note"); break;
			case 5:
				origin= res.getString("Delivery_Note"); break;
			case 6:
				origin= res.getString("Electronic_Order"); break;
			case 7:
				if (dv.getSoilCountSubType()== 0)
					origin= res.getString("Replacement_abuse");
				else
					origin= res.getString("Replacement_loss");
				break;
			case 8:
				origin= res.getString("Settlement"); break;
		}
		return origin;
    }
    
    /**
     * Sets the reason fields that depend on the selected product and returns at once when there is
     * none. With setting 0, merchandise types 1 and 2 enable cbUpdateRentQty, make the adjustment
     * reason editable and required only while it is ticked, and load the linen or garment reasons
     * respectively; type 3 locks both, and other types leave them alone. With a reason-code combo,
     * cbUpdateRentQty is locked and the reason list reloads only when product, size and finishing
     * method are all chosen and one differs from the stored key.
     */
    private void enableAditionalCombos() {
    	boolean fullAccess= (getAccessLevel() == 0);
		boolean mode= (getMode() != 3);
		
        Product prod = getCurrentProduct();
        if (prod == null) {
        	return;
        }
        int type = prod.getTypeOfMerchandise();
        if (deliveryVarReasonCode == 0) {
        	// Pending records get reason lists without the temporary inventory trigger.
        	boolean excludeTemporaryInventoryTrigger = isInPending();
		  
			if (type == 1)
			{
				cbUpdateRentQty.setEnabled(fullAccess && mode);
				cmbAdjustmentReason.setEnabled(fullAccess && mode && cbUpdateRentQty.isSelected());
			    cmbAdjustmentReason.setNotNull(fullAccess && mode && cbUpdateRentQty.isSelected());
				
			    if (cmbAdjustmentReason.isVisible() && cmbAdjustmentReason.isEnabled())
			   		cmbAdjustmentReason.refreshLinenReasonForDeliveryVar(excludeTemporaryInventoryTrigger);
			}
			if (type == 2)
			{
				cbUpdateRentQty.setEnabled(fullAccess && mode);
				cmbAdjustmentReason.setEnabled(fullAccess && mode && cbUpdateRentQty.isSelected());
			    cmbAdjustmentReason.setNotNull(fullAccess && mode && cbUpdateRentQty.isSelected());
				
			    if (cmbAdjustmentReason.isVisible() && cmbAdjustmentReason.isEnabled())
			        cmbAdjustmentReason.refreshGarmentReasonForDeliveryVar(excludeTemporaryInventoryTrigger);
			}
			if (type == 3)
			{
				cmbAdjustmentReason.setEnabled(false);
				cmbAdjustmentReason.setNotNull(false);
				cbUpdateRentQty.setEnabled(false);						
			}
        } else {
        	// Delivery Variation ReasonCode
        	cbUpdateRentQty.setEnabled(false);
        	// Prevent calling for each Combobox
			if (cmbReasonCode != null && cmbReasonCode.isVisible() 
					&& ((cmbProduct != null && cmbProduct.getSelectedItem() != null)  || (srfProduct != null && srfProduct.getSelectedProduct() != null))
					&& cmbSize != null && cmbSize.getSelectedItem() != null
					&& cmbFinishingMethod != null && cmbFinishingMethod.getSelectedItem() != null
					&& (prevSelectionProduct != productSelectionGroup.getSelectedValue() 
					|| prevSizeID !=  ((SizeDefinition)cmbSize.getSelectedItem()).getID() 
					|| prevFinishingMethodID != ((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID() 
					|| prevProductID != (cmbProduct.getSelectedItem() != null ? ((Product)cmbProduct.getSelectedItem()).getID() : srfProduct.getSelectedProduct().getID()))) {
				// The PRODUCT_ALL flag is passed so the list can depend on the picker in use;
				// refreshReasonCodesBasedOnAllowSales then reloads with the full key and stores
				// it.
				cmbReasonCode.refreshForDeliveryVariationsRC(type, (productSelectionGroup.getSelectedValue() == PRODUCT_ALL));
				refreshReasonCodesBasedOnAllowSales();
			}
        }
	}

	/**
	 * Reloads the reason codes for customer, product, size and finishing method, skipping it when
	 * no product is chosen, the combo does not exist or is not editable. The reload happens only
	 * when the picker mode or an ID differs from the stored key, which is then updated; choosing
	 * size 7 and then 8 reloads, choosing 8 again does not.
	 */
	public void refreshReasonCodesBasedOnAllowSales() {
		Product prod = getCurrentProduct();
		if (prod == null) {
			return;
		}
		if (cmbReasonCode == null || !cmbReasonCode.isEditable()) {
			return;
		}
		int type = prod.getTypeOfMerchandise();
		if (cmbReasonCode.isVisible() && ((cmbProduct != null && cmbProduct.getSelectedItem() != null) || (srfProduct != null && srfProduct.getSelectedProduct() != null)) && cmbSize != null
				&& cmbSize.getSelectedItem() != null && cmbFinishingMethod != null && cmbFinishingMethod.getSelectedItem() != null) {
			if (prevSelectionProduct != productSelectionGroup.getSelectedValue() || prevSizeID != ((SizeDefinition) cmbSize.getSelectedItem()).getID()
					|| prevFinishingMethodID != ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID()
					|| prevProductID != (cmbProduct.getSelectedItem() != null ? ((Product) cmbProduct.getSelectedItem()).getID()
							: srfProduct.getSelectedProduct().getID())) {
				boolean excludeTemporaryInventoryTrigger = isInPending();
				cmbReasonCode.refreshForDeliveryVariationsRC(type, false, excludeTemporaryInventoryTrigger, customer.getID(),
						cmbProduct.getSelectedItem() != null ? ((Product) cmbProduct.getSelectedItem()).getID() : srfProduct.getSelectedProduct().getID(),
						((SizeDefinition) cmbSize.getSelectedItem()).getID(), ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID());
			}
			prevSizeID = ((SizeDefinition) cmbSize.getSelectedItem()).getID();
			prevFinishingMethodID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
			prevProductID = (cmbProduct.getSelectedItem() != null ? ((Product) cmbProduct.getSelectedItem()).getID() : srfProduct.getSelectedProduct().getID());
			prevSelectionProduct = productSelectionGroup.getSelectedValue();
		}
	}
	
    /**
     * The visible combo wins and its empty selection gives null without falling back to the search
     * field; with neither picker visible the result is null.
     */
    private Product getCurrentProduct() {
		if (cmbProduct.isVisible())
		{
			Object o = cmbProduct.getSelectedItem();
			if (o != null) {
				return (Product)o;
			}
		} else
		if (srfProduct.isVisible())
		{
			return srfProduct.getSelectedProduct();
		}
		return null;
    }
    
    
	/**
	 * Switches between the three product pickers in modes 1 and 4 and does nothing from CPL. Each
	 * branch first removes the listeners of the other modes, remembers the product, empties the
	 * lists and then attaches its own listeners, so the emptying does not trigger product handling
	 * and no listener is registered twice. The remembered product is reselected where the new list
	 * contains it.
	 */
	private void showProductComponent(int selection) {
		if (isCalledFromCPL()) { // If we come from CPL, we should stay as we are.
     		return;
		}
 		boolean fullAccess= (getAccessLevel() == 0);
		// Unlike elsewhere, mode 2 also counts as read-only here.
		boolean mode= (getMode() != 3 && getMode() != 2);

		if (selection == PRODUCT_PLPC)
		{
			cmbProduct.setVisible(true);
			cmbProduct.setNotNull(true);
			cmbProduct.setEnabled(mode && fullAccess);
			srfProduct.setVisible(false);
			srfProduct.setEnabled(false);
			srfProduct.setNotNull(false);

			remove(cmbProduct, productListener);
			remove(cmbSize, sizeAndFinishingMethodListener);
			remove(cmbFinishingMethod, sizeAndFinishingMethodListener);
			srfProduct.removeActionListener(productListener);

			// Read before emptying, because removeAllItems clears the selection.
			Product lastSelectedPoduct = (Product)cmbProduct.getSelectedItem();
			cmbProduct.removeAllItems();
			cmbSize.removeAllItems();
			cmbFinishingMethod.removeAllItems();
			if (cmbReasonCode != null)
			   cmbReasonCode.removeAllItems();

			attach(cmbProduct, cpContractView.getMyActionListener());
			attach(cmbSize, cpContractView.getMyActionListener());
			attach(cmbFinishingMethod, cpContractView.getMyActionListener());
			
			// cpContractView refills product, size and finishing method combos for the customer
			// through its own listener.
			if (isCalledFromCPL())
				cpContractView.setCustomer(customer, allowedTypesOfMerchandise, true);
			else
				cpContractView.setCustomer(customer, allowedTypesOfMerchandise, true,isCalledFromORS(), getProcessingBuID(), getInternalBuID());
			if (lastSelectedPoduct != null)
			{
				cmbProduct.setSelectedItem(lastSelectedPoduct);
				cpContractView.refreshCombos(lastSelectedPoduct.getID());
			}
			else
				cmbProduct.setSelectedItem(null);

			cmbSize.setSelectedItemByID(cpContractView.getLastSizeDefinitionID());
			cmbFinishingMethod.setSelectedItemByID(cpContractView.getLastFinishingMethodID());
          	// -1 when no product is selected.
          	int type =  (cmbProduct.getSelectedItem() != null ?((Product)cmbProduct.getSelectedItem()).getTypeOfMerchandise():-1); 
          	
			// The reason list is reloaded for the product type and the last reason restored;
			// triggers 1 to 3 tick cbUpdateRentQty and copy the reason into the adjustment combo,
			// others untick it and empty that combo, and the end date is then re-evaluated.
			if (cmbReasonCode != null && cmbReasonCode.isVisible()) {
				cmbReasonCode.refreshForDeliveryVariationsRC(type, false);
				cmbReasonCode.setSelectedItemByID(lastValueforCmbReasonCode);
				ReasonCode rc = (ReasonCode)cmbReasonCode.getSelectedItem();
				if (rc != null) {
					if (rc.getInventoryTrigger() == 1 || 
					    rc.getInventoryTrigger() == 2 ||
					    rc.getInventoryTrigger() == 3){
						cbUpdateRentQty.setSelected(true);
						cmbAdjustmentReason.refreshExtraObjectAndSelect(rc);
					} else {
						cbUpdateRentQty.setSelected(false);
						cmbAdjustmentReason.removeAllItems();
					}
					enableEndDate();
				}	
			}
		}
		else
		if (selection == PRODUCT_ALL)
		{
			cmbProduct.setVisible(false);
			cmbProduct.setEnabled(false);
			cmbProduct.setNotNull(false);
			srfProduct.setVisible(true);
			srfProduct.setNotNull(true);
			srfProduct.setEnabled(mode && fullAccess);

			remove(cmbSize, cpContractView.getMyActionListener());
			remove(cmbFinishingMethod, cpContractView.getMyActionListener());

			// The search field keeps its product across the switch; sizes, finishing methods and
			// reason codes are reloaded for it.
			Product lastSelectedPoduct = srfProduct.getSelectedProduct();
			srfProduct.setPersistentObject(null);
			cmbSize.removeAllItems();
			cmbFinishingMethod.removeAllItems();

			srfProduct.addActionListener(productListener);
			attach(cmbSize, sizeAndFinishingMethodListener);
			attach(cmbFinishingMethod, sizeAndFinishingMethodListener);

			if (lastSelectedPoduct != null)
			{
				srfProduct.setPersistentObject(lastSelectedPoduct);
				cmbSize.refresh(lastSelectedPoduct.getID());
				cmbFinishingMethod.refresh(lastSelectedPoduct.getID());
				refreshReasonCodesBasedOnAllowSales();
			}
			else
			{
				srfProduct.setPersistentObject(null);
			}

		}
		else
		if (selection == PRODUCT_CPL)
		{
			cmbProduct.setVisible(true);
			cmbProduct.setNotNull(true);
			cmbProduct.setEnabled(mode && fullAccess);
			srfProduct.setVisible(false);
			srfProduct.setEnabled(false);
			srfProduct.setNotNull(false);

			remove(cmbProduct, cpContractView.getMyActionListener());
			remove(cmbSize, cpContractView.getMyActionListener());
			remove(cmbFinishingMethod, cpContractView.getMyActionListener());
			srfProduct.removeActionListener(productListener);

			Product lastSelectedPoduct = (Product)cmbProduct.getSelectedItem();
			cmbProduct.removeAllItems();
			cmbSize.removeAllItems();
			cmbFinishingMethod.removeAllItems();

			attach(cmbProduct, productListener);
			attach(cmbSize, sizeAndFinishingMethodListener);
			attach(cmbFinishingMethod, sizeAndFinishingMethodListener);

			// The CPL list depends on customer, distribution point, department and delivery date,
			// so this branch needs dp and customer set.
			if (isCalledFromCPL())
				cmbProduct.refreshAllProductListPerDistributionPoint(customer.getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate());
			else
				cmbProduct.refreshAllProductListPerDistributionPoint(customer.getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate(),false,isCalledFromORS());
			if (lastSelectedPoduct != null)
			{
				cmbProduct.setSelectedItem(lastSelectedPoduct);
				// Finishing methods are loaded only once a size is selected, because they are
				// filtered by size.
				cmbSize.refreshFinishedSizesForCPL(customer.getID(), lastSelectedPoduct.getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate());
				if (cmbSize.getSelectedItem() != null)
					cmbFinishingMethod.refresh(customer.getID(), lastSelectedPoduct.getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate(), ((SizeDefinition)cmbSize.getSelectedItem()).getID());
				cmbSize.setSelectedItemByID(cpContractView.getLastSizeDefinitionID());
				cmbFinishingMethod.setSelectedItemByID(cpContractView.getLastFinishingMethodID());
				refreshReasonCodesBasedOnAllowSales();
			}
			else
			{
				cmbProduct.setSelectedItem(null);
			}
		}
		// Size and finishing method editability is reset for every picker mode.
		cmbFinishingMethod.setEnabled(mode && fullAccess);
		cmbSize.setEnabled(mode && fullAccess);
		// The product still shown counts as chosen: choosing it again keeps the quantity typed.
		oldProdID = getCurrentProduct() == null ? -1 : getCurrentProduct().getID();
	}

	/**
	 * Adds the listener only if that same instance is not already registered, so switching modes
	 * repeatedly never stacks listeners.
	 */
	private void attach(JABSComboBox cmb, ActionListener al)
	{
		boolean alreadyExist = false;
		ActionListener[] actionListeners = cmb.getActionListeners();
		for (int i=0; i<actionListeners.length; i++)
		{
			if (actionListeners[i] == al)
			{
				alreadyExist = true;
				break;
			}
		}
		if (alreadyExist == false)
			cmb.addActionListener(al);
	}

	/**
	 * Removes every registration of that exact instance; a combo without it is left unchanged.
	 */
	private void remove(JABSComboBox cmb, ActionListener al)
	{
		ActionListener[] actionListeners = cmb.getActionListeners();
		for (int i=0; i<actionListeners.length; i++)
		{
			if (actionListeners[i] == al)
			{
				cmb.removeActionListener(al);
			}
		}
	}

	/**
	 * The scheme combo is editable and required only while the checkbox is ticked; ticking selects
	 * the first scheme in the list, and an empty list or an unticked box leaves no selection.
	 */
	private void actionDeliveryScheme()
	{
		cmbDeliveryScheme.setEnabled(cbDeliveryScheme.isSelected() );
		cmbDeliveryScheme.setNotNull(cbDeliveryScheme.isSelected() );
        ArrayList data = ((ABSPOTableModel)cmbDeliveryScheme.getModel()).getDataArray();
		if (cbDeliveryScheme.isSelected() && data != null && data.size() > 0)
			cmbDeliveryScheme.setSelectedItem(data.get(0));
		else
			cmbDeliveryScheme.setSelectedItem(null);
	}

	/**
	 * Calls the server only when customer, product, size, finishing method or date differs from
	 * the stored key. The key is stored before the call, so after a failure the same arguments
	 * keep returning null until one of them changes.
	 */
	public ProductListPerCustomer getProductListPerCustomer(long custID, long prodID, long sizeID, long fmID, Date date)
	{
		try
		{
			if (custID != custSavID || prodID != prodSavID || sizeID != sizeSavID || fmID != fmSavID || ABSUtil.compareSQLDates(date, lastDate) != 0)
			{
				custSavID= custID;
				prodSavID= prodID;
				sizeSavID= sizeID;
				fmSavID= fmID;
				lastDate = date;
				plpcSav= ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(custID, prodID, sizeID, fmID, ABSUtil.fromDateToLong(date));
			}
		}
		catch (Exception e)
		{
			custID= -1;
			plpcSav= null;
		}

		return plpcSav;
	}

	/**
	 * Offers delivery schemes only when customer, distribution point, product, size, finishing
	 * method and date are all set and the matching ProductListPerCustomer is a straight even
	 * exchange. Otherwise the checkbox is unticked and locked and the list cleared. Size code "*"
	 * is looked up as size -1. actionDeliveryScheme runs at the end in both cases to align the
	 * combo with the checkbox.
	 */
	private void checkDeliveryScheme()
	{
		Product prod= null;
		if (cmbProduct.isVisible())
		 prod = (Product)cmbProduct.getSelectedItem();
		else
		 prod = srfProduct.getSelectedProduct();
		SizeDefinition size = (SizeDefinition)cmbSize.getSelectedItem();
		FinishingMethod fm = (FinishingMethod)cmbFinishingMethod.getSelectedItem();
		Date date = dfDeliveryDate.getSQLDate();

		boolean serWithDelivSchemes= false;
		if (customer != null && dp != null && prod != null && size != null && fm != null && date != null)
		{
			ProductListPerCustomer plpc= null;
			// The cached result is reused when the key matches, avoiding a server call on every
			// listener event.
			if (customer.getID() == custSavID && prod.getID() == prodSavID && size.getID() == sizeSavID && fm.getID() == fmSavID && ABSUtil.compareSQLDates(date, lastDate) == 0)
				plpc= plpcSav;
			else
			{
				try
				{
					plpc= getProductListPerCustomer(customer.getID(), prod.getID(), (size.getCode().equals("*")? -1: size.getID()), fm.getID(), date);
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
					Exception e1= null;
				}
			}

			if (plpc != null && plpc.isStraightEvenExchange())
			{
				serWithDelivSchemes= true;
				cbDeliveryScheme.setEnabled(true);
				// With module ROUTEASSISTANTPDA the scheme is always ticked and cannot be
				// unticked.
				if (hasROUTEASSISTANTPDA)
				{
					cbDeliveryScheme.setSelected(true);
					cbDeliveryScheme.setEnabled(false);
				}
				cmbDeliveryScheme.refresh(dp.getID(), prod.getID(), size.getID(), fm.getID());
			}
		}


		if(!serWithDelivSchemes)
		{
			cbDeliveryScheme.setEnabled(false);
			cbDeliveryScheme.setSelected(false);
			cmbDeliveryScheme.clearField();
		}

		actionDeliveryScheme();
	}

 	/**
 	 * Only used with setting 0 and in mode 1: once finishing method, size and a product are
 	 * chosen, cbUpdateRentQty is enabled only when existsPLPC returns more than 1. When it is not,
 	 * or the product is merchandise type 3, the box is unticked and locked and the adjustment
 	 * reason cleared and locked. With a reason-code combo the box is always locked.
 	 */
 	private void actionEnableRentalQty()
	{
 		if (deliveryVarReasonCode == 0) {
	 		if (getMode() == 1)
	 		{
	 			if (cmbFinishingMethod.getSelectedItem() != null && cmbSize.getSelectedItem() != null && 
	 					(cmbProduct.getSelectedItem() != null || srfProduct.getSelectedProduct() != null))
	 			{
	 				ProductListPerCustomer plpc = new ProductListPerCustomer();
	 				plpc.setCustomer(customer);
	 				plpc.setProduct(cmbProduct.isVisible() ? (Product)cmbProduct.getSelectedItem() : srfProduct.getSelectedProduct());
	 				plpc.setSizeDefinition((SizeDefinition)cmbSize.getSelectedItem());
	 				plpc.setFinishingMethod((FinishingMethod)cmbFinishingMethod.getSelectedItem());

					boolean existPLPC = false;
					try
					{
						existPLPC= ProxyAppServer.getInstance().getContractMgr().existsPLPC(plpc, true) > 1;
					}
					catch(Exception e)
					{
						ExceptionHandler.handle(e);
					}

					cbUpdateRentQty.setEnabled(existPLPC);
	                if(!existPLPC || (plpc.getProduct().getTypeOfMerchandise() == 3))
	                {
	                    cbUpdateRentQty.setSelected(false);
	                    cbUpdateRentQty.setEnabled(false);
	                    cmbAdjustmentReason.clearField();
						cmbAdjustmentReason.setEnabled(false);
	                }
	 			}
	 		}
	 	}  else {
			cbUpdateRentQty.setEnabled(false);
		}
	}

	/**
	 * Reads the settings and modules first, since they decide which components are built (reason
	 * code, billing method, loan dates, price, last delivery) and which rules those get.
	 * Components are then created and laid out on a grid whose row counter moves only for rows
	 * that exist.
	 */
	protected void jbInit()
	{

		try
		{
			isDvShowPriceInfo = ProxyAppServer.getInstance().getBooleanSettingValue("DVSHOWPRICEINFO");
			ssDeliveryVarReference = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYVARREFERENCE");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		settingSHOWLASTDELINDELVARIATION= false;
		try
		{
			settingSHOWLASTDELINDELVARIATION= ProxyAppServer.getInstance().getBooleanSettingValue("SHOWLASTDELINDELVARIATION");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}

		try
		{
			// A failed read leaves the fixed amount unticked and the checkbox editable.
			delVariationFixedQty= (Boolean) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "DELIVERYVARIATIONFIXEDQTY");
			isDefaultDelVariationFixedQty= ProxyAppServer.getInstance().isSettingUsedAsDefault("DELIVERYVARIATIONFIXEDQTY");
		}
		catch (Exception ex) {
			delVariationFixedQty = false;
			isDefaultDelVariationFixedQty = true;
		}
		
		try {
			deliveryVarReasonCode = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYVARREASONCODE");
		} catch (Exception e) {
			// A missing setting behaves as 0, so no reason-code combo is built.
			deliveryVarReasonCode = 0;	//Backwardcompatibility if setting does not exists.
			ExceptionHandler.handle(e);
		}

		try
		{
			hasRELATEDLOANBILLING= ProxyAppServer.getInstance() .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
											"RELATEDLOANBILLING");
		}
		catch (Exception e)
		{
			hasRELATEDLOANBILLING= false;
			ExceptionHandler.handle(e);
		}

		try
		{
			hasSCRUTINY= ProxyAppServer.getInstance() .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
											"SCRUTINY");
		}
		catch (Exception e)
		{
			hasSCRUTINY= false;
			ExceptionHandler.handle(e);
		}

		// The billing method row exists only when SHOWDELVARBILLINGMETHOD is 1.
		isShowDelVarBillingMethod= false;
		try {
			isShowDelVarBillingMethod= (ProxyAppServer.getInstance().getIntegerSettingValue("SHOWDELVARBILLINGMETHOD")== 1);
		}
		catch (Exception e) {
			isShowDelVarBillingMethod = false;
			ExceptionHandler.handle(e);
		}

		try
		{
			ssAllowAllProdDelVar= ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWALLPRODDELVAR");
			ssAllowAllProdDelVarUsedDefault= ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWALLPRODDELVAR");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}

		// Defaults to true, so a failed read does not demand circulating rent quantities.
		isAllowDelVarWithoutRQA = true;
		try
		{
			isAllowDelVarWithoutRQA= ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
		}
		catch (Exception e)
		{
			isAllowDelVarWithoutRQA = true;
			ExceptionHandler.handle(e);
		}
		
		try
		{
			hasORS= ProxyAppServer.getInstance() .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
											"ORS");
		}
		catch (Exception e)
		{
			hasORS = false;
			ExceptionHandler.handle(e);
		}

		try
		{
			hasPhaseInOutPLPC= ProxyAppServer.getInstance() .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
											"PHASEINOUTPLPC");
		}
		catch (Exception e)
		{
			hasPhaseInOutPLPC = false;
			ExceptionHandler.handle(e);
		}

		try
		{
			maintainDeliveryVariation = ProxyAppServer.getInstance().getIntegerSettingValue("MAINTAINDELIVERYVARIATION");
		}
		catch (Exception e)
		{
			maintainDeliveryVariation = 0;	//Backwardcompatibility if setting does not exists.
			ExceptionHandler.handle(e);
		}
		
		res= ABSResourceBundle.getBundle("DeliveryVariations_Res");
		lblCustomer= new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer= new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

		lblDepartment= new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment= new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		lblDepartment.setLabelFor(txtDepartment);

		lblDistributionPoint= new JLabel();
		lblDistributionPoint.setText(res.getString("lblConsumptionPoint_Text"));
		txtDistributionPoint= new JABSRedisplayField();
		txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		lblDistributionPoint.setLabelFor(txtDistributionPoint);

		lblProduct= new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		cmbProduct= ProductComboBox.createComboBox();
		cmbProduct.setNotNull(true);
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		lblProduct.setLabelFor(cmbProduct);
		cmbProduct.addActionListener(productListener);
		cmbProduct.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				actionDisplayLastDelivery();
			}
			
		});

		srfProduct = new JABSProductSearchField();
		lblProduct.setLabelFor(srfProduct);
		srfProduct.setType('P');
		srfProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		srfProduct.setDisplayOneColumn(false);
		srfProduct.setFilterForBusinessUnit(true);
		srfProduct.setFilterForActive(true);
		srfProduct.setFilterForMultiPlantSetting();
		srfProduct.setNotNull(true);
		srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		// gives the search field the same behaviour as the product combo
		srfProduct.addActionListener(new ActionListener()
		{
			// Loads sizes and finishing methods for the product found, then reason codes and
			// billing method, which depend on them; clearing the search field does nothing here.
			public void actionPerformed(ActionEvent e)
			{
				Product prod = srfProduct.getSelectedProduct();
				if (prod != null)
				{
					cmbSize.refresh(prod.getID());
					cmbFinishingMethod.refresh(prod.getID());
					refreshReasonCodesBasedOnAllowSales();
					actionDisplayBillingMethod();
				 }
			}
		});
		srfProduct.addActionListener(productListener);

		lblSize= new JLabel();
		lblSize.setText(res.getString("lblSize_Text"));
		cmbSize= SizeDefinitionComboBox.createComboBox();
		cmbSize.setNotNull(true);
		cmbSize.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		cmbSize.getAccessibleContext().setAccessibleName(res.getString("lblSize_Text"));
		lblSize.setLabelFor(cmbSize);
		// Each size change recalculates the price when all three values are chosen, then refreshes
		// last delivery, reason codes and billing method.
		cmbSize.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Product prod = srfProduct.isVisible() ? srfProduct.getSelectedProduct() : (Product)cmbProduct.getSelectedItem();
				if (isDvShowPriceInfo && prod != null && cmbSize.getSelectedItem() != null && cmbFinishingMethod.getSelectedItem() != null)
					setPrice(prod);
				actionDisplayLastDelivery();
				refreshReasonCodesBasedOnAllowSales();
				actionDisplayBillingMethod();
			}
		});
		cmbSize.addActionListener(sizeAndFinishingMethodListener);

		lblFinishingMethod= new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
		cmbFinishingMethod= FinishingMethodComboBox.createComboBox();
		cmbFinishingMethod.setNotNull(true);
		cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		cmbFinishingMethod.getAccessibleContext().setAccessibleName(res.getString("lblFinishingMethod_Text"));

		lblFinishingMethod.setLabelFor(cmbFinishingMethod);
		// Also shows the finishing method's colour, given as a hex value, behind the combo editor,
		// and white when there is none.
		cmbFinishingMethod.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				actionDisplayLastDelivery();
				refreshReasonCodesBasedOnAllowSales();
				actionDisplayBillingMethod();

				// Finishing method colour
				FinishingMethod fm = (FinishingMethod)cmbFinishingMethod.getSelectedItem();
				if (fm != null && fm.getColor() != null) {
					cmbFinishingMethod.getEditor().getEditorComponent().setBackground(ABSUtil.getColorFromHexaValue(fm.getColor()));
				} else {
					cmbFinishingMethod.getEditor().getEditorComponent().setBackground(Color.WHITE);
				}
			}
		});
		
		// Separate listener so every finishing method change rechecks the delivery scheme.
		cmbFinishingMethod.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				checkDeliveryScheme();
			}
		});
		cmbFinishingMethod.addActionListener(sizeAndFinishingMethodListener);

		// The reason-code combo exists only for a non-zero DELIVERYVARREASONCODE and is required
		// when the setting is 2; elsewhere every use checks cmbReasonCode for null.
		if (deliveryVarReasonCode != 0) {
			lblReasonCode= new JLabel();
			lblReasonCode.setText(res.getString("ReasonCode"));
			cmbReasonCode= ReasonCodeComboBox.createComboBox(false, "DeliveryVariations", true);
			cmbReasonCode.setNotNull(deliveryVarReasonCode == 2 ? true : false);
			cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
			lastValueforCmbReasonCode = -1;
			lblReasonCode.setLabelFor(cmbReasonCode);
			// Acts only when the selection differs from lastValueforCmbReasonCode. Reasons with
			// inventory trigger 1, 2 or 3 tick cbUpdateRentQty and become the adjustment reason;
			// any other reason or none unticks it and empties the adjustment combo. enableEndDate
			// runs afterwards because the adjustment reason drives the end date.
			cmbReasonCode.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent ev)
				{
					ReasonCode rc = (ReasonCode)cmbReasonCode.getSelectedItem();
					if ((rc == null && lastValueforCmbReasonCode != -1) ||
						 (rc != null && lastValueforCmbReasonCode != rc.getID()))
					 {
					  lastValueforCmbReasonCode = rc == null ? -1 : rc.getID();
					  if (rc != null && (rc.getInventoryTrigger() == 1 || 
					      rc.getInventoryTrigger() == 2 ||
					      rc.getInventoryTrigger() == 3))
					  {
					    cbUpdateRentQty.setSelected(true);
					    cmbAdjustmentReason.refreshExtraObjectAndSelect(rc);
					  } else {
						  cbUpdateRentQty.setSelected(false);
						  cmbAdjustmentReason.removeAllItems();
					  }
					  enableEndDate();  
					}
				}
			});
			// When a reason is deselected and nothing replaces it, the rent quantity checkbox and
			// adjustment combo are reset.
			cmbReasonCode.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.DESELECTED)
					{
						if ((cmbReasonCode.getSelectedItem() == null && 
							 e.getItem() != null))
							resetReasonCodeDependentFields();
					}
				}
			});

		}

		productSelectionGroup= new ShowProductsRadioButtons().createABSRBBtnGroup();

		// Ignores events from other sources and switches pickers only in modes 1 and 4, so other
		// modes keep the picker set by mapObjectToScreen.
		productSelectionGroup.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (!evt.getSource().equals(productSelectionGroup))
					return;
				if (evt.getPropertyName().equals("selectedValue")) {
					int newValue = ((Integer)evt.getNewValue()).intValue();
					if (getMode() == 1 || getMode() == 4)
						showProductComponent(newValue);
				}
			}

		});

		lblSelectProducts = new JLabel();
		lblSelectProducts.setText(res.getString("labelSelectProducts"));
		lblSelectProducts.setLabelFor(productSelectionGroup);

		lblDeliveryDate= new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfPanel = (new JABSSelectDeliveryDateField(4, this));
		dfDeliveryDate= dfPanel.getDateField();
		boolean isRouteObligated = false;
		try {
			isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			isRouteObligated = false;
		}
		// With ROUTEOBLIGATED the date field checks stops; a failed read leaves the check off.
		dfDeliveryDate.setCheckStops(isRouteObligated);		
		dfDeliveryDate.setNotNull(true);
		dfDeliveryDate.setOnlyDepartmentDays(true);  
		lblDeliveryDate.setLabelFor(dfDeliveryDate);

		cbAddToExistingPN = new JABSCheckBox(res.getString("cbAddToExistingPN"));
		
		if (isShowDelVarBillingMethod) {
			lblBillingMethod = new JLabel();
			lblBillingMethod.setText(res.getString("lblBillingMethod_Text"));
			txtBillingMethod = new JABSRedisplayField();
			txtBillingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblBillingMethod.setLabelFor(txtBillingMethod);
		}

		
		lblQuantity= new JLabel();
		lblQuantity.setText(res.getString("lblQuantity_Text"));
		sfQuantity= new JABSSpinField();
		// Quantities are limited to -9999999 through 9999999; negative values are allowed and are
		// checked in validateObject.
		sfQuantity.setMinMaxValues(-9999999, 9999999);
		sfQuantity.setNotNull(true);
		sfQuantity.setLabel(res.getString("lblQuantity_Text"));
		// Keeps the amount equal to quantity times price: 3 pieces at 4.2 give 12.6. An empty or
		// "<Multiple>" price gives 0.
		sfQuantity.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e){
				//price  
				if (isDvShowPriceInfo) {
					if (txtPrice.getText()== null || "".equals(txtPrice.getText()) || res.getString("<Multiple>").equals(txtPrice.getText())) {
						txtAmount.setValue(0.0);
					} else {
						txtAmount.setValue((sfQuantity.getIntValue() * Double.valueOf(txtPrice.getText()).doubleValue()));
					}					
				}
			}
			
		});
		
		lblReference= new JLabel();
		lblReference.setText(res.getString("lblReference_Text"));
		txtReference= new JABSStringTextField();
		txtReference.setNoOfChars(15);
		// The reference holds at most 15 characters and is required when DELIVERYVARREFERENCE is
		// 1.
		txtReference.setNotNull(ssDeliveryVarReference == 1);
		txtReference.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblReference.setLabelFor(txtReference);
		

		cbFixedAmount= new JABSCheckBox();
		cbFixedAmount.setText(res.getString("cbFixedAmount_Text"));
		
		// cpContractView drives the product, size and finishing method combos; its last flag is
		// true only when the PRODUCT_PLPC picker is configured.
		cpContractView= new CustomerProductContractView(null,
														cmbProduct, cmbSize,
														cmbFinishingMethod,
														null, null, true, ssAllowAllProdDelVar == PRODUCT_PLPC);

		lblOrigin= new JLabel();
		lblOrigin.setText(res.getString("lblOrigin_Text"));
		txtOrigin= new JABSRedisplayField();
		txtOrigin.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblOrigin.setLabelFor(txtOrigin);

		cbUpdateRentQty= new JABSCheckBox();
		cbUpdateRentQty.setText(res.getString("cbUpdateRent_Text"));
		// With setting 0 the adjustment reason follows the checkbox and is cleared when it is
		// unticked. After enableEndDate, ticking the box for a cached ProductListPerCustomer whose
		// rent business unit is another unit asks for confirmation when RENTBUSINESSUNIT is 1 (No
		// unticks it) and otherwise shows an error and unticks it. Product-dependent enabling is
		// then redone.
		cbUpdateRentQty.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (deliveryVarReasonCode == 0) {
					if (cbUpdateRentQty.isSelected() && cbUpdateRentQty.isEnabled())
					{
						boolean fullAccess= (getAccessLevel() == 0);
					    boolean mode= (getMode() != 3);
						cmbAdjustmentReason.setEnabled(fullAccess && mode);
						cmbAdjustmentReason.setNotNull(true);
					}
					else
					{
						cmbAdjustmentReason.setEnabled(false);
						cmbAdjustmentReason.setNotNull(false);
						cmbAdjustmentReason.setSelectedItem(null);
					}
				}
				enableEndDate();
				if (cbUpdateRentQty.isSelected() && ssRENTBUSINESSUNIT != 0 && plpcSav != null &&
					plpcSav.getRentBusinessUnit()!= null && plpcSav.getRentBusinessUnit() != ABSSettings.getCurrentBusinessUnit())
				{
					if (ssRENTBUSINESSUNIT == 1)
					{
						int option= JOptionPane.showConfirmDialog(getParentFrame(),
																res.getString("msgChangeRentBusinessUnit_1"),
																res.getString("Warning"),
																JOptionPane.YES_NO_OPTION) ;
						if (option == JOptionPane.NO_OPTION)
						{
							cmbAdjustmentReason.setEnabled(false);
							cmbAdjustmentReason.setNotNull(false);
							cmbAdjustmentReason.setSelectedItem(null);
							cbUpdateRentQty.setSelected(false);
							cbUpdateRentQty.setNotNull(false);
						}
					}
					else
					{
						JOptionPane.showMessageDialog(getParentFrame(),
																res.getString("msgChangeRentBusinessUnit_2"),
																res.getString("Error"),
																JOptionPane.ERROR_MESSAGE) ;
						cmbAdjustmentReason.setEnabled(false);
						cmbAdjustmentReason.setNotNull(false);
						cmbAdjustmentReason.setSelectedItem(null);
						cbUpdateRentQty.setSelected(false);
						cbUpdateRentQty.setNotNull(false);
					}
				}
				if ((cmbProduct.isVisible() && cmbProduct.getSelectedItem() != null) || (srfProduct.isVisible() && srfProduct.getSelectedProduct() != null)) {
				  enableAditionalCombos();
				}
			}
		});

		lblAdjustmentReason = new JLabel();
		lblAdjustmentReason.setText(res.getString("lblAdjustmentReason_Text"));
		cmbAdjustmentReason = ReasonCodeComboBox.createComboBoxEmpty("DeliveryVariations", true);
		cmbAdjustmentReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblAdjustmentReason.setLabelFor(cmbAdjustmentReason);

		lblEndDate = new JLabel();
		// With module RELATEDLOANBILLING the end date is labelled as the expected return date.
		if (hasRELATEDLOANBILLING)
			lblEndDate.setText(res.getString("lblExpectedReturnDate"));
		else
			lblEndDate.setText(res.getString("lblEndDate"));
		dfEndDate = new JABSDateField();
		dfEndDate.setNotNull(false);
		lblEndDate.setLabelFor(dfEndDate);

		if (hasRELATEDLOANBILLING)
		{
			lblChargeStartDate = new JLabel();
			lblChargeStartDate.setText(res.getString("lblChargeStartDate"));
			dfChargeStartDate = new JABSDateField();
			lblChargeStartDate.setLabelFor(dfChargeStartDate);
		}

		cbDeliveryScheme= new JABSCheckBox(res.getString("cbDeliveryScheme"));
		cbDeliveryScheme.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionDeliveryScheme();
			}
		});

		cmbDeliveryScheme= DeliverySchemeComboBox.createEmptyComboBox();
		cmbDeliveryScheme.setNotNull(true);
		cmbDeliveryScheme.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		JLabel lblDeliveryScheme= new JLabel(res.getString("cbDeliveryScheme"));
		lblDeliveryScheme.setLabelFor(cmbDeliveryScheme);

		if (isDvShowPriceInfo)
		{
			lblPrice = new JLabel(res.getString("lblPrice"));
			lblAmount = new JLabel(res.getString("lblAmount"));
			txtPrice = new JABSRedisplayField();
			txtPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtAmount = new JABSRealRedisplayField(10, 4);
			txtAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		}

		if (settingSHOWLASTDELINDELVARIATION)
		{
			lblLastDelivery= new JLabel();
			lblLastDelivery.setText(res.getString("lblLastDelivery"));
			dfLastDelivery= new JABSDateField();
			dfLastDelivery.setEnabled(false);
			lblLastQuantity= new JLabel();
			lblLastQuantity.setText(res.getString("lblLastQuantity"));
			txtLastQuantity= new JABSRealRedisplayField(6, 0);
			txtLastQuantity.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblLastQuantity.setLabelFor(txtLastQuantity);
		}
		// Rows 1 to 7 are fixed; product combo and search field share one cell with only one
		// visible. From row 8 the counter line advances only for rows that exist, so optional rows
		// do not leave gaps.
		ABSGridBagPanel panel= new ABSGridBagPanel();
		panel.addComponent(lblCustomer, 1, 1);
		panel.addComponent(txtCustomer, 1, 2, 5, 1);
		panel.addComponent(lblDepartment, 2, 1);
		panel.addComponent(txtDepartment, 2, 2, 5, 1);
		panel.addComponent(lblDistributionPoint, 3, 1);
		panel.addComponent(txtDistributionPoint, 3, 2, 6, 1);

		panel.addComponent(lblSelectProducts, 4, 1);

		ABSGridBagPanel panelProductSelectionGroup = new ABSGridBagPanel();
		panelProductSelectionGroup.addComponent(productSelectionGroup.getRBButton( 0 ),1, 1, 1, 1);
		panelProductSelectionGroup.addComponent(productSelectionGroup.getRBButton( 1 ),1, 2, 1, 1);
		panelProductSelectionGroup.addComponent(productSelectionGroup.getRBButton( 2 ),1, 3, 1, 1);
		panel.addComponent(panelProductSelectionGroup, 4, 2, 5, 1);

		panel.addComponent(lblProduct, 5, 1);
		panel.addComponent(cmbProduct, 5, 2, 5, 1);
		panel.addComponent(srfProduct, 5, 2, 5, 1);
		panel.addComponent(lblSize, 6, 1);
		panel.addComponent(cmbSize, 6, 2, 5, 1);
		panel.addComponent(lblFinishingMethod, 7, 1);
		panel.addComponent(cmbFinishingMethod, 7, 2, 5, 1);
		int line = 8;
		if (deliveryVarReasonCode != 0) {
		 panel.addComponent(lblReasonCode, line, 1);
		 panel.addComponent(cmbReasonCode, line++, 2, 5, 1);
		}
		panel.addComponent(lblDeliveryDate, line, 1);
		panel.addComponent(dfPanel, line, 2, 2, 1);
		
		// The packing note checkbox shares the delivery date row only with module ORS.
		if (hasORS) {
			panel.addComponent(cbAddToExistingPN, line,4, 2, 1);
		}
		line++;
				 		
		if (isShowDelVarBillingMethod) {
			panel.addComponent(lblBillingMethod, line, 1);
			panel.addComponent(txtBillingMethod, line++, 2, 2, 1);
		}

		panel.addComponent(cbDeliveryScheme, line++, 2, 3, 1);
		panel.addComponent(cmbDeliveryScheme, line++, 2, 5, 1);

		
		panel.addComponent(lblQuantity, line, 1);
		panel.addComponent(sfQuantity, line, 2, 1, 1);
		if (isDvShowPriceInfo) {
			panel.addComponent(lblPrice, line, 3, 1, 1);
			panel.addComponent(txtPrice, line, 4, 1, 1);
			panel.addComponent(lblAmount, line, 5, 1, 1);
			panel.addComponent(txtAmount, line++, 6, 1, 1);
		} else line++;
		panel.addComponent(lblReference, line, 1);
		panel.addComponent(txtReference, line, 2, 1, 1);
		panel.addComponent(cbFixedAmount, line++, 3, 4, 1);
		panel.addComponent(lblOrigin, line, 1);
		panel.addComponent(txtOrigin, line++, 2, 3, 1);
		panel.addComponent(cbUpdateRentQty, line++, 2, 3, 1);
		panel.addComponent(lblAdjustmentReason, line, 2, 2, 1);
		panel.addComponent(cmbAdjustmentReason, line++, 4, 3, 1);
		panel.addComponent(lblEndDate, line, 2, 2, 1);
		panel.addComponent(dfEndDate, line++, 4, 3, 1);
		
		if (hasRELATEDLOANBILLING) {
			panel.addComponent(lblChargeStartDate, line, 2, 2, 1);
			panel.addComponent(dfChargeStartDate, line++, 4, 3, 1);			
		}
		if (settingSHOWLASTDELINDELVARIATION)
			{
			panel.addComponent(lblLastDelivery, line, 1);
			panel.addComponent(dfLastDelivery, line, 2, 2, 1);
			panel.addComponent(lblLastQuantity, line, 4);
			panel.addComponent(txtLastQuantity, line++, 5, 2, 1);
			}

		this.setLayout(new BorderLayout());
		this.add(panel, BorderLayout.CENTER);
	}

	/**
	 * Runs the base checks, copies the screen into the record and then checks in order: product
	 * conversion, negative loans, circulating inventory, product list entry, reason code, quantity
	 * limits, duplicate packing notes, loan dates, delivery days, deliveries in progress,
	 * temporary delivery stops, bundle size, rent business unit and loan periods. It returns false
	 * at the first blocking failure; warnings answered with Yes let it continue.
	 */
	protected boolean validateObject()
	{
		boolean ret= super.validateObject();

		if (!ret)
			return false;

		DeliveryVariations dv= (DeliveryVariations) getCurrentObject();
		// the dialog checks before it maps the fields; the checks below read the object
		mapScreenToObject(dv);
		int productSelection= productSelectionGroup.getSelectedValue();
    	ProductListPerCustomer plpc = null;
    	
    	ReasonCode rc = cmbReasonCode != null ? (ReasonCode)cmbReasonCode.getSelectedItem() : null;
		// A reason with inventory trigger 1, 2 or 3 ticks cbUpdateRentQty; without such a reason
		// it is unticked only when no adjustment reason is selected.
		if (rc != null && (rc.getInventoryTrigger() == 1 || 
		      rc.getInventoryTrigger() == 2 ||
		      rc.getInventoryTrigger() == 3))
		{
		    cbUpdateRentQty.setSelected(true);
		}
		else if (cmbAdjustmentReason == null || cmbAdjustmentReason.getSelectedItem() == null)
		  cbUpdateRentQty.setSelected(false);
		
		// With module PHASEINOUTPLPC, new records from the PRODUCT_PLPC list are refused when the
		// product has a conversion; the message shows its code, description in the current
		// language and start date. A failing lookup is only logged and lets the record through.
		if(hasPhaseInOutPLPC && (getMode() == 1 || getMode() == 4) && productSelection == PRODUCT_PLPC)
		{
			DTOProductConversion dtopc= null;
			try
			{
				dtopc= ProxyAppServer.getInstance().getProductMgr().getProductConversionDTO(
						customer.getID(), dv.getProduct().getID(), false, dp.getID());
			}
			catch(Exception e)
			{
				ExceptionHandler.handleWithLogOnly(e, "Error retrieving ProductConversion");
			}
			if(dtopc != null)
			{
				JOptionPane.showMessageDialog(null,
						res.getString("msgProdConvPhaseOut1") + " " + dtopc.getCode() +" | "+
						(dtopc.getDescription(ABSSettings.getCurrentLanguage())!=null ? dtopc.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "")+" "+
						res.getString("msgProdConvPhaseOut2") + " " + dtopc.getStartDate(),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

    	int typeOfFieldChecked;
		// With related loan billing, a negative quantity is never allowed when the reason or
		// adjustment reason has inventory trigger 3.
		if (dv.getAmount() < 0 && hasRELATEDLOANBILLING && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3)||
			(dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 3)))
		{
			JOptionPane.showMessageDialog(this,
										res.getString("msgNOLoanNegative"),
										res.getString("msgError"),
										JOptionPane.ERROR_MESSAGE);
            return false;
		}
		// Negative quantities that update the rent quantity are checked against circulating
		// inventory: always without the loan module, and with it only when the reason or
		// adjustment reason has a trigger other than 3. In mode 2 only the change is sent, in
		// modes 1 and 4 the quantity itself.
		if (dv.getAmount() < 0 && dv.isUpdateRentQty() && ((hasRELATEDLOANBILLING &&
			((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 3)||
			 (dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() != 3)))||
			 !hasRELATEDLOANBILLING))
		{
			// For insert we need calculate differently then by update
			if (((getMode() == 1 || getMode() == 4) 
				  && dv.getAmount() <= 0) || ((getMode() == 2) && (dv.getAmount() - oldAmount) <= 0))
			{

				Date wrongDate = null;
				// 1 checks the nominal quantity and 3 the total circulating quantity; the choice
				// also selects the message text.
				typeOfFieldChecked = 1;
				if ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3)||
				    (dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 3))
					typeOfFieldChecked =  3;

				try {
					int qty = getMode() == 2 ? dv.getAmount() - oldAmount : dv.getAmount();
					wrongDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getDeliveryMgr().checkCirculatingInvLimit(
							dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(),
							dv.getFinishingMethod().getID(), qty, ABSUtil.fromDateToLong(dv.getChargeStartDate()), ABSUtil.fromDateToLong(dv.getDeliveryDate()), false, null ,  
							typeOfFieldChecked, dv.getReasonCode() != null ? Boolean.valueOf(dv.getReasonCode().isSampleIssue()) : null));
				}
				catch (Exception e) {
					ExceptionHandler.handle(e);
				}

				// The server returns the first date on which the quantity would become negative,
				// or nothing; a failing call is reported and lets the record pass.
				if (wrongDate != null) {
					JOptionPane.showMessageDialog(this, ((typeOfFieldChecked == 1) ? res.getString("Nominal_quantity") : res.getString("Total_Circulating_quantity")) + " " + wrongDate.toString() + res.getString("msgbecomes_negative_"), res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
   		} else if (isAllowDelVarWithoutRQA == false && dv.isUpdateRentQty() == false)
		{
  			try {
 				int sumRQA = ProxyAppServer.getInstance().getDeliveryMgr().getRentAmountPerPLPDip(dv.getDistributionPoint().getID(), 
  								dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
 				if (sumRQA <= 0) {
					JOptionPane.showMessageDialog(this, res.getString("Total_Circulating_quantity1"), res.getString("msgError"),
												  JOptionPane.ERROR_MESSAGE);
					return false;
 				}
          	} catch (Exception e) {}
   		} 
  	  	
	   // The ProductListPerCustomer is looked up for the delivery date; a missing entry only
	   // blocks new records taken from the PRODUCT_PLPC list. A failing lookup leaves plpc null,
	   // which skips every check below that needs it.
	   try
		{
			plpc= ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(	customer.getID(),
																						dv.getProduct().getID(),
																						dv.getSizeDefinition().getID(),
																						dv.getFinishingMethod().getID(),
																						ABSUtil.fromDateToLong(dv.getDeliveryDate()));

		if (plpc == null)
		{
			if (productSelection == PRODUCT_PLPC && (getMode() == 1 || getMode() == 4))
			{
	 			JOptionPane.showMessageDialog(this,res.getString("msgDeliveryDate"));
				return false;
			}
		}
		}
		catch (Exception e){
			ExceptionHandler.handle(e);
		}
    	/*ALWAYS CHECK CMBREASONDCODE ON SCREEN*/
		if (plpc != null && plpc.getAllowSales() == 1 && 
				cmbReasonCode != null && cmbReasonCode.getSelectedItem() == null
				&& deliveryVarReasonCode == 2) {
			JOptionPane.showMessageDialog(this, res.getString("msgReasonCodeNotNull"));
			cmbReasonCode.grabFocus();
			return false;
		}

		if (plpc != null)
		{
			// Over-free quantity is only a warning; the record's ID is passed in mode 2 and 0
			// otherwise, and the count shown is the number the server returns.
			if (settingOverFreeQtyWarning)
			{
	            int check = 0;
				try 
				{
					long id = getMode() == 2 ? dv.getID() : 0;
					check = ProxyAppServer.getInstance().getDeliveryMgr().checkQuantityOfDeliveryVariation(customer.getID(), dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), ABSUtil.fromDateToLong(dv.getDeliveryDate()), dv.getAmount(), id);
	           	}
				catch (Exception e){
				    ExceptionHandler.handle(e);
				}
	          	if (check > 0){
	   	    	  		JOptionPane.showMessageDialog(this,res.getString("msgOverFree")+ " " + check + " " + res.getString("msgPieces"));
	            }
	   		}
			if (settingCheckOnSiteInvLimit)
	       	{
				try {
						ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimit(	dv.getDistributionPoint().getDepartment().getCustomer().getID(),
																							dv.getProduct().getID(),
																							dv.getSizeDefinition().getID(),
																							dv.getFinishingMethod().getID(),
																							dv.getAmount(),
																							ABSUtil.fromDateToLong(dv.getDeliveryDate()));
				}
				catch (Exception e)
				{
					// The server reports the on-site limit through an exception whose message
					// holds the quantity still possible. A message that is not a number is logged and
					// gives the general message.
					int qty = 0;
					try {
						qty = Integer.parseInt(e.getMessage());
					} catch (NumberFormatException nfe) {
						ExceptionHandler.handleWithLogOnly(e, "Error");
					}
					if (qty > 0)
						JOptionPane.showMessageDialog(this,
													res.getString("msgExceedOnSiteInv2") + " " +
													qty + " " + res.getString("msgPiecesPossible"));
					else
						JOptionPane.showMessageDialog(this,
													res.getString("msgExceedOnSiteInv"));
					return false;
				}
			}

			// Same exception convention as the on-site check above, reporting against circulating
			// inventory instead.
			if (settingCheckOnSiteInvLimit3)
	       	{
				try {
						ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimitCircInventory(	dv.getDistributionPoint().getDepartment().getCustomer().getID(),
																											dv.getProduct().getID(),
																											dv.getSizeDefinition().getID(),
																											dv.getFinishingMethod().getID(),
																										    dv.getAmount(),
																											ABSUtil.fromDateToLong(dv.getDeliveryDate()));
				}
				catch (Exception e)
				{
					int qty = 0;
					try {
						qty = Integer.parseInt(e.getMessage());
					} catch (NumberFormatException nfe) {
						ExceptionHandler.handleWithLogOnly(e, "Error");
					}
					if (qty > 0)
						JOptionPane.showMessageDialog(this,
													res.getString("msgExceedOnSiteInvCircInv2") + " " +
													qty + " " + res.getString("msgPiecesPossible"));
					else
						JOptionPane.showMessageDialog(this,
													res.getString("msgExceedOnSiteInvCircInv"));
					return false;
				}
			}
	    }


		// New records check for a packing note already holding this distribution point, product,
		// size, finishing method and date. A note with a status code other than "40" needs a Yes
		// to continue, so No and Cancel both stop; ExhaustedResultSetException means no note
		// exists and the check passes.
		if (getMode() == 1 || getMode() == 4)
		{
			try
			{
				PackingNote pn= ProxyAppServer.getInstance().getDeliveryMgr().getPackingNoteFromDeliveryVariations(Long.valueOf(dv.getDistributionPoint().getID()),
																													Long.valueOf(dv.getProduct().getID()),
																													Long.valueOf(dv.getSizeDefinition().getID()),
																													Long.valueOf(dv.getFinishingMethod().getID()),
																													ABSUtil.fromDateToLong(dv.getDeliveryDate()),
																													"Y");
				if (!pn.getStatus().getCode().equals("40"))
				{
					int answer=
					  JOptionPane.showConfirmDialog(this,
										res.getString("msgDoubleDelivVariation") + " " +
										pn.getNoteNumber() + " " + res.getString("msgContinue"),
										res.getString("Warning"),
										JOptionPane.YES_NO_CANCEL_OPTION);

					if (answer != JOptionPane.YES_OPTION)
						return false;
				}
			}
			catch (ExhaustedResultSetException e)
			{
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
		}
		// The end date must be after the delivery date, so an equal date is refused too; pending
		// records with a trigger-3 reason are exempt.
		if (dfEndDate.isVisible()) {
  		   if (ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), dfEndDate.getSQLDate()) >= 0) {
	         boolean isInPendingLoan = isInPending() && dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3;
			  if(!isInPendingLoan) {
				JOptionPane.showMessageDialog(this,
				                              res.getString("msgEndDateToSmall"));
			    return false;
			  }
		  }
		}
		// The charge start date must also be strictly after the delivery date.
		if (hasRELATEDLOANBILLING && dfChargeStartDate.isVisible()) {
  		   if (ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), dfChargeStartDate.getSQLDate()) >= 0) {
				JOptionPane.showMessageDialog(this,
				                              res.getString("msgChargeStartDateToSmall"));
			    return false;
		  }
		}
		
		// The delivery date's weekday should be one of the department's delivery days; otherwise
		// only a Yes continues. A department without a day list skips this check.
		Department dep = dv.getDistributionPoint().getDepartment();
		if (dep.getAllDeliveryDays() != null) {
			boolean dayFound=false;
			for(int i=0; i<dep.getAllDeliveryDays().size(); i++) {
			  Day day=(Day)dep.getAllDeliveryDays().get(i);
			  if (day.getDayNumber() == ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate())) {
			  	dayFound=true;
			  }
			}
			if (dayFound==false){
				int answer=
				JOptionPane.showConfirmDialog(this,
				res.getString("departmentDeliveryDaysWarning"),
				res.getString("Warning"),
				JOptionPane.YES_NO_OPTION);
				
				if (answer != JOptionPane.YES_OPTION)
				return false;
			 }		
		 }
		
		// Unless the database is BDE, SHOWALLINOUTSCANSORTBATCH refuses a date for which a clean
		// count and delivery note already exist at this distribution point.
		if (showAllInOutscanSortBatch && !isCustomerBDE)
		{
			try 
			{
				boolean exists = ProxyAppServer.getInstance().getDeliveryMgr().existsCleanCountAndDeliveryNoteForDeliveryVar(ABSUtil.fromDateToLong(dv.getDeliveryDate()), dv.getDistributionPoint().getID());
				if (exists) 
				{
					String message = res.getString("msgDeliveryInprogress1")+" "+ ABSUtil.getDefaultDateFormat().format(dv.getDeliveryDate())+" "+res.getString("msgDeliveryInprogress2");
					JOptionPane.showMessageDialog(this, message);
					return false;
				}
				
			} catch (Exception e) 
			{
				ExceptionHandler.handle(e);
			}
		}
		
		// When a temporary delivery stop exists the method returns at once, true after the warning
		// or false after the error, so the checks below it are not run in that case.
		try
		{
			boolean exists = ProxyAppServer.getInstance().getDeliveryMgr().existsTemporaryDeliveryStop(ABSUtil.fromDateToLong(dv.getDeliveryDate()), 
										customer.getID(), dv.getDistributionPoint().getID(), 
										dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
			if (exists)
			{
				// ALWAYSCONSIDERDELSTOPCPL values 1 and 2 turn the warning into a blocking error
				String message = res.getString("msgExistsTmpDeliveryStopForDate");
				String title = res.getString("Warning");
				int typeOfNotification = JOptionPane.WARNING_MESSAGE;
				boolean validate = true;
				if ((ssALWAYSCONSIDERDELSTOPCPL == 1) || (ssALWAYSCONSIDERDELSTOPCPL == 2)) 
				{
				   title = res.getString("Error");
				   typeOfNotification = JOptionPane.ERROR_MESSAGE;
				   validate = false;
				} 
				JOptionPane.showMessageDialog(this, message, title, typeOfNotification);
				return validate;
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		
		// Bundle check: when the department flag STANDARDPACKAMOUNT is "Y" and the reason has
		// trigger 3, the quantity must be a multiple of the bundle size; with a bundle size of 10,
		// 25 leaves 5 and is refused. A bundle size of 0 or less skips it.
		if (deliveryVarReasonCode >= 0) {
			
			if (dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3 && dv.getDistributionPoint() != null) {
				boolean depStandardPackAmount = false;
				try {
					String depSTPAckAmount = (String)ProxyAppServer.getInstance().getHelperMgr().getObjectByCode("DEPARTMENT", "STANDARDPACKAMOUNT", 1,
							 new String [] {"DEPARTMENT_ID"}, new Long [] {dv.getDistributionPoint().getDepartment().getID()});
					depStandardPackAmount = depSTPAckAmount.equals("Y");
					if (depStandardPackAmount) {
						int bundleSize = ProxyAppServer.getInstance().getDeliveryMgr().getBundleSize(customer.getID(), dv.getProduct().getID(),
																									 dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
						if (bundleSize > 0) {
							if (dv.getAmount() % bundleSize != 0) {
								JOptionPane.showMessageDialog(this, res.getString("msgMultipleBundleQty") + " " + String.valueOf(bundleSize));
								return false;
							}
						}
					}
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			
			// Same rent business unit rule as the checkbox listener, here comparing IDs: setting 1
			// asks and No refuses, any other non-zero value refuses.
			if (ssRENTBUSINESSUNIT != 0 && plpc != null &&
					plpc.getRentBusinessUnit()!= null && plpc.getRentBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID() &&
					cbUpdateRentQty.isSelected())
			{
				if (ssRENTBUSINESSUNIT == 1)
				{
					int option= JOptionPane.showConfirmDialog(getParentFrame(),
															res.getString("msgChangeRentBusinessUnit_1"),
															res.getString("Warning"),
															JOptionPane.YES_NO_OPTION) ;
					if (option == JOptionPane.NO_OPTION)
						return false;
				}
				else
				{
					JOptionPane.showMessageDialog(getParentFrame(),
																res.getString("msgChangeRentBusinessUnit_2"),
																res.getString("Error"),
																JOptionPane.ERROR_MESSAGE) ;
					return false;
				}
			}
		}
		//RELATED LOAN
		if (hasRELATEDLOANBILLING) {
			// With the loan module, the end date may lie at most 84 days from the charge start
			// date and at most 84 days from the delivery date, in either direction.
			if (dfChargeStartDate.isVisible() && Math.abs(ABSUtil.getDaysBetween(dfEndDate.getSQLDate(), dfChargeStartDate.getSQLDate())) > 84) {
				JOptionPane.showMessageDialog(this, res.getString("msgChargeStartDateEndDate"));
			    return false;
			}
			if (dfEndDate.isVisible() && Math.abs(ABSUtil.getDaysBetween(dfEndDate.getSQLDate(), dfDeliveryDate.getSQLDate())) > 84) {
				JOptionPane.showMessageDialog(this, res.getString("msgEndDateDeliveryDate"));
			    return false;
			}
		}
		return true;
	}

	/**
	 * These IDs are read when showProductComponent hands the customer to cpContractView.
	 */
	public void setProcessingBuID(long processingBuID) {
		this.processingBuID = processingBuID;
	}

	public long getProcessingBuID() {
		return processingBuID;
	}

	public void setInternalBuID(long internalBuID) {
		this.internalBuID = internalBuID;
	}

	public long getInternalBuID() {
		return internalBuID;
	}
	
	/**
	 * Option values equal their indexes, so the PRODUCT_* constants serve as both value and
	 * position; the bundle is loaded here when res is not set yet.
	 */
	private class ShowProductsRadioButtons extends ABSRBBtnGroupModel
	{
		ShowProductsRadioButtons()
		{
			super();

			if (res == null)
			{
				res= ABSResourceBundle.getBundle("DeliveryVariations_Res");
		    }

			optionValues = new int[3];
			optionText = new String[3];

			optionValues[PRODUCT_PLPC] = PRODUCT_PLPC;
			optionText[PRODUCT_PLPC] = res.getString("radioChooseProducts1");

			optionValues[PRODUCT_ALL] = PRODUCT_ALL;
			optionText[PRODUCT_ALL] = res.getString("radioChooseProducts2");

			optionValues[PRODUCT_CPL] = PRODUCT_CPL;
			optionText[PRODUCT_CPL] = res.getString("radioChooseProducts3");
		}
	}

	private ProductActionListener productListener = new ProductActionListener();

	/**
	 * Handles a product choice from either picker and ignores other sources. Nothing happens when
	 * the product is unchanged: both none, or the same ID as oldProdID, so re-selecting product 42
	 * after 42 keeps the typed quantity. Otherwise the quantity is reset to 0, the size and
	 * finishing method lists are reloaded for PRODUCT_CPL, the reason fields are re-enabled, and
	 * price, packing note checkbox and last delivery are updated.
	 */
	private class ProductActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == cmbProduct || e.getSource() == srfProduct)
			{
				Product prod = getCurrentProduct();
				if (prod == null && oldProdID == -1 || (prod != null && prod.getID() == oldProdID)) {
					return;
				}

				if (prod == null || prod.getID() != oldProdID) {
				  sfQuantity.setValue(0);
				}

				if (prod != null)
				{

					if(productSelectionGroup.getSelectedValue() == PRODUCT_CPL)
					{
						Product product = (Product)cmbProduct.getSelectedItem();
						long productID= (product == null) ? -1 : product.getID();
						if (product != null)
							cmbSize.refreshFinishedSizesForCPL(customer.getID(), productID, dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate());
						else
						{
							((ABSPOTableModel)cmbSize.getModel()).setDataArray(null);
							((ABSPOTableModel)cmbFinishingMethod.getModel()).setDataArray(null);
						}
						if (cmbSize.getSelectedItem() != null)
							cmbFinishingMethod.refresh(customer.getID(), ((Product)cmbProduct.getSelectedItem()).getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate(), ((SizeDefinition)cmbSize.getSelectedItem()).getID());
					}

					// enableAditionalCombos may reload the reason lists, so the selected reason
					// and the form's changed flag are saved and restored around it; the flag
					// restore keeps the reload from marking the form as edited.
					boolean savedSomethingChanged = isSomethingChanged();
					ReasonCode rc = null;
					if (deliveryVarReasonCode == 0) {
						rc = (ReasonCode)cmbAdjustmentReason.getSelectedItem();
					} else {
						if (cmbReasonCode != null) {
							rc = (ReasonCode)cmbReasonCode.getSelectedItem();
						}
					}
					enableAditionalCombos();
					if (deliveryVarReasonCode == 0) {
					  cmbAdjustmentReason.setSelectedItem(rc);
					} else
					if (cmbReasonCode != null && deliveryVarReasonCode == 1) {
						cmbReasonCode.setSelectedItem(rc);							
					}
					setSomethingChanged(savedSomethingChanged);

					if (isDvShowPriceInfo  && cmbSize.getSelectedItem() != null && cmbFinishingMethod.getSelectedItem() != null)
						setPrice(prod);
					
					if (prod.getPackType() == 2){
						cbAddToExistingPN.setEnabled(true);
					} else {
						cbAddToExistingPN.setEnabled(false);
					}	
				}

				// Stored even when no product is chosen, so the next real choice is seen as a
				// change.
				oldProdID = (prod == null ? -1 : prod.getID());

				actionDisplayLastDelivery();
			}
		}
	}

	private SizeAndFinishingMethodActionListener sizeAndFinishingMethodListener = new SizeAndFinishingMethodActionListener();

	/**
	 * Size events act only for PRODUCT_ALL and PRODUCT_CPL, since cpContractView's listener serves
	 * PRODUCT_PLPC; for PRODUCT_CPL the finishing methods are reloaded for the new size. Finishing
	 * method events also recheck the scheme in those modes and always update the editor colour.
	 */
	private class SizeAndFinishingMethodActionListener implements ActionListener{
	 	public void actionPerformed(ActionEvent e){
	 		if (e.getSource() == cmbSize && (productSelectionGroup.getSelectedValue() == PRODUCT_ALL || productSelectionGroup.getSelectedValue() == PRODUCT_CPL)){
				if (productSelectionGroup.getSelectedValue() == PRODUCT_CPL && cmbSize.getSelectedItem() != null)
					cmbFinishingMethod.refresh(customer.getID(), ((Product)cmbProduct.getSelectedItem()).getID(), dp.getID(), dp.getDepartment().getID(), dfDeliveryDate.getSQLDate(), ((SizeDefinition)cmbSize.getSelectedItem()).getID());
		        actionEnableRentalQty();
		        refreshReasonCodesBasedOnAllowSales();
			}
			if (e.getSource() == cmbFinishingMethod) {
				if (productSelectionGroup.getSelectedValue() == PRODUCT_ALL || productSelectionGroup.getSelectedValue() == PRODUCT_CPL) {
					checkDeliveryScheme();
			        actionEnableRentalQty();
			        refreshReasonCodesBasedOnAllowSales();			
				}
			    // Finishing method colour
				FinishingMethod fm = (FinishingMethod)cmbFinishingMethod.getSelectedItem();
				if (fm != null && fm.getColor() != null) {
					cmbFinishingMethod.getEditor().getEditorComponent().setBackground(ABSUtil.getColorFromHexaValue(fm.getColor()));
				} else {
					cmbFinishingMethod.getEditor().getEditorComponent().setBackground(Color.WHITE);
				}
			}
 		}
	 }

	/**
	 * Asks the server for the price; a failed call leaves 0, which empties the price field. -1 is
	 * shown as the "<Multiple>" text. Other prices are rounded to the customer's currency decimals
	 * when that is above 0, and the amount becomes quantity times price, so 4 pieces at 2.5 give
	 * 10.0.
	 */
	private void setPrice(Product product)
	{
		double price = 0;
		try {
			price = ProxyAppServer.getInstance().getDeliveryMgr().getPriceForDeliveryVariation(customer.getID(), product.getID(), ((SizeDefinition)cmbSize.getSelectedItem()).getID(), ((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e,"");
		}
		
		if (price == 0) {
			txtPrice.setText("");
		} else {
			int decimals = 0;
			if (price == -1) {
				txtPrice.setText(res.getString("<Multiple>") );
			} else {
				if (customer != null)
				{
					Currency currency= null;
					try
					{
						currency= ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customer.getID());
					}
					catch (Exception e)
					{
					}
	
					if (currency != null)
					{	
						decimals= currency.getDecimals();
						txtAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
					}
				}
				txtPrice.setText("" + ((decimals > 0)?ABSUtil.round(price, decimals): price));			
				if (txtPrice.getText()== null || "".equals(txtPrice.getText()) || res.getString("<Multiple>").equals(txtPrice.getText())) {
					txtAmount.setValue(0.0);
				} else {
					txtAmount.setValue((sfQuantity.getIntValue() * Double.valueOf(txtPrice.getText()).doubleValue()));						
				}
			}
		};
	}

	/**
	 * Only with SHOWLASTDELINDELVARIATION and in modes 1 and 4 it shows the date and amount of the
	 * last delivery for distribution point, product, size and finishing method, clearing both when
	 * none is found or something is missing. The packing note checkbox is updated in every mode,
	 * and left as is when no product is chosen.
	 */
	private void actionDisplayLastDelivery()
	{
	    DeliveryHistory dh = null;
		if (settingSHOWLASTDELINDELVARIATION && (getMode() == 1 || getMode() == 4))
		{
			if (dp!=null && 
				((cmbProduct.getSelectedItem() != null  || srfProduct.getSelectedProduct() != null)&& 
				cmbSize.getSelectedItem() !=null &&
				cmbFinishingMethod.getSelectedItem() !=null))
			{
				Product prod = getCurrentProduct();
				if (prod != null)
				{
					try
					{
						dh = ProxyAppServer.getInstance().getDeliveryMgr().findLastDelivery(customer.getID(),
					      																    dp.getDepartment().getID(),
					      																    dp.getID(),
												 			      							prod.getID(),
												 			      							((SizeDefinition)cmbSize.getSelectedItem()).getID(),
												 			      							((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID());
					}
					catch (Exception ex)
					{
						ExceptionHandler.handle(ex);
			   		}
				}
			}

			if (dh != null)
			{
				dfLastDelivery.setDate(dh.getDeliveryDate());
				txtLastQuantity.setValue(dh.getAmountDelivered());
			}
			else
			{
				dfLastDelivery.setDate(null);
				txtLastQuantity.clearField();
			}
		}
	
		Product prod = getCurrentProduct();
		if (prod != null){
			if (prod.getPackType() == 2){
				cbAddToExistingPN.setEnabled(true);
			}else{
				cbAddToExistingPN.setEnabled(false);
			}
		}
	}
	
	/**
	 * Prefers the billing method of the cached ProductListPerCustomer when it is not 0 and
	 * otherwise asks the server, needing product, size, finishing method and date. A result of -1
	 * empties the field and keeps billMethod. Codes 1 to 4 get their own text and any other code
	 * the "Lease" text, so 3 shows as "3 " followed by the Circ_Inv text.
	 */
	private void actionDisplayBillingMethod() {
		if (isShowDelVarBillingMethod) {
			int billingMethod = -1;
			Product product = getCurrentProduct();
			try {
				if (product != null && (SizeDefinition)cmbSize.getSelectedItem() != null && 
					(FinishingMethod)cmbFinishingMethod.getSelectedItem() != null && dfDeliveryDate.getSQLDate()!= null) 
				{
					if (plpcSav!= null && plpcSav.getBillingMethod() != 0) {
						billingMethod = plpcSav.getBillingMethod();
					} else {
						billingMethod = ProxyAppServer.getInstance().getProductMgr().getPLPCBillingMethod(
								customer.getID(), product.getID(), ((SizeDefinition)cmbSize.getSelectedItem()).getID(), 
								((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID(), ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
					}
				} 
			} catch (Exception e) {
				ExceptionHandler.handle(e,"");
			}
			if (billingMethod != -1) {
				billMethod = billingMethod;
				String bm = null;
				if (billingMethod == 1) {
					bm = billingMethod + " " + res.getString("Flat_Rent");
				} else if (billingMethod == 2) {
					bm = billingMethod + " " +  res.getString("Rent_Based_On_Min");
				} else if (billingMethod == 3) {
					bm = billingMethod + " " +  res.getString("Circ_Inv");
				} else if (billingMethod == 4) {
					bm = billingMethod + " " +  res.getString("Piece_Rate_Only");
				} else {
					bm = billingMethod + " " +  res.getString("Lease");
				}
				txtBillingMethod.setText(bm);
			} else {
				txtBillingMethod.setText("");
			}
		}
	}

	/**
	 * Unticks the rent quantity checkbox and empties the adjustment reason list, used when the
	 * reason code is deselected.
	 */
	private void resetReasonCodeDependentFields() 
	{
		cbUpdateRentQty.setSelected(false);
		cmbAdjustmentReason.removeAllItems();
	}
}
