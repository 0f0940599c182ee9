package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Business object to handle generic procedures for the Unique Item scanning process
 * Generic here means that these functions are shared between different modules/functionalities
 * 
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {
	protected ABSResourceBundle res;
	protected ContractService contractService;
	protected ScanService scanService;
	protected IPDUniqueItem pdUniqueItem;
	protected IPDProduct pdProduct;
	protected IPDSizeDefinition pdSizeDefinition;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDWearerEmployment pdWearerEmployment;
	protected IPDQualityGrade pdQualityGrade;
	protected IPDWearer pdWearer;
	protected IPDGarmentDispenser pdGarmentDispenser;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDRaggedItem pdRaggedItem;
	protected IPDCustomer pdCustomer;
	protected IPDGDTransaction pdGDTransaction;
	protected IPDSupplier pdSupplier;
	protected IPDResidualValueHistory pdResidualValueHistory;
	protected Session session;
	protected PlantProcess plantProcess;
	
	RaggedItem currentRaggedItem;
	boolean reissue;


	/**
	 * Turns the current ragged item into a reissued unique item. It keeps the ragged item's ID,
	 * then deletes the ragged record in the same transaction. Any exception before the end leaves
	 * the reissue flag unchanged.
	 */
	public void createUniqueItemFromRag(Transaction trans) throws ServerArchipelException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Date today = new Date(timestamp.getTime());
		boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY"); 
		
		int cogRuleReissuedRaggedItem = 0;
		try {
			// When the setting is missing, this is only logged and the rule stays 0.
			cogRuleReissuedRaggedItem = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "COGRULEREISSUEDRAGGEDITEM");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}
		
		RaggedItem rag = currentRaggedItem;
		
		UniqueItem ui = null;
		UniqueItemFixedInfo uif;
		
		// set the values for the new Unique Item
		ui = createUniqueItemFromRagged(timestamp, today, rag);
		uif = createUniqueItemFixedInfoFromRagged(trans, today, rag);
		ui.setUniqueItemFixedInfo(uif);
		
		WearerEmployment we = null;
		if (rag.getPoolItem() == 2) {
			// additional data for a non-pool unique item
			ui.setPoolItem(2);
			setValuesForUniqueItemNonPoolFromRagged(trans, today, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, uif);
		}
		else {
			// pool item
			ui.setPoolItem(1);
			((UniqueItemPool)ui).setDistributionPoint(rag.getDistributionPoint());
			if (ui.getFinishingMethod() == null) {
				// Pool items without a finishing method on the rag take the one stored for the
				// ragged record.
				ui.setFinishingMethod(new FinishingMethod(pdRaggedItem.getFinishingMethodForRagged(trans, rag.getID())));
			}
			
			// Pool items have no customer or replacement price, so null and 0.0 are passed.
			setResidualValueOnUniqueItemCreatedFromRagged(trans, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, null, 0.0);
		}
		
		// set the reissue flag explicitly
		ui.setReissue(true);
		
		// The new unique item reuses the ragged item's ID, so the ragged row is removed only after
		// the create succeeds.
		ui.setID(rag.getID());
		pdUniqueItem.create(trans, ui);
		
		// A secondary ID is added only when it is non-null and non-empty, and only after the item
		// row exists.
		if (rag.getSecondaryID() != null && !rag.getSecondaryID().equals("")) {
			pdUniqueItem.addSecondaryID(trans, ui.getID(), rag.getSecondaryID(), rag.getPrimaryID());
		}		
		
		// remove current ragged item
		pdRaggedItem.remove(trans, rag.getID());
		reissue = true;
	}

	/**
	 * Links a reissued non-pool item to the wearer's inventory line. Throws when the wearer,
	 * customer or inventory line is inactive, or when no inventory line exists.
	 */
	public void setValuesForUniqueItemNonPoolFromRagged(Transaction trans, Date today, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem, RaggedItem rag, UniqueItem ui, UniqueItemFixedInfo uif) throws ServerArchipelException {
		Customer customer = null;
		
		WearerEmployment we = getWearerEmploymentForRagged(trans, today, rag);
		pdCustomer.loadInfo(trans, we.getWearer().getCustomer());
		customer = we.getWearer().getCustomer();
		
		// The customer must be active and have an inactive date strictly after today.
		if (customer.isActive() && ABSUtil.compareSQLDates(customer.getDateInactive(), today) > 0) {
		
			long wearerInventoryID = 0;
			WearerInventory wi;
			try {
				// The inventory line is found by employment, product and size. If no row matches,
				// the error is msgNoWearerInventory.
				wearerInventoryID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "WEAREREMPLOYMENT_ID",
						  Long.valueOf(we.getID()), "PRODUCT_ID", Long.valueOf(rag.getProductLink().getID()), "SIZEDEFINITION_ID", 
					      Long.valueOf(rag.getSizeDefinitionLink().getID()));
			} catch (ExhaustedResultSetException e) {
				ServerArchipelException ex = new ServerArchipelException(res.getString("msgNoWearerInventory"), res.getString("msgNoWearerInventory"));
				throw ex;
			}
			
			wi = new WearerInventory(wearerInventoryID);
			pdWearerInventory.loadInfo(trans, wi);
			// The non-pool finishing method comes from the wearer inventory, replacing the one
			// copied from the rag.
			ui.setFinishingMethod(wi.getFinishingMethod());
			
			// check if wearer inventory is still active
			if (ABSUtil.compareSQLDates(wi.getDateInActive(), today) <= 0) {
				ServerArchipelException ex = new ServerArchipelException(res.getString("msgWearerInventoryInactive"), res.getString("msgWearerInventoryInactive"));
				throw ex;
			}
			
			ProductListPerCustomer plpc = null;
			if (customer != null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, ui, -1, false, true);
			}
		
			double replacementPrice = 0;
			long ragStatusID = AppServer.getInstance().getStatusID("UI", "40", session.getLocale());
			// The previous status is compared with the one set in createUniqueItemFromRagged.
			boolean reissueRag = ui.getPrevStatus() != null && ui.getPrevStatus().getID() == ragStatusID; 
		
			// The price is calculated only when a product list entry exists. A failure is handled
			// and leaves the price at 0.
			if(reissueRag && plpc != null){
				try {
					replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, ui.getUniqueItemFixedInfo());
				} catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
			}
			
			((UniqueItemNonPool)ui).setGarmentSequenceNumber(scanService.getNextSequenceWI(trans, wearerInventoryID));
			((UniqueItemNonPool)ui).setWearerEmployment(we);
			((UniqueItemNonPool)ui).setFreeExtraGarment(false);
			((UniqueItemNonPool)ui).setWearerInventory(wi);
			
			setModifficationForRagged(trans, ui, wearerInventoryID);
		
			// update 'CircInventory' of 'WearerInventory'
			pdWearerInventory.updateColumn(trans, "WEARERINVENTORY", "CIRCINVENTORY", wearerInventoryID, Integer.valueOf(wi.getCircInventory() + 1), 2);
		
			// A GD transaction is written only for employments with a garment dispenser.
			if (we.getGarmentDispenser() != null) {
				createGDTransactionForRagged(trans, ui, uif, we, wi);
			}
			
			setResidualValueOnUniqueItemCreatedFromRagged(trans, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, customer, replacementPrice);
		}
		else {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgCustomerNoActive"), res.getString("msgCustomerNoActive"));
			throw ex;
		}
	}
	
	// create a GD transaction
	public void createGDTransactionForRagged(Transaction trans, UniqueItem ui, UniqueItemFixedInfo uif, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
		// Loaded before the GD transaction is built so it sees full dispenser, product and size
		// data. The quality grade is optional.
		pdGarmentDispenser.loadInfo(trans, we.getGarmentDispenser()); 
		pdProduct.loadInfo(trans, ui.getProduct());
		pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
		if (uif.getQualityGrade() != null) {
			pdQualityGrade.loadInfo(trans, uif.getQualityGrade());
		}
		
		long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
		
		GDTransaction gdTransaction = ((UniqueItemNonPool) ui).makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(we.getWearer().isDummyForPool());
		gdTransaction.setSecondaryID(ui.getSecondaryID());
		gdTransaction.setCustomerOwned(ui.isCustomerOwned());
		gdTransaction.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
		pdGDTransaction.create(trans, gdTransaction);
	}

	// update 'UniqueItem_Modification' and the 'Sequence' from 'WearerInventory_Modification' 	
	public void setModifficationForRagged(Transaction trans, UniqueItem ui, long wearerInventoryID) throws ServerArchipelException {
		ArrayList modifications;
		
		modifications = pdWearerInventory.loadAllModifications(trans, wearerInventoryID);
		
		// A null or empty list leaves the item's modifications untouched.
		if (modifications != null && modifications.size() > 0) { 
			Iterator it = modifications.iterator();			
			ArrayList allModif = new ArrayList();
		
			while (it.hasNext()) {
				WearerInventoryModification wim = (WearerInventoryModification) it.next(); 
				UniqueItemModification uim = new UniqueItemModification(wim.getID());
				uim.setSequenceNumber(wim.getSequenceNumber());
				// Each copy keeps the wearer inventory modification's ID and sequence number,
				// flagged 'I'.
				uim.setDbFlag('I');
			
				allModif.add(uim);
			}
			ui.setAllUniqueItemModifications(allModif);
		}	
	}

	public WearerEmployment getWearerEmploymentForRagged(Transaction trans, Date today, RaggedItem rag) throws ServerArchipelException {
		WearerEmployment we = new WearerEmployment(rag.getWearerEmploymentLink().getID());
		try {
			pdWearerEmployment.loadInfo(trans, we);
		} catch (NoDataFoundException e) {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgNoWearerEmployment"), res.getString("msgNoWearerEmployment"));
			throw ex;
		}
		
		pdWearer.loadInfo(trans, we.getWearer());
		
		//check if wearer is still active
		if (ABSUtil.compareSQLDates(we.getWearer().getDateInactive(), today) <= 0) {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgWearerNoActive"), res.getString("msgWearerNoActive"));
			throw ex;
		}
		return we;
	}

	/**
	 * Sets ownership and residual values by the COG rule. With the rule at 1 and resValueCharged
	 * at 1, only ownership changes. Other rule or charged values change nothing.
	 */
	public void setResidualValueOnUniqueItemCreatedFromRagged(Transaction trans, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem, RaggedItem rag, UniqueItem ui, Customer customer, double replacementPrice) throws ServerArchipelException {
		ResidualValueHistory rvh = null;
		if (hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(ui.getID()), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc);
			
			if (list != null && list.size() > 0) {
				// Only the first history entry is used.
				rvh = list.get(0);
			}
		}
		
		if (cogRuleReissuedRaggedItem == 1) {
			if (rag.getResValueCharged() == 0) {
				ui.setCustomerOwned(true);
				ui.setRelatedCustomer(customer);
				if (!hasResidualValueHistory) {
					// The cast drops any fractional part of the percentage.
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
				else {
					if (rvh != null) {
						ui.setResidualValue((long) rvh.getResidualValuePercentage());
						ui.setReplacementPrice(rvh.getReplacementPrice());
						// Amount is percentage times price over 100, e.g. 25 and 80.0 give 20.0.
						ui.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100.0);
					}
					else {
						ui.setResidualValue((long) rag.getResidualValuePercentage());
						ui.setReplacementPrice(replacementPrice);
						ui.setResidualValueAmount(rag.getResidualValue());
					}
				}
			}
			else if (rag.getResValueCharged() == 1) {
				if (rag.getRelatedCustomerLink() != null) {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(rag.getRelatedCustomer());
				}
				else {
					ui.setCustomerOwned(true);
					// For pool items the customer passed in is null.
					ui.setRelatedCustomer(customer);	// Assign WI customer						
				}
			}
		}
		else if (cogRuleReissuedRaggedItem == 0) {
			// Rule 0 copies ownership from the rag. It falls back to the wearer's customer when
			// the rag is customer-owned without a related customer.
			ui.setCustomerOwned(rag.isCustomerOwned());
			ui.setRelatedCustomer(rag.getRelatedCustomer());
			
			if (rag.isCustomerOwned() && rag.getRelatedCustomer() == null) {
				ui.setRelatedCustomer(customer);
			}
			
			if (!hasResidualValueHistory) {
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			}
			else {
				if (rvh != null) {
					ui.setResidualValue((long) rvh.getResidualValuePercentage());
					ui.setReplacementPrice(rvh.getReplacementPrice());
					ui.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100.0);
				}
				else {
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
			}
		}
	}
	
	public UniqueItem createUniqueItemFromRagged(Timestamp timestamp, Date today, RaggedItem rag) throws ServerArchipelException {
		UniqueItem ui;
		
		if (rag.getPoolItem() != 2)
			ui = new UniqueItemPool(-1L);
		else
			ui = new UniqueItemNonPool();

		ui.setBusinessUnit(rag.getBusinessUnit());
		ui.setPrimaryID(rag.getPrimaryID());
		ui.setIdCodeSequenceNumber(1);
		ui.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale())));
		ui.setPrevStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", session.getLocale())));
		ui.setStatusChangeDate(timestamp);
		ui.setStay(new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale())));
		ui.setPrevStay(new Stay(AppServer.getInstance().getStayID(1, 20, session.getLocale())));
		ui.setStayChangeDate(timestamp);
		ui.setPlannedDeliveryDate(null);
		ui.setLastInScanDate(timestamp);
		ui.setLastScanDate(timestamp);
		ui.setItemInfoUpdateDate(today);
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		// The caller sets the final pool flag after this.
		ui.setPoolItem(2);
		ui.setWashesTotal(rag.getWashesTotal());
		ui.setRepairsTotal(rag.getRepairsTotal());
		ui.setRewashTotal(rag.getRewashTotal());
		ui.setLastWearerEmploymentLink(rag.getLastWearerEmploymentLink());
		return ui;
	}

	public UniqueItemFixedInfo createUniqueItemFixedInfoFromRagged(Transaction trans, Date today, RaggedItem rag) throws ServerArchipelException {
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setPurchaseDate(rag.getPurchaseDate());
		uif.setLastOnStockDate(rag.getLastOnStockDate());
		uif.setFirstIssueDate(rag.getFirstIssueDate());
		uif.setLastIssueDate(rag.getLastIssueDate());
		uif.setNumberOfIssues(rag.getNumberOfIssues());
		uif.setEndDateFullRent(today);
		uif.setQualityGrade(rag.getQualityGrade());
		// Circulation days before the last issue are total days minus the days from the last issue
		// to ragging. For example, 120 and 30 give 90, and 120 and 150 give -30, which is clamped
		// to 0.
		uif.setDaysInCircPrevIssue(rag.getDaysInCirculation() - ABSUtil.getDaysBetween(rag.getLastIssueDate(), new Date(rag.getRagTimestamp().getTime())));
		if (uif.getDaysInCircPrevIssue() < 0) {
			uif.setDaysInCircPrevIssue(0);
		}
		uif.setDaysInStockPrevious(rag.getDaysInStock());
		pdSupplier.loadInfo(trans,rag.getSupplier());
		uif.setSupplier(rag.getSupplier());
		uif.setPurchasePrice(rag.getPurchasePrice());
		uif.setCurrency(rag.getCurrency());
		uif.setReasonCode(rag.getReasonCode());
		uif.setPurchaseOrderLine(rag.getPurchaseOrderLine());
		uif.setSupplierDelNoteNumber(rag.getSupplierDelNoteNumber());
		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		return uif;
	}

	protected int getAllowRepairScan() throws ServerArchipelException {
		int allowRepairScan = 0;
		try {
			// Uses the plant process's plant when set, otherwise the session's plant. Returns 0
			// when the lookup fails.
			allowRepairScan = AppServer.getInstance().getIntSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ALLOWREPAIRSCAN");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),res.getString("Error_getting1")+" "+"ALLOWREPAIRSCAN" +" "+res.getString("systemsetting_"), false, true, session, null);
		}
		return allowRepairScan;
	}
	
	// provide a wrapper for the full version
	public void updateUIEmblems(Transaction trans, ArrayList uniqueItemEmblems, UniqueItem uniqueItem,
			Product product, IssueHistory issueHistory, Customer customer, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, ReasonCode reasonCode, int status, int qtyToIssue, int qtyIssued,
			long workOrderLineID) throws ServerArchipelException {

		// Passes false for the extra flag of the full version.
		updateUIEmblems(trans, uniqueItemEmblems, uniqueItem, product, issueHistory, customer, distributionPoint,
				wearerEmployment, reasonCode, status, qtyToIssue, qtyIssued, workOrderLineID, false);
		
	}
}
