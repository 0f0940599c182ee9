package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import java.util.Date;

public class ScanProceduresHelper  extends GenericScanProcedures
{
    // Copies the details of a unique item into a checkpoint scan info object.
    protected void fromUniqueItemToCheckPointScanInfo(Transaction trans,UniqueItem ui, UniqueItemScanInfo uisi) {
        uisi.setId(ui.getID());


        if (ui.getCustomer() != null && ui.getCustomer().getCodeLabelLayout() != null)
            uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID());
        else
            uisi.setLabelLayoutID(-1);

        // Every ID defaults to -1 before the branches, so an item without a customer, department,
        // related customer or finishing method still carries -1.
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);

        if (ui.getRelatedCustomer() != null)
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());

        // Non-pool items take customer and department straight from the item. Every other item is
        // cast to UniqueItemPool, so any UniqueItem that is not a UniqueItemNonPool must be a
        // UniqueItemPool or the cast throws ClassCastException.
        if (ui instanceof UniqueItemNonPool) {
            if( ui.getCustomer() != null ) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
                uisi.setVariableServices(ui.getCustomer().getVariableServices());
            }

            if( ui.getDepartment() != null ) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }

            uisi.setPoolItem(false);
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getWearer() != null ) {
                uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
                uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
            }

            if(((UniqueItemNonPool)ui).getReplacementWorkOrderLine()!=null){
                uisi.setReplacementWorkOrderID(((UniqueItemNonPool)ui).getReplacementWorkOrderLine().getID());
            }
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint() != null )
                uisi.setWearerConsID(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getID());
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint()!= null)
                uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint().getID());

        }
        else {
            Department dep = null;
            Customer cust = null;
            // A pool item has no customer of its own. The customer is reached through its current
            // distribution point, or else its last one. If neither exists, the customer fields
            // keep their -1 or empty defaults.
            if( ((UniqueItemPool)ui).getDistributionPoint() != null ) {
                // This branch expects the distribution point to always have a department, because
                // getDepartment() is dereferenced without a check.
                uisi.setDepartmentID(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getID());
                uisi.setDepartmentNumber(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getDescription());
                uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());

                // Any failure while loading department or customer is swallowed. cust then stays
                // null or partly loaded, and the customer fields below are set only if cust is
                // non-null.
                try {
                    pdDepartment.loadInfo(trans,((UniqueItemPool)ui).getDistributionPoint().getDepartment());
                    cust = ((UniqueItemPool)ui).getDistributionPoint().getDepartment().getCustomer();
                    pdCustomer.loadInfo(trans,cust);
                } catch(Exception e) {}

            }
            else if( ((UniqueItemPool)ui).getLastDistributionPoint() != null )	{
                // Only the ID of the last distribution point is taken. Its number, description and
                // department come from the loads below, so they must run before the fields are
                // read.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool)ui).getLastDistributionPoint().getID());
                if (dip != null) {

                    try {
                        pdDistributionPoint.loadInfo(trans,dip);
                        pdDistributionPoint.loadDepartmentInfo(trans,dip);
                        dep = dip.getDepartment();
                        pdDepartment.load(trans,dep);
                        cust = dep.getCustomer();
                        pdCustomer.loadInfo(trans,cust);
                    } catch(Exception e) {}

                    uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                    uisi.setWearerConsDescription(dip.getDescription());

                    uisi.setDepartmentID(dep.getID());
                    uisi.setDepartmentNumber(dep.getNumber());
                    uisi.setDepartmentDescription(dep.getDescription());
                }
            }
            uisi.setPoolItem(true);
            // Customer fields of a pool item are copied only when a customer was resolved above.
            if( cust != null ) {
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
                uisi.setVariableServices(cust.getVariableServices());
            }

        }

        if(ui.getBusinessUnit() != null && ui.getBusinessUnit().getPlant() != null) {
            uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
        }

        DescriptionObject dObj = null;

        if( ui.getProduct() != null ) {
            uisi.setProductID(ui.getProduct().getID());
            uisi.setProductCode(ui.getProduct().getCode());
            // Descriptions use the session language. If there is no translation, the field gets ""
            // instead of null.
            dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
            uisi.setProductDescription((dObj == null)?"":dObj.getDescription());

            uisi.setImageID(ui.getProduct().getImage() == null ? -1 : ui.getProduct().getImage().getID());
        }
        if( ui.getSizeDefinition() != null ) {
            uisi.setSizeID(ui.getSizeDefinition().getID());
        }

        if( ui.getFinishingMethod() != null ) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        }

        if( ui.getStatus() != null ) {
            dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
            uisi.setStatusDescription((dObj == null)?"":dObj.getDescription());
        }
        if( ui.getStay() != null ) {
            uisi.setStayNr(ui.getStay().getStayNr());
            dObj = ui.getStay().getDescription(session.getCurrentLanguage());
            uisi.setStayDescription((dObj == null)?"":dObj.getDescription());
        }

        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());

        // This method always sets this flag to false.
        uisi.setEqualOutRoute(false);

        if ( ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutStopID((ui.getUniqueItemRoute().getPlannedOutStop() == null)? -1: ui.getUniqueItemRoute().getPlannedOutStop().getID());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
            if ( str == null)
                str = "";
            uisi.setPlannedOutRouteDescription(str);

            // The day name stays "" unless a planned out date exists and
            // ABSUtil.getNoDaysInBetween(now, date) is at most 6. The ABS day number is mapped to
            // the Java day of week before it indexes dayDesc.
            uisi.setPlannedOutDayOfWeek("");
            if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                if (ABSUtil.getNoDaysInBetween(new Date(),ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                    int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
// transform the ABS day of week to the Java day of week
                    dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                    uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                }
            }

        }

        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairs(ui.getRepairsTotal());

        if (ui instanceof UniqueItemNonPool) {
            if(ui.getFinishingMethod()!=null){
                uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            }
            if (ui.getCustomer() != null)
                uisi.setGarmentInsurance(ui.getCustomer().getGarmentInsurance());
        }
        else {
            // for pool items, garment insurance is taken from the last customer
            if (ui.getLastCustomer()!=null) {
                try {
                    // If the lookup fails, the error is only logged and garment insurance is left
                    // unset.
                    Customer cust = pdCustomer.getCustomerMinimalInfo(trans,ui.getLastCustomer().getID());
                    uisi.setGarmentInsurance(cust.getGarmentInsurance());
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, " ");
                }
            }
        }

        if(ui.getUniqueItemFixedInfo()!=null){
            uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
        }

        uisi.setCustomerOwned(ui.isCustomerOwned());

        if(ui.getUniqueItemFixedInfo()!=null){
            // Age is days in circulation before the previous issue, plus days since the last
            // issue, divided by 7 with integer division and made non-negative. For example, 10 +
            // 25 = 35 days gives 5 weeks, and 10 + 30 = 40 days also gives 5.
            uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() +
                ABSUtil.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(),new java.sql.Date(System.currentTimeMillis())))/7));
        }
        if (ui.getBusinessUnit() != null)
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
        // These lookups read uisi.getBusinessUnitID(), so they must stay after the business unit
        // ID is set above. If either lookup throws, both flags become false.
        try {
            uisi.setHasRepairAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(trans, 3, uisi.getBusinessUnitID()));
            uisi.setHasRewashAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(trans, 19, uisi.getBusinessUnitID()));
        } catch (Exception ex) {
            uisi.setHasRepairAutoFlagForCheckpointScan(false);
            uisi.setHasRewashAutoFlagForCheckpointScan(false);
        }
        uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
    }

}
