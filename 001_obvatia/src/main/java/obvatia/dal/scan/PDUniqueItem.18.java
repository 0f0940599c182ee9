package obvatia.dal.scan;
import obvatia.bl.HelperService;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {  // NOPMD

	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * Retrieves list of (product, count) pairs, with the expected products in given route and date (if provided)
	 * @param dateOfNextDelivery
	 * @param customerID
	 * @param departmentID
	 * @param routeID
	 * @param showAllInOutscanSortBatch
	 * @param batchNumber
	 * @return ArrayList composed of: ArrayList with the data rows, each row holding the Product and an int array
	 *  with the number of items per wanted stay, and the int array with the total number of items for table's footer
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getExpectedUniqueItems(Transaction trans, Date dateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {
		ArrayList arrayWithAllProducts = null;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		//the result is a Hashtable having Product as key and an array with ints as value; therefore unique products are
		// assured in one query!
		Hashtable expectedProducts = new Hashtable();

		boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");

		long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
		// Without the INTERNALCALC module internalPlantID stays -1. The plant department filters
		// below rely on that value.
		long internalPlantID = (hasInternalCalc) ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitID) : -1l;

		// rcID stays -1 when no route is selected. The delivery scan query uses rcID, not routeID,
		// to decide whether to add the route control placeholders.
		long rcID = -1;

		if (routeID != -1) {//a route was selected
			rcID = HelperService.getIDByCode(trans, "ROUTECONTROL", "ROUTECONTROL_ID",
					"ROUTE_ID", routeID, "DRIVINGDATE", dateOfNextDelivery);
		}

		// If the status lookup fails, -1 is bound as the packing note status, so the packing note
		// subqueries match no note with that status.
		long statusPackingNoteInProgress = -1L;
		try {
			statusPackingNoteInProgress = AppServer.getInstance().getStatusID(
					"PN", "20",
					getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
		}  // try..catch

		long statusPackingNoteFinalized = -1;
		try {
			statusPackingNoteFinalized = AppServer.getInstance().getStatusID(
					"PN", "30",
					getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
		}  // try..catch

		//prepare vars for loop
		int numberOfWantedStays = 0;
		// The index in this array is the column of the count array. With a batch number there are
		// 11 entries, without one 8. Entries left at 0 are columns filled by queries that do not
		// filter on a stay ID.
		long[] expectedStaysID = null;

		// The batch variant adds columns 8 to 10 for the no-delivery counts. The totals array
		// below must stay one shorter than this array.
		if (batchNumber != null && !batchNumber.isEmpty()) {
			expectedStaysID = new long[]{
					getStayInscanID(),  //0   expected products at inscan
					getStayRepairID(),  //1   expected products at repair
					getStayRewashID(),  //2   expected products at rewash
					getStayLateID(),  //3   expected late pieces
					AppServer.getInstance().getStayID(1, 10, getSession().getLocale()),
					0,
					0,
					0,
					0,
					0,
					0,
			};
		} else {
			expectedStaysID = new long[]{
					getStayInscanID(), //expected products at inscan
					getStayRepairID(), //expected products at repair
					getStayRewashID(), //expected products at rewash
					getStayLateID(),    //expected late pieces
					AppServer.getInstance().getStayID(1, 10, getSession().getLocale()),
					0,
					0,
					0,
			};
		}
		numberOfWantedStays = expectedStaysID.length;
		int[] nrsOfItems = null;

		//completeness days
		int maxCompletenessDays = 0;
		try {
			maxCompletenessDays = AppServer.getIntSettingValue("MAXCOMPLETENESSDAYS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting MAXCOMPLETENESSDAYS");
		}  // try..catch

		int compCheckOnUnique = 0;
		try {
			compCheckOnUnique = AppServer.getIntSettingValue("COMPCHECKNONUNIQUE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting COMPCHECKNONUNIQUE");
		}  // try..catch

		int depositStockInCc = -1;
		try {
			depositStockInCc = AppServer.getIntSettingValue("DEPOSITSTOCKINCC");
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DEPOSITSTOCKINCC");
		}
		// Only the value 1 skips stay 37 in the stay range query. A setting that cannot be read
		// leaves -1, so stay 37 is included.
		boolean skipDepositStockItems = (depositStockInCc == 1);
		Date today = new java.sql.Date(System.currentTimeMillis());
		// With MAXCOMPLETENESSDAYS = 14 the date is today minus 14 days. If the setting cannot be
		// read it stays 0, so only items inscanned today or with no inscan date are counted.
		Date minimumInscanDate = ABSUtil.getDatePlusDays(today, -maxCompletenessDays);

		// dayNo stays 0 without a delivery date. It is bound only when the delivery day check is
		// part of the SQL.
		int dayNo = 0;
		if (dateOfNextDelivery != null) {
			dayNo = ABSUtil.getABSDayOfWeek(dateOfNextDelivery);
		}//if

		// A processing business unit of 0 or below falls back to the session's current business
		// unit.
		long businessUnitId = (processingBusinessUnitID > 0 ? processingBusinessUnitID : getSession().getCurrentBusinessUnit().getID());
		int deliveryDateDetermination = -1;
		try {
			deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
		}
		// Only a DELIVERYDETERMINATION of 1 turns off the customer delivery day check. A setting
		// that cannot be read leaves -1, which keeps the check on. Every bind block adds dayNo
		// only when this flag is set.
		boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination != 1);

		//calc nr of items at nr of stays
		try {
			//first part of sql statement will be the same for each stay (the count)
			String sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, COUNT(UNIQUEITEM.UNIQUEITEM_ID) \n";
			String sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON \n"
					+ "              (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = "
					+ getSession().getCurrentLanguage().getID() + " ) \n"
					+ "     , UNIQUEITEM \n";
			String sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n"
					+ "       and UNIQUEITEM.POOLITEM = 2 \n";

			if (hasInternalCalc) {
				sqlWhere += "       AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                   FROM customeractivities ca, productgroup pg \n"
						+ "                   WHERE ca.customer_id = WEARER.CUSTOMER_ID \n"
						+ "                         AND ca.activity_id = pg.activity_id \n"
						+ "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n"
						//if no internal bu is selected there are 2 business units (processing and internal) that can be locations of the uniqueitem in this query
						+ "  AND ca.processbusinessunit_id = ? "
						+ ((internalBusinessUnitID != -1L) ? "  AND " : " OR ")
						+ " ca.internalprocessingbu_id = ? \n"
						+ " ) \n"
				;
			} else {
				sqlWhere += "       AND UNIQUEITEM.BUSINESSUNIT_ID = ? \n";
			}//(external bu) unique item belongs to business unit data is about

			// A LASTINSCANDATE that is null or equal to the 01/01/0001 sentinel always passes, so
			// items that were never inscanned are still counted.
			sqlWhere += "       AND UNIQUEITEM.STATUS_ID in ( ?,  ?) \n"//in circulation, assigned
					+ "       AND (UNIQUEITEM.LASTINSCANDATE >= ? OR nvl(UNIQUEITEM.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n"
					+ "       and not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id \n"
					+ "                       and fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? "
					+ "and z.uniqueitem_id = UNIQUEITEM.UNIQUEITEM_ID) \n";

			//the other part depends on Customer, Department DistributionPoint or Route
			if (customerID != -1) {//a customer was selected
				sqlTables += "     , UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER";
				sqlWhere += "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n"
						+ "       AND WEARER.CUSTOMER_ID = ? \n"
						+ ((checkOnCustomerDeliveryScheme) ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n"
						: "")
						+ "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n"
						+ "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) ";
			} else if (departmentID != -1) {
				sqlTables += ", UNIQUEITEMNONPOOL \n"
						+ ", WEAREREMPLOYMENT left outer join flag f2 on f2.flag_id = WEAREREMPLOYMENT.flag_id and f2.includeincompletnesscheck = 'N' \n"
						+ ", WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n"
						+ ", DISTRIBUTIONPOINT, DEPARTMENT \n";
				sqlWhere += "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n "
						+ "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n"
						+ "       AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n"
						+ "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n"//the department
						+ "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n"
						+ ((checkOnCustomerDeliveryScheme) ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID \n   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n"
						: "")
						+ "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n"
						+ "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n";
			} else if (routeID != -1) {//route selected
				sqlTables += ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER \n";
				sqlWhere += "        and exists (\n"
						+ "        select 1 from STOP\n"
						+ "         LEFT outer JOIN(ROUTESTOP\n"
						+ "         LEFT OUTER JOIN DELIVERYPOINT\n"
						+ "         ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER\n"
						+ "        WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n"
						+ "        and WEARER.CUSTOMER_ID=CUSTOMER.CUSTOMER_ID\n"
						+ "        and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR\n"
						+ "         (( select locker.DELIVERYPOINT_ID from locker where locker.locker_id = WEAREREMPLOYMENT.locker_id)  = ROUTESTOP.DELIVERYPOINT_ID) OR\n"
						+ "         WEAREREMPLOYMENT.DELIVERYPOINT_ID = ROUTESTOP.DELIVERYPOINT_ID)\n"
						+ "         AND STOP.ROUTECONTROL_ID = ? \n"
						+ "         AND STOP.STATUS IN (" + 0
						+ ", " + 3 + ") ) \n"
						+ "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n"
						+ ((checkOnCustomerDeliveryScheme) ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n"
						: "")
						+ "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n"
						+ "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n";
			}


			String groupBy = " group by PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION ";

			String sqlStatement = sqlColumns + sqlTables + sqlWhere
					+ " AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? ";
			String sqlStatementLatePieces = sqlColumns + sqlTables + sqlWhere;
			//prepared statement
			int substractWantedStays = (batchNumber != null && !batchNumber.isEmpty()) ? 6 : 3;
			stmt = con.prepareStatement(sqlStatement
					+ " AND UNIQUEITEM.STAY_ID = ? "
					+ groupBy);
			// The loop runs over columns 0 to 4. With a batch number it is 11 minus 6, without one
			// 8 minus 3, so both give 5. The later columns are filled by the separate queries
			// below.
			for (int crtStay = 0; crtStay < numberOfWantedStays - substractWantedStays; crtStay++) {
				// Column 3 (late pieces) is counted after this loop with its own statement,
				// because late pieces must not be limited by the planned delivery date.
				if (crtStay == 3) { // skip i.e., late pieces will be handled separately
					continue;
				}
				// The binding order must match the placeholder order in sqlStatement: business
				// unit(s), the two statuses, minimum inscan date, flag start date, the selection
				// parameters, planned delivery date, then stay. Adding or moving a placeholder in
				// the SQL means changing every bind block below.
				int index = 1;
				if (hasInternalCalc) {//processing and internal business unit can be used
					stmt.setLong(index++, businessUnitId);
					// When no internal business unit is chosen the SQL joins the two business unit
					// conditions with OR, so the processing unit is bound a second time. An item
					// then matches on either column.
					stmt.setLong(index++, (internalBusinessUnitID != -1L) ? internalBusinessUnitID : businessUnitId);
				} else {//only the processing business unit can be used
					stmt.setLong(index++, businessUnitId);
				}
				// For column 4 both values of the STATUS_ID IN list become the assigned status, so
				// that column counts only assigned items. The other columns count items that are
				// in circulation or assigned.
				if (crtStay == 4) {
					stmt.setLong(index++, getStatusAssignedID());
				} else {
					stmt.setLong(index++, getStatusInCirculationID());
				}
				stmt.setLong(index++, getStatusAssignedID());

				stmt.setDate(index++, minimumInscanDate);
				// This date fills the UNIQUEITEMFLAG STARTDATE placeholder. Flags that start after
				// the next delivery do not exclude the item.
				stmt.setDate(index++, dateOfNextDelivery);

				if (customerID != -1) {//a customer was selected
					stmt.setLong(index++, customerID);
					if (checkOnCustomerDeliveryScheme) {
						stmt.setInt(index++, dayNo);
					}//dayNo
					stmt.setDate(index++, dateOfNextDelivery);
					stmt.setDate(index++, dateOfNextDelivery);
				} else if (departmentID != -1) {
					stmt.setLong(index++, departmentID);
					if (checkOnCustomerDeliveryScheme) {
						stmt.setInt(index++, dayNo);
					}//dayNo
					stmt.setDate(index++, dateOfNextDelivery);
					stmt.setDate(index++, dateOfNextDelivery);
				} else if (routeID != -1) {
					// The same order as in the loop, for a statement without the planned delivery
					// date placeholder.
					stmt.setLong(index++, rcID);//rcID will be -1 if no RouteControl with the given RouteID to the given Date was found
					if (checkOnCustomerDeliveryScheme) {
						stmt.setInt(index++, dayNo);
					}//dayNo
					stmt.setDate(index++, dateOfNextDelivery);
					stmt.setDate(index++, dateOfNextDelivery);
				}//else; no selection
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setLong(index++, expectedStaysID[crtStay]);


				rs = stmt.executeQuery();
				countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
			}
			//-------------------------------------
			int crtStay = 3;
			// The loop statement is closed before the late-pieces statement takes its place.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatementLatePieces
					+ " AND UNIQUEITEM.STAY_ID = ? "
					+ groupBy);
			// late pieces, without the planned delivery date filter
			int index = 1;
			if (hasInternalCalc) {//processing and internal business unit can be used
				stmt.setLong(index++, businessUnitId);
				stmt.setLong(index++, (internalBusinessUnitID != -1L) ? internalBusinessUnitID : businessUnitId);
			} else {//only the processing business unit can be used
				stmt.setLong(index++, businessUnitId);
			}
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, getStatusAssignedID());
			stmt.setDate(index++, minimumInscanDate);
			stmt.setDate(index++, dateOfNextDelivery);
			if (customerID != -1) {//a customer was selected
				stmt.setLong(index++, customerID);
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			} else if (departmentID != -1) {
				stmt.setLong(index++, departmentID);
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			} else if (routeID != -1) {
				stmt.setLong(index++, rcID);//rcID will be -1 if no RouteControl with the given RouteID to the given Date was found
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			}//else; no selection
			// crtStay is 3 here, which is the late stay.
			stmt.setLong(index++, expectedStaysID[crtStay]);

			rs = stmt.executeQuery();
			countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
			DbUtils.close(stmt);

			// items in stays 33..99 of the given stay type
			sqlStatement = sqlColumns + sqlTables
							+ ", STAY "
							+ sqlWhere
							+ "       AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? \n"
							+ "       AND UNIQUEITEM.STAY_ID = STAY.STAY_ID \n"
							+ "       AND STAY.STAYTYPE = ? \n"
							+ "       AND STAY.STAYNR >= 33 AND STAY.STAYNR <= 99 \n"
							+ "       AND STAY.STAYNR <> 36 \n"
							+ ((skipDepositStockItems) ? "       AND STAY.STAYNR <> 37 " : " ");

			// Items in a garment batch scan of type 0 whose batch status is below 4 are left out.
			// The two placeholders are bound at the end.
			if (isGarmentBatchSort) {
				sqlStatement += "   AND NOT EXISTS (SELECT 1 FROM GARMENTBATCHSCAN GBS, GARMENTBATCH GB \n"
									+ "                     WHERE GBS.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
									+ "                     AND GB.GARMENTBATCH_ID = GBS.GARMENTBATCH_ID \n"
									+ "                     AND GBS.SCANTYPE = ? \n"
									+ "                     AND GB.BATCHSTATUS < ? \n"
									+ ")";
			}

			sqlStatement += groupBy;
			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			if (hasInternalCalc) {//processing and internal business unit can be used
				stmt.setLong(index++, businessUnitId);
				stmt.setLong(index++, (internalBusinessUnitID != -1L) ? internalBusinessUnitID : businessUnitId);
			} else {//only the processing business unit can be used
				stmt.setLong(index++, businessUnitId);
			}
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, getStatusAssignedID());
			stmt.setDate(index++, minimumInscanDate);
			stmt.setDate(index++, dateOfNextDelivery);
			if (customerID != -1) {//a customer was selected
				stmt.setLong(index++, customerID);
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			} else if (departmentID != -1) {
				stmt.setLong(index++, departmentID);
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			} else if (routeID != -1) {
				stmt.setLong(index++, rcID);//rcID will be -1 if no RouteControl with the given RouteID to the given Date was found
				if (checkOnCustomerDeliveryScheme) {
					stmt.setInt(index++, dayNo);
				}//dayNo
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
			}//else; no selection

			stmt.setDate(index++, dateOfNextDelivery); // next delivery date
			// Binds STAY.STAYTYPE = 1.
			stmt.setInt(index++, 1);
			// These binds must come after the stay type, because the NOT EXISTS clause is appended
			// after it in the SQL.
			if (isGarmentBatchSort) {
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 4);
			}

			rs = stmt.executeQuery();

			countNoOfProductsPerWantedStay(rs, expectedProducts, 5, numberOfWantedStays);
			// The statement is closed before the delivery scan statement replaces it.
			stmt.close();

			// ---------------------------------------------------------------------------
			// expected products from delivery scans of items at customer
			sqlColumns = " PRODUCT.PRODUCT_ID, PRODUCT.CODE"
					+ " , (SELECT PRODUCT_DESC.DESCRIPTION FROM PRODUCT_DESC WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "    AND PRODUCT_DESC.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") PRODUCT_DESC_DESCRIPTION "
					+ ", COUNT( UNIQUEITEM.UNIQUEITEM_ID) \n";
			sqlTables = "FROM PRODUCT, UNIQUEITEM, DELIVERYSCAN \n";
			sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n"
					+ "       AND (UNIQUEITEM.STATUS_ID = ? OR UNIQUEITEM.STATUS_ID = ?) \n"
					+ "       AND UNIQUEITEM.STAY_ID = ? \n"
					+ "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
					+ "       and  (DELIVERYSCAN.outscannodelivery = 0 or DELIVERYSCAN.outscannodelivery = 2 ) "
					+ "       AND (DELIVERYSCAN.BUSINESSUNIT_ID = ? "
					+ ((hasInternalCalc) ? (((internalBusinessUnitID != -1L) ? " AND " : " OR ") + " DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ?") : "")
					+ " ) \n"
					+ "       AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n"
					+ "             (SELECT 0 from DUAL"  // all not yet finalized DA's or delivery basket with workflow
					+ "                UNION ALL \n"
					+ "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
					+ "              WHERE PN2.ORIGIN = 2 \n"
					+ "                    AND PN2.STATUS_ID = ? \n"
					+ "                    AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID \n"
					+ "                    AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n"
					+ (((customerID == -1) && (departmentID == -1)) ? "" : "\t AND PN2.DELIVERYDATE = ? \n")
					+ ((rcID != -1) ? " and pn2.routecontrol_id = ? " : " ")
					+ ") \n"
					+ "           )\n"
					+ "";

			//depending on which is supplied (customer/department or route); for all stops!
			if (customerID != -1) {//a customer was selected
				// The index hint sits inside a comment in the SQL text and has no effect on which
				// rows are selected.
				sqlColumns = "SELECT /* --+index(deliveryscan XSP4DELIVERYSCAN) */ \n" + sqlColumns;
				sqlTables += ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER \n";
				sqlWhere += "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n"
						+ "       AND WEARER.CUSTOMER_ID = ? \n"
						+ "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID"
						+ "       AND coalesce( deliveryscan.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n"
						+ "                ";
			} else if (departmentID != -1) {

				// Unlike the customer branch this hint uses a line comment, so it must stay on its
				// own line before the column list.
				sqlColumns = "SELECT --+index(deliveryscan XSP2DELIVERYSCAN) \n" + sqlColumns;
				sqlTables += ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, DISTRIBUTIONPOINT \n";
				sqlWhere += "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n"
						+ "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n"//the department
						+ "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n"
						+ "       AND DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n"
						+ "       AND coalesce( DELIVERYSCAN.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n"
						+ "";
			} else if (rcID != -1) {//route via stop => deliveryscan (ROUTECONTROL_ID)
				// Without a customer, department or route, sqlColumns gets no SELECT prefix.
				sqlColumns = "SELECT " + sqlColumns;
				sqlTables += ", ROUTECONTROL \n";
				sqlWhere += "   and exists\n"
						+ " (select 1  "
						+ "          from STOP  "
						+ "          LEFT outer JOIN(ROUTESTOP  "
						+ "          LEFT OUTER JOIN DELIVERYPOINT  "
						+ "            ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER  "
						+ "         WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID  "
						+ "           and DELIVERYSCAN.Customer_Link_Id = CUSTOMER.CUSTOMER_ID  "
						+ "           and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR  "
						+ "               DELIVERYSCAN.DELIVERYPOINT_LINK_ID =  "
						+ "               ROUTESTOP.DELIVERYPOINT_ID)  "
						+ "           AND STOP.ROUTECONTROL_ID = ?  "
						+ "           AND STOP.STATUS IN (" + 0 + ", " + 3 + "))  "
						+ "   AND ROUTECONTROL.ROUTECONTROL_ID=DELIVERYSCAN.ROUTECONTROL_ID  "
						+ "   AND ROUTECONTROL.DRIVINGDATE <= ? ";

			}

//to overcome the difference between old and new flow for assgined/plantdepartmnet, if the user chose an internal plant department
			if(hasInternalCalc && plantDepartmentSelection == 0){
				// Under the internal calculation flow, selection 0 becomes 4 when an internal
				// plant is known but no internal plant department is chosen. The filter SQL and
				// its binds both use the rewritten value.
				plantDepartmentSelection = (internalPlantID != -1L && internalPlantDepartmentID == -1L) ? 4 : plantDepartmentSelection;
			}
			sqlWhere += getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);
			sqlStatement = sqlColumns + sqlTables + sqlWhere + " \n "
					+ " GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";


			stmt = con.prepareStatement(sqlStatement);

			//Set parameters
			int indexN = 1;

			// The bind order follows sqlWhere: statuses, stay, business unit(s), packing note
			// status, optional delivery date, optional route control, the selection parameters,
			// then the plant department filter.
			stmt.setLong(indexN++, getStatusInCirculationID());
			stmt.setLong(indexN++, getStatusAssignedID());
			stmt.setLong(indexN++, getStayAtCustomerID());

			stmt.setLong(indexN++, businessUnitId);
			if (hasInternalCalc) {
				stmt.setLong(indexN++, (internalBusinessUnitID != -1L) ? internalBusinessUnitID : businessUnitId);
			}
			stmt.setLong(indexN++, statusPackingNoteInProgress);
			// 20 = Status - packingnote - in progress
			if ((customerID != -1) || (departmentID != -1)) { // if customer or dprtm selected also filter on pn delivery date
				stmt.setDate(indexN++, dateOfNextDelivery);
			}
			if (rcID != -1) {  //...., but additionally if route selected, filter on this route control
				stmt.setLong(indexN++, rcID);
			}
			if (customerID != -1) {
				stmt.setLong(indexN++, customerID);
				stmt.setDate(indexN++, dateOfNextDelivery);
			} else if (departmentID != -1) {
				stmt.setLong(indexN++, departmentID);
				stmt.setDate(indexN++, dateOfNextDelivery);
			} else if (rcID != -1) {//same driving date!!
				stmt.setLong(indexN++, rcID);
				stmt.setDate(indexN++, dateOfNextDelivery);
			}
			// The helper continues from indexN and returns the next free index. It must run last
			// because its SQL is appended last.
			indexN = bindVariablesForPlantDepartmentFilter(stmt, indexN, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			// Delivery scan counts go to column 6. The clean count deliveries below are added to
			// the same column.
			countNoOfProductsPerWantedStay(rs, expectedProducts, 6, numberOfWantedStays);

			if ( batchNumber != null && !batchNumber.isEmpty() ) {
				// The three calls fill columns 8, 9 and 10. They exist only in the batch layout.
				getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, batchNumber,
						8, 6);
				getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, batchNumber,
						9, 5);
				getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, batchNumber,
						10, 4);
			}

			// Runs only when COMPCHECKNONUNIQUE is 0 and the outscan sort batch asks for
			// everything. The counts go to column 7.
			if (compCheckOnUnique == 0 && showAllInOutscanSortBatch) {

				rs.close();
				stmt.close();

				sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";
				sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC \n"
						+ "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = "
						+ getSession().getCurrentLanguage().getID() + ") \n"
						+ "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";
				sqlWhere = " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n"
						+ "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n"
						+ "             (SELECT 0 from DUAL"  // all not yet finalized DA's or delivery basket with workflow
						+ "                UNION ALL \n"
						+ "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "              WHERE PN2.ORIGIN = 2 \n"
						+ "                    AND PN2.STATUS_ID = ? \n"
						+ "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n"
						+ "                    AND PN2.DELIVERYDATE = ?) \n"
						+ "           ) \n"
						+ "       AND DV.DELIVERYDATE <= ? \n"
						+ "       AND DV.ORIGIN between 2 and 8 \n"
						+ "       and DV.ORIGIN <> 5 \n"
						+ "       AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n"
						+ "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n"
						+ "       AND not (DV.Amount < 0 AND DV.UpdateRentQty = 'Y') \n";
				// work for a customer of the current selected bu
				sqlWhere += "       AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                   FROM customeractivities ca, productgroup pg \n"
						+ "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n"
						+ "                         AND ca.activity_id = pg.activity_id \n"
						+ "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n"
						+ "                         AND ca.processbusinessunit_id = ?";// businessUnitId

				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					sqlWhere += "                         AND ca.internalprocessingbu_id = ?";
				}
				sqlWhere += ") \n";

				if (customerID != -1) {//a customer was selected
					sqlWhere += "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
				} else if (departmentID != -1) {//department id only (not also customer id)!!!
					sqlWhere += "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
				} else if (routeID != -1) {
					sqlWhere += "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) \n";
				}//else; no selection

				sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
				stmt = con.prepareStatement(sqlStatement);

				indexN = 1;
				stmt.setLong(indexN++, statusPackingNoteInProgress);
				// The first date binds the packing note delivery date, the second the DV delivery
				// date limit.
				stmt.setDate(indexN++, dateOfNextDelivery);
				stmt.setDate(indexN++, dateOfNextDelivery);

				stmt.setLong(indexN++, businessUnitId);
				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					stmt.setLong(indexN++, internalBusinessUnitID);
				}

				if (customerID != -1) {//a customer was selected
					stmt.setLong(indexN++, customerID);
				} else if (departmentID != -1) {//a department was selected
					stmt.setLong(indexN++, departmentID);
				} else if (routeID != -1) {
					stmt.setLong(indexN++, routeID);
				}//else; no selection

				rs = stmt.executeQuery();

				countNoOfProductsPerWantedStay(rs, expectedProducts, 7, numberOfWantedStays);
				rs.close();
				stmt.close();

				// The same day numbering as dayNo, but it is read without a null check on the
				// date.
				int day_id = ABSUtil.getABSDayOfWeek(dateOfNextDelivery);

				sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(SVA.amount) \n";
				sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
						"             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") \n" +
						"     , standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV \n" +
						"     , PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT \n";
				// standard delivery amounts of the day, unless a finalized packing note already covers the product
				sqlWhere = "where svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID \n" +
						"      AND PD.DISTRIBUTIONPOINT_ID = SV.distributionpoint_id \n" +
						"      AND SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID \n" +
						"      AND SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID \n" +
						"      AND SV.distributionpoint_id = DISTRIBUTIONPOINT.distributionpoint_id \n" +
						"      AND SVA.Day_Id = ? \n" +
						"      AND PD.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
						"      AND NOT exists (select 1 from packingnote PN ,Packingnoteline PNL \n" +
						"                      where PNL.Product_Id = PD.PRODUCT_ID \n" +
						"                            AND PNL.STANDARDAMOUNT > 0 \n" +
						"                            AND PNL.Packingnote_Id = PN.Packingnote_Id \n" +
						"                            AND PN.STATUS_ID = ? \n" +
						"                            AND PN.Deliverydate <= ? \n" +
						"                            AND PN.Distributionpoint_Id = SV.Distributionpoint_Id \n" +
						"                      ) \n";
				if (customerID != -1) {
					sqlTables += ", DEPARTMENT \n";
					sqlWhere += "      and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id \n" +
							"      and DEPARTMENT.customer_id = ? \n";
				} else if (departmentID != -1) {//department id only (not also customer id)!!!
					sqlWhere += "      and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
				} else if (routeID != -1) {
					sqlTables += ", DEPARTMENT \n";
					sqlWhere += "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n";
					sqlWhere += "      AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
				}//else; no selection

				sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
				stmt = con.prepareStatement(sqlStatement);

				indexN = 1;
				stmt.setInt(indexN++, day_id);
				stmt.setLong(indexN++, statusPackingNoteFinalized);
				stmt.setDate(indexN++, dateOfNextDelivery);

				if (customerID != -1) {//a customer was selected
					stmt.setLong(indexN++, customerID);
				} else if (departmentID != -1) {//a department was selected
					stmt.setLong(indexN++, departmentID);
				} else if (routeID != -1) {
					stmt.setLong(indexN++, routeID);
				}//else; no selection

				rs = stmt.executeQuery();

				// This adds to column 7, on top of the delivery variation counts.
				countNoOfProductsPerWantedStay(rs, expectedProducts, 7, numberOfWantedStays);

			}  // if unique

			// When the previous block ran, rs and stmt hold the standard delivery query. Otherwise
			// they hold the delivery scan query. Either way they are closed here before reuse.
			if (compCheckOnUnique == 0) {

				rs.close();
				stmt.close();

				sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";
				sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC "
						+ "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = "
						+ getSession().getCurrentLanguage().getID() + ") \n"
						+ "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";
				sqlWhere = " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n"
						+ "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n"
						+ "             (SELECT 0 from DUAL"  // all not yet finalized DA's or delivery basket with workflow
						+ "                UNION ALL \n"
						+ "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "              WHERE PN2.ORIGIN = 2 \n"
						+ "                    AND PN2.STATUS_ID = ? \n"
						+ "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n"
						+ "                    AND PN2.DELIVERYDATE = ?) \n"
						+ "           ) \n"
						+ "       AND DV.DELIVERYDATE <= ? \n"
						+ "       AND DV.AMOUNT > 0 \n"
						+ "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n"
						+ "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n"
						+ "       AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n";

				// The plant department filter has four forms. A chosen internal plant department,
				// or else the internal plant. A chosen processing plant department, or a null one.
				// Otherwise a plant comparison, unless the selection is 3. The binds at 761 must
				// follow the same branches.
				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					if (internalPlantDepartmentID > 0) {
						sqlWhere += " \n"
								+ "       AND DV.PLANTDEPARTMENT_ID = ? ";
					} else {
						sqlWhere += " \n"
								+ "       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
					}
				} else if (processingPlantDepartmentID > 0) {
					sqlWhere += " \n"
							+ "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
				} else if (plantDepartmentSelection != 3) {
					// Selection 2 gives "!=", and every other value except 3 gives "=". DV rows
					// without a plant department always pass.
					String operation = " = ";
					switch (plantDepartmentSelection) {
						case 1:
							operation = " = ";
							break;
						case 2:
							operation = " != ";
							break;
					}
					sqlWhere += " \n"
							+ " AND ( \n"
							+ "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n"
							+ "    OR \n"
							+ "  (? " + operation +
							" (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n"
							+ "     )";
				}
				sqlWhere += "       AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                   FROM customeractivities ca, productgroup pg \n"
						+ "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n"
						+ "                         AND ca.activity_id = pg.activity_id \n"
						+ "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n"
						+ "                         AND ca.processbusinessunit_id = ?"; // processingBusinessUnitID
				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					sqlWhere += "                         AND ca.internalprocessingbu_id = ?";
				}
				sqlWhere += ") \n";

				if (customerID != -1) {//a customer was selected
					sqlWhere += "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
				} else if (departmentID != -1) {//a department was selected
					sqlWhere += "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
				} else if (routeID != -1) {
					sqlWhere += "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
				}//else; no selection

				sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
				stmt = con.prepareStatement(sqlStatement);

				indexN = 1;
				stmt.setLong(indexN++, statusPackingNoteInProgress);
				stmt.setDate(indexN++, dateOfNextDelivery);
				stmt.setDate(indexN++, dateOfNextDelivery);


				stmt.setInt(indexN++, 1);
				stmt.setInt(indexN++, 5);

				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					if (internalPlantDepartmentID > 0L) {
						stmt.setLong(indexN++, internalPlantDepartmentID);
					} else {
						stmt.setLong(indexN++, internalPlantID);
					}
				} else if (processingPlantDepartmentID > 0) {
					stmt.setLong(indexN++, processingPlantDepartmentID);
				} else if (plantDepartmentSelection != 3) {
					stmt.setLong(indexN++, processingPlantID);
				}

				// This binds processingBusinessUnitID as passed, not the businessUnitId fallback
				// used in the other queries.
				stmt.setLong(indexN++, processingBusinessUnitID);
				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					stmt.setLong(indexN++, internalBusinessUnitID);
				}

				if (customerID != -1) {//a customer was selected
					stmt.setLong(indexN++, customerID);
				} else if (departmentID != -1) {//a department was selected
					stmt.setLong(indexN++, departmentID);
				} else if (routeID != -1) {
					stmt.setLong(indexN++, routeID);
				}//else; no selection

				rs = stmt.executeQuery();

				countNoOfProductsPerWantedStay(rs, expectedProducts, 0, numberOfWantedStays);
				stmt.close();

				// clean count deliveries
				sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n";
				sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC "
						+ "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = "
						+ getSession().getCurrentLanguage().getID() + ") \n"
						+ "     , CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT, DEPARTMENT \n";
				sqlWhere = "WHERE PRODUCT.PRODUCT_ID = CCD.PRODUCT_ID \n"
						+ "      AND ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
						+ "             (SELECT 0 from DUAL"  // all not yet finalized DA's or delivery basket with workflow
						+ "                UNION ALL \n"
						+ "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "              WHERE PN2.ORIGIN = 2 \n"
						+ "                    AND PN2.STATUS_ID = ? \n"
						+ "                    AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n"
						+ "                    AND PN2.DELIVERYDATE = ?) \n"
						+ "           ) \n"
						+ "      AND CCD.DELIVERYDATE <= ? \n"
						+ "      AND CCD.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n"
						+ "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n"
						+ "      AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                  FROM customeractivities ca, productgroup pg, product p \n"
						+ "                  WHERE ca.customer_id = DEPARTMENT.customer_id \n"
						+ "                        AND ca.activity_id = pg.activity_id \n"
						+ "                        AND pg.productgroup_id = p.productgroup_id \n"
						+ "                        AND p.product_id = CCD.product_id \n"
						+ "                        AND ca.processbusinessunit_id = ? "
						+ ((hasInternalCalc && internalBusinessUnitID != -1L) ? "                        AND ca.internalprocessingbu_id = ? " : "")
						+ "                  ) \n";

				if (customerID != -1) {//a customer was selected
					sqlWhere += "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
				} else if (departmentID != -1) {//a department was selected
					sqlWhere += "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
				} else if (routeID != -1) {
					sqlWhere += "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n"
							+ "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
				}//else; no selection

				sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
				stmt = con.prepareStatement(sqlStatement);

				indexN = 1;
				stmt.setLong(indexN++, statusPackingNoteInProgress);
				stmt.setDate(indexN++, dateOfNextDelivery);
				stmt.setDate(indexN++, dateOfNextDelivery);

				stmt.setLong(indexN++, businessUnitId);
				if (hasInternalCalc && internalBusinessUnitID != -1L) {
					stmt.setLong(indexN++, internalBusinessUnitID);
				}

				if (customerID != -1) {//a customer was selected
					stmt.setLong(indexN++, customerID);
				} else if (departmentID != -1) {//a department was selected
					stmt.setLong(indexN++, departmentID);
				} else if (routeID != -1) {
					stmt.setLong(indexN++, routeID);
				}//else; no selection

				rs = stmt.executeQuery();

				countNoOfProductsPerWantedStay(rs, expectedProducts, 6, numberOfWantedStays);

		}
			// Products are Hashtable keys, so each product appears in one row, with all its
			// columns merged.
			if (expectedProducts == null || expectedProducts.keySet() == null) {
					return null;   //-1 and not new ArrayList(), because if the ArrayList is not null,
				// the Table component creates automatically a count column!
			}

			ArrayList arrayWithData = new ArrayList(); //a list that contains Products and list with their count
			int[] totalNrsOfItems ; //a list that contains the count of all products
			if ( batchNumber != null && !batchNumber.isEmpty() ) {
				// 10 totals for the 11-entry stay array, 7 for the 8-entry one. The loop below
				// sums numberOfWantedStays - 1 columns, so the lengths must keep this relation.
				totalNrsOfItems = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			}
			else
			{totalNrsOfItems = new int[]{ 0, 0, 0, 0, 0, 0, 0};	}

			Iterator it = expectedProducts.keySet().iterator();
			while (it.hasNext()) {
				Product crtProduct = (Product) it.next();

				// Each row is [Product, int[] counts]. The counts array is the one stored in the
				// Hashtable, not a copy.
				ArrayList oneDataRow = new ArrayList(2);
				oneDataRow.add(crtProduct);

				nrsOfItems = (int[]) expectedProducts.get(crtProduct);
				oneDataRow.add(nrsOfItems);
				// Only the first numberOfWantedStays - 1 columns are totalled. For example,
				// without a batch number, 8 stays give 7 total columns.
				for (int k = 0; k < numberOfWantedStays - 1; k++) {
					totalNrsOfItems[k] += nrsOfItems[k];
				}

				arrayWithData.add(oneDataRow);
			}//end while
			expectedProducts = null;

			// The result is [rows, totals]. It stays null when a SQLException is handled in the
			// catch below.
			arrayWithAllProducts = new ArrayList(2);
			arrayWithAllProducts.add(arrayWithData);
			arrayWithAllProducts.add(totalNrsOfItems);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// This closes the last result set and statement on every path. The connection belongs
			// to the transaction and stays open.
			DbUtils.close(rs, stmt);
		}

		return arrayWithAllProducts;
	}

}
