package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unused")
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan{
	
	/**
	 * This loads unprocessed scans, meaning rows with no packing note and a route control, planned
	 * up to the driving date. They are grouped per distribution point, customer and delivery
	 * point, and per product when perProduct is set. Each group is matched to that day's stops of
	 * the same customer. A stop with no delivery point matches every delivery point of the
	 * customer. A stop with a delivery point matches only that one. On SQLException the handler is
	 * called and null is returned instead of a list.
	 */
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Day(
			Transaction trans, boolean hasInternalCalc, boolean hasDispatchCards,
			String sqlTotalNumberOfPieces, String sqlTotalNotDelivered, String sqlNotDeliveredCOG,
			String sqlBusinessUnits, String sqlDepartments, 
			java.sql.Date drivingDate, 
			long processingBusinessUnitId, long internalBusinessUnitId, 
			long processingPlantID, long internalPlantID,
			long plantDepartmentID, int plantDepartmentSelection, 
			boolean perProduct, long customerId) throws ServerArchipelException {
		
		Connection con = trans.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		try {
			Language language = getSession().getCurrentLanguage();
			String sqlProductsColumns = perProduct ? "       , ds.product_link_id, " +
					" p.code, \n"+       				
					PersistenceDelegate.getCFsDescriptionSubSelect(
    						"ds.product_link_id", "PRODUCT", String.valueOf(language.getID())) + " \n " : "";
			String sqlProductsTables = perProduct ? " , product p \n" : "";	 		
			String sqlProductsWhere = perProduct ? "      where ds.product_link_id = p.product_id \n" : "";
			
			// The column order of this select is what mapResultSetToDeliveryScan reads
			// positionally. Any column added, removed or made conditional here must be mirrored
			// there in the same position.
			String sqlStatement = 	"select dp.distributionpoint_id, \n" + 
					"       dp.distributionpointnumber, \n" + 
					"       dp.description, \n" + 
					"       dep.departmentnumber, \n" + 
					"       dep.description, \n" + 
					"       ds.dsDelPoint, \n" + 
					"       dlp.code, \n" + 
					"       dlp.description, \n" + 
					"       ds.stopnumber, \n" + 
					"       ds.routecontrol_id, \n" + 
					"       ds.route_id, \n" + 
					"       r.routenumber, \n" + 
					"       r.description, \n" + 
					"       ds.customer_link_id, \n" + 
					"       c.customernumber, \n" + 
					"       c.name, \n" + 
					"       ds.sDelPoint, \n" +
					
					(hasDispatchCards ? "       ds.soiltickets, \n" : "") +
					"       ds.TotalNumberOfPieces, \n"+
					"       ds.TotalNotDelivered, \n"+
					"       ds.TotalNotDeliveredCOG \n"+
					sqlProductsColumns +
					"  from (select f.distributionpoint_link_id, \n" + 
					"               f.customer_link_id, \n" + 
					"               f.deliverypoint_link_id dsDelPoint,\n" + 
					"               f.TotalNumberOfPieces, \n"+ 
		  		    "               f.TotalNotDelivered, \n"+ 
		  		    "               f.TotalNotDeliveredCOG, \n"+ 
					
					"               e.routecontrol_id, \n" + 
					"               e.route_id,\n" + 
					"               nvl(e.deliverypoint_id, 0) sDelPoint , \n" + 
					
					(hasDispatchCards ? "               e.soiltickets, \n" : "") +
					
					"               e.stopnumber\n" + 
					(perProduct ? "        , f.product_link_id \n" : "")+
					"               from   (select d.distributionpoint_link_id, \n" +
					"                              d.customer_link_id, \n" +
					
					"                              d.deliverypoint_link_id"+(perProduct ?
					                                  "                              , d.product_link_id" : "")+sqlTotalNumberOfPieces+" TotalNumberOfPieces \n"+
					sqlTotalNotDelivered+" TotalNotDelivered \n"+
					sqlNotDeliveredCOG+" TotalNotDeliveredCOG \n"+
					
					"from   deliveryscan d \n" +
					"                  where  nvl(d.packingnote_id, 0) = 0 \n" + 
					"                  and    d.routecontrol_id > 0 \n" + 
					"                  and    d.planneddeliverydate <=? \n" +
					
					sqlBusinessUnits+					
		  		    sqlDepartments+
					
					"                  group  by d.distributionpoint_link_id, d.customer_link_id, " +
					    		"d.deliverypoint_link_id"+(perProduct ? ", d.product_link_id " : "")+") f \n" + 
					"         join   (select rc.routecontrol_id, \n" + 
					"                        rc.route_id, \n" + 
					"                        s.deliverypoint_id, \n" +
					"                        s.customer_link_id, \n" + 
					"                        max(s.stopnumber) stopnumber \n"+					    
				    
					   (hasDispatchCards ? "                        , coalesce((select rs.soiltickets from routestop rs where rs.routestop_id = s.routestop_id ), 0) soiltickets \n"
							   : "")+
					"                  from   routecontrol rc \n" +
					"                  join   stop s \n" +
					"                  on     s.routecontrol_id = rc.routecontrol_id \n" + 
					"                  where  rc.drivingdate = ? \n" + 
					"                  and    s.status in (?, ?) \n" + 
					"                  group  by rc.routecontrol_id, rc.route_id, s.deliverypoint_id, s.customer_link_id \n" +
					(hasDispatchCards ? 
							" , s.routestop_id " : "")+
							
					" ) e \n" + 
					"         on     e.customer_link_id = f.customer_link_id \n" +
					"         where  nvl(e.deliverypoint_id, f.deliverypoint_link_id) = f.deliverypoint_link_id) ds \n" + 
					" join distributionpoint dp \n" + 
					"    on dp.distributionpoint_id = ds.distributionpoint_link_id \n" + 
					" join department dep \n" + 
					"    on dep.department_id = dp.department_id \n" + 
					" join deliverypoint dlp \n" + 
					"    on dlp.deliverypoint_id = ds.dsDelPoint \n" + 
					" join customer c \n" + 
					"    on c.customer_id = ds.customer_link_id \n" + 
					" join route r \n" + 
					"    on r.route_id = ds.route_id \n" +
					
		  		    sqlProductsTables+						
		  		  
					sqlProductsWhere;
			
			// The bind order below must follow the placeholder order in the text above. First
			// comes the planned-delivery cut-off, then the placeholders inside sqlBusinessUnits
			// and sqlDepartments, and then the driving date and the two stop statuses of the route
			// subselect.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			// The same driving date fills two placeholders. Here it is the upper bound for
			// planneddeliverydate, so scans planned on earlier days are included too. Further down
			// it must match rc.drivingdate exactly.
			stmt.setDate(idx++, drivingDate);
			// These business unit ids fill the placeholders that sqlBusinessUnits contributes. The
			// internal one is bound only when hasInternalCalc is set, so the fragment must carry a
			// second placeholder in exactly that case.
			stmt.setLong(idx++, processingBusinessUnitId);
			
			if (hasInternalCalc) {
				stmt.setLong(idx++, internalBusinessUnitId);
			}
			
			// A selection of -1 means no plant or department filter. In that case sqlDepartments
			// must add no placeholders, or every later index shifts.
			if (plantDepartmentSelection != -1){
				// The helper returns the next free index, so the bindings after it continue from
				// whatever number of placeholders the filter used.
				idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(
						stmt, idx, plantDepartmentSelection, hasInternalCalc, 
						plantDepartmentID, plantDepartmentID, 
						processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());	
			}
			
			stmt.setDate(idx++, drivingDate);
			// These are the two values of s.status in (?, ?). They are bound last because that
			// clause comes after all other placeholders.
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			
			rs = stmt.executeQuery();
			if (rs.getFetchSize() > 0) ret = mapResultSetToDeliveryScan(rs, hasDispatchCards, processingBusinessUnitId, perProduct, language,
					sqlTotalNotDelivered, sqlNotDeliveredCOG);
			
		} catch (SQLException ex) {
			ret = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return ret;
	}


	/**
	 * This lists that day's stops in status 0 or 3, grouped per route control, customer and
	 * delivery point, keeping the highest stop number. A routeControlId or customerId of 0 or less
	 * drops that filter. On any exception the handler is called and null is returned.
	 */
	private ArrayList<Stop> getAllStopsForRoute(Transaction trans,
			boolean hasDispatchCards,
			Date drivingDate, long routeControlId, long customerId) throws ServerArchipelException {
		
		Connection con = trans.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> ret = new ArrayList<Stop>();
		
		try {
			
			// Rows with a null delivery point sort first within a customer (NULLS FIRST). The loop
			// below relies on that to drop the customer's other rows.
			String sqlStatement = 	"SELECT MAX(s.stopnumber), rc.routecontrol_id, r.routenumber, r.description, s.customer_link_id," +
					                     " c.customernumber, c.name, s.deliverypoint_id \n" +
		  		    (hasDispatchCards ? "       , coalesce(rs.soiltickets, 0) \n" : "")+
		  		    "FROM routecontrol rc join ROUTE r on r.route_id = rc.route_id \n"+
				    "     , STOP s LEFT OUTER JOIN routestop rs ON rs.routestop_id = s.routestop_id \n"+
				    "     , customer c \n"+
				    "WHERE s.routecontrol_id = rc.routecontrol_id\n" + 
				    "      AND rc.drivingdate = ? \n" + 
				    (routeControlId > 0 ? 
				    "      AND rc.routecontrol_id = ? \n" : "")+ 				    
				    "      AND s.status IN (?, ?) \n" +
				    "      AND s.customer_link_id = c.customer_id \n"+
				    
				    (customerId > 0 ? 
					"      AND s.customer_link_id = ? \n" : "") + 
				    
				    "group by rc.routecontrol_id, r.routenumber, r.description, s.customer_link_id," +
				         " c.customernumber, c.name, s.deliverypoint_id \n" +
		  		    (hasDispatchCards ? "       , coalesce(rs.soiltickets, 0) \n" : "")+
				    "ORDER BY rc.routecontrol_id, r.routenumber, r.description, " +
				          "s.customer_link_id, s.deliverypoint_id ASC NULLS FIRST ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			// The binding order must follow the optional clauses: date, then route control only
			// when its id is positive, then the two statuses, then the customer only when its id
			// is positive.
			stmt.setDate(idx++, drivingDate);
			
			if (routeControlId > 0) stmt.setLong(idx++, routeControlId);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			
			if (customerId > 0) stmt.setLong(idx++, customerId);
			
			// The starting value -1 is never equal to a customer id read from the result, so the
			// first row is never skipped.
			long prevCustId = -1;
			boolean delpointWasNull = false;
			
			rs = stmt.executeQuery();
			Stop s = null;
			while (rs.next()){
				
				s = new Stop();
				
				idx = 1;
				
				s.setStopNumber(rs.getInt(idx++));
				s.setRouteControl(new RouteControl(rs.getLong(idx++)));
				s.getRouteControl().setRoute(new Route());
				s.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
				s.getRouteControl().getRoute().setDescription(rs.getString(idx++));
				s.setCustomer(new Customer(rs.getLong(idx++)));
				
				// a stop without delivery point (sorted first) already covers the rest of this customer's stops
				if (prevCustId == s.getCustomer().getID() && delpointWasNull) continue;
				
				prevCustId = s.getCustomer().getID();
				s.getCustomer().setNumber(rs.getLong(idx++));
				s.getCustomer().setName(rs.getString(idx++));
				s.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				// A null delivery point leaves the Stop without one. The flag makes the following
				// rows of the same customer be skipped.
				if (rs.wasNull()) {
					s.setDeliveryPoint(null);
					delpointWasNull = true;
				} else delpointWasNull = false;
					
				// This column exists only when hasDispatchCards is set, so it must stay the last
				// one read.
				if (hasDispatchCards) s.setNoOfBagsToSort(rs.getInt(idx++));
				
				ret.add(s);
			}
			
		} catch (Exception ex) {
			ret = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ret;
	
	}

	/**
	 * Columns are read by position in the order of the select in
	 * getAllNotProcessedDeliveryScans_Tab_Day. Each optional column is read only under the same
	 * condition that added it to the query.
	 */
	private ArrayList<DeliveryScan> mapResultSetToDeliveryScan(ResultSet rs, boolean hasDispatchCards,
			long processingBusinessUnitId, boolean perProduct, Language language, 
			String sqlTotalNotDelivered, String sqlNotDeliveredCOG) 
					throws SQLException, ServerArchipelException{
		
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		DeliveryScan ds = null;
		while (rs.next()){
			long id = -1;
			int idx = 1;
			
			ds = new DeliveryScan(id);
			ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			
			id =  rs.getLong(idx++);
			DistributionPointLink dpl = new DistributionPointLink(id);
			dpl.setDistributionPointNumber(rs.getLong(idx++));
			dpl.setDescription(rs.getString(idx++));
			
			ds.setDistributionPointLink(dpl);
			
			DepartmentLink dl = new DepartmentLink(-1L);
			dl.setDepartmentNumber(rs.getLong(idx++));
			dl.setDescription(rs.getString(idx++));
			
			dpl.setDepartmentLink(dl);
			ds.setDepartmentLink(dl);
			
			id = rs.getLong(idx++);
			DeliveryPointLink dlp = new DeliveryPointLink(id);
			dlp.setCode(rs.getString(idx++));
			dlp.setDescription(rs.getString(idx++));
			
			ds.setDeliveryPointLink(dlp);
			
			// The stop number is stored through setDelNotAdjustment.
			ds.setDelNotAdjustment(rs.getInt(idx++));
			
			id = rs.getLong(idx++);
			RouteControl rc = new RouteControl(id);			
			id = rs.getLong(idx++);
			Route r = new Route(id);
			r.setRouteNumber(rs.getInt(idx++));
			r.setDescription(rs.getString(idx++));
			
			rc.setRoute(r);
			
			ds.setRouteControl(rc);
			
			id = rs.getLong(idx++);
			CustomerLink cl = new CustomerLink(id);
			cl.setCustomerNumber(rs.getLong(idx++));
			cl.setName(rs.getString(idx++));
			
			// This is ds.sDelPoint, the stop's delivery point. It is kept as the customer link's
			// system user id, with -1 when the column is SQL NULL.
			id = rs.getLong(idx++);
			
			if (!rs.wasNull()) cl.setSystemUserID(id);
			else cl.setSystemUserID(-1);
			
			ds.setCustomerLink(cl);
			
			if (hasDispatchCards) ds.setNumberOfDispatchCards(rs.getInt(idx++));
			
			ds.setTotalNumberOfPieces(rs.getInt(idx++));
			
			// A null fragment is taken to mean the column is not in the select, so the read is
			// skipped. This keeps the later indexes aligned.
			if (sqlTotalNotDelivered != null)
			  ds.setTotalNotDelivered(rs.getInt(idx++));
			
			if (sqlNotDeliveredCOG != null)
			  ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
			
			if (perProduct){
			  id = rs.getLong(idx++);
			  ProductLink prodLink = new ProductLink(id);
			  prodLink.setCode(rs.getString(idx++));
			  prodLink.setAllDescriptions(language, rs.getString(idx++));
			  ds.setProductLink(prodLink);
			}
			
			ret.add(ds);
		}
		
		return ret;
	}
	
	/**
	 * Route, customer, stop number, dispatch cards and delivery point are copied from the given
	 * Stop into every row. Only distribution point, department, delivery point, totals and,
	 * optionally, product come from the result set.
	 */
	private ArrayList<DeliveryScan> mapResultSetToDeliveryScan(ResultSet rs,
			Stop stop, boolean hasDispatchCards, 
			String sqlTotalNotDelivered, String sqlNotDeliveredCOG,
			long processingBusinessUnitId, boolean perProduct, Language language) throws SQLException, ServerArchipelException {
		
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		DeliveryScan ds = null;
		while (rs.next()){
			long id = -1;
			
			ds = new DeliveryScan();
			ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			ds.setRouteControl(stop.getRouteControl());
			ds.setDelNotAdjustment(stop.getStopNumber());
			
			ds.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
			ds.getCustomerLink().setCustomerNumber(stop.getCustomer().getNumber());
			ds.getCustomerLink().setName(stop.getCustomer().getName());
			
			// A stop without a delivery point is stored as -1, the same convention the other
			// mapper uses for a null sDelPoint.
			if (stop.getDeliveryPoint() == null){
			    ds.getCustomerLink().setSystemUserID(-1);	
			}else{
			    ds.getCustomerLink().setSystemUserID(stop.getDeliveryPoint().getID());
			}
			
			if (hasDispatchCards)
				ds.setNumberOfDispatchCards(stop.getNoOfBagsToSort());
			
			int idx = 1;
			
			id =  rs.getLong(idx++);
			DistributionPointLink dpl = new DistributionPointLink(id);
			ds.setDistributionPointLink(dpl);
			
			DistributionPoint dp = new DistributionPoint(id);
			dp.setDistributionPointNumber(rs.getLong(idx++));
			dp.setDescription(rs.getString(idx++));
			
			dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
			dpl.setDescription(dp.getDescription());
			
			Department d = new Department();
			d.setNumber(rs.getLong(idx++));
			d.setDescription(rs.getString(idx++));
			
			dp.setDepartment(d);
			
			// The Department was never given an id here, so the link carries whatever id a new
			// Department starts with.
			DepartmentLink dl = new DepartmentLink(d.getID());
			dl.setDepartmentNumber(d.getNumber());
			dl.setDescription(d.getDescription());
			
			dpl.setDepartmentLink(dl);
			
			id = rs.getLong(idx++);
			ds.setDeliveryPointLink(new DeliveryPointLink(id));
			
			DeliveryPoint dlp = new DeliveryPoint(id);
			dlp.setCode(rs.getString(idx++));
			dlp.setDescription(rs.getString(idx++));
			
			ds.getDeliveryPointLink().setCode(dlp.getCode());
			ds.getDeliveryPointLink().setDescription(dlp.getDescription());
			
			ds.setTotalNumberOfPieces(rs.getInt(idx++));
			// An empty or blank fragment counts as absent here as well as null, so the column is
			// skipped. This check is stricter than the one in the other mapper.
			if (sqlTotalNotDelivered != null && 
				!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))
			   ds.setTotalNotDelivered(rs.getInt(idx++));
			
			if (sqlNotDeliveredCOG != null && !"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))
			  ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
			
			if (perProduct){
			  ProductLink prodLink = new ProductLink(rs.getLong(idx++));
			  prodLink.setCode(rs.getString(idx++));
			  prodLink.setAllDescriptions(language, rs.getString(idx++));
			  ds.setProductLink(prodLink);
			}
			
			ret.add(ds);
		}
		
		return ret;
	}
	
	
}
