package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Logs the status quo totals of one plant, type and date, summed over every status quo header
 * whose process business unit belongs to that plant.
 */
public class StatusQuoScheduledProcess extends MethodObject{
	
	/**
	 * Must be set before any writeLog method runs; every label is read from it.
	 */
	ABSResourceBundle res = null;

    /**
     * Write the status quo of the items in circulation to the log.
     */
    private void writeLogSQItemsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate,
								  ScheduledProcessLogFile logOk) throws ServerArchipelException{
		
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		PreparedStatement stmtAux = null;	
		ResultSet rs = null;
		ResultSet rsAux = null;
		long auxQtyBeyondLifeTime = 0;
		long auxVariationQtyBeyondLifeTime = 0;
		
		// The auxiliary query has to run before the main one because its two totals are added into
		// the rented-per-piece line of the main output.
		try {

			// pieces beyond their lifetime that are still charged after depreciation
			stmtAux = conn.prepareStatement("select coalesce(sum(beyondlifetimecirc), 0), coalesce(sum(variationbeyondlifetimecirc), 0) " + 
			                                "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
			                                "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
						                    "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
						                    "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? and " + 
			                                "       b.beyondlifetimecirc > 0 and b.chargeafterdepreciation = 'Y' ");
			stmtAux.setLong(1,plantID);
			stmtAux.setInt(2,sqType);
			stmtAux.setDate(3,sqDate);
			rsAux = stmtAux.executeQuery();
			// An aggregate query with no group by always returns exactly one row, so next() is not
			// checked; coalesce turns an empty match into 0 rather than null.
			rsAux.next();
			auxQtyBeyondLifeTime = rsAux.getLong(1);
			auxVariationQtyBeyondLifeTime = rsAux.getLong(2);
			
			stmt = conn.prepareStatement("select sum(maxinv), sum(totalcircinv), sum(qtyrentedperpiece), sum(qtyrentedother), " + 
											"\t\t\t\tsum(freeissuedcircinv), sum(cogcircinv), sum(freeseasoncircinv), sum(beyondlifetimecirc), " +
											"\t\t\t\tsum(variationmaxinv), sum(variationtotalcircinv), sum(variationrentedperpiece), sum(variationrentedother), " + 
											"\t\t\t\tsum(variationfreeissuedcircinv), sum(variationcogcircinv), sum(variationfreeseasoncircinv), " +
			                                "       sum(variationbeyondlifetimecirc), " +
			                                "       sum(qtycustomerrentstop), sum(qtyrentstop), " +
			                                "       sum(variationqtycustomerrentstop), sum(variationqtyrentstop), " +
			                                "       sum(qtyrentemblem), sum(variationqtyrentemblem), " +
			                                "       sum(qtyreplacement), sum(variationqtyreplacement), " +
			                                "       sum(qtyassigned), sum(variationqtyassigned), " +
			                                "       sum(qtyrenteddepositstock), sum(variationrenteddepositstock), " +
			                                "       sum(qtysubstitute), sum(variationqtysubstitute) " +
											"\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
											"\twhere a.statusquoheader_id = b.statusquoheader_id and " +
											"\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
											"\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			// This aggregate always yields one row, but without coalesce the sums are null when no
			// status quo matches, and getLong then reads them as 0, so an empty plant, type or
			// date logs all zeros.
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_3"), String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(9)));
			logOk.addLineSQ(res.getString("msgSQ_4"), String.valueOf(rs.getLong(2)),String.valueOf(rs.getLong(10)));
			// The per-piece rented figure gets the beyond-lifetime pieces still charged after
			// depreciation added on, from the first query; the variation column gets the matching
			// variation sum. Example: 120 rented per piece plus 8 beyond lifetime logs 128.
			logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(3) + auxQtyBeyondLifeTime),String.valueOf(rs.getLong(11) + auxVariationQtyBeyondLifeTime));
			logOk.addLineSQ(res.getString("msgSQ_6"), String.valueOf(rs.getLong(4)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_7"), String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(13)));
			logOk.addLineSQ(res.getString("msgSQ_8"), String.valueOf(rs.getLong(6)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(15)));
			logOk.addLineSQ(res.getString("msgSQ_10"), String.valueOf(rs.getLong(8)),String.valueOf(rs.getLong(16)));
			// Columns 17 to 20 are paired crosswise: the current values are 17 and 18, the
			// variations 19 and 20, matching the order in the select list.
			logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(17)),String.valueOf(rs.getLong(19)));
			logOk.addLineSQ(res.getString("msgSQ_102"), String.valueOf(rs.getLong(18)),String.valueOf(rs.getLong(20)));
			logOk.addLineSQ(res.getString("msgSQ_103"), String.valueOf(rs.getLong(21)),String.valueOf(rs.getLong(22)));
			logOk.addLineSQ(res.getString("msgSQ_104"), String.valueOf(rs.getLong(23)),String.valueOf(rs.getLong(24)));
			// Rows are written out of column order: columns 27 and 28 go under msgSQ_115 before
			// columns 25 and 26 under msgSQ_114. Keep each label paired with its column pair, not
			// with the order of the select list.
			logOk.addLineSQ(res.getString("msgSQ_115"), String.valueOf(rs.getLong(27)),String.valueOf(rs.getLong(28)));
			logOk.addLineSQ(res.getString("msgSQ_114"), String.valueOf(rs.getLong(25)),String.valueOf(rs.getLong(26)));
			logOk.addLineSQ(res.getString("msgSQ_116"), String.valueOf(rs.getLong(29)),String.valueOf(rs.getLong(30)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Each result set is closed before its statement. A failing close skips the remaining
			// closes in this block.
			try {
				DbUtils.close(rs);
				if (rsAux!=null) rsAux.close();
				DbUtils.close(stmt);
				if (stmtAux!=null) stmtAux.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
    
    /**
     * Write the status quo of the sets in circulation to the log.
     */
    private void writeLogSQSetsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate,
							  	 ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		try {
    		
    		stmt = conn.prepareStatement("select sum(numberemploymentscharge), sum(variationemploymentscharge), " +
    		                             "sum(numberemploymentsfree) , sum(variationemploymentsfree), " + 
										 "  sum(maxinv), sum(variationmaxinv), " + 
										 " sum(totalcircinv) , sum(variationtotalcircinv), " +
										 " sum(freemaxinv),  sum(variationfreemaxinv), " +
										 "  sum(freecircinv),  sum(variationfreecircinv), " +
										 "sum(numberemploymentsrentstop), sum(variationemploymentsrentstop), " +
										 "sum(numberemplcustrentstop), sum(variationemplcustrentstop) " +
										 "from statusquoheader a, SQSETINCIRCULATION b, businessunit c " +
										 " where a.statusquoheader_id = b.statusquoheader_id and " +
										 " a.processbusinessunit_id = c.businessunit_id and " +
										 " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? " );
    		stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_11"),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_12"),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_13"),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));	
			logOk.addLineSQ(res.getString("msgSQ_14"),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));	
			logOk.addLineSQ(res.getString("msgSQ_15"),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(res.getString("msgSQ_16"),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_161"),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_162"),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Errors while closing are ignored here, unlike in the items method.
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}
    }

    /**
     * Write the status quo of the stock quantities to the log.
     */
    private void writeLogSQQuantity(Transaction trans, long plantID, int sqType, Date sqDate,
									ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
    	    	
		try {
			
			stmt = conn.prepareStatement("select sum(qtynew), sum(qtyused), sum(qtynewreserved), sum(qtyusedreserved), " +
											"  sum(qtyordered)," +
											"sum(qtyassignednew)," +
											"sum(qtyassignedused)," +
											"sum(qtysalenew),sum(qtysaleused)," +
											"sum(qtyreceivednew),sum(qtyreceivedused)," +
											"sum(qtyreturnedfromcircnew),sum(qtyreturnedfromcircused)," +
											"sum(qtyragfromstocknew),sum(qtyragfromstockused)," +
											"sum(qtyreturntosuppliernew),sum(qtyreturntosupplierused)" +
											"from statusquoheader a, sqstockquantity b, businessunit c " +
											" where a.statusquoheader_id = b.statusquoheader_id and " +
											" a.processbusinessunit_id = c.businessunit_id and " +
											" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
	        logOk.addMessageLinePlusNewLine(res.getString("msgSQ_25"));
			// rightPad of a single dash to 77 characters draws the rule across the full table
			// width.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			// The header has no colon, so its column titles sit one character to the left of the
			// values below them.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_26"),43,' ') + ABSUtil.rightPad(res.getString("msgSQ_27"),13,' ') + ABSUtil.rightPad(res.getString("msgSQ_28"),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_29"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(1)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(2)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_30"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(3)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(4)),21,' '));
			// The ordered quantity has no second value, so this row fills only the first column.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_31"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(5)),13,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_32"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(6)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(7)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_33"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(8)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(9)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_34"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(10)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(11)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_35"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(12)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(13)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_36"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(14)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(15)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_37"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(16)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(17)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}         
    }
    
    /**
     * Write the status quo of the wearers to the log.
     */
    private void writeLogSQWearer(Transaction trans, long plantID, int sqType, Date sqDate,
			  	 ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
    	
		try {
			
			stmt = conn.prepareStatement("select sum(activewearers), sum(variationactivewearers), " +
											"sum(activewearerswithgarm), sum(variationactivewearerswithgarm), " +
											"  sum(inactivewearers), sum(variationinactivewearers), " + 
											" sum(activeemployments), sum(variationactiveemployments), " + 
											"sum(activeemploymentswithgarm), sum(variationactiveemploywithgarm), " + 
											"sum(inactiveemployments), sum(variationinactiveemployments), " +
											"sum(lockersinuse),  sum(variationlockersinuse), " +
                                            "sum(activewearerswithfunction), sum(variationactivewearerswithfunc) " + 
											"from statusquoheader a, sqwearer b, businessunit c " +
											" where a.statusquoheader_id = b.statusquoheader_id and " +
											" a.processbusinessunit_id = c.businessunit_id and " +
											" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? " );  
			stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
			// The header label is an empty string padded to 45 characters, so the column titles
			// sit above the values.
			logOk.addLineSQ(ABSUtil.rightPad("",45,' '),res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_17"),45,' '),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_18"),45,' '),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_19"),45,' '),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));	
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_20"),45,' '),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_21"),45,' '),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));	
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_22"),45,' '),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_23"),45,' '),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			// msgSQ_38 follows msgSQ_23 and belongs to the last two columns, the active wearers
			// with function.
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_38"),45,' '),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}
    }
}
