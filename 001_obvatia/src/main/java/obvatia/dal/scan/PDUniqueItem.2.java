package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository


public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	/**
	 * Placeholder return-from-customer date, passed on when the caller has none. It is truncated
	 * to a date before it is bound.
	 */
	private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

	/**
	 * Runs the createOrStoreOnTrigger_UI database procedure for an item and quantity, without a
	 * return-from-customer date.
	 */
	private void triggerAfterInsertOrUpdateOrDelete(Transaction trans, long uniqueItemID, int qty) throws ServerArchipelException {
		triggerAfterInsertOrUpdateOrDelete(trans, uniqueItemID, qty, DEFAULT_TIMESTAMP);
	}

	/**
	 * Runs the createOrStoreOnTrigger_UI procedure in the caller's transaction. Failures go to
	 * ExceptionHandlerServer, and the statement is always closed.
	 */
	private void triggerAfterInsertOrUpdateOrDelete(Transaction trans, long uniqueItemID, int qty, Timestamp returnFromCustomerDate) throws ServerArchipelException {
		Connection conn= trans.getConnection(); 
		boolean checkInvoiceBU = true;
		CallableStatement stmt = null;
		try{
			// If the CHECKINVOICEBUSINESSUNIT setting is missing or cannot be read, it is logged
			// and the business-unit check stays on.
			checkInvoiceBU = AppServer.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
		}catch(Exception ex){
			ExceptionHandlerServer.addToLogOnly("System setting checkInvoiceBU not found !");
			checkInvoiceBU = true;
		}
		try {
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_UI(?, ?, ?, ?)}");
			stmt.setLong(1, uniqueItemID);
			stmt.setInt(2, qty);
			// java.sql.Date keeps only the day, so the time of day of the given timestamp is
			// dropped when it is bound.
			Date d = new Date (returnFromCustomerDate.getTime());
			stmt.setDate(3, d);	       
			// The procedure takes 1 for "check invoice business unit" and 2 for "do not check",
			// not a boolean.
			stmt.setInt(4, checkInvoiceBU ? 1 : 2);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
		
	public void storeLink(Transaction trans, UniqueItem uniqueitem) throws ServerArchipelException {
		storeLink(trans.getConnection(), uniqueitem, trans.getSysUserID());
	}
	
	/**
	 * The same statement is closed again here after the inner call has closed it, so a statement
	 * from this method is never reused.
	 */
	public void storeLink(Connection con, UniqueItem uniqueitem, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("UPDATE uniqueitem_link " + 
					"SET uniqueitem_id = ?," +
					"systemuser_id = ?, " + 
					"timestamp = ? " +
					"WHERE uniqueitem_link_id = ? ");
			storeLink(stmt,uniqueitem, sysUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try { DbUtils.close(stmt);} catch (Exception e) { ExceptionHandlerServer.handle(e);}
		} 
	}
	
	/**
	 * Binds the item id as both the new uniqueitem_id and the uniqueitem_link_id key, so only the
	 * link row with the item's own id is touched. The timestamp is the server's current time. The
	 * statement is closed after one update, so callers cannot execute it again.
	 */
	public void storeLink(PreparedStatement stmt, UniqueItem uniqueitem, long sysUserID) throws SQLException{
		stmt.setLong(1, uniqueitem.getID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, uniqueitem.getID());
		stmt.executeUpdate();		
		stmt.close();
	}
	
	@Override
	public ArrayList<UniqueItem> getCollection(Transaction trans, 
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItem> al = null;
		UniqueItemNonPool uniqueitem ;
		
		try {
			// "WHERE 0=0" lets optional criteria always be appended with " AND ".
			String sqlStatement = "SELECT UNIQUEITEM_ID, " +
			"PRIMARYID, " +
			"IDCODESEQUENCENUMBER, " +
			"STATUSCHANGEDATE, " +
			"STAYCHANGEDATE, " +
			"LASTINSCANDATE,LASTOUTSCANDATE, LASTSCANDATE, ITEMINFOUPDATEDATE, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, " +
			"BUSINESSUNIT_ID," +
			"STATUS_ID, " +
			"PREVSTATUS_ID, " +
			"PREVSTAY_ID, " +
			"STAY_ID, " +
			"PRODUCT_ID, " +
			"SIZEDEFINITION_ID, " +
			"FINISHINGMETHOD_ID, " +
			"RELATEDCUSTOMER_ID," +
			"DISTRIBUTIONPOINT_ID, " +	
			"LASTDISTRIBUTIONPOINT_LINK_ID, " +
			"SYSTEMUSER_ID, " +
			"TIMESTAMP, " +
			"PLANNEDDELIVERYDATE, " +
			"POOLITEM " +
			"FROM UNIQUEITEM " +
			"WHERE 0=0 ";
			int idx;
			long id;
			String sqlWhere = getSQLWhere(sc);
    		// Placeholders are added and bound only when the criteria produce a WHERE fragment.
    		// The two checks must stay paired or the bind count will not match.
    		if (sqlWhere != null)
    			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			
    		if (sqlWhere != null)
    			doBindVariables(stmt, sc);
    		
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity for the list. The list still grows to
			// hold every row.
			al = new ArrayList<UniqueItem>(rs.getFetchSize());
			while (rs.next()) {
				// The columns are read strictly by position. idx must advance once per selected
				// column, including the ones that are not mapped, or every later field shifts.
				id = rs.getLong(1);
				uniqueitem = new UniqueItemNonPool(id);
				idx = 2;
				uniqueitem.setPrimaryID(rs.getString(idx++));
				uniqueitem.setIdCodeSequenceNumber(rs.getInt(idx++));
				Timestamp time4 = rs.getTimestamp(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setStatusChangeDate(null);
		        }
		        else {
		        	uniqueitem.setStatusChangeDate(time4);
		        }
				Timestamp time5 = rs.getTimestamp(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setStayChangeDate(null);
		        }
		        else {
		        	uniqueitem.setStayChangeDate(time5);
		        }
				Timestamp time6 = rs.getTimestamp(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setLastInScanDate(null);
		        }
		        else {
		        	uniqueitem.setLastInScanDate(time6);
		        }
				Timestamp time7 = rs.getTimestamp(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setLastOutScanDate(null);
		        }
		        else {
		        	uniqueitem.setLastOutScanDate(time7);
		        }
				Timestamp time8 = rs.getTimestamp(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setLastScanDate(null);
		        }
		        else {
		        	uniqueitem.setLastScanDate(time8);
		        }
				uniqueitem.setItemInfoUpdateDate(rs.getDate(idx++));
				uniqueitem.setWashesTotal(rs.getInt(idx++));
				uniqueitem.setRepairsTotal(rs.getInt(idx++));
				uniqueitem.setRewashTotal(rs.getInt(idx++));
				// CUSTOMEROWNED is a "Y" flag. Any other value, including NULL, means not customer
				// owned.
				uniqueitem.setCustomerOwned("Y".equals(rs.getString(idx++)));
		        // For each foreign key, getLong returns 0 on NULL, so wasNull decides whether a
		        // reference object is created or the field is set to null.
		        long id15 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setBusinessUnit(null);
		        } else {
		        	uniqueitem.setBusinessUnit(new BusinessUnit(id15));
		        }
		        long id16 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setStatus(null);
		        } else {
		        	uniqueitem.setStatus(new Status(id16));
		        }
		        long id17 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setPrevStatus(null);
		        } else {
		        	uniqueitem.setPrevStatus(new Status(id17));
		        }
		        long id18 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setStay(null);
		        } else {
		        	uniqueitem.setStay(new Stay(id18));
		        }
		        uniqueitem.setStay(new Stay(rs.getLong(idx++))); 
		        long id20 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setProduct(null);
		        } else {
		        	uniqueitem.setProduct(new Product(id20));
		        } 
		        long id21 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setSizeDefinition(null);
		        } else {
			        uniqueitem.setSizeDefinition(new SizeDefinition(id21));
		        }
		        long id22 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setFinishingMethod(null);
		        } else {
		        	uniqueitem.setFinishingMethod(new FinishingMethod(id22));
		        }
		        long id23 = rs.getLong(idx++);
		        if(rs.wasNull()) {
		        	uniqueitem.setRelatedCustomer(null);
		        } else {
		        	uniqueitem.setRelatedCustomer(new Customer(id23));
		        }
		        // DISTRIBUTIONPOINT_ID and LASTDISTRIBUTIONPOINT_LINK_ID are not mapped
		        idx++;
		        idx++;
		        uniqueitem.setSystemUserID(rs.getLong(idx++));
		        uniqueitem.setTimestamp(rs.getTimestamp(idx++));
		        // PLANNEDDELIVERYDATE is not mapped
		        idx++;
		        uniqueitem.setPoolItem(rs.getInt(idx++));
		        
		        al.add(uniqueitem);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	
	@Override
	public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(Transaction trans, 
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		ArrayList<DTOUniqueItemForUndoOutScan> al = null;
		
    	// The language id is bound once per description sub-select built by
    	// getCFsDescriptionSubSelect.
    	long languageID = this.getSession().getCurrentLanguage().getID();
    	long packingNoteId = -1L;
        // The packing note id is taken out of the caller's criteria, which changes the criteria
        // object, and it is bound directly. Its value must be a Long. Without that condition -1 is
        // bound.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
        if (co != null) { 
        	packingNoteId = (Long) co.value;
            sc.removeCondition(co);
        }

		try {
			String sqlStatement = "select ui.uniqueitem_id,  \n" +
			"       ui.primaryid,\n" +
			"       ui.expirationdate, \n" +
			"       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n" + 
			"             ui.uniqueitem_id=uorp.uniqueitem_id\n"+ 
			"             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n" +
			"       ui.product_id, \n" + 
			"       p.code, \n" +
			getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?"))+", " +
			"       ui.sizedefinition_id,\n" +
			"       s.code,\n"+
			getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", String.valueOf("?"))+", " +
			"       ui.finishingmethod_id,\n" +
			"       fm.code,\n"+
			getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", String.valueOf("?"))+", " +
			"       pnl.packingnoteline_id," +
			"       porp.treatmenttype_id, \n" +
			"       tt.code, \n" +
			getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype", String.valueOf("?")) +
			"  from uniqueitem      ui\n" +
			"\t left outer join finishingmethod fm \n" +
			"    on fm.finishingmethod_id = ui.finishingmethod_id, \n" + 
			"       product         p,\n" +
			"       sizedefinition  s,\n" +
			"       deliveryscan    ds,\n" +
			"       packingnote     pn,\n" +
			"       packingnoteline pnl, \n" +
			"       productorpack porp \n" +
			"  left outer join treatmenttype tt \n" +
			"    on tt.treatmenttype_id = porp.treatmenttype_id \n" +
			" where pnl.product_id = p.product_id\n" +
			"   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
			"   and ds.packingnote_id = pnl.packingnote_id\n" +
			"   and pnl.packingnote_id = pn.packingnote_id\n" +			
			"   and ds.product_link_id=pnl.product_id\n" +
			"   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
			"   and ds.finishingmethod_id=pnl.finishingmethod_id\n" +			
			"   and p.product_id = ui.product_id " +
			"   and p.product_id = porp.product_id \n" +
			"   and s.sizedefinition_id = ui.sizedefinition_id " +
			"   and ui.poolitem = ? \n" +
			"   and p.packtype= ? \n" +			
			"   and pn.packingnote_id = ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the placeholders in the text: four language ids from the
			// select list, then poolitem, packtype and packingnote_id.
			idx=1;
			// one language parameter per description sub-select
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			// pool item flag and pack type of OR packs
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, packingNoteId);

			
			rs = stmt.executeQuery();
			
			
			DTOUniqueItemForUndoOutScan dto = null;
        	al = new ArrayList<DTOUniqueItemForUndoOutScan>();
			while (rs.next()) {
				idx = 1;
				dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
				dto.setUiPrimaryID(rs.getString(idx++));
				dto.setExpirationDate(rs.getDate(idx++));
				dto.setBatchNumber(rs.getString(idx++));
				dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				// The finishing method comes through an outer join and may be NULL. Its code and
				// description columns are then skipped with idx += 2 to keep the positions
				// aligned.
				long id = rs.getLong(idx++);
	        	if(!rs.wasNull()) {
	        		dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
	        	}else{
	    			idx+=2;
	    		}
	        	// The packing note line keeps the packing note id that was bound to the query,
	        	// which is -1 when no condition was given.
	        	DTONumber packingNoteLine = new DTONumber(rs.getLong(idx++),packingNoteId);
	        	dto.setPackingNoteLine(packingNoteLine);
	        	
	        	// The treatment type is also outer joined. Without it the two columns that follow
	        	// are skipped.
	        	id = rs.getLong(idx++);
	        	if(!rs.wasNull()) {
	        		dto.setTreatmentType(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
	        	}else{
	        		idx+=2;
	    		}
	        
	        	
				
				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public int getCountUniqueItemORPack(Transaction trans, long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfUniqueItems=0;
		try {
			String sqlStatement = "select count(ui.uniqueitem_id)  "
					
					+ " from uniqueitem      ui,\n"
					+ "       product         p,\n"
					+ "       deliveryscan    ds,\n"
					+ "       packingnote     pn,\n"
					+ "       packingnoteline pnl\n"
					+ " where pnl.product_id = p.product_id\n"
					+ "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n"
					+ "   and ds.packingnote_id = pnl.packingnote_id\n"
					+ "   and pnl.packingnote_id = pn.packingnote_id\n"
					+ "   and ds.product_link_id=pnl.product_id\n"
					+ "   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n"
					+ "   and ds.finishingmethod_id=pnl.finishingmethod_id     \n"
					+ "   and p.product_id = ui.product_id     \n"
					+ "   and ui.poolitem = ? \n"
					+ "   and p.packtype= ? \n"
					+ "   and pn.packingnote_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			// pool item flag and pack type of OR packs
			stmt.setLong(1, 3L);
			stmt.setLong(2, 2L);
			stmt.setLong(3, packingNoteID);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				noOfUniqueItems = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfUniqueItems;
	}
	
	@Override
	public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOScansAndCountsPerRouteDate> al = null;
		int idx;
		// Without ROUTE_DATE the date is bound as NULL, and "drivingdate = NULL" matches no row in
		// SQL, so the result is empty. Without PROCESSING_PLANT_ID, -1 is bound.
		long plantId = -1;
		java.sql.Date routeDate = null;
		
		if (conditions != null) {
			SelectionCriteria.ConditionObject co = null;
			
			co = conditions.getConditionForField("ROUTE_DATE");
			if (co != null) {
				routeDate = (java.sql.Date)co.value;
			}
			co = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if (co != null) {
				plantId = (Long)co.value;
			}
		}

		try {
			// The driver name and truck code from the route control row take precedence. An
			// employee matches by number within the same plant, or with WORKSPOT = 1. The route's
			// default driver and truck are used only when no such match exists.
			String sqlStatement =
					"SELECT rc.routecontrol_id, rc.packingstatus, rc.soilcountstatus, rc.drivingdate, rc.originaldrivingdate, rc.packingdeadline \n"+
					"       , rc.route_id, r.routenumber, r.description \n"+
					"       , d.code \n"+
					"       , COALESCE((SELECT e2.name FROM employee e2 WHERE e2.employeenumber = rc.drivernumber "+
					                         " AND ( e2.plant_id = rc.plant_id OR e2.WORKSPOT = 1 )), e.name) \n"+
					"       , COALESCE((SELECT t2.code FROM truck t2 WHERE t2.code = rc.truckcode AND t2.plant_id = rc.plant_id), t.code) \n"+
					"FROM routecontrol rc \n"+
					"     , route r LEFT OUTER JOIN employee e ON r.driver_id = e.employee_id \n"+
					"               LEFT OUTER JOIN depot d ON r.depot_id = d.depot_id \n"+
					"               LEFT OUTER JOIN truck t ON r.truck_id = t.truck_id \n"+
					"WHERE rc.route_id = r.route_id \n"+
					"      AND rc.drivingdate = ? \n"+
					"      AND rc.plant_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx=1;
			stmt.setDate(idx++, routeDate);
			stmt.setLong(idx++, plantId);
			rs = stmt.executeQuery();
			DTOScansAndCountsPerRouteDate dto = null;
        	al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				dto = new DTOScansAndCountsPerRouteDate(rs.getLong(idx++));
				dto.setPackingStatus(rs.getInt(idx++));
				dto.setSoilCountStatus(rs.getInt(idx++));
				dto.setDrivingDate(rs.getDate(idx++));
				dto.setOriginalDrivingDate(rs.getDate(idx++));
				dto.setPackingDeadline(rs.getTime(idx++));
				dto.setRouteId(rs.getLong(idx++));
				dto.setRouteNumber(rs.getLong(idx++));
				dto.setRouteDescription(rs.getString(idx++));
				dto.setDepotCode(rs.getString(idx++));
				dto.setDriverName(rs.getString(idx++));
				dto.setTruckCode(rs.getString(idx++));
				
				al.add(dto);
			}
		} catch (Exception e) {
			// On any failure the caller gets null, never a partly filled list.
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
}
