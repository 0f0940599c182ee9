package obvatia.dal.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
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
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence-delegate concret pour les entités {@link obvatia.bl.scan.UniqueItem}.<br>
 * Gère les accès à la base de données nécessaires aux scans (scans in, scans out, ...).
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

 @Override
        public ArrayList getScansAndCountsPerRoute(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
            Connection con = trans.getConnection();
            PreparedStatement stmt = null;
            PreparedStatement stmt2 = null;
            ResultSet rs = null;
            ResultSet rs2 = null;;
            
            // Each license and setting lookup below is read on its own. A failure is only logged
            // and leaves the default, so the query still runs with reduced filtering.
            boolean hasInternalCalc = false;
			try {
				hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			} catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");
			}
            
            boolean scanByRoute = false;
            try {
            	scanByRoute = AppServer.getBooleanSettingValue("SCANBYROUTE");
            }  catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");
            }
            
            int maxCompletenessDays = 0;
            try {
            	maxCompletenessDays = AppServer.getInstance().getIntSettingValue("MAXCOMPLETENESSDAYS");
            }  catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting MAXCOMPLETENESSDAYS");
            }
            
            int depositStockInCc = -1;
            try {
            	depositStockInCc = AppServer.getInstance().getIntSettingValue("DEPOSITSTOCKINCC");
            }  catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DEPOSITSTOCKINCC");
            }

            int deliveryDateDetermination = -1;
            try {
            	deliveryDateDetermination = AppServer.getInstance().getIntSettingValue("DELIVERYDETERMINATION");
            }  catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
            }
            
            long statusPackingNoteInProgress = -1;
            try {
            	statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
            }  catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
            }
            
            // Deposit stock items are left out of scans-in only when DEPOSITSTOCKINCC is exactly
            // 1. The -1 default keeps them in.
            boolean skipDepositStockItems = depositStockInCc == 1;
            long routeControlID = -1;
            Date routeDate = null;
            // The customer delivery scheme is checked unless DELIVERYDETERMINATION is exactly 1. A
            // failed read (-1) therefore enables the check.
            boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;
            long processingPlantID = -1;
            long processingBusinessUnitID = -1;
            long processingPlantDepartmentID = -1;
            long internalPlantID = -1;
            long internalBusinessUnitID = -1;
            long internalPlantDepartmentID = -1;
            int plantDepartmentSelection = 0;
            
            if (conditions != null) {
                SelectionCriteria.ConditionObject co = null;

                if ((co = conditions.getConditionForField("ROUTE_CONTROL_ID")) != null) {
                    routeControlID = ((Long) co.value).longValue();
                }
                if ((co = conditions.getConditionForField("ROUTE_DATE")) != null) {
                    routeDate = (java.sql.Date) co.value;
                }
                if ((co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID")) != null) {
                    processingBusinessUnitID = ((Long) co.value).longValue();
                }
                if ((co = conditions.getConditionForField("PROCESSING_PLANT_ID")) != null) {
                    processingPlantID = ((Long) co.value).longValue();
                }
                if ((co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID")) != null) {
                    processingPlantDepartmentID = ((Long) co.value).longValue();
                }
                if (hasInternalCalc) {    
                    if ((co = conditions.getConditionForField("INTERNAL_PLANT_ID")) != null) {
                        internalPlantID = ((Long) co.value).longValue();
                    }
                    if ((co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID")) != null) {
                        internalBusinessUnitID = ((Long) co.value).longValue();
                    }
                    if ((co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID")) != null) {
                        internalPlantDepartmentID = ((Long) co.value).longValue();
                    }
                    // With INTERNALCALC, selecting an internal plant without an internal plant
                    // department switches the scan-out SQL to mode 4, the plant-level selection.
                    // In every other case the mode stays 0.
                    plantDepartmentSelection = (internalPlantID != -1 && internalPlantDepartmentID == -1) ? 4 : plantDepartmentSelection;
                }
            }

            Date today = new Date(System.currentTimeMillis());
            // Inscans count only within the last MAXCOMPLETENESSDAYS days. Example: 5 gives today
            // minus 5 days. The default 0 allows only today.
            Date minimumInscanDate = ABSUtil.getDatePlusDays(today, -maxCompletenessDays);
            
            // routeDate may still be null here when no ROUTE_DATE condition was given.
            int dayNo = ABSUtil.getABSDayOfWeek(routeDate);
            
            ArrayList al = null; 
            try {
                // Per-stop lookup of the highest note number and the note count, run once for each
                // result row. The internal business unit filter is added only with INTERNALCALC,
                // which matches the binding further down.
                String sqlStatementDeliveryNote = "SELECT MAX(n.notenumber), COUNT(n.notenumber) \n" +
                                                  "FROM packingnote n \n" +
                                                  "WHERE n.stop_id = ? \n" +
                                                  "      AND n.origin = ? \n" +
                                                  "      AND n.status_id = ? \n" +
                                                  "      AND n.processbusinessunit_id = ? \n";
                if (hasInternalCalc) {                                 
                    sqlStatementDeliveryNote += "      AND n.internalprocessingbu_id = ?";
                }

                stmt2 = con.prepareStatement(sqlStatementDeliveryNote);


                final String statementScansIN = getSqlScansIn(false/*perCustomer*/, hasInternalCalc, skipDepositStockItems, -1/*deliveryPointId*/, checkOnCustomerDeliveryScheme);
                final String statementScansOUT = getSqlScansOut(false/*perCustomer*/, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false);
                final String statementScansOutAndIn = getSqlScansOut(false/*perCustomer*/, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true);
                final String statementCountsIn = getSqlCountsIn(false, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "CUSTOMER");
                final String statementCountsOut = getSqlCountsOut(false, hasInternalCalc, "CUSTOMER");

                final String sqlStatement =
                " SELECT   /*+ ordered use_nl(routestop customer ) \n" +
                "           index(stop XIF1STOP) \n" +
                "           index(customer XPKCUSTOMER) \n" +
                "       */ \n" +                
                "  STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n" +
                " , STOP.DELIVERYPOINT_ID  , (select dp.code from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) \n" +
                " , (select dp.description from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) \n" +
                " , \n"+
                "  ( " + statementCountsIn + " ) countsIN \n" +
                " , \n " +
                " ( " + statementCountsOut + " ) countsOUT \n" +
                " , \n " +
                " ( \n" +
                "  ( " + statementScansIN + " ) \n" +
                "   + \n " +
                "  ( " + statementScansOutAndIn + " ) \n" +
                " ) scansOutAndIn \n" +
                " , \n " +
                "  ( " + statementScansOutAndIn + " ) scansOutAndInOnly, \n" +
                " ( " + statementScansOUT + " ) scansOUT \n" +
                " , CUSTOMER.CUSTOMER_ID, STOP.STOP_ID \n" +
                " FROM STOP LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID" +
                ", CUSTOMER \n" +
                " WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" +
                "       AND STOP.ROUTECONTROL_ID = ? " +
                "       AND STOP.STATUS IN (" + 0 + ", " + 3 + ") \n" +
                "       AND ( " + (!hasInternalCalc ? " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR \n" : " ") +
                "           EXISTS (SELECT 1 FROM customeractivities ca WHERE ca.customer_id = CUSTOMER.CUSTOMER_ID \n" +
                "                   AND ca.processbusinessunit_id = ? \n" +
                (hasInternalCalc ? " AND ca.internalprocessingbu_id = ? \n" : "") +      
                "                  )\n" +
                "           )";
    
                stmt = con.prepareStatement(sqlStatement);
                // parameters are bound in the order of the placeholders of the subqueries above
                int index = 1;
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 5);

                if (hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                // Plant-department filter for the counts-in subquery: the department ID is used
                // when positive, otherwise the plant ID. Without INTERNALCALC these come from the
                // processing fields, with it from the internal fields.
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(index++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, internalPlantID);
                    }
                }                       

                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                stmt.setInt(index++, 1);

                stmt.setLong(index++, getStatusInCirculationID());
                stmt.setLong(index++, getStatusAssignedID());
                stmt.setLong(index++, getStayLateID());
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, minimumInscanDate); // in which timeframe must the item have been scanned in?
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, routeDate);

                // This date-of-week placeholder exists in the scans-in SQL only when the customer
                // delivery scheme is checked, so it is bound under the same condition.
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo);
                }

                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                if (hasInternalCalc) {
                  stmt.setLong(index++, processingBusinessUnitID);
                  stmt.setLong(index++, internalBusinessUnitID);
                } else {
                  stmt.setLong(index++, processingBusinessUnitID);
                }
                // The six calls bind the scansOutAndIn column inside the sum, then
                // scansOutAndInOnly, then scansOUT. Each column takes a true/false pair, and that
                // pair order must follow the placeholders in the SQL. Each call returns the next
                // free index.
                index = bindVariablesForRouteScanOutColumn(true, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
                
                index = bindVariablesForRouteScanOutColumn(false, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
                
                index = bindVariablesForRouteScanOutColumn(true, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            
                index = bindVariablesForRouteScanOutColumn(false, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            
                index = bindVariablesForRouteScanOutColumn(true, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            
                index = bindVariablesForRouteScanOutColumn(false, stmt, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            
                // Outer WHERE clause: route control, then the default business unit only without
                // INTERNALCALC, then customer activities' process business unit, and the internal
                // business unit only with INTERNALCALC.
                stmt.setLong(index++, routeControlID);
                if (!hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                }
                stmt.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }            
                           
                rs = stmt.executeQuery();
                Stop stop = null;

                long scansOut = 0;
                long scansIn = 0;
                long countsIn = 0;
                long countsOut = 0;
                long scansOutAndInOnly = 0;

                // The fetch size is only a hint for the initial capacity. The list grows as
                // needed.
                al = new ArrayList(rs.getFetchSize()); // Initial capacity.
                while (rs.next()) {
                  
                    index = 1;

                   stop = new Stop();
                           
                   stop.setStopNumber(rs.getInt(index++));
                   stop.setCustomer(new Customer());
                   stop.getCustomer().setNumber(rs.getLong(index++));
                   stop.getCustomer().setName(rs.getString(index++));
                   stop.setRouteControl(new RouteControl(routeControlID));
                
                   long delPointID = rs.getLong(index++);
                   if (!rs.wasNull()) {
                  
                       DeliveryPoint deliveryPoint = new DeliveryPoint(delPointID);
                       deliveryPoint.setCode(rs.getString(index++));
                       deliveryPoint.setDescription(rs.getString(index++));
                  
                       stop.setRouteStop(new RouteStop());
                       stop.getRouteStop().setDeliveryPoint(deliveryPoint);
                      
                   } else {
                     // With no delivery point, the code and description columns are skipped so the
                     // following columns are still read at their fixed positions.
                     index++;
                     index++;
                   }
                
                   countsIn = rs.getLong(index++);
                   countsOut = rs.getLong(index++);
                   scansIn = rs.getLong(index++);
                   scansOutAndInOnly = rs.getLong(index++);
                   scansOut = rs.getLong(index++);
                  
                   // scansIN gives only those item that are IN and have not yet been scanned-OUT 
                   // so: if ones-OUT > ones-OUT-AND-IN, add the difference to ones-IN
                   scansIn = (scansOut - scansOutAndInOnly) > 0 ? (scansIn + scansOut - scansOutAndInOnly) : scansIn;
   
                   stop.getCustomer().setID(rs.getLong(index++));
                   stop.setID(rs.getLong(index++));
                  
                   stop.setSatisfacSurvey(false);
                   stop.setContainerNumber(null);

                   index = 1;
                   // stmt2 is reused for every stop, so parameters are cleared before they are
                   // rebound.
                   stmt2.clearParameters();
                   stmt2.setLong(index++, stop.getID());
                   stmt2.setInt(index++, 2);
                   stmt2.setLong(index++, statusPackingNoteInProgress);
                   stmt2.setLong(index++, processingBusinessUnitID);
       
                   if (hasInternalCalc) {
                         stmt2.setLong(index++, internalBusinessUnitID);
                   }
                
                   rs2 = stmt2.executeQuery();
                   if (rs2.next()) {

                        index = 1;
                        // MAX over no rows yields NULL. getLong then returns 0 and the container
                        // number is reset to null.
                        stop.setContainerNumber("" + rs2.getLong(index++));
                        if (rs2.wasNull()) {
                            stop.setContainerNumber(null);
                        }

                        // satisfacSurvey is set true only when the stop has more than one matching
                        // note.
                        boolean hasMore = rs2.getLong(index++) > 1;
                        if (rs2.wasNull()) {
                            hasMore = false;
                        }
                        stop.setSatisfacSurvey(hasMore);
                   }
               al.add(new ScanAndCount(stop, countsIn, countsOut, scansIn, scansOut));
           }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            // Both statement and result set pairs are closed on every path, including when stmt2
            // was never executed.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }

        return al;
    }
}
