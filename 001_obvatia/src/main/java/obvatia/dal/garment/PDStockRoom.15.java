package obvatia.dal.garment;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDSizeDefinition;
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

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom{

    private IPDSizeDefinition pdSizeDefinition;

    // CACHED ID OF THE '*' SIZE DEFINITION
    private static Long sizeStarID;

    /**
     * RETURNS NULL WHEN NO SOURCE GIVES A STOCKROOM. SQL ERRORS ARE PASSED TO THE EXCEPTION
     * HANDLER AND WHATEVER WAS FOUND SO FAR IS RETURNED.
     */
    @Override
    public StockRoom getDefaultStockroomForPLPC(Transaction trans,
                                                long customerID, long productID, long sizeID,
                                                long finishingMethodID, long reasonCodeID,
                                                boolean checkAlsoPLPC, long businessUnitID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null,         // FOR THE STOCKROOM
                stmtStockRoom = null, // FOR THE STOCKROOM
                stmtReasonCode = null, // FOR THE REASON CODE
                stmtCustomerActivities = null; // FOR THE CUSTOMER ACTIVITIES
        ResultSet rs = null,
                rsStockRoom = null,
                rsReasonCode = null,
                rsCustomerActivities = null;;
        StockRoom defaultStockroom = null;
        Date currentDate = new Date(System.currentTimeMillis());
        long defaultStockroomID = -1;
        // -1 MEANS USE THE CURRENT BUSINESS UNIT OF THE SESSION.
        businessUnitID = businessUnitID == -1 ? getSession().getCurrentBusinessUnit().getID()
                : businessUnitID;
        int i = 10;
        try {
            // IF CHECKALSOPLPC -> DEFAULT STOCKROOM COMING FROM PRODUCTLISTPERCUSTOMER
            if (checkAlsoPLPC) {
                stmt = getStatementForDefaultStockroomForPLPC(trans,
                        currentDate, customerID, productID,
                        sizeID, finishingMethodID, reasonCodeID, checkAlsoPLPC);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // STOCKROOM START FROM POSITION 1
                    int index = 1;
                    i = 10;
                    // LOOP ON ELEMENS, FROM 10 TO 1
                    while (i > 0) {
                        defaultStockroomID = rs.getLong(index++);// AFTER INCREMENT
                        // IF WASNULL SKIP THE FIXED COLUMN AND GO TO THE NEXT LEVEL
                        if (rs.wasNull()) {
                            index++;
                            if (i == 3)
                                i = 2;
                            i--;
                            continue;
                        } else {
                            // STOCKROOM FOUND AT THIS LEVEL
                            defaultStockroom = new StockRoom(defaultStockroomID);
                            // LEVEL 1 IS THE CUSTOMER ORDERING STOCKROOM, WHICH HAS NO FIXED
                            // COLUMN.
                            if (i > 1)
                                defaultStockroom.setFixedStockroom("Y".equals(rs.getString(index++)));
                            defaultStockroom.setStockroomDefinedAtLevel(i);
                            // ONLY LEVEL 10 IS THE PLPC COLUMN.
                            defaultStockroom.setStockroomIsNotOfPLPC(i == 10 ? false : true);
                            break;
                        }
                    }
                }
            }
            // IF CHECKALSOPLPC AND STOCKROOMID == NULL OR CANT FIND DEFAULD STOCKROOM(EXTRA CHECK)
            // SECOND, ALL QUERY WITHOUT PRODUCTLISTPERCUSTOMER, WHICH MEANS 9 ELEMENTS
            if (!checkAlsoPLPC || (checkAlsoPLPC && defaultStockroom == null) || i == 1) {
                i = 10;
                // THE STATEMENT OF THE FIRST PASS IS CLOSED BEFORE THE VARIABLE IS REUSED.
                DbUtils.close(stmt);
                stmt = getStatementForDefaultStockroomForPLPC(trans,
                        currentDate, customerID, productID,
                        sizeID, finishingMethodID, reasonCodeID, false); // SECOND, CHECKALSOPLPC == FALSE
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // STOCKROOM START FROM 1 INDEX, SIMILAR TO ABOVE
                    int index = 1;
                    // WITHOUT PLPC THE FIRST PAIR IS PGPC, SO COUNTING STARTS AT 9 AND A LEVEL
                    // KEEPS THE SAME NUMBER IN BOTH PASSES.
                    i = 9;
                    while (i > 0) {
                        defaultStockroomID = rs.getLong(index++);
                        if (rs.wasNull()) {
                            index++;
                            if (i == 3)
                                i = 2;
                            i--;
                            continue;
                        } else {
                            defaultStockroom = new StockRoom(defaultStockroomID);
                            if (i > 1)
                                defaultStockroom.setFixedStockroom("Y".equals(rs.getString(index++)));
                            defaultStockroom.setStockroomDefinedAtLevel(i);
                            defaultStockroom.setStockroomIsNotOfPLPC(i == 10 ? false : true);
                            break;
                        }
                    }
                }
            }
            // FALL BACK TO THE STOCKROOM OF THE REASON CODE
            if ((defaultStockroom == null || i == 1) && reasonCodeID > 0) {
                String sqlStatementReasonCode = "select spr.defaultstockroom_id, spr.fixedstockroom"
                        + " from stockroomsperreasoncode spr"
                        + " join reasoncode rc on spr.reasoncode_id = rc.reasoncode_id and spr.businessunit_id = ? "
                        + " where rc.reasoncode_id = ?";

                stmtReasonCode = con.prepareStatement(sqlStatementReasonCode);
                stmtReasonCode.setLong(1, businessUnitID);
                stmtReasonCode.setLong(2, reasonCodeID);
                rsReasonCode = stmtReasonCode.executeQuery();
                if (rsReasonCode.next()) {
                    long defaultStockroomIDrc = rsReasonCode.getLong(1);
                    // GETLONG GIVES 0 FOR A NULL ID, SO AN EMPTY DEFAULT LEAVES THE EARLIER RESULT
                    // IN PLACE.
                    if (defaultStockroomIDrc > 0) {
                        defaultStockroomID = defaultStockroomIDrc;
                        defaultStockroom = new StockRoom(defaultStockroomID);
                        // THE REASON CODE RESULT SETS NO LEVEL AND NO PLPC FLAG.
                        defaultStockroom.setFixedStockroom("Y".equals(rsReasonCode.getString(2)));
                    }
                }
            }
            if (defaultStockroom != null) {
                // THE PRIORITY COLUMN AND ITS BUSINESS UNIT PARAMETER ARE ADDED ONLY FOR A REASON
                // CODE; THE PARAMETER INDEX SHIFTS WITH THEM. THE OUTER JOIN KEEPS THE STOCKROOM
                // WHEN IT DOES NOT SERVICE THIS BUSINESS UNIT, AND THEN GETINT GIVES PRIORITY 0.
                String sqlStatementStockRoom = "select s.code, s.name "
                        + (reasonCodeID > 0 ? ", sbu.priority " : "")
                        + " from stockroom s " + (reasonCodeID > 0 ? "left outer join stockroomsservicingbu sbu on sbu.stockroom_id = s.stockroom_id and sbu.businessunit_id = ? " : "")
                        + " where s.stockroom_id = ?";

                stmtStockRoom = con.prepareStatement(sqlStatementStockRoom);
                int idx = 1;
                if (reasonCodeID > 0)
                    stmtStockRoom.setLong(idx++, businessUnitID);
                stmtStockRoom.setLong(idx, defaultStockroomID);
                rsStockRoom = stmtStockRoom.executeQuery();
                if (rsStockRoom.next()) {
                    defaultStockroom.setCode(rsStockRoom.getString(1));
                    defaultStockroom.setName(rsStockRoom.getString(2));
                    if (reasonCodeID > 0)
                        defaultStockroom.setPriorityPerBu(rsStockRoom.getInt(3));
                }
            }
            // LAST RESORT: A STOCKROOM SERVICING A BUSINESS UNIT THAT PROCESSES THE CUSTOMER'S
            // ACTIVITY FOR THIS PRODUCT'S GROUP. ORDERED BY PRIORITY ASCENDING, SO THE FIRST ROW
            // IS THE LOWEST PRIORITY NUMBER. LEVEL 0 MARKS THIS SOURCE.
            if (defaultStockroom == null) {
                String sqlStatementCustomerActivities = "select distinct st.stockroom_id, st.code, st.name, sbu.priority " + " from stockroom st, stockroomsservicingbu sbu, customeractivities ca, productgroup pg, product p "
                        + " where st.stockroom_id = sbu.stockroom_id and pg.productgroup_id = p.productgroup_id and pg.activity_id = ca.activity_id "
                        + " and ca.customer_id = ? and ca.processbusinessunit_id = sbu.businessunit_id and p.product_id = ? order by sbu.priority asc";
                stmtCustomerActivities = con.prepareStatement(sqlStatementCustomerActivities);
                stmtCustomerActivities.setLong(1, customerID);
                stmtCustomerActivities.setLong(2, productID);
                rsCustomerActivities = stmtCustomerActivities.executeQuery();
                if (rsCustomerActivities.next()) {
                    long defaultStockroomIDca = rsCustomerActivities.getLong(1);
                    if (defaultStockroomIDca > 0) {
                        defaultStockroom = new StockRoom(defaultStockroomIDca);
                        defaultStockroomID = defaultStockroomIDca;
                        defaultStockroom = new StockRoom(defaultStockroomID);
                        defaultStockroom.setCode(rsCustomerActivities.getString(2));
                        defaultStockroom.setName(rsCustomerActivities.getString(3));
                        defaultStockroom.setStockroomDefinedAtLevel(0);
                        defaultStockroom.setStockroomIsNotOfPLPC(true);
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            try {
                // EACH RESOURCE IS CLOSED ONLY IF ITS STEP RAN.
                DbUtils.close(rs, stmt);
                if(rsStockRoom != null)
                    rsStockRoom.close();
                if(stmtStockRoom != null)
                    stmtStockRoom.close();
                if(rsReasonCode != null)
                    rsReasonCode.close();
                if(stmtReasonCode != null)
                    stmtReasonCode.close();
                if(rsCustomerActivities != null)
                    rsCustomerActivities.close();
                if(stmtCustomerActivities != null)
                    stmtCustomerActivities.close();
            } catch (Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }
        return defaultStockroom;
    }

    /**
     * ONE ENTRY PER DISTINCT STOCKROOM SERVICING A BUSINESS UNIT THAT PROCESSES THE CUSTOMER'S
     * ACTIVITY FOR THIS PRODUCT. ON ERROR RETURNS NULL, NOT AN EMPTY LIST.
     */
    @Override
    public ArrayList getAllStockRoomsServicedByBUForCustomerProduct(Transaction trans,
                                                                    long customerID, long productID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stockrooms = null;
        try {
            stockrooms = new ArrayList();
            String sqlStatement = "select distinct st.stockroom_id, st.code, st.name "
                    + " from stockroom st, stockroomsservicingbu sbu, customeractivities ca, productgroup pg, product p "
                    + " where st.stockroom_id = sbu.stockroom_id and pg.productgroup_id = p.productgroup_id and pg.activity_id = ca.activity_id "
                    + " and ca.customer_id = ? and ca.processbusinessunit_id = sbu.businessunit_id and p.product_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                StockRoom sr = new StockRoom(rs.getLong(idx++));
                sr.setCode(rs.getString(idx++));
                sr.setName(rs.getString(idx++));
                stockrooms.add(sr);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockrooms;
    }

    /**
     * LOADS THE ID OF THE '*' SIZE DEFINITION ONCE AND CACHES IT
     *
     * @param trans TRANSACTION
     */
    public long getSizeStarID(Transaction trans)
            throws ServerArchipelException {
        // THE ID IS STATIC, SO ONE LOOKUP IS SHARED BY ALL INSTANCES. THE CLASS LOCK KEEPS
        // CONCURRENT CALLERS FROM LOADING IT TWICE.
        synchronized (PDStockRoom.class) {
            if(sizeStarID == null)
                sizeStarID= pdSizeDefinition.getSizeStarID(trans);
        }
        return sizeStarID;
    }

    /**
     * RETURNS NULL WHEN THE ID DOES NOT EXIST OR THE QUERY FAILS.
     */
    @Override
    public StockRoom getCodeAndName(Transaction trans, long stockroomID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;          // FOR THE STOCKROOM
        ResultSet rs = null;
        StockRoom defaultStockroom = null;
        try {
            String sqlStatement = "select s.code, s.name from stockroom s where s.stockroom_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                defaultStockroom = new StockRoom(stockroomID);
                defaultStockroom.setCode(rs.getString(1));
                defaultStockroom.setName(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return defaultStockroom;
    }

    /**
     * BUILDS THE STATEMENT THAT READS THE DEFAULT STOCKROOM OF EVERY LEVEL
     */
    public PreparedStatement getStatementForDefaultStockroomForPLPC(
            Transaction trans,
            Date currentDate,
            long customerID, long productID,
            long sizeID, long finishingMethodID,
            long reasonCodeID,
            boolean checkAlsoPLPC)
            throws ServerArchipelException, SQLException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // COLUMN LAYOUT WITH PLPC: 1-2 PLPC, 3-4 PGPC, 5-6 PPSS, 7-8 PS, 9-10 PPS, 11-12 P, 13-14
        // PPGS, 15-16 PG (ID, FIXED PAIRS), 17 CUSTOMER ORDERING STOCKROOM WITH NO FIXED FLAG.
        // WITHOUT PLPC EVERY POSITION SHIFTS DOWN BY 2. THE CALLER READS THESE PAIRS BY POSITION.
        String sqlSelect = "select "
                + (checkAlsoPLPC ? "  plpc.defaultstockroom_id, plpc.fixedstockroom, " : " ")
                + "  pgpc.defaultstockroom_id, pgpc.fixedstockroom,"
                + "  ppss.defaultstockroom_id, ppss.fixedstockroom,"
                + "  ps.defaultstockroom_id, ps.fixedstockroom,"
                + "  pps.defaultstockroom_id, pps.fixedstockroom,"
                + "  p.defaultstockroom_id, p.fixedstockroom,"
                + "  case "
                + "  when ps.specialsize = 'Y' and ppgs.specialsdefaultstockroom_id is not null then"
                + "    ppgs.specialsdefaultstockroom_id"
                + "  else"
                + "    ppgs.defaultstockroom_id"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and ppgs.specialsdefaultstockroom_id is not null then"
                + "    ppgs.specialsfixedstockroom"
                + "  else"
                + "    ppgs.fixedstockroom"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and pg.specialsdefaultstockroom_id is not null then"
                + "    pg.specialsdefaultstockroom_id"
                + "  else"
                + "    pg.defaultstockroom_id"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and pg.specialsdefaultstockroom_id is not null then"
                + "    pg.specialsfixedstockroom"
                + "  else"
                + "    pg.fixedstockroom"
                + "  end case,  "
                + "  c.orderingstockroom_id, ";
        String sqlWhere = " from "
                + (checkAlsoPLPC ? "productlistpercustomer plpc, " : "")
                + "  productgrouppercustomer pgpc, "
                + "  productsize ps left outer join plantproductsizesettings ppss on "
                + "              ps.product_id = ppss.product_id and ps.sizedefinition_id = ppss.sizedefinition_id and ppss.plant_id = ?, "
                + "  product p left outer join plantproductsettings pps on p.product_id = pps.product_id and pps.plant_id = ?,"
                + "  productgroup pg left outer join plantproductgroupsettings ppgs on pg.productgroup_id = ppgs.productgroup_id and ppgs.plant_id = ?,"
                + "  customer c "
                + "where "
                + (checkAlsoPLPC ? "plpc.product_id = p.product_id and" : "")
                + "      p.productgroup_id = pg.productgroup_id and"
                + "      pgpc.productgroup_id = pg.productgroup_id and"
                + (checkAlsoPLPC ? "      pgpc.customer_id = plpc.customer_id and" : "")
                + "      ps.product_id = p.product_id and"
                + (checkAlsoPLPC ? "      ((ps.sizedefinition_id = plpc.sizedefinition_id) or (plpc.sizedefinition_id = (select s.sizedefinition_id from sizedefinition s where s.code = '*'))) and" : "")
                + "      c.customer_id = pgpc.customer_id  and"
                + "      pgpc.customer_id = ? and "
                + "      p.product_id = ? and"
                + "      ps.sizedefinition_id = ? "
                + (checkAlsoPLPC
                ? "  and plpc.finishingmethod_id = ? and"
                + "      plpc.dateactive <= ? and"
                + "      plpc.dateinactive >= ?"
                : "");
        String sqlStatement = sqlSelect + " 1 " + sqlWhere
                + (reasonCodeID > 0
                ? " UNION " + sqlSelect + " 2 " + sqlWhere
                + " ORDER BY "
                + (checkAlsoPLPC ? "18" : "16")
                : "");
        stmt = con.prepareStatement(sqlStatement);
        // PARAMETER ORDER FOLLOWS THE PLACEHOLDERS IN THE TEXT: THE THREE PLANT IDS OF THE OUTER
        // JOINS IN THE FROM CLAUSE COME FIRST, THEN CUSTOMER, PRODUCT, SIZE, THEN THE PLPC
        // FINISHING METHOD AND THE TWO DATES.
        int sqlIndex = 1;
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, customerID);
        stmt.setLong(sqlIndex++, productID);
        stmt.setLong(sqlIndex++, sizeID);
        if (checkAlsoPLPC) {
            stmt.setLong(sqlIndex++, finishingMethodID);
            stmt.setDate(sqlIndex++, currentDate);
            stmt.setDate(sqlIndex++, currentDate);
        }
        if (reasonCodeID > 0) {
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, customerID);
            stmt.setLong(sqlIndex++, productID);
            // THE UNION BRANCH BINDS THE '*' SIZE ID WHERE THE FIRST BRANCH BINDS SIZEID.
            synchronized (PDStockRoom.class) {
                stmt.setLong(sqlIndex++, getSizeStarID(trans));
            }
            if (checkAlsoPLPC) {
                stmt.setLong(sqlIndex++, finishingMethodID);
                stmt.setDate(sqlIndex++, currentDate);
                stmt.setDate(sqlIndex++, currentDate);
            }
        }
        return stmt;
    }

    /**
     * THIS METHOD RETURNS THE STOCKLABELS OF THE STOCKROOM, NEW OR NOT NEW
     */
    @Override
    public ArrayList getAllStockLabels(Transaction trans, boolean isNew, long stockRoomID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // THE OUTER JOIN WITH "OR SPR.STOCKROOM_ID IS NULL" ALSO RETURNS STICKER TYPES WITH NO
            // SETTING. THEY GET AUTOPRINT FALSE AND A USER ID OF 0.
            String sqlStatement = "select prs.dialog_id, d.code, prs.typeofmerchandise, spr.autoprint, spr.systemuser_id, spr.timestamp\n"+
            "  from printingreceptionstickers prs\n" +
            "  left outer join stockroomprintingstickers spr\n" +
            "    on prs.printingreceptionstickers_id = spr.printingreceptionstickers_id,\n" +
            " dialogs d\n" +
            " where prs.dialog_id = d.dialog_id\n" +
            "   and prs.new = ?\n" +
            "   and (spr.stockroom_id = ? or spr.stockroom_id is null)\n" +
            " order by prs.dialog_id, prs.typeofmerchandise";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, isNew ? "Y" : "N");
            stmt.setLong(2, stockRoomID);
            rs = stmt.executeQuery();
            // THE FETCH SIZE ONLY SETS THE STARTING CAPACITY; THE LIST GROWS AS NEEDED.
            al = new ArrayList(rs.getFetchSize());
            int idx = 0;
            StockLabels stockLabels = new StockLabels();
            while (rs.next()) {
                long id = rs.getLong(1);
                // A NEW OBJECT STARTS WHEN THE DIALOG ID CHANGES. LATER ROWS OF THE SAME DIALOG
                // ADD THEIR MERCHANDISE TYPE AND OVERWRITE THE USER AND TIMESTAMP, SO THE LAST
                // ROW'S VALUES ARE KEPT.
                if (stockLabels.getID() != id) {
                    stockLabels = new StockLabels(id);
                    al.add(stockLabels);
                }
                stockLabels.setDialogName(rs.getString(2));
                int tom = rs.getInt(3);
                String autoP = rs.getString(4);
                boolean autoPrint;
                // WASNULL REFERS TO THE AUTOPRINT COLUMN JUST READ; A NULL VALUE MEANS NO SETTING,
                // WHICH IS FALSE.
                if (rs.wasNull())
                    autoPrint = false;
                else
                    autoPrint = "Y".equals(autoP);
                // TYPES 1 TO 4 MAP TO GENERAL, GARMENTS, EMBLEMS AND SALES. ANY OTHER TYPE IS
                // IGNORED.
                switch (tom) {
                    case 1:
                        stockLabels.setGeneral(autoPrint);
                        break;
                    case 2:
                        stockLabels.setGarments(autoPrint);
                        break;
                    case 3:
                        stockLabels.setEmblems(autoPrint);
                        break;
                    case 4:
                        stockLabels.setSales(autoPrint);
                        break;
                    default:
                        break;
                }
                stockLabels.setSystemUserID(rs.getLong(5));
                stockLabels.setTimestamp(rs.getTimestamp(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * USES ITS OWN TRANSACTION FROM THE SESSION AND RELEASES IT IN FINALLY, ALSO ON ERROR. ON
     * ERROR THE ROWS READ SO FAR ARE RETURNED.
     */
    @Override
    public ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            // 1 JUST DIALOGS
            String sqlPRS = "SELECT D.CODE\n" +
                    "  FROM PRINTINGRECEPTIONSTICKERS PRS, DIALOGS D\n" +
                    " WHERE PRS.DIALOG_ID = D.DIALOG_ID\n" +
                    " AND PRS.NEW = ?\n" +
                    "GROUP BY PRS.DIALOG_ID, D.CODE";
            stmt = con.prepareStatement(sqlPRS);
            stmt.setString(1, isNew ? "Y" : "N");
            rs = stmt.executeQuery();
            // 2 CREATE AN EMPTY STOCKLABELS OBJECT PER DIALOG
            StockLabels stockLabels = null;
            while (rs.next()) {
                // EVERY FLAG IS FALSE AND THE CURRENT USER AND TIME ARE SET.
                stockLabels = new StockLabels(0L);
                stockLabels.setDialogName(rs.getString(1));
                stockLabels.setStockRoomID(stockRoomID);
                stockLabels.setGeneral(false);
                stockLabels.setGarments(false);
                stockLabels.setSales(false);
                stockLabels.setEmblems(false);
                stockLabels.setSystemUserID(trans.getSysUserID());
                stockLabels.setTimestamp(new Timestamp(System.currentTimeMillis()));

                list.add(stockLabels);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return list;
    }
}
