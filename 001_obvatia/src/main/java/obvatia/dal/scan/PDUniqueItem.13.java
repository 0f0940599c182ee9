package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Loads non-pool unique items for one wearer. Row mapping reads columns by a running index, so the
 * SELECT list and the read order must stay in step.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> 
    implements IPDUniqueItem
{
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Method: getUniqueGarmentsPerWearer
     * <br>Parameters:
     * <ul><li><i>trans</i>
     *     <li><i>wearer_id</i>
     *     <li><i>emplSeqNr</i>
     *     <li><i>wi</i>
     * </ul>
     * <br>Returntype: ArrayList
     * <br>Description: See global description on interface level.
     * @throws ServerArchipelException 
     */
    @Override
	public ArrayList getUniqueGarmentsPerWearer ( Transaction trans, long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i;
        UniqueItemNonPool obj;
        ArrayList al = null;
        // The language id is fixed once per call and used by every description sub-select in the
        // query.
        long languageID = super.getSession().getCurrentLanguage().getID();
        DescriptionObject dob;
        ArrayList descr;
        boolean isBNL = false;
        try
        {
            //** TODO: need for a mechanism to identify the preferences of the specific site
            isBNL = (CustomerCode.BNL.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            //** END        	
        	String sqlStatement = 
    			"SELECT " +    			
    			"A.UNIQUEITEM_ID," +
    			"D.SECONDARYID," +
    			"E.WEARERFUNCTION_ID," + 
    			"A.PRIMARYID," +
                "A.IDCODESEQUENCENUMBER," +
                "A.STATUSCHANGEDATE," +
                "A.STAYCHANGEDATE," +
                "A.LASTINSCANDATE," +
                "A.LASTOUTSCANDATE," +
                "A.LASTSCANDATE," +
                "A.ITEMINFOUPDATEDATE," +
                "A.POOLITEM," +
                "A.WASHESTOTAL," +
                "A.REPAIRSTOTAL," +
                "A.REWASHTOTAL," +
                "A.CUSTOMEROWNED," +
                "A.BUSINESSUNIT_ID," +
                "A.STATUS_ID," +
                "A.PREVSTATUS_ID," +
                "A.PREVSTAY_ID," +
                "A.STAY_ID," +
                "A.PRODUCT_ID," +
                "A.SIZEDEFINITION_ID," +
                "A.FINISHINGMETHOD_ID," +
                "A.RELATEDCUSTOMER_ID," +
                "A.DISTRIBUTIONPOINT_ID," +
                "A.LASTDISTRIBUTIONPOINT_LINK_ID," +
                "A.PLANNEDDELIVERYDATE," +
                "A.DELIVERYFROMSTOCK," +
                "A.STARTRENTFROM," +
                "A.SYSTEMUSER_ID," +
                "A.TIMESTAMP, " +
                "PRODUCT.CODE, " +
                super.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                "SIZEDEFINITION.CODE, " +
                super.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", " +
                "FINISHINGMETHOD.CODE, " +
                super.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) + ", " +
                "STATUS.CODE, " +
                super.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", " +
                "STATUS2.CODE, " +
                super.getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", " +
                "STAY.STAYNR, " +
                super.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID)) + ", " +
                "STAY2.STAYNR, " +
                super.getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID)) + ", " +
                "B.LASTISSUEDATE," +
                "B.QUALITYGRADE_ID," +
                "QUALITYGRADE.CODE, " +
                super.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID)) + ", " +
                "BUSINESSUNIT.CODE,BUSINESSUNIT.DESCRIPTION, " +
                "C.WEAREREMPLOYMENT_ID, " +
                "C.GARMENTSEQUENCENUMBER, C.WASHESTHISISSUE, C.REPAIRSTHISISSUE, C.REWASHTHISISSUE, C.FREEEXTRAGARMENT, C.ENDDATEFREEEXTRA, " +
                "PRODUCT.IMAGE_ID," +
                "C.REPLACEMENTWORKORDERLINE_ID,WORKORDER.WORKORDERNUMBER " +
    			", E.SEQUENCENUMBER " +
                ", B.REASONCODE_ID, REASONCODE.CODE, " +
                super.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID)) + " " +
                ", W.CUSTOMER_ID, A.leaseweeks " +
                ", C.WEARERINVENTORY_ID, E.WEARER_ID, C.CHARGEDFORLOSS " +
                "from UNIQUEITEM A  " +
                "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID " +
                "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID " +
                "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
                "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " +
                "     , UNIQUEITEMFIXEDINFO B " +
                "        left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " +
                "        left outer join REASONCODE on B.REASONCODE_ID = REASONCODE.REASONCODE_ID " +
                "     , UNIQUEITEMNONPOOL C left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID) " +
                " on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID, PRODUCT, SIZEDEFINITION, " +
                "       WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W " +
                "where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND " +
                "A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND " +
                "C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and " +
                "E.WEARER_ID = W.WEARER_ID and " +
                "E.WEARER_ID = ? AND " +
                "A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') AND " +
                "A.STAY_ID = STAY.STAY_ID AND " +
                "A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " +
                "A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";
            // The employment sequence filter is optional. When it is present it is always the
            // second bind parameter, so this condition and the one at the binding below must stay
            // identical.
            if (emplSeqNr > 0)
                sqlStatement += "AND E.SEQUENCENUMBER =  ? ";
            // The inventory id is appended as a literal, not bound. This keeps the bind parameter
            // numbering at one or two whatever this filter does.
            if (wi != null)
                sqlStatement += "AND C.WEARERINVENTORY_ID = " + String.valueOf(wi.getID());
            stmt = con.prepareStatement(sqlStatement);
            
            // Parameter 1 is always the wearer id. It must match the first "?" in the WHERE
            // clause.
            stmt.setLong(1, wearer_id);
            if(emplSeqNr > 0)
                stmt.setShort(2, emplSeqNr);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Restart at the first column for each row. Each read below advances the index by
                // exactly one column of the SELECT list.
                i = 1;

                // The same id keys both the item and its fixed info, because UNIQUEITEMFIXEDINFO
                // is joined one to one on UNIQUEITEM_ID.
                long id = rs.getLong(i++);
                obj = new UniqueItemNonPool(id);
                obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));

                obj.setSecondaryID(rs.getString(i++));
                // Column 3 is skipped here and read later by absolute position, once the wearer
                // employment object exists to hold it.
                i++; // skip wearer function id, it is read further on by column index
                obj.setPrimaryID(rs.getString(i++));
                obj.setIdCodeSequenceNumber(rs.getInt(i++));
                // getTimestamp already returns null for SQL NULL. The wasNull check only makes the
                // null case explicit.
                Timestamp statusChangeDate = rs.getTimestamp(i++);
                if(rs.wasNull())
                {
                    obj.setStatusChangeDate(null);
                }
                else
                {
                    obj.setStatusChangeDate(statusChangeDate);
                }
                Timestamp stayChangeDate = rs.getTimestamp(i++);
                if(rs.wasNull())
                {
                    obj.setStayChangeDate(null);
                }
                else
                {
                    obj.setStayChangeDate(stayChangeDate);
                }
                Timestamp lastInScanDate = rs.getTimestamp(i++);
                if(rs.wasNull())
                {
                    obj.setLastInScanDate(null);
                }
                else
                {
                	obj.setLastInScanDate(lastInScanDate);
                }
                Timestamp lastOutScanDate = rs.getTimestamp(i++);
                if(rs.wasNull())
                {
                	obj.setLastOutScanDate(null);
                }
                else
                {
                    obj.setLastOutScanDate(lastOutScanDate);
                }
                
                Timestamp lastScanDate = rs.getTimestamp(i++);
                if(rs.wasNull())
                {
                	obj.setLastScanDate(null);
                }
                else
                {
                    obj.setLastScanDate(lastScanDate);
                }
                obj.setItemInfoUpdateDate(rs.getDate(i++));
                obj.setPoolItem(rs.getInt(i++));
                obj.setWashesTotal(rs.getInt(i++));
                obj.setRepairsTotal(rs.getInt(i++));
                obj.setRewashTotal(rs.getInt(i++));
                obj.setCustomerOwned("Y".equals(rs.getString(i++)));

                // getLong returns 0 for SQL NULL, so wasNull must be checked straight after it.
                // Otherwise a reference object would be built with id 0.
                long businessUnitID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setBusinessUnit(null);
                }
                else
                {
                    obj.setBusinessUnit(new BusinessUnit(businessUnitID));
                }

                long statusID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setStatus(null);
                }
                else
                {
                    obj.setStatus(new Status(statusID));
                }

                long prevStatusID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setPrevStatus(null);
                }
                else
                {
                    obj.setPrevStatus(new Status(prevStatusID));
                }

                long prevStayID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setPrevStay(null);
                }
                else
                {
                    obj.setPrevStay(new Stay(prevStayID));
                }

                long stayID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setStay(null);
                }
                else
                {
                    obj.setStay(new Stay(stayID));
                }

                long productID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setProduct(null);
                }
                else
                {
                    obj.setProduct(new Product(productID));
                }

                long sizeDefinitionID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setSizeDefinition(null);
                }
                else
                {
                    obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                }

                long finishingMethodID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setFinishingMethod(null);
                }
                else
                {
                    obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }

                long relatedCustomerID = rs.getLong(i++);
                if (rs.wasNull())
                {
                    obj.setRelatedCustomer(null);
                }
                else
                {
                    obj.setRelatedCustomer(new Customer(relatedCustomerID));
                }

                // skip distribution point columns
                i++;
                i++; 

                obj.setPlannedDeliveryDate(rs.getDate(i++));
                obj.setDeliveryFromStock((rs.getString(i++)).equals("Y") ? true : false);
                obj.setStartRentFrom(rs.getInt(i++));
                obj.setSystemUserID(rs.getLong(i++));
                obj.setTimestamp(rs.getTimestamp(i++));

                // Product, size definition, status, stay and business unit come from inner joins,
                // so their objects were set above and can be dereferenced without a null check.
                obj.getProduct().setCode(rs.getString(i++));
                // Each description sub-select yields one column in the session's current language.
                // It becomes the only entry in the description list.
                dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getProduct().setAllDescriptions(descr);

                obj.getSizeDefinition().setCode(rs.getString(i++));
                dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getSizeDefinition().setAllDescriptions(descr);
                // Finishing method is an outer join and may be absent. Its code and description
                // columns are then skipped, so the index stays aligned for the status columns that
                // follow.
                if (obj.getFinishingMethod() != null)
                {
                    obj.getFinishingMethod().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getFinishingMethod().setAllDescriptions(descr);
                }
                else
                {
                    i++;
                    i++;
                }

                obj.getStatus().setCode(rs.getString(i++));
                dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getStatus().setAllDescriptions(descr);
                // Previous status is outer joined. When it is absent, its code and description
                // columns are still skipped.
                if (obj.getPrevStatus() != null)
                {
                    obj.getPrevStatus().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getPrevStatus().setAllDescriptions(descr);
                }
                else
                {
                    i++;
                    i++;
                }

                obj.getStay().setStayNr(rs.getInt(i++));
                dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getStay().setAllDescriptions(descr);
                // Previous stay is outer joined. When it is absent, its stay number and
                // description columns are skipped.
                if (obj.getPrevStay() != null)
                {
                    obj.getPrevStay().setStayNr(rs.getInt(i++));
                    dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getPrevStay().setAllDescriptions(descr);
                }
                else
                {
                    i++;
                    i++;
                }

                obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));

                // A missing quality grade still occupies a code column and a description column,
                // which are skipped here.
                long qualityGradeID = rs.getLong(i++);
                if(rs.wasNull()){
                    obj.getUniqueItemFixedInfo().setQualityGrade(null);
                    i++;
                    i++;
                }else{
                    obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
                    obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
                }

                obj.getBusinessUnit().setCode(rs.getString(i++));
                obj.getBusinessUnit().setDescription(rs.getString(i++));

                // Only the employment id is known from this row. The wearer function, sequence
                // number and wearer are attached further down.
                obj.setWearerEmployment( new WearerEmployment( rs.getLong( i++ )));
                obj.setGarmentSequenceNumber(rs.getInt(i++));
                obj.setWashesThisIssue(rs.getInt(i++));
                obj.setRepairsThisIssue(rs.getInt(i++));
                obj.setRewashThisIssue(rs.getInt(i++));
                obj.setFreeExtraGarment((rs.getString(i++).equals("Y") ? true : false));
                obj.setEndDateFreeExtra(rs.getDate(i++));

                // Column 3 is the wearer function id. It is read by absolute index because the
                // running index skipped it earlier. Moving it in the SELECT list means changing
                // this literal too.
                long wearerFunctionID = rs.getLong(3);
                if(rs.wasNull())
                {
                    obj.getWearerEmployment().setWearerFunction(null);
                }
                else
                {
                    obj.getWearerEmployment().setWearerFunction(new WearerFunction(wearerFunctionID));
                }
                long imageID = rs.getLong(i++);
                if(rs.wasNull())
                {
                    obj.getProduct().setImage(null);
                }
                else
                {
                    obj.getProduct().setImage(new Image(imageID));
                }

                // The work order number column follows the replacement line id. It is skipped when
                // there is no replacement line.
                long workOrderLineID = rs.getLong(i++);
                if(rs.wasNull())
                {
                    obj.setReplacementWorkOrderLine(null);
                    i++;
                }
                else
                {
                    obj.setReplacementWorkOrderLine(new WorkOrderLine(workOrderLineID));
                    obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
                    obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                }

                //now load the unique garment's modifications
                obj.setAllUniqueItemModifications(loadAllModifications(trans, obj.getID()));

                //now load the unique garment's active flags
                obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), true ));

                //now load the unique garment's passive flags
                obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), false ));

                // The employment sequence number is read here, after the nested loads, because its
                // column follows the work order number in the SELECT list.
                obj.getWearerEmployment().setSequenceNumber(rs.getShort(i++));
                
                // When there is no reason code, its code and description columns are skipped.
                long reasonCodeId = rs.getLong(i++);
                if(rs.wasNull())
                {
                    obj.getUniqueItemFixedInfo().setReasonCode(null);
                    i++;
                    i++;
                }
                else
                {
                    obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeId));
                    obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', super.getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
                }
                
                // The wearer's customer id column is consumed only inside this call when the site
                // check holds. Otherwise it is skipped explicitly so the lease weeks column lines
                // up.
                if(isBNL){
                	// Looks up the product list entry valid today for this customer, product, size
                	// and finishing method. -1 is passed when the item has no finishing method.
                	ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), 
                			rs.getLong(i++), obj.getProduct().getID(), obj.getSizeDefinition().getID(), obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L);
                    if(plpc != null) 
                        obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
                }else{
                    i++; // skip customer id
                }
                // getInt returns 0 for SQL NULL. wasNull keeps "no lease weeks" distinct from zero
                // weeks.
                int leaseWeeks = rs.getInt(i++);
                if(rs.wasNull())
                    obj.setLeaseWeeks(null);
                else
                    obj.setLeaseWeeks(leaseWeeks);
                
                // The last three columns are the inventory id, the wearer id and the
                // charged-for-loss flag, in that order.
                obj.setWearerInventory( new WearerInventory( rs.getLong( i++) ));
                obj.getWearerEmployment().setWearer( new Wearer( rs.getLong( i++ )));
                obj.setChargedForLoss((rs.getString(i++)).equals("Y") ? true : false);
                
                // The list is created on the first row only. A wearer with no matching items
                // therefore gets null, not an empty list.
                if (al == null)
                    al = new ArrayList();
                al.add(obj);
            }
        }
        catch (SQLException e) // sql errors
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

}
