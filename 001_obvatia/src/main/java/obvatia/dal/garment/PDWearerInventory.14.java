package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory>
        implements IPDWearerInventory {
    private IPDSizeDefinition pdSizeDefinition;
    private IPDSupplierProduct pdSupplierProduct;


    /**
     * Loads the current wearer inventories of a wearer employment for the web,
     * including pending and still to be ordered quantities.
     */
    @Override
    public ArrayList<WearerInventory> getCollectionForWEB(Transaction trans,
                                                          long wearerEmploymentID, long languageID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory
                wi;
        String sqlStatement;
        int idx;
        long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
        Date currentdate = new Date(System.currentTimeMillis());
        int showSupplierProductCode = AppServer.getIntSettingValue("SHOWSUPPLIERPRODUCTCODE");

        try {

            // Rows qualify when still active today, or when already ended but CIRCINVENTORY is
            // above zero, so ended inventories with garments still out keep showing.
            sqlStatement = "select " +
                    "WINV.WEARERINVENTORY_ID, WINV.PRODUCT_ID, P.CODE, " +
                    "(select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID " +
                    "and PRODUCT_DESC.LANGUAGE_ID = ?), " +

                    "WINV.SIZEDEFINITION_ID, SDEF.CODE, " +
                    "WINV.FINISHINGMETHOD_ID, FM.CODE, WINV.MAXINVENTORY, WINV.CIRCINVENTORY , " +
                    "WINV.DATEACTIVE, WINV.DATEINACTIVE , WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE , "
                    + "(SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n"
                    + "          WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n"
                    + "                AND UI.CUSTOMEROWNED = 'N') cogQty "
                    + ",coalesce((select PLPC.ORDERVIAWEB  "
                    + " from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W "
                    + " where WEMP.WEARER_ID = W.WEARER_ID "
                    + " and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                    + " and PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
                    + " and PLPC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + " and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
                    + " and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID "
                    + " and PLPC.DATEACTIVE <= ? "
                    + " and PLPC.DATEINACTIVE >= ?), "
                    + "  (select PLPC.ORDERVIAWEB "
                    + " from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W "
                    + " where WEMP.WEARER_ID = W.WEARER_ID "
                    + " and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                    + " and PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
                    + " and PLPC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + " and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
                    + " and PLPC.SIZEDEFINITION_ID = ? "
                    + " and PLPC.DATEACTIVE <= ? "
                    + " and PLPC.DATEINACTIVE >= ?)), "
                    + "(select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) from workorder wo, workorderline wol where \n"
                    + "          wol.workorder_id =wo.workorder_id and \n"
                    + "          wo.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ")\n"
                    + "          and wo.weareremployment_link_id=WINV.weareremployment_id \n"
                    + "          and wol.product_link_id = WINV.product_id\n"
                    + "          and wol.sizedefinition_link_id=WINV.sizedefinition_id\n"
                    + "          and wol.finishingmethod_id = WINV.finishingmethod_id ) as pending,\n "
                    + "  WINV.QTYTOBERETURNEDREPLACEMENT,\n"
                    + getCFsDescriptionSubSelect("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION", languageID + "") + ",\n" +
                    getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD", languageID + "") + ",\n" +
                    "WINV.CHANGESPERWEEK," +
                    "WINV.emblemtemplate_id, \n" +
                    "(select emb.code from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n" +
                    "(select emb.description from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id)\n" +

                    "from WEARERINVENTORY WINV, PRODUCT P, " +
                    "SIZEDEFINITION SDEF, FINISHINGMETHOD FM " +
                    "where WINV.WEAREREMPLOYMENT_ID = ? and " +
                    "WINV.PRODUCT_ID = P.PRODUCT_ID and " +
                    "WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and " +
                    "WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
                    "( (WINV.DATEINACTIVE>=?)  or (WINV.CIRCINVENTORY > 0 and WINV.DATEINACTIVE <= ?))";

            // The nine placeholders are bound in text order: language, two dates for the
            // exact-size price list row, star size plus two dates for its fallback row, the wearer
            // employment, then the same date twice for the active-or-still-circulating filter.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setDate(2, currentdate);
            stmt.setDate(3, currentdate);
            stmt.setLong(4, sizeStarID);
            stmt.setDate(5, currentdate);
            stmt.setDate(6, currentdate);
            stmt.setLong(7, wearerEmploymentID);
            stmt.setDate(8, currentdate);
            stmt.setDate(9, currentdate);

            rs = stmt.executeQuery();
            SupplierProduct supplier;
            DescriptionObject dObjNew;
            int i;

            ArrayList<WearerInventory> result = new ArrayList<WearerInventory>();
            long idHolder = 0;
            String description;
            String sizeDesc;
            String finishingDesc;
            while (rs.next()) {
                // Columns are read strictly in select order through idx; adding or moving a select
                // column means shifting every later read.
                idx = 1;
                wi = new WearerInventory(rs.getLong(idx++));
                wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));

                wi.setProduct(new Product(rs.getLong(idx++)));
                if (showSupplierProductCode == 1) {
                    supplier = pdSupplierProduct.getSupplierProductForWeb(trans, wi.getProduct().getID());
                    if (supplier != null) {
                        wi.getProduct().setSupplierProductCode(supplier.getSupplierProductCode());
                    }
                }
                wi.getProduct().setCode(rs.getString(idx++));
                description = rs.getString(idx++);
                // Falls back to the description lookup in the session language when the requested
                // language has none.
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription(con, "PRODUCT", wi.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                }
                wi.getProduct().addDescription(new DescriptionObject('X', null, description));


                wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wi.getSizeDefinition().setCode(rs.getString(idx++));

                wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wi.getFinishingMethod().setCode(rs.getString(idx++));

                wi.setMaxInventory(rs.getInt(idx++));
                wi.setCircInventory(rs.getInt(idx++));

                wi.setDateActive(rs.getDate(idx++));
                wi.setDateInActive(rs.getDate(idx++));

                wi.setFreeOfChargerQty(rs.getInt(idx++));
                wi.setMaxFreeOfCharge(rs.getInt(idx++));

                // items not owned by the customer are subtracted from the delivered quantity
                wi.setCircInvCOG(rs.getInt(idx++));
                // Example: 5 circulating plus 2 free of charge with 1 item not customer owned
                // gives a delivered quantity of 6.
                wi.setDeliveredQtyPerInventory(wi.getCircInventory() + wi.getFreeOfChargerQty() - wi.getCircInvCOG());

                // ORDERVIAWEB comes from the customer product list entry for this exact size,
                // falling back to the entry for the star size; with neither, the column is null,
                // getInt gives 0 and web ordering is off.
                wi.setOrderViaWeb(rs.getInt(idx++) == 1);

                // A null sum, meaning no open work order lines, reads as 0 pending.
                wi.setPendingOrder(rs.getInt(idx++));
                wi.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                sizeDesc = rs.getString(idx++);
                dObjNew = new DescriptionObject('X', null, sizeDesc == null ? wi.getSizeDefinition().getCode() : sizeDesc);
                wi.getSizeDefinition().addDescription(dObjNew);

                finishingDesc = rs.getString(idx++);
                dObjNew = new DescriptionObject('X', null, finishingDesc == null ? wi.getFinishingMethod().getCode() : finishingDesc);
                wi.getFinishingMethod().addDescription(dObjNew);

                wi.setChangesPerWeek(rs.getInt(idx++));
                // The emblem id column decides via wasNull whether the two following emblem
                // columns are read; they are the last columns, so skipping them does not shift any
                // other read.
                idHolder = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wi.setEmblemTemplate(new EmblemTemplate(idHolder));
                    wi.getEmblemTemplate().setCode(rs.getString(idx++));
                    wi.getEmblemTemplate().setDescription(rs.getString(idx++));
                }
                // Issues one extra query per row, so the cost grows with the number of
                // inventories.
                wi.setAllModifications(loadAllModifications(trans, wi.getID()));

                result.add(wi);
            }

            // Runs only after all rows are collected, since the ordered quantities are fetched for
            // the whole list at once and looked up per inventory.
            HashMap hash = getOrderedQtyForWearerInventory(trans, result);
            QuantityOrderedDTO qtyToBeOrderedDTO;
            int amount, toBeOrdered;
            for (i = 0; i < result.size(); i++) {
                wi = result.get(i);
                qtyToBeOrderedDTO = (QuantityOrderedDTO) hash.get(wi);
                wi.setWorkOrder(getReplacementWorkOrder(trans, wi.getID(), true));
                // Inventories without an entry in the map keep their default to-be-ordered value,
                // while the replacement work order is set for every row.
                if (qtyToBeOrderedDTO != null) {
                    // Amount still on order: work orders without replacement minus those marked
                    // for replacement plus replacement work orders.
                    amount = qtyToBeOrderedDTO.getQuantityWoNoReplacement()
                            - qtyToBeOrderedDTO.getQuantityMarkedForReplacement()
                            + qtyToBeOrderedDTO.getQuantityWoReplacement();

                    // Example: max 10, circulating 6 and an amount of 3 gives 1 still to be
                    // ordered; the result can be negative and is stored as is.
                    toBeOrdered = wi.getMaxInventory() - wi.getCircInventory() - amount;
                    wi.setToBeOrdered(toBeOrdered);
                }
            }
            return result;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWearerInventoriesEndDate(Transaction trans, long wearerID,
                                               Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement;

        try {
            sqlStatement = null;

            // Only inventories ending after the given date are moved back to it; those already
            // ending earlier keep their own end date.
            sqlStatement = " update WEARERINVENTORY set "
                         + "WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                         + "where WEARERINVENTORY.DATEINACTIVE > ? and " + "exists (select * "
                         + "from WEARERINVENTORY WINV, "
                         + "WEAREREMPLOYMENT WEMP "
                         + "where WINV.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID "
                         + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                         + "and WEMP.WEARER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            // The same date is bound both as the new end date and as the lower bound of the
            // filter.
            stmt.setDate(1, date);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(4, date);
            stmt.setLong(5, wearerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }




    @Override
    public void updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(Transaction trans, long customerID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement;

        try {
            sqlStatement = null;
            /**
             * Ends the inventories at the wearer's end date and puts
             * CIRCINVENTORY + FREEOFCHARGEQTY as ISSUEDQUIT.
             */
            sqlStatement = "update \n(select winv.dateinactive,  w.dateinactive thisDateInactive, "
                    + "winv.systemuser_id, winv.timestamp,\n               WINV.ISSUEDQUIT, WINV.CIRCINVENTORY + WINV.FREEOFCHARGEQTY QUITSUM \n" + "" +
                    "          from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W\n" + "" +
                    "         where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + "" +
                    "           and WEMP.WEARER_ID = W.WEARER_ID\n" + "" +
                    "           AND W.CUSTOMER_ID = ? \n" +
                    "           AND W.DATEINACTIVE < Winv.DATEINACTIVE)\n" +
                    "   set DATEINACTIVE = thisDateInactive,\n" +
                    "       SYSTEMUSER_ID                = ? ,\n" +
                    "       ISSUEDQUIT\t\t\t\t\t\t\t\t\t = QUITSUM, \n" +
                    "       TIMESTAMP                    = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The user id comes from the session profile here, not from the transaction as in the
            // other updates.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    @Override
    public boolean isWearerInventoryWFComplete(Transaction trans, long wearerEmpID,
                                               long wearerFunctionID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {
            // Counts standard inventory products of the function that the wearer employment has no
            // inventory for; zero means complete.
            sqlStatement = "select count(*) from STANDARDINVENTORY SI " + "where SI.WEARERFUNCTION_ID = ? " + "and not exists "
                    + "(select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI "
                    + "where WI.PRODUCT_ID = SI.PRODUCT_ID and WI.WEAREREMPLOYMENT_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, wearerEmpID);

            rs = stmt.executeQuery();
            // On a missing row or any error the handler is called and false is returned.
            if (rs.next()) {
                return rs.getInt(1) == 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Checks for a specific size if it is used in any
     * Wearer inventory.
     */
    @Override
    public boolean isSizeUsedByWearerInventory(Transaction trans, long sizeID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {

            // Only the existence of one row matters; the first row decides.
            sqlStatement = "select * from WEARERINVENTORY WI where WI.SIZEDEFINITION_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sizeID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves all products from the given customers
     */
    @Override
    public ArrayList<Product> getAllProducts(Transaction trans, ArrayList<Long> customerIDs,
                                             long languageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        ArrayList<Product> result = null;

        try {
            // The description prefers the requested language and falls back to the session
            // language via COALESCE.
            sqlStatement = "select distinct WINV.PRODUCT_ID, P.CODE, \n "
                    + "COALESCE( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + "and PRODUCT_DESC.LANGUAGE_ID = ?) \n"
                    + "         , (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + "and PRODUCT_DESC.LANGUAGE_ID = ?) \n"
                    + "         ) \n" + "from WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n"
                    + "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n"
                    + "      and WEMP.WEARER_ID = W.WEARER_ID \n" + "      and W.CUSTOMER_ID IN ("
                    + getParams(customerIDs.size()) + ") \n" + "      and WINV.PRODUCT_ID = P.PRODUCT_ID \n"
                    + "order by P.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            // fallback description in the language of the current session
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // Customer ids are bound after the two language parameters, matching their position in
            // the statement.
            for (Long l : customerIDs) {
                stmt.setLong(idx++, l.longValue());
            }

            rs = stmt.executeQuery();
            result = new ArrayList<Product>();
            Product p = null;
            while (rs.next()) {
                idx = 1;
                p = new Product(rs.getLong(idx++));
                p.setCode(rs.getString(idx++));
                p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                // Guards against duplicates in the list on top of the distinct in the query,
                // relying on Product equality.
                if (!result.contains(p)) {
                    result.add(p);
                }
            }
        } catch (Exception e) {
            // Any failure results in null rather than a partial list.
            result = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Updates changesperweek for a product in all inventories of a wearer.
     */
    @Override
    public void updateWearerInventoryChangesPerWeek(Transaction trans, long wearerID,
                                                    long productID, int changesPerWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        try {
            // Applies to every employment of the wearer, not a single one.
            sqlStatement = "update wearerinventory set changesperweek = ?, systemuser_id = ?, timestamp = ? "
                    + "where weareremployment_id in (select a.weareremployment_id from weareremployment a where a.wearer_id = ?) "
                    + "and product_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, changesPerWeek);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wearerID);
            stmt.setLong(5, productID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Checks if a wearer inventory for a function,product, max inventory already
     * exists in any of the functional wearers.
     */
    @Override
    public boolean existsWearerInventoryForWearerFunction(Transaction trans, long wearerFunctionID,
                                                          long productID, int maxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {

            // Matches on the exact max inventory value together with function and product.
            sqlStatement = "select * from weareremployment a, wearerinventory b where "
                    + "a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id "
                    + "and b.product_id = ? and b.maxinventory = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, productID);
            stmt.setInt(3, maxInventory);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads all wearer inventories for a product within a wearerfunction
     * that have the given max inventory.
     */
    @Override
    public ArrayList getAllWearerInventoriesForStandardInventory(Transaction trans, long wearerFunctionID,
                                                                 long productID, int prevMaxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        ArrayList all = new ArrayList();

        try {
            // Selects by the previous max inventory, so callers pass the value before any change.
            sqlStatement = "select b.wearerinventory_id from weareremployment a, wearerinventory b where "
                    + "a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id "
                    + "and b.product_id = ? and b.maxinventory = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, productID);
            stmt.setInt(3, prevMaxInventory);

            rs = stmt.executeQuery();
            WearerInventory wi;
            while (rs.next()) {
                wi = new WearerInventory(rs.getLong(1));
                // Each inventory is fully loaded with a separate call per row.
                load(trans, wi);
                all.add(wi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Counts the wearer inventories of a wearer employment.
     */
    @Override
    public int countWearerInventories(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {
            sqlStatement = null;
            sqlStatement = "select count(1) from wearerinventory wi where wi.weareremployment_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);

            rs = stmt.executeQuery();
            // count always yields a row, so the else branch is a guard only; errors also yield 0.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
