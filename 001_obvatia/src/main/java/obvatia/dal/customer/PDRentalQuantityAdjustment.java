package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Child persistence class whose parent is the product list per distribution point: getParentID
 * returns that row's ID, and createOrStore writes the passed parent ID into
 * PRODUCTLISTPERDISTRIBPOINT_ID. The single-row insert, update and delete statements are given to
 * the base class in the constructor, while most other methods prepare and run their own statements
 * on the transaction's connection.
 */
@Repository
public final class PDRentalQuantityAdjustment extends PDPOChild<RentalQuantityAdjustment>  
		implements IPDRentalQuantityAdjustment {

	/**
	 * Fills in reason code details after only the ID has been read, in getCollection,
	 * getCollectionForRelatedLoanBilling, and setRQAFromRS when its loadReasonCode flag is true.
	 */
	private IPDReasonCode pdReasonCode;
	/**
	 * Loads the details of the first and second sales employee in setRQAFromRS; getCollection does
	 * not use it and takes the names from its own joins on EMPLOYEE instead.
	 */
	private IPDEmployee pdEmployee;
	/**
	 * Used by getCollection to load the details of an adjustment's delivery variation whenever
	 * DELIVERYVARIATIONS_ID is not null, one extra lookup per such row.
	 */
	private IPDDeliveryVariations pdDeliveryVariations;
	/**
	 * Supplies the fallback quality grade in actionsBeforeCreate when neither the adjustment nor
	 * its product provides one.
	 */
	private IPDQualityGrade pdQualityGrade;
	
	/**
	 * Column list for automaticBilling: the 29 adjustment columns in the same order as LOAD, so
	 * that setRQAFromRS can read them, followed by five columns used only for the log line
	 * (distribution point number, department number, customer number, product code, size code). It
	 * has no FROM clause; automaticBilling appends the FROM and WHERE text.
	 */
	private final String  LOADFORMAKINGCOPY;
	
	public PDRentalQuantityAdjustment() {
		// The insert names 29 columns and gets 29 placeholders from getParams(29); the update sets
		// the same 29 columns with the ID first and repeats the ID in the WHERE clause as the 30th
		// placeholder. createOrStore binds both purely by position, so adding or moving a column
		// means changing the insert, the update, LOAD, setRQAFromRS and createOrStore together.
		super(
			"insert into rentalqtyadjustment" 
				+ " (rentalqtyadjustment_id, productlistperdistribpoint_id, remark, quantity, adjustmentdate, reasoncode_id " 
				+ "	, systemuser_id, timestamp, deliveryvariations_id, quitmatstobeflagged, quitmatsflagged, sampleitem"
				+ ", desiredmountingdate, actualmountingdate,  mountingorder_id, startrentdate, endrentdate,  salesitem"
				+ ", salesprice, qualitygrade_id,  quantityfirstdelivery,tobemounted, startservice, expirationdate"
				+ ", autobillonexpirationdate, autoProcessed,  salesemployee_id, origin, SALESEMPLOYEE2_ID ) values (" + getParams(29) + ")",
			" update rentalqtyadjustment set rentalqtyadjustment_id = ?"
				+ ", productlistperdistribpoint_id = ?, remark = ?, quantity = ?, adjustmentdate = ? "
				+ ", reasoncode_id = ?, systemuser_id = ?, timestamp = ?, deliveryvariations_id = ?"
				+ ", quitmatstobeflagged = ?, quitmatsflagged = ?, sampleitem = ?, "
				+ " desiredmountingdate = ?, "
				+ " actualmountingdate = ?, "
				+ " mountingorder_id = ?, "
				+ " startrentdate = ?, "
				+ " endrentdate = ?, "
				+ " salesitem = ?, "
				+ " salesprice = ?, "
				+ " qualitygrade_id = ?, "
				+ " quantityfirstdelivery = ?, "
				+ " tobemounted = ?, "
				+ " startservice = ?, "
				+ " expirationdate = ?, "
				+ " autobillonexpirationdate = ?, "
				+ " autoProcessed = ?, "
				+ " salesemployee_id = ?, "
				+ " origin = ?," 
				+ " SALESEMPLOYEE2_ID = ? "
				+ " where rentalqtyadjustment_id = ? ",				
			" delete from rentalqtyadjustment where rentalqtyadjustment_id = ? "
		);
		// Single-row select by ID whose column order is the one setRQAFromRS reads: column 1 is
		// the ID and columns 2 to 29 follow the insert list. The inherited LOAD field is filled
		// here and run by load.
		LOAD = "select rentalqtyadjustment_id, productlistperdistribpoint_id, remark, quantity, adjustmentdate, reasoncode_id " 
		+ "	, systemuser_id, timestamp, deliveryvariations_id, quitmatstobeflagged, quitmatsflagged, sampleitem, "        
		+ " desiredmountingdate, "      
		+ " actualmountingdate, "       
		+ " mountingorder_id, "         
		+ " startrentdate, "            
		+ " endrentdate, "              
		+ " salesitem, "                
		+ " salesprice, "               
		+ " qualitygrade_id, "          
		+ " quantityfirstdelivery, tobemounted, "         
		+ " startservice, expirationdate, autobillonexpirationdate, autoProcessed, "
		+ " salesemployee_id, origin, SALESEMPLOYEE2_ID " 
		+ " from rentalqtyadjustment where rentalqtyadjustment_id = ? ";
		// The aliases rqa, dp, dep, cu, pr and sz used in this list must match the FROM clause
		// that automaticBilling appends, otherwise the statement will not parse.
		LOADFORMAKINGCOPY = "select rentalqtyadjustment_id, rqa.productlistperdistribpoint_id, rqa.remark, rqa.quantity, rqa.adjustmentdate, "
			+ "						 rqa.reasoncode_id, rqa.systemuser_id, rqa.timestamp, rqa.deliveryvariations_id, rqa.quitmatstobeflagged, rqa.quitmatsflagged, "
			+ " 					 rqa.sampleitem, "        
			+ " 					 rqa.desiredmountingdate, "      				    		
			+ " 					 rqa.actualmountingdate, rqa.mountingorder_id, "        
			+ " 					 rqa.startrentdate, "            
			+ " 					 rqa.endrentdate, "              
			+ " 					 rqa.salesitem, "                
			+ " 					 rqa.salesprice, "               
			+ " 					 rqa.qualitygrade_id, rqa.quantityfirstdelivery, rqa.tobemounted, "         
			+ " 					 rqa.startservice,"
			+ "						 rqa.expirationdate, rqa.autobillonexpirationdate, rqa.autoProcessed, "
			+ "              rqa.salesemployee_id, origin, rqa.salesemployee2_id,"
			+ "						 dp.distributionpointnumber, dep.departmentnumber, cu.customernumber, pr.code, sz.code ";
	}


	/**
	 * Takes the connection from the transaction and delegates to the Connection overload, which
	 * sums up to today's date. Any exception goes to the server handler and, if the handler
	 * returns, 0 is reported as the amount.
	 */
	public int getRentAmountPerPLPDip(Transaction trans, long plpdpID) throws ServerArchipelException {
        Connection conn = null;
        
        try {      
			conn = trans.getConnection();
			return getRentAmountPerPLPDip(conn, plpdpID);            
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
        }
	}


	/** (non-Javadoc)
	 * @see IPDRentalQuantityAdjustment#getRQAForDelVar(Transaction trans, long deliveryVariationID)
	 */
	public ArrayList getRQAForDelVar(Transaction trans, long deliveryVariationID) throws ServerArchipelException {
		// Reads the adjustments tied to one delivery variation, filling only the ID, product list
		// reference, reason code, adjustment date, cancellation timestamp and quantity; these are
		// the fields updateRentalQtyAndSetNullDelVar matches on. The join to DELIVERYVARIATIONS
		// only requires the variation row to exist. An empty list comes back when nothing matches
		// or when the handler returns after an error.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();
		Connection conn = null;
		try {
		        String sqlStatement = "select "
		        	+ "rqa.rentalqtyadjustment_id "
		        	+ ",rqa.productlistperdistribpoint_id, rqa.reasoncode_id, rqa.adjustmentdate, rqa.CANCELLATIONTIMESTAMP, rqa.quantity "
				+ "\nfrom rentalqtyadjustment rqa, deliveryvariations dv"
				+ "\nwhere rqa.deliveryvariations_id = dv.deliveryvariations_id"
		        	+ "\nand dv.deliveryvariations_id = ?";							
		        conn = trans.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVariationID);
			rs = stmt.executeQuery();
			int idx = 1;
			RentalQuantityAdjustment rqa = null;	
			while (rs.next()) {
				idx = 1;
				rqa = new RentalQuantityAdjustment(rs.getLong(idx++));
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
				rqa.setProductListPerDistributionPoint(plpdp);
				rqa.setReasonCode(new ReasonCode(rs.getLong(idx++)) );
				rqa.setAdjustmentDate(rs.getDate(idx++));
				rqa.setCancellationTimestamp(rs.getTimestamp(idx++));
				rqa.setQuantity(rs.getInt(idx++));
				data.add(rqa);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,  stmt );
		}
			return data;
	}

	/**
	 * Adds qty to the stored QUANTITY of one adjustment and clears its delivery variation in the
	 * same statement. The addition is done by the database on the current column value, not on any
	 * copy held in memory: a stored 3 with qty 4 becomes 7.
	 */
	private void updateQtyRQAForDelVar (
		Transaction trans, 
		int qty, 
		long rqaID
	)
		throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			String sqlStatement = 
				"UPDATE RENTALQTYADJUSTMENT \n"
			+	"SET DELIVERYVARIATIONS_ID = NULL, \n"			
			+	"QUANTITY = QUANTITY + ? \n" 
			+	"WHERE RENTALQTYADJUSTMENT_ID = ? ";
			conn = trans .getConnection();
			stmt = conn .prepareStatement(sqlStatement);
			int idx = 1; 
			stmt.setInt (idx++, qty); // correct quantity
			stmt.setLong(idx++, rqaID);
			int result = stmt.executeUpdate();
			if (result<0){
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try{
				DbUtils.close  (stmt );
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
		
	/*
	 * Removes the matching adjustment without delivery variation and adds its
	 * quantity to the passed adjustment, detaching it from its delivery variation
	 */
	public void updateRentalQtyAndSetNullDelVar (  Transaction trans, RentalQuantityAdjustment rqa ) 		
		throws ServerArchipelException 
	{
        Connection conn = null;
        int rentalQTY = 0;
		long rqaIDNullDV = -1L;
		// Matches on product list, reason code, adjustment date and cancellation timestamp, and
		// only rows that have no delivery variation. A null cancellation timestamp on the passed
		// adjustment is written as IS NULL, because '= ?' bound to null matches no row in SQL; the
		// placeholder is then left out of the text and skipped in the binding below.
		String sqlStatement = 
		"select rentalqtyadjustment_id, quantity\n"+
		"from rentalqtyadjustment\n"+
		"where productlistperdistribpoint_id = ? \n"+
		"and reasoncode_id = ?\n"+
		"and adjustmentdate = ?\n"+
		"and cancellationtimestamp "+(rqa.getCancellationTimestamp() != null ? "= ?\n":"is NULL\n")+
		"and DELIVERYVARIATIONS_ID is NULL";
		
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
			// Placeholders are bound in the order of the text above: product list, reason code,
			// adjustment date, then the cancellation timestamp only when it is not null.
			stmt.setLong(idx++, rqa.getProductListPerDistributionPoint().getID() ); 
			stmt.setLong(idx++, rqa.getReasonCode().getID());                        
			stmt.setDate(idx++, rqa.getAdjustmentDate() );  				
			if(rqa.getCancellationTimestamp() != null ){
				stmt.setTimestamp(idx++, rqa.getCancellationTimestamp() );
			}
			rs = stmt.executeQuery();
			// Only the first matching row is merged. Example: the passed adjustment has quantity 3
			// and a delivery variation, the matching standalone row has quantity 4: the standalone
			// row is deleted and the passed row's stored quantity becomes 7 with no delivery
			// variation.
			if (rs.next()) {
				rqaIDNullDV = rs.getLong(1);
				if( ! rs.wasNull()){
					rentalQTY = rs.getInt(2);					
					// The standalone row is removed before its quantity is added to the passed
					// row; both steps run on the same transaction.
					remove(trans, rqaIDNullDV);
					updateQtyRQAForDelVar(trans, rentalQTY, rqa.getID() );
				}
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }	


	/**
	 * Counts up to today's date, so adjustments dated in the future are left out.
	 */
	public int getRentAmountPerPLPDip(Connection conn, long plpdpID) throws ServerArchipelException {
        return getRentAmountPerPLPDip(conn, plpdpID, new Date(System.currentTimeMillis()));
    }
   
	/**
	 * 
	 * @param plpdpID
	 * @param checkRQADate Date of record to be checked in
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getRentAmountPerPLPDip(Connection conn, long plpdpID, Date checkRQADate)
	  throws ServerArchipelException{

		// Sums the adjustments of one product list per distribution point dated on or before
		// checkRQADate. With the RELATEDLOANBILLING module, a row tied to a delivery variation is
		// dated by that variation's DELIVERYDATE instead: nvl turns a null variation ID into 0,
		// and decode then picks ADJUSTMENTDATE. Example: an adjustment dated day 5 whose variation
		// is delivered on day 9, checked at day 7, is counted without the module and not counted
		// with it.
		String sqlStatement = 
			"select sum(QUANTITY) from RENTALQTYADJUSTMENT RQA "
			+ " left outer join DELIVERYVARIATIONS DV on DV.DELIVERYVARIATIONS_ID = RQA.DELIVERYVARIATIONS_ID "
			+ " where "
			+ " RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
			+ " and "
			+ (hasRelatedLoanBilling() ? "( decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE , DV.DELIVERYDATE) <= ? )" :
				" RQA.ADJUSTMENTDATE <=? ");
		PreparedStatement stmt = null;
		ResultSet rs = null;
        
		int rentalAmount = 0;
        try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, plpdpID);
			stmt.setDate(2, checkRQADate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// SUM over no rows gives SQL NULL, which getInt reads as 0, so a product list
				// without adjustments yields 0.
				rentalAmount = rs.getInt(1);				
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rentalAmount;
	}
	

	/**
	 * Counts up to today; the overloads below add the remaining defaults.
	 */
	public int getRentAmountPerPLPCustomer
	  ( Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID 
		)   throws ServerArchipelException
	{
		return getRentAmountPerPLPCustomer(
			trans, customerID, productID, sizeDefID, finMethID,
			new Date(System.currentTimeMillis())
		);
	}
	

	public int getRentAmountPerPLPCustomer
	  ( Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date date 
		)   throws ServerArchipelException
	{
		// -1 as distribution point means the final overload adds no distribution point filter.
		return getRentAmountPerPLPCustomer(
			trans, customerID, productID, sizeDefID, finMethID,
			date, -1L
		);
	}
	

	public int getRentAmountPerPLPCustomer
	  ( Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date date, long distributionPointID 
		)   throws ServerArchipelException
	{
		// Defaults: origin -1 (no origin filter), noLoan true (rows with ORIGIN 2 are left out)
		// and, through the next overload, checkSampleItem true (only SAMPLEITEM 'N' rows count).
		return getRentAmountPerPLPCustomer(
			trans, customerID, productID, sizeDefID, finMethID,
			date, distributionPointID, -1,
			true, true
		);
	}
	
	/*
	 * noLoan: do not take in account the adjustments from loan
	 */
	public int getRentAmountPerPLPCustomer  ( 
  		 Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date date, long distributionPointID, 
		  int origin, boolean noLoan)   throws ServerArchipelException
	{
		// Keeps the sample item filter on.
		return getRentAmountPerPLPCustomer  ( 
	  		 trans, customerID, productID,
	  		 sizeDefID, finMethID,
	  		 date, distributionPointID, 
	  		 origin, noLoan, true);
	}
	
	/*
	 * checkSampleItem: filter by sample item or not
	 */
	public int getRentAmountPerPLPCustomer  ( 
  		 Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date date, long distributionPointID, 
		  int origin, boolean noLoan, boolean checkSampleItem)   throws ServerArchipelException
	{
		Connection conn=null;
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	   
		int rentalAmount = 0;	    
	    try {
		  conn = trans.getConnection();
			// Sums the customer's adjustments for one product and size dated on or before date,
			// going from adjustment to product list, distribution point and department. Optional
			// conditions are appended in a fixed order, and the binding below must follow the same
			// order under the same guards; finMethID, distributionPointID and origin filter only
			// when greater than 0.
			String sqlStatement = 
				"select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA,"
				+ " PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP,"
				+ " DEPARTMENT DEP"
				+ " where RQA.ADJUSTMENTDATE <= ?"
				+ " and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
				+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
				+ " and DEP.CUSTOMER_ID = ?"
				+ " and PLPDP.PRODUCT_ID = ?"
				+ " and PLPDP.SIZEDEFINITION_ID = ?"
				+ ((checkSampleItem) ? " and RQA.SAMPLEITEM = ? " : "")
				+ ((finMethID > 0L) ? "and PLPDP.FINISHINGMETHOD_ID = ? " : "")
				+ ((distributionPointID > 0L) ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : "")
				+ ((origin > 0) ? " and RQA.ORIGIN = ? " : "")
				+ ((noLoan) ? " and RQA.ORIGIN <> ?" : "")
				;
						
			stmt = conn .prepareStatement(sqlStatement);
			int index = 1;
			// Example of positions: with checkSampleItem and noLoan true and the other optional
			// filters off, the placeholders are date, customer, product, size, 'N', then 2.
			stmt.setDate(index++, date);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			if(checkSampleItem) stmt.setString(index++, "N");// take care not to be included the classic rental quantity item
			if (finMethID > 0L) stmt.setLong(index++, finMethID); 
			if (distributionPointID > 0L) stmt.setLong(index++, distributionPointID);
			if (origin > 0) stmt.setInt(index++, origin);
			// The ORIGIN <> 2 value comes last; when an origin filter is also set it takes the
			// slot just before this one.
			if (noLoan) stmt.setInt(index++, 2);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				rentalAmount = rs.getInt(1);
			}
		
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
		return rentalAmount;
	}
	
	
	/**
	 * Same per-week table without loan charge, without the LLG Sunday handling and without a
	 * standard delivery line filter.
	 */
	public Hashtable getRentAmountPerPLPCustomerPerYearWeek
	  ( Transaction trans, long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date startDate, Date endDate,
		  long distributionPointID, boolean underuseMethod4
		)   throws ServerArchipelException
	{
		return getRentAmountPerPLPCustomerPerYearWeek(trans, customerID, productID, 
				sizeDefID, finMethID, startDate, endDate, distributionPointID, underuseMethod4, false, false, null);
	}

    /**
     * Returns a Hashtable from year*100+week to the quantity for each week between startDate and
     * endDate. Grouped adjustment sums are read in date order, and each sum is added to its own
     * week and every later week up to endDate's week, so a week's value is the total of all
     * adjustments dated in or before it. Weeks before startDate's week are then removed, and the
     * start week itself is removed in the cases handled below. On error the handler is called and
     * null is returned.
     */
    public Hashtable getRentAmountPerPLPCustomerPerYearWeek
      ( Transaction trans, long customerID, long productID,
          long sizeDefID, long finMethID,
          Date startDate, Date endDate,
          long distributionPointID, boolean underuseMethod4,
          boolean loanCharge, boolean forCompanyLLG, ArrayList sdl
        )   throws ServerArchipelException
    {
        Connection conn=null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
       
        int rentalAmount = 0;        
        Hashtable qtyPerYearWeek = new Hashtable();
        try {
            conn = trans.getConnection();
            // Rows are grouped by adjustment date, and CU.DATEACTIVE is carried along so the
            // start-week test can compare it with startDate. startDate is not part of the SQL:
            // everything up to endDate is read because earlier adjustments still add to the weeks
            // in range. When sdl is given and underuseMethod4 is set, only product lists on those
            // standard delivery lines count, through a STANDARDDELIVERYLINE_ID condition with one
            // placeholder per list element.
            String sqlStatement = 
                "select SUM(RQA.QUANTITY), RQA.ADJUSTMENTDATE, CU.DATEACTIVE" +
                " from RENTALQTYADJUSTMENT RQA," +
                " PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP," +
                " DEPARTMENT DEP," +
                " CUSTOMER CU " +
                (sdl != null && underuseMethod4 ? ", STANDARDDELIVERYLINE SDL " : "") +
                " where RQA.ADJUSTMENTDATE <= ? and " + 
                      "RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                      "PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                      "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                      "DEP.CUSTOMER_ID = CU.CUSTOMER_ID and " +
                      "DEP.CUSTOMER_ID = ? and " +
                      "PLPDP.PRODUCT_ID = ? and " +
                      "PLPDP.SIZEDEFINITION_ID = ? and " +
                      "PLPDP.FINISHINGMETHOD_ID = ? " +
                      ((distributionPointID > 0L) ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : " ") +
                      (loanCharge ? " and RQA.ORIGIN = ? and RQA.SAMPLEITEM = ? " : " ") +
                      ((sdl != null && underuseMethod4) ? "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and "
                        + ABSUtil.prepareConditionsForSqlInSplitted("STANDARDDELIVERYLINE_ID",sdl.size()) : "")
                +	" group by RQA.ADJUSTMENTDATE, CU.DATEACTIVE order by RQA.ADJUSTMENTDATE asc ";
                        
            stmt = conn .prepareStatement(sqlStatement);
            int index = 1;
            // Binding follows the text: endDate, customer, product, size, finishing method, then
            // the optional distribution point, ORIGIN 2 with SAMPLEITEM 'N' when loanCharge is
            // set, and the standard delivery line IDs in list order.
            stmt.setDate(index++, endDate);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefID);
            stmt.setLong(index++, finMethID);
            if (distributionPointID > 0L) stmt.setLong(index++, distributionPointID);
            if (loanCharge) {
                stmt.setInt(index++, 2);
                stmt.setString(index++, "N");
            }
            
            if(sdl != null &&  underuseMethod4){
            	for(Iterator itVar = sdl.iterator();  itVar.hasNext();){
            		stmt.setLong(index++,  ((StandardDeliveryLine)itVar.next()).getID());
            	}
            }
            
            rs = stmt.executeQuery();
            
            /* for the end week (using the passed endDate value) the deliveries (case empty adjustments) not issued from
           * the adjustment list (table) should be provided from the outside
           * otherwise, for those weeks, the response for the underuseMethod4 will be having the maximum rental quantity registered from adjustments for
           * that week
           * we will add the qty for the same weeks as in case of empty adjustments
           */ 
            int endYear = ABSUtil.getYearNumberOfWeek(endDate);
            int endWeek = ABSUtil.getWeekNumber(endDate);
            
            // crtYear and crtWeek hold the week of the current row; endYear and endWeek, computed
            // from endDate above, bound the fill.
            int crtYear = 0;
            int crtWeek = 0;
            Date dateActive = null;
            // Example: rows of +10 in week 3 and -4 in week 5 of one year, with endDate in week 6:
            // weeks 3 and 4 hold 10, weeks 5 and 6 hold 6. dateActive keeps the value of the last
            // row, which is the DATEACTIVE of the one customer selected.
            while(rs.next()) {
                rentalAmount = rs.getInt(1);
                Date adjDate = rs.getDate(2);   
                dateActive = rs.getDate(3);
                // case company LLG and loan charge and 1st day of week then add one day
                if(forCompanyLLG && loanCharge && ABSUtil.getABSDayOfWeek(adjDate) == ABSUtil.fromJavaToABSDayOfWeek(Calendar.SUNDAY)){
                    // For LLG with loan charge, an adjustment dated on the ABS day of week that
                    // Calendar.SUNDAY maps to is moved one day on, so it is counted in the week of
                    // the following day.
                    adjDate = ABSUtil.getDatePlusDays(adjDate, 1);
                }				
                crtYear = ABSUtil.getYearNumberOfWeek(adjDate);
                crtWeek = ABSUtil.getWeekNumber(adjDate);
                
                // now fill the data between the current and yearWeek and endYear, endWeek
                fillQtysBetweenWeeks ( qtyPerYearWeek, crtYear, crtWeek, endYear, endWeek, rentalAmount );
            }
            
            // Filtering runs only when rows were found; otherwise the empty table is returned as
            // it is.
            if(qtyPerYearWeek != null && qtyPerYearWeek.size() > 0){
              /**
               * this perfomed reduction will help for the weeks that are prior to the startDate
               */
              boolean isFirstDayOfWeek = false;
              // isFirstDayOfWeek is true when startDate is the first day of its week or, for LLG
              // with loan charge, when it falls on the Sunday that is moved forward just below.
              Date firstDateOfWeekContainingStartDate = ABSUtil.getDateFirstDayOfWeek(startDate);
              if(ABSUtil.compareSQLDates(startDate, firstDateOfWeekContainingStartDate)==0 ||
                  (forCompanyLLG && loanCharge && ABSUtil.getABSDayOfWeek(startDate) == ABSUtil.fromJavaToABSDayOfWeek(Calendar.SUNDAY) ) ){
                  isFirstDayOfWeek= true;
              }
              if(forCompanyLLG && loanCharge && ABSUtil.getABSDayOfWeek(startDate) == ABSUtil.fromJavaToABSDayOfWeek(Calendar.SUNDAY)){
                  startDate = ABSUtil.getDatePlusDays(startDate, 1);
              }				
              int startYear = ABSUtil.getYearNumberOfWeek(startDate);
              int startWeek = ABSUtil.getWeekNumber(startDate);
              // Keys compare as plain numbers: week 52 of year 20 is 2052 and week 1 of year 21 is
              // 2101, so the order still holds across a change of year.
              long startYearWeek = startYear * 100 + startWeek;
              Long thisYearWeek = null;
              for (Iterator it = qtyPerYearWeek.keySet().iterator(); it.hasNext();) {
                thisYearWeek = (Long)it.next();
                // With RELATEDLOANBILLING, every week before the start week is removed, and the
                // start week is removed as well unless underuseMethod4 or loanCharge is set.
                if(hasRelatedLoanBilling()){
                    if(isFirstDayOfWeek && thisYearWeek < startYearWeek){
                        it.remove();
                        continue;
                    }
                    if(thisYearWeek < startYearWeek || 
                            (!underuseMethod4 && !loanCharge && thisYearWeek == startYearWeek )){
                        it.remove(); 
                        continue;
                    }
                }else{
                    // Without the module, weeks before the start week are removed, and the start
                    // week is removed when startDate is not the first day of its week and differs
                    // from the customer's DATEACTIVE. Example: startDate in the middle of week 10
                    // and DATEACTIVE earlier drops week 10; with DATEACTIVE equal to startDate,
                    // week 10 is kept.
                    if (thisYearWeek < startYearWeek) { 
                        it.remove(); 
                        continue;
                    } else if(!isFirstDayOfWeek && ABSUtil.compareSQLDates(dateActive, startDate)!=0  && 
                              thisYearWeek == startYearWeek){
                        it.remove(); 
                        continue;
                    }
                }
              }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // null, rather than an empty table, tells the caller the query failed.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qtyPerYearWeek;
    }
	
	/**
	 * Adds the passed amount to the hashtable
	 * @param qtyPerYearWeek
	 * @param year
	 * @param week
	 * @param amount
	 */
	protected void addQtyToHashmap(Hashtable qtyPerYearWeek, int year, int week, long amount) {
		// Example: year 21, week 5 gives key 2105. An amount for an existing key is added to the
		// stored one, so overlapping fills accumulate.
		Long thisYearWeek = (long)(year * 100 + week);
		if(qtyPerYearWeek.containsKey(thisYearWeek) ){
			qtyPerYearWeek.put(thisYearWeek, (Long)qtyPerYearWeek.get(thisYearWeek) + amount);
		}else{
			qtyPerYearWeek.put(thisYearWeek,  amount);
		}
	}
	
	/**
	 * 
	 * @param fromYear from year
	 * @param fromWeek from week
	 * @param toYear to year
	 * @param toWeek to week
	 */
	protected void fillQtysBetweenWeeks
	  ( Hashtable qtyPerYearWeek,
	  	int fromYear, int fromWeek, int toYear, int toWeek,
	  	long qty
	  )
	{
		// Adds qty to every week from fromYear/fromWeek through toYear/toWeek, both ends included.
		// Example with 52 weeks in year 20: from year 20 week 51 to year 21 week 2 touches 2051,
		// 2052, 2101 and 2102. Within one year, nothing is added when fromWeek is after toWeek.
		if ( fromYear == toYear )
		{
			for ( int week = fromWeek;
				  week <= toWeek;
				  week++
				) addQtyToHashmap(qtyPerYearWeek, fromYear, week, qty);				
		} else {
			for ( int week = fromWeek;
				  week <= ABSUtil.getWeeksInYear(fromYear);
				  week++
				) addQtyToHashmap(qtyPerYearWeek, fromYear, week, qty);				
			
			// Whole years between the two ends get every week, counted with getWeeksInYear so that
			// years with a different number of weeks are fully covered.
			for ( int year = fromYear+1;
				  year < toYear;
				  year++
				)
				for ( int week = 1;
					  week <= ABSUtil.getWeeksInYear(year);
					  week++
					) addQtyToHashmap(qtyPerYearWeek, year, week, qty);				

			for ( int week = 1;     
				  week <= toWeek;
				  week++
				) addQtyToHashmap(qtyPerYearWeek, toYear, week, qty);				
		}
	}	
	

	/**
	 * @param Transaction trans
     * @param long customerID
     * @param long productID
     * @param long sizeDefID
     * @param long finMethID
     * @param ArrayList helperDates
     * @param long standarddeliverylineID
     * @param Hashtable minQuantityPerCCPerYearWeek
     * @return ArrayList for each line with the quantity for each weak
     * @throws ServerArchipelException
     */
	public ArrayList getRQAtoInvoicePerCostCenter(Transaction trans, 
		long customerID, long productID, long sizeDefID,
		long finMethID,  ArrayList helperDates,
        long standarddeliverylineID,
        Hashtable<String,Integer> minQuantityPerCCPerYearWeek
	)		
		throws ServerArchipelException {
		
		// Without dates there is nothing to report, and null rather than an empty list is
		// returned.
		if(helperDates == null || helperDates.size() == 0){
			return null;
		}
		
		Connection conn=null;
		PreparedStatement stmt = null;
        ResultSet rs = null;
       
    try {
			conn = trans.getConnection();
			// The text after --+ is an optimizer hint inside an SQL line comment, so the \n is
			// needed to end that comment before the column list. Sums are taken per cost center of
			// the distribution point; the standard delivery line join and its placeholder are
			// added only for a positive standarddeliverylineID.
			String sqlStatement = 
				"select --+index(rqa XAK1RENTALQTYADJUSTMENT) \n" +
				" DIP.COSTCENTER_ID, SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA,"
				+ " PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP,"
				+ " DEPARTMENT DEP "
				+ ((standarddeliverylineID > 0L) ? ",  standarddeliveryline sdl " : "")
		
				+ " where RQA.ADJUSTMENTDATE <= ?"
				+ " and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
				+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
				+ " and DEP.CUSTOMER_ID = ?"
				+ " and PLPDP.PRODUCT_ID = ?"
				+ " and PLPDP.SIZEDEFINITION_ID = ?"
				+ " and PLPDP.FINISHINGMETHOD_ID = ? and "
				+ ((standarddeliverylineID > 0L) ? "sdl.productlistperdistribpoint_id = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and "
					+ "sdl.standarddeliveryline_id = ? and ": " ") 
				+ " RQA.SAMPLEITEM = ? "
				+ " group by DIP.COSTCENTER_ID ";
						
			stmt = conn .prepareStatement(sqlStatement);
			ArrayList result = new ArrayList();
			// The statement is prepared once and run once per helper date; each run yields one
			// CostCenterReport per cost center, tagged with the year and week of that date.
			for(Iterator it=helperDates.iterator(); it.hasNext(); ) {
				Date date = (Date)it.next();
				int yearNo = ABSUtil.getYearNumberOfWeek(date);
				int weekNo = ABSUtil.getWeekNumber(date);
				// clearParameters drops the previous date's values before the new set is bound;
				// position 6 holds the line ID when one is given, otherwise the sample flag.
				stmt.clearParameters();
				stmt.setDate(1, date);
				stmt.setLong(2, customerID);
				stmt.setLong(3, productID);
				stmt.setLong(4, sizeDefID);
				stmt.setLong(5, finMethID);
				int idx = 6;
				if ( standarddeliverylineID > 0L) stmt.setLong(idx++, standarddeliverylineID); 
				stmt.setString(idx++, "N");// take care not to be included the classic rental quantity item
				rs = stmt.executeQuery();
				while(rs.next()) {
					CostCenterReport cri = new CostCenterReport();
					cri.setCostCenter(new CostCenter(rs.getLong(1)));
					cri.setYear(yearNo);
					cri.setWeek(weekNo);
					cri.setQuantity(rs.getInt(2));
                    cri.setDummyDate(date);
					result.add(cri);
                    // Adds each cost center's quantity to the caller's map under the key
                    // costCenterID*year*week, for example 7*21*5, so repeated calls with the same
                    // map accumulate one total per cost center and week.
                    if(minQuantityPerCCPerYearWeek != null){
                        String key = cri.getCostCenter().getID() + "*" + yearNo + "*" + weekNo;
                        int qty = minQuantityPerCCPerYearWeek.get(key)!=null? 
                            minQuantityPerCCPerYearWeek.get(key).intValue() : 0;
                        minQuantityPerCCPerYearWeek.put(key, qty + (int)cri.getQuantity());
                    }
				}
			}
			return result;	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	
	/**
	 * Returns fully mapped adjustments matching the selection criteria, ordered by adjustment date
	 * and optionally by quantity descending. Two pseudo-conditions, addOrderByQtyDesc and show,
	 * are removed from sc before the WHERE text is built, so getSQLWhere and doBindVariables only
	 * see real column conditions; the caller's sc is changed by this.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
	  throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null; 

		boolean addOrderByQtyDesc=false;
		String populateShowFilter = null;
		int showOption=4;
		
		SelectionCriteria.ConditionObject co = (sc != null ? sc.getConditionForField("addOrderByQtyDesc"): null);
		if(co != null){
			addOrderByQtyDesc = true;
			sc.removeCondition(co);
		}
		// show 1 keeps rows with ORIGIN other than 2, show 2 adds SAMPLEITEM 'N' to that, show 3
		// keeps only ORIGIN 2; any other value, including the default 4, adds no filter.
		co = (sc != null ? sc.getConditionForField("show"): null);
		if(co != null){
			showOption = ((Integer)co.value).intValue();
			sc.removeCondition(co);
			switch(showOption){
				case 1: populateShowFilter = " RQA.origin <> ? "; break;
				case 2: populateShowFilter = " RQA.origin <> ? and RQA.sampleitem = ? "; break;
				case 3: populateShowFilter =  " RQA.origin = ?";  break;
				default: break;
			}
		}

		try {
			// Left joins keep adjustments without sales employees or without a mounting order; the
			// status description comes from a scalar subquery in the session's current language,
			// whose language ID is written into the text rather than bound.
			String sqlStatement =
			 	" select RQA.RENTALQTYADJUSTMENT_ID, RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.REMARK, "
			 	+ " RQA.QUANTITY, RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, RQA.SYSTEMUSER_ID, RQA.TIMESTAMP,"
			 	+ " RQA.DELIVERYVARIATIONS_ID, RQA.QUITMATSTOBEFLAGGED, RQA.QUITMATSFLAGGED,"
			 	+ " RQA.SAMPLEITEM,  RQA.DESIREDMOUNTINGDATE,  RQA.ACTUALMOUNTINGDATE, "
			 	+ " RQA.MOUNTINGORDER_ID,  RQA.STARTRENTDATE,  RQA.ENDRENTDATE,  RQA.SALESITEM, "
			 	+ " RQA.SALESPRICE,  RQA.QUALITYGRADE_ID,  RQA.QUANTITYFIRSTDELIVERY, RQA.TOBEMOUNTED,  RQA.STARTSERVICE,"
				+ " RQA.EXPIRATIONDATE, RQA.AUTOBILLONEXPIRATIONDATE, RQA.AUTOPROCESSED, "
				+ " WO.WORKORDERNUMBER,  WO.STATUS_ID,  (select DESCRIPTION from STATUS_DESC where STATUS_DESC.STATUS_ID = WO.STATUS_ID and LANGUAGE_ID = "+getSession().getCurrentLanguage().getID()+"), "
				+ " RQA.SALESEMPLOYEE_ID, E.NAME "
				+ " , RQA.SALESEMPLOYEE2_ID, E2.NAME, RQA.ORIGIN "
				+" FROM RENTALQTYADJUSTMENT RQA "
				+ " LEFT OUTER JOIN EMPLOYEE E ON E.EMPLOYEE_ID = RQA.SALESEMPLOYEE_ID "
				+ " LEFT OUTER JOIN EMPLOYEE E2 ON E2.EMPLOYEE_ID = RQA.SALESEMPLOYEE2_ID "
				+ " LEFT OUTER JOIN WORKORDER WO ON WO.WORKORDER_ID=RQA.MOUNTINGORDER_ID "
				;

			String sqlWhere = getSQLWhere(sc);
                  
			// The show filter is joined with AND after the criteria, or becomes the whole WHERE
			// clause when there are none; its placeholders therefore always come last.
			if ( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
				if(populateShowFilter != null)
					sqlStatement = sqlStatement.concat(" and " + populateShowFilter);
			} else {
				if ( populateShowFilter != null )
					sqlStatement = sqlStatement.concat(" WHERE " + populateShowFilter);
			}
			
			sqlStatement = sqlStatement.concat(" ORDER BY ADJUSTMENTDATE " 
					+ (addOrderByQtyDesc ? ", QUANTITY DESC " : ""));  

			stmt = con .prepareStatement(sqlStatement);
			int index = 0;
			// index continues after the placeholders bound from the criteria, so the show values
			// land on the positions appended last.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc); 
				index = sc.getNoOfConditionsUsedToBindVariables();	
			}
			switch(showOption){
					case 1:  stmt.setInt(++index, 2); break;
					case 2:  stmt.setInt(++index, 2);
								stmt.setString(++index, "N");
								break;
					case 3: stmt.setInt(++index, 2); break;
					default: break;
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1; 
				long id = rs.getLong(idx++);
				RentalQuantityAdjustment rentalquantityadjustment = new RentalQuantityAdjustment(id);
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
				rentalquantityadjustment.setProductListPerDistributionPoint(plpdp);
				rentalquantityadjustment.setRemark(rs.getString(idx++));
				rentalquantityadjustment.setQuantity(rs.getInt(idx++));
				rentalquantityadjustment.setAdjustmentDate(rs.getDate(idx++));
				ReasonCode rc = new ReasonCode(rs.getLong(idx++)) ;
				rentalquantityadjustment.setReasonCode(rc);
				rentalquantityadjustment.setSystemUserID(rs.getLong(idx++));
				rentalquantityadjustment.setTimestamp(rs.getTimestamp(idx++));
				// A null DELIVERYVARIATIONS_ID leaves the delivery variation unset; otherwise the
				// variation's details are loaded through pdDeliveryVariations.
				id = rs.getLong(idx++);
				if(! rs.wasNull())	{
					rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id));
					pdDeliveryVariations.loadInfo(trans,rentalquantityadjustment.getDeliveryVariation());
				}
				rentalquantityadjustment.setQuitMatsToBeFlagged(rs.getInt(idx++));
				rentalquantityadjustment.setQuitMatsFlagged(rs.getInt(idx++));
				pdReasonCode.loadInfo(trans, rentalquantityadjustment.getReasonCode());
				rentalquantityadjustment.setSampleItem(rs.getString(idx++).equals("Y"));
				rentalquantityadjustment.setDesiredMountingDate(rs.getDate(idx++));
				rentalquantityadjustment.setActualMountingDate(rs.getDate(idx++));
				id = rs.getLong(idx++);
				if(rs.wasNull()) rentalquantityadjustment.setMountingOrder(null);
				else rentalquantityadjustment.setMountingOrder(new WorkOrder(id));
				rentalquantityadjustment.setStartRentDate(rs.getDate(idx++));
				rentalquantityadjustment.setEndRentDate(rs.getDate(idx++));
				rentalquantityadjustment.setSalesItem(rs.getString(idx++).equals("Y"));
				double d = rs.getDouble(idx++);
				if(rs.wasNull()) rentalquantityadjustment.setSalesPrice(null);
				else rentalquantityadjustment.setSalesPrice(new Double(d));
				rentalquantityadjustment.setQualityGrade(new QualityGrade( rs.getLong(idx++)));
				rentalquantityadjustment.setQuantityFirstDelivery(rs.getInt(idx++));		
				rentalquantityadjustment.setToBeMounted(rs.getString(idx++).equals("Y"));
				rentalquantityadjustment.setStartService(rs.getString(idx++).equals("Y"));
				rentalquantityadjustment.setExpirationDate(rs.getDate(idx++));
				rentalquantityadjustment.setAutoBillOnExpirationDate(rs.getString(idx++).equals("Y"));
				rentalquantityadjustment.setAutoProcessed(rs.getString(idx++).equals("Y"));
				// WORKORDERNUMBER, STATUS_ID and the status description come from the left join on
				// MOUNTINGORDER_ID, so they are non-null only when the mounting order has just
				// been set above.
				id = rs.getLong(idx++);
				if(! rs.wasNull()) rentalquantityadjustment.getMountingOrder().setWorkOrderNumber(id);
				id = rs.getLong(idx++);
				if(! rs.wasNull()) rentalquantityadjustment.getMountingOrder().setStatus(new Status(id));
				String desc = rs.getString(idx++);
				if(! rs.wasNull()) rentalquantityadjustment.getMountingOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), desc);
				
				// When the employee ID is null its name column is skipped by advancing idx, which
				// keeps the later columns in place.
				id = rs.getLong(idx++);
				if( !rs.wasNull()){
					rentalquantityadjustment.setSalesPerson(new Employee(id));
					rentalquantityadjustment.getSalesPerson().setName(rs.getString(idx++));
				}
                else idx++;

				id = rs.getLong(idx++);
				if( !rs.wasNull()){
					rentalquantityadjustment.setSalesEmployee2(new Employee (id));
					rentalquantityadjustment.getSalesEmployee2().setName(rs.getString(idx++));
				}
                else idx++;
                
				rentalquantityadjustment.setOrigin(rs.getInt(idx++));
				
				al.add(rentalquantityadjustment);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
	    	DbUtils.close(rs, stmt);
        }
		return al;
	}
	

	/**
	 * Fills the given object in place from the LOAD row with its ID, including reason code and
	 * sales employee details. A missing row raises a NO_DATA_FOUND SQLException, which goes to the
	 * handler like any other error.
	 */
	public void load(Transaction trans, RentalQuantityAdjustment obj) throws ServerArchipelException {
    	
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {      
			conn = trans.getConnection();
			stmt = conn .prepareStatement(LOAD);
			RentalQuantityAdjustment rentalquantityadjustment = obj;
			stmt.setLong(1, rentalquantityadjustment.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()){
			     setRQAFromRS(trans, rs, rentalquantityadjustment, true);
			} else {
			      throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
    	}
    }
	
	/**
	 * Binds every column of the insert or update statement by position and executes it. On create
	 * a new ID comes from getTableNextID for the table and is both bound and set on the object; on
	 * update the object's current ID fills both the first SET value and the final WHERE value.
	 * Returns the new ID on create and 0 on update.
	 */
	public long createOrStore(
		PreparedStatement stmt,
		long parentID,
		PersistentObject po,
		long sysUserID,
		boolean createOperation)
		throws SQLException {
		long id = 0L;
		int idx = 1;
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment)po;
		if (createOperation) {
			try {
				id = getTableNextID(stmt.getConnection(), "RENTALQTYADJUSTMENT");
			} catch (Exception ex)
			{
				// A failure to get the next ID is reported as an SQLException carrying the
				// localized msgFail_to_get_nextID text.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(idx++, id);
			po.setID(id);
		} else {
			stmt.setLong(idx++, rentalquantityadjustment.getID());
		}
		// The passed parentID, not the adjustment's own product list reference, fills
		// PRODUCTLISTPERDISTRIBPOINT_ID.
		stmt.setLong(idx++, parentID);
		stmt.setString(idx++, rentalquantityadjustment.getRemark());
		stmt.setInt(idx++, rentalquantityadjustment.getQuantity());
		stmt.setDate(idx++, rentalquantityadjustment.getAdjustmentDate());
		stmt.setLong(idx++, rentalquantityadjustment.getReasonCode().getID());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is set to the time of this write, whatever the object holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Optional references such as the delivery variation, mounting order, quality grade and
		// sales employees are written as NUMERIC NULL when absent, keeping the positions of the
		// later columns.
		if (rentalquantityadjustment.getDeliveryVariation() != null)
			stmt.setLong(idx++, rentalquantityadjustment.getDeliveryVariation().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, rentalquantityadjustment.getQuitMatsToBeFlagged());
		stmt.setInt(idx++, rentalquantityadjustment.getQuitMatsFlagged());
		stmt.setString(idx++, rentalquantityadjustment.isSampleItem() ? "Y" : "N");
		stmt.setDate(idx++, rentalquantityadjustment.getDesiredMountingDate());
		stmt.setDate(idx++, rentalquantityadjustment.getActualMountingDate());

		if (rentalquantityadjustment.getMountingOrder() != null) {
			stmt.setLong(idx++, rentalquantityadjustment.getMountingOrder().getID());
		} else
			stmt.setNull(idx++, Types.NUMERIC);
			
		stmt.setDate(idx++, rentalquantityadjustment.getStartRentDate());
		stmt.setDate(idx++, rentalquantityadjustment.getEndRentDate());
		stmt.setString(idx++, rentalquantityadjustment.isSalesItem() ? "Y" : "N");
		if(rentalquantityadjustment.getSalesPrice() == null) stmt.setNull(idx++, Types.NUMERIC);
		else stmt.setDouble(idx++, rentalquantityadjustment.getSalesPrice().doubleValue());
		
		if(rentalquantityadjustment.getQualityGrade() != null)  stmt.setLong(idx++, rentalquantityadjustment.getQualityGrade().getID());
		else stmt.setNull(idx++, Types.NUMERIC );
			
		stmt.setInt(idx++, rentalquantityadjustment.getQuantityFirstDelivery());
		
		stmt.setString(idx++,  rentalquantityadjustment.isToBeMounted() ? "Y" : "N");
		stmt.setString(idx++,  rentalquantityadjustment.isStartService() ? "Y" : "N");

		// A missing expiration date is stored as the ABS max date, so this path never writes a
		// null expiration.
		if(rentalquantityadjustment.getExpirationDate() != null ) stmt.setDate(idx++, rentalquantityadjustment.getExpirationDate());
		else stmt.setDate(idx++, ABSUtil.getABSMaxDate());

		stmt.setString(idx++,  rentalquantityadjustment.isAutoBillOnExpirationDate() ? "Y" : "N");
		
		stmt.setString(idx++,  rentalquantityadjustment.isAutoProcessed() ? "Y" : "N");
		 
		if(rentalquantityadjustment.getSalesPerson() != null) stmt.setLong(idx++,  rentalquantityadjustment.getSalesPerson().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++,  rentalquantityadjustment.getOrigin());
		 
		if(rentalquantityadjustment.getSalesEmployee2() != null) stmt.setLong(idx++, rentalquantityadjustment.getSalesEmployee2().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
		
		// Only the update has this 30th placeholder, the ID in the WHERE clause.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touched no row raises NO_DATA_FOUND; the row count of a create is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Create path of createOrStore; returns the newly assigned ID.
	 */
	public long create(PreparedStatement stmt, long parentID, RentalQuantityAdjustment po, long sysUserID)
	  throws SQLException
	{
		return createOrStore(stmt, parentID, (PersistentObject)po, sysUserID, true);
	}
	
	/**
	 * Turns off logging of unique-constraint violations through
	 * setLogUniqueConstrainedException(false) before running the update path.
	 */
	public void store(PreparedStatement stmt, long parentID, RentalQuantityAdjustment po, long sysUserID)
	  throws SQLException
	{
		setLogUniqueConstrainedException(false);
		createOrStore(stmt, parentID, (PersistentObject)po, sysUserID, false);
	}
	
	/**
	 * Loads the adjustments of one product list per distribution point through getCollection, with
	 * one criterion on the productListPerDistributionPoint property, which getDBColumnByProperty
	 * maps to PRODUCTLISTPERDISTRIBPOINT_ID.
	 */
	public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1,
			new Long(parentID), 9);
		return getCollection(trans, sc);
	}
	
	/**
	 * Error text for this object: the localized Rental_quantity label, then the quantity, ' / '
	 * and the adjustment date.
	 */
	protected String getErrorMessage(PersistentObject po) {
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment)po;
		return getResourceBundle().getString("Rental_quantity")+ " " +
			rentalquantityadjustment.getQuantity() + " / " +
			rentalquantityadjustment.getAdjustmentDate();
	}
	
	/**
	 * -1 when no product list is attached.
	 */
	protected long getParentID(PersistentObject po) {
		RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment)po;
		if (rentalquantityadjustment.getProductListPerDistributionPoint() != null) {
			return rentalquantityadjustment.getProductListPerDistributionPoint().getID();
		}
		return -1L;
	}
	 
	/**
	 * Attaches each adjustment to plpdpID and creates it. A UniqueConstrainedException means the
	 * row already exists and that item is skipped; other errors go to the handler, and if it
	 * returns the loop goes on with the next item. A null list does nothing.
	 */
	public void storeAllForProductListPerDistribPoint(Transaction trans, 
		ArrayList<RentalQuantityAdjustment> rentalQuantities, long plpdpID)
		throws ServerArchipelException {

		if (rentalQuantities == null) return;

		for(Iterator it=rentalQuantities.iterator();it.hasNext(); ) { 
			RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment)it.next();	
			rentalquantityadjustment.setProductListPerDistributionPoint( new ProductListPerDistributionPoint(plpdpID) );
			try	{
				create(trans,  rentalquantityadjustment, false);
			}catch (UniqueConstrainedException ex ){
				// already present, skip it
			}catch (Exception ex)	{		
				ExceptionHandlerServer.handle(ex);
			}			
		}
	}
	
	 /**
	  * Maps selection-criteria property names to columns for the WHERE text. The comparison is
	  * case sensitive: 'STARTRENTDATE' must be passed in upper case while the others are camel
	  * case. STARTRENTDATE and REASONCODE_ID carry the RQA alias, the others are unqualified. Any
	  * other name throws IllegalArgumentException.
	  */
	 public String getDBColumnByProperty(String property) {
		if ( property.equals( "productListPerDistributionPoint" ) ) {
			return "PRODUCTLISTPERDISTRIBPOINT_ID";
		}else if (property.equals( "adjustmentDate")){
			return "ADJUSTMENTDATE";
		}else if (property.equals( "STARTRENTDATE")){
			return "RQA.STARTRENTDATE";
		}else if (property.equals( "deliveryVariations")){
			return "DELIVERYVARIATIONS_ID";
		}else if (property.equals( "reasonCode")){
			return "RQA.REASONCODE_ID";
		}
		else {
				throw new IllegalArgumentException( "Wrong property : " + property );
		}
	}
	
	/**
	 * Deletes every adjustment tied to the delivery variation; when no row matches, nothing
	 * happens and no error is raised.
	 */
	public void deleteRelatedRentalQuantityAdjustments(Transaction trans, long deliveryVariationID)
		throws ServerArchipelException 
	{
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = trans.getConnection ();
			String sqlStatement = 
				"delete from rentalqtyadjustment where deliveryvariations_id = ? ";
			stmt = con .prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryVariationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	
	/**
	 * Finds the latest adjustment dated today or earlier for the product list and returns it fully
	 * loaded through load, or null when there is none or an error was handled.
	 */
	public RentalQuantityAdjustment getRentalQuantityAdjustment(Transaction trans, long plpdpID) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		String sqlStatement = 
			"select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where " +
			" PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ? ORDER BY ADJUSTMENTDATE DESC ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn .prepareStatement(sqlStatement);
			stmt.setLong(1, plpdpID);
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			RentalQuantityAdjustment adj = new RentalQuantityAdjustment(rs.getLong(1));
			load(trans, adj);
			return adj; 
		 } catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
			 return null;
		 } finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The rental quantity adjustments of the mounting order, fully loaded, ordered by
	 * product list per distribution point (the confirmation walks them group by group).
	 */
	public ArrayList getRentalQuantitiesForConfirmMountingOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		String sqlStatement = 
			"select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where " +
			" MOUNTINGORDER_ID = ? ORDER BY PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The IDs are collected and the cursor closed first; each adjustment is then filled by
		// load, which prepares its own statement on the same connection. The query order, product
		// list then adjustment date, carries over to the result.
		ArrayList result = new ArrayList();
		for (int i = 0; i < ids.size(); i++) {
			RentalQuantityAdjustment adj = new RentalQuantityAdjustment(((Long)ids.get(i)).longValue());
			load(trans, adj);
			result.add(adj);
		}
		return result;
	}

	  /**
	   * Returns the ID of a row with the same product list, adjustment date and reason code, or -1
	   * when there is none or an error was handled. The delivery variation is compared only when
	   * the adjustment has one, so an adjustment without a variation matches a row with any
	   * variation or none.
	   */
	  public long getUnique(Transaction trans, RentalQuantityAdjustment po)  
	  	throws ServerArchipelException {

		Connection conn = trans.getConnection();		
		RentalQuantityAdjustment rqa = po;

		String sqlStatement = 
			  "select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where " +
			  " PRODUCTLISTPERDISTRIBPOINT_ID = ? and " +
			  " ADJUSTMENTDATE = ? and " +
			  " REASONCODE_ID = ? " +
			  (rqa.getDeliveryVariation() != null ? "and DELIVERYVARIATIONS_ID = ? " : "");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn .prepareStatement(sqlStatement);
			stmt.setLong(1, rqa.getProductListPerDistributionPoint().getID() );
			stmt.setDate(2, rqa.getAdjustmentDate());
			stmt.setLong(3, rqa.getReasonCode().getID() );

			  if (rqa.getDeliveryVariation() != null)
				stmt.setLong(4, rqa.getDeliveryVariation().getID() );
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return -1L;
			return rs.getLong(1); 
        } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return -1L;
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }
	
	/**
	 * With BDE, reads the stored state of the row before it is overwritten and keeps its
	 * adjustment date and quantity in session variables, which actionsAfterStore reads to work out
	 * the change. Without the module nothing is saved, and actionsAfterStore skips all three of
	 * its branches.
	 */
	@Override
	protected void actionsBeforeStore(Transaction trans, RentalQuantityAdjustment obj ) throws ServerArchipelException {
		if( isBDE() ){
			RentalQuantityAdjustment rqaOld = new RentalQuantityAdjustment( obj.getID() );
			loadInfo(trans, rqaOld);
			
			setSessionVariable("adjustmentDateOld", 		rqaOld.getAdjustmentDate());
			setSessionVariable("quantityOld", 		rqaOld.getQuantity());
		}
	}

	@Override
	protected void actionsBeforeCreate(Transaction trans, RentalQuantityAdjustment obj ) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = obj;
		
		// A missing quality grade is taken from the product's default sales or mounting grade,
		// otherwise it is the high priority grade from pdQualityGrade.
		if(rqa.getQualityGrade() == null){
			QualityGrade grade = null;
			Product product = rqa.getProductListPerDistributionPoint().getProduct();
			if (product != null && product.getDefaultSalesGrade() != null) {
				grade = product.getDefaultSalesGrade();
			} else if(product != null && product.getDefaultMountingGrade() != null){
				grade = product.getDefaultMountingGrade();
			}
			if (grade == null) {
				try {
					// A failure in the fallback lookup is rethrown as a ServerArchipelException
					// carrying the original message.
					grade = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
				} catch (Exception e) {
					throw new ServerArchipelException(e.getMessage());
				}
			}
			rqa.setQualityGrade( grade );
		}
	}

	/**
	 * After an insert, passes the quantity to the stored procedure only with BDE, only when the
	 * adjustment date lies in the current week of the current year, and only when the database
	 * code is neither BDE nor LST. Adjustments for other weeks trigger nothing here.
	 */
	@Override
	protected void actionsAfterCreate( Transaction trans, RentalQuantityAdjustment obj ) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = obj;
		
		Date today = new Date(System.currentTimeMillis());
		int currentWeek = ABSUtil.getWeekNumber(today);
		int currentYear = ABSUtil.getYearNumberOfWeek(today);

		if( isBDE() && ABSUtil.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek && ABSUtil.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear && !hasDatabaseSettingsBDEorLST() ) {
			triggerAfterInsertOrUpdate(trans, rqa.getProductListPerDistributionPoint().getID(), rqa.getQuantity());
		}

	}
	
	@Override
	protected void actionsAfterStore( Transaction trans, RentalQuantityAdjustment obj ) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = obj;
		
		Date today = new Date(System.currentTimeMillis());
		int currentWeek = ABSUtil.getWeekNumber(today);
		int currentYear = ABSUtil.getYearNumberOfWeek(today);

		// Values saved by actionsBeforeStore, with defaults null and 0. isBDE() comes first in
		// each condition below, so when the module is off the null date never reaches the week
		// functions.
		Date adjustmentDateOld   	=  (Date)	getSessionVariable("adjustmentDateOld", null );
		int quantityOld   			=  getSessionVariableIntegerType("quantityOld",0 );
		
		// Case 1: the old and the new date are both in the current week, and the quantity either
		// went from positive to zero or below, or increased. A decrease that stays positive passes
		// nothing.
		if( 
				isBDE()
		&&	ABSUtil.getWeekNumber(adjustmentDateOld) == currentWeek 
		&&	ABSUtil.getYearNumberOfWeek(adjustmentDateOld) == currentYear 
		&&	ABSUtil.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek 
		&&	ABSUtil.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear
		&&	(
				quantityOld > 0 && rqa.getQuantity() <= 0
			||	rqa.getQuantity() - quantityOld > 0
			)
		&&	!hasDatabaseSettingsBDEorLST()
		){
			// Examples: old 4, new 0 gives -4; old 4, new 7 gives 3; old 0, new 5 gives 5; old 5,
			// new 3 does not reach this block. The later ifs overwrite qty, but the cases exclude
			// each other: with a positive old quantity, a drop to zero or below never makes new
			// minus old positive.
			int qty = 0; 
			
			if( quantityOld > 0 && rqa.getQuantity() <= 0 ){
				qty = (-1)*quantityOld;
			}

			if( rqa.getQuantity() - quantityOld > 0 && quantityOld > 0 ){
				qty = rqa.getQuantity() - quantityOld;
			}
			
			if( rqa.getQuantity() - quantityOld > 0 && quantityOld <= 0 ){
				qty = rqa.getQuantity();
			}
			
			triggerAfterInsertOrUpdate(trans, rqa.getProductListPerDistributionPoint().getID(), qty );
		}		
		
		
		
		
		// Case 2: the date moved from a later week, or a later year, into the current week with a
		// positive new quantity; the full new quantity is passed.
		if( 
			isBDE()
		&&	(
					ABSUtil.getWeekNumber(adjustmentDateOld) > currentWeek  && ABSUtil.getYearNumberOfWeek(adjustmentDateOld) == currentYear
				|| 	ABSUtil.getYearNumberOfWeek(adjustmentDateOld) > currentYear
  			)
		&& 	ABSUtil.getWeekNumber(rqa.getAdjustmentDate()) == currentWeek
		&&	ABSUtil.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear
		&&	rqa.getQuantity() > 0
		&& !hasDatabaseSettingsBDEorLST()
		){
			triggerAfterInsertOrUpdate(trans, rqa.getProductListPerDistributionPoint().getID(), rqa.getQuantity() );
		}

		// Case 3: the date moved from the current week to a later week or year with a positive old
		// quantity; the old quantity is passed negated. The three cases need different placements
		// of the old and new dates, so a single store triggers at most one call.
		if( 
			isBDE()
		&& 	(
					ABSUtil.getWeekNumber(rqa.getAdjustmentDate()) > currentWeek  && ABSUtil.getYearNumberOfWeek(rqa.getAdjustmentDate()) == currentYear
				|| 	ABSUtil.getYearNumberOfWeek(rqa.getAdjustmentDate()) > currentYear
  			)
		&& 	ABSUtil.getWeekNumber(adjustmentDateOld) == currentWeek
		&&	ABSUtil.getYearNumberOfWeek(adjustmentDateOld) == currentYear
		&&	quantityOld > 0
		&& !hasDatabaseSettingsBDEorLST()

		){
			triggerAfterInsertOrUpdate(trans, rqa.getProductListPerDistributionPoint().getID(), (-1)*quantityOld );
		}
		
		
	}

	/**
	 * Passes a fixed timestamp as the return-from-customer value; each trigger call in this class
	 * goes through this overload.
	 */
	private void triggerAfterInsertOrUpdate(Transaction trans, long plpdipID, int qty ) throws ServerArchipelException {
		triggerAfterInsertOrUpdate( trans, plpdipID,  qty, Timestamp.valueOf("1900-01-01 12:00:00") );
	}
	
	/**
	 * Calls PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_RQA with the product list, the
	 * quantity change, the timestamp and a flag from the CHECKINVOICEBUSINESSUNIT setting. Errors
	 * of the call are passed to the handler.
	 */
	private void triggerAfterInsertOrUpdate(Transaction trans, long plpdipID, int qty, Timestamp returnFromCustomerDate ) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		boolean checkInvoiceBU = true;
		
		try  {
			// A missing or unreadable setting is logged and treated as true.
			checkInvoiceBU = AppServer.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
		}catch(Exception ex){    
			ExceptionHandlerServer.addToLogOnly("System setting checkInvoiceBU not found !");
			checkInvoiceBU = true;
		}
		
		try {      
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_RQA(?, ?, ?, ?)}");
			stmt.setLong( 1, plpdipID );
			stmt.setInt( 2, qty );
			stmt.setTimestamp( 3, returnFromCustomerDate );
			// The setting is passed as 1 for true and 2 for false.
			stmt.setInt( 4, ( checkInvoiceBU ? 1 : 2 ) );
			stmt.execute();
		}
			catch( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}
	
	/*
	 * true when the module BDE or RENTBASEDONMAX is set
	 */
	private boolean isBDE() {
		// True when either the BDE or the RENTBASEDONMAX module is present; a failure while asking
		// the AppServer counts as absent. It is evaluated anew on each call, so each hook
		// condition queries the AppServer again.
		boolean isBDEModule = false;

		boolean hasRENTBASEDONMAX = false;
		
			
		try  {
			isBDEModule = AppServer.getInstance().hasModule("BDE");
		}catch(Exception ex){
			isBDEModule = false;
		}
		
		try  {
			hasRENTBASEDONMAX = AppServer.getInstance().hasModule("RENTBASEDONMAX");
		}catch(Exception ex){
			hasRENTBASEDONMAX = false;
		}

		return  isBDEModule || hasRENTBASEDONMAX;
	}
	
	/**
	 * Sums adjustments of one distribution point, product, size and finishing method dated on or
	 * before date. Unlike the customer-level sums, no sample item or origin filter applies.
	 */
	public int getRentAmountForProduct
	  ( Transaction trans,
	  	long dipID,
	  	long productID,
		  long sizeDefID,
		  long finMethID,
		  Date date 
		)   throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	   
		int rentalAmount = 0;	
	    try {
		  conn = trans.getConnection();
			String sqlStatement = 
			"SELECT SUM(R.QUANTITY) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD " +
		    "WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID " +
		    "      AND PLPD.DISTRIBUTIONPOINT_ID = ? " +
		    "      AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND " +
		    "      PLPD.FINISHINGMETHOD_ID = ? " +
		    "      AND R.ADJUSTMENTDATE <= ? ";
			stmt = conn .prepareStatement(sqlStatement);
		
			stmt.setLong (1, dipID );
			stmt.setLong (2, productID);
			stmt.setLong (3, sizeDefID);
			stmt.setLong (4, finMethID );
			stmt.setDate(5, date );        
			
			rs = stmt.executeQuery();
			
			
			int k	=0;	
			if (rs.next()) {
				 k = rs.getInt(1);
				 // SUM over no rows is NULL; wasNull keeps the 0 default in that case.
				 if (!rs.wasNull()) rentalAmount = k;
				 
			}
			
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	    } finally {
	     	DbUtils.close( rs, stmt );
	    }
		return rentalAmount;
	}
	
	/**
	 * Expires the rental quantity adjustments of the mounting order;
	 * when newDate is set, the mounting order is detached and newDate becomes the desired mounting date
	 * @param workOrderID
	 * @param newDate
	 * @throws ServerArchipelException
	 */
	public void updateAdjustmentDateForCancelMountingOrder(Transaction trans, long workOrderID, Date newDate)
		throws ServerArchipelException 
	{
		
		Connection conn = null;
		PreparedStatement stmt = null;  
	   
		try {      
			conn = trans.getConnection();
			// When newDate is given, the mounting order is also detached and newDate is stored as
			// the desired mounting date, which adds one placeholder at the front; the adjustment
			// date, user, timestamp, cancellation timestamp and work order ID follow in the same
			// order either way.
			String sqlStatement = 
			"UPDATE RENTALQTYADJUSTMENT \n"+
			"SET "+ 
			((newDate != null) ? " MOUNTINGORDER_ID = NULL, DESIREDMOUNTINGDATE = ?, \n" : " ")+
			"    ADJUSTMENTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
			", CANCELLATIONTIMESTAMP = ? \n" +
			"WHERE MOUNTINGORDER_ID = ? ";                           

			stmt = conn .prepareStatement(sqlStatement);	
			int idx = 1;
			
			if (newDate != null)	stmt.setDate (idx++, newDate);
			// With the ABS max date as adjustment date, these rows drop out of sums limited by
			// ADJUSTMENTDATE <= an earlier date.
			stmt.setDate (idx++, ABSUtil.getABSMaxDate());   // expire the loan
	    stmt.setLong(idx++, getSession().getSysUserProfile().getID());
	    stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));	
	    stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));	    
			stmt.setLong(idx++, workOrderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try{
			 	DbUtils.close  (stmt );
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 *
	 * @param workOrderID
	 * @param newExpectedMountingDate
	 * @throws ServerArchipelException
	 */
	public void updateAdjustmentDateForNotApprovedMountingOrder(Transaction trans, long workOrderID, Date newExpectedMountingDate)
		throws ServerArchipelException 
	{
		// Only moves the desired mounting date of the work order's adjustments and stamps user and
		// time; the adjustment date and the link to the work order stay as they are.
		Connection conn = null;
		PreparedStatement stmt = null;
		try {      
			conn = trans.getConnection();
			String sqlStatement = 
			"UPDATE RENTALQTYADJUSTMENT \n"+
			"SET DESIREDMOUNTINGDATE = ?, \n"+   	
			"    SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"+
			"WHERE MOUNTINGORDER_ID = ? ";
			stmt = conn .prepareStatement(sqlStatement);	
			int idx = 1;
			stmt.setDate(idx++, newExpectedMountingDate);
	    stmt.setLong(idx++, getSession().getSysUserProfile().getID());
	    stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));	
			stmt.setLong(idx++, workOrderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	
	
	/**
	 *
	 * @param customerID
	 * @param productID
	 * @param sizeDefID
	 * @param finMethID
	 * @param date
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getRentAmountForCustomerAndProduct
	  ( Transaction trans,
	  	long customerID,
	  	long productID, long sizeDefID, long finMethID,
		  Date date )   throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
	   ResultSet rs = null;
	   
		int rentalAmount = 0;	
	   try {
		  conn = trans .getConnection();
			// Customer-level sum like getRentAmountPerPLPCustomer, but with the finishing method
			// always bound and no sample item or origin filter.
			String sqlStatement = 
			"SELECT SUM(R.QUANTITY) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD,"
			+ " DISTRIBUTIONPOINT DIP, DEPARTMENT D"
		  + " WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID \n"
		  + "      AND PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
		  + "      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n"
		  + "      AND D.CUSTOMER_ID = ? \n"
	      + "      AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?  \n"
		  + "      AND R.ADJUSTMENTDATE <= ? ";
			stmt = conn .prepareStatement(sqlStatement);
		
			stmt.setLong (1, customerID );
			stmt.setLong (2, productID);
			stmt.setLong (3, sizeDefID);
			stmt.setLong (4, finMethID );
			stmt.setDate(5, date );        
			
			rs = stmt.executeQuery();
			
			int k	=0;	
			if (rs.next()) {
				 k = rs.getInt(1);
				 if (!rs.wasNull()) rentalAmount = k;
				 
			}
	   } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	   } finally {
	     	DbUtils.close(rs, stmt);
	   }
		return rentalAmount;
	}

	/**
	 *
	 * @param consPoints
	 * @param mount true for mounting, false for dismounting
	 * @return the rental quantity adjustments, null on error
	 * @throws ServerArchipelException
	 */
	public ArrayList getRQAForMountDismountOrder (Transaction trans, ArrayList consPoints, boolean mount)
		throws ServerArchipelException 
	{
	
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			conn = trans.getConnection ();
			// Builds the IN list text from the distribution point IDs of the standard deliveries:
			// with IDs 12 and 15 the builder holds '(12,15,', and replacing the last character
			// with ')' gives '(12,15)'. The IDs are numbers taken from the objects and written
			// into the text rather than bound.
			StringBuilder builder = new StringBuilder ("(");
			for (int i = 0; i < consPoints.size (); i++)
				ABSUtil.concatenateStringsToStringBuilder (builder, new String []
					{ String.valueOf(((StandardDelivery)consPoints.get (i)).getDistributionPoint ().getID ()), "," });
			String consPointsList = builder.toString ();
			consPointsList = consPointsList.substring (0, consPointsList.length ()-1) + ")";
			// DISTINCT drops rows that the join to standard delivery lines repeats identically,
			// for example when a product list appears on more than one line of the same standard
			// delivery.
			String sqlStatement =
			" SELECT DISTINCT RQA.RENTALQTYADJUSTMENT_ID, RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.QUANTITY, "+
	         " RQA.REASONCODE_ID, RQA.DESIREDMOUNTINGDATE, RQA.MOUNTINGORDER_ID, RQA.QUALITYGRADE_ID, "+
	         " RQA.DISTRIBUTIONPOINT_ID, RQA.PRODUCT_ID, RQA.SIZEDEFINITION_ID, RQA.FINISHINGMETHOD_ID, "+
			     " RQA.DISTRIBUTIONPOINTNUMBER, RQA.DESCRIPTION, " +
			     " RQA.QUALITYCODE, RQA.SIZECODE, RQA.DELIVERYPOINT_ID, " +
			     " RQA.SALESITEM, RQA.SALESPRICE, RQA.TOBEMOUNTED, " + 
			     " RQA.STARTSERVICE, RQA.QUANTITYFIRSTDELIVERY, "+ 
					 " SD.PLANTDEPARTMENT_ID, RQA.DEPARTMENTNUMBER, RQA.DEPTDESC "; 
			// mount selects V_CREATEMOUNTINGORDER, otherwise V_CREATEDISMOUNTINGORDER; both must
			// expose the same columns for the mapping below.
			if (mount)
				sqlStatement += " FROM V_CREATEMOUNTINGORDER RQA ";
			else sqlStatement += " FROM V_CREATEDISMOUNTINGORDER RQA ";
			
			sqlStatement += " , STANDARDDELIVERYLINE SDL,STANDARDDELIVERY SD ";
			sqlStatement += " WHERE RQA.DISTRIBUTIONPOINT_ID IN " + consPointsList;
			sqlStatement += " AND RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID ";
			sqlStatement += " AND SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID ";
			sqlStatement += " ORDER BY RQA.DISTRIBUTIONPOINT_ID, RQA.DESIREDMOUNTINGDATE";
				
			stmt = conn .prepareStatement( sqlStatement );
			rs = stmt.executeQuery ();			
			
			while (rs.next ())
			{
				RentalQuantityAdjustment rqa = new RentalQuantityAdjustment (rs.getLong(1));
				ProductListPerDistributionPoint pldp = new ProductListPerDistributionPoint (rs.getLong(2));
				rqa.setProductListPerDistributionPoint (pldp);
				rqa.setQuantity (rs.getInt (3));
				rqa.setReasonCode (new ReasonCode (rs.getLong (4)));
				rqa.setDesiredMountingDate (rs.getDate (5));
				rqa.setMountingOrder (new WorkOrder (rs.getLong (6)));
				rqa.setQualityGrade (new QualityGrade (rs.getLong (7)));
				pldp.setDistributionPoint (new DistributionPoint (rs.getLong (8)));
				pldp.setProduct (new Product (rs.getLong (9)));
				pldp.setSizeDefinition (new SizeDefinition (rs.getLong (10)));
				pldp.setFinishingMethod (new FinishingMethod (rs.getLong (11)));
				pldp.getDistributionPoint ().setDistributionPointNumber (rs.getLong (12));
				pldp.getDistributionPoint ().setDescription (rs.getString (13));
				pldp.getDistributionPoint ().setDepartment (new Department ());
				// Columns 23 and 24, department number and description, are read here out of
				// select order; column 22, the plant department, is read last because it may be
				// null.
				pldp.getDistributionPoint ().getDepartment ().setNumber (rs.getLong (23));
				pldp.getDistributionPoint ().getDepartment ().setDescription (rs.getString (24));
				rqa.getQualityGrade ().setCode (rs.getString (14));
				pldp.getSizeDefinition ().setCode (rs.getString (15));
				pldp.getDistributionPoint ().setDeliveryPoint (new DeliveryPoint (rs.getLong (16)));
				rqa.setSalesItem ("Y".equals(rs.getString(17)));
				// A null SALESPRICE reads as 0 through getDouble.
				rqa.setSalesPrice (rs.getDouble (18));
				rqa.setToBeMounted ("Y".equals(rs.getString(19)));
				rqa.setStartService ("Y".equals(rs.getString(20)));
				rqa.setQuantityFirstDelivery (rs.getInt (21));
				// The plant department is set only when the standard delivery has one.
				long depId = rs.getLong (22);
 				if (!rs.wasNull())
					pldp.setPlantDepartment (new PlantDepartment (depId));
				result.add (rqa);
			}
			return result;
		} 	catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * update the mountingorder id in rqa table
	 * @param trans
	 * @param rqaID
	 * @param woID
	 * @throws ServerArchipelException
	 */
	public void updateMountingOrder(Transaction trans, long rqaID, long woID)
	    throws ServerArchipelException 
	  {
	    // Links one adjustment to a work order and stamps the time and the session user.
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try 
	    {
	      conn = trans.getConnection();
	      String sqlStatement = " UPDATE RENTALQTYADJUSTMENT RQA "+
	                            " SET RQA.MOUNTINGORDER_ID = ?, " +
	                            " TIMESTAMP = ?, SYSTEMUSER_ID = ? "+
	                            " WHERE RQA.RENTALQTYADJUSTMENT_ID = ? ";
	      stmt = conn.prepareStatement(sqlStatement);
	      stmt.setLong(1, woID);
	      stmt.setTimestamp (2, new Timestamp (System.currentTimeMillis()));	      
	      stmt.setLong(3, getSession().getSysUserProfile().getID()) ;
	      stmt.setLong(4, rqaID);
	      stmt.executeUpdate();
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle(ex);
	    } finally {
	    	DbUtils.close(stmt);
	    }
	  }

	/**
	 * Fills the adjustment from the columns of the LOAD statement, starting with column 2
	 * @param trans
	 * @param rs
	 * @param rentalquantityadjustment
	 * @return the index of the next column
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */	
	public int setRQAFromRS(Transaction trans, ResultSet rs, RentalQuantityAdjustment rentalquantityadjustment, boolean loadReasonCode) 
		throws ServerArchipelException, SQLException {
		// Column 1 is the ID and is left to the caller, so reading starts at column 2. The
		// caller's result set must follow the column order of LOAD; load and automaticBilling both
		// rely on this.
		int index = 2; /*1-rentalqtyadjustment_id*/
    long id = -1L;
    rentalquantityadjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(index ++   ))); /*2*/
    rentalquantityadjustment.setRemark(rs.getString(index ++)); /*3*/
    rentalquantityadjustment.setQuantity(rs.getInt(index ++)); /*4*/
    rentalquantityadjustment.setAdjustmentDate(rs.getDate(index ++)); /*5*/
    rentalquantityadjustment.setReasonCode(new ReasonCode( rs.getLong(index ++ )));/*6*/
    rentalquantityadjustment.setSystemUserID (rs.getLong(index ++ )); /*7*/
    rentalquantityadjustment.setTimestamp (rs.getTimestamp(index ++ ));  /*8*/
    // Null references (delivery variation, mounting order, sales price, sales employees) are
    // detected with wasNull after each read, because getLong and getDouble return 0 for SQL NULL.
    id = rs.getLong(index ++);/*9*/
    if(!rs.wasNull()) rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id)) ;
    rentalquantityadjustment.setQuitMatsToBeFlagged  (rs.getInt(index ++ ) ); /*10*/
    rentalquantityadjustment.setQuitMatsFlagged     (rs.getInt(index ++ ) ); /*11*/
    if(loadReasonCode) pdReasonCode.loadInfo(trans, rentalquantityadjustment.getReasonCode());  /*6*/
    rentalquantityadjustment.setSampleItem     (rs.getString(index ++ ).equals("Y")   );   /*12*/

    rentalquantityadjustment.setDesiredMountingDate      (rs.getDate(index ++ )  );/*13*/
    rentalquantityadjustment.setActualMountingDate      (rs.getDate(index ++ )     );    /*14*/

    id = rs.getLong(index ++);/*15*/
    if(rs.wasNull()) rentalquantityadjustment.setMountingOrder (null);
    else rentalquantityadjustment.setMountingOrder(new WorkOrder( id));

    rentalquantityadjustment.setStartRentDate        (rs.getDate(index ++ )    );     /*16*/
    rentalquantityadjustment.setEndRentDate      (rs.getDate(index ++ )     );      /*17*/
    rentalquantityadjustment.setSalesItem             (rs.getString(index ++ ).equals("Y") );/*18*/
    double d = rs.getDouble(index ++);/*19*/
    if(rs.wasNull()) rentalquantityadjustment.setSalesPrice(null);
    else rentalquantityadjustment.setSalesPrice(new Double(d ));
    rentalquantityadjustment.setQualityGrade (new QualityGrade( rs.getLong(index ++))  ); /*20*/
    rentalquantityadjustment.setQuantityFirstDelivery (rs.getInt(index ++ )      );   /*21*/
    rentalquantityadjustment.setToBeMounted (rs.getString(index ++).equals("Y")   );   /*22*/
    rentalquantityadjustment.setStartService(rs.getString(index ++).equals("Y") );    /*23*/
    rentalquantityadjustment.setExpirationDate(rs.getDate(index ++ )  );  /*24*/
    rentalquantityadjustment.setAutoBillOnExpirationDate (rs.getString(index ++).equals("Y") );  /*25*/
    rentalquantityadjustment.setAutoProcessed (rs.getString(index ++).equals("Y") );  /*26*/
   
    id = rs.getLong(index ++);/*27*/
    if(rs.wasNull()) rentalquantityadjustment.setSalesPerson (null);
    else {
    	rentalquantityadjustment.setSalesPerson(new Employee( id));
    	pdEmployee.loadInfo(trans,  rentalquantityadjustment.getSalesPerson());
    }
    rentalquantityadjustment.setOrigin(rs.getInt(index ++ ));/*28*/
    
    id = rs.getLong(index ++);/*29*/
    if(rs.wasNull()) rentalquantityadjustment.setSalesEmployee2 (null);
    else {
    	rentalquantityadjustment.setSalesEmployee2(new Employee(id));
    	pdEmployee.loadInfo(trans,  rentalquantityadjustment.getSalesEmployee2());
    }
		// After the 29 columns index is 30, which automaticBilling uses to read the five extra
		// columns of LOADFORMAKINGCOPY.
		return index;
	}	
	/**
	 * Processes the expired, not yet processed sample rental quantities of the plant:
	 * each one is marked as auto processed; if it is billed on expiration date, an adjustment
	 * with the auto billing reason code and no sample item is created for the day after expiration;
	 * then an adjustment with the negated quantity and the sample period reason code is created
	 * on the expiration date. Each processed line is written to the log; processing stops at the first SQL error.
	 */
	public void automaticBilling(Transaction trans, long plantID, long reasonCodeSamplePeriodID,
		long reasonCodeForAutoBillingID, FileWriter logProcessing)
		throws ServerArchipelException {
		
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RentalQuantityAdjustment rqa=null;
        Date currentDate = new  Date(System.currentTimeMillis());
  		String error = "";		
		Date rqaExpirationDate = null;
		int index=1;
 	
	    try 
		{
			con = trans.getConnection();
			// Selects sample adjustments with positive quantity whose expiration date is today or
			// earlier and that are not yet auto processed, for customers whose default business
			// unit belongs to the plant, and either without mounting order or with a mounting
			// order whose status has type 'MO' and code '30'.
			String sqlStatement =
				  LOADFORMAKINGCOPY 
                    +"from rentalqtyadjustment rqa, productlistperdistribpoint plpd, distributionpoint dp, department dep, customer cu,\n"
                    +"businessunit bu, plant p, product pr, sizedefinition sz \n"
                    +"where rqa.sampleitem='Y'\n"
                    +"and rqa.quantity>0 \n"
                    +"and rqa.expirationdate<= ? \n"
					+"and rqa.autoProcessed= 'N' \n"
	                +"and rqa.productlistperdistribpoint_id=plpd.productlistperdistribpoint_id\n"
	                +"and plpd.product_id = pr.product_id \n"
	                +"and plpd.sizedefinition_id = sz.sizedefinition_id \n"
	                +"and plpd.distributionpoint_id=dp.distributionpoint_id\n"
	                +"and dp.department_id=dep.department_id\n"
	                +"and dep.customer_id=cu.customer_id\n"
	                +"and cu.defaultbusinessunit_id=bu.businessunit_id\n"
	                +"and bu.plant_id=p.plant_id\n" 
		            +"and p.plant_id= ?"                            
					+" and ( (rqa.mountingorder_id   is null)\n"
					+ "  OR "
					+ "exists\n"
					+ " (select wo.workordernumber from  workorder wo\n"
					+ "where rqa.mountingorder_id=wo.workorder_id\n"
					+ "and wo.status_id =( select s.status_id from status s where s.statustype='MO' and s.code='30') \n"
					+ "))\n"
					;
		    stmt = con .prepareStatement(sqlStatement);

        	stmt.setDate (1, currentDate);
		    stmt.setLong(2,plantID);
            
		    rs = stmt.executeQuery();

        	// Rows are handled one at a time until the result set is exhausted, which writes the
        	// separator line and returns, or until a row fails with an SQLException.
        	do 
        	{
        		if (!rs.next())
        		{
        			InterfaceAutomaticBilling.showMessage(logProcessing,
        				"-------------------------------------------------------------------------------------------------------------------");
        			return;
        		}
				try
				{
					rqa = new RentalQuantityAdjustment();
					// Reason code details are not loaded (false) because only the IDs are carried
					// into the new rows.
					index = setRQAFromRS(trans, rs, rqa, false );

                    // 1. update rqa to be autoprocessed
					rqa.setAutoProcessed(true);
					// setRQAFromRS skips column 1, so the ID is set here before the update marks
					// the row as auto processed; without it the update would not find the stored
					// row.
					rqa.setID(rs.getLong(1));
					store(trans, rqa);
					
					// 2. create record with loan for billing
					// 	a. set fields for log message to be created
                    rqa.getProductListPerDistributionPoint().setDistributionPoint(new DistributionPoint());
                    // Fresh distribution point, department, customer, product and size objects
                    // carry only the numbers and codes for the log line; the product list ID read
                    // earlier stays, so the rows created below point at the same product list.
                    rqa.getProductListPerDistributionPoint().getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                    rqa.getProductListPerDistributionPoint().getDistributionPoint().setDepartment( new Department());
                	rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                    rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().setCustomer(new Customer());
                    rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                    rqa.getProductListPerDistributionPoint().setProduct(new Product());
                    rqa.getProductListPerDistributionPoint().getProduct().setCode(rs.getString(index++));
                    rqa.getProductListPerDistributionPoint().setSizeDefinition(new SizeDefinition());
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().setCode(rs.getString(index++));
					// 	b. insert rental adjustment with loan for billing if auto billing on expiration date
					rqaExpirationDate = rqa.getExpirationDate();
					// With billing on expiration date, the same object is inserted again as
					// non-sample, with the auto billing reason, dated the day after expiration and
					// with the ABS max date as expiration. create assigns a new ID, so the
					// processed row itself is not changed.
					if (rqa.isAutoBillOnExpirationDate())
					{
					 	rqa.setReasonCode(new ReasonCode(reasonCodeForAutoBillingID));
						rqa.setSampleItem(false);
						rqa.setAutoProcessed(true);
						// billing starts the day after the expiration date
                        rqa.setAdjustmentDate(ABSUtil.getDatePlusDays(rqaExpirationDate, 1));
					    rqa.setExpirationDate(ABSUtil.getABSMaxDate());
						create(trans, rqa);
					}
					
					// The sample quantity is then cancelled on the expiration date. Example: a
					// sample of 5 expiring on day D with auto billing: the original row is marked
					// processed, +5 non-sample is added from D+1, and -5 sample with the sample
					// period reason is added on D. Both new rows are marked auto processed and the
					// negative one fails the quantity>0 test, so later runs do not select them.
					rqa.setQuantity(-rqa.getQuantity());
					rqa.setQuantityFirstDelivery(rqa.getQuantity());
					
					// 	c. insert rental adjustment for the sample period
					rqa.setExpirationDate(rqaExpirationDate);
					rqa.setAdjustmentDate(rqaExpirationDate);
					rqa.setReasonCode(new ReasonCode(reasonCodeSamplePeriodID));
					rqa.setSampleItem(true);
					rqa.setAutoProcessed(true);
					create(trans, rqa);
				} catch (SQLException e)
				{
					// The message ends the loop once this row has been logged.
					error = e.getMessage();
      		}
				// A log line is written for each handled row, including a failed one; once step c
				// is reached the quantity shown is the negated value.
				InterfaceAutomaticBilling.createLogBody(logProcessing,
												rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getCustomer().getNumber(),
												rqa.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getNumber(),
												rqa.getProductListPerDistributionPoint().getDistributionPoint().getDistributionPointNumber(),
												rqa.getProductListPerDistributionPoint().getProduct().getCode(),
												rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(),
												rqa.getQuantity(),
												rqa.isAutoBillOnExpirationDate());
			}
			while ((error == null) || error.equals(""));

			// Reached only after a failure: the error text and a separator are written to the log.
			InterfaceAutomaticBilling.showMessage(logProcessing, error + "\r\n" + 
				"-------------------------------------------------------------------------------------------------------------------");
			

        } catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
        } finally {
    		DbUtils.close(rs, stmt);
        }
	}

  	
	/**
	 * Returns one Integer per helper date, in the same order, holding the summed first-delivery
	 * quantity of the distribution point for adjustments dated up to that date, or 0 where no row
	 * came back. null is returned for no dates or after a handled error.
	 */
	public ArrayList getRQAtoInvoicePerDip(Transaction trans, 
		long customerID, long productID, long sizeDefID,
		long finMethID, long dipID, ArrayList helperDates,
		boolean sampleProduct, boolean isGAPCorrectionDate, long plpcID) throws ServerArchipelException {
					
		if(helperDates == null || helperDates.size() == 0){
			return null;
		}
		
		Connection conn=null;
		PreparedStatement stmt = null;
        ResultSet rs = null;
       
        try {
			conn = trans.getConnection();
			
			// A row counts when it has ORIGIN 0, no mounting order (null or 0) and the ABS max
			// date as desired mounting date; or ORIGIN 1, unless isGAPCorrectionDate; or a
			// mounting order whose status has type 'MO' and code '30'. The product must also be
			// active on the customer's product list plpcID for the date (dateactive <= date <
			// dateinactive) and be on a standard delivery line active on that date.
			String sqlStatement = 
				"select SUM(RQA.QUANTITYFIRSTDELIVERY) from RENTALQTYADJUSTMENT RQA," 
				+ " PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP,"
				+ " DEPARTMENT DEP, PRODUCTLISTPERCUSTOMER PLPC"
		
				+ " where RQA.ADJUSTMENTDATE <= ?"
				+ " and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
				+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
				+ " and DEP.CUSTOMER_ID = ?"
				+ " and PLPDP.PRODUCT_ID = ?"
				+ " and PLPDP.SIZEDEFINITION_ID = ?"
				+ " and PLPDP.FINISHINGMETHOD_ID = ?"
				+ " and DIP.DISTRIBUTIONPOINT_ID = ?"
				+ " and RQA.SAMPLEITEM = ?"
				+ " and ( ((RQA.ORIGIN = 0)    and (nvl(RQA.MOUNTINGORDER_ID, 0) = 0)     and (RQA.DesiredMountingDate = ?)) OR" //manually created and not mounted
			    + (isGAPCorrectionDate ? "" : " (RQA.ORIGIN = 1) OR ")				
				+ " (RQA.MOUNTINGORDER_ID IS NOT NULL and "//either create from mounting or sales item -> the mounting random item needs to be considered
				+ "       (exists( select 1 from workorder wo, status st"
				+ "                where RQA.MOUNTINGORDER_ID = WO.WORKORDER_ID"
				+ "                and WO.STATUS_ID = ST.STATUS_ID"
				+ "                and ST.STATUSTYPE = 'MO'"
				+ "                AND ST.CODE = '30' ))) "
				+ ") "
				+ "and PLPDP.PRODUCT_ID=PLPC.Product_Id "
				+ "and plpc.customer_id=dep.customer_id "
				+ "and PLPDP.Sizedefinition_Id=plpc.sizedefinition_id "
				+ "and PLPDP.Finishingmethod_Id=plpc.finishingmethod_id "
				+ "and plpc.dateinactive > ? "
				+ "and plpc.dateactive <= ?  "
				+ "and plpc.productlistpercustomer_id = ? "
				+ "and exists (select 1 "
				+ "   from STANDARDDELIVERYLINE SDL "
				+ "  where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID   "
				+ "    and SDL.dateinactive >= ? "
				+ "    and SDL.dateactive <= ?) "
				+ "group by DIP.DISTRIBUTIONPOINT_ID ";
						
			stmt = conn .prepareStatement(sqlStatement);
			ArrayList result = new ArrayList();
			// The 13 placeholders are rebound for each date: positions 9, 10, 12 and 13 take the
			// same date for the product list and delivery line validity checks, and position 8
			// takes the ABS max date; the result set is closed before the next date runs.
			for(Iterator it=helperDates.iterator(); it.hasNext(); ) {
				Date date = (Date)it.next();
				stmt.setDate(1, date);
				stmt.setLong(2, customerID);
				stmt.setLong(3, productID);
				stmt.setLong(4, sizeDefID);
				stmt.setLong(5, finMethID);
				stmt.setLong(6, dipID);
				stmt.setString(7, sampleProduct ? "Y" : "N");
				stmt.setDate(8,  ABSUtil.getABSMaxDate());
				stmt.setDate(9, date);
				
				
				
				stmt.setDate(10, date);
				stmt.setLong(11, plpcID);
				stmt.setDate(12, date);
				stmt.setDate(13, date);
				rs = stmt.executeQuery();
				if(rs.next())  result.add(new Integer(rs.getInt(1)));
				else result.add(new Integer(0));
				DbUtils.close (rs);		
			}
			return result;	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	/**
	 * get sum of rental quantities until the date passed for the plpd
	 * @param trans
	 * @param plpdID
	 * @param mountingDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getRentalQuantitiesForDismounting( Transaction trans, long plpdID, Date mountingDate) throws ServerArchipelException {
		
		// Sums every adjustment of one product list dated up to mountingDate, with no sample or
		// origin filter.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = trans.getConnection ();
			String sqlStatement =
				"SELECT SUM(RQA.QUANTITY) FROM RENTALQTYADJUSTMENT RQA "+
			  "WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "+
			  "AND RQA.ADJUSTMENTDATE <= ? ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong (1, plpdID);
			stmt.setDate (2, mountingDate);
			rs = stmt.executeQuery ();
			// An aggregate without GROUP BY returns exactly one row, so next() is not checked; a
			// NULL sum reads as 0.
			rs.next ();
			return rs.getInt (1);
			
		} 	catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Sums QUANTITYFIRSTDELIVERY of non-sample adjustments of one product list dated up to date,
	 * which arrives as a long and is converted with ABSUtil.fromLongToDate. The row selection
	 * follows getRQAtoInvoicePerDip with isGAPCorrectionDate false, except that MOUNTINGORDER_ID
	 * must be null rather than null or 0.
	 */
	public int getRentAmountForCancellationFee(Transaction trans, long plpdpID, long date)
      throws ServerArchipelException
    {
        String sqlStatement = 
        	"select sum(R.QUANTITYFIRSTDELIVERY) "+
			"from RENTALQTYADJUSTMENT R "+
			"where ( ((R.ORIGIN = 0)    and (R.MOUNTINGORDER_ID is null)     and (R.DesiredMountingDate = ?)) OR " +
			" (R.ORIGIN = 1) OR "+
			"(R.MOUNTINGORDER_ID IS NOT NULL and "+
			" (exists( "+
			"select 1 from WORKORDER W, STATUS S "+
			"						where R.MOUNTINGORDER_ID = W.WORKORDER_ID "+
			"						and W.STATUS_ID = S.STATUS_ID "+
			"						and S.STATUSTYPE = 'MO' "+
			"						and S.CODE = '30' "+
			")))) "+
			"and R.PRODUCTLISTPERDISTRIBPOINT_ID = ? "+
			"and R.ADJUSTMENTDATE <= ? "+
			"and R.SAMPLEITEM = 'N' " //not include the sample rental quantities
			;
    	
       Connection conn=null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       int rentalAmount = 0;
       try {
         conn = trans .getConnection();
         stmt = conn .prepareStatement(sqlStatement);
         stmt.setDate(1, ABSUtil.getABSMaxDate());
         stmt.setLong(2, plpdpID);
         stmt.setDate(3, ABSUtil.fromLongToDate(date));  //pack note delivery date 
         rs = stmt.executeQuery();
         if (rs.next()) rentalAmount = rs.getInt(1);
       } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
       } finally {
    	  	DbUtils.close(rs, stmt);
      }
       return rentalAmount;
    }

	/**
	 * If the database code is 'BDE' or 'LST' then:
	 * 		return true, in order to be the rental quantity adjustment calculated based on the adjustmentdate field
	 * else return false
	 * @return boolean
	 */
	public boolean hasDatabaseSettingsBDEorLST(){
		// True when the AppServer database code is 'BDE' or 'LST'; a failure to read it counts as
		// false. The store and create hooks use this to skip the stored procedure call on those
		// databases.
		boolean isBDEDatabaseCode = false;
		try  {
			isBDEDatabaseCode = "BDE".equals( AppServer.getInstance().getDatabaseCode() );
		} catch (Exception ex) {
			isBDEDatabaseCode = false;
		}
		
		boolean isLSTDatabaseCode = false;
		try {
			isLSTDatabaseCode = "LST".equals( AppServer.getInstance().getDatabaseCode() );
		} catch (Exception ex) {
			isLSTDatabaseCode = false;
		}
	
		return isBDEDatabaseCode || isLSTDatabaseCode;
	}


	/**
	 * Moves adjustments dated after today from oldPlpdID to newPlpdID, stamping time and user;
	 * today's and older adjustments stay with the old product list.
	 */
	public void updateFutureRQA(
			Transaction trans, 
			long oldPlpdID, long newPlpdID
		)throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null;
		try 
		{
		  conn = trans.getConnection();
		  String sqlStatement = " UPDATE RENTALQTYADJUSTMENT RQA "+
		                            " SET RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ?, " + 
		                            " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
		                            + " WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "+
		                             " AND RQA.ADJUSTMENTDATE > ?" ;
		      stmt = conn.prepareStatement(sqlStatement);
		      stmt.setLong(1, newPlpdID);
		      stmt.setTimestamp (2, new Timestamp (System.currentTimeMillis()));	      
		      stmt.setLong(3, getSession().getSysUserProfile().getID()) ;
		      stmt.setLong(4, oldPlpdID);
		      stmt.setDate(5, new Date( System.currentTimeMillis() ));
		      stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	

	   /**
	    * Returns one synthetic adjustment per adjustment date between startDate and endDate
	    * inclusive, with ID -1 and the day's summed quantity, leaving out ORIGIN 2 and sample
	    * items. The list is in date order; after a handled error it holds the rows read so far.
	    */
	   public ArrayList getRQAPerPLPC(
			   Transaction trans, 
			   long customerID, 
			   long productID, 
			   long sizeDefID,
			   long finMethID,
			   Date startDate,
			   Date endDate
			   ) throws ServerArchipelException{
		   	  Connection conn=null;
		       PreparedStatement stmt = null;
		       ResultSet rs = null;
		       
		      ArrayList result = new  ArrayList();
		
		       try {
		    	   conn = trans .getConnection();
		    	   String sqlStatement = 
		               "select sum(RQA.QUANTITY), RQA.ADJUSTMENTDATE from RENTALQTYADJUSTMENT RQA," +
		               " PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP," +
		               " DEPARTMENT DEP" +
		               " where RQA.ADJUSTMENTDATE >= ? " + 
		               " and RQA.ADJUSTMENTDATE <= ? " + 
		               " and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
		               " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
		               " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
		               " and DEP.CUSTOMER_ID = ? " +
		               " and PLPDP.PRODUCT_ID = ? " +
		               " and PLPDP.SIZEDEFINITION_ID = ? " +
		               " and PLPDP.FINISHINGMETHOD_ID = ? " + 
		               " and RQA.ORIGIN <> ? " +
		               " and RQA.SAMPLEITEM = ?  "+
		               " group by RQA.ADJUSTMENTDATE order by RQA.ADJUSTMENTDATE asc ";
		                    
		        stmt = conn .prepareStatement(sqlStatement);
		        int index = 1;
		        stmt.setDate(index++, startDate);
		        stmt.setDate(index++, endDate);
		        stmt.setLong(index++, customerID);
		        stmt.setLong(index++, productID);
		        stmt.setLong(index++, sizeDefID);
		        stmt.setLong(index++, finMethID);
		        stmt.setInt(index++, 2);
		        stmt.setString(index++, "N");
		        
		        rs = stmt.executeQuery();
		        while(rs.next()) {
		        	RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1L);
		        	rqa.setQuantity(rs.getInt(1));
		        	rqa.setAdjustmentDate(rs.getDate(2));
		        	result.add(rqa);
		        }
		       } catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		       } finally {
		        DbUtils.close(rs, stmt);
			   }
			   return result;
	   }
	   
		public void deleteRelatedRQAperPN(Transaction trans, long packNoteNumber)
		throws ServerArchipelException 
		{
			Connection con = null;
			PreparedStatement stmt = null;
			try {
				con = trans .getConnection ();
				String sqlStatement = 
					"DELETE FROM RENTALQTYADJUSTMENT R WHERE REGEXP_LIKE(R.REMARK, '(^|[^0-9])' || ? || '([^0-9]|$)') ";
				stmt = con .prepareStatement(sqlStatement);
				stmt.setString(1, String.valueOf(packNoteNumber));
				stmt.executeUpdate();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(stmt);
			}
		}	
	/*
	 * get Rental Quantity Adjustments
	 * (non-Javadoc)
	 * @see obvatia.dal.customer.IPDRentalQuantityAdjustment#getCollectionForRelatedLoanBilling(obvatia.dal.Transaction, obvatia.util.SelectionCriteria)
	 */

	public ArrayList getCollectionForRelatedLoanBilling(Transaction trans,
			SelectionCriteria sc) throws ServerArchipelException {
		// Like getCollection, but collapses adjustments sharing product list, adjustment date,
		// reason code, sample flag, origin and delivery and charge dates into one summed row. The
		// same addOrderByQtyDesc and show pseudo-conditions are removed from sc and applied in the
		// same way.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null; 

		boolean addOrderByQtyDesc=false;
		String populateShowFilter = null;
		int showOption=4;
		
		SelectionCriteria.ConditionObject co = (sc != null ? sc.getConditionForField("addOrderByQtyDesc"): null);
		if(co != null){
			addOrderByQtyDesc = true;
			sc.removeCondition(co);
		}
		co = (sc != null ? sc.getConditionForField("show"): null);
		if(co != null){
			showOption = ((Integer)co.value).intValue();
			sc.removeCondition(co);
			switch(showOption){
				case 1: populateShowFilter = " RQA.origin <> ? "; break;
				case 2: populateShowFilter = " RQA.origin <> ? and RQA.sampleitem = ? "; break;
				case 3: populateShowFilter =  " RQA.origin = ?";  break;
				default: break;
			}
		}

		try {
			// DELIVERYVARIATIONS is inner-joined to PACKINGNOTE inside the outer join, so delivery
			// variation columns are filled only for variations that have a packing note. The
			// counts next to the MAX values tell the mapping below whether a group came from one
			// row or several.
			String sqlStatement =
			      " select COUNT(RQA.RENTALQTYADJUSTMENT_ID), MAX(RQA.RENTALQTYADJUSTMENT_ID), RQA.PRODUCTLISTPERDISTRIBPOINT_ID, "
			    + "COUNT(DISTINCT RQA.REMARK), MAX(RQA.REMARK), SUM( TO_NUMBER(SUBSTR('', INSTR(RQA.REMARK,';') + 1)) ),  "
				+ "SUM(RQA.QUANTITY), RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, COUNT(DISTINCT RQA.SYSTEMUSER_ID), MAX(RQA.SYSTEMUSER_ID), MAX(RQA.TIMESTAMP), "
				+ " RQA.SAMPLEITEM, RQA.ORIGIN , MAX(RQA.DELIVERYVARIATIONS_ID), DV.DELIVERYDATE, DV.ENDDATE, PN.DELIVERYDATE "
				+ " FROM RENTALQTYADJUSTMENT RQA LEFT OUTER JOIN  DELIVERYVARIATIONS DV JOIN PACKINGNOTE PN ON DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID  ON RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID"
				;

			String sqlWhere = getSQLWhere(sc);
                  
			if ( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
				if(populateShowFilter != null)
					sqlStatement = sqlStatement.concat(" and " + populateShowFilter);
			} else {
				if ( populateShowFilter != null )
					sqlStatement = sqlStatement.concat(" WHERE " + populateShowFilter);
			}
			sqlStatement = sqlStatement.concat(" GROUP BY RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.ADJUSTMENTDATE, RQA.REASONCODE_ID, RQA.SAMPLEITEM, RQA.ORIGIN, DV.DELIVERYDATE, DV.ENDDATE, PN.DELIVERYDATE ");
			
			sqlStatement = sqlStatement.concat(" ORDER BY RQA.ADJUSTMENTDATE " 
					+ (addOrderByQtyDesc ? ", SUM(RQA.QUANTITY) DESC " : ""));  

			stmt = con .prepareStatement(sqlStatement);
			int index = 0;
			if (sqlWhere != null) {
				doBindVariables(stmt, sc); 
				index = sc.getNoOfConditionsUsedToBindVariables();	
			}
			switch(showOption){
					case 1:  stmt.setInt(++index, 2); break;
					case 2:  stmt.setInt(++index, 2);
								stmt.setString(++index, "N");
								break;
					case 3: stmt.setInt(++index, 2); break;
					default: break;
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1; 
				int noRQA = rs.getInt(idx++);
				long id = rs.getLong(idx++);
				// A group built from more than one adjustment gets ID -1, since no single row
				// stands behind it.
				RentalQuantityAdjustment rentalquantityadjustment = new RentalQuantityAdjustment(noRQA == 1 ? id : -1L);
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(rs.getLong(idx++));
				rentalquantityadjustment.setProductListPerDistributionPoint(plpdp);
				int noRemark = rs.getInt(idx++);
				String remark = rs.getString(idx++);
				// Several distinct remarks become the localized Multiple text, with column 6
				// appended after ';' when it is not null. A single system user is kept; several
				// give -1.
				rentalquantityadjustment.setRemark(noRemark <= 1 ? remark : getResourceBundle().getString("Multiple"));
				String qty = rs.getString(idx++);
				if(qty != null && noRemark > 1)
					rentalquantityadjustment.setRemark(rentalquantityadjustment.getRemark() + ";"+qty);
				rentalquantityadjustment.setQuantity(  rs.getInt(idx++)); 
				rentalquantityadjustment.setAdjustmentDate(rs.getDate(idx++));
				ReasonCode rc = new ReasonCode(rs.getLong(idx++)) ;
				rentalquantityadjustment.setReasonCode(rc);
				int noSysUser = rs.getInt(idx++);
				long idSysUser = rs.getLong(idx++);
				rentalquantityadjustment.setSystemUserID( noSysUser == 1 ? idSysUser : -1L);
				rentalquantityadjustment.setTimestamp(rs.getTimestamp(idx++));
				pdReasonCode.loadInfo(trans, rentalquantityadjustment.getReasonCode());
				rentalquantityadjustment.setSampleItem(rs.getString(idx++).equals("Y"));
				rentalquantityadjustment.setOrigin(rs.getInt(idx++));
				// MAX(DELIVERYVARIATIONS_ID) null means no variation in the group; otherwise
				// DV.DELIVERYDATE, DV.ENDDATE and PN.DELIVERYDATE become the variation's delivery,
				// end and charge start dates.
				id = rs.getLong(idx++);
				if(! rs.wasNull())	{
					rentalquantityadjustment.setDeliveryVariation(new DeliveryVariations(id));
					rentalquantityadjustment.getDeliveryVariation().setDeliveryDate(rs.getDate(idx++));
					rentalquantityadjustment.getDeliveryVariation().setEndDate(rs.getDate(idx++));
					rentalquantityadjustment.getDeliveryVariation().setChargeStartDate(rs.getDate(idx++));
				}
				al.add(rentalquantityadjustment);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
	    	DbUtils.close(rs, stmt);
      }
		return al;
	}

	/**
	 * find all circulation inventory rentals for dip and product dip (used in reports)
	 * @param distributionPointID
	 * @param productID
	 * @param sizeID
	 * @param fmID
	 * @param date upper limit of the adjustment date, not filtered when null
	 * @param typeOfFieldChecked 3: only loan origin, 1: no loan origin, otherwise all
	 * return ArrayList of RentalQuantityAdjustment
	 * @throws ServerArchipelException
	 */
	public ArrayList getCircInventoryPerProductDip(Transaction trans,
			long distributionPointID, long productID,
			long sizeID, long fmID, Date date, int typeOfFieldChecked) throws ServerArchipelException {
		// The origin placeholder, when present, comes first in the text and is therefore bound
		// before the distribution point.
		ArrayList rqaList = new ArrayList();
		String sqlStatement = 
			"SELECT RQA.RENTALQTYADJUSTMENT_ID, RQA.QUANTITY, RQA.ADJUSTMENTDATE,"+
			"  RQA.SAMPLEITEM FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD "+
	        "WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID ";
		if (typeOfFieldChecked == 3)
			sqlStatement += "AND RQA.ORIGIN = ? ";
		else if (typeOfFieldChecked == 1)
			sqlStatement += "AND RQA.ORIGIN <> ? ";
			
		sqlStatement += "AND PLPD.DISTRIBUTIONPOINT_ID = ? " +
			"AND PLPD.PRODUCT_ID = ? " +
			"AND PLPD.SIZEDEFINITION_ID = ? " +
			"AND PLPD.FINISHINGMETHOD_ID = ? ";
		if (date != null) sqlStatement += "AND RQA.ADJUSTMENTDATE <= ? ";
		sqlStatement += "ORDER BY RQA.ADJUSTMENTDATE ";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;        
		try {
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			if (typeOfFieldChecked == 3
					|| typeOfFieldChecked == 1) 
				stmt.setInt(i++, 2);
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, sizeID);
			stmt.setLong(i++, fmID);
			if (date != null) stmt.setDate(i++, date);
			rs = stmt.executeQuery();
			while(rs.next()) {
                int idx = 1; 
				RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rs.getLong(idx++));
				rqa.setQuantity(rs.getInt(idx++));
				rqa.setAdjustmentDate(rs.getDate(idx++));
				rqa.setSampleItem("Y".equals(rs.getString(idx++)));
				rqaList.add(rqa);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rqaList;
	}

	/**
	 *
	 * @param customerID
	 * @param productID
	 * @param sizeDefID
	 * @param finMethID
	 * @param date
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getOustandingLoanPerPLPCustomerForPLPC
	  ( Transaction trans,
	  	long customerID, long productID,
		  long sizeDefID, long finMethID,
		  Date date,
		  long distributionPointID 
		)   throws ServerArchipelException
	{	
		// Sums non-sample adjustments with ORIGIN 2 for the customer, product and size dated up to
		// date. With RELATEDLOANBILLING, rows tied to a delivery variation are dated by its
		// DELIVERYDATE as in getRentAmountPerPLPDip; finishing method and distribution point
		// filter only when greater than 0.
		Connection conn=null;
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	   
		int rentalAmount = 0;	    
	    try {
        conn = trans.getConnection();
				String sqlStatement = 
					"select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA "
					+ (hasRelatedLoanBilling() ? "left outer join DELIVERYVARIATIONS DV on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID " : "")
					+ ",PRODUCTLISTPERDISTRIBPOINT PLPDP,DISTRIBUTIONPOINT DIP,"
	 				+ "DEPARTMENT DEP "
					+ "where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and "
					+ "PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
					+ "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
					+ (hasRelatedLoanBilling() ? "( decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE , DV.DELIVERYDATE) <= ? )" : " RQA.ADJUSTMENTDATE <=? ")  + " and "
					+ "DEP.CUSTOMER_ID = ? and "
					+ "PLPDP.PRODUCT_ID = ? and "
					+ "PLPDP.SIZEDEFINITION_ID = ? and "
					+ "RQA.SAMPLEITEM = ? "
					+ (finMethID > 0L ? "and PLPDP.FINISHINGMETHOD_ID = ? " : "")
					+ (distributionPointID > 0L ? " and PLPDP.DISTRIBUTIONPOINT_ID = ? " : "")
					+ " and RQA.ORIGIN = ? "
					;
				stmt = conn .prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, date);
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefID);
				stmt.setString(index++, "N");
				if (finMethID > 0L) stmt.setLong(index++, finMethID); 
				if (distributionPointID > 0L) stmt.setLong(index++, distributionPointID);
				stmt.setInt(index++, 2);
				rs = stmt.executeQuery();
				if (rs.next()) rentalAmount = rs.getInt(1);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	     	DbUtils.close(rs, stmt);
	    }
		return rentalAmount;
	}


	/*
	 * check if the module RELATEDLOANBILLING is set (on, on any level)
	 */
	private boolean hasRelatedLoanBilling() {
    	// hasModule is asked on each call, and any failure counts as module absent. The queries
    	// that use it test it while building their text, so the setting in effect at that moment
    	// decides the SQL.
    	boolean hasRelatedLoanBilling = false;
	    try {
			hasRelatedLoanBilling = AppServer.getInstance().hasModule( "RELATEDLOANBILLING" );
		} catch (Exception ex) {
			hasRelatedLoanBilling = false; 
		}
		return hasRelatedLoanBilling;
	}


	/**
	 * Counts all adjustment rows of one product list, whatever their date; errors give 0 after the
	 * handler.
	 */
	@Override
	public int getLineCountPerPLPDP(Transaction trans, long plpdpID)
			throws ServerArchipelException {
	    Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement =
                "select count(1)\n" +
                "                      from rentalqtyadjustment rqa\n" +
                "                     where rqa.productlistperdistribpoint_id = ?";
            stmt = con .prepareStatement( sqlStatement );

            stmt.setLong( 1, plpdpID );
            rs = stmt.executeQuery();

            if( !rs.next() ) throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );

            return rs.getInt( 1 );
        } catch( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return 0;
        } finally
        {
            try
            {
                if( rs != null ) rs.close();
                DbUtils.close( stmt );
            } catch( Exception e )
            {
    			ExceptionHandlerServer.handle(e);
            }
        }
	}			
}
