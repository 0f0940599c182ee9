package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer inventories.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory>
        implements IPDWearerInventory {

    private IPDSizeDefinition pdSizeDefinition;

    private IPDFinishingMethod pdFinishingMethod;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    public ArrayList getAllInventoriesForInvoiceCategory(Transaction trans, long wearerInvoiceCategoryID) throws ServerArchipelException {

        // Returns every inventory line of the invoice category with wearer, product, size and
        // finishing method; an empty list when none match and null on any error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        ArrayList result = new ArrayList();

        try {
            String sqlStatement =
                    "select wi.wearerinventory_id,\n" +
                            "       wi.dateactive,\n" +
                            "       wi.dateinactive,\n" +
                            "       w.wearer_id,\n" +
                            "       w.wearernumber,\n" +
                            "       w.fullname,\n" +
                            "       p.product_id,\n" +
                            "       p.code,\n" +
                            "       (select pd.description\n" +
                            "          from product_desc pd\n" +
                            "         where pd.product_id = p.product_id\n" +
                            "           and pd.language_id = ?),\n" +
                            "       sd.code,\n" +
                            "       (select sdd.description\n" +
                            "          from sizedefinition_desc sdd\n" +
                            "         where sdd.sizedefinition_id = sd.sizedefinition_id\n" +
                            "           and sdd.language_id = ?),\n" +
                            "       fm.code,\n" +
                            "       (select fmd.description\n" +
                            "          from product_desc fmd\n" +
                            "         where fmd.product_id = fm.finishingmethod_id\n" +
                            "           and fmd.language_id = ?)\n" +
                            "  from wearerinventory  wi,\n" +
                            "       weareremployment we,\n" +
                            "       wearer           w,\n" +
                            "       product          p,\n" +
                            "       sizedefinition   sd,\n" +
                            "       finishingmethod  fm\n" +
                            " where wi.wearerinvoicecategory_id = ?\n" +
                            "   and wi.weareremployment_id = we.weareremployment_id\n" +
                            "   and we.wearer_id = w.wearer_id\n" +
                            "   and wi.product_id = p.product_id\n" +
                            "   and wi.sizedefinition_id = sd.sizedefinition_id\n" +
                            "   and wi.finishingmethod_id = fm.finishingmethod_id\n";
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The same current language fills all three description subqueries.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, wearerInvoiceCategoryID);

            rs = stmt.executeQuery();

            WearerInventory wi = null;
            while (rs.next()) {
                // Reads columns in select order; a change to the select list must move these reads
                // with it.
                index = 1;
                wi = new WearerInventory(rs.getLong(index++));
                wi.setDateActive(rs.getDate(index++));
                wi.setDateInActive(rs.getDate(index++));

                WearerEmployment employment = new WearerEmployment();
                Wearer wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFullName(rs.getString(index++));

                Product product = new Product(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setProduct(product);

                // Size and finishing method are built from code and description only, without an
                // ID.
                SizeDefinition size = new SizeDefinition();
                size.setCode(rs.getString(index++));
                size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setSizeDefinition(size);

                FinishingMethod finMethod = new FinishingMethod();
                finMethod.setCode(rs.getString(index++));
                finMethod.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setFinishingMethod(finMethod);
                employment.setWearer(wearer);
                wi.setWearerEmployment(employment);

                result.add(wi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getInventoryForCustomerProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date invoiceDate, boolean returnMaxInventory, boolean hasImageCare) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Sums the customer's active wearers' inventory for one product, finishing method and size
        // as of invoiceDate; returns circulating minus returned, or the summed maximum when
        // returnMaxInventory is set. Returns 0 on no row or on any error.
        try {
            String sqlStatement =
                    new StringBuilder()
                            .append("select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) ")
                            .append("from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER ")
                            .append("where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID ")
                            .append("and WEMP.WEARER_ID = WEARER.WEARER_ID ")
                            .append("and WEARER.CUSTOMER_ID = ? ")
                            .append("and WEARER.DATEACTIVE <= ? ")
                            .append("and WEARER.DATEINACTIVE >= ? ")
                            .append("and WINV.CIRCINVENTORY != 0 ")
                            .append("and WINV.PRODUCT_ID = ? ")
                            .append("and WINV.FINISHINGMETHOD_ID = ? ")
                            .append("and ")
                            .append(sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : "  not exists( " +
                                    "select 1" +
                                    "                 from PRODUCTLISTPERCUSTOMER PLPC" +
                                    "                where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " +
                                    "                 and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID" +
                                    "                  and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID" +
                                    "                  and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID" +
                                    "                  and PLPC.DATEACTIVE <= ?" +
                                    "                  and PLPC.DATEINACTIVE >= ?" +
                                    "                  and PLPC.IMAGECARE is not null" +
                                    "                  and PLPC.IMAGECARE <> 0" +
                                    "             ) and ")
                            .append("(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ")
                            .append("WINV.TEMPORARYRENTSTOPENDDATE < ? or ")
                            .append("nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))")
                            .toString();

            stmt = con.prepareStatement(sqlStatement);

            // Binds follow placeholder order: customer, two wearer dates, product, finishing
            // method, then either size or two product-list dates, then two rent-stop dates.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, fmID);
            if (sizeID != pdProductListPerCustomer.getSpecialSizeID()) {
                stmt.setLong(index++, sizeID);
            } else {
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
            }
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            // An aggregate always yields one row; a null sum reads as 0 through getInt.
            if (!returnMaxInventory) {
                return rs.getInt(1);
            } else {
                return rs.getInt(2);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    public void attachOrRemoveFlagUniqueItem(Transaction trans, WearerInventory wi, boolean remove, Boolean forFree) throws ServerArchipelException {
        attachOrRemoveFlagUniqueItem(trans, wi, remove, forFree, null);
    }

    @Override
    public void attachOrRemoveFlagUniqueItem(Transaction trans, WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer) throws ServerArchipelException {
        Flag flagReturnToStock = null;
        Flag flagManualReturnToStock = null;
        Flag flagAutomaticReturnToStock = null;

        try {
            // Both flags are looked up for the session's plant, or -1 when the session, business
            // unit or plant is missing.
            flagManualReturnToStock = AppServer.getInstance().getAutoFlag(trans, 7, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null?getSession().getCurrentBusinessUnit().getPlant().getID():-1L );
            flagAutomaticReturnToStock = AppServer.getInstance().getAutoFlag(trans, 16, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null?getSession().getCurrentBusinessUnit().getPlant().getID():-1L);
            // With an inventory line the manual flag is used, without one the automatic flag.
            flagReturnToStock = (wi != null?flagManualReturnToStock:flagAutomaticReturnToStock);
        } catch (Exception ex) {
            // A failed lookup is only logged; the guard below then skips all database work.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // The manual flag is always needed, since the wearer-wide query counts items that already
        // carry it; the automatic one only when wi is null.
        if (flagManualReturnToStock != null && (wi != null || flagAutomaticReturnToStock != null)) {
            Connection conn = trans.getConnection();
            PreparedStatement stmt = null;
            PreparedStatement stmtCreate = null;
            PreparedStatement stmtDelete = null;
            ResultSet rs = null;
            int idx;

            try {
                // unique items of the inventory or wearer that carry the flag (remove) or do not carry it yet (attach)
                stmt = conn.prepareStatement(
                        new StringBuilder()
                                .append("select DISTINCT uinp.uniqueitem_id, ui.primaryid ")
                                .append(wi == null ? ",(select count(*) from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id and uif.flag_id = " + flagManualReturnToStock.getID() + ") has_manual_maxinv_flag " : "")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? ", uifi.daysincircprevissue + getdatediff(sysdate, uifi.lastissuedate) days" : wi != null && (wi.getSelectFlagReturn() == 4 || wi.getSelectFlagReturn() == 5) ? ", ui.washestotal" : "")
                                .append(wi != null && wi.getSelectFlagReturn() == 6 ? ", ui.lastscandate" : "")
                                .append(" from uniqueitemnonpool uinp, uniqueitem ui ")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? ", uniqueitemfixedinfo uifi " : "")
                                .append(" where ")
                                .append(wearer == null ? " uinp.wearerinventory_id = ?" :
                                        (wi != null ? " uinp.wearerinventory_id in (select winv.wearerinventory_id \n " +
                                                "                                  from wearer w, weareremployment we,\n " +
                                                "                                  wearerinventory winv \n " +
                                                "                                  where w.wearer_id = ? \n " +
                                                "                                  and w.wearer_id = we.wearer_id \n " +
                                                "                                  and winv.weareremployment_id=we.weareremployment_id \n " +
                                                "                                  and winv.wearerinventory_id= ? ) \n" :
                                                " uinp.weareremployment_id in (select we.weareremployment_id \n" +
                                                "                                   from wearer w, weareremployment we \n" +
                                                "                                   where w.wearer_id = ? \n" +
                                                "                                   and w.wearer_id = we.wearer_id) "
                                        )
                                )
                                .append(" and ")
                                .append(flagRemove ? " " : " not")
                                .append(" exists (select uif.uniqueitem_id ")
                                .append("                 from uniqueitemflag uif ")
                                .append("                 where uif.uniqueitem_id = ui.uniqueitem_id and uif.flag_id = ?) ")
                                .append(" and ui.uniqueitem_id = uinp.uniqueitem_id ")
                                .append(forFree != null ? " and uinp.freeextragarment = '" + (forFree ? "Y" : "N") + "' " : "")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? " and ui.uniqueitem_id = uifi.uniqueitem_id " : "")
                                .append(" order by ")
                                .append(wi != null && wi.getSelectFlagReturn() == 2 ? (flagRemove ? "days asc," : "days desc,") : wi != null && wi.getSelectFlagReturn() == 3 ? (flagRemove ? "days desc," : "days asc,") : wi != null && wi.getSelectFlagReturn() == 4 ? (flagRemove ? "ui.washestotal asc," : "ui.washestotal desc,") : wi != null && wi.getSelectFlagReturn() == 5 ? (flagRemove ? "ui.washestotal desc," : "ui.washestotal asc,") : wi != null && wi.getSelectFlagReturn() == 6 ? (flagRemove ? "ui.lastscandate desc," : "ui.lastscandate asc,") : "")
                                .append(" uinp.uniqueitem_id asc")
                                .toString()

                );

                stmtCreate = conn.prepareStatement(
                        "insert into UNIQUEITEMFLAG " +
                                "(uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) " +
                                "values (?, ?, ?, ?, ?)"
                );
                stmtDelete = conn.prepareStatement(
                        "delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? "
                );
                // index counts handled rows for the quantity limit; idx counts bind positions.
                int index = 1;
                idx = 1;
                // Bind order must match the where clause: inventory ID alone, or wearer ID
                // followed by inventory ID when both are given, then the flag ID.
                if (wearer == null) {
                    stmt.setLong(idx++, wi.getID());
                } else {
                    stmt.setLong(idx++, wearer.getID());
                    if (wi != null)
                        stmt.setLong(idx++, wi.getID());
                }
                stmt.setLong(idx++, flagReturnToStock.getID());

                rs = stmt.executeQuery();
                Date currentdate = new Date(System.currentTimeMillis());

                boolean allFlagRemove = false;
                // -1 stays in place when wi is null; the loop then runs on wearer != null alone.
                int qtyToBeReturned = -1;

                if (wi != null) {
                    // The quantity to process comes from the free counter when forFree is true,
                    // otherwise from the maximum counter.
                    qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
                    if (forFree != null && forFree)
                        qtyToBeReturned = wi.getQtyToBeReturnedDecreaseFree();
                }

                // Removal with selection mode 0 and a zero quantity removes the flag from every
                // matching item instead of none.
                if (flagRemove && wi != null && wi.getSelectFlagReturn() == 0 && qtyToBeReturned == 0) {
                    allFlagRemove = true;
                }

                boolean createFlag = false;
                // With an inventory line the loop stops after qtyToBeReturned rows, e.g. 3 handles
                // the first three in sort order; when a wearer is given every matching row is
                // handled.
                while (rs.next() && (wi != null && (allFlagRemove || index <= qtyToBeReturned) || (wearer != null))) {
                    if (!flagRemove) {
                        createFlag = true;
                        // Column 3 exists only in the wearer-wide query, so this check is limited
                        // to wi == null.
                        if (wi == null) // items that already carry the manual flag are skipped
                            if (rs.getLong(3) > 0)
                                createFlag = false;
                        if (createFlag) {
                            stmtCreate.setLong(1, rs.getLong(1));
                            stmtCreate.setLong(2, flagReturnToStock.getID());
                            // The start date is the wearer's inactive date when a wearer is given
                            // and either no line is given or its maximum is not 0; otherwise
                            // today.
                            stmtCreate.setDate(3, (wearer != null &&
                                    (wi == null || wi.getMaxInventory() != 0) ? wearer.getDateInactive() : currentdate));
                            stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
                            stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                            stmtCreate.execute();

                        }
                    } else {
                        stmtDelete.setLong(1, rs.getLong(1));
                        stmtDelete.setLong(2, flagReturnToStock.getID());
                        stmtDelete.execute();
                    }
                    index++;

                }
                // The counter used above is reset to 0 so the same quantity is not applied again
                // on a later call with this object.
                if (wi != null) {
                    if (forFree != null && forFree)
                        wi.setQtyToBeReturnedDecreaseFree(0);
                    else
                        wi.setQtyToBeReturnedDecreaseMax(0);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                // Each statement is closed separately; close errors are passed to the handler
                // rather than thrown.
                try {
                    DbUtils.close(rs, stmt);
                    if (stmtCreate != null)
                        stmtCreate.close();
                    if (stmtDelete != null)
                        stmtDelete.close();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                }
            }
        }
    }

    @Override
    public String existsWearerInventoryWithDifferentFinishMethod(Transaction trans, long customer_id, long wearer_id, long employment_id, long product_id, long size_id, long finm_id) throws ServerArchipelException {
        String res = null;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int index;

        String sqlStatement =
                "select (select fm.code " +
                        "from finishingmethod fm " +
                        "where fm.finishingmethod_id = WINV.finishingmethod_id) " +
                        "from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER " +
                        "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
                        "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
                        "and WEARER.WEARER_ID = ? " +
                        "and WEMP.WEAREREMPLOYMENT_ID = ? " +
                        "and WEARER.CUSTOMER_ID = ? " +
                        "and WINV.PRODUCT_ID = ? " +
                        "and WINV.SIZEDEFINITION_ID = ? " +
                        " and WINV.FINISHINGMETHOD_ID != ?  ";
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;

            stmt.setLong(index++, wearer_id);
            stmt.setLong(index++, employment_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, product_id);
            stmt.setLong(index++, size_id);
            stmt.setLong(index++, finm_id);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            } else {
                res = rs.getString(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return res;
    }

    @Override
    public SizeDefinition getSizeFromWI(Transaction trans, long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition size = null;

        try {
            String sqlStatement =
                    "select winv.sizedefinition_id " +
                            " from wearerinventory winv, weareremployment wemp" +
                            " where winv.weareremployment_id = wemp.weareremployment_id " +
                            " and winv.product_id = ? " +
                            " and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                size = new SizeDefinition(rs.getLong(1));
                pdSizeDefinition.loadInfo(trans, size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return size;
    }

    @Override
    public FinishingMethod getFinishingMethodFromWI(Transaction trans, long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FinishingMethod fm = null;

        try {
            String sqlStatement =
                    "select winv.finishingmethod_id " +
                            " from wearerinventory winv, weareremployment wemp" +
                            " where winv.weareremployment_id = wemp.weareremployment_id " +
                            " and winv.product_id = ? " +
                            " and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                fm = new FinishingMethod(rs.getLong(1));
                pdFinishingMethod.loadInfo(trans, fm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return fm;
    }

    /**
     * Builds an OR of IN lists of at most 1000 placeholders each, e.g. size 2500 gives two lists
     * of 1000 and one of 500. substring(4) strips the leading " OR ", so size must be at least 1;
     * with 0 the string is empty and substring throws.
     */
    private String getMupltipleIDsClause(int size, String fieldName) {
        String str = "";

        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= size / 1000; i++) {
            ABSUtil.concatenateStringsToStringBuilder(result, " OR " + fieldName + " in (" + getParams(1000) + ") ");
        }
        str = result.toString();
        size = size % 1000;
        if (size > 0)
            str += " OR " + fieldName + " in (" + getParams(size) + ")";

        return "( " + str.substring(4) + " )";
    }
}
