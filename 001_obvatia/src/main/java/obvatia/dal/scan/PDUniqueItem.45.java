package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository 
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem 
{
	
	private IPDWearerEmployment pdWearerEmployment;
	
	private IPDStockRoomLocation pdStockRoomLocation;	
	
	public boolean uniqueItemExists(Transaction trans, String IDCode, long businessUnitID, boolean considerOverAllDBSetting)
	throws ServerArchipelException
	{	
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isOverAll = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
				
		boolean result = false;
		
		String strSQL = "SELECT 1 FROM \n"+
						"(\n"+
						"SELECT t1.businessunit_id as B\n" +
						"FROM uniqueitem t1\n"+
						"WHERE t1.primaryid=?\n";
	
		// The business unit filter applies when the unit ID is positive and either the global
		// setting is ignored or the database does not enforce IDs across all units. This same
		// condition appears four times. The SQL text and the parameter binding must use it
		// identically, or the placeholders shift.
		if((!considerOverAllDBSetting && businessUnitID>0) || (considerOverAllDBSetting && !isOverAll && businessUnitID>0))
			strSQL += " AND t1.businessunit_id = ?\n";

		// UNION ALL checks both primary and secondary IDs. The selected column only keeps the
		// branch shapes compatible. Existence is decided by any row coming back.
		strSQL +=  "\n" + "UNION ALL\n" +
					"\n"+
					"SELECT 1 as B\n"+
					"FROM secondaryuniqueitem t2\n"+
					"WHERE t2.secondaryid=?\n";
		
		if((!considerOverAllDBSetting && businessUnitID>0) || (considerOverAllDBSetting && !isOverAll && businessUnitID>0))
			strSQL += " AND t2.businessunit_id = ?\n";
		
		strSQL += ") K";


		try{
			conn = trans.getConnection();
			stmt = conn.prepareStatement(strSQL);

			// Parameter order follows the SQL: primary ID, optional unit, secondary ID, optional
			// unit.
			int i = 1;
			stmt.setString(i++, IDCode);
			if((!considerOverAllDBSetting && businessUnitID>0) || (considerOverAllDBSetting && !isOverAll && businessUnitID>0))
				stmt.setLong(i++, businessUnitID);

			stmt.setString(i++, IDCode);
			if((!considerOverAllDBSetting && businessUnitID>0) || (considerOverAllDBSetting && !isOverAll && businessUnitID>0))
				stmt.setLong(i++, businessUnitID);
			
			
			rs = stmt.executeQuery();

			result = rs.next();


		}catch (SQLException e) {
			// SQL errors are only logged, so a failed query reports the item as not existing.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally{
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return result;	    
	}

	/**
	 * Finds the packing note of the delivery scan whose timestamp equals the item's last out-scan
	 * date. Returns null when no such scan exists. It also returns null after a handled error, if
	 * the handler does not throw.
	 */
	public PackingNote getPackingNoteNumberForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		PackingNote packingNote = null;

		try {
			// With the left outer join, a matching scan without a packing note still yields a row
			// with null columns. That gives a PackingNote with ID 0.
			sqlStatement = "     select pn.packingnote_id, pn.notenumber, pn.deliverydate \n" +
							"             from uniqueitem ui, deliveryscan ds\n" +
							"             left outer join packingnote pn on pn.packingnote_id = ds.packingnote_id\n" +
							"             where ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
							"             and ds.scantimestamp = ui.lastoutscandate \n" +
							"             and ui.uniqueitem_id = ? ";
						

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();			
			if (!rs.next())
			{
				return null;
			}			
			packingNote = new PackingNote(rs.getLong(1));
			packingNote.setNoteNumber(rs.getLong(2));
			packingNote.setDeliveryDate(rs.getDate(3));
			return packingNote;			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	/**
	 * 
	 * @param trans
	 * @param id
	 * @return -1 means finishing method not known
	 * @throws ServerArchipelException
	 */
	 public long getFinishingMethodForNonUniqueItem(Transaction trans,long id ) throws ServerArchipelException {	
		    
		 	long fmID=-1;
		 	String sqlString=" SELECT WI.FINISHINGMETHOD_ID "+ 
							 " FROM uniqueitemnonpool UInp, WEARERINVENTORY WI "+
							 " WHERE UInp.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID ";
		 	
		 	SelectionCriteria sc = new SelectionCriteria();
		 	sc.addCondition("uinp.uniqueitem_id", 1, Long.valueOf(id), 9);
		 	// The column is parsed with -1 as the default, so no matching row gives -1.
		 	fmID=ABSUtil.toLong(selectOneColumnGeneric(trans.getConnection(), sqlString, sc),-1);
            return fmID;  
	 }
	 
	/**
	 * Lists wearer-bound items in circulation for a customer that carry a recall flag already
	 * started by today, and only for employments served by a garment dispenser. An item with
	 * several matching flags appears once per flag.
	 */
	public ArrayList getNonPoolItemsForRecall(Transaction trans,
	long cust_id) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();
		Date currentDate = new Date(System.currentTimeMillis());
		ArrayList items = new ArrayList();

		try {
			String sqlStatement = "select ui.uniqueitem_id, \n" +
								  "       ui.businessunit_id,\n" +
								  "       we.weareremployment_id,\n" +
								  "       ui.primaryid,\n" +
								  "       sc.secondaryid,\n" +
					              "       uifi.lastissuedate,\n" +
								  "       pr.code,\n" +
								  "       ui.washestotal,\n" +
								  "       ui.sizedefinition_id,\n" +
								  "       sz.code\n" +
								  "  from uniqueitemnonpool   uinp,\n" +
								  "       uniqueitem          ui left outer join secondaryuniqueitem sc   on  ui.uniqueitem_id = sc.uniqueitem_id,\n" +
					              "       weareremployment    we,\n" +
								  "       distributionpoint   dp,\n" +
								  "       department          dep,\n" +
								  "       product             pr,\n" +
								  "       sizedefinition      sz, \n"+
								  "       uniqueitemflag      uif, \n"+
								  "       flag                f,\n"+
								  "       uniqueitemfixedinfo uifi\n"+
								  " where ui.uniqueitem_id = uinp.uniqueitem_id\n" +
								  "   and uinp.weareremployment_id = we.weareremployment_id\n" +
								  "   and we.distributionpoint_id = dp.distributionpoint_id\n" +
								  "   and dp.department_id = dep.department_id\n" +
								  "   and dep.customer_id = ?\n" +
								  "   and ui.product_id = pr.product_id\n" +
								  "   and ui.sizedefinition_id = sz.sizedefinition_id\n" +
								  "   and ui.status_id = ?\n" +
								  "   and ui.uniqueitem_id = uif.uniqueitem_id\n"+
								  "   and uif.flag_id = f.flag_id\n"+
								  "   and f.recallitemfromgarmdisp = 'Y'\n"+
								  "   and uif.startdate <= ?\n"+								  
								  "   and ui.uniqueitem_id = uifi.uniqueitem_id \n"+
								  "   and we.garmentdispenser_id is not null \n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order must follow the placeholders: customer, status, today's date.
			stmt.setLong(index++, cust_id);
			stmt.setLong(index++, statusIDInCirc);
			stmt.setDate(index++, currentDate);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column reads advance idx in SELECT order. Keep both in step when adding columns.
				int idx = 1;
				UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(idx++));
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));				
				ui.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				// Loads employment details with one extra query per row inside the result loop.
				pdWearerEmployment.loadInfo(trans, ui.getWearerEmployment());
				ui.setPrimaryID(rs.getString(idx++));
				ui.setSecondaryID(rs.getString(idx++));
				// Fixed info and product are placeholders with ID -1, holding only the columns
				// read here.
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1));
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
				ui.setProduct(new Product(-1));
				ui.getProduct().setCode(rs.getString(idx++));				
				ui.setWashesTotal(rs.getInt(idx++));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				ui.getSizeDefinition().setCode(rs.getString(idx++));				
				items.add(ui);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return items;
	}

	/**
	 * Builds the same criteria as the standard location search in loadInfoReceiveFromPushOrder.
	 * Keep the two in step. Grade "N" is used for new garments and "U" otherwise.
	 */
	public ArrayList<StockRoomLocation> getStandardStockroomLocations(Transaction trans,
			UniqueItem ui, long managingBU, long targetStockroom) throws ServerArchipelException {
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoomID", 1, Long.valueOf(targetStockroom), 9);
		sc.addCondition("productID", 1, Long.valueOf(ui.getProduct().getID()), 9);
		sc.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
		sc.addCondition("productVolumeUnits", 1, Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
		
		sc.addCondition("sizeDefinitionID", 1, Long.valueOf(ui.getSizeDefinition().getID()), 9);
		if(ui.getRelatedCustomer() != null)
			sc.addCondition("customerRelatedID", 1, Long.valueOf(ui.getRelatedCustomer().getID()), 9);	
		sc.addCondition("customerOwned", 1, Boolean.valueOf(ui.isCustomerOwned()), 9);
		String gradeAllowed = ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()?"N":"U";		
		sc.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
		sc.addCondition("noBlock", 2, Long.valueOf(11), 9);
		sc.addCondition("noService", 2, Long.valueOf(8), 9);

		ArrayList<StockRoomLocation> availableLocations = 
				pdStockRoomLocation.getAvailableLocations(trans, sc, true, null, true);
		return availableLocations;
	}
	
	
	
	/**
	 * Fills transfer, work order and missing product, grade and size data for an item received
	 * from a push order. It then assigns the first available standard location. If there is none
	 * and overflow is allowed, it assigns the first location from a second search. A null accepted
	 * leaves the acceptance filter out. The item must already hold fixed info.
	 */
	public void loadInfoReceiveFromPushOrder(Transaction trans, UniqueItem ui, long managingBU, long targetStockroom, boolean overflow, Boolean accepted)
			throws ServerArchipelException {
		if (ui == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT stu.stocktransferuniqueitem_id, sth.stocktransferheader_id, wo.workorder_id, wo.workordernumber, wo.reasoncode_id,"
					+ "       stl.stocktransferline_id, p.product_id, p.typeofmerchandise, qg.qualitygrade_id, qg.newgarment, ui.sizedefinition_id \n"
					+
					"  FROM stocktransferheader     sth,\n" +
					"       workorder               wo,\n" +
					"       stocktransferline       stl,\n" +
					"       stocktransferuniqueitem stu,\n" +
					"       product                 p,\n" +
					"       uniqueitem              ui\n" +
					"       LEFT OUTER JOIN (uniqueitemfixedinfo uifi LEFT OUTER JOIN qualitygrade qg ON uifi.qualitygrade_id = qg.qualitygrade_id) ON ui.uniqueitem_id = uifi.uniqueitem_id\n"
					+
					"  WHERE sth.stockdeliveryworkorder_id = wo.workorder_id\n" +
					"   AND stl.sizedefinition_link_id=ui.sizedefinition_id\n";
			if (accepted != null) {
				// Only "Y" or "N" is inlined, so no caller text enters the SQL.
				sqlStatement += "   AND sth.accepted='" + (accepted.booleanValue() ? "Y" : "N") + "' \n";
			}
			sqlStatement += "   AND sth.stocktransferheader_id = stl.stocktransferheader_id\n" + 
					"   AND stu.stocktransferline_id = stl.stocktransferline_id\n" +
					"   AND stu.uniqueitem_link_id = ui.uniqueitem_id\n" +
					"   AND ui.product_id = p.product_id\n" +
					"   AND ui.primaryid = ?\n";
			// The managing unit filter is added only for positive IDs, and its binding below uses
			// the same test.
			if (managingBU > 0) {
				sqlStatement += "   and ((select s.managedbybu_id\n"
						+ "           from stockroom s\n"
						+ "          where s.stockroom_id = sth.sourcestockroom_id) = ?)\n";
			}
			sqlStatement += "   and sth.targetstockroom_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, ui.getPrimaryID());
			if (managingBU > 0) {
				stmt.setLong(index++, managingBU);
			}
			stmt.setLong(index++, targetStockroom);
			rs = stmt.executeQuery();

			// Only the first matching transfer row is used, with no ordering. With no row, the
			// item keeps its existing product, grade and size, which the location search below
			// needs as non-null.
			if (rs.next()) {
				index = 1;
				StockTransferUniqueItem stui = new StockTransferUniqueItem(
						rs.getLong(index++));
				stui.setStockTransferHeader(new StockTransferHeader(rs.getLong(index++)));
				WorkOrder wo = new WorkOrder(rs.getLong(index++));
				wo.setWorkOrderNumber(rs.getLong(index++));
				ui.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(index++)));
				stui.setStockTransferLine(new StockTransferLine(rs.getLong(index++)));
				// Existing objects are kept. index still advances so the later columns line up.
				if (ui.getProduct() == null)
					ui.setProduct(new Product(rs.getLong(index++)));
				else
					index++;
				ui.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				if (ui.getUniqueItemFixedInfo().getQualityGrade() == null)
					ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				else
					index++;
				// newgarment comes from an outer join and may be null
				ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equalsIgnoreCase(rs.getString(index++)));
				if (ui.getSizeDefinition() == null)
					ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				else
					index++;
				
				ui.setStockTransferUniqueItem(stui);
				ui.setStockDeliveryWorkOrder(wo);
			}

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoomID", 1, Long.valueOf(targetStockroom), 9);
			sc.addCondition("productID", 1, Long.valueOf(ui.getProduct().getID()), 9);
			sc.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
			sc.addCondition("productVolumeUnits", 1, Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
			
			sc.addCondition("sizeDefinitionID", 1, Long.valueOf(ui.getSizeDefinition().getID()), 9);
			if(ui.getRelatedCustomer() != null)
				sc.addCondition("customerRelatedID", 1, Long.valueOf(ui.getRelatedCustomer().getID()), 9);	
			sc.addCondition("customerOwned", 1, Boolean.valueOf(ui.isCustomerOwned()), 9);
			String gradeAllowed = ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()?"N":"U";		
			sc.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
			sc.addCondition("noBlock", 2, Long.valueOf(11), 9);
			sc.addCondition("noService", 2, Long.valueOf(8), 9);

			ArrayList<StockRoomLocation> availableLocations = 
					pdStockRoomLocation.getAvailableLocations(trans, sc, true, null, true);
			// Without a standard location and without overflow allowed, receiving fails.
			if (availableLocations != null && availableLocations.size() > 0) {
				StockRoomLocation location = (StockRoomLocation )availableLocations.get(0);
				//just take the first one..
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			} else {//no location found
				if (!overflow) {
					throw new ServerArchipelException(getResourceBundle().getString("msgNoStandardLocDetermined"),
							null);
				} 
				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("stockRoomID", 1, Long.valueOf(targetStockroom), 9);
				sc2.addCondition("productID", 1, Long.valueOf(ui.getProduct().getID()), 9);
				sc2.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
				sc2.addCondition("productVolumeUnits", 1, Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
				
				sc2.addCondition("sizeDefinitionID", 1, Long.valueOf(ui.getSizeDefinition().getID()), 9);
				if(ui.getRelatedCustomer() != null)
					sc2.addCondition("customerRelatedID", 1, Long.valueOf(ui.getRelatedCustomer().getID()), 9);	
				sc2.addCondition("customerOwned", 1, Boolean.valueOf(ui.isCustomerOwned()), 9);
				sc2.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
				sc2.addCondition("noBlock", 2, Long.valueOf(11), 9);
				sc2.addCondition("noService", 2, Long.valueOf(8), 9);
				// The second search repeats the first with standardVSOverflow false added.
				sc2.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);

				availableLocations = 
						pdStockRoomLocation.getAvailableLocations(trans, sc2, true, null, true);
				if(availableLocations == null || availableLocations.size() == 0)
					throw new ServerArchipelException(getResourceBundle().getString("msgNoLocDetermined"),
							null);
				StockRoomLocation location = (StockRoomLocation )availableLocations.get(0);
				//just take the first one..
				location.setStockRoom(new StockRoom(targetStockroom));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(location);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts customer-owned items in circulation for a customer, with the wearer inventory active
	 * on the invoice date and not in a temporary rent stop. A null stop start counts as no stop.
	 * In the max-inventory mode each inventory's count is capped at its maximum: 5 items with max
	 * 3 adds 3.
	 */
	public long countCOGGarmentsInCirc(Transaction trans,
			long customer_id, Date invoiceDate, boolean basedOnMaxInventory) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();

		long retValue = 0;
		try {
			String sqlStatement = 
				 "select count(*)" +
				(basedOnMaxInventory ? ", (select winv.maxinventory\r\n" +
						"\t\tfrom wearerinventory winv\r\n" + 
						" where wi.wearerinventory_id = winv.wearerinventory_id) " : "") +
				"  from uniqueitem, uniqueitemnonpool, wearerinventory wi, weareremployment we, wearer w" +
				" where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id" +
				"   and uniqueitem.status_id = ?" +
				"   and uniqueitemnonpool.wearerinventory_id= wi.wearerinventory_id" +
				"   and we.wearer_id = w.wearer_id" +
				"   and wi.weareremployment_id = we.weareremployment_id" +
				"   and uniqueitem.customerowned = 'Y'" +
				"   and w.customer_id = ?" +
				"   and wi.dateactive <= ?" +
				"   and wi.dateinactive >= ?" +
				"   and wi.circinventory != 0" +
				"   and (wi.temporaryrentstopstartdate > ? or" +
				"       wi.temporaryrentstopenddate < ? or" +
				"       nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy'))" +
				(basedOnMaxInventory ? 
					" and wi.maxinventory != 0 group by wi.wearerinventory_id" : "");


			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, customer_id);
			// The invoice date fills four placeholders: active-from, active-to, stop start and
			// stop end.
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			rs = stmt.executeQuery();
			
			if(basedOnMaxInventory) {
				long noOfUI = 0;
				long maxinv = 0;
				while(rs.next()) {
					noOfUI = rs.getLong(1);
					maxinv = rs.getLong(2);
					retValue += Math.min(noOfUI, maxinv);
				}
				return retValue;
			} else {
				// A plain count(*) always returns one row. The check only guards the read.
				if (!rs.next())
					return 0;
				return rs.getLong(1);
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Works out how many items to flag now for one customer, product and size, keeping already
	 * flagged plus new within the percentage cap. Example: maxFlag 3, flagged 1, toBeFlagged 4
	 * (above minim) gives 2.
	 */
	private ArrayList countNoOfItemsToBeFlagged(Transaction trans,
			long customer_id, long product_id, long size_id, long flag_id,
			int calcWeeks, int flagDelay, int minim, int percentage, ArrayList<Long> sizes)
	throws ServerArchipelException {
		int maxFlag = 0;
		ArrayList ret = new ArrayList();
		
		int inCirc = countItemsInCirc(trans, customer_id, product_id, 
				size_id, sizes);		
		int beyondLifetime = countItemsBeyondLifetime(trans, customer_id,
				product_id, size_id, flagDelay, sizes);		
		int flagged = countItemsFlagged(trans, customer_id, product_id, 
				size_id, flag_id, flagDelay, sizes);		
		int toBeFlagged = countItemsToBeFlagged(trans, customer_id, product_id, 
				size_id, flag_id, flagDelay, sizes);		
		// Cap is percentage of items beyond lifetime, rounded up: 7 beyond lifetime at 30% gives
		// 2.1, so maxFlag is 3. With 0 beyond lifetime the cap is 0, and only the minimum rule
		// below can still flag items.
		maxFlag = (int) ABSUtil.roundUp(((double) (beyondLifetime * percentage)) / 100.0);
		int nowFlagged  = 0;
		//1) not more than the minimum: flag them all
		if(toBeFlagged <= minim)
			nowFlagged = toBeFlagged;
		//2) if already reached the max, none needs be flagged anymore
		else 
			if(flagged >= maxFlag)
				nowFlagged = 0;
		//3) already flagged + those to be flagged do not exceed max
			else
				if(flagged + toBeFlagged <= maxFlag)
					nowFlagged = toBeFlagged;
		//4) only fill up to the maximum
				else
					nowFlagged = maxFlag - flagged;
		// Callers read the result by position: 0 now flagged, 1 beyond lifetime, 2 in circulation,
		// 3 already flagged, 4 candidates. Changing the order breaks them.
		ret.add(Integer.valueOf(nowFlagged));
		ret.add(Integer.valueOf(beyondLifetime));
		ret.add(Integer.valueOf(inCirc));
		ret.add(Integer.valueOf(flagged));
		ret.add(Integer.valueOf(toBeFlagged));
		return ret;
	}
	
	
}
