package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
        implements IPDRouteControl {
    private IPDEmployee pdEmployee;
    private IPDRoute pdRoute;
    private IPDDay pdDay;
    private IPDMobileDevice pdMobileDevice;
    
    

  /*
   *
   * Used to retrieve the routecontrol collection for the Driver's pocketPC departure screen
   *
   * Collection of RouteControl
   */
    @Override
    public ArrayList getCollectionForDriverDeparture(Transaction trans,
            long employeeNumber, boolean onlyExported) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Two kinds of route qualify: ordinary routes only once invoicing has reached status
            // 3, and spare routes only when at least one of their stops has an invoice line and a
            // stop status other than 1 or 2. Settlement status must be 1 in both cases.
            String sqlStatement = "" +
                "select distinct RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.ROUTE_ID, " +
                "RT.ROUTENUMBER, RT.DEPOT_ID, DEP.CODE, " +
                "RT.DESCRIPTION, RT.DRIVINGDAY_ID, DAY.DAYNUMBER, " +
                getCFsDescriptionSubSelect("RT.DRIVINGDAY_ID", "DAY") + ", " +
                "TR.TRUCK_ID, TR.CODE, TR.DESCRIPTION, RC.POCKETPCSTATUS   " +
                "from ROUTECONTROL RC " +
                        "        left outer join TRUCK TR on RC.TRUCKCODE = TR.CODE and rc.plant_id =  TR.PLANT_ID " +
                        ", ROUTE RT " +
                        "        left outer join DEPOT DEP on RT.DEPOT_ID = DEP.DEPOT_ID " +
                        ", " + "DAY " +
                        "where RC.DRIVERNUMBER = ? and " +
                        "RC.PLANT_ID = ? and " +
                        "RC.SETTLEMENTSTATUS = " + 1 + " and " +
                        " ((RC.INVOICESGENERATED = " + 3 + " and RT.SPAREROUTE = 'N' )" +
                        " OR" +
						" (  RT.SPAREROUTE = 'Y'  and \n" +
						"    exists (select il.invoiceline_id from stop s , invoiceheader h , invoiceline il where\n" +
						"                   s.routecontrol_id  = rc.routecontrol_id and \n" + 
						"                   s.routecontrol_id = h.routecontrol_id and\n" + 
						"                   s.stopnumber = h.stopnumber and \n" + 
						"                   h.INVOICEHEADER_ID =il.invoiceheader_id and\n" + 
						"                   s.status != " + 1 + "                   and s.status !=  " + 2 + " ) \n" + 
						"           )  )    and " +
                        " RC.ROUTE_ID = RT.ROUTE_ID and " +
                        " RT.DRIVINGDAY_ID = DAY.DAY_ID ";
            
            // With onlyExported the driver sees only routes in pocket PC status 0; otherwise
            // statuses 0 and 1 are both listed, and anything from 2 upward is always left out.
            if (onlyExported) {
                sqlStatement += " and RC.POCKETPCSTATUS = " + 0;
            } else {
                sqlStatement += " and RC.POCKETPCSTATUS < " + 2;
            }
            stmt = con.prepareStatement(sqlStatement);

            // The query has three placeholders but the language ID is bound first; the description
            // sub-select placed before FROM is expected to hold the first "?", so the driver
            // number and plant follow as parameters 2 and 3. Moving that sub-select below the
            // WHERE clause would shift every binding.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());

            stmt.setLong(2, employeeNumber);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the list still grows with every
            // row read.
            al = new ArrayList(rs.getFetchSize());

            long id;

            while (rs.next()) {
                RouteControl rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                rc.setRoute(new Route(rs.getLong(3)));
                rc.getRoute().setRouteNumber(rs.getInt(4));
                // Depot comes from an outer join, so a route without a depot yields a SQL NULL
                // here and wasNull keeps the depot null instead of an object with ID 0.
                id = rs.getLong(5);

                if (rs.wasNull()) {
                    rc.getRoute().setDepot(null);
                } else {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(6));
                }
                rc.getRoute().setDescription(rs.getString(7));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(8)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(9));
                // The day description is attached under the session language, the same language
                // bound as the first parameter, so it matches the text the sub-select returned.
                rc.getRoute().getDrivingDay().addDescription(
                        new DescriptionObject(
                        'X',
                        getSession().getCurrentLanguage(),
                        rs.getString(10)));
                // Truck is outer-joined on code and plant, so a route control whose truck code
                // matches no truck in its plant has no truck ID.
                id = rs.getLong(11);
                if (rs.wasNull()) {
                    rc.getRoute().setTruck(null);
                } else {
                    rc.setTruck(new Truck(id));
                    rc.getTruck().setCode(rs.getString(12));
                    rc.getTruck().setDescription(rs.getString(13));
                }
                rc.setPocketPCStatus(rs.getInt(14));
                al.add(rc);
            }
        } catch (Exception e) {
            // On any failure the handler decides what is thrown; if it returns normally the method
            // returns whatever list was built, which can be null when the failure came before the
            // list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
    
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmtPD, RouteControl po) throws Exception 
    {
  	  ResultSet rs = null;
  	  PreparedStatement stmt = null;
        // The bag-tag query returns the same leading columns as LOAD followed by eight computed
        // columns, so the reads below stay aligned only while both column lists keep the same
        // order.
        boolean hasBagTag = hasBagTag();
        try
        {
            RouteControl routecontrol = po;
           
            if (hasBagTag) {
                // also reads unloading/sorting status and the bag counts of the route
                String LOAD_BAGTAG = "select route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus \t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id \t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered \t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered \t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime \t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp \t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted \t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated , sortingStatus, deliverynotesprinted, scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id  , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt  , LOCKWORKSTATION_ID, locktimestamp, f_assignedDN(routecontrol_id), RELIEFDRIVER ,(select case\n         when (select count(*)\n                  from stop s\n                 where s.unloadingstatus <> 1\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          1\n          when (select count(*)\n                  from stop s\n                 where s.unloadingstatus <> 3\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          3\n          else\n          2\n       end from dual)  ,(select case\n         when (select count(*)\n                  from stop s\n                 where s.sortingstatus <> 1\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          1\n          when (select count(*)\n                  from stop s\n                 where s.sortingstatus <> 3\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          3\n          else\n          2\n       end from dual)  ,(select count(bt.bagtag_id)\n  from bagtag bt, packingnote pn\n where bt.packingnote_id = pn.packingnote_id\n   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id and bt.extrabag = 'N')  ,(select count(bt.bagtag_id)\n  from bagtag bt, packingnote pn\n where bt.packingnote_id = pn.packingnote_id\n   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and pn.status_id = (select status_id\n                         from status\n                        where statustype = 'PN'\n                          and code = '30') and bt.extrabag = 'N')  ,(select count(*)\n  from bagtag bt, stop s\n where bt.pickupstop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.pickupstop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and bt.status = 1)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.stop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.stop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and bt.status = 1) from ROUTECONTROL where routecontrol_id = ? ";
                stmt = conn.prepareStatement(LOAD_BAGTAG);
            }
            else stmt = conn.prepareStatement(LOAD);
          
            stmt.setLong(1, routecontrol.getID());
            rs = stmt.executeQuery();
            // An empty result is handed to reload, which must return a result set already on its
            // row, since reading continues directly from it.
            if (!rs.next())
            {
                rs.close();
                rs = reload(stmt, po);
            }
          
            // Columns are read strictly by position through idx; adding, removing or reordering a
            // column in either query requires the same change in this read sequence.
            int idx = 1;
            long routeId = rs.getLong(idx++); // ROUTE_ID
            routecontrol.setRoute(new Route(routeId));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));// ROUTELISTPRINTED
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));// SOILTICKETSPRINTED
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));//                 INVOICESGENERATED
            routecontrol.setSoilcountstatus(rs.getInt(idx++));// SOILCOUNTSTATUS
            routecontrol.setSettlementstatus(rs.getInt(idx++));//               SETTLEMENTSTATUS
            routecontrol.setPackingstatus(rs.getInt(idx++));//                    PACKINGSTATUS
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));//              ORIGINALDRIVINGDATE
            routecontrol.setDrivingDate(rs.getDate(idx++));//                     DRIVINGDATE
          
            Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++)); //                       DRIVERNUMBER
            routecontrol.setDriver(driver);
          
            long packingDayId = rs.getLong(idx++);
            if (rs.wasNull())
            {
                routecontrol.setPackingDay(null);//                      PACKINGDAY_ID
            }
            else
            {
                routecontrol.setPackingDay(new Day(packingDayId));//                      PACKINGDAY_ID
            }
            routecontrol.setOverageAmount(rs.getDouble(idx++));//                  OVERAGEAMOUNT
            routecontrol.setVoucherAmount(rs.getDouble(idx++));//                  VOUCHERAMOUNT
            routecontrol.setTotalCashCollected(rs.getDouble(idx++)); //             TOTALCASHCOLLECTED
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));//                TOTALCODDELAYED
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));//            TOTALCODPAYTHISAMNT
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));//            TOTALCODUNDELIVERED
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));//                TOTALCODPLUSADJ
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));//               TOTALCODMINUSADJ
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));//              TOTALCODPREBILLED
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));//         TOTALCHARGECOLLECTIONS
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));//         TOTALCHARGEPAYTHISAMNT
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));//         TOTALCHARGEUNDELIVERED
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));//             TOTALCHARGEPLUSADJ
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));//            TOTALCHARGEMINUSADJ
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));//           TOTALCHARGEPREBILLED
            routecontrol.setReturnTime(rs.getTime(idx++));//                       RETURNTIME
            routecontrol.setReturnDate(rs.getDate(idx++));//                       RETURNDATE
            routecontrol.setStartTime(rs.getTime(idx++));//                        STARTTIME
            routecontrol.setLoadingDock(rs.getString(idx++));//                          LOADINGDOCK
            routecontrol.setPackingDeadline(rs.getTime(idx++));//                   PACKINGDEADLINE
          
            Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));//                        TRUCKCODE
            routecontrol.setTruck(truck);
          
            routecontrol.setPlant(new Plant(rs.getLong(idx++)));//                                 PLANT_ID
            routecontrol.setSystemUserID(rs.getLong(idx++));
          
            routecontrol.setTimestamp(rs.getTimestamp(idx++));//                 TIMESTAMP
            long arBalanceId = rs.getLong(idx++); //                                    ARBALANCE_ID
            if (rs.wasNull())
            {
                routecontrol.setARBalance(null);
            }
            else
            {
                routecontrol.setARBalance(new ARBalance(arBalanceId));
            }
          
            routecontrol.setPocketPCStatus(rs.getInt(idx++));//                      POCKETPCSTATUS
            routecontrol.setStartMileage(rs.getDouble(idx++));//                      STARTMILEAGE
            routecontrol.setEndMileage(rs.getDouble(idx++));//                        ENDMILEAGE
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            // These three flags are compared as rs.getString(...).equals, so a NULL in the column
            // ends in a NullPointerException rather than false, unlike the "Y".equals reads
            // elsewhere.
            routecontrol.setRouteSettlementPrinted(rs.getString(idx++).equals("Y"));
            routecontrol.setActiveStockCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setBulkPutUpRouteCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setSafetyRemarks(rs.getString(idx++));//    SAFETYREMARKS
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
          
            Date exportDate = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
          
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
          
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));
            long collectWorkstationID = rs.getLong(idx++);
            if (rs.wasNull())
            {
                routecontrol.setCollectWorkstation(null);
            }
            else
            {
                routecontrol.setCollectWorkstation(new Workstation(collectWorkstationID));
            }
          
            routecontrol.setExpenseparking(rs.getDouble(idx++));        // EXPENSEPARKING
            routecontrol.setExpensetolls(rs.getDouble(idx++));          // EXPENSETOLLS
            routecontrol.setExpensefuel(rs.getDouble(idx++));           // EXPENSEFUEL
            routecontrol.setExpenserepair(rs.getDouble(idx++));         // EXPENSEREPAIR
            routecontrol.setExpensefood(rs.getDouble(idx++));           // EXPENSEFOOD
            routecontrol.setExpenselodging(rs.getDouble(idx++));        // EXPENSELODGING
            routecontrol.setRaandroidversion(rs.getInt(idx++));         // RAANDROIDVERSION
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));   // EMAILSTATUSCNTUSAGERPT
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
          //DN
	        routecontrol.setDnNotAssigned(rs.getInt(idx++) > 0);
          
	        routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
	        
            // The bag columns exist only in the bag-tag query; reading them after LOAD would go
            // past its last column.
            if (hasBagTag) {
            	// Unloading and sorting status are 1 when every stop is at 1, 3 when every stop is
            	// at 3, and otherwise 2, so a route with no stops reports 1.
            	routecontrol.setUnloadingStatus(rs.getInt(idx++));
            	routecontrol.setSortingStatusBag(rs.getInt(idx++));
            	routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
            	routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
            	// Pending counts are derived, not read: for example 40 bags generated and 25
            	// processed gives 15 not processed. Extra bags are left out of both generated and
            	// processed counts.
            	routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
            	routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
            	routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
            	routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
            	routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
            	routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
            	routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
            }
            } finally
            {
            DbUtils.close(rs, stmt);
            }
            }

      @Override
      public void loadDetails(Transaction trans, RouteControl po)
              throws ServerArchipelException {
          RouteControl routecontrol = po;
          // The route is loaded outside the try below, so its failures reach the caller, while
          // driver and truck lookups are handled here.
          pdRoute.load(trans, routecontrol.getRoute());
          try {
              long idDriver = 0;
              try {
                  // The driver is stored on the route control by employee number only; the
                  // employee ID is resolved within the route control's plant before the full
                  // employee can be loaded.
                  idDriver = HelperService.getIDByCode(trans, "EMPLOYEE",
                          "EMPLOYEE_ID", "EMPLOYEENUMBER",
                          routecontrol.getDriver().getEmployeeNumber(),
                          "PLANT_ID", routecontrol.getPlant().getID());
                  routecontrol.getDriver().setID(idDriver);
                  pdEmployee.loadInfo(trans, routecontrol.getDriver());
                  if (routecontrol.getDriver().getMobileDevice() != null) {
                      pdMobileDevice.loadInfo(trans, routecontrol.getDriver().getMobileDevice());
                  }
              } catch (ExhaustedResultSetException erse) {
                  ExceptionHandlerServer.handleWithLogOnly(erse, "");

              }
              long idTruck = 0;
              try {
                  // Without a truck code the truck ID stays 0; an unknown code raises the
                  // exhausted result set exception, which is only logged.
                  if (routecontrol.getTruck() != null && routecontrol.getTruck().getCode() != null) {
                      idTruck = HelperService.getIDByCode(trans, "TRUCK",
                              "TRUCK_ID", "CODE",
                              routecontrol.getTruck().getCode(),
                              "PLANT_ID", routecontrol.getPlant().getID());
                      routecontrol.getTruck().setID(idTruck);
                  }
                  // This assumes a truck object is always present, as loadInfo creates one for
                  // every record.
                  routecontrol.getTruck().setID(idTruck);
              } catch (ExhaustedResultSetException erse) {
                  ExceptionHandlerServer.handleWithLogOnly(erse, "");
              }
          } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
          }
          if (routecontrol.getPackingDay() != null) {
              pdDay.loadInfo(trans, routecontrol.getPackingDay());
          }
          
          if (hasBDE())
          {
        	  loadStopsInfoForBDE(trans, routecontrol);
          }
      }

      /**
       * Fills the stop counts and progress percentage used when the BDE option is on.
       */
      private void loadStopsInfoForBDE(Transaction trans, RouteControl rc)  throws ServerArchipelException {
          Connection con = trans.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          long id = 0;
          try {
              // Stops are counted only with status 0, 3 or 4, and a stop linked to a route stop of
              // type 1 is excluded; a stop without a route stop, or with route stop ID 0, is
              // counted. A stop is in progress once a soil count or inscan has started.
              String sqlStatement = "" +
            		    "SELECT " + 
            		    " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
            		    "  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4)" +
            		    "         and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops," +
            		    " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
            		    " where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
            		    "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
            		    "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress" +
            		    "  FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";
              
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, rc.getID());
              rs = stmt.executeQuery();

              // When the route control row is missing, counts and percentage are left unchanged.
              if (rs.next()) {
                  int numberOfStops = rs.getInt(1);
                  if (rs.wasNull()) {
                      numberOfStops = 0;
                  }
                  int stopsInProgress = rs.getInt(2);
                  if (rs.wasNull()) {
                	  stopsInProgress = 0;
                  }
                  rc.setNumberOfStops(numberOfStops);
                  rc.setStopsInProgress(stopsInProgress);
                  
                  // Guarding against zero stops avoids a division by zero.
                  if (numberOfStops == 0 || stopsInProgress == 0) {
                	  rc.setPercentage(0);
                  } else {
                      // Integer arithmetic truncates: 2 of 3 stops in progress gives 200 / 3 = 66
                      // percent. Multiplying first keeps the result from dropping to 0.
                      rc.setPercentage(100 * stopsInProgress / numberOfStops);
                  }
              }

          } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
          } finally {
              // Closing is wrapped separately so a failure to close goes through the same handler
              // as query failures.
              try {
                  DbUtils.close(rs, stmt);
              } catch (Exception ex) {
                  ExceptionHandlerServer.handle(ex);
              }
          }
      }


}
