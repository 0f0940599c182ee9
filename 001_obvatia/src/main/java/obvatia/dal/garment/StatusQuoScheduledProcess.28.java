package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;

public class StatusQuoScheduledProcess extends MethodObject {

    private Session             session;


    /**
     * inactivatePLPC selects the product-list filter: only 2 also requires DATEINACTIVE >= the
     * bound date; any other value checks the active date alone. sqOnWearerLevel passes the
     * employment link, or null, to the circulation subquery.
     */
    private PreparedStatement prepareSQItemInCircForReturnRent(Connection conn,
            boolean sqOnWearerLevel, int inactivatePLPC)
            throws Exception {

        // Groups unique-item return/rent rows for one year and week per customer, department,
        // distribution point, employment and product/size/finishing. Each group carries its row
        // count, the status quo items in circulation and the counts of wearer and customer rent
        // stops.
        String sqlStatement =
                "SELECT COUNT(1), UIRR.RETURNRENTTYPE, UIRR.CUSTOMER_LINK_ID, DP.DEPARTMENT_ID, WE.DISTRIBUTIONPOINT_ID, UIRR.WEAREREMPLOYMENT_LINK_ID, "
                        + " UIRR.PRODUCT_LINK_ID, UIRR.SIZEDEFINITION_LINK_ID, UIRR.FINISHINGMETHOD_ID "
                        + "," + "(" + getsqitemincirculation("WE.DISTRIBUTIONPOINT_ID", sqOnWearerLevel ? "UIRR.WEAREREMPLOYMENT_LINK_ID" : "null", "UIRR.PRODUCT_LINK_ID", "UIRR.SIZEDEFINITION_LINK_ID", "UIRR.FINISHINGMETHOD_ID") + ") "
                        + ", SUM((SELECT COUNT(WI.WEARERINVENTORY_ID) "
                        + "     FROM WEARERINVENTORY WI "
                        + "     WHERE WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID AND WI.PRODUCT_ID = UIRR.PRODUCT_LINK_ID AND "
                        + "     WI.SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID AND WI.FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID AND "
                        + "           sysdate BETWEEN WI.TEMPORARYRENTSTOPSTARTDATE AND WI.TEMPORARYRENTSTOPENDDATE)) QTYRENTSTOP "
                        // select just customer rent stops that are in the life-span.
                        + ", SUM((SELECT COUNT(T.TEMPORARYGARMENTRENTSTOP_ID) FROM TEMPORARYGARMENTRENTSTOP T "
                        + "            WHERE T.CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID AND "
                        + "                  F_ISINYEARWEEKLIFESPAN(STARTYEAR, STARTWEEK, ?, ?, ENDYEAR, ENDWEEK) = 1)) QTYCUSTRENTSTOP "
                        + " FROM UNIQUEITEMRETURNRENT UIRR, WEAREREMPLOYMENT WE, DISTRIBUTIONPOINT DP, DEPARTMENT D"
                        + " WHERE UIRR.RETURNRENTTYPE IN (?, ?)"
                        + "   AND UIRR.RENTYEAR = ?"
                        + "   AND UIRR.RENTWEEK = ? AND "
                        // selects all rows from product list per customer that have the
                        // customer, product, finishingmethod and size, an active product list date,
                        // the given billing method and inventory billing types;
                        // mode 2 also checks the inactive date
                        + (inactivatePLPC != 2 ? " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where  CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID and PRODUCT_ID = UIRR.PRODUCT_LINK_ID and (SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and BILLINGMETHOD = ? and INVENTORYBILLINGTYPE IN (?, ?) )"
                                : " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where  CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID and PRODUCT_ID = UIRR.PRODUCT_LINK_ID and (SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? and BILLINGMETHOD = ? and INVENTORYBILLINGTYPE IN (?, ?) )")

                        // checks if the combination of customer and product is in the SQItemInCirculation
                        // with given status quo header
                        // and the total item in circulation is bigger than the given value
                        + "   AND exists (select SQITEMINCIRCULATION_ID"
                        + "          from SQITEMINCIRCULATION  SQI"
                        + "         where SQI.STATUSQUOHEADER_ID = ? AND SQI.CUSTOMER_LINK_ID = UIRR.CUSTOMER_LINK_ID AND "
                        + "           SQI.PRODUCT_LINK_ID = UIRR.PRODUCT_LINK_ID AND SQI.TOTALCIRCINV > ?)"
                        + "   AND WE.WEAREREMPLOYMENT_ID = UIRR.WEAREREMPLOYMENT_LINK_ID"
                        + "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID"
                        + "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
                        + " GROUP BY UIRR.RETURNRENTTYPE, UIRR.CUSTOMER_LINK_ID, DP.DEPARTMENT_ID, WE.DISTRIBUTIONPOINT_ID, UIRR.WEAREREMPLOYMENT_LINK_ID,"
                        + " UIRR.PRODUCT_LINK_ID, UIRR.SIZEDEFINITION_LINK_ID, UIRR.FINISHINGMETHOD_ID ";

        // The statement is only prepared, not bound: the caller must set every ? in text order.
        // That is two life-span values, the return/rent type pair, rent year and week, the size,
        // active date, billing method and billing type pair, then the header ID and circulation
        // threshold. Mode 2 inserts one extra inactive-date ? after the active date, so all later
        // indexes shift by one.
        return conn.prepareStatement(sqlStatement);

    }


    /**
     * Method executes the SQ Residual Value history method of the package
     * PACK_RESIDUALVALUEHISTORY.
     * 
     * @return false if the call failed
     * @throws ServerArchipelException
     */
    private boolean runSQResidualValueHistory(Transaction trans,
            StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed, long absLogProcessedJobID)
            throws ServerArchipelException {

        Connection conn = trans.getConnection();
        // The execute date is taken but never passed to the procedure; the procedure receives only
        // the plant, job ID and user.
        Date executeDate = new Date(System.currentTimeMillis());
        CallableStatement stmt = null;
        boolean returnValue = true;

        try {
            stmt = conn
                    .prepareCall("{call PACK_RESIDUALVALUEHISTORY.createsqresidualvaluehistory(?, ?, ?)}");
            // Uses the plant of the session's current business unit, so session must be set before
            // this runs.
            stmt.setLong(1, session.getCurrentBusinessUnit().getPlant()
                    .getID());
            stmt.setLong(2, absLogProcessedJobID);
            stmt.setLong(3, trans.getSysUserID());

            stmt.execute();

        } catch (Exception ex) {
            // Failures do not propagate: the message goes to both logs at level 3, the handler is
            // called, and the caller sees only false.
            returnValue = false;
            logOk.addMessageLinePlusNewLine(ex.getMessage(),
                    3);
            logFailed.addMessageLinePlusNewLine(ex.getMessage(),
                    3);
            ExceptionHandlerServer.handle(ex);
            return returnValue;
        } finally {
            // Closing in finally releases the statement on both success and failure paths; the
            // connection belongs to the transaction and stays open.
            DbUtils.close(stmt);

        }

        return returnValue;
    }

}
