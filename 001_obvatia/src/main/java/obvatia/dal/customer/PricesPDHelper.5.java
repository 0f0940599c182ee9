package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

    private boolean washCOGPriceSeparate = false;

    private boolean hasPriceRatification;

    public ArrayList findGeneralWeightPriceDiscount(Transaction trans, PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Invoice methods 2 and 4 select the SOIL = 'Y' rows. The same flag is stored on each
        // built object.
        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4);
        try {
            // The query is bounded by endDate, not date. Date only decides where collection stops
            // below.
            stmt = selectGeneralWeightPriceDiscount(trans, priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            // Rows are read until one starts strictly before date. For prices this yields every
            // row from endDate back to date, plus the first earlier one, which is still in force
            // at date. For a discount only the first row is returned. A row starting exactly on
            // date does not stop the loop.
            while (rs.next() && !found) {
                dt = rs.getDate(3);
                if (price) {
                    po = new GeneralWeightPrice(rs.getLong(1), rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList) priceDiscountList);
                    if (ABSUtil.compareSQLDates(dt, date) < 0)
                        found = true;
                } else {
                    found = true;
                    po = new GeneralWeightDiscount(rs.getLong(1), rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList) priceDiscountList);
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Null signals a handled failure, while an empty list means no rows matched.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Loads every weight price or discount of one weighing category per customer for the current
     * soil flag. It returns null if the failure happens before the list is created.
     */
    private ArrayList getAllCustomerWeighPriceDiscounts(Transaction trans, WeighingCategoryPerCustomer wCatPerCust, boolean price) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String text = ((price) ? "PRICE" : "DISCOUNT");
        boolean soil = (wCatPerCust.getInvoiceMethod() == 2
                || wCatPerCust.getInvoiceMethod() == 4);
        try {
            String sqlStatement = "select CUSTOMERWEIGHT" + text + "_ID, "
                    + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWEIGHT" + text + " "
                    + "where WEIGHINGCATEGPERCUSTOMER_ID = ? and "
                    + "SOIL = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wCatPerCust.getID());
            stmt.setString(2, soil ? "Y" : "N");
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity. Every row is still added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PersistentObject po = null;
                if (price) {
                    if (hasPriceRatification()) {
                        po = new CustomerWeightPrice(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7),
                                rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)
                        );
                    } else {
                        po = new CustomerWeightPrice(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7)
                        );
                    }
                } else {
                    if (hasPriceRatification()) {
                        po = new CustomerWeightDiscount(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7),
                                rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)
                        );
                    } else {
                        po = new CustomerWeightDiscount(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7)
                        );
                    }
                }
                // Columns 4 and 5 are the last editor. Creation user and time (6, 7) go through
                // the constructor.
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Single result with both fallback searches and the date cutoff enabled.
     */
    private PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, true, true, priceType);
    }

    /**
     * List variant with both fallback searches and the date cutoff enabled.
     */
    public ArrayList findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, int priceType, Date endDate) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, true, true, priceType, endDate);
    }

    /**
     * Builds a query for wash prices or discounts; price selects the PRICE or DISCOUNT table and
     * columns. Returns null after handling an exception, and the caller must close the statement.
     */
    private PreparedStatement selectCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                              boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();
        String text = ((price) ? "PRICE" : "DISCOUNT");
        try {
            String sqlStatement = "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                    + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                    + 1 + "  "
                    + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                    + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                    + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                    + "PLPC.CUSTOMER_ID = ? and "
                    + "PLPC.PRODUCT_ID = ? and "
                    + "PLPC.SIZEDEFINITION_ID = ? and "
                    + "PLPC.FINISHINGMETHOD_ID = ? "
                    + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
            );
            if (searchPriorTo) {
                sqlStatement += "and CWP.STARTDATE <= ? ";
            }
            if (price)
                sqlStatement += "and CWP.PRICETYPE = ? ";

            // fallbacks ranked after the exact match: special size, special finishing method, both special
            if (searchAny) {
                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 2 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 3 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 4 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                // Column 8 is the literal rank 1 to 4, so the exact match sorts before the
                // fallbacks, and within a rank the newest start date comes first.
                sqlStatement += " order by 8 asc, 3 desc";
            } else
                sqlStatement += " order by CWP.STARTDATE desc";

            // The binding order must match the placeholder order of the SQL built above. In each
            // block that is customer ID twice (subquery first, then PLPC.CUSTOMER_ID), product,
            // size, finishing method, then the optional product-line ID, date and price type, in
            // that order. Adding a condition to one block without binding it here shifts every
            // later value.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (plpc.getID() > 0)
                stmt.setLong(index++, plpc.getID());
            if (searchPriorTo)
                stmt.setDate(index++, date);
            if (price)
                stmt.setInt(index++, priceType);
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // Second block: the special size ID replaces the real size.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                // Third block: the special finishing method ID replaces the real one.
                stmt.setLong(index++, getSpecialFinishingMethodID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // Fourth block: both special IDs.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    @Override
    public PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, priceType, false);
    }

    public PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, boolean exactMatchPLPC) throws ServerArchipelException {
        // No price is looked up when every condition here holds: the price type is not 5, COG
        // prices are not kept separate, a price is requested, the customer line charges washes
        // only for COG, and the billing method is not 1.
        if (priceType != 5
                && !washCOGPriceSeparate
                && price && plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1)
            return null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerWashPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // Only the first row is used. Rows come sorted, so with searchAny that is the
            // best-ranked match and within a rank the latest start date. The result is null when
            // nothing matches.
            while (rs.next()) {
                long plpcID = rs.getLong(6);
                // With exactMatchPLPC, rows from the size or finishing fallbacks that belong to
                // another product line are skipped, not returned.
                if (exactMatchPLPC && plpcID != plpc.getID())
                    continue;
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3),
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    ((CustomerWashPrice) po).setPriority(rs.getInt(9));
                } else {
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3),
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                break;
            }
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException {
        // COG-enabled product lines without billing method 1 get no price list here, and the
        // result is null, not empty.
        if (price && plpc.isCOGEnabled(hasSsCogEnabled())
                && plpc.getBillingMethod() != 1)
            return null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // endDate bounds the query. Date is only the stop point in the loop.
            stmt = selectCustomerWashPriceDiscount(trans, plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // As with weight prices: collect rows newest first until one starts strictly before
            // date. Discounts return only the first row.
            while (rs.next() && !found) {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7);
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt,
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    if (ABSUtil.compareSQLDates(dt, date) < 0) {
                        found = true;
                    }
                    ((CustomerWashPrice) po).setEndDate(inactivateDateOfThePlpc);
                } else {
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt,
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
