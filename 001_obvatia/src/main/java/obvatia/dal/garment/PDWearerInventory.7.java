package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory 
{
	
	@Override
	public int getMaxInventory(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{

		return getInfoFromInventory(trans, customerID, invoiceDate, 2);
	}
	
	@Override
	public int getInCircInventory(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{

		return getInfoFromInventory(trans, customerID, invoiceDate, 1);
	}
	
	/**
	 * @param trans
	 * @param customerID
	 * @param invoiceDate
	 * @param columnNo 1 = inventaris in circulatie, 2 = maximum inventaris
	 * @return
	 * @throws ServerArchipelException
	 */
	private int getInfoFromInventory(Transaction trans, long customerID, Date invoiceDate, int columnNo) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;

		try
		{
			// Both sums are always selected so one query serves both callers; columnNo picks which
			// one is read. Circulation is net of returns: 10 in circulation with 3 returned counts
			// as 7.
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) ";
				sqlStatement += "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER ";
				sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
				sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
				sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
				sqlStatement += "WINV.DATEACTIVE <= ? and ";
				sqlStatement += "WINV.DATEINACTIVE >= ? and ";
				sqlStatement += "WINV.CIRCINVENTORY != 0 and ";
				// Keeps a row unless the invoice date falls inside its temporary rent stop period:
				// the stop must start after the date or end before it, or there must be no stop at
				// all.
				sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ";
				sqlStatement += "WINV.TEMPORARYRENTSTOPENDDATE < ? or ";
				// nvl maps a null start date to the year-1 sentinel, so a missing rent stop is
				// treated the same as the sentinel date and the row is kept.
				sqlStatement += "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";
				
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);

			rs = stmt.executeQuery();
			
			// An aggregate query without group by returns one row even when nothing matches, so
			// this branch is only a guard.
			if( !rs.next() )
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

			// With no matching rows the sum is SQL null, and getInt turns that into 0.
			return rs.getInt(columnNo);
		}
		catch (Exception e)
		{
			// Errors are passed to the handler and 0 is returned, so callers cannot tell a failure
			// from an empty inventory.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate ) throws ServerArchipelException
	{
		return getInfoInventoryPerPSFM(trans, customerID, invoiceDate, 1);
	}
	
	@Override
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate ) throws ServerArchipelException
	{
		return getInfoInventoryPerPSFM(trans, customerID, invoiceDate, 2);
	}
	
	/**
	 * @param trans
	 * @param customerID
	 * @param invoiceDate
	 * @param columnNo 1 = inventaris in circulatie, 2 = maximum inventaris
	 * @return
	 * @throws ServerArchipelException
	 */
	private ArrayList<CustomerProdSizeFM> getInfoInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate, int columnNo) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;
		ArrayList<CustomerProdSizeFM> arrayList = new ArrayList<CustomerProdSizeFM>();
		
		try
		{
			String sqlStatement = "select WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, ";
				// The sum is selected as the fourth column, because the loop below reads it by
				// position 4 for both modes.
				sqlStatement += (columnNo==1)
								? "sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) "
								: "sum(WINV.MAXINVENTORY) ";
			sqlStatement += "from WEARERINVENTORY WINV, ";
				sqlStatement += 	"WEAREREMPLOYMENT WEMP, ";
				sqlStatement += 	"WEARER ";
				sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
				sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
				sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
				// Unlike the total query, this filters on the wearer's active period, not the
				// inventory row's.
				sqlStatement += "WEARER.DATEACTIVE <= ? and ";
				sqlStatement += "WEARER.DATEINACTIVE >= ? and ";
				sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ";
				sqlStatement += "WINV.TEMPORARYRENTSTOPENDDATE < ? or ";
				// A null temporary rent stop start date is mapped through nvl to the year-1
				// sentinel, so rows that never had a rent stop still pass this filter.
				sqlStatement += "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";
			
			// Rows with zero circulation are dropped only in circulation mode; in the other mode
			// they stay when the exists subquery finds a matching work order line.
			if (columnNo == 1)
				sqlStatement += "and WINV.CIRCINVENTORY != 0 ";
			else
				// bij production inventory willen we ook zien als CircInv=0 en er is een wearerinvwelke nu reeds CircInv = 0 aan voet
				sqlStatement += "and (WINV.CIRCINVENTORY != 0 " +
					"or " +	
					"       (WINV.CIRCINVENTORY = 0 and " +
					"        exists " +
					"         (select wol.workorderline_id " +
					"            from wearerinventory newWinv, " +
					"                 workorderline   wol, " +
					"                 wearerinventory oldWinv " +
					"           where newWinv.wearerinventory_id = winv.wearerinventory_id " +
					"             and wol.product_link_id = newWinv.product_id " +
					"             and wol.sizedefinition_link_id = newWinv.sizedefinition_id " +
					"             and wol.finishingmethod_id = newWinv.finishingmethod_id " +
					"             and wol.oldwearerinventory_id = oldWinv.wearerinventory_id " +
					"             and newWinv.weareremployment_id = oldWinv.wearerinventory_id))) ";
			
			// Grouping must list the same three key columns as the select, or the query is
			// rejected.
			sqlStatement += "group by WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);

			rs = stmt.executeQuery();
			
			while( rs.next() ) //Zijn er actieve garmenten die aan rent staan?
			{
				// Each group becomes one object holding only ids, plus the summed quantity.
				CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(new Customer(customerID), new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), new FinishingMethod(rs.getLong(3)), rs.getInt(4));
				arrayList.add(custProdSizeFM);
			}
		
			return arrayList;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On error null is returned, not an empty list; callers must check for null.
			return null;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/*
	 * --------------------------------------------------
	 * --------- Leasewash ------------------------------
	 * --------------------------------------------------
	 */
	
	@Override
	public ArrayList getWearerInvForLeaseWashToInvoice(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{
		return getWearerInvForLeaseWashToInvoice(trans, customerID, invoiceDate, false);
	}
	
	@Override
	public ArrayList getWearerInvForLeaseWashToInvoice(Transaction trans, long customerID, Date invoiceDate,
                                                       boolean hasDeliveredQtyPerInventory) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;
		
		try
		{
			String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, ";
			sqlStatement += "WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, ";
			sqlStatement += "WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, ";
			sqlStatement += "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, ";
			sqlStatement += "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, ";
			sqlStatement += "WEARER.DATEACTIVE, WEARER.DATEINACTIVE, ";
			sqlStatement += "WEMP.SEQUENCENUMBER, ";
			sqlStatement += "WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.RETURNEDQTY, WINV.MAXINVENTORY, ";
			sqlStatement += "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR ";
			// The optional subquery adds one bind parameter ahead of all others, which is why its
			// date is set first below.
			sqlStatement += (hasDeliveredQtyPerInventory
								? ", (select --+index(DQI XIF1DELIVEREDQTYPERINVENTORY) \n sum(DQI.QUANTITY) " +
									"from DELIVEREDQTYPERINVENTORY DQI " +
									"              where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID and " +
									"                     nvl(DQI.INVOICEHEADER_ID, 0) = 0 and DQI.DELIVERYDATE <= ?) delivQtyPerInv "
								: ", null");
			sqlStatement += " from WEARERINVENTORY WINV ";
			// On non-Oracle servers the rows are locked with table hints; on Oracle, the for
			// update clause below does this, so both branches lock the selected inventory rows.
			sqlStatement += isOracleServer() ? "" : " with (holdlock,rowlock) ";
			sqlStatement +=     ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC ";
			sqlStatement +=     ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID ";
			sqlStatement += ", FINISHINGMETHOD FM ";
			sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
			sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
			sqlStatement += "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.COSTCENTER_ID = CC.COSTCENTER_ID and ";
			sqlStatement += "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and ";
			sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
			sqlStatement += "WEARER.DATEACTIVE <= ? and ";
			sqlStatement += "WEARER.DATEINACTIVE >= ? and ";
			sqlStatement += "WINV.DATEACTIVE <= ? and ";
			sqlStatement += "WINV.DATEINACTIVE >= ? ";
			// Rows come sorted by employment so the reader sees one employment's inventory
			// together.
			sqlStatement += "order by WINV.WEAREREMPLOYMENT_ID ";
			// for update must stay the last clause of the statement.
			sqlStatement += isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameter positions shift by one when the delivered quantity subquery is present, so
			// the index is counted rather than fixed.
			int index = 1;
			if (hasDeliveredQtyPerInventory)
				stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			
			rs = stmt.executeQuery();
			
			// The result set is read here before finally closes it.
			return getWInvFromRS(trans, rs, invoiceDate, false, hasDeliveredQtyPerInventory, false, false);
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/*
	 * --------------------------------------------------
	 * ------------ Trimm & Rent -----------------------
	 * --------------------------------------------------
	 */
	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean countItemsInCirculation) throws ServerArchipelException
	{
		Date drivingDate = null;
		
		// No driving date is passed, and the PLPC-only filter is off.
		return getWearerInvToInvoice(trans, customerID, invoiceDate, false, drivingDate, countItemsInCirculation);
	}
		
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
                                           ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException
    {
		// Passes no driving date and leaves temporary rent stops out.
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, null, false, customerActivities, countItemsInCirculation);
	}
	
	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean countItemsInCirculation) throws ServerArchipelException
	{
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, countItemsInCirculation);
	}
	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean alsoTemporaryRentStop,
                                           boolean countItemsInCirculation) throws ServerArchipelException
	{
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, drivingDate, alsoTemporaryRentStop, null, countItemsInCirculation);
	}
	
}
