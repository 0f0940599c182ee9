package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> 
		implements IPDUniqueItem {

	//associations
	private IPDSizeDefinition pdSizeDefinition;
	private IPDUniqueItemFlag pdUniqueItemFlag;

	@Override
	public ArrayList getUniqueGarmentsPerPLPC(Transaction trans, long customerID, 
												long productID, long sizeID, long finMethID) 
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		ArrayList descr = null;
		DescriptionObject dob = null;
		long languageID = getSession().getCurrentLanguage().getID();

		try {
			long sizeStarID = getSizeStarID(trans);
			sqlStatement = 
				"select A.UNIQUEITEM_ID, D.SECONDARYID, A.PRIMARYID, \n" + 
				"       A.RELATEDCUSTOMER_ID, E.DISTRIBUTIONPOINTNUMBER, E.DESCRIPTION, A.DISTRIBUTIONPOINT_ID, \n" + 
				"       B.LASTISSUEDATE, A.WASHESTOTAL, A.REPAIRSTOTAL, A.REWASHTOTAL, \n" + 
				"       A.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, BUSINESSUNIT.DESCRIPTION, \n" +
				"       A.CUSTOMEROWNED, A.ITEMINFOUPDATEDATE, A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE, \n" +
				"       STATUS2.STATUS_ID, STATUS2.CODE,  \n" +
								getCFsDescriptionSubSelect("STATUS2.STATUS_ID","STATUS", String.valueOf(languageID)) + ", " + "\n" +
				"       STAY2.STAY_ID, STAY2.STAYNR,  " + "\n" +
								getCFsDescriptionSubSelect("STAY2.STAY_ID","STAY", String.valueOf(languageID)) + ", " + "\n" +
				"       QUALITYGRADE.QUALITYGRADE_ID, QUALITYGRADE.CODE,  " + "\n" +
								getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(languageID)) + ", " + "\n" +
				"       STATUS.STATUS_ID, A.STATUSCHANGEDATE, STATUS.CODE,  " + "\n" +
								getCFsDescriptionSubSelect("STATUS.STATUS_ID","STATUS", String.valueOf(languageID)) + ", " + "\n" +
				"       STAY.STAY_ID, A.STAYCHANGEDATE, STAY.STAYNR,  " + "\n" +
								getCFsDescriptionSubSelect("STAY.STAY_ID","STAY", String.valueOf(languageID)) + ", " + "\n" +
				"       A.SYSTEMUSER_ID,A.TIMESTAMP,  " + "\n" +
				"       ASL.ACTIVESTOCKLOCATION_ID, ASL.UNIQUEID, ASL.SECTION, ASL.LOCATION  " + "\n" +
				"       , E.ACTIVE " + "\n" +
				" from UNIQUEITEM A    " + "\n" +
				"        left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID   " + "\n" +
				"        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID   " + "\n" +
				"        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID   " + "\n" +
				"        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID   " + "\n" +
				"\t\t\t   left outer join DISTRIBUTIONPOINT E on A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID " + "\n" +
				"\t\t\t   left outer join ACTIVESTOCKLOCATION ASL ON A.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID " + "\n" +
				"     , UNIQUEITEMFIXEDINFO B   " + "\n" +
				"        left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID   " + "\n" +
				"     , STATUS , STAY, BUSINESSUNIT  " + "\n" +
				" where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and  " + "\n" +
				"       A.STATUS_ID = STATUS.STATUS_ID and  " + "\n" +
				"       A.STATUS_ID IN (?, ?) and  " + "\n" +
				"       A.STAY_ID = STAY.STAY_ID and  " + "\n" +
				"       A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID and "	+ "\n" +
				"       (A.RELATEDCUSTOMER_ID = ? or  " + "\n" +
				"        (" + "\n" +
				"         exists (select DIP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " + "\n" +
				"       \t\t\t\t\twhere A.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " + "\n" +
				"       \t\t\t\t\t\t\t\tDIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  " + "\n" +
				"       \t\t\t\t\t\t\t\tDEP.CUSTOMER_ID = ?))) and " + "\n" +
				"       A.PRODUCT_ID = ? and " + "\n" +
				// no size filter for the star size
				(sizeID != sizeStarID ? "       A.SIZEDEFINITION_ID = ? and " : "") + "\n" +
				"       A.FINISHINGMETHOD_ID = ? and " + "\n" +
				"       not exists (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = A.UNIQUEITEM_ID) " + "\n" +
				"       order by A.PRIMARYID";
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			// Binds the two IN placeholders to the status ids looked up for unique-item codes "20"
			// and "30"; only items in one of these two statuses are returned.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("UI", "30", Locale.getDefault()));
			// The customer id is bound twice: once for the direct RELATEDCUSTOMER_ID match and
			// once for the EXISTS on the distribution point's department, so an item counts when
			// either relation points to this customer.
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			// Placeholder order must follow the SQL text exactly; the size parameter is bound only
			// when the size clause was added, otherwise every later index would shift by one.
			if (sizeID != sizeStarID) stmt.setLong(i++, sizeID);
			stmt.setLong(i++, finMethID);
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and can be 0; it sets the initial capacity and
			// does not limit the number of rows read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read strictly by position, so every branch below must advance i by
				// exactly as many columns as the select list holds for that block, or all later
				// fields read the wrong column.
				i = 1;
				long id = rs.getLong(i++);
				UniqueItemPool obj = new UniqueItemPool(id);
				obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
				obj.setSecondaryID(rs.getString(i++));
				obj.setPrimaryID(rs.getString(i++));
				long relatedCustomerID = rs.getLong(i++);
				// wasNull refers to the last getLong; getLong returns 0 for SQL NULL, so this
				// check is what keeps an item without a related customer from getting a Customer
				// with id 0.
				if (!rs.wasNull())
				{
					obj.setRelatedCustomer(new Customer(relatedCustomerID));
				}
				// Number and description are read before the id because wasNull only reports on
				// the most recent read, and the id decides whether the distribution point is set
				// at all.
				long dipNumber = rs.getLong(i++);
				String dipDesc = rs.getString(i++);
				long dipID = rs.getLong(i++);
				if (!rs.wasNull())
				{
					obj.setDistributionPoint(new DistributionPoint(dipID));
					obj.getDistributionPoint().setDistributionPointNumber(dipNumber);
					obj.getDistributionPoint().setDescription(dipDesc);					
				}
				obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
				obj.setWashesTotal(rs.getInt(i++));
				obj.setRepairsTotal(rs.getInt(i++));
				obj.setRewashTotal(rs.getInt(i++));
				obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
				obj.getBusinessUnit().setCode(rs.getString(i++));
				obj.getBusinessUnit().setDescription(rs.getString(i++));
				obj.setCustomerOwned("Y".equals(rs.getString(i++)));
				obj.setItemInfoUpdateDate(rs.getDate(i++));
				java.sql.Timestamp time6 = rs.getTimestamp(i++);
				if (rs.wasNull()) obj.setLastInScanDate(null);
				else obj.setLastInScanDate(time6);
				java.sql.Timestamp time7 = rs.getTimestamp(i++);
				if (rs.wasNull()) obj.setLastOutScanDate(null);
				else obj.setLastOutScanDate(time7);
				java.sql.Timestamp time8 = rs.getTimestamp(i++);
				if (rs.wasNull()) obj.setLastScanDate(null);
				else obj.setLastScanDate(time8);
				// optional sub-objects:
				// preStatus and preStay are optional
				long id17 = rs.getLong(i++);
				// When the previous status is NULL its code and description columns are skipped so
				// the index stays aligned with the select list.
				if (rs.wasNull())
				{
					obj.setPrevStatus(null);
					i++;// code
					i++;// desc.
				}
				else
				{
					obj.setPrevStatus(new Status(id17));
					obj.getPrevStatus().setCode(rs.getString(i++));
					dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
							rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);
					obj.getPrevStatus().setAllDescriptions(descr);
				}
				long id18 = rs.getLong(i++);
				if (rs.wasNull())
				{
					obj.setPrevStay(null);
					i++;// code
					i++;// desc.
				}
				else
				{
					obj.setPrevStay(new Stay(id18));
					obj.getPrevStay().setCode(rs.getString(i++));
					dob = new DescriptionObject('U', 
							getSession().getCurrentLanguage(), 
							rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);
					obj.getPrevStay().setAllDescriptions(descr);
				}
				// quality grade is optional
				long id_qg = rs.getLong(i++);
				// Quality grade comes from a left outer join on the fixed info, so a missing grade
				// yields NULL id, code and description; the two skips keep the column count at
				// three.
				if (rs.wasNull())
				{
					obj.getUniqueItemFixedInfo().setQualityGrade(null);
					i++;// code
					i++;// desc.
				}
				else
				{
					obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id_qg));
					obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
					dob = new DescriptionObject('U', 
							getSession().getCurrentLanguage(), 
							rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);
					obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
				}
				// normal fields in uniqueitem
				obj.setStatus(new Status(rs.getLong(i++)));
				java.sql.Timestamp time4 = rs.getTimestamp(i++);
				if (rs.wasNull()) obj.setStatusChangeDate(null);
				else obj.setStatusChangeDate(time4);
				obj.getStatus().setCode(rs.getString(i++));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
						rs.getString(i++));
				descr = new ArrayList();
				descr.add(dob);
				obj.getStatus().setAllDescriptions(descr);
				obj.setStay(new Stay(rs.getLong(i++)));
				java.sql.Timestamp time5 = rs.getTimestamp(i++);
				if (rs.wasNull()) obj.setStayChangeDate(null);
				else obj.setStayChangeDate(time5);
				obj.getStay().setStayNr(rs.getInt(i++));
				dob = new DescriptionObject('U', 
						getSession().getCurrentLanguage(), 
						rs.getString(i++));
				descr = new ArrayList();
				descr.add(dob);
				obj.getStay().setAllDescriptions(descr);
				obj.setSystemUserID(rs.getLong(i++));
				obj.setTimestamp(rs.getTimestamp(i++));
				// active stock location is optional
				long aslID = rs.getLong(i++);
				// Skips the three location columns when there is no active stock location, keeping
				// the following ACTIVE column at the expected position.
				if (!rs.wasNull())
				{
					obj.setActiveStockLocation(new ActiveStockLocation(aslID));
					obj.getActiveStockLocation().setUniqueID(rs.getString(i++));
					obj.getActiveStockLocation().setSection(rs.getString(i++));
					obj.getActiveStockLocation().setLocation(rs.getString(i++));
				}
				else
				{
					i++;
					i++;
					i++;
				}

				// E.ACTIVE belongs to the distribution point, so it is only applied when one was
				// built above; the column is still consumed otherwise.
				if (obj.getDistributionPoint() != null)
				{
					obj.getDistributionPoint().setActive("Y".equals(rs.getString(i++)));
				}
				else
				{
					i++;
				}
				// Modifications and both flag sets are loaded with a separate query per item on
				// the same transaction, so cost grows with the number of rows returned.
				obj.setAllUniqueItemModifications(loadAllModifications(trans, obj.getID()));
				// load the active flags
				obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), true));
				// load the other flags
				obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, obj.getID(), false));
				
				al.add(obj);
			}
		} catch (Exception e) {
			// Exceptions are passed to the handler instead of being rethrown here; if it returns,
			// al may still be null or hold only part of the rows.
			ExceptionHandlerServer.handle(e);
		}
		// always close the statements
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getUniqueGarmentsPerWePLPC(Transaction trans,
												long customerID,
												long productID,
												long sizeID,
												long finMethID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ArrayList descr = null;
		DescriptionObject dob = null;
		try
		{
			// With the star size no size filter is added, so items of every size for the product
			// and finishing method match.
			long sizeStarId = pdSizeDefinition.getSizeStarID(trans);
			String sqlStatement = 
				"select u.uniqueitem_id\r\n" + 
				"  from uniqueitem u, uniqueitemnonpool un, weareremployment we, wearer w\r\n" + 
				" where we.wearer_id = w.wearer_id\r\n" + 
				"   and un.weareremployment_id = we.weareremployment_id\r\n" + 
				"   and u.uniqueitem_id = un.uniqueitem_id\r\n" + 
				"   and w.customer_id = ?\r\n" + 
				"   and u.product_id = ?\r\n" + 
				"   and u.finishingmethod_id = ?\r\n" + 
				(sizeID != sizeStarId ? " and u.sizedefinition_id = ? " : "");
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, finMethID);
			if (sizeID != sizeStarId) stmt.setLong(i++, sizeID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// uniqueitem_id
			while (rs.next())
			{
				i = 1;
				long id = rs.getLong(i++);
				UniqueItemNonPool obj = new UniqueItemNonPool(id);
				al.add(obj);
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
		return al;
	}

	/* (non Javadoc)
	 * @see obvatia.dal.scan.IPDUniqueItem#putFlagForQuitMat(obvatia.dal.Transaction, long, java.sql.Date)
	 */
	@Override
	public void putFlagForQuitMat(Transaction trans, long customerID, Date date)
		throws ServerArchipelException
	{
		// -1 for product, size and finishing method means no filter on that column, so every
		// qualifying item of the customer is flagged.
		putFlagForQuitMat(trans, customerID, date, -1, -1, -1);
	}
	
	/**
	 * This method will set the flag for quit material on all the unique items of a specified 
	 * customer and [product -size- finmeth]
	 * 
	 * @param trans the transaction
	 * @param customerID specific customer 
	 * @param date Date on which the flag must become valid (active)
	 * @param productID specific product 
	 * @param sizeID specific size
	 * @param finishingMethodID specific finishingmethod
	 * @throws ServerArchipelException in the case of an database error
	 */
	@Override
	public void putFlagForQuitMat(Transaction trans, long customerID, Date date, 
									long productID, long sizeID, long finishingMethodID)
		throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
				
		try
		{
			// same for a lot of unique garments (where clause is variable)
			// only items of products stored in an active stock location are flagged
			long sizeStarID = getSizeStarID(trans);
			// retrieve the id of flag '13' (quitmat)
			long flagID = getAutoFlag(trans, 13) != null ? getAutoFlag(trans, 13).getID() : -1;
			// INSERT ... SELECT flags every matching item in one statement; the NOT EXISTS on the
			// same flag id keeps a second call from inserting duplicates for items already
			// flagged.
			String sqlStatement = 
				"insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) " +
				"select UI.UNIQUEITEM_ID, ?, ?, null, ?, ? from UNIQUEITEM UI, PRODUCT P, STATUS S where UI.RELATEDCUSTOMER_ID = ? AND " +
					(productID > -1 ? " UI.PRODUCT_ID = ? AND " : "") +
					(sizeID > -1 && sizeID != sizeStarID ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
					(finishingMethodID > -1 ? " UI.FINISHINGMETHOD_ID = ? AND " : "") +
					" UI.PRODUCT_ID = P.PRODUCT_ID AND P.STOREACTIVESTOCKLOCATION = 'Y' AND " +
					" UI.STATUS_ID = S.STATUS_ID AND (S.CODE = ? OR S.CODE = ?) AND " +
					"not exists (select * from UNIQUEITEMFLAG UIF " +
						"where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
						"UIF.FLAG_ID = ?) ";
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Binding order follows the SQL text: the four selected values first, then the
			// customer, the optional filters, the two status codes, and the flag id for NOT
			// EXISTS.
			stmt.setLong(i++, flagID);
			stmt.setDate(i++, date);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, customerID);
			if (productID > -1) stmt.setLong(i++, productID);
			if (sizeID > -1 && sizeID != sizeStarID) stmt.setLong(i++, sizeID);
			if (finishingMethodID > -1) stmt.setLong(i++, finishingMethodID);
			// Status codes are compared as text here, while the count method compares resolved
			// status ids.
			stmt.setString(i++, "30");
			stmt.setString(i++, "20");
			stmt.setLong(i++, flagID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The close is wrapped separately so a failure while closing still goes through the
			// exception handler.
			try
			{
				// close the statement 
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	/**
	 * This method will return the number of unique items which must get a quit material flag.
	 * See putFlagForQuitMat() for more information about when it is necessary. 
	 * @param trans the transaction
	 * @param customerID specific customer 
	 * @param date Date on which the flag must become valid (active)
	 * @param productID specific product 
	 * @param sizeID specific size
	 * @param finishingMethodID specific finishingmethod
	 * @return the number of unique items which must get a quit material flag
	 * @throws ServerArchipelException in the case of an database error
	 */
	@Override
	public long countUniqueItemFlagForQuitMat(Transaction trans, 
												long customerID, Date date, long productID, 
												long sizeID, long finishingMethodID)
		throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		long count = 0;
		
		try
		{
			// same for a lot of unique garments (where clause is variable)
			long sizeStarID = getSizeStarID(trans);
			// retrieve the id of flag '13' (quitmat)
			long flagID = getAutoFlag(trans, 13) != null ? getAutoFlag(trans, 13).getID() : -1;
			// Unlike the insert, product and finishing method are always filtered here and -1 has
			// no special meaning, and there is no condition on the product's active stock
			// location, so this count can differ from the number of rows the insert would add.
			String sqlStatement = 
				"select count(*) " + 
					"from UNIQUEITEM UI " + 
					"where UI.RELATEDCUSTOMER_ID = ? AND " + 
					" UI.PRODUCT_ID = ? AND " +
					(sizeID != sizeStarID ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
					" UI.FINISHINGMETHOD_ID = ? AND "+
					" UI.STATUS_ID in (?, ?) AND "+
					"not exists (select * from UNIQUEITEMFLAG UIF " +
						"where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
						"UIF.FLAG_ID = ?) ";
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			if (sizeID != sizeStarID) stmt.setLong(i++, sizeID);
			stmt.setLong(i++, finishingMethodID);
			stmt.setLong(i++, AppServer.getInstance().getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(i++, flagID);
			rs = stmt.executeQuery();
			// only one line
			rs.next();
			count = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	@Override
	public long countUniqueItemsInLaundry(Transaction trans, 
											long customerID, long productID, long sizeID,
											long finMethID, long excludeID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long count = 0;
		try
		{
			// restricted to the current business unit
			String sqlStatement = 
				"select count(*) from uniqueitem ui, status s, stay " + 
				" where ui.relatedcustomer_id = ? and " + 
				"ui.product_id = ? and " + 
				"ui.sizedefinition_id = ? and " + 
				"(ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " + 
				"ui.status_id = s.status_id and (s.code = ? or s.code = ?) and "	+ 
				"ui.stay_id = stay.stay_id and stay.staynr <> ? and " + 
				"ui.uniqueitem_id <> ? and " + 
				"ui.businessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethID);
			stmt.setString(5, "20");
			stmt.setString(6, "30");
			// Items in stay number 20 are left out of the count, and the item excludeID is also
			// left out, so the caller's own item is not counted.
			stmt.setInt(7, 20);
			stmt.setLong(8, excludeID);
			// The count is limited to the business unit of the current session.
			stmt.setLong(9, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			// only one line
			rs.next();
			count = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	
}
