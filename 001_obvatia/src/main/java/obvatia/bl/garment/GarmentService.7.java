package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	/**
	 * Puts the difference between generated and ordered quantities on replenishment first. Only
	 * when the order ships to a stockroom (ShipTo 1 and a ship-to stockroom set) are the ordering
	 * stockroom's replenishment lines then moved to that stockroom.
	 */
	private void processReplenishmentWO(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		new PurchaseOrderProcessing().putGeneratedDiffPurchaseOrderQuantityOnReplenishment(trans, purchaseOrderHeader.getID());
		if (purchaseOrderHeader.getShipTo() == 1 && purchaseOrderHeader.getShipToStockroom() != null) {
			List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(trans, purchaseOrderHeader.getID());
			new WorkOrderReplenismentProcessing().moveReplenishmentToPOShipToStockroom(trans, purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
		}
	}

	/**
	 * Any failure while asking the application server counts as the module being absent, so
	 * callers see false rather than an exception.
	 */
	private boolean hasModuleKARDEXSHUTTLE() {
		boolean hasKARDEXSHUTTLE = false;
		try {
			hasKARDEXSHUTTLE = AppServer.getInstance().hasModule("KARDEXSHUTTLE");
		} catch (Exception e) {
			hasKARDEXSHUTTLE = false;
		}
		return (hasKARDEXSHUTTLE);
	}

	/**
	 * Same rule as the shuttle check: any exception means the module is treated as not installed.
	 */
	private boolean hasModuleAdvancedPurchasing() {
		boolean hasModuleAdvancedPurchasing = false;
		try {
			hasModuleAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception e) {
			hasModuleAdvancedPurchasing = false;
		}
		return (hasModuleAdvancedPurchasing);
	}

	/**
	 * Status 0 conversions are removed outright. Status 1 conversions first undo their phase-in
	 * data, and other statuses are left untouched. Callers must treat
	 * DeleteProductConversionException code 2 as success with extra work done: the removal is
	 * already committed when it is thrown.
	 */
	public void deleteProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException {
		ProductConversion pc = new ProductConversion(productConversionId);
		pdProductConversion.loadInfo(trans, pc);
		if (pc.getStatus() == 0) {
			pdProductConversion.remove(trans, productConversionId);
			return;
		}
		if (pc.getStatus() == 1) {
			if (pc.getProductCategory() == 0) {
				// Code 3 blocks deletion while work orders for the phase-in product are still
				// open.
				boolean hasOutstandingWorkOrders = pdProductConvWrInventory.hasOutstandingWorkOrdersForPhaseInProduct(trans, pc);
				if (hasOutstandingWorkOrders) {
					throw (new DeleteProductConversionException(3));
				}
				// Code 1 blocks deletion once phase-in wearer inventories have changes in
				// circulation.
				boolean hasWiInCirc = pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(trans, productConversionId);
				if (hasWiInCirc) {
					throw (new DeleteProductConversionException(1));
				}

				boolean allPowiProcessed = false;
				ArrayList<Long> wearerInventoryds = pdProductConvWrInventory.getAllPhaseInWearerInventoriesForProductConversion(trans, productConversionId);
				// A null list means nothing was looked up, so no commit and no code 2 follows. An
				// empty list still counts as processed.
				if (wearerInventoryds != null) {
					for (Long id : wearerInventoryds) {
						pdWearerInventory.remove(trans, id.longValue());
					}
					allPowiProcessed = true;
				}

				pdProductConversion.remove(trans, productConversionId);

				// The commit must come before the throw, or an outer rollback would undo the
				// removals that code 2 reports.
				if (allPowiProcessed) {
					trans.commit();
					throw (new DeleteProductConversionException(2));
				}
			} else {
				// Non-garment products have standard delivery lines ended instead of deleted: each
				// is marked inactive as of today.
				checksForPhaseInProductsThatAreNotGarments(trans, productConversionId);
				boolean allSDLProcessed = false;
				Date currentDate = new Date(System.currentTimeMillis());
				ArrayList<Long> standardDeliveryLineIds = pdProductConversionCPL.getAllPhaseInPLDPsForProductConversion(trans, productConversionId);
				if (standardDeliveryLineIds != null) {
					for (Long id : standardDeliveryLineIds) {
						pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "DATEINACTIVE", id.longValue(), currentDate);
					}
					allSDLProcessed = true;
				}

				pdProductConversion.remove(trans, productConversionId);

				// Same commit-then-signal rule as the garment branch.
				if (allSDLProcessed) {
					trans.commit();
					throw (new DeleteProductConversionException(2));
				}
			}
		}
	}

	/**
	 * Creates the phase-in wearer inventory for one converted item and links the old inventory to
	 * it through a phase-out record. The new inventory is added to newWearerInventories even when
	 * its create hits a unique constraint.
	 */
	public void createWIConversion(Transaction trans, WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE, ArrayList newWearerInventories) throws ServerArchipelException {
		try {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), newCustomerID, wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
			ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(trans, plpc.getID(), pc_to.getID());
			// The copy keeps the source's remaining attributes. Quantities and counters start at
			// zero so the new product begins with no stock or charges.
			WearerInventory wiConv = (WearerInventory) wi.makeCopy();
			wiConv.setProduct(pc_to.getDestinationProduct());
			wiConv.setWearerEmployment(newWE);
			wiConv.setSizeDefinition(destSize);
			wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
			wiConv.setMaxInventory(0);
			wiConv.setMaxFreeOfCharge(0);
			wiConv.setCircInventory(0);
			wiConv.setFreeOfChargerQty(0);
			wiConv.setChangesPerWeek(0);
			wiConv.setReturnedQty(0);
			wiConv.setDateActive(new Date(System.currentTimeMillis()));
			// An explicit emblem template overrides the conversion's default destination template.
			wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());
			long idWICOnv = -1;
			try {
				wiConv.setID(pdWearerInventory.create(trans, wiConv));
			} catch (Exception e) {
				if (e instanceof UniqueConstrainedException) {
					idWICOnv = pdWearerInventory.getWearerInventoryID(trans, newWE.getID(), pc_to.getDestinationProduct().getID(), destSize.getID());
				}
			}
			newWearerInventories.add(wiConv);
			ProductConversionSize newPcs = null;
			if (pc_to != null) {
				ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(trans, pc_to.getID(), wi.getSizeDefinition().getID());
				// The conversion size is kept only when its destination size equals the source
				// size. Otherwise the phase-out record gets null.
				if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID())
					newPcs = pcs;
			}
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
			phaseOutWearerInventory.setProductConversionSize(newPcs);
			try {
				pdPhaseOutWearerInventory.create(trans, phaseOutWearerInventory);
			} catch (Exception e) {
				if (e instanceof UniqueConstrainedException) {
					pdPhaseOutWearerInventory.load(trans, phaseOutWearerInventory);
					phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
					phaseOutWearerInventory.setProductConversionSize(newPcs);
					pdPhaseOutWearerInventory.store(trans, phaseOutWearerInventory);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private IPDWearerInventory pdWearerInventory;

	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDProductConversionSize pdProductConversionSize;
	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductConversion pdProductConversion;
	private IPDProductConvWrInventory pdProductConvWrInventory;
	private IPDProductConversionCPL pdProductConversionCPL;
	private IPDFlag pdFlag;

	/**
	 * The progress bar first has two units (export, status update) and is then re-sized to one
	 * unit per order. A failed store for one order is reported and logged, and the loop carries on
	 * with the next order.
	 */
	public void sendPurchaseOrdersByFile(Transaction trans, CallbackObject pl, ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend, String exportPath) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.setNoOfSubunitsBar(2);

			if (exportPath != null) {
				new ExportToRedKapVFast(getSession(), trans, proxyPL).exportOrders(purchaseorders, exportPath);
			}
			proxyPL.incrementSubUnitsBar();

			long statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
			Status status = new Status(statusID);

			proxyPL.setNoOfSubunitsBar(purchaseorders.size());

			for (PurchaseOrderHeader po : purchaseorders) {
				// on resend, only orders still in status 10 that have not been exported yet
				if (isResend) {
					if (!po.getStatus().getCode().equals("10") || ((po.getExportDate() != null && ABSUtil.compareSQLDates(po.getExportDate(), ABSUtil.getABSMaxDate()) != 0))) {
						continue;
					}
				}

				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
				po.setStatus(status);
				po.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				po.setExportUser_id(getSession().getSysUserProfile().getID());
				try {
					pdPurchaseOrderHeader.storeInfo(trans, po);
				} catch (Exception e) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
				}
			}
			proxyPL.incrementSubUnitsBar();
		} catch (ProcessCancelledException pce) {
			if (trans != null)
				trans.rollback();
			proxyPL.incrementSubUnitsBar();
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			proxyPL.incrementSubUnitsBar();
		}
	}

	/**
	 * Returns the exporter's result. approveInternalPurchaseOrder confirms the order only when
	 * this is true.
	 */
	public boolean exportKardexShuttle(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
		return new ExportKardexShuttle(getSession(), trans).exportPurchaseOrder(po);
	}

	/**
	 * Approval sets the number, status, approver and creation business unit. For products that
	 * record passive stock, it also adds each line's ordered quantities to the stock reservation
	 * for its grade.
	 */
	public void approvePurchaseOrder(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		try {
			QualityGrade qualityGradeNew = new QualityGrade();
			// Kept before the reload because load refills the header, and this value is written
			// back before storing.
			PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
			// fresh copy of purchase order, used to check concurrent changes
			pdPurchaseOrderHeader.load(trans, purchaseOrderHeader);
			// An approval date other than the maximum date, together with an approver id, means
			// someone else approved it meanwhile.
			if (ABSUtil.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSUtil.getABSMaxDate().getTime())) != 0 && purchaseOrderHeader.getApprovalUser_id() > 0) {
				POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
				throw (new RecordChangedException(poUpdateInfo));
			}

			// Supplier type 0 orders are booked under the new-garment quality grade, whatever
			// grade the line carries.
			if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
				qualityGradeNew = getQualityGradeForNewGarment(trans);

			int useAutomProcIntPO = 0;
			try {
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
			pdBusinessUnit.load(trans, poBu);
			String buCode = poBu.getCode();
			try {
				// Numbers come from a sequence per business unit: code "B1" uses
				// SEQ_PURCHASEORDER_B1.
				purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal(trans, "SEQ_PURCHASEORDER_" + buCode));
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

			long statusID = -1;
			// Automatic internal orders (type 1, setting 1) skip straight to status 20 and are
			// stamped as exported now.
			if (useAutomProcIntPO == 1 && purchaseOrderHeader.getPurchaseorderType() == 1) {
				statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
				purchaseOrderHeader.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
			} else
				statusID = AppServer.getInstance().getStatusID("PO", "10", getSession().getLocale());

			purchaseOrderHeader.setStatus(new Status(statusID));
			purchaseOrderHeader.setApprovalDate(new java.sql.Date(System.currentTimeMillis()));
			purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
			purchaseOrderHeader.setPlantCompany(plantCompany);
			// A missing creation business unit, or one with id 0 or less, defaults to the order's
			// business unit.
			if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0))
				purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
			pdPurchaseOrderHeader.store(trans, purchaseOrderHeader);

			if (purchaseOrderHeader.getAllPurchaseOrderLines() != null) {
				Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator();
				while (it.hasNext()) {
					PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) it.next();

					if (purchaseOrderLine.getProduct().isRecordPassiveStock()) {
						long customerID = -1;
						boolean customerOwned = false;
						// A customer on the header makes the stock definition customer-owned.
						// Otherwise the customer id is -1.
						if (purchaseOrderHeader.getCustomer() != null) {
							customerID = purchaseOrderHeader.getCustomer().getID();
							customerOwned = true;
						}
						long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, purchaseOrderHeader.getStockRoom().getID(), purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());
						long stockReservationPerGradeID = 0;
						try {
							long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
							if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
								qualityGradeID = qualityGradeNew.getID();
							stockReservationPerGradeID = HelperService.getIDByCode(trans, "STOCKRESERVATIONPERGRADE", "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID", Long.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID", Long.valueOf(qualityGradeID));
						} catch (ExhaustedResultSetException e) {
							stockReservationPerGradeID = 0;
						}

						StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
						stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
						if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
							stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
						else
							stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));

						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.loadInfo(trans, stockReservationPerGrade);
						else {
							// A new reservation row starts its reserved and non-unique counts at
							// zero before the ordered quantities are added.
							stockReservationPerGrade.setQtyUniqueReserved(0);
							stockReservationPerGrade.setQtyNonUniqueReserved(0);
							stockReservationPerGrade.setQtyUniqueWithModifReserved(0);
							stockReservationPerGrade.setQtyNonUnique(0);
						}

						// Unique and non-unique items keep separate ordered and direct-issue
						// totals. For example, 5 already ordered plus a line of 3 stores 8.
						if (purchaseOrderLine.isUniqueitem()) {
							stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						} else {
							stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						}
						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.store(trans, stockReservationPerGrade);
						else
							pdStockReservationPerGrade.create(trans, stockReservationPerGrade);
					}
					// Work orders are updated for every line, whether or not it records passive
					// stock.
					pdWorkOrder.updateForPurchaseOrderApproval(trans, purchaseOrderLine.getID());
				}
				if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
					processReplenishmentWO(trans, purchaseOrderHeader);
				}
			}

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Approves, marks as sent and confirms an internal order in one transaction.
	 */
	public void approveInternalPurchaseOrder(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		try {

			// Saved first because approval reloads the header and sending changes it. It is
			// restored before confirming.
			Date confirmationDate = purchaseOrderHeader.getConfirmDate();

			approvePurchaseOrder(trans, purchaseOrderHeader);
			ArrayList poList = new ArrayList();
			poList.add(purchaseOrderHeader);
			// No callback or export path, so only the status and export stamp are updated.
			sendPurchaseOrdersByFile(trans, null, poList, false, null);
			purchaseOrderHeader.setConfirmDate(confirmationDate);

			boolean okShuttle = true;
			try {
				if (hasModuleKARDEXSHUTTLE())
					okShuttle = exportKardexShuttle(trans, purchaseOrderHeader);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			if (okShuttle) {
				confirmPurchaseOrder(trans, purchaseOrderHeader);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public Flag getFlagForAutomaticFlagID(Transaction trans, long autoFlagID) throws ServerArchipelException {
		return pdFlag.getFlagForAutomaticFlagID(trans, autoFlagID);
	}

	public double getSalesOrderLinesWeight(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesWeight(trans, woID);
	}

	public double getSalesOrderTransportCosts(Transaction trans, long woID, long plantID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderTransportCosts(trans, woID, plantID);
	}

	public double getSalesOrderDeliveryTermUnitPrice(Transaction trans, long woID, double weight, Date date) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(trans, woID, weight, date);
	}

	public double getSalesOrderLinesTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesTotalAmount(trans, woID);
	}

	public double getSalesOrderLinesTotalDiscount(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesTotalDiscount(trans, woID);
	}

	
}
