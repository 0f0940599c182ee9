/*
 * Reads and writes ROUTE rows and answers many route, route-stop and stop lookups over JDBC, on
 * top of the generic PersistenceDelegate. Single-route persistence uses the SQL strings set in the
 * constructor. create and store bind a Route's fields in the exact column order of CREATE and
 * STORE. loadInfo binds the ID into LOAD and passes the row to readDataIntoObject, which fills
 * referenced objects with IDs only; loadDetails then asks the other persistence delegates to fill
 * those references. The query methods build SQL text clause by clause and bind parameters
 * afterwards in the same order the clauses were appended, so each conditional append has a
 * matching conditional bind. Most methods run in the caller's Transaction, while the combo,
 * soil-count and first-route lookups take one from TransactionManager and release it in finally;
 * errors go to ExceptionHandlerServer.handle, after which the value held so far is returned.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDDistrictPlant;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for Route. The constructor sets the CREATE, LOAD, STORE, REMOVE and
 * LOCK_AND_GET_UPD_INFO strings that the inherited create/load/store machinery prepares and passes
 * to the create, loadInfo and store methods below.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {
    
    /**
     * Fills Employee objects: the driver in getCollection, loadDetails and
     * loadInfoForCreateRouteControl, and also the route manager in loadDetails.
     */
    private IPDEmployee pdEmployee;
    /**
     * Fills Day objects for driving and packing days in getCollection, loadDetails and
     * getAllRoutesForCombo, one query per day object.
     */
    private IPDDay pdDay;
    /**
     * Fills the truck in getCollection, loadDetails and loadInfoForCreateRouteControl, but only
     * when the route has one.
     */
    private IPDTruck pdTruck;
    /**
     * Fills depots in getCollection, loadDetails and the combo and route-control lookups, but only
     * for a non-zero DEPOT_ID.
     */
    private IPDDepot pdDepot;
    /**
     * Fills the plant for every route read by getCollection and, if set, in loadDetails.
     */
    private IPDPlant pdPlant;
    /**
     * Used for more than loading: it supplies the customer column list and row reader for the
     * route-stop-to-deliver queries, and the delivery days used by the backward search in
     * getLastInRouteAndRouteStopAndDateOfCustomer.
     */
    private IPDCustomer pdCustomer;
	/**
	 * Fills the delivery scheme after the other columns of a getCollection row are read, and in
	 * loadDetails.
	 */
	private IPDDeliveryScheme pdDeliveryScheme;
	/**
	 * Used only to count a customer's route stops before the backward search starts, so that
	 * search is skipped when there are none.
	 */
	private IPDRouteStop pdRouteStop;
	/**
	 * Provides the customer's delivery schemes: all of them for the backward search, and those
	 * tied to one route stop for getNextDateforRoute.
	 */
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	/**
	 * Fills the sort batch definition when its ID is non-zero.
	 */
	private IPDSortBatchDefinition pdSortBatchDefinition;
	/**
	 * Answers which route stops a customer has for one scheme, weekday and delivery point on a
	 * date, during the backward search.
	 */
	private IPDDeliverySchemesPerStop pdDeliverySchemePerStop;
	/**
	 * Used only by loadDetails, because readDataIntoObject sets the district plant with an ID and
	 * plant ID only.
	 */
	private IPDDistrictPlant pdDistrictPlant;
	/**
	 * Supplies the customer's non-business dates, which getNextDateforRoute must avoid.
	 */
	private IPDNonBusinessDay pdNonBusinessDay;
	
    
    /**
     * The placeholder order in these strings is the contract for create, store, loadInfo and
     * readDataIntoObject. Adding or moving a column means changing the string together with the
     * matching bind or read sequence, or values land in the wrong columns.
     */
    public PDRoute() {
        // 39 placeholders with route_id first. create binds them by fixed position 1 to 39 in
        // exactly this column order.
        CREATE = "insert into ROUTE (route_id, plant_id, drivingday_id, routenumber, description, depot_id " +
            "	, codeonlabel, driver_id, truck_id, starttime, endtime, packingday_id " +
            "	, packingdeadline, loadingdock, systemuser_id, timestamp, putupreportpercustomer, putupreportperroute " +
            "	, putupreportperdepot, putupreportroutestop, printsoilticket, printorderform, bundletagsflatw, bundletagsgarm, active  " +
            "	, sortbatchdefinition_id, COMMISSIONPAYABLEDRIVER, spareroute, splitperpackingdept, deliveryscheme_id  " +
            "	, printpicklistrsc, printmountingorder, printdismountingorder, printsalesnotes, printtransportlabels, district_id, routemanager_id, color, textcolor " +
            ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Selects 39 columns with route_id first. loadInfo therefore hands readDataIntoObject
        // start index 2, and that method consumes the remaining 38 columns in this order.
        LOAD = "select route_id, plant_id, drivingday_id, routenumber, description, depot_id " +
            "	, codeonlabel, driver_id, truck_id, starttime, endtime, packingday_id " +
            "	, packingdeadline, loadingdock, systemuser_id, timestamp, putupreportpercustomer, putupreportperroute " +
            "	, putupreportperdepot, putupreportroutestop, printsoilticket, printorderform, bundletagsflatw, bundletagsgarm, active" +
            	", sortbatchdefinition_id " +
            "	, COMMISSIONPAYABLEDRIVER, spareroute, splitperpackingdept, deliveryscheme_id" +
            "	  , printpicklistrsc, printmountingorder, printdismountingorder, printsalesnotes, printtransportlabels, district_id, routemanager_id," +
            "  color, textcolor " +
            " from ROUTE where route_id = ? ";

        // 38 SET placeholders followed by route_id in the WHERE clause. store binds them with a
        // running index, so the route ID ends up at position 39.
        STORE = "update ROUTE set plant_id = ?, drivingday_id = ?, routenumber = ?, description = ?, " +  
            " 	depot_id = ?, codeonlabel = ?, driver_id = ?, truck_id = ?, starttime = ?, endtime = ?, " +  
            " 	packingday_id = ?, packingdeadline = ?, loadingdock = ?, systemuser_id = ?, timestamp = ?, putupreportpercustomer = ?, " +  
            " 	putupreportperroute = ?, putupreportperdepot = ?, putupreportroutestop = ?, printsoilticket = ?, printorderform = ?, bundletagsflatw = ?, " +  
            " 	bundletagsgarm = ?, active = ? " +
            	", sortbatchdefinition_id = ?" +
            	", COMMISSIONPAYABLEDRIVER = ?, spareroute = ?, splitperpackingdept=?, deliveryscheme_id=?" +
            	" , printpicklistrsc = ?, printmountingorder = ?, printdismountingorder = ?, printsalesnotes = ?, printtransportlabels = ?, district_id = ?, routemanager_id = ?," +
            	" color = ?, textcolor = ? "  +
            " where route_id = ?";

        // Deletes a single route row by its ID.
        REMOVE = "delete from ROUTE where route_id = ?";

        // The locking query depends on the database server type; see getLockAndGetUpdateInfo.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Binds every SET value in STORE order with a running idx, so the bind sequence must mirror
     * the SET list. It then binds the route ID last and runs the update.
     */
    public void store(Connection conn, PreparedStatement stmt, Route obj, long sysUserID) throws Exception {        
        
    	Route r = obj;
        int idx = 1;
        // Plant, driving day, delivery scheme and district plant are dereferenced without null
        // checks, so they must be set before store. Depot, driver, truck, packing day, sort batch
        // definition and route manager may be null and are written as NUMERIC NULL.
        stmt.setLong(idx++, r.getPlant().getID());
        stmt.setLong(idx++, r.getDrivingDay().getID());
        stmt.setInt(idx++, r.getRouteNumber());
        stmt.setString(idx++, r.getDescription());
        if (r.getDepot() == null) {
        	stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, r.getDepot().getID());
		}
        stmt.setString(idx++, r.getCodeOnLabel());
        if (r.getDriver() == null) {
        	stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, r.getDriver().getID());
		}
        if (r.getTruck() == null) {
        	stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, r.getTruck().getID());
		}
        stmt.setTime(idx++, r.getStartTime());
        stmt.setTime(idx++, r.getEndTime());
        if (r.getPackingDay() == null) {
        	stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, r.getPackingDay().getID());
		}
        stmt.setTime(idx++, r.getPackingDeadLine());
        stmt.setString(idx++, r.getLoadingDock());
        
        // The system user and timestamp come from the caller and the clock, not from the Route.
        // These are the audit columns that the lock query reads back.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(new java.util.Date().getTime()));
        stmt.setInt(idx++, r.getPutUpReportPerCustomer());
        // Boolean properties are stored as "Y"/"N" strings. Every reader in this class compares
        // the stored value with "Y", so any other stored value reads back as false.
        stmt.setString(idx++, r.isPutUpReportPerRoute() ? "Y" : "N");
        stmt.setString(idx++, r.isPutUpReportPerDepot() ? "Y" : "N");
        stmt.setInt(idx++, r.getPutUpReportPerRouteStop());
        stmt.setString(idx++, r.isPrintSoilTicket() ? "Y" : "N");
        stmt.setInt(idx++, r.getPrintOrderForm());
        stmt.setInt(idx++, r.getBundleTagsFlatw());
        stmt.setInt(idx++, r.getBundleTagsGarm());
        stmt.setString(idx++, r.isActive() ? "Y" : "N");
        if (r.getSortBatchDefinition() != null) {
        	stmt.setLong(idx++, r.getSortBatchDefinition().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
        
        stmt.setString(idx++, r.isCommisionPayableDriver() ? "Y" : "N");
        stmt.setString(idx++, r.isSpareRoute() ? "Y" : "N");
        stmt.setString(idx++, r.isSplitPerPackingDept() ? "Y" : "N");
        stmt.setLong(idx++, r.getDeliveryScheme().getID());
        stmt.setString(idx++, r.isPrintPickListRSC() ? "Y" : "N");
        stmt.setString(idx++, r.isPrintMoutingOrders() ? "Y" : "N");
        stmt.setString(idx++, r.isPrintDismountingOrders() ? "Y" : "N");
        stmt.setString(idx++, r.isPrintSalesNotes() ? "Y" : "N");
        stmt.setString(idx++, r.isPrintTransportLabels() ? "Y" : "N");
        stmt.setLong(idx++, r.getDistrictPlant().getID());
        if (r.getRouteManager() != null) {
        	stmt.setLong(idx++, r.getRouteManager().getID());
        } else {
        	stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, r.getColor());
        stmt.setInt(idx++, r.getTextColor());
        
        // The route ID fills the WHERE placeholder that follows the 38 SET values.
        stmt.setLong(idx++, obj.getID());
        int rows = stmt.executeUpdate();
        // Zero updated rows means no ROUTE row has this ID. This is reported as an SQLException
        // whose vendor code is NO_DATA_FOUND, with empty reason and state.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }
    
    /** Returns a collection of objects 
     * @param sc The condition used for the selection
     * @return The object collection 
     * @throws ServerArchipelException 
     */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Lists fully joined routes that match a SelectionCriteria whose property names are
        // translated by getDBColumnByProperty. Each row also triggers separate loadInfo calls for
        // the plant, days, driver, truck, depot, sort batch definition and delivery scheme, so the
        // query count grows with the number of routes.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList al = null;
        
        try {
            // The three LANGUAGE_ID placeholders in the outer joins precede any criteria
            // placeholders, which is why the criteria are bound from index 4. DISTRICT,
            // DISTRICTPLANT and EMPLOYEE E are inner joins, so a route is returned only when its
            // district has a district-plant row for the route's plant with an existing employee.
            String sqlStatement = "SELECT DISTINCT A.ROUTE_ID, A.PLANT_ID" + 
			", A.DRIVINGDAY_ID, A.ROUTENUMBER, A.DESCRIPTION" + 
			", A.DEPOT_ID, A.CODEONLABEL, A.DRIVER_ID" + 
			", A.TRUCK_ID, A.STARTTIME, A.ENDTIME" + 
			", A.PACKINGDAY_ID, A.PACKINGDEADLINE, A.LOADINGDOCK" + 
			", A.SYSTEMUSER_ID, A.TIMESTAMP, DAY.DAYNUMBER" + 
			", A.PUTUPREPORTPERCUSTOMER, A.PUTUPREPORTPERROUTE, A.PUTUPREPORTPERDEPOT" + 
			", A.PUTUPREPORTROUTESTOP, A.PRINTSOILTICKET, A.PRINTORDERFORM" + 
			", A.BUNDLETAGSFLATW, A.BUNDLETAGSGARM, A.ACTIVE" + 
			", A.SORTBATCHDEFINITION_ID, A.COMMISSIONPAYABLEDRIVER" + 
			", A.SPAREROUTE, A.SPLITPERPACKINGDEPT" + 
			", A.DELIVERYSCHEME_ID, A.PRINTPICKLISTRSC, A.PRINTMOUNTINGORDER, A.PRINTDISMOUNTINGORDER, A.PRINTSALESNOTES, A.PRINTTRANSPORTLABELS, A.COLOR, A.TEXTCOLOR, DI.DISTRICT_ID"+
			",DI.CODE, DI.DESCRIPTION, RM.EMPLOYEE_ID, RM.Employeenumber, RM.NAME, DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME" + 
			" FROM ROUTE A" + 
			" left outer join DELIVERYSCHEME D on D.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID " +
			" left outer join DELIVERYSCHEME_DESC DES on DES.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID AND DES.LANGUAGE_ID = ? " + 
			" left outer join DEPOT on A.DEPOT_ID = DEPOT.DEPOT_ID" + 
			" left outer join EMPLOYEE on A.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID" + 
			" left outer join TRUCK on A.TRUCK_ID = TRUCK.TRUCK_ID" + 
			" left outer join SORTBATCHDEFINITION on A.SORTBATCHDEFINITION_ID = SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID" +
			" left outer join DAY_DESC DAY_DESC " +  
			" on  A.DRIVINGDAY_ID = DAY_DESC.DAY_ID " + 
			" AND DAY_DESC.LANGUAGE_ID = ? " +
			" left outer join DAY_DESC DAY_DESC2 on  A.PACKINGDAY_ID = DAY_DESC2.DAY_ID AND DAY_DESC2.LANGUAGE_ID = ? " + 
			" left outer join EMPLOYEE RM on A.ROUTEMANAGER_ID = RM.EMPLOYEE_ID" + 
			", DAY, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E WHERE A.DRIVINGDAY_ID = DAY.DAY_ID AND A.DISTRICT_ID = DI.DISTRICT_ID and " +
			"DI.DISTRICT_ID = DP.DISTRICT_ID and " +
			"      DP.EMPLOYEE_ID = E.EMPLOYEE_ID and DP.Plant_Id = A.Plant_Id  ";
            
            // orderByRouteId acts only as a flag: its presence switches the ordering to ROUTE_ID.
            // It is removed from sc so that getSQLWhere never has to translate it into a column.
            boolean orderByRouteId = false;
            //process ordering value
    		SelectionCriteria.ConditionObject co = sc.getConditionForField("orderByRouteId");
    		if (co != null) {
    			orderByRouteId = true;
			sc.removeCondition(co);
    		}
            
			// Both the extra AND clause and either ORDER BY are appended only when getSQLWhere
			// returns text. With no remaining criteria, the rows come back in no defined order.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere + (!orderByRouteId ? " order by DAY.DAYNUMBER" : " order by A.ROUTE_ID"));
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// All three placeholders take the session language: the delivery scheme description,
			// the driving day description and the packing day description.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(4, stmt, sc);
			}
			rs = stmt.executeQuery();
            // The fetch size is only the initial list capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                Route r = new Route(id);       
                r.setPlant(new Plant(rs.getLong(2)));
                pdPlant.loadInfo(trans, r.getPlant());
                // The driving day is always loaded because DRIVINGDAY_ID is inner-joined to DAY
                // and therefore is never NULL in these rows.
                Day day = new Day(rs.getLong(3));
                pdDay.loadInfo(trans, day);
                r.setDrivingDay(day);
                r.setRouteNumber(rs.getInt(4));
                r.setDescription(rs.getString(5));
                // A NULL foreign key reads as 0 through getLong, so 0 means no depot. The same
                // test decides driver, truck, packing day and sort batch definition.
                if (rs.getLong(6) == 0) {
    				r.setDepot(null);
    			} else {
    				r.setDepot(new Depot(rs.getLong(6)));
    			}
                r.setCodeOnLabel(rs.getString(7));
                if (rs.getLong(8) == 0) {
    				r.setDriver(null);
    			} else {
    				r.setDriver(new Employee(rs.getLong(8)));
    				pdEmployee.loadInfo(trans, r.getDriver());
    			}
                if (rs.getLong(9) == 0) {
    				r.setTruck(null);
    			} else {
    				r.setTruck(new Truck(rs.getLong(9)));
    				pdTruck.loadInfo(trans, r.getTruck());
    			}
                r.setStartTime(rs.getTime(10));
                r.setEndTime(rs.getTime(11));
                if (rs.getLong(12) == 0) {
    				r.setPackingDay(null);
    			} else {
    				r.setPackingDay(new Day(rs.getLong(12)));
    				pdDay.loadInfo(trans, r.getPackingDay());
    			}
                r.setPackingDeadLine(rs.getTime(13));
                r.setLoadingDock(rs.getString(14));
                r.setSystemUserID(rs.getLong(15));
                r.setTimestamp(rs.getTimestamp(16));
                
                // The depot is created while its column is read but filled only here, after the
                // audit columns.
                if(r.getDepot() != null)
                	pdDepot.loadInfo(trans, r.getDepot());
                
                // Column 17 is DAY.DAYNUMBER, selected for ordering only, so reading resumes at
                // 18.
                r.setPutUpReportPerCustomer(rs.getInt(18));                
                // Flag columns must be non-null, because equals is called on the string that was
                // read.
                r.setPutUpReportPerRoute(rs.getString(19).equals("Y"));                
                r.setPutUpReportPerDepot(rs.getString(20).equals("Y"));                
                r.setPutUpReportPerRouteStop(rs.getInt(21));
                r.setPrintSoilTicket(rs.getString(22).equals("Y"));
                r.setPrintOrderForm(rs.getInt(23));
                r.setBundleTagsFlatw(rs.getInt(24));
                r.setBundleTagsGarm(rs.getInt(25));                
                r.setActive(rs.getString(26).equals("Y"));
                
                if (rs.getLong(27) != 0) {                
                     r.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(27)));
                     pdSortBatchDefinition.loadInfo(trans, r.getSortBatchDefinition());
                } else {
                     r.setSortBatchDefinition(null);
                }
                
                r.setCommisionPayableDriver(rs.getString(28).equals("Y"));                
                r.setSpareRoute(rs.getString(29).equals("Y"));
                r.setSplitPerPackingDept(rs.getString(30).equals("Y"));
                // The delivery scheme gets only its ID here; it is filled after all columns of the
                // row have been consumed.
                r.setDeliveryScheme(new DeliveryScheme(rs.getLong(31)));
                
                r.setPrintPickListRSC(rs.getString(32).equals("Y"));                
                r.setPrintMoutingOrders(rs.getString(33).equals("Y"));
                r.setPrintDismountingOrders(rs.getString(34).equals("Y"));                
                r.setPrintSalesNotes(rs.getString(35).equals("Y"));                
                r.setPrintTransportLabels(rs.getString(36).equals("Y"));
                
                // From column 37 the select list has color and text color before the district
                // columns, an order different from LOAD. Columns 39 to 41 give the district plant
                // the district's ID, code and description.
                int idx = 37;
                r.setColor(rs.getString(idx++));
                r.setTextColor(rs.getInt(idx++));
                r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                r.getDistrictPlant().setCode(rs.getString(idx++));
                r.getDistrictPlant().setDescription(rs.getString(idx++));
                // The route manager comes from a left join. When ROUTEMANAGER_ID is NULL, getLong
                // returns 0 and the route still gets an Employee with ID 0 and a null name;
                // readDataIntoObject leaves the manager null in that case.
                r.setRouteManager(new Employee(rs.getLong(idx++)));
                r.getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                r.getRouteManager().setName(rs.getString(idx++));

                
                // Columns 45 to 47 describe the employee linked through DISTRICTPLANT for the
                // route's plant.
                r.getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                r.getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                r.getDistrictPlant().getEmployee().setName(rs.getString(idx++));
                
                pdDeliveryScheme.loadInfo(trans, r.getDeliveryScheme());
                
                al.add(r);
            }
        } catch (Exception e) {
            // On an exception the handler is called and al is returned as it stands, which is null
            // if the query did not get as far as creating the list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    /** Loads the details of the object
     * @param obj The object to be filled with data
     * @throws ServerArchipelException 
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, Route obj) throws Exception {        
        
    	// Runs the LOAD statement prepared by the caller for obj's ID and fills obj from its
    	// single row. A missing row raises an SQLException with NO_DATA_FOUND. Reading starts at
    	// column 2 because column 1 is route_id.
    	ResultSet rs = null;
	    try {
            Route r = obj;
            stmt.setLong(1, r.getID());
            
            rs = stmt.executeQuery();

            if (rs.next()) {
                readDataIntoObject(rs, r, 2);
    			
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {
            DbUtils.close(rs);
        }
    }

	/**
	 * Copies one ROUTE row in LOAD column order, starting at column idx, into po. It returns the
	 * index just after the last column read, so a caller can continue with further joined columns.
	 * Referenced objects get IDs only. Example: loadInfo passes 2, the method reads 38 columns and
	 * returns 40.
	 */
	public int readDataIntoObject(ResultSet rs, Route po, int idx) throws SQLException {
		Route r = po;
		r.setPlant(new Plant(rs.getLong(idx++)));
	    r.setDrivingDay(new Day(rs.getLong(idx++)));
	    r.setRouteNumber(rs.getInt(idx++));
	    r.setDescription(rs.getString(idx++));
	    // Nullable keys are first peeked with getLong(idx) without advancing; both branches then
	    // advance idx, so each branch consumes exactly one column. A value of 0 (SQL NULL) leaves
	    // the reference null.
	    if (rs.getLong(idx) == 0) {
	    	r.setDepot(null);
	    	idx++;
		} else {
			r.setDepot(new Depot(rs.getLong(idx++)));
		}
	    r.setCodeOnLabel(rs.getString(idx++));
	    if (rs.getLong(idx) == 0) {
	    	r.setDriver(null);
	    	idx++;
		} else {
			r.setDriver(new Employee(rs.getLong(idx++)));
		}
	    if (rs.getLong(idx) == 0) {
	    	r.setTruck(null);
	    	idx++;
		} else {
			r.setTruck(new Truck(rs.getLong(idx++)));
		}
	    r.setStartTime(rs.getTime(idx++));
	    r.setEndTime(rs.getTime(idx++));
	    if (rs.getLong(idx) == 0) {
	    	r.setPackingDay(null);
	    	idx++;
		} else {
			r.setPackingDay(new Day(rs.getLong(idx++)));
		}
	    r.setPackingDeadLine(rs.getTime(idx++));
	    r.setLoadingDock(rs.getString(idx++));
	    r.setSystemUserID(rs.getLong(idx++));
	    r.setTimestamp(rs.getTimestamp(idx++));
	    r.setPutUpReportPerCustomer(rs.getInt(idx++));                
	    // These flag columns must be non-null, because equals is called on each value read.
	    r.setPutUpReportPerRoute(rs.getString(idx++).equals("Y"));                
	    r.setPutUpReportPerDepot(rs.getString(idx++).equals("Y"));                
	    r.setPutUpReportPerRouteStop(rs.getInt(idx++));
	    r.setPrintSoilTicket(rs.getString(idx++).equals("Y"));
	    r.setPrintOrderForm(rs.getInt(idx++));
	    r.setBundleTagsFlatw(rs.getInt(idx++));
	    r.setBundleTagsGarm(rs.getInt(idx++));                
	    r.setActive(rs.getString(idx++).equals("Y"));
	    
	    if (rs.getLong(idx) == 0) {                
	         r.setSortBatchDefinition(null);
	         idx++;
	    } else {
	         r.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(idx++)));          
	    }
	    
	    r.setCommisionPayableDriver(rs.getString(idx++).equals("Y"));                
	    r.setSpareRoute(rs.getString(idx++).equals("Y"));
	    r.setSplitPerPackingDept(rs.getString(idx++).equals("Y"));
	    r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
	    
	    r.setPrintPickListRSC(rs.getString(idx++).equals("Y"));                
	    r.setPrintMoutingOrders(rs.getString(idx++).equals("Y"));
	    r.setPrintDismountingOrders(rs.getString(idx++).equals("Y"));                
	    r.setPrintSalesNotes(rs.getString(idx++).equals("Y"));                
	    r.setPrintTransportLabels(rs.getString(idx++).equals("Y"));
        // A district plant read here also gets a new Plant carrying the route's plant ID, so
        // loadDetails can resolve it through pdDistrictPlant.
        if (rs.getLong(idx) == 0) {
	        r.setDistrictPlant(null);
	        idx++;
        } else {
	        r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
	        r.getDistrictPlant().setPlant(new Plant(r.getPlant().getID()));
        }
	    if (rs.getLong(idx) == 0) {
	    	r.setRouteManager(null);
	    	idx++;
		} else {
			r.setRouteManager(new Employee(rs.getLong(idx++)));
		}
	    r.setColor(rs.getString(idx++));
	    r.setTextColor(rs.getInt(idx++));
	    return idx;
	}
    
    /**Fill the object with linked information such as owned objects or master records
     * @param obj The object to be filled with data
     * @throws ServerArchipelException 
     */
    public void loadDetails(Transaction trans, Route obj) throws ServerArchipelException {        
        
    	// Fills each referenced object that readDataIntoObject left as a bare ID and skips null
    	// references. Both the driver and the route manager go through pdEmployee, and the packing
    	// day and driving day both go through pdDay.
    	Route r = obj;
        if(r.getPlant() != null) pdPlant.loadInfo(trans, r.getPlant());
        if(r.getDriver() != null) pdEmployee.loadInfo(trans, r.getDriver());
        if(r.getDrivingDay() != null) pdDay.loadInfo(trans, r.getDrivingDay());
        if(r.getPackingDay() != null) pdDay.loadInfo(trans, r.getPackingDay());
        if(r.getTruck() != null) pdTruck.loadInfo(trans, r.getTruck());
        if(r.getDepot() != null) pdDepot.loadInfo(trans, r.getDepot());
        
        if(r.getSortBatchDefinition() != null) pdSortBatchDefinition.loadInfo(trans, r.getSortBatchDefinition());
        if(r.getDeliveryScheme() != null) pdDeliveryScheme.loadInfo(trans, r.getDeliveryScheme());
        if(r.getDistrictPlant() != null) pdDistrictPlant.loadInfo(trans, r.getDistrictPlant());
        if(r.getRouteManager() != null) pdEmployee.loadInfo(trans, r.getRouteManager());
    }
          
    /** Creates an object in the database 
     * @param obj The object to be stored in the database        
     * @return The ID of the created object
     * @throws ServerArchipelException 
     */    
	public long create(Connection conn, PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
    	// Takes the next ROUTE ID from getTableNextID and stores it in obj before the insert runs.
    	// It then binds all 39 values by fixed position matching CREATE. obj therefore holds the
    	// new ID even if the insert later fails.
    	Route r = obj;    
        long id = 0;        
        
        id = getTableNextID(conn, "ROUTE");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setLong(2, r.getPlant().getID());
        stmt.setLong(3, r.getDrivingDay().getID());
        stmt.setInt(4, r.getRouteNumber());
        stmt.setString(5, r.getDescription());
        if (r.getDepot() == null) {
        	stmt.setNull(6, Types.NUMERIC);
		} else {
			stmt.setLong(6, r.getDepot().getID());
		}
        stmt.setString(7, r.getCodeOnLabel());
        if (r.getDriver() == null) {
        	stmt.setNull(8, Types.NUMERIC);
		} else {
			stmt.setLong(8, r.getDriver().getID());
		}
        if (r.getTruck() == null) {
        	stmt.setNull(9, Types.NUMERIC);
		} else {
			stmt.setLong(9, r.getTruck().getID());
		}
        stmt.setTime(10, r.getStartTime());
        stmt.setTime(11, r.getEndTime());
        if (r.getPackingDay() == null) {
        	stmt.setNull(12, Types.NUMERIC);
		} else {
			stmt.setLong(12, r.getPackingDay().getID());
		}
        stmt.setTime(13, r.getPackingDeadLine());
        stmt.setString(14, r.getLoadingDock());
        
        stmt.setLong(15, sysUserID);
        stmt.setTimestamp(16, new Timestamp(new java.util.Date().getTime()));
        stmt.setInt(17, r.getPutUpReportPerCustomer());
        stmt.setString(18, r.isPutUpReportPerRoute() ? "Y" : "N");
        stmt.setString(19, r.isPutUpReportPerDepot() ? "Y" : "N");
        stmt.setInt(20, r.getPutUpReportPerRouteStop());
        stmt.setString(21, r.isPrintSoilTicket() ? "Y" : "N");
        stmt.setInt(22, r.getPrintOrderForm());
        stmt.setInt(23, r.getBundleTagsFlatw());
        
        stmt.setInt(24, r.getBundleTagsGarm());
        stmt.setString(25, r.isActive() ? "Y" : "N");
        if (r.getSortBatchDefinition() != null) {
        	stmt.setLong(26, r.getSortBatchDefinition().getID());
		} else {
			stmt.setNull(26, Types.NUMERIC);
		}
        
        stmt.setString(27, r.isCommisionPayableDriver() ? "Y" : "N");
        stmt.setString(28, r.isSpareRoute() ? "Y" : "N");
        stmt.setString(29, r.isSplitPerPackingDept() ? "Y" : "N");
        // The delivery scheme and the district plant (further down) are required: they are
        // dereferenced without null checks.
        stmt.setLong(30, r.getDeliveryScheme().getID());
        
        stmt.setString(31, r.isPrintPickListRSC() ? "Y" : "N");
        stmt.setString(32, r.isPrintMoutingOrders() ? "Y" : "N");
        stmt.setString(33, r.isPrintDismountingOrders() ? "Y" : "N");
        stmt.setString(34, r.isPrintSalesNotes() ? "Y" : "N");
        stmt.setString(35, r.isPrintTransportLabels() ? "Y" : "N");
        stmt.setLong(36, r.getDistrictPlant().getID());
        
        if (r.getRouteManager() != null) {
        	stmt.setLong(37, r.getRouteManager().getID());
        }
        else {
        	stmt.setNull(37, Types.NUMERIC);
        }
        
        stmt.setString(38, r.getColor());
        stmt.setInt(39, r.getTextColor());
        
        // The insert row count is not checked, unlike in store; a failing insert surfaces only as
        // the SQLException thrown by execute.
        stmt.execute();

        return id;
    }
    
    /** Gets the collection of routes for a driving day number 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDay(Transaction trans, long dayID, String activeRoute) throws ServerArchipelException {
        // Returns bare routes with ID, number and description. dayID -1 means any driving day, and
        // a null or empty activeRoute means any ACTIVE value. Whichever filter comes first must
        // emit WHERE, so the active clause checks dayID to choose between AND and WHERE.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
 
            String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION " +
            	"FROM ROUTE ";
            if (dayID != -1L) {
            	sqlStatement += "WHERE ROUTE.DRIVINGDAY_ID =? ";
            }
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                if (dayID != -1L) {
                	sqlStatement += " AND ROUTE.ACTIVE = ?";
                } else {
                	sqlStatement += " WHERE ROUTE.ACTIVE = ?";
                }
            }
            
            int cnt = 1;

            stmt = con.prepareStatement(sqlStatement);
            
            if (dayID != -1L) {
            	// Binds follow the order in which the clauses were appended: the day if it was
            	// filtered, then the active value.
            	stmt.setLong(cnt++, dayID);
            }
            
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
            	stmt.setString(cnt++, activeRoute);
            }

            rs = stmt.executeQuery();
            
            // Every route gets the same Day built from dayID. With dayID -1, their driving day is
            // a Day with ID -1 rather than each route's own day.
            Day day = new Day(dayID);
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));

                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                route.setDrivingDay(day);
                
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }   
    
    /** Gets the collection of routes for a driving or packing day number and plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDay(Transaction trans, long dayID, long plantID, String activeRoute, boolean isPackingDay) throws ServerArchipelException {
        // Packing-day variant: no date, district or route manager restriction; the -1 ranges and
        // null codes switch those filters off.
        return getAllRoutesForDayDistrictRouteManager(trans, dayID, plantID, activeRoute, null, null, null, -1, -1, isPackingDay);
    }
    
    /** Gets the collection of routes for a driving day number and plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDay(Transaction trans, long dayID, long plantID, String activeRoute) throws ServerArchipelException {
        // Driving-day variant without the week check.
        return getAllRoutesForDay(trans, dayID, plantID, activeRoute, null);
    }
    
    /** Gets the collection of routes for a driving day number and plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDay(Transaction trans, long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException {
        // Uses the driving day and no district or route manager range.
        return getAllRoutesForDayDistrictRouteManager(trans, dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, null, null, -1, -1);
    } 
    
    public ArrayList getAllRoutesForDayDistrictRouteManager(Transaction trans, long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate,
    		String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
        // The driving day, not the packing day, is the filtered column.
        return getAllRoutesForDayDistrictRouteManager(trans, dayID, plantID, activeRoute, onlyDrivenRoutesAtDate,
        		minDistrictCode, maxDistrictCode, minRouteMgrNo, maxRouteMgrNo, false);
    }
    
    /** Gets the collection of routes for a driving day number and plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDayDistrictRouteManager(Transaction trans, long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate,
    		String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo, boolean isPackingDay) throws ServerArchipelException {
        // Returns routes of one plant, optionally restricted by day, active flag, district code
        // range, route manager number range, and whether the route actually drives in the week of
        // onlyDrivenRoutesAtDate. Parameters are bound afterwards in the order the clauses were
        // appended: day, plant, active, district min/max, manager min/max.
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ArrayList al = null;
        
        int year = 0;
        int week = 0;
        
        DeliverySchemeProcedures dsp = new DeliverySchemeProcedures();
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
            String active = activeRoute;
            // A date forces active to "Y", overriding activeRoute. It also prepares a second
            // statement listing the distinct frequency/offset-week pairs of the delivery schemes
            // on a route's stops for one day, which is evaluated per route below.
            if (onlyDrivenRoutesAtDate != null) {
            	year = ABSUtil.getYearNumberOfWeek(onlyDrivenRoutesAtDate);
            	week = ABSUtil.getWeekNumber(onlyDrivenRoutesAtDate);
            	active = "Y";
        		
            	String sql2 = " select distinct ds.frequency, ds.offsetweek \n" + 
        		 " from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" + 
        		 " where dss.routestop_id = rs.routestop_id \n" + 
        		 "       and rs.route_id = ? \n" + 
        		 "       and dss.day_id = ? \n" + 
        		 "       and dss.deliveryscheme_id = ds.deliveryscheme_id \n" + 
        		 " order by ds.frequency ";
            	stmt2 = con.prepareStatement(sql2);
            }
            // The district range applies only when both codes are given. The manager range applies
            // only when both numbers are zero or more, so passing -1 disables it.
            boolean districtSelection = (minDistrictCode != null) && (maxDistrictCode != null);
            boolean employeeSelection = (minRouteMgrNo >= 0) && (maxRouteMgrNo >= 0);
            
            // DISTRICT D and EMPLOYEE EMP are added to the FROM list only when their range is
            // used, so unfiltered calls do not multiply rows by those tables.
            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " +
            	"DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID " +
            	"FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
               (districtSelection ? ", DISTRICT D " : "") +
               (employeeSelection ? ", EMPLOYEE EMP " : "") +
               "WHERE ";
            // isPackingDay switches the filtered column from DRIVINGDAY_ID to PACKINGDAY_ID, and
            // dayID -1 drops the day clause entirely.
            if (dayID != -1L) {
            	if (!isPackingDay) {
            		sqlStatement +=	"	ROUTE.DRIVINGDAY_ID = ? AND ";
            	} else {
            		sqlStatement +=	"  ROUTE.PACKINGDAY_ID = ? AND ";
            	}
            }
            sqlStatement += " ROUTE.PLANT_ID = ?";
            if ((active != null) && (!active.equals(""))) {
            	sqlStatement += " AND ACTIVE = ?";
            }
            
            // This EXISTS has no placeholders, so it does not shift the bind order. It only
            // requires that the route has at least one stop with a delivery scheme on its own
            // driving day.
            if (onlyDrivenRoutesAtDate != null) {
            	sqlStatement += "  and exists \n";
            	sqlStatement += "           (select 1 \n"; 
            	sqlStatement += "           from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n";
            	sqlStatement += "           where dss.routestop_id = rs.routestop_id \n";
            	sqlStatement += "                 and rs.route_id = route.route_id \n";
            	sqlStatement += "                 and dss.day_id = route.drivingday_id \n";
            	sqlStatement += "                 and dss.deliveryscheme_id = ds.deliveryscheme_id) \n ";
            }
            
            if (districtSelection) {
            	sqlStatement += " AND (D.DISTRICT_ID = ROUTE.DISTRICT_ID) AND (D.CODE >= ?) AND (D.CODE <= ?) ";
			}
			if (employeeSelection) {
            	sqlStatement += " AND (ROUTE.ROUTEMANAGER_ID = EMP.EMPLOYEE_ID) AND (EMP.EMPLOYEENUMBER >= ?) AND (EMP.EMPLOYEENUMBER <= ?) ";
			}
           
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            
            if (dayID != -1L) {
            	stmt.setLong(idx++, dayID);
            }
            stmt.setLong(idx++, plantID);
            
            if ((active != null) && (!active.equals(""))) {
            	stmt.setString(idx++, active);
            }
            
			if (districtSelection) {
				stmt.setString(idx++, minDistrictCode);
				stmt.setString(idx++, maxDistrictCode);
			}
			
			if (employeeSelection) {
				stmt.setLong(idx++, minRouteMgrNo);
				stmt.setLong(idx++, maxRouteMgrNo);
			}

            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));

                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
                long id = rs.getLong(4);
                // DEPOT_ID comes from a left-joined column, so wasNull, not a comparison with 0,
                // decides whether a depot is attached.
                if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				}
                boolean addRoute = true;
                // With a date, a route is kept only when one of its frequency/offset pairs makes
                // the date's week a delivery week, computed from the week-based year and week
                // number. The loop stops at the first match. stmt2 is bound with the route ID and
                // dayID.
                if (onlyDrivenRoutesAtDate != null) {
                	addRoute = false;
                	stmt2.setLong(1, route.getID());
                	stmt2.setLong(2, dayID);
                	rs2 = stmt2.executeQuery();
                	while (!addRoute && rs2.next()) {
                		addRoute = dsp.isWeekDeliveryWeek(year, week, rs2.getInt(1), rs2.getInt(2)); 
                	}
                }
				if (addRoute) {
					al.add(route);
				}
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	// Both statements are closed here, and a failure while closing is passed to the
        	// handler as well.
        	try {
				DbUtils.close(rs, stmt);
	            if (rs2 != null) rs2.close(); 
	            if (stmt2 != null) stmt2.close(); 
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
        }
        return al;
    }

    public ArrayList getAllRoutesValidForDay(Transaction trans, long dayID, long plantID, String activeRoute, Date drivingDay) throws ServerArchipelException {
        // Returns routes of a plant for one driving day that have no ROUTECONTROL row yet for
        // drivingDay in that plant, and whose delivery scheme is active on drivingDay. Offset week
        // and frequency come from the same row, so isDeliverySchemeActive needs no further query.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        DeliverySchemeProcedures dsp = new DeliverySchemeProcedures();
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
            String active = activeRoute;

            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " +
            	"DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID, DS.OFFSETWEEK, DS.FREQUENCY " +
            	"FROM DELIVERYSCHEME DS, ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
            		"WHERE ROUTE.DRIVINGDAY_ID = ? AND ROUTE.PLANT_ID = ?" +
               	"AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";
            if ((active != null) && (!active.equals(""))) {
            	sqlStatement += " AND ACTIVE = ?";
            }
            
        	// The NOT IN sub-select adds two placeholders after the optional active value, so the
        	// date and the plant ID are bound last.
        	sqlStatement += "   and not route.route_id in ( " +
        			"            select a.route_id " +
        			"            from routecontrol a " +
        			"            where a.drivingdate = ? " +
        			"              and a.plant_id = ? " +
        			"   ) ";
            

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;           
            stmt.setLong(idx++, dayID);
            stmt.setLong(idx++, plantID);
            if ((active != null) && (!active.equals(""))) {
	            stmt.setString(idx++, active);
	        }
        	stmt.setDate(idx++, drivingDay);
        	stmt.setLong(idx++, plantID);

            rs = stmt.executeQuery();
            Route route = null;
            
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
                long id = rs.getLong(4);
                if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				}
                route.getDeliveryScheme().setOffsetWeek(rs.getInt(8));
                route.getDeliveryScheme().setFrequency(rs.getInt(9));
                // The plant is set from the argument, because every row matched ROUTE.PLANT_ID =
                // plantID.
                route.setPlant(new Plant(plantID));
                if (dsp.isDeliverySchemeActive(route.getDeliveryScheme(), drivingDay)) {
					al.add(route);
				}
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Gets the collection of routes for a driving day number and SystemUser linked to a buisenessUnit->plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForDayAndSystemUser(Transaction trans, long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
        // A route qualifies when its plant is the plant of a business unit linked to the system
        // user's user group through BUSINESSUNITSPERUSERGROUP. DISTINCT removes duplicates when
        // several of those business units share a plant.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
 
            String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION " +
				"FROM SYSTEMUSER, BUSINESSUNITSPERUSERGROUP, BUSINESSUNIT, ROUTE " +
				"WHERE SYSTEMUSER.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID " +
				"AND BUSINESSUNIT.BUSINESSUNIT_ID = BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID " +
				"AND ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID " +
				"AND SYSTEMUSER.SYSTEMUSER_ID = ? ";
			
			if (dayID != -1L) {
				sqlStatement += "AND ROUTE.DRIVINGDAY_ID = ? ";
            }
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                sqlStatement += " AND ROUTE.ACTIVE = ?";
            }
            
            int cnt = 1;            
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(cnt++, sysUserID);
            if (dayID != -1L) {
	            stmt.setLong(cnt++, dayID);
	        }
                        
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                stmt.setString(cnt++, activeRoute);
            }

            rs = stmt.executeQuery();
            
            // As in the shorter day lookup, all routes share one Day built from dayID, even when
            // dayID is -1.
            Day day = new Day(dayID);
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));

                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                route.setDrivingDay(day);
                
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Gets the collection of routes for a company (or customer) for a driving day number 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForCustomerForDay(Transaction trans, long customerID, long dayID, long plantID,
    		long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate) throws ServerArchipelException {
        // Lists the active routes of a plant that are relevant to a customer for a driving date.
        // With each route it returns which delivery point the customer uses on it, so a selection
        // list can preselect it. Optionally, the routes are sorted so that driving days from today
        // onward come first.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;

            // Select list: route, depot and driving day; an optional orderbydayno sort key; and
            // two nvl sub-selects. selectInCombo reads ROUTESTOP, and selectInCombo2 reads the
            // STOP rows of the route's ROUTECONTROL on pnDrivingDate. Each sub-select yields the
            // matching delivery point ID, else 0 when the customer has a stop without a point,
            // else NULL.
            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.DRIVINGDAY_ID " +
				(isOrderByDayNo ? 
					" ,decode(sign(ROUTE.DRIVINGDAY_ID - ? )," +				// The current day number 
						" -1," +
						" (ROUTE.DRIVINGDAY_ID - ? + 100)," +
						" (ROUTE.DRIVINGDAY_ID - ? )) as orderbydayno " :
					" ") +
				", nvl((select rs.deliverypoint_id\n" + 
				        "             from routestop rs\n" + 
				        "            where rs.route_id = ROUTE.route_id\n" + 
				        "              and RS.CUSTOMER_ID = ?\n" + 
				        "              and RS.DELIVERYPOINT_ID = ?\n" + 
				        "              and rownum = 1),\n" + 
				        "           (select 0\n" + 
				        "              from routestop rs\n" + 
				        "             where rs.route_id = ROUTE.route_id\n" + 
				        "               and RS.CUSTOMER_ID = ?\n" + 
				        "               and nvl(RS.DELIVERYPOINT_ID, 0) = 0\n" + 
				        "               and rownum = 1)) selectInCombo" +
				        ", nvl((select s.deliverypoint_id\n" + 
				        "             from stop s\n" + 
				        "             join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + 
				        "            where rc.route_id = route.route_id\n" + 
				        "              and rc.drivingdate = ?\n" + 
				        "              and s.customer_link_id = ?\n" + 
				        "              and s.deliverypoint_id = ?\n" + 
				        "              and rownum = 1),\n" + 
				        "           (select 0\n" + 
				        "              from stop s\n" + 
				        "              join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + 
				        "             where rc.route_id = route.route_id\n" + 
				        "               and rc.drivingdate = ?\n" + 
				        "               and s.customer_link_id = ?\n" + 
				        "               and nvl(s.deliverypoint_id, 0) = 0\n" + 
				        "               and rownum = 1)) selectInCombo2 \n" +
					"FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID \n" +
				"WHERE ";

			// SQL's AND binds before OR, so the WHERE clause reads as follows. The route is active
			// in the plant, and either (the customer has a route stop on it still active after
			// pnDrivingDate and no stop with status 1 or 2 on any route that date) or (when
			// pnDrivingDate is given) the route already holds a stop for the customer on that date
			// with status 3, 0 or 4.
			sqlStatement += "ROUTE.PLANT_ID = ? " +
				    "AND ROUTE.ACTIVE = 'Y' " +
				    "AND ((EXISTS (" +
				    		"select 1 from ";
			sqlStatement += "ROUTESTOP RS LEFT OUTER JOIN STOP S ON S.ROUTESTOP_ID=RS.ROUTESTOP_ID ";
			sqlStatement += "where RS.CUSTOMER_ID = ? " +
				"and RS.ROUTE_ID = ROUTE.ROUTE_ID ";
				// With dayID 0 or less, route stops on every driving day count.
				if(dayID > 0L)
					sqlStatement += "and ROUTE.DRIVINGDAY_ID = ? ";
				
				sqlStatement += "and rs.dateinactive > ? ";
			if (deliveryPointID > 0L)
				// if DP selected, show DP stops too
				sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
				sqlStatement += "))" +
			    // not with a stop on that day for that customer
			    "and not exists (select 1 " +
			    "                  from STOP s, ROUTECONTROL rc " +
			    "                 where s.routecontrol_id = rc.routecontrol_id " +
			    "                   and s.customer_link_id = ?" +
			    "                   and s.status in (?, ?) ";
			if (deliveryPointID > 0L)
				sqlStatement += "                   and (s.deliverypoint_id = ? or nvl(s.deliverypoint_id, 0) = 0) ";
			sqlStatement += "                   and rc.drivingdate = ?) ";

			sqlStatement += pnDrivingDate != null ? 	// if a date is given: also return the routes planned for that customer on that date
								"OR        ROUTE.ROUTE_ID in "+
							 "       (SELECT RC.ROUTE_ID "+
							 "           FROM STOP A, ROUTECONTROL RC "+
							 "          WHERE A.CUSTOMER_LINK_ID = ? "+
							 "            AND RC.DRIVINGDATE = ? "+
							 "            AND A.STATUS in (?, ?, ?) "+
							(deliveryPointID > 0L ? "            AND (A.DELIVERYPOINT_ID = ? OR NVL(A.DELIVERYPOINT_ID, 0) = 0) " : "") +
							 "            AND A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
							 : "";
			sqlStatement += ")" +
				(isOrderByDayNo ? " ORDER BY orderbydayno " : " ");



            // Placeholders are bound strictly in text order: the three sort-key values, the eight
            // values of the select-list sub-selects, the WHERE clause, and finally the optional
            // pnDrivingDate block. Each conditional bind mirrors a conditional append above, so
            // the two must change together.
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            
            if (isOrderByDayNo) {
            	// Today's weekday number is bound three times because decode uses it in three
            	// places.
            	Date today = new Date(System.currentTimeMillis());
            	int dayNo = ABSUtil.getABSDayOfWeek(today);
            	stmt.setInt(i++, dayNo);
            	stmt.setInt(i++, dayNo);
            	stmt.setInt(i++, dayNo);
            }
            
            stmt.setLong(i++, customerID);
            // With no delivery point, the placeholder is bound as NULL. Since "= NULL" is never
            // true in SQL, only the 0 fallback of the sub-select can then apply.
            if (deliveryPointID > 0) {
            	stmt.setLong(i++, deliveryPointID);
            } else {
            	stmt.setNull(i++, Types.NUMERIC);
            }
            stmt.setLong(i++, customerID);
            // subquery for the stops on the driving date
            stmt.setDate(i++, pnDrivingDate);
            stmt.setLong(i++, customerID);
            if (deliveryPointID > 0) {
            	stmt.setLong(i++, deliveryPointID);
            } else {
            	stmt.setNull(i++, Types.NUMERIC);
            }
            stmt.setDate(i++, pnDrivingDate);
            stmt.setLong(i++, customerID);
            // main query
            stmt.setLong(i++, plantID);
            
            stmt.setLong(i++, customerID);
            if (dayID > 0L)
            	stmt.setLong(i++, dayID);
            stmt.setDate(i++, pnDrivingDate);
            if (deliveryPointID > 0L)
            	stmt.setLong(i++, deliveryPointID);
            
            stmt.setLong(i++, customerID);
            // The status values for the NOT EXISTS test are bound as literals 1 and 2.
            stmt.setInt(i++, 1);
            stmt.setInt(i++, 2);
            
            if (deliveryPointID > 0L)
            	stmt.setLong(i++, deliveryPointID);
            stmt.setDate(i++, pnDrivingDate);

            if (pnDrivingDate != null) {
            	stmt.setLong(i++, customerID);
            	stmt.setDate(i++, pnDrivingDate);
            	// The status values for the planned-on-date block are bound as literals 3, 0 and
            	// 4.
            	stmt.setInt(i++, 3);
            	stmt.setInt(i++, 0);		
            	stmt.setInt(i++, 4);
            	
            	if (deliveryPointID > 0L)
            		stmt.setLong(i++, deliveryPointID);
            }
            
            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));

                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                
                long id = rs.getLong(4);
                if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				}
                route.setDrivingDay(new Day(rs.getLong(7)));
                
                // The delivery point answer sits in column 8, or 9 when the sort-key column
                // precedes it. selectInCombo takes precedence, and selectInCombo2 is read only
                // when the first is NULL. The route's dummy field thus receives a delivery point
                // ID as text, "0", or null.
                short dpStmtIdx = 8;
                if (isOrderByDayNo) ++dpStmtIdx;
                String dp = rs.getString(dpStmtIdx++);
                if (rs.wasNull()) {
                	dp = rs.getString(dpStmtIdx);
                }
                route.setDummy(dp);
                
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }        
    
    /** Gets the collection of Customers for a which have an active activity with a spedified PBU
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllActiveCustomersForRoute(Transaction trans, long routeID, long businessUnitID, Date date) throws ServerArchipelException {
        // Returns the distinct active customers with a stop on the route that have an activity for
        // the given process business unit and no non-business day on date. Each customer is then
        // loaded through pdCustomer, which costs one extra query per customer.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;

            String sqlStatement = "select distinct ROUTESTOP.CUSTOMER_ID from ROUTESTOP, CUSTOMER \n" +  
            	"where ROUTESTOP.ROUTE_ID = ? \n" +  
            	"and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n" +  
            	"and CUSTOMER.ACTIVE = 'Y' \n" +  
            	"and exists ( \n" +  
            	"select * from CUSTOMERACTIVITIES \n" +  
            	"where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID \n" +  
            	"and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ) \n" +
            	"and not exists  (\n" + 
            	"select * from NONBUSINESSDAY\n" + 
            	"where NONBUSINESSDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID\n" + 
            	"and NONBUSINESSDAY = ? )";
			
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, businessUnitID);
            stmt.setDate(3, date);

            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                pdCustomer.loadInfo(trans, cust);
                
                al.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Gets the collection of routes for a plant 
     * @return The object collection. Routes loaded are with depot & drivingday
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
        // Uses a transaction of its own from TransactionManager, released in the nested finally
        // even when closing the statement throws. A depot is looked up only for a non-zero
        // DEPOT_ID, while the driving day is always loaded, so each route costs up to two extra
        // queries.
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            stmt = null;
            rs = null;

            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " +
    			"ROUTE.DRIVINGDAY_ID " +
				"FROM ROUTE " +
				"WHERE ROUTE.PLANT_ID = ? ";
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                sqlStatement += " AND ACTIVE = ?";
            }
            
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
            	stmt.setString(2, activeRoute);
            }
			
            rs = stmt.executeQuery();
            
                       
            al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));	
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));	
				Depot depot = null;
				if (rs.getLong(4) != 0) {
					depot = new Depot(rs.getLong(4));
					pdDepot.loadInfo(trans, depot);
				}
				route.setDepot(depot);
				Day day = new Day(rs.getLong(5));
				pdDay.loadInfo(trans, day);
				route.setDrivingDay(day);
	            al.add(route);					
			}

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	try {
				DbUtils.close(rs, stmt);
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
        }
        return al;
    }  
    
    /** Gets the collection of routeNumbers for a plant for the combobox 
     * @return The object collection. Routes loaded have the route number, also used as ID
     * @throws ServerArchipelException 
     */
    public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
        // With addFakeID each Route's ID is set to its route number, so a selection list can key
        // entries by number. Routes of different days that share a number appear once.
        return getAllDistinctRouteNumbersForCombo(plantID, activeRoute, true);
    }     
    
    /** Returns the first Route in the range (1-7) of a specified day number for a Customer
     * 
     * @param plantID The plant ID
     * @param customerID The customer ID
     * @param deliveryPointID The delivery point ID
     * @param dayNumber The first day number to start search before ending with day 7
     * @return The first route containing a specified customer/delivery point 
     * @throws ServerArchipelException 
     */
    public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException {
        // For a customer and delivery point in a plant, finds the route driving on the first day
        // at or after dayNumber. When none follows, it looks at earlier days, taking the nearest
        // one first. Example: stops on days 2 and 5 with dayNumber 6: days 6 and 7 are empty, so
        // the backward pass tries 5 and loads that route.
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Route route = new Route();
        
        try {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            stmt = null;
            rs = null;

            String sqlStatement = "SELECT DISTINCT R.ROUTE_ID, D.DAYNUMBER " + 
				"FROM ROUTE R, ROUTESTOP S, DAY D " +
				"WHERE R.ROUTE_ID = S.ROUTE_ID " +
				"AND R.PLANT_ID = ? " +
				"AND S.CUSTOMER_ID = ? " +
				"AND S.DELIVERYPOINT_ID = ? " +
				"AND R.DRIVINGDAY_ID = D.DAY_ID " +
				"ORDER BY D.DAYNUMBER";       
            
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			
            rs = stmt.executeQuery();
            
            // Maps day number to route ID. When several routes share a day number, the row read
            // last replaces earlier ones, and since rows are ordered by day number only, which
            // route remains is not fixed.
            HashMap routeDayMap = new HashMap();
            
            while (rs.next()) {
                routeDayMap.put(new Byte(rs.getByte(2)), new Long(rs.getLong(1)));		
            }
            
			if (!routeDayMap.isEmpty()) {
			    //find all days greater as dayNumber
			    Long id = 0L;
			    boolean found = false;
			    
			    Byte day = dayNumber;
			    // The forward pass runs only for dayNumber 1 to 7, checking each day and stepping
			    // up until day 8 ends it.
			    while (!found && (day.byteValue() < 8)  && (day.byteValue() > 0)) {
                    id = (Long) routeDayMap.get(day);
                    if (id != null) {
                        route.setID(id.longValue());
                        // load object
                        load(trans, route);
                        found = true;
                    }
			        if (!found && (day.byteValue() < 8)) {
			            day = Byte.valueOf(Byte.toString((byte)(day.byteValue() + 1)));
			        }   
			    }
			    
				// The backward pass starts at dayNumber - 1 and steps down while the day is above
				// 0. A dayNumber of 1 or less therefore skips it.
				if (!found) {
				    // day > 7 not found, so search days < dayNumber
		            day = new Byte(Byte.toString((byte)(dayNumber - 1)));
				    while (!found && (day.byteValue() > 0)) {
	                    id = (Long) routeDayMap.get(day);
	                    if (id != null) {
	                        route.setID(id.longValue());
	                        // load object
	                        load(trans, route);
	                        found = true;
	                    }
	                    if (!found && (day.byteValue() > 0)) {
	                        day = new Byte(Byte.toString((byte)(day.byteValue() - 1)));
	                    }			        
	                }
				}
			}
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally { 
        	try {
        		DbUtils.close(rs, stmt);
			} finally { 
				TransactionManager.getInstance().releaseTransaction(trans);
			}
        }
        // When nothing matches, the returned Route was made with the no-argument constructor and
        // never loaded, so callers receive an object rather than null. Only SQLException is caught
        // here.
        return route;
    }
    
    /** Gets the collection of routestops for customer for deliverymanagement 
     * @param trans The transaction
     * @param deliveryDate The date on which the stop has to be delivered
     * @param plantID The plant ID
     * @param businessUnitID The business unit ID
     * @param minDepotCode From depot
     * @param maxDepotCode To depot
     * @param minRouteNumber From routenumber
     * @param maxRouteNumber To routenumber
     * @return List with RouteStops 
     * @throws ServerArchipelException 
     */
    public ArrayList getCustomerRouteStopsToDeliver(Transaction trans, Date deliveryDate, long plantID, 
    	long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) 
        throws ServerArchipelException {
        // Selects route stops of active customers on the plant's active routes driving on
        // deliveryDate's weekday. The customer must have an activity for businessUnitID and a
        // delivery day of that weekday with a type other than 'P', and both customer and route
        // stop must be active on deliveryDate. getCustomerRouteStopsRS then keeps only stops whose
        // delivery scheme delivers on that date.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	Connection con = trans.getConnection();
        	String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " +
				"ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID,  " +
				"ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER ," +
				"ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," +
				pdCustomer.getTableFields(false) + " "+ 
				"from ROUTESTOP, CUSTOMER C, " +
				" ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID" +
				" left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
            	"where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and " +
            	"ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and " +
            	"C.ACTIVE = 'Y' and " +
            	"ROUTE.DRIVINGDAY_ID = ? and " +
            	"ROUTE.PLANT_ID = ? and " +
            	"ROUTE.ACTIVE='Y' and " +
            	"exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES " +
            	"where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and " +
            	"CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) and " +
            	"exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY " +
            	"where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and " +
            	"CUSTOMERDELIVERYDAY.DAY_ID = ? and " +
            	"CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ";

			// Equal depot codes select one depot plus a route number range. Different codes select
			// a depot code range and ignore route numbers. With no depot code, a route number
			// range other than -1 selects routes without a depot.
			if (minDepotCode != null) {
				if (minDepotCode.equals(maxDepotCode)) {
					sqlStatement += " and DEPOT.CODE = ? and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";

				} else {
					sqlStatement += " and DEPOT.CODE >= ? and DEPOT.CODE <= ?";			
				}				
			} else if (minRouteNumber != -1) {
				// A NULL and a 0 DEPOT_ID both count as "no depot" here.
				sqlStatement += " and nvl(ROUTE.DEPOT_ID, 0) = 0 "+   // Default depot 0
				" and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";			
			}
			
			sqlStatement += " and C.DATEACTIVE <= ? and C.DATEINACTIVE >= ? ";
			sqlStatement += " and ROUTESTOP.DATEACTIVE <= ? and ROUTESTOP.DATEINACTIVE >= ? ";
			int idx = 1;
        
            stmt = con.prepareStatement(sqlStatement);

            // The weekday number from getABSDayOfWeek is bound directly against DRIVINGDAY_ID and
            // CUSTOMERDELIVERYDAY.DAY_ID, so these filters match day IDs to weekday numbers.
            stmt.setLong(idx++, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, businessUnitID);
            stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(deliveryDate));
            if (minDepotCode != null) {
	            if (minDepotCode.equals(maxDepotCode)) {
		            stmt.setString(idx++, minDepotCode);
		            stmt.setInt(idx++, minRouteNumber);
		            stmt.setInt(idx++, maxRouteNumber);
				} else {
		            stmt.setString(idx++, minDepotCode);
		            stmt.setString(idx++, maxDepotCode);
				}
			} else if (minRouteNumber != -1)  {
	            stmt.setInt(idx++, minRouteNumber);
	            stmt.setInt(idx++, maxRouteNumber);
			}

            // The four date binds make both the customer window and the route stop window
            // inclusive at both ends.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            rs = stmt.executeQuery();
            
            return getCustomerRouteStopsRS(con, deliveryDate, rs);

    	} catch (SQLException e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally { 
        	DbUtils.close(rs, stmt);
        }
        // null comes back both on a handled SQL error and when the query finds no candidate rows.
        return null;
    }

    /** Gets the collection of routestops for customer for deliverymanagement 
     * @param trans The transaction
     * @param deliveryDate The date on which the stop has to be delivered
     * @param plantID The plant ID
     * @param businessUnitID The business unit ID
     * @param minCustomerNumber From customerNumber
     * @param maxCustomerNumber To customerNumber
     * @return List with RouteStops 
     * @throws ServerArchipelException 
     */
    public ArrayList getCustomerRouteStopsToDeliver(Transaction trans, Date deliveryDate, long plantID, 
    	long businessUnitID, long minCustomerNumber, long maxCustomerNumber) 
        throws ServerArchipelException {
        // Same selection as the depot-based overload, but for a customer number range instead of
        // depot and route filters, with no ROUTE.ACTIVE test and no DEPOT join. Here a route stop
        // must satisfy DATEACTIVE <= deliveryDate < DATEINACTIVE, with an exclusive end.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	Connection con = trans.getConnection();
        	String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " +
				"ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID,  " +
				"ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," +
				pdCustomer.getTableFields(false)+ " "+
				"from ROUTESTOP, " +
				" ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " +
            	", CUSTOMER C " +
            	"where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and " +
            	"ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and " +
            	"C.CUSTOMERNUMBER >= ? and " +
            	"C.CUSTOMERNUMBER <= ? and " +
            	"C.ACTIVE = 'Y' and " +
            	"ROUTE.DRIVINGDAY_ID = ? and " +
            	"ROUTE.PLANT_ID = ? and " +
            	"exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA" +
            	" where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and " +
            	" CA.PROCESSBUSINESSUNIT_ID = ?) and " +
            	"exists (select CDD.DAY_ID from CUSTOMERDELIVERYDAY CDD" +
            	" where CDD.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and " +
            	"CDD.DAY_ID = ? and " +
            	"CDD.DELIVERYTYPE != 'P') and " +
            	" C.DATEACTIVE <= ? and " +
            	" C.DATEINACTIVE >= ? " +
            	" and ROUTESTOP.DATEACTIVE <=? " +
            	" and ROUTESTOP.DATEINACTIVE >? ";
        
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minCustomerNumber);
            stmt.setLong(2, maxCustomerNumber);
            stmt.setLong(3, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setLong(4, plantID);
            stmt.setLong(5, businessUnitID);
            stmt.setInt(6, ABSUtil.getABSDayOfWeek(deliveryDate));

            stmt.setDate(7, deliveryDate);
            stmt.setDate(8, deliveryDate);

            stmt.setDate(9, deliveryDate);
            stmt.setDate(10, deliveryDate);

            rs = stmt.executeQuery();

            return getCustomerRouteStopsRS(con, deliveryDate, rs);

    	} catch (Exception e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally { 
        	DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    /**
     * Turns the rows of either getCustomerRouteStopsToDeliver query into RouteStop objects, with
     * the customer fields read by pdCustomer from column 12 on. It then keeps only the stops that
     * have at least one delivery scheme active on deliveryDate. Returns null when there were no
     * rows, otherwise a list that may be empty and follows the arrival order of the scheme rows.
     */
    private ArrayList getCustomerRouteStopsRS(Connection con, Date deliveryDate, ResultSet rs) throws SQLException, ServerArchipelException {
    	ArrayList al = new ArrayList();
    	
        PreparedStatement stmtDS = null;        
        ResultSet rsDS = null;        
        
        ArrayList rsResult = new ArrayList();
        try {
            while (rs.next()) {
            	RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setStopNumber(rs.getInt(2));
				long id = rs.getLong(3); 
				if (!rs.wasNull()) {
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				}
				routeStop.setRoute(new Route(rs.getLong(4)));
				routeStop.getRoute().setRouteNumber(rs.getInt(5));
				routeStop.getRoute().setDescription(rs.getString(6));
				// A depot is created even when DEPOT_ID is NULL, in which case it carries ID 0.
				routeStop.getRoute().setDepot(new Depot(rs.getLong(7)));
				long driverID = rs.getLong(8);
				if (!rs.wasNull()) {
					routeStop.getRoute().setDriver(new Employee(driverID));
					routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(9));
				}
				routeStop.setCustomer(new Customer(rs.getLong(10)));
                routeStop.setStopType(rs.getInt(11));
    			
                pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), 12, false);
                al.add(routeStop);
            }
            if (al.size() == 0) {
            	return null;
            }
            
            String sqlStatement = "select A.ROUTESTOP_ID, B.DELIVERYSCHEME_ID,B.FREQUENCY,B.OFFSETWEEK,B.CODE from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B " +
    		"where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID AND A.ROUTESTOP_ID IN ( ";
			
            StringBuffer sqlWhere = new StringBuffer("");
            // the IN list is built in blocks of at most 'step' route stop IDs
	        int step = 1000;
	        int kMin = 0;
	        int kMax = (al.size() > step ? step : al.size());
	        // Example with 2500 stops: blocks cover indexes 0-999, 1000-1999 and 2000-2499. After
	        // the third block kMin becomes 2500 and kMax (3500) is clipped to 2500, which ends the
	        // loop. The IDs are written into the SQL text, so each block gets its own prepared
	        // statement.
	        while (kMax != kMin) {
		        for (int i = kMin; i < kMax; i++) {
		            RouteStop obj = (RouteStop) al.get(i);
		            sqlWhere.append(String.valueOf(obj.getID())).append(i < kMax - 1 ? ", " : "");
		        }
		        // The previous block's statement and result set are closed before the next block's
		        // statement is prepared.
		        if (stmtDS != null) stmtDS.close();
		        if (rsDS != null) rsDS.close();
		        stmtDS = con.prepareStatement(sqlStatement + sqlWhere + ")");
				rsDS = stmtDS.executeQuery();
				while (rsDS.next()) {
					// The stop is found through indexOf with a RouteStop holding only the scheme
					// row's ROUTESTOP_ID, so matching depends on how RouteStop defines equals.
					int routeStopIDIdx = al.indexOf(new RouteStop(rsDS.getLong(1)));
					if (routeStopIDIdx >= 0) {
                        RouteStop foundRS = (RouteStop) al.get(routeStopIDIdx);
						DeliveryScheme delScheme = new DeliveryScheme(rsDS.getLong(2),
							rsDS.getString(5), rsDS.getInt(3), rsDS.getInt(4));
						// The contains check keeps a stop with several active schemes in the
						// result only once.
						if (DeliverySchemeProcedures.isDeliverySchemeActive(delScheme,
							deliveryDate) && !rsResult.contains(foundRS))  {
                            rsResult.add(foundRS);
                        }
					}
				}

		        kMin = kMax;
		        kMax += step;
		        sqlWhere = new StringBuffer("");
		        if (kMax > al.size()) kMax = al.size();
	        }
	        if (stmtDS != null) stmtDS.close();
	        if (rsDS != null) rsDS.close();
        } finally {
	        if (stmtDS != null) stmtDS.close();
	        if (rsDS != null) rsDS.close();
        }
        return rsResult;
    }    

    /** Gets the collection of routes for all records of table routecontrol 
     * @param sc The SelectionCriteria for the selection
     * @return The object collection 
     * @throws ServerArchipelException 
     */
	public ArrayList getAllRoutesFromRouteControls(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Returns routes that have at least one ROUTECONTROL row, filtered by criteria that map to
        // ROUTECONTROL columns in getDBColumnByProperty (routeListPrinted, drivingDate, plant and
        // so on). The base SQL has no placeholders, so the criteria bind from position 1.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null; 
            
            String sqlStatement = "SELECT DISTINCT A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID " +
            	"FROM ROUTE A, ROUTECONTROL WHERE ROUTECONTROL.ROUTE_ID = A.ROUTE_ID ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}	
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));       
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                Depot depot = null;
                if (rs.getLong(4) != 0) {
                	depot = new Depot(rs.getLong(4));
                	pdDepot.loadInfo(trans, depot);
                }
                route.setDepot(depot);
                
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Gets the collection of routes for a customer and a drivindDate 
     * @param customerID The ID for the customer
     * @param drivingDate The driving date for the customer
     * @param checkOnlyWeek To check on week and year of week instead of on the exact date
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllRoutesForCustomerAndDrivingDate(Transaction trans, long customerID, Date drivingDate, boolean 
    	checkOnlyWeek) throws ServerArchipelException {
        // Returns routes on which the customer has a stop, either on the exact driving date or,
        // with checkOnlyWeek, in the same week and week-based year. DISTINCT covers route and
        // route control together, so a route appears once per matching route control.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null; 
            
			String sqlStatement = "select distinct r.route_id, r.routenumber, r.description, rc.routecontrol_id " +
				"  from routecontrol rc, stop s, route r " +
				" where rc.routecontrol_id = s.routecontrol_id " +
				"   and rc.route_id = r.route_id " +
				"   and s.customer_link_id = ? ";
			if (!checkOnlyWeek) {
				sqlStatement += "   and rc.drivingdate = ? "; 
			} else {
				// The database functions getweeknumber and getyearofweek are compared with the
				// week and week-year computed in Java from drivingDate. Non-Oracle servers call
				// them with the dbo. schema prefix.
				sqlStatement += "   and " + (isOracleServer() ? "" : "dbo.") + "getweeknumber(rc.drivingdate) = ? " +
					"   and " + (isOracleServer() ? "" : "dbo.") + "getyearofweek(rc.drivingdate) = ? "; 
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			if (!checkOnlyWeek) {
				stmt.setDate(index++, drivingDate);
			} else {
				stmt.setInt(index++, ABSUtil.getWeekNumber(drivingDate));
				stmt.setInt(index++, ABSUtil.getYearNumberOfWeek(drivingDate));
			}
			rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));   
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                // The routecontrol_id is carried in the route's system user ID field.
                route.setSystemUserID(rs.getLong(4));
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }    

    /** Gets the collection of routes for all records of table routecontrol 
     * having printed soiltickets.
     * Plant is necessary !
     * @param date The drivingdate 
     * @param plantID the plant identification.
     * @return The object collection 
     * @throws ServerArchipelException 
     */
	public ArrayList getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException {
        // Uses its own transaction and lists the distinct routes whose route control on the date
        // and plant has SOILTICKETSPRINTED = 'Y'. Depots are loaded only for a non-zero DEPOT_ID.
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            stmt = null;
            rs = null; 
            
            String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID "
            	+ "FROM ROUTE, ROUTECONTROL WHERE ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID " +
				"AND ROUTECONTROL.DRIVINGDATE = ? AND ROUTECONTROL.PLANT_ID = ? " +
            	" AND SOILTICKETSPRINTED = 'Y' ";
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                sqlStatement += " AND ACTIVE = ?";
            }
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setDate(1, date);
			stmt.setLong(2, plantID);            
            
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                stmt.setString(3, activeRoute);
            }
			
            rs = stmt.executeQuery();
            
            
            al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));	
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));	
				Depot depot = null;
				if (rs.getLong(4) != 0) {
					depot = new Depot(rs.getLong(4));
					pdDepot.loadInfo(trans, depot);
				}
				route.setDepot(depot);
	            al.add(route);					
			}

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	try {
				DbUtils.close(rs, stmt);
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
        }
        return al;
    }   
    
    /** Returns, if found, a PersistentObject of type RouteStop from a Customer 
     * @param trans The Transaction
     * @param plantID The plant identification.
     * @param customerID The customer identification
     * @param deliverySchemeID The delivery scheme identification
     * @param dayID The ID of the day object
     * @param deliveryPointID The delivery point identification
     * @param routeID The route identification, used if greater than 0
     * @return RouteStop object 
     * @throws ServerArchipelException 
     */
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(Transaction trans, long plantID, long customerID, 
        long deliverySchemeID, long dayID, long deliveryPointID, long routeID) throws ServerArchipelException {
        // Same lookup without any route stop validity date.
        return getRouteStopForCustomerAndDeliveryScheme(trans, plantID, customerID, deliverySchemeID, dayID,
            deliveryPointID, routeID, null);
    }
    
    /** Returns, if found, a PersistentObject of type RouteStop from a Customer 
     * @param trans The Transaction
     * @param plantID The plant identification.
     * @param customerID The customer identification
     * @param deliverySchemeID The delivery scheme identification
     * @param dayID The ID of the day object
     * @param deliveryPointID The delivery point identification
     * @param routeID The route identification, used if greater than 0
     * @param routeStopActiveDate The date on which the routestop must be active, if not null
     * @return RouteStop object 
     * @throws ServerArchipelException 
     */
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(Transaction trans, long plantID, long customerID, 
        long deliverySchemeID, long dayID, long deliveryPointID, long routeID, Date routeStopActiveDate) throws ServerArchipelException {        
        // Returns the first route stop, together with its route, on a plant's route driving on
        // dayID that carries the given delivery scheme for the customer on that day. A positive
        // routeID is written into the SQL text and narrows the search to that route. Returns null
        // when there is no row or after a handled error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 

        try {
            // Column 18, stop_id, is the lowest STOP_ID among this route stop's stops on
            // routeStopActiveDate that have the lowest status there, or NULL when none exist.
            String sqlStatement = "select r.route_id, r.plant_id, r.drivingday_id, r.routenumber, r.description, r.depot_id, " +
            	"r.systemuser_id, r.codeonlabel, r.timestamp, r.driver_id, r.truck_id, r.starttime, r.endtime, r.packingday_id, " +
			"r.packingdeadline, r.loadingdock, rs.routestop_id, (select min(S.STOP_ID)" +
			"      from STOP S, ROUTECONTROL RC" +
			"     where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
			"       and S.ROUTESTOP_ID = RS.ROUTESTOP_ID" +
			"       and RC.ROUTE_ID = R.ROUTE_ID" +
			"       and RC.DRIVINGDATE = TRUNC(?)" +
			"       and S.STATUS =" +
			"           (select min(S.STATUS)" +
			"           from STOP S, ROUTECONTROL RC" +
			"          where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
			"            and S.ROUTESTOP_ID = RS.ROUTESTOP_ID" +
			"            and RC.ROUTE_ID = R.ROUTE_ID" +
			"           and RC.DRIVINGDATE = TRUNC(?)" +
			"     ))" +
			" stop_id, rs.stopnumber, rs.dateactive, rs.dateinactive, r.sortbatchdefinition_id, " +
			"rs.specificsortbatchdefinition_id, rs.chargedeliveryfee, r.active, rs.routelistinstructions" +
			", rs.deliverypoint_id, rs.contactperson_id " +
            	"from route r, routestop rs " +
            	"where r.route_id = rs.route_id and " +
            	"r.plant_id = ? and " +
            	"r.drivingday_id = ? and " +
            	"" + (routeID > 0L ? "r.route_id = " + routeID + " and " : "") +
            	" exists " +
            	"(select d.routestop_id " +
            	"from deliveryschemesperstop d " +
            	"where d.customer_id = ? and " +
            	"d.deliveryscheme_id = ? and " +
            	"d.day_id = ? and " +
            	"d.routestop_id = rs.routestop_id) ";
			// A delivery point of 0 or more accepts stops for that point or without one. -2
			// accepts only stops without a point, and any other negative value adds no delivery
			// point filter.
			if (deliveryPointID >= 0L) {
				sqlStatement += " and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) ";
			} else if (deliveryPointID == -2L) {
				sqlStatement += " and nvl(rs.deliverypoint_id, 0) = 0 ";
			}
			
			if (routeStopActiveDate != null) {
            	sqlStatement += " and rs.Dateactive <=? and rs.Dateinactive >?";
            }

			int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The two TRUNC(?) placeholders in the stop_id sub-select come first in the text.
            // routeStopActiveDate is therefore bound to them before the WHERE values, including
            // when it is null.
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, dayID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            stmt.setLong(idx++, dayID);
            if (deliveryPointID >= 0L) {
            	stmt.setLong(idx++, deliveryPointID);
            }
            if (routeStopActiveDate != null) {
            	stmt.setDate(idx++, routeStopActiveDate);
            	stmt.setDate(idx++, routeStopActiveDate);
            }

            rs = stmt.executeQuery();
            
            if (rs.next()) {                 
                // Depot, driver, truck and packing day are wrapped even when their column is NULL,
                // giving objects with ID 0. Only the sort batch definitions, delivery point and
                // contact person are tested with wasNull.
                Route route = new Route(rs.getLong(1));
                route.setPlant(new Plant(rs.getLong(2)));                
                route.setDrivingDay(new Day(rs.getLong(3)));
                route.setRouteNumber(rs.getInt(4));
                route.setDescription(rs.getString(5));
                route.setDepot(new Depot(rs.getLong(6)));   
                route.setSystemUserID(rs.getLong(7));
				route.setCodeOnLabel(rs.getString(8));
				route.setTimestamp(rs.getTimestamp(9));
				
				route.setDriver(new Employee(rs.getLong(10)));
				route.setTruck(new Truck(rs.getLong(11)));
				route.setStartTime(rs.getTime(12));
				route.setEndTime(rs.getTime(13));
				
				route.setPackingDay(new Day(rs.getLong(14)));
				route.setPackingDeadLine(rs.getTime(15));
				route.setLoadingDock(rs.getString(16));

                RouteStop routeStop = new RouteStop(rs.getLong(17));
                // A NULL stop_id reads as 0.
                routeStop.setStopID(rs.getLong(18));
				routeStop.setStopNumber(rs.getInt(19));
				routeStop.setActiveDate(rs.getDate(20));
				routeStop.setInactiveDate(rs.getDate(21));
				
				// The sort batch IDs are read with getInt and widened to long; wasNull decides
				// whether a definition is attached.
				long idSortBatchDefinition =  rs.getInt(22);
				if (!rs.wasNull()) {
					route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));					
				}
				long idSpecificSortBatchDefinition =  rs.getInt(23);
				if (!rs.wasNull()) {
					routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));					
				}
				
				routeStop.setDeliveryFee(rs.getInt(24));
				route.setActive("Y".equalsIgnoreCase(rs.getString(25)));
				// The route list instructions column is read as a character stream and turned into
				// a String by getStrFromReader.
				routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(26)));
				long id = rs.getLong(27);
				if (!rs.wasNull()) {
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				}
				id = rs.getLong(28);
				if (!rs.wasNull()) {
					routeStop.setContactPerson(new ContactPerson(id));
				}
				
				routeStop.setRoute(route);
                
                return routeStop;
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    /** Returns, if found, a Route-object as the last known position of a customer
     * @param trans The Transaction
     * @param customerID The customer identification
     * @param date The driving date
     * @param typeOfMerchandise The type of merchandise used to select the delivery days
     * @return Route object of the last route found, or null
     * @throws ServerArchipelException 
     */
    public Route getLastInRouteOfCustomer(Transaction trans, long customerID, Date date, int typeOfMerchandise) 
    	throws ServerArchipelException {
    	// Passes delivery point -1 and returns only the first entry, which is null whenever no
    	// route was found.
    	ArrayList al = getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, date, typeOfMerchandise, -1L);
    	
    	return (Route) al.get(0);
    } 
    
    /** Returns 3 PersistentObjects as the last known position of a customer
     * @param trans The Transaction
     * @param customerID The customer identification
     * @param drivingDate The driving date
     * @param typeOfMerchandise The type of merchandise used to select the delivery days
     * @return List with the Route object, the Date object and the RouteStop object
     * @throws ServerArchipelException 
     */
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date drivingDate,
    		int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
    	// Defaults: all route stops count, and the plant of the current business unit is used.
    	return getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, drivingDate, typeOfMerchandise, deliveryPointID, false, -1L);
    }
    
    
    /** Returns 3 PersistentObjects as the last known position of a customer
     * @param trans The Transaction
     * @param customerID The customer identification
     * @param drivingDate The driving date
     * @param typeOfMerchandise The type of merchandise used to select the delivery days
     * @param activeRouteStops If true then only active routestops are taken in consideration
     * @param specificPlantID if -1, then the plant of the current business unit is used, else specified plant is used 
     * @return List with the Route object, the Date object and the RouteStop object
     * @throws ServerArchipelException 
     */
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date drivingDate,
    		int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops,
    		long specificPlantID) throws ServerArchipelException {
    	// The result is not limited to one plant.
    	return getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, drivingDate, typeOfMerchandise, deliveryPointID, activeRouteStops,
    		specificPlantID, false);
    }
    
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date drivingDate,
    		int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops,
    		long specificPlantID, boolean onlySpecifiPlant) throws ServerArchipelException {
    	// -1 means no specific delivery scheme.
    	return getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, drivingDate, typeOfMerchandise, deliveryPointID, activeRouteStops,
        	    		specificPlantID, onlySpecifiPlant, -1);
    }
    
    /** Returns 3 PersistentObjects as the last known position of a customer
     * @param trans The Transaction
     * @param customerID The customer identification
     * @param date The driving date
     * @param typeOfMerchandise The type of merchandise used to select the delivery days
     * @param activeRouteStops If true then only active routestops are taken in consideration
     * @param specificPlantID if -1, then system plant is used, else specified plant is used
     * @param specificDeliverySchemeId if greater than 0, only this delivery scheme is taken in consideration
     * @return List with the Route object, the Date object and the RouteStop object
     * @throws ServerArchipelException 
     */
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date date,
    		int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID,
    		boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException {
        // This list contains 3 entries: 
        // 1. Route object, 2. Date object, 3. routestopObject
        ArrayList al = new ArrayList(3);

        // Walks backwards day by day from date to the most recent day on which the customer is on
        // a route, and returns a three-entry list: route, date and route stop. Weekdays outside
        // the customer's delivery days for typeOfMerchandise are skipped, as are weeks in which
        // none of the customer's schemes delivers. The walk gives up once the year falls more than
        // two below the start year.
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

        // The plant is the session business unit's plant unless specificPlantID is positive.
        // Without a business unit or plant in the session it is -1, and -1 is passed on as such.
        long plantID = -1L;
        if ((getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit()
        	.getPlant() != null)) {
        	plantID = (specificPlantID <= 0 ? getSession().getCurrentBusinessUnit().getPlant().getID() : specificPlantID);
        } else {
	        plantID = -1L;
		}
        // check if there are routestops: if no stops at all then
        // return null & date of drivingdate
		boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPointID, plantID) !=0;
        
		if (!hasStops) {
        	al.add(0, null);
    		
    		// Second entry !
    		al.add(1, date);
    		// Third entry !
    		al.add(2, null);
    		return al;
        }
	    // get days & deliveryschemes for that customer
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAll(trans, customerID, false);
		if (deliverySchemes == null || deliverySchemes.size() == 0)  {
	    	al.add(0, null);
			
			// Second entry !
			al.add(1, date);
			// Third entry !
			al.add(2, null);
			return al;
		}
		if (specificDeliverySchemeId > 0) {
			// Removal goes through the iterator so the list can shrink during the loop.
			Iterator itds = deliverySchemes.iterator();
			while (itds.hasNext()) {
				DeliveryScheme ds = (DeliveryScheme) itds.next();
				if (ds.getID() != specificDeliverySchemeId) {
					itds.remove();
				}
			}
			// specific deliveryscheme doesn't exist
			if (deliverySchemes.size() == 0) {
		    	al.add(0, null);
				
				// Second entry !
				al.add(1, date);
				// Third entry !
				al.add(2, null);
				return al;
			}
		}
		// to speed up search -> get only drivingdate-days
		ArrayList deliveryDays = pdCustomer.getAllDeliveryDays(trans, customerID, typeOfMerchandise);
		if (deliveryDays==  null || deliveryDays.size() == 0) {
	    	al.add(0, null);
    		
    		// Second entry !
    		al.add(1, date);
    		// Third entry !
    		al.add(2, null);
    		return al;
		}
		
	    Customer cust = new Customer(customerID);
	    pdCustomer.loadInfo(trans, cust);
	    
	    ArrayList rStops;
	    
	    // startYear is the calendar year of the start date, while the week checks below use the
	    // week-based year.
	    int startYear = ABSUtil.getYearNumber(date);
	    int currentYear = -1;
	    int currentWeek = -1;
    	DeliveryScheme ds = null;
    	ArrayList currentDelSchemes = new ArrayList();
    	Date startDate = date;
	    while (true) {
	    	
	    	// stop searching more than 2 years back
	    	if (ABSUtil.getYearNumber(date) < startYear - 2) {
		    	al.add(0, null);
		    	RouteStop rs = null;
				
				// Second entry !
				al.add(1, (cust.getDateActive().after(startDate) ? cust.getDateActive() : startDate));
				// Third entry !
				al.add(2, rs);
				return al;
	    	}
	    	
	    	// check if cal day is valid drivingday
	    	int dayOfWeek = ABSUtil.getABSDayOfWeek(date);
	    	// Days that are not customer delivery days are skipped one day at a time.
	    	if (!Day.containsDay(deliveryDays, dayOfWeek)) {
	    		date = ABSUtil.getDatePlusDays(date, -1);
	    	} else {
		        // collect the deliveryschemes delivering in the week of this date
		    	int year = ABSUtil.getYearNumberOfWeek(date);
		    	int week = ABSUtil.getWeekNumber(date);
		    	// The schemes delivering in a week are recomputed only when the week or week-year
		    	// changes, so all days of one week share one evaluation. ds2 carries only the ID,
		    	// so a scheme listed twice in deliverySchemes is added once.
		    	if (year != currentYear || week != currentWeek) {
		    		ds = null;
			    	currentDelSchemes.clear();
			    	Iterator it = deliverySchemes.iterator();
	                while (it.hasNext()) {
		    	        ds = (DeliveryScheme) it.next();
						DeliveryScheme ds2 = new DeliveryScheme(ds.getID());
	                	if (currentDelSchemes.contains(ds2)) {
	                		// deliveryscheme alreay added
	                		continue;
	                	}
		    	        if (deliverySchemeProcedures.isWeekDeliveryWeek(year, week,
	                			ds.getFrequency(), ds.getOffsetWeek())) {
		                	currentDelSchemes.add(ds2);
	                	}
		    	    }
		    	}
	    		// Stepping to the day before the week's first day skips the remaining days of a
	    		// week in which no scheme delivers.
	    		if (currentDelSchemes.isEmpty()) {
	                // continue with the last day of the previous week
		    		date = ABSUtil.getDateFirstDayOfWeek(date);
		    		date = ABSUtil.getDatePlusDays(date, -1);
		    	} else {
	    	   		Iterator it = currentDelSchemes.iterator();
	                while (it.hasNext()) {
		    	        ds = (DeliveryScheme) it.next();
		                // For each delivering scheme, route stops for the customer on that weekday
		                // are requested for the given delivery point first and then with -2. The
		                // first non-empty answer is used.
		                rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(trans, customerID, ds.getID(), dayOfWeek, deliveryPointID, date);
		                if (rStops == null || rStops.size() == 0) {
		    				rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(trans, customerID, ds.getID(), dayOfWeek, -2L, date);
		    			}
		   	            if (rStops != null && rStops.size() != 0) {
		   	            	RouteStop rs = null;
		   	            	// With onlySpecifiPlant, the first stop whose route is in plantID is
		   	            	// taken. If none qualifies, the scheme is skipped and the next one is
		   	            	// tried.
		   	            	if (onlySpecifiPlant) {
		   	            		for (int j = 0; j < rStops.size(); j++) {
		   	            			rs = (RouteStop) rStops.get(j);
		       						if (rs.getRoute().getPlant() != null && rs.getRoute().getPlant().getID() == plantID) {
		       							break;
		       						}
		       					}
		   	            		if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID) {
		   	            			continue;
		   	            		}	       					
		   	            	} else {
		   	            		rs = (RouteStop) rStops.get(0);
		   	            	}
		   	            	
		   	            	// If the customer becomes active only after the found date, route and
		   	            	// stop are null and the date entry is the customer's active date
		   	            	// instead.
		   	            	al.add(0, (cust.getDateActive().after(date) ? null : rs.getRoute()));
				    		
				    		// Second entry !
				    		al.add(1, (cust.getDateActive().after(date) ? cust.getDateActive() : date));
				    		// Third entry !
				    		al.add(2, (cust.getDateActive().after(date) ? null : rs));
				    		return al;
		                }
	                }
		    		// No scheme produced a usable stop on this day, so the walk moves one day
		    		// back.
		    		date = ABSUtil.getDatePlusDays(date, -1);
		    	}
	    	}
	    }
    }
    
    /** Gets the collection of distinct active route numbers for a plant 
     * @return The object collection 
     * @throws ServerArchipelException 
     */
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
		// Only active routes, with no fake IDs, so the returned Routes carry numbers only.
		return getAllDistinctRouteNumbersForCombo(plantID, "Y", false);    	
    }
    
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID, String activeRoute, boolean addFakeID) throws ServerArchipelException {
        // Returns distinct route numbers in ascending order, optionally for one plant (plantID >
        // 0) and one ACTIVE value. It uses its own transaction. With addFakeID the number also
        // becomes the Route's ID.
        Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null; 
		
		String sqlStatement = "SELECT DISTINCT ROUTE.ROUTENUMBER FROM ROUTE";
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();
			
			if (plantID > 0L) {
                sqlStatement += " WHERE ROUTE.PLANT_ID = ? ";
            }
			if ((activeRoute != null) && (!activeRoute.equals(""))) {
                if (plantID > 0L) {
                    sqlStatement += " and ROUTE.ACTIVE = ? ";
                } else {
                    sqlStatement += " WHERE ROUTE.ACTIVE = ? ";
                }
            }			
			sqlStatement += " order by ROUTE.ROUTENUMBER";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            
            if (plantID > 0L) {
                stmt.setLong(index++, plantID);
            }
            if ((activeRoute != null) && (!activeRoute.equals(""))) {
                // activeRoute is always the last placeholder, so index needs no further increment.
                stmt.setString(index, activeRoute);
            }
			
            rs = stmt.executeQuery();
            
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Route route = new Route();
                if (addFakeID) route.setID(rs.getLong(1));
				route.setRouteNumber(rs.getInt(1));
	            al.add(route);
			}	
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
            try {
                DbUtils.close(rs, stmt);
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return al;
    }
    
	public String getDBColumnByProperty(String property) {
		// Translates a criteria property name into the SQL expression used by the aliased queries
		// in this class, such as A for ROUTE, DI, RM, E, DAY_DESC, DAY_DESC2, D, DES and
		// ROUTECONTROL. Names are matched case-sensitively, and an unknown name throws
		// IllegalArgumentException.
		if (property.equals("PLANT")) return("A.PLANT_ID");
		if (property.equals("DEPOT.code")) return("DEPOT.CODE");
		if (property.equals("DEPOT.description")) return("DEPOT.DESCRIPTION");
		if (property.equals("drivingday_id")) return("A.DRIVINGDAY_ID");
		if (property.equals("packingday_id")) return("A.PACKINGDAY_ID");
		// DRIVINGDAY and PACKINGDAY filter on the day description code, joined for the session
		// language in getCollection.
		if (property.equals("DRIVINGDAY")) return("DAY_DESC.CODE");
		if (property.equals("language_id")) return("DAY_DESC.LANGUAGE_ID");
		if (property.equals("PACKINGDAY")) return("DAY_DESC2.CODE");
		if (property.equals("language_id2")) return("DAY_DESC2.LANGUAGE_ID");
		if (property.equals("ROUTENUMBER")) return("A.ROUTENUMBER");
		if (property.equals("DRIVER")) return("EMPLOYEE.NAME");
		if (property.equals("TRUCK")) return("TRUCK.DESCRIPTION");
		if (property.equals("TRUCKCODE")) return("TRUCK.CODE");
		
		if (property.equals("CODEONLABEL")) return("A.CODEONLABEL");
		if (property.equals("DESCRIPTION")) return("A.DESCRIPTION");
		if (property.equals("SCHEDULEDSTARTTIME")) return("A.STARTTIME");
		if (property.equals("SCHEDULEDENDTIME")) return("A.ENDTIME");
		if (property.equals("PACKINGDEADLINE")) return("A.PACKINGDEADLINE");
		if (property.equals("LOADINGDOCK")) return("A.LOADINGDOCK");
		
		if (property.equals("PUTUPREPORTPERCUSTOMER")) return("A.PUTUPREPORTPERCUSTOMER");
		if (property.equals("PUTUPREPORTPERROUTE")) return("A.PUTUPREPORTPERROUTE");
		if (property.equals("PUTUPREPORTPERDEPOT")) return("A.PUTUPREPORTPERDEPOT");
		if (property.equals("PUTUPREPORTROUTESTOP")) return("A.PUTUPREPORTROUTESTOP");
		
		if (property.equals("PRINTSOILTICKET")) return("A.PRINTSOILTICKET");
		if (property.equals("PRINTORDERFORM")) return("A.PRINTORDERFORM");
		if (property.equals("BUNDLETAGSFLATW")) return("A.BUNDLETAGSFLATW");
		if (property.equals("BUNDLETAGSGARM")) return("A.BUNDLETAGSGARM");
		if (property.equals("ACTIVE")) return("A.ACTIVE");
		
		if (property.equals("DELIVERYSCHEMECODE")) return("D.CODE");
		if (property.equals("DELIVERYSCHEMEDESCRIPTION")) return("DES.DESCRIPTION");
		
		// routecontrol
		if (property.equals("routeListPrinted")) return("ROUTECONTROL.ROUTELISTPRINTED");
		if (property.equals("drivingDate")) return("ROUTECONTROL.DRIVINGDATE");
		if (property.equals("plant")) return("ROUTECONTROL.PLANT_ID");
		
		if (property.equals("plant")) return("ROUTECONTROL.PLANT_ID");
		if (property.equals("settlementstatus")) return("ROUTECONTROL.SETTLEMENTSTATUS");		
		if (property.equals("route")) return("ROUTECONTROL.ROUTE_ID");
		if (property.equals("packingstatus")) return("ROUTECONTROL.PACKINGSTATUS");
		
		if (property.equals("invoicesGenerated")) return("ROUTECONTROL.INVOICESGENERATED");
		if (property.equals("routesettlementprinted")) return("ROUTECONTROL.ROUTESETTLEMENTPRINTED");
		if (property.equals("SORTBATCHDEFINITION")) return("A.SORTBATCHDEFINITION_ID");
		
		if (property.equals("COMMISSIONPAYABLEDRIVER")) return("A.COMMISSIONPAYABLEDRIVER");
		if (property.equals("SPAREROUTE")) return("A.SPAREROUTE");
		if (property.equals("SPLITPERPACKINGDEPT")) return("A.SPLITPERPACKINGDEPT");

		//districtplant
		if (property.equals("DISTRICTCODE")) return("DI.CODE");
		if (property.equals("DISTRICTDESCRIPTION")) return("DI.DESCRIPTION");
		//employee district plant manager
		if (property.equals("DISTRICTPLANT_EMPLOYEENUMBER")) return("E.EMPLOYEENUMBER");
		if (property.equals("DISTRICTPLANT_EMPLOYEENAME")) return("E.NAME");
		//route manager
		if (property.equals("ACCOUNTMANAGERNUMBER")) return("RM.EMPLOYEENUMBER");
		if (property.equals("ACCOUNTMANAGERNAME")) return("RM.NAME");
		
		//targetcodes
		if (property.equals("sortBatchDefinitionNr")) return("S.BATCHNUMBER");
		if (property.equals("daynr")) return("D.DAYNUMBER");
		if (property.equals("sortbatchnr")) return("S.BATCHNUMBER");
		if (property.equals("PRINTTRANSPORTLABELS")) return("A.PRINTTRANSPORTLABELS");
		if (property.equals("COLOR")) return("A.COLOR");
		if (property.equals("TEXTCOLOR")) return("A.TEXTCOLOR");
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}

    /**
     * Builds the row-locking query that reads systemuser_id and timestamp before an update. Oracle
     * uses FOR UPDATE; other servers use the holdlock and rowlock table hints, which keep the row
     * lock until the transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select systemuser_id, timestamp from ROUTE " +
                " where route_id = ? for update";
        }

        return "select systemuser_id, timestamp from ROUTE with (holdlock,rowlock) " +
                " where route_id = ?";
    }
    
    /** Gets the collection of active routes stops for a plant and a drivingday
     * @param trans the current Transaction
     * @param plantID the plant ID
     * @param dayID the drivingday ID
     * @param customerID the customer ID
     * @param date date for customer's active date
     * @return List of active routes
     * @throws ServerArchipelException 
     */
    public ArrayList getAllActiveRoutesForTS(Transaction trans, long plantID, long dayID, long customerID, Date date)
		throws ServerArchipelException {
    	
		// Returns active routes of a plant, optionally for one driving day and for routes where
		// the customer has a route stop active on date, with date defaulting to now. Driver and
		// truck objects carry only number/name or code/description and no ID. On error the method
		// returns null rather than a partial list.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		if (date == null) {
			date = new Date(System.currentTimeMillis());
		}
		
		try {
			con = trans.getConnection();
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " +
				"DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.Driver_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.Name, " +
				"ROUTE.Truck_Id, TRUCK.CODE, TRUCK.Description, ROUTE.Drivingday_Id " +
				"FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
				"left outer join TRUCK on ROUTE.Truck_Id = TRUCK.Truck_Id " +
				"left outer join EMPLOYEE on ROUTE.Driver_Id = EMPLOYEE.Employee_Id " +
				"WHERE ROUTE.PLANT_ID = ? and ROUTE.ACTIVE = ? ";
			
			if (dayID != -1L) {
				sqlStatement += " and ROUTE.Drivingday_Id = ? ";
			}
			
			if (customerID != -1L) {
				// TRUNC on DATEACTIVE removes its time part, so a stop activated during a day
				// counts for that whole day.
				sqlStatement += " and EXISTS (select * from ROUTESTOP RS where RS.CUSTOMER_ID = ? " +
				"and RS.ROUTE_ID = ROUTE.ROUTE_ID and TRUNC(RS.Dateactive) <=? and RS.Dateinactive >? )";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setString(2, "Y");
			
			int index = 3;
			
			if (dayID != -1L) {
				stmt.setLong(index++, dayID);
			}
			
			if (customerID != -1L) {
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				Route route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				
				long id = rs.getLong(4);
				
				if (rs.wasNull()) {
					route.setDepot(null);
				} else {
					route.setDepot(new Depot(id));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));	
				}
				
				id = rs.getLong(7);
				
				if (rs.wasNull()) {
					route.setDriver(null);
				} else {
					route.setDriver(new Employee());
					route.getDriver().setEmployeeNumber(rs.getLong(8));
					route.getDriver().setName(rs.getString(9));
				}
								
				id = rs.getLong(10);
				if (rs.wasNull()) {
					route.setTruck(null);
				} else {
					route.setTruck(new Truck());
					route.getTruck().setCode(rs.getString(11));
					route.getTruck().setDescription(rs.getString(12));	
				}
				route.setDrivingDay(new Day(rs.getLong(13)));
				
		    	// The day number is set from the day ID cast to byte.
		    	route.getDrivingDay().setDayNumber((byte)route.getDrivingDay().getID());
				
				al.add(route);
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
		        DbUtils.close(rs, stmt);
		}
		return al;
    }
    
    /** Sets the current plant ID
	 * @param plantID The unique identifier of the current plant
     * @throws ServerArchipelException 
     */
    public void setPlantID(long plantID) throws ServerArchipelException {
        // Stores the plant ID as the session variable "plantID".
        setSessionVariable("plantID", plantID);
    }

    /** Gets a route's businessunit 
     * @param trans The Transaction Object
     * @param routeID The ID of the route
     * @return BusinessUnit object 
     * @throws ServerArchipelException 
     */
    public BusinessUnit getBusinessUnitForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        // Derives a business unit from the default business units of the customers on the route's
        // stops. Only the first distinct row is used, so with customers from several business
        // units the result depends on row order. Returns null when the route has no stops.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        BusinessUnit bu = null;
        
        try {
            String sqlStatement = "select distinct bu.businessunit_id, p.plant_id, p.code, p.name \n" +
            	" from route r, routestop rs, customer c, businessunit bu, plant p \n" +  
            	" where r.route_id = ? \n" +  
            	"       and r.route_id = rs.route_id \n" +  
            	"       and rs.customer_id = c.customer_id \n" +  
            	"       and c.defaultbusinessunit_id = bu.businessunit_id \n" +  
            	"       and bu.plant_id = p.plant_id ";
            
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	bu = new BusinessUnit(rs.getLong(1));
            	bu.setPlant(new Plant(rs.getLong(2)));
            	bu.getPlant().setCode(rs.getString(3));
            	bu.getPlant().setName(rs.getString(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }
    
    /** Gets a route's businessunit via the invoice businessunit
     * @param trans The Transaction Object
     * @param routeID The ID of the route
     * @return BusinessUnit object 
     * @throws ServerArchipelException 
     */
    public BusinessUnit getInvoiceBusinessUnitForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        // Same approach as the previous lookup, but through the invoice business unit of the
        // customers' activities. It also fills the business unit's code and description.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        BusinessUnit bu = null;
        
        try {
            String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description, p.plant_id, p.code, p.name \n" +
        	"from route r, routestop rs, customeractivities ca, businessunit bu, plant p \n" +  
        	"where r.route_id = ? \n" +  
        	"      and r.route_id = rs.route_id \n" +  
        	"      and rs.customer_id = ca.customer_id \n" +  
        	"      and ca.invoicebusinessunit_id = bu.businessunit_id \n" +  
        	"      and bu.plant_id = p.plant_id ";
            
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	bu = new BusinessUnit(rs.getLong(1));
            	bu.setCode(rs.getString(2));
            	bu.setDescription(rs.getString(3));
            	bu.setPlant(new Plant(rs.getLong(4)));
            	bu.getPlant().setCode(rs.getString(5));
            	bu.getPlant().setName(rs.getString(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }
    
    /** Gets a route from a rtnr and a plant 
     * @param trans The Transaction Object
     * @return Route object 
     * @throws ServerArchipelException 
     */
    public Route getRouteByNumberDayAndPlant(Transaction trans, int routeNumber, 
    	long drivingDayID, long plantID) throws ServerArchipelException {
        // A drivingDayID of 0 or less searches all days. When a day is given, its description in
        // the session language is selected as well, and that language placeholder comes first
        // because it sits in the select list.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Route r = null;
        
        try {
            String sqlStatement = "select r.route_id, p.code, p.name " +
            	(drivingDayID > 0L ?
	            	" , (select dd.description from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " :
	            	" ") +
            	"from route r, plant p " +
            	"where r.routenumber = ? " +
            	(drivingDayID > 0L ?
	            	"      and r.drivingday_id = ? " :
	            	" ") +
            	"      and r.plant_id = ? and r.plant_id = p.plant_id ";
            
			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (drivingDayID > 0L) {
            	stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			}
            stmt.setInt(idx++, routeNumber);
            if (drivingDayID > 0L) {
            	stmt.setLong(idx++, drivingDayID);
			}
            stmt.setLong(idx++, plantID);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	r = new Route(rs.getLong(1));
            	// The route is fully loaded first; the plant's code and name are then set from
            	// this query. If several routes share the number, the first row is used.
            	loadInfo(trans, r);
        		r.getPlant().setCode(rs.getString(2));
        		r.getPlant().setName(rs.getString(3));
        		if (drivingDayID > 0L) {
        			r.getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));
				}
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }    

    /** Gets a route from a customer & deliverydate
     * @param trans The Transaction Object
     * @param customerID customer ID
     * @param deliveryDate delivery data
     * @return Route object 
     * @throws ServerArchipelException 
     */
    public Route getRouteByCustomerAndDeliveryDate(Transaction trans,
		long customerID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Route r = null;
        
        try {
	        // A route qualifies when it has a ROUTECONTROL on deliveryDate and one of its route
	        // stops has a STOP for the customer. The stop is joined through its route stop, not
	        // through that route control.
	        String sqlStatement = 
	        	"select rc.route_id\n" + 
	        	"  from routecontrol rc, routestop rs, stop s\n" + 
	        	" where rc.route_id = rs.route_id\n" + 
	        	"   and rs.routestop_id = s.routestop_id\n" + 
	        	"   and s.customer_link_id = ?\n" + 
	        	"   and rc.drivingdate = ?\n";
            
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, deliveryDate);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	r = new Route(rs.getLong(1));
            	loadInfo(trans, r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }    

    /**	Get the routes that has been planned for a customer [etc] on a specified date
     * @param trans The transaction
     * @param pnDrivingDate The driving date
     * @param customerID Customer id
     * @param deliveryPointID Delivery point id
     * @return ArrayList Containing the PersistentObjects
     * @throws ServerArchipelException 
     */
	public ArrayList getRoutesForPendingDeliveries(Transaction trans, Date pnDrivingDate, 
		long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allRoutes = null;
        Route route = null;
        try {          
            // read all routes in routecontrol for this date
            // if none found then search all routes in routestop for this day
            String sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
			"    from routecontrol rc, route r, routestop rs\n" +  
			"      where rc.drivingdate = ?  \n" +  
			"       and rc.route_id = r.route_id \n" +  
			"       and rs.route_id = r.route_id and rs.customer_id = ? ";
			
            // The first query ignores the delivery point: any route with a route control on the
            // date and a route stop for the customer counts.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, pnDrivingDate);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
                       
            allRoutes = new ArrayList();
            while (rs.next()) {
            	route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				// The ACTIVE flag is compared case-insensitively here.
				route.setActive(rs.getString(4).equalsIgnoreCase("Y"));
				allRoutes.add(route);
            }
            // The fallback uses pnDrivingDate's weekday number as DRIVINGDAY_ID and accepts route
            // stops for the delivery point or without one.
            if (allRoutes.size() == 0) {
            	DbUtils.close(stmt);
    			sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
    			"  from routestop rs, route r\n" +  
    			"    where rs.route_id = r.route_id\n" +  
    			"      and r.drivingday_id = ?\n" +  
    			"      and rs.customer_id = ? \n" +  
    			"      and ((nvl(rs.deliverypoint_id, 0) = 0) or (rs.deliverypoint_id = ?))  ";                
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, ABSUtil.getABSDayOfWeek(pnDrivingDate));
                stmt.setLong(2, customerID);
                stmt.setLong(3, deliveryPointID);
                rs = stmt.executeQuery();
                allRoutes = new ArrayList();
                while (rs.next()) {
                	route = new Route(rs.getLong(1));
    				route.setRouteNumber(rs.getInt(2));
    				route.setDescription(rs.getString(3));
    				route.setActive(rs.getString(4).equalsIgnoreCase("Y"));
    				allRoutes.add(route);                	
                }
            }
	        	
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allRoutes;
    }

    /** Gets scans by route / batch 
     * @param trans The Transaction Object
     * @param sc the selectioncriteria
     * @return The object collection 
     * @throws ServerArchipelException 
     */
    public ArrayList getAllScansByRoute(Transaction trans, obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
    	// Returns null for missing or empty criteria.
    	if (sc == null || sc.getNoConditions() == 0) {
    	    return null;
    	}
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement descstmt = null;
		
		ResultSet rs = null;
		ResultSet rsDesc = null;
		
		ArrayList result = null;
		
		SelectionCriteria.ConditionObject co;
		
		// values for 2 following fields are read from sc
		Date date = null;
		int day = 0;

		// values for next 2 fields are set exclusively
		boolean selectOnLastInRoute = false;
		boolean selectOnPlannedOutRoute = false;  

		try {
			// The four control fields are taken out of sc before getSQLWhere runs, so only real
			// column conditions are translated. date and DRIVINGDAY feed the two fixed
			// placeholders, and the two flags choose the view.
			co = sc.getConditionForField("date");
			if (co != null) {
				date = (Date) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("DRIVINGDAY");
			if (co != null) {
				day = (Integer) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnLastInRoute");
			if (co != null) {
				selectOnLastInRoute = true;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnPlannedOutRoute");
			if (co != null) {
				selectOnPlannedOutRoute = true;
				sc.removeCondition(co);
			}

			String sqlStatement = "select ROUTENUMBER, BATCHNUMBER, DAYNUMBER, " +
				"               DESCRIPTION, CODE, GARMENTSOILSCANNED, DEPOTDESC, SORTBATCHDESC ";
			// selectionOnLastInRoute wins when both flags are present; with neither flag the
			// method returns null.
			if (selectOnLastInRoute) {
				sqlStatement += "                     from V_SCANSBYROUTE_PICKUP A \n " +
									"                     where DAYNUMBER = ? \n" +
									"                     AND LASTINDATE = ? \n"; 
			} else if (selectOnPlannedOutRoute) {
				sqlStatement += "                     from V_SCANSPERROUTE_DELIVERY A \n " +
									"                     where DAYNUMBER = ? \n" +
									"                     AND PLANNEDOUTDATE =? \n"; 
			} else return null;
			
			String sqlWhere = this.getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += "AND" + sqlWhere + "\n";
			}
			
			stmt = conn.prepareStatement(sqlStatement);
			// The criteria placeholders follow the day and date, so they bind from idx 3.
			int idx = 1;
			if (selectOnLastInRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			} else if (selectOnPlannedOutRoute) {
				stmt.setInt(idx++, day);
				stmt.setDate(idx++, date);
			}
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();

			result = new ArrayList();

			// The day description depends only on the day number, so descstmt is prepared and
			// bound once and re-executed for every row. Every route therefore gets the same
			// description.
			String descStatement = "SELECT " +
				getCFsDescriptionSubSelect("d.day_id", "day", String.valueOf(getSession().getCurrentLanguage().getID())) + 
				"FROM DAY D \n" +
				"WHERE D.DAYNUMBER = ?";

			descstmt = conn.prepareStatement(descStatement);
			descstmt.setInt(1, day);
			while (rs.next()) {
				int indx = 1;

				// The Route objects built here have no ID; they carry only the display values from
				// the view.
				Route r = new Route();
				r.setRouteNumber(rs.getInt(indx++));
				r.setSortBatchDefinition(new SortBatchDefinition());
				r.getSortBatchDefinition().setBatchNumber(rs.getInt(indx++));
				r.setDrivingDay(new Day());
				r.getDrivingDay().setDayNumber(rs.getByte(indx++));
				r.setDescription(rs.getString(indx++));
				r.setDepot(new Depot());
				r.getDepot().setCode(rs.getString(indx++));
				r.setPrintOrderForm(rs.getInt(indx++));// garmentsoiledscanned : read from integer in DB
				r.getDepot().setDescription(rs.getString(indx++));
				r.getSortBatchDefinition().setDescription(rs.getString(indx++));

				// A row is added to the result only after its description query ran, and rsDesc is
				// closed after every row.
				try {
					rsDesc = descstmt.executeQuery();
					if (rsDesc.next()) {
						r.getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rsDesc.getString(1));
					}
					result.add(r);
				} finally {
					if (rsDesc != null) rsDesc.close();
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (descstmt != null)
					descstmt.close();
			} catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}

    /** Gets all unique drivingdays for customer & plant, return a string with all dayNos
     * @param trans The Transaction Object
     * @param custID the customer ID
     * @return String with the day numbers
     * @throws ServerArchipelException 
     */
    public String getAllDrivingsDaysForCustAndPlant(Transaction trans, long custID, long plantID)  throws ServerArchipelException {
        // Concatenates the customer's driving day numbers in a plant in ascending order without
        // separators. Example: routes on days 1, 3 and 5 give "135". Returns an empty string when
        // there are none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer allDays = new StringBuffer("");
        
        try {          
            String sqlStatement =
        		"select distinct r.drivingday_id, d.daynumber " +
				"  from route r, routestop rs , day d " +
				"  where " +
				" r.plant_id = ? " +
				" and rs.route_id = r.route_id " +
				"and rs.customer_id = ? " +
				" and d.day_id = r.drivingday_id order by 2";
                        
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);            
            stmt.setLong(idx++, custID);
            rs = stmt.executeQuery();
                    
            while (rs.next()) {
                allDays.append(rs.getInt(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return allDays.toString();
    }

    /** Gets all unique drivingdays for a routenr and plantid
     * @param trans The Transaction Object
     * @param routeNumber the route number
     * @param plantID object plant
     * @return ArrayList with driving days
     * @throws ServerArchipelException 
     */
    public ArrayList getAllDrivenDaysForRouteNoAndPlant(Transaction trans, int routeNumber, long plantID)  
    	throws ServerArchipelException {
        // Returns the driving day IDs of every route in the plant with that number as Integers,
        // one entry per route row, in no defined order.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allDays = new ArrayList();
        
        try {          
            String sqlStatement =
        		"select r.drivingday_id " +
				"  from route r " +
				" where r.plant_id = ? " +
				"   and r.routenumber = ? ";
                        
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);            
            stmt.setInt(idx++, routeNumber);
            rs = stmt.executeQuery();
                    
            while (rs.next()) {
                allDays.add(new Integer(rs.getInt(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return allDays;
    }
    
    /** Determines the next delivery date for printing order stickers
     * from the current date and the driving day of the routes
     * @param trans The Transaction Object
     * @param drivingDay The driving day ID
     * @return long the next driving date 
     * @throws ServerArchipelException 
     */
    public long getNextDelDateForPrintingStickers(Transaction trans, long drivingDay) 
    	throws ServerArchipelException {
        // Adds to today the absolute difference between drivingDay and getabsdaynumber(today), a
        // database function. Example: today's number 2 and drivingDay 5 give today plus 3 days.
        // ROUTE only makes the query return a row when some route drives on drivingDay; without
        // one the result stays 0.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long nextDelDate = 0L;
        
        try {          
            String sqlStatement =
                " select ? + abs(?-getabsdaynumber(?)) " + 
	            " from route r " +
	            " where r.drivingday_id = ? ";
            		
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // add current date to next delivery
            Date today = new Date(System.currentTimeMillis());
            stmt.setDate(idx++, today);
            stmt.setLong(idx++, drivingDay);
            stmt.setDate(idx++, today);
            
            stmt.setLong(idx++, drivingDay);
            rs = stmt.executeQuery();
                    
            if (rs.next()) {
                Date delDate = rs.getDate(1);
                // The date is converted to the long form produced by ABSUtil.fromDateToLong.
                nextDelDate = ABSUtil.fromDateToLong(delDate);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }        
        return nextDelDate;
    }
    
    /** Fills the routes with its drivers & trucks (for creating routecontrols 
     * @param obj The Route Object 
     * @param trans The Transaction Object
     * @throws ServerArchipelException 
     */
    public void loadInfoForCreateRouteControl(Transaction trans,
		Route obj) throws ServerArchipelException {
        // Loads the route and then fills only its driver and truck. Errors go to the handler,
        // leaving obj partly filled.
        try {
            loadInfo(trans, obj);
            Route r = obj;
            if (r.getDriver() != null) {
            	pdEmployee.loadInfo(trans, r.getDriver());
            }
            if (r.getTruck() != null) {
            	pdTruck.loadInfo(trans, r.getTruck());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /** Gets route depending on drivingday & customer 
     * @param trans The Transaction Object 
     * @param driveDay the current week drivingday
     * @param custId the customer who items to transfer must be delivered
     * @param plannedDate The date validity of the routestop
     * @return Route object
     * @throws ServerArchipelException 
     */
    public Route getRouteIDForOutscanSortBatch(Transaction trans, int driveDay, long custId, Date plannedDate)
        throws ServerArchipelException {
        // Returns the first route on driveDay that has a route stop for the customer active on
        // plannedDate, meaning DATEACTIVE <= plannedDate < DATEINACTIVE. The returned Route holds
        // only its ID; null if none is found.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
		Route result = null;
        
		String sql = "select r.route_id\n" +
        	"  from route r\n" +  
			" where r.drivingday_id = ?\n" +  
			"   and exists (select 1\n" +  
			"          from routestop rs\n" +  
			"         where rs.customer_id = ?\n" +  
			"           and rs.dateactive <= ?\n" +  
			"           and ? < rs.dateinactive\n" +  
			"           and r.route_id = rs.route_id)";

        try {
            stmt = con.prepareStatement(sql);

            stmt.setInt(1, driveDay);
            stmt.setLong(2, custId);
            stmt.setDate(3, plannedDate);
            stmt.setDate(4, plannedDate);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
            	result = new Route(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }
    
        
	/** Returns the pickup stop (index 0) and the return stop (index 1) of a customer
     * @param trans The transaction
     * @param customerID The customer 
     * @param pickUpDate The date on which customers will be retrieved.
     * @param pickUpRoute form which customers must be picked up
     * @param deliveryPointID specified deliveryPoint
     * @return ArrayList containing the pickup stop and the return stop
     * @throws ServerArchipelException 
     */
    public ArrayList<RouteControl> getRoutesInfoForBagTag(Transaction trans, long customerID,
    		Date pickUpDate, Route pickUpRoute, long deliveryPointID)
    	throws ServerArchipelException {
        // Returns [pickup stop, return stop] for a customer. The return date starts as a next
        // delivery date and is then checked against actual stops on the return route for up to 14
        // rounds. Either entry may be null.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList(2);

        RouteControl pickUpRouteControl = null;
        RouteControl returnRouteControl = null;
        Route returnRoute = null;
        Date returnDate = null;
        RouteStop returnRouteStop = null;
        Stop pickUpStop = null;
		Stop returnStop = null;        
                
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
        
        try {          
            con = trans.getConnection();
            stmt = null;
            rs = null;
            String sqlStatement = "";
            int index = 1;

    		// Pickup: the customer's stop on pickUpDate with a status other than 1, 2 and 4, for
    		// the delivery point or without one, optionally on pickUpRoute. The return-route
    		// columns come from the stop's own route stop RETURNROUTE_ID or, failing that, from
    		// another route stop of the same customer on the same route with a matching delivery
    		// point.
    		if (pickUpDate != null) {
    			// get all pickup stops for dp, not from depot 
			    sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID,\n" +
			    		"                R.ROUTE_ID,\n" + 
			    		"                R.ROUTENUMBER,\n" + 
			    		"                R.DESCRIPTION,\n" + 
			    		"                S.STOP_ID,\n" + 
			    		"                S.ROUTESTOP_ID,\n" + 
			    		"                nvl(RS.RETURNROUTE_ID, \n" + 
			    		"                (SELECT rs1.returnroute_id\n" +  
			    		"                   FROM  routestop rs1\n" +  
			    		"                  WHERE rs1.customer_id = s.customer_link_id\n" +  
			    		"                  and rs1.route_id = r.route_id " +
			    		"                  and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                  and rownum <= 1)),\n" + 
			    		"               nvl((SELECT RR.ROUTENUMBER\n" + 
			    		"                      FROM ROUTE RR\n" + 
			    		"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
			    		"                    (SELECT RR.ROUTENUMBER\n" + 
			    		"                       FROM ROUTE RR, routestop rs1\n" + 
			    		"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
			    		"                        and rs1.customer_id = s.customer_link_id\n" + 
			    		"                        and rs1.route_id = r.route_id\n" +
			    		"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                        and rownum <= 1)),\n" + 
			    		"                nvl((SELECT RR.DESCRIPTION\n" + 
			    		"                      FROM ROUTE RR\n" + 
			    		"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
			    		"                    (SELECT RR.Description\n" + 
			    		"                       FROM ROUTE RR, routestop rs1\n" + 
			    		"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
			    		"                        and rs1.customer_id = s.customer_link_id\n" + 
			    		"                        and rs1.route_id = r.route_id\n" +
			    		"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                        and rownum <= 1)),\n" +
			    		"                nvl((SELECT RR.DRIVINGDAY_ID\n" + 
			    		"                      FROM ROUTE RR\n" + 
			    		"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
			    		"                    (SELECT RR.Drivingday_Id\n" + 
			    		"                       FROM ROUTE RR, routestop rs1\n" + 
			    		"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
			    		"                        and rs1.customer_id = s.customer_link_id\n" + 
			    		"                        and rs1.route_id = r.route_id\n" +
			    		"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                        and rownum <= 1)),\n" +
			    		"                nvl((SELECT RR.PACKINGDEADLINE\n" + 
			    		"                      FROM ROUTE RR\n" + 
			    		"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
			    		"                    (SELECT RR.PACKINGDEADLINE\n" + 
			    		"                       FROM ROUTE RR, routestop rs1\n" + 
			    		"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
			    		"                        and rs1.customer_id = s.customer_link_id\n" + 
			    		"                        and rs1.route_id = r.route_id\n" +
			    		"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                        and rownum <= 1)),\n" +
			    		"                nvl((SELECT RR.DELIVERYSCHEME_ID\n" + 
			    		"                      FROM ROUTE RR\n" + 
			    		"                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n" + 
			    		"                    (SELECT RR.DELIVERYSCHEME_ID\n" + 
			    		"                       FROM ROUTE RR, routestop rs1\n" + 
			    		"                      WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n" + 
			    		"                        and rs1.customer_id = s.customer_link_id\n" + 
			    		"                        and rs1.route_id = r.route_id\n" +
			    		"                        and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)" +
			    		"                        and rownum <= 1)) \n" +
			    		"FROM ROUTECONTROL RC, ROUTE R, STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
			    		"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
			    		"AND RC.ROUTE_ID = R.ROUTE_ID " +
			    		"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?)" +
			    		"AND S.STATUS <> ? " +
			    		"AND S.STATUS <> ? " + 
			    		"AND S.STATUS <> ? " + 
			    		"AND S.CUSTOMER_LINK_ID = ? " +
			    		"AND RC.DRIVINGDATE = ? ";
			   				
				if (pickUpRoute != null) {
					sqlStatement += " AND R.ROUTE_ID = ? ";
				}

				// Rows are ordered by ROUTESTOP_ID and only the first one is used.
				sqlStatement += "ORDER BY  S.ROUTESTOP_ID ";
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				// Placeholders follow text order: delivery point, the three excluded statuses,
				// customer, date and the optional route.
				stmt.setLong(index++, deliveryPointID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, pickUpDate);
				if (pickUpRoute != null) {
					stmt.setLong(index++, pickUpRoute.getID());
				}

				rs = stmt.executeQuery();
				if (rs.next()) {
					int i = 1;
					pickUpRouteControl = new RouteControl(rs.getLong(i++));
					pickUpRouteControl.setRoute(new Route(rs.getLong(i++)));
					pickUpRouteControl.getRoute().setRouteNumber(rs.getInt(i++));
					pickUpRouteControl.getRoute().setDescription(rs.getString(i++));
					pickUpStop = new Stop(rs.getLong(i++));
					pickUpStop.setRouteControl(pickUpRouteControl);
					
					// When the stop has a route stop and a return route, the return date is
					// derived from that route. If no return route is found, no return date is set
					// in this branch. A stop without a route stop takes the next delivery date
					// from pickUpDate plus 2 days.
					long routeStopID = rs.getLong(i++);
					if (!rs.wasNull()) {
						// returnroute_id of overridden weekly routestop will be returned here  
						returnRoute = new Route(rs.getLong(i++));
						if (!rs.wasNull()) {
							returnRoute.setRouteNumber(rs.getInt(i++));
							returnRoute.setDescription(rs.getString(i++));
							returnRoute.setDrivingDay(new Day(rs.getLong(i++)));
							returnRoute.setPackingDeadLine(rs.getTime(i++));
							returnRoute.setDeliveryScheme(new DeliveryScheme(rs.getLong(i++)));
							
							// The route's ABS day ID is converted to a Java Calendar day of week,
							// and the next matching date is searched from today.
							int dayNo = ABSUtil.fromABSToJavaDayOfWeek((int) returnRoute.getDrivingDay().getID());
							
							Date today = new Date(System.currentTimeMillis());
							returnDate = getNextDateforRoute(trans, customerID, dayNo, routeStopID, today);
						}
					} else {
						try {
							returnDate = deliverySchemeProcedures.getNextDeliveryDate(trans,
									ABSUtil.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
					}
				} else {
					// No pickup stop on that date: the return date is the next delivery date from
					// pickUpDate plus 2 days.
					returnDate = deliverySchemeProcedures.getNextDeliveryDate(trans,
							ABSUtil.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L);
				}
    		} else {
    			//pickUpDate not set
				returnDate = deliverySchemeProcedures.getNextDeliveryDate(trans,
					ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 1), customerID, 0L, 0, true,
						0L);
    		}
    		    		
			// The route stop for the return date is looked up in the plant of the session's
			// current business unit.
			if (returnRouteStop == null) {
				returnRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(trans,
					returnDate, customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant(),
					0L);
			}
			// check if stop exist on returndate
			if (returnRouteStop != null) {
                // Default return stop: an unsaved Stop whose RouteControl holds only the return
                // date and route. It is kept when no real stop is found.
                returnStop = new Stop();
                returnStop.setRouteControl(new RouteControl());
                returnStop.getRouteControl().setDrivingDate(returnDate);
                returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());

				// look for a specific stop for the returndate specified in selection...				
			    sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.DRIVINGDAY_ID, " +
					"R.DELIVERYSCHEME_ID, R.COLOR, R.TEXTCOLOR, R.DESCRIPTION, R.PACKINGDEADLINE," +
					"S.STOP_ID, S.STATUS, S.MOVEDTOSTOP_ID " +
					"FROM ROUTECONTROL RC, ROUTE R, " +
					"STOP S LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
					"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
					"AND RC.ROUTE_ID = R.ROUTE_ID " +
					"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?) " +
					"AND S.CUSTOMER_LINK_ID = ? " +
					"AND R.ROUTE_ID = ?  " +
					"AND RC.ORIGINALDRIVINGDATE = ? " + // the original driving date is used, not the moved one
					"ORDER BY S.STATUS "; //selects stop with 1st ranking
		
					// The lookup statement is prepared once and re-bound each round with the
					// current returnDate.
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement(sqlStatement);
		            boolean dateFound = false;
		            
		        	int i = 0;
		        	// Each round fetches the customer's stop on the return route whose
		        	// ROUTECONTROL has ORIGINALDRIVINGDATE = returnDate, lowest status first. No
		        	// row ends the search with the current default stop. Status 1 moves returnDate
		        	// on via getNextDateforRoute and retries; status 2 follows MOVEDTOSTOP_ID to
		        	// the replacing stop; any other status keeps the found stop with status 0.
		        	while (!dateFound && i < 14) {
		        		++i;	// increase counter
		        		
			    		DbUtils.close(rs);
						index = 1;
						stmt.setLong(index++, deliveryPointID);
						stmt.setLong(index++, customerID);
						stmt.setLong(index++, returnRouteStop.getRoute().getID());
						stmt.setDate(index++, returnDate);
						rs = stmt.executeQuery();
			    		if (rs.next()) {
			    			index = 1;
			    			returnRouteControl = new RouteControl(rs.getLong(index++));		                	
							// The route control's actual driving date replaces returnDate.
							returnDate = rs.getDate(index++);
			                returnRouteControl.setDrivingDate(returnDate);	                
			                
							returnRouteStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
							returnRouteStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
							returnRouteStop.getRoute().setColor(rs.getString(index++));
							returnRouteStop.getRoute().setTextColor(rs.getInt(index++));
							returnRouteStop.getRoute().setDescription(rs.getString(index++));
							returnRouteStop.getRoute().setPackingDeadLine(rs.getTime(index++));
		
							long stopID = rs.getLong(index++);
			                returnStop = new Stop(stopID);
			                returnStop.setRouteControl(returnRouteControl);
			                returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
			                returnStop.setCustomer(new Customer(customerID));
			                returnStop.setStopNumber(0);
		
							int status = rs.getInt(index++);
			                returnStop.setStatus(status);
			                
			                // After 14 rounds that all hit status 1, the default stop for the last
			                // computed date is returned.
			                if (status == 1) {
		                		// get date of next possible normal stop
								int dayNo = ABSUtil.fromABSToJavaDayOfWeek((int)
									returnRouteStop.getRoute().getDrivingDay().getID());
								
	                			returnDate = getNextDateforRoute(trans, customerID, dayNo,
	                				returnRouteStop.getID(), returnDate);
	                			returnStop = new Stop();
	                			returnStop.setRouteControl(new RouteControl());
	                			returnStop.getRouteControl().setDrivingDate(returnDate);
	                			returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
	                			returnStop.getRouteControl().setDrivingDate(returnDate);
			                } else if (status == 2) {
			                	// read replacing stop info
			                	stopID = rs.getLong(index++);
			                	returnStop = getStopInfo(trans, stopID);
			                	dateFound = true;
			                	break;
			                } else {
			                	returnStop.setStatus(0);
		                		dateFound = true;
			                	break;
			                }
			    		} else {
			    			dateFound = true;
			    			break;
			    		}
		        	}
			}
			// Unless an exception was handled earlier, the list always holds both positions,
			// possibly null.
			al.add(0, pickUpStop);
			al.add(1, returnStop);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Loads a stop with its route control and a route summary (number, description, packing
     * deadline, colors) by stop ID. Returns null when the stop is not found or on error.
     */
    private Stop getStopInfo(Transaction trans, long stopID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        String sqlStatement = "SELECT A.ROUTECONTROL_ID, B.ROUTE_ID, B.ROUTENUMBER, " +
        		"B.DESCRIPTION, B.PACKINGDEADLINE, A.DRIVINGDATE, " +
        		"C.STOPNUMBER, C.STATUS, B.COLOR, B.TEXTCOLOR, B.DESCRIPTION " +
        		"FROM ROUTECONTROL A, ROUTE B, STOP C " +
        		"WHERE A.ROUTECONTROL_ID = C.ROUTECONTROL_ID " +
        		"AND A.ROUTE_ID = B.ROUTE_ID " +
        		"AND C.STOP_ID = ? ";
        Stop stop = null;
        try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = 1;
				RouteControl rc = new RouteControl(rs.getLong(i++));									
				rc.setRoute(new Route(rs.getLong(i++)));
				rc.getRoute().setRouteNumber(rs.getInt(i++));
				rc.getRoute().setDescription(rs.getString(i++));
				rc.getRoute().setPackingDeadLine(rs.getTime(i++));
				rc.setDrivingDate(rs.getDate(i++));
				stop = new Stop(stopID);
				stop.setStopNumber(rs.getInt(i++));
				stop.setStatus(rs.getInt(i++));
				stop.setRouteControl(rc);
				
				rc.getRoute().setColor(rs.getString(i++));
				rc.getRoute().setTextColor(rs.getInt(i++));
				rc.getRoute().setDescription(rs.getString(i++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stop;
	}

    /**
     * Looks for the first day within seven days after startDate that falls in a delivery week of
     * one of the customer's schemes for the route stop. It then takes weekday dayNo of that week,
     * provided the result is after startDate. If no day qualifies, the result is startDate plus
     * one week.
     */
    private Date getNextDateforRoute(Transaction trans, long customerID,
		int dayNo, long routeStopID, Date startDate) throws ServerArchipelException {
		boolean dateFound = false;
		DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		int ii = 0;
		Date returnDate = ABSUtil.getDatePlusWeeks(startDate, 1);
    	try {
	    	ArrayList deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemeForCustomerAndRoute(trans,
	    		customerID, routeStopID);
	
	    	Iterator dsIt = deliverySchemes.iterator();
	        // exclude Nonbusinessday
	        ArrayList nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(trans, 
		    	customerID, ABSUtil.getYearNumberOfWeek(startDate), startDate);
	
	        // The day counter ii is shared by all schemes and is capped at seven in total.
	        while (dsIt.hasNext() && !dateFound) {
		        DeliveryScheme ds = (DeliveryScheme) dsIt.next();
		        while (!dateFound && ii < 7) {
	            	++ii;
	                returnDate = ABSUtil.getDatePlusDays(startDate, ii);
	    			int year = ABSUtil.getYearNumberOfWeek(returnDate);
	    			int week = ABSUtil.getWeekNumber(returnDate);
					if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
						// The Calendar is set to the week-year, the week of year and dayNo as a
						// DAY_OF_WEEK value. A result on or before startDate is rejected, and the
						// next candidate day is tried.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.WEEK_OF_YEAR, week);
						cal.set(Calendar.DAY_OF_WEEK, dayNo);
						// check if date > startDate
						if (ABSUtil.compareSQLDates(cal.getTime(), startDate) > 0) {
							returnDate = new java.sql.Date(cal.getTime().getTime());
							int j = 1;
							while (!dateFound && j < 5) {
								// If the chosen date is one of the customer's non-business days,
								// the next delivery date computed from it by getNextDeliveryDate
								// is returned directly.
								if (nonBusinessDaysForCustomer != null && ABSUtil.containsDate(nonBusinessDaysForCustomer, returnDate)) {
									// take next contractday
									return deliverySchemeProcedures.getNextDeliveryDate(trans,
										returnDate, customerID, 0L, 0, true, 0L);
								}
								dateFound = true;
							}
							
							break;
						}
					}
	        	}
	        }
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    }
		return returnDate;

	}

	/** Returns, if found, a Stop of a Customer which has been moved out (status 2)
     * @param trans The transaction
     * @param date On which date the stops have to be searched 
     * @param nextDeliveryDate If next delivery stop has been found, then the search for a stop must be between date & dateReturnStop 
     * @param customerID The customer / first or second customer
     * @param deliveryPointID The delivery point
     * @return Stop object (Rank routecontrol)
     * @throws ServerArchipelException 
     */
    public Stop getNextDateFromMovedOutStops(Transaction trans, Date date,
		Date nextDeliveryDate, long customerID, long deliveryPointID)
		throws ServerArchipelException {
    	Stop stop = null;
		boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
		// Searches status-2 stops from most to least specific: for a real delivery point, that
		// point first, then stops without a point (-1), then any point (-2), stopping at the first
		// hit. Since && binds tighter than ||, passing -1 or -2 runs only that one search.
		if (dpID) {
			// check if stop has been put forward to other date with this deliverypoint	    		
    		stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
    			customerID, 2, deliveryPointID);
		}
		// check stops with dp = 0
		if (deliveryPointID == -1 || dpID && stop == null) {
			stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
				customerID, 2, -1L);
		}
		// check stops with dp == any value
		if (deliveryPointID == -2 || dpID && stop == null) {
			stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
				customerID, 2, -2L);
		}
		return stop; 
    }

	/** 
	 * @param trans
	 * @param date
	 * @param nextDeliveryDate
	 * @param customerID
	 * @param deliveryPointID
	 * @return Stop object (Rank routecontrol)
	 * @throws ServerArchipelException 
	 */
	public Stop getNextDateFromMovedInStops(Transaction trans, Date date,
			Date nextDeliveryDate, long customerID, long deliveryPointID)
			throws ServerArchipelException {
    	// Same search as for moved-out stops, but for status 3.
    	return getNextDateFromMovedInOrManualStops(trans, date, 
    		nextDeliveryDate, customerID, deliveryPointID, 3);
    }

    /**
     * If there is no stop found for customer/dp, and stop exists with no selected dp, than is this stop taken
     * @param trans
     * @param date
     * @param nextDeliveryDate
     * @param customerID
     * @param deliveryPointID
     * @param stopStatus
     * @return
     * @throws ServerArchipelException
     */
    public Stop getNextDateFromMovedInOrManualStops(Transaction trans, Date date,
			Date nextDeliveryDate, long customerID, long deliveryPointID, int stopStatus)
			throws ServerArchipelException {
    	// Same fallback chain as getNextDateFromMovedOutStops, using the stop status given by the
    	// caller.
    	Stop stop = null;
		boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
		if (dpID) {
			// check if stop has been put forward to other date with this deliverypoint	    		
    		stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
    			customerID, stopStatus, deliveryPointID);
		}
		// check stops with dp = 0
		if (deliveryPointID == -1 || dpID && stop == null) {
			stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
				customerID, stopStatus, -1L);
		}
		// check stops with dp == any value
		if (deliveryPointID == -2 || dpID && stop == null) {
			stop = getNextDateFromMovedStops(trans, date, nextDeliveryDate,
				customerID, stopStatus, -2L);
		}
		return stop; 
	}

    /**
     * @param trans
     * @param date
     * @param nextDeliveryDate can be null or a returnDate
     * @param customerID
     * @param statusID
     * @param deliveryPointID
     * @return
     * @throws ServerArchipelException
     */
    public Stop getNextDateFromMovedStops(Transaction trans, Date date,
		Date nextDeliveryDate, long customerID, int statusID,
		long deliveryPointID) throws ServerArchipelException {
        // Returns the customer's earliest stop on date, or between date and nextDeliveryDate
        // inclusive, with optional status and delivery point filters; the stop's route is then
        // fully loaded. Returns null when the DELIVERYDETERMINATION setting is 0 or unreadable,
        // when nothing matches, or on error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop s = null;
        
    	int ssDetermination = 0;
    	try {
    		ssDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
	    } catch (Exception ex) {
	    	ssDetermination = 0;
	        ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATION" +
	           	"error Reading systemsetting");
	    }
        if (ssDetermination == 0) {
        	return null;
        }
        
        try {
            // With nextDeliveryDate, the upper bound placeholder comes before the lower one, so
            // nextDeliveryDate is bound before date. A non-zero statusID is written into the SQL
            // text and also requires the stop to have a route stop.
            String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id, s.deliverypoint_id \n" +
            "from stop s, customer cu, routecontrol rc \n" +
            "where s.customer_link_id = cu.customer_id\n" +
            "and s.routecontrol_id = rc.routecontrol_id\n" +
            "and cu.customer_id = ?\n" +
            (nextDeliveryDate != null ? 
            	"and rc.drivingdate <= ?  \n" +
            	"and rc.drivingdate >= ? \n" :
            	"and rc.drivingdate = ? \n") +
            ((statusID != 0) ? 
            	"and s.status = " + statusID + "\n" +
                "and s.routestop_id is not null\n" : "");
   
           // A positive ID matches that delivery point, -1 matches stops without one, and -2, 0 or
           // any other value add no delivery point filter.
           if (deliveryPointID > 0L) {
        	   sqlStatement += "and (s.deliverypoint_id = ?)\n";
           } else if (deliveryPointID == -1) {
        	   sqlStatement += "and (nvl(s.deliverypoint_id, 0) = 0)\n";
           } else if (deliveryPointID == -2) {
        	   sqlStatement += "";
           }
           sqlStatement += "order by rc.drivingdate";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            if (nextDeliveryDate != null) {
            	stmt.setDate(idx++, nextDeliveryDate);
            }
        	stmt.setDate(idx++, date);
     
            if (deliveryPointID > 0L) {
            	stmt.setLong(idx++, deliveryPointID);
            }

            rs = stmt.executeQuery();
            
            if (rs.next()) {
				idx = 1;
            	s = new Stop(rs.getLong(idx++));
			    s.setStopNumber(rs.getInt(idx++));
			    s.setRouteControl(new RouteControl(rs.getLong(idx++)));
			    
			    s.getRouteControl().setDrivingDate(rs.getDate(idx++));
				s.setRouteStop(new RouteStop(rs.getLong(idx++)));

				s.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
				// The delivery point stays null when its column is NULL.
				long dpID = rs.getLong(idx++);
				s.setDeliveryPoint(!rs.wasNull() ? new DeliveryPoint(dpID) : null);
			    loadInfo(trans, s.getRouteControl().getRoute());
            }
        } catch (Exception ex) {
        	s = null;
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        } 

        return s;
    } 
   
    /** Returns a routenumber/Description
     * This routenumber & description can be different from the route for which the stops have been printed
     * If the route changed since that day
     * @param trans The transaction
     * @param routeID The route id 
     * @param stopID The stop id 
     * @return String representing the route number & description and the stop number
     * @throws ServerArchipelException 
     */
    public String getRouteNumberAndDescriptioForScanDisplay(Transaction trans,
    	long routeID, long stopID) throws ServerArchipelException {
        // Builds "<route number> <description>/// <stop number>" from the current ROUTE row and
        // the STOP row, adding each part only if its row exists. Example: route 12 "North" with
        // stop 7 gives "12 North/// 7". Returns "" when neither row exists.
        Connection con = trans.getConnection();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        
        String routeAndStopNumber = "";
        
        String sql1 = "select  r.routenumber, r.description \n" + 
        	"   from  route r \n" + 
        	"  where  r.route_id = ? \n ";
        String sql2 = "select  st.stopnumber n  " +
	        " from  stop st \n" + 
        	"  where  st.stop_id = ? \n ";

        try {
            stmt1 = con.prepareStatement(sql1);
            stmt1.setLong(1, routeID);
            rs1 = stmt1.executeQuery();
            if (rs1.next()) {
            	routeAndStopNumber = "" + rs1.getInt(1) + " " + rs1.getString(2);
            }

            stmt2 = con.prepareStatement(sql2);
            stmt2.setLong(1, stopID);
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
            	routeAndStopNumber += "/// " + rs2.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	try {
        		if (rs1 != null) {
        			rs1.close();
        		}
                if (rs2 != null) {
                    rs2.close();
                }
        		if (stmt1 != null) {
        			stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }        		
        	} catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        	}
        }  
        
        return routeAndStopNumber;
    }

    /** Checks if a customer has a stop on a route on a date, which status is not 1, 4 or 2
     * If the systemsetting DELIVERYDETERMINATION is not set, true is returned
     * @param trans The transaction
     * @param date On which date the stops have to be searched 
     * @param customerID The customer
     * @param routeID The route
     * @return true if such a stop has been found
     * @throws ServerArchipelException 
     */
    public boolean isRouteStopVisited(Transaction trans, Date date,
		long customerID, long routeID) throws ServerArchipelException {
        // Also returns true when the setting cannot be read. Otherwise the result is true only
        // when the customer has a stop on that route and date with a status outside 1, 2 and 4; no
        // such stop or a handled query error gives false.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop s = null;
        
    	int ssDetermination = 0;
    	try {
    		ssDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
	    } catch (Exception ex) {
	    	ssDetermination = 0;
	        ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATION" +
	           	"error Reading systemsetting");
	    }
        if (ssDetermination == 0) {
        	return true;
        }
        
        try {
            String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id \n" +
            "from stop s, customer cu, routecontrol rc \n" +
            "where s.customer_link_id = cu.customer_id\n" +
            "and s.routecontrol_id = rc.routecontrol_id\n" +
            "and cu.customer_id = ?\n" +
        	"and s.status not in ( 1, 4, 2 ) \n" +

        	"and rc.drivingdate = ?\n" +

            "and rc.route_id = ?\n" +           
            "order by rc.drivingdate ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, routeID);

            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	return true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
    	    return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return false;
    }

    /**
     * @param trans
     * @param routeStopID
     * @return
     * @throws ServerArchipelException
     */
	public Route getRouteByRouteStop(Transaction trans, long routeStopID)
		throws ServerArchipelException {
        // Resolves the route that owns a route stop and loads it fully; returns null when the
        // route stop does not exist.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
	        String sqlStatement = 
	        	"select rs.route_id\n" + 
	        	"  from routestop rs\n" + 
	        	" where rs.routestop_id = ?\n";
            
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	r = new Route(rs.getLong(1));
            	loadInfo(trans, r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
	}

    /**
     * Returns a route id using the route number, the day of the driving date and the plant
     * @param trans
     * @param routeNumber
     * @param plantID
     * @param drivingDate
     * @return
     * @throws ServerArchipelException
     */
	public long getRouteIDByDateAndPlant(Transaction trans, int routeNumber,
			Date drivingDate, long plantID)
		throws ServerArchipelException {
        // Converts drivingDate to its weekday number and finds the DAY row with that number;
        // plantID -1 allows any plant. Returns the first matching route ID, or -1 when none
        // matches or after a handled error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        
        try {
        	int dayNr = ABSUtil.getABSDayOfWeek(drivingDate);
	        String sqlStatement = 
	        	"select r.route_id\n" +
	        	"from route r \n" + 
	        	"where r.routenumber = ?\n" +
	        	(plantID != -1L ? "and r.plant_id = ?\n" : "") + 
	        	"and r.drivingday_id = (select d.day_id from day d where d.daynumber = ? )";
            
			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, routeNumber);
            if (plantID != -1L) {
            	stmt.setLong(idx++, plantID);
            }
            stmt.setLong(idx++, dayNr);
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
            	return -1L;
            }
            return rs.getLong(1);
        } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return -1L;
	}
	
	/** Not declared in IPDRoute.
	 * @param trans - current Transaction
	 * @param routeID - current routeID
	 * @param toPlantID - current toPlantID
     * @param toDepotID - the target depot ID, or -1 for no depot
	 * @throws ServerArchipelException - Exception
	 */

	public void updatePlantIDAndDepotID(Transaction trans, long routeID,
		long toPlantID, long toDepotID) throws ServerArchipelException {
		// Moves a route to another plant and depot in one UPDATE. A negative toDepotID clears the
		// depot. The updated row count is not read, so an unknown routeID changes nothing and
		// raises nothing.
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = trans.getConnection();
            String sqlStatement;
            sqlStatement = "UPDATE ROUTE SET PLANT_ID = ?, DEPOT_ID = ? WHERE ROUTE_ID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, toPlantID);
            if (toDepotID > -1L) {
                stmt.setLong(2, toDepotID);
            } else {
                stmt.setNull(2, Types.NUMERIC);
            }
			stmt.setLong(3, routeID);
			stmt.executeUpdate();
			
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
