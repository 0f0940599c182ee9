package obvatia.dal.scan;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Builds the completeness overview for one customer at one distribution point. Five queries each
 * add their figures to one ScanAndCount line per product, finishing method and size.
 */
@Repository
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class PDUniqueItem extends
		PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	// Returns one ScanAndCount per product, finishing method and size, in the order the rows are
	// first met. It returns null if an exception is thrown before the list is created, and a
	// partly filled list if one is thrown later.
	@Override
	public ArrayList getScansAndCountsPerDistributionPoint(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
		// The connection belongs to the transaction and is never closed here; only statements and
		// result sets are closed.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// When this flag is set, the INTERNAL_* conditions are read, extra WHERE clauses are added
		// and extra binds are made. The SQL text and the binds must switch on the same flag.
		boolean hasInternalCalc = false;
		try {
		    // Check if the INTERNALCALC-module is available
			hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
		}
		catch (Exception e) {
			// A failed module lookup is only logged, so the module is then treated as absent.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");
		}
		
		// If the setting cannot be read, this stays 0 and the minimum inscan date becomes today.
		int maxCompletenessDays = 0;
		try {
			maxCompletenessDays = AppServer.getIntSettingValue("MAXCOMPLETENESSDAYS");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting MAXCOMPLETENESSDAYS");
		}
		
		// If the lookup fails, -1 matches no packing note status. Only rows without a packing note
		// then pass the packing note filters.
		long statusPackingNoteInProgress = -1;
		try {
			statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
		}

		// The default -1 keeps the stay number 37 filter off; only the value 1 turns it on.
		int depositStockInCc = -1;
		try {
			depositStockInCc = AppServer.getIntSettingValue("DEPOSITSTOCKINCC");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DEPOSITSTOCKINCC");
		}
		// When set, unique items in stay number 37 are left out of the scans-in query.
		boolean skipDepositStockItems = depositStockInCc == 1;
		
		// Calculate the completeness of the deliveries for a maximum of x days in the past
		Date today = new Date(System.currentTimeMillis());
		// Example: with MAXCOMPLETENESSDAYS = 7, an item last inscanned more than 7 days before
		// today is not counted as scanned in.
		Date minimumInscanDate = ABSUtil.getDatePlusDays(today, -maxCompletenessDays);
		// Stays 0 when no next delivery date is given. It is only bound when the customer delivery
		// day check is on.
		int dayNo = 0;

		// The size star row of the customer product list stands for every size. See the size
		// clause in the shared WHERE text.
		long sizeStarID = getSizeStarID(trans);
		// -1 means the condition was not given. It is still bound as is and then matches no rows
		// in ID comparisons.
		long distributionPointID = -1;
		long deliveryPointID = -1;
		long customerID = -1;
		Date dateOfNextDelivery = null;
		long processingPlantID = -1;
		long processingBusinessUnitID = -1;
		long processingPlantDepartmentID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		long internalPlantDepartmentID = -1;
		
		// Each condition value is cast directly. A value of another type throws ClassCastException
		// before the try block below, so that exception reaches the caller.
		if (conditions != null) {
			SelectionCriteria.ConditionObject co = null;
			
			co = conditions.getConditionForField("CUSTOMER_ID");
			if (co != null) {
			    customerID = ((Long)(co.value)).longValue();
			}
			co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");
			if (co != null) {
			    distributionPointID = ((Long)(co.value)).longValue();
			}
			co = conditions.getConditionForField("DELIVERY_POINT_ID");
			if (co != null) {
			    deliveryPointID = ((Long)(co.value)).longValue();
			}
			co = conditions.getConditionForField("NEXT_DELIVERY_DATE");
			if (co != null) {
			    // Without this date, every date bind is SQL NULL. Comparisons with NULL are never
			    // true, so the queries return no rows.
			    dateOfNextDelivery = (Date)(co.value);
			}
			
			// The day number is derived only when a date is known; otherwise dayNo keeps 0.
			if (dateOfNextDelivery != null) {
				dayNo = ABSUtil.getABSDayOfWeek(dateOfNextDelivery);
			}
			
			co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
			if (co != null) {
			    processingBusinessUnitID = ((Long)(co.value)).longValue();
			}
			co = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if (co != null) {
			    processingPlantID = ((Long)(co.value)).longValue();
			}
			co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
			if (co != null) {
			    processingPlantDepartmentID = ((Long)(co.value)).longValue();
			}
			// INTERNAL_* conditions are ignored unless the INTERNALCALC module is present.
			if (hasInternalCalc) {
				co = conditions.getConditionForField("INTERNAL_PLANT_ID");
				if (co != null) {
				    internalPlantID = ((Long)(co.value)).longValue();
				}
				co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
				if (co != null) {
				    internalBusinessUnitID = ((Long)(co.value)).longValue();
				}
				co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
				if (co != null) {
				    internalPlantDepartmentID = ((Long)(co.value)).longValue();
				}
			}
		}
		
		// Only the value 1 switches off the customer delivery day join. The default -1 keeps it
		// on.
		int deliveryDateDetermination = -1;
		try {
			deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
		}
		
		try {
			// should we take into account the actual delivery day for the completeness check?
			boolean checkOnCustomerDelivery = (deliveryDateDetermination != 1);
			// These nine columns are shared by every query, so the aggregate is always column 10
			// and the unique pool item flag is column 11.
			String sqlStatementColumns = "SELECT PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, \n" +
							             "       PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, \n" +
							             "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, \n";
			// The three LANGUAGE_ID placeholders are the first three binds of every query. The
			// text ends in a comma so that each query can append its own fact table.
			String sqlStatementTables = " FROM PRODUCTLISTPERCUSTOMER PLPC \n" +
							            "      , PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ? \n" +
							            "      , SIZEDEFINITION LEFT OUTER JOIN SIZEDEFINITION_DESC ON  SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and LANGUAGE_ID = ? \n" +
							            "      , FINISHINGMETHOD LEFT OUTER JOIN FINISHINGMETHOD_DESC ON FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and LANGUAGE_ID = ? \n" +
							            "      , ";
			// Shared WHERE text. The binds are customer, date, date, two excluded merchandise
			// types, size star, date and size star. A size star row counts for every size that has
			// no specific row of its own that is already active. Any other row counts only for its
			// own size.
			String sqlStatementWhere = " where PLPC.CUSTOMER_ID = ? \n" +
									   "       and PLPC.DATEACTIVE < ? \n" +
									   "       AND PLPC.DATEINACTIVE > ? \n" +
									   "       AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
									   "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
									   "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
									   "       AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
									   "       AND ( (PLPC.SIZEDEFINITION_ID = ? \n" +
									   "              and \n" +
									   "              not exists (select PLPC2.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC2 where \n" +
									   "                          PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID AND \n" +
									   "                          PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID AND \n" +
									   "                          PLPC2.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND \n" +
									   "                          PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND \n" +
									   "                          PLPC2.DATEACTIVE < ?) \n" +
									   "             ) \n" +
									   "            or \n" +
									   "             (PLPC.SIZEDEFINITION_ID != ? and PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
									   "           ) \n";
			// Adds the processing and internal business unit binds, in that order, right after the
			// shared size binds.
			if (hasInternalCalc) {
				sqlStatementWhere +=   "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
									   "                   FROM customeractivities ca, productgroup pg, product p \n" +
									   "                   WHERE ca.customer_id = PLPC.CUSTOMER_ID \n" +
									   "                         AND ca.activity_id = pg.activity_id \n" +
									   "                         AND pg.productgroup_id = p.productgroup_id \n" +
									   "                         AND p.product_id = PLPC.PRODUCT_ID \n" +
									   "                         AND ca.processbusinessunit_id = ? \n" +
									   "                         AND ca.internalprocessingbu_id = ?) \n";
			}
			// Ends in AND so that each query appends its own conditions directly.
			sqlStatementWhere +=   "       AND ";
			
			String sqlStatementGroupBY = " GROUP BY PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION \n" +
					                     "          , PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION \n" +
					                     "          , SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, PRODUCT.Uniquepoolitem \n";
			String sqlStatementOrderBY = " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";

			// Counts in: sums positive delivery variation amounts up to the delivery date. A row
			// passes if it has no packing note, or if its packing note is in progress with origin
			// 2 for the same distribution point and date.
			String sqlCountsIN = sqlStatementColumns + 
					             "SUM(DV.AMOUNT) countsIN, PRODUCT.Uniquepoolitem \n" + 
					             sqlStatementTables +
					             " DELIVERYVARIATIONS DV \n" +
								 sqlStatementWhere +
								 " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
								 "         (select 0 from dual \n" +
								 "           UNION ALL \n" +
								 "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
								 "                AND PN2.ORIGIN = 2 \n" +
								 "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
								 "                AND PN2.DELIVERYDATE = ?) \n" +
								 "         ) \n" +
								 "       AND DV.DELIVERYDATE <= ? \n" +
								 "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n" +
								 "       AND DV.AMOUNT > 0 \n" +
								 "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
								 "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
								 "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
								 "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n";
			
			// Without the internal module, rows with no plant department are always included. With
			// it, the department or plant must match exactly.
			if (!hasInternalCalc) {
				if (processingPlantDepartmentID > 0) {
					sqlCountsIN += "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";
				}
				else {
					sqlCountsIN += " AND ( \n" +
					               "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
					               "    OR \n" +
					               "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
					               "     ) \n";
				}
			}
			else {
				if (internalPlantDepartmentID > 0) {
					sqlCountsIN += "       AND DV.PLANTDEPARTMENT_ID = ? \n";
				}
				else {
					sqlCountsIN += "       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
				}
			}
								 
			sqlCountsIN += sqlStatementGroupBY + sqlStatementOrderBY;
			
			// Counts out: clean count quantities plus their QUANTITYCOG, with the same packing
			// note filter as counts in. This query has no plant department filter.
			String sqlCountsOUT = sqlStatementColumns + 
					              "(SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG)) countsOUT, PRODUCT.Uniquepoolitem \n" +
					              sqlStatementTables +
								  " CLEANCOUNTDELIVERY CCD \n" +
								  sqlStatementWhere +
								  " (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
								  "         (select 0 from dual \n" +
								  "          UNION ALL \n" +
								  "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
								  "                AND PN2.ORIGIN = 2 \n" +
								  "                AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
								  "                AND PN2.DELIVERYDATE = ?) \n" +
								  "       ) \n" +
								  "       AND CCD.DELIVERYDATE <= ? \n" +
								  "       AND CCD.DISTRIBUTIONPOINT_ID = ? \n" +
								  "       AND CCD.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
					              "       AND CCD.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
					              "       AND CCD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
								  sqlStatementGroupBY + sqlStatementOrderBY;
			
			// Scans in: distinct non-pool unique items with the given status and stay that belong
			// to a wearer employment at the delivery point. The wearer can be matched directly,
			// through a locker or through a garment dispenser, which is why deliveryPointID is
			// bound three times.
			String sqlScansIN = sqlStatementColumns + 
					            " COUNT(DISTINCT UINP.UNIQUEITEM_ID) scansIN, PRODUCT.Uniquepoolitem \n" + 
					            sqlStatementTables +
					            " UNIQUEITEMNONPOOL UINP \n" +
					            "      , UNIQUEITEM UI " + (checkOnCustomerDelivery ? ", customerdeliveryday cdd \n" : "") +
								"      , WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n" +
								"      , STAY \n" +
								"      , WEAREREMPLOYMENT WEMP left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) \n" +
		    					"                                  on LOCKER.LOCKER_ID = WEMP.LOCKER_ID \n" +
		    					"                              left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) \n" +
		    					"                                  on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID \n" +
		    					"                              left outer join flag f2 on f2.flag_id = WEMP.flag_id and f2.includeincompletnesscheck = 'N' \n" +		    												
								sqlStatementWhere +
							    " UI.BUSINESSUNIT_ID = ? \n" +
							    "       AND UI.STAY_ID = STAY.STAY_ID \n" +
							    "       AND STAY.STAYTYPE = ? \n" +
							    "       AND UI.STATUS_ID in (?, ?) \n" +
							    "       AND (UI.STAY_ID = ? \n" +
					            "              OR \n" +
					            "            (UI.PLANNEDDELIVERYDATE <= ? \n" +
					            "             AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" +
					            (skipDepositStockItems ? "             AND STAY.STAYNR <> 37 \n" : "") +
					            "             AND STAY.STAYNR <> 36) \n" +
					            "           ) \n" +
					            "       AND UI.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
								"       AND UI.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
								"       AND UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
								"       AND UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
								"       AND UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
								"       AND WEMP.DISTRIBUTIONPOINT_ID = ? \n" +
								"       AND (WEMP.DELIVERYPOINT_ID = ? OR DP2.DELIVERYPOINT_ID = ? OR DP3.DELIVERYPOINT_ID = ?) \n" +
								"       AND (UI.LASTINSCANDATE >= ? OR nvl(UI.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
								"       AND not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id and \n" +
								"                       fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = ui.uniqueitem_id) \n" +
								(checkOnCustomerDelivery ? "       AND cdd.customer_id = ? \n" +
							                               "       AND cdd.deliverytype <> 'P' \n" +
								                           "       AND cdd.typeofmerchadise = 2 \n" +
								                           "       AND cdd.day_id = ? \n" : "") +
								"       AND WEMP.WEARER_ID = WEARER.WEARER_ID \n" +
								"       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
								"       AND (nvl(WEMP.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEMP.FLAGSTARTDATE > ? ) \n" +
								sqlStatementGroupBY + sqlStatementOrderBY;

			// This value selects the branch that getSqlForPlantDepartmentFilter and
			// bindVariablesForPlantDepartmentFilter use. Both calls must receive the same value so
			// that the text and the binds stay aligned.
			int plantDepartmentSelection = 0;
			if (internalPlantID != -1 && internalPlantDepartmentID == -1) {
		        // if only internal plant is selected, only look for lines of this plant!!
		        plantDepartmentSelection = 4;
			}
			
			// Scans out: distinct delivery-scanned unique items for the delivery point with
			// outscannodelivery 0 or 2. An empty planned delivery date is replaced by the delivery
			// date, so such scans are included.
			String sqlScansOUT = sqlStatementColumns +
					             "COUNT(DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" + 
					             sqlStatementTables +
					             " DELIVERYSCAN DS \n" +
                                 sqlStatementWhere +
								 " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
								 "         (select 0 from dual \n" +
								 "           UNION ALL \n" +
								 "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
								 "                AND PN2.ORIGIN =  " + 2  + "\n" +
								 "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
								 "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
								 "                AND PN2.DELIVERYDATE = ? \n" + ") \n" +
								 "       ) \n" +
								getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
								(hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
								"       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
								"       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
								"       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
					             "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
					             "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
								 "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 ) " +
								 "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
								 sqlStatementGroupBY + sqlStatementOrderBY;
			
			// scans-out of unique items whose previous stay number is 30 or higher
			String sqlScansOUT_IN = sqlStatementColumns + 
		             " COUNT(distinct ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" + 
		             sqlStatementTables +
		             " DELIVERYSCAN DS \n" +
		             ", uniqueitem uitm, STAY PR \n" +
                     sqlStatementWhere +
					 " (nvl(DS.PACKINGNOTE_ID, 0) IN " +
					 "         (select 0 from dual \n" +
					 "           UNION ALL \n" +
					 "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
					 "                AND PN2.ORIGIN = 2 \n" +
					 "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
					 "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
					 "                AND PN2.DELIVERYDATE = ? \n" + ") \n" +
					 "       ) \n" +
					getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
					(hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
					"       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
					"       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
					"       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
		             "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
		             "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
		             "       AND DS.Uniqueitem_Link_Id = uitm.uniqueitem_id \n" +
		             "       AND uitm.Prevstay_Id = PR.STAY_ID \n" +
		             "       AND PR.STAYNR >= 30 \n" +
                     "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
				     sqlStatementGroupBY + sqlStatementOrderBY;
			
			// scans-out without a wearer employment
			String sqlScansOUTPOOL = sqlStatementColumns +
		                             "COUNT( DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" + 
		                             sqlStatementTables +
		                             " DELIVERYSCAN DS \n" +
                                     sqlStatementWhere +
		                             " nvl(DS.WEAREREMPLOYMENT_LINK_ID, 0) = 0 AND " +
			                         " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
									 "         (select 0 from dual \n" +
									 "           UNION ALL \n" +
									 "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
									 "                AND PN2.ORIGIN =  " + 2  + "\n" +
									 "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
									 "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
									 "                AND PN2.DELIVERYDATE = ? \n" + ") \n" +
									 "       ) \n" +
 						            getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
									(hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
									"       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
									"       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
									"       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
		                            "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
		                            "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
		                      	    "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 ) " +
		                            "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
		                            sqlStatementGroupBY + sqlStatementOrderBY;

			// Each query adds its figures to the ScanAndCount line of the matching
			// PRODUCT+FINISHINGMETHOD+SIZE combination of the customer
			al = new ArrayList();
			// Each block below must bind its parameters in exactly the placeholder order of its
			// SQL text; index carries the position forward.
			int index;
			
			//RUN THE QUERY FOR COUNTS IN
			stmt = con.prepareStatement(sqlCountsIN);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			// These two values fill the two excluded TYPEOFMERCHANDISE placeholders.
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			// These two values fill the DV.ORIGIN pair: only variations of origin 1 or 5 are
			// summed.
			stmt.setInt(index++,  1);
			stmt.setInt(index++, 5);
			stmt.setLong(index++, distributionPointID);
			
			// Same branch as the SQL text above, so that exactly one plant or department value is
			// bound.
			if (!hasInternalCalc) { 
				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				}
				else {
					stmt.setLong(index++, processingPlantID);
				}
			}
			else {
				if (internalPlantDepartmentID > 0) {
					stmt.setLong(index++, internalPlantDepartmentID);
				}
				else {
					stmt.setLong(index++, internalPlantID);
				}
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Lines with a zero sum are skipped, so every line is created by a non-zero
				// figure.
				long countsIn = rs.getLong(10);
				if (countsIn == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				ScanAndCount scanAndCount = new ScanAndCount(plpc, countsIn, 0, 0, 0);
				scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
				al.add(scanAndCount);
			}
			// Closing the statement also closes its result set before rs is reassigned.
			stmt.close();
			
			//RUN THE QUERY FOR COUNTS OUT
			stmt = con.prepareStatement(sqlCountsOUT);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			// Counts out has no origin and no plant binds; the distribution point is the last
			// parameter.
			stmt.setLong(index++, distributionPointID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				long countsOut = rs.getLong(10);
				if (countsOut == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				
				// check whether we already have scans for this PLPC, if yes, add this info
				ScanAndCount scanAndCount = getScanAndCountWithSamePLPC(al, plpc);
				if (scanAndCount == null) {
					scanAndCount = new ScanAndCount(plpc, 0, countsOut, 0, 0);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
				else {
					scanAndCount.setCountsOUT(countsOut);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
			}
			stmt.close();
			
			//RUN THE QUERY FOR SCANS IN (production)
			stmt = con.prepareStatement(sqlScansIN);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, processingBusinessUnitID);
			// The value 1 fills the STAY.STAYTYPE placeholder.
			stmt.setInt(index++,  1);
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, getStatusAssignedID());
			// The late stay ID fills the UI.STAY_ID alternative; the next date bind fills the
			// planned delivery limit.
			stmt.setLong(index++, getStayLateID());
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index++, deliveryPointID);
			// This bind fills the LASTINSCANDATE lower limit.
			stmt.setDate(index++, minimumInscanDate);
			stmt.setDate(index++, dateOfNextDelivery);
			// These two binds follow the customerdeliveryday conditions and exist only when that
			// join is in the SQL.
			if (checkOnCustomerDelivery) {
				stmt.setLong(index++, customerID);
			}
			if (checkOnCustomerDelivery) {
				stmt.setInt(index++,  dayNo);
			}
			// The two FLAGSTARTDATE limits for the wearer and the wearer employment. They come
			// last because those conditions are last in the text.
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				long scansIn = rs.getLong(10);
				if (scansIn == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				
				// check whether we already have scans for this PLPC, if yes, add this info
				ScanAndCount scanAndCount = getScanAndCountWithSamePLPC(al, plpc);
				if (scanAndCount == null) {
					scanAndCount = new ScanAndCount(plpc, 0, 0, scansIn, 0);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
				else {
					scanAndCount.setScansIN(scansIn);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
			}
			stmt.close();
			
			//RUN THE QUERY FOR SCANS-OUT OF ITEMS COMING FROM A STAY
			stmt = con.prepareStatement(sqlScansOUT_IN);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			// The helper binds the plant or department values chosen by plantDepartmentSelection
			// and returns the next free index.
			index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
			if (hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index++, distributionPointID);
			// The first date replaces an empty planned delivery date and the second is the upper
			// limit.
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Items whose previous stay number is 30 or higher were already inside the
				// laundry, so they also count as scanned in.
				long scansOUT_In = rs.getLong(10);
				if (scansOUT_In == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				
				// check whether we already have scans for this PLPC, if yes, add this info
				ScanAndCount scanAndCount = getScanAndCountWithSamePLPC(al, plpc);
				// A new line gets the same value as scans in and as scans out-and-in.
				if (scanAndCount == null) {
					// scansOUT are included in the scansIN!!
					scanAndCount = new ScanAndCount(plpc, 0, 0, scansOUT_In, 0, scansOUT_In);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
				else {
					// scansOUT are included in the scansIN!!
					// The COMPLETENESS scansIN is not increased if this product is a UNIQUEPOOLITEM!
					if (!scanAndCount.isProductUniquePoolItem()) {
						scanAndCount.setScansIN(scanAndCount.getScansIN() + scansOUT_In);
					}
					scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOUT_In);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
			}
			stmt.close();
			
			//RUN THE QUERY FOR POOL SCANS-OUT
			stmt = con.prepareStatement(sqlScansOUTPOOL);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
			if (hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index++, distributionPointID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				long scansOutPool = rs.getLong(10);
				if (scansOutPool == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				
				// check whether we already have scans for this PLPC, if yes, add this info
				ScanAndCount scanAndCount = getScanAndCountWithSamePLPC(al, plpc);
				if (scanAndCount == null) {
					// scansOUT are included in the scansIN!!
					scanAndCount = new ScanAndCount(plpc, 0, 0, scansOutPool, 0, scansOutPool);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
				else {
					// scansOUT are included in the scansIN!!
					scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOutPool);
					al.add(scanAndCount);
				}
			}
			stmt.close();
			
			//RUN THE QUERY FOR SCANS OUT
			stmt = con.prepareStatement(sqlScansOUT);
			index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setInt(index++,  3);
			stmt.setInt(index++,  5);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, sizeStarID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
			if (hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index++, distributionPointID);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long scansOut = rs.getLong(10);
				if (scansOut == 0) {
					continue;
				}
				ProductListPerCustomer plpc = getPLPCFromRS(rs);
				
				// check whether we already have scans for this PLPC, if yes, add this info
				ScanAndCount scanAndCount = getScanAndCountWithSamePLPC(al, plpc);
				if (scanAndCount == null) {
					// scansOUT are included in the scansIN!!
					scanAndCount = new ScanAndCount(plpc, 0, 0, scansOut, scansOut);
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
				else {
					// Scans in are increased only by scans out not already counted through the
					// out-and-in total, with a minimum of 0. Example: scansOUT 10 and
					// scansOUTandIn 4 add 6; scansOUT 3 and scansOUTandIn 5 add 0.
					scanAndCount.setScansOUT(scansOut);
					
					// scansOUT are included in the scansIN!!
					scanAndCount.setScansIN(scanAndCount.getScansIN() + 
							               ((scanAndCount.getScansOUT() - scanAndCount.getScansOUTandIn()) > 0 ? (scanAndCount.getScansOUT() - scanAndCount.getScansOUTandIn()) : 0));
					scanAndCount.setProductUniquePoolItem((rs.getString(11).equals("Y")));
					al.add(scanAndCount);
				}
			}
		}
		catch (Exception e) {
			// Any SQL or binding error ends the remaining queries. The list built so far is still
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Closes only the last statement and result set; the earlier ones were closed after
			// each loop.
			DbUtils.close(rs, stmt);
		}			              

		return al;
	}
}
