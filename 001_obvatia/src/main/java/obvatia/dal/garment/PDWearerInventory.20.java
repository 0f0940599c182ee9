package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistent class for class WearerInventory
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	private IPDScan pdScan;

	/**
	 * Loads one wearer inventory together with its employment, wearer, customer grades,
	 * distribution point, department, cost center, locker and dispenser in a single query.
	 */
	@Override
	public WearerInventory getWearerInventoryAndEmployment(Transaction trans, long winvID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		try {
			String sqlStatement = "";
			sqlStatement += "SELECT WEMP.WEAREREMPLOYMENT_ID,"
				+ "\t\t\t\tW.WEARER_ID," + "\n"
				+ "       W.WEARERNUMBER," + "\n"
				+ "       W.FULLNAME," + "\n"
				+ "       W.DATEACTIVE," + "\n"
				+ "       W.DATEINACTIVE," + "\n"
				+ "       W.SEARCHNAME," + "\n"
				+ "\t\t\t\tW.CUSTOMER_ID,        WEMP.SEQUENCENUMBER," + "\n"
				+ "       WEMP.DELIVERYPOINT_ID," + "\n"
				+ "       WEMP.DISTRIBUTIONPOINT_ID," + "\n"
				+ "       DELP.CODE," + "\n"
				+ "       DELP.DESCRIPTION," + "\n"
				+ "       DIP.DISTRIBUTIONPOINTNUMBER," + "\n"
				+ "       DIP.DESCRIPTION," + "\n"
				+ "       DIP.DEPARTMENT_ID," + "\n"
				+ "       DIP.COSTCENTER_ID," + "\n"
				+ "       DEP.DEPARTMENTNUMBER, DEP.ONLYRENTORSALESITEMS, " + "\n"
				+ "       DEP.DESCRIPTION," + "\n"
				+ "       CC.CODE," + "\n"
				+ "       CC.DESCRIPTION," + "\n"
				+ "\t\t\t\tC.QUALITYGRADE_ID, "
				+ "\t\t\t\tQG.PRIORITY,"
				+ "        C.FIRSTISSUEGRADE_ID,"
				+ "        QGFIRST.PRIORITY,"
				+ "        WEMP.LOCKER_ID," + "\n"
				+ "       DP2.CODE,"
				+ "        DP2.DESCRIPTION,"
				+ "        WEMP.GARMENTDISPENSER_ID," + "\n"
				+ "       DP3.CODE,"
				+ "        DP3.DESCRIPTION " + "  " 
				+ "FROM WEARER " + "\t\t\t\t\t\t"
				+ "W," + "\n"
				+ "       DISTRIBUTIONPOINT DIP," + "\n"
				+ "       DEPARTMENT        DEP," + "\n"
				+ "       COSTCENTER      CC," + "\n"
				+ "       WEARERINVENTORY WI," + "\n"
				+ "\t\t\t\tCUSTOMER C " +
								" LEFT OUTER JOIN " +
								" QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
								" LEFT OUTER JOIN " +
								" QUALITYGRADE QGFIRST ON C.firstissuegrade_id = QGFIRST.QUALITYGRADE_ID, "
				+ "WEAREREMPLOYMENT  WEMP "
				+ " left outer join" + " "
				+ "(LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID)" + " "
				+ "on LOCKER.LOCKER_ID = WEMP.LOCKER_ID "
				+ " left outer join" + " "
				+ "(garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID)" + " "
				+ "on garmentdispenser.garmentdispenser_ID = WEMP.garmentdispenser_ID" + " "
				+ "left outer join DELIVERYPOINT DELP on WEMP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " + " "
				+ "WHERE WEMP.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID" + "\n"
				+ "   AND WEMP.WEARER_ID = W.WEARER_ID" + "\n"
				+ "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" + "\n"
				+ "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" + "\n"
				+ "   AND CC.COSTCENTER_ID= DIP.COSTCENTER_ID " + "\n"
				+ " \t\tAND W.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "   AND WI.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, winvID);

			rs = stmt.executeQuery();
			// No row means the inventory id does not exist or one of the inner joins found no
			// match, and this is reported as an exhausted result set.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			// Columns are read by position, so i must advance exactly once per selected column
			// even when a value is null; the skipped increments below keep later reads aligned
			// with the SELECT list.
			int i = 1;
			WearerEmployment wemp = new WearerEmployment(rs.getLong(i++));
			wemp.setWearer(new Wearer(rs.getLong(i++)));
			wemp.getWearer().setWearerNumber(rs.getLong(i++));
			wemp.getWearer().setFullName(rs.getString(i++));
			wemp.getWearer().setDateActive(rs.getDate(i++));
			wemp.getWearer().setDateInactive(rs.getDate(i++));
			wemp.getWearer().setSearchName(rs.getString(i++));
			long custID = rs.getLong(i++);
			wemp.getWearer().setCustomer(new Customer(custID));
			wemp.setSequenceNumber(rs.getShort(i++));

			// Delivery point is reached by an outer join and may be null; wasNull must be checked
			// right after getLong because getLong returns 0 for SQL NULL.
			long delPointID = rs.getLong(i++);
			if (!rs.wasNull())
				wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
			wemp.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
			// Code and description are always selected, so when there is no delivery point both
			// columns are skipped rather than read.
			if (wemp.getDeliveryPoint() != null) {
				wemp.getDeliveryPoint().setCode(rs.getString(i++));
				wemp.getDeliveryPoint().setDescription(rs.getString(i++));
			} else {
				i++;
				i++;
			}
			wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
			wemp.getDistributionPoint().setDescription(rs.getString(i++));
			wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
			CostCenter cc = new CostCenter(rs.getLong(i++));
			wemp.getDistributionPoint().setCostCenter(cc);
			wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
			wemp.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(i++));
			wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
			cc.setCode(rs.getString(i++));
			cc.setDescription(rs.getString(i++));

			// Both quality grades come from left outer joins on the customer, so either id may be
			// null; the priority column is skipped when it is.
			long idQG = rs.getLong (i++);
			if (! rs.wasNull()){
			  wemp.getWearer().getCustomer().setQualityGrade(new QualityGrade(idQG));
			  wemp.getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt (i++));
			}else{
			  wemp.getWearer().getCustomer().setQualityGrade(null);
			  i++;
			};

			idQG = rs.getLong(i++);
			if (! rs.wasNull()){
			  wemp.getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
			  wemp.getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt (i++));
			}else{
			  wemp.getWearer().getCustomer().setFirstIssueGrade(null);
			  i++;
			};

			// Locker and garment dispenser are optional; their delivery points are built without
			// an id because only code and description are selected.
			long lockerID = rs.getLong(i++);
			if (!rs.wasNull()) {
				Locker locker = new Locker(lockerID);
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCode(rs.getString(i++));
				deliveryPoint.setDescription(rs.getString(i++));
				locker.setDeliveryPoint(deliveryPoint);
				wemp.setLocker(locker);
			} else {
				wemp.setLocker(null);
				i++;
				i++;
			}

			long garmDispID = rs.getLong(i++);
			if (!rs.wasNull()) {
				GarmentDispenser garmentDispenser = new GarmentDispenser(garmDispID);
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCode(rs.getString(i++));
				deliveryPoint.setDescription(rs.getString(i++));
				garmentDispenser.setDeliveryPoint(deliveryPoint);
				wemp.setGarmentDispenser(garmentDispenser);
			} else {
				wemp.setGarmentDispenser(null);
				i++;
				i++;
			}

			// The inventory itself is loaded through the collection helper and the first element
			// taken, so the helper must return at least one entry for this id.
			ArrayList wiL  = getInfoCollection2(trans,winvID,custID,true);
			wi = (WearerInventory)wiL.get(0);
			wi.setWearerEmployment(wemp);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return wi;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	/**
	 * Returns the inventory matching the employment, product and size, or null when none exists;
	 * only the first match is used.
	 */
	@Override
	public WearerInventory hasAlreadyWearerInventory(Transaction trans, long product_id, long size_id, long wearerEmployment_id)  
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		try{
			String sqlStatement = "select wi.wearerinventory_id from wearerinventory wi " +
													 "where wi.weareremployment_id = ? " +
													 "     and wi.product_id = ? " +
													 "     and wi.sizedefinition_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerEmployment_id);
			stmt.setLong(index++, product_id);
			stmt.setLong(index++, size_id);

			rs = stmt.executeQuery();
			if(rs.next()){
				wi = new WearerInventory(rs.getLong(1));
				loadInfo(trans, wi);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wi;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	@Override
	public ArrayList fillInfoForWearerInv(Transaction trans,
																			 ArrayList wearerInv) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList wearerInventory = null;
		try{
			String sqlStatement = " SELECT winv.wearerinventory_id, winv.losschargeinvoiceline_id " +
													 " FROM wearerinventory winv " +
													 " WHERE winv.wearerinventory_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// A null or empty list returns null, not an empty list.
			if(wearerInv == null || wearerInv.size()==0)return wearerInventory;
			wearerInventory = new ArrayList(wearerInv.size());
			Iterator it = wearerInv.iterator();
			while(it.hasNext()){
				// Entries must be Long ids; ids with no matching row are left out, so the result
				// can be shorter than the input.
				long wearerInvIt = ((Long)it.next()).longValue();

				stmt.setLong(1, wearerInvIt);

				rs = stmt.executeQuery();
				int index = 1;
				if (rs.next()) {
					WearerInventory wInv = new WearerInventory(rs.getLong(index++));
		
					long lossInvLineID = rs.getLong(index++);
					// A null loss charge invoice line is kept as null rather than as an id of 0.
					if (rs.wasNull()) {
						wInv.setLossChargeInvoiceLine(null);
					} else {
						wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(lossInvLineID));
					}
					wearerInventory.add(wInv);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wearerInventory;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerInventory;
	}

	@Override
	public void updateQtyToBeReturnedDecreaseMaxForOldWI(Transaction trans,
				long wearerInventoryID, WorkOrderLine workOrderLine,int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = null;

			sqlStatement = "UPDATE WEARERINVENTORY ";

			sqlStatement += " SET ";
			sqlStatement += " QTYTOBERETURNEDDECREASEMAX = QTYTOBERETURNEDDECREASEMAX + ?";
			
			sqlStatement += " , SYSTEMUSER_ID = ?, TIMESTAMP = ? ";	
			// The extra return quantity is only added while circulating inventory is above the
			// maximum; otherwise the row is left unchanged and nothing signals this.
			sqlStatement += "WHERE WEARERINVENTORY_ID = ? and CIRCINVENTORY > MAXINVENTORY";	
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setInt(i++, quantity); // new qty to be returned acc. to qtytodeliver

			stmt.setLong(i++, trans.getSysUserID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, wearerInventoryID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt);
		}
	}

	@Override
	public HashMap getOrderedQtyForWearerInventory(Transaction trans, ArrayList allWI)
					throws ServerArchipelException {
			
		WearerInventory wearerInventory;
		QuantityOrderedDTO quantityOrderedDTO;
		
		HashMap result = new HashMap();
		getAmountsCollectionWearerInventory(trans, allWI, result);

		// If the auto flag cannot be read, the map is returned with only the amounts filled in and
		// no replacement counts.
		Flag autoReplacementFlag = null;

		try {
			autoReplacementFlag = AppServer.getInstance()
							.getAutoFlag(trans,
									4,
									getSession() != null &&
									getSession().getCurrentBusinessUnit() != null &&
									getSession().getCurrentBusinessUnit().getPlant() != null ? 
											getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		}

		for (Iterator it = allWI.iterator(); it.hasNext();) {
			wearerInventory = (WearerInventory)it.next();
			quantityOrderedDTO = (QuantityOrderedDTO)result.get(wearerInventory);
			
			// Inventories missing employment, product, size or finishing method are logged and
			// skipped, so their entries keep only the amounts.
			if (wearerInventory == null || wearerInventory.getWearerEmployment() == null ||
					wearerInventory.getProduct() == null || wearerInventory.getSizeDefinition() == null ||
					wearerInventory.getFinishingMethod() == null) {
				ExceptionHandlerServer.addToLog("Could not read quantityOrdered for WearerInventory: " + wearerInventory);
				continue;
			}
			
			// Unsaved inventories (id -1) with a saved employment are resolved to a stored row by
			// employment, product and size; the id stays -1 when none is found.
			if (wearerInventory.getID() == -1L && wearerInventory.getWearerEmployment().getID() != -1L) {
				WearerInventory wiTemp = getWearerInventory(trans, wearerInventory.getWearerEmployment().getID(),
								wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());
				wearerInventory.setID(wiTemp != null ? wiTemp.getID() : -1L);
			}

			if (quantityOrderedDTO != null) {
				quantityOrderedDTO.setQuantityMax(wearerInventory.getMaxInventory());
				quantityOrderedDTO.setQuantityMaxFree(wearerInventory.getMaxFreeOfCharge());

				quantityOrderedDTO.setQuantityCirc(wearerInventory.getCircInventory());
				quantityOrderedDTO.setQuantityCircFree(wearerInventory.getFreeOfChargerQty());
				quantityOrderedDTO.setQuantitySubstitute(wearerInventory.getNumberOfSubstitutes());
			}

			/* unique non-pool items marked for replacement, charged and free */
			int qtyUniqueItemNonPool = (int)pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(
					trans,
					wearerInventory.getID(), true,
					Boolean.valueOf(false), false);

			int qtyUniqueItemNonPoolFree = (int)pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(
					trans,
					wearerInventory.getID(), true,
					Boolean.valueOf(true), false);

			int qtyNonUniqueItem = 0;
			int qtyNonUniqueItemFree = 0;
			// Non-unique items are only counted when the auto replacement flag exists; without it
			// both counts stay 0.
			if (autoReplacementFlag != null) {
				String sqlSelectNUI = " SELECT count (*) FROM NONUNIQUEITEM A WHERE " + " 1 = 1 ";
				SelectionCriteria sc = new SelectionCriteria();

				sc.addCondition("A.FLAG_ID", 1, Long.valueOf(autoReplacementFlag.getID()), 9);
				sc.addCondition("A.WEARERINVENTORY_ID", 1, Long.valueOf(wearerInventory.getID()), 9);
				sc.addCondition("A.FREEITEM", 1, String.valueOf("N"), 9);

				SelectionCriteria scFree = new SelectionCriteria();
				scFree.addCondition("A.FLAG_ID", 1, Long.valueOf(autoReplacementFlag.getID()), 9);
				scFree.addCondition("A.WEARERINVENTORY_ID", 1, Long.valueOf(wearerInventory.getID()), 9);
				scFree.addCondition("A.FREEITEM", 1, String.valueOf("Y"), 9);

				try {
					qtyNonUniqueItem = ABSUtil.toInt(
							selectOneColumnGeneric(trans .getConnection(),sqlSelectNUI,sc),0);

					qtyNonUniqueItemFree = ABSUtil.toInt(
							selectOneColumnGeneric(trans.getConnection(),sqlSelectNUI,scFree),0);
				} catch (Exception e) {
					// A failed count is treated as no marked items, matching the case of an empty
					// unique item list.
					ExceptionHandlerServer.handle(e);
					qtyNonUniqueItem = 0;//like UniqueItemsNonPool.size() == 0
					qtyNonUniqueItemFree = 0;//like UniqueItemsNonPool.size() == 0
				}
			}

			if (quantityOrderedDTO != null) {
				quantityOrderedDTO.setQuantityMarkedForReplacement(qtyUniqueItemNonPool + qtyNonUniqueItem);
				quantityOrderedDTO.setQuantityMarkedForReplacementFree(qtyUniqueItemNonPoolFree + qtyNonUniqueItemFree);
			}
		}

		return result;
	}
 
	/**
	 * Builds the open-quantity SUM for one wearer inventory as a correlated subquery; WI columns
	 * refer to an outer query row named by wiAlias.
	 */
	private String getSqlAmountsCollectionWearerInventory(int inventoryTriggerFree,
					int inventoryTriggerReplacement, String wiAlias) {

			// The quantity still open per work order line is ordered minus filled minus cancelled,
			// and also minus substitute unless the replacement trigger is -999; for example 10
			// ordered, 3 filled, 2 cancelled, 1 substitute gives 4, or 5 when the trigger is -999.
			String sqlStatement = "SELECT SUM(C.QUANTITYORDERED-C.QUANTITYFILLED-C.QUANTITYCANCELLED" +
									(inventoryTriggerReplacement != -999 ? "-C.QUANTITYSUBSTITUTE) " : ") ") +
									"FROM WORKORDER A,WORKORDERLINE C ";
			// A trigger of -1 leaves out the REASONCODE join and its filter altogether; the join,
			// the WHERE link and the bound parameter are added under the same test, so all three
			// must stay in step.
			if (inventoryTriggerFree != -1) {
				sqlStatement += " , REASONCODE B ";
			}

			if (inventoryTriggerReplacement != -1) {
				sqlStatement += " , REASONCODE D ";
			}

			sqlStatement += "WHERE A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
									"AND A.WORKORDER_ID = C.WORKORDER_ID " +
									"AND C.PRODUCT_LINK_ID = WI.PRODUCT_ID " +
									"AND C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " +
									"AND C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID ";
			if (inventoryTriggerFree != -1) {
				sqlStatement += "AND B.REASONCODE_ID = C.REASONCODE_ID ";
			}
			if (inventoryTriggerReplacement != -1) {
				sqlStatement += "AND D.REASONCODE_ID = A.REASONCODE_ID ";
			}
			// The two status placeholders come before any trigger placeholders, so callers must
			// bind parameters in that order: two statuses, then the free trigger if present, then
			// the replacement trigger if present.
			sqlStatement += "AND A.STATUS_ID <> ? "
										+ "AND A.STATUS_ID <> ? ";
			if (inventoryTriggerFree != -1) {
				// Only the value 5 for the free trigger and 6 for the replacement trigger select
				// rows equal to the bound trigger; every other value excludes it instead.
				if (inventoryTriggerFree != 5) {
					sqlStatement += "AND B.INVENTORYTRIGGER <> ? ";
				} else {
					sqlStatement += "AND B.INVENTORYTRIGGER = ? ";
				}
			}
			if (inventoryTriggerReplacement != -1) {
				if (inventoryTriggerReplacement != 6) {
					sqlStatement += "AND D.INVENTORYTRIGGER <> ? ";
				} else {
					sqlStatement += "AND D.INVENTORYTRIGGER = ? ";
				}
			}
			// rewrite the default "WI" alias to the caller's alias
			return sqlStatement.replaceAll("WI.", wiAlias + ".");
	}
}
