package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class StatusQuoScheduledProcess extends MethodObject {

	private IPDSQWearer pdSQWearer;

	/**
	 * Selects circulation rows of the first header with no row in the second header for the same
	 * distribution point, employment, product, size and finishing method; a null employment counts
	 * as 0.
	 */
	private PreparedStatement prepareVariationSQCurrent(Connection conn) throws Exception {
		
		return conn.prepareStatement(
			"select newsq.sqitemincirculation_id, " 
				+ "\t\t\t\tnewsq.maxinv, newsq.totalcircinv, " 
				+ "\t\t\t\tnewsq.changesperweek, newsq.maxfreeinv, " 
				+ "\t\t\t\tnewsq.qtyrentedperpiece, newsq.qtyrentedother, " 
				+ "\t\t\t\tnewsq.freeissuedcircinv, newsq.cogcircinv, " 
				+ "\t\t\t\tnewsq.freeseasoncircinv, newsq.beyondlifetimecirc,        newsq.qtycustomerrentstop, newsq.qtyrentstop, newsq.qtyrentemblem,        newsq.qtyreplacement, newsq.qtyassigned, newsq.qtyrenteddepositstock,        newsq.qtysubstitute, newsq.qtyrentedperpiecepool, newsq.qtyrentedreturnrent, newsq.qtyrentedminrent " 
				+ "\tfrom sqitemincirculation newsq " 
				+ "\twhere newsq.statusquoheader_id = ? and  " 
				+ "\t\t\t\t0 = (select count(oldsq.sqitemincirculation_id) from sqitemincirculation oldsq  " 
				+ "\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.product_link_id = oldsq.product_link_id and  " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and  " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.finishingmethod_id = oldsq.finishingmethod_id)"
		);

	}

	private void updateVariationSQWearer(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev= null;
		PreparedStatement stmtCurr = null;
		PreparedStatement stmtUpd = null;	
		ResultSet rs = null;
		ResultSet rsCurrAndPrev = null;
		ResultSet rsPrev = null;
		ResultSet rsCurr = null;
		SQWearer sq = new SQWearer();
		boolean oldSQHeaderFound;
		long oldSQHeaderID= 0L;
	
		try {

			stmtUpd = conn.prepareStatement(
				"update sqwearer "	  
				+	"\tset variationactivewearers = ?,  "
				+		"\t\t\tvariationactivewearerswithgarm  = ?,   "
				+		"\t\t\tvariationinactivewearers  = ?,   "
				+		"\t\t\tvariationactiveemployments  = ?,  "
				+		"\t\t\tvariationactiveemploywithgarm  = ?,   "
				+		"\t\t\tvariationinactiveemployments  = ?,   "
				+		"\t\t\tvariationlockersinuse  = ?,      " 
				+		"variationactivewearerswithfunc = ?,      "
				+		"systemuser_id = ?, timestamp = ? "
				+ "\twhere sqwearer_id = ?"
			);	
				
			stmt = conn.prepareStatement(
				"select x.statusquoheader_id from statusquoheader x "
				+ "\twhere x.statusquoheader_id != ? and "
				+ "\t\t\t\tx.processbusinessunit_id = ? and  "
				+ "\tx.invoicebusinessunit_id = ? and  "
				+ "\t\t\t\tx.statusquotype = ? "
				+ "\torder by x.statusquodate desc"		
			);
			
  		stmt.setLong(1,sqHeader.getID());
  		stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
  		stmt.setLong(3,sqHeader.getInvoiceBusinessUnit().getID());
  		stmt.setInt(4,sqHeader.getStatusQuoType());			
				
			rs = stmt.executeQuery();
			oldSQHeaderFound = false;

			try {		
				
				// Only the first row is used; the query orders by statusquodate descending, so
				// this is the newest other header for the same process business unit, invoice
				// business unit and status quo type.
				if (rs.next()) {
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				} else {
					// Thrown only to leave oldSQHeaderFound false; it is swallowed by the empty
					// catch just below.
					throw new ExhaustedResultSetException("No Old SQHeader Found");
				}					
			} catch (ExhaustedResultSetException erse) {
			} catch (Exception erse) {
				ExceptionHandlerServer.handle(erse);
			}
			
			// With a previous header, variations are worked out per distribution point and wearer
			// function in three passes: rows in both headers, rows only in the previous one, and
			// rows only in the current one.
			if (oldSQHeaderFound) {
				
				stmtCurrAndPrev = prepareVariationSQWearerCurrentAndPrevious(conn);
				stmtPrev = prepareVariationSQWearerPrevious(conn);
				stmtCurr = prepareVariationSQWearerCurrent(conn);
				
  			stmtCurrAndPrev.setLong(1,sqHeader.getID());
  			stmtCurrAndPrev.setLong(2,oldSQHeaderID);
				
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();	

				try {		
					
					// Columns 2 to 9 hold current minus previous, and column 1 is the current
					// sqwearer_id the update targets. For example 12 active wearers now against 10
					// before stores a variation of 2.
					while (rsCurrAndPrev.next()) {
						stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));
						stmtUpd.setLong(9,trans.getSysUserID());
						stmtUpd.setTimestamp(10,new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(11,rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
					
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
  			// Parameter order is reversed from the other two queries: the previous header comes
  			// first here.
  			stmtPrev.setLong(1,oldSQHeaderID);
  			stmtPrev.setLong(2,sqHeader.getID());						
				
				rsPrev = stmtPrev.executeQuery();
				
				try {		
					
					// Records that only exist in the previous status quo are recreated with zero figures
					while (rsPrev.next()) {
		
						// The same SQWearer object is reused for every row, so loadInfo must
						// overwrite every field that createInfo writes.
						sq.setID(rsPrev.getLong(1));
						pdSQWearer.loadInfo(trans, sq);
						sq.setStatusQuoHeader(sqHeader);
						
						// Each variation is the negated old figure, because the count drops from
						// that figure to zero; for example 7 active wearers before gives a
						// variation of -7.
						sq.setVariationActiveWearers(-sq.getActiveWearers());
						sq.setVariationActiveWearersWithGarments(-sq.getActiveWearersWithGarments());
						sq.setVariationInactiveWearers(-sq.getInactiveWearers());
						sq.setVariationActiveEmployments(-sq.getActiveEmployments());
						sq.setVariationActiveEmploymentsWithGarments(-sq.getActiveEmploymentsWithGarments());
						sq.setVariationInactiveEmployments(-sq.getInactiveEmployments());
						sq.setVariationLockersInUse(-sq.getLockersInUse());
						sq.setVariationActiveWearersWithFunction(-sq.getActiveWearersWithFunction());
											
						sq.setActiveWearers(0);
						sq.setActiveWearersWithGarments(0);
						sq.setInactiveWearers(0);
						sq.setActiveEmployments(0);
						sq.setActiveEmploymentsWithGarments(0);
						sq.setInactiveEmployments(0);
						sq.setLockersInUse(0);
						sq.setActiveWearersWithFunction(0);
						
						// This inserts a new row under the current header rather than updating the
						// old one; rows already zero in every count are filtered out by the query,
						// so nothing is created for them.
						pdSQWearer.createInfo(trans, sq);
						
					}
					
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}						
				
				// Runs after the previous-only pass; the zero rows created there match their old
				// rows, so they are not picked up here as new.
				stmtCurr.setLong(1,sqHeader.getID());
				stmtCurr.setLong(2,oldSQHeaderID);					
			
				rsCurr = stmtCurr.executeQuery();
					
				try {		
					
					while (rsCurr.next()) {
						// For rows that only exist in the current header, the variation equals the
						// current figure, since the previous value counts as zero.
						stmtUpd.setLong(1,rsCurr.getLong(2));
						stmtUpd.setLong(2,rsCurr.getLong(3));
						stmtUpd.setLong(3,rsCurr.getLong(4));
						stmtUpd.setLong(4,rsCurr.getLong(5));
						stmtUpd.setLong(5,rsCurr.getLong(6));
						stmtUpd.setLong(6,rsCurr.getLong(7));
						stmtUpd.setLong(7,rsCurr.getLong(8));
						stmtUpd.setLong(8,rsCurr.getLong(9));
						stmtUpd.setLong(9,trans.getSysUserID());
						stmtUpd.setTimestamp(10,new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(11,rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}

					
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
			} else {
				
				// Without a previous header every row of this header takes its own figures as its
				// variation in one set-based update.
				stmtCurr = conn.prepareStatement(
						"update sqwearer set "
						+ "     variationactivewearers = activewearers, "
						+ "     variationactivewearerswithgarm = activewearerswithgarm, "
						+ "     variationinactivewearers = inactivewearers, "
						+ "     variationactiveemployments = activeemployments, "
						+ "     variationactiveemploywithgarm = activeemploymentswithgarm, "
						+ "     variationinactiveemployments = inactiveemployments, "
						+ "     variationlockersinuse = lockersinuse, "
						+ "     variationactivewearerswithfunc = activewearerswithfunction, "
						+ "     systemuser_id = ?, timestamp = ? "
						+ " where statusquoheader_id = ?");
								
				stmtCurr.setLong(1, trans.getSysUserID());
				stmtCurr.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
				stmtCurr.setLong(3,sqHeader.getID());
				stmtCurr.executeUpdate();
			}							
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			// Close failures are ignored so an earlier exception from the body is not replaced.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev != null)
					rsCurrAndPrev.close();
				if (rsPrev != null)
					rsPrev.close();
				if (rsCurr != null)
					rsCurr.close();
				DbUtils.close(stmt);
				if (stmtUpd != null)
					stmtUpd.close();
				if (stmtCurrAndPrev != null)
					stmtCurrAndPrev.close();
				if (stmtPrev != null)
					stmtPrev.close();
				if (stmtCurr != null)
					stmtCurr.close();
			} catch (Exception e) {
			}
			
		}
		
	}

	/**
	 * Pairs rows of the two headers by distribution point and wearer function; a null function
	 * counts as 0, so two nulls match each other.
	 */
	private PreparedStatement prepareVariationSQWearerCurrentAndPrevious(Connection conn) throws Exception {
		
		return conn.prepareStatement(
			"select a.sqwearer_id, " 
				+ "\t\t\t\ta.activewearers - b.activewearers, " 
				+ "\t\t\t\ta.activewearerswithgarm - b.activewearerswithgarm, " 
				+ "\t\t\t\ta.inactivewearers - b.inactivewearers, " 
				+ "\t\t\t\ta.activeemployments - b.activeemployments, " 
				+ "\t\t\t\ta.activeemploymentswithgarm - b.activeemploymentswithgarm, " 
				+ "\t\t\t\ta.inactiveemployments - b.inactiveemployments, " 
				+ "\t\t\t\ta.lockersinuse - b.lockersinuse,        a.activewearerswithfunction - b.activewearerswithfunction " 
				+ "\tfrom sqwearer a, sqwearer b " 
				+ "\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and " 
				+ "\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and        nvl(a.wearerfunction_id, 0) = nvl(b.wearerfunction_id, 0)"
		);
		
	}

	/**
	 * Selects previous rows with at least one nonzero count that have no match in the current
	 * header under the same keys as the pairing query.
	 */
	private PreparedStatement prepareVariationSQWearerPrevious(Connection conn) throws Exception {
			
	return conn.prepareStatement(
		"select oldsq.sqwearer_id " 
			+ "\tfrom sqwearer oldsq " 
			+ "\twhere oldsq.statusquoheader_id = ? and  " 
			+ "\t\t\t\t( oldsq.activewearers != 0 or oldsq.activewearerswithgarm != 0 or oldsq.inactivewearers != 0 or " 
			+ "\t\t\t\t  oldsq.activeemployments != 0 or oldsq.activeemploymentswithgarm != 0 or          oldsq.inactiveemployments != 0 or oldsq.lockersinuse != 0 or          oldsq.activewearerswithfunction != 0) and " 
			+ "\t\t\t\t0 = (select count(newsq.sqwearer_id) from sqwearer newsq  " 
			+ "\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and " 
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and                          nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))"
		);
		
	}

	/**
	 * Selects current rows with no match in the previous header under the same keys; the counts
	 * are returned as they stand.
	 */
	private PreparedStatement prepareVariationSQWearerCurrent(Connection conn) throws Exception {
			
		return conn.prepareStatement(
			"select newsq.sqwearer_id, " 
				+ "\t\t\t\tnewsq.activewearers, newsq.activewearerswithgarm, newsq.inactivewearers, " 
				+ "\t\t\t\tnewsq.activeemployments, newsq.activeemploymentswithgarm, newsq.inactiveemployments, " 
				+ "\t\t\t\tnewsq.lockersinuse, newsq.activewearerswithfunction " 
				+ "\tfrom sqwearer newsq " 
				+ "\twhere newsq.statusquoheader_id = ? and  " 
				+ "\t\t\t\t0 = (select count(oldsq.sqwearer_id) from sqwearer oldsq  " 
				+ "\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and                         nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))"
		);
		
	}

	/**
	 * Fills plpc with the values of the first row found and returns true; returns false when no row is found.
	 */
	private boolean getActivePLPC(
		Transaction trans,
		PreparedStatement stmtPLPC,
		ArrayList plpc,
		int week,
		Customer customer,
		Product product,
		SizeDefinition size,
		FinishingMethod finMeth,
		long specialSizeID,
		Date sqDate,
		boolean logNotFound,
		ScheduledProcessLogFile logOk,
		ScheduledProcessLogFile logFailed,
		int inactivePLPC) throws ServerArchipelException {

		ResultSet rsPLPC = null;
		boolean returnValue = false;
		
		try {
			
			plpc.clear();
			int index = 1;
			stmtPLPC.setLong(index++, customer.getID());
			stmtPLPC.setLong(index++,product.getID());
			stmtPLPC.setLong(index++, size.getID());
			stmtPLPC.setLong(index++, finMeth.getID());
			stmtPLPC.setDate(index++,sqDate);
			
			// When inactivePLPC is 2 each branch binds one extra date; otherwise it binds the full
			// customer, product, size, finishing method and date set again, so the query prepared
			// for stmtPLPC must match this parameter count and order exactly.
			if (inactivePLPC == 2) {
				stmtPLPC.setDate(index++,sqDate);
			} else {
				stmtPLPC.setLong(index++, customer.getID());
				stmtPLPC.setLong(index++,product.getID());
				stmtPLPC.setLong(index++, size.getID());
				stmtPLPC.setLong(index++, finMeth.getID());
				stmtPLPC.setDate(index++,sqDate);
			}
			
			// The size ID and specialSizeID are bound between the two blocks, and the second block
			// repeats the first with specialSizeID in place of the size ID.
			stmtPLPC.setLong(index++, size.getID());
			stmtPLPC.setLong(index++, specialSizeID);

			stmtPLPC.setLong(index++, customer.getID());
			stmtPLPC.setLong(index++,product.getID());
			stmtPLPC.setLong(index++,specialSizeID);
			stmtPLPC.setLong(index++, finMeth.getID());
			stmtPLPC.setDate(index++,sqDate);
			
			if (inactivePLPC == 2) {
				stmtPLPC.setDate(index++,sqDate);
			} else {
				stmtPLPC.setLong(index++, customer.getID());
				stmtPLPC.setLong(index++,product.getID());
				stmtPLPC.setLong(index++,specialSizeID);
				stmtPLPC.setLong(index++, finMeth.getID());
				stmtPLPC.setDate(index++,sqDate);
			}
			
			rsPLPC = stmtPLPC.executeQuery();
				
			if (rsPLPC.next()) {
				
				// The list always holds eight entries in this fixed order when a row is found, and
				// stays empty when none is found, because it is cleared before the query.
				plpc.add(Integer.valueOf(rsPLPC.getInt(1)));
		
				long seasonTypeID = rsPLPC.getLong(2);
				
				if (!rsPLPC.wasNull()) {
					plpc.add(Long.valueOf(seasonTypeID));
				} else  {
					// A null season type is stored as -999 so callers can tell it apart from a
					// real ID; the emblem template below uses the same marker.
					plpc.add(Long.valueOf(-999L));
				}
				
				long emblemTemplateID = rsPLPC.getLong(3);
				
				if (!rsPLPC.wasNull()) {
					plpc.add(Long.valueOf(emblemTemplateID));
				} else  {
					plpc.add(Long.valueOf(-999L));
				}
				
				plpc.add(rsPLPC.getString(4));
				plpc.add(Integer.valueOf(rsPLPC.getInt(5)));
				// Marked "Y" only when the date in column 6 compares after today's date, so a date
				// equal to today gives "N".
				String isActive = (ABSUtil.compareSQLDates(rsPLPC.getDate(6) , new Date(System.currentTimeMillis())) > 0) ?
									"Y" : "N";
				plpc.add(isActive);	
		
				plpc.add(Integer.valueOf(rsPLPC.getInt(7)));
				
				plpc.add(Integer.valueOf(rsPLPC.getInt(8)));
				
				returnValue = true;
						
			} else {
				// Thrown only to jump to the not-found logging below; the message text is not used
				// there.
				throw new ExhaustedResultSetException("No Old SQHeader Found");						
			}		
			
		} catch (ExhaustedResultSetException erse) {

			// With logNotFound set, the same line goes to both the ok log and the failed log.
			if (logNotFound) {
				logOk.addMessageLinePlusNewLine("No active PLPC was found for customer "
								+ customer.getNumber() + " product " + product.getCode()
								+ " size " + size.getCode() + " finmeth " + finMeth.getCode() 
								+ " date " + sqDate, 3);		
				logFailed.addMessageLinePlusNewLine("No active PLPC was found for customer "
								+ customer.getNumber() + " product " + product.getCode()
								+ " size " + size.getCode() + " finmeth " + finMeth.getCode() 
								+ " date " + sqDate, 3);									
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			try {
			
				if (rsPLPC != null) {
					rsPLPC.close();
				}
				
			} catch (Exception e) {
			}
			
		}
		
		return returnValue;
	}    

	/**
	 * Binds the wearer employment ID when sqOnWearerLevel is set and the distribution point ID
	 * otherwise, then returns column 1 of the first row.
	 */
	private long getFinishingMethodFromWearerInventory(
		PreparedStatement stmt, 
		boolean sqOnWearerLevel,
		long dipID, 
		long weID, 
		long productID,
		long sizeID)
		throws ServerArchipelException {

		ResultSet rs = null;
		long returnValue = -1;
		
		try {
								
			if (sqOnWearerLevel) {
				stmt.setLong(1,weID);
			} else {
				stmt.setLong(1, dipID);				
			}
			
			stmt.setLong(2,productID);
			stmt.setLong(3,sizeID);
				
			rs = stmt.executeQuery();
			
			// The result of next() is not checked; when no row exists, getLong fails, the handler
			// is called, and -1 is returned unless the handler throws.
			rs.next();
				
			returnValue = rs.getLong(1);		
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			try {
				DbUtils.close(rs);
			} catch (Exception e) {
			}
			
		}

		return returnValue;		
						
	}


}
