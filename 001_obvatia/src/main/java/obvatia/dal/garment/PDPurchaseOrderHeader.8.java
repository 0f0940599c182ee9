package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for purchase order headers in the garment domain.
 */
@Repository
final public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader
{
  
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
 
    private void updateStockTransferHeader(Transaction trans, PurchaseOrderHeader po)throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement= "update stocktransferheader sth\n" +
        			  "   set sth.accepted = 'Y'\n" +
        			  " where not exists\n" +
        			  " (select 1\n" +
        			  "          from stocktransferline stl\n" +
        			  "         where stl.stocktransferheader_id = sth.stocktransferheader_id\n" +
        			  "           and stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0)\n" +
        			  "           and sth.internalpurchaseorderheader_id = ?";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, po.getID());
            int countUpdated = stmt.executeUpdate();
            
            if (countUpdated == 0)
            	ExceptionHandlerServer.addToLog(po.getID()+"stocktransferheader has still lines with stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0 . Please check");//this exception should not be raised, just put a warning in the log for a check, if necessary.
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    private void updateStockTransferLines(Transaction trans, PurchaseOrderHeader po)throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement= null;
        	String updateQty = "";
        	if (po.getStatus().getCode().equals("40"))
        		updateQty = "   set stl.qtyaccepted = stl.qtyshipped -  stl.qtyrejected \n";
        	else
        		updateQty = "   set stl.qtyrejected = stl.qtyshipped -  stl.qtyaccepted \n";
        	sqlStatement = "update stocktransferline stl\n" +
        			  updateQty +
        			  " where stl.stocktransferheader_id = (select max(STOCKTRANSFERHEADER_ID)\n" +
        			  "                                  from STOCKTRANSFERHEADER STH\n" +
        			  "                                 where STH.INTERNALPURCHASEORDERHEADER_ID = ?\n" +
        			  "                                   and STH.ACCEPTED = 'N')" +
        			  "           and stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0 \n";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, po.getID());
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
	
	private ABSResourceBundle getServerResourceBundle()
	{
		return getResourceBundle("ServerMessages_Res");
	}
	
	@Override
	public double getApprovedPOAmountPerPeriodEmployee(Transaction trans, long employeeID, int period, Date approvalDate, int dateType)throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;
        
        try
        {
        	String sqlStatement = "select sum(POH.ORDERAMOUNT) from PURCHASEORDERHEADER POH, PURCHASEORDERAPPROVAL POAPP where POH.PURCHASEORDERHEADER_ID = POAPP.PURCHASEORDERHEADER_ID and POAPP.EMPLOYEE_ID = ? ";
        	String sqlPeriod ="";
        	switch (period)
        	{
        		case 1:
        			sqlPeriod = getConditionForApprovePOPerDay(dateType);
        			break;
        		case 2:
        			sqlPeriod = getConditionForApprovePOPerWeek(dateType);
        			break;
        		case 3:
        			sqlPeriod = getConditionForApprovePOPerMonth(dateType);
        			break;
        		case 4:
        			sqlPeriod = getConditionForApprovePOPerQuarter(dateType);
        			break;
        		case 5:
        			sqlPeriod = getConditionForApprovePOPerHalfYear(dateType);
        			break;
        		case 6:
        			sqlPeriod = getConditionForApprovePOPerYear(dateType);
        			break;
        	}
            sqlStatement += sqlPeriod;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, employeeID);
            // the weekly condition binds the date twice
            if (period == 2)
            {
                stmt.setDate(2, approvalDate);
                stmt.setDate(3, approvalDate);
            }
            else
                stmt.setDate(2, approvalDate);
            rs = stmt.executeQuery();        
            rs.next();
            result = rs.getDouble(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	private String getConditionForApprovePOPerDay(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP) = trunc(?) ";
    			break;
    		case 2:
    			sqlPeriod = "and trunc(POH.REQUESTEDDATE) = trunc(?) ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE) = trunc(?) ";
    			break;
    	}
    	return sqlPeriod;
	}

	private String getConditionForApprovePOPerWeek(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and POAPP.APPROVALTIMESTAMP >= trunc(?, 'D') "+
				 " and POAPP.APPROVALTIMESTAMP <= trunc(?, 'D') + 6 ";
    			break;
    		case 2:
    			sqlPeriod =" and POH.REQUESTEDDATE >= trunc(?, 'D') "+
					" and POH.REQUESTEDDATE <= trunc(?, 'D') + 6 ";
    			break;
    		case 3:
    			sqlPeriod =" and POH.ORDERDATE >= trunc(?, 'D') "+
					" and POH.ORDERDATE <= trunc(?, 'D') + 6 ";
    			break;
    	}
    	return sqlPeriod;
	}
	private String getConditionForApprovePOPerMonth(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and trunc(POAPP.APPROVALTIMESTAMP, 'MM') = trunc(?, 'MM')";
    			break;
    		case 2:
    			sqlPeriod =" and trunc(POH.REQUESTEDDATE, 'MM') = trunc(?, 'MM')";
    			break;
    		case 3:
    			sqlPeriod = " and trunc(POH.ORDERDATE, 'MM') = trunc(?, 'MM')";
    			break;
    	}
    	return sqlPeriod;
	}
	private String getConditionForApprovePOPerQuarter(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP, 'Q') = trunc(?, 'Q') ";
    			break;
    		case 2:
    			sqlPeriod ="and trunc(POH.REQUESTEDDATE, 'Q') = trunc(?, 'Q') ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE, 'Q') = trunc(?, 'Q') ";
    			break;
    	}
    	return sqlPeriod;		
	}
	private String getConditionForApprovePOPerHalfYear(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and sign( to_date('01-07-2015', 'DD-MM-YYYY') - POAPP.APPROVALTIMESTAMP) = sign( to_date('01-07-2015', 'DD-MM-YYYY') - ?)";
    			break;
    		case 2:
    			sqlPeriod = " and sign( to_date('01-07-2015', 'DD-MM-YYYY') - POH.REQUESTEDDATE) = sign( to_date('01-07-2015', 'DD-MM-YYYY') - ?)";
    			break;
    		case 3:
    			sqlPeriod = " and sign( to_date('01-07-2015', 'DD-MM-YYYY') - POH.ORDERDATE) = sign( to_date('01-07-2015', 'DD-MM-YYYY') - ?)";
    			break;
    	}
    	return sqlPeriod;		
	}
	private String getConditionForApprovePOPerYear(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP, 'Y') = trunc(?, 'Y') ";
    			break;
    		case 2:
    			sqlPeriod ="and trunc(POH.REQUESTEDDATE, 'Y') = trunc(?, 'Y') ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE, 'Y') = trunc(?, 'Y') ";
    			break;
    	}
    	return sqlPeriod;		
	}
	
    /**
     * Calls the stored procedure pack_imp_pocontract.imp_all for the purchase order import
     * @param trans the database transaction
     * @throws SQLException in case of a db error situation
     */
    @Override
    public void processImportContractPurchaseOrder(Transaction trans) throws SQLException
    {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;
        try
        {
        	stmt = conn.prepareCall("{call pack_imp_pocontract.imp_all()}");
            int idx = 1;
            stmt.execute();
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }    	
    }

    /**
     * Looks up the contract purchase order and line for an invoice line through pack_contract.getpurchaseorder.
     * @param trans the database transaction
     * @param il the line to add a purchase order to
     * @throws ServerArchipelException
     * @return the result code of the procedure; the order and line are only taken over when it is 0
     */
    @Override
    public int getPurchaseOrder(Transaction trans, InvoiceLine il)throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;
    	int result = 0;
        try
        {
            ProductListPerCustomer plpc = null;
            if (il instanceof InvoiceLineProduct)
            {
                plpc = ((InvoiceLineProduct)il).getProductListPerCustomer();
            }
        	stmt = conn.prepareCall("{? = call pack_contract.getpurchaseorder( ?, ?, ?, ?, ?, ?, ?, ? )}");
            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.setLong(idx++, il.getInvoiceLineType().getID());
            stmt.setLong(idx++, il.getInvoiceHeader().getCustomer().getID());
            stmt.setDate(idx++, il.getInvoiceHeader().getEndDate());
            if (plpc == null)
            {
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            }
            else
            {
                stmt.setLong(idx++, plpc.getID());
            }
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
            stmt.execute();
            result = stmt.getInt(1);
            if (result == 0)
            {//pick out the returned order and line
                ContractPurchaseOrder contractPO = new ContractPurchaseOrder(stmt.getLong(7));
                contractPO.setPurchaseOrderNumber(stmt.getString(9));
                if (! stmt.wasNull() && il.getContractPO() == null )
                {
                    il.setContractPO(contractPO);
                }
                Integer id = stmt.getInt(8);
                if (! stmt.wasNull() && il.getContractPOLine() == null )
                {
                    il.setContractPOLine(new ContractPurchaseOrderLine(id));
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e); 
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e); 
            }
        }   
    	return result;
    }
    
    
	/**
	 * Call the Oracle package PACK_POSPLIT.CREATEPOS 
	 */
	@Override
	public void callCreatePOS(Transaction trans,long stockRoomID)throws ServerArchipelException
	{
		Connection con = null;
		CallableStatement stmt = null;
		boolean hasFININTERFACEPOS = false;
		try {
			hasFININTERFACEPOS = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant()
					.getCode(), "FININTERFACEPOS");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			con = trans.getConnection();
			stmt = con.prepareCall("{call PACK_POSPLIT.CREATEPOS(?,?,?,?)}");
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			long poSplitAdditionaInfo = ABSUtil.fromTimestampToLong(new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, poSplitAdditionaInfo);
			stmt.setInt(4, hasFININTERFACEPOS ? 1 : 0);
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public Date getConfirmDateForPurchaseOrder(Transaction trans, long purchseOrderId)throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement("select CONFIRMEDDATE from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?");
			stmt.setLong(1, purchseOrderId);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return rs.getDate(1);
			
		} catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle); 
            return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public PurchaseOrderHeader getPOHForPurchaseRequisition(Transaction trans, PurchaseRequisition pr,  OrderPriority orderPriority, long statusID)throws ServerArchipelException
	{
		if(pr == null)
			return null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PurchaseOrderHeader poh = null;
		String sqlStatement = "SELECT POH.PURCHASEORDERHEADER_ID \n"+
              "FROM PURCHASEORDERHEADER POH \n"+
              "WHERE POH.STATUS_ID = ?\n"+
              "AND POH.SHIPTO = ?\n"+              
              "AND NVL(POH.DELIVERYPOINT_LINK_ID, 0) = ?\n" +
              "AND POH.ORDERPRIORITY_ID = ?\n" +
              "AND POH.ORDERTYPE = ?\n" +
              "AND POH.SUPPLIER_ID = ?\n" +
              "AND POH.STOCKROOM_ID = ?\n" +
              " AND POH.ORIGIN = ?";
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, statusID);
			stmt.setInt(idx++, pr.getShipTo());
			stmt.setLong(idx++, pr.getDeliveryPoint() != null? pr.getDeliveryPoint().getID() : 0);
			stmt.setLong(idx++, orderPriority.getID());
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, pr.getSupplier().getID());
			stmt.setLong(idx++, pr.getStockRoom().getID());
			stmt.setInt(idx++, 6);				
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				long pohID = rs.getLong(1);
				poh = new PurchaseOrderHeader(pohID);
				this.loadInfo(trans, poh);
				ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.loadAll(trans, pohID);
				poh.setAllPurchaseOrderLines(lines);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return poh;
	}
}
