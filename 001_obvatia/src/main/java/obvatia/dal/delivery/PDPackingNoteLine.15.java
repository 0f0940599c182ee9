package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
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
 * DAO for packing note lines. Queries join line, note, distribution point, department and
 * customer, so each line is priced against the customer list active on the note's delivery date.
 */
@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Holds -999 until loadAllForPackingAssistant loads the real id of the size "*" entry. That is
     * the customer list row used when no row exists for the exact size. Until then, the fallback
     * lookups search with -999.
     */
    private static long sizeStarID = -999L;

    /**
     * Γυρίζει το object PackingNoteLine και τα εξής Additional Info του :
     * a) packingnoteline.deliveredCogQty associated db field.
     * b) packingnoteline.deliveredamount associated db field.
     * c) packingnoteline.price
     * d) packingnoteline.priceCOG
     * e) packingnoteline.ProductListPerCustomer Object
     */
    @Override
    public PackingNoteLine loadAdditionalInfoPackingNoteLine(Transaction trans, long pnlID) throws ServerArchipelException {

        // Returns null when no line has this id. Otherwise the price and customer list are set
        // only when a customer list row matches the exact size or size "*".
        Connection con = trans.getConnection();
        PreparedStatement stmt = null, stmtPLPC = null;
        ResultSet rs = null;
        PackingNoteLine resultPNL = null;
        String sqlStatement =
                "SELECT pnl.deliveredcogqty, pnl.deliveredamount, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id," +
                " d.customer_id, pn.deliverydate " +
                "FROM packingnoteline pnl, packingnote pn, distributionpoint dp, department d " +
                "WHERE pnl.packingnote_id = pn.packingnote_id " +
                "AND pn.distributionpoint_id = dp.distributionpoint_id " +
                "AND dp.department_id = d.department_id " +
                "AND pnl.packingnoteline_id = ?";

        long productID, sizeID, finMetID, customerID;
        Date deliveryDate;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnlID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;
                resultPNL = new PackingNoteLine();
                resultPNL.setDeliveredCogQty(rs.getInt(index++));
                resultPNL.setDeliveredAmount(rs.getInt(index++));
                productID = rs.getLong(index++);
                sizeID = rs.getLong(index++);
                finMetID = rs.getLong(index++);
                customerID = rs.getLong(index++);
                deliveryDate = rs.getDate(index++);

                // The first result set and statement are closed here because rs is reused for the
                // customer list query. The finally block closes them again.
                rs.close();
                stmt.close();


                stmtPLPC = con.prepareStatement(
                        "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER " +
                        "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ");
                stmtPLPC.setLong(1, customerID);
                stmtPLPC.setLong(2, productID);
                stmtPLPC.setLong(3, sizeID);
                stmtPLPC.setLong(4, finMetID);
                stmtPLPC.setDate(5, deliveryDate);
                stmtPLPC.setDate(6, deliveryDate);
                rs = stmtPLPC.executeQuery();
                boolean found = false;
                long sizeFound = -1;
                if (rs.next()) {
                    found = true;
                    sizeFound = sizeID;
                } else { // με (+) στο  sizedefinition_id = SizeStarID
                    rs.close();
                    stmtPLPC.setLong(3, sizeStarID);
                    rs = stmtPLPC.executeQuery();
                    if (rs.next()) {
                        found = true;
                        sizeFound = sizeStarID;
                    }
                }

                if (found) {

                    // rs is whichever result set produced the match, exact size or "*". Only its
                    // first row is used.
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    plpc.setChargeWashesOnlyForCOG(rs.getInt(2));
                    ArrayList prices = null;

                    // The prices are read by the list id and by the size that matched, not always
                    // the line's own size.
                    prices = pdProductListPerCustomer.getPrices(trans, plpc.getID(), // <== prod.list
                            productID, sizeFound, finMetID, deliveryDate);


                    // An empty or null price list leaves both prices unset on the line, but the
                    // customer list is still attached.
                    if (prices != null && prices.size() > 0) {
                        // Element 0 is taken as the COG price and element 1 as the normal price.
                        resultPNL.setPriceCOG((Double) prices.get(0));
                        resultPNL.setPrice((Double) prices.get(1));
                    }
                    resultPNL.setProductListPerCustomer(plpc);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            try {
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null) {
                    stmtPLPC.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return resultPNL;
    }

    @Override
    public int[] computePrevStdAndNormAmounts(Transaction trans, long distributionPointId, long productId, long sizeId,
                                              long finishingMethodId, Date stockCountDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // Both values stay 0 when the query returns no row. SUM of no rows is NULL, and getInt
        // reads NULL as 0.
        int[] ret = new int[2]; // ret[0] = standardamount, ret[1] = deliveredamount
        try {
            sqlStatement =
                    "SELECT SUM(l.standardamount), SUM(l.deliveredamount) \n" +
                    "FROM packingnote n, status s, packingnoteline l \n" +
                    "WHERE n.packingnote_id = l.packingnote_id \n" +
                    "      AND n.status_id = s.status_id \n" +
                    "      AND n.distributionpoint_id = ? \n" +
                    "      AND n.deliverydate = ? \n" +
                    "      AND s.statustype = ? AND s.code <> ? \n" +
                    "      AND l.product_id = ? \n" +
                    "      AND l.sizedefinition_id = ? \n" +
                    "      AND l.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointId);
            stmt.setDate(idx++, stockCountDate);
            // Only notes of status type "PN" are summed, excluding status code "40".
            stmt.setString(idx++, "PN");
            stmt.setString(idx++, "40");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingMethodId);

            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                // Column order follows ret: standardamount first, then deliveredamount.
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = rs.getInt(idx++);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Returns only lines that have a matching customer list row, exact size first, then size "*".
     * Lines with no match are left out of the list.
     */
    @Override
    public ArrayList loadAllForPackingAssistant(Transaction trans, long packingNoteID, boolean setQtyToDeliver, boolean cleanCount, boolean onlyActivePLPC)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rsPLPC = null;
        boolean oneRecordFound = false; // δεν υπάρχει στον κατάλογο πελάτη

        Date pnDate = null;

        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // Checked without the lock; a second thread may load the value again, which only
            // repeats the same lookup.
            if (sizeStarID == -999) {
                synchronized (PDPackingNoteLine.class) {
                    sizeStarID = pdSizeDefinition.getSizeStarID(trans);
                }
            }

            // This statement is prepared once and rebound for every line. Its parameter count
            // depends on the flags: four ids, plus two delivery dates when onlyActivePLPC is set.
            stmtPLPC = con.prepareStatement(
                    " select " +
                    "/*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/" +
                    " PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, PLPC.CODEUNIQUELY, " +
                    "DECODE( PLPC.MINQTYTODELIVER, 0, P.MINQTYTODELIVER, NULL, P.MINQTYTODELIVER, PLPC.MINQTYTODELIVER )," +
                    " DECODE(PLPC.MAXQTYTODELIVER, 0, P.MAXQTYTODELIVER, NULL, P.MAXQTYTODELIVER, PLPC.MAXQTYTODELIVER) " +
                    " from PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " +
                    "  where PLPC.CUSTOMER_ID = ? and " +
                    " PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? " +
                    " and PLPC.FINISHINGMETHOD_ID = ?" +
                    " AND PLPC.PRODUCT_ID=P.PRODUCT_ID " + (cleanCount ? "and PLPC.CLEANCOUNT='Y'" : "") +
                    (onlyActivePLPC ? " AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ? " : " "));
            String sqlStatement = new StringBuilder().append("SELECT A.PACKINGNOTELINE_ID,A.PACKINGSEQUENCE, P.PRODUCT_ID,  P.CODE, ").append(
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))).append(", ").append(
                    "S.SIZEDEFINITION_ID, ").append(getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))).
                    append(", ").append("F.FINISHINGMETHOD_ID, ").append(
                    getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))).append(", ").
                    append(" A.TOBEDELIVEREDAMOUNT, ").append(" A.DELIVEREDAMOUNT, ").append(" C.CUSTOMER_ID, ").append(" N.DELIVERYDATE ").append(
                    "FROM PACKINGNOTELINE A, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F, PACKINGNOTE N, CUSTOMER  c, DEPARTMENT  DEP, DISTRIBUTIONPOINT      DP ").
                    append("WHERE A.PRODUCT_ID = P.PRODUCT_ID AND ").append("A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND ").
                    append("A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND ").append("A.PACKINGNOTE_ID = N.PACKINGNOTE_ID AND ").
                    append("N.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND ").append("DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND ").
                    append("C.CUSTOMER_ID = DEP.CUSTOMER_ID AND ").append("").
                    append("A.PACKINGNOTE_ID= ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity. The list still grows for any number
            // of lines.
            al = new ArrayList(rs.getFetchSize());

            ProductListPerCustomer plpc;
            while (rs.next()) {
                // The reads below must follow the SELECT column order: line, sequence, product
                // code and description, size, finishing method, amounts, customer, delivery date.
                int idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setPackingSequence(rs.getInt(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.getProduct().setCode(rs.getString(idx++));
                packingNoteLine.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.getSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(),
                        rs.getString(idx++));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.getFinishingMethod().setAllDescriptions(getSession().getCurrentLanguage(),
                        rs.getString(idx++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.setPackingNote(new PackingNote(packingNoteID));
                // Distribution point and department are empty holders; only the customer id and
                // delivery date are filled, for the customer list lookup.
                packingNoteLine.getPackingNote().setDistributionPoint(new DistributionPoint());
                packingNoteLine.getPackingNote().getDistributionPoint().setDepartment(new Department());
                packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                packingNoteLine.getPackingNote().setDeliveryDate(rs.getDate(idx++));

                int index = 1;
                stmtPLPC.setLong(index++, packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().getCustomer().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getSizeDefinition().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());

                if (onlyActivePLPC) {
                    stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                    stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                }
                rsPLPC = stmtPLPC.executeQuery();

                // αν δεν βρει εγγραφή στον κατάλογο πελάτη, ψάχνει ξανά με size = *
                oneRecordFound = true;
                if (!rsPLPC.next()) {
                    oneRecordFound = false;
                    index = 1;
                    stmtPLPC.setLong(index++, packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().getCustomer().getID());
                    stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                    // The retry rebinds every parameter, but only the size changes to size "*".
                    stmtPLPC.setLong(index++, sizeStarID);
                    stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());

                    if (onlyActivePLPC) {
                        stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                        stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                    }

                    rsPLPC = stmtPLPC.executeQuery();

                    if (!rsPLPC.next()) {
                        oneRecordFound = false;
                    } else {
                        oneRecordFound = true;
                    }
                }

                if (oneRecordFound) {
                    plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
                    plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                    // Any value other than "Y" means false. A NULL CODEUNIQUELY would make equals
                    // throw, and the handler catches it.
                    plpc.setCodeUniquely(rsPLPC.getString(3).equals("Y"));
                    if (setQtyToDeliver) {
                        // If both the customer and product values are NULL, wasNull keeps the
                        // list's existing min and max. They are also left unset when
                        // setQtyToDeliver is false.
                        int res = rsPLPC.getInt(4); // minQtyDelvr
                        if (!rsPLPC.wasNull()) {
                            plpc.setMinQtyToDeliver(res);
                        }

                        res = rsPLPC.getInt(5); // maxQtyDelvr
                        if (!rsPLPC.wasNull()) {
                            plpc.setMaxQtyToDeliver(res);
                        }
                    }
                    packingNoteLine.setProductListPerCustomer(plpc);
                    al.add(packingNoteLine);
                } // oneRecordFound
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsPLPC != null) {
                    rsPLPC.close();
                }
                if (stmtPLPC != null) {
                    stmtPLPC.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    /**
     * Ελέγχει αν το δελτίο αποστολής είναι άδειο, δηλαδή αν το άθροισμα των παραδοθεισών
     * ποσοτήτων των γραμμών του και του μικτού βάρους των δοχείων του είναι μηδέν.
     * @param pnID : το PackingNote.ID
     * @return true αν το άθροισμα είναι μηδέν, αλλιώς false
     */
    @Override
    public boolean isPackingNoteEmpty(Transaction trans, long pnID) throws ServerArchipelException {

        int count = -1;

        String sqlString =
                " SELECT NVL(  SUM (PNL.DELIVEREDAMOUNT), 0 )  " +
                "\t\t\t\t+  " +
                "\t\t\t\tNVL ( " +
                "( SELECT SUM (PNC.GROSSWEIGHT) " +
                " FROM PACKINGNOTECONTAINER PNC " +
                "WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID )" +
                ", 0)  " +
                "FROM   " +
                "PACKINGNOTE PN, PACKINGNOTELINE PNL  " +
                "WHERE  " +
                "PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID(+) " +
                " AND PN.PACKINGNOTE_ID = " + pnID +
                " GROUP BY PN.PACKINGNOTE_ID";
        // A note id that does not exist gives no row and becomes -1, so the method returns false,
        // not true.
        count = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString), -1);
        return (count == 0);
    }

    /**
     * Ενημερώνει την παραδοθείσα ποσότητα της γραμμής δελτίου αποστολής
     * @param isLOG boolean
     * @param qty int
     * @param pnlID long
     * @throws ServerArchipelException
     */
    @Override
    public void updateDeliveredQy(Transaction trans, boolean isLOG, int qty, long pnlID, boolean updateByAdding)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // With updateByAdding, qty is added to the stored values; otherwise it replaces them.
            // The same qty goes to every quantity column.
            if (updateByAdding) {
                sqlStatement = new StringBuilder().append("update packingnoteline pnl set ").append(
                        isLOG ? "" : "deliveredCogQty = deliveredCogQty + ?, ").append("deliveredamount = deliveredamount + ?, ").
                        append("actualdelivery = actualdelivery + ?, ").append("SYSTEMUSER_ID = ?, ").append("TIMESTAMP = ? ").
                        append("where pnl.packingnoteline_id = ? ").toString();
            } else {
                sqlStatement = new StringBuilder().append("update packingnoteline pnl set ").append(
                        isLOG ? "" : "deliveredCogQty = ?, ").append("deliveredamount = ?, ").
                        append("actualdelivery = ?, ").append("SYSTEMUSER_ID = ?, ").append("TIMESTAMP = ? ").
                        append("where pnl.packingnoteline_id = ? ").toString();
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            if (!isLOG) {
                stmt.setInt(index++, qty);
            }
            stmt.setInt(index++, qty);
            stmt.setInt(index++, qty);
            stmt.setLong(index++, trans.getSysUserID());
            // The stamp is the server time and user of this transaction.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, pnlID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Επιστρέφει τους κωδικούς των προϊόντων των δελτίων αποστολής που δεν έχουν κατηγορία ζύγισης
     * @param packingNotes : ArrayList με τα ids των δελτίων αποστολής
     * @return ArrayList<String> με τα product.code, ή null αν δεν δοθούν δελτία αποστολής
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(Transaction trans,
                                                                       ArrayList<Long> packingNotes) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList products = new ArrayList();

        // Null or empty input returns null before any query, so callers must tell null apart from
        // an empty list.
        if (packingNotes == null || packingNotes.isEmpty()) {
            return null;
        }
        try {
            sqlStatement =
                    "select distinct p.code,\n" +
                    "       p.weighingcategory_id\n" +
                    "from packingnoteline pnl,product p\n" +
                    "where pnl.product_id = p.product_id\n" +
                    "      and pnl.packingnote_id in ( ";
            StringBuilder sqlStatementSB = new StringBuilder();
            for (int i = 0; i < packingNotes.size(); i++) {
                // The ids are written into the IN list as numbers, one per note. A null element
                // would throw on longValue.
                sqlStatementSB.append(packingNotes.get(i).longValue());
                if (i < packingNotes.size() - 1) {
                    sqlStatementSB.append(",");
                }
            }
            sqlStatement = sqlStatement + sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            rs = stmt.executeQuery();

            String code;
            while (rs.next()) {
                code = rs.getString(1);
                // The category value is read only so wasNull can test it for NULL.
                rs.getLong(2);
                if (rs.wasNull()) {
                    // DISTINCT on code and category gives each code with a NULL category once.
                    products.add(code);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return products;

    }
}
