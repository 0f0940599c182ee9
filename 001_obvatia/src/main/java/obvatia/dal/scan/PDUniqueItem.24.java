package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
	private IPDProductListPerCustomer pdProductListPerCustomer;

	@Override
	public void putFlagForWInvInCirculationGarments(Transaction trans, long wInvID, long statusID, long flagID, Date date) throws ServerArchipelException
	{
		// The update runs before the insert. Items that already carry this flag get the new start
		// date, and only items without the flag get a new row. Together they give each
		// in-circulation garment of the wearer inventory exactly one row for flagID.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = "update UNIQUEITEMFLAG UF set UF.STARTDATE = ?, UF.SYSTEMUSER_ID = ?, UF.TIMESTAMP = ? " +
								  "where UF.UNIQUEITEM_ID IN (select UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP " +
															 "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and UI.STATUS_ID = ?) " +
								  "and UF.FLAG_ID = ? and UF.STARTDATE <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, wInvID);
			stmt.setLong(5, statusID);
			stmt.setLong(6, flagID);
			stmt.setDate(7,  date);
			stmt.executeUpdate();

			stmt.close();

			// The not-exists guard keeps the insert from duplicating rows that the update above
			// just handled.
			sqlStatement = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) " +
                		   "select UI.UNIQUEITEM_ID, ?, ?, null, ?, ? from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP " +
                		   "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and UI.STATUS_ID = ? " +
                		   "and not exists " +
                		   "(select * from UNIQUEITEMFLAG UIF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.FLAG_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, flagID);
			stmt.setDate(2, date);
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, wInvID);
			stmt.setLong(6, statusID);
			stmt.setLong(7, flagID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Errors are passed to the server handler and the method returns without rethrowing.
			// Whether the update stays applied when the insert fails depends on how the
			// transaction is handled.
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}

	}//putFlagForWInvInCirculationGarments

	/**
	 * Loads one non-pool garment with its product, size, wearer, quality grade, stay and counters.
	 * Descriptions use languageID. An item missing any inner-joined row (non-pool row, fixed info,
	 * employment, wearer, product, size) is not found, and the method then returns null through
	 * the handler.
	 */
	@Override
	public UniqueItemNonPool getNonPoolGarmentForWEB(Transaction trans, long uiID, long languageID) throws ServerArchipelException
	{
		Connection con   = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

		try
		{
			String sqlStatement = new StringBuilder().
				append("select UI.PRIMARYID, UINP.GARMENTSEQUENCENUMBER, UI.PRODUCT_ID, P.CODE, ").
				append(getCFsDescriptionSubSelect("UI.PRODUCT_ID", "PRODUCT")).append(", ").
				append("UI.SIZEDEFINITION_ID, S.CODE, ").
				append(getCFsDescriptionSubSelect("UI.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ").
				append("UINP.WEAREREMPLOYMENT_ID, WE.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, ").
				append("UIFI.QUALITYGRADE_ID, ").
				append(getCFsDescriptionSubSelect("UIFI.QUALITYGRADE_ID", "QUALITYGRADE")).append(", ").
				append("UIFI.LASTISSUEDATE, ").
				append("UI.STAY_ID, ").
				append(getCFsDescriptionSubSelect("UI.STAY_ID", "STAY")).append(", ").
				append("UINP.WASHESTHISISSUE, UI.WASHESTOTAL, ").
				append("UINP.REPAIRSTHISISSUE, UI.REPAIRSTOTAL, ").
				append("UINP.REWASHTHISISSUE, UI.REWASHTOTAL, ").
				append("UIFI.LASTISSUEDATE, UIFI.DAYSINCIRCPREVISSUE, UINP.FREEEXTRAGARMENT, ").
				append("UI.FINISHINGMETHOD_ID, WEARER.CUSTOMER_ID, P.IMAGE_ID ").
				append(", UI.LASTSCANDATE, SUI.SECONDARYID, ui.customerowned ").
				append("from UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SUI on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID,").
				append("UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER, PRODUCT P, SIZEDEFINITION S, ").
				append("UNIQUEITEMFIXEDINFO UIFI ").
				append("where UI.UNIQUEITEM_ID = ? and ").
				append("UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and ").
				append("UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and ").
				append("UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and ").
				append("WE.WEARER_ID = WEARER.WEARER_ID and ").
				append("UI.PRODUCT_ID = P.PRODUCT_ID and ").
				append("UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ").toString();

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				// The first four parameters belong to the four description sub-selects, in
				// select-list order: product, size, quality grade, stay. The item ID comes last,
				// in the where clause. Adding or reordering a sub-select shifts these binds.
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, uiID);
				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());
				if (rs.next())
				{
					UniqueItemNonPool uniqueitem = new UniqueItemNonPool(uiID);
					uniqueitem.setPrimaryID(rs.getString(1));
					uniqueitem.setGarmentSequenceNumber(rs.getInt(2));
					uniqueitem.setProduct(new Product(rs.getLong(3)));
					uniqueitem.getProduct().setCode(rs.getString(4));

					// If the requested language has no description, the helper looks one up using
					// the session's current language and locale instead of languageID.
					String description = rs.getString(5);
					if (description == null)
						description = DescriptionObjectPDHelper.getDescription(con, "PRODUCT", uniqueitem.getProduct().getID(), getSession().getCurrentLanguage().getID(),getSession().getLocale());
						uniqueitem.getProduct().addDescription(new DescriptionObject('X',  null, description));

					uniqueitem.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					uniqueitem.getSizeDefinition().setCode(rs.getString(7));

					description = rs.getString(8);
					if (description == null)
						description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", uniqueitem.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(),getSession().getLocale());
						uniqueitem.getSizeDefinition().addDescription(new DescriptionObject('X',  null, description));

					uniqueitem.setWearerEmployment(new WearerEmployment(rs.getLong(9)));
					uniqueitem.getWearerEmployment().setWearer(new Wearer(rs.getLong(10)));
					uniqueitem.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
					uniqueitem.getWearerEmployment().getWearer().setFullName(rs.getString(12));

					uniqueitem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uiID));
					// Quality grade is optional. A SQL null leaves the fixed info without a grade,
					// and wasNull is needed because getLong returns 0 for null.
					long id = rs.getLong(13);
					if (!rs.wasNull())
					{
						uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));

						description = rs.getString(14);
						if (description == null)
							description = DescriptionObjectPDHelper.getDescription(con, "QUALITYGRADE", uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), getSession().getCurrentLanguage().getID(),getSession().getLocale());
							uniqueitem.getUniqueItemFixedInfo().getQualityGrade().addDescription(new DescriptionObject('X',  null, description));
					}

					uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(15));

					uniqueitem.setStay(new Stay(rs.getLong(16)));
					uniqueitem.getStay().addDescription(new DescriptionObject('X', null, rs.getString(17)));

					uniqueitem.setWashesThisIssue(rs.getInt(18));
					uniqueitem.setWashesTotal(rs.getInt(19));
					uniqueitem.setRepairsThisIssue(rs.getInt(20));
					uniqueitem.setRepairsTotal(rs.getInt(21));
					uniqueitem.setRewashThisIssue(rs.getInt(22));
					uniqueitem.setRewashTotal(rs.getInt(23));

					uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(24));
					uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(25));
					// The free extra garment flag matches "Y" case-sensitively, while
					// customerOwned below ignores case.
					uniqueitem.setFreeExtraGarment("Y".equals(rs.getString(26)));
					uniqueitem.setFinishingMethod(new FinishingMethod(rs.getLong(27)));

					uniqueitem.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(28)));

				// Customer-specific product settings are looked up for today. They match on
				// customer, product, size and finishing method, so those four must be set first.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, uniqueitem.getWearerEmployment().getWearer().getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());

				// A custom code replaces the product code read from the database.
				if (plpc != null && plpc.getCustomCode() != null)
						uniqueitem.getProduct().setCode(plpc.getCustomCode());

				if (plpc != null && plpc.getCustomDescription() != null)
				{
					// A custom description replaces every description loaded so far instead of
					// being added to them.
					uniqueitem.getProduct().setAllDescriptions(new ArrayList());
					uniqueitem.getProduct().addDescription(new DescriptionObject('X',  null, plpc.getCustomDescription()));
				}

				long imageid = rs.getLong(29);
				if (!rs.wasNull())
						uniqueitem.getProduct().setImage(new Image(imageid));

				// Columns from 30 on are read by a running index, in the order they were appended
				// to the select list.
				int index = 30;

				uniqueitem.setLastScanDate(rs.getTimestamp(index++));
				uniqueitem.setSecondaryID(rs.getString(index++));
				uniqueitem.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(index++)));

				return uniqueitem;
			}
			else
				throw new NoDataFoundException("", "");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Maps a property name used in selection criteria to its qualified column. Unknown names throw
	 * IllegalArgumentException. Names are case-sensitive.
	 */
	public String getDBColumnByProperty(String property)
	{
		if (property.equals("fullName")) return "WEARER.FULLNAME";
		else if (property.equals("customerEmployeeNumber")) return "WEARER.CUSTOMEREMPLOYEENUMBER";
		else if (property.equals("wearerNumber")) return "WEARER.WEARERNUMBER";
		else if (property.equals("wearer_ID"))    return "WEARER.WEARER_ID";
		else if (property.equals("searchName"))   return "WEARER.SEARCHNAME";
		else if (property.equals("primaryID"))  return "UNIQUEITEM.PRIMARYID";
		else if (property.equals("code"))  return "PRODUCT.CODE";
		else if (property.equals("activeStockLocation"))  return "UNIQUEITEM.ACTIVESTOCKLOCATION_ID";
		else if (property.equals("finishingMethod"))  return "UNIQUEITEM.FINISHINGMETHOD_ID";
		else if (property.equals("product"))  return "UNIQUEITEM.PRODUCT_ID";
		else if (property.equals("sizeDefinition"))  return "UNIQUEITEM.SIZEDEFINITION_ID";
		else if (property.equals("wearerEmployment"))  return "uniqueitemnonpool.WEAREREMPLOYMENT_id";
		else if (property.equals("freeExtraGarment"))  return "uniqueitemnonpool.freeextragarment";
		else if (property.equals("pool")) return "UNIQUEITEM.POOLITEM";
		else if (property.equals("customerOwned")) return "UNIQUEITEM.CUSTOMEROWNED";
		else if (property.equals("UNIQUEITEM_ID")) return "UNIQUEITEM.UNIQUEITEM_ID";
		else throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Returns every item in the stock location as a pool item, whatever its pool flag. Each item
	 * gets its related customer when set, plus its product and size.
	 */
	@Override
	public ArrayList getUniqueItemsForActiveStockLocation(Transaction trans, long activeStockLocationID) throws ServerArchipelException
	{
		Connection con   = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			String sqlStatement =  "select a.uniqueitem_id, a.relatedcustomer_id, a.product_id, a.sizedefinition_id " +
		                           "from uniqueitem a where a.activestocklocation_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, activeStockLocationID);

				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());

				while(rs.next())
				{
					long id = rs.getLong(1);
					UniqueItemPool obj = new UniqueItemPool(id);

					long id2 = rs.getLong(2);
					// A null related customer leaves the field unset, not a Customer with ID 0.
					if (!rs.wasNull())
						obj.setRelatedCustomer(new Customer(id2));
					obj.setProduct(new Product(rs.getLong(3)));
					obj.setSizeDefinition(new SizeDefinition(rs.getLong(4)));

					al.add(obj);
				}
		}
		catch (Exception e)
		{
			// After an error the list may be null or only partly filled.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return al;
	}

	/**
	 * Returns a lightweight list of items with product and size codes and descriptions, filtered
	 * by the criteria.
	 */
	@Override
	public ArrayList getUniqueItemsSmall(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con   = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = new ArrayList();

	    long languageID = getSession().getCurrentLanguage().getID();
	    boolean onlyFirstOne = false;

	    // onlyFirstOne is a control flag, not a column. It is removed from the caller's criteria
	    // before the where clause is built, so getSQLWhere never sees it.
	    SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyFirstOne");
	    if (co != null)
	    {
	    onlyFirstOne = ((Boolean) co.value).booleanValue();
		sc.removeCondition(co);
	    }

		try
		{
			String sqlStatement =  new StringBuilder().
					append("SELECT UNIQUEITEM_ID, PRIMARYID, POOLITEM, UNIQUEITEM.PRODUCT_ID, UNIQUEITEM.SIZEDEFINITION_ID, UNIQUEITEM.SYSTEMUSER_ID, UNIQUEITEM.TIMESTAMP, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, width, length from UNIQUEITEM ").
					append(getCFsDescription("UNIQUEITEM.PRODUCT_ID", "PRODUCT")).
					append(getCFsDescription("UNIQUEITEM.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", PRODUCT, SIZEDEFINITION ").
					append("where PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and SIZEDEFINITION.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID ").toString();

		     String sqlWhere = getSQLWhere(sc);
		     if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

		     stmt = con.prepareStatement(sqlStatement);
			 // The two language binds belong to the product and size description joins. Criteria
			 // variables therefore start at position 3.
			 stmt.setLong(1, languageID);
			 stmt.setLong(2, languageID);
			 if (sqlWhere != null)
				 doBindVariables(3, stmt, sc);

			 rs = stmt.executeQuery();

			 while(rs.next())
			 {

			   int poolItem = rs.getInt(3);

			   UniqueItem uniqueItem;

			   long id = rs.getLong(1);
			   // pool item value 2 marks a non-pool item
			   if (poolItem == 2)
				   uniqueItem = new UniqueItemNonPool(id);
			   else
				   uniqueItem = new UniqueItemPool(id);

			   uniqueItem.setPrimaryID(rs.getString(2));
			   uniqueItem.setPoolItem(poolItem);
			   uniqueItem.setProduct(new Product(rs.getLong(4)));
			   uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
			   uniqueItem.setSystemUserID(rs.getLong(6));
			   uniqueItem.setTimestamp(rs.getTimestamp(7));
			   uniqueItem.getProduct().setCode(rs.getString(8));
			   uniqueItem.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(9)));
			   uniqueItem.getSizeDefinition().setCode(rs.getString(10));
			   uniqueItem.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(11)));
			   uniqueItem.getSizeDefinition().setWidth(rs.getString(12));
			   uniqueItem.getSizeDefinition().setLength(rs.getString(13));

			   al.add(uniqueItem);

			   // If we just need the first one, exit the loop
			   if (onlyFirstOne)
			    break;
			}
		}
		catch (Exception e)
		{
			// After an error the rows read so far are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return al;
	}

	/**
	 * Counts distinct related customers among items matching the criteria. A null customer ID is
	 * not counted. The result is 0 when there is no row or on error.
	 */
	@Override
	public long noOfCustomersInUniqueItems(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con   = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// The "0 = 0" lets criteria always be appended with " AND ".
			String sqlStatement =  "SELECT count(distinct UNIQUEITEM.RELATEDCUSTOMER_ID) from UNIQUEITEM where 0 = 0 ";

		     String sqlWhere = getSQLWhere(sc);
		     if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

		     stmt = con.prepareStatement(sqlStatement);
			 if (sqlWhere != null)
				 doBindVariables(stmt, sc);
			 rs = stmt.executeQuery();

			 if (rs.next())
				 return rs.getLong(1);

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return 0;
	}

	/**
	 * When more than one distinct product matches, returns the product count. Otherwise returns
	 * the distinct size count. For example, 3 products returns 3, while 1 product with 4 sizes
	 * returns 4.
	 */
	@Override
	public long noOfProductSizesInUniqueItems(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con   = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement =  "SELECT count(distinct UNIQUEITEM.PRODUCT_ID) from UNIQUEITEM where 0 = 0 ";
			long noOfProducts = 0;

		     String sqlWhere = getSQLWhere(sc);
		     if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

		     stmt = con.prepareStatement(sqlStatement);
			 if (sqlWhere != null)
				 doBindVariables(stmt, sc);
			 rs = stmt.executeQuery();

			 if (rs.next())
			 {
				 // A count of 0 or 1 falls through to the size query.
				 if ((noOfProducts = rs.getLong(1)) > 1)
					 return noOfProducts;
			 }
			 else
				 return 0;

			stmt.close();
			sqlStatement =  "SELECT count(distinct UNIQUEITEM.SIZEDEFINITION_ID) from UNIQUEITEM where 0 = 0 ";

		     // The same where clause and binds are reused, so both counts see the same items.
		     if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

		     stmt = con.prepareStatement(sqlStatement);
			 if (sqlWhere != null)
				 doBindVariables(stmt, sc);
			 rs = stmt.executeQuery();

			 if (rs.next())
				 return rs.getLong(1);
			 else
				 return 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return 0;
	}

}
