package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for unique item queries. Every method runs on the connection of the given transaction
 * and closes only its own statement and result set, so commit and connection lifetime stay with
 * the caller.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> 
	implements IPDUniqueItem{

		private IPDWEBUser pdWebUser;
		
		/**
		 * Find unique items per customer product (LA) filtered by downloadScanDateFilter system setting
		 */
		 @Override
		 public HashMap<Long, LAUniqueItemDTO> getUniqueItemsPerProductLA(Transaction trans, long customerID,
				long webUserID) throws ServerArchipelException {
			
			HashMap<Long, LAUniqueItemDTO> uniqueItems = new HashMap<Long, LAUniqueItemDTO>();

			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;	
			// These are the defaults used when a setting cannot be read. 1 selects primary ids,
			// and 0 turns the scan date filter off.
			int PRIMARYORSECONDARYIDLA = 1;
			int DOWNLOADSCANDATEFILTERLA = 0; 
			WEBUser webUser = null; 
			
			try {

				try {
					
					webUser = new WEBUser(webUserID);
					pdWebUser.load(webUser);
						
					// Both settings are read for the plant of the web user. A lookup failure is
					// only logged, and the default stays in force.
					PRIMARYORSECONDARYIDLA = AppServer.getInstance().getIntSettingValue(webUser.getPlant(), "PRIMARYORSECONDARYIDLA");
					
				} catch (Exception e){						
					ExceptionHandlerServer.addToLog("System setting PRIMARYORSECONDARYIDLA not found!");						
				}

				try {
					DOWNLOADSCANDATEFILTERLA = AppServer.getInstance().getIntSettingValue(webUser.getPlant(), "DOWNLOADSCANDATEFILTERLA");
				} catch (Exception e){						
					ExceptionHandlerServer.addToLog("System setting DOWNLOADSCANDATEFILERLA not found!");						
				}					
			
				String sqlStatement = null;
								
				if (PRIMARYORSECONDARYIDLA == 1) {
							
						if (CustomerCode.CLO.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {

							sqlStatement = "select (select a.lacustomerproduct_id\n" +
									"          from lacustomerproduct a\n" +
									"         where a.customer_id = d.customer_id\n" +
									"           and a.product_id = u.product_id\n" +
									"           and a.sizedefinition_id = u.sizedefinition_id\n" +
									"           and a.finishingmethod_id = u.finishingmethod_id\n" +
									"        ) lacustomerproduct_id,  \n" +								
									"       u.primaryid\n" +
									"  from uniqueitem u, \n" +
									"       distributionpoint dp,\n" +
									"       department d\n" +
									" where u.distributionpoint_id in\n" +
									"       (select dp.distributionpoint_id\n" +
									"          from distributionpoint dp, department d\n" +
									"         where d.department_id = dp.department_id\n" +
									"           and d.customer_id = ?)\n" +
									"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
									"   and d.department_id = dp.department_id        \n";
				
							// The day count is appended as a literal and only when it is positive.
							// For example, 30 keeps items last scanned on or after midnight 30
							// days ago.
							if (DOWNLOADSCANDATEFILTERLA > 0) {
								sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
							}	
							
							// The CLO variant keeps only primary ids of exactly 24 characters. Its
							// union adds pool items that have no distribution point, matched to
							// the customer product directly.
							sqlStatement = sqlStatement +		
									"\t\tand length(u.primaryid) = 24 \n" +
									" union \n" +
									" select a.lacustomerproduct_id,   \n" +
									"       u.primaryid \n" +
									"  from uniqueitem u, lacustomerproduct a \n" +
									" where u.distributionpoint_id is null \n" + 
									"   and u.poolitem = 1 \n" +
									"   and a.customer_id = ? \n" +
									"   and a.product_id = u.product_id \n" +
									"   and a.sizedefinition_id = u.sizedefinition_id \n" +
									"   and a.finishingmethod_id = u.finishingmethod_id \n";
							
							// The same day filter is repeated for the union part. Without it, pool
							// items would be returned regardless of scan date.
							if (DOWNLOADSCANDATEFILTERLA > 0) {
								sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
							}																																				
							
							sqlStatement = sqlStatement + "   and length(u.primaryid) = 24 order by lacustomerproduct_id\n";
							
						} else {

							sqlStatement = "select (select a.lacustomerproduct_id\n" +
									"          from lacustomerproduct a\n" +
									"         where a.customer_id = d.customer_id\n" +
									"           and a.product_id = u.product_id\n" +
									"           and a.sizedefinition_id = u.sizedefinition_id\n" +
									"           and a.finishingmethod_id = u.finishingmethod_id\n" +
									"        ) lacustomerproduct_id,  \n" +								
									"       u.primaryid\n" +
									"  from uniqueitem u, \n" +
									"       distributionpoint dp,\n" +
									"       department d\n" +
									" where u.distributionpoint_id in\n" +
									"       (select dp.distributionpoint_id\n" +
									"          from distributionpoint dp, department d\n" +
									"         where d.department_id = dp.department_id\n" +
									"           and d.customer_id = ?)\n" +
									"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
									"   and d.department_id = dp.department_id        \n";
				
								// The date filter is appended before the order by. A clause placed
								// after the order by would produce invalid SQL.
								if (DOWNLOADSCANDATEFILTERLA > 0) {
									sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
								}								
							sqlStatement = sqlStatement + " order by  u.product_id,\n" +
									"          u.sizedefinition_id,\n" +
									"          u.finishingmethod_id";
						}
					
				} else {
					
					sqlStatement = "select (select a.lacustomerproduct_id\n" +
							"          from lacustomerproduct a\n" +
							"         where a.customer_id = d.customer_id\n" +
							"           and a.product_id = u.product_id\n" +
							"           and a.sizedefinition_id = u.sizedefinition_id\n" +
							"           and a.finishingmethod_id = u.finishingmethod_id\n" +
							"        ) lacustomerproduct_id,  \n" +								
							"       su.secondaryid\n" +
							"  from uniqueitem u,\n" +
							"       secondaryuniqueitem su, \n" +
							"       distributionpoint dp,\n" +
							"       department d\n" +
							" where u.distributionpoint_id in\n" +
							"       (select dp.distributionpoint_id\n" +
							"          from distributionpoint dp, department d\n" +
							"         where d.department_id = dp.department_id\n" +
							"           and d.customer_id = ?)\n" +
							"   and dp.distributionpoint_id = u.distributionpoint_id\n" +
							"   and d.department_id = dp.department_id\n" +		
							"   and su.uniqueitem_id = u.uniqueitem_id\n";

					// This is the secondary id variant. An item appears once per secondary id, and
					// the same day filter applies.
					if (DOWNLOADSCANDATEFILTERLA > 0) {
						sqlStatement = sqlStatement + " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
					}											
					sqlStatement = sqlStatement + " order by  u.product_id,\n" +
							"          u.sizedefinition_id,\n" +
							"          u.finishingmethod_id";									
				}									

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				
				// This condition must match the branch choice above. Only the CLO primary id query
				// has a second placeholder, in its union part, so binding index 2 for any other
				// query would fail.
				if (PRIMARYORSECONDARYIDLA == 1 && CustomerCode.CLO.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {									
					stmt.setLong(2, customerID);					
				}				
				
				rs = stmt.executeQuery();

				int idx = 1;
				LAUniqueItemDTO uniqueItem = null;
				long productID = 0;
				String idCode = null;

				while (rs.next()) {
					idx = 1;

					// A new DTO is built for every row but is kept only for the first row of each
					// product.
					uniqueItem = new LAUniqueItemDTO();
					
					productID = rs.getLong(idx++);
					idCode = rs.getString(idx++);
					
					uniqueItem.setCustomerProductID(productID);
					uniqueItem.setUniqueItemsSB(new StringBuilder(idCode));
					
					// Rows for the same customer product are merged into one DTO whose id list is
					// comma separated. For example, rows (7,"A") and (7,"B") give 7 -> "A,B". A
					// null product id is read as 0 by getLong, so such rows are grouped under key
					// 0.
					if (uniqueItems.containsKey(productID)) {
						LAUniqueItemDTO ui = (LAUniqueItemDTO)uniqueItems.get(productID);
						ui.getUniqueItemsSB().append("," + idCode);

					} else {
						uniqueItems.put(productID, uniqueItem);
					}
				}
				
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return uniqueItems;
		}

		/**
		 * Find unique items per customer product (GA)
		 */
		 @Override
		 public HashMap<Long, GAUniqueItemDTO> getUniqueItemsPerProductGA(Transaction trans, long customerID, long webUserID) throws ServerArchipelException {
			
			HashMap<Long, GAUniqueItemDTO> uniqueItems = new HashMap<Long, GAUniqueItemDTO>();

			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;	
			
			try {

				try {

					WEBUser webUser = new WEBUser(webUserID);					
					pdWebUser.load(webUser);
					
				} catch (Exception e){						
					ExceptionHandlerServer.addToLog(e.getMessage());						
				}

				String sqlStatement = null;

				// The union covers pool items reached through the distribution point and
				// department, and non-pool items reached through the wearer employment. Each of
				// these is listed by primary id and by secondary id. Union also removes duplicate
				// pairs.
				sqlStatement = "select a.GACUSTOMERPRODUCT_ID, u.primaryid id\n" +
						"  from uniqueitem        u,\n" +
						"       distributionpoint dp,\n" +
						"       department        d,\n" +
						"       gacustomerproduct a\n" +
						" where dp.distributionpoint_id = u.distributionpoint_id\n" +
						"   and d.department_id = dp.department_id\n" +
						"   and u.poolitem = 1\n" +
						"   and a.customer_id = d.customer_id\n" +
						"   and a.product_id = u.product_id\n" +
						"   and a.sizedefinition_id = u.sizedefinition_id\n" +
						"   and a.finishingmethod_id = u.finishingmethod_id\n" +
						"   and d.customer_id = ?\n" +
						"union\n" +
						"select a.GACUSTOMERPRODUCT_ID, su.secondaryid id\n" +
						"  from uniqueitem          u,\n" +
						"       secondaryuniqueitem su,\n" +
						"       distributionpoint   dp,\n" +
						"       department          d,\n" +
						"       gacustomerproduct   a\n" +
						" where dp.distributionpoint_id = u.distributionpoint_id\n" +
						"   and d.department_id = dp.department_id\n" +
						"   and su.uniqueitem_id = u.uniqueitem_id\n" +
						"   and u.poolitem = 1\n" +
						"   and a.customer_id = d.customer_id\n" +
						"   and a.product_id = u.product_id\n" +
						"   and a.sizedefinition_id = u.sizedefinition_id\n" +
						"   and a.finishingmethod_id = u.finishingmethod_id\n" +
						"   and d.customer_id = ?\n" +
						"union\n" +
						"select a.GACUSTOMERPRODUCT_ID, u.primaryid id\n" +
						"  from uniqueitem        u,\n" +
						"       uniqueitemnonpool unp,\n" +
						"       weareremployment  we,\n" +
						"       wearer            w,\n" +
						"       gacustomerproduct a\n" +
						" where unp.uniqueitem_id = u.uniqueitem_id\n" +
						"   and we.weareremployment_id = unp.weareremployment_id\n" +
						"   and w.wearer_id = we.wearer_id\n" +
						"   and u.poolitem = 2\n" +
						"   and a.customer_id = w.customer_id\n" +
						"   and a.product_id = u.product_id\n" +
						"   and a.sizedefinition_id = u.sizedefinition_id\n" +
						"   and a.finishingmethod_id = u.finishingmethod_id\n" +
						"   and w.customer_id = ?\n" +
						"union\n" +
						"select a.GACUSTOMERPRODUCT_ID, su.secondaryid id\n" +
						"  from uniqueitem          u,\n" +
						"       secondaryuniqueitem su,\n" +
						"       uniqueitemnonpool   unp,\n" +
						"       weareremployment    we,\n" +
						"       wearer              w,\n" +
						"       gacustomerproduct   a\n" +
						" where unp.uniqueitem_id = u.uniqueitem_id\n" +
						"   and we.weareremployment_id = unp.weareremployment_id\n" +
						"   and w.wearer_id = we.wearer_id\n" +
						"   and su.uniqueitem_id = u.uniqueitem_id\n" +
						"   and u.poolitem = 2\n" +
						"   and a.customer_id = w.customer_id\n" +
						"   and a.product_id = u.product_id\n" +
						"   and a.sizedefinition_id = u.sizedefinition_id\n" +
						"   and a.finishingmethod_id = u.finishingmethod_id\n" +
						"   and w.customer_id = ?\n" +
						" order by gacustomerproduct_id\n";
				
				// There are four placeholders, one per union branch, and all of them take the same
				// customer id.
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, customerID);
				stmt.setLong(3, customerID);
				stmt.setLong(4, customerID);				
				
				rs = stmt.executeQuery();

				int idx = 1;
				GAUniqueItemDTO uniqueItem = null;
				long productID = 0;
				String idCode = null;

				while (rs.next()) {
					idx = 1;

					uniqueItem = new GAUniqueItemDTO();
					
					productID = rs.getLong(idx++);
					idCode = rs.getString(idx++);
					
					uniqueItem.setCustomerProductID(productID);
					uniqueItem.setUniqueItemsSB(new StringBuilder(idCode));
					
					// Ids are grouped per customer product, the same way as in the LA variant.
					if (uniqueItems.containsKey(productID)) {
						GAUniqueItemDTO ui = (GAUniqueItemDTO)uniqueItems.get(productID);
						ui.getUniqueItemsSB().append("," + idCode);

					} else {
						uniqueItems.put(productID, uniqueItem);
					}
				}
				
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return uniqueItems;
		}

		@Override
		public long getProductForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
			
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;			
	
			// -1 is returned when no unique item row exists. It is also returned when an exception
			// is passed to the handler and that handler does not throw.
			long prodID = -1;
		
			try {
				try {
	
					String sqlStatement = "select ui.product_id from uniqueitem ui where ui.uniqueitem_id = ?";
					
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, uniqueItemID);		
					rs = stmt.executeQuery();
					
					if (rs.next()) {
						prodID = rs.getLong(1);
					}		
					return prodID;
					
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			} finally {
				DbUtils.close(rs, stmt);
			}
			return prodID;			
		}
			
		/**
		 * Returns boxed Long ids of non-pool unique items linked to the wearer with this number at
		 * this customer. The list is empty when there is no match.
		 */
		@Override
		public  ArrayList getNonPoolItemsLinkedToWearerForExportABSStandard(Transaction trans, long wearerNumber, long customerID)
			throws ServerArchipelException {
	
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;			
			
			ArrayList a = new ArrayList();
			
			try {
				String sqlStatement = "select uinp.uniqueitem_id \n" +
						"  from uniqueitemnonpool uinp, wearer w, weareremployment we \n" +
						" where uinp.weareremployment_id = we.weareremployment_id \n" +
						"   and we.wearer_id = w.wearer_id \n" +
						"   and w.wearernumber = ? \n" +
						"   and w.customer_id = ? \n";
					
					
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				stmt.setLong(index++, wearerNumber);
				stmt.setLong(index++, customerID);	
				rs = stmt.executeQuery();
				
				while(rs.next()){
					long uinpid =  rs.getLong(1);
					a.add(uinpid);
				}
				
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);		
			}
			finally{
				DbUtils.close(rs,stmt);
			}
			
			return a;
		}
		
	@Override
	public Timestamp updateReplacementWoForUI(Transaction trans, long replacementWOID, long uniqueItemID)
		throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// Nanoseconds are zeroed so that the returned value matches the timestamp written to the
		// row at whole-second precision.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		time.setNanos(0);

		try {
			String sqlStatement = "update uniqueitem ui " +
					" set ui.replacementworkorder_id = ?, ui.systemuser_id = ?, ui.timestamp = ? " +
					" where ui.uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, replacementWOID);
			// The row is stamped with the system user of the transaction.
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, time);
			stmt.setLong(index++, uniqueItemID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(stmt);
		}
		// The time is returned even if the update matched no row.
		return time;
	}		
	
	@Override
	public ArrayList getSizeAndFinishingMethodCodes(Transaction trans, long uiID)
	throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		
		// Codes are added in pairs, with the size code first and the finishing method code second.
		// An item with no matching row gives an empty list.
		ArrayList a = new ArrayList();
		
		try {
			String sqlStatement = "select sd.code, fm.code\n" +
					"  from uniqueitem ui, sizedefinition sd, finishingmethod fm\n" +
					" where ui.sizedefinition_id = sd.sizedefinition_id\n" +
					"   and ui.finishingmethod_id = fm.finishingmethod_id\n" +
					"   and ui.uniqueitem_id = ?";
			
				
			stmt = con.prepareStatement(sqlStatement);
			
			
			stmt.setLong(1,uiID);				
			rs = stmt.executeQuery();
			
			while(rs.next()){
				String sCode =  rs.getString(1);
				String fmCode =  rs.getString(2);
				a.add(sCode);
				a.add(fmCode);
			}
			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);		
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		
		return a;
	}
	
	@Override
	public boolean hasEasyCareResidualValue(Transaction trans, PersistentObject po) throws Exception {

		Connection con = trans.getConnection();
		UniqueItem ui = (UniqueItem)po;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// A size row matches either the size of the item or the row for the size id returned
			// by getSizeStarID.
			String sqlStatement = "SELECT plpc.imagecare " 
				+ "FROM productlistpercustomer plpc " 
				+ "WHERE plpc.product_id = ? "
				+ "AND (plpc.sizedefinition_id = ?  OR plpc.sizedefinition_id = ?)" 
				+ "AND plpc.finishingmethod_id = ? " 
				+ "AND plpc.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, ui.getProduct().getID());
			stmt.setLong(2, ui.getSizeDefinition().getID());
			stmt.setLong(3, getSizeStarID(trans));
			stmt.setLong(4, ui.getFinishingMethod().getID());
			stmt.setLong(5, ui.getCustomer().getID());
			rs = stmt.executeQuery();

			// Only the first matching row is checked. Imagecare values 4 to 7 count as having a
			// residual value, and anything else, or no row, gives false.
			if (rs.next()) {
				long easyCare = rs.getLong(1);
				
				if (easyCare == 4 || easyCare == 5 || easyCare == 6 || easyCare == 7) {
					return true;
				}						
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	@Override
	public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(Transaction trans, List<RouteControl> routeControlList) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GarmentIDDTO> list = null;
		String sqlStatement = null;
		String sqlStatement1 = null;
		
		try{
			// A null or empty list gives null, not an empty list. Callers must handle null, which
			// is also returned after an SQL error.
			if(routeControlList==null || routeControlList.size()<1)
				return null;
			
			sqlStatement = "select x.customer_id, \n" +
							"       x.wearerinventory_id, \n" +
							"       y.id\n" +
							"from   (select  w.customer_id,\n" +
							"                un.wearerinventory_id, \n" +
							"                un.uniqueitem_id\n" +
							"         from   uniqueitemnonpool un\n" +
							"         join   weareremployment we\n" +
							"         on     we.weareremployment_id = un.weareremployment_id and we.sequencenumber=1\n" +							
							"         join   wearer w\n" +
							"         on     w.wearer_id = we.wearer_id\n" +
							"         where  exists (select s.customer_link_id\n" +
							"                 from   stop s \n" +
							"                 where  s.routecontrol_id in ";
			// This is the tail that follows the generated IN list. It yields one row per primary
			// id and one per secondary id of each item, ordered by customer and wearer inventory.
			sqlStatement1 =	 " and    s.customer_link_id = w.customer_id)) x\n" +
							"join   (select u.uniqueitem_id, u.primaryid id\n" +
							"        from   uniqueitem u\n" +
							"        union all\n" +
							"        select su.uniqueitem_id, su.secondaryid id\n" +
							"        from   secondaryuniqueitem su) y\n" +
							"on     y.uniqueitem_id = x.uniqueitem_id\n" +
							" order by x.customer_id, \n" +
							"       x.wearerinventory_id";
			
			//make in clause
			StringBuilder routeControlIDs = new StringBuilder("(");
			Iterator<RouteControl> it = routeControlList.iterator();
			RouteControl cust;
			int index = 1;
			while(it.hasNext())
			{
				cust = it.next();
				// The closing parenthesis is added after the element whose position equals the
				// list size. For example, ids 12, 15 and 20 give "(12, 15, 20)".
				ABSUtil.concatenateStringsToStringBuilder(routeControlIDs, new String[]{cust.getID() + (index==routeControlList.size()?")":", ")});
				index++;
			}
			
			sqlStatement = sqlStatement + routeControlIDs.toString() + sqlStatement1;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// The fetch size is used only as the initial capacity. The list grows as rows are
			// read.
			list = new ArrayList<GarmentIDDTO>(rs.getFetchSize());
			while(rs.next()){
				GarmentIDDTO gIDDTO = new GarmentIDDTO();
				gIDDTO.setCustomerID(rs.getLong(1));
				gIDDTO.setWearerInventoryID(rs.getLong(2));
				gIDDTO.setIdCode(rs.getString(3));
				list.add(gIDDTO);
			}
		}catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);			
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			
		return list;
	}
	
	@Override
	public boolean existsUIforDisconnectORPacks(Transaction trans, String IDCode, long businessUnitID)throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean exists = false;
		
		try{
			String sqlStatement = "select count(ui.uniqueitem_id) from uniqueitem ui \n" +
					"where ui.poolitem = ? \n"+
					"and ui.businessunit_id in (select ordbu.orbusinessunit_id from ordeliverbusinessunit ordbu where ordbu.delivertobusinessunit_id = ?)\n" +
					"and ui.primaryid = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// Only unique items with poolitem value 3 are counted.
			stmt.setLong(index++, 3L);
			stmt.setLong(index++, businessUnitID);
			stmt.setString(index++, IDCode);
			
			rs = stmt.executeQuery();
			
			if(rs.next()){
				// Any count above zero means the id code exists. Without a row, or after a handled
				// error, false is returned.
				exists = rs.getLong(1) > 0;				
			}				
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		
		return exists;
	}
	
}
