package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Scheduled process for the status quo. Among others it calculates the
 * merchandise and processing cost prices per Process Business Unit.
 */
public class StatusQuoScheduledProcess extends MethodObject {

	/**
	 * Resource Manager
	 */
	ABSResourceBundle res = null;

	/**
	 * Information retrieval and persistence object
	 */
	private IPDSQCostsPBA pdSQCostsPBA;

	/**
	 * Info retrieval object for business unit
	 */
	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * Info retrieval object for plant
	 */
	private IPDPlant pdPlant;

	/**
	 * Prefix put before database function calls
	 */
	private String dbo = "";
	
    /**
     * Opening of the abs( wrapper around activity ids
     */
    private String absBEGIN = "abs(";   
    
    /**
     * Closing of the abs( wrapper around activity ids
     */
    private String absEND = ")";     
    
	
	/**
	 * If true (default), the calculation of cost prices is performed per Process/Invoice Business Unit.
	 * If false, the calculation is performed regardless of the Invoice Business Unit.
	 */
	private boolean checkInvoicedBU = true;

//	---- SQ-cost prices -----------------------------------------------------------------	
	/**
	 * Create/update: merchandise cost prices <br>
	 * Procedure: <br>
	 * Calculate the merchandise cost price per customer, product, size and finishing method
	 * from the items in circulation and the rental quantity adjustments up to the status quo date. <br>
	 * Negative cost prices are stored as 0 and, when cost price lists exist for the plant, logged. <br>
	 * Nothing is calculated if no items in circulation exist for the status quo.
	 *
	 * @param trans Connection + transaction logging mechanism
	 * @param sqHeader cost prices header
	 * @param sizeStarID STAR import record size id
	 * @param logOk ScheduledProcess log file entries (succeeded)
	 * @param logFailed ScheduledProcess log file entries (failed)
	 */		
	private void createSQCostsPBAMerchandise(Transaction trans, StatusQuoHeader sqHeader, 
		long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
		throws ServerArchipelException {
		Connection conn = trans.getConnection(); 
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;		
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean sqExists, existsCostPriceListsPerPlant=false;
		int updateType = 0; // merchandise cost prices		
		try {
//			---- First check if an SQItemInCirculation exists			
			stmt = conn.prepareStatement(
				"select count(sq.sqitemincirculation_id) " +
				"\tfrom statusquoheader s, sqitemincirculation sq " +
				"\twhere s.statusquoheader_id = sq.statusquoheader_id and " +
				"\t\t\t\ts.statusquotype = ? and s.year = ? and s.week = ? and " +
                "\t\t\t\ts.processbusinessunit_id = ?  " + 
				((checkInvoicedBU) ? "\tand\ts.invoicebusinessunit_id = ?" : "")
			);		
			// The literal 1 is the statusquotype filter; the main query below binds the same value
			// for the same column.
			stmt.setInt(1, 1);
			stmt.setInt(2, sqHeader.getYear());				
			stmt.setInt(3, sqHeader.getWeek());
			stmt.setLong(4, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(5, sqHeader.getInvoiceBusinessUnit().getID());			
			rs = stmt.executeQuery();
			// A count query always returns exactly one row, so next() is not checked.
			rs.next();
			sqExists = (rs.getInt(1) > 0);
			rs.close();
			stmt.close();
			
			// Both logs get the message so that the entry shows up whichever log is read; the
			// method then stops before any cost row is written.
			if (!sqExists) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_1") + " " + 
					sqHeader.getProcessBusinessUnit().getCode() + "/" +
					sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_1") + " " +
						sqHeader.getProcessBusinessUnit().getCode() + "/" +
						sqHeader.getInvoiceBusinessUnit().getCode(), 3);					
				return;
			}
//			---- Check existence of Cost Price List per plant
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(trans, sqHeader, 1);
			// A missing price list is only logged; the calculation still runs, but negative prices
			// are then no longer reported per row.
			if (!existsCostPriceListsPerPlant) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " " +
					sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
					res.getString("msgSQPBA_3"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " " +
						sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
						res.getString("msgSQPBA_3"), 3);					
			}			
			
			// The update statement is prepared once and reused for every row that already exists.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			String sqlStatement = 	
			"select sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" +
			"\t\t\t\tsum(sq.totalcircinv - sq.beyondlifetimecirc),  \n" +
			"\t\t\t\t" + dbo + "f_costprice(s.processbusinessunit_id, ?, sq.product_link_id,  " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tsq.sizedefinition_link_id, ?, sq.finishingmethod_id, ?), " + "\n" +
			"       c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom statusquoheader s, sqitemincirculation sq, product_link p, sizedefinition_link sz, finishingmethod f, customer_link c " + "\n" +
		    "\twhere s.statusquoheader_id = sq.statusquoheader_id and " + "\n" +
			"\t\t\t\tsq.product_link_id = p.product_link_id and " + "\n" +
    		"\t\t\t\tsq.sizedefinition_link_id = sz.sizedefinition_link_id and " + "\n" +
    		"\t\t\t\tsq.finishingmethod_id = f.finishingmethod_id and " + "\n" +
			"\t\t\t\tsq.customer_link_id = c.customer_link_id and " + "\n" +
			"\t\t\t\ts.statusquotype = ? and s.year = ? and s.week = ? and " + "\n" +
			"\t\t\t\ts.processbusinessunit_id = ?   " + "\n" +
					(checkInvoicedBU ? " and s.invoicebusinessunit_id = ?  " : "") + "\n" +
			"\tgroup by sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, " + "\n" +
			"           s.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"union all " + "\n" +
			"select dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, " + "\n" +
			"\t\t\t\tsum(r.quantity),  " + "\n" +
			"\t\t\t\t" + dbo + "f_costprice(ca.processbusinessunit_id, ?, pldip.product_id, " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tpldip.sizedefinition_id, ?, pldip.finishingmethod_id, ?), " + "\n" +
			"       c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom rentalqtyadjustment r, productlistperdistribpoint pldip, distributionpoint dip, department dep, " + "\n" +
  		"\t\t\t\tproduct p, productgroup pg, customeractivities ca, sizedefinition sz, finishingmethod f, customer c " + "\n" +
		    "\twhere r.productlistperdistribpoint_id = pldip.productlistperdistribpoint_id and " + "\n" +
  		"\t\t\t\tpldip.distributionpoint_id = dip.distributionpoint_id and " + "\n" + 
    	"\t\t\t\tdip.department_id = dep.department_id and " + "\n" + 
    	"\t\t\t\tpldip.product_id = p.product_id and " + "\n" +
    		"\t\t\t\tpldip.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
    		"\t\t\t\tpldip.finishingmethod_id = f.finishingmethod_id and " + "\n" +
    		"\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
    		"\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
    	    "\t\t\t\t" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " + "\n" +
    	    "\t\t\t\tca.customer_id = dep.customer_id and " + "\n" +
    	    "\t\t\t\tr.adjustmentdate <= ? and " + "\n" +
			"\t\t\t\tca.processbusinessunit_id = ? " + "\n" +
					(checkInvoicedBU ? " and\tca.invoicebusinessunit_id = ? " : "") + "\n" +
	    	"\tgroup by dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, " + "\n" +
			"\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"order by 7, 8, 9, 10" ;
			// Parameters bind in SQL text order: the first f_costprice call (1, sizeStarID, status
			// quo date), the first branch's filters, the second f_costprice call, then the
			// adjustment date and unit filters. The invoice unit id is bound only when
			// checkInvoicedBU added its placeholder; with it there are 14 parameters, without it
			// 12.
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			// These three bind the three placeholders inside the f_costprice call of the first
			// branch, which comes before its where clause.
			stmt.setInt(i++, 1);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			stmt.setInt(i++, 1);
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			

			// The f_costprice call of the union branch repeats the same three values; skipping
			// them shifts every later parameter by three.
			stmt.setInt(i++, 1);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			// Only adjustments dated on or before the status quo date count toward the circulating
			// quantity.
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
						
			rs = stmt.executeQuery();
			
			try {			
				while (rs.next()) {					
					// The same SQCostsPBA, Customer, Product, SizeDefinition and FinishingMethod
					// instances are reused for every row, so fillDefaultValues clears the previous
					// row's values first.
					sq.fillDefaultValues();
					
					// Column order follows the select list: 4 ids, quantity, cost price, then
					// customer number, product, size and finishing codes, and the price factor.
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					sq.setCirculatingInventory(rs.getLong(i++));
					double price = rs.getDouble(i++);
					// A negative cost price is stored as 0, but the raw value is kept in price so
					// the check below can still log it.
					sq.setMerchandiseCostPrice(price<0 ? 0 : price);						
					
			        customer.setNumber(rs.getLong(i++));
			        product.setCode(rs.getString(i++));
			        size.setCode(rs.getString(i++));
			        finMeth.setCode(rs.getString(i++));
			        sq.setPriceFactor(rs.getInt(i++));
			        							
					try {
						// Insert is tried first; a unique constraint violation means the row
						// exists, and only the merchandise columns are updated.
						pdSQCostsPBA.createInfo(trans, sq);
					} catch (UniqueConstrainedException uce) {
						// Already exists: update it instead
						updateSQCostsPBA(stmtUpd, sq, updateType);
					}
					
//					---- Check cost price
					if (existsCostPriceListsPerPlant) {
						if (price < 0) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_7"), 3);
							logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_7"), 3);
						}							
					}				
				}
			} catch (SQLException sqle) {
				// An exhausted result set error ends the loop normally; any other SQL error goes
				// to the outer handler.
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET)
					throw sqle;				
			}
		} catch (Exception ex) {
			// All errors go to the common handler and are not rethrown here, so the caller gets
			// whatever that handler does.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The update statement is closed separately because DbUtils.close only receives rs and
			// stmt.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null)
					stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault()) ;
			}		
		}
	}
	
	
	/**
	 * Create/update: processing cost prices <br>
	 * Procedure: <br>
	 * Calculate the processing cost price per customer, product, size and finishing method
	 * from the invoiced packing note lines delivered between the first day of the week <br> 
	 * and the status quo date. <br> 
	 * Negative cost prices are stored as 0 and, when cost price lists exist for the plant, logged.
	 *
	 * @param trans Connection + transaction logging mechanism
	 * @param sqHeader cost prices header
	 * @param sizeStarID STAR import record size id
	 * @param logOk ScheduledProcess log file entries (succeeded)
	 * @param logFailed ScheduledProcess log file entries (failed)
	 */		
	private void createSQCostsPBAProcessing(Transaction trans, StatusQuoHeader sqHeader, 
		long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
		throws ServerArchipelException {
		Connection conn = trans.getConnection(); 
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;		
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant=false;
		// The delivery window runs from the first day of the status quo date's week up to that
		// date, both inclusive through between.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 1; // processing cost prices		
		try {
//			---- Check existence of Cost Price List per plant
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(trans, sqHeader, 1);
			// The plant and its code may not be loaded on the header yet, so they are fetched only
			// when needed to build the log message.
			if (!existsCostPriceListsPerPlant) {
				// load the plant code for the log message
				if (sqHeader.getProcessBusinessUnit().getPlant() == null)
					pdBusinessUnit.loadInfo(trans, sqHeader.getProcessBusinessUnit());
				if (sqHeader.getProcessBusinessUnit().getPlant().getCode()==null)
						pdPlant.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant());			
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " " +
					sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
					res.getString("msgSQPBA_9"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " " +
						sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
						res.getString("msgSQPBA_9"), 3);					
			}			
			
			// Processing rows usually already exist from the merchandise pass, so this method
			// tries the update first and the insert second.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			String sqlStatement = 	
			"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" +
			"\t\t\t\tsum(pnl.deliveredamount), \n" +
			"\t\t\t\t" + dbo + "f_costprice(pn.processbusinessunit_id, ?, pnl.product_id, " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tpnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " + "\n" +
			"\t\t\t\tc.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f, " + "\n" +
			"\t\t\t\tdistributionpoint dip, department dep, customer c " + "\n" +
		    "\twhere pn.packingnote_id = pnl.packingnote_id and " + "\n" +
			"\t\t\t\tpnl.product_id = p.product_id and " + "\n" +
    		"\t\t\t\tpnl.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
    		"\t\t\t\tpnl.finishingmethod_id = f.finishingmethod_id and " + "\n" +
    	    "\t\t\t\tpn.distributionpoint_id = dip.distributionpoint_id and " + "\n" +
    	    "\t\t\t\tdip.department_id = dep.department_id and " + "\n" +
    	    "\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
    	    "\t\t\t\tpn.status_id = ? and " + "\n" +
    	    "\t\t\t\tpn.deliverydate between ? and ? and " + "\n" +
			"\t\t\t\tpn.processbusinessunit_id = ? and " + "\n" +
			(checkInvoicedBU ? "\tpn.invoicebusinessunit_id = ? and " : "") + "\n" +
			"\t\t\t\tpnl.invoiceheader_id is not null and " + "\n" +
    	    "\t\t\t\tp.typeofmerchandise != ? " + "\n" +
	    	"\tgroup by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
			"\t\t\t\t\t\tpn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\torder by 7, 8, 9, 10" ;
			// Parameter order follows the SQL text: f_costprice arguments (2, sizeStarID, status
			// quo date), packing note status, date range, process unit, optional invoice unit, and
			// excluded merchandise type.
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			
			// Here f_costprice receives 2 as its first argument, where the merchandise pass passes
			// 1.
			stmt.setInt(i++, 2);			
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			// Only packing notes with the status looked up for "PN"/"30" are counted; together
			// with the invoiceheader_id filter only invoiced lines count.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("PN", "30", Locale.getDefault()));
			
			stmt.setDate(i++, startDayOfWeek); // start day of the current week
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// Products with typeofmerchandise 3 are excluded from processing cost prices.
			stmt.setInt(i++, 3);			

			rs = stmt.executeQuery();			
			try {
				while (rs.next()) {						
					sq.fillDefaultValues();
					
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// The delivered quantity goes into the processed quantity, not the circulating
					// inventory.
					sq.setProcessedQty(rs.getLong(i++));
					double price = rs.getDouble(i++);
					sq.setProcessingCostPrice(price<0 ? 0 : price);						
					
				    customer.setNumber(rs.getLong(i++));
				    product.setCode(rs.getString(i++));
				    size.setCode(rs.getString(i++));
				    finMeth.setCode(rs.getString(i++));
				    sq.setPriceFactor(rs.getInt(i++));
				    									
					try {
						// update first; create when no row exists yet
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// NO_DATA_FOUND from the update means no row exists yet, so one is
						// created; any other error closes the query and is rethrown.
						if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND) {
							DbUtils.close(stmt);
							throw sqle;
						}
						pdSQCostsPBA.createInfo(trans, sq);
					}					
					
//					---- Check cost price
					if (existsCostPriceListsPerPlant) {
						// Negative prices are logged only when a cost price list exists for the
						// plant; otherwise the plant-level message above already covers it.
						if (price < 0) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_10"), 3);
							logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_10"), 3);
						}						
					}				
				}
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET)
					throw sqle;				
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null)
					stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault()) ;
			}		
		}
	}	
}
