package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures {

  protected void fromUniqueItemToQuickAssembleORPackScanInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisiFirst, UniqueItemScanInfo uisiLast, int scanType, boolean sameIDCode) throws ServerArchipelException {
    // When the scanned ID code is the same as the first one, the details of the first scan are
    // copied instead of being read from the item again. The first scan info must then be filled
    // already.
    if (!sameIDCode){
		  uisiLast.setId(ui.getID());
		  uisiLast.setPrimaryID(IDCode);
		  uisiLast.setProductID(ui.getProduct().getID());
		  uisiLast.setProductCode(ui.getProduct().getCode());
		  DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		  // A missing description in the session language becomes an empty string instead of null.
		  uisiLast.setProductDescription( (dObj == null) ? "" : dObj.getDescription());
                  dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		  uisiLast.setStatusDescription( (dObj == null) ? "" : dObj.getDescription());
		  uisiLast.setPoolItemValue(ui.getPoolItem());
		  uisiLast.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
    } else {
                  uisiLast.setId(uisiFirst.getId());
		  uisiLast.setPrimaryID(IDCode);
		  uisiLast.setProductID(uisiFirst.getProductID());
		  uisiLast.setProductCode(uisiFirst.getProductCode());
		  uisiLast.setProductDescription(uisiFirst.getProductDescription());
		  uisiLast.setStatusDescription(uisiFirst.getStatusDescription());
		  uisiLast.setPoolItemValue(uisiFirst.getPoolItemValue());
		  uisiLast.setProductVolumeUnits(uisiFirst.getProductVolumeUnits());

          }

		  // Any extra information is read by position: expiration date, then treatment type code,
		  // color, description and ID. A non-empty list must therefore hold at least five entries
		  // in that order. A null or empty list leaves these fields unset.
		  ArrayList additionalInfo = pdUniqueItem.getUniqueItemInfoORSForQuickAssembleScan(trans, IDCode, uisiFirst);
		  if (additionalInfo != null && !additionalInfo.isEmpty()){
			uisiLast.setStockExpirationDate( (java.sql.Date) additionalInfo.get(0));
			uisiLast.setTreatmentTypeCode( (String) additionalInfo.get(1));
			uisiLast.setTreatmentTypeColor( (String) additionalInfo.get(2));
			uisiLast.setTreatmentTypeDescription( (String) additionalInfo.get(3));
			uisiLast.setTreatmentTypeID( (Long) additionalInfo.get(4));
		  }
  }

  protected UniqueItem getUniqueItemForIssueBagContents(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		// The returned item is a placeholder with ID -1. It is never loaded from the database.
		// When a wearer is found, its search name goes into the batch number and its ID into the
		// residual value. The bag-contents info step reads them back from those fields.
		UniqueItem uniqueItem = new UniqueItemNonPool(-1L);
                Wearer w = pdWearer.validateItemForIssueBagContentsScan(trans, res, IDCode);
                if (w != null) {
                  uniqueItem.setBatchNumber(w.getSearchName());
                  uniqueItem.setResidualValue(w.getID());
                }
		return uniqueItem;
  }

  protected void fromUniqueItemToItemForIssueBagContentsInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisi,
                                                int scanType) throws ServerArchipelException {
	  uisi.setId(ui.getID());
          uisi.setPrimaryID(IDCode);
          // Here the batch number holds the wearer's search name set while fetching the item for
          // issue bag contents.
          uisi.setBankCrSticker(ui.getBatchNumber());
          uisi.setResidualValue(ui.getResidualValue());
  }

  public UniqueItem getUniqueItemForStockInventory(Transaction trans, long businessUnitID, String IDCode, long stockRoomLocationID) throws ServerArchipelException, ScanException{
    UniqueItem uniqueItem =  getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
    long srlInspectID = -1;
    pdStatus.loadInfo(trans, uniqueItem.getStatus());
    pdStay.loadInfo(trans, uniqueItem.getStay());
    // The item is rejected only when the status check and the stay check both fail. Either one
    // passing is enough.
    if (!uniqueItem.getStatus().getCode().equals("10") && !uniqueItem.getStay().getCode().equals(10)){
      throw new ScanException(res.getString("msgUniqueItemNotStock") + ". \n" + res.getString("msgStatus_") + ": " + uniqueItem.getStatus().getFactoryDescription() + ", " + res.getString("msgStay") + ": " + uniqueItem.getStay().getFactoryDescription());
    }
    UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
    pdUniqueItemFixedInfo.loadInfo(trans, uif);
    uniqueItem.setUniqueItemFixedInfo(uif);

    pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
    // Every stock room must have an INSPECT/INSPECT location. If the lookup returns zero or less
    // the scan is rejected, even when the item is already in the scanned location.
    srlInspectID =  pdStockRoomLocation.getStockRoomLocationID(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), "INSPECT", "INSPECT");
    if (srlInspectID <= 0){
      throw new ScanException(res.getString("msgLocationInspect"));
    }
    if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
      boolean sameLocation = (stockRoomLocationID == uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
      // An item found in a different location is accepted only when that location was
      // inventory-checked less than 90 days ago. A missing check date, or one 90 or more days
      // back, rejects the scan and names the row and location code. For example, on a scan day of
      // the 100th day, a check on day 10 or earlier rejects, and day 11 passes.
      if (!sameLocation){
              java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
              if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() == null ||
                 (ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(),ABSUtil.getDatePlusDays(today,-90)) <= 0)){
                 ScanException scanEx = new ScanException(res.getString("msgItemsBelongsToSrl") + ": " + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "/" + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                 throw scanEx;
              } 
             //Case inventory date
             uniqueItem.setStockTransferUniqueItem(new StockTransferUniqueItem());
             uniqueItem.getStockTransferUniqueItem().setPrimaryId(res.getString("msgInventoryDate") + " " + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck());
      }
    }

    pdQualityGrade.loadInfo(trans,uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
    pdProduct.loadInfo(trans,uniqueItem.getProduct());
    pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
    return uniqueItem;
  }

  public void determineDeliveryDateInscan(Transaction trans, UniqueItem uniqueItem, Date scanDate, ProductListPerCustomer plpc) throws ServerArchipelException, ScanException {
       java.sql.Date currentDate = new java.sql.Date(scanDate.getTime());
       pdBusinessUnit.loadInfoForPrintQueue(trans,uniqueItem.getBusinessUnit());
       long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
       long customerId = -1;
       // Customer is taken in order: the item's own customer, then for pool items the last
       // customer, then the department customer of the current or last distribution point. Each
       // later source is used only while customerId is still below zero.
       if (uniqueItem.getCustomer() != null){
         customerId = uniqueItem.getCustomer().getID();
       } else if ( uniqueItem instanceof UniqueItemPool){
         customerId = ((UniqueItemPool)uniqueItem).getLastCustomer() != null ? ((UniqueItemPool)uniqueItem).getLastCustomer().getID() : -1;
       }
       long delpointId = -1;
       long depId = -1;
       // Non-pool items take their delivery point from the wearer employment. Pool items use the
       // current distribution point if set, otherwise the last one, and also fill in the
       // department.
       if ( uniqueItem instanceof UniqueItemNonPool ){
         delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
       } else if ( uniqueItem instanceof UniqueItemPool){
         if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
           DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
           if (dip != null){
             pdDistributionPoint.loadInfo(trans, dip);
             delpointId = dip.getDeliveryPoint().getID();
             depId = dip.getDepartment().getID();
             pdDepartment.loadInfo(trans, dip.getDepartment());
             if (customerId < 0){
               customerId = dip.getDepartment().getCustomer().getID();
             }
           }
	 } else if (((UniqueItemPool)uniqueItem).getLastDistributionPoint()!= null){
           DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());
           if (dip != null){
             pdDistributionPoint.loadInfo(trans, dip);
             delpointId = dip.getDeliveryPoint().getID();
             pdDistributionPoint.loadDepartmentInfo(trans,dip );
             depId = dip.getDepartment().getID();
             pdDepartment.loadInfo(trans, dip.getDepartment());
             if (customerId < 0){
               customerId = dip.getDepartment().getCustomer().getID();
             }
           }
         }
       }
       // Without a customer from the item, its last customer or a distribution point's department,
       // no delivery date can be set, so the item is left unchanged.
       if (customerId < 0){
         return;
       }

       // The item's own department takes precedence over the one found through the distribution
       // point.
       long departmentId = uniqueItem.getDepartment() != null ? uniqueItem.getDepartment().getID() : depId;
       // An item that is the contents of an OR pack is routed by the pack: the plant switches to
       // the processing business unit found for the product and customer, and the product list is
       // looked up with the pack's product, size and finishing method rather than the item's own.
       UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true, false);
       if (uniqueORPack != null){
         pdUniqueORPack.load(trans, uniqueORPack);
         BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), customerId);
         pdBusinessUnit.loadInfoForPrintQueue(trans,bu);
         plantID = bu.getPlant().getID();
       }
       // A product list passed in by the caller is used as is. Only a null one is looked up. Pool
       // item value 3 uses the item's customer directly, so that customer must not be null on that
       // path.
       if (plpc == null){
	 if (uniqueORPack != null){
           plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, customerId, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID(), -1, false, true);
         } else if (uniqueItem.getPoolItem() == 3) {
           plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
         } else {
          plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, currentDate, uniqueItem);
	 }
       }
       if (plpc == null){
	throw new ScanException(res.getString("msgNoPLPC"));
       }
       int typeOfMerch = 0;
       if (plpc.getProduct() != null){
         typeOfMerch =  plpc.getProduct().getTypeOfMerchandise();
       }
       // A type of merchandise of zero on the list's product is treated as unknown and read again
       // by product ID, using the item's product when the list has none.
       if (typeOfMerch == 0){
         typeOfMerch = pdProduct.getTypeOfMerchandise(trans, plpc.getProduct() != null ? plpc.getProduct().getID() : uniqueItem.getProduct().getID());
       }

       long plpcId = plpc.getID();
       long distributionpointId = uniqueItem.getDistributionPointID();
       String addToLog = "N";
	UniqueItemRoute uniqueitemroute = new UniqueItemRoute();
	if ( uniqueItem instanceof UniqueItemNonPool ){
         uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            currentDate,
                                            plpcId,
                                            distributionpointId,
                                            addToLog);
       } else if ( uniqueItem instanceof UniqueItemPool && (plpc.getDelayedEvenExchange() > 0) ){
   	    // Pool items get a route only when their product list entry has a delayed even exchange
   	    // above zero. Otherwise the route stays a fresh empty UniqueItemRoute, and the copies
   	    // below set the item's route fields from that empty object.
   	    uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            currentDate,
                                            plpcId,
                                            distributionpointId,
                                            addToLog,
                                            true);
            // A planned out date earlier than the scan date gets a second lookup, this time
            // starting from that planned out date instead of the scan date.
            if (ABSUtil.compareSQLDates(uniqueitemroute.getPlannedOutDate(), currentDate) < 0){
                   uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            uniqueitemroute.getPlannedOutDate(),
                                            plpcId,
                                            distributionpointId,
                                            addToLog,
                                            true);
            }
       }
       // Without a stored route the item gets a new route under its own ID. With one, it is
       // reloaded first so the fields not copied below keep their stored values. A
       // NoDataFoundException leaves the route as it was.
       if (uniqueItem.getUniqueItemRoute() == null){
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
       }else {
            try {
              pdUniqueItemRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute(), false);
            }catch(NoDataFoundException e){}
       }
	uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
	uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
	uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
	uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
	uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
	uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
	uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
        if ( uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() > 0){
           pdRoute.load(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
	uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
 }

 /**
  * Overloads default substitute mode to false, then the last flag to false.
  */
 protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls) throws ServerArchipelException, ScanException {
     return getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode, routeControls, false);
 }

 protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException {
     return getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode, routeControls, isSubstituteMode, false);
 }

}
