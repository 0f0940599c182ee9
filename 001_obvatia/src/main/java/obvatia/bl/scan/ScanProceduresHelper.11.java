package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper for creating generic help methods for the logic in the scan
 * procedures.
 */
public class ScanProceduresHelper extends GenericScanProcedures {

	/**
	 * fill the unique item object attributes for dismouting
	 * @param isCustomerRelated  indicating where or not the new 
	 *   customerRelated field has to be filled (set to true for
	 *   normal dismouting functionality, set to false for 
	 *   disconnecting uniqueitems from an wearer employment)
	 */
	protected void fillUniqueItemForDismounting(
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		boolean isCustomerRelated) throws ServerArchipelException {
		//fill the unique item attributes
		Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
		// Read before the pool marker is cleared further down, because the distribution point
		// handling at the end depends on the original value.
		boolean pool = uniqueitem.getPoolItem() == 1;
		// Previous status and stay are captured before they are overwritten so the history keeps
		// where the item came from.
		uniqueitem.setPrevStatus(uniqueitem.getStatus());
		uniqueitem.setStatus(getStatus("10"));
		uniqueitem.setStatusChangeDate(tsCurrentDateTime);
		uniqueitem.setPrevStay(uniqueitem.getStay());
		uniqueitem.setStayChangeDate(tsCurrentDateTime);
		uniqueitem.setStay(new Stay(AppServer.getInstance().getStayID(
				1,
				10,
				session.getLocale())));
		uniqueitem.setPlannedDeliveryDate(null);
		uniqueitem.setLastInScanDate(null);
		uniqueitem.setLastOutScanDate(null);
		uniqueitem.setLastScanDate(tsCurrentDateTime);
		uniqueitem.setPoolItem(0);
		boolean allowCommonCustomer = false;

		// Common customer relation is allowed only with the BDE or BUSINESSINTELLIGENCE module on
		// the current plant, or for database code AMM.
		allowCommonCustomer =
			AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"BDE")
				|| AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"BUSINESSINTELLIGENCE")|| AppServer.getInstance().getDatabaseCode().equals("AMM");
		// The related customer is recomputed from its relation kind: 0 clears it, 1 takes the work
		// order customer, 2 the debtor, 3 the master account, 4 the common customer when allowed,
		// 5 the other customer; any other value, or kind 4 without permission, keeps the current
		// value.
		if (isCustomerRelated && uniqueitem.getRelatedCustomer() != null) {
			switch (uniqueitem.getRelatedCustomer().getCustomerRelated()) {
				case 0 :
					uniqueitem.setRelatedCustomer(null);
					break;
				case 1 :
					uniqueitem.setRelatedCustomer(workOrder.getCustomer());
					break;
				case 2 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getDebtor());
					break;
				case 3 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getMasterAccount());
					break;
				case 4 :
					if (allowCommonCustomer) {
						uniqueitem.setRelatedCustomer(
							uniqueitem.getCustomer().getCommonCustomer());
					}
					break;
				case 5 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getOtherCustomer());
					break;
				default :
					break;
			}
		}
		uniqueitem.setDeliveryFromStock(false);
		// Pool items remember the distribution point they were dismounted from and are detached
		// from it.
		if (pool && workOrder.getDistributionPoint() != null && uniqueitem instanceof UniqueItemPool )
				{
			((UniqueItemPool) uniqueitem).setLastDistributionPointLink(
				new DistributionPointLink(
					workOrder.getDistributionPoint().getID()));
			((UniqueItemPool) uniqueitem).setDistributionPoint(null);
		}
		
		uniqueitem.setLastWearerEmploymentLink(null);
		// A lease of zero weeks is stored as no lease at all.
		if (uniqueitem.getLeaseWeeks() != null
			&& uniqueitem.getLeaseWeeks().intValue() == 0) {
			uniqueitem.setLeaseWeeks(null);
		}
		uniqueitem.setSubstituteProduct(null);
		uniqueitem.setSubstituteSizeDefinition(null);
		uniqueitem.setSubstituteWorkOrderLine(null);

		// update the business unit (if needed) using the stockroom of the originating unique item
		if (uniqueitem.getProduct().isRecordPassiveStock() &&
			AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID() &&
			(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) &&
			(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null)) {
				uniqueitem.setBusinessUnit(uniqueitem.getUniqueItemFixedInfo().
					getStockRoomLocation().getStockRoom().getManagedByBU());
		} else {
			uniqueitem.setBusinessUnit(session.getCurrentBusinessUnit());
		}

	}

	protected Scan fillScanForDismounting(
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		long transactionTypeID) throws ServerArchipelException {
		//fill scan object attributes
		Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setIssueDate(null);
		scan.setDaysLate(0);
		// The customer link is only set when the full chain from distribution point to customer
		// exists; otherwise the scan keeps whatever makeScan filled in.
		if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null )
		{
			scan.setCustomerLink(new CustomerLink(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
		}
		scan.setWearerEmploymentLink(null);
		if (workOrder.getDistributionPoint() != null) { scan.setDistributionPointLink(
			new DistributionPointLink(
				workOrder.getDistributionPoint().getID()));
						}
		scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		scan.setQualityGrade(
			uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
		scan.setRoute(null);
		return scan;
	}
	
	protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismounting(Transaction trans
		,
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		BusinessUnit oldBusinessUnit, int normLifeTime)
		throws ServerArchipelException {
		// Null is returned when the item has no customer, so callers must handle a missing history
		// row.
		OutOfCirculationHistory och = null;
		Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate =
			new java.sql.Date(System.currentTimeMillis());
		if (uniqueitem.getCustomer() != null) {
			och = new OutOfCirculationHistory();
			och.setProcessBusinessUnit(session.getCurrentBusinessUnit());
			och.setForBusinessUnit(oldBusinessUnit);

			och.setInvoicedBusinessUnit(
				pdProduct.getInvoiceBusinessUnit(
					trans,
					uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID()));
			och.setUniqueItem(uniqueitem);
			och.setOutOfCircDate(tsCurrentDateTime);
			och.setInCircDate(
				uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
			och.setReasonCode(
				uniqueitem.getUniqueItemFixedInfo().getReasonCode());
			och.setQuantity(1);
			Calendar calendar = Calendar.getInstance();
			och.setOutOfCircYear(
				ABSUtil.getYearNumberOfWeek(calendar.getTime()));
			
			och.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
			// convert the java day of week into the abs day of week
			och.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
			// Days in circulation are rounded to whole weeks, e.g. 10 days gives 10/7 = 1.43, so 1
			// week, and 11 days gives 1.57, so 2 weeks.
			och.setWeeksInUsePrevIssue(
				(int) ABSUtil.round(
					uniqueitem
						.getUniqueItemFixedInfo()
						.getDaysInCircPrevIssue()
						/ 7.0,
					0));
			och.setWeeksInUseThisIssue(
				(int) ABSUtil.round(
					ABSUtil.getDaysBetween(
						uniqueitem
							.getUniqueItemFixedInfo()
							.getLastIssueDate(),
						currentDate)
						/ 7.0,
					0));
			och.setNormLifeTime(normLifeTime);
			och.setEndDateFullRent(
				uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
			// percentages start at 0
			och.setTheoreticalPercentage(0);
			och.setEnteredPercentage(0);
			och.setToBeChargePercentage(0);
			och.setRagReason(null);
			if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null )
			{
				och.setCustomer(
								new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
			}
			// reasoncode is chargeresidualvalue 
			if (uniqueitem
				.getUniqueItemFixedInfo()
				.getReasonCode()
				.isChargeResidualValue()
				&& (uniqueitem.getCustomer() != null)
						&& uniqueitem.getCustomer().isChargeResidualValue()) {
				och.setStatus(0);
			} else {
				och.setStatus(1);
			}


			och.setWearerEmployment(null);
			och.setDistributionPoint(workOrder.getDistributionPoint());
			och.setInvoiceNumber(0L);
			och.setProduct(uniqueitem.getProduct());
			och.setSizeDefinition(uniqueitem.getSizeDefinition());
			och.setWorkstationCode(session.getWorkstationCode());
			och.setCustomerOwned(uniqueitem.isCustomerOwned());
			och.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
			och.setQualityGrade(
				uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
			och.setCurrency(null);
			if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			{
				och.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
				och.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
				och.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
			}
			och.setChargeType(1);
			och.setPrimaryID(uniqueitem.getPrimaryID());
			// The packing note ID depends on the customer's returned-to-stock setting: -999 when
			// items go back to stock, -1 otherwise; it stays unset without a customer.
			if (och.getCustomer() != null) {
				och.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, och.getCustomer().getID()));
				if (och.getCustomer().isReturnedToStockItems()) {
					och.setPackingNoteID(-999L);
				}else {
					och.setPackingNoteID(-1L);
				}
			}
		}
		return och;
	}
	 /**
     * fill the out of circulation history for a dismounting scan
     * of an non unique order line item.
     * 
     * @param trans             database connection
     * @param workOrder         input workorder
     * @param workOrderLine     input workorder line to be returned
     * @param normLifeTime      norm life time
     * @param reasonCode        reason code for dismounting
     * @param qualityGradeID    quality grade for dismounted garment
     * @param stockRoomLocation stockroomlocation for dismounted garment
     * @param quantity          quantity to be returned
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismountingNU(Transaction trans,
        WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, ReasonCode reasonCode, long qualityGradeID,
        StockRoomLocation stockRoomLocation, int quantity) throws ServerArchipelException
    {
        OutOfCirculationHistory och = null;
        Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
        {
            och = new OutOfCirculationHistory();
            och.setProcessBusinessUnit(session.getCurrentBusinessUnit());
            // The business unit the history is kept for is the customer's default unit here,
            // whereas the unique item variant takes the caller's old unit.
            och.setForBusinessUnit((workOrder.getCustomer() != null) ? workOrder.getCustomer().getDefaultBU() : null);

            // The work order customer must be present here; unlike the for-business-unit line
            // above, this call does not check for null.
            och.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, workOrder.getCustomer().getID(),
                workOrderLine.getProduct().getID()));
            och.setUniqueItem(null);
            och.setOutOfCircDate(tsCurrentDateTime);
            och.setInCircDate(null);
            och.setReasonCode(reasonCode);
            och.setQuantity(quantity);
            Calendar calendar = Calendar.getInstance();
            och.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
            och.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
            // convert the java day of week into the abs day of week
            och.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            // Non-unique lines have no issue history, so usage weeks, first issue date, end of
            // full rent and primary ID stay empty or zero.
            och.setWeeksInUsePrevIssue(0);
            och.setWeeksInUseThisIssue(0);
            och.setNormLifeTime(normLifeTime);
            och.setEndDateFullRent(null);
            // percentages start at 0
            och.setTheoreticalPercentage(0);
            och.setEnteredPercentage(0);
            och.setToBeChargePercentage(0);
            och.setRagReason(null);
            if (workOrder.getDistributionPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null)
            {
                och.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
            }
            // reasoncode is chargeresidualvalue
            if (reasonCode.isChargeResidualValue() && 
                workOrder.getCustomer() != null && 
                workOrder.getCustomer().isChargeResidualValue())
            {
                och.setStatus(0);
            } else
            {
                och.setStatus(1);
            }
            och.setWearerEmployment(null);
            och.setDistributionPoint(workOrder.getDistributionPoint());
            och.setInvoiceNumber(0L);
            och.setProduct(workOrderLine.getProduct());
            och.setSizeDefinition(workOrderLine.getSizeDefinition());
            och.setWorkstationCode(session.getWorkstationCode());
            och.setCustomerOwned(workOrder.isCustomerOwned());
            och.setCustomerRelated(workOrder.isBillToCustomerRelated());
            och.setQualityGrade(new QualityGrade(qualityGradeID));
            och.setCurrency(null);
            // set stockroom location information
            if (stockRoomLocation != null)
            {
                och.setStockRoom(stockRoomLocation.getStockRoom());
                och.setRowCode(stockRoomLocation.getRowCode());
                och.setLocationCode(stockRoomLocation.getLocationCode());
            }
            och.setChargeType(1);
            och.setPrimaryID(null);
            if (och.getCustomer() != null) {
                // Scan settings are loaded for the work order customer but stored on the delivery
                // point customer object, and that object's returned-to-stock setting picks the
                // packing note ID.
                och.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, workOrder.getCustomer().getID()));
                if (och.getCustomer().isReturnedToStockItems())
                {
                    och.setPackingNoteID(-999L);
                } else
                {
                    och.setPackingNoteID(-1L);
                }
            }
        }
        return och;
    }

	public UniqueItem getUniqueItemForInScan(
		Transaction trans,
		UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
		// Overload without business unit or ID code: -1 and an empty code are passed along with
		// the item and log.
		return getUniqueItemForInScan(trans, -1L, "", ui, log, false, null);
	}

	protected UniqueItem getUniqueItemForInScan(
		Transaction trans,
		long businessUnitID,
		String IDCode,
		UniqueItem ui,
		ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
		// The passed item and log are not forwarded; nulls go in their place.
		return getUniqueItemForInScan(trans, businessUnitID, IDCode, null, null, false, null);
	}

    private void checkoutAutomaticFlagReturnToStockDecreaseMaxInv(
        Transaction trans, UniqueItem uniqueItem, 
        WearerInventory uiWearerInventory, boolean considerProcessRun,
        ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        
        // Skipped when a plant process is running and the caller asked for that check, and when
        // the item has no wearer inventory; in both cases no flag is added and nothing is
        // committed.
        if (considerProcessRun == true && plantProcess != null) {
            return;
        }
        if (uiWearerInventory == null) {
            return;
        }

        Flag flagDecreaseMax = getAutomaticFlag(trans, 7);
        // Only non-pool items carry the free extra garment marker; every other item type is
        // treated as not free.
        Boolean uinpFreeExtraItem = (uniqueItem instanceof UniqueItemNonPool) ? Boolean.valueOf(((UniqueItemNonPool) uniqueItem).isFreeExtraGarment()) : Boolean.FALSE;
        // determine to be returned amounts
        if (uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 && uinpFreeExtraItem.booleanValue() == false
                || uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 && uinpFreeExtraItem.booleanValue() == true)
        {
            // if there is already a flag of replacement, don't add flag again
            boolean flagReplacementExists = pdUniqueItemFlag.existsAutomaticFlagForUnique(trans, 4, uniqueItem.getID());
            // Automatic flag 4 already on the item takes precedence, so the decrease-max flag and
            // the inventory update are both skipped to avoid a double return request.
            if (!flagReplacementExists) {
                // Automatic flag 7 must be configured; without it the scan fails instead of
                // silently dropping the return-to-stock request.
                if (flagDecreaseMax == null) {
                    throw new ScanException(res.getString("msgAutomaticFlagDecreaseMaxInv"));
                }
                UniqueItemFlag uiflag = new UniqueItemFlag(flagDecreaseMax.getID());
                uiflag.setFlagType((short) 1);
                uiflag.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                uiflag.setDbFlag('I');
                ArrayList flags = new ArrayList();
                flags.add(uiflag);
                // The flag store, the inventory decrement and the commit form one unit; a unique
                // constraint clash only logs a warning and rolls the whole unit back, so the
                // inventory is not decremented without its flag.
                try {
                    pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), flags);
                    pdWearerInventory.updateWearerInventoryForOutscan(trans,
                        uiWearerInventory.getID(), false, uinpFreeExtraItem);
                    trans.commit();
                } catch (UniqueConstrainedException e) {
                    writeWarningMessage(
                        uniqueItem.getPrimaryID(),
                        0,
                        log);
                    trans.rollback();
                }
            }

        }
    }

}
