package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDShipmentListLine;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.ArrayList;
import java.util.Iterator;

public class DeliveryNoteProcessing extends MethodObject {
    private Session session;
	private HelperService helperService;
   	private DeliveryService deliveryService;
   	private StockRoomService stockRoomService;
   	private GarmentService garmentService;
   	private ContractService contractService;
 
    private boolean fromBatchDeliveryNote;
    private String dialogCode;
    private boolean startedFromScansAndCounts;
    
    private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDDeliveryVariations pdDeliveryVariations;
    private IPDDeliveryHistory pdDeliveryHistory;
    private IPDWeighingHistory pdWeighingHistory;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDRouteControl pdRouteControl;
		
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDProduct pdProduct;
	private IPDProductGroup pdProductGroup;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDTransportArticle pdTransportArticle;
	private IPDRoute pdRoute;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
    private IPDStraightEvenReturn pdStraightEvenReturn;
    
	private ScanProcedures scanProcedures;
	
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDStop pdStop;
	private IPDConsignmentNote pdConsignmentNote;
	
    private IPDDeliveryPoint pdDeliveryPoint;
	private IPricesPDHelper pdPrices;

    private IPDCountry pdCountry;
    private IPDTaxGroup pdTaxGroup;
    private IPDCurrency pdCurrency;

    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDCustomerProcessList pdCustomerProcessList;
    private IPDBatchJobContent pdBatchJobContent;
    private IPDWorkOrder pdWorkOrder;
    private IPDPackContents pdPackContents;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDStockQuantity pdStockQuantity;
    private IPDReasonCode pdReasonCode;
   	private IPDStockTransaction pdStockTransaction;
    private IPDScan pdScan;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDGarmentSalesHistory pdGarmentSalesHistory;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDBagTag pdBagTag;
	private IPDStay pdStay;
    private IPDWorkstation pdWorkstation;

    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;

    private IPDProductConversionCPL pdProductConversionCPL;
    private IPDProductConversion pdProductConversion;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDShipmentListLine pdShipmentListLine;
    private IPDPlantProcess pdPlantProcess;
    private IPDBatchJob pdBatchJob;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDDeliveryNoteRemark pdDeliveryNoteRemark;

    private static final String SPACE = " ";
    private ABSResourceBundle res;
    private boolean useStockModule;
    private boolean addToExistingNote;

    private boolean usePointOfSale;
    private boolean hasInternalCalc;
    private boolean showAllInOutscanSortBatch;

    private String taxdefinition;
    private boolean angDatabase;
    int origin = 2;
    private boolean bDelayInCirc;
    private String reasonCodeForPackingNote;
    private PackingNote lastPN = null;
    protected int debugLevel;
	private boolean hasSortingSupport;
    int settingForcePickingFromStock;

    private boolean hasRelatedLoanBilling;
    private boolean hasFixedDeliveryAdjustCirc;
    private int deliveryDetermination;
    private boolean errorsAdded = false;
    private boolean forCompanyLLG;
    
    private int rentBusinessUnitSystemSetting;
    private boolean delVarForBundleRounding;
    private boolean hasOutScanNoDelivery;
    private boolean hasBatchJob;

    private int linkToInvoicedRC;

    public DeliveryNoteProcessing(Session session) throws ServerArchipelException, Exception {
		this(session, false, null);
	}

	public DeliveryNoteProcessing(Session session, Transaction trans) throws ServerArchipelException, Exception {
		this(session, false, trans);
	}

	public DeliveryNoteProcessing(Session session, boolean fromBatchDeliveryNote, Transaction trans)
	throws ServerArchipelException, Exception {
		this(session, fromBatchDeliveryNote, trans, null);
	}

	/**
	 * Reads module flags and plant settings for the session's current business unit once, so later
	 * processing does not query them again. Most reads sit in their own try block: a failure is
	 * logged and the field keeps its default (false, 0 or ""). The stock module check, the
	 * resource bundle, addToExistingNote and angDatabase are not wrapped, so their exceptions
	 * leave the constructor.
	 */
	public DeliveryNoteProcessing(Session session, boolean fromBatchDeliveryNote, Transaction trans, String dialogCode)
    throws ServerArchipelException {
        this.session = session;
        this.fromBatchDeliveryNote = fromBatchDeliveryNote;
        this.dialogCode = dialogCode;
        // Only this exact dialog code marks a run started from scans and counts, and any other
        // value or null leaves the flag false.
        startedFromScansAndCounts = dialogCode!=null && "ComplenenessCheckScansAndCounts".equals(dialogCode);
        pdPrices = new PricesPDHelper();
        scanProcedures= new ScanProcedures(session,trans);
        useStockModule = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"MAG");
        res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        // A run from scans and counts always adds to an existing note, whatever the
        // BATCHADDTOEXISTINGNOTE setting says.
        addToExistingNote = startedFromScansAndCounts || 
        	AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "BATCHADDTOEXISTINGNOTE");
        usePointOfSale = false;
        try{
            usePointOfSale = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        hasInternalCalc = false;
        try{
            hasInternalCalc = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        showAllInOutscanSortBatch = false;
        try{
            showAllInOutscanSortBatch = AppServer.getInstance().getBooleanSettingValue(
            		session.getCurrentBusinessUnit().getPlant(), "SHOWALLINOUTSCANSORTBATCH");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        try{
        	hasSortingSupport = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSUPPORT");
        } catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        taxdefinition = "";
        try{
            taxdefinition = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        reasonCodeForPackingNote = "";
        try{
            reasonCodeForPackingNote =
            	AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORPACKINGNOTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        try{
        	// No default is assigned before this read, so after a failure the field holds the int
        	// default 0.
        	settingForcePickingFromStock =
            	AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
       
        try{
            debugLevel =
                AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        try{
            hasRelatedLoanBilling = 
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        try{
            hasFixedDeliveryAdjustCirc = 
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDDELIVERYADJUSTCIRC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        deliveryDetermination = 0;
	    try{
		    deliveryDetermination =
			   	AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYDETERMINATION");
	    } catch (Exception ex) {
		    // Reset to 0 in the handler so a failed read is treated like an unset setting.
		    deliveryDetermination = 0;
	        ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
	    }
	    
	    angDatabase = AppServer.getInstance().getDatabaseCode().equals("ANG");
	    
	    forCompanyLLG = false;
		// A failure here is not logged and simply leaves the flag false.
		try{
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if (customerCode != null && customerCode.equals("LLG"))
            	forCompanyLLG = true;
		} catch (Exception e) {
			forCompanyLLG = false;
		}
	    
        rentBusinessUnitSystemSetting = 0;
	    try{
	    	rentBusinessUnitSystemSetting =
			    	AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RENTBUSINESSUNIT");
	    } catch (Exception ex) {
	        ExceptionHandlerServer.handleWithLogOnly(ex, "RENTBUSINESSUNIT error Reading systemsetting");
	    }
	    
        hasOutScanNoDelivery = false;
        try{
            hasOutScanNoDelivery =
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            hasOutScanNoDelivery = false;
        }

        hasBatchJob = false;
        try{
            hasBatchJob =
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            hasBatchJob = false;
        }
        
        linkToInvoicedRC = 0;
	    try{
	    	linkToInvoicedRC =
			    	AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "LINKTOINVOICEDRC");
	    } catch (Exception ex) {
	    	linkToInvoicedRC = 0;
	        ExceptionHandlerServer.handleWithLogOnly(ex, "LINKTOINVOICEDRCerror Reading systemsetting");
	    }
	}

    /**
     * Returns the first entry in taxes whose tax group code equals code, or null for a null or
     * empty list or no match. Every element must be a PackingNoteTax, otherwise the cast throws
     * ClassCastException.
     */
    public PackingNoteTax getPackingNoteTaxForCode(ArrayList taxes, String code) {
        if (taxes == null || taxes.size() == 0)
            return null;
        for (Iterator it = taxes.iterator(); it.hasNext(); ) {
            PackingNoteTax pnt = (PackingNoteTax) it.next();
            if (pnt.getTaxGroupCode().equals(code))
                return pnt;
        }
        return null;        
    }

/**
 * Books the part of a packing note line's expected quantity that is still missing as delivery
 * variations on dv, and spends the line's no-charge previous shortage and rejected counts first.
 * dv is reused for every record written here, so amount, origin and sub type are set again before
 * each create.
 */
private void distributeShortages(Transaction trans, 
		ProxyCallbackProgressListenerWithLogger proxyPL, PackingNoteLine pnl, 
		DeliveryVariations dv, int qty) throws ServerArchipelException {
	int totShortage = 0;
	int delivering = pnl.getToBeDeliveredAmount();
 	  if (!delVarForBundleRounding)
 		 delivering = pnl.getStandardAmount() + pnl.getVariationAmount(); 
	  // Both branches take the size of qty off the open quantity. Example: delivering 10,
	  // delivered 7, qty 1 or -1 gives 10 - 7 - 1 = 2.
	  if (qty < 0) // Delivering too much
			totShortage = delivering - pnl.getDeliveredAmount() + qty;
		else
			totShortage = delivering - pnl.getDeliveredAmount() - qty;
	// When nothing is still open, or more than expected was delivered, no variation is written and
	// dv stays as it came in.
	if (totShortage <= 0)
		return;
	// first walk through all the NoCharge shortage codes
	if (pnl.getNoChargePrevShortage() + pnl.getNoChargePrevRejected() > 0) {
		// The no-charge counts do not cover the whole shortage. The uncovered rest is booked as
		// origin 5 / sub type 0, then both no-charge counts are booked in full and zeroed.
		// Example: shortage 5, prev shortage 2, prev rejected 1 gives 2 at 5/0, 2 at 1/2 and 1 at
		// 1/3.
		if (pnl.getNoChargePrevShortage() + pnl.getNoChargePrevRejected() < totShortage) {
			int maxShortageSoilCount = totShortage - 
				(pnl.getNoChargePrevShortage() + pnl.getNoChargePrevRejected());
			if (maxShortageSoilCount > 0) {
				dv.setAmount(maxShortageSoilCount);
				dv.setOrigin(5);
				dv.setSoilCountSubType(0);
				try {
					pdDeliveryVariations.create(trans, dv, false);
				}
				catch (Exception e) {
					// A failed create is passed to accumulateDeliveryVariation first. It is only
					// reported as an error when that call returns false.
					if (! accumulateDeliveryVariation(trans, dv, e))
						ExceptionHandlerServer.handle(e);
				}
			}
			if (pnl.getNoChargePrevShortage() > 0) {
				dv.setAmount(pnl.getNoChargePrevShortage());
				dv.setOrigin(1);
				dv.setSoilCountSubType(2);
				try {
					pdDeliveryVariations.create(trans, dv, false);
				}
				catch (Exception e) {
					if (! accumulateDeliveryVariation(trans, dv, e))
						ExceptionHandlerServer.handle(e);
				}
				// Zeroed after booking so the same no-charge amount is not spent again on this
				// line.
				pnl.setNoChargePrevShortage(0);
			}
			if (pnl.getNoChargePrevRejected() > 0) {
				dv.setAmount(pnl.getNoChargePrevRejected());
				dv.setOrigin(1);
				dv.setSoilCountSubType(3);
				try {
					pdDeliveryVariations.create(trans, dv, false);
				}
				catch (Exception e) {
					if (! accumulateDeliveryVariation(trans, dv, e))
						ExceptionHandlerServer.handle(e);
				}
				pnl.setNoChargePrevRejected(0);
			}
		}
		else { // prevShortage + prevRejected >= totShortage
			// Rejected is used before shortage. Whatever of totShortage is left after rejected is
			// the most that may still be taken from prev shortage.
			int maxShortageOther = totShortage - pnl.getNoChargePrevRejected();
			if (pnl.getNoChargePrevRejected() > 0) {
				// Only part of rejected is needed. The remainder stays on the line and nothing is
				// taken from prev shortage. Example: shortage 3, rejected 5 books 3 at 1/3 and
				// leaves 2.
				if (pnl.getNoChargePrevRejected() > totShortage) {
					dv.setAmount(totShortage);
					dv.setOrigin(1);
					dv.setSoilCountSubType(3);
					try {
						pdDeliveryVariations.create(trans, dv, false);
					} catch (Exception e) {
						if (! accumulateDeliveryVariation(trans, dv, e))
							ExceptionHandlerServer.handle(e);
					}
					pnl.setNoChargePrevRejected(pnl.getNoChargePrevRejected() - totShortage);
					maxShortageOther = 0;
				}
				else {
					dv.setAmount(pnl.getNoChargePrevRejected());
					dv.setOrigin(1);
					dv.setSoilCountSubType(3);
					try {
						pdDeliveryVariations.create(trans, dv, false);
					}
					catch (Exception e) {
						if (! accumulateDeliveryVariation(trans, dv, e))
							ExceptionHandlerServer.handle(e);
					}
					pnl.setNoChargePrevRejected(0);
				}
			}
			if (pnl.getNoChargePrevShortage() > 0) {
				// Prev shortage is only booked here when it exceeds the rest left over after
				// rejected, and only that rest is booked, with the surplus kept on the line.
				if (pnl.getNoChargePrevShortage() > maxShortageOther) {
					if (maxShortageOther > 0) {
						dv.setAmount(maxShortageOther);
						dv.setOrigin(1);
						dv.setSoilCountSubType(2);
						try {
							pdDeliveryVariations.create(trans, dv, false);
						}
						catch (Exception e) {
							if (! accumulateDeliveryVariation(trans, dv, e))
								ExceptionHandlerServer.handle(e);
						}
						pnl.setNoChargePrevShortage(pnl.getNoChargePrevShortage() - maxShortageOther);
						maxShortageOther = 0;
					}
				}
			}
		}		
	}
	else {
		// so there is no no charge, fill the amount and get out
		dv.setOrigin(5);
		dv.setSoilCountSubType(0);
		dv.setAmount(totShortage);
		try {
			pdDeliveryVariations.create(trans, dv, false);
		}
		catch (Exception e) {
			if (! accumulateDeliveryVariation(trans, dv, e))
				ExceptionHandlerServer.handle(e);
		}
	}
	// Leaves dv in the origin 5 / sub type 0 / amount 0 state, so a caller reusing it does not
	// repeat the last amount written here.
	dv.setOrigin(5);
	dv.setSoilCountSubType(0);
	dv.setAmount(0);
}

	/**
	 * Shorthand without a progress listener. Like the next overload, it passes null for the last
	 * argument of the full version.
	 */
	public PackingNote processDeliveryNote(Transaction trans, long packingNoteID, Plant plant, boolean correctionTicket, boolean onSiteInventory) 
		  throws ServerArchipelException, Exception {
		return processDeliveryNote(trans, null, packingNoteID, plant, correctionTicket, onSiteInventory, null);
	}

	public PackingNote processDeliveryNote(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID, Plant plant, 
		 boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException, Exception {
	return processDeliveryNote(trans, proxyPL, packingNoteID, plant, correctionTicket, onSiteInventory, null);
	}
    
}
