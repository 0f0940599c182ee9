package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDQualityGrade pdQualityGrade;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDSeason pdSeason;
    private IPDSeasonType pdSeasonType;
    private IPDWearerInvoiceCategory pdWearerInvoiceCategory;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long customerID = -1;
        long depID = -1;
        try {
            String sqlStatement =
                    "SELECT WEARERINVENTORY.WEARERINVENTORY_ID, WEARERINVENTORY.WEAREREMPLOYMENT_ID, WEARERINVENTORY.PRODUCT_ID, "
                            + "WEARERINVENTORY.SIZEDEFINITION_ID,"
                            + "   WEARERINVENTORY.FINISHINGMETHOD_ID, WEARERINVENTORY.EMBLEMTEMPLATE_ID, "
                            + " WEARERINVENTORY.SPECIALGRADE_ID, WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, "
                            + "WEARERINVENTORY.CIRCINVENTORY, WEARERINVENTORY.CHANGESPERWEEK, "
                            + " WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, WEARERINVENTORY.MAXFREEOFCHARGE,"
                            + " WEARERINVENTORY.DATEACTIVE, WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS,"
                            + " WEARERINVENTORY.SEASON_ID,  WEARERINVENTORY.RETURNEDQTY, "
                            + "WEARERINVENTORY.QTYTOBERETURNEDREPLACEMENT,"
                            + "WEARERINVENTORY.QTYTOBERETURNEDDECREASEMAX, "
                            + "WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE,"
                            + "WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE , WEARERINVENTORY.REMARK, "
                            + " WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, "
                            + "WEARERINVENTORY.ISSUEDQUIT, WEARERINVENTORY.QTYTOBERETURNEDDECREASEFREE, "
                            + "WEARERINVENTORY.RENTSTOPDEACTIVATEDBYITEM_ID " + " FROM WEARERINVENTORY ";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("customer");
                if (co != null) {
                    // The customer condition is consumed here and bound by hand below, so
                    // getSQLWhere never sees it; it also switches the query from a bare FROM to a
                    // join, which is why later clauses start with AND.
                    customerID = ((Long) co.value).longValue();
                    sc.removeCondition(co);
                    sqlStatement = sqlStatement
                            + ", WEAREREMPLOYMENT, WEARER \n";

                    // The distribution point filter is only honoured together with a customer
                    // filter; without a customer it stays in the criteria and goes through
                    // getSQLWhere like any other field.
                    co = sc.getConditionForField("distributionPoint");
                    if (co != null) {
                        sqlStatement = sqlStatement
                                + ",   DISTRIBUTIONPOINT ";
                        depID = ((Long) co.value).longValue();
                        sc.removeCondition(co);
                    }

                    sqlStatement = sqlStatement
                            + "where WEARERINVENTORY.weareremployment_id = WEAREREMPLOYMENT.weareremployment_id\n"
                            + "and WEAREREMPLOYMENT.wearer_id = WEARER.wearer_id \n"
                            + "and WEARER.customer_id = ? ";

                    // depID stays -1 unless a distributionPoint condition was found, so this
                    // clause and its bind variable appear only together with the DISTRIBUTIONPOINT
                    // table added above.
                    if (depID > -1) {
                        sqlStatement =
                                sqlStatement
                                        + "and DISTRIBUTIONPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID\n"
                                        + "   and DISTRIBUTIONPOINT.DEPARTMENT_ID = ?";
                    }
                }

                // These two flags add AND clauses with no WHERE of their own, so they produce
                // valid SQL only when the customer join above has already opened the WHERE clause.
                co = sc.getConditionForField("totalcircInventory");
                if (co != null) {
                    sqlStatement =
                            sqlStatement + "AND ((WEARERINVENTORY.Circinventory + WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("totalmaxInventory");
                if (co != null) {
                    sqlStatement =
                            sqlStatement + "AND ((WEARERINVENTORY.Maxinventory + WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
                    sc.removeCondition(co);
                }
            }

            // Conditions removed above are no longer in sc, so the generic clause covers only the
            // remaining fields.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // With a customer join the WHERE already exists, so the generic clause must be
                // appended with AND instead of starting a new WHERE.
                if (customerID < 0) {
                    sqlStatement = sqlStatement.concat(" where " + sqlWhere);
                } else {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }
            }

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the order the placeholders were appended: customer first,
            // then department, then the generic criteria.
            int idx = 1;
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }

            if (depID > -1) {
                stmt.setLong(idx++, depID);
            }

            // When hand-bound parameters come first, the generic binding must start at the next
            // free index; otherwise it starts at 1.
            if (sqlWhere != null && customerID > -1) {
                doBindVariables(idx, stmt, sc);
            } else {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // Column numbers follow the SELECT list above; adding or reordering a column there
                // shifts every index below.
                long id = rs.getLong(1);
                WearerInventory wearerinventory = new WearerInventory(id);
                // Marks rows as loaded from the database.
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                // getLong returns 0 for SQL NULL, so 0 is treated as "no emblem template" and left
                // null so the detail loading below skips it.
                if (rs.getLong(6) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }

                // Same 0-as-NULL rule for the special grade; load() tests wasNull instead, so a
                // stored id of 0 is read differently there.
                if (rs.getLong(7) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));
                }

                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargerQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getShort(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp(rs.getTimestamp(13));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));

                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                }
                wearerinventory.setReturnedQty(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
                wearerinventory.setRemark(rs.getString(24));
                wearerinventory.setDispenseCredit(rs.getInt(25));
                // The flag is true only for exactly "Y"; a NULL column makes getString return null
                // and this call throws.
                wearerinventory.setPersonalizedGarment(rs.getString(26).equals("Y"));
                wearerinventory.setIssuedQuit(rs.getLong(27));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(28));
                wearerinventory.setRentStopDeactivatedByItem_ID(rs.getInt(29));

                // Each row triggers several further queries on the same transaction, so the cost
                // grows with the number of rows returned.
                pdProduct.loadInfo(trans, wearerinventory.getProduct());
                pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
                pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());

                if (wearerinventory.getSpecialGrade() != null) {
                    pdQualityGrade.loadInfo(trans, wearerinventory.getSpecialGrade());
                }

                if (wearerinventory.getEmblemTemplate() != null) {
                    pdEmblemTemplate.loadInfo(trans, wearerinventory.getEmblemTemplate());
                }

                // The season type is read from the loaded season, so the season must be loaded
                // first.
                if (wearerinventory.getSeason() != null) {
                    pdSeason.loadInfo(trans, wearerinventory.getSeason());
                    pdSeasonType.loadInfo(trans, wearerinventory.getSeason()
                            .getSeasonType());
                }

                // Prices come either from the wearer function's price list or from the inventory's
                // own price records, never both; only the second path fills the default prices.
                if (takePriceFromWearerFunction(trans, wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(
                            pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(
                            pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));

                }

                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));

                wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(trans, wearerinventory.getID()));

                al.add(wearerinventory);
            }
        } catch (SQLException e) {
            // The SQL error is passed to the central handler; if it returns without throwing, al
            // may still be null or only partly filled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Fills an existing WearerInventory from the LOAD statement by its ID and then loads its
     * related details; throws NO_DATA_FOUND through the handler when no row matches.
     */
    @Override
    public void load(Transaction trans, WearerInventory po)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            WearerInventory wearerinventory = po;
            Connection con = trans.getConnection();
            // LOAD returns more columns than getCollection, in a different order after column 26,
            // so the indexes here do not match those above.
            stmt = con.prepareStatement(LOAD);

            stmt.setLong(1, wearerinventory.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                if (rs.getLong(6) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }

                long idSpecialgrade = rs.getLong(7);
                // Unlike getCollection, only SQL NULL means no special grade here; a stored 0
                // still creates a QualityGrade.
                if (rs.wasNull()) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(idSpecialgrade));
                }

                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargerQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getInt(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp(rs.getTimestamp(13));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                }
                wearerinventory.setReturnedQty(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));

                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
                wearerinventory.setRemark(rs.getString(24));
                wearerinventory.setDispenseCredit(rs.getInt(25));
                // As in getCollection, only exactly "Y" counts, and a NULL value throws.
                wearerinventory.setPersonalizedGarment(rs.getString(26).equals("Y"));
                wearerinventory.setLossChargeDate(rs.getDate(27));

                long id = rs.getLong(28);
                // Ids of 0 or below, including NULL read as 0, mean no loss charge invoice line.
                wearerinventory.setLossChargeInvoiceLine(id > 0 ? new InvoiceLineProduct(id)
                                : null);

                wearerinventory.setIssuedQuit(rs.getLong(29));
                wearerinventory.setSelectFlagReturn(rs.getInt(30));

                // wasNull must be checked right after the matching getLong, because it refers to
                // the last column read.
                long idContractPurchaseOrder = rs.getLong(31);
                if (rs.wasNull()) {
                    wearerinventory.setContractPurchaseOrder(null);
                } else {
                    wearerinventory.setContractPurchaseOrder(
                            new ContractPurchaseOrder(idContractPurchaseOrder));
                }

                long idContractPurchaseOrderLine = rs.getLong(32);
                if (rs.wasNull()) {
                    wearerinventory.setContractPurchaseOrderLine(null);
                } else {
                    wearerinventory.setContractPurchaseOrderLine(
                            new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
                }

                id = rs.getLong(33);
                if (!rs.wasNull()) {
                    wearerinventory.setWearerInvoiceCategory(
                            new WearerInvoiceCategory(id));
                } else {
                    wearerinventory.setWearerInvoiceCategory(null);
                }
                // A NULL old max inventory is stored as -1, so -1 means "no previous value" rather
                // than a real quantity.
                int oldValue = rs.getInt(34);
                if (!rs.wasNull()) {
                    wearerinventory.setOldMaxInventory(oldValue);
                } else {
                    wearerinventory.setOldMaxInventory(-1);
                }

                // Same -1 convention for a missing old changes-per-week value.
                oldValue = rs.getInt(35);
                if (!rs.wasNull()) {
                    wearerinventory.setOldChangesPerWeek(oldValue);
                } else {
                    wearerinventory.setOldChangesPerWeek(-1);
                }

                wearerinventory.setReplStillToBeCharged(rs.getString(36));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(37));
                wearerinventory.setRentStopDeactivatedByItem_ID(rs.getInt(38));

                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
                // Both lookups use only the ID and run before loadDetails, which relies on the
                // product, size, finishing method and order references set above.
                wearerinventory.setWorkOrder(getReplacementWorkOrder(trans, wearerinventory.getID()));

                this.loadDetails(trans, wearerinventory);

            } else {
                // An empty result is turned into the NO_DATA_FOUND error so callers get the same
                // handling as other SQL failures.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Resolves the owning customer through the employment and wearer tables; returns -1 when no
     * inventory row matches.
     */
    @Override
    public long getCustomerIDFromWearerInventory(Transaction trans, long wiID)
            throws ServerArchipelException {
        long customerID = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "  select w.customer_id " + "    from weareremployment we, wearer w, wearerinventory wi "
                            + "   where we.wearer_id = w.wearer_id "
                            + "     and wi.weareremployment_id = we.weareremployment_id "
                            + "     and wi.wearerinventory_id = ? ";
            stmt = trans.getConnection().prepareStatement(sqlStatement);
            stmt.setLong(1, wiID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerID = rs.getLong(1);
            }
        } catch (Exception e) {
            // Every exception, not just SQL ones, is passed to the handler here.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerID;
    }

    /**
     * Checks step by step whether the customer has the product, then its size, then its finishing
     * method defined; a missing level marks every level below it as not defined without querying.
     */
    @Override
    public void loadDetailForPLPCDefined(Transaction trans, PersistentObject po, long custID)
            throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) po;
        pdProduct.loadProductDefined(trans, wearerinventory.getProduct(), custID);
        if (!wearerinventory.getProduct().isProductDefined()) {
            // The size lookup is keyed on the product, so it is skipped once the product is not
            // defined for this customer.
            wearerinventory.getSizeDefinition().setProductSizeDefined(false);
        } else {
            pdSizeDefinition.loadProductSizeDefined(trans,
                    wearerinventory.getSizeDefinition(), custID, wearerinventory.getProduct()
                            .getID());
        }

        if (!wearerinventory.getSizeDefinition().isProductSizeDefined()) {
            wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(false);
        } else {
            // The finishing method check needs both product and size ids, so it runs only when the
            // size is defined.
            pdFinishingMethod.loadProductSizeFMDefined(trans,
                    wearerinventory.getFinishingMethod(), custID, wearerinventory.getProduct()
                            .getID(), wearerinventory.getSizeDefinition().getID());
        }

    }

    /**
     * Loads referenced master data, prices, credits and substitutes for an inventory whose own row
     * is already filled in; optional references are loaded only when present.
     */
    @Override
    public void loadDetails(Transaction trans, WearerInventory po) throws ServerArchipelException {
        WearerInventory wearerinventory = po;

        pdProduct.loadInfo(trans, wearerinventory.getProduct());
        pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
        pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());

        if (wearerinventory.getWearerInvoiceCategory() != null) {
            pdWearerInvoiceCategory.load(trans, wearerinventory.getWearerInvoiceCategory());
        }

        // Only the price-list price is set here; when the wearer function does not supply the
        // price, the actual and default prices are left as they are.
        if (takePriceFromWearerFunction(trans, wearerinventory)) {
            wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
        }

        wearerinventory.setAllWearerInventoryCredits(
                loadAllWearerInventoryCredits(trans, wearerinventory.getID()));

        wearerinventory.setNumberOfSubstitutes(
                getNumberOfSubstitutesForWearerInventory(trans, wearerinventory.getID()));

        // Order and order line are loaded separately because either may be null on its own.
        if (wearerinventory.getContractPurchaseOrder() != null) {
            pdContractPurchaseOrder.loadInfo(trans,
                    wearerinventory.getContractPurchaseOrder());
        }

        if (wearerinventory.getContractPurchaseOrderLine() != null) {
            pdContractPurchaseOrderLine.loadInfo(trans,
                    wearerinventory.getContractPurchaseOrderLine());
        }
    }

}
