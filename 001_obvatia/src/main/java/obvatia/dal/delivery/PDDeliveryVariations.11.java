package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Database operations on delivery variations: updating, approving and counting
 * them, plus the hooks that set the scrutiny status before create and store.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations
{
    @Override
    public void updateProcessedDVNotOnPN(Transaction trans, final ArrayList idArray)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuilder result = new StringBuilder();
            ArrayList<String> idValues = new ArrayList<>();
            Iterator it = idArray.iterator();
            while (it.hasNext()) {
                // Every element must be a String; any other type throws ClassCastException before
                // the statement is built.
                String nextValue = (String) (it.next());
                idValues.add(nextValue);
                // one bind placeholder per ID
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]
                        {
                                ", ", "?"
                        }
                );
            }

            String idString = result.toString();
            // Drops the leading ", " so the list reads "(?, ?, ?)". An empty idArray leaves result
            // empty and substring(2) throws, which the catch hands to ExceptionHandlerServer, so
            // no row is updated.
            idString = "(" + idString.substring(2) + ")";

            final String sqlStatement=
                    " update deliveryvariations \n" +
                            "  set processed = 'Y', reference = deliveryvariations_id, systemuser_id = ?, timestamp = ? \n" +
                            "  where deliveryvariations_id in "+idString;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Placeholders 1 and 2 are the user and timestamp, so the IDs start at 3; for three
            // IDs they take 3, 4 and 5.
            int idx = 3;
            for (String id : idValues) {
                stmt.setString(idx++, id);
            }
            stmt.executeUpdate();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }


    @Override
    public void approveScrutiny(Transaction trans, DistributionPoint dp, Date deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {


        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        PreparedStatement stmt4 = null;
        PreparedStatement stmt5 = null;
        PreparedStatement stmtAllDV = null;

        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rsAllDV = null;

        ArrayList<DeliveryVariations> allDeliveryVariations = new ArrayList<DeliveryVariations>();

        // Only unprocessed variations of this distribution point on the given delivery date are
        // approved.
        String sqlStatementAllDeliveryVariations =
                "SELECT DV.DELIVERYVARIATIONS_ID " +
                        "  FROM DELIVERYVARIATIONS DV " +
                        " WHERE DV.DISTRIBUTIONPOINT_ID = ? " +
                        "   AND DV.PROCESSED = 'N' AND DV.DELIVERYDATE = ? ";

        // The reference filter adds a third placeholder, so binding it below must stay under the
        // same condition.
        if (onlyWithReference) {
            sqlStatementAllDeliveryVariations = sqlStatementAllDeliveryVariations +
                    "   AND DV.REFERENCE = ? ";
        }

        try {
            stmtAllDV = con.prepareStatement(sqlStatementAllDeliveryVariations);

            stmtAllDV.setLong(1, dp.getID());
            stmtAllDV.setDate(2, deliveryDate);

            if (onlyWithReference) {
                stmtAllDV.setString(3, reference);
            }

            rsAllDV = stmtAllDV.executeQuery();
            while (rsAllDV.next()) {
                DeliveryVariations dv = new DeliveryVariations(rsAllDV.getLong(1));
                allDeliveryVariations.add(dv);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rsAllDV, stmtAllDV);
        }

        // Scrutiny status 30 is the approved state set on variations, stops and route controls
        // alike.
        String sqlStatementUpdateDV =
                " update deliveryvariations dv " +
                        " set dv.scrutinystatus =  30 " +
                        "where dv.deliveryvariations_id = ? ";

        // For each route control and stop that the variation maps to, counts the unprocessed
        // variations on that stop still in status 11 or 21. The variation was already set to 30
        // just before, so it no longer counts against its own stop.
        String sqlStatementSelectRCStopCount = "" +
                "select rc1.routecontrol_id, " +
                "      s1.stop_id, " +
                "      (select count(distinct dv.deliveryvariations_id) " +
                "         from deliveryvariations dv, " +
                "              distributionpoint  dp, " +
                "              department         d, " +
                "              stop               s, " +
                "              routecontrol       rc " +
                "        where dv.distributionpoint_id = dp.distributionpoint_id " +
                "          and dp.department_id = d.department_id " +
                "          and d.customer_id = s.customer_link_id " +
                "          and (nvl(s.routestop_id, 0) = 0 or " +
                "              (select nvl(rs.deliverypoint_id, 0) " +
                "                  from routestop rs " +
                "                 where rs.routestop_id = s.routestop_id) = 0 or " +
                "              (select nvl(rs.deliverypoint_id, 0) " +
                "                  from routestop rs " +
                "                 where rs.routestop_id = s.routestop_id) = " +
                "              dp.deliverypoint_id) " +
                "          and dv.deliverydate = rc.drivingdate " +
                "          and dv.processed = 'N' " +
                "          and (dv.scrutinystatus = 11 or dv.scrutinystatus = 21) " +
                "          and s.routecontrol_id = rc.routecontrol_id " +
                "          and s.stop_id = s1.stop_id) noDvNotApproved " +
                " from deliveryvariations dv1, " +
                "      distributionpoint  dp1, " +
                "      department         d1, " +
                "      stop               s1, " +
                "      routecontrol       rc1 " +
                "where dv1.distributionpoint_id = dp1.distributionpoint_id " +
                "  and dp1.department_id = d1.department_id " +
                "  and d1.customer_id = s1.customer_link_id " +
                "  and (nvl(s1.routestop_id, 0) = 0 or " +
                "      (select nvl(rs.deliverypoint_id, 0) " +
                "          from routestop rs " +
                "         where rs.routestop_id = s1.routestop_id) = 0 or " +
                "      (select nvl(rs.deliverypoint_id, 0) " +
                "          from routestop rs " +
                "         where rs.routestop_id = s1.routestop_id) = dp1.deliverypoint_id) " +
                "  and dv1.deliverydate = rc1.drivingdate " +
                "  and dv1.processed = 'N' " +
                "  and s1.routecontrol_id = rc1.routecontrol_id " +
                "  and dv1.deliveryvariations_id = ?";

        String sqlStatementUpdateStop =
                " update stop s " +
                        " set s.scrutinystatus = 30 " +
                        "where s.stop_id = ?";

        // Returns a row only when no stop of the route control is still in status 11, 20 or 21, so
        // the route control is approved only after its last open stop.
        String sqlStatementCheckRouteControl =
                "select 1 " +
                        "  from routecontrol rc " +
                        " where rc.routecontrol_id = ? " +
                        "   and not exists " +
                        "         (select 1 " +
                        "          from stop s " +
                        "         where s.routecontrol_id = rc.routecontrol_id " +
                        "           and (s.scrutinystatus = 11 or s.scrutinystatus = 21 or s.scrutinystatus = 20))";

        String sqlStatementUpdateRouteControl =
                " update routecontrol rc " +
                        " set rc.scrutinystatus = 30 " +
                        "where rc.routecontrol_id = ?";


        // Each variation is approved on its own, and a failure is passed to the handler and the
        // loop goes on with the next one. Earlier updates stay in the transaction.
        for (DeliveryVariations dv: allDeliveryVariations) {

            try {

                // Scrutiny Status auf 30 setzen f√ºr jeden Datensatz
                stmt = con.prepareStatement(sqlStatementUpdateDV);

                stmt.setLong(1, dv.getID());
                stmt.executeUpdate();

                // select zum erfassen der Routecontrol einbinden
                stmt2 = con.prepareStatement(sqlStatementSelectRCStopCount);
                stmt3 = con.prepareStatement(sqlStatementUpdateStop);
                // check routecontrol einbinden
                stmt4 = con.prepareStatement(sqlStatementCheckRouteControl);
                // scrutinystatus der routecontrol auf 30 setzen
                stmt5 = con.prepareStatement(sqlStatementUpdateRouteControl);

                stmt2.setLong(1, dv.getID());
                rs = stmt2.executeQuery();
                // rs2 is reassigned for each stop without being closed, and only the last one is
                // closed in the finally block.
                while (rs.next()) {
                    // A count of 0 means no variation on the stop still awaits approval, so the
                    // stop itself can be approved.
                    if (rs.getInt(3) == 0) {
                        long routeControlID = rs.getLong(1);
                        long stopID = rs.getLong(2);
                        // stop auf 30 setzen
                        stmt3.setLong(1, stopID);
                        stmt3.executeUpdate();
                        // check auf routecontrol
                        stmt4.setLong(1, routeControlID);
                        // The query yields at most one row because it filters on the route
                        // control's primary key, so stmt5 runs at most once per stop.
                        rs2 = stmt4.executeQuery();
                        while (rs2.next()) {
                            stmt5.setLong(1, routeControlID);
                            stmt5.executeUpdate();
                        }
                    }
                }

            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            finally {

                // The statements are prepared anew for every variation, so they are closed at the
                // end of each pass.
                DbUtils.close(rs, stmt2);
                DbUtils.close(rs2);
                DbUtils.close(stmt);
                DbUtils.close(stmt3);
                DbUtils.close(stmt4);
                DbUtils.close(stmt5);
            }
        }

    }

    /**
     * Holt den ScrutinyExcludeCheckDV Code fuer einen Kunden
     * @param trans Transaktion
     * @param distributionPointID Distributionpoint ID der DV
     * @return ScrutinyExcludeCheckDV Code des Kunden, 0 falls keiner gefunden
     * @throws ServerArchipelException
     */
    private int getCustomerScrutinyExcludeCheckDV(Transaction trans, long distributionPointID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        int result = 0;

        try {

            sqlStatement =
                    "SELECT C.SCRUTINYEXCLUDECHECKDV " +
                            "FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C " +
                            "WHERE DP.DEPARTMENT_ID= DT.DEPARTMENT_ID " +
                            "AND DT.CUSTOMER_ID = C.CUSTOMER_ID " +
                            "AND DP.DISTRIBUTIONPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);

            rs = stmt.executeQuery();
            // A distribution point with no matching customer leaves the result at 0.
            if (rs.next()){
                result = rs.getInt(1);
            }

        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }


    /*
     * Gibt's zu dem vom Lieferdatum her passenden Bagtag ueberhaupt irgendwelche verarbeiteten DVs mit Origin 1
     */
    @Override
    public boolean areProcessedSoilForBagTag(Transaction trans, final long distributionPointID, final Date bagTagPlannedDeliveryDate)
            throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String sqlStatement;
        boolean processedDV = false;

        try {
            sqlStatement =
                    "SELECT COUNT(DV.DELIVERYVARIATIONS_ID) " +
                            "FROM DELIVERYVARIATIONS DV " +
                            "WHERE DV.PROCESSED = ? AND DV.ORIGIN = ? " +
                            "AND DV.DISTRIBUTIONPOINT_ID = ? AND DV.DELIVERYDATE = ?";

            // Counts processed variations ("Y") with origin 1 for the distribution point on the
            // bag tag's planned delivery date.
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "Y");
            stmt.setInt(2, 1);
            stmt.setLong(3, distributionPointID);
            stmt.setDate(4, bagTagPlannedDeliveryDate);
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            // COUNT always returns exactly one row, so next() is not checked.
            rs.next();

            processedDV = rs.getInt(1) > 0;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return processedDV;
    }


    @Override
    protected void actionsBeforeCreatePO(Transaction trans, final DeliveryVariations obj) throws ServerArchipelException {

        DeliveryVariations dv = (DeliveryVariations) obj;
        boolean checkScrutiny = false;

        // The scrutiny check runs only when scrutiny is enabled. A missing reason code is passed
        // as -1.
        if (hasScrutiny()) {
            try {
                checkScrutiny = checkForScrutiny(trans, dv.getDistributionPoint().getID(), (dv.getReasonCode() != null) ? dv.getReasonCode().getID() : -1);
            }
            catch (ServerArchipelException e) {
                // A failed check is handled here and leaves checkScrutiny false, so the variation
                // gets status 10.
                ExceptionHandlerServer.handle(e);
            }
        }

        // Status rules: 0 without scrutiny, 10 when the check says no scrutiny is needed, and 11
        // when it is needed and no status was set yet. A status already set is kept.
        if (!hasScrutiny()) {
            dv.setScrutinyStatus(0);
        }
        else if (!checkScrutiny) {
            dv.setScrutinyStatus(10);
        }
        else if (dv.getScrutinyStatus() == 0) {
            dv.setScrutinyStatus(11);
        }

        // Wenn PreCharge gesetzt wird, soil den gleichen AdjustmentReason haben wie ReasonCode,
        // falls kein anderer eingegeben wurde
        if ( dv.isUpdateRentQty() && dv.getAdjustmentReason() == null ) {
            dv.setAdjustmentReason(dv.getReasonCode());
        }
    }

    @Override
    protected void actionsBeforeStorePO(Transaction trans, final DeliveryVariations obj) throws ServerArchipelException {

        final DeliveryVariations dv = obj;

        // Wenn PreCharge gesetzt wird, soil den gleichen AdjustmentReason haben wie ReasonCode,
        // falls kein anderer eingegeben wurde
        if ( dv.isUpdateRentQty() && dv.getAdjustmentReason() == null ) {
            dv.setAdjustmentReason(dv.getReasonCode());
        }
    }

    /**
     * updateDeliveryVariationsForLoadOptimizer
     * Updates the DeliveryVariations which match the one with the given ID
     * (delivery date, delivery scheme, user and timestamp)
     * @param trans
     * @param deliveryDate
     * @param deliverySchemeID
     * @param deliveryVariationsID
     * @throws ServerArchipelException
     */
    @Override
    public void updateDeliveryVariationsForLoadOptimizer(Transaction trans, Date deliveryDate, long deliverySchemeID, long deliveryVariationsID)
            throws ServerArchipelException {


        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {

            // Moves every unprocessed variation without a packing note that matches the given one
            // on all key fields, including itself, to the new delivery date and scheme. Nullable
            // columns count as equal when both are null or, for ID columns, both are 0.
            final String sqlStatement =
                    " update deliveryvariations dv3\n" +
                                "          set dv3.deliverydate = ?, dv3.deliveryscheme_id = ?, dv3.systemuser_id = ?, dv3.timestamp = ?\n"+
                                "          where dv3.deliveryvariations_id in (\n"+
                                "                    select dv.deliveryvariations_id from deliveryvariations dv,deliveryvariations dv2\n"+
                                "                    where DV.PRODUCT_ID = dv2.product_id\n"+
                                "                    and DV.SIZEDEFINITION_ID = dv2.sizedefinition_id\n"+
                                "                    and DV.FINISHINGMETHOD_ID = dv2.finishingmethod_id\n"+
                                "                    and DV.Distributionpoint_Id = dv2.distributionpoint_id\n"+
                                "                    and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"+
                                "                    and DV.PROCESSED = 'N'\n"+
                                "                    and dv2.deliverydate=DV.DELIVERYDATE\n"+
                                "                    and DV.ORIGIN=dv2.origin\n"+
                                "                    and DV.UPDATERENTQTY=dv2.updaterentqty\n"+
                                "                    and DV.SOILCOUNTSUBTYPE = dv2.soilcountsubtype\n"+
                                "                    and ( DV.WEBORDERLINE_ID=dv2.weborderline_id or ( nvl(dv2.weborderline_id,0)=0 and nvl(DV.WEBORDERLINE_ID,0)=0 ))\n"+
                                "                    and ( DV.REFERENCE=dv2.reference or ( dv.reference is null and dv2.reference is null ))\n"+
                                "                    and ( DV.REASONCODE_ID=dv2.reasoncode_id or ( nvl(dv2.reasoncode_id,0)=0 and nvl(dv.reasoncode_id,0)=0 ))\n"+
                                "                    and ( DV.ADJUSTMENTREASON_ID=dv2.adjustmentreason_id or ( nvl(dv2.adjustmentreason_id,0)=0 and nvl(dv.adjustmentreason_id,0)=0 ))\n"+
                                "                    and ( DV.ENDDATE=dv2.enddate or ( dv2.enddate is null and dv.enddate is null ))\n"+
                                "                    and ( DV.CHARGESTARTDATE=dv2.chargestartdate or ( dv2.chargestartdate is null and dv.chargestartdate is null ))\n"+
                                "                    and ( DV.SOILCOUNTDATE=dv2.soilcountdate or ( dv2.soilcountdate is null and dv.soilcountdate is null ))\n"+
                                "                    and DV.FIXEDAMOUNT=dv2.fixedamount\n"+
                                "                    and DV.scrutinystatus=dv2.scrutinystatus \n" +
                                "                    and dv2.deliveryvariations_id=? \n"+
                                "           )";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setDate(idx++, deliveryDate);

            // A scheme ID of 0 or less stores NULL instead of an ID.
            if(deliverySchemeID>0){
                stmt.setLong(idx++, deliverySchemeID);
            }else{
                stmt.setNull(idx++, Types.NUMERIC);
            }


            // The user comes from the session here, not from trans.getSysUserID() as in the other
            // updates.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, deliveryVariationsID);


            stmt.executeUpdate();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);


        }

    }


    /**
    * Returns the delivery date of the cause note.
    * @param trans
    * @param deliveryVarID
    * @return java.sql.Date
    * @throws ServerArchipelException
    */
    @Override
    public java.sql.Date getCauseNoteDeliveryDate(Transaction trans, final long deliveryVarID)
                     throws ServerArchipelException {

       Connection con = trans.getConnection();

       PreparedStatement stmt = null;
       ResultSet rs = null;
       java.sql.Date result;

       try{
           String sqlStatement =
               "SELECT PN.DELIVERYDATE " +
               "FROM PACKINGNOTE PN, DELIVERYVARIATIONS DV " +
               "WHERE PN.PACKINGNOTE_ID = DV.CAUSENOTE_ID " +
               "AND DV.DELIVERYVARIATIONS_ID = ? ";

           stmt = con.prepareStatement(sqlStatement);

           stmt.setLong(1, deliveryVarID);

           rs = stmt.executeQuery();

           // Returns null when the variation has no cause note or does not exist, and also on any
           // error.
           if (!rs.next()) {
              return null;
           }

           result = rs.getDate(1);

       }
       catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return null;
       }
       finally {
           DbUtils.close(rs, stmt);
       }

       return result;
   }

   /**
    * getQuantityOutstandingDeliveryVariationsPerDP
    * @param trans
    * @param distributionPointID
    * @param productID
    * @param sizeID
    * @param finishingID
    * @param startDate
    * @param endDate
    * @param origin
    * @return
    * @throws ServerArchipelException
    */
    @Override
    public int getQuantityOutstandingDeliveryVariationsPerDP(Transaction trans, long distributionPointID, long productID, long sizeID, long finishingID, Date startDate, Date endDate,  int origin)
    throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sums unprocessed variations without a packing note within the date range, both ends
            // included.
            String sqlStatement =
                    "select sum(dv.amount) " +
                            " from deliveryvariations dv " +
                            " where dv.distributionpoint_id = ? " +
                            " and dv.product_id = ? " +
                            " and dv.sizedefinition_id = ? " +
                            " and dv.finishingmethod_id = ? " +
                            " and dv.deliverydate >= ? " +
                            " and dv.deliverydate <= ? " +
                            " and dv.processed = 'N' " +
                            "and nvl(dv.packingnote_id, 0) = 0 " ;

                   // An origin of 0 or less means any origin. The origin clause and its binding
                   // must stay under the same test.
                   if (origin >0)
                       sqlStatement += " and dv.origin = ? " ;

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finishingID);
            stmt.setDate(i++, startDate);
            stmt.setDate(i++, endDate);

            if (origin >0)
                stmt.setLong(i++, origin);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                 return 0;
            }

            // SUM over no rows gives NULL, which getInt reads as 0.
            return rs.getInt(1);

       }
       catch (Exception e) {
            ExceptionHandlerServer.handle(e);
       }
       finally {
            DbUtils.close(rs, stmt);
       }
       // Reached only after an error handed to ExceptionHandlerServer.
       return 0;
    }

    /**
     * @param trans
     * @param ccd
     * @return integer
     * @throws ServerArchipelException
     */
    @Override
    public int getAmountForAddToCCDPackingNoteLinesCGP(Transaction trans, final CleanCountDelivery ccd)
    throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        int amount = 0;

        try {
            // Must use the same filter as updateDVForCleanCountDeliveriesCGP, so the amount summed
            // here matches the rows that update later assigns to the packing note.
            sqlStatement =
                    "select sum(a.amount) " +
                            "from deliveryvariations a " +
                            " where a.distributionpoint_id = ? " +
                            "and nvl(a.packingnote_id, 0) = 0 " +
                            "and a.deliverydate = ? " +
                            "and a.product_id = ? " +
                            "and a.sizedefinition_id = ? " +
                            "and a.finishingmethod_id = ? " +
                            "and a.processed = 'N' " +
                            "and a.origin = ? ";

            // The cleanroom batch filter applies only when the delivery has one; otherwise
            // variations of every batch are summed.
            if (ccd.getCleanroomBatch() != null) {
                  sqlStatement += " and a.CLEANROOMBATCH_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setDate(idx++, ccd.getDeliveryDate());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            // Origin is fixed at 1 for clean count deliveries.
            stmt.setLong(idx++, 1L);

            if (ccd.getCleanroomBatch() != null) {
                  stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            }

            rs = stmt.executeQuery();
            if (rs.next()){
                amount = rs.getInt(1);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return amount;
    }

    /**
     * @param trans
     * @param ccd
     * @param packingNoteID
     * @throws ServerArchipelException
     */
    @Override
    public void updateDVForCleanCountDeliveriesCGP(Transaction trans, final CleanCountDelivery ccd, final long packingNoteID)
    throws ServerArchipelException {

       Connection con = trans.getConnection();

       PreparedStatement stmt = null;
       String sqlStatement;

       try {
           // Attaches the matching variations to the packing note and marks them processed. The
           // nvl and processed filters keep a variation from being assigned twice.
           sqlStatement =
                   "update deliveryvariations a " +
                           "set a.packingnote_id = ?, a.processed = 'Y',  a.systemuser_id = ?, a.timestamp = ? " +
                           "where a.distributionpoint_id = ? " +
                           "and nvl(a.packingnote_id, 0) = 0 " +
                           "and a.deliverydate = ? " +
                           "and a.product_id = ? " +
                           "and a.sizedefinition_id = ? " +
                           "and a.finishingmethod_id = ? " +
                           "and a.processed = 'N' "  +
                           "and a.origin = ? ";

           if (ccd.getCleanroomBatch() != null) {
               sqlStatement += " and a.cleanroombatch_id = ?";
           }

           stmt = con.prepareStatement(sqlStatement);

           int idx = 1;
           stmt.setLong(idx++, packingNoteID);
           stmt.setLong(idx++, trans.getSysUserID());
           stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(idx++, ccd.getDistributionPoint().getID());
           stmt.setDate(idx++, ccd.getDeliveryDate());
           stmt.setLong(idx++, ccd.getProduct().getID());
           stmt.setLong(idx++, ccd.getSizeDefinition().getID());
           stmt.setLong(idx++, ccd.getFinishingMethod().getID());
           // Origin 1, matching the amount query.
           stmt.setLong(idx++, 1L);

           if (ccd.getCleanroomBatch() != null) {
               stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
           }

           stmt.executeUpdate();
    }
    catch (Exception ex) {
           ExceptionHandlerServer.handle(ex);
    }
    finally {
           DbUtils.close(stmt);
    }
  }
}
