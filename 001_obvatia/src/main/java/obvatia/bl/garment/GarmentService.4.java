package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductSize pdProductSize;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDPlantProductSettings pdPlantProductSettings;
	private IPDPlantProductSizeSettings pdPlantProductSizeSettings;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDPackContents pdPackContents;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDMatOrderingInfo pdMatOrderingInfo;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

	/**
	 * Check if another PurchaseOrderLine with the same criteria exists, returns its ID or -1
	 */
	@SuppressWarnings({ "unchecked" })
	public long existsPOL(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(pol.getPurchaseOrderHeader().getID()), 9);
		sc.addCondition("product", 1, Long.valueOf(pol.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(pol.getSizeDefinition().getID()), 9);
		sc.addCondition("requestedgrade_id", 1, Long.valueOf(pol.getQualityGrade().getID()), 9);
		sc.addCondition("uniqueitem", 1, ((pol.isUniqueitem()) ? "Y" : "N"), 9);
		// Condition type 2 on the id excludes the line itself, so a line being edited does not
		// match itself.
		sc.addCondition("purchaseorderline_id", 2, Long.valueOf(pol.getID()), 9);

		boolean hasAdvancedPurchasing = false;

		// Any failure while checking the module is treated as the module being absent, so only the
		// base conditions are used.
		try {
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasAdvancedPurchasing = false;
		}

		if (hasAdvancedPurchasing) {

			sc.addCondition("prewashbysupplier", 2, Integer.valueOf(pol.getPrewashBySupplier()), 9);
			if (pol.getModification1() != null) {
				sc.addCondition("modification1", 2, Long.valueOf(pol.getModification1().getID()), 9);
			}
			if (pol.getModification2() != null) {
				sc.addCondition("modification2", 2, Long.valueOf(pol.getModification2().getID()), 9);
			}
			if (pol.getModification3() != null) {
				sc.addCondition("modification3", 2, Long.valueOf(pol.getModification3().getID()), 9);
			}
		}
		try {
			ArrayList<PurchaseOrderLine> polList = (ArrayList<PurchaseOrderLine>) pdPurchaseOrderLine.getCollection(trans, sc);
			// Only the first match is returned when several lines meet the conditions.
			if (polList != null && polList.size() > 0) {
				PurchaseOrderLine returnedPOL = polList.get(0);
				return returnedPOL.getID();
			}
		} catch (Exception e) {
			// After the handler returns, the method falls through and reports -1 as if nothing
			// matched.
			ExceptionHandlerServer.handle(e);
		}

		return -1;
	}

	/**
	 * Called when a ConfirmMountingOrder is performed Create one PackingNote and
	 * the necessary PackingNoteLines for a given workOrder
	 * 
	 * @param trans
	 * @param mountingDate
	 * @param wo
	 * @param invoiceBusinessUnitID
	 * @param stdDeliv
	 * @throws Exception
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Transaction trans, Date mountingDate, WorkOrder wo, long invoiceBusinessUnitID,
			StandardDelivery stdDeliv) throws Exception {

		boolean createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
		// init fields of PackingNote, these will be valid for all
		// PackingNoteLines
		PackingNote pn = new PackingNote();
		pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);

		// packing note status
		pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber(stdDeliv.getSequenceNumber());
		pn.setOccupancy(wo.getDepartment().getOccupancy());

		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));

		pn.setRoute(wo.getRoute());
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));
		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);
		pn.setStop(wo.getStop());

		if (logger.isInfoEnabled()) {
			logger.info("create apcking note with number " + pn.getNoteNumber());
		}
		// The note is created before its lines so that each line created below can refer to it.
		pdPackingNote.create(trans, pn);
		boolean pnUpdatedForStraightEvenReturn = false;
		if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
			boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			long prevProductID = -1;
			long prevSizeID = -1;
			long prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = new DeliverySchemeProcedures();
			ArrayList<StandardDeliveryLine> deliveryschemes = null;
			// Lines are collected on the note in the order they are created; skipped sales items
			// are never added.
			pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			Iterator<WorkOrderLine> it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext()) {
				wol = (WorkOrderLine) it.next();

				// HISTORY RECORDING
				isActivePLPC = true;

				// Get the plpc for the current product, size, finishing method
				// and order date
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, mountingDate, wo.getCustomer().getID(), wol.getProduct().getID(),
						wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				// Falls back to a plpc with no date limit when none is active on the mounting
				// date; isActivePLPC records which one was used and is passed on to the delivery
				// history.
				if (plpc == null) {
					if (logger.isInfoEnabled()) {
						logger.info("active plpc not found, loog for inactive plpc");
					}
					isActivePLPC = false;
					// a null date searches without date restriction
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null,
							wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				}
				// No plpc at all aborts the whole confirmation with an exception naming the work
				// order and product, size and finishing-method codes.
				if (plpc == null) {
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition().getCode(), wol.getFinishingMethod().getCode());
				}

				// do not bother bill sales items in a straightevenexchange unless
				// that item has a matordering info with logoMat = Y
				if (wol.isSalesItem()) {
					if (plpc.isStraightEvenExchange() && pdMatOrderingInfo.isLogoMat(trans, plpc.getID()) == true) {
						// keep processing this line
					} else {
						continue;
					}
				}

				if (logger.isInfoEnabled()) {
					logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()=" + wol.getQtyFirstDelivery()); 
				}

				// Product, size and finishing-method lookups are cached across iterations and
				// reloaded only when one of the three ids changes, so lines sharing those ids
				// reuse the same delivery schemes and settings. The plpc itself is fetched for
				// every line above, so this block only logs it and refreshes what depends on the
				// ids.
				if (prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()
						|| prevFinMethID != wol.getFinishingMethod().getID()) {
					if (logger.isInfoEnabled()) {
						logger.info("prod/size/finMeth changed look for plpc ");
					}
					if (logger.isInfoEnabled()) {
						logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod() + ", ChargeWashesOnlyForCOG:"
								+ plpc.getChargeWashesOnlyForCOG() + ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason() + ", seasonType ID:"
								+ (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()) + "");
					}
					// load delivery schemes
					if (plpc.isStraightEvenExchange() || createPnlLinePerDelScheme) {
						// Schemes are loaded only for straight-even exchange or when per-scheme
						// lines are configured; otherwise deliveryschemes keeps whatever an
						// earlier product loaded (null until then) and is still passed to the
						// delivery service.
						deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(trans, plpc.getID());
					}

					if (prevProductID != wol.getProduct().getID()) {
						if (logger.isInfoEnabled()) {
							logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
						}
						pps = pdPlantProductSettings.getUnique(trans, getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID());
					}
					// Size settings are fetched only when no custom bundle size is set. If a later
					// line of the same product and size has a custom size, ppss and
					// productSizeBundleSize keep their earlier values, but the custom size wins
					// when bundleQty is set below.
					if ((prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()) && plpc.getCustomBundleSize() <= 0) {
						if (logger.isInfoEnabled()) {
							logger.info("look for PlantProductSizeSettings for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
						}
						ppss = pdPlantProductSizeSettings.getUnique(trans, getSession().getCurrentBusinessUnit().getPlant().getID(),
								wol.getProduct().getID(), wol.getSizeDefinition().getID());
						// productSizeBundleSize is only reassigned here, so when ppss has a
						// packing amount the previous pair's bundle size stays in the variable; it
						// is harmless because the ppss branch is checked first when setting
						// bundleQty.
						if (ppss == null || ppss.getPackingAmount() == null) {
							if (logger.isInfoEnabled()) {
								logger.info("look for ProductSize for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
							}
							productSizeBundleSize = pdProductSize.getBundleSize(trans, wol.getProduct().getID(), wol.getSizeDefinition().getID());
						}
					}
					prevProductID = wol.getProduct().getID();
					prevSizeID = wol.getSizeDefinition().getID();
					prevFinMethID = wol.getFinishingMethod().getID();
				}
				pnl = new PackingNoteLine();
				pnl.setDbFlag('I');
				pnl.setPackingNote(pn);
				pnl.setMountingOrderLine(wol);
				pnl.setProduct(wol.getProduct());
				if (pps != null && pps.getPackingSequence() != null) {
					pnl.setPackingSequence(pps.getPackingSequence());
				} else {
					pnl.setPackingSequence(wol.getProduct().getPackingSequence());
				}
				pnl.setStandardAmount(0);
				pnl.setVariationAmount(0);
				pnl.setFinishingMethod(wol.getFinishingMethod());
				pnl.setDeliveredAmount(wol.getQtyMounted());
				pnl.setNoChargeFirstIssue(0);
				pnl.setNoChargeFirstIssueCog(0);
				pnl.setNoChargeActiveSeason(0);

				// COG quantity equals the mounted quantity only for customer-owned orders whose
				// plpc charges washes only for COG (1 or 3) with billing method 1, 3 or 5, or
				// method 4 for merchandise types 1 and 2; otherwise it is 0.
				if (wo.isCustomerOwned()
						&& (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
						&& ((plpc.getBillingMethod() == 1 || plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 5
										|| (plpc.getBillingMethod() == 4 && (wol.getProduct().getTypeOfMerchandise() == 1
												|| wol.getProduct().getTypeOfMerchandise() == 2))))) {
					pnl.setDeliveredCogQty(wol.getQtyMounted());
				} else {
					pnl.setDeliveredCogQty(0);
				}
				pnl.setPrice(null);
				pnl.setPriceCOG(null);

				pnl.setDiscount((byte) 0);
				pnl.setSizeDefinition(wol.getSizeDefinition());
				pnl.setLocation(null);
				pnl.setRemarkForPackingInstructions(null);
				pnl.setToBeDeliveredAmount(0);
				pnl.setCustomDesc(plpc.getCustomDescription());
				pnl.setCustomCode(plpc.getCustomCode());
				pnl.setAutoReplacementQty(0);
				pnl.setReplacementQty(0);
				pnl.setUpdateRentQty(0);
				pnl.setAdjustmentReason(null);
				pnl.setOrigin(10);
				// Bundle size precedence: customer custom size if positive, then plant size
				// packing amount, then product-size bundle size if positive, then the product's
				// own packing amount.
				if (plpc.getCustomBundleSize() > 0) {
					pnl.setBundleQty(plpc.getCustomBundleSize());
				} else {
					if (ppss != null && ppss.getPackingAmount() != null) {
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					} else {
						if (productSizeBundleSize > 0) {
							pnl.setBundleQty(productSizeBundleSize);
						} else {
							pnl.setBundleQty(wol.getProduct().getPackingAmount());
						}
					}
				}
				pnl.setScannedBundles(0);

				if (logger.isInfoEnabled()) {
					logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/"
							+ wol.getFinishingMethod().getID()); 
				}
				// add the delivery schemes to the packing note line
				deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
				deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme, deliveryschemes, plpc, pnl, pn);

				// mark the packing note as straight even once a line has delivery schemes
				if (pnl.getAllDeliverySchemes() != null && pnl.getAllDeliverySchemes().size() > 0
						&& !pnUpdatedForStraightEvenReturn) {
					pn.setStraightEvenReturn(true);
					pdPackingNote.storeInfo(trans, pn);
					pnUpdatedForStraightEvenReturn = true;
				}
				// The line must be stored before the straight-even return and history below, which
				// reference pnl and so need its id.
				pnl.setID(pdPackingNoteLine.create(trans, pnl));
				pn.getAllPackingNoteLines().add(pnl);

				if (plpc.isStraightEvenExchange()) {
					// Reads the first delivery scheme without a size check, so a
					// straight-even-exchange line relies on the calls above having added at least
					// one scheme to pnl; with none, get(0) throws and the confirmation fails.
					int qty = ((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0)).getDeliveredQty();
					if (qty > 0) {
						StraightEvenReturn straightevenreturn = new StraightEvenReturn();
						straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
						straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
						straightevenreturn.setProduct(pnl.getProduct());
						straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
						straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
						straightevenreturn.setDeliveryScheme(((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes()
								.get(0)).getDeliveryScheme());
						straightevenreturn.setPickUpDate(mountingDate);
						straightevenreturn.setQtyExpected(qty);
						straightevenreturn.setEndContract(false);
						// With soil count method 2 the returned quantity is set to the delivered
						// amount right away; otherwise it starts at 0.
						straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
						straightevenreturn.setPackingNoteLine(pnl);

						straightevenreturn.setStop(pn.getStop());
						straightevenreturn.setStatus(new Status(AppServer.getInstance()
								.getStatusID("SR", "10", getSession().getLocale())));

						// calc inyearlystop
						Iterator<StandardDeliveryLine> itDel = deliveryschemes.iterator();
						boolean hasYearlyStop = false;
						while (itDel.hasNext()) {
							StandardDeliveryLine sdl = itDel.next();
							sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
							if (sdl.getYearWeekStop(mountingDate) != null) {
								hasYearlyStop = true;
								break;
							}
						}
						// Only settings 2 and 3 of PICKUPSTREVENATTEMPSTOP flag the return as
						// falling in a yearly stop.
						straightevenreturn.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3) && (hasYearlyStop));

						pdStraightEvenReturn.create(trans, straightevenreturn);
					}
				}

				// create history
				createOrUpdateDeliveryHistory(trans, mountingDate, wo.getCustomer(), wo.getDepartment(), wo.getDistributionPoint(),
						pnl, plpc, isActivePLPC, -1);

				// onsiteinventory recording
				// update onsite inventory adjustments if this is required for
				// the current plant
				if (recordOnSiteInventory && pnl.getDeliveredAmount() != 0) {
					if (logger.isInfoEnabled()) {
						logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate()
								+ "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pnl.getProduct().getID() + "/"
								+ pnl.getSizeDefinition().getID() + "/" + pnl.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
								+ pnl.getDeliveredAmount());
					}
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), wo.getCustomer().getID(), wo
							.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
							2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount(), false, null);
					ArrayList<PackContents> pnlc = pdPackContents.getAggregateContent(trans, pnl.getProduct().getID(), pn.getDeliveryDate());
					
					if (pnlc != null && pnlc.size() > 0) {
						Iterator<PackContents> itc = pnlc.iterator();
						while (itc.hasNext()) {
							PackContents pc = itc.next();
							if (logger.isInfoEnabled()) {
								logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate()
									+ "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/"
								+ pc.getSizeDefinition().getID() + "/" + pc.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
								+ pnl.getDeliveredAmount() * pc.getAmount());
							}

							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), wo.getCustomer().getID(), wo
									.getDistributionPoint().getID(), pc.getProduct().getID(), pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(),
									2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount()
											* pc.getAmount(), false, null);
						}
					}
				}
			}
		}
	}
}
