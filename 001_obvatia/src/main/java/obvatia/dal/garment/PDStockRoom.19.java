package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom
		extends PersistenceDelegate<StockRoom>
		implements IPDStockRoom {

    private IPDStockRoomLocation pdStockRoomLocation;

    private IPDLocationType pdLocationType;

	@Override
	public long getStockroomLegalEntity(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT S.LEGALENTITY_ID FROM STOCKROOM S  WHERE S.STOCKROOM_ID = ?\t ";
		long legalEntityID = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// Returns 0 when the stockroom is not found or the query fails.
			if(rs.next()){
				legalEntityID = rs.getLong(1);	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return legalEntityID;
	}

	@Override
	public DTOStockRoom getStockroomInfoForWOReplenishment( Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT SR.BACKORDERSINAVAILABLECALC, SR.MANAGEDBYBU_ID," +
				"(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID =  SR.MANAGEDBYBU_ID) " +
				" FROM STOCKROOM SR WHERE SR.STOCKROOM_ID = ?";
		
		DTOStockRoom dtoStockRoom = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// Returns null when the stockroom does not exist or the query fails; the business unit
			// code is null when no business unit matches.
			if(rs.next()){
				int i = 1;
				dtoStockRoom = new DTOStockRoom();
				// Columns are read by position, in the order of the select list.
				dtoStockRoom.setBackOrdersInAvailableCalc(rs.getInt(i++));
				dtoStockRoom.setManagedByBUID(rs.getLong(i++));
				dtoStockRoom.setBusinessUnitCode(rs.getString(i++));				
				dtoStockRoom.setStockRoomID(stockRoomID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return dtoStockRoom;
	}
	 /**
     * Loads the stockroom OOS actions of the given stockroom, leaving out the
     * backorder allocation and stock replenishment ordering actions.
     * @param trans
     * @param stockRoomID
     * @return
     * @throws ServerArchipelException
     */
	@Override
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActionsWithoutAdvancedPurchasing (Transaction trans,
			long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs = null;
        ArrayList<StockroomOOSActions> al = null;
        try{
           // Descriptions fall back to the factory description when no description exists for the
           // current language; the outer joins keep rows whose action or restriction is missing,
           // which then get a null description.
           String sqlStatement = 
			  "select soos.stockroomoosactions_id, soos.stockroom_id, \n" +
			  "soos.oosaction_id, \n" +
			  " nvl(" + getCFsDescriptionSubSelect("soos.oosaction_id", "OOSACTION") + 
			  ", oosa.factorydescription) action_desc, \n" +
			  "soos.oosrestriction_id, \n" +
			  "nvl(" + getCFsDescriptionSubSelect("soos.oosrestriction_id", "OOSRESTRICTION") + 
			  ", oosr.factorydescription) restriction_desc,\n" +
			  "soos.systemuser_id, \n" +
			  "soos.timestamp \n" +
			"from stockroomoosactions soos \n" +
			"left outer join oosaction oosa on oosa.oosaction_id = soos.oosaction_id \n" +
			"left outer join oosrestriction oosr on oosr.oosrestriction_id = soos.oosrestriction_id\n" +
			"where soos.stockroom_id = ? \n" +
        	"and soos.oosaction_id not in (?, ?)";        
		  stmt = con.prepareStatement(sqlStatement);
		  // The subselects built by getCFsDescriptionSubSelect each take one placeholder, so the
		  // language ID fills parameters 1 and 2 ahead of the stockroom and the two excluded
		  // actions; reordering the select list means reordering these binds.
		  stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
		  stmt.setLong(2, this.getSession().getCurrentLanguage().getID());
		  stmt.setLong(3, stockRoomID);
		  stmt.setLong(4, OOSAction.ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS);
		  stmt.setLong(5, OOSAction.ORDER_ITEMS_FOR_STOCK_REPLENISHMENT);
        
		  rs=stmt.executeQuery();
        
		  // getFetchSize is only a driver hint and may be 0, so it serves only as the initial
		  // capacity, never as the row count.
		  al = new ArrayList<StockroomOOSActions>(rs.getFetchSize());
		  int idx = 0;
        
		  StockroomOOSActions soosaction = null;
		  while(rs.next()){
			  idx = 1;
			  long id = rs.getLong(idx ++);
			  soosaction = new StockroomOOSActions(id);
			  soosaction.setStockRoom(new StockRoom(rs.getLong(idx ++)));
			  long actId = rs.getLong(idx ++);
			  soosaction.setOOSAction(new OOSAction(actId));
			  soosaction.getOOSAction().setDescription(rs.getString(idx ++));
			  long resId = rs.getLong(idx ++);
			  soosaction.setOOSRestriction(new OOSRestriction(resId));
			  soosaction.getOOSRestriction().setDescription(rs.getString(idx ++));
			  soosaction.setSystemUserID(rs.getLong(idx ++));
			  soosaction.setTimestamp(rs.getTimestamp(idx ++));
			  // Rows loaded here are marked 'X', the same flag used for descriptions read from the
			  // database.
			  soosaction.setDbFlag('X');
			  al.add(soosaction);
		  }
        
        } 
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        } 
        finally
        {
        	DbUtils.close(rs,stmt);
        }
		// Returns null, not an empty list, when the query fails before the list is created.
		return al;
	}	
	 
	
	@Override	
	public boolean hasCheckInLocation( Transaction trans,
			long stockroomID, int shipTo)	throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
	
		try {

			// shipTo is the stock service type
			switch (shipTo) { 
			// Types 0 and 1 share the stockroom's standard check-in locations; 2 and 3 use the
			// customer and special check-in area columns of the stockroom itself.
			case 0:
			case 1:
				sqlStatement = 
					"select srl.stockroomlocation_id " +
					"  from stockroomlocation srl " +
					" where srl.stockroom_id = ? " +
					"   and srl.standardcheckinlocation = 'Y' ";
				break;
			case 2:
				sqlStatement = 
					"select s.checkinareacust " +
					"  from stockroom s " +
					" where s.stockroom_id = ? " +
					"   and s.checkinareacust is not null ";
				break;
			case 3:
				sqlStatement = 
					"select s.checkinareaspec " +
					"  from stockroom s " +
					" where s.stockroom_id = ? " +
					"   and s.checkinareaspec is not null ";
				break;
			default:
				break;
			} 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			rs = stmt.executeQuery();
			// Only existence matters: a single row is enough to return true.
			if (!rs.next()) 
				//it has no checkin location
				return false;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;		
	}

	@Override
	public ArrayList loadStockRoomForScreen(Transaction trans, StockRoom stockRoom) throws ServerArchipelException {

		// The returned list has a fixed layout that callers index by position: 0 is the loaded
		// stockroom, 1 its standard, check-in, prewash and WMS locations, 2 a Boolean telling
		// whether block locations exist.
		ArrayList loactionInfoList =  new ArrayList(3);

		// load fills the passed stockroom in place, so the caller's object is the one stored at
		// index 0.
		load(trans, stockRoom);
		loactionInfoList.add(0, stockRoom);

        ArrayList<StockRoomLocation> stockRoomLocations = pdStockRoomLocation.getStandardStockLocationsCheckInPrewashWMS(trans,stockRoom.getID());
		loactionInfoList.add(1, stockRoomLocations);

		Boolean existsBlockLocations = stockRoomLocations != null && !stockRoomLocations.isEmpty();
        // The location type check runs only when the stockroom has none of the standard locations
        // loaded above.
        if(!existsBlockLocations){
            // 11 is the block location type
            existsBlockLocations = pdLocationType.existStockroomLocation(trans, 11L);
        }
		loactionInfoList.add(2, existsBlockLocations);

		
		return loactionInfoList;
	}

	
	@Override
	public int getSupplyChainPerGradeCategory(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int supplyChainPerGradeCategory = 0;
		try {
			String sqlStatement = "SELECT SUPPLYCHAINPERGRADECATEGORY FROM STOCKROOM WHERE STOCKROOM_ID = ? ";   
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			rs = stmt.executeQuery();
		    // Defaults to 0 when the stockroom is missing or the query fails.
		    if(rs.next()){
		    	supplyChainPerGradeCategory =  rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return supplyChainPerGradeCategory;
	}
	
	@Override
	public StockRoom getOrderingStockRoomForCustomer(Transaction trans,
			long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns null when the customer has no ordering stockroom or the query fails; the inner
		// join drops customers without one.
		StockRoom sr = null;
		try {
			String sqlStatement = "SELECT SR.STOCKROOM_ID, SR.CODE, SR.NAME\r\n"+
				"  FROM CUSTOMER C, STOCKROOM SR\r\n"+
				" WHERE C.ORDERINGSTOCKROOM_ID = SR.STOCKROOM_ID\r\n"+
				"   AND C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
		    if(rs.next()){
		    	sr = new StockRoom(rs.getLong(1));
		    	sr.setCode(rs.getString(2));
		    	sr.setName(rs.getString(3));		    	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			sr = null;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return sr;
	}	
	
	public DTOBusinessUnit getManagedByBUForStockRoom(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT SR.MANAGEDBYBU_ID, " +
				"       (SELECT BU.PLANT_ID FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID) " +
				"  FROM STOCKROOM SR " +
				" WHERE SR.STOCKROOM_ID = ? ";
		DTOBusinessUnit dtoBusinessUnit = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// The plant ID reads as 0 when the managing business unit is missing, because getLong
			// maps SQL NULL to 0.
			if(rs.next()){
				int index = 1;
				dtoBusinessUnit = new DTOBusinessUnit(rs.getLong(index++));
				dtoBusinessUnit.setPlantId(rs.getLong(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return dtoBusinessUnit;
	}	
	

	public int getBackOrdersInAvailabilityCalculation(Transaction trans,
			long stockroomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT S.BACKORDERSINAVAILABLECALC \n " +
					" FROM STOCKROOM S \n " +
					"WHERE S.STOCKROOM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			rs = stmt.executeQuery();
			// A missing stockroom and a failed query both give 0, the same as a stored 0.
			if (!rs.next()) {
				return 0;
			}
			
			return rs.getInt(1);
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public List<ProductPerStock> getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(Transaction trans,
			long productID, long stockroomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductPerStock> list = new ArrayList<>();
		try {
			// Lists the product's sizes that have no stock definition in this stockroom, excluding
			// the star size; the anti-join relies on SDI.STOCKDEFINITIONPERITEM_ID being null only
			// when no row matched.
			String sqlStatement =
				"SELECT SD.SIZEDEFINITION_ID, \n" +
				"       SD.CODE, \n" +
				getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + "\n " +
				"  FROM PRODUCTSIZE PS \n" +
				"  JOIN SIZEDEFINITION SD \n" +
				"    ON PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" +
				"  LEFT JOIN STOCKDEFINITIONPERITEM SDI \n" +
				"    ON (SDI.STOCKROOM_ID = ? AND SDI.PRODUCT_ID = PS.PRODUCT_ID AND SDI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID) \n" +
				" WHERE PS.PRODUCT_ID = ? \n" +				
				"   AND SD.SIZEDEFINITION_ID <> ? \n" +
				"   AND SDI.STOCKDEFINITIONPERITEM_ID IS NULL ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder belongs to the description subselect in the select list, so
			// the language ID is bound before the join and where parameters.
			stmt.setLong(index ++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index ++, stockroomID);
			stmt.setLong(index ++, productID);
			stmt.setLong(index ++, this.getSizeStarID(trans));

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				SizeDefinition sd = new SizeDefinition(rs.getLong(index ++));
				sd.setCode(rs.getString(index ++));
				// The description is attached only in the current language and read back through
				// that same language on the next lines.
				sd.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index ++)));

				ProductPerStock pps = new ProductPerStock();
				// Every size returned is flagged as new and not assigned, since none has a stock
				// definition in this stockroom yet.
				pps.setNewGarment(true);
				pps.setSizeID(sd.getID());
				pps.setSizeCode(sd.getCode());
				pps.setSizeDescription(sd.getDescription(this.getSession().getCurrentLanguage()).getDescription());
				pps.setProductID(productID);
				pps.setStockroomID(stockroomID);
				pps.setAssignedProduct(false);
				
				list.add(pps);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An empty list means either no missing sizes or a failed query.
		return list;
	}
	
}
