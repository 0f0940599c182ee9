package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items held in a wearer's inventory (non-pool items), read
 * through the dynamic selection grid.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDProduct pdProduct;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    public void updateNoChargeLoss(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatementUINP = " UPDATE UNIQUEITEMNONPOOL UINP SET UINP.CHARGEDFORLOSS = 'N' WHERE UINP.WEARERINVENTORY_ID = ? ";
            String sqlStatementNUI = " UPDATE NONUNIQUEITEM NUI SET NUI.CHARGEDFORLOSS = 'N' WHERE NUI.WEARERINVENTORY_ID = ? ";
            // The unique item table is updated first. The statement is closed before reuse so only
            // the second one is left for the finally block.
            stmt = con.prepareStatement(sqlStatementUINP);
            stmt.setLong(1, wearerInventoryID);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStatementNUI);
            stmt.setLong(1, wearerInventoryID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long validateChipCodeForIssuebagContentsScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerEmploymentID = -1;
        try {
            con = trans.getConnection();
            String sqlStatement = "select uinp.weareremployment_id from uniqueitemnonpool uinp, uniqueitem ui " + "where ui.uniqueitem_id = uinp.uniqueitem_id " + "and ui.businessunit_id = ? and ui.primaryid = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            stmt.setString(2, IDCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearerEmploymentID = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerEmploymentID;
    }

    @Override
    public ArrayList dynamicGetCollectionUnique(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ABSArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = trans.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        // 48 selectable column positions. Positions 29 and 46 are never read below, so adding a
        // reader for either changes the column offsets of every later position.
        boolean[] columns = getVisibleColumns(sc, 48);
        Class[] cache = { Product.class, UniqueItemFlag.class };
        // Product and flag lookups made per row are cached for this call. Caching is stopped in
        // the finally block even when the query fails.
        trans.startCaching(cache);
        setDuplicateColumnsByRowNumOverride(new int[0][]);
        // Each entry is {first column, second column, extra select expression}. When either column
        // is visible, the expression is selected as an extra column. For example, showing column
        // 32 or 33 also selects UIFI.QUALITYGRADE_ID, which is read as extraColumns[1].
        persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] { { 10, 11, "A.BUSINESSUNIT_ID" }, { 32, 33, "UIFI.QUALITYGRADE_ID" }, { 44, 45, "UIFI.REASONCODE_ID" } }, this.getClass());
        setItemType(1);
        // Optional joins are added only when one of the columns that needs them is visible.
        // Reading a prev-status, prev-stay, finishing method, quality grade, secondary ID or work
        // order column without its join would fail. The reason code join is always present.
        sqlStatement = " from UNIQUEITEM A  " + (!columns[22] && !columns[23] ? " " : "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID ") + (!columns[27] && !columns[28] ? " " : "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID ") + (!columns[30] && !columns[31] ? " " : "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ") + (columns[40] ? "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " : " ") + "     , UNIQUEITEMFIXEDINFO UIFI " + (!columns[32] && !columns[33] ? " " : "        left outer join QUALITYGRADE on UIFI.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ") + "        left outer join REASONCODE on UIFI.REASONCODE_ID = REASONCODE.REASONCODE_ID " + "     , UNIQUEITEMNONPOOL C " + (columns[43] ? " left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID)  on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " : " ") + " , PRODUCT, SIZEDEFINITION, " + "       WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W " + "where A.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID AND " + "A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND " + "C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and " + "E.WEARER_ID = W.WEARER_ID and ";
        SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
        // Each handled condition is removed from the criteria so getSQLWhere does not add it a
        // second time. For the id filters, a value of 0 or less removes the condition without
        // filtering.
        if (sc != null && co != null) {
            long wiID = (Long) co.value;
            if (wiID > 0) {
                sqlStatement += " E.WEARER_ID = " + String.valueOf(wiID);
                sqlStatement += " AND ";
            }
            sc.removeCondition(co);
        }
        // Only items whose status code is '20' or '30' are returned.
        sqlStatement += "A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') AND " + "A.STAY_ID = STAY.STAY_ID AND " + "A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " + "A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";
        co = sc.getConditionForField("employmentNr");
        if (sc != null && co != null) {
            // The criteria value must be a Short here and a Long for the id fields, or the cast
            // throws.
            short valueCO = (Short) co.value;
            sqlStatement += "AND E.SEQUENCENUMBER =  " + String.valueOf(valueCO);
            sc.removeCondition(co);
        }
        co = sc.getConditionForField("wearerInventoryID");
        if (sc != null && co != null) {
            long wiID = (Long) co.value;
            if (wiID > 0) {
                sqlStatement += "AND C.WEARERINVENTORY_ID = " + String.valueOf(wiID);
            }
            sc.removeCondition(co);
        }
        co = sc.getConditionForField("productID");
        if (sc != null && co != null) {
            long prodID = (Long) co.value;
            if (prodID > 0) {
                sqlStatement += "AND PRODUCT.PRODUCT_ID = " + String.valueOf(prodID);
            }
            sc.removeCondition(co);
        }
        co = sc.getConditionForField("sizeID");
        if (sc != null && co != null) {
            long sizeID = (Long) co.value;
            if (sizeID > 0) {
                sqlStatement += "AND SIZEDEFINITION.SIZEDEFINITION_ID = " + String.valueOf(sizeID);
            }
            sc.removeCondition(co);
        }
        sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        // Fixed leading columns. They are read in exactly this order as result positions 1 to 18,
        // before any extra or visible columns.
        String sqlStatement1 = "A.UNIQUEITEM_ID,A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.POOLITEM,A.FINISHINGMETHOD_ID, A.CUSTOMEROWNED, A.leaseweeks, C.WEAREREMPLOYMENT_ID, C.REPLACEMENTWORKORDERLINE_ID, A.PREVSTATUS_ID, A.PREVSTAY_ID,A.STATUS_ID, A.STAY_ID,  W.CUSTOMER_ID,A.RELATEDCUSTOMER_ID, C.WEARERINVENTORY_ID, BUSINESSUNIT.BUSINESSUNIT_ID, BUSINESSUNIT.CODE ";
        boolean[] extraColumns = getVisibleAdditionalColumns(sc);
        try {
            // The per-customer product list lookup below runs only for the BNL company.
            boolean isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.UNIQUEITEM_ID", this));
            doBindRowLoadVariables(stmtRCCollection, sc);
            rs = stmtRCCollection.executeQuery();
            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            // A count select returns a one-element list holding the count instead of items.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }
            int i = 0;
            while (rs.next()) {
                i = 1;
                // The cursor i advances once per selected column. Every optional column must be
                // consumed in the same order as it was selected, even when its value is discarded.
                long id = rs.getLong(i++);
                UniqueItemNonPool obj = new UniqueItemNonPool(id);
                obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
                obj.setProduct(new Product(rs.getLong(i++)));
                pdProduct.loadInfo(trans, obj.getProduct());
                obj.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                obj.setPoolItem(rs.getInt(i++));
                // getLong returns 0 for SQL NULL, so wasNull decides whether a finishing method
                // exists.
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setFinishingMethod(null);
                } else {
                    obj.setFinishingMethod(new FinishingMethod(id));
                }
                // Any value other than "Y", including NULL, means not customer owned.
                obj.setCustomerOwned("Y".equals(rs.getString(i++)));
                int leaseWeeks = rs.getInt(i++);
                if (!rs.wasNull()) {
                    obj.setLeaseWeeks(leaseWeeks);
                } else {
                    obj.setLeaseWeeks(null);
                }
                obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setReplacementWorkOrderLine(null);
                } else {
                    obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
                }
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStatus(null);
                } else {
                    obj.setPrevStatus(new Status(id));
                }
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStay(null);
                } else {
                    obj.setPrevStay(new Stay(id));
                }
                obj.setStatus(new Status(rs.getLong(i++)));
                obj.setStay(new Stay(rs.getLong(i++)));
                // Customer ID comes from the wearer. It is used only for the BNL lookup and is not
                // stored on the item.
                long custID = rs.getLong(i++);
                if (isBNL) {
                    // Lookup is as of the current date. -1 stands for "no finishing method". When
                    // no list entry is found, the replace setting is left unchanged.
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), custID, obj.getProduct().getID(), obj.getSizeDefinition().getID(), (obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L));
                    if (plpc != null) {
                        obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
                    }
                }
                // Nullable related customer; 0 from getLong is not treated as an id.
                long id23 = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setRelatedCustomer(null);
                } else {
                    obj.setRelatedCustomer(new Customer(id23));
                }
                obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
                obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                obj.getBusinessUnit().setCode(rs.getString(i++));
                if (extraColumns[0]) {
                    // business unit id is already known; skip the extra column
                    rs.getLong(i++);
                }
                if (extraColumns[1]) {
                    // The quality grade stays null when the item has none. Columns 32 and 33 rely
                    // on this to skip their values.
                    id = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
                    }
                }
                if (extraColumns[2]) {
                    // The reason code is created even for a NULL id. Columns 44 and 45 dereference
                    // it without a null check, so they depend on extraColumns[2] being set
                    // whenever either of them is visible.
                    obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(i++)));
                }
                if (columns[0]) {
                    obj.setPrimaryID(rs.getString(i++));
                }
                if (columns[1]) {
                    obj.getProduct().setCode(rs.getString(i++));
                }
                if (columns[2]) {
                    obj.getSizeDefinition().setCode(rs.getString(i++));
                }
                if (columns[3]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getProduct().setAllDescriptions(descr);
                }
                if (columns[4]) {
                    // The same value is copied to the wearer employment, narrowed to short.
                    obj.setIdCodeSequenceNumber(rs.getInt(i++));
                    obj.getWearerEmployment().setSequenceNumber((short) obj.getIdCodeSequenceNumber());
                }
                if (columns[5]) {
                    obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
                }
                if (columns[6]) {
                    // One extra query per row.
                    obj.setAllUniqueItemModifications(loadAllModifications(trans, obj.getID()));
                }
                if (columns[7]) {
                    // Active flags and all flags are loaded separately, two queries per row.
                    obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), true));
                    obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), false));
                }
                // Column 8 loads the same flags, but only when column 7 has not already loaded
                // them.
                if (columns[8] && obj.getAllUniqueItemActiveFlags() == null && obj.getAllUniqueItemFlags() == null) {
                    obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), true));
                    obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), false));
                }
                if (columns[9]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getSizeDefinition().setAllDescriptions(descr);
                }
                if (columns[10]) {
                    // Overwrites the business unit code already read from the fixed columns with
                    // the same joined value.
                    obj.getBusinessUnit().setCode(rs.getString(i++));
                }
                if (columns[11]) {
                    obj.getBusinessUnit().setDescription(rs.getString(i++));
                }
                if (columns[12]) {
                    obj.setWashesTotal(rs.getInt(i++));
                }
                if (columns[13]) {
                    obj.setRepairsTotal(rs.getInt(i++));
                }
                if (columns[14]) {
                    obj.setRewashTotal(rs.getInt(i++));
                }
                if (columns[15]) {
                    obj.setLastInScanDate(rs.getTimestamp(i++));
                }
                if (columns[16]) {
                    obj.setLastOutScanDate(rs.getTimestamp(i++));
                }
                if (columns[17]) {
                    obj.setLastScanDate(rs.getTimestamp(i++));
                }
                if (columns[18]) {
                    obj.setItemInfoUpdateDate(rs.getDate(i++));
                }
                if (columns[19]) {
                    obj.getStatus().setCode(rs.getString(i++));
                }
                if (columns[20]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getStatus().setAllDescriptions(descr);
                }
                if (columns[21]) {
                    obj.setStatusChangeDate(rs.getTimestamp(i++));
                }
                if (columns[22]) {
                    // The joined column is still present when there is no previous status.
                    // Skipping it with i++ keeps later columns aligned. The same pattern follows
                    // for prev stay, finishing method, quality grade and work order.
                    if (obj.getPrevStatus() != null) {
                        obj.getPrevStatus().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[23]) {
                    if (obj.getPrevStatus() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getPrevStatus().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[24]) {
                    obj.getStay().setStayNr(rs.getInt(i++));
                }
                if (columns[25]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getStay().setAllDescriptions(descr);
                }
                if (columns[26]) {
                    obj.setStayChangeDate(rs.getTimestamp(i++));
                }
                if (columns[27]) {
                    if (obj.getPrevStay() != null) {
                        obj.getPrevStay().setStayNr(rs.getInt(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[28]) {
                    if (obj.getPrevStay() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getPrevStay().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[30]) {
                    if (obj.getFinishingMethod() != null) {
                        obj.getFinishingMethod().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[31]) {
                    if (obj.getFinishingMethod() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getFinishingMethod().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[32]) {
                    if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[33]) {
                    if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[34]) {
                    obj.setGarmentSequenceNumber(rs.getInt(i++));
                }
                if (columns[35]) {
                    obj.setWashesThisIssue(rs.getInt(i++));
                }
                if (columns[36]) {
                    obj.setRepairsThisIssue(rs.getInt(i++));
                }
                if (columns[37]) {
                    obj.setRewashThisIssue(rs.getInt(i++));
                }
                if (columns[38]) {
                    // NULL here would throw. A non-null value is treated as true only when it
                    // equals "Y".
                    obj.setFreeExtraGarment(rs.getString(i++).equals("Y"));
                }
                if (columns[39]) {
                    obj.setEndDateFreeExtra(rs.getDate(i++));
                }
                if (columns[40]) {
                    obj.setSecondaryID(rs.getString(i++));
                }
                if (columns[41]) {
                    obj.setSystemUserID(rs.getLong(i++));
                }
                if (columns[42]) {
                    obj.setTimestamp(rs.getTimestamp(i++));
                }
                if (columns[43]) {
                    if (obj.getReplacementWorkOrderLine() != null) {
                        // A new work order is attached that carries only its number, without its
                        // id.
                        obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
                        obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[44]) {
                    obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
                }
                if (columns[45]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
                }
                if (columns[47]) {
                    // NULL is read as not charged.
                    obj.setChargedForLoss("Y".equals(rs.getString(i++)));
                }
                al.add(obj);
            }
        } catch (SQLException e) {
            // Rows already added are still returned if the handler does not rethrow. The result is
            // null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            trans.stopCaching();
            DbUtils.close(rs, stmtRCCollection);
        }
        return al;
    }

}
