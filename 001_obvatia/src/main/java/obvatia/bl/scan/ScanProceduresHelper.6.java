package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures{
    
    /**
     * Copies a unique item into scan info for deposit stock scans. IDs start at -1 so a missing
     * customer, department, related customer or finishing method reads as -1 rather than an old
     * value.
     */
    protected void fromUniqueItemToDepositStockScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);
        
        if (ui.getRelatedCustomer() != null) uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        
        // Non-pool items take customer and department from the item itself and the wearer from its
        // wearer employment. Pool items take them from the current distribution point or, failing
        // that, from the last one.
        if (ui instanceof UniqueItemNonPool){
            if (ui.getCustomer() != null){
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null){
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            // The wearer employment and its wearer are read without a null check, so a non-pool
            // item must have both loaded.
            uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
            if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
            uisi.setDepositStockLocation(((UniqueItemNonPool) ui).getDepositStockLocation());
        }else if (ui instanceof UniqueItemPool){
            Customer cust = null;
            if (((UniqueItemPool) ui).getDistributionPoint() != null){
                uisi.setDepartmentID(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getID());
                uisi.setDepartmentNumber(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getDescription());
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
                // Loading the department and customer is best effort: an exception is ignored, and
                // cust stays null, leaving the customer ID at -1 and the name and number unset.
                try{
                    pdDepartment.loadInfo(trans, ((UniqueItemPool) ui).getDistributionPoint().getDepartment());
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment().getCustomer();
                    pdCustomer.loadInfo(trans, cust);
                }catch(Exception e){}
            }else if (((UniqueItemPool) ui).getLastDistributionPoint() != null){
                // A fresh DistributionPoint is built from the last distribution point's ID and
                // loaded here, so the shown number, description and department come from this load
                // rather than from the item's own reference.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPoint().getID());
                if (dip != null){
                    Department dep = null;
                    // Any failure while loading the distribution point, department or customer is
                    // swallowed; the department fields below are still read from dep, and the
                    // customer stays unset if that load did not complete.
                    try{
                        pdDistributionPoint.loadInfo(trans, dip);
                        pdDistributionPoint.loadDepartmentInfo(trans, dip);
                        dep = dip.getDepartment();
                        pdDepartment.load(trans, dep);
                        cust = dep.getCustomer();
                        pdCustomer.loadInfo(trans, cust);
                    }catch(Exception e){ }
                    uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                    uisi.setWearerConsDescription(dip.getDescription());
                    uisi.setDepartmentID(dep.getID());
                    uisi.setDepartmentNumber(dep.getNumber());
                    uisi.setDepartmentDescription(dep.getDescription());
                }
            }
            uisi.setPoolItem(true);
            if (cust != null){
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
            }
            // The deposit stock location for a pool item comes from the current business unit, not
            // from the item; if that lookup throws, the location is set to null.
            try{
                uisi.setDepositStockLocation(pdBusinessUnit.getDepositStockLocationForBU(trans, session.getCurrentBusinessUnit().getID()));
            }catch (Exception ex){
                uisi.setDepositStockLocation(null);
            }
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        
        if (ui.getFinishingMethod() != null) uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());
        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairs(ui.getRepairsTotal());
        uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
    }
    
    /**
     *@param trans transaction object.
     *@param IDCode primary or secondary ID Code.
     *@param customerID customer to which the Unique Item should be sold.
     *@param billToCustomerID bill to customer to which the Unique Item should be sold.
     *@param masterAccountID master customer to which the Unique Item should be sold.
     *@return UniqueItemNonPool object for the item to be sold.
     */
    public UniqueItemNonPool getUniqueItemToSale(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID) throws ServerArchipelException, ScanException{
        
        UniqueItem ui = getUniqueItemByIDCode(trans,session.getCurrentBusinessUnit().getID(),IDCode,true);
        /*
        - check UniqueItem stock status = stock (10)
        - if customer owned => not allowed
        - if lease weeks not set => not allowed
        - if related customer is set, it must be the customer, bill to customer or master account
        */
        pdStatus.loadInfo(trans,ui.getStatus());
        // Status "10" is the only status accepted for a sale; any other status is rejected before
        // the item is wrapped as non-pool.
        if (!ui.getStatus().equals(getStatus("10"))){
            throw new ScanException(res.getString("msgSaleNotOnStock"));
        }
        UniqueItemNonPool uniqueItem=new UniqueItemNonPool(ui);
        if (uniqueItem.isCustomerOwned()){
            throw new ScanException(res.getString("msgSaleCustomerOwned"));
        }
        if (uniqueItem.getLeaseWeeks()==null){
            throw new ScanException(res.getString("msgSaleLease"));
        }
        // A related customer, when set, must match one of the three given IDs: customer, bill-to
        // customer or master account. An item with no related customer passes this check.
        if (uniqueItem.getRelatedCustomer() != null && uniqueItem.getRelatedCustomer().getID()!= customerID && uniqueItem.getRelatedCustomer().getID()!= billToCustomerID && uniqueItem.getRelatedCustomer().getID()!= masterAccountID){
            throw new ScanException(res.getString("msgSaleRelated"));
        }
        
        //get fixed info which is needed for sorting
        
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
        pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
        if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null){
            pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        }
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
            pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
        }
        
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
        // also append all modifications of the item
        uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, uniqueItem.getID()));
        // The item is registered through addUI only after every check and load has succeeded, and
        // the same object is returned to the caller.
        addUI(uniqueItem);
        return uniqueItem;
    }
    
    /**
     * Accepts an item for a return credit only when its status is "50" and its product and size
     * match the given IDs. When the item records an issuing work order, it must be the given work
     * order; with none recorded, the work order is not checked.
     */
    public UniqueItem getUniqueItemForReturnCreditItems(Transaction trans, String IDCode,long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException{
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode, true);
        //get fixed info which is needed for the sales note check
        UniqueItemFixedInfo uif=new UniqueItemFixedInfo(uniqueItem.getID());
        // Fixed info is loaded first because the sales note check below reads the issuing work
        // order from it.
        pdUniqueItemFixedInfo.load(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        pdStatus.loadInfo(trans,uniqueItem.getStatus());
        if(!uniqueItem.getStatus().equals(getStatus("50"))){
            throw new ScanException(res.getString("msgItem_is_not_sold"));
        }
        if (uniqueItem.getProduct().getID()!=productID){
            throw new ScanException(res.getString("msgDifferentProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID()!=sizeID){
            throw new ScanException(res.getString("msgDifferentSize"));
        }
        if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID()!=workorderID){
            throw new ScanException(res.getString("msgDifferentSalesNote"));
        }
        
        return uniqueItem;
    }
    
    /**
     *@param trans transaction object.
     *@param businessUnitID ID of current business unit.
     *@param IDCode ID of the uniqueItem.
     *@return UniqueItem to be moved.
     */
    protected UniqueItem getUniqueItemForMoveGarment(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif=new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        // The move is refused unless the item is non-pool and customer owned. A pool flag of 1 is
        // rejected even when the object is a UniqueItemNonPool.
        if(uniqueItem.getPoolItem()==1 || !(uniqueItem instanceof UniqueItemNonPool)){
            throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemShoulBeNonPool"));
            
        }
        if(!uniqueItem.isCustomerOwned()){
            throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemNotCustomerOwned"));
        }
        // The related data is loaded only after both checks pass, so a rejected scan triggers no
        // extra loads.
        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
        pdProduct.loadInfo(trans,uniqueItem.getProduct());
        pdStatus.loadInfo(trans,uniqueItem.getStatus());
        pdStay.loadInfo(trans, uniqueItem.getStay());
        return uniqueItem;
    }
    
    
    /**
     * Copies a unique item into scan info for picking. Fixed info must already be set, since it is
     * read without a null check; a missing quality grade leaves sorting info 1 null.
     */
    protected void fromUniqueItemToPickingScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
        if(ui.getUniqueItemFixedInfo().getQualityGrade() != null){
            dObj = ui.getUniqueItemFixedInfo().getQualityGrade().getDescription(session.getCurrentLanguage());
            uisi.setSortingInfo1(dObj == null ? "" : dObj.getDescription());
        }else{
            uisi.setSortingInfo1(null);
        }
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());
    }
   
    
    
    
    /**
     * Copies a unique item into scan info for chip assignment. A pool item with no current
     * distribution point falls back to the last customer, department and distribution point; with
     * no last distribution point the wearer number is -1.
     */
    protected void fromUnqiueItemToAssignChipScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);
        
        if (ui.getRelatedCustomer() != null) uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        
        if (ui instanceof UniqueItemNonPool){
            if (ui.getCustomer() != null){
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null){
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
        }else{
            // Every item that is not UniqueItemNonPool is cast to UniqueItemPool here, so any
            // other subtype of UniqueItem would fail this cast.
            if (((UniqueItemPool) ui).getDistributionPoint() != null){
                if (ui.getCustomer() != null){
                    uisi.setCustomerID(ui.getCustomer().getID());
                    uisi.setCustomerNumber(ui.getCustomer().getNumber());
                    uisi.setCustomerName(ui.getCustomer().getName());
                }
                if (ui.getDepartment() != null){
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                }
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
            }
            else{
                if (ui.getLastCustomer() != null){
                    uisi.setCustomerID(ui.getLastCustomer().getID());
                    uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
                    uisi.setCustomerName(ui.getLastCustomer().getName());
                }
                if (ui.getLastDepartment() != null){
                    uisi.setDepartmentID(ui.getLastDepartment().getID());
                    uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
                }
                if (((UniqueItemPool) ui).getLastDistributionPoint() != null){
                    uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPoint().getDistributionPointNumber());
                    uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPoint().getDescription());
                }else{
                uisi.setWearerConsNumber(-1);
                }
                
            }
            uisi.setPoolItem(true);
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
        
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        // Fixed info may be absent on this path. When the item has an issuing work order, that
        // work order fills the replacement work order ID, and its number, as text, goes into
        // sorting info 1; otherwise the ID is -1 and the sorting info is null.
        if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null){
            uisi.setReplacementWorkOrderID(ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID());
            uisi.setSortingInfo1(""+ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber());
        }
        else{
            uisi.setReplacementWorkOrderID(-1);
            uisi.setSortingInfo1(null);
        }
        
    }
    
    /**
     * Fills scan info for assemble or pack scans, for pool and non-pool items alike. Treatment
     * fields are set only when the extra-info row carries a treatment type ID at index 4; codes,
     * colour and description at 1 to 3 are copied only then, so a row with a null ID leaves all
     * treatment fields untouched.
     */
    protected void fromUniqueItemToAssembleORPackScanInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisi, int scanType) throws ServerArchipelException{//pool or not pool
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        
        uisi.setStatusID(ui.getStatus().getID());
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        // additional info: stock expiration date, treatment type code, color, description and ID
        ArrayList additionalInfo =  pdUniqueItem.getUniqueItemInfoORSForScan(trans, IDCode, scanType);
        // The lookup may return null or an empty list; in both cases the stock expiration date and
        // treatment fields keep whatever the caller already had in uisi.
        if (additionalInfo != null && !additionalInfo.isEmpty()){
            uisi.setStockExpirationDate((java.sql.Date)additionalInfo.get(0));
            if (additionalInfo.get(4) != null){
                uisi.setTreatmentTypeCode((String)additionalInfo.get(1));
                uisi.setTreatmentTypeColor((String)additionalInfo.get(2));
                uisi.setTreatmentTypeDescription((String)additionalInfo.get(3));
                uisi.setTreatmentTypeID((Long)additionalInfo.get(4));
            }
        }
        uisi.setPoolItemValue(ui.getPoolItem());
        uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
        uisi.setStayID(ui.getStay().getID());
        if (ui.getPrevStay() != null) uisi.setPrevStayID(ui.getPrevStay().getID());
        
        if (ui.getSizeDefinition() != null){
            uisi.setSizeID(ui.getSizeDefinition().getID());
        }
        if (ui.getFinishingMethod() != null){
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        }
        uisi.setExpirationDate(ui.getExpirationDate());
    }
    
}
