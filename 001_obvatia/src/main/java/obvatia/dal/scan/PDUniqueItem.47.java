package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
	private IPDStatus pdStatus;
	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * Gets the non pool items in circulation of customers that have delivery days
	 * their department lacks, for the current business unit (and, when set up,
	 * its internal processing business unit). At most five items per customer are kept.
	 * @return the items, or null when none were found
	 */
	public ArrayList getAllUniqueItemForHolidayLogistics(Transaction trans, int delayEvenExchange) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		// When set, the internal processing business unit of the customer activity is included as well.
		int ssScanInternalBU = 0;
		try{
			// A failure reading the setting is only logged, leaving the value at zero so the query
			// runs without the internal processing business unit join.
			ssScanInternalBU = AppServer.getIntSettingValue("SCANINTERNALBU");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		try {
				String sqlStatement = "select distinct UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, (SELECT sui.secondaryid\n"
				 + "          FROM secondaryuniqueitem sui\n"
				 + "         WHERE sui.uniqueitem_id = uniqueitem.uniqueitem_id) secIdCode,\n"
				 + "       UNIQUEITEM.Poolitem, \n" 
				 + "       UNIQUEITEM.Businessunit_Id, \n" 
				 + "       bu.plant_id, WEARER.wearer_id,      WEARER.CUSTOMER_ID, cu.customernumber   \n" 
				 + "       from UNIQUEITEM, PRODUCTLISTPERCUSTOMER plpc , customer cu, distributionpoint dp, department dep,  \n"
		         + "            UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER , businessunit bu " 
		         + (ssScanInternalBU > 0 ? ", product pr, productgroup prg, customeractivities cua \n" : "")
		         + "          where UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and  \n"
		         + "                UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and  \n"
		         + "                WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and  \n"
				 + "                WEARER.CUSTOMER_ID = plpc.customer_id and\n"
                 + "              plpc.customer_id = cu.customer_id and \n"
				 + "                plpc.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and \n"
				 + "                plpc.dateactive <=  ? and \n"
				 + "                plpc.dateinactive > ?  and \n"
				 + "               (plpc.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID or plpc.sizedefinition_id = ?)  and     \n"
				 + "              ((UNIQUEITEM.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID and UNIQUEITEM.FINISHINGMETHOD_ID is not null) OR    \n"
				 + "               (UNIQUEITEM.FINISHINGMETHOD_ID is null)) and\n"
				 + "             UNIQUEITEM.Businessunit_Id = bu.businessunit_id and"
                 + "             bu.plant_id in (1,3,5) and "
				 + "               plpc.delayedevenexchange = ? and \n"
                 + "             WEAREREMPLOYMENT.Distributionpoint_Id = dp.distributionpoint_id and \n"
                 + "             dp.department_id = dep.department_id and "
                 + "             uniqueitem.status_id = ? and \n"
				 + "   exists (select distinct CUSTOMERDELIVERYDAY.DAY_ID, \n"
				 + "     DAY.DAYNUMBER \n"
				 + "     from CUSTOMERDELIVERYDAY, DAY \n"
				 + "     where CUSTOMERDELIVERYDAY.CUSTOMER_ID = cu.customer_id and \n"
				 + "           CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and \n"
				 + "           not exists (select DELIVERYDAY.DAY_ID from DELIVERYDAY \n"
				 + "                       where DEPARTMENT_ID = dep.department_id and CUSTOMERDELIVERYDAY.DAY_ID = DELIVERYDAY.DAY_ID))"
				 + (ssScanInternalBU > 0 ? " and  pr.product_id = UNIQUEITEM.product_id "
						 + "              and pr.productgroup_id = prg.productgroup_id "
						 + "              and prg.activity_id = cua.activity_id "
						 + "              and cua.customer_id = plpc.customer_id and " : " and ")
				 + "                (bu.businessunit_id = ?  " + (ssScanInternalBU > 0 ? "              or cua.internalprocessingbu_id = ? ) " : " ) ")
				 + "             --and  UNIQUEITEM.PRIMARYID = '73456599' \n "
				 + "             and cu.customernumber not in (219943, 234348, 234377, 215546, 215553, 215942 ) \n "
				 + "             order by cu.customernumber" ;

			// The placeholders bind in query order: the date twice, the size star id, the delay
			// flag, the in-circulation status, then the business unit once or twice depending on
			// the internal business unit setting.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The same current date bounds the product list entry on both sides: active on or
			// before today and inactive after today.
			java.sql.Date sysdate = new java.sql.Date (System.currentTimeMillis());
			long sizeStar = pdSizeDefinition.getSizeStarID(trans);
			long statusInCirc = AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale());
			stmt.setDate(idx++, sysdate);
			stmt.setDate(idx++, sysdate);
			stmt.setLong(idx++, sizeStar);
			stmt.setInt(idx++, delayEvenExchange);
            stmt.setLong(idx++, statusInCirc);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			// The second business unit placeholder only exists in the query when the setting is
			// above zero; binding it otherwise would shift or overflow the parameter count.
			if(ssScanInternalBU > 0) {
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());	
			}
			rs = stmt.executeQuery();
			// Rows are ordered by customer; count the items per customer to keep at most five of each
            long prevCust = -1;
            int noIdPErCust = 0;
			while (rs.next()) {
				// The list is created on the first row only, so the method returns null, not an
				// empty list, when nothing matches.
				if (data == null) {
					data = new ArrayList();
				}

				// Every row becomes a non pool item because the query joins the non pool table;
				// the wearer employment id is not selected, so a placeholder of -1 is used.
				UniqueItem ui = new UniqueItemNonPool(rs.getLong(1));
				ui.setPrimaryID(rs.getString(2));
				ui.setSecondaryID(rs.getString(3));
				ui.setPoolItem(rs.getInt(4));
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				ui.getBusinessUnit().setPlant(new Plant(rs.getLong(6)));
				((UniqueItemNonPool) ui).setWearerEmployment(new WearerEmployment(-1));
				((UniqueItemNonPool) ui).getWearerEmployment().setWearer(new Wearer(rs.getLong(7)));
				((UniqueItemNonPool) ui).getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(8)));
                 // The count relies on the order by customer number: rows of one customer come in
                 // one run, so a change of customer id restarts the count at 1.
                 if(rs.getLong(8) == prevCust) {
                	 noIdPErCust++;
                 }else {
                	 prevCust = rs.getLong(8);
                	 noIdPErCust = 1;
                 }
				 // The sixth and later rows of a customer are skipped before the customer number
				 // is set, so at most five items per customer reach the list; a customer with
				 // eight matching rows yields five.
				 if (noIdPErCust >= 6) {
					 continue;
				 }

				((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(9));
				data.add(ui);

			}

		} catch (SQLException e) {
			// SQL errors go to the handler; whatever was collected before the error is still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}
	
	/**
	 * Gets the ids of the non pool items of a customer whose wearer employment is linked
	 * to a garment dispenser; when lastPlantProcessRun is given, only the items
	 * in-scanned after that time.
	 */
	public ArrayList getNonPoolItemsForInscanTransaction(Transaction trans, long cust_id, Timestamp lastPlantProcessRun) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList itemIDs = new ArrayList(); 
		try {
		String sqlStatement = "select np.uniqueitem_id \n"
			+ "  from uniqueitem               ui, \n"
			+ "       uniqueitemnonpool        np, \n"
			+ "       wearer                   w, \n"
			+ "       weareremployment         we, \n"
			+ "       garmentdispenser         gd, \n"
			+ "       customergarmentdispenser cgd \n"
			+ " where ui.uniqueitem_id = np.uniqueitem_id \n"
			+ "   and np.weareremployment_id = we.weareremployment_id \n"
			+ "   and we.wearer_id = w.wearer_id \n"
			+ "   and w.customer_id = ? \n"
			+ "   and we.garmentdispenser_id is not null \n"
			+ "   and we.garmentdispenser_id = gd.garmentdispenser_id \n"
			+ "   and w.customer_id = cgd.customer_id \n"
			+ (lastPlantProcessRun != null ? "   and ui.lastinscandate > ?" : "");					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cust_id);
			// The timestamp is bound only when the in-scan date condition was added to the query,
			// keeping placeholders and parameters in step.
			if(lastPlantProcessRun != null) {
				stmt.setTimestamp(index++, lastPlantProcessRun);
			}
			rs = stmt.executeQuery();
			// Ids are returned as Long objects; the list is empty, never null, when no item
			// matches or the query fails.
			while (rs.next()) {
				long uinpid = rs.getLong(1);
				itemIDs.add(Long.valueOf(uinpid));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return itemIDs;		
	}
	
	/**
	 * Gets the ids of the pool items of a customer whose last distribution point belongs to
	 * a delivery point with a garment dispenser of a general pool customer; when
	 * lastPlantProcessRun is given, only the items in-scanned after that time.
	 */
	public ArrayList getPoolItemsForInscanTransaction(Transaction trans, long cust_id, Timestamp lastPlantProcessRun) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList itemIDs = new ArrayList(); 
		try {
		String sqlStatement = "select ui.uniqueitem_id \n"
			+ " from uniqueitem               ui, distributionpoint        dp,  department               d, customer                 c, garmentdispenser         gd, customergarmentdispenser cgd"
			+ " where ui.poolitem = 1"
			+ " and ui.lastdistributionpoint_link_id = dp.distributionpoint_id"
			+ " and d.department_id = dp.department_id"
			+ " and c.customer_id = d.customer_id"
			+ " and c.customer_id = ?"
			+ " and gd.customer_id = c.customer_id"
			+ " and gd.deliverypoint_id = dp.deliverypoint_id"
			+ " and cgd.customer_id = c.customer_id"
			+ " and cgd.generalpool = 'Y'"
			+ (lastPlantProcessRun != null ? "   and ui.lastinscandate > ?" : "");					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cust_id);
			// Same rule as for non pool items: the timestamp placeholder is present only when a
			// last run time is given.
			if(lastPlantProcessRun != null) {
				stmt.setTimestamp(index++, lastPlantProcessRun);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				long uiid = rs.getLong(1);
				itemIDs.add(Long.valueOf(uiid));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return itemIDs;		
	}
	
	
	/**
	 * Loads a unique item with its status, product, size, related customer and fixed info.
	 * @return the item, or null when it is not found or loading fails
	 */
	public UniqueItem getUniqueItemForPickingAssistant(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		Connection con = null; 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem ui = null;
		try {
			con = trans.getConnection();
			String sqlStatement = "select ui.poolitem, \n"
				+ "       ui.businessunit_id,\n"
				+ "       ui.status_id,\n"
				+ "       ui.product_id,\n"
				+ "       ui.sizedefinition_id,\n"
				+ "       ui.relatedcustomer_id,\n"
				+ "       ui.customerowned,\n"
				+ "       uifi.qualitygrade_id,\n"
				+ "       uifi.stockroomlocation_id, \n"
				+ "       ui.primaryid " 
				+ "  from uniqueitem ui left outer join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id\n"
				+ "   where ui.uniqueitem_id = ? ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);	
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				int type = rs.getInt(index++);
				// Pool item values 1 and 3 both load as pool items; any other value, including 0
				// when the column is null, loads as a non pool item.
				if(type == 1 || type == 3) {
					ui = new UniqueItemPool(uniqueItemID);
				} else {
					ui = new UniqueItemNonPool(uniqueItemID);
				}
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				ui.setStatus(new Status(rs.getLong(index++)));
				// The status is loaded in full here, so its description is available to the
				// caller; other references carry only their ids.
				pdStatus.loadInfo(trans, ui.getStatus());
				ui.setProduct(new Product(rs.getLong(index++)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				ui.setRelatedCustomer(new Customer(rs.getLong(index++)));
				// Customer ownership is true only for the exact value "Y"; null or any other value
				// gives false.
				ui.setCustomerOwned("Y".equals(rs.getString(index++)));
				// The fixed info is created even when the outer join found none, in which case
				// grade and location get id 0 from the null columns.
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1));
				ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
				ui.setPrimaryID(rs.getString(index++));
			} 
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On any failure null is returned, the same as when the item does not exist.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ui;
	}

	/**
	 * @see obvatia.dal.scan.IPDUniqueItem#getExpectedUniqueItemsForPickingAssistant(Transaction, long, long)
	 */
	public ArrayList getExpectedUniqueItemsForPickingAssistant(Transaction trans, long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException {
		return getExpectedUniqueItemsForPickingAssistant(trans, stockroomLocationID, stockReservationPerGradeID, false);
	}
	/**
	 * @see obvatia.dal.scan.IPDUniqueItem#getExpectedUniqueItemsForPickingAssistant(Transaction, long, long, boolean)
	 */
	public ArrayList getExpectedUniqueItemsForPickingAssistant(
		Transaction trans, long stockroomLocationID, long stockReservationPerGradeID, boolean isUIWithModification) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The in-stock status id is written into the SQL text, so only the two following
		// placeholders are bound.
		long statusIDInStock = getStatusInStockID();
		ArrayList uniqueItemList = new ArrayList();
		try {
			String sqlStatement = 
				new StringBuilder("select        ui.uniqueitem_id \n")
				.append("  from uniqueitem ui\n")
				.append("  left outer join secondaryuniqueitem sui\n")
				.append("    on ui.uniqueitem_id = sui.uniqueitem_id,\n")
				.append("     uniqueitemfixedinfo uifi,\n")
				.append("     stockroomlocation srl,\n")
				.append("     stockquantity sq,\n")
				.append("     stockreservationpergrade srg,\n")
				.append("     stockdefinitionperitem sdi\n")
				.append(" where uifi.uniqueitem_id = ui.uniqueitem_id\n")
				.append("   and srl.stockroomlocation_id = uifi.stockroomlocation_id\n")
				.append("   and sq.stockroomlocation_id = srl.stockroomlocation_id\n")
				.append("   and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id\n")
				.append("   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n")
				.append("   and ui.product_id = sdi.product_id\n")
				.append("   and ui.sizedefinition_id = sdi.sizedefinition_id\n")
				.append("   and uifi.qualitygrade_id = srg.qualitygrade_id\n")
				.append("   and nvl(ui.relatedcustomer_id, 0) = nvl(sdi.customer_id, 0)\n")
				.append("   and ui.customerowned = sdi.customerowned\n")
				.append("   and ui.status_id = ").append(statusIDInStock).append("   and srl.stockroomlocation_id = ? \n")
				.append("   and srg.stockreservationpergrade_id = ? ").toString();
				
			// The modification filter is appended after the last placeholder, so the bind
			// positions 1 and 2 stay valid in both variants.
			if(isUIWithModification) {
				sqlStatement = new StringBuilder(sqlStatement)
				.append(" and exists \n")
				.append("    (select 1\n")
				.append("     from uniqueitemmodification uim, modification m \n")
				.append("     where uim.modification_id = m.modification_id \n")
				.append("     and uim.uniqueitem_id = ui.uniqueitem_id \n")
				.append("     and m.stockwithstandardsize = 'N') ").toString();
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomLocationID);
			stmt.setLong(2, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long uniqueItemID = rs.getLong(1);
				uniqueItemList.add(Long.valueOf(uniqueItemID));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemList;
	}

	private static final int bindVariablesForRouteScanOutColumn(boolean usePackingNoteStatus, PreparedStatement stmt, int index, 
			long statusPackingNoteInProgress, Date routeDate, long processingBusinessUnitID, long internalBusinessUnitID, int plantDepartmentSelection,
			boolean hasInternalCalc, long internalPlantDepartmentID, long processingPlantDepartmentID, long processingPlantID, long internalPlantID, long currentPlantId) 
		throws SQLException {
			// The packing note status is bound first only when the query uses it, so the index
			// here must match the order of the query's placeholders.
			if(usePackingNoteStatus) {
				stmt.setLong(index++, statusPackingNoteInProgress);
			}
			stmt.setDate(index++, routeDate);
			// The plant department filter takes a variable number of parameters; the returned
			// index is where the business unit parameters continue.
			index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, 
					internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, currentPlantId);
			
			// First the processing business unit, then the internal one when internal calculation applies
			stmt.setLong(index++, processingBusinessUnitID);
			// The internal business unit is bound only when internal calculation applies, matching
			// the optional placeholder in the query.
			if(hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			// Returns the next free placeholder index for the caller to continue binding.
			return index;
		}
	
	/**
	 * @param customerID
	 * @return ArrayList<UniqueItemNonPool>, or null when none were found
	 * @throws ServerArchipelException
	 */
	public ArrayList getCGPMancoItemsForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The language id is placed in the description subselects as text, not as a placeholder.
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = 
				new StringBuilder("SELECT UI.UNIQUEITEM_ID, ")
				.append("UI.PRIMARYID, ")
				.append("UI.STAYCHANGEDATE, ")
				.append("UI.PRODUCT_ID, ")
				.append("UI.SIZEDEFINITION_ID, ")
				.append("UI.STAY_ID, ")
				.append("UI.SYSTEMUSER_ID, ")
				.append("UI.TIMESTAMP, ")
				.append("P.CODE, ")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
				.append(", ")
				.append("SD.CODE, ")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)))
				.append(", ")
				.append(PersistenceDelegate.getCFsDescriptionSubSelect("ST.STAY_ID", "STAY", String.valueOf(languageID)))
				.append("  FROM UNIQUEITEM        UI, ")
				.append("       UNIQUEITEMNONPOOL UINP, ")
				.append("       PRODUCT           P, ")
				.append("       SIZEDEFINITION    SD, ")
				.append("       STATUS            S, ")
				.append("       STAY              ST, ")
				.append("       WEAREREMPLOYMENT  WE, ")
				.append("       WEARER            W ")
				.append(" WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID ")
				.append("   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID ")
				.append("   AND WE.WEARER_ID = W.WEARER_ID ")
				.append("   AND W.CUSTOMER_ID = ? ")
				.append("   AND UI.PRODUCT_ID = P.PRODUCT_ID ")
				.append("   AND UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
				.append("   AND UI.STATUS_ID = S.STATUS_ID ")
				.append("   AND UI.STAY_ID = ST.STAY_ID ")
				.append("   AND ST.STAYNR IN (?, ?, ?, ?)").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// stay numbers
			stmt.setInt(idx++, 10);
			stmt.setInt(idx++, 31);
			stmt.setInt(idx++, 32);
			stmt.setInt(idx++, 33);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				long id1 = rs.getLong(idx++);
				UniqueItemNonPool uinp = new UniqueItemNonPool(id1);
				uinp.setPrimaryID(rs.getString(idx++));
				Timestamp time = rs.getTimestamp(idx++);
				// The null check must follow the read of the same column, since wasNull refers
				// only to the last value read.
				if (rs.wasNull()) {
					uinp.setStayChangeDate(null);
				} else {
					uinp.setStayChangeDate(time);
				}
				long id4 = rs.getLong(idx++);
				if (rs.wasNull()) {
					uinp.setProduct(null);
				} else {
					uinp.setProduct(new Product(id4));
				}
				long id5 = rs.getLong(idx++);
				if (rs.wasNull()) {
					uinp.setSizeDefinition(null);
				} else {
					uinp.setSizeDefinition(new SizeDefinition(id5));
				}
				long id6 = rs.getLong(idx++);
				if (rs.wasNull()) {
					uinp.setStay(null);
				} else {
					uinp.setStay(new Stay(id6));
				}
				uinp.setSystemUserID(rs.getLong(idx++));
				uinp.setTimestamp(rs.getTimestamp(idx++));
				// Product, size and stay are dereferenced without a null check; the inner joins in
				// the query keep these ids from being null.
				uinp.getProduct().setCode(rs.getString(idx++));
				// Each description is wrapped in a one-element list in the current session
				// language.
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				ArrayList descr = new ArrayList();
				descr.add(dob);
				uinp.getProduct().setAllDescriptions(descr);
				uinp.getSizeDefinition().setCode(rs.getString(idx++));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				uinp.getSizeDefinition().setAllDescriptions(descr);
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				uinp.getStay().setAllDescriptions(descr);
				// The list is created on the first row only, so null is returned when the customer
				// has no matching items.
				if (al == null) {
					al = new ArrayList();
				}
				al.add(uinp);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
}
