package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StatusQuoScheduledProcess extends MethodObject {
    ABSResourceBundle res = null;
    private Session session;
    
    private IPDSizeDefinition pdSizeDefinition;
    private IPDSQStockCharge pdSQStockCharge;
    private IPDCustomer pdCustomer;

	/**
	 * Both activity ids are wrapped in abs( ), so activity ids that differ only in sign still
	 * match.
	 */
	private String absBEGIN = "abs(";
	private String absEND = ")";

	/**
	 * The same flag adds the invoice unit condition to the SQL and its bind in
	 * createSQStockCharge. Those two places must stay in step.
	 */
	private boolean checkInvoicedBU = true;

	/**
	 * Builds the lease query as three union branches, plus two more when selectStockItems is true.
	 * Per branch the placeholders run in this order: the leading selected value (first branch and
	 * first stock branch only), status, process business unit, invoice business unit (only when
	 * checkInvoicedBU), the two period dates, then customer (only when customerID > -1). Binding
	 * must follow this order exactly, or values land in the wrong columns.
	 */
	private PreparedStatement prepareSQLease(Connection conn,
				boolean justZeroLeaseWeeks,
				boolean selectStockItems,
				long customerID) throws Exception
	{
		String sqlStatement;
	
		// An empty lastsqleasedate is read as 01/01/0001, so items never leased are always
		// selected. Items already leased are kept only when their last lease date falls outside
		// the period given by the two date parameters. This stops an item from being charged twice
		// in one period.
		sqlStatement = 
				"select dep.customer_id, null, we.weareremployment_id, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ? " +
				"	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.uniqueitem_id = uinp.uniqueitem_id and "+
				"       uinp.weareremployment_id is not null and "+
				"				uinp.weareremployment_id = we.weareremployment_id and "+
				"				we.distributionpoint_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "") +
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.poolitem = 1 and "+
				"				nvl(ui.distributionpoint_id, 0) = 0 and "+
				"       ui.lastdistributionpoint_link_id is not null and "+
				"       ui.lastdistributionpoint_link_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ?	"	ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.poolitem = 1 and "+
				"				ui.distributionpoint_id is not null and "+
				"				ui.distributionpoint_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "");

		// The stock branches reach the customer through the _link tables and the item's last
		// employment or distribution point links, not its current ones.
		if (selectStockItems)
		{
			sqlStatement += 
				"union all " +
				"select dep.customer_link_id, null, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id,  "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,  "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ?  "+
				"	from uniqueitem ui, weareremployment_link we, distributionpoint_link dip, department_link dep,  "+
				"				customeractivities ca, productgroup pg, product p  "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.lastweareremployment_link_id is not null and "+
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and "+
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and "+
				"				dip.department_link_id = dep.department_link_id and  "+
				"				dep.customer_link_id = ca.customer_id and  "+
				"				ui.product_id = p.product_id and  "+
				"				p.productgroup_id = pg.productgroup_id and  "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.lastdistributionpoint_link_id is not null and "+
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and "+
				"				dip.department_link_id = dep.department_link_id and "+
				"				dep.customer_link_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? "	ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "");
		}
	
		// Ordering by customer, distribution point, employment, product, size and pool flag keeps
		// the rows of one charge group next to each other, so a caller can total them in one pass.
		sqlStatement += "order by 1, 2, 3, 4, 5, 6"; 
			
		return conn.prepareStatement(sqlStatement);
	}



	/**
	 * Writes the four lease counters as lines of the success log, one label per counter.
	 */
	private void writeLogSQLease(
			ScheduledProcessLogFile logOk,
			long countSQLeaseCirc,
			long countSQLeaseStock,
			long countSQLeaseChangedCO,
			long countSQLeasePrice
		) throws Exception
	{
		logOk.addLineSQ(res.getString("msgSQ_106"), String.valueOf(countSQLeaseCirc), "");
		logOk.addLineSQ(res.getString("msgSQ_107"), String.valueOf(countSQLeaseStock), "");
		logOk.addLineSQ(res.getString("msgSQ_108"), String.valueOf(countSQLeaseChangedCO), "");
		logOk.addLineSQ(res.getString("msgSQ_109"), String.valueOf(countSQLeasePrice), "");
	}




	private void writeMsgPriceNotFound(
			Transaction trans,
			ScheduledProcessLogFile log,
			Customer customer,
			String productCode,
			SizeDefinition size
		) throws Exception
	{
		// Loading customer and size fills in the number and code used in the message. Both objects
		// are changed in place.
		pdCustomer.loadInfo(trans, customer);
		pdSizeDefinition.loadInfo(trans, size);
		log.addMessageLine(res.getString("msgSQ_110")+" "+customer.getNumber()+"/"+productCode+"/"+size.getCode());
	}



    /**
     * Returns {rows whose fifth column is 1, all other rows}. The caller reads these counts even
     * if an error was passed to the handler, so they can cover only part of the rows.
     */
    private long[] createSQStockCharge(Transaction trans,
    		StatusQuoHeader sqHeader,
			ScheduledProcessLogFile logOk,
    		ScheduledProcessLogFile logFailed) throws ServerArchipelException {
    	long[] result = new long[] {0L, 0L};
		SQStockCharge sq = new SQStockCharge();  
		SQStockCharge sqCopy = null;  

    	sq.setStatusQuoHeader(sqHeader);
        // The stock status is looked up once, by code and the session locale, and the same value
        // is used in every branch.
        long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());

    	boolean noLines = true;
        
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
			stmt = prepareSQStockCharge(conn);
			// Six blocks of status, process unit and optional invoice unit are bound. The prepared
			// statement must have exactly six parameter groups in this order.
			int i = 1;
			stmt.setLong(i++,statusUIStock);
			
			stmt.setLong(i++  ,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)	stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

            try {
            	noLines = true;
	            rs = stmt.executeQuery();
		        while (rs.next()) {
		        	noLines = false;
		        	// sq is reused for every row. Its key fields are set from the new row before
		        	// the change test, so sqCopy holds the previous group's snapshot.
		        	Customer customer = new Customer(rs.getLong(1));
		        	sq.setCustomer(customer);
		            Product product = new Product(rs.getLong(2));
		            sq.setProduct(product);
		            SizeDefinition size = new SizeDefinition(rs.getLong(3));
		            sq.setSizeDefinition(size);
		            long qty = rs.getLong(4);
		            if (rs.getInt(5) == 1)
		            	result[0] += 1;
		            else
		            	result[1] += 1;
		        	// When the key differs from the previous row, the previous group's total is
		        	// stored and the counter restarts. Rows with the same key are summed, for
		        	// example quantities 2 and 3 give one charge of 5. This works only if the
		        	// query returns equal keys next to each other.
		        	if (sqCopy != null && !sqCopy.isEqual(sq)) {
		        		pdSQStockCharge.create(trans, sqCopy);
		        		sq.setQuantity(0L);
		        	}
		        	sq.setQuantity(sq.getQuantity() + qty);
		        	sqCopy = (SQStockCharge)sq.makeCopy();
		        }
		        // The last group is never stored inside the loop, so it is created here. When
		        // there are no rows, nothing is created.
		        if (!noLines)
		    		pdSQStockCharge.create(trans, sq);
	         } catch (ExhaustedResultSetException e) {
	         } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	         }
        } catch (Exception ex) {
       		ExceptionHandlerServer.handle(ex);
         } finally {
        	 // Close failures are ignored so they cannot hide the result or an earlier error.
        	 try {
        		 DbUtils.close(rs, stmt);
        	 } catch (Exception ignore) {}
         }
        return result;
    }

}
