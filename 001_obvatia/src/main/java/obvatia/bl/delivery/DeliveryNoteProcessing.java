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
import obvatia.bl.billing.InvoiceGenerator;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.Stop;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.BatchJobContent;
import obvatia.cache.CacheManager;
import obvatia.exceptions.ResourceBusyException;
import obvatia.util.ProcessCancelledException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Comparator;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ExceptionHandler;
import java.math.BigDecimal;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.scan.Scan;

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
				// Prev shortage is only booked here when it covers the rest left over after
				// rejected, and only that rest is booked, with the surplus kept on the line.
				if (pnl.getNoChargePrevShortage() >= maxShortageOther) {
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
    

    
    
    /**
     * Entry point for processing one note. correctionTicket switches pricing and shortage rules to
     * correction behaviour, and fromOSB holds extra variations that are created after the lines
     * are handled; only those with a non-zero amount are stored. onSiteInventory is not read in
     * this method.
     */
    public PackingNote processDeliveryNote(Transaction trans, 
			ProxyCallbackProgressListenerWithLogger proxyPL,
    		long packingNoteID,
    		Plant plant,
    		boolean correctionTicket,
    		boolean onSiteInventory,
    		ArrayList fromOSB) 
    	throws ServerArchipelException, Exception {
		PackingNote pn = new PackingNote(packingNoteID);
		boolean binNote = false;
		boolean isSalesOrder = false;
		boolean delToEmail = pdPackingNote.getDepartmentEmailMayBeSent(trans, packingNoteID);
		// The note is loaded with a row lock so two sessions cannot process it at the same time. A
		// result of 0 means no row was locked, for example because the note is missing or no
		// longer in a processable status, and processing stops before anything is written.
		int noLocked = pdPackingNote.loadWithLock(trans, pn);
		if (noLocked == 0) {
			throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
		}
		// Origin 7 marks a bin note. Bin notes skip the legacy number checks and every delivery
		// history write.
		if(pn.getOrigin() == 7) {
			binNote = true;
		}
		// Origins 11, 12 and 13 are sales orders. These skip pricing, stock moves, delivery
		// variations, weighing history and most post-processing.
		isSalesOrder = pn.getOrigin() == 11 || pn.getOrigin() == 12 || pn.getOrigin() == 13;
		// Lines with a delivered amount of zero are deleted before the lines are loaded, so none
		// of the later loops ever sees them.
		pdPackingNoteLine.removeLinesWithDeliveredAmountZero(trans, pn.getID());

		// This is the earliest date used when the rent amount is checked after processing. It can
		// only move earlier, and does so when a rent-updating variation has an earlier charge
		// start date.
		Date rqaDateCheck = pn.getDeliveryDate();
		int settingOutOfCircHistOpn = 0;
		// A missing or unreadable setting is logged and treated as 0, which turns off the
		// out-of-circulation history unless the customer flag asks for it.
		try{
			settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")+"OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}

		Boolean writeDelToDOS = false;
		try{
			writeDelToDOS = AppServer.getInstance().getBooleanSettingValue(plant,"ABSDOSWRITEDELHISTORY");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		Boolean writeWeightToDOS = false;
		try{
			writeWeightToDOS = AppServer.getInstance().getBooleanSettingValue(plant, "ABSDOSWRITECWEIGHTHIST");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
    	int sysSettingSCANSANDCOUNTSSHORTAGES = 0;
		try {
			sysSettingSCANSANDCOUNTSSHORTAGES = AppServer.getInstance().getIntSettingValue(plant, "SCANSANDCOUNTSSHORTAGES");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		int sysSettingSCANSANDCOUNTSOVERDEL = 0;
		try {
			sysSettingSCANSANDCOUNTSOVERDEL = AppServer.getInstance().getIntSettingValue(plant, "SCANSANDCOUNTSOVERDEL");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		Boolean settlementActive = false;
		try{
			settlementActive = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		boolean recordOnSiteInventory = false;
		try{
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(plant, "RECORDONSITEINVENTORY");
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		Boolean correction = false;
		try{
			correction = AppServer.getInstance().getBooleanSettingValue(plant, "DELNOTEALLOWNEGATIVE");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}

		boolean useStockRoomPriority = false;
		try {
			useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(plant, "USESTOCKROOMPRIORITY");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		boolean storeNonUniquePerLocation = false;
		try {
			storeNonUniquePerLocation = AppServer.getInstance().getBooleanSettingValue(plant, "STORENONUNIQUEPERLOCATION");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		long workstationPlantDepartmentId = -1;
 		try {
			long workstationId = session.getWorkstation() == null ? -1 : session.getWorkstation().getID();
			if (workstationId > 0) {
				workstationPlantDepartmentId = pdWorkstation.getPlantDepartmentIdForWorkstation(trans, workstationId);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// The legacy customer number must be numeric once spaces are removed, but only when DOS
		// delivery or weight history is written and the note is not a bin note. In every other
		// case a non-numeric value is ignored.
		try{
			Long.parseLong(pn.getCustomer().getLegacyCustomerNumber().replace(" ", ""));	
		}catch(Exception e){
			if(!binNote){
				if(writeDelToDOS || writeWeightToDOS){
					throw new ServerArchipelException(res.getString("Customer_legacy_code"), e.getMessage());
				}
			}
		}
		boolean recordPassiveTruckStock = false;
 		try {
			recordPassiveTruckStock = AppServer.getInstance().getBooleanSettingValue(plant, "RECORDPASSIVETRUCKSTOCK");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// This defaults to true, so when the setting cannot be read the rule that rejects
		// variations without a rental quantity adjustment stays off.
		boolean isAllowDelvarWithoutRQA = true;
		try{
			isAllowDelvarWithoutRQA = Boolean.valueOf(AppServer.getInstance().getBooleanSettingValue(plant, "ALLOWDELVARWITHOUTRQA"));
		}catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			isAllowDelvarWithoutRQA = true;
		}
		boolean isBDE = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("BDE");
		// On the BDE database the customer's suppress-print flag decides whether the note appears
		// in the invoice appendix. On any other database the "|| !isBDE" makes it always true.
		// Sales orders are never shown in the appendix.
		if(fromBatchDeliveryNote){
			pn.setShowOnInvoiceAppendix(!pdCustomer.isCustomerSuppressPrintDelNoteBatch(trans, pn.getCustomer().getID()) || !isBDE);
		}else if(!isSalesOrder){
			pn.setShowOnInvoiceAppendix(!pdCustomer.isCustomerSuppressPrintDelNote(trans, pn.getCustomer().getID()) || !isBDE);
		}else{
			pn.setShowOnInvoiceAppendix(false);
		}
		// Unlike the other settings this one is read without a try block, so a failure here aborts
		// processing.
		delVarForBundleRounding = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING");

		// Same rule as for the customer number: the legacy department code must parse as an
		// integer only when DOS history is written for a note that is not a bin note.
		try{
			Integer.parseInt(pn.getDepartment().getLegacyDepartmentCode().replace(" ", ""));	
		}catch(Exception e){
			if(!binNote){
				if(writeDelToDOS || writeWeightToDOS){
					throw new ServerArchipelException(res.getString("Department_legacy"), e.getMessage());
				}
			}
		}
		long productNr = -1;

    	// Calculate product price and weighing category price
		// -----------------------------------------------
        ArrayList lines = pdPackingNoteLine.loadAll(trans, packingNoteID);

        boolean isCustomerBDE = AppServer.getInstance().getDatabaseCode() != null && AppServer.getInstance().getDatabaseCode().equals("BDE");
		// Prices are calculated for EU point-of-sale customers who get delivery notes with prices
		// and whose note is not free of charge, and for every note on the BDE database. Because &&
		// binds tighter than ||, the free-of-charge test does not apply on BDE. Sales orders are
		// never priced here.
		if (!isSalesOrder && ((usePointOfSale && taxdefinition.equals("EU") && pn.getCustomer().isDeliveryNoteWithPrices()) && pn.getFreeOfChargeReason() == null || isCustomerBDE)) {
			pdCurrency.loadInfo(trans, pn.getCustomer().getCurrency());
			InvoiceGenerator invoiceGenerator = new InvoiceGenerator(session);
			Country taxableCountry = pdCountry.getTaxableCountry(trans);
			Iterator it2 = lines.iterator();
			ArrayList taxes = new ArrayList();
			double totalAmountExcludingVat = 0.0;
			double totalAmount = 0.0;
        	while (it2.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it2.next();
                pnl.setPackingNote(pn);
                boolean sales = false;
                double price = 0.0;
                double priceCOG = 0.0;
				// This is the customer's product list entry valid on the delivery date. A null
				// entry leaves price and COG price at 0 and both stored prices at null, so the
				// line amount comes out as 0.
				ProductListPerCustomer plpcOLD = pdProductListPerCustomer.getProductListPerCustomer(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
				try {
					// The auto-replacement quantity is reset when another processed note already
					// carries an auto-replacement for this line and the source method is not 1. If
					// the check fails, the failure is only logged and the line keeps its quantity.
					if (pnl.getAutoReplacementQty() != 0
							&& plpcOLD != null
							&& plpcOLD.getSrcMethod() != 1
							&& pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(trans, pnl)) {
						pnl.setAutoReplacementQty(0);
					}
				} catch (Exception s) {
					ExceptionHandlerServer.addToLogOnly(s.getMessage());
				}
				// Billing methods 3 and 4 are priced here. Merchandise type 3, or method 4 with
				// ChargeWashesOnlyForCOG 4, uses the sales price list (price type 4) and later
				// selects sales tax type 4.
				if (plpcOLD != null && (plpcOLD.getBillingMethod() == 3 || plpcOLD.getBillingMethod() == 4)) {
					if(pnl.getProduct().getTypeOfMerchandise() == 3 || (plpcOLD.getBillingMethod() == 4 && plpcOLD.getChargeWashesOnlyForCOG() == 4)){
						sales = true;
						ProductListPerCustomer plpc = new ProductListPerCustomer();
						plpc.setBillingMethod(4);
						plpc.setCustomerID(pn.getCustomer().getID());
						plpc.setProduct(pnl.getProduct());
						plpc.setSizeDefinition(pnl.getSizeDefinition());
						// A throwaway product list entry with billing method 4 is built only so
						// the price lookup can be run against the sales price.
						GenericPrice gprice = pdPrices.findPrice(trans, 4, plpc, pn.getDeliveryDate());
						if (gprice == null) {
							String msg = res.getString("Product") + " " + pnl.getProduct().getCode() + ", " +
									res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " +
									res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + 
									" : " + res.getString("noSalesPrice") + " " +
									res.getString("msgDeliveryNoteNotProcessed");
							throw new Exception(msg);
						}
						price = gprice.getPrice();						
					}else{					
						// Billing method 3 with price usage 2 is charged nothing per delivery, so
						// the line amount is 0.
						if(plpcOLD.getBillingMethod() == 3 && plpcOLD.getPriceUsage() == 2){
							price = 0.0;
							priceCOG = 0.0;
						}else{
							if(plpcOLD.getBillingMethod() == 3 && plpcOLD.getPriceUsage() == 1){
								// Billing method 3 with price usage 1 takes the wash price of type
								// 4, which is the split price. Processing stops when no such price
								// exists.
								GenericWashPrice gwp = pdPrices.findWashPrice(trans, 4, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
	
								if (gwp == null) {
									String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "." +
											res.getString("Product") + " " + pnl.getProduct().getCode() + ", " +
											res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " +
											res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + 
											" : " + res.getString("noWashPrice") + " for SPLIT price type; " +
											res.getString("msgDeliveryNoteNotProcessed");
									throw new Exception(msg);
								}
								price = gwp.getPrice();						
							}else{
								// The normal wash price (type 1) is needed only when some items
								// are charged at the normal rate. On a normal note that means
								// delivered differs from the COG quantity; on a correction ticket
								// it means the line is not COG-only (ChargeWashesOnlyForCOG other
								// than 3).
								if(!correctionTicket && pnl.getDeliveredAmount() != pnl.getDeliveredCogQty() 
										|| (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() != 3)) {
									GenericWashPrice gwp = pdPrices.findWashPrice(trans, 1, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
		
									if (gwp == null) {
										String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "." +
												res.getString("Product") + " " + pnl.getProduct().getCode() + ", " +
												res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " +
												res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + 
												" : " + res.getString("noWashPrice") + " " +
												res.getString("msgDeliveryNoteNotProcessed");
										throw new Exception(msg);
									}
									price = gwp.getPrice();						
								}
								if(!correctionTicket && pnl.getDeliveredCogQty() > 0 || (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() == 3)){
									// The COG wash price (type 2) falls back to the normal wash
									// price (type 1). Processing fails only when neither price
									// exists.
									GenericWashPrice gwpCOG = pdPrices.findWashPrice(trans, 2, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
									if(gwpCOG == null){
										gwpCOG = pdPrices.findWashPrice(trans, 1, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
										if(gwpCOG == null){
											String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "." +
													res.getString("Product") + " " + pnl.getProduct().getCode() + ", " +
													res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " +
													res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + 
													" : " + res.getString("noCOGWashPrice") + " " +
													res.getString("msgDeliveryNoteNotProcessedCOG");
											throw new Exception(msg);
										}
									}
									priceCOG = gwpCOG.getPrice();
								}
							}
						}
					}
				} 
				// These conditions repeat the ones used for the lookups, so a price that was never
				// looked up is stored as null rather than as 0.
				if (plpcOLD != null && ( !correctionTicket && pnl.getDeliveredAmount() != pnl.getDeliveredCogQty() 
						|| (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() != 3))) {
					pnl.setPrice(price);
				} else {
					pnl.setPrice(null);					
				}
                if (plpcOLD != null && (( !correctionTicket && pnl.getDeliveredCogQty() > 0)
						|| (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() == 3))) {
					pnl.setPriceCOG(priceCOG);
				} else {
					pnl.setPriceCOG(null);					
				}
				// A price factor above 1 divides the whole amount. For example, price 2.00,
				// delivered 10, no-charge 0, COG 2 at 1.50 and factor 2 give (2.00*8 + 1.50*2)/2 =
				// 9.50. The no-charge first-issue, active-season and COG quantities are all taken
				// out of the normally priced count.
				if (pnl.getFinishingMethod().getPriceFactor() > 1){
					pnl.setAmount(ABSUtil.round(
							(
									price * (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty()) 
									+ 
									(priceCOG * pnl.getDeliveredCogQty())
							) 
							/
							pnl.getFinishingMethod().getPriceFactor(), pn.getCustomer().getCurrency().getInvoiceAmountDecimals())
					);
                }else{
					pnl.setAmount(ABSUtil.round(
							price * (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty()) 
							+ 
							(priceCOG * pnl.getDeliveredCogQty()), 
							pn.getCustomer().getCurrency().getInvoiceAmountDecimals()
					));
				}
                double tax = 0.0;
                // Tax is calculated per line, rounded, and then added to one PackingNoteTax entry
                // per tax group code. The note total is therefore the sum of the rounded line
                // taxes, not the tax on the summed amount.
                if (pn.getCustomer().isTaxable() && taxableCountry != null) {
                	TaxGroup taxGroup = invoiceGenerator.getApplicableTaxGroup(2, trans, pnl.getProduct().getID(), taxableCountry.getID(), pn.getCustomer().getID(), sales ? 4 : 2 , null);
                	if (taxGroup != null) {
						pnl.setTaxGroupCode(taxGroup.getCode());
						// The applicable group is found again by code for the customer's country,
						// because the rate and description come from that country-specific record.
						TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans,taxGroup.getCode(), pn.getCustomer().getCountry().getID());
						if(foundTaxGroup != null){
							double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
							boolean add = false;
							PackingNoteTax pnt = getPackingNoteTaxForCode(taxes, foundTaxGroup.getCode());
							if (pnt == null) {
								add = true;
								pnt = new PackingNoteTax();
								pnt.setPackingnoteID(pn.getID());
								pnt.setTaxGroupCode(foundTaxGroup.getCode());
								pnt.setTaxGroupDescription(foundTaxGroup.getDescription());
								pnt.setTaxPercentage(factor);
							}
							// The rate is a percentage. For example, 21 on an amount of 9.50 gives
							// 1.995, which is rounded to the currency's invoice decimals, giving
							// 2.00 with 2 decimals.
							tax = ABSUtil.round((factor * pnl.getAmount()) / 100, pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
							pnt.setAmount(pnt.getAmount() + tax);
							if (add) {
								taxes.add(pnt);
							}
						}
                	}
                }
				totalAmountExcludingVat += pnl.getAmount();
				totalAmount = totalAmount + pnl.getAmount() + tax; 
        		pdPackingNoteLine.store(trans, pnl);
        	}
			// Containers without a weighing category are skipped completely and add nothing to the
			// totals.
			it2 = pn.getAllPNContainers().iterator();
			while (it2.hasNext()) {
				PackingNoteContainer pnc = (PackingNoteContainer)it2.next();
				if (pnc.getWeighingCategory() == null) {
					continue;
				}
				// get base price of the weighing category
				WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(trans, pn.getCustomer().getID(), pnc.getWeighingCategory().getID(), pn.getDeliveryDate());
				// Only an invoice method above 2 prices the container by weight, and such a
				// container must have a price or processing stops. Containers with a lower method
				// keep whatever amount they already had, and that amount still goes into the
				// totals and the tax.
				if(wcpc != null && wcpc.getInvoiceMethod() > 2){
					pdWeighingCategoryPerCustomer.loadDetails(trans, wcpc);
					if (wcpc.getPrice() == null) {
						String msg = res.getString("msgWeighingcategory") + " " + wcpc.getWeighingCategory().getCode() + " " +
								(wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage()) == null ? "" : wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage()).getDescription()) +
								res.getString("noPriceWasFound") + res.getString("msgDeliveryNoteNotProcessed");
						throw new Exception(msg);
					}
					double price = wcpc.getPrice().getPrice();
					// Amount is the price times the net weight of the container
					pnc.setPrice(price);
	        		// The net weight is gross minus tare. For example, 12.5 kg gross, 0.5 kg tare
	        		// and 1.20 per kg give 14.40.
	        		pnc.setAmount(ABSUtil.round((price * (pnc.getGrossWeight() - pnc.getTareWeight())), pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));							
				}
				double tax = 0.0;
				if (pn.getCustomer().isTaxable() && taxableCountry != null) {
					TaxGroup taxGroup = null;
					taxGroup = invoiceGenerator.getApplicableTaxGroup(3, trans, pnc.getWeighingCategory().getID(), taxableCountry.getID(), pn.getCustomer().getID(), 0, pn.getDeliveryDate());
					if (taxGroup != null) {
						pnc.setTaxGroupCode(taxGroup.getCode());
						// A zero-amount container keeps its tax group code but adds no tax entry.
						if(pnc.getAmount() != 0){
							TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans,taxGroup.getCode(), pn.getCustomer().getCountry().getID());
							if(foundTaxGroup != null){
								double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
								boolean add = false;
								PackingNoteTax pnt = getPackingNoteTaxForCode(taxes, foundTaxGroup.getCode());
								if (pnt == null) {
									add = true;
									pnt = new PackingNoteTax();	
									pnt.setPackingnoteID(pn.getID());
									pnt.setTaxGroupCode(foundTaxGroup.getCode());
									pnt.setTaxGroupDescription(foundTaxGroup.getDescription());
									pnt.setTaxPercentage(factor);
								}
								tax = ABSUtil.round(factor * pnc.getAmount() / 100, pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
								pnt.setAmount(pnt.getAmount() + tax);
								if (add) {
									taxes.add(pnt);
								}						
							}
						}
					}
				}
				totalAmountExcludingVat += pnc.getAmount();
				totalAmount = totalAmount + pnc.getAmount() + tax; 
				pnc.setDbFlag('U');
			}
			pn.setTotalAmount(totalAmount);
			pn.setTotalAmountExcludingVat(totalAmountExcludingVat);
			// The prices-calculated flag uses the EU condition only, so BDE notes priced through
			// the isCustomerBDE branch are not marked here.
			pn.setPricesCalculated(usePointOfSale && taxdefinition.equals("EU") && pn.getCustomer().isDeliveryNoteWithPrices() && pn.getFreeOfChargeReason() == null);
			Iterator it3 = taxes.iterator();
			while (it3.hasNext()) {
				PackingNoteTax pnt = (PackingNoteTax)it3.next();
				pdPackingNote.insertPackingNoteTax(trans, pnt);
			}

		} else {
			// When no prices are calculated, only the auto-replacement reset is applied. Here
			// source method 0 is excluded as well, and the first failure is logged and ends the
			// loop for every remaining line.
			try {
				Iterator it2 = lines.iterator();
				while (it2.hasNext()) {
					PackingNoteLine pnl = (PackingNoteLine) it2.next();
					pnl.setPackingNote(pn);
					ProductListPerCustomer plpcOLD = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
					if (pnl.getAutoReplacementQty() != 0
							&& plpcOLD != null
							&& plpcOLD.getSrcMethod() != 1
							&& plpcOLD.getSrcMethod() != 0
							&& pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(trans, pnl)) {
						pnl.setAutoReplacementQty(0);
						pdPackingNoteLine.store(trans, pnl);
					}
				}
			} catch (Exception s) {
				ExceptionHandlerServer.addToLogOnly(s.getMessage());
			}
		}
		// A free-of-charge note from an EU price customer still counts as priced even though no
		// amounts were calculated.
		if (!isSalesOrder && (usePointOfSale && taxdefinition.equals("EU") && pn.getCustomer().isDeliveryNoteWithPrices()) && pn.getFreeOfChargeReason() != null) {
			pn.setPricesCalculated(true);
		}
		// Store delivery/weighing history
		// -------------------------------
		int dayNumber = 0;
		int weekNumber = 0;
		int yearNumber = 0;
		dayNumber = ABSUtil.getABSDayOfWeek(pn.getDeliveryDate());
		weekNumber = ABSUtil.getWeekNumber(pn.getDeliveryDate());
		yearNumber = ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate());
		// The standard delivery for this distribution point and sequence supplies the
		// CorrectShortages and CorrectOverDeliveries switches used in the line loop. It is
		// dereferenced without a null check.
		StandardDelivery ds = (StandardDelivery) pdStandardDelivery.getDeliveryStandard(trans,pn.getDistributionPoint().getID(), pn.getSequenceNumber());

		Iterator it = lines.iterator();
		// dv is a single template that is reused for every line's shortage or over-delivery
		// variation. Its ID is reset before each create.
		PackingNoteLine pnl = new PackingNoteLine();
		DeliveryVariations dv = new DeliveryVariations();
		DeliveryHistory dh = null;
		WeighingHistory wh = null;
		Date delDate = pn.getDeliveryDate();

		dv.setDistributionPoint(pn.getDistributionPoint());

		// Variations created from this note apply to the next day, have origin 5 (caused by a
		// note) and point back to this note as their cause.
		dv.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(),1));
		dv.setOrigin(5);
		dv.setCauseNote(pn);
		dv.setFixedAmount(false);
		dv.setProcessed(false);
		
		StockRoom stockRoom = null;
		if (!isSalesOrder && useStockModule) {
			// The stock room comes from the customer's ordering stock room unless priority mode is
			// on or the customer has none. When the stock module is off, or for sales orders, it
			// stays null and no stock is moved from it.
			if (useStockRoomPriority || pn.getCustomer().getOrderingStockRoom() == null) {
				stockRoom = stockRoomService.getStockRoomHighestPriority(trans);
			} else {
				stockRoom = pn.getCustomer().getOrderingStockRoom();
			}
		}
		long soldFromStockID = AppServer.getInstance().getTransactionTypeID("50", session.getLocale());
		long circIssueTruckStockID = AppServer.getInstance().getTransactionTypeID("424", session.getLocale());
		ReasonCode reasonCodeForDN = pdReasonCode.getReasonCodeForDeliveryNote(trans);
		ReasonCode rcForPackingNote = pdReasonCode.getReasonCodeForCode(trans, reasonCodeForPackingNote);
		// If the configured reason code for packing notes does not exist, the generic
		// delivery-note reason code is used instead.
		if(rcForPackingNote == null){
			rcForPackingNote = reasonCodeForDN;
		}
		pdPackingNote.isPackingNoteOnPickList(trans, pn.getID());
		StockRoomLocation truckLocation = null;
		long soldWithPNTypeID = -1;
		// Truck stock is tracked only for routed notes when passive truck stock recording is on.
		// The truck location may still be null when the route has none.
		if (pn.getRouteControl() != null && recordPassiveTruckStock) {
			truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(trans, pn.getRouteControl().getID());
			soldWithPNTypeID = AppServer.getInstance().getTransactionTypeID("454", session.getLocale());
		}
		boolean hasCorrectionDeliveryHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CORRECTIONDELIVERYHISTORY");
		
        while(it.hasNext()){
			pnl = (PackingNoteLine) it.next();
			
			// Store delivery history
			// ----------------------
			if(!isSalesOrder && writeDelToDOS ){
				// the DOS delivery history needs a numeric legacy product code
				if(!binNote){
					if((pnl.getDeliveredAmount() + pnl.getVariationAmount() + pnl.getStandardAmount()) > 0){
						try{
							productNr = Long.parseLong(pnl.getProduct().getLegacyProductCode());
						}catch(Exception e){
							throw new ServerArchipelException(res.getString("Product_legacy_code")+" "+pnl.getProduct().getCode()+"!", e.getMessage());
						}
					}
				}
			}else if(!binNote && ((!correction && (pnl.getDeliveredAmount() != 0 || (pnl.getVariationAmount() + pnl.getStandardAmount()) > pnl.getDeliveredAmount())) || 
			(correction && ((pn.getOrigin() == 1 && pnl.getDeliveredAmount() < 0) || pnl.getDeliveredAmount() != 0 || (pnl.getVariationAmount() + pnl.getStandardAmount()) > pnl.getDeliveredAmount())) || correctionTicket) && (!hasCorrectionDeliveryHistory || pn.getCorrectionReasonCode() == null || pn.getCorrectionReasonCode().isCorrectDeliveryHistory())){
				// write delivery history for new tables
				// unique index is (customer id, department id, distributionpoint id, product id(pack), productgrade id(pack), deliverydate(pack), businessunit id, parentPackProduct_id, packindication)
				long idCust = pn.getCustomer().getID();
				long idDept = pn.getDepartment().getID();
				long idDP = pn.getDistributionPoint().getID();
				long idProd = pnl.getProduct().getID();
				long idSize = pnl.getSizeDefinition().getID();
				// Pack types 1 to 3 mark the product as a pack, which gives pack indication 3 in
				// the history key. Every other product gets 1.
				if(pnl.getProduct().getPackType() == 1 || pnl.getProduct().getPackType() == 2 || pnl.getProduct().getPackType() == 3){
					pnl.getProduct().setPack(true);
				}
				// History rows are keyed by the unique index listed above. The product ID is also
				// passed as the parent pack product, so several lines for the same key add up in
				// one row.
				dh = pdDeliveryHistory.getUnique(trans, idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
				double pieceWeight = 0;
				// The piece weight is filled only on the ANG database, taking the customer soil
				// weight when it is non-zero and the theoretical weight otherwise. On every other
				// database it is written as 0.
				if(angDatabase){
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, pn.getDeliveryDate(), idCust, idProd, idSize, pnl.getFinishingMethod().getID());
					if(plpc != null && plpc.getSoilWeight() != 0){
						pieceWeight = plpc.getSoilWeight();
					}else{
						pieceWeight = pnl.getProduct().getTheoreticalWeight();
					}
				}
				if(dh == null){
					long parentID = pdProduct.getParentProductId(trans, pnl.getProduct().getID());
					dh = new DeliveryHistory();
					dh.setCustomerLink(new CustomerLink(idCust));
					dh.setDepartmentLink(new DepartmentLink(idDept));
					dh.setDistributionPointLink(new DistributionPointLink(idDP));
					dh.setProductLink(new ProductLink(idProd));
					dh.setParentPackProductID(idProd);
					dh.setParentProductID(parentID);
					dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
					dh.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
					dh.setCurrency(new Currency(pn.getCustomer().getCurrency().getID()));
					dh.setDeliveryDate(delDate);
					dh.setDayNumber(dayNumber);
					dh.setWeek(weekNumber);
					dh.setYear(yearNumber);

					dh.setAmountOrdered(pnl.getStandardAmount()+pnl.getVariationAmount());
					dh.setAmountDelivered(pnl.getDeliveredAmount());
					if (pnl.getProduct().isPack()) {
						dh.setPackIndication((short) 3);
					} else {
						dh.setPackIndication((short) 1);
					}
					// A shortage is recorded only for non-negative deliveries below the target and
					// never on correction tickets. For example, 10 to be delivered and 7 delivered
					// gives a shortage of 3.
					if (correctionTicket) {
						dh.setAmountShortage(0);
					} else if (pnl.getDeliveredAmount() >= 0 && pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {
						dh.setAmountShortage(pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
					} else {
						dh.setAmountShortage(0);
					}
					dh.setPrice(0.0);
					dh.setDiscount(0.0);
					dh.setInternalPrice(0.0);
					dh.setProcessBusinessUnit(new BusinessUnit(pn.getProcessBU().getID()));
					dh.setInvoiceBusinessUnit(new BusinessUnit(pn.getInvoiceBU().getID()));
					
					dh.setPackingNoteLineID(pnl.getID());
					dh.setAmountStandard(pnl.getStandardAmount());
					dh.setPieceWeight(pieceWeight);
					 
					pdDeliveryHistory.create(trans, dh);
				}else{
					dh.setAmountOrdered(dh.getAmountOrdered()+pnl.getStandardAmount()+pnl.getVariationAmount());
					dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount());
					// When adding to an existing row the non-negative check is not applied, so a
					// negative delivery adds to the shortage.
					if (!correctionTicket && pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {
						dh.setAmountShortage(dh.getAmountShortage() + pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
					}
					dh.setAmountStandard(dh.getAmountStandard()+pnl.getStandardAmount());
					//add missing info to deliveryhistory
					dh.setPackingNoteLineID(pnl.getID());
					dh.setPieceWeight(pieceWeight);

					pdDeliveryHistory.store(trans, dh);
				}
			}

			boolean isPackingNoteLineOnPickList = pdPackingNote.isPackingNoteLineOnPickList(trans, pnl.getID());
			// Stock moves are skipped for sales orders and when setting FORCEPICKINGFROMSTOCK is
			// 1. A line that is not on a pick list takes sold merchandise (type 3) out of the
			// stock room. A line on a pick list is booked against the truck location instead.
			if (!isSalesOrder && settingForcePickingFromStock != 1) {
				if (!isPackingNoteLineOnPickList) {
					if (useStockModule && stockRoom != null && pnl.getProduct().getTypeOfMerchandise() == 3 && pnl.getProduct().isRecordPassiveStock()) {
						if (!storeNonUniquePerLocation) {
							stockRoomService.updateNonUniqueStockForNEW(trans, stockRoom.getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -pnl.getDeliveredAmount(), pn.getNoteNumber(),pnl);
						} else {
							StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(trans, stockRoom.getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -1, false);
							if (srpg != null) {
								ArrayList allLoc = pdStockRoomLocation.getStockRoomLocationsWithQty(trans, stockRoom.getID(), srpg.getID());
								Iterator itLoc = allLoc.iterator();
								// Per-location picking walks the locations in the order they were
								// loaded and takes from each until the delivered quantity is met.
								// For example, 7 to pick with locations holding 5 and 4 takes 5,
								// then 2. Quantity that cannot be covered is never booked.
								long qtyToPick = pnl.getDeliveredAmount();
								while (itLoc.hasNext()) {
									StockRoomLocation srl = (StockRoomLocation) itLoc.next();
		
									long qtyOnStock = srl.getNoOfItemsStocked();
									int qtyToReduce = 0;
									if (qtyToPick > 0) {
										if (qtyOnStock > qtyToPick) {
											pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, srpg.getID(), srl.getID(), qtyToPick, false);
											qtyToReduce = (int)qtyToPick;
											qtyToPick = 0;
										} else {
											qtyToPick -= qtyOnStock;
											pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, srpg.getID(), srl.getID(), qtyOnStock, false);
											qtyToReduce = (int)qtyOnStock;
										}
										// Every location decrement gets its own stock transaction,
										// its link to the packing note, and a FIFO value decrease
										// for the same quantity.
										long time = System.currentTimeMillis();
										StockTransaction stockTransaction = new StockTransaction(srpg.getID(), new Date(time), reasonCodeForDN.getID(), soldFromStockID, false, new Timestamp(time), srl.getID(), -1L, -qtyToReduce);
										long stockTransID = pdStockTransaction.create(trans, stockTransaction);
										pdStockTransaction.updateStockTransaction(trans, stockTransID, -999, srpg.getID(), pn.getNoteNumber(), 12);
										stockRoomService.createPackingNoteStockTrans(trans, stockTransID, pnl, -qtyToReduce);
		
										stockRoomService.decreaseStockValueFifo(trans, srpg, qtyToReduce, 6, null, Long.valueOf(pn.getNoteNumber()));
									}
								}
							}
						}
					}
				} else {
					if (stockRoom != null) {
						StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(trans, stockRoom.getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -1, true);
						if (recordPassiveTruckStock && truckLocation != null && srpg != null) {
							pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, srpg.getID(), truckLocation.getID(), pnl.getDeliveredAmount(), false); 
						}
						if (srpg != null) {
							long stockTransID = -1L;
							if (truckLocation != null && rcForPackingNote != null) {
								stockTransID = stockRoomService.createOrStoreStockTransaction(trans, srpg.getID(), rcForPackingNote.getID(), -pnl.getDeliveredAmount(), false, circIssueTruckStockID, false, pn.getDeliveryDate(), ABSUtil.getTimestampForDateWithSystemTime(pn.getDeliveryDate()), truckLocation.getID(), -1L);
							} 
							if (stockTransID > 0) {
								pdStockTransaction.updateStockTransaction(trans, stockTransID, circIssueTruckStockID, srpg.getID(), pn.getNoteNumber(), 12);
								stockRoomService.createPackingNoteStockTrans(trans, stockTransID, pnl, -pnl.getDeliveredAmount());
							} 
						}
					}
				}
			}
			// Automatic delivery variations are created only for note origins 1, 2 and 13 and
			// others not listed, and never for clean returns. Outside LLG, lines with origin 1 are
			// excluded too, as are origin-2 scan lines when neither scans-and-counts setting is
			// on.
			boolean createDV =	pn.getOrigin() != 11 &&
								pn.getOrigin() != 12 &&
								pn.getOrigin() != 3 &&
								pn.getOrigin() != 4 &&
								pn.getOrigin() != 5 &&
								pn.getOrigin() != 6 &&
								pn.getOrigin() != 7 &&
								pn.getOrigin() != 8 &&
								pn.getOrigin() != 9 &&
								pn.getOrigin() != 10 &&
								pn.getOrigin() != 14 &&
								!pn.isCleanReturn();
			if(!forCompanyLLG && createDV){
				createDV =	pnl.getOrigin() != 1 &&
						!(pnl.getOrigin() == 2 &&
						(startedFromScansAndCounts) && 
						(sysSettingSCANSANDCOUNTSSHORTAGES + sysSettingSCANSANDCOUNTSOVERDEL )== 0); 
			}
			Date currentDate = new Date(System.currentTimeMillis());
			// The sales check uses today's product list entry, not the one valid on the delivery
			// date. Products marked for sale record the delivered quantity as sold and get no
			// variations.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans, currentDate, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
			if(plpc != null){
				createDV = createDV && (plpc.getAllowSales() != 1);
				if(plpc.getAllowSales() == 1){
					pnl.setQtySold(pnl.getDeliveredAmount());
					pdPackingNoteLine.storeInfo(trans, pnl);
				}
			}
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
			long id = pdProductListPerDistributionPoint.getPLPDPID(trans, pn.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
			plpdp.setID(id);
			if(hasFixedDeliveryAdjustCirc && plpdp.getID() > 0){
				pdProductListPerDistributionPoint.loadInfo(trans, plpdp);
			}
			ProductGroup pg  = pdProductGroup.getProductGroupForProduct(trans, pnl.getProduct().getID());
			SelectionCriteria sc = new SelectionCriteria();
			// These are this note's open variations for the same product, size, finishing method
			// and distribution point, with a non-zero amount. They are sorted so that all
			// non-positive entries, the loans, come first.
			sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
			sc.addCondition("product", 1, Long.valueOf(pnl.getProduct().getID()), 9);
			sc.addCondition("finishingMethod", 1, Long.valueOf(pnl.getFinishingMethod().getID()), 9);
			sc.addCondition("sizeDefinition", 1, Long.valueOf(pnl.getSizeDefinition().getID()), 9);
			sc.addCondition("distributionpoint_id", 1, Long.valueOf(pn.getDistributionPoint().getID()), 9);
			sc.addCondition("amount", 2, Integer.valueOf(0), 9);
			ArrayList deliveryVariations = pdDeliveryVariations.getCollection(trans, sc, false, false, false);
			Collections.sort(deliveryVariations, new PackingNoteGenerator.MyProcessDeliveryVariationsComparator(hasRelatedLoanBilling));
			int M_outstandingLoans = 0;
			Iterator itdv = deliveryVariations.iterator();
			// 1) apply all loans first 2) apply positive variations later and decrease quantity + unprocessed shortage
			//determine outstanding loan quantity  
			boolean isFixedDelivery = hasFixedDeliveryAdjustCirc && plpdp.getID() > 0 && plpdp.getAdjustCircInventory() == 1; 
			// Non-positive variations are removed from the list and their absolute amounts summed
			// as outstanding loans. For example, -2 and -1 give 3.
			while(itdv.hasNext()){
				DeliveryVariations delVarForRQA = (DeliveryVariations ) itdv.next();
				// delivery variations are sorted with the non-positive ones first, so exit as soon as a positive one is found
				if (delVarForRQA.getAmount() > 0) {
					break;
				}
				// Variation quantity was not positive -> Count outstanding loan 
				M_outstandingLoans += -delVarForRQA.getAmount();
				itdv.remove();
			}
			// Rent quantity for product list per distribution point
			int M_quantity = pnl.getDeliveredAmount();
			int qtyDVShortage = 0;
			itdv = deliveryVariations.iterator();
			while(itdv.hasNext()){
				DeliveryVariations delVarForRQA = (DeliveryVariations ) itdv.next();
				if (settlementActive &&
					(delVarForRQA.isUpdateRentQty() || (hasRelatedLoanBilling && 
							delVarForRQA.getOrigin() == 3 && 
							(delVarForRQA.getReasonCode() == null || delVarForRQA.getReasonCode().getInventoryTrigger() != 11)
							))) {
					continue;
					// Skip this delivery variation if settlement is active AND 
					// it updates the rent quantity or it is a linen adjustment with hasRelatedLoanBilling and 
					// the reason code isn't write off linen 
				}
				// With quantity left, a rent-updating variation books a rental quantity adjustment
				// for min(remaining, amount). For example, 4 remaining and a variation of 6 give
				// an adjustment of 4.
				if(M_quantity > 0){
					if(delVarForRQA.isUpdateRentQty()){
						rqaDateCheck = delVarForRQA.getChargeStartDate() != null ? ABSUtil.getMinDateAcceptNull(rqaDateCheck, delVarForRQA.getChargeStartDate()) : rqaDateCheck;
						RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
						rqa.setProductListPerDistributionPoint(plpdp);
						rqa.setDbFlag('I');
						rqa.setAdjustmentDate(delVarForRQA.getChargeStartDate() == null ? pn.getDeliveryDate() : delVarForRQA.getChargeStartDate());
						rqa.setRemark(delVarForRQA.getProductConversionCPL() == null ? delVarForRQA.getReference() : delVarForRQA.getProductConversionCPL().getRemark());
						rqa.setReasonCode(delVarForRQA.getAdjustmentReason());
						rqa.setDeliveryVariation(delVarForRQA);
						rqa.setOrigin(delVarForRQA.getEndDate() == null  ? 0 : 2);
						rqa.setSampleItem(delVarForRQA.getAdjustmentReason() == null ? false : delVarForRQA.getAdjustmentReason().isSampleIssue());
						//before create fill rqa Qty 
						rqa.setQuantity(Math.min(M_quantity, delVarForRQA.getAmount()));
						if(rqa.getQuantity() > 0){ // do not create "no change" rqas
							try {
								pdRentalQuantityAdjustment.create(trans, rqa);
							} catch (Exception e) {
								// A duplicate key means an adjustment already exists for the same
								// distribution point line, date, reason and variation, so the new
								// quantity is added to that row. Any other error is rethrown.
								if (e instanceof UniqueConstrainedException || (e instanceof SQLException && (((SQLException)e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
										((SQLException)e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
									SelectionCriteria sc2 = new SelectionCriteria();
									sc2.addCondition("productListPerDistributionPoint", 1, Long.valueOf(rqa.getProductListPerDistributionPoint().getID()), 9);
									sc2.addCondition("adjustmentDate", 1, rqa.getAdjustmentDate(), 9);
									if(rqa.getReasonCode() != null){
										sc2.addCondition("reasonCode", 1, Long.valueOf(rqa.getReasonCode().getID()), 9);
									}
									if(rqa.getDeliveryVariation() != null){
										sc2.addCondition("deliveryVariations", 1, Long.valueOf(rqa.getDeliveryVariation().getID()), 9);
									}
									ArrayList al = pdRentalQuantityAdjustment.getCollection(trans, sc2);
									if (al != null && al.size() > 0) {
										RentalQuantityAdjustment r = (RentalQuantityAdjustment)al.get(0);
										pdRentalQuantityAdjustment.load(trans, r);
										r.setDbFlag('U');
										r.setQuantity(r.getQuantity() + rqa.getQuantity());
										r.setRemark(rqa.getRemark());
										r.setOrigin(rqa.getOrigin());
										r.setSampleItem(rqa.isSampleItem());
										pdRentalQuantityAdjustment.store(trans, r);
									}
								} else {
									throw e;
								}
							}
						}
						if(rentBusinessUnitSystemSetting != 0) {
							pdDeliveryVariations.updateRentBusinessUnitFromPLPC(trans, plpc, pn.getProcessBU().getID());
						}
					}
					if (createDV && (pn.getOrigin() != 2 || delVarForRQA.getAdjustmentReason() != null && delVarForRQA.getAdjustmentReason().getInventoryTrigger()==3)) {						
						// A temporary rent-updating variation with an end date gets a negative
						// counter-variation on the end date for the same quantity, which reverses
						// the rental when the period ends.
						if(delVarForRQA.isUpdateRentQty() && delVarForRQA.getEndDate() != null){
							DeliveryVariations dv2 = (DeliveryVariations)delVarForRQA.makeCopy();
							dv2.setDeliveryDate(delVarForRQA.getEndDate());
							dv2.setOrigin(5);
							dv2.setAmount(-Math.min(M_quantity, delVarForRQA.getAmount()));
							dv2.setCauseNote(pn);
							dv2.setProcessed(false);
							if (CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode())) {
								dv2.setReference(String.valueOf(delVarForRQA.getID()));
							}
							dv2.setPackingNote(null);
							dv2.setEndDate(null);
							if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts) {
								dv2.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
							} else {
								dv2.setPlantDepartment(pn.getPlantDepartment());
							}
							dv2.setID(0);
							try {
								pdDeliveryVariations.create(trans, dv2);
							} catch (Exception e) {
								if (e instanceof UniqueConstrainedException || (e instanceof SQLException && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
									DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv2.getDistributionPoint().getID(), dv2.getProduct().getID(), dv2.getSizeDefinition().getID(), dv2.getFinishingMethod().getID(), -1, false, dv2.getDeliveryDate(), dv2.getOrigin(), dv2.getCauseNote().getID(), true, dv2.getSoilCountSubType(), dv2.getReference(), dv2.getWebOrderLine() == null ? -1 :dv2.getWebOrderLine().getID(), -1, dv2.getReasonCode() != null ? dv2.getReasonCode().getID() : -1, dv2.getAdjustmentReason() != null ? dv2.getAdjustmentReason().getID() : -1);
									if (delVar != null) {
										delVar.setAmount(delVar.getAmount() + dv2.getAmount());
										pdDeliveryVariations.storeInfo(trans, delVar);
									} else {
										throw e;
									}
								} else {
									throw e;
								}
							}
						}
						if (!isFixedDelivery && delVarForRQA.getOrigin()!= 7 ) {
							if(ds.isCorrectShortages() && !pn.isCleanroomBatch() && !pg.isCorrectionShortages() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))){
								if (!delVarForRQA.isUpdateRentQty() && 
									(!hasRelatedLoanBilling  || delVarForRQA.getOrigin() != 3  
									|| delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11)) {
									// Shortage = Sq(X2) - Sq(X1)
									if (delVarForRQA.getAmount() > M_quantity + M_outstandingLoans) {
										createDVForShortage(trans, proxyPL, delVarForRQA, M_quantity + M_outstandingLoans, pn, workstationPlantDepartmentId);
										qtyDVShortage += delVarForRQA.getAmount() - (M_quantity + M_outstandingLoans);
									}
								} else {
									// Shortage = Sq(X2) + Sq(X1)  
									if (delVarForRQA.getAmount() > M_quantity + ( !hasRelatedLoanBilling && dv.getEndDate() == null ? M_outstandingLoans : 0)) {
										createDVForShortage(trans, proxyPL, delVarForRQA, M_quantity + ( !hasRelatedLoanBilling && dv.getEndDate() == null ? M_outstandingLoans : 0), pn, workstationPlantDepartmentId);
										qtyDVShortage += delVarForRQA.getAmount() - M_quantity - ( !hasRelatedLoanBilling && dv.getEndDate() == null ? M_outstandingLoans : 0);
									}
								}
							}
							if (!delVarForRQA.isUpdateRentQty() && (!hasRelatedLoanBilling  || delVarForRQA.getOrigin() != 3  
									|| (delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {
								// Loans absorb a variation before the delivered quantity does. For
								// example, a variation of 5 with 3 loans takes 2 from M_quantity
								// and drops the loans by 3.
								M_quantity -= Math.min(M_quantity, Math.max(delVarForRQA.getAmount() - M_outstandingLoans, 0)) ;
								//Decrease outstanding loan for each adjustment until 0
								M_outstandingLoans -= Math.min(M_outstandingLoans, delVarForRQA.getAmount());
							} 
							else {
								if (!hasRelatedLoanBilling && dv.getEndDate() == null) 
								{
									M_quantity -= Math.min(M_quantity, Math.max(delVarForRQA.getAmount() - M_outstandingLoans, 0)) ;
									M_outstandingLoans -= Math.min(M_outstandingLoans, delVarForRQA.getAmount());
								} else
									//Quantity processed: deduce delivered rentals 
									M_quantity -= Math.min(M_quantity, delVarForRQA.getAmount());
							}
						}
					}
					continue;
				}
				// No quantity left: create shortages based on the outstanding loans
				if(createDV && ds.isCorrectShortages() && !pn.isCleanroomBatch() && !pg.isCorrectionShortages() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))){
					if(!isFixedDelivery && delVarForRQA.getOrigin() != 7 ){
						if (!delVarForRQA.isUpdateRentQty() && (!hasRelatedLoanBilling  || delVarForRQA.getOrigin() != 3  
								|| (delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {
							if (delVarForRQA.getAmount() > M_outstandingLoans) {
								createDVForShortage(trans, proxyPL, delVarForRQA, M_outstandingLoans, pn, workstationPlantDepartmentId);
								qtyDVShortage += delVarForRQA.getAmount() - M_outstandingLoans;
							}
						} else {
							createDVForShortage(trans, proxyPL, delVarForRQA, ( !hasRelatedLoanBilling && dv.getEndDate() == null ? M_outstandingLoans : 0), pn, workstationPlantDepartmentId);
							qtyDVShortage += delVarForRQA.getAmount() - ( !hasRelatedLoanBilling && dv.getEndDate() == null ? M_outstandingLoans : 0);
						}
						if (!hasRelatedLoanBilling && dv.getEndDate() == null) 
						{
							M_quantity -= Math.max(M_quantity, Math.max(delVarForRQA.getAmount() - M_outstandingLoans, 0)) ;
							M_outstandingLoans -= Math.min(M_outstandingLoans, delVarForRQA.getAmount());
						} else
							M_quantity -= Math.max(M_quantity, delVarForRQA.getAmount());
					}
				}
			}
			// The line's own shortage or over-delivery variation is created only for lines that
			// are not scan lines (origin 2), unless processing was started from scans and counts.
			if(createDV && (startedFromScansAndCounts || pnl.getOrigin() != 2)){
				// Creation of the delivery variation
				// ----------------------------------
				if(pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount() && ds.isCorrectShortages() && !pn.isCleanroomBatch() && !pg.isCorrectionShortages() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))){
					dv.setProduct(pnl.getProduct());
					dv.setSizeDefinition(pnl.getSizeDefinition());
					dv.setFinishingMethod(pnl.getFinishingMethod());
					dv.setID(0);
					dv.setAdjustmentReason(null);
					if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES != 0) {
						dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
					} else {
						dv.setPlantDepartment(pn.getPlantDepartment());
					}
					// The shortage is spread by distributeShortages. qtyDVShortage passes on the
					// amount already booked as shortage from open variations.
					distributeShortages(trans, proxyPL, pnl, dv, qtyDVShortage);
				}
				else if(pnl.getDeliveredAmount() > pnl.getToBeDeliveredAmount() &&  M_quantity > 0 && ds.isCorrectOverDeliveries() && !pn.isCleanroomBatch() && !pg.isCorrectionOverDeliveries() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSOVERDEL == 1))){
					dv.setProduct(pnl.getProduct());
					dv.setSizeDefinition(pnl.getSizeDefinition());
					dv.setFinishingMethod(pnl.getFinishingMethod());
					dv.setPackingNote(null);
					dv.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(),1));
					dv.setOrigin(5);
					dv.setSoilCountSubType(0);
					// An over-delivery becomes a negative variation for the next day. For example,
					// 12 delivered against 10 gives -2. It is created only while some delivered
					// quantity is left after the variations.
					dv.setAmount(-1*(pnl.getDeliveredAmount() - pnl.getToBeDeliveredAmount()));
					dv.setCauseNote(pn);
					dv.setProcessed(false);
					dv.setFixedAmount(false);
					dv.setReference(null);
					if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts) {
						dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
					} else {
						dv.setPlantDepartment(pn.getPlantDepartment());
					}
					try {
						pdDeliveryVariations.create(trans, dv, false);
					} catch (Exception e) {
						// A duplicate over-delivery variation adds its amount to the existing row.
						// Other failures are logged and processing continues.
						if (e instanceof UniqueConstrainedException || (e instanceof SQLException && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
							DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), -1, false, dv.getDeliveryDate(), dv.getOrigin(), dv.getCauseNote().getID(), dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(), dv.getWebOrderLine() == null ? -1 :dv.getWebOrderLine().getID(), -1, dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1, dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);
							if (delVar != null) {
								delVar.setAmount(delVar.getAmount() + dv.getAmount());
								pdDeliveryVariations.storeInfo(trans, delVar);
							} else {
								ExceptionHandlerServer.handle(e);
							}
						} else {
							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// With ALLOWDELVARWITHOUTRQA off, a rental line charged with delayed even exchange
			// must leave a non-zero rent amount for its distribution point line, or processing
			// stops.
			if (!isAllowDelvarWithoutRQA && pnl.getDeliveredAmount() - pnl.getDeliveredCogQty() > 0 && pnl.getProduct().getTypeOfMerchandise() == 1
					&& plpc != null && plpc.getDelayedEvenExchange() > 0 && pnl.getDtoRQA() != null  && pnl.getDtoRQA().getNumber() == 0) {
				int sumRQAAfterProcessing = deliveryService.getRentAmountPerPLPDip(trans, pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), rqaDateCheck);
				if (sumRQAAfterProcessing == 0) {
					String msg = " " + res.getString("msgErrDVWithoutRQA")
							+ " " + res.getString("msgProductCode") + " " + pnl.getProduct().getCode()
							+ ", " + res.getString("msgSizeCode") + " " + pnl.getSizeDefinition().getCode()
							+ ", " + res.getString("msgFinMethod") + " " + pnl.getFinishingMethod().getCode();
					throw new Exception(msg);
				}
			}
			// On-site inventory is adjusted for the delivered product and, for packs, for each
			// content product times the content amount. For example, 3 packs of 5 items add 15.
			if (pn.getOrigin() != 11 && pn.getOrigin() != 12 && recordOnSiteInventory && pnl.getDeliveredAmount() != 0 ) {
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDistributionPoint().getID(), pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), (correctionTicket) ? 3 : 2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount(), true, null, true);
				ArrayList pnlc = pdPackContents.getAggregateContent(trans, pnl.getProduct().getID(), pn.getDeliveryDate());
				if (pnlc != null && pnlc.size() > 0) {
					Iterator itc = pnlc.iterator();
					while (itc.hasNext()) {
						PackContents pc = (PackContents)itc.next();
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDistributionPoint().getID(), pc.getProduct().getID(),
								pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(), (correctionTicket) ? 3 : 2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount() * pc.getAmount());
					}
				}
			}
        }
		if (!isSalesOrder && fromOSB != null && fromOSB.size() > 0) {
			for (int i = 0; i < fromOSB.size(); i++) {
				DeliveryVariations dv1 = (DeliveryVariations)fromOSB.get(i);
				if (dv1.getAmount() != 0) {
					pdDeliveryVariations.create(trans, dv1);
				}
			}
		}
		if (!isSalesOrder && pn.getAllPNContainers() != null){
			Iterator it2 = pn.getAllPNContainers().iterator();
			while(it2.hasNext()){
				PackingNoteContainer pnc =(PackingNoteContainer)it2.next();
				// A container is weighed into history only when it has a gross weight and a
				// weighing category. The soil percentage comes from the first matching customer
				// entry.
				if(pnc.getGrossWeight() != 0 && pnc.getWeighingCategory() != null){
					//Get soil percentage value from weighing category per customer
					double soilPercentage=-1;
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("customer_id", 1,Long.valueOf(pn.getCustomer().getID()), 9);
					sc.addCondition("weighingcategory_id", 1,Long.valueOf(pnc.getWeighingCategory().getID()), 9);
					ArrayList wcpc = pdWeighingCategoryPerCustomer.getCollection(trans, sc);			
					if(wcpc != null && wcpc.size() > 0) {
						Iterator itw = wcpc.iterator();
						if(itw.hasNext()) {
							WeighingCategoryPerCustomer wc = (WeighingCategoryPerCustomer)itw.next();
							soilPercentage=wc.getSoilPercentage();
						}
					}
					double val = 0;
					if(soilPercentage > 0){
						NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
						// Soil weight is net weight times the percentage, rounded through the
						// default locale's number format to the container's weight decimals, or to
						// 1 decimal when none are set. For example, a net of 10.0 kg at 8 percent
						// gives 0.8.
						val = ((pnc.getGrossWeight() - pnc.getTareWeight()) * soilPercentage) / 100;
						if(pnc.getWeightDecimals() > 0){
							formatter.setMaximumFractionDigits(pnc.getWeightDecimals());
						}else{
							formatter.setMaximumFractionDigits(1);
						}
						val = formatter.parse(formatter.format(val)).doubleValue();
					}
					// write weighing history
					// unique index is (customer id, department id, distributionpoint id, weighing category id, weighing date, businessunit id)
					if(!binNote && writeWeightToDOS){
						int weighingCategoryNr = 0;
						try{
							weighingCategoryNr = Integer.parseInt(pnc.getWeighingCategory().getLegacyWeighingCategoryCode());
						}catch(Exception e){
							throw new ServerArchipelException(res.getString("Weighing_category")+" "+pnc.getWeighingCategory().getCode()+"!", e.getMessage());
						}
					}else{
						long idCust = pn.getCustomer().getID();
						long idDept = pn.getDepartment().getID();
						long idDP = pn.getDistributionPoint().getID();
						long idWC = pnc.getWeighingCategory().getID();
						wh = pdWeighingHistory.getUnique(trans, idCust, idDept, idDP, idWC, pn.getDeliveryDate(), pn.getProcessBU().getID());
						if(wh == null){
							wh = new WeighingHistory();
							wh.setCustomerLink(new CustomerLink(idCust));
							wh.setDepartmentLink(new DepartmentLink(idDept));
							wh.setDistributionPointLink(new DistributionPointLink(idDP));
							wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));							
							
							wh.setWeighingDate(pn.getDeliveryDate());
							wh.setDayNumber(dayNumber);
							wh.setWeek(weekNumber);
							wh.setYear(yearNumber);
							// Origin 8 notes record soil weight. All other notes record clean
							// weight under the same history key.
							if (pn.getOrigin() == 8) {
								wh.setSoilWeight(pnc.getGrossWeight() - pnc.getTareWeight() );
								wh.setCleanWeight(0);
							} else {
								wh.setSoilWeight(0);
								wh.setCleanWeight(pnc.getGrossWeight() - pnc.getTareWeight());
							}				

							wh.setProcessBusinessUnit(pn.getProcessBU());
							wh.setInvoiceBusinessUnit(pn.getInvoiceBU());							
							
							pdWeighingHistory.create(trans, wh);
							
						}else{
							if(pn.getOrigin() == 8){
								wh.setSoilWeight(wh.getSoilWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
							}else{
								wh.setCleanWeight(wh.getCleanWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
							}
							pdWeighingHistory.store(trans, wh);
						}
					}
					// On notes other than origin 8, the calculated soil portion is added to the
					// gross weight after history was written from the original weight.
					if (pn.getOrigin() != 8) {
						pnc.setGrossWeight(pnc.getGrossWeight() + val);
						pnc.setSoilPortion(val);
						pnc.setDbFlag('U');
					}
				}
			}
		}
		if(!isSalesOrder && !binNote && writeDelToDOS){
			session.getCurrentBusinessUnit().getPackNoteNumberPrefix();
		}
		pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans, pn);
		if (!isSalesOrder) {
			pdUniqueItemFlag.updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(trans, pn.getID(), pn.getDeliveryDate());
			pn.setNoOfGarmentsInLocker(pdDeliveryScan.getNoOfGarmentsInLocker(trans, pn.getID()));
			pn.setNoOfLockers(pdDeliveryScan.getNoOfLockers(trans, pn.getID()));
		}
		// Update the processing flag and consignment note(id)
		// ---------------------------------------------------
		Status status = new Status(AppServer.getInstance().getStatusID("PN", "30", session.getLocale()));
		pn.setStatus(status);
		// A consignment note ID of -999 marks notes that are not collected here: sales orders, and
		// customers with a consignment note level. A correction of an earlier note resets it to
		// -1.
		if(isSalesOrder || (pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() > 0)) {
			pn.setConsignmentNoteID(-999L);
		}
		if (pn.isCorrectConsignmentNote()) {
			if (pn.getCorrectionForNoteID() > 0) {
				pn.setConsignmentNoteID(-1L);
			}
		}
		
		// A null remark is replaced with an empty string before the note is stored.
		if (pn.getRemark() == null) {
			pn.setRemark("");
		}
		if (pn.getDistributionPoint().getRemarkOnPackingNote() == null) {
			pn.getDistributionPoint().setRemarkOnPackingNote("");
		}
		if(!isSalesOrder){
			// Store linen out of circulation history 
			if(pn.getCustomer().isReturnedToStockItems() ||
					settingOutOfCircHistOpn == 1){
				pdPackingNote.updateOutOfCirculationHistoryForPackingNote(trans, pn, pn.getCustomer().getScansOnDeliveryNote());
			}
			if(hasSortingSupport){
				// Update sort batches for the packing note
				pdPackingNote.updateSortBatchesForPN(trans, pn.getID());
			}
			pn.setEmailMayBeSent(delToEmail);
		}
		if(hasBagTags()){
			pdBagTag.updateBagTagOnDeliveryNoteProcessing(trans, pn);
		}

		Customer customer = pn.getDistributionPoint().getDepartment().getCustomer();
		if(pdCustomerGarmentDispenser.existsCGDForCustomer(trans, customer.getID(), -1)){
			GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, customer.getID(), pn.getDistributionPoint().getDeliveryPoint().getID());
			if(gd != null){
				int interfaceType = pdCustomerGarmentDispenser.getCGDInterfaceType(trans, customer.getID());
				boolean isGeneralPool = pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, customer.getID());
				pdGDTransaction.createGDTransactionSendToGD(trans, pn, gd, interfaceType, isGeneralPool);
			}
		}

		long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(trans, plant.getID(), pn.getDeliveryDate());
		if(dnrID > 0){
			pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
		}
		// The note is stored last so that status, totals and flags are saved together. After that
		// the workstation's in-process marker is cleared.
		pdPackingNote.store(trans, pn);
		pdPackingNote.updateInProcessAtWorkstation(trans, pn.getID(), session.getWorkstationID(), false);
		return pn;
    }

    /**
     * Any failure while checking for the module counts as the module being absent.
     */
    private boolean hasBagTags() {
        boolean hasBagTags = false;
        try {
            hasBagTags = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
        } catch (Exception ex) {
            hasBagTags = false;
        }
        return hasBagTags;
    }

    public ArrayList addScansToDeliveryNote(Transaction trans, long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID) throws ServerArchipelException, Exception {
        return addScansToDeliveryNote(trans, packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBUID, invoiceBU_ID, false);
    }

    public ArrayList addScansToDeliveryNote(Transaction trans, long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID, boolean calledFromTSPacking) throws ServerArchipelException, Exception {
        ArrayList returned = null;
        PackingNote pn = new PackingNote(packingNoteID);
        // The note is locked first so no other transaction can change it while lines are merged;
        // zero locked rows makes the call fail with a status message.
        int noLocked = pdPackingNote.loadWithLock(trans, pn);
        if (noLocked == 0) {
            throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
        }
        pdPackingNote.load(trans, pn);
        pdDistributionPoint.loadRelatedInfo(trans, pn.getDistributionPoint());

        returned = pdPackingNoteLine.loadAll(trans, pn.getID());
        pn.setAllPackingNoteLines(returned);

        boolean checkFirstDS = false;
        // With an internal business unit given (ID above -1) and no lines on the note yet, the
        // scan lookup is told to check for the first delivery scan.
        if (internalBUID > -1 && returned.size() == 0) {
            checkFirstDS = true;
        }
        int weekno = ABSUtil.getWeekNumber(pn.getDeliveryDate());
        long originalRouteControlID = routeControlID;
        if (pn.getStop() != null) {
            pdStop.loadInfo(trans, pn.getStop());
            // A stop with status 3 has been moved out, so scans are looked up under the route
            // control of the stop it moved to, if one exists.
            if (pn.getStop().getStatus() == 3) {
                Stop stop = pdStop.getMoveOutStop(trans, pn.getStop().getID());
                if (stop != null)
                {
                    originalRouteControlID = stop.getRouteControl().getID();
                }
            }
        }

        ArrayList delScanLines = pdPackingNoteLine.getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, originalRouteControlID, packingNoteID, plantDepartmentID, pn.getCustomer().getID(), weekno, pn.getDeliveryDate(), false, internalBUID, invoiceBU_ID, checkFirstDS, calledFromTSPacking);
        if (delScanLines == null || delScanLines.size() == 0) {
            return returned;
        }
        Iterator itd = delScanLines.iterator();
        // The first element returned by getLinesFromDeliveryScans is a PackingNote that carries
        // the delivery scans; every later element is a PackingNoteLine.
        PackingNote scanPackingNote = (PackingNote) itd.next();

        while (itd.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) itd.next();
            // Check if there is a duplicate packing Note line
            boolean found = false;
            if (returned != null && returned.size() > 0) {
                Iterator itp = returned.iterator();
                while (!found && itp.hasNext()) {
                    PackingNoteLine existingLine = (PackingNoteLine) itp.next();
                    // Lines still flagged 'I' were added during this same loop, so they are
                    // skipped when merging; a later scan line for the same product, size and
                    // finishing method becomes a separate insert instead of being summed into
                    // them.
                    if (existingLine.getDbFlag() != 'I') {
                        if (existingLine.getProduct().getID() == pnl.getProduct().getID() && existingLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID() && existingLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                            found = true;
                            // The delivered amount is stored as a short, so a sum above 32767
                            // wraps around to a negative value.
                            existingLine.setDeliveredAmount((short)(existingLine.getDeliveredAmount() + pnl.getDeliveredAmount()));
                            existingLine.setNoChargeFirstIssue(existingLine.getNoChargeFirstIssue() + pnl.getNoChargeFirstIssue());
                            existingLine.setNoChargeActiveSeason(existingLine.getNoChargeActiveSeason() + pnl.getNoChargeActiveSeason());
                            existingLine.setDeliveredCogQty(existingLine.getDeliveredCogQty() + pnl.getDeliveredCogQty());
                            existingLine.setDbFlag('U');
                        }
                    }
                }
            }
            if (!found) {
                pnl.setDbFlag('I');
                //Get PutUp Type and set it to PackingNoteline
                pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                pnl.setPackingNote(pn);
                returned.add(pnl);
            }
        }

        // Merged lines ('U') and new lines ('I') are written in one call; the timestamp loop below
        // only sees IDs and update info once this has run.
        pdPackingNoteLine.storeAll(trans, packingNoteID, returned);

        // Set Timestamp to packinglines
        if (returned != null) {
            Iterator it = returned.iterator();
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo(trans, "PACKINGNOTELINE", pnl.getID(), session.getLocale());
                // After storing, each line is marked 'X' and gets the fresh timestamp and user, so
                // a later save from the caller does not fail its concurrency check.
                pnl.setDbFlag('X');
                pnl.setTimestamp(po.getTimestamp());
                pnl.setSystemUserID(po.getSystemUserID());
            }
        }

        // Set Delay to TRUE if the delivery date lies ahead and the process is activated
        bDelayInCirc = false;
        // The delay flag is set only when the delivery date is strictly after today and the
        // process is activated for the current plant.
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0) {
            boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
            if (isProcessActivated) {
                bDelayInCirc = true;
            } else {
                bDelayInCirc = false;
            }
        }

        if (scanPackingNote.getDeliveryScans() != null)
        {
            boolean firstTime = true;
            Iterator itas = scanPackingNote.getDeliveryScans().iterator();
            while (itas.hasNext()) {
                DeliveryScan ds = (DeliveryScan) itas.next();
                // Business unit lookups and header updates use only the first scan; the rest are
                // assumed to belong to the same customer and product.
                if (firstTime) //Call these methods only for the first scan
                {
                        // loadInfo for IPD objects
                        pdDeliveryScan.loadInfo(trans, ds);

                        // Get the Internal and Invoice BU for the product in the scans and set them on the packing note header. Update the DB line.
                        ArrayList buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans, ds.getCustomerLink().getID(), ds.getProductLink().getID(), pn.getProcessBU().getID());
                        if (ds.getInternalProcessingBU() != null)
                        {
                            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INTERNALPROCESSINGBU_ID", packingNoteID,
                                                       ds.getInternalProcessingBU().getID());
                        }
                        else
                        {
                            // The first entry of buList is the internal processing unit and the
                            // second is the invoice unit; an ID of zero or less, or no list at
                            // all, falls back to the session's current business unit.
                            pn.setInternalProcessingBU(buList != null && ((BusinessUnit)buList.get(0)).getID() > 0 ? (BusinessUnit)buList.get(0) : session.getCurrentBusinessUnit());
                            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INTERNALPROCESSINGBU_ID", packingNoteID, pn.getInternalProcessingBU().getID());
                        }
                        pn.setInvoiceBU(buList != null ? (BusinessUnit)buList.get(1) : session.getCurrentBusinessUnit());
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", packingNoteID, pn.getInvoiceBU().getID());

                        firstTime = false;
                }

                try {
                    // put the unique item in circulation for the delivery date of the note
                    scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, ds.getUniqueItemLink().getID(), pn.getDeliveryDate(), true, bDelayInCirc);
                } catch (Exception e) {
                    // A deadlock must reach the caller so the transaction can be rolled back; any
                    // other failure only drops this scan, so it is not linked to the note below.
                    if (e instanceof SQLException) {
                        SQLException se = (SQLException)e;
                        if (se.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
                            throw e;
                        }
                    }
                    // remove the scan from the delivery scans list
                    itas.remove();
                }
            }
        }

        String buCode = "";
        // The note number sequence is keyed by the business unit code, so a missing code is loaded
        // first; if that fails the code stays unset.
        if( pn.getProcessBU().getCode() == null )
        {
            try
            {
                 buCode = (String)HelperService.getObjectByCode(trans, "BUSINESSUNIT", "CODE", 1, new String[] { "BUSINESSUNIT_ID" }, new Object[] { pn.getProcessBU().getID() });
                 pn.getProcessBU().setCode(buCode);
            }
            catch( ServerArchipelException e ) {}
        }

        // A note number is assigned only once, when none is set yet; stop and route control are
        // refreshed at that moment too.
        if (pn.getNoteNumber() <= 0)
        {
            if (pn.getNoteNumber() <= 0)
            {
                long noteNumber = pdPackingNote.getNoteNumber(trans, pn.getProcessBU().getCode());
                pn.setNoteNumber(noteNumber);
                pdPackingNote.updateColumn(trans, "PACKINGNOTE", "NOTENUMBER", packingNoteID, noteNumber);

                // Get Route Control and Stop
                if (AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC")) {
                    deliveryService.updateStopAndRouteControl(trans, pn);
                    // Update database
                    if (pn.getStop() != null && pn.getStop().getID() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STOP_ID", packingNoteID, pn.getStop().getID());
                    }
                    // Only positive IDs and stop numbers are written, so values the service leaves
                    // empty never overwrite the stored columns.
                    if (pn.getStopNumber() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "StopNumber", packingNoteID, pn.getStopNumber());
                    }
                    if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0) {
                        pdPackingNote.updateColumn(trans, "PACKINGNOTE", "ROUTECONTROL_ID", packingNoteID, pn.getRouteControl().getID());
                    }
                }
            }
        }
        boolean invoiceCodeChange = true;
        // This runs even when no scan was added, and it links the remaining scans to the note with
        // the invoice code change switched on.
        pdDeliveryScan.updatePNDeliveryScans(trans, scanPackingNote.getDeliveryScans(), packingNoteID, invoiceCodeChange);

        return returned;
    }

    /**
     * Uses the workstation's plant department, falling back to the first department of the current
     * plant; it can return null, and errors are only reported through proxyPL when one is given.
     */
    protected PlantDepartment getLastPlantDepartment(ProxyCallbackProgressListener proxyPL, Transaction trans) throws ServerArchipelException
    {

        // Get the last plantdepartment using the session of this user
        Workstation ws = pdWorkstation.getWorkstation(session.getWorkstationCode(), false);
        PlantDepartment plantDepartment = ws.getPlantDepartment();
        try {
            if (plantDepartment == null) {
                ArrayList plantDepartments = pdPlantDepartment.loadAll(trans, session.getCurrentBusinessUnit().getPlant().getID());
                if (plantDepartments != null && plantDepartments.size() != 0) {
                    Iterator ita = plantDepartments.iterator();
                    if (ita.hasNext()) {
                        plantDepartment = (PlantDepartment)ita.next();
                    }
                } else {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
                    }
                }
            }
        } catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6") + " " + ex.getMessage());
            }
        }
        return plantDepartment;
    }

    /** Sorts the given delivery scans and generates delivery notes from them.
     *
     */
    public void generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID, ArrayList deliveryScans, java.sql.Date deliveryDate) throws ServerArchipelException, Exception
    {
        // Marks the calls made from here as coming from the delivery scan generation; the CGP
        // variant keeps the current origin value.
        origin = 4;

        PlantDepartment plantDepartment = getLastPlantDepartment(proxyPL, trans);

        // sort the scans before processing them
        if( deliveryScans != null )
        {
            // Scans are sorted before processing so that scans going onto the same note are
            // handled next to each other.
            Collections.sort( deliveryScans, new MyDeliveryScanComparator() );
        }

        processDeliveryScans(trans, deliveryScans, proxyPL, employeeID, deliveryDate, plantDepartment, null, 0L, null, new ArrayList(), false);
    }

    public void generateDeliveryNotesFromDeliveryScansForCGP(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID, ArrayList deliveryScans, java.sql.Date deliveryDate) throws ServerArchipelException, Exception
    {
        PlantDepartment plantDepartment = getLastPlantDepartment(proxyPL, trans);

        processDeliveryScans(trans, deliveryScans, proxyPL, employeeID, deliveryDate, plantDepartment, null, 0L, null, new ArrayList(), false);
    }

    /**
     * Returns the out-scan quantity of the first line with a positive quantity and the same
     * product, size and finishing method as the scan; with no match or any error it returns 0.
     */
    private long getPackingNoteLineFullfilledQty(PackingNote pn, DeliveryScan ds)
    {
        try
        {
            Iterator it = pn.getAllPackingNoteLines().iterator();
            while( it.hasNext() )
            {
                PackingNoteLine pnl = (PackingNoteLine)it.next();
                if( pnl.getOutScanNoDelivery() > 0 && ds.getProductLink().getID() == pnl.getProduct().getID() && ds.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() && ds.getFinishingMethod().getID() == pnl.getFinishingMethod().getID() )
                {
                    return pnl.getOutScanNoDelivery();
                }
            }
            return 0;
        }
        catch( Exception ex )
        {
            return 0;
        }
    }

    
    /**
     * The returned list mixes two kinds of entry: error message strings, and the PackingNote
     * objects that were finalized. A caller must check the type of each entry, because the list
     * holds both. A run that finds nothing to report returns an empty list.
     */
    public ArrayList generateDeliveryNotesFromDeliveryScans(
            ProxyCallbackProgressListenerWithLogger proxyPL, Transaction trans, long employeeID,
            ArrayList routeControls, ArrayList customers, ArrayList departments,
            ArrayList distributionPoints, Date deliveryDate, long processingPlantDepartmentID,
            BatchJobContent bjc, boolean showallOutscanSort, long processBU,
            long internalBusinessUnitId, long internalPlantDepartmentId,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode,
            boolean finalizePackingNotes,
            int plantDepartmentSelection,
            Date deliveryScansReferenceDate,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
            long garmentBatchID,
            ArrayList shipmentListIDs,
            int noOfColli)
            throws ServerArchipelException, Exception {

        // The errors list doubles as the result list. The finalize step reads PackingNote entries
        // back out of it, and the commit loop at the end does the same.
        ArrayList errors = new ArrayList();
        // Caching is switched on for the whole run. It is switched off again in the finally block,
        // so it is released on every path, including the early returns.
        trans.startCaching(CacheManager.BATCHDELIVERYNOTES);

        DeliverySchemeProcedures m_deliverySchemeProcedures = new DeliverySchemeProcedures();
        try {
            boolean ret;
            ret = false;
            boolean scanByRoute = false;
            try {
                // If the SCANBYROUTE setting cannot be read, it is logged and treated as false.
                // This means a missing setting does not stop note generation.
                scanByRoute = AppServer.getInstance().getBooleanSettingValue(
                        session.getCurrentBusinessUnit().getPlant(), "SCANBYROUTE");
            } catch (Exception ex) {
                scanByRoute = false;
                ExceptionHandlerServer.handleWithLogOnly(
                        ex,
                        res.getString("Error_getting1")
                        + " "
                        + "SCANBYROUTE" + " "
                        + res.getString("systemsetting_"));
            }
            
            if (proxyPL != null) {
                proxyPL.setMessage((finalizePackingNotes ? "(Finalizing)" : "(Generating)")
                        + " Retrieve Delivery Scans...");
            }
            // This stays null unless shipment lists were passed in. While it is null, no
            // shipmentlistline_id condition is ever added to sc.
            List<Long> shipmentListLineIDs = null;
            if(shipmentListIDs != null && !shipmentListIDs.isEmpty()){
                shipmentListLineIDs = pdShipmentListLine.getShipmentListLineListFromShipmentListWorkOrderLine(trans, shipmentListIDs); 
            }
            PlantDepartment plantDepartment = null;
            // A positive plant department ID is taken as given. Any other value makes the
            // department come from the current workstation.
            if (processingPlantDepartmentID > 0L) {
                plantDepartment = new PlantDepartment(processingPlantDepartmentID);
            } else {
                try {
                    Workstation ws = pdWorkstation.getWorkstation(
                            session.getWorkstationCode(), false);
                    plantDepartment = ws.getPlantDepartment();
                    // If the workstation has no plant department, the first plant department of
                    // the plant is used instead. That is the plant of processBU when processBU is
                    // positive, and otherwise the plant of the session's business unit.
                    if (plantDepartment == null) {
                        long plantId = session.getCurrentBusinessUnit().getPlant().getID();
                        if (processBU > 0) {
                            try {
                                // A failed lookup is ignored here, so plantId keeps the session
                                // plant.
                                plantId = (Long) HelperService.getObjectByCode(trans,
                                        "BUSINESSUNIT", "PLANT_ID", 1,
                                        new String[]{"BUSINESSUNIT_ID"},
                                        new Object[]{processBU});
                            } catch (Exception ex) {
                            }
                        }
                        ArrayList a = pdPlantDepartment.loadAll(trans, plantId);
                        // The run stops early with an error when the plant has no departments,
                        // because no packing note could be tied to one.
                        if (a == null || a.size() == 0) {
                            if (proxyPL != null) {
                                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
                            }
                            errors.add(res.getString(" proxyPL_ErrorMessage4"));
                            return errors;
                        }
                        Iterator ita = a.iterator();
                        if (ita.hasNext()) {
                            plantDepartment = (PlantDepartment) ita.next();
                        }
                    }
                } catch (Exception ex) {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6")
                                + " " + ex.getMessage());
                    }
                    errors.add(res.getString(" proxyPL_ErrorMessage5"));
                    errors.add(res.getString(" proxyPL_ErrorMessage6") + " "
                            + ex.getMessage());
                    return errors;
                }
            }

            // The iterator is taken before routeControls is checked for null, so a null list
            // throws here. The null check on the next line only decides whether the progress bar
            // is sized.
            Iterator itRC = routeControls.iterator();
            if (routeControls != null && routeControls.size() > 0 && proxyPL != null) {
                proxyPL.setNoOfUnitsBar(routeControls.size());
            }
            Object objIter;
            Iterator itCust = null;
            RouteControl rcOrig = null;
            long routeControlID = -1L;
            RouteControl rc = null;
            SelectionCriteria sc = new SelectionCriteria();
            // In TSPacking mode a marker condition is put on the shared criteria. That criteria
            // object is passed to every delivery scan query in the run.
            if (dialogCode != null && dialogCode.equals("TSPacking")) {
                sc.addCondition("TSPacking", -1,
                        null, -1);
            }
            // In TSPacking mode the outer loop runs even when there are no route controls. The
            // break at the end of the loop keeps it to a single pass.
            while (itRC.hasNext() || dialogCode != null
                    && dialogCode.equals("TSPacking")) {
                if (itRC.hasNext()) {
                    objIter = null;

                    objIter = itRC.next();
                    // A fresh RouteControl is loaded by ID. This keeps the loaded data from
                    // overwriting the caller's object, rcOrig, whose customer list and DTO plant
                    // are still read later.
                    rcOrig = (RouteControl) objIter;//Due to the fact the info from rc not to be overwritten
                    routeControlID = rcOrig.getID();
                    rc = new RouteControl(routeControlID);
                    // A route control with ID 0 or below is not loaded. Its rc is passed on to
                    // note processing with only the ID set.
                    if (routeControlID > 0L) {
                        pdRouteControl.loadInfo(trans, rc);
                        pdRoute.loadInfo(trans, rc.getRoute());
                        if (proxyPL != null) {
                            proxyPL.setMessage("   ");
                            proxyPL.setMessage(res.getString("msgRoute") + " "
                                    + rc.getRoute().getRouteNumber());
                            proxyPL.setMessage(res.getString("msgRetrieveDeliveryScans"));
                        }
                    }
                    // The route control's own customer list is used when it has one. Otherwise all
                    // customers that were passed in are processed for this route.
                    itCust = rcOrig.getCustomerIDList().size() > 0 ? rcOrig.getCustomerIDList().iterator() : customers.iterator();
                    //all customers for route control, if any
                } else {
                    // Without a route control, routeControlID keeps the value from the last route,
                    // or -1 if there was none.
                    itCust = customers.iterator();
                }

                CustomerLink cust = null;

                boolean deliveryDateWasNull = false;
                Date nextDeliveryDate = null;
                while (itCust.hasNext()) {
                    objIter = null;
                    objIter = itCust.next();
                    cust = (CustomerLink) objIter;
                    long customerID = cust.getID();
                    boolean processCustomer = true;

                    // A null delivery date, or the max-date sentinel, means the date must be
                    // worked out per customer. deliveryDateWasNull makes sure it is reset to null
                    // after each customer, so the next customer gets its own date.
                    if ((deliveryDate == null) || (ABSUtil.fromDateToLong(deliveryDate)
                            == ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()))) {
                        deliveryDateWasNull = true;
                        /* next delivery date to be calculated */
                        deliveryDate = contractService.getNextDeliveryDateWithinTrans(
                                trans, nextDeliveryDate, customerID, -1, 2, true, false, 0, -2);
                    }
                    // Only the batch delivery note path checks whether the customer is actually
                    // visited on the delivery date.
                    if (fromBatchDeliveryNote) {
                        if (customerID > -1L) {
                            try {
                                if (deliveryDate == null
                                        || deliveryDate.equals(ABSUtil.getABSMaxDate())) {
                                    deliveryDateWasNull = true;
                                    /* next delivery date to be calculated */
                                    deliveryDate = contractService.getNextDeliveryDateWithinTrans(
                                            trans, deliveryDate, customerID, -1, 2, true, false,
                                            0, -2);
                                }

                                // A customer who is neither visited nor moved in a stop on that
                                // date is processed only if a stop exists for them on the date.
                                if (!m_deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
                                        trans, deliveryDate, customerID, true)) {
                                    //obtain the stop for customer at date
                                    processCustomer = pdStop.getStopForCustomerForDate(trans,
                                            customerID, deliveryDate, false) != null;
                                }
                                if (!processCustomer || !scanByRoute) {
                                    if (!m_deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
                                            trans, deliveryDate, customerID, true)) {
                                        if (deliveryDateWasNull) {
                                            // The "not visited" warning and the skip only apply
                                            // when the date was calculated here and the customer
                                            // is the route control's DTO plant.
                                            if (rcOrig != null && rcOrig.getDTOPlant() != null
                                                    && rcOrig.getDTOPlant().getNumber()
                                                    == customerID) {
                                                if (proxyPL != null) {
                                                    proxyPL.setMessage(
                                                            res.getString("Warning_Mgs") + ": "
                                                            + res.getString("msgCustomer2") + " "
                                                            + cust.getCustomerNumber() + " "
                                                            + res.getString("msgNotVisited") + " "
                                                            + res.getString("msgOnDate")
                                                            + deliveryDate.toString());
                                                }
                                                processCustomer = false;
                                            }
                                        }
                                    }
                                }
                            } catch (ProcessCancelledException ex) {
                                if (proxyPL != null) {
                                    proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6")
                                            + " " + res.getString("msgNoDeliveryDate")
                                            + cust.getCustomerNumber() + ">");
                                }
                                errors.add(res.getString(" proxyPL_ErrorMessage6") + " "
                                        + res.getString("msgNoDeliveryDate")
                                        + cust.getCustomerNumber() + ">");
                                processCustomer = false;

                            }
                        }
                    }
                    if (processCustomer) {
                        // The scans of all departments and distribution points of this customer
                        // are gathered here. They are then turned into packing notes in one call.
                        ArrayList scans = new ArrayList();
                        Iterator it = departments.iterator();
                        DepartmentLink dl = null;
                        long departmentID = -1L;
                        ArrayList scans2 = null;

                        Iterator it2 = null;
                        Object dispObjIter;
                        DistributionPointLink dispIter = null;
                        long distributionPointID = -1L;
                        DepartmentLink dispDepartment = null;

                        // Scanned loan variation lines are collected here, so that after the
                        // packing notes have been made their fulfilled quantity can be added
                        // to the rental quantity adjustment and the product, size definition
                        // and finishing method list per distribution point can be updated.
                        ArrayList loanVariationLines = new ArrayList();
                        while (it.hasNext()) {
                            objIter = null;
                            objIter = it.next();
                            dl = (DepartmentLink) objIter;
                            departmentID = dl.getID();

                            boolean calledFromScansAndCountsDialog = "ComplenenessCheckScansAndCounts".equals(
                                    dialogCode);
                            boolean calledFromBatchDNDialog = "BatchDeliveryNote".equals(
                                    dialogCode);
                            boolean calledFromOutscanDialog = "OutScan".equals(
                                    dialogCode);
                            
                            // When there is a per-route delivery point map and a real route
                            // control, the scans are limited to the mapped delivery points, and
                            // only the route date is used. A missing entry for this customer gives
                            // a null list.
                            ArrayList<Long> deliveryPoints = null;
                            boolean useRouteDateOnly = false;
                            if (deliveryPointsPerCustomerAndRouteControlId != null && routeControlID > 0) {
                                useRouteDateOnly = true;
                                HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(routeControlID);
                                deliveryPoints = deliveryPointsPerCustomerId != null ? deliveryPointsPerCustomerId.get(customerID) : null;
                            }
                            
                            scans2 = new ArrayList();
                            it2 = distributionPoints.iterator();
                            distributionPointID = -1L;
                            while (it2.hasNext()) {
                                dispObjIter = null;
                                dispObjIter = it2.next();
                                dispIter = (DistributionPointLink) dispObjIter;
                                distributionPointID = dispIter.getID();

                                // A distribution point whose department is not loaded is logged
                                // together with a stack trace and then skipped, instead of failing
                                // the run. Distribution points of other departments are also
                                // skipped.
                                if (departmentID != -1L && distributionPointID != -1L) {
                                    dispDepartment = dispIter.getDepartmentLink();
                                    if (dispDepartment == null) {
                                        String msgError = res.getString("msgGeneratePNDepartmentNotLoaded01") + " " + dispIter.getDistributionPointNumber() + " | " + dispIter.getDescription() + " " + res.getString("msgGeneratePNDepartmentNotLoaded02");
                                        StringBuilder sbStackTrace = new StringBuilder();
                                        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
                                        // The loop starts at 1 so that getStackTrace itself is
                                        // left out of the trace. The variable i is increased
                                        // inside the append call.
                                        for (int i = 1, n = stElements.length; i < n;) {
                                            sbStackTrace.append("\n\t" + (i == 1 ? "Stack trace: " : "at ") + stElements[i++]);
                                        }
                                        ExceptionHandlerServer.addToLog(Calendar.getInstance().getTime() + " " + "GenerateDeliveryNotes process has been affected by: " + msgError + sbStackTrace, false);
                                        continue;
                                    }
                                    if (dispDepartment.getID() != departmentID) {
                                        continue;
                                    }
                                }
                                
                                // sc is shared across every distribution point. Any shipment line
                                // condition from the previous point has to be removed first, or it
                                // would narrow this query as well.
                                SelectionCriteria.ConditionObject shipmentListLineIDsCondition = sc.getConditionForField("shipmentlistline_id");
                                if(shipmentListLineIDsCondition != null){
                                    sc.removeCondition(shipmentListLineIDsCondition);
                                }
                                if(shipmentListLineIDs != null && !shipmentListLineIDs.isEmpty()){
                                    List<Long> shipmentListLines = pdShipmentListLine.getShipmentListLineForDepartment(trans, shipmentListLineIDs, departmentID, distributionPointID);
                                    sc.addCondition("shipmentlistline_id", 1,
                                        (ArrayList) shipmentListLines, 9);
                                }

                                try {
                                    boolean fromOSB = false;
                                    // fromOSB is true only when the batch job content belongs to a
                                    // saved batch job, meaning its ID is greater than 0.
                                    if(bjc != null && bjc.getBatchJob() != null && bjc.getBatchJob().getID()>0) fromOSB = true;
                                    // The scans are looked up for the reference date when one is
                                    // given, and otherwise for the delivery date.
                                    Date dsDate = deliveryScansReferenceDate == null ? deliveryDate : deliveryScansReferenceDate;
                                    ArrayList scans3 = pdDeliveryScan.getDeliveryScansForDeliveryNote(trans,
                                            (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()),
                                            customerID, 
                                            departmentID, 
                                            distributionPointID,
                                            routeControlID,
                                            processingPlantDepartmentID,
                                            calledFromScansAndCountsDialog,
                                            calledFromBatchDNDialog,
                                            calledFromOutscanDialog,
                                            -1L,
                                            (bjc != null),
                                            dsDate,
                                            internalBusinessUnitId,
                                            internalPlantDepartmentId,
                                            plantDepartmentSelection,
                                            deliveryDateSelectionMode,
                                            deliveryPoints,
                                            useRouteDateOnly,
                                            garmentBatchID,
                                            sc,
                                            fromOSB);
                                    scans2.addAll(scans3);
                                } catch (ResourceBusyException rbe) {
                                    if (proxyPL != null) {
                                        proxyPL.setErrorMessage(res.getString(
                                                "AnotherUserGeneratesDeliveryNotes"));
                                    }
                                    errors.add(res.getString(
                                            "AnotherUserGeneratesDeliveryNotes"));
                                    return errors;
                                }
                            }

                            // When every outscan sort is shown, standard delivery scans and
                            // delivery variation scans are added for the whole department, next to
                            // the scanned ones.
                            if (showallOutscanSort) {
                                ArrayList scans4 = pdStandardDelivery.getAllStandardDeliveryScansForOutscanSort(
                                        trans, deliveryDate, customerID, departmentID, processingPlantDepartmentID,
                                        session.getCurrentBusinessUnit().getID());
                                addListDeliveryScans(scans2, scans4);

                                ArrayList scans5 = pdDeliveryVariations.getAllDeliveryVariationScansForOutscanSort(
                                        trans, deliveryDate, customerID, departmentID,
                                        calledFromScansAndCountsDialog, (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()),
                                        processingPlantDepartmentID, internalBusinessUnitId, internalPlantDepartmentId);
                                addListDeliveryScans(scans2, scans5);

                                // Copy the loan variation scans to the loanVariationLines list
                                DeliveryScan ds = null;
                                // Loan variations are set aside here. They are handled only after
                                // processDeliveryScans, because they need the fulfilled quantity
                                // of the packing note lines that call creates.
                                for (int i = 0; i < scans5.size(); i++) {
                                    ds = (DeliveryScan) scans5.get(i);
                                    if (ds.isDeliveryvariationForLoan()) {
                                        loanVariationLines.add(ds);
                                    }
                                }
                            }//showallOutscanSort

                            if ((scans2 != null) && (scans2.size() > 0)) {
                                scans.addAll(scans2);
                            }
                        } // while (it.hasNext())
                        if (scans.size() > 0) {

                            // lastPN is cleared before each customer, so the fulfilled quantities
                            // below are read from this customer's last packing note and not from
                            // one belonging to an earlier customer.
                            this.lastPN = null;

                            if (scans != null) {
                                // The scans are sorted before processing. The comparator sets the
                                // order in which lines are grouped into packing notes.
                                Collections.sort(scans, new MyDeliveryScanComparator());
                            }

                            // The result of processDeliveryScans is ORed in, so ret stays true
                            // once any customer reports success. The batch job content update
                            // after the loop depends on ret.
                            ret = processDeliveryScans(trans, scans, proxyPL, employeeID,
                                    deliveryDate, plantDepartment, rc,
                                    processingPlantDepartmentID, bjc, errors, true,
                                    showallOutscanSort, processBU, internalBusinessUnitId, finalizePackingNotes,
                                    internalPlantDepartmentId,
                                    noOfColli) || ret;

                            // now all scanned-lines are added to existing or new packingnotes
                            // so now time to add the loan-lines.
                            //
                            int fullFilledQty;
                            DeliveryScan varScan = null;
                            for (int i = 0; i < loanVariationLines.size(); i++) {
                                varScan = (DeliveryScan) loanVariationLines.get(i);
                                // The fulfilled quantity is read from the last packing note only.
                                // It is cut down to an int.
                                fullFilledQty = (int) getPackingNoteLineFullfilledQty(this.lastPN,
                                        varScan);
                                if (varScan.isDeliveryvariationForLoan()) {
                                    DeliveryVariations dv = new DeliveryVariations(varScan.getDeliveryVariationId());
                                    //
                                    // Load the delivery variation.
                                    //
                                    pdDeliveryVariations.loadInfo(trans, dv);

                                    //
                                    // Save the fullfilled quantity to the rentalquantityadjustment of the pdpdp.
                                    //
                                    PackingNoteGenerator pnGenerator = null;
                                    pnGenerator = new PackingNoteGenerator(session);
                                    DeliveryVariations tempLoandv = pnGenerator.fillDeliveryVariationsForTemporaryLoan(dv);
                                    // Only store rental qty. adjustments from non-zero fullfillments and only if we have a loan!
                                    //
                                    long plpdpID;
                                    // A temporary loan line is stored only for a non-zero amount,
                                    // and only when the variation's origin is 3.
                                    if (tempLoandv.getAmount() != 0 && dv.getOrigin() == 3) {
                                        try {
                                            tempLoandv.setUpdateRentQty(false);
                                            pdDeliveryVariations.create(trans, tempLoandv, false);
                                        } catch (UniqueConstrainedException ex) {
                                            // The loan line already exists: store it with the added amount.
                                            int amountR = tempLoandv.getAmount();
                                            long idDelR = pdDeliveryVariations.getUnique(trans,
                                                    tempLoandv);
                                            tempLoandv.setID(idDelR);
                                            pdDeliveryVariations.loadInfo(trans, tempLoandv);
                                            tempLoandv.setAmount(tempLoandv.getAmount() + amountR);
                                            pdDeliveryVariations.store(trans, tempLoandv);
                                        }

                                        plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
                                                trans, varScan.getDistributionPointLink().getID(),
                                                varScan.getProductLink().getID(),
                                                varScan.getSizeDefinitionLink().getID(),
                                                varScan.getFinishingMethod().getID());
                                        // -1 means there is no product list entry yet for this
                                        // distribution point, product, size and finishing method.
                                        // One is created, together with a standard delivery line.
                                        if (plpdpID == -1L) {
                                            //
                                            // Does not exist: create it!
                                            //
                                            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                                            plpdp.setProduct(new Product(
                                                    varScan.getProductLink().getID()));
                                            plpdp.setSizeDefinition(new SizeDefinition(
                                                    varScan.getSizeDefinitionLink().getID()));
                                            plpdp.setFinishingMethod(
                                                    varScan.getFinishingMethod());
                                            plpdp.setDistributionPoint(
                                                    new DistributionPoint(varScan.getDistributionPointLink().getID()));
                                            plpdp.setOrderingMethod((byte) 2);
                                            plpdp.setHolydayUsageFactor(100);
                                            // The new entry is counted after every existing entry
                                            // of the distribution point. For example, if the
                                            // highest sequence is 12, the new entry gets 13. The
                                            // value is cut down to a short.
                                            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
                                                    trans, plpdp.getDistributionPoint().getID())
                                                    + 1;
                                            plpdp.setCountSequence((short) seq);
                                            pdProductListPerDistributionPoint.create(trans,
                                                    plpdp);
                                            plpdpID = plpdp.getID();
                                            
                                            // create a SDL
                                            pdStandardDeliveryLine.createNotExistingSDL(trans, plpdpID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());                                            
                                        }

                                        // A rental quantity adjustment is written only for a
                                        // non-zero fulfilled quantity.
                                        if (fullFilledQty != 0) {
                                            //
                                            // Add the fullfilled amount: 
                                            // store it or store it for an existing adjustmentline.
                                            //
                                            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
                                            rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
                                            rentalQtyAdjustment.setAdjustmentDate(deliveryDate);
                                            rentalQtyAdjustment.setQuantity(fullFilledQty);
                                            rentalQtyAdjustment.setReasonCode(
                                                    dv.getAdjustmentReason());
                                            rentalQtyAdjustment.setRemark(dv.getReference());
                                            rentalQtyAdjustment.setDeliveryVariation(dv);
                                            long rqaID = pdRentalQuantityAdjustment.getUnique(
                                                    trans, rentalQtyAdjustment);
                                            // An existing adjustment is reloaded and the fulfilled
                                            // quantity is added to it. For example, a stored 5
                                            // plus a fulfilled 3 becomes 8. Otherwise a new
                                            // adjustment row is created.
                                            if (rqaID > 0L) {
                                                //
                                                // Already exists: change to added qty :
                                                // rental qty. adjusted qty+ fullfilledqty
                                                //
                                                rentalQtyAdjustment.setID(rqaID);
                                                pdRentalQuantityAdjustment.loadInfo(trans,
                                                        rentalQtyAdjustment);
                                                rentalQtyAdjustment.setQuantity(fullFilledQty
                                                        + rentalQtyAdjustment.getQuantity());
                                                rentalQtyAdjustment.setDeliveryVariation(dv);
                                                rentalQtyAdjustment.setRemark(dv.getReference());
                                                pdRentalQuantityAdjustment.storeInfo(trans,
                                                        rentalQtyAdjustment);
                                            } else {
                                                // New!
                                                //
                                                pdRentalQuantityAdjustment.create(trans,
                                                        rentalQtyAdjustment);
                                            }
                                        }
                                    }
                                } // endif If a loan variation has been scanned
                            } // next varScan
                            
                            // lastPN is cleared again, so a later customer with no scans cannot
                            // read this customer's packing note.
                            this.lastPN = null;
                        } else {
                            if (proxyPL != null) {
                                proxyPL.setMessage(res.getString("msgNoDeliveryScans"));
                            }
                        }

                        //finalize the not processed existing packing notes
                        if (finalizePackingNotes) { //after the packing notes have beencreated for this customer, checking those that are missing
                            if (!fromBatchDeliveryNote) {
                                if (proxyPL != null) {
                                    proxyPL.setMessage(" ");
                                }
                                //get the distinct distribution points for this customer-route combination
                                ArrayList<DistributionPoint> distributionPointsList = getDistinctDistributionPoints(trans, cust.getID(), deliveryDate, routeControlID,
                                        customerDeliverypointsToBeProcessed, departments, distributionPoints,
                                        (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()));
                                ArrayList<Long> pnEmptyIDs = new ArrayList<Long>();
                                // Every PackingNote in errors that is not yet processed is marked
                                // processed here. A note with neither lines nor containers counts
                                // as empty. Lines and containers are loaded from storage first, so
                                // a note is not marked empty only because its lists were not
                                // loaded.
                                for (Iterator<PackingNote> itPnErr = errors.iterator(); itPnErr.hasNext(); ) {
                                    Object pn = itPnErr.next();
                                    if (pn instanceof PackingNote && !((PackingNote) pn).isProcessed()) {
                                        if (((PackingNote) pn).getAllPackingNoteLines() == null || ((PackingNote) pn).getAllPackingNoteLines().isEmpty()) {
                                            ((PackingNote) pn).setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, ((PackingNote) pn).getID()));
                                        }
                                        if (((PackingNote) pn).getAllPNContainers() == null || ((PackingNote) pn).getAllPNContainers().isEmpty()) {
                                            ((PackingNote) pn).setAllPNContainers(pdPackingNoteContainer.loadAll(trans, ((PackingNote) pn).getID()));
                                        }
                                        if ((((PackingNote) pn).getAllPackingNoteLines() == null || ((PackingNote) pn).getAllPackingNoteLines().isEmpty())
                                                && (((PackingNote) pn).getAllPNContainers() == null || ((PackingNote) pn).getAllPNContainers().isEmpty())) {
                                            pnEmptyIDs.add(((PackingNote) pn).getID());
                                            if (proxyPL != null) {
                                                proxyPL.setMessage(
                                                        res.getString("msgPackingNote1") + " " + ((PackingNote) pn).getNoteNumber() + " " + res.getString("msgPackingNote2"));
                                            }
                                        }
                                        boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, ((PackingNote) pn).getDistributionPoint().getDepartment().getID());
                                        ((PackingNote) pn).setEmailMayBeSent(isEmailDeliveryNote);
                                        ((PackingNote) pn).getDistributionPoint().getDepartment().setDelNoteToEmail(true);
                                        ((PackingNote) pn).setProcessed(true);
                                    }
                                }
                                // The empty notes get their status changed in one batch call.
                                if (!pnEmptyIDs.isEmpty()) {//update the status of the empty packing notes
                                    pdPackingNote.updateStatusEmptyPackingNotes(trans, pnEmptyIDs);
                                }

                                if ((distributionPointsList != null) && (distributionPointsList.size() > 0)) {
                                    distributionPointID = -1L;
                                    long delPointID;
                                    PackingNote pn;
                                    DistributionPoint distribPoint = null;
                                    for (Iterator<DistributionPoint> itDip2 = distributionPointsList.iterator(); itDip2.hasNext(); ) {
                                        distribPoint = itDip2.next();
                                        distributionPointID = distribPoint.getID();
                                        distributionPointID = distribPoint.getID();
                                        delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1L;

                                        // A positive ID means an in-progress packing note exists
                                        // for this distribution point, delivery point, business
                                        // unit and date. Only such notes are finalized.
                                        long packingNoteId = pdPackingNote.getPackingNoteInProgress(trans, distributionPointID, delPointID, (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()), deliveryDate, -1L, internalBusinessUnitId, startedFromScansAndCounts);
                                        if (packingNoteId > 0L) {
                                            ///get the packing note BO
                                            pn = pdPackingNote.loadInfoForErerorMessage(trans, packingNoteId);
                                            if (proxyPL != null) {
                                                proxyPL.setMessage(
                                                        res.getString("msgFinalizePackingNote1") + " " + pn.getNoteNumber() + " " + res.getString("msgFinalizePackingNote2") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
                                            }
                                            processDeliveryNote(trans, packingNoteId, session.getCurrentBusinessUnit().getPlant(), false, true);
                                            //close the packing note
                                            if (!pn.isProcessed()) {
                                                ArrayList lines = pn.getAllPackingNoteLines();
                                                if (lines == null || lines.isEmpty()) {
                                                    lines = pdPackingNoteLine.loadAll(trans, packingNoteId);
                                                }
                                                if (pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty()) {
                                                    pn.setAllPNContainers(pdPackingNoteContainer.loadAll(trans, pn.getID()));
                                                }
                                                // A finalized note with no lines and no containers
                                                // is set to status PN 40. If that fails, the failure
                                                // is only logged, so the rest of the finalize step
                                                // goes on.
                                                if ((lines == null || lines.isEmpty()) && (pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty())) {
                                                    //the empty packingnotes will be cancelled
                                                    try {
                                                        pdPackingNote.updateColumn(trans,
                                                                "PACKINGNOTE",
                                                                "STATUS_ID",
                                                                pn.getID(),
                                                                deliveryService.getStatus(trans, "PN", "40").getID(), 2);
                                                        if (proxyPL != null) {
                                                            proxyPL.setMessage(res.getString("msgPackingNote1") + " " + pn.getNoteNumber() + " " + res.getString("msgPackingNote2"));
                                                        }
                                                    } catch (Exception e) {
                                                        ExceptionHandlerServer.addToLog("error when cancelling Packing note: " + e.getMessage());
                                                    }
                                                }
                                                boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, pn.getDistributionPoint().getDepartment().getID());
                                                pn.setEmailMayBeSent(isEmailDeliveryNote);
                                                pn.setProcessed(true);
                                                pn.getDistributionPoint().getDepartment().setDelNoteToEmail(true);
                                            }
                                            if (proxyPL != null) {
                                                proxyPL.addProcessedObject(pn);
                                            }
                                            // The finalized note is added to the result.
                                            // errorsAdded stops the extra progress bar step after
                                            // the loop.
                                            errors.add(pn);
                                            this.errorsAdded = true;
                                        }
                                    }
                                }

                            }
                        }
                    } // bProcess
                    // The calculated date is thrown away, so the next customer works out their
                    // own.
                    if (deliveryDateWasNull) {
                        deliveryDateWasNull = false;
                        deliveryDate = null;
                    }
                } // while itCust.hasNext()
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                if (dialogCode != null && dialogCode.equals("TSPacking")) {//make sure this loop is executed only once
                    break;
                }
            }

            // The batch job contents are closed only when at least one customer produced notes.
            // Every content for the department and planned date is set to status 4. Its batch job
            // is set to 3 once no other content is left, and its sorting color is released.
            if (bjc != null && bjc.getID() > 0) {
                if (ret) {
                    ArrayList contents = pdBatchJobContent.getAllBatchJobContentsForDeliveryNote(
                            trans, bjc.getDepartment().getID(), bjc.getPlannedDeliveryDate());
                    Iterator it3 = contents.iterator();
                    while (it3.hasNext()) {
                        // bjc is reused as the loop variable. After this loop it refers to the
                        // last content and no longer to the one passed in.
                        bjc = (BatchJobContent) it3.next();
                        bjc.setStatus(4);
                        pdBatchJobContent.updateColumn(trans, "BATCHJOBCONTENT", "STATUS",
                                bjc.getID(), 4, 2);
                        if (!pdBatchJobContent.hasAnotherBatchJobContent(trans, bjc.getBatchJob().getID())) {
                            pdBatchJob.updateColumn(trans, "BATCHJOB", "STATUS",
                                    bjc.getBatchJob().getID(), 3, 2);
                        }
                        SortingColor color = pdCustomerProcessList.getSortingColorOfBJC(trans, bjc.getID());
                        pdCustomerProcessList.deleteCPLForBatchJobContent(trans, bjc.getID());
                        scanProcedures.removeUsedColor(color);
                    }

                }
            }

            if (proxyPL != null && !errorsAdded) {
                proxyPL.incrementBar();
            }
            errorsAdded = false;
            int nrDN = 0;
            // The route control packing status is updated once for each PackingNote result, and
            // the transaction is committed each time. nrDN counts these notes for the summary
            // message.
            for (Iterator it = errors.iterator(); it.hasNext(); ) {
                Object obj = it.next();
                if (obj instanceof PackingNote) {
                    PackingNote pn = (PackingNote) obj;
                    pdRouteControl.updateRouteControlPackingStatus(trans, pn.getRouteControl());
                    trans.commit();
                    nrDN++;
                    if (proxyPL != null) {
                        proxyPL.incrementBar();
                    }
                }

            }

            if (proxyPL != null) {
                proxyPL.setMessage("   ");
                proxyPL.setMessage(res.getString("msgTotalOf") + " " + nrDN + " "
                        + res.getString("msgDeliverynotesCreated"));
            }
            return errors;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            trans.stopCaching();
        }
        return errors;
    }

	/**
	 * Builds the sorted list of distribution points for one customer. With a delivery point map,
	 * the points come from lookups. Without one, they are taken from the departments and
	 * distributionPoints lists, and matched entries are removed from those caller-owned lists.
	 */
	public ArrayList<DistributionPoint> getDistinctDistributionPoints(Transaction trans, long customerId, Date deliveryDate,
			long routeControlID, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			ArrayList departments, ArrayList distributionPoints, long processingBusinessUnitId)
			throws ServerArchipelException {
		ArrayList<DistributionPoint> distributionPointsList = new ArrayList<DistributionPoint>();
		DistributionPointLink dip = null;
		DistributionPoint distribPoint = null;

		if (customerDeliverypointsToBeProcessed != null) {
			Long key = customerId;
			ArrayList<DeliveryPoint> list = customerDeliverypointsToBeProcessed.get(key);

			boolean allDeliveryPoints = false;
			// && binds tighter than ||, so this means "no entry for the customer, or exactly one
			// entry whose ID is 0 or negative". Either case stands for all of the customer's
			// delivery points.
			if (list == null || list.size() == 1 && list.get(0).getID() <= 0L) {
				allDeliveryPoints = true;
			}

			ArrayList distribPointsPerDelPoint = null;
			if (allDeliveryPoints) {
				// -1L is passed as the delivery point ID because every delivery point is wanted
				// here.
				distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(trans, customerId,
						-1L, true, false);
				if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
					DistributionPoint dip5;
					for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
						dip5 = (DistributionPoint) it5.next();
						distribPoint = new DistributionPoint(dip5.getID());
						distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
						distribPoint.setDepartment(dip5.getDepartment());
						// In the all-points case the delivery point comes from the lookup result.
						// In the other branch it is the requested one.
						distribPoint.setDeliveryPoint(dip5.getDeliveryPoint());
						if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
							distributionPointsList.add(distribPoint);
						}
					}
				}
			} else {
				// Each requested delivery point is looked up twice: once for its configured
				// points, then for points found in scans.
				for (Iterator<DeliveryPoint> itDeliverypoint = list.iterator(); itDeliverypoint.hasNext();) {
					DeliveryPoint deliveryPoint = itDeliverypoint.next();
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(trans, customerId,
							deliveryPoint.getID(), true, false);
					if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
						DistributionPoint dip5;
						for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
							dip5 = (DistributionPoint) it5.next();
							distribPoint = new DistributionPoint(dip5.getID());
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
								distributionPointsList.add(distribPoint);
							}
						}
					}

					// Adds points seen in delivery scans for this date, route and business unit.
					// Duplicates of the first lookup are skipped by the comparison below.
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForDeliveryScan(trans, customerId,
							deliveryPoint.getID(), deliveryDate, routeControlID, processingBusinessUnitId);
					if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
						DistributionPoint dip5;
						for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
							dip5 = (DistributionPoint) it5.next();
							distribPoint = new DistributionPoint(dip5.getID());
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
								distributionPointsList.add(distribPoint);
							}
						}
					}
				}
			}
		} else {
			// This branch requires departments and distributionPoints to be non-null. Both lists
			// are changed in place.
			DepartmentLink dep = null;
			boolean excludeCurrentDep;
			long newDepId;
			long departmentID = -1L;

			Iterator itDip = null;
			for (Iterator itDep = departments.iterator(); itDep.hasNext();) {
				dep = (DepartmentLink) itDep.next();
				departmentID = dep.getID();

				for (itDip = distributionPoints.iterator(); itDip.hasNext();) {
					dip = (DistributionPointLink) itDip.next();
					// A point without a department link gets -1, so it only matches a department
					// whose ID is -1.
					newDepId = -1L;
					if (dip.getDepartmentLink() != null) {
						newDepId = dip.getDepartmentLink().getID();
					}
					if (newDepId != departmentID) {
						continue;
					}

					distribPoint = new DistributionPoint(dip.getID());
					// Uses contains, so duplicates are decided by DistributionPoint equality, not
					// by the point-and-delivery-point comparison used above.
					if (!distributionPointsList.contains(distribPoint)) {
						pdDistributionPoint.loadDepartmentInfo(trans, distribPoint);
						distribPoint.setDeliveryPoint(dip.getDeliveryPoint());

						distributionPointsList.add(distribPoint);
					}
					// A matched point is removed so later departments do not pick it up again. The
					// -1 placeholder stays for every department.
					if (dip.getID() != -1L) {
						itDip.remove();
					}
				}

				excludeCurrentDep = false;
				// A department is consumed when it has no customer link or belongs to this
				// customer.
				if (dep.getCustomerLink() == null || dep.getCustomerLink() != null && dep.getCustomerLink().getID() == customerId) {
					excludeCurrentDep = true;
				}

				// In batch mode the -1 placeholder department is kept in the caller's list.
				if (excludeCurrentDep && (!fromBatchDeliveryNote || dep.getID() != -1L)) {
					itDep.remove();
				}
			}

		}
		// Both branches return the list in the order MyDistributionPointComparator defines.
		Collections.sort(distributionPointsList, new MyDistributionPointComparator());
		return distributionPointsList;
	}

	/**
	 * Merges addedList into parentlist, skipping scans with an equal product, then re-sorts the
	 * whole parent list. parentlist is modified in place.
	 */
	private void addListDeliveryScans(List<DeliveryScan> parentlist, List<DeliveryScan> addedList) {
		for (DeliveryScan addDs : addedList) {
			if (!(containsDeliveryScan(parentlist, addDs))) {
				parentlist.add(addDs);
			}
		}
		Collections.sort(parentlist, new DeliveryScanComparator());
	}

	/**
	 * Orders scans by distribution point, delivery point, product, size, finishing method and
	 * unique item. A level is treated as equal when either scan's link is null. The later links
	 * must be non-null.
	 */
	private final static class DeliveryScanComparator implements Comparator {
		@Override
		public int compare(Object ds1, Object ds2) {
			if (ds1 instanceof DeliveryScan && ds2 instanceof DeliveryScan) {
				DeliveryScan del1 = (DeliveryScan) ds1;
				DeliveryScan del2 = (DeliveryScan) ds2;
				int comp1 = 0;
				if (del1.getDistributionPointLink() != null && del2.getDistributionPointLink() != null) {
					comp1 = ABSUtil.compareLongs(del1.getDistributionPointLink().getID(), del2.getDistributionPointLink()
							.getID());
				}
				if (comp1 != 0) {
					return comp1;
				}
				int comp2 = 0;
				if (del1.getDeliveryPointLink() != null && del2.getDeliveryPointLink() != null) {
					comp2 = ABSUtil.compareLongs(del1.getDeliveryPointLink().getID(), del2.getDeliveryPointLink().getID());
				}
				if (comp2 != 0) {
					return comp2;
				}
				int comp3 = ABSUtil.compareLongs(del1.getProductLink().getID(), del2.getProductLink().getID());
				if (comp3 != 0) {
					return comp3;
				}
				int comp4 = ABSUtil.compareLongs(del1.getSizeDefinitionLink().getID(), del2.getSizeDefinitionLink().getID());
				if (comp4 != 0) {
					return comp4;
				}
				int comp5 = ABSUtil.compareLongs(del1.getFinishingMethod().getID(), del2.getFinishingMethod().getID());
				if (comp5 != 0) {
					return comp5;
				}
				return ABSUtil.compareLongs(del1.getUniqueItemLink().getID(), del2.getUniqueItemLink().getID());
			} else {
				// Any object that is not a DeliveryScan sorts as smaller.
				return -1;
			}
		}
	}

	/**
	 * Linear scan, so merging n scans into m costs about n*m equalProductTo calls.
	 */
	private boolean containsDeliveryScan(List<DeliveryScan> scans2, DeliveryScan scan) {
		for (int i = 0; i < scans2.size(); i++) {
			DeliveryScan initialScan = scans2.get(i);
			if (initialScan.equalProductTo(scan)) {
				return true;
			}
		}
		return false;
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors) throws Exception {
		// The default here is decrementScanTimestamp = true.
		return processDeliveryScans(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc, plantDepartmentID,
				bjc, errors, true);
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors, boolean decrementScanTimestamp) throws Exception {
		// Defaults: no full outscan sort, no process or internal business unit, packing notes
		// finalized, no internal plant department, one colli.
		return processDeliveryScans(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc, plantDepartmentID,
				bjc, errors, decrementScanTimestamp, false, -1L, -1L, true, -1L, 1);
	}

	// Check if the PutUpType should be defaulted from the PLPC
	private void testAndSetPutUpType(Transaction trans, PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
		// The put-up type is only overridden for batch delivery notes. A missing customer is
		// passed as -1L.
		if (fromBatchDeliveryNote) {
			pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans,
					pn.getDeliveryDate(),
					pn.getCustomer() != null ? pn.getCustomer().getID() : -1L,
					pnl.getProduct().getID(),
					pnl.getSizeDefinition().getID(),
					pnl.getFinishingMethod().getID()));
		}
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors, boolean decrementScanTimestamp, boolean showallOutscanSort, long processBU,
			long internalBusinessUnitId, boolean finalizePackingNotes, long internalPlantDepartmentId, int noOfColli)
			throws Exception {
		// Reports only whether at least one packing note was produced. The notes themselves are
		// not returned.
		ArrayList packingNotes = processDeliveryScansToPN(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc,
				plantDepartmentID, bjc, errors, decrementScanTimestamp, showallOutscanSort, processBU, internalBusinessUnitId,
				finalizePackingNotes, internalPlantDepartmentId, true, noOfColli, -1L);
		if (packingNotes != null && packingNotes.size() > 0) {
			return true;
		}
		return false;
	}

    /**
     * Creates and fills PackingNotes based on the given DeliveryScans, stores them and,
     * if requested, finalizes them.
     * @param rc - could be null
     * @param bjc - if given, the soil counts and clean counts are updated as well
     * @param errors - collects the error messages and the processed packing notes
     * @return the packing notes, or null when no packing note was made
     * @throws Exception
     */
    public ArrayList<PackingNote> processDeliveryScansToPN(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
            Date deliveryDate, PlantDepartment plantDepartment, obvatia.bl.billing.RouteControl rc, long plantDepartmentID,
            BatchJobContent bjc, java.util.ArrayList errors, boolean decrementScanTimestamp, 
            boolean showallOutscanSort, long processBU, long internalBusinessUnitId, boolean finalizePackingNotes, long internalPlantDepartmentId, boolean doCommit, int noOfColli, long cleanroomBatchID)
            throws Exception {
        // Set to false when any note fails, but the method never reads it, so callers learn of
        // failures only through the errors list.
        boolean ret = true;
        bDelayInCirc = false;
        Date currentDate = new java.sql.Date(System.currentTimeMillis());
        // Read once per call. It decides whether a future delivery date delays the circulation of
        // the delivered items.
        boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
        
        Date oldestCutoffDate = null;
        
        ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();
        
        // Plant setting with values 0 to 3. 0 turns the cut-off date check off. 1 only logs, 2
        // blocks finalizing, and 3 blocks finalizing and chooses log or error by invoice
        // frequency. If the read fails, the value stays 0 and the check is skipped.
        int allowDeliveryBeforeCutOff = 0;
        try {
            allowDeliveryBeforeCutOff = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().
                    getPlant(), "ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }        
        
        // When this is 0 and a cleanroom batch is given, an existing note is looked up per batch.
        // A failed read falls back to 0.
        int crbDeliveryNotePerBatchSS = 0;
        try{
            crbDeliveryNotePerBatchSS = AppServer.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            crbDeliveryNotePerBatchSS = 0;
        }
        
        // Database-wide customer switches. A failed lookup counts as "not this customer", so the
        // special counting rules stay off.
        boolean isCustomerSMG = false;
        try {
           isCustomerSMG = obvatia.bl.customer.CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
        }catch(Exception e) {
            isCustomerSMG = false;
        }
        
        boolean isCustomerEUT = false;
        try {
            isCustomerEUT = obvatia.bl.customer.CustomerCode.EUT.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
        }catch(Exception e) {
            isCustomerEUT = false;
        }

        // Status "PN"/"40" is used to mark notes that end up empty. If the lookup fails it stays
        // null, and the later cancelStatus.equals(...) calls would then throw.
        Status cancelStatus = null;
        try {
            cancelStatus = deliveryService.getStatusWithinTrans(trans, "PN", "40");
        } catch (Exception exception) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage());
        }

        if (scans != null && !scans.isEmpty()) {
            PackingNote pn = null;
            PackingNoteLine pnl = null;
            // Every new note starts with status "PN"/"20".
            Status status = new Status(AppServer.getInstance().getStatusID("PN", "20", session.getLocale()));
            TransportArticle ta = null;
            Route route = null;
           
            // The scans must arrive grouped by distribution point and delivery point, and inside
            // each group by product, size and finishing method. A group that appears twice in the
            // list opens a second note or line instead of being merged.
            Iterator it = scans.iterator();
            DeliveryScan ds = null;
            DeliveryScan prevDs = null;
            boolean firstTime = true;
            
            long dipID = -1;
            long delPointID = -1;
            
            long prevDipID = -1;
            long prevDelPointID = -1;

            long prodID = -1;
            long prevProdID = -1;
            long sizeID = -1, prevSizeID = -1;
            long fmID = -1, prevFmID = -1;
            long prevUniqueItemID = -1;
            long dipNo = -1;
            long custNo = -1;
            long deptNo = -1;
            int counter = 0;
            int counterWash = 0;
            int counterWashCog = 0;
            int counterCog = 0;
            int counterNoDelivery = 0;
            int counterChargeReturnFromCirc = 0;
            int counterNoDeliveryCOG = 0;
            int counterChargeReturnFromCircCOG = 0;
            int counterFreeCleanChange = 0;
            boolean isFreeCleanChange = false;
            boolean hasDeliveryScans = false;
            int packSeq = 0;
            long firstProductID = 0;

            // store sSoilCounts and cCleanCounts
            ArrayList sCounts = new ArrayList();
            ArrayList cCounts = new ArrayList();
            ArrayList createVariations = new ArrayList();

            // extension: exporting delivery notes
            ExportDeliveryNoteToCSV exporter = null;
            // One-slot list. Slot 0 is overwritten with each note ID before the export, so each
            // export covers exactly one note.
            ArrayList notesToExport = null;
            boolean hasExportDelNoteInfo = hasExportDelNoteInfo();
            if (hasExportDelNoteInfo) {
                exporter = new ExportDeliveryNoteToCSV(session, null, proxyPL);
                notesToExport = new ArrayList();
                notesToExport.add(null);
            }
            
            obvatia.bl.garment.ExportLCTTransactions exportLCTTrans = null;
            boolean hasLCTTransactions = hasExportLCTTransactions();
            if (hasLCTTransactions) {
                exportLCTTrans = new ExportLCTTransactions(session);
            }

            while (it.hasNext()) {
                ds = (DeliveryScan) it.next();
                // get UniqueItem object
                UniqueItem uniqueItem = null;
                // Loaded only for scans with a real unique item. Otherwise uniqueItem stays null
                // and the customer-owned checks below fall back to false.
                if (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0) {
                    uniqueItem = new UniqueItemNonPool(ds.getUniqueItemLink().getID());
                    pdUniqueItem.loadInfo(trans, uniqueItem);
                }

                // loading first ProductID in order to store it in the deliveryNote
                if (firstProductID == 0)
                    firstProductID = ds.getProductLink().getID();

                delPointID = ds.getDeliveryPointLink().getID();
                dipID = ds.getDistributionPointLink().getID();

                // get necessary information about transport article for the PN
                StandardDelivery stdDelivery = null;
                // The standard delivery of the distribution point supplies the transport article.
                // The plant default is used when there is none. Having neither aborts the whole
                // call with an exception.
                stdDelivery =
                        (StandardDelivery) pdStandardDelivery.getDeliveryStandard(trans, dipID, Byte.valueOf("1").byteValue(),
                        false);
                // set distribution point
                if (stdDelivery != null) stdDelivery.setDistributionPoint((new DistributionPoint(dipID)));
                ta = stdDelivery != null ? stdDelivery.getTransportArticle() : null;
                if (ta == null) {
                    ta = pdTransportArticle.getDefaultTransportArticle(trans);
                    if (ta == null) throw new Exception(res.getString("msgTransportArticle"));
                }
                
                // On the first scan the "previous" IDs take the current values, so the first pass
                // does not count as a change of point.
                if (prevDipID == -1)
                    prevDipID = dipID;
                if (prevDelPointID == -1)
                    prevDelPointID = delPointID;
                // Start of a new note: this is the first scan, or the distribution point or
                // delivery point changed.
                if (firstTime || (prevDipID != dipID || prevDelPointID != delPointID)) {
                    dipNo = ds.getDistributionPointLink().getDistributionPointNumber();
                    deptNo = ds.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
                    custNo =
                            ds.getDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomerNumber();


                    // Closes the line still open for the previous group before switching notes.
                    // The values are prod/fm/size from the previous scan, but the unique item and
                    // customer-owned flag come from the current scan.
                    if (!firstTime) {
                        pnl =
                                createPackingNoteLine(trans, pn, prodID, 
                                packSeq, fmID, sizeID, counter, counterWash, 
                                counterWashCog, counterCog, counterNoDelivery, 
                                bjc, sCounts, cCounts, createVariations, 
                                false, showallOutscanSort, processBU, 
                                internalBusinessUnitId, plantDepartmentID, 
                                internalPlantDepartmentId, 
                                ds.getUniqueItemLink() != null? ds.getUniqueItemLink().getID() : -1,
                                counterFreeCleanChange, counterChargeReturnFromCirc,
                                cleanroomBatchID, counterNoDeliveryCOG, 
                                counterChargeReturnFromCircCOG,
                                (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false);
                        
                        // change PutUp type based on some conditions
                        testAndSetPutUpType(trans, pn, pnl);
                        
                        // The COG no-delivery counters are reset here as well, so no values carry
                        // over into the first line of the next note.
                        counter = counterWash = counterWashCog = counterCog = counterNoDelivery = counterChargeReturnFromCirc = counterFreeCleanChange = 0;
                        counterNoDeliveryCOG = counterChargeReturnFromCircCOG = 0;

                        // A line not flagged 'I' already exists on the note. If its
                        // product/finishing/size key is already present, it is switched to update
                        // and its delivered amount is merged instead of being added a second time.
                        if (pnl.getDbFlag() != 'I') {
                            if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), prodID, fmID, sizeID)) {
                                pnl.setDbFlag('U');
                                updateDeliveredAmmountOnPNL(pnl, pn);                                
                                ExceptionHandlerServer.addToLog("-PNL already inserted with: prodID=" + prodID +
                                    ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                            }
                        } else
                            pn.addPackingNoteLine(pnl);
                        
                        //the note must be stored
                        packingNotes.add(pn);
                    }

                    //check that there is an open packing note
                    PackingNote existingPn = pdPackingNote.existsPackingNoteForDistributionPoint(trans, ds.getDistributionPointLink().getID(),
                        ds.getDeliveryPointLink().getID(), deliveryDate, 
                        (cleanroomBatchID > 0) && (crbDeliveryNotePerBatchSS == 0)); 
            
                     // An open note for the same points and delivery date is reused unless
                     // needToCreatePackingNote demands a fresh one.
                     if (existingPn != null)
                        pn = existingPn;
        
                     if (needToCreatePackingNote(addToExistingNote, (existingPn != null), cleanroomBatchID, crbDeliveryNotePerBatchSS) ||
                         pn == null)
                        pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, ds.getDistributionPointLink().getDescription(),
                            ds.getDistributionPointLink().getLegacyDistributionPointNumber(), dipID, dipNo, deptNo, custNo, ds.getDeliveryPointLink().getID(),
                            plantDepartment, ta, ds.getCustomerLink().getID(), status,
                            new Date(ds.getScanTimeStamp().getTime()), firstProductID,
                            false, fromBatchDeliveryNote, processBU, -1, internalBusinessUnitId, noOfColli);
                     
                     // createPackingNote can return null. With a progress listener attached, the
                     // whole run stops and returns null, and nothing is stored. Without a
                     // listener, pn stays null and the next pn access throws.
                     if (pn == null && proxyPL != null) {
                         proxyPL.setMessage(res.getString("msgStopMovedOut"));
                         return null;
                     }

                    if (proxyPL != null) {
                        proxyPL.setMessage(res.getString("msgProcess_delivery_scans_for_customer") + " " +
                                pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                res.getString("department") + " " +
                                pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                res.getString("distribution_point") + " " +
                                pn.getDistributionPoint().getDistributionPointNumber() + ".");
                    }
                    
                    if (prevDipID != dipID) {
                       prevDipID = dipID;
                    }
                    if (prevDelPointID != delPointID) {
                       prevDelPointID = delPointID;
                    }
                    
                    // Resetting to -1 makes the next block treat the following scan as the first
                    // one of the new note.
                    prevProdID = -1;
                    prevSizeID = -1;
                    prevFmID = -1;
                    firstTime = false;
             
                }

                // Refreshed on every scan so that the note created after the loop uses the numbers
                // of the last scan.
                dipNo = ds.getDistributionPointLink().getDistributionPointNumber();
                deptNo = ds.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
                custNo = ds.getDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomerNumber();
                
                // Only the last scan's piece count of a group reaches the line when a group is
                // closed on a change of point.
                packSeq = ds.getTotalNumberOfPieces();
                                
                prodID = ds.getProductLink().getID();
                sizeID = ds.getSizeDefinitionLink().getID();
                fmID = ds.getFinishingMethod().getID();

                // First scan of a note. The free-clean-change flag is looked up for this product
                // key. A failure is only logged and keeps the previous flag value.
                if (prevProdID == -1 && prevSizeID == -1 && prevFmID == -1){
                    prevProdID = prodID;
                    prevSizeID = sizeID;
                    prevFmID = fmID;
                    
                    try {
                        isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID);
                    } catch(Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                    }
                }

                // Same product key as before: the counters of the open line are increased.
                if (prevProdID == prodID && prevSizeID == sizeID && prevFmID == fmID) {
                    // For the SMG database, consecutive scans of the same unique item are counted
                    // once. A null unique item link throws here.
                    if(isCustomerSMG && prevUniqueItemID == ds.getUniqueItemLink().getID()) {
                        //do not increase anything
                    }else {
                        prevUniqueItemID = ds.getUniqueItemLink().getID();
                        // Outscan codes 0 and 2 count as delivered. Any other code counts as
                        // no-delivery, and code 8 also counts as a charged return from
                        // circulation.
                        if (ds.getOutScanNoDelivery() == 0 || ds.getOutScanNoDelivery() == 2) {
                            // A negative delivery note adjustment excludes the piece from the
                            // delivered count, while the wash and COG counters still count it.
                            if (ds.getDelNoteAdjustment() >= 0)
                                counter++;
                            if (!ds.isChargeWashing())
                                counterWash++;
                            if (ds.getUniqueItemLink().isCustomerOwned())
                                counterCog++;
                            if (!ds.isChargeWashing() && ds.getUniqueItemLink().isCustomerOwned())
                                counterWashCog++;
                        } else {
                            // For the EUT database, customer-owned items get their own no-delivery
                            // counters. Elsewhere they go into the shared ones.
                            if (isCustomerEUT && uniqueItem != null && uniqueItem.isCustomerOwned()) {
                                counterNoDeliveryCOG++;
                                if (ds.getOutScanNoDelivery() == 8)
                                    counterChargeReturnFromCircCOG++;
                            } else
                            {
                                counterNoDelivery++;
                                if (ds.getOutScanNoDelivery() == 8)
                                    counterChargeReturnFromCirc++;
                            }
                        }

                        // A free clean change is counted only when the item has no earlier
                        // delivery scan that qualifies, as checked by
                        // existsDeliveryScanForFreeCleanChange.
                        hasDeliveryScans = false;
                        if (isFreeCleanChange) {
                            hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, prevUniqueItemID, ds.getScanTimeStamp());
                            if (!hasDeliveryScans) counterFreeCleanChange++;
                        }  
                        // a delivery date in the future delays the circulation when the process is activated
                        if(ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0)
                        {
                            if(isProcessActivated)
                                bDelayInCirc = true;
                            else
                                bDelayInCirc = false;
                        }
                       
                    }

                } else {
                    // The product key changed, so the line for the previous key is closed. Its
                    // piece count comes from the current scan.
                    pnl = createPackingNoteLine(trans, pn, prevProdID,
                            ds.getTotalNumberOfPieces(), prevFmID, prevSizeID, counter,
                            counterWash, counterWashCog, counterCog, counterNoDelivery, 
                            bjc, sCounts, cCounts, createVariations, false, showallOutscanSort, processBU,
                            internalBusinessUnitId, plantDepartmentID, internalPlantDepartmentId, 
                            prevUniqueItemID, counterFreeCleanChange, counterChargeReturnFromCirc,
                            cleanroomBatchID, counterNoDeliveryCOG, counterChargeReturnFromCircCOG,     
                            (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false  
                            );
                    
                    // change PutUp type based on some conditions
                    testAndSetPutUpType(trans, pn, pnl);
                    
                    //store the created packing note line
                    if (pnl.getDbFlag() != 'I') {
                        if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), pnl.getProduct().getID(),
                                              pnl.getFinishingMethod().getID(), pnl.getSizeDefinition().getID())) {
                            ExceptionHandlerServer.addToLog("--PNL already inserted with: prodID=" + prodID +
                                    ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                            pnl.setDbFlag('U');
                            updateDeliveredAmmountOnPNL(pnl, pn);
                        }
                    } else
                        pn.addPackingNoteLine(pnl);
                
                    // After closing the line, the tracking switches to the current key, and the
                    // counters restart at 1 or 0 for the current scan only.
                    if (prevProdID != prodID) 
                        prevProdID = prodID; 
                    if(prevSizeID != sizeID)
                        prevSizeID = sizeID;
                    if (prevFmID != fmID)
                        prevFmID = fmID;
                    
                    prevUniqueItemID = ds.getUniqueItemLink().getID();
                            
                    if (ds.getDelNoteAdjustment() >= 0)
                        counter = 1;
                    else
                        counter = 0;
                            
                    if (!ds.isChargeWashing()) 
                        counterWash = 1;
                    else counterWash = 0;
                                
                    if (ds.getUniqueItemLink().isCustomerOwned()) 
                        counterCog = 1;
                    else counterCog = 0;

                    if (!ds.isChargeWashing() && ds.getUniqueItemLink().isCustomerOwned()) 
                        counterWashCog = 1;
                    else counterWashCog = 0;

                    // The lookup uses the new key, because prev* was just updated.
                    try {
                        isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prevProdID, prevSizeID, prevFmID);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                    }

                    if (isFreeCleanChange) {
                        hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, prevUniqueItemID, ds.getScanTimeStamp());
                        if (!hasDeliveryScans) counterFreeCleanChange = 1;
                        else counterFreeCleanChange = 0;
                    } else counterFreeCleanChange = 0;
                    
                    // A no-delivery scan starts the new line with only its no-delivery counters,
                    // so the delivered, wash and COG counters are cleared.
                    counterNoDeliveryCOG = counterNoDelivery = counterChargeReturnFromCircCOG = counterChargeReturnFromCirc = 0;

                    if (ds.getOutScanNoDelivery() != 0 && ds.getOutScanNoDelivery() != 2) {
                        counter = counterWash = counterWashCog = counterCog = 0;

                        if (isCustomerEUT && uniqueItem != null && uniqueItem.isCustomerOwned()) {
                            
                            counterNoDeliveryCOG = 1;
                            if (ds.getOutScanNoDelivery() == 8)
                                counterChargeReturnFromCircCOG = 1;
                            
                        } else {
                            counterNoDelivery = 1;
                            if (ds.getOutScanNoDelivery() == 8)
                                counterChargeReturnFromCirc = 1;
                        }

                        counterFreeCleanChange = 0;
                    }

                }

                // Code 8 (charged return) items and scans without a unique item are not put back
                // in circulation. A failure here is logged and reported per item but does not stop
                // the run.
                try {
                    if (!(ds.getOutScanNoDelivery() == 8) && ds.getUniqueItemLink().getID() != 0) {
                        scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, ds.getUniqueItemLink().getID(), deliveryDate, decrementScanTimestamp, bDelayInCirc);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                    if (proxyPL != null) proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage7"));
                    if (proxyPL != null) proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
                    errors.add(ds.getUniqueItemLink().getPrimaryID() + " " + res.getString(" proxyPL_ErrorMessage7"));
                    errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());

                }

                prevDs = ds;
                // Every scan is attached to the current note, so updatePNDeliveryScans can later
                // link it to the stored note ID.
                pn.addDeliveryScans(ds);
            }
            
            // Still true only if the loop never reached the note-opening block.
            if (firstTime) {
                // no delivery notes where made
                 return null;
            }

            //We'll have to note the last PackingNoteLine and to store the pn
            if (prevDipID !=dipID || prevDelPointID != delPointID) 
            {
               if (pn != null)
                    packingNotes.add(pn); 
                PackingNote existingPn = pdPackingNote.existsPackingNoteForDistributionPoint(trans, ds.getDistributionPointLink().getID(),
                  ds.getDeliveryPointLink().getID(), deliveryDate, (cleanroomBatchID > 0) && (crbDeliveryNotePerBatchSS == 0));
                if (existingPn != null)
                        pn = existingPn;

                if (needToCreatePackingNote(addToExistingNote, (existingPn != null), cleanroomBatchID, crbDeliveryNotePerBatchSS)
                     || pn == null)
                    pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, ds.getDistributionPointLink().getDescription(),
                        ds.getDistributionPointLink().getLegacyDistributionPointNumber(), dipID, dipNo, deptNo, custNo,
                        ds.getDeliveryPointLink().getID(), plantDepartment, ta, ds.getCustomerLink().getID(), status
                         , new Date(ds.getScanTimeStamp().getTime()),  firstProductID,
                        false, fromBatchDeliveryNote, processBU, -1, internalBusinessUnitId, noOfColli);
                pn.addDeliveryScans(ds);

                if (proxyPL != null) {
                    proxyPL.setMessage(res.getString("msgProcess_delivery_scans_for_customer") + " " +
                            pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                            res.getString("department") + " " +
                            pn.getDistributionPoint().getDepartment().getNumber() + " " +
                            res.getString("distribution_point") + " " +
                            pn.getDistributionPoint().getDistributionPointNumber() + ".");
                }

            }

            // The customer-owned flag for the final line is read straight from the UNIQUEITEM
            // table ("Y" means owned). It is not read from the object loaded in the loop.
            UniqueItem uniqueItem = null;
            if (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0) {
                uniqueItem = new UniqueItemNonPool(ds.getUniqueItemLink().getID());
                uniqueItem.setCustomerOwned("Y".equals((String)HelperService.getObjectByCode(trans, "UNIQUEITEM", "CUSTOMEROWNED", 1,
                             new String[]{"UNIQUEITEM_ID"}, new Object[]{ds.getUniqueItemLink().getID()})));
            }

            // Closes the last open line of the last note. Nothing else would create it, because
            // lines are only closed when the next scan differs.
            pnl = createPackingNoteLine(trans, pn, prodID,
                    ds.getTotalNumberOfPieces(), fmID, sizeID, counter, counterWash, counterWashCog,
                    counterCog, counterNoDelivery, bjc, sCounts, cCounts, createVariations, false, showallOutscanSort, processBU, 
                    internalBusinessUnitId, plantDepartmentID, internalPlantDepartmentId, 
                    ds.getUniqueItemLink() != null? ds.getUniqueItemLink().getID() : -1,
                    counterFreeCleanChange, counterChargeReturnFromCirc, cleanroomBatchID,
                    counterNoDeliveryCOG, counterChargeReturnFromCircCOG,
                    (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false  
                    );
           
            // change PutUp type based on some conditions
            testAndSetPutUpType(trans, pn, pnl);
                       
            if(pnl.getDbFlag() != 'I'){
                if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), prodID, fmID, sizeID)) {
                    ExceptionHandlerServer.addToLog("---PNL already inserted with: prodID=" + prodID + 
                            ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                    pnl.setDbFlag('U');
                    updateDeliveredAmmountOnPNL(pnl, pn);
                }
            } else 
                pn.addPackingNoteLine(pnl);
            // The last note is added here. If it was already added when its group closed, it
            // appears twice.
            if (pn != null) {
                packingNotes.add(pn);
            }


            if (proxyPL != null)
                proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));
            ArrayList notes = new ArrayList();
            
            if (!packingNotes.isEmpty()) {
                if (proxyPL != null)
                    proxyPL.setNoOfSubunitsBar(packingNotes.size());
                
                // Serializes note number allocation for the business unit while notes are stored.
                // The unlock below runs in a finally block, even if an exception escapes the loop.
                PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
                try {
                
                Iterator itp = packingNotes.iterator();
                
                long id = -1;
                long rcID = -1;
                while (itp.hasNext()) {
                   if (proxyPL != null)
                       proxyPL.incrementSubUnitsBar();
                   
                    pn = (PackingNote) itp.next();

                    boolean create = true;

                    try {
                        // Notes with an ID are existing notes reused from the database, so they
                        // are updated. New notes are inserted, and their scans are linked
                        // afterwards.
                        if (pn.getID() > 0) {
                            pdPackingNote.store(trans, pn);
                            id = pn.getID();
                            create = false;
                            pdDeliveryScan.updatePNDeliveryScans(trans, pn.getDeliveryScans(), pn.getID(), false);
                        } else {
                            //cancel the delivery note if total quantity and total weight is 0 and do not process the delivery note
                            if (!hasOutScanNoDelivery && hasBatchJob) {
                                boolean emptyPackingNote = true;
                                //First check the packing note lines
                                ArrayList packingNoteLines = pn.getAllPackingNoteLines();
                                Iterator packingNoteLinesIterator = packingNoteLines.iterator();
                                while(packingNoteLinesIterator.hasNext()) {
                                   PackingNoteLine packingNoteLine = (PackingNoteLine)packingNoteLinesIterator.next();
                                   if (packingNoteLine.getDeliveredAmount() != 0) {
                                       emptyPackingNote = false;
                                   }
                                }
                                //If emptyPackingNote is true then check the packing note containers for gross weight
                                if (emptyPackingNote) {
                                    ArrayList packingNoteContainers = pn.getAllPNContainers();
                                    if (packingNoteContainers != null && !packingNoteContainers.isEmpty()) {
                                        Iterator<PackingNoteContainer> packingNoteContainerIterator = packingNoteContainers.iterator();
                                        while(packingNoteContainerIterator.hasNext()) {
                                            PackingNoteContainer packingNoteContainer = packingNoteContainerIterator.next();
                                            if (packingNoteContainer != null && packingNoteContainer.getGrossWeight() != 0) {
                                                emptyPackingNote = false;
                                            }
                                        }
                                    }
                                    if (emptyPackingNote) {
                                        pn.setStatus(cancelStatus);
                                    }
                                }
                            }
                            id = pdPackingNote.create(trans, pn);
                            pn.setID(id);
                            pdDeliveryScan.updatePNDeliveryScans(trans, pn.getDeliveryScans(), pn.getID(), false);
                        }

                        if (rc != null)
                            rcID = rc.getID();
                        else
                            rcID = -1;

                            long deliveryPointID = -1;

                            if (deliveryPointID == -1)
                                deliveryPointID = pn.getDeliveryPoint().getID();

                        //processing sSoilCounts and cCleanCounts
                        if (bjc != null) {
                            pdDeliveryVariations.updateSoilCounts(trans, sCounts);
                            pdCleanCountDelivery.updateCleanCounts(trans, cCounts);
                        }

                        //process the delivery note (finalize)
                        boolean allowProcessDeliveryNote = finalizePackingNotes;
                        // Cut-off check: a delivery date on or before the oldest cut-off date of
                        // the note's lines. With setting 2 or 3, finalizing is blocked for
                        // customers without direct invoice deliveries. A failed cut-off lookup
                        // keeps the date from the previous note.
                        if (allowProcessDeliveryNote && allowDeliveryBeforeCutOff > 0) {
                             pdCustomer.loadCustomerInfoForPackingNote(trans, pn.getCustomer());
                             try {
                                 oldestCutoffDate = pdCustomerActivities.getMinCutOffDateForPackingNote(trans, pn.getAllPackingNoteLines(), pn.getCustomer().getID());
                             }catch(Exception e) {
                                 ExceptionHandlerServer.handleWithLogOnly(e, "");
                             }
                             //check the delivery note date to be before oldest cutOff date
                             if (oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
                                if ((allowDeliveryBeforeCutOff == 2) && !pn.getCustomer().isDirectInvDeliveries()) {
                                    allowProcessDeliveryNote = false;
                                }

                                if ((allowDeliveryBeforeCutOff == 3) && !pn.getCustomer().isDirectInvDeliveries()) {
                                    allowProcessDeliveryNote = false;
                                }
                             }
                        }

                        // Finalizing writes the note again, so its timestamp and user are re-read
                        // afterwards. This keeps the in-memory note in line with the row for later
                        // optimistic updates.
                        if (allowProcessDeliveryNote && !cancelStatus.equals(pn.getStatus())) {
                            processDeliveryNote(trans, null, id, session.getCurrentBusinessUnit().getPlant(), false, true, (showallOutscanSort ? createVariations : null));
                            //get last timestamp from db
                            POUpdateInfo poUpdateInfo = pdPackingNote.lockAndGetUpdateInfo(trans, pn);
                            pn.setTimestamp(poUpdateInfo.getTimestamp());
                            pn.setSystemUserID(poUpdateInfo.getSystemUserID());
                        }

                        // Cancelled empty notes are left out of the processed list reported at the
                        // end.
                        if (!cancelStatus.equals(pn.getStatus())) {
                            notes.add(pn);
                        }
                        
                        if (proxyPL != null) {
                            proxyPL.setMessage((create ? res.getString("msgCreated_delivery_note") :
                                    res.getString("msgUpdated_delivery_note")) + " " +
                                    pn.getNoteNumber() + " " + res.getString("Customer") + " " +
                                    pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                    res.getString("department") + " " +
                                    pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                    res.getString("distribution_point") + " " +
                                    pn.getDistributionPoint().getDistributionPointNumber() + " " +
                                    res.getString("Delivery_date") + " " +
                                    (new java.text.SimpleDateFormat("dd-MM-yyyy")).format(pn.getDeliveryDate()) + ".");              
                        
                        // Debug level 6 lists each line with the unique item codes of the scans
                        // matching its product key.
                        if(debugLevel == 6) {
                            for (Object objPnl : pn.getAllPackingNoteLines()) {
                                PackingNoteLine itPnl = (PackingNoteLine)objPnl;
                                proxyPL.setMessage(res.getString("PackingNoteLineID") + itPnl.getID()+ " " +  
                                                       res.getString("Product") + " " +
                                                       itPnl.getProduct().getCode() + " " +
                                                       res.getString("Size1") + " " +
                                                       itPnl.getSizeDefinition().getCode() + " " + 
                                                       res.getString("Finishing_Method") + " " +
                                                       itPnl.getFinishingMethod().getCode() + " " + 
                                                       res.getString("msgQuantity") + " " + 
                                                       itPnl.getDeliveredAmount());  
                   
                                Set IDs = new HashSet();                                 
                                for (Object obj : pn.getDeliveryScans()) {
                                    DeliveryScan itDs = (DeliveryScan)obj;
                                    if (itDs.getProductLink().getID() == itPnl.getProduct().getID() &&
                                        itDs.getSizeDefinitionLink().getID() == itPnl.getSizeDefinition().getID() && 
                                        itDs.getFinishingMethod().getID() == itPnl.getFinishingMethod().getID()
                                        ) {
                                        IDs.add(itDs.getUniqueItemLink().getID());
                                    }
                                }
                                
                                if (!IDs.isEmpty()) {
                                    ArrayList codes = pdUniqueItem.getPrimaryOrSecondaryID(trans, IDs, true);
                                    StringBuffer str = new StringBuffer();
                                    str.append(res.getString("IDCodes") + ": ");
                                    int j =  codes.size();
                                    for (int i = 0; i < j; i++) {
                                        str.append(codes.get(i).toString());
                                        if (i != j - 1) {
                                            str.append(", ");
                                        }
                                    }
                                    proxyPL.setMessage(str.toString());                        
                                }
                            }
                        }
                        }
                        
                        // Reports the cut-off violation. Setting 1 only logs, 2 logs an error, and
                        // 3 logs or errors by whether an invoice frequency is set. Messages for
                        // setting 3 are produced only when a progress listener is attached.
                        if (allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {

                             if (allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                 errors.add("\t" + res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                             } else
                             if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                 errors.add("\t" + res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                             } else
                             if (allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) {
                                    if (!pn.getCustomer().isInvoiceFrequencyDirectCustomer() && pn.getCustomer().getInvoiceFrequency().getID() != 0) {
                                        proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                        errors.add("\t" + res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                    }
                                    else {
                                        proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                        errors.add("\t" + res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                    }
                                 }
                             } 
                        }

                        // -- extension: exporting delivery notes as csv file
                        // -- export during ongoing transaction
                        if (hasExportDelNoteInfo) {
                            if (pn.getCustomer().isExportDelNoteInfo()) {
                                notesToExport.set(0, id);
                                exporter.setPackingNoteIDs(notesToExport);
                                exporter.startExport(trans);
                            }
                        }
                        
                        if (hasLCTTransactions) {
                            if (pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
                                exportLCTTrans.setPackingNoteIDToExport(id);
                                exportLCTTrans.setProxyPL(proxyPL);
                                
                                //export transactions
                                exportLCTTrans.export(trans);
                            }
                        }

                        // With doCommit, each note is committed on its own, so a failure rolls
                        // back only the current note and the loop continues with the next. Without
                        // doCommit, a rollback also discards the notes stored before.
                        if (doCommit)
                            trans.commit();
                    } catch (Exception e) {
                        // The error is recorded and the run carries on with the next note instead
                        // of throwing.
                        ret = false;
                        trans.rollback();
                        if (proxyPL != null)
                            proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage9") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                    res.getString("department") + " " +
                                    pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                    res.getString("distribution_point") + " " +
                                    pn.getDistributionPoint().getDistributionPointNumber() + ".");
                        if (proxyPL != null)
                            proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
                        errors.add(res.getString(" proxyPL_ErrorMessage9") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                res.getString("department") + " " +
                                pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                res.getString("distribution_point") + " " +
                                pn.getDistributionPoint().getDistributionPointNumber() + ".");
                        errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());

                    }
                }

                } finally {
                    PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
                }
                
            }

            // Successfully processed, non-cancelled notes are appended to the errors list as
            // objects, after the message strings, for the caller to collect.
            if (notes != null) {
                Iterator it2 = notes.iterator();
                while (it2.hasNext()) {
                    PackingNote pn2 = (PackingNote) it2.next();

                    if (proxyPL != null) {
                        proxyPL.addProcessedObject(pn2);                        
                    }
                    errors.add(pn2);
                }
            }
        }
        
        // Returns every note built, including cancelled and failed ones. Only the errors list
        // tells them apart.
        return packingNotes;
    }

     /**
      * Copies only the delivered amount from the updated line onto the matching line of the
      * packing note and flags that line 'U' for update. The line is matched by ID; if the note has
      * no line with that ID, get() throws NoSuchElementException.
      */
     private void updateDeliveredAmmountOnPNL(PackingNoteLine updatedPNL, PackingNote pn) {
         long pnlID = updatedPNL.getID();
         PackingNoteLine existingPackingNoteLine = pn.getAllPackingNoteLines().stream()
                 .filter(x -> x.getID() == pnlID)
                 .findFirst().get();
         existingPackingNoteLine.setDeliveredAmount(updatedPNL.getDeliveredAmount());
         existingPackingNoteLine.setDbFlag('U');
     }

    public PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID,
                                         Status status, Date productionDate, long firstProductID) throws Exception
    { 
        // Convenience overload that passes no packing note remark and sets createForWO to false.
        // The packingNoteOrigin of -1 is not positive, so the note falls back to the origin field.
        return createPackingNote(proxyPL, trans, employeeID, deliveryDate, dipDescr,
                                 null, dipID, dipNo, deptNo, custNo, delPointID,
                                 plantDepartment, ta, customerID, status, productionDate, firstProductID, false, -1);
    }

    public PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, String pnRemark, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID,
                                         Status status, Date productionDate, long firstProductID ,boolean createForWO, int packingNoteOrigin) throws Exception
    {
        // Delegates with excludeInvoicedRouteControls false, no process business unit (-1), no
        // internal business unit (-1) and one collo.
        return createPackingNote(proxyPL, trans, employeeID, deliveryDate, dipDescr, pnRemark,
                                 dipID, dipNo, deptNo, custNo, delPointID,
                                 plantDepartment, ta, customerID, status, productionDate, firstProductID,createForWO, false, -1,packingNoteOrigin, -1L, 1);
    }

    
    /**
     * Builds a new packing note, or returns an in-progress one. It returns null when the
     * customer's stop is moved out on the delivery date and not moved back in on that same date,
     * so callers must handle null.
     */
    private PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, String pnRemark, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID, 
                                         Status status, Date productionDate, long firstProductID, boolean createForWO,boolean excludeInvoicedRouteControls,long processBU, int packingNoteOrigin, long internalBusinessUnitId, int noOfColli) throws Exception
    {
       PackingNote pn = new PackingNote();
       DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
       
       // An existing note is reused only when addToExistingNote is set and the note is not for a
       // WO. The reused note is returned as loaded, so the remaining arguments (status, remarks,
       // route and so on) are not applied to it.
       if (!createForWO && addToExistingNote)
       {
         // A processBU of 0 or less means the session's current business unit is used for the
         // lookup.
         long id = pdPackingNote.getPackingNoteInProgress(trans, dipID, delPointID, (processBU > 0) ? processBU : session.getCurrentBusinessUnit().getID(), 
        		                                          deliveryDate, plantDepartment.getID(), internalBusinessUnitId);
         if (id > 0)
         {
            pn.setID(id);
            pdPackingNote.load(trans, pn);
            return pn;
         }
       }
       if (employeeID > 0) pn.setEmployee(new Employee(employeeID));
       pn.setProductionDate(productionDate);
       pn.setDeliveryDate(deliveryDate);

       pn.setStatus(status);
       pn.setRemark(dipDescr);
       pn.setPnRemark(pnRemark);
       DistributionPoint dp = new DistributionPoint(dipID);
       dp.setDistributionPointNumber(dipNo);
       pdDistributionPoint.loadInfo(trans, dp);
       pdDepartment.loadInfo(trans, dp.getDepartment());
       // Occupancy must be read from the loaded department before the next lines replace it with a
       // new Department that only carries the number and the customer.
       pn.setOccupancy(dp.getDepartment().getOccupancy());
       Department dept = new Department();
       dept.setNumber(deptNo);
       dp.setDepartment(dept);
       Customer cust = new Customer(customerID);
       boolean isBDE = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("BDE");
       // the suppress-print flags are read through IPDCustomer
       if (fromBatchDeliveryNote) {
           cust.setSuppressPrintDelNoteBatch(pdCustomer.isCustomerSuppressPrintDelNoteBatch(trans, customerID));
           // The note is left off the invoice appendix only when the customer suppresses printing
           // and the database code is BDE. On any other database it always shows.
           pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNoteBatch() || !isBDE);
       } else {
           cust.setSuppressPrintDelNote(pdCustomer.isCustomerSuppressPrintDelNote(trans, customerID));
           pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNote() || !isBDE);
       }
       cust.setNumber(custNo);
       cust.setExportDelNoteInfo(pdCustomer.isExportDeliveryNotesToCSV(trans, customerID));
       cust.setSearchName((String)HelperService.getObjectByCode(trans, "CUSTOMER", "SEARCHNAME" , 1, new String[]{"CUSTOMER_ID"}, new Object[]{customerID}));
       dept.setCustomer(cust);
       pn.setDistributionPoint(dp);
       pn.setDeliveryPoint(new DeliveryPoint(delPointID));
       pdDeliveryPoint.loadInfo(trans, pn.getDeliveryPoint());
       pn.setPlantDepartment(plantDepartment);
       pn.setTransportArticle(ta);
       // Same fallback as above: with no positive processBU the note uses the session's business
       // unit. Its plant is loaded only if missing, because the route lookup below needs it.
       pn.setProcessBU((processBU > 0) ? new BusinessUnit(processBU) : session.getCurrentBusinessUnit());
       if (pn.getProcessBU().getPlant() == null)
       {
           pdBusinessUnit.loadInfo(trans, pn.getProcessBU());
       }
       // The business units depend on the first product. Element 0 is the internal processing unit
       // and element 1 is the invoice unit.
       ArrayList buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans, customerID, firstProductID, pn.getProcessBU().getID());
       if (buList != null)
       {
           // An internal unit whose ID is not positive is replaced by the session's business unit.
           // The invoice unit is taken as returned.
           pn.setInternalProcessingBU((((BusinessUnit)buList.get(0)).getID() > 0) ? (BusinessUnit)buList.get(0) : session.getCurrentBusinessUnit());
           pn.setInvoiceBU((BusinessUnit)buList.get(1));
       }
       else
       {
           pn.setInternalProcessingBU(session.getCurrentBusinessUnit());
           pn.setInvoiceBU(session.getCurrentBusinessUnit());           
       }       
       Route route = null;
       RouteStop routeStop = null;
       try 
       {
            // Notes with origin 12 skip the whole route and stop determination and keep no route,
            // route control or stop.
            if (packingNoteOrigin != 12)// origin 12 gets no route or stop
            {
	             routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), 
	                                                     pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), -1);
	            if (routeStop != null)
	            {    
	               // a stop moved out on the driving date is only used if it was moved in on the same date
	                if (pdStop.isStopMovedOutForDrivingDate(trans, routeStop.getID(), routeStop.getStopNumber(), pn.getDeliveryDate()))
	                {
		        			// The route of the stop that was moved in replaces the fixed route. It
		        			// is only used when its driving date equals the delivery date,
		        			// compared as whole-day values.
		        			Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(trans, pn.getDeliveryDate(), null, customerID, delPointID);
		        			if (nextStopMovedIn == null || ABSUtil.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) 
		        					!= ABSUtil.fromDateToLong(pn.getDeliveryDate()))
		        			{
		        				return null;
		        			}
		        			else
		        			{
		        				routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());
		        			}
	                }
	               route = routeStop.getRoute();
	               // With linkToInvoicedRC 0 the exclude flag is passed as given; with any other
	               // value it is inverted.
	               RouteControl rc = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), 
																   pn.getDeliveryDate(), false, ((linkToInvoicedRC == 0) ? 
																   excludeInvoicedRouteControls : !excludeInvoicedRouteControls));                          
	               if (rc != null)
	               { 
	             	  pn.setRoute(route);
	                  // When a route control exists for the date, the delivery service fills in
	                  // the stop and route control on the note.
	                  deliveryService.determineAndFillStop(trans, proxyPL, pn, rc, true);
	               }
	               else//there is fixed visitday but route control does not exist so we store route and stop number
	               {
	                  pn.setRoute(route);
	                  pn.setRouteControl(null);
	                  pn.setRoute(route); 
	                  pn.setStopNumber(routeStop.getStopNumber());
	               }   
	            }
	            else if (deliveryDetermination == 1)
	            {
	                  // This branch has no fixed visit day. Moved-in stops are tried first for the
	                  // customer and delivery point.
	                  Stop stop = pdRoute.getNextDateFromMovedInStops(trans, pn.getDeliveryDate(), null, customerID, delPointID);
	                  if (stop == null || (stop.getDeliveryPoint() != null 
	                	      && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != delPointID)))
	                  {
	                      // The second lookup also includes manual stops. If no matching stop is
	                      // found, the "no visit days" exception is thrown and then handled below.
	                      stop = pdRoute.getNextDateFromMovedInOrManualStops(trans, pn.getDeliveryDate(), null, customerID, delPointID, 0);
		                  if (stop == null || (stop.getDeliveryPoint() != null 
		                	      && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != delPointID)))
		                  {
		                	  throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
		                  }
		                  {
	                       pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                       pn.setRouteControl(stop.getRouteControl());
	                       pn.setStopNumber(stop.getStopNumber());                                   
	                       pn.setStop(stop);
		                  }
	                  }
	                  else
	                  {
	                      pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                      pn.setRouteControl(stop.getRouteControl());
	                      pn.setStopNumber(stop.getStopNumber());  
	                      pn.setStop(stop); 
	                  }
	            } 
	            else
	            {        
	               // The stop is searched for this delivery point first. The search is then
	               // repeated with -1, which drops the delivery point filter.
	               Stop stop = pdStop.getStopForCustomerForDate(trans, 
	            		   				pn.getCustomer().getID(), pn.getDeliveryDate(), false, delPointID, -1L);
	               if (stop == null)
	               {
	            	   stop = pdStop.getStopForCustomerForDate(trans, pn.getCustomer().getID(), pn.getDeliveryDate(), false, -1L, -1L);
	               }
	               if (stop == null)
	               {
	                 throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
	               }
	               else
	               {
	            	   pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                   pn.setRouteControl(stop.getRouteControl());
	                   pn.setStopNumber(stop.getStopNumber());  
	                   pn.setStop(stop); 
	               }
	            }
	            // A route control with invoice generation status 3 is detached when
	            // linkToInvoicedRC is 0, together with its stop. The route and stop number stay on
	            // the note.
	            if (pn.getRouteControl() != null && pn.getRouteControl().getInvoicesGenStatus() == 3 
	                && linkToInvoicedRC == 0)
	            {
	                pn.setRouteControl(null);
	                pn.setStop(null);
	            }
            }
          
       } 
       catch(ServerArchipelException ex)
       {
           // A "no visit days" error is passed to the handler and not rethrown. The note is still
           // completed and returned without route data.
           ExceptionHandlerServer.handle(ex, "", "", false, true, session, null);
       } 

       pn.setCleanReturn(false);
       pn.setSequenceNumber((byte) 1);
       // A non-positive packingNoteOrigin falls back to the origin field, which starts at 2.
       pn.setOrigin(packingNoteOrigin > 0 ? packingNoteOrigin : origin);
       // Original date and end date for use both start as the delivery date.
       pn.setOriginalDate(deliveryDate);
       pn.setEndDateForUse(deliveryDate);
       pn.setNumberOfColli(noOfColli);
       return pn;
    }

  
    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq,
                                                long fmID, long sizeID, int counter, int counterWash, 
                                                int counterWashCog, int counterCog,
                                                int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, boolean createForWO) throws ServerArchipelException
    {
        // Short form: no createDV list, no outscan sort, all unit, department, link and batch IDs
        // -1, and zero free clean changes and circulation return charges.
        return createPackingNoteLine(trans, pn, prodID, packSeq, fmID, sizeID, counter, counterWash, counterWashCog, 
                                     counterCog, counterNoDelivery, bjc, sCounts, cCounts, null, createForWO, false, -1L, -1L, -1L, 
                                     -1L, -1L, 0, 0, -1L);                                  
    }

    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq,
                                                long fmID, long sizeID, int counter, int counterWash, 
                                                int counterWashCog, int counterCog,
                                                int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, 
                                                ArrayList cCounts, ArrayList createDV, boolean createForWO,boolean showallOutscanSort,
                                                long processingBusinessUnitID, long internalBusinessUnitId, long processingPlantDepartmentID, 
                                                long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange, 
                                                int chargeReturnFromCirc, long cleanroomBatchID) throws ServerArchipelException
    {
    	// Adds zero for the COG counters of no-delivery and return from circulation.
    	return createPackingNoteLine(trans, pn, prodID, packSeq,			  
                								  fmID, sizeID, counter, counterWash, 
                								  counterWashCog, counterCog,
                								  counterNoDelivery, bjc, sCounts, 
                								  cCounts, createDV, createForWO, showallOutscanSort,
                								  processingBusinessUnitID, internalBusinessUnitId, processingPlantDepartmentID, 
                								  internalPlantDepartmentId, uniqueItemLinkID, counterFreeCleanChange, 
                								  chargeReturnFromCirc, cleanroomBatchID, 0, 0);
    }

    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq, long fmID, long sizeID, int counter, int counterWash, 
                                                  int counterWashCog, int counterCog,
                                                  int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, 
                                                  ArrayList createDV, boolean createForWO, boolean showallOutscanSort,
                                                  long processingBusinessUnitID, long internalBusinessUnitId, long processingPlantDepartmentID, 
                                                  long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange, 
                                                  int chargeReturnFromCirc, long cleanroomBatchID, int counterNoDeliveryCOG,
                                                  int chargeReturnFromCircCOG) throws ServerArchipelException
    {
        // The final argument false is passed to the full createPackingNoteLine variant.
        return createPackingNoteLine(trans, pn, prodID, packSeq, fmID, sizeID, counter, counterWash, 
                counterWashCog, counterCog,
                counterNoDelivery, bjc, sCounts, cCounts, 
                createDV, createForWO, showallOutscanSort, processingBusinessUnitID, internalBusinessUnitId, 
                processingPlantDepartmentID, internalPlantDepartmentId, uniqueItemLinkID, counterFreeCleanChange, 
                chargeReturnFromCirc, cleanroomBatchID, counterNoDeliveryCOG, chargeReturnFromCircCOG, false);
    }

    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq, long fmID, long sizeID,
                                                  int counter, int counterWash, int counterWashCog, int counterCog, int counterNoDelivery,
                                                  BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, ArrayList createDV,
                                                  boolean createForWO, boolean showallOutscanSort, long processingBusinessUnitID, long internalBusinessUnitId,
                                                  long processingPlantDepartmentID, long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange,
                                                  int chargeReturnFromCirc, long cleanroomBatchID, int counterNoDeliveryCOG, int chargeReturnFromCircCOG, boolean isCustomerOwnedGood) throws ServerArchipelException {
        // The note is remembered even if building the line fails further on.
        lastPN = pn;
        boolean addAll = true;
        try {
            int weekno = ABSUtil.getWeekNumber(pn.getDeliveryDate());
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID, weekno);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_checking_active"));
            // If the active season check fails, addAll stays true, so no active season no-charge
            // quantity is added below.
            addAll = true;
        }
        boolean addCog = false;
        try {
            addCog = pdProductListPerCustomer.isProductChargeWashForCog(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        addCog = addCog || isCustomerOwnedGood; // If flag Owned item is present

        if (!addCog) {
            // Zeroing the COG washings moves them into the non-COG no-charge bucket on the next
            // lines. Without this they would be booked as COG.
            counterWashCog = 0; //Cog is not chargeable
        }


        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setDbFlag('I');
        if (!createForWO) {
            if (pn.getID() > 0) {
                try {
                    long id = pdPackingNoteLine.getPackingNoteLine(trans, pn.getID(), prodID, sizeID, fmID);
                    if (id > 0) {
                        pnl.setID(id);
                        pdPackingNoteLine.loadInfo(trans, pnl);
                        pnl.setDbFlag('U');
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
            }
        }
        pnl.setPackingNote(pn);
        try {
            Product prod = new Product(prodID);
            prod.setCode((String) helperService.getObjectByCode(trans, "product", "code", 1, new String[]{"product_id"}, new Object[]{prodID}));
            pnl.setProduct(prod);
            SizeDefinition size = new SizeDefinition(sizeID);
            size.setCode((String) helperService.getObjectByCode(trans, "sizedefinition", "code", 1, new String[]{"sizedefinition_id"}, new Object[]{sizeID}));
            pnl.setSizeDefinition(size);
            FinishingMethod finMet = new FinishingMethod(fmID);
            finMet.setCode((String) helperService.getObjectByCode(trans, "finishingmethod", "code", 1, new String[]{"finishingmethod_id"}, new Object[]{fmID}));
            pnl.setFinishingMethod(finMet);
            if (uniqueItemLinkID > 0) {
                BigDecimal substituteProduct = (BigDecimal) helperService.getObjectByCode(trans, "uniqueitem", "substituteforproduct_id", 1, new String[]{"uniqueitem_id"}, new Object[]{uniqueItemLinkID});
                pnl.setSubstituteProductID(substituteProduct != null ? substituteProduct.longValue() : -1);
                BigDecimal substituteSize = (BigDecimal) helperService.getObjectByCode(trans, "uniqueitem", "substituteforsizedefinition_id", 1, new String[]{"uniqueitem_id"}, new Object[]{uniqueItemLinkID});
                pnl.setSubstituteSizeID(substituteSize != null ? substituteSize.longValue() : -1);
            }
        } catch (ExhaustedResultSetException ex) {} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // The packing sequence is kept on an existing line and set only when inserting.
        if (pnl.getDbFlag() == 'I') {
            pnl.setPackingSequence(packSeq);
        }
        // For an existing line loaded from the database ('U'), these counters add to the stored
        // values. For a new line ('I') they start from the line's initial values.
        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + counter);
        pnl.setNoDeliveryAmount(counterNoDelivery);
        pnl.setNoDeliveryAmountCOG(counterNoDeliveryCOG);
        pnl.setChargeReturnFromCirc(chargeReturnFromCirc);
        pnl.setChargeReturnFromCircCOG(chargeReturnFromCircCOG);
        // The origin is set only on insert, so an existing line keeps its stored origin.
        if (pnl.getDbFlag() == 'I') {
            pnl.setOrigin(origin);
        }
        /*
        noChargesThisWeek=multiple waschen +multiple cognilin -
                aktive saison met charge -
                first issue charge -
                dit cycle charge
        */

        pnl.setNoChargeFirstIssue(pnl.getNoChargeFirstIssue() + counterWash - counterWashCog); //noChargesThisWeek
        pnl.setNoChargeFirstIssueCog(pnl.getNoChargeFirstIssueCog() + counterWashCog);
        if (addAll == false) {
            // This applies only when the product is not in an active season with charged washings.
            // Every delivered item except first issuance counts as no charge. For example, counter
            // 10 and counterWash 4 adds 6.
            pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + counter - counterWash); //aktive saison charge for all textiles but "first issuance"
        }
        if (addCog) {
            pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + counterCog);
        }
        ArrayList soilCounts = null;
        // The dialog code has to match this exact string to count as a call from the scans and
        // counts dialog.
        boolean calledFromScansAndCountsDialog = "ComplenenessCheckScansAndCounts".equals(dialogCode);
        if (bjc != null) {
            soilCounts = pdDeliveryVariations.getDeliveryVariationsAmount(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), true, processingBusinessUnitID, internalBusinessUnitId, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentId, calledFromScansAndCountsDialog, showAllInOutscanSortBatch, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), cleanroomBatchID);
            if (soilCounts != null && soilCounts.size() > 0) {
                Iterator it = soilCounts.iterator();
                while (it.hasNext()) {
                    DeliveryVariations dv = (DeliveryVariations) it.next();
                    pnl.setVariationAmount(pnl.getVariationAmount() + dv.getAmount());
                    // The conditional binds looser than the addition, so this adds the variation
                    // to the amount to be delivered and clamps the result at zero. For example, 3
                    // to be delivered and a variation of -5 gives 0, not -2.
                    pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + dv.getAmount() > 0 ? pnl.getToBeDeliveredAmount() + dv.getAmount() : 0);
                    dv.setPackingNote(pn);
                    sCounts.add(dv);
                }
            }
            
            ArrayList cleanCounts = pdCleanCountDelivery.getAmountForCleanCount(trans, pn.getDistributionPoint().getID(),
                                    pn.getDeliveryDate(), calledFromScansAndCountsDialog, hasInternalCalc,
                                    processingBusinessUnitID, internalBusinessUnitId, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                                    pnl.getFinishingMethod().getID(), cleanroomBatchID);
            if (cleanCounts != null && cleanCounts.size() > 0) {
                Iterator it = cleanCounts.iterator();
                while (it.hasNext()) {
                    CleanCountDelivery ccd = (CleanCountDelivery) it.next();
                    // The delivered amount counts both normal and COG clean-count quantities. The
                    // COG quantity always adds to the COG quantity. The normal quantity also adds
                    // there when COG is chargeable.
                    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + ccd.getQuantity() + ccd.getQuantityCOG());
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + ccd.getQuantityCOG());
                    if (addCog) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + ccd.getQuantity());
                    }
                    ccd.setPackingNote(pn);
                    cCounts.add(ccd);
                }
            }
            ArrayList notSoilCounts = pdDeliveryVariations.getDeliveryVariationsAmount(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), false, processingBusinessUnitID, internalBusinessUnitId, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentId, calledFromScansAndCountsDialog, showAllInOutscanSortBatch, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), cleanroomBatchID);
            DeliveryVariations dv;
            int i;
            int notSoilAmount = 0;
            int replacementAmount = 0;
            int loanAmount = 0;
            DeliveryVariations loanVar = null;
            if (notSoilCounts != null && notSoilCounts.size() > 0) {
                for (i = 0; i < notSoilCounts.size(); i++) {
                    dv = (DeliveryVariations) notSoilCounts.get(i);
                    // Origin 7 variations count as replacement quantity and are kept out of
                    // notSoilAmount.
                    if (dv.getOrigin() == 7) {
                        replacementAmount += dv.getAmount();
                    } else {
                        notSoilAmount += dv.getAmount();
                    }
                    dv.setPackingNote(pn);
                    if (dv.getAdjustmentReason() != null) {
                        ReasonCode rc = dv.getAdjustmentReason();
                        pdReasonCode.loadInfo(trans, rc);
                        // loan reason on a sort-out variation
                        if (rc.getInventoryTrigger() == 3
                                && dv.getOrigin() == 3) {
                            loanAmount += dv.getAmount();
                            loanVar = new DeliveryVariations(dv.getID());
                            loanVar.setPackingNote(pn);
                        } // if
                    }
                }
                // This path applies only when outscan sort is not shown. Here the amount to be
                // delivered is soil plus non-soil, with no standard amount.
                if (!showallOutscanSort) { // this will overwrite toBeDelivered
                    sCounts.addAll(notSoilCounts);
                    int totalCount = pnl.getDeliveredAmount();
                    int soilCount = pnl.getVariationAmount();
                    int toBeDel = soilCount + notSoilAmount;
                    pnl.setToBeDeliveredAmount(toBeDel);
                    pnl.setVariationAmount(soilCount + notSoilAmount);
                    pnl.setReplacementQty(replacementAmount);
                    if (totalCount < toBeDel) {  //create a variation for the missing amount
                        // For example, 12 to be delivered and 9 counted gives a variation of 3.
                        int newDvLineAmount = toBeDel - totalCount;
                        if (newDvLineAmount > 0) { // never create a 0 variation
                            // The first non-soil variation is loaded as a template. Clearing the
                            // packing note and the ID makes it go in as a new origin 5 row for the
                            // delivery date.
                            DeliveryVariations newLine = new DeliveryVariations(((DeliveryVariations) notSoilCounts.get(0)).getID());
                            pdDeliveryVariations.loadInfo(trans, newLine);
                            newLine.setAmount(newDvLineAmount);
                            newLine.setPackingNote(null);
                            newLine.setID(0);
                            newLine.setOrigin(5);
                            newLine.setDeliveryDate(pn.getDeliveryDate());
                            createDV.add(newLine);
                        } // if newDvLineAmount
                    } // toBeDel
                } //showallOutscanSort
            } // if not soil count

            if (showallOutscanSort) {
                //now we take the final pnl and compare to standard
                int standardAmount = pdStandardDelivery.getAmountStandardDelivery(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                // The block above did not run in this mode, so the variation amount still holds
                // only the soil variations summed earlier.
                int soilCount = pnl.getVariationAmount(); //only soil at this point
                int totalCount = pnl.getDeliveredAmount(); //final count
                int toBeDel = standardAmount + soilCount + notSoilAmount;
                pnl.setToBeDeliveredAmount(toBeDel); //final amount to be delivered
                pnl.setVariationAmount(soilCount + notSoilAmount);
                pnl.setStandardAmount(standardAmount);
                // When the standard amount covers the whole count, the soil variations are dropped
                // from the note and one origin 5 line for the difference is created. For example,
                // standard 20 and count 15 gives 5.
                if (standardAmount >= totalCount) {
                    //remove the soil variations from the packingnote
                    sCounts.removeAll(soilCounts);
                    if (loanAmount > 0) {
                        sCounts.add(loanVar);
                    }
                    //create a variation for standard - total count
                    DeliveryVariations newLine = new DeliveryVariations();
                    newLine.setAmount(standardAmount - totalCount);
                    newLine.setProduct(new Product(pnl.getProduct().getID()));
                    newLine.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
                    newLine.setSizeDefinition(new SizeDefinition(pnl.getSizeDefinition().getID()));
                    newLine.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
                    newLine.setOrigin(5);
                    newLine.setDeliveryDate(pn.getDeliveryDate());
                    newLine.setID(0);
                    // If a line with the same key already exists, it is attached to this note and
                    // its amount is merged into the new line, so a second line for the same key is
                    // not created.
                    long oldId = pdDeliveryVariations.getUnique(trans, newLine);
                    if (oldId > 0) { // one line already exists
                        DeliveryVariations oldLine = new DeliveryVariations(oldId);
                        pdDeliveryVariations.loadInfo(trans, oldLine);
                        oldLine.setPackingNote(pn);
                        sCounts.add(oldLine);
                        newLine.setAmount(newLine.getAmount() + oldLine.getAmount());
                    }
                    createDV.add(newLine);
                } else { //standard + soil >=totalCount
                    // In this case the standard plus soil covers the count, and the difference
                    // goes on a new variation. For example, standard 10, soil 4 and count 12 gives
                    // 2.
                    if (standardAmount + soilCount >= totalCount) {
                        if (loanAmount > 0) {
                            sCounts.add(loanVar);
                        } // if
                        //create a variation for standard + soil - total count
                        if (soilCounts != null && soilCounts.size() > 0) {
                            DeliveryVariations dv1 = (DeliveryVariations) soilCounts.get(0);
                            DeliveryVariations newLine = new DeliveryVariations(dv1.getID());
                            pdDeliveryVariations.loadInfo(trans, newLine);
                            newLine.setAmount(standardAmount + soilCount - totalCount);
                            newLine.setPackingNote(null);
                            newLine.setID(0);
                            // A copy of a soil variation keeps origin 1, unlike the origin 5 lines
                            // created elsewhere.
                            newLine.setOrigin(1);
                            createDV.add(newLine);
                        } // soil count
                        else {//create new variation line
                            DeliveryVariations newLine = new DeliveryVariations();
                            newLine.setAmount(standardAmount + soilCount - totalCount);
                            newLine.setProduct(new Product(pnl.getProduct().getID()));
                            newLine.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
                            newLine.setSizeDefinition(new SizeDefinition(pnl.getSizeDefinition().getID()));
                            newLine.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
                            newLine.setOrigin(5);
                            newLine.setDeliveryDate(pn.getDeliveryDate());
                            newLine.setID(0);
                            long oldId = pdDeliveryVariations.getUnique(trans, newLine);
                            if (oldId > 0) { // one line already exists
                                DeliveryVariations oldLine = new DeliveryVariations(oldId);
                                pdDeliveryVariations.loadInfo(trans, oldLine);
                                oldLine.setPackingNote(pn);
                                sCounts.add(oldLine);
                                newLine.setAmount(newLine.getAmount() + oldLine.getAmount());
                            }
                            createDV.add(newLine);
                        }
                    }
                    else {
                        // In this case the loan covers the rest, and the excess over standard plus
                        // soil is recorded as outscan no delivery. For example, standard 10, soil
                        // 2, loan 3 and count 14 gives 2.
                        if (standardAmount + soilCount + loanAmount >= totalCount) {
                            if (loanAmount > 0) {
                                sCounts.add(loanVar);
                            } // if
                            pnl.setOutScanNoDelivery(totalCount - standardAmount - soilCount);
                        } //standard+ soil +loan>=totalCount
                        else {
                            // Only when even the loan cannot cover the count are the non-soil
                            // variations attached, and the missing amount is handled as in the
                            // non-outscan path.
                            sCounts.addAll(notSoilCounts);
                            if (totalCount < toBeDel) {  //create a variation for the missing amount
                                int newDvLineAmount = toBeDel - totalCount;
                                if (newDvLineAmount > 0) { // never create a 0 variation
                                    DeliveryVariations newLine = new DeliveryVariations(((DeliveryVariations) notSoilCounts.get(0)).getID());
                                    pdDeliveryVariations.loadInfo(trans, newLine);
                                    newLine.setAmount(newDvLineAmount);
                                    newLine.setPackingNote(null);
                                    newLine.setID(0);
                                    newLine.setOrigin(5);
                                    newLine.setDeliveryDate(pn.getDeliveryDate());
                                    createDV.add(newLine);
                                }
                            }
                        } //standard +soil + loan<totalCount

                    }
                }

                //last: we need to create the loan for the next day

                if (loanAmount > 0 && (standardAmount + soilCount + loanAmount - totalCount) > 0) {
                    //add loan scan line=null for next day next delivery
                    //for at most the loan amount
                    DeliveryVariations newLine = new DeliveryVariations(loanVar.getID());
                    pdDeliveryVariations.loadInfo(trans, newLine);
                    // The unused loan carries over, but never more than the loan amount. For
                    // example, loan 3, standard 10 and soil 2 give 3 for a count of 11 (the
                    // minimum of 3 and 4) and 1 for a count of 13.
                    newLine.setAmount(Math.min(loanAmount, (standardAmount + soilCount + loanAmount - totalCount)));
                    newLine.setPackingNote(null);
                    newLine.setID(0);
                    newLine.setOrigin(5);
                    // The carried-over loan is dated one day after this delivery.
                    newLine.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(), 1));
                    createDV.add(newLine);
                } //have loan for tomorrow

            } // if showallscansortshowout

        }
        // The free clean change quantity replaces any stored value instead of adding to it.
        pnl.setQtyFreeCleanChange(counterFreeCleanChange);
        return pnl;
    }

    /**
     * Method used for create packing note lines
     */
    public ArrayList<PackingNoteLine> createPackingNoteLinesForCCD(Transaction trans, PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries,
                                                                   BatchJobContent bjc) throws ServerArchipelException {

        ArrayList<PackingNoteLine> ccdPackingNoteLines = new ArrayList<PackingNoteLine>();
        for (CleanCountDelivery ccd : cleanCountDeliveries) {
            PackingNoteLine pnl;
            int counter = 0;
            // Variation amounts are added only for clean counts without a cleanroom batch.
            if (ccd.getCleanroomBatch() == null) {
                counter = pdDeliveryVariations.getAmountForAddToCCDPackingNoteLinesCGP(trans, ccd);
            }
            // -1 stands for no cleanroom batch in the lookups.
            long cleanroomBatchID = ccd.getCleanroomBatch() != null ? ccd.getCleanroomBatch().getID() : -1L;
            pnl = createPackingNoteLine(trans, pn, ccd.getProduct().getID(), ccd.getProduct().getPackingSequence(), ccd.getFinishingMethod().getID(), ccd.getSizeDefinition().getID(),
                                        counter, 0, 0, 0, 0, bjc,
                                        new ArrayList(), new ArrayList(), null, false, false, -1, -1, -1, -1, -1, 0, 0, cleanroomBatchID);
            ccdPackingNoteLines.add(pnl);
            // The variations and the clean count are linked to the note's ID only after the line
            // has been built from them.
            pdDeliveryVariations.updateDVForCleanCountDeliveriesCGP(trans, ccd, pn.getID());
            pdCleanCountDelivery.updateCleanCountWithPN(trans, pn.getID(), ccd.getID());

        }
        return ccdPackingNoteLines;
    }

    /**
     * Could create packing note line or update existing one
     */
    public ArrayList<PackingNoteLine> createOrUpdatePackingNoteLinesForCCD(Transaction trans, PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries,
                                                                           BatchJobContent bjc) throws ServerArchipelException {

        ArrayList<PackingNoteLine> ccdPackingNoteLines = new ArrayList<PackingNoteLine>();
        for (CleanCountDelivery ccd : cleanCountDeliveries) {
            // The note's lines are read again for every clean count, so lines added to the note in
            // the meantime can be matched.
            List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
            PackingNoteLine pnl = null;
            PackingNoteLine existingPNL = null;
            try {
                existingPNL = checkIfPnlExistForCombination(packingNoteLines, ccd.getProduct().getID(), ccd.getSizeDefinition().getID(), ccd.getFinishingMethod().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }

            int counter = 0;
            counter = pdDeliveryVariations.getAmountForAddToCCDPackingNoteLinesCGP(trans, ccd);
            long cleanroomBatchID = ccd.getCleanroomBatch() != null ? ccd.getCleanroomBatch().getID() : -1L;

            if (existingPNL == null) {
                pnl = createPackingNoteLine(trans, pn, ccd.getProduct().getID(), ccd.getProduct().getPackingSequence(), ccd.getFinishingMethod().getID(), ccd.getSizeDefinition().getID(),
                                            (ccd.getCleanroomBatch() == null) ? counter : 0, 0, 0, 0, 0, bjc,
                                            new ArrayList(), new ArrayList(), null, false, false, -1, -1, -1, -1, -1, 0, 0, cleanroomBatchID);
                // This forces an insert even if an existing database line was loaded inside
                // createPackingNoteLine.
                pnl.setDbFlag('I');
                ccdPackingNoteLines.add(pnl);
            } else {
                // An existing line takes the clean-count quantity as delivered. The variation
                // counter raises both the variation amount and the amount to be delivered.
                existingPNL.setDeliveredAmount(existingPNL.getDeliveredAmount() + ccd.getQuantity());
                existingPNL.setVariationAmount(existingPNL.getVariationAmount() + counter);
                existingPNL.setToBeDeliveredAmount(existingPNL.getToBeDeliveredAmount() + counter);
                existingPNL.setDbFlag('U');
                ccdPackingNoteLines.add(existingPNL);
            }

            pdDeliveryVariations.updateDVForCleanCountDeliveriesCGP(trans, ccd, pn.getID());
            pdCleanCountDelivery.updateCleanCountWithPNForCleanroomBatch(trans, pn.getID(), cleanroomBatchID, ccd);
        }
        return ccdPackingNoteLines;
    }

	/**
	 * Cancels a packing note and undoes its effects on delivery variations, standard
	 * deliveries, clean counts, bag tags, rental quantity adjustments and delivery scans.
	 */
	public void cancelPackingNote(Transaction trans, ProxyCallbackProgressListener proxyPL, PackingNote pn, long status_id, boolean restoreDV) throws ServerArchipelException,Exception
	{
		// Cannot cancel a packing note when the current status of the packing note is Processed

		if("30".equals(pn.getStatus().getCode()))
			throw new RecordChangedException(new POUpdateInfo(pn.getSystemUserID(),pn.getTimestamp()),"status is Processed and can not be cancelled");

		// The new status is set before the store, so a failed store still leaves the in-memory
		// note with the new status.
		pn.setStatus(new Status(status_id));

		try
		{
			pdPackingNote.store(trans,pn);
		}
		catch(Exception e)
		{
			// The progress listener is optional, so every message is guarded by a null check.
			if(proxyPL != null)
				proxyPL.setMessage(res.getString("proxyPL_Message104")+" "+pn.getNoteNumber());
			ExceptionHandlerServer.handle(e);
		}

		if(proxyPL != null)
			proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pn.getNoteNumber()),19)+" "+
								String.valueOf(pn.getDeliveryDate())+" "+
								ABSUtil.LeftPad(String.valueOf(pn.getCustomer().getNumber()),19)+"       "+
								ABSUtil.LeftPad(String.valueOf(pn.getDepartment().getNumber()),6)+"        "+
								ABSUtil.LeftPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),6));


		// ORS packs are restored only when the current plant has the ORS module.
		boolean hasORS=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
		String dvIDs="[";

		//return ors pack back to inventory
		if (hasORS)
			restoreORPacks(trans,pn.getID());

		// Everything that restores variations, standard-delivery pack dates, clean counts and
		// rental quantity adjustments runs only when restoreDV is set. Bag tags and delivery scans
		// are handled either way.
		if(restoreDV)
		{
			//---------- update DeliveryVariations that are related to this Packing note
			SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("packingnote_id",1,Long.valueOf(pn.getID()),9);
			ArrayList deliveryVariations = null;

			try
			{
				// Origin 6 notes link their variations through a separate bulk query, so the
				// packing-note criteria built above is used only for other origins.
				if(pn.getOrigin()==6)
				    deliveryVariations = pdDeliveryVariations.getAllWithBulkPackingNote(trans,pn.getID());
				else
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans,sc1);
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message107")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			// For each one of these delivery variations set the packing note to null.

			if(deliveryVariations != null)
			{
				Iterator it1 = deliveryVariations.iterator();
				while(it1.hasNext())
				{
					DeliveryVariations dv = (DeliveryVariations)it1.next();

					dv.setPackingNote(null);
					dv.setProcessed(false);
					// These IDs are collected only for the log line written after all variations
					// are handled.
					dvIDs+=dv.getID()+", ";
					try
					{
						// Rental quantity adjustments tied to this variation are removed before it
						// is unlinked from the note.
						pdRentalQuantityAdjustment.deleteRelatedRentalQuantityAdjustments(trans,dv.getID());
						pdDeliveryVariations.store(trans,dv);
					}
					catch(UniqueConstrainedException ex) // merge into the existing variation with the same unique index
					{
						// The variation cannot be stored with a null packing note because another
						// unprocessed one already has the same key. Its amount is added to that
						// existing row instead, e.g. 5 merged into 7 gives 12. If no match is
						// found, the original exception is rethrown.
						DeliveryVariations delVarTemp=pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv.getDistributionPoint().getID()
								, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), -1L, dv.isProcessed(), dv.getDeliveryDate()
								, dv.getOrigin(),dv.getCauseNote()!=null?dv.getCauseNote().getID():-1L,dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference()
								, dv.getWebOrderLine()==null?-1L:dv.getWebOrderLine().getID(),dv.getID(),dv.getReasonCode()!=null?dv.getReasonCode().getID():-1L
								,dv.getAdjustmentReason()!=null?dv.getAdjustmentReason().getID():-1L);
						if(delVarTemp!=null){
							delVarTemp.setAmount(delVarTemp.getAmount()+dv.getAmount());
							pdDeliveryVariations.storeInfo(trans, delVarTemp);
						}
						else
							throw ex;
					}
					catch(Exception e)
					{
						if(proxyPL != null)
							proxyPL.setMessage(res.getString(" proxyPL_Message28")+" "+dv.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
						// Store failures for a single variation are only logged, so one bad line
						// does not stop the rest of the cancellation.
						ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+" exception-CancelPN- "+": "+pn.getNoteNumber()+" DV ID= "+dv.getID()+", "+e.getMessage());
					}
				}
			}

			//---------- delete DeliveryVariations that have the Packing note as cause note
			sc1.resetConditions();
			// The same criteria object is reused and cleared first, so the packing-note condition
			// does not combine with this cause-note condition.
			sc1.addCondition("causenote_id",1,Long.valueOf(pn.getID()),9);
			deliveryVariations = null;

			try
			{
				deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans,sc1);
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message108")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			// Unprocessed ones are removed, processed ones are reversed by a new unprocessed variation.

			if(deliveryVariations != null)
			{
				Iterator it2 = deliveryVariations.iterator();
				while(it2.hasNext())
				{
					DeliveryVariations dv = (DeliveryVariations)it2.next();

					if(dv.isProcessed() == false)
					{
						try
						{
							pdDeliveryVariations.remove(trans,dv.getID());
						}
						catch(Exception e)
						{
							if(proxyPL != null)
								proxyPL.setMessage(res.getString("proxyPL_Message109")+" "+dv.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
							ExceptionHandlerServer.handle(e);
						}
					}
					else
					{
						try
						{
							dv.setProcessed(false);
							dv.setPackingNote(null);
							// A processed variation has already taken effect, so it is kept and
							// reversed by a new unprocessed copy with the opposite sign, e.g. an
							// amount of 12 produces a new line of -12.
							dv.setAmount(dv.getAmount()*-1);
							pdDeliveryVariations.create(trans,dv);
						}
						catch(UniqueConstrainedException ex) // merge into the existing variation with the same unique index
						{
							// The unique-index lookup passes -1L for the packing note because it
							// was cleared just above, and passes the variation's own ID, which the
							// lookup may use to exclude it.
							DeliveryVariations delVarTemp=pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv.getDistributionPoint().getID()
									, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getPackingNote()!=null?dv.getPackingNote().getID():-1L, dv.isProcessed(), dv.getDeliveryDate()
									, dv.getOrigin(),dv.getCauseNote()!=null?dv.getCauseNote().getID():-1L,dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference()
									, dv.getWebOrderLine()==null?-1L:dv.getWebOrderLine().getID(),dv.getID(),dv.getReasonCode()!=null?dv.getReasonCode().getID():-1L
									,dv.getAdjustmentReason()!=null?dv.getAdjustmentReason().getID():-1L);
							if(delVarTemp!=null){
								delVarTemp.setAmount(delVarTemp.getAmount()+dv.getAmount());
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							}
							else
								throw ex;
						}
					}
				}
			}
			//------------------- set last pack date for standarddelivery to null ---------------

			ArrayList standardDeliveries = null;

			try
			{
				// Standard deliveries are matched by distribution point, sequence number and
				// delivery date, not by the note ID.
				standardDeliveries = pdStandardDelivery.getDeliveryStandardsForPackingNote(trans, pn.getDistributionPoint().getID(), pn.getSequenceNumber(), pn.getDeliveryDate());
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message110")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			if(standardDeliveries != null)
			{
				// set the last pack date of this standard delivery to null

				Iterator it3 = standardDeliveries.iterator();
				while(it3.hasNext())
				{
					StandardDelivery sd = (StandardDelivery)it3.next();
					// Clearing the last pack date lets this standard delivery be packed again for
					// this date.
					sd.setLastPackingDate(null);

					try
					{
						pdStandardDelivery.store(trans,sd);
					}
					catch(Exception e)
					{
						if(proxyPL != null)
							proxyPL.setMessage(res.getString(" proxyPL_Message30")+" "+sd.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
						ExceptionHandlerServer.handle(e);
					}
				}
			}
			ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+" CancelPN-- "+": "+pn.getNoteNumber()+" ,DV IDs= "+dvIDs+"], "+res.getString("restore_DV")+" "+restoreDV);
			pdCleanCountDelivery.restoreCleanCounts(trans,pn.getID());
		}
		//----------------- Delete all Bag Tags that are related to this Packing note.
		if(hasBagTags())
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PACKINGNOTE", 1, Long.valueOf(pn.getID()), 9);
			// Only bag tags of the note that are in the stay returned for 6 and 10 are removed.
			sc.addCondition("STAY", 1, Long.valueOf(pdStay.getStayID(trans,6,10)), 9);
			ArrayList bagTagsToDelete = new ArrayList();
			bagTagsToDelete=pdBagTag.getCollection(trans, sc);
			Iterator it=bagTagsToDelete.iterator();
			while(it.hasNext())
			    pdBagTag.remove(trans, ((BagTag)it.next()).getID());
		}

		// Delete all related Rental Quantity Adjustment lines of this packing note
		if(restoreDV)
			pdRentalQuantityAdjustment.deleteRelatedRQAperPN(trans,pn.getNoteNumber());

		//Delivery Scan & Straight Even Return
		pdStraightEvenReturn.updateRecordsForCancelPackingNote(trans,pn.getID());
		// Duplicates are deleted before the restore so each scan is restored once; the scans tied
		// to the note are deleted only after the restore has read them.
		pdDeliveryScan.deleteDeliveryscanDuplicates(trans,pn.getID(),-1L);
		pdDeliveryScan.restoreAllForCancelPackingNote(trans,pn.getID(),-1L);
		pdDeliveryScan.deleteAllDeliveryScansForCancelPackingNote(trans,pn.getID());
	}

 
  public ConsignmentNote processBulkPackingNote(Transaction trans, long bulkNoteID, boolean consignmentNote) throws ServerArchipelException
  {
  boolean recordOnSiteInventory=false;
  try {
    // Both settings fall back to false when reading them fails. The failure is only logged, so
    // processing continues with on-site inventory and correction tickets turned off.
    recordOnSiteInventory=AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RECORDONSITEINVENTORY");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
      boolean addCorrections=false;
    try {
    addCorrections=AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CORRTICKETONCONSNOTE"); 
    } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
   PackingNote bulkNote = new PackingNote(bulkNoteID);
   // The row lock is taken before anything is written. A count of zero means the note could not be
   // locked in the required state, and the method aborts before a consignment note or history row
   // exists.
   int noLocked = pdPackingNote.loadWithLock(trans, bulkNote);
   //controleer eerst of de status nog steeds "beschikbaar voor verwerking" is
   if (noLocked == 0) throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
   //Indien het gaat om een consignatienota
   ConsignmentNote cn = null;
   if (consignmentNote)
   {
    //maak nieuwe consignatienota aan
    cn = new ConsignmentNote();
       
    cn.setBusinessUnit(session.getCurrentBusinessUnit());
    cn.setCustomer(bulkNote.getCustomer());
    cn.setDeliveryDate(bulkNote.getDeliveryDate());
    cn.setRoute(bulkNote.getRoute());
    cn.setStopNumber(bulkNote.getStopNumber());
          
    // The new ID has to be stored on cn before the notes are linked, because
    // setNotesForConsignment uses cn.getID().
    cn.setID(pdConsignmentNote.create(trans, cn));
        
    //haal de nota's op die aan deze bulknota gekoppeld zijn
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("origin", 1, Integer.valueOf(7), 9);
    sc.addCondition("statuscode", 2, "40", 9);
    sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
      
    // Only notes that match all three conditions are attached to the consignment note: origin
    // equal to 7, a statuscode compared against "40" with operator 2, and this bulk note as
    // parent. A null result attaches nothing, but the consignment note row has already been
    // created.
    ArrayList binNotes = pdPackingNote.getCollectionForCombo(trans, sc);
        
    if (binNotes!=null)
    {
      //koppel deze nota's aan de consignatienota
      pdPackingNote.setNotesForConsignment(trans, binNotes, cn.getID());
         
    }
    if (addCorrections)
    {
    // Correction notes are looked up by the bulk note's customer and delivery date, not by the
    // bulk note ID. The list is passed on without a null check, unlike the bin notes above.
    ArrayList corrections=pdPackingNote.getNotesForBulkConsignment(trans,bulkNote.getCustomer().getID(),bulkNote.getDeliveryDate());
    pdPackingNote.setNotesForConsignment(trans, corrections, cn.getID());  
    }
   }
   //haal de leveringsbonnen op die aan deze bulknota gekoppeld zijn
   SelectionCriteria sc = new SelectionCriteria();
   sc.addCondition("origin", 1, Integer.valueOf(0), 9);
   sc.addCondition("statuscode", 1, "40", 9);
   sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
   
   
   // These generated notes are the delivery notes derived from this bulk note, with origin 0 and
   // statuscode 40. Their ordered quantities are first booked into the delivery history as the
   // "old" order, so the bulk lines below can be compared against them.
   ArrayList generated = pdPackingNote.getCollection(trans, sc);
   ArrayList deliveryhistories = new ArrayList();
   if (generated!=null && generated.size()>0)
   {
    //overloop deze leveringsbonnen
    Iterator it = generated.iterator();
    while (it.hasNext())
    {
     PackingNote pn = (PackingNote)it.next();
     //Lad de lijnen
     ArrayList lines = pdPackingNoteLine.loadAll(trans,pn.getID());
     if (lines!=null)
     {
      Iterator it2 = lines.iterator();
      while (it2.hasNext())
      {
        PackingNoteLine pnl = (PackingNoteLine)it2.next();
      //Probeer normaal een record op te halen in de afleverhistoriek
      long idCust = pn.getCustomer().getID();
      long idDept = pn.getDepartment().getID();
      long idDP   = pn.getDistributionPoint().getID();
      long idProd = pnl.getProduct().getID();
      long idSize = pnl.getSizeDefinition().getID();
  
      // The history row key is customer, department, distribution point, product, size, finishing
      // method, delivery date, process business unit and parent product, plus a pack indication of
      // 3 for packs and 1 otherwise. Product ID is passed both as the product and as the parent
      // pack product.
      DeliveryHistory dh = pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),pn.getDeliveryDate(),pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
      if (dh==null) 
      {
       dh = new DeliveryHistory();
       dh.setCustomerLink(new CustomerLink(pn.getCustomer().getID()));
       dh.setDepartmentLink(new DepartmentLink(pn.getDepartment().getID()));
       dh.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
       dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
       dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
       dh.setFinishingMethod(pnl.getFinishingMethod());
       dh.setCurrency(pn.getCustomer().getCurrency());
       dh.setDeliveryDate(pn.getDeliveryDate());
       dh.setDayNumber(ABSUtil.getABSDayOfWeek(pn.getDeliveryDate()));
       dh.setWeek(ABSUtil.getWeekNumber(pn.getDeliveryDate()));
       dh.setYear(ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()));
       dh.setAmountOrdered(pnl.getStandardAmount() + pnl.getVariationAmount());
       dh.setAmountStandard(pnl.getStandardAmount());
       // A new row starts with nothing delivered. Delivered amounts are added only when the bulk
       // lines are processed below.
       dh.setAmountDelivered(0L);
       dh.setProcessBusinessUnit(pn.getProcessBU());
       dh.setInvoiceBusinessUnit(pn.getInvoiceBU());
       dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       dh.setParentPackProductID(pnl.getProduct().getID());
       dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
       dh.setPackingNoteLineID(pnl.getID());
       dh.setID(pdDeliveryHistory.create(trans, dh));
       deliveryhistories.add(dh);
      }   
      else
      {
       // Two lines can resolve to the same key, and indexOf relies on DeliveryHistory equality.
       // Without this lookup the same row would sit twice in the list, and its ordered amount
       // would be counted twice in oldOrderedQty.
       int i = deliveryhistories.indexOf(dh);
       dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
       dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
       dh.setPackingNoteLineID(pnl.getID());
       pdDeliveryHistory.store(trans,dh);
       if (i<0) deliveryhistories.add(dh);
       else deliveryhistories.set(i,dh);
      }
    }
    }
   }
   }
   Date delDate = bulkNote.getDeliveryDate();
   //Load de lijnen van deze bulk note
   ArrayList bulkLines = pdPackingNoteLine.loadAll(trans, bulkNoteID);
   if (bulkLines!=null)
   {
    Iterator it = bulkLines.iterator();
    while (it.hasNext())
    {
      PackingNoteLine pnl = (PackingNoteLine)it.next();
      //Lees met deliveryhistories & nieuwe nota zijn het vroeger besteld of nu
      long newOrderedQty = pnl.getStandardAmount() + pnl.getVariationAmount();
      long oldOrderedQty = 0;
      // Matching ignores customer, department and distribution point. Only product, size and
      // finishing method are compared, so every history row in the list for that combination
      // counts.
      Iterator itc = deliveryhistories.iterator();
      while (itc.hasNext())
      {
       DeliveryHistory dh = (DeliveryHistory)itc.next();
       if (dh.getProductLink().getID() == pnl.getProduct().getID() 
        && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
        && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
       oldOrderedQty += dh.getAmountOrdered();
      }
      // Allocation method 0 books deliveries only from what was actually scanned. Any other method
      // treats the bulk line's delivered amount as delivered straight away.
      if (bulkNote.getCustomer().getAllocationMethod()==0)
      {
      //Bij "geen automatische toewijzing" behoeft niets verwerkt te worden tot er effectief geleverd wordt
      //Als er gelijk een lijn was, en pas dus nu gescand werd
      if (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty==oldOrderedQty)
      {
       //Corrigeer de afgeleverde hoeveelheden
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
         && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
         && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
         dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
         pdDeliveryHistory.store(trans,dh);
         // The delivered amount is cast to int, so values beyond the int range are truncated. Type
         // 2 and the bulk note number are passed with every adjustment made by this method.
         if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());  
        }
       }
      }
      //Als deze lijn al bestond, maar er effectief meer moet geleverd worden
      if (pnl.getToBeDeliveredAmount()<pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty>oldOrderedQty))
      {
       long delivered=0;
       //Corrigeer de afgeleverde hoeveelheden
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
         && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
         && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
         dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
         delivered += dh.getAmountOrdered();
         pdDeliveryHistory.store(trans,dh);
         if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
        }
       }
       
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       
       DeliveryHistory dh = pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        // The ordered difference can be zero, for example when only the delivered amount exceeds
        // the plan.
        dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
        dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount()-delivered);
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      // The row is appended even if it is already in the list, so later bulk lines with the same
      // product, size and finishing see it again.
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }
      //Als deze lijn al bestond, maar er minder moet geleverd worden
      if (pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty<oldOrderedQty)) 
      {  
       long ordered=0;
       long delivered=0;
       //de overtollige afgegeven hoeveelheden corrigeren en de overeenkomstige besteld Qty's
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
        && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
        && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
          dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
          ordered += dh.getAmountOrdered();
          delivered += dh.getAmountOrdered();
          pdDeliveryHistory.store(trans,dh);
          if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
        }
       }
       
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       StandardDelivery ds = (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,bulkNote.getDistributionPoint().getID(),bulkNote.getSequenceNumber());
       DeliveryHistory dh = pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
        dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
        // A shortage is recorded only when the standard delivery asks for shortage correction and
        // at least one matching row was found. It is stored as the absolute value of the possibly
        // negative delivered amount.
        if (ds!=null && ds.isCorrectShortages() && ordered!=0) dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));    
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount()-delivered);
        if (ds!=null && ds.isCorrectShortages() && ordered!=0) dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }  
      }
      else 
      {
      //Bij "automatische toewijzing" wordt gelijk geleverd
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       
       StandardDelivery ds = (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,bulkNote.getDistributionPoint().getID(),bulkNote.getSequenceNumber());
       DeliveryHistory dh = pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        // With automatic allocation, a new row carries no ordered amount, only the delivered one.
        // An existing row is adjusted by the ordered difference.
        dh.setAmountOrdered(0L);
        dh.setAmountDelivered(pnl.getDeliveredAmount());
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }
      }
   }   
    //verander status van bulknota
   Status status = new Status(AppServer.getInstance().getStatusID("PN", "30", session.getLocale()));
   bulkNote.setStatus(status);
   pdPackingNote.store(trans, bulkNote);
   try {
          // A failure while updating route control is only logged and does not undo the
          // processing.
          pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans,bulkNote);
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
   // The return value is null when no consignment note was requested.
   return cn;
  }

	public boolean areDeliveryScansAvailable(Transaction trans, long packingNoteID,
			long businessUnitID, long customerID, long distributionPointID,
			long deliveryPointID, long routeControlID, long stopID,
			long plantDepartmentID, Date deliveryDate, long invoiceBU_ID) throws ServerArchipelException
	{
		int weekno = ABSUtil.getWeekNumber(deliveryDate);
		// When the stop has status 3 and a move-out stop exists, scans are looked up under the
		// move-out stop's route control instead of the given one.
		long originalRouteControlID = routeControlID;
		if (stopID > 0)
		{
			//find the move-out stop of the stop if it exists and take its route control
			Stop stop = new Stop(stopID);
			pdStop.loadInfo(trans, stop);
			if (stop.getStatus() == 3)
			{
				Stop stop2 = pdStop.getMoveOutStop(trans, stopID);
				if (stop2 != null)
					originalRouteControlID = stop2.getRouteControl().getID();
			}
		}
		
		ArrayList linesForDeliveryScans = pdPackingNoteLine.getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, originalRouteControlID, packingNoteID, plantDepartmentID, customerID, weekno, deliveryDate, true, -1, invoiceBU_ID, false);
		if (linesForDeliveryScans != null && linesForDeliveryScans.size() > 0)
			return true;
		else
			return false;
	}

	
	private boolean isProcessActivatedForCurrPlant(Transaction trans)throws ServerArchipelException
	{
		return pdPlantProcess.isProcessActivatedForCurrPlant(trans);
	}

	
	public ArrayList generateDeliveryNotesFromWorkOrder(
			ProxyCallbackProgressListener proxyPL, Transaction trans,
			long employeeID, Date deliveryDate, long plantDepartmentID,
			WorkOrder workOrder) throws Exception
	{
		bDelayInCirc = false;
		Date currentDate = new Date(System.currentTimeMillis());
		boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
		int allowDeliveryBeforeCutOff = 0;
		ArrayList notes = new ArrayList();
		TransportArticle ta = null;
		try	{ta = pdTransportArticle.getDefaultTransportArticle(trans);}
		catch(Exception e){ExceptionHandlerServer.handle(e, res.getString("msgTransportArticle"), session);}
		// Without a default transport article no note can be created, so the method stops before
		// taking the sequence lock.
		if(ta==null)
			throw new Exception(res.getString("msgTransportArticle"));
		try	{allowDeliveryBeforeCutOff = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDELIVERYBEFORECUTOFF");}
		catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e, "");}
		PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);

		// A department ID of -1 means the last plant department is used instead.
		if(plantDepartmentID == -1)
			plantDepartment = getLastPlantDepartment(proxyPL, trans);

		try
		{
			// The sequence lock is taken before any note is built and released in the finally
			// block, so it is freed whether the work order succeeds, fails or is rolled back.
			PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
			pdWorkOrder.loadDetails(trans, workOrder);
			if(proxyPL!=null)
				proxyPL.setNoOfUnitsBar(3 + workOrder.getAllWorkOrderLines().size());
			// Assumes the work order has at least one line; an empty list throws here, which is
			// caught below and rolls back the transaction.
			long firstProductID = workOrder.getAllWorkOrderLines().get(0).getProduct().getID();
			long statusPN_ProgressID = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
			//Sort the work order lines
			Collections.sort(workOrder.getAllWorkOrderLines(), new MyWorkOrderLineComparator());
			Iterator it = workOrder.getAllWorkOrderLines().iterator();
			ArrayList deliveryScans = pdDeliveryScan.getDeliveryScansForWorkOrder(trans, session.getCurrentBusinessUnit().getID(), workOrder.getID(), false);
			
			DeliveryPoint delPoint = workOrder.getWearerEmployment() != null && workOrder.getWearerEmployment().getDistributionPoint() != null ? workOrder.getWearerEmployment().getDistributionPoint().getDeliveryPoint(): null;			
			if (workOrder.getWearerEmployment().getLocker() != null)
				delPoint = workOrder.getWearerEmployment().getLocker().getDeliveryPoint();
			else if (workOrder.getWearerEmployment().getGarmentDispenser() != null)
				delPoint = workOrder.getWearerEmployment().getGarmentDispenser().getDeliveryPoint();			
			else if (workOrder.getWearerEmployment().getDeliveryPoint() != null)
				delPoint = workOrder.getWearerEmployment().getDeliveryPoint();	             
			PackingNote pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, 
					workOrder.getWearerEmployment().getDistributionPoint().getRemarkOnDeliveryNote(deliveryDate),
					workOrder.getWearerEmployment().getDistributionPoint().getRemarkOnPackingNote(deliveryDate),
					workOrder.getWearerEmployment().getDistributionPoint().getID(), workOrder.getWearerEmployment().getDistributionPoint().getDistributionPointNumber(),
					workOrder.getDepartment().getNumber(), workOrder.getWearerEmployment().getWearer().getCustomer().getNumber(),
					delPoint.getID(), plantDepartment, ta,	workOrder.getWearerEmployment().getWearer().getCustomer().getID(), 
					new Status(statusPN_ProgressID), new Date(System.currentTimeMillis()), firstProductID, true, -1);
			// Notes and lines created from a work order are all marked with origin 4.
			pn.setOrigin(4);
			
			long productID = -1, sizeDefinitionID = -1, finishingMethodID = -1;
			int packSeq = 0;
			boolean isCodeUniquely = false;
			int qtyFilled = 0;
			WorkOrderLine workOrderLine = null;
			while(it.hasNext())
			{
				workOrderLine = (WorkOrderLine)it.next();
				if(proxyPL!=null)
					proxyPL.incrementBar();
				// A line is written only when the product, size or finishing method changes from
				// the previous work order line, so consecutive lines with the same combination
				// collapse into one packing note line. The -1 checks skip the very first
				// iteration, when nothing is pending yet.
				if((productID != workOrderLine.getProduct().getID() || sizeDefinitionID != workOrderLine.getSizeDefinition().getID() || finishingMethodID != workOrderLine.getFinishingMethod().getID()) && productID != -1 && sizeDefinitionID != -1 && finishingMethodID != -1)
				{
					int counterWash = 0, counterWashCog = 0, counterCog = 0, deliveredAmount = 0, counterNoDelivery = 0;
					if(isCodeUniquely)
					{
						// If there are no delivery scans at all, counters is null and all amounts
						// stay zero for a uniquely coded line.
						ArrayList counters = getCounterQtys(deliveryScans, productID, sizeDefinitionID, finishingMethodID);
						if(counters != null)
						{
							counterWash = ((Integer)counters.get(0)).intValue();
							counterWashCog = ((Integer)counters.get(1)).intValue();
							counterCog = ((Integer)counters.get(2)).intValue();
							deliveredAmount = ((Integer)counters.get(3)).intValue();
							counterNoDelivery = ((Integer)counters.get(4)).intValue();
						}
					}
					else
						deliveredAmount = qtyFilled;
					
					PackingNoteLine pnl = createPackingNoteLine(trans, pn, productID, packSeq, finishingMethodID, sizeDefinitionID, deliveredAmount, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null, true);
					pnl.setOrigin(4);
					pn.addPackingNoteLine(pnl);
				}
				// These values describe the line just read and are flushed only when the next
				// combination differs or after the loop ends, so the last group is always written
				// separately below.
				productID = workOrderLine.getProduct().getID();
				sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
				finishingMethodID = workOrderLine.getFinishingMethod().getID();
				packSeq = workOrderLine.getProduct().getPackingSequence();
				isCodeUniquely = workOrderLine.isCodeUniquely();
				qtyFilled = workOrderLine.getQuantityFilled();
			}				
			
			int counterWash = 0, counterWashCog = 0, counterCog = 0, counterNoDelivery = 0, deliveredAmount = 0;
			
			// workOrderLine is the last line read by the loop; it is null only when there were no
			// lines, which the get(0) call above already rules out.
			if(workOrderLine.isCodeUniquely())
			{
				ArrayList counters = getCounterQtys(deliveryScans, workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
				if(counters != null)
				{
					counterWash = ((Integer)counters.get(0)).intValue();
					counterWashCog = ((Integer)counters.get(1)).intValue();
					counterCog = ((Integer)counters.get(2)).intValue();
					deliveredAmount = ((Integer)counters.get(3)).intValue();
					counterNoDelivery = ((Integer)counters.get(4)).intValue();
				}
			}
			else
				deliveredAmount = workOrderLine.getQuantityFilled();
			
			//Add last order line
			PackingNoteLine pnl = createPackingNoteLine(trans, pn, productID, packSeq, finishingMethodID, sizeDefinitionID, deliveredAmount, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null, true);
			pnl.setOrigin(4);
			pn.addPackingNoteLine(pnl);

			long pnID = pdPackingNote.create(trans, pn);
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgCreated_delivery_note") + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
			
			//If the delivery date lies after today and the process is activated, the units are put in circulation delayed.
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgPutAssignInCirc"));
			}
			// The delay flag is set only when the delivery date is strictly after today and the
			// plant process is active; on or before today it stays false from the reset at the
			// start.
			if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0)
			{
				if (isProcessActivated)
					bDelayInCirc = true;
				else
					bDelayInCirc = false;
			}
			if(proxyPL!=null && bDelayInCirc)
			{
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgRemainAssigned"));
			}

			long statusAssigned = AppServer.getInstance().getStatusID("UI", "30", session.getLocale());
			if(deliveryScans!=null && deliveryScans.size()>0)
			{
				Iterator itd = deliveryScans.iterator();
				while(itd.hasNext())
				{
					DeliveryScan ds = (DeliveryScan)itd.next();
					long uniqueItemID = ds.getUniqueItemLink().getID();
					long statusID = ds.getPreviousStay().getID();
					// Only items whose previous stay was the assigned status are put into
					// circulation; other scanned items are left as they are.
					if(statusID == statusAssigned)
						scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, pn.getDeliveryDate(), false, bDelayInCirc);
				}
			}			
			if(proxyPL!=null)
				proxyPL.incrementBar();
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgSetDelScanToPro"));
			pdDeliveryScan.setDeliveryScansToProcess(trans, session.getCurrentBusinessUnit().getID(), pnID, workOrder.getID());
			if(proxyPL!=null)
				proxyPL.incrementBar();
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgProcessPN"));
			boolean allowProcessDeliveryNote = true;
			// A setting of 0, or a failed read of it, skips the cut-off check and the note is
			// always processed.
			if(allowDeliveryBeforeCutOff>0)
			{
				// get the minimal invoice cut off date for this packing note.
				// If this delivery date is not after this date, handle as specified in the settings.
				pdCustomer.loadCustomerInfoForPackingNote(trans, pn.getCustomer());
				Date oldestCutoffDate = null;
				try{	oldestCutoffDate = pdCustomerActivities.getMinCutOffDateForPackingNote(trans, pn.getAllPackingNoteLines(), pn.getCustomer().getID());}
				catch(Exception e)	{ExceptionHandlerServer.handleWithLogOnly(e, "");}
				// The check applies only when the delivery date is on or before the oldest cut-off
				// date; a missing cut-off date allows processing.
				if(oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0)
				{
					// Because && binds tighter than ||, an invoice frequency ID of 5 satisfies
					// this branch regardless of the setting value, so the later branches are
					// reached only for other frequencies.
					if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries() || pn.getCustomer().getInvoiceFrequency().getID() == 5L)
					{
						//1 = write to log, but allow
						if(proxyPL!=null)
							proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
					}
					else if(allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries() || pn.getCustomer().getInvoiceFrequency().getID() == 5L)
					{
						//2 = write to log, do not process pn
						if(proxyPL!=null)
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
						// The note stays created and committed but is not processed.
						allowProcessDeliveryNote = false;
					}
					else if(allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer())
					{
						//3 = only process direct customers
						if(proxyPL!=null)
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
						allowProcessDeliveryNote = false;
					}
					else if(allowDeliveryBeforeCutOff == 4 && pn.getCustomer().isInvoiceFrequencyDirectCustomer() && proxyPL!=null)
					{
						//4 = write to log for direct customers
						proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
					}
				}
			}
			if(allowProcessDeliveryNote)
				processDeliveryNote(trans, pnID, session.getCurrentBusinessUnit().getPlant(), false, true);
			
			// Commit happens only after processing, so a failure anywhere above rolls back the
			// note, its lines and the scan updates together.
			trans.commit();
			if(proxyPL!=null) proxyPL.addProcessedObject(pn);
			notes.add(pn);			
		}
		catch(Exception e)
		{
			// Errors are logged and reported to the listener but not rethrown; the caller sees an
			// empty list for a failed work order.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			trans.rollback();
			if(proxyPL!=null)
				proxyPL.setErrorMessage(	"\t  " + res.getString("msgFailWO") + " " + workOrder.getWorkOrderNumber() + "; " + e.getMessage());		}
		finally
		{
			PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
		return notes;
	}

	/**
	 * Returns five counts in fixed order: index 0 scans not charged for washing, 1 scans both not
	 * charged for washing and customer owned, 2 customer-owned scans, 3 all matching scans, 4
	 * scans with a non-zero no-delivery mark. For example three matching scans, one customer owned
	 * and not charged, give [1, 1, 1, 3, 0]. Returns null rather than zeros when the list is null
	 * or empty.
	 */
	protected ArrayList getCounterQtys(ArrayList deliveryScans, long prodID, long sizeID, long finMethID)
	{
		if(deliveryScans == null || deliveryScans.size() == 0)
			return null;

		int counterWash = 0, counterWashCog = 0, counterCog = 0, deliveredAmt = 0, counterNoDeliveredAmt = 0;
		Iterator it = deliveryScans.iterator();
		while(it.hasNext())
		{
			DeliveryScan deliveryScan = (DeliveryScan)it.next();
			if(deliveryScan.getProductLink().getID() == prodID && deliveryScan.getSizeDefinitionLink().getID() == sizeID && deliveryScan.getFinishingMethod().getID() == finMethID)
			{
				if(deliveryScan.isChargeWashing() == false)
					counterWash++;
				if(deliveryScan.getUniqueItemLink().isCustomerOwned() == true)
					counterCog++;
				if(deliveryScan.isChargeWashing() == false && deliveryScan.getUniqueItemLink().isCustomerOwned() == true)
					counterWashCog++;	
				deliveredAmt++;
				if(deliveryScan.getOutScanNoDelivery() != 0)
					counterNoDeliveredAmt++;
			}
		}
		ArrayList counters = new ArrayList();
		counters.add(Integer.valueOf(counterWash));
		counters.add(Integer.valueOf(counterWashCog));
		counters.add(Integer.valueOf(counterCog));
		counters.add(Integer.valueOf(deliveredAmt));
		counters.add(Integer.valueOf(counterNoDeliveredAmt));
		return counters;
	}

	/**
	 * Returns true as soon as one scan has a zero no-delivery mark; an empty list gives false.
	 */
	private boolean atLeastOneScanNormal(ArrayList scans) throws Exception
	{
		Iterator it = scans.iterator();
		DeliveryScan ds = null;
		while(it.hasNext())
		{
			ds = (DeliveryScan) it.next();
			if(ds.getOutScanNoDelivery()==0)
				return true;
		}
		return false;
	}

	

	/**
	 * Returns true when no existing line has the same product, size and finishing method, and also
	 * when the list is null or empty.
	 */
	public boolean checkPNLFlagForAdding(ArrayList pnls, long productID, long finMethID, long sizeID) throws Exception
	{
		if(pnls == null || pnls.size() == 0)
			return true;
		
		Iterator it = pnls.iterator();
		PackingNoteLine pnl = null;
		while(it.hasNext())
		{
			pnl = (PackingNoteLine)it.next();
			if(pnl.getProduct().getID() == productID && pnl.getSizeDefinition().getID() == sizeID && pnl.getFinishingMethod().getID() == finMethID)
				return false;			
		}
		
		return true;
	}

	
	/**
	 * Returns the first line matching the combination, or null when none matches or the list is
	 * null or empty.
	 */
	public PackingNoteLine checkIfPnlExistForCombination(List<PackingNoteLine> allPackingNoteLines, long productID, long sizeID, long finMethID) throws Exception{
		if(allPackingNoteLines == null || allPackingNoteLines.isEmpty())
			return null;
		for(PackingNoteLine pnl: allPackingNoteLines){
			if(pnl.getProduct().getID() == productID && pnl.getSizeDefinition().getID() == sizeID && pnl.getFinishingMethod().getID() == finMethID)
				return pnl;
		}
		return null;
	}

	
	/**
	 * Copies the delivered and variation amounts onto every existing line with the same
	 * combination and marks it 'U' for update; no line is added when none matches.
	 */
	public void updatePNL(PackingNote pn, PackingNoteLine newPnl) throws ServerArchipelException, Exception{
		if(pn.getAllPackingNoteLines() == null || pn.getAllPackingNoteLines().isEmpty())
			return;
		for(PackingNoteLine pnl: pn.getAllPackingNoteLines()){
			if(pnl.getProduct().getID() == newPnl.getProduct().getID() && 
					pnl.getSizeDefinition().getID() == newPnl.getSizeDefinition().getID() && 
					pnl.getFinishingMethod().getID() == newPnl.getFinishingMethod().getID()){
				pnl.setDeliveredAmount(newPnl.getDeliveredAmount());
				pnl.setVariationAmount(newPnl.getVariationAmount());
				pnl.setDbFlag('U');
			}
		}
	}

	
	/**
	 * Restores OR packs on a packing note. Each delivered unique item goes back to sterilized if a
	 * sterile OR pack exists for it, and to assembled otherwise. Each item and every item in its
	 * pack content return to their previous stay, and a restore scan is recorded for each one.
	 */
	public void restoreORPacks(Transaction trans, long packingNoteID) throws ServerArchipelException, Exception {
		Status statusSterilized = new Status(AppServer.getInstance().getStatusID("OR", "30", session.getLocale()));
		Status statusAssembled = new Status(AppServer.getInstance().getStatusID("OR", "20", session.getLocale()));
		ArrayList uiList = pdDeliveryScan.getAllDeliveryScansForRestoreORPacks(trans, packingNoteID, 3);
		Timestamp today = new Timestamp(System.currentTimeMillis());
		Iterator it = uiList.iterator();
		UniqueItemNonPool ui = null;
		UniqueItemNonPool uiPack = null;
		while (it.hasNext()) {
			DeliveryScan deliveryScan = (DeliveryScan) it.next();
			ui = new UniqueItemNonPool(deliveryScan.getUniqueItemLink().getID());
			pdUniqueItem.load(trans, ui);
			// The previous status is saved before it is overwritten, so the item keeps a record of
			// the status it had before the restore.
			ui.setPrevStatus(ui.getStatus());
			if (pdUniqueItem.existsORPackSterileForUniqueItem(trans, ui.getID())) {
				ui.setStatus(statusSterilized);
			} else {
				ui.setStatus(statusAssembled);
			}
			ui.setStatusChangeDate(today);
			ui.setStay(ui.getPrevStay());
			ui.setStayChangeDate(today);

			// cancel distribution point link when stay updated to previous
			if (ui.getWearerEmployment() != null) {
				ui.getWearerEmployment().setDistributionPoint(null);
			}
			pdUniqueItem.store(trans, ui);
			pdUniqueItem.updateUniqueItemORPack(trans, ui.getID());
			// Delivery scans for this item on this packing note are deleted before the restore
			// scan is created, so the item no longer counts as delivered on the note.
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, ui.getID(), packingNoteID);
			createScanForRestoreORPacks(trans, ui, deliveryScan);
			// list of UniqueItems that are in same ORPackContent
			List uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(trans, ui.getID());
			Iterator itPack = uiListPackContent.iterator();
			while (itPack.hasNext()) {
				
				uiPack = (UniqueItemNonPool) itPack.next();
				pdUniqueItem.load(trans, uiPack);
				// Pack-content items with pool flag 2 also load their non-pool data, so the store
				// below does not write those fields empty.
				if (uiPack.getPoolItem() == 2) {
				    pdUniqueItemNonPool.load(trans,uiPack);
				}
				uiPack.setStay(uiPack.getPrevStay());
				uiPack.setStayChangeDate(today);
				// cancel distribution point link when stay updated to previous
				if (uiPack.getWearerEmployment() != null) {
					uiPack.getWearerEmployment().setDistributionPoint(null);
				}
				pdUniqueItem.store(trans, uiPack);
				createScanForRestoreORPacks(trans, uiPack, deliveryScan);
			}
		}
	}

	/**
	 * Records a scan of transaction type 645 for a restored item, under the customer of the
	 * original delivery scan. The wearer, reason, quality grade and secondary ID are cleared, and
	 * days late is set to 0.
	 */
	public void createScanForRestoreORPacks(Transaction trans, UniqueItemNonPool ui,
			DeliveryScan deliveryScan) throws ServerArchipelException, Exception {
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("645",
				session.getLocale());
		Scan scan = ui.makeScan(session.toUserSession(), transactionTypeID);
		scan.setSecondaryID(null);
		scan.setCustomerLink(deliveryScan.getCustomerLink());
		scan.setWearerEmploymentLink(null);
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		scan.setDaysLate(0);
		pdScan.create(trans, scan, false);

	}

    /**
     * Errors while checking the module are handled and reported as false, so a failed lookup acts
     * as if the module were absent.
     */
    private boolean hasExportDelNoteInfo() throws ServerArchipelException {
        boolean ret = false;
        try{
            ret = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "EXPORTDELNOTEINFO");   
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    
    private boolean hasExportLCTTransactions() throws ServerArchipelException {
        boolean ret = false;
        try{
            ret = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "LCTTRANSACTIONS");   
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

	/**
	 * Builds one packing note from a sales work order inside the given transaction, commits it and
	 * returns it in a list. The list is empty when generation fails. The delivery-note sequence is
	 * locked for the whole run.
	 */
	public ArrayList generateDeliveryNotesFromSalesOrder(ProxyCallbackProgressListener proxyPL, 
			Transaction trans,long employeeID, Date deliveryDate, long plantDepartmentID,WorkOrder workOrder,String parcelTracking)
			throws Exception {
		
	    
		ArrayList notes = new ArrayList();
		PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);
		
		
		
		/*
		 * no selection for plantDepartment: take the last plant department
		 */
		if (plantDepartmentID == -1) {
			plantDepartment = this.getLastPlantDepartment(proxyPL,trans);
		}
		DistributionPoint dPoint = workOrder.getDistributionPoint();

		StandardDelivery stdDelivery = null;

        if (dPoint != null) {
            stdDelivery = (StandardDelivery) pdStandardDelivery.getDeliveryStandard(trans,
                    dPoint.getID(), (byte) 1, true);
        
            if (stdDelivery != null) {
                stdDelivery.setDistributionPoint(dPoint);
            }
        }
        
		// The transport article comes from the standard delivery if there is one, and otherwise
		// from the default. With neither, the method fails before taking the sequence lock.
		TransportArticle ta = stdDelivery != null ? stdDelivery.getTransportArticle() : null;

        if (ta == null) {
            ta = pdTransportArticle.getDefaultTransportArticle(trans);
        }

        if (ta == null) {
            throw new Exception(res.getString("msgTransportArticle"));
        }

        // A plant department set on the standard delivery with an ID above 0 overrides both the
        // given department and the last-department fallback.
        if (stdDelivery != null && stdDelivery.getPlantDepartment() != null && stdDelivery.getPlantDepartment().getID() > 0) {
            plantDepartment = stdDelivery.getPlantDepartment();
        }

        try{
			
            PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            pdWorkOrder.loadDetails(trans,workOrder);
            // Throws if the loaded work order has no lines. The exception is caught below and
            // rolls the transaction back.
            long firstProductID = workOrder.getAllWorkOrderLines().get(0).getProduct().getID();

            
            long statusPN_ProgressID = AppServer.getInstance().getStatusID("PN","20", session.getLocale());
            
            ArrayList salesLines = pdGarmentSalesHistory.getLinesForPackingNote(trans,workOrder.getID());
            ArrayList workOrderLines = new ArrayList();
            ArrayList workOrderLinesEmblem = new ArrayList();
            WorkOrderLine wol = null;
            WorkOrderLineEmblem wole = null;

            // Sums the sales quantities per work order line into quantityFilled. The first match
            // overwrites the stored value, and later matches add to it. For example, sales of 3
            // and 2 on one line give 5, whatever the line held before. Only lines with at least
            // one sale end up in workOrderLines.
            for (int i = 0; i < salesLines.size(); i++) {
                GarmentSalesHistory gs = (GarmentSalesHistory)salesLines.get(i);
                for (int j = 0; j < workOrder.getAllWorkOrderLines().size(); j++) {
                    wol = workOrder.getAllWorkOrderLines().get(j);
                    if(gs.getWorkOrderLine()!=null && gs.getWorkOrderLine().getID() == wol.getID()){
                        // contains relies on WorkOrderLine equality. The same instances come from
                        // getAllWorkOrderLines, so a repeated match finds the line already added.
                        if(workOrderLines.contains(wol)){
                            wol.setQuantityFilled(wol.getQuantityFilled() + gs.getQuantity());
                        }else{
                            wol.setQuantityFilled(gs.getQuantity());
                            workOrderLines.add(wol);
                        }
                        break;
                    }
                }
            }

            ArrayList workOrderLinesEmblemAll = pdWorkOrderLineEmblem.loadAllWO(trans, workOrder.getID());
            
            
            
            if (proxyPL != null) {
                // The bar size counts all emblem lines, not only those matched by sales. It also
                // leaves out the extra increment made after the note is created, so the bar may
                // not end exactly full.
                proxyPL.setNoOfUnitsBar(workOrderLines.size()+workOrderLinesEmblemAll.size());
            }

            // Same accumulation for emblem lines into qtyIssued. On the first match the emblem's
            // work order line also takes the finishing method from the sales line's emblem, which
            // the emblem grouping and the product-list lookup below use.
            for (int i = 0; i < salesLines.size(); i++) {
                GarmentSalesHistory gs = (GarmentSalesHistory) salesLines.get(i);
                for (int j = 0; j < workOrderLinesEmblemAll.size(); j++) {
                    wole = (WorkOrderLineEmblem) workOrderLinesEmblemAll.get(j);
                    // workOrderLineEmblem of the sales line can be null
                    if (gs.getWorkOrderLineEmblem() != null
                            && gs.getWorkOrderLineEmblem().getID() == wole.getID()) {
                    	if (workOrderLinesEmblem.contains(wole)) {
                    		wole.setQtyIssued(wole.getQtyIssued() + gs.getQuantity());
                    	} else {
                    		wole.setQtyIssued(gs.getQuantity());
                    		wole.getWorkOrderLine().setFinishingMethod(gs.getWorkOrderLineEmblem().getWorkOrderLine().getFinishingMethod());
                            workOrderLinesEmblem.add(wole);
                    	}
                    	break;
                    }
                }
            }

            /* pntl generation */
            Iterator it = workOrderLines.iterator();
            Iterator itEmb = workOrderLinesEmblem.iterator();
            // getDistributionPoint is dereferenced here without a check, so a work order without a
            // distribution point fails inside the try even though the standard-delivery lookup
            // above allows null.
            DeliveryPoint delPoint = workOrder.getDistributionPoint().getDeliveryPoint();

            //delivery notes origin : Application or web-deluxe
            int pnOrigin = (workOrder.getOrigin() == 6) ? 11 : 12;

            PackingNote pn = createPackingNote(proxyPL,trans, employeeID, deliveryDate, 
            		workOrder.getDistributionPoint().getRemarkOnDeliveryNote(deliveryDate), 
            		workOrder.getDistributionPoint().getRemarkOnPackingNote(deliveryDate), 
            		workOrder.getDistributionPoint().getID(),
                    workOrder.getDistributionPoint().getDistributionPointNumber(),
                    workOrder.getDistributionPoint().getDepartment().getNumber(), workOrder.getCustomer().getNumber(),
            		delPoint.getID(), plantDepartment, ta, workOrder.getCustomer().getID(), new Status(statusPN_ProgressID),new Date(System.currentTimeMillis()),firstProductID,true,pnOrigin);
            pn.setSequenceNumber(stdDelivery!=null? stdDelivery.getSequenceNumber(): (byte) 1);
            pn.setParcelTraceCode(parcelTracking); //used to store parcel tracking during salesorder delivery
            pn.setSalesNote(workOrder);
            //spread email infos from distributionPoint to packingNote          
            boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, workOrder.getDistributionPoint().getDepartment().getID());
            pn.getDistributionPoint().getDepartment().setDelNoteToEmail(isEmailDeliveryNote);          
            
            if(workOrder.getInvoiceBusinessUnit()!=null){
                pn.setInvoiceBU(workOrder.getInvoiceBusinessUnit());
            }else{
                pn.setInvoiceBU(workOrder.getCustomer().getDefaultInvoiceBU());
            }
            
            // Transport costs are calculated only for origins 6 and 7, and only when they have not
            // been calculated yet for this work order.
            if (workOrder.getOrigin() == 6 || workOrder.getOrigin() == 7) {
                 pn.setCalculateTransportCosts(!pdPackingNote.isTransportCostCalculated(trans, workOrder.getID()));
            }
            
            long productID = -1;
            long sizeDefinitionID = -1;
            long finishingMethodID = -1;
            ProductListPerCustomer plpc = null;
            boolean isActivePLPC = false;
            WorkOrderLine workOrderLine = null;
            PackingNoteLine pnl = null;
            int counterWash = 0;
            int counterWashCog = 0;
            int counterCog= 0;
            int counterNoDelivery =0;
            
            while(it.hasNext()){
                workOrderLine =(WorkOrderLine)it.next();
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                
                // Only consecutive lines with the same product, size and finishing method are
                // merged into one packing note line. Lines with equal keys that are not adjacent
                // get separate lines, because workOrderLines keeps the order in which sales lines
                // first matched them.
                if(productID == workOrderLine.getProduct().getID() && sizeDefinitionID== workOrderLine.getSizeDefinition().getID() && finishingMethodID == workOrderLine.getFinishingMethod().getID()){
                    // pnl is still null on the first pass, but the key fields start at -1, so the
                    // first line always goes to the else branch and creates pnl before any merge.
                    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + workOrderLine.getQuantityFilled());
                }else{
                    // The product list entry is looked up for the delivery date first. If none is
                    // found, it is looked up without a date filter and marked inactive, so the
                    // delivery history records whether the product was active on that date.
                    isActivePLPC = true;
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,deliveryDate, workOrder.getCustomer().getID(), workOrderLine.getProduct().getID(),
                            workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
                    //not found for deliveryDate fetch it on a date without deliveryDate filter
                    if (plpc == null) {
                        isActivePLPC = false;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,null, workOrder.getCustomer().getID(),
                                workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
                                workOrderLine.getFinishingMethod().getID());
                    }
                    
                    int deliveredAmount = workOrderLine.getQuantityFilled();
                    int packSeq = workOrderLine.getProduct().getPackingSequence();
                    
                    pnl= createPackingNoteLine(trans,pn,workOrderLine.getProduct().getID(),packSeq,
                            workOrderLine.getFinishingMethod().getID(),workOrderLine.getSizeDefinition().getID(),deliveredAmount,
                            counterWash,counterWashCog,counterCog,counterNoDelivery,null,null,null,true);
                    
                    pnl.setOrigin(pnOrigin); //Application or web-deluxe
                    pnl.setCustomDesc(plpc !=null ? plpc.getCustomDescription() : null);
                    pnl.setCustomCode(plpc !=null ? plpc.getCustomCode() : null);
                    pnl.setProductListPerCustomer(plpc);
                    if (plpc !=null) {pnl.getProductListPerCustomer().setProductActive(isActivePLPC); }
                    pn.addPackingNoteLine(pnl);
                }
                productID = workOrderLine.getProduct().getID();
                sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
                finishingMethodID = workOrderLine.getFinishingMethod().getID();
                pnl.getWorkOrderLineIds().add(workOrderLine.getID());
            }//end of while
            
            WorkOrderLineEmblem workOrderLineEmb = null;
            PackingNoteLine pnlEmblem = null;
            
            while(itEmb.hasNext()){
                workOrderLineEmb =(WorkOrderLineEmblem)itEmb.next();
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                
                // productID, sizeDefinitionID and finishingMethodID carry over from the work order
                // line loop. The first emblem line can therefore merge into pnlEmblem while it is
                // still null, if it matches the last regular line's key.
                if (productID == workOrderLineEmb.getProduct().getID()
                        && sizeDefinitionID == workOrderLineEmb.getSizeDefinition().getID() && finishingMethodID == workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID()) {
                    pnlEmblem.setDeliveredAmount(pnlEmblem.getDeliveredAmount() + workOrderLineEmb.getQtyIssued());
                } else {
                    int deliveredAmountEmb = workOrderLineEmb.getQtyIssued();
                    int packSeq = workOrderLineEmb.getProduct().getPackingSequence();
                    isActivePLPC = true;
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,deliveryDate, workOrder.getCustomer().getID(), workOrderLineEmb.getProduct().getID(),
                            workOrderLineEmb.getSizeDefinition().getID(), workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID());
                    //not found for deliveryDate fetch it on a date without deliveryDate filter
                    if (plpc == null) {
                        isActivePLPC = false;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,null, workOrder.getCustomer().getID(),
                                workOrderLineEmb.getProduct().getID(), workOrderLineEmb.getSizeDefinition().getID(),
                                workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID());
                    }
                    
                    pnlEmblem = createPackingNoteLine(trans, pn, workOrderLineEmb.getProduct().getID(), packSeq, 
                    		workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID(), 
                            workOrderLineEmb.getSizeDefinition().getID(),
                            deliveredAmountEmb, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null,
                            true);
                    pnlEmblem.setOrigin(pnOrigin); //Application or web-deluxe
                    pnlEmblem.setProductListPerCustomer(plpc);
                    if (plpc != null) {
                        pnlEmblem.getProductListPerCustomer().setProductActive(isActivePLPC);
                    }
                    pn.addPackingNoteLine(pnlEmblem);
                }
                productID= workOrderLineEmb.getProduct().getID();
                sizeDefinitionID = workOrderLineEmb.getSizeDefinition().getID();
                finishingMethodID = workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID();
                pnlEmblem.getWorkOrderLineEmblemIds().add(workOrderLineEmb.getID());
            }//end of while
            boolean allowProcessDeliveryNote = false;
            Workstation ws = pdWorkstation.getWorkstation(session.getWorkstationCode(), false);

            //system setting PROCESSSALESDN
            //check if is set AND if is a cash customer(customertype=0)
            int ssPROCESSSALESDN;
            try{
                ssPROCESSSALESDN =  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"PROCESSSALESDN");
            }catch (Exception ex) {
                ssPROCESSSALESDN = 0;
                ExceptionHandlerServer.handleWithLogOnly(ex, "PROCESSSALESDNerror Reading systemsetting");
            }

            //check also the print and process value linked to the current workstation
            allowProcessDeliveryNote = (ws.getDelNotePrintAndProcessing() == 1 || ws.getDelNotePrintAndProcessing() == 2) &&
                    (ssPROCESSSALESDN == 0 || (ssPROCESSSALESDN == 2 && workOrder.getCustomer().getCustomerType()==0));

            if(allowProcessDeliveryNote){
                //process delivery notes in same trans!
                Status status = new Status(AppServer.getInstance().getStatusID("PN","30", session.getLocale()));
                
                Iterator itPnl = pn.getAllPackingNoteLines().iterator();
                while (itPnl.hasNext()) {
                    PackingNoteLine pnlIt = (PackingNoteLine)itPnl.next();
    
                    // Delivery history is written per packing note line before the note is stored.
                    // A line without a product list entry is passed as inactive.
                    garmentService.createOrUpdateDeliveryHistory(trans, deliveryDate, workOrder.getCustomer(), workOrder.getDistributionPoint().getDepartment(),
                                workOrder.getDistributionPoint(), pnlIt,pnlIt.getProductListPerCustomer(), pnlIt.getProductListPerCustomer()!=null? pnlIt.getProductListPerCustomer().isProductActive():false,pnlIt.getOrigin());
    
                }
                pn.setStatus(status);
                //set Delivery_note_remark if one found
                long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(trans,session.getCurrentBusinessUnit().getPlant().getID(),pn.getDeliveryDate());
                if(dnrID > 0){
                    pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
                }
            }
            pdPackingNote.create(trans, pn);
            if (proxyPL !=null) {
                proxyPL.setMessage(res.getString("msgCreated_delivery_note") + " " + pn.getNoteNumber() + " "+ res.getString
                        ("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                        res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " +
                        res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
            }
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
            
            if(proxyPL !=null){
                proxyPL.setMessage(res.getString("msgProcessPN"));
            }
            // Runs after the packing note is stored, so the updated sales-history rows can refer
            // to the created lines.
            pdGarmentSalesHistory.updateGarmentSalesHistoryForPackingNote(trans, pn.getAllPackingNoteLines());
   
            // The commit happens here, inside the try. A failure after this point, in the listener
            // call or the list add, would reach the catch and roll back an already committed
            // transaction.
            trans.commit();
            /* no rollback after commit! */
            if(proxyPL!=null){
                proxyPL.addProcessedObject(pn);
            }
            
            notes.add(pn);
        }catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            trans.rollback();
            if (proxyPL !=null) {
                proxyPL.setErrorMessage("\t  " + res.getString("msgFailWO")+ " " + workOrder.getWorkOrderNumber() + "; " +e.getMessage());
            }
        }finally{
        	 // Always releases the delivery-note sequence lock taken at the start of the try, on
        	 // success or failure. Without it, later delivery-note generation for this business
        	 // unit would stay blocked.
        	 PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
        }
		return notes;
	}

    /**
     * Creates a delivery variation for the quantity that is still short, to be delivered
     * one day after the packing note's delivery date.
     */
    private void createDVForShortage(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL,
                                     DeliveryVariations delVarForRQA, int qty, PackingNote pn,
                                     long workstationPlantDepartmentId)
        throws ServerArchipelException
    {
        // The copy inherits every field of the original variation; the lines below overwrite only
        // what must differ, so any new field on DeliveryVariations travels into the shortage
        // record unchanged unless reset here.
        DeliveryVariations dv2 = (DeliveryVariations)delVarForRQA.makeCopy();
        dv2.setOrigin(5);
        dv2.setSoilCountSubType(0);
        dv2.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(), 1));
        // Shortage is what remains after qty was handled, e.g. an amount of 10 with qty 7 gives a
        // new variation of 3; qty above the amount yields a negative amount, which is not checked.
        dv2.setAmount(delVarForRQA.getAmount() - qty);
        dv2.setCauseNote(pn);
        dv2.setProcessed(false);
        dv2.setPackingNote(null);
        // The workstation's department is used only when the flow started from scans and counts
        // and a positive id was supplied; otherwise the shortage stays with the packing note's
        // department.
        if (workstationPlantDepartmentId > 0L && startedFromScansAndCounts)
            dv2.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
        else
            dv2.setPlantDepartment(pn.getPlantDepartment());
        // Resetting the ID to 0 makes create insert a new row instead of touching the row the copy
        // was taken from.
        dv2.setID(0L);

        try
        {
            pdDeliveryVariations.create(trans, dv2, false);
        }
        catch (Exception e)
        {
            // A duplicate-key failure is turned into adding this amount onto the existing row; any
            // other failure goes to the server exception handler.
            if (!accumulateDeliveryVariation(trans, dv2, e))
                ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns true when the exception was a unique-key violation and has been dealt with, either
     * by merging the amount or by passing the exception to the handler when no matching row is
     * found; false means the caller must handle the exception itself.
     */
    public boolean accumulateDeliveryVariation(Transaction accumTrans, DeliveryVariations accumDeliveryVariation,
                                               Exception accumEx) throws ServerArchipelException
    {
        // Only unique constraint violations qualify: the dedicated exception type, or an
        // SQLException whose vendor error code is the duplicate-index or primary-key code.
        if (accumEx instanceof UniqueConstrainedException ||
           (accumEx instanceof SQLException &&
            ((ExceptionHandlerServer.DUP_VAL_ON_INDEX == ((SQLException)accumEx).getErrorCode()) ||
             (ExceptionHandlerServer.PRIMARY_KEY_VIOLATED == ((SQLException)accumEx).getErrorCode()))))
        {
            // The lookup uses the same key fields the insert collided on; optional links that are
            // null are passed as -1 so the search matches the unset value.
            DeliveryVariations deliveryVar
                = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(accumTrans,
                                                                          accumDeliveryVariation.getDistributionPoint().getID(), 
                                                                          accumDeliveryVariation.getProduct().getID(),
                                                                          accumDeliveryVariation.getSizeDefinition().getID(),
                                                                          accumDeliveryVariation.getFinishingMethod().getID(),
                                                                          -1L, 
                                                                          false, 
                                                                          accumDeliveryVariation.getDeliveryDate(),
                                                                          accumDeliveryVariation.getOrigin(),
                                                                          accumDeliveryVariation.getCauseNote() != null ? accumDeliveryVariation.getCauseNote().getID() : -1L,
                                                                          accumDeliveryVariation.isUpdateRentQty(),
                                                                          accumDeliveryVariation.getSoilCountSubType(),
                                                                          accumDeliveryVariation.getReference(),
                                                                          accumDeliveryVariation.getWebOrderLine() == null ? -1L : accumDeliveryVariation.getWebOrderLine().getID(),
                                                                          -1L,
                                                                          accumDeliveryVariation.getReasonCode() != null ? accumDeliveryVariation.getReasonCode().getID() : -1L,
                                                                          accumDeliveryVariation.getAdjustmentReason() != null ? accumDeliveryVariation.getAdjustmentReason().getID() : -1L);

            if (deliveryVar != null)
            {
                // Merging sums the amounts, e.g. an existing 4 plus a new 3 stores 7, so repeated
                // shortages for the same key collapse into one row.
                deliveryVar.setAmount(deliveryVar.getAmount() + accumDeliveryVariation.getAmount());
                pdDeliveryVariations.storeInfo(accumTrans, deliveryVar);
            }
            else
                ExceptionHandlerServer.handle(accumEx);
            return true;
        }
        else
            return false;
    }

    /**
     * Checks if a product is considered to be 'Phase Out' and has a destination product
     * which replaces it. If this is the case then a delivery variation is created for
     * the replacing product and its id is returned, otherwise -1.
     */
    protected long checkPhaseOutProductAndCreateDV(Transaction trans,
                                                  DeliveryVariations deliveryVariation,
                                                  java.sql.Date deliveryDate)
        throws ServerArchipelException
    {
        // A value above 0 is the conversion product id; 0 or less means the product is not phased
        // out and nothing is created.
        long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans,
                                                                                  deliveryVariation.getProduct().getID(),
                                                                                  deliveryVariation.getSizeDefinition().getID(),
                                                                                  deliveryVariation.getFinishingMethod().getID(),
                                                                                  deliveryVariation.getDistributionPoint().getID(),
                                                                                  deliveryVariation.getDeliveryDate());
        if (phaseOutProdID > 0L)
        {
            // The result is read positionally as product, size definition and finishing method
            // ids, all as Long; an empty list means no destination and returns -1.
            ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans,
                                                        deliveryVariation.getProduct().getID(),
                                                        deliveryVariation.getSizeDefinition().getID(),
                                                        deliveryVariation.getFinishingMethod().getID(),
                                                        phaseOutProdID);
            if (prodSizeFM.size() > 0)
            {
                DeliveryVariations dvPhaseOut = (DeliveryVariations)deliveryVariation.makeCopy();
                dvPhaseOut.setProduct(new Product(((Long)prodSizeFM.get(0)).longValue()));
                dvPhaseOut.setSizeDefinition(new SizeDefinition(((Long)prodSizeFM.get(1)).longValue()));
                dvPhaseOut.setFinishingMethod(new FinishingMethod(((Long)prodSizeFM.get(2)).longValue()));
                // The copy keeps the original amount and other fields but takes the caller's
                // delivery date instead of the original one.
                dvPhaseOut.setDeliveryDate(deliveryDate);

                try
                {
                    return pdDeliveryVariations.create(trans, dvPhaseOut, false);                
                }
                catch (UniqueConstrainedException ex)
                {
                    return -1L;
                }
            }
        }

        return -1L;
    }

    /**
     * Helper method to check if a packing note for the current (cleanroom)batch really needs to be created
     * or if it may add delivery variations to an existing packing note
     */
    private boolean needToCreatePackingNote(boolean addToExistingNote, boolean existsPackingNoteForDistributionPoint,
                                            long cleanroomBatchID, int crbDeliveryNotePerBatchSS)
    {
        // A note is created by default; either rule below can switch that off, and neither can
        // switch it back on.
        boolean needToCreatePackingNote = true;
        // if we may add to an existing note let's find out if there is already one
        if (addToExistingNote && existsPackingNoteForDistributionPoint)
            needToCreatePackingNote = false;

        // if we have cleanroom batches then let's check the delivery note per batch flag
        if (cleanroomBatchID > 0L && crbDeliveryNotePerBatchSS == 0)
        {
            if (existsPackingNoteForDistributionPoint)
                needToCreatePackingNote = false;
        }

        return needToCreatePackingNote;
    }

    /**
     * Orders delivery scans by department number, distribution point number and id, delivery point
     * code and id, then product, size, finishing method and unique item id, so scans for the same
     * destination and article end up adjacent. Every link must be non-null or a
     * NullPointerException follows.
     */
    private static class MyDeliveryScanComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DeliveryScan ds1 = (DeliveryScan)o1;
            DeliveryScan ds2 = (DeliveryScan)o2;

            int compValue = 0;

            long t1 = ds1.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
            long t2 = ds2.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDistributionPointLink().getDistributionPointNumber();
            t2 = ds2.getDistributionPointLink().getDistributionPointNumber();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDistributionPointLink().getID();
            t2 = ds2.getDistributionPointLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            // The delivery point code is compared as text through ABSUtil before the numeric id
            // breaks ties.
            String s1 = ds1.getDeliveryPointLink().getCode();
            String s2 = ds2.getDeliveryPointLink().getCode();
            compValue = ABSUtil.compareStrings(s1, s2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDeliveryPointLink().getID();
            t2 = ds2.getDeliveryPointLink().getID();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getProductLink().getID();
            t2 = ds2.getProductLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getSizeDefinitionLink().getID();
            t2 = ds2.getSizeDefinitionLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getFinishingMethod().getID();
            t2 = ds2.getFinishingMethod().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getUniqueItemLink().getID();
            t2 = ds2.getUniqueItemLink().getID();
            compValue = compareNumbers(t1, t2);

            return compValue;
        }

        private int compareNumbers(long n1, long n2)
        {
            // Explicit comparison instead of subtraction avoids int overflow when the long
            // difference is cast down.
            if (n1 == n2)
                return 0;
            else
                return n1 < n2 ? -1 : 1;
        }
    }

    /**
     * Orders work order lines by product, size definition and finishing method id so lines for the
     * same article are grouped; lines equal on all three compare as 0.
     */
    private static class MyWorkOrderLineComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            WorkOrderLine wol1 = (WorkOrderLine)o1;
            WorkOrderLine wol2 = (WorkOrderLine)o2;

            long t1 = wol1.getProduct().getID();
            long t2 = wol2.getProduct().getID();        
            int compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = wol1.getSizeDefinition().getID();
            t2 = wol2.getSizeDefinition().getID();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = wol1.getFinishingMethod().getID();
            t2 = wol2.getFinishingMethod().getID();        
            compValue = compareNumbers(t1, t2);

            return compValue;
        }

        private int compareNumbers(long n1, long n2)
        {
            if (n1 == n2)
                return 0;
            else
                return n1 < n2 ? -1 : 1;
        }
    }
}
