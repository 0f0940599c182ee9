package obvatia.dal.garment;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

	private IPDAddress pdAddress;
	private IPDLegalEntity pdLegalEntity;

	
	/**
	 * Columns are read by position, so the optional priority column and the optional work-order
	 * columns shift every later index. The SELECT order and the read order must change together.
	 */
	public ArrayList getAllStockRoomsServicedByBUForCombo(Transaction trans, BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id, st.code, st.name,st.usegradecategorydefect ";
			// Priority is selected only when a BU is given. Without one, the join to
			// stockroomsservicingbu can return the same stockroom once per servicing BU with a
			// different priority, and DISTINCT does not merge those rows.
			if (bu != null) {
				sqlStatement += ", sbu.priority ";
			}
			sqlStatement += " ,st.registerpickingfromstock, "
					+ " st.registerpickingforworkorder, "
					+ " st.registerpickingforgeneralpool, "
					+ " st.registerpickingforcustomerpool, "
					+ " st.registerpickingforsalesnote, "
					+ " st.registerpickingforstockdeliver,"
					+ " st.backordersinavailablecalc, "
					+ " st.registerpickingformounting,"
					+ " st.legalentity_id, st.deliveryaddress_id "
					+ (fromWorkOrder?", bu.businessunit_id , bu.code, pl.code":"");
					
			sqlStatement += " from stockroom st, stockroomsservicingbu sbu "+(fromWorkOrder?", businessunit bu, plant pl":"")+" where st.stockroom_id = sbu.stockroom_id  ";
			if (bu != null) {
				sqlStatement += "       and sbu.businessunit_id = ? ";
			}
			if (serviceEmblems) {
				sqlStatement += " and st.serviceemblem = 'Y' ";
			}		
			// These join conditions tie the extra businessunit and plant tables, added to FROM
			// when fromWorkOrder is set, to the stockroom's managing BU.
			if (fromWorkOrder) {
				sqlStatement += " and st.managedbybu_id = bu.businessunit_id "+
				"and bu.plant_id = pl.plant_id";
			}
			stmt = con.prepareStatement(sqlStatement);
			if (bu != null) {
				stmt.setLong(1, bu.getID());
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				int idx = 1;
				sr = new StockRoom(rs.getLong(idx++));
				sr.setCode(rs.getString(idx++));
				sr.setName(rs.getString(idx++));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(idx++)));
				if (bu != null) {
					sr.setPriorityPerBu(rs.getInt(idx++));
				}
				// These flag columns are compared with equals on the column value itself, so a
				// NULL value throws. The exception is then passed to the handler and null is
				// returned.
				sr.setRegisterPickingFromStock(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForWorkorder(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForGeneralPool(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForCustomerPool(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForSalesNote(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForStockDeliver(rs.getString(idx++).equals("Y"));
				sr.setBackOrdersInAvailableCalc(rs.getInt(idx++));
				sr.setRegisterPickingForMounting(rs.getString(idx++).equals("Y"));
				// A legal entity id of 0, which is also what getLong returns for SQL NULL, means
				// the stockroom has no legal entity.
				long id = rs.getLong(idx++);
				if (id > 0) {
					LegalEntity le = new LegalEntity(id);
					pdLegalEntity.load(trans, le);
					sr.setLegalEntity(le);
				} else {
					sr.setLegalEntity(null);
				}
				// The delivery address is always built and loaded, even when its id is 0.
				Address deliveryAddress = new Address(rs.getLong(idx++));
				pdAddress.loadInfo(trans, deliveryAddress);
				sr.setDeliveryAddress(deliveryAddress);
				if (fromWorkOrder) {
					BusinessUnit buLocal = new BusinessUnit(rs.getLong(idx++));
					buLocal.setCode(rs.getString(idx++));
					Plant pl = new Plant();
					pl.setCode(rs.getString(idx++));
					buLocal.setPlant(pl);
					sr.setManagedByBU(buLocal);
				}
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	/**
	 * Rows are ordered by priority descending and only the first row is read. The result is the
	 * highest-priority matching stockroom, or null when there are none.
	 */
	public StockRoom getStockRoomWithHigherPriorityForWOL(Transaction trans, long buID, long workOrderLineID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select distinct st.stockroom_id, st.code, st.name, sbu.priority,st.usegradecategorydefect \n"+ 
					"   from stockroom st, stockroomsservicingbu sbu, workorderlinereservation wolr,\n" + 
					"   stockreservationpergrade srpg, stockdefinitionperitem sdpi  \n" + 
					"   where st.stockroom_id = sbu.stockroom_id  and \n" + 
					"         sbu.businessunit_id = ? and wolr.workorderline_id = ? and\n" + 
					"         wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n" + 
					"         srpg.stockdefinitionperitem_id = sdpi.stockdefinitionperitem_id and\n" + 
					"         wolr.stocktype = ? and\n" + 
					"         sdpi.stockroom_id = st.stockroom_id \n" + 
					"    order by sbu.priority desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, workOrderLineID);
			// Only reservations with stock type 1 are considered.
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			if (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));			
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
			}
			return sr;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID) throws ServerArchipelException{
		
		return getAllStockRoomsServicedByUserGroupForCombo(trans, userID, null);
	}

	/**
	 * Without a BU, this returns the stockrooms managed by any BU in the user's group. With a BU,
	 * it further keeps only those that also service that BU.
	 */
	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID, BusinessUnit bu) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement;
			if (bu == null) {
				sqlStatement = " select distinct st.stockroom_id, st.code, st.name, st.managedbybu_id,st.usegradecategorydefect ";
				sqlStatement += " from stockroom st "+
						"  where st.managedbybu_id in "+
						" (select b.businessunit_id from businessunitsperusergroup b,  usergroup u, systemuser s where b.usergroup_id = s.usergroup_id " +
						" and  s.usergroup_id = u.usergroup_id  and s.systemuser_id = ?) ";

			} else {
				sqlStatement = " select distinct st.stockroom_id, st.code, st.name, st.managedbybu_id,st.usegradecategorydefect ";
				sqlStatement += " from stockroom st "+
						" , stockroomsservicingbu sbu "+
						" where st.stockroom_id = sbu.stockroom_id and "+
						"  sbu.businessunit_id = ? " +
						" and  st.managedbybu_id in "+
						" (select b.businessunit_id from businessunitsperusergroup b,  usergroup u, systemuser s where b.usergroup_id = s.usergroup_id " +
						" and  s.usergroup_id = u.usergroup_id  and s.systemuser_id = ?) ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the two SQL variants: the user alone, or the BU first and
			// then the user.
			if (bu == null) {
				stmt.setLong(1, userID);
			} else {
				stmt.setLong(1, bu.getID());
				stmt.setLong(2, userID);
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(Transaction trans, String fromPlantCode, String toPlantCode, long userID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id,\n" + 
					"                st.code,\n" + 
					"                st.name,\n" + 
					"                st.managedbybu_id,\n" + 
					"                st.usegradecategorydefect\n" + 
					"  from stockroomsservicingbu s, stockroom st\n" + 
					" where s.stockroom_id = st.stockroom_id\n" + 
					"   and s.businessunit_id in\n" + 
					"       (select b.businessunit_id\n" + 
					"          from businessunitsperusergroup b,\n" + 
					"               businessunit              bu,\n" + 
					"               usergroup                 u,\n" + 
					"               systemuser                s\n" + 
					"         where b.usergroup_id = s.usergroup_id\n" + 
					"           and s.usergroup_id = u.usergroup_id\n" + 
					"           and bu.businessunit_id = b.businessunit_id\n" + 
					"           and bu.plant_id in (select pl.plant_id from plant pl where pl.code between ? and ? )\n" + 
					"           and s.systemuser_id = ?) " ;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, fromPlantCode);
			stmt.setString(idx++, toPlantCode);
			stmt.setLong(idx++, userID);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsLinkedToPlant(Transaction trans, Plant plant, int typeOfMerchandise) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id, st.code, st.name\n" + 
					"  from stockroom st, stockroomsservicingbu sbu\n" + 
					" where st.stockroom_id = sbu.stockroom_id\n";
			// A null plant drops the plant filter, and then stockrooms serving any BU are
			// returned.
			if(plant!=null){
			sqlStatement += "and sbu.businessunit_id in\n" + 
					"       (select bu.businessunit_id\n" + 
					"          from businessunit bu, plant p\n" + 
					"         where p.plant_id = bu.plant_id\n" + 
					"           and p.plant_id = ?) ";
			}
			// Types 3 and 5 apply the same filter. Any other value adds no merchandise filter.
			switch(typeOfMerchandise){
			case 1:
				sqlStatement=sqlStatement.concat("and st.servicenongarment = \'Y\'");
				break;
			case 2:
				sqlStatement=sqlStatement.concat("and st.servicegarment = \'Y\'");
				break;
			case 3:
				sqlStatement=sqlStatement.concat("and (st.servicenongarment = \'Y\' or st.servicegarment = \'Y\')");
				break;
			case 4:
				sqlStatement=sqlStatement.concat("and st.serviceemblem = \'Y\'");
				break;
			case 5:
				sqlStatement=sqlStatement.concat("and (st.servicenongarment = \'Y\' or st.servicegarment = \'Y\')");
				break;
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (plant != null) {
				stmt.setLong(1, plant.getID());	
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(Transaction trans, long userID, long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = "select distinct st.stockroom_id, st.code, st.name,st.usegradecategorydefect \n"+
				" from stockroom st \n"+
				" where st.managedbybu_id in \n"+
				"           (select distinct sbu.businessunit_id from stockroomsservicingbu sbu where sbu.stockroom_id = ?) \n"+
				"    and st.managedbybu_id in \n"+
				"       (select b.businessunit_id from businessunitsperusergroup b, usergroup u, systemuser s \n"+
				"        where b.usergroup_id = s.usergroup_id and s.usergroup_id = u.usergroup_id and s.systemuser_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, userID);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(4)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	
	public long getActualStockPerStandardLocation(Transaction trans, long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		Object cacheKey = null;
		try {
		   // Key joins all four inputs with '#' separators, so for example location 12, product 0,
		   // not owned, customer 7 gives "#12#0#false#7". A value cached for one combination is
		   // never served for another.
		   cacheKey = "#"+stockRoomLocationID+"#"+productID+"#"+customerOwned+"#"+customerID;
				// A failure while reading the cache is only logged. The method then falls through
				// to the database query instead of failing.
				if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
					Long actualStockFromCache = (Long)trans.getCacheManager().getCache(4).get(cacheKey);
					return ABSUtil.toLong(actualStockFromCache,0L);
				}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		ArrayList stockItems = new ArrayList();
		long actualStock = 0;
		boolean storeNonUnique = false;
		
		try {
			storeNonUnique = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
			// The setting decides where the non-unique quantity is summed from. When it is off,
			// b.qtynonunique is used, and that value is repeated once per matching stockquantity
			// row.
			String extraColumn = !storeNonUnique? "b.qtynonunique":"c.qtynonunique";
			String sqlStatement = "select sum(c.qtyunique + c.qtyuniquewithmodifications + "+extraColumn+") "+
							"from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
							"where a.stockroom_id = d.stockroom_id "+
							"and d.stockroomlocation_id = ? ";
		// A productID of zero or less drops the product filter, so the sum covers every product at
		// the location.
		if (productID > 0) {
			sqlStatement = sqlStatement + "and a.product_id = ? ";
		}
		sqlStatement = sqlStatement + "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
							"and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+
							"and c.stockroomlocation_id = d.stockroomlocation_id";
		// The customerOwned flag only takes effect when customerID is positive. Without a
		// customer, owned and non-owned stock are summed together.
		if (customerID > 0) {
			sqlStatement = sqlStatement + " and a.customer_id = ? ";
			if (customerOwned) {
				sqlStatement = sqlStatement + " and a.customerowned = \'Y\' ";
			} else {
				sqlStatement = sqlStatement + " and a.customerowned = \'N\' ";
			}
		}
			// Parameters are bound in the same order the optional clauses were appended: location,
			// then product if positive, then customer if positive.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, stockRoomLocationID);
			if (productID > 0) {
				stmt.setLong(i++, productID);
			}
			if (customerID > 0) {
				stmt.setLong(i++, customerID);
			}
			rs = stmt.executeQuery();
			// SUM over no rows yields SQL NULL, and getLong turns that into 0. So an empty
			// location reports 0 stock.
			if (rs.next()) {
				actualStock = rs.getLong(1);
			}
		} catch (Exception e) {
			// On a query failure the handler is called but no exception is rethrown here. The 0 or
			// partial value is then cached and returned below.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The result is cached even after a failed query. A later call in the same caching
		// transaction returns that value without querying again.
		try{
			if (trans.isCaching()) {
				trans.getCacheManager().getCache(4).addToCache(cacheKey, Long.valueOf(actualStock));
			}
		}catch(Exception ex){
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		return actualStock;
	}

	// Returns "" for laundry-owned or mixed stock, "N"/"Y" followed by the customer id for
	// customer-related/customer-owned stock, and "E" otherwise.
	public String getStockType(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		ArrayList stockItems = new ArrayList();
		String sqlStatement="";
		try {  
			boolean laundryowned = false;
			boolean customerrelated = false;
			boolean customerowned = false;
			boolean general = false;
			sqlStatement="select a.stockroom_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'N\' and nvl(a.customer_id, 0) = 0 ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				laundryowned = true;
			} 
			rs.close();
			stmt.close();
			sqlStatement="select a.customer_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'N\' and a.customer_id is not null ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			long customerID = 0;
			while (rs.next()) {
				customerrelated = true;
				// A second, different customer id among non-owned rows marks the location as
				// general. The loop stops early at that point.
				if (customerID > 0 && customerID != rs.getLong(1)) {
					general = true;
					break;
				}
				customerID = rs.getLong(1);
			}
			rs.close();
			stmt.close();
			sqlStatement="select a.customer_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'Y\' and a.customer_id is not null ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			long customerID2 = 0;
			while (rs.next()) {
				customerowned = true;
				// The same single-customer check is applied to the customer-owned rows.
				if (customerID2 > 0 && customerID2 != rs.getLong(1)) {
					general = true;
					break;
				}
				customerID2 = rs.getLong(1);
			}
			// Any two of the three ownership kinds at one location also make it general.
			general = (general || 
									(laundryowned && customerrelated) || 
									(laundryowned && customerowned) ||
									(customerrelated && customerowned));
									
			if (general) {
				return "";
			} 
			if (laundryowned) {
				return "";
			}
			if (customerrelated) {
				return "N"+String.valueOf(customerID);
			}
			if (customerowned) {
				return "Y"+String.valueOf(customerID2);
			}
			// "E" is returned when none of the three queries found a row, meaning the location
			// holds no stock definitions.
			return "E";
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception that the handler did not rethrow. That case reports the
		// same "E" as an empty location.
		return "E";
	}								

}
