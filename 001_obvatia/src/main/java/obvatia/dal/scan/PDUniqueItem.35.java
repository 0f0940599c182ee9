package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Expects columns 1 to 9 as id, code and description for product, finishing method and size
     * definition in that order. Descriptions are tagged with the session's current language.
     */
    private ProductListPerCustomer getPLPCFromRS (ResultSet rs) throws SQLException {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setProduct( new Product( rs.getLong(1) ) );
        plpc.getProduct().setCode( rs.getString(2) );
        plpc.getProduct().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3) ) );
        plpc.setFinishingMethod( new FinishingMethod(rs.getLong(4)) );
        plpc.getFinishingMethod().setCode( rs.getString(5) );
        plpc.getFinishingMethod().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)) );
        plpc.setSizeDefinition( new SizeDefinition(rs.getLong(7)) );
        plpc.getSizeDefinition().setCode( rs.getString(8) );
        plpc.getSizeDefinition().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9)) );
        return plpc;
    }

    // search through list (scan) to find same PLPC, then remove and return it
    private ScanAndCount getScanAndCountWithSamePLPC(ArrayList scansAndCounts, ProductListPerCustomer plpcToFind) {
        // Null or empty list gives null.
        if (scansAndCounts!=null && scansAndCounts.size()>0) {
            Iterator it = scansAndCounts.iterator();
            while (it.hasNext()) {
                ScanAndCount scanAndCount = (ScanAndCount) it.next();
                // Matches on product, size and finishing method together;
                // getProductListPerCustomer must not be null.
                if (scanAndCount.getProductListPerCustomer().getProduct().equals(plpcToFind.getProduct())
                    && scanAndCount.getProductListPerCustomer().getSizeDefinition().equals(plpcToFind.getSizeDefinition())
                    && scanAndCount.getProductListPerCustomer().getFinishingMethod().equals(plpcToFind.getFinishingMethod())) {
                    // The match is removed from the list so the same entry cannot be returned
                    // twice.
                    it.remove();
                    return scanAndCount;
                }
            }
        }
        return null;
    }

    // UNIQUEITEM_LINK table
    // set the ragged item of the link to null
    @Override
    public void updateUniqueItemLinkOnRag(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update UNIQUEITEM_LINK set RAGGEDITEM_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            // TIMESTAMP records the time of this update along with the system user.
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
            // The finally block closes the statement again after this explicit close.
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so a close failure is still passed to the handler.
            try{DbUtils.close(stmt);}catch(Exception e){ExceptionHandlerServer.handle(e);}
        }
    }

    //-----------loss charging------------------------//
    @Override
    public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Transaction trans, Date lossChargeDateTill) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                 "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID" + 
                 ",        WEMP.WEARER_ID, W.WEARERNUMBER," +
                 "        W.CUSTOMER_ID, C.CUSTOMERNUMBER," +
                 "        C.DEFAULTBUSINESSUNIT_ID, UI.UNIQUEITEM_ID, UINP.FREEEXTRAGARMENT  " +
                 "from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMNONPOOL UINP, " + 
                 "    WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, " +
                 "     WEARER W, CUSTOMER C" +
                 " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and " +
                 "\t\t\tUI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and " +
                 "\t\t\tUINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and " +
                 "      WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
                 "      WEMP.WEARER_ID = W.WEARER_ID and " + 
                 "      W.CUSTOMER_ID = C.CUSTOMER_ID and " +
                 "\t\t\t UIFI.LOSSCHARGEDATE < ? and " +
                 "\t\t\t UI.STATUS_ID = ? and " +
                 "\t\t\t(WINV.LOSSCHARGEDATE >= ? or nvl(WINV.LOSSCHARGEDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) " +
                 "order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER, WINV.WEARERINVENTORY_ID";
     
            // Parameters 1 and 3 are the same date: item loss-charge date strictly before it,
            // inventory loss-charge date on or after it.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, lossChargeDateTill);
            stmt.setLong(2, getStatusInCirculationID());
            stmt.setDate(3, lossChargeDateTill);
            rs = stmt.executeQuery();
     
            ArrayList al = new ArrayList();
            while (rs.next()) {
                WearerInventory wInv = new WearerInventory(rs.getLong(1));
                wInv.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wInv.getWearerEmployment().setSequenceNumber(rs.getShort(3));
                wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(5)));
                wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(6));
                wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
                wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(8));
                wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU (new BusinessUnit(rs.getLong(9)));
                UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(10));
                // A null FREEEXTRAGARMENT throws here and the whole result becomes null via the
                // handler.
                uinp.setFreeExtraGarment(rs.getString(11).equals("Y"));
                uinp.setWearerInventory(wInv);
                al.add(uinp);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null after the handler when the handler does not rethrow; callers must
            // accept null as well as an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // set loss charging invoice line of the unique items of the given wearer inventories that carry the automatic replacement flag
    @Override
    public void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException {
        updateLossInvoiceLine(trans, wearerInventories, invoiceDate, false);
    }

    /**
     * Delegated to by the three-argument overload with invoiceAgain false.
     */
    @Override
    public void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories, Date invoiceDate, boolean invoiceAgain) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is shared by every row updated in this call.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Flag autoReplacementFlag = getAutoFlag(trans, 4);
        try {
            // Nothing is updated when the auto replacement flag is missing or the list is null or
            // empty; the flag is looked up before this check.
            if (autoReplacementFlag==null || wearerInventories==null || wearerInventories.size()==0) return;
            String sqlStatement = "update UNIQUEITEMFIXEDINFO set " +
                                             "LOSSCHARGEINVOICELINE_ID = ?, " +
                                             "SYSTEMUSER_ID = ?, " +
                                             "TIMESTAMP = ? " +
                                  "where UNIQUEITEM_ID IN " +
                                  "(SELECT UNIQUEITEMNONPOOL.UNIQUEITEM_ID" +
                                   " FROM UNIQUEITEMNONPOOL, UNIQUEITEMFLAG, UNIQUEITEM " +
                                   "  WHERE UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
                                   "       UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
                                   "       UNIQUEITEMNONPOOL.WEARERINVENTORY_ID = ? AND " +
                                   "UNIQUEITEMFLAG.FLAG_ID = ? AND " +
                                   "       UNIQUEITEM.STAY_ID = ? AND " +
                                   "UNIQUEITEM.STATUS_ID = ? AND " +
                                   "       UNIQUEITEMFLAG.STARTDATE <= ? ) " ;
            stmt = con.prepareStatement(sqlStatement);
            // The statement is prepared once and rebound per inventory; all eight parameters are
            // set on each pass.
            Iterator it = wearerInventories.iterator();
            while (it.hasNext()) {
                WearerInventory wInv = (WearerInventory)it.next();
                // Inventories without a loss-charge invoice line are skipped, even when invoicing
                // again.
                if (wInv.getLossChargeInvoiceLine()!=null) {
                    if (!invoiceAgain) stmt.setLong(1, wInv.getLossChargeInvoiceLine().getID());
                    else stmt.setLong(1, 0);  // when invoicing again, the invoice line is reset to 0
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, timestamp);
                    stmt.setLong(4, wInv.getID());
                    stmt.setLong(5, autoReplacementFlag.getID());
                    stmt.setLong(6, getStayAtCustomerID());
                    stmt.setLong(7, getStatusInCirculationID());
                    // Only flags that started on or before the invoice date count.
                    stmt.setDate(8, invoiceDate);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    // set loss decrease quantity invoice line of the unique items of the given wearer inventories that carry the automatic decrease flag
    @Override
    public void updateLossDecreaseInvoiceLine(Transaction trans, ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Same update as the replacement one, filtered by the automatic decrease flag; the
        // loss-charge invoice line column is set here too, and there is no re-invoice option.
        Flag autoDecreaseMaxInvFlag = getAutoFlag(trans, 7);
        try {
            if (autoDecreaseMaxInvFlag==null || wearerInventories==null || wearerInventories.size()==0) return;
            String sqlStatement = "update UNIQUEITEMFIXEDINFO set " +
                                             "LOSSCHARGEINVOICELINE_ID = ?, " +
                                             "SYSTEMUSER_ID = ?, " +
                                             "TIMESTAMP = ? " +
                                  "where UNIQUEITEM_ID IN " +
                                  "(SELECT UNIQUEITEMNONPOOL.UNIQUEITEM_ID" +
                                   " FROM UNIQUEITEMNONPOOL, UNIQUEITEMFLAG, UNIQUEITEM " +
                                   "  WHERE UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
                                   "       UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
                                   "       UNIQUEITEMNONPOOL.WEARERINVENTORY_ID = ? AND " +
                                   "UNIQUEITEMFLAG.FLAG_ID = ? AND " +
                                   "       UNIQUEITEM.STAY_ID = ? AND " +
                                   "UNIQUEITEM.STATUS_ID = ? AND " +
                                   "       UNIQUEITEMFLAG.STARTDATE <= ? ) " ;
            stmt = con.prepareStatement(sqlStatement);
            Iterator it = wearerInventories.iterator();
            while (it.hasNext()) {
                WearerInventory wInv = (WearerInventory)it.next();
                if (wInv.getLossChargeInvoiceLine()!=null) {
                    stmt.setLong(1, wInv.getLossChargeInvoiceLine().getID());
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, timestamp);
                    stmt.setLong(4, wInv.getID());
                    stmt.setLong(5, autoDecreaseMaxInvFlag.getID());
                    stmt.setLong(6, getStayAtCustomerID());
                    stmt.setLong(7, getStatusInCirculationID());
                    stmt.setDate(8, invoiceDate);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    //----------end of loss charging stuff------------//
    @Override
    public Date getPlannedDeliveryDate(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if the row is missing or the date column is null.
        Date myDate = null;
        try {
            String sqlStatement = "select ui.planneddeliverydate from uniqueitem ui where "
                                  + "ui.uniqueitem_id = ?" ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            // With no matching row, getDate throws, the handler is called and null is returned.
            rs.next();
            myDate = rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return myDate;
    }

    @Override
    public ArrayList getUniqueItemForProcessUniqueStock(Transaction trans,
                                                        long fromStockRoomID,
                                                        long toStockRoomID,
                                                        long minLocationID,
                                                        long maxLocationTo,
                                                        String minProductCode,
                                                        String maxProductCode,
                                                        String minSizeCode,
                                                        String maxSizeCode,
                                                        int stockGrade,
                                                        boolean bStockCustRelated,
                                                        boolean bStockCustOwned,
                                                        long stockCustomerNo,
                                                        boolean bOverflowLocation,
                                                        boolean bChangeStockCustRelated,
                                                        boolean bChangeStockCustOwned,
                                                        long changeCustomerNo) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select ui.uniqueitem_id, ui.primaryid" +
                                  ", ui.product_id, ui.sizedefinition_id, p.code" +
                                  ", s.code, q.newgarment" +
                                  ", ui.businessunit_id, ui.customerowned" +
                                  ", ui.relatedcustomer_id, p.supplier_id, q.qualitygrade_id" +
                                  ",  (select count(*) from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id  and  " +
                                  " m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N'), " +
                                  " (select d.stockroom_id from stockroomsservicingbu d where d.businessunit_id" +
                                    " = ui.businessunit_id and d.stockroom_id = "+toStockRoomID+") ";
            String sqlString = "";
            // Column 15 exists only when bOverflowLocation is false, so reading it must stay
            // guarded by the same flag.
            if (!bOverflowLocation) {
                String sqlStringCase = ",  case when q.newgarment ='Y' then ";
                sqlString = " (select slp.standardlocationperproduct_id" +
                                  " from standardlocationperproduct slp" +
                                  " where  slp.stockroomlocation_id = ";

                sqlString += maxLocationTo + " and "+
                                        "slp.product_id =  ui.product_id "+
                                        " and slp.active = 'Y' ";
                // When the stock is being moved to another customer, the location must belong to
                // that customer and ownership flag; otherwise it must match the item's own related
                // customer (or the item has none) and its ownership.
                if (bChangeStockCustRelated) {
                    sqlString += " and slp.customer_id = "+changeCustomerNo;
                    String custOwned = "N";
                    if (bChangeStockCustOwned)
                        custOwned = "Y";
                    sqlString += " and slp.customerowned = '"+custOwned+"'";
                } else {
                    sqlString += " and ( (slp.customer_id = ui.relatedcustomer_id)  or "+
                                      " ( ui.relatedcustomer_id  is  null) ) and slp.customerowned" +
                                  " = ui.customerowned ";
                }
                String sqlStringCaseYes = " and (slp.allowedgrade = 'N' or "+
                                                 "slp.allowedgrade = 'B') ";
                String sqlStringCaseNo = " and (slp.allowedgrade = 'U' or "+
                                                "slp.allowedgrade = 'B') ";
                String sqlStringSize = " and (";
                sqlStringSize +=  " ( slp.definepersize = 'Y'  and "+
                                              "exists (select * from   " +
                                                      "standardlocationpersize sls where  slp.standardlocationperproduct_id = "+
                                                      "sls.standardlocationperproduct_id and sls.sizedefinition_id = ui.sizedefinition_id))  ";
                // The size part closes both its own parenthesis and the subquery's, so it must
                // come last in each branch.
                sqlStringSize += " or (slp.definepersize = 'N')  )) ";
                // The location subquery is emitted twice inside one CASE: new garments ('Y') match
                // allowed grade N or B, others match U or B. Both branches share the product,
                // customer and size filters.
                sqlString = sqlStringCase + sqlString + sqlStringCaseYes + sqlStringSize +
                            " else " +  sqlString + sqlStringCaseNo + sqlStringSize + " end ";
            }
            sqlStatement = sqlStatement + sqlString;
            String sqlTables = " from  uniqueitem ui , uniqueitemfixedinfo uif, status st, " +
                                           "product p, sizedefinition s,qualitygrade q  ";
            String sqlWhere = " where ui.uniqueitem_id = uif.uniqueitem_id and " +
                              " uif.stockroomlocation_id = " + minLocationID + " and " +
                              "ui.status_id = st.status_id and " +
                              " st.statustype = '" + "UI" + "' and " +
                              "st.code = '" + "10" + "'" +
                              " and ui.product_id = p.product_id  and "+
                              "ui.sizedefinition_id = s.sizedefinition_id   "+
                              " and q.qualitygrade_id = uif.qualitygrade_id ";
            // A single space means "no filter" for the range; the max code is only used when the
            // min code is not a single space. A null min code throws here.
            if (!minProductCode.equals(" ") ) {
                    sqlWhere += " and  p.code >= ? and p.code <= ?";
            }
            if (!minSizeCode.equals(" ")) {
                sqlWhere += " and s.code >= ? and s.code <= ?";
            }
            // Grade 1 keeps only new garments, 3 keeps all, and any other value keeps only non-new
            // ones.
            if (stockGrade != 3)
                    if (stockGrade == 1)
                        sqlWhere += " and q.newgarment  ='Y'";
                    else
                        sqlWhere += " and q.newgarment  ='N'";
            if (bStockCustRelated) {
                    sqlWhere += " and ui.relatedcustomer_id = "+stockCustomerNo;
                    String stockCustOwned = "N";
                    if (bStockCustOwned)
                        stockCustOwned = "Y";
                    sqlWhere += " and ui.customerowned = '"+stockCustOwned+"'";
            } else {
                    // Without a stock customer, only items with no related customer (null or 0)
                    // that are not customer owned qualify.
                    sqlWhere +=" and nvl(ui.relatedcustomer_id, 0) = 0 and ui.customerowned = 'N'";
            }
            sqlStatement = sqlStatement + sqlTables + sqlWhere + " order by p.code, s.code, ui.primaryid ";
            stmt = con.prepareStatement(sqlStatement);
            // bind the product and size code ranges in the order they were added to the where clause
            int paramIndex = 1;
            if (!minProductCode.equals(" ")) {
                stmt.setString(paramIndex++, minProductCode);
                stmt.setString(paramIndex++, maxProductCode);
            }
            if (!minSizeCode.equals(" ")) {
                stmt.setString(paramIndex++, minSizeCode);
                stmt.setString(paramIndex++, maxSizeCode);
            }
            rs = stmt.executeQuery();
            ArrayList aUniqueItem = new ArrayList();
            while (rs.next()) {
                long uniqueItemID = rs.getLong(1);
                String primaryID = rs.getString(2);
                long prodID = rs.getLong(3);
                long sizeID = rs.getLong(4);
                UniqueItem ui = new UniqueItemPool(uniqueItemID);
                ui.setPrimaryID(primaryID);
                Product p = new Product(prodID);
                p.setCode(rs.getString(5));
                p.setSupplier(new Supplier(rs.getLong(11)));
                ui.setProduct(p);
                SizeDefinition sdi = new SizeDefinition(sizeID);
                sdi.setCode(rs.getString(6));
                ui.setSizeDefinition(sdi);
                ui.setCustomerOwned(rs.getString(9).equals("Y"));
                // Read first so wasNull reports whether the related customer is null before
                // building the Customer.
                rs.getLong(10);
                ui.setRelatedCustomer(rs.wasNull()?null:new Customer(rs.getLong(10))); // customerID
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemID));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(12)));
                ui.setRepairsTotal(0);
                ui.setAllUniqueItemModifications(null);
                // check whether the item has modifications that do not keep the standard size
                long modificationID = rs.getLong(13);
                // Only presence matters: a single placeholder modification with sequence number 1
                // marks the item, not its real modifications.
                if (!rs.wasNull()&&modificationID>0){
                    ArrayList uiModifications = new ArrayList();
                    UniqueItemModification uim = null;
                    uim = new UniqueItemModification ();
                    uim.setSequenceNumber((short)1);
                    uiModifications.add(uim);
                    ui.setAllUniqueItemModifications(uiModifications);
                }
                // check the target stockroom services the item's business unit, then that the product-location relation is existing
                rs.getLong(14);
                if (rs.wasNull()){
                    ui.setRepairsTotal(2);
                    aUniqueItem.add(ui);
                }
                else{
                	if (!bOverflowLocation){
                            rs.getLong(15);
                            if (rs.wasNull()){
                                ui.setRepairsTotal(1);
                                aUniqueItem.add(ui);
                            }else
                                aUniqueItem.add(ui);
                	}else
                            aUniqueItem.add(ui);
                }
            }
            return aUniqueItem;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
