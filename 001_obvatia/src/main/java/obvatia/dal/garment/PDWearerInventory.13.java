package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer inventory rows. It reads pricing context and size and product details,
 * and it writes garment dispenser transactions (GDTransaction) when an inventory line is added,
 * deleted, resized or changed.
 */
@Repository
public final class PDWearerInventory
  extends PDPOChild<WearerInventory> implements IPDWearerInventory
{

	private IPDCustomerActivities pdCustomerActivities;
	
	private IPDGDTransaction pdGDTransaction;

	/**
	 * Loads the wearer, customer and both quality grades into the given inventory's employment,
	 * which must already be non-null. Returns true only when the customer's garment rent
	 * specification is 6.
	 */
	public boolean takePriceFromWearerFunction(Transaction trans, WearerInventory wearerInventory)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		boolean returnValue = false;
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			sqlStatement = "select " + 
					"w.wearer_id," + // 1
					"c.customer_id," + // 2
					"c.garmentrentspecification," + // 3
					"  c.qualitygrade_id," + // 4
					" q.priority," + // 5
					"  c.firstissuegrade_id," + // 6
					" QFIRST.priority" +//7
				" from wearerinventory wi,weareremployment we, wearer w, customer c " + 
					" LEFT OUTER JOIN  QUALITYGRADE Q ON C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID " +
					" LEFT OUTER JOIN  QUALITYGRADE QFIRST ON C.firstissuegrade_id = QFIRST.QUALITYGRADE_ID " +
				"where wi.wearerinventory_id = ? " + 
				"and wi.weareremployment_id = we.weareremployment_id " + 
				"and we.wearer_id = w.wearer_id " + 
				"and w.customer_id = c.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When there is no matching row, the object is left unchanged and false is returned.
			if (rs.next())
			{
				wearerInventory.getWearerEmployment().setWearer(new Wearer(rs.getLong(1)));// wearer
				wearerInventory.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(2)));
				int rentSpecif = rs.getInt(3); // garmentRentSpecification
				long id4 = rs.getLong(4); // quality grade
				// wasNull must follow getLong directly. getLong returns 0 for SQL NULL, and a 0 id
				// would otherwise become a grade.
				if(rs.wasNull())
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(null);
				else
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(id4));
				
				// Priority is set only when the grade exists. Without a grade the LEFT JOIN gives
				// NULL, which getInt would read as 0.
				if(wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade() != null)
					wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt(5));
				
				long id6 = rs.getLong(6); // first issue grade
				if(rs.wasNull())
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(null);
				else
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(id6));
				
				if(wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade() != null)
					wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt(7));
				
				
				// rent specification 6: price taken per wearer
				returnValue = rentSpecif == 6;
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the method returns false.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return returnValue;
	}

	
	/**
	 * Builds a price for the inventory line from the customer's product price valid today. Returns
	 * null when the customer or product is missing, when no price exists, or on error.
	 */
	public WearerInvPrice getPriceFromPLPC(Transaction trans, WearerInventory wearerInventory)
			throws ServerArchipelException
	{
		try {
				PricesPDHelper pdPrices = new PricesPDHelper();
				// An incomplete chain returns null rather than failing on a null dereference.
				if(wearerInventory.getWearerEmployment() == null || wearerInventory.getWearerEmployment().getWearer() == null ||
						wearerInventory.getWearerEmployment().getWearer().getCustomer() == null || wearerInventory.getProduct() == null)
					return null;
				double price = pdPrices.findCustomerProductPrice(trans, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer().getID(),
						wearerInventory.getProduct().getID(), 
						new Date(System.currentTimeMillis()));
				// -999 means no price was found
				if(price == -999.0)
					return null;
				WearerInvPrice defPrice = new WearerInvPrice();
				defPrice.setDbFlag('X');
				defPrice.setPrice(price);
				defPrice.setStartDate(new Date(System.currentTimeMillis()));
				return defPrice ;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
	
	@Override
	public ArrayList getWInvForInitialUpload(Transaction trans, long wearerEmploymentID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList winv = null;
		try
		{
			sqlStatement = "select winv.wearerinventory_id, winv.dispensecredit, winv.changesperweek, " + 
					" winv.personalizedgarment, winv.product_id, p.code p_code, winv.sizedefinition_id, " +
			" s.code s_code, p.LEGACYPRODUCTCODE, S.LEGACYSIZECODE " +
			" from wearerinventory winv, product p, sizedefinition s " +
			" where winv.weareremployment_id = ? " +
					"      and winv.product_id = p.product_id " +
					"      and s.sizedefinition_id = winv.sizedefinition_id " +
					"      and winv.dateactive <= ? and winv.dateinactive >= ? ";
							  			
			stmt = con.prepareStatement(sqlStatement);
			winv = new ArrayList();
			stmt.setLong(1, wearerEmploymentID);
			// Both bounds use today, so only rows with dateactive <= today <= dateinactive are
			// returned, inclusive at both ends.
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
			{			
				WearerInventory wi = new WearerInventory(rs.getLong(1));
				wi.setDispenseCredit(rs.getInt(2));
				wi.setChangesPerWeek(rs.getInt(3));
				// A NULL personalizedgarment makes equals throw. The catch then returns null for
				// the whole list.
				wi.setPersonalizedGarment(rs.getString(4).equals("Y"));
				Product p = new Product(rs.getLong(5));
				p.setCode(rs.getString(6));
				p.setLegacyProductCode(rs.getString(9));
				wi.setProduct(p);
				SizeDefinition s = new SizeDefinition(rs.getLong(7));
				s.setCode(rs.getString(8));
				s.setLegacySizeCode(rs.getString(10));
				wi.setSizeDefinition(s);
				winv.add(wi);
			}		
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Any failure returns null, never a partial list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return winv;
	}

	
	/**
	 * Creates one dispenser transaction for adding (50) or deleting (52) the inventory line, built
	 * from its current database state.
	 */
	public void createGDTransactionAddDeleteProduct(Transaction trans, long wearerInventoryID,
			boolean add) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + // 1
					",b.wearernumber" + // 2
					",b.searchname" + // 3
					",b.dummyforpool" + // 4							
					",a.dispensecredit" + // 5
					",a.changesperweek" + // 6
					",a.personalizedgarment" + // 7
					", p.code" + // 8
					", nvl(s.legacysizecode, s.code)" + // 9
					",d.code" + // 10
					", b.customeremployeenumber" + // 11
					", cc.code" + // 12
					", a.product_id" +//13
				" from wearerinventory a" + 
					",wearer b" + 
					",weareremployment c" + 
					", product p" + 
					",sizedefinition s" + 
					", garmentdispenser d" +
					", costcenter cc" + 
					", distributionpoint dp " + 
				" where a.wearerinventory_id = ?" + 
					" and a.weareremployment_id = c.weareremployment_id" + 
					" and c.wearer_id = b.wearer_id" + 
					" and a.product_id = p.product_id" + 
					" and a.sizedefinition_id = s.sizedefinition_id" +
					" and c.garmentdispenser_id = d.garmentdispenser_id" +
					" and cc.costcenter_id = dp.costcenter_id" + 
					" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				GDTransaction gdt = new GDTransaction();
				// The business unit is resolved from the customer (column 1) and the product
				// (column 13).
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, rs.getLong(1), rs.getLong(13));
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(rs.getLong(1)));
				// 50 = add item, 52 = delete item
				gdt.setGdTransactionType(add ? 50 : 52);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(rs.getString(10));
				gdt.setWearerNumber(rs.getLong(2));
				gdt.setWearerName(rs.getString(3));
				gdt.setProductCode(rs.getString(8));
				gdt.setSizeCode(rs.getString(9));
				gdt.setCredit(rs.getInt(5));
				gdt.setChangesPerWeek(rs.getInt(6));
				gdt.setPersonalizedItem(rs.getString(7).equals("Y"));
				gdt.setDummyForPool(rs.getString(4).equals("Y"));
				gdt.setAdminNr(rs.getString(11));
				gdt.setCostCenterCode(rs.getString(12));
				
				pdGDTransaction.create(trans, gdt);
			}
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

	
	/**
	 * Writes a delete transaction for prevWi and an add transaction for wi. Product, size, credit
	 * and personalization come from the objects, not the database, so prevWi must carry product
	 * and size with their codes, as getPreviousWearerInventory provides.
	 */
	public void createGDTransactionChangeProductSize(Transaction trans, WearerInventory prevWi,
			WearerInventory wi) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + ", b.wearernumber" + ", b.searchname" + 
			", b.dummyforpool" +
			", d.code" +
			", cc.code" +
			", b.customeremployeenumber" +
			" from wearerinventory a" + ", wearer b" + ", weareremployment c" + 
			", garmentdispenser d" +
			", costcenter cc" +
			", distributionpoint dp " +
			" where a.wearerinventory_id = ?" + 
			" and a.weareremployment_id = c.weareremployment_id" + 
			" and c.wearer_id = b.wearer_id" +
			" and c.garmentdispenser_id = d.garmentdispenser_id" +
			" and cc.costcenter_id = dp.costcenter_id" + 
			" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long customer_id = rs.getLong(1);
				long wearernr = rs.getLong(2);
				String wearername = rs.getString(3);
				boolean dummyforpool = rs.getString(4).equals("Y");
				String dispenserCode = rs.getString(5);
				String costCenterCode = rs.getString(6);
				String customerEmployeeNumber = rs.getString(7);
				
				// delete the previous item (52), then add the new one (50)
				GDTransaction gdt = new GDTransaction();
				// The delete transaction resolves its business unit from the previous product,
				// because the new product may belong to a different one.
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, customer_id, prevWi.getProduct().getID());
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(customer_id));
				gdt.setGdTransactionType(52);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(prevWi.getProduct().getCode());
				gdt.setSizeCode(prevWi.getSizeDefinition().getCode());
				gdt.setCredit(prevWi.getDispenseCredit());
				gdt.setChangesPerWeek(prevWi.getChangesPerWeek());
				gdt.setPersonalizedItem(prevWi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(costCenterCode);
				gdt.setAdminNr(customerEmployeeNumber);
				
				// The delete for the old product and size is created before the add for the new
				// one, so together they form a replace.
				pdGDTransaction.create(trans, gdt);

				gdt = new GDTransaction();
				// The add transaction takes the business unit of the current session instead of
				// resolving it per product.
				gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
				gdt.setCustomer(new Customer(customer_id));
				gdt.setGdTransactionType(50);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(wi.getProduct().getCode());
				gdt.setSizeCode(wi.getSizeDefinition().getCode());
				gdt.setCredit(wi.getDispenseCredit());
				gdt.setChangesPerWeek(wi.getChangesPerWeek());
				gdt.setPersonalizedItem(wi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(costCenterCode);
				gdt.setAdminNr(customerEmployeeNumber);
				pdGDTransaction.create(trans, gdt);
			}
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

	
	/**
	 * Writes a single change transaction (51) with the values held in wi. The wearer, dispenser
	 * and cost center data are read from the database.
	 */
	public void createGDTransactionChangeWearerInventory(Transaction trans, WearerInventory wi)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + ", b.wearernumber" + ", b.searchname" + 
			", b.dummyforpool" + 
			", d.code" +	
			", cc.code" + 
			", b.customeremployeenumber" + 
			" from wearerinventory a" + ", wearer b" + ", weareremployment c" + 
			", garmentdispenser d" + 
			", costcenter cc" + 
			", distributionpoint dp" + 
			" where a.wearerinventory_id = ?" + 
			" and a.weareremployment_id = c.weareremployment_id" + 
			" and c.wearer_id = b.wearer_id" + 
			" and c.garmentdispenser_id = d.garmentdispenser_id" + 		
			" and cc.costcenter_id = dp.costcenter_id" +
			" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getID());
			rs = stmt.executeQuery();
			// Without a dispenser or distribution point no row comes back and nothing is written.
			if (rs.next())
			{
				long customer_id = rs.getLong(1);
				long wearernr = rs.getLong(2);
				String wearername = rs.getString(3);
				boolean dummyforpool = rs.getString(4).equals("Y");
				String dispenserCode = rs.getString(5);

				GDTransaction gdt = new GDTransaction();
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, customer_id, wi.getProduct().getID());
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(customer_id));
				// 51 = change item
				gdt.setGdTransactionType(51);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(wi.getProduct().getCode());
				gdt.setSizeCode(wi.getSizeDefinition().getCode());
				gdt.setCredit(wi.getDispenseCredit());
				gdt.setChangesPerWeek(wi.getChangesPerWeek());
				gdt.setPersonalizedItem(wi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(rs.getString(6));
				gdt.setAdminNr(rs.getString(7));
				pdGDTransaction.create(trans, gdt);
			}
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

	
	/**
	 * True when the inventory line's employment has a garment dispenser assigned. Returns false
	 * for an unknown id or on error.
	 */
	public boolean hasEmploymentGarmentDispenser(Transaction trans, long wearerInventoryID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "select count(*) from weareremployment a,wearerinventory b "
					+ "where b.wearerinventory_id = ? " + 
							"and b.weareremployment_id = a.weareremployment_id "
							+ "and a.garmentdispenser_id is not null ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this branch is taken whenever the query
			// succeeds.
			if (rs.next())
				return rs.getInt(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	
	/**
	 * Reads the stored state of an inventory line, usually before it is overwritten, so that the
	 * old values can be sent as the delete half of a size change. Returns null when the line is
	 * not found or on error.
	 */
	public WearerInventory getPreviousWearerInventory(Transaction trans, long wearerInventoryID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
				"select p.product_id,p.code,s.sizedefinition_id" +
				",s.code,a.dispensecredit,a.changesperweek" +
				",  a.personalizedgarment,a.dateactive,a.dateinactive" +
				" from wearerinventory a" +
				",product p" +
				",sizedefinition s" +
				" where a.wearerinventory_id = ? " +	
				"and a.product_id = p.product_id" +
				" and a.sizedefinition_id = s.sizedefinition_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				WearerInventory wi = new WearerInventory(wearerInventoryID);
				// Product and size carry only their id and code, which is enough for building a
				// transaction.
				wi.setProduct(new Product(rs.getLong(1)));
				wi.getProduct().setCode(rs.getString(2));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				wi.getSizeDefinition().setCode(rs.getString(4));
				wi.setDispenseCredit(rs.getInt(5));
				wi.setChangesPerWeek(rs.getInt(6));
				// A NULL flag throws here, and the method then returns null.
				wi.setPersonalizedGarment(rs.getString(7).equals("Y"));
				wi.setDateActive(rs.getDate(8));
				wi.setDateInActive(rs.getDate(9));
				return wi;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	/**
	 * Returns the number of unique non-pool items. The result is 0 on error as well as when
	 * nothing is found.
	 */
	@Override
	public int getquantityCOG(Transaction trans, long wearerEmploymentID, boolean checkCustomerOwned)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			// With checkCustomerOwned the single parameter filters on WEARERINVENTORY_ID and
			// counts only items not owned by the customer. Without it the parameter filters on
			// WEAREREMPLOYMENT_ID and counts every item.
			sqlStatement = "SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" + 
					" WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND \n "+
					(checkCustomerOwned ?
					" UINP.WEARERINVENTORY_ID = ? AND UI.CUSTOMEROWNED = 'N' " :
					"UINP.WEAREREMPLOYMENT_ID = ?");			
			stmt = con.prepareStatement(sqlStatement);
			// The one value is bound to whichever column the chosen filter above uses.
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also reached after a handled exception, so 0 does not distinguish an error from no
		// items.
		return 0;
	}

}
