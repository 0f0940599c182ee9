package obvatia.dal.customer;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDDeliveryScheme pdDeliveryScheme;
    private IPDSeason pdSeason;
    private IPDSeasonType pdSeasonType;
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private IPDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
    private IPDCPLTransition pdCPLTransition;
    private final NumberFormat nf0;
    private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Renewal run: reads the candidate lines, writes renewed copies with shifted
     * dates (unless it is a test run) and logs each result to the progress
     * listener and the file writer. Returns the number of lines created.
     */
    @Override
    public long processRenewal(Transaction trans, long custMin, long custMax, Date fromDate, Date toDate, String prodMin, String prodMax, String clusterMin, 
    		String clusterMax, long freqID, boolean testRun, FileWriter fw, String statusOK, String statusAlreadyExists, ProxyCallbackProgressListener proxy)
            throws ServerArchipelException {
        /* the connection */
        Connection con = trans.getConnection();
        /* the statement */
        PreparedStatement stmt = null;
        // This statement checks whether a renewal of a line already exists. It is prepared once
        // and reused for every row.
        PreparedStatement stmtSDL = null;
        /* the SQLStatement */
        String sqlStatement;
        String sqlStatementCount;
        String sqlFrom;
        String sqlGroupBy;
        /* the result set */
        ResultSet rs = null;
        ResultSet rsSDL = null;
        Date newStartDate;
        Date customerDateInactive;
        Date renewalenddate;
        Date newEndDate;
        int year;
        int yearEnd;
        long record = 0L;

        // This line is built afresh for each renewed row.
        StandardDeliveryLine sdl;

        /* the deliver amount PD */
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) "
                        + "values (" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, "
                        + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
                        + "STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY where "
                        + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  "
                        + "order by DAY.DAYNUMBER ",
                getSession());

        try {
            /* build the SQL */
            sqlStatementCount = "select count(standarddeliveryline_id) ";

            sqlStatement = " select sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive, c.customernumber, dp.distributionpointnumber, "
                    + " p.code,  sd.code, fm.code,  sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location, \n"
                    + " sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity,    \n"
                    + " sdl.deliveryscheme_id, \n"
                    + " sdl.productlistpercustomer_id,  \n"
                    + " sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard ,\n"
                    + " sdl.renewalenddate, sdl.renewal, sdl.systemuser_id, min(cpc.cluster_id),  c.dateinactive";

            // The customer-to-cluster join is an outer join, so a customer without a cluster still
            // yields rows. The cluster condition in the where clause then decides whether those
            // rows are kept.
            sqlFrom = " from customer c  left outer join(customerspercluster cpc\n                  left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id "
                    + ",\n  standarddeliveryline sdl, productlistperdistribpoint plpd , department d, \n"
                    + "  distributionpoint dp , product p, productgroup pg , sizedefinition sd, finishingmethod fm, "
                    + "  productlistpercustomer plpc  \n" + " where \n"
                    + "  sdl.renewal = ? and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n"
                    + "  plpd.distributionpoint_id = dp.distributionpoint_id and \n"
                    + "  dp.department_id = d.department_id and d.customer_id = c.customer_id and \n"
                    + "  p.productgroup_id = pg.productgroup_id and \n"
                    + " ( c.defaultbusinessunit_id = ? or\n"
                    + "   exists (select ca.processbusinessunit_id from customeractivities ca where \n"
                    + "     ca.customer_id = c.customer_id and ca.processbusinessunit_id = ? and pg.activity_id = ca.activity_id)) \n"
                    + "   and sdl.dateinactive >= ? and sdl.dateinactive <= ?    and sdl.renewalstartdate < c.dateinactive    "
                    + "and c.customernumber >= ? and c.customernumber <= ? and \n" 
                    + "   p.code >= ? and p.code <= ? and \n"
                    + "   sd.sizedefinition_id = plpd.sizedefinition_id and \n"
                    + "   plpd.finishingmethod_id = fm.finishingmethod_id and "
                    + "   sdl.productlistpercustomer_id  = plpc.productlistpercustomer_id and \n"
                    + "   plpc.product_id = p.product_id and plpc.customer_id = c.customer_id and "
                    + "  ((cpc.cluster_id is not null and cc.code >= ? and cc.code <= ? "
                    + (freqID != -1 ? " and cc.invoicefrequency_id = ? and c.invoicefrequency_id = ? ) " : " )");
            
            /* the full cluster range also takes customers without a cluster */
            if(clusterMin.equals(" ") && clusterMax.equals("ZZZZZZ")) {
            	// Only the exact full range of " " to "ZZZZZZ" also admits customers with no
            	// cluster (null or 0 cluster_id). Any narrower range keeps the cluster code filter
            	// alone.
            	sqlFrom += "  or (nvl(cpc.cluster_id, 0) = 0)) ";
            } else {
            	sqlFrom += " ) ";
            }
            		
            // Grouping is on every selected column except min(cpc.cluster_id). A customer in
            // several clusters therefore gives one row per line instead of one per cluster.
            sqlGroupBy = " group by sdl.renewalstartdate, " + "sdl.standarddeliveryline_id, "
                    + "sdl.dateactive,\n" + "       c.customernumber, "
                    + "dp.distributionpointnumber,\n" + "       p.code, "
                    + "sd.code, fm.code,\n" + "       sdl.standarddelivery_id, "
                    + "sdl.productlistperdistribpoint_id, sdl.location,\n"
                    + "       sdl.remarkforpackinginstructions, "
                    + "sdl.season_id, sdl.fixedrentquantity, sdl.deliveryscheme_id,\n"
                    + "       sdl.productlistpercustomer_id, "
                    + "sdl.qtyfreeofcharge, sdl.freeqtyfrequency,\n"
                    + "       sdl.averagebasedstandard, "
                    + "sdl.renewalenddate, sdl.renewal,\n"
                    + "       sdl.systemuser_id, c.dateinactive ";

            /* create statement */
            stmt = con.prepareStatement(sqlStatementCount + sqlFrom);
            /* set values */
            stmt.setString(1, "Y");
            // The business unit is bound twice. It matches the default business unit, or a
            // customer activity in that unit for the product group's activity.
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            stmt.setLong(6, custMin);
            stmt.setLong(7, custMax);
            stmt.setString(8, prodMin);
            stmt.setString(9, prodMax);
            stmt.setString(10, clusterMin);
            stmt.setString(11, clusterMax);
            // Parameters 12 and 13 exist in the SQL only when freqID is not -1. Binding them
            // otherwise would fail on a parameter index out of range.
            if (freqID != -1) {
                stmt.setLong(12, freqID);
                stmt.setLong(13, freqID);
            }
            /* execute */
            rs = stmt.executeQuery();

            if (rs.next()) {
                // With zero lines the bar is sized to 1 and filled at once, so the progress
                // display ends complete. The main query below still runs and simply returns no
                // rows.
                if (rs.getInt(1) == 0) {
                    /* set message */
                    proxy.setNoOfUnitsBar(1);
                    proxy.incrementBar();
                    proxy.setMessage(getResourceBundle().getString("lblNoProductLine"));
                } else {
                    /* number of lines */
                    proxy.setNoOfUnitsBar(rs.getInt(1));
                }
            }
            // The count result set is never closed explicitly here. Closing its statement releases
            // it before rs is reused.
            DbUtils.close(stmt);

            /* create statement */
            stmt = con.prepareStatement(sqlStatement + sqlFrom + sqlGroupBy);
            /* set values */
            stmt.setString(1, "Y");
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            stmt.setLong(6, custMin);
            stmt.setLong(7, custMax);
            stmt.setString(8, prodMin);
            stmt.setString(9, prodMax);
            stmt.setString(10, clusterMin);
            stmt.setString(11, clusterMax);
            if (freqID != -1) {
                stmt.setLong(12, freqID);
                stmt.setLong(13, freqID);
            }
            
            String statusStr = "";
            record = 0L;
            int idx = 1;
            /* execute */
            rs = stmt.executeQuery();
            
            stmtSDL = con.prepareStatement(" select standarddeliveryline_id from standarddeliveryline where "
                    + " renewalstddeliveryline_id = ? ");
            
            while (rs.next()) {
            	idx = 1;
            	
            	/* shift by 53 weeks in a 53-week year, else by 52 weeks */
            	year = ABSUtil.getYearNumber(rs.getDate(1));
            	
            	// A 53-week year shifts the date by 371 days (53 x 7), otherwise by 364 (52 x 7).
            	// The weekday is kept either way. The year is taken from the date being shifted,
            	// so start and end may use different shifts.
            	if(ABSUtil.getWeeksInYear(year) == 53) {
            		newStartDate = ABSUtil.getDatePlusDays(rs.getDate(1), 371);
            	} else {
            		newStartDate = ABSUtil.getDatePlusDays(rs.getDate(1), 364);
            	}
            	
            	// The renewal end date is shifted the same way, independently of the start date.
            	// If it is null, getYearNumber receives null.
            	yearEnd = ABSUtil.getYearNumber(rs.getDate(20));
            	if(ABSUtil.getWeeksInYear(yearEnd) == 53) {
            		newEndDate = ABSUtil.getDatePlusDays(rs.getDate(20), 371);
            	} else {
            		newEndDate = ABSUtil.getDatePlusDays(rs.getDate(20), 364);
            	}
            	
            	renewalenddate = rs.getDate(20);
            	customerDateInactive = rs.getDate(24);
            	
                long id = rs.getLong(2);
                stmtSDL.setLong(1, id);
                
                statusStr = statusOK;
                
                // The previous row's lookup result is closed before stmtSDL is executed again for
                // the next line.
                if(rsSDL != null) {
                	rsSDL.close();
                }
                
                /* a renewal of this line already exists */
                rsSDL = stmtSDL.executeQuery(); 
                
                // Any existing line whose renewalstddeliveryline_id points at this line marks it
                // as already renewed. This keeps reruns from creating duplicates.
                if(rsSDL.next()) {
                	statusStr = statusAlreadyExists;
                }
                
                if(statusStr.equals(statusOK)) {
	                // A test run only reports the status per line. Nothing is created, and the
	                // returned count stays 0.
	                if (!testRun) {
	                    /* sdl */
	                    sdl = new StandardDeliveryLine();
	                    /* standard delivery and plpd */
	                    sdl.setStandardDelivery(new StandardDelivery(rs.getLong(9)));
	                    sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(10)));
	                    /* other fields */
	                    sdl.setLocation(rs.getString(11));
	                    sdl.setRemarkForPackingInstructions(rs.getString(12));
	                    /* season */
	                    long seasonID = rs.getLong(13);
	                    // wasNull must be checked right after getLong, because getLong returns 0
	                    // for SQL NULL.
	                    if (rs.wasNull()) {
	                        sdl.setSeason(null);
	                    } else {
	                        sdl.setSeason(new Season(seasonID));
	                    }
	                    /* other fields */
	                    sdl.setFixedRentQuantity(rs.getInt(14));
	                    /* delivery scheme */
	                    long dsID = rs.getLong(15);
	                    if (rs.wasNull()) {
	                        sdl.setDeliveryScheme(null);
	                    } else {
	                        sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
	                    }
	                    /* other fields */
	                    long plpcID = rs.getLong(16);
	                    // A null productlistpercustomer_id is stored as -1.
	                    sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
	                    sdl.setQtyFreeOfCharge(rs.getInt(17));
	                    sdl.setFreeQtyFrequency(rs.getInt(18));
	                    // This assumes averagebasedstandard is never null; a null value throws a
	                    // NullPointerException here.
	                    sdl.setAverageBasedStandard(rs.getString(19).equals("Y"));
	                    /* the amounts per day and their details */
	                    sdl.setAllAmounts(pdDeliverAmount.loadAll(con, id));
	                    sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAll(con, id));
	                    /* the product list per distribution point */
	                    pdProductListPerDistributionPoint.load(trans, sdl.getProductListPerDistrPoint());
	                    /* the delivery scheme as well */
	                    long customerID = -1;
	                    // The customer id is looked up only when a delivery scheme is set.
	                    // Otherwise -1 is passed to loadRelatedLines below.
	                    if (sdl.getDeliveryScheme() != null) {
	                        customerID = findCustomerID(trans, sdl.getStandardDelivery().getID(), false);
	                        pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
	                        sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID,
	                                sdl.getDeliveryScheme().getID()));
	                    }
	                    /* load the season and the related lines if the season is set */
	                    if (sdl.getSeason() != null) {
	                        pdSeason.loadInfo(trans, sdl.getSeason());
	                        pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
	                        loadRelatedLines(trans, sdl, customerID);
	                    }
	                    /* load the tds's */
	                    ArrayList tdsList = pdTemporaryDeliveryStop.loadAll(trans, id);
	                    // Copied stops are flagged 'I' so that create writes them as new rows for
	                    // the new line.
	                    if (tdsList != null && tdsList.size() > 0) {
	                        Iterator it = tdsList.iterator();
	                        while (it.hasNext()) {
	                            TemporaryDeliveryStop ts = (TemporaryDeliveryStop) it.next();
	                            // The 'I' flag marks the stop for insertion.
	                            ts.setDbFlag('I');
	                        }
	                        sdl.setTemporaryDeliveryStops(tdsList);
	                    }
	                    /* other fields */
	                    sdl.setDateActive(rs.getDate(1));
	                    // The inactive date is capped at the customer's own inactive date when the
	                    // renewal end date falls after it.
	                    if (ABSUtil.compareSQLDates(renewalenddate, customerDateInactive) > 0) {
	                    	sdl.setDateInactive(customerDateInactive);
	                    } else {
	                    	sdl.setDateInactive(renewalenddate);
	                    }
	                    sdl.setRenewalStartDate(newStartDate);
	                    sdl.setRenewalEndDate(newEndDate);
	                    sdl.setRenewalStandardDeliveryLineID(id);
	                    sdl.setRenewal(rs.getString(21).equals("Y"));
	                    sdl.setTimestamp(new Timestamp(System.currentTimeMillis()));
	                    sdl.setSystemUserID(rs.getLong(22));
	                    /* create */
	                    long newID = -1;
	                    // A failed create does not stop the run. Its message becomes the status
	                    // for this line, and the line is not counted.
	                    try {
	                        newID = create(trans, sdl);
	                        record++;
	                    } catch (Exception e) {
	                    	statusStr = e.getMessage();
	                    }
	                    
	                    // The transition is written even if create failed. In that case newID is
	                    // still -1.
	                    if (AppServer.getInstance().hasModule("ROUTEOPTTCS")) {
	                        CPLTransition cplt = new CPLTransition();
	                        cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(id));
	                        cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
	                        cplt.setSystemUserID(trans.getSysUserID());
	                        cplt.setTimestamp(new Timestamp(System.currentTimeMillis()));
	                        pdCPLTransition.create(trans, cplt);
	                    }
	                }
                }
                
                proxy.incrementBar();
                // Each column is right-padded to a fixed width so the progress message and the log
                // file form aligned columns. The widths are 15, 7, 15, 15, 15, 12 and 12.
                proxy.setMessage(ABSUtil.rightPad(nf0.format(rs.getLong(4)), 15, ' ') + 
                		ABSUtil.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                		ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
                		ABSUtil.rightPad(rs.getString(7), 15, ' ') +
                		ABSUtil.rightPad(rs.getString(8), 15, ' ') + 
                		ABSUtil.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                		ABSUtil.rightPad(dateFormatLog.format(newStartDate), 12, ' ') + statusStr);
                
                // The file line matches the progress message and ends with CRLF.
                fw.write(ABSUtil.rightPad(nf0.format(rs.getLong(4)), 15, ' ') + 
                		ABSUtil.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                		ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
                		ABSUtil.rightPad(rs.getString(7), 15, ' ') +
                		ABSUtil.rightPad(rs.getString(8), 15, ' ') + 
                		ABSUtil.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                		ABSUtil.rightPad(dateFormatLog.format(newStartDate), 12, ' ') + statusStr + "\r\n");
            }
        } catch (SQLException | IOException e) {
            // SQL and I/O errors end the loop. The count of lines created so far is still
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The secondary result set and statement are closed separately because
                // DbUtils.close only takes the main pair.
                DbUtils.close(rs, stmt);
                if(rsSDL != null) {
                	rsSDL.close();
                }
                if(stmtSDL != null) {
                	stmtSDL.close();
                }                
            } catch (Exception e) {
                // Errors while closing are handled separately, so they do not replace the returned
                // record count.
                ExceptionHandlerServer.handle(e);
            }
        }
        return record;
    }
}
