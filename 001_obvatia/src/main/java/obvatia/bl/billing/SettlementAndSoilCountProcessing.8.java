package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SettlementAndSoilCountProcessing extends MethodObject{
	private Session session;
	IPDARTransaction pdARTransaction;
	IPDDeliveryVariations pdDeliveryVariations;
	IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	IPDProductConversionCPL pdProductConversionCPL;
	IPDProductConversion pdProductConversion;

	private boolean setNotExitForNotVistingDate;
	private BusinessUnit actualBusinessUnit;

	// cache of ContractPurchaseOrderLine objects whose price and quantity are already loaded
	protected ArrayList contractPOLineList = new ArrayList();

	// Creates a log file in the "processes" log folder, named after the current minute.
	// lastLogMask makes sure that several calls within the same minute do not
	// get the same log file name.
	protected final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	protected static String lastLogMask = "";

	/**
	 * Synchronized because lastLogMask and the shared SimpleDateFormat are static and used by
	 * every caller; the returned file is not created here, only its folder.
	 */
	public static synchronized File createLogFile(String directory, String fileName) {
		Calendar cal = Calendar.getInstance();
		String logMask = sdf.format(cal.getTime());
		// A call in the same minute as the previous one moves the mask forward a minute at a time
		// until it differs, so two calls at 10:05 produce names ending "_10h05" and "_10h06".
		while (logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
		// Remember the mask handed out so the next call in this minute moves on to a later one.
		lastLogMask = logMask;
		fileName += "_" + logMask + ".log";
		final String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	public void setForNotVisitCustDaysUseCurrentDate(boolean bNotExit) {
		setNotExitForNotVistingDate=bNotExit;
	}

	public BusinessUnit getActualBusinessUnit() {
		// Falls back to the session's current business unit while no unit has been set explicitly.
		return actualBusinessUnit != null ? actualBusinessUnit : session.getCurrentBusinessUnit();
	}

	public void setActualBusinessUnit(BusinessUnit actualBusinessUnit) {
		this.actualBusinessUnit = actualBusinessUnit;
	}


	/**
	 * at this point thebusiness unit from the arTrans object should not be null
	 * 
	 * @return the id of the created ARTransaction, or -1 if it could not be created
	 */
	public long createArTransactionWithExtraLog(Transaction trans, ARTransaction arTrans, InvoiceHeader invoice){
		long otherArTransactionID = -1L;
		try{
			// Origin 3 is set before create so it is also present on the object when the create
			// fails.
			arTrans.setOrigin(3);
			return pdARTransaction.create(trans, arTrans);
		}catch(Exception e){
			Date date = new Date(System.currentTimeMillis());
			// A new exception is logged only so the log records where this failure was handled.
			Exception exe = new Exception();
			if(invoice != null){
				ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date +  " BusinessUnit_id : " +
						(session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : -1) +
						" For invoice nr : " + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID() : -1)); 
			}
			// Looks for an existing transaction with the same business unit, type, debit/credit
			// and original transaction, so the log can show which id already exists; a failure
			// here is only logged.
			try{
				otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(trans,
					arTrans.getBusinessUnit().getID(),
					arTrans.getARTransactionType().getID(),
					arTrans.getDebitCredit(),
					arTrans.getOriginalArtransaction());
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex , "Error in finding the other artransaction that exists !");
			}
			ExceptionHandlerServer.handleWithLogOnly(exe , "ARTransaction_id for the existing one is : " + otherArTransactionID);
			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			// Callers get -1 on any failure; the exception is logged, not rethrown.
			return -1L;
		}
	}
	
	/**
	 * @return the SoilCount object for the given date
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCountForInternalCalc(Transaction trans, long dipID, long customerID,
			long ldate, boolean loadCircInventory, BusinessUnit  processingBU, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID)
	throws ServerArchipelException{

		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			// Any exception is passed to the handler and null is returned, so callers must allow
			// for a null SoilCount.
			return getSoilCount(trans, dipID, customerID, date, false, loadCircInventory, false, false , null, 
					true, processingBU, false, fromSoilCountEntryPerCons, 
					calledFromCleanroomBatch, washingProcessID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	public void updateRouteControlTotals(RouteControl routeControl) throws ServerArchipelException{
		// A null routeControl is ignored.
		if(routeControl != null){
			// Each total is copied from the sum over the route's invoices, except the pre-billed
			// totals, which keep the values already on the route control.
			routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
			routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
			routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
			routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
			
			routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
			routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
			
			routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
			routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
			routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled());
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled());
			routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());

		}
	}
	
	/**
	 * sets price and quantity of contractPOLine from the cached contractPOLineList; if it is
	 * not cached yet, loads it and adds it to contractPOLineList
	 * @throws ServerArchipelException 
	 */
	protected void loadContractPOLineFromList(Transaction trans, ContractPurchaseOrderLine contractPOLine) throws ServerArchipelException {
		// Lookup depends on ContractPurchaseOrderLine.equals; a match copies only price and
		// quantity from the line loaded first.
		int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);
		if(contractPOLineIndex >= 0) {
			ContractPurchaseOrderLine cpoLine = (ContractPurchaseOrderLine)contractPOLineList.get(contractPOLineIndex);
			contractPOLine.setPrice(cpoLine.getPrice());
			contractPOLine.setQuantity(cpoLine.getQuantity());
		}else {
			pdContractPurchaseOrderLine.loadInfo(trans, contractPOLine);
			// The loaded line itself is cached, so later lines that are equal to it reuse its
			// price and quantity without another load.
			contractPOLineList.add(contractPOLine);
		}
	}
	
	/**
	 * checks for PhaseOutProduct and if exists it creates a new DeliveryVariations
	 * @throws ServerArchipelException 
	 */
	protected void checkPhaseOutProductAndCreateDV(Transaction trans, DeliveryVariations deliveryVariation) throws ServerArchipelException {
		
		// A positive id means a phase-out conversion applies to this product, size and finishing
		// method at this distribution point on the delivery date; zero or less leaves the
		// variation as it is.
		long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans, deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
				deliveryVariation.getFinishingMethod().getID(), deliveryVariation.getDistributionPoint().getID(), deliveryVariation.getDeliveryDate());
		if(phaseOutProdID > 0) {
			ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans, deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
					deliveryVariation.getFinishingMethod().getID(), phaseOutProdID);
			// The list is read by position: index 0 is the destination product id, 1 the size
			// definition id and 2 the finishing method id, each as a Long.
			if(prodSizeFM.size() > 0) {
				// The copy keeps every other field of the original variation, and only the
				// product, size and finishing method are replaced.
				DeliveryVariations dvPhaseOut = (DeliveryVariations)deliveryVariation.makeCopy();
				dvPhaseOut.setProduct(new Product( ((Long)prodSizeFM.get(0)).longValue() ));
				dvPhaseOut.setSizeDefinition(new SizeDefinition( ((Long)prodSizeFM.get(1)).longValue() ));
				dvPhaseOut.setFinishingMethod(new FinishingMethod( ((Long)prodSizeFM.get(2)).longValue() ));
				try {
					pdDeliveryVariations.create(trans, dvPhaseOut , false);
				}catch(UniqueConstrainedException ex) {
					// already exists: add the amount to the existing DeliveryVariations
					int amountR = dvPhaseOut.getAmount();
					// The id of the existing row is fetched so that store updates that row instead
					// of inserting.
					long id = pdDeliveryVariations.getUnique(trans, dvPhaseOut);
					dvPhaseOut.setID(id);
					// A stored value of 0 means the existing row has no old plant department, so
					// it is set to null rather than to a department with id 0.
					long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS", "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", Long.valueOf(id));
					if (oldPlantDepID == 0) {
						dvPhaseOut.setOldPlantDepartment(null);
					}else {
						dvPhaseOut.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
					}
					dvPhaseOut.setAmount(dvPhaseOut.getAmount() + amountR);
					pdDeliveryVariations.store(trans, dvPhaseOut);
				}
			}
		}
	}
}
