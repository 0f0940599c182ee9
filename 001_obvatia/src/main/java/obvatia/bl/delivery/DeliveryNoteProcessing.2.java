package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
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
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Method object that finalises one packing note as a delivery note: prices and taxes its lines and
 * containers, writes delivery and weighing history, moves stock, books rental adjustments and
 * shortage or over-delivery variations, then sets the note to status PN/30. All work runs inside
 * the caller's Transaction, so any exception thrown here leaves nothing half written only if the
 * caller rolls back.
 */
public class DeliveryNoteProcessing extends MethodObject {

    private Session session;
    private DeliveryService deliveryService;
	private StockRoomService stockRoomService;

    private boolean fromBatchDeliveryNote;
    private boolean startedFromScansAndCounts;
    private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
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
    private IPDDeliveryScan pdDeliveryScan;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPricesPDHelper pdPrices;
    private IPDCountry pdCountry;
    private IPDTaxGroup pdTaxGroup;
    private IPDCurrency pdCurrency;
    private IPDPackContents pdPackContents;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDStockQuantity pdStockQuantity;
    private IPDReasonCode pdReasonCode;
    private IPDStockTransaction pdStockTransaction;
    private IPDBagTag pdBagTag;
    private IPDWorkstation pdWorkstation;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDDeliveryNoteRemark pdDeliveryNoteRemark;
    
	private ABSResourceBundle res;
    private boolean useStockModule;
    private boolean usePointOfSale;
    private String taxdefinition;
    private boolean angDatabase;
    private String reasonCodeForPackingNote;
    private boolean hasSortingSupport;
    int settingForcePickingFromStock;
    private boolean hasRelatedLoanBilling;
	private boolean hasFixedDeliveryAdjustCirc;
	private boolean forCompanyLLG;
    private int rentBusinessUnitSystemSetting;
    private boolean delVarForBundleRounding;

    
    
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
				dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans, idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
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
						wh = (WeighingHistory)pdWeighingHistory.getUnique(trans, idCust, idDept, idDP, idWC, pn.getDeliveryDate(), pn.getProcessBU().getID());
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
	
}
