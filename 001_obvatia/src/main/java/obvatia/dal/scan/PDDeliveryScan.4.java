package obvatia.dal.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {

	/**
	 * Reads all the deliveryscans for the given period or before for route control.
	 */
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Route(Transaction trans,
																			  boolean hasInternalCalc, 
																			  boolean hasDispatchCards, 
																			  String sqlTotalNumberOfPieces,
																			  String sqlTotalNotDelivered, 
																			  String sqlNotDeliveredCOG,
																			  String sqlBusinessUnits, 
																			  String sqlDepartments, 
																			  Date drivingDate, 
																			  long routeControlId, 
																			  long processingBusinessUnitId,
																			  long internalBusinessUnitId, 
																			  long processingPlantID, 
																			  long internalPlantID, 
																			  long plantDepartmentID,
																			  int plantDepartmentSelection, 
																			  boolean perProduct, 
																			  long customerId) 
																			  throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//result
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		try{
			
			ArrayList<Stop> stops = getAllStopsForRoute(trans, hasDispatchCards, drivingDate, routeControlId, customerId);
			// With no stops nothing is queried, and an empty list is returned, never null.
			if(stops == null || stops.size() == 0){
				//no result, stop here;
				return ret;
			}
			
			Language language = getSession().getCurrentLanguage();
			// With perProduct the product columns, table, join and group-by are added together;
			// adding only some of them would break the grouping or the column count.
			String sqlProductsColumns = perProduct?					       							
					  "       , d.product_link_id,  p.code, \n" + 
					  PersistenceDelegate.getCFsDescriptionSubSelect("d.product_link_id", "PRODUCT", String.valueOf(language.getID())) + " \n " : "";
					  
			String sqlProductsTables = perProduct?										
					  " , product p \n" : "";
			
			String sqlProductsWhere = perProduct?
					  "      and d.product_link_id = p.product_id \n" : "";
					 
			String sqlProductsGroupBy = perProduct?
					  "      , d.product_link_id, p.code \n" : "";

			int idx = 1;

			String sqlStatement =
				  "SELECT d.distributionpoint_link_id, " + "\n" +
				  "        dp.distributionpointnumber, " + "\n" +
				  "       dp.description, " + "\n" +
				  "       dep.departmentnumber, " + "\n" +
				  "       dep.description, " + "\n" +
				  "       d.deliverypoint_link_id, " + "\n" +
				  "       dlp.code, " + "\n" +
				  "       dlp.description " + "\n" +
				  sqlTotalNumberOfPieces +
				  sqlTotalNotDelivered +
				  sqlNotDeliveredCOG +
				  sqlProductsColumns +
	              " " +
				  "FROM deliveryscan d " + "\n" +				  
				  " join distributionpoint dp\n" +
				  "    on dp.distributionpoint_id = d.distributionpoint_link_id\n" +
				  " join department dep\n" +
				  "    on dep.department_id = dp.department_id\n" +			  
				  " join deliverypoint dlp\n" +
				  "    on dlp.deliverypoint_id = d.deliverypoint_link_id " + "\n" +
				  //product tables
				  sqlProductsTables +
				  //dispatchcard tables
				  ", uniqueitem ui " + 
				  "WHERE nvl(d.packingnote_id, 0) = 0 and d.uniqueitem_link_id = ui.uniqueitem_id " + "\n" +
				  "      AND d.customer_link_id = ? " + "\n" +
				  "      AND d.deliverypoint_link_id = ? " + "\n" +
				  "      AND d.planneddeliverydate <= ? and d.routecontrol_id is not null " + "\n" +
				  //extra where for businessunits
				  sqlBusinessUnits +
				  //extra where for departments
				  sqlDepartments +
				  //extra where for products
				  sqlProductsWhere +
				  " GROUP BY d.customer_link_id, d.distributionpoint_link_id, dp.distributionpointnumber, dp.description, dep.departmentnumber, dep.description, d.deliverypoint_link_id, dlp.code, dlp.description " + "\n" +
				  sqlProductsGroupBy +
				  " ";
			stmt = con.prepareStatement(sqlStatement);
			Stop stop;
			// Holds the result size after the previous stop, so only rows added for the current
			// stop are counted.
			long prev = 0;
			//first get the routecontrols with delivery point
			Iterator<Stop> iter = stops.iterator();
			while (iter.hasNext()){
				stop = (Stop)iter.next();
				// Stops without a delivery point are left for the second query below.
				if(stop.getDeliveryPoint() == null){
					continue;
				}
				idx = 1;
				// The statement is reused for every stop, so parameters are cleared before each
				// bind.
				stmt.clearParameters();
				//where
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, stop.getDeliveryPoint().getID());
				stmt.setDate(idx++, drivingDate);
				//extra where for business units
				stmt.setLong(idx++, processingBusinessUnitId) ;
				if(hasInternalCalc){
					stmt.setLong(idx++, internalBusinessUnitId) ;
				}
				//extra where per processingplant active for all bu's (filter for plant department)
				if(plantDepartmentSelection != -1){
					idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																			 idx,
																			 plantDepartmentSelection, 
																			 hasInternalCalc, 
																			 plantDepartmentID, 
																			 plantDepartmentID, 
																			 processingPlantID, 
																			 internalPlantID,
																			 getSession().getCurrentBusinessUnit().getPlant().getID());
				}
				rs = stmt.executeQuery();
				ret.addAll(mapResultSetToDeliveryScan(rs, stop, hasDispatchCards, sqlTotalNotDelivered,
						                              sqlNotDeliveredCOG, processingBusinessUnitId, perProduct, language));
				if(ret.size() != prev){
					System.out.println("del point " + stop.getCustomer().getNumber()+ " / " + stop.getDeliveryPoint().getID()+ " = " + (ret.size()-prev));
					prev = ret.size();
				}
				
				// The result set is closed for each stop so the loop does not hold one open cursor
				// per stop.
				DbUtils.close(rs);
			}

			//now do the same with customer without delivery point
			DbUtils.close(rs, stmt);			
			
			// This query has no delivery point condition, so it returns rows for every delivery
			// point of the customer.
			sqlStatement =
				  "SELECT d.distributionpoint_link_id, " + "\n" +
				  "        dp.distributionpointnumber, " + "\n" +
				  "       dp.description, " + "\n" +
				  "       dep.departmentnumber, " + "\n" +
				  "       dep.description, " + "\n" +
				  "       d.deliverypoint_link_id, " + "\n" +
				  "       dlp.code, " + "\n" +
				  "       dlp.description " + "\n" +
				  sqlTotalNumberOfPieces +
				  sqlTotalNotDelivered +
				  sqlNotDeliveredCOG +
				  sqlProductsColumns +
	              " " +
				  "FROM deliveryscan d " + "\n" +				  
				  " join distributionpoint dp\n" +
				  "    on dp.distributionpoint_id = d.distributionpoint_link_id\n" +
				  " join department dep\n" +
				  "    on dep.department_id = dp.department_id\n" +			                    
				  " join deliverypoint dlp\n" +
				  "    on dlp.deliverypoint_id = d.deliverypoint_link_id " + "\n" +
				  //product tables
				  sqlProductsTables +
				  //dispatchcard tables
				  ", uniqueitem ui " + 
				  "WHERE nvl(d.packingnote_id, 0) = 0 and d.uniqueitem_link_id = ui.uniqueitem_id " + "\n" +
				  "      AND d.customer_link_id = ? " + "\n" +
				  "      AND d.planneddeliverydate <= ? and d.routecontrol_id is not null  " + "\n" +
				  //extra where for businessunits
				  sqlBusinessUnits +
				  //extra where for departments
				  sqlDepartments +
				  //extra where for products
				  sqlProductsWhere +
				  " GROUP BY d.customer_link_id, d.distributionpoint_link_id, dp.distributionpointnumber, dp.description, dep.departmentnumber, dep.description, d.deliverypoint_link_id, dlp.code, dlp.description " + "\n" +
				  sqlProductsGroupBy +
				  " ";
			stmt = con.prepareStatement(sqlStatement);
			iter = stops.iterator();
			while (iter.hasNext()){
				stop = (Stop)iter.next();
				if(stop.getDeliveryPoint() != null){
					continue;
				}
				
				idx = 1;
				stmt.clearParameters();
				//where
				stmt.setLong(idx++, stop.getCustomer().getID());
				// This query has no delivery point placeholder, so the date is the second
				// parameter here.
				stmt.setDate(idx++, drivingDate);
				//extra where for business units
				stmt.setLong(idx++, processingBusinessUnitId) ;
				if(hasInternalCalc){
					stmt.setLong(idx++, internalBusinessUnitId) ;
				}
				//extra where per processingplant active for all bu's (filter for plant department)
				if(plantDepartmentSelection != -1){
					idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																			 idx,
																			 plantDepartmentSelection, 
																			 hasInternalCalc, 
																			 plantDepartmentID, 
																			 plantDepartmentID, 
																			 processingPlantID, 
																			 internalPlantID,
																			 getSession().getCurrentBusinessUnit().getPlant().getID());
				}
				rs = stmt.executeQuery();
				ret.addAll(mapResultSetToDeliveryScan(rs, stop, hasDispatchCards, sqlTotalNotDelivered,
                        							  sqlNotDeliveredCOG, processingBusinessUnitId, perProduct, language));
				if(ret.size() != prev){
					System.out.println("del point " + stop.getCustomer().getNumber()+ " / null " + " = " + (ret.size()-prev));
					prev = ret.size();
				}
				
				DbUtils.close(rs);
			}		
		}catch (SQLException e){
			// A SQL failure returns null rather than the rows collected so far.
			ret = null;
			ExceptionHandlerServer.handle(e);
		}
		finally{
			// Runs on both success and failure, so the last statement and result set are closed
			// either way.
			DbUtils.close(rs, stmt);
		}
		return(ret);
	}
	
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Customer(Transaction trans,
																				 boolean hasInternalCalc, 
																				 boolean hasDispatchCards, 
																				 String sqlTotalNumberOfPieces,
																				 String sqlTotalNotDelivered, 
																				 String sqlNotDeliveredCOG, 
																				 String sqlBusinessUnits, 
																				 String sqlDepartments,
																				 long customerId, 
																				 Date date, 
																				 long processingBusinessUnitID, 
																				 long internalBusinessUnitID, 
																				 long processingPlantID, 
																				 long internalPlantID, 
																				 long plantDepartmentID, 
																				 int plantDepartmentSelection,
																				 boolean perProduct, 
																				 long routeControlId,
																				 long departmentId,
																				 long distributionPointId,
																				 long deliveryPointId) 
																				 throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//result
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		try{
			DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("TRANSPORTARTICLE_DESC");
			Language language = getSession().getCurrentLanguage();
			// Holds columns, tables, where, group by and order by, in that order; the where part
			// carries the per-product placeholders bound further down.
			String[] sqlProducts = getProductSqlStrings(language, perProduct, routeControlId, customerId, departmentId, distributionPointId, deliveryPointId);
			String sqlProductsColumns = sqlProducts[0];
			String sqlProductsTables = sqlProducts[1];
			String sqlProductsWhere = sqlProducts[2];
			String sqlProductsGroupBy = sqlProducts[3];
			String sqlProductsOrderBy = sqlProducts[4];
			
			String sqlStatement = 
			      "SELECT d.customer_link_id,  c.customernumber, c.name, t.department_id, t.departmentnumber, t.description \n" + 
			      "       , d.distributionpoint_link_id, p.distributionpointnumber, p.description, dp.deliverypoint_id, dp.code \n" + 
			      "       , dp.description, address.street, address.zipcode, address.city \n" +
			      "       , coalesce(d.planneddeliverydate, rc.drivingdate) calcdate \n" +
			      (date != null ? "       , d.routecontrol_id, rc.route_id \n" : "") +
			      sqlTotalNumberOfPieces + 
			      sqlTotalNotDelivered + 
			      sqlNotDeliveredCOG + 
			      "       , tr.transportarticle_id, tr.code \n" +
			      sqlProductsColumns + 
			      "FROM deliveryscan d \n" + 
			      "     join deliverypoint dp join address on dp.deliveryaddress_id = address.address_id \n" +
			      "       on dp.deliverypoint_id = d.deliverypoint_link_id \n" +
			      "     left outer join routecontrol rc on d.routecontrol_id = rc.routecontrol_id \n" +
			      "     , distributionpoint_link p \n" +
			      "       left outer join (standarddelivery std join transportarticle tr on std.transportarticle_id = tr.transportarticle_id \n" +
			      "                        and std.sequencenumber = (select min(std1.sequencenumber) from standarddelivery std1 where std1.distributionpoint_id = std.distributionpoint_id)) \n" +
			      "       on p.distributionpoint_link_id = std.distributionpoint_id \n" +
			      "     , department_link t, customer_link c \n" + 
			      sqlProductsTables + 
			      "WHERE nvl(d.packingnote_id, 0) = 0 \n" + 
			      "      and d.customer_link_id = ? \n" + 
			      sqlBusinessUnits + 
			      sqlDepartments;
			if(date != null){
				sqlStatement += "      and coalesce(d.planneddeliverydate, rc.drivingdate, ?) <= ? \n";
			}
			// The fixed clauses below and sqlProductsWhere must keep this order, because
			// placeholders are bound in the order they appear: customer, business units, plant
			// department filter, the two dates, then the per-product ids.
			sqlStatement +=
			      sqlProductsWhere + 
			      "      and d.customer_link_id = c.customer_link_id \n" + 
			      "      and d.distributionpoint_link_id = p.distributionpoint_link_id \n" + 
			      "      and p.department_link_id = t.department_link_id \n" +
			      "GROUP BY d.customer_link_id,  c.customernumber, c.name, \n" + 
			      "         d.distributionpoint_link_id, p.distributionpointnumber, p.description, \n" +
			      "         dp.code, dp.deliverypoint_id, dp.description,address.street,address.zipcode,address.city, \n" +
			      "         t.department_id, t.departmentnumber, t.description \n" +
			      (date != null ? "         , d.routecontrol_id, rc.route_id \n" : "") + 
			      "         , tr.transportarticle_id, tr.code, d.planneddeliverydate, rc.drivingdate  \n" +
			      sqlProductsGroupBy +
			      "ORDER BY t.departmentnumber, p.distributionpointnumber, dp.code \n" +
			      sqlProductsOrderBy +
			      "";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			//where
			stmt.setLong(idx++, customerId);
			
			stmt.setLong(idx++, processingBusinessUnitID) ;
			if(hasInternalCalc){
				stmt.setLong(idx++, internalBusinessUnitID) ;
			}		
			//extra where per processingplant active for all bu's (filter for plant department)
			if(plantDepartmentSelection != -1){
				idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																		 idx,
																		 plantDepartmentSelection, 
																		 hasInternalCalc, 
																		 plantDepartmentID, 
																		 plantDepartmentID, 
																		 processingPlantID, 
																		 internalPlantID,
																		 getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			if(date != null){
				// The lower bound is bound as the third coalesce argument, so a scan with no
				// planned delivery date and no route control driving date compares the min date
				// against the given date and is always kept.
				stmt.setDate(idx++, ABSUtil.getABSMinDate());
				stmt.setDate(idx++, date);
			}
			//extra where for perproduct
			if(perProduct){
				// Each id is bound only when it is above zero, so the where clause from
				// getProductSqlStrings must add one placeholder per positive id, in this same
				// order; zero or a negative id binds nothing.
				if(customerId > 0){
					stmt.setLong(idx++, customerId);
				}
				if(routeControlId > 0){
					stmt.setLong(idx++, routeControlId);
				}
				if(departmentId > 0){
					stmt.setLong(idx++, departmentId);
				}
				if(distributionPointId > 0){
					stmt.setLong(idx++, distributionPointId);
				}
				if(deliveryPointId > 0){
					stmt.setLong(idx++, deliveryPointId);
				}
			}
			
			rs = stmt.executeQuery();

			DeliveryScan ds = null;
			while(rs.next()){
				ds = new DeliveryScan();
				ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
				// Columns are read by position, so this order must match the select list exactly:
				// customer, department, distribution point, delivery point and address, calcdate,
				// the optional route columns, the totals, the transport article, then the product
				// columns.
				idx = 1;
				ds.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
				ds.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
				ds.getCustomerLink().setName(rs.getString(idx++));
				ds.setDepartmentLink(new DepartmentLink(rs.getLong(idx++)));
				ds.getDepartmentLink().setDepartmentNumber(rs.getLong(idx++));
				ds.getDepartmentLink().setDescription(rs.getString(idx++));
				ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(idx++)));
				ds.getDistributionPointLink().setDistributionPointNumber(rs.getLong(idx++));
				ds.getDistributionPointLink().setDescription(rs.getString(idx++));
				ds.getDistributionPointLink().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				ds.getDistributionPointLink().getDeliveryPoint().setCode(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().setDescription(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().setDeliveryAddress(new Address());
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
				// A new DeliveryScan has no delivery point link here, so this always copies the
				// id, code and description from the distribution point's delivery point.
				if(ds.getDeliveryPointLink() == null){
					ds.setDeliveryPointLink(new DeliveryPointLink(ds.getDistributionPointLink().getDeliveryPoint().getID()));
					ds.getDeliveryPointLink().setCode(ds.getDistributionPointLink().getDeliveryPoint().getCode());
					ds.getDeliveryPointLink().setDescription(ds.getDistributionPointLink().getDeliveryPoint().getDescription());
				}
				ds.setCalculatedPlannedDeliveryDate(rs.getDate(idx++));				
				RouteControl rc = null;
				Route route = null;
				if(date != null){
					rc = new RouteControl(rs.getLong(idx++));
					route = new Route(rs.getLong(idx++));					
				}
				int totalNumberOfPieces = rs.getInt(idx++);
				int totalNotDelivered = 0;
				// The not-delivered column exists only when its SQL fragment is not blank, so the
				// column index advances only then; a blank fragment leaves the total at zero.
				if((sqlTotalNotDelivered!=null) && (!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))){
					totalNotDelivered = rs.getInt(idx++);
				}
				int totalNotDeliveredCOG = 0;
				if((sqlNotDeliveredCOG!=null) && (!"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))){
					totalNotDeliveredCOG = rs.getInt(idx++);
				}
				
				long transportArticleId = rs.getLong(idx++);
				String transportArticleCode = rs.getString(idx++);
				if(perProduct){
					ProductLink prodLink = new ProductLink(rs.getLong(idx++));
					prodLink.setCode(rs.getString(idx++));
					prodLink.setAllDescriptions(language, rs.getString(idx++));
					ds.setProductLink(prodLink);
				}
				
				if(date != null){
					ds.addRouteControl(rc);
					((RouteControl) ds.getAllRouteControls().get(0)).setRoute(route);
				}
				// Adding to the existing total keeps the sum correct even though each row gets a
				// fresh object; for example, a total of 0 plus 5 pieces gives 5.
				ds.setTotalNumberOfPieces(ds.getTotalNumberOfPieces() + totalNumberOfPieces);
				if((sqlTotalNotDelivered!=null) && (!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))){
					ds.setTotalNotDelivered(ds.getTotalNotDelivered() + totalNotDelivered);
				}
				if((sqlNotDeliveredCOG!=null) && (!"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))){
					ds.setTotalNotDeliveredCOG(ds.getTotalNotDeliveredCOG() + totalNotDeliveredCOG);
				}
			           	
				// The description is looked up once per row on the same connection, so a result
				// with many rows makes one extra lookup each.
				ds.setTransportArticleDesc(pdDescriptionObject.getDescription(
						                        trans.getConnection(),
						                        transportArticleId, 
						                        getSession().getCurrentLanguage().getID()));
				ds.setTransportArticleCode(transportArticleCode);
				ret.add(ds);
			}
		}catch (Exception e){
			// Any failure, including one while mapping, returns null rather than a partial list,
			// so callers must tell null apart from an empty list.
			ret = null;
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return(ret);
	}	
}
