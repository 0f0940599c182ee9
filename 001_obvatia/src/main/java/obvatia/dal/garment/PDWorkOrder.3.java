package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	// Loads the mounting work orders for the status control, with their customer, delivery point,
	// stock room and pick list details.
	@Override
	public ArrayList getMountingOrdersForStatusControl (Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;

		try
		{
			byte retrieveDataOption = 0;

			// check first out the sc AND return the value of this new field, if found
			if (sc != null)
			{
				// The option is read and removed before getSQLWhere runs, since it is not a column
				// and must not reach the generated where clause.
				SelectionCriteria.ConditionObject co = sc.getConditionForField ("retrieveDataOption");

				if (co != null)
				{
					// The condition value must be a Byte, otherwise the cast throws.
					retrieveDataOption = (Byte) co.value;
					sc.removeCondition (co); // remove this condition from the sc so it does not end up in the where clause
				}
			}

			Language lang = getSession().getCurrentLanguage();
			BusinessUnit bu = getSession().getCurrentBusinessUnit();

            if (logger.isDebugEnabled())
            {
                logger.debug ("getMountingOrdersForStatusControl: buID=" + bu.getID() + ", sc=" + sc);
            }

			// get fields specific for this query
			String sqlStatement  = "SELECT ";
				   sqlStatement += "a.workorder_id, a.workordernumber, a.neededdate, a.expectedcompletedate, a.referencenumber, a.availability, a.origin \n";
				   sqlStatement += "       , a.workorderprinted, a.deliverfrom \n";
				   sqlStatement += "       , a.expectedmountingdate, a.mountingdate, a.confirmationdate, a.completiondate, a.creationuser_id, a.systemuser_id, a.timestamp \n";
				   sqlStatement += "       , a.reasoncode_id, rc.code \n";
				   sqlStatement += "       , (SELECT rcdesc.description FROM reasoncode_desc rcdesc WHERE rcdesc.reasoncode_id = rc.reasoncode_id AND rcdesc.language_id = ?) \n";
				   sqlStatement += "       , a.customer_link_id, customer.customernumber, customer.name \n";
				   sqlStatement += "       , customer.serviceteam_id, stm.code, stm.description \n";
				   sqlStatement += "       , a.distributionpoint_link_id, p.distributionpointnumber, p.description \n";
				   sqlStatement += "       , p.department_id, dept2.departmentnumber, dept2.description \n";
				   sqlStatement += "       , a.status_id, s.statustype, s.code \n";
				   sqlStatement += "       , (SELECT stdesc.description FROM status_desc stdesc WHERE stdesc.status_id = s.status_id AND stdesc.language_id = ?) \n";
				   sqlStatement += "       , a.route_id, r.routenumber, r.description \n";
				   sqlStatement += "       , r.drivingday_id, (SELECT ddesc.description FROM day_desc ddesc WHERE ddesc.day_id = r.drivingday_id AND ddesc.language_id = ?) \n";
				   sqlStatement += "       , a.plantdepartment_id, pld.code, pld.description \n";
				   sqlStatement += "       , (SELECT MIN(wol.workorderline_id) FROM workorderline wol WHERE wol.workorder_id = a.workorder_id AND wol.purchaseorderline_id IS NOT NULL) \n";
				   sqlStatement += "       , a.billtocustomerrelated, a.customerowned, a.allowphasedelivery ";
                   sqlStatement += "       , A.STOPNUMBER, A.PROCESSINGSTOCKROOM_ID, sr.code, sr.name, bu2.businessunit_id, bu2.code, pl.plant_id, pl.code, cr.ranking";
                   sqlStatement += "       , A.WORKORDERPICKED, A.OPPORTUNITY ";
                   sqlStatement += "       , address1.address_id, address1.street, address1.street2, address1.zipcode, address1.city ";

			// from statement and join of the tables
			sqlStatement += "FROM WORKORDER a \n";
			sqlStatement += "     LEFT OUTER JOIN route r ON a.route_id = r.route_id \n";
			// The customer ranking join is nested inside the customer join so a missing ranking
			// does not drop the customer, and a missing customer does not drop the work order.
			sqlStatement += "     LEFT OUTER JOIN ( customer " +
                            "    \t\t\t\t\t\t\t\t\t\t LEFT OUTER JOIN customerranking cr on customer.customerranking_id = cr.customerranking_id   "+
                            "\t\t\t\t\t\t\t\t\t\t) ON A.customer_link_id = customer.customer_id \n";
			sqlStatement += "     LEFT OUTER JOIN serviceteam stm ON customer.serviceteam_id = stm.serviceteam_id \n";
			sqlStatement += "     LEFT OUTER JOIN distributionpoint p ON a.distributionpoint_link_id = p.distributionpoint_id \n";
			sqlStatement += "     LEFT OUTER JOIN department dept2 ON dept2.department_id = p.department_id \n";
			sqlStatement += "     LEFT OUTER JOIN plantdepartment pld ON a.plantdepartment_id = pld.plantdepartment_id \n";
            // Inner joins inside the outer join: a stock room appears only if its managing
            // business unit and plant both exist, otherwise all six stock room columns are null.
            sqlStatement += "     LEFT OUTER JOIN (stockroom sr join (businessunit bu2 join plant pl on bu2.plant_id = pl.plant_id ) on sr.managedbybu_id = bu2.businessunit_id) ON a.processingstockroom_id = sr.stockroom_id \n";

            // delivery address of work orders with origin 10 or 11
            sqlStatement += "  left outer join (select wo1.workorder_id,\n" +
                            "                          a1.address_id,\n" +
                            "                          a1.street,\n" +
                            "                          a1.street2,\n" +
                            "                          a1.zipcode,\n" +
                            "                          a1.city\n" +
                            "                     from address                a1,\n" +
                            "                          distributionpoint      dip1,\n" +
                            "                          distributionpoint_link dipl1,\n" +
                            "                          deliverypoint          dp1,\n" +
                            "                          workorder              wo1\n" +
                            "                    where wo1.distributionpoint_link_id =\n" +
                            "                          dipl1.distributionpoint_link_id\n" +
                            "                      and dipl1.distributionpoint_id =\n" +
                            "                          dip1.distributionpoint_id\n" +
                            "                      and dip1.deliverypoint_id = dp1.deliverypoint_id\n" +
                            "                      and dp1.deliveryaddress_id = a1.address_id\n" +
                            "                      and wo1.origin in (10, 11)\n" +
                            "                      ) address1 on address1.workorder_id = A.workorder_id\n" ;

			// put also the status, reason code and business unit tables
			sqlStatement += "     , STATUS s, REASONCODE rc, businessunit bu \n";
			sqlStatement += "WHERE a.status_id = s.status_id \n";
			sqlStatement += "      AND a.reasoncode_id = rc.reasoncode_id \n";
			// The statement ends with AND, so one of the business unit conditions below must
			// always be appended.
			sqlStatement += "      AND a.businessunit_id = bu.businessunit_id AND \n";

			String condition1 = " a.businessunit_id = ? \n";
			String condition2 = " EXISTS (SELECT 1 FROM stockroomsservicingbu srb, stockroom stk \n" +
								"                   WHERE srb.stockroom_id = stk.stockroom_id \n" +
								"                         AND stk.managedbybu_id = ? \n" +
								"                         AND srb.businessunit_id = a.businessunit_id) AND ((EXISTS (SELECT 1 FROM stockroom " +
                                      "WHERE a.processingstockroom_id = stockroom.stockroom_id " +
                                      "AND stockroom.managedbybu_id = ? )) or a.processingstockroom_id is null)\n";

			// retrieveDataOption picks which orders are shown: 1 only those of business units
			// serviced by stock rooms of the current unit, 2 only those of the current unit
			// itself, any other value either of the two.
			switch (retrieveDataOption)
			{
			case 1:		sqlStatement += condition2;
						break;
			case 2:		sqlStatement += condition1;
						break;
			// Parentheses are needed because condition2 itself contains AND, which binds tighter
			// than OR.
			default:	sqlStatement += "(" + condition1 + " OR " + condition2 + ")";
						break;
			}

			ArrayList statusArrays = new ArrayList(8);
			String sqlConditionStatusesAND = "";
			String sqlConditionStatusesOR = "";

			// we have to remove the condition from the sc, otherwise it will come at the end and cannot be added to the select statement
			// codes hard-coded!
			statusArrays.add(getStatusStrFromCondition(sc, "statusnew", "10", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "20", false));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "15", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuswithpriority", "25", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscomplete", "30", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscancelled", "40", true));	
			statusArrays.add(getStatusStrFromCondition(sc, "statusWaitingForApproval", "05", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusNotAvailable", "12", true));

			// The second argument selects which kind of status entry is joined; the OR group and
			// the AND group are each added only when non-empty.
			sqlConditionStatusesOR = getStatusSelectSQL(statusArrays, 10);
			sqlConditionStatusesAND = getStatusSelectSQL(statusArrays, 9);

			if (!sqlConditionStatusesOR.equals(""))
				sqlStatement += " AND ( " + sqlConditionStatusesOR + ")";

			if (!sqlConditionStatusesAND.equals(""))
				sqlStatement += " AND ( " + sqlConditionStatusesAND + ")";
			
			SelectionCriteria.ConditionObject co = null;
			
			// the stockroomsel condition is added to the statement directly instead of through the sc
			
			if (sc != null)
			{
			    // remove stockroomsel from sc
			    co = sc.getConditionForField ("stockroomsel");
			    if (co != null)
			    {
			        // The value must be a Long. It is concatenated into the SQL rather than bound,
			        // so it adds no ? marker to the bind order. Orders without a processing stock
			        // room match when one of their lines holds a reservation in this stock room.
			        long stockRoomID = ((Long) co.value).longValue();
			        sqlStatement += " AND ( (A.PROCESSINGSTOCKROOM_ID = " + stockRoomID + ") "+
        			                "       OR " +
        			                "       (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 AND "+
        			                "            exists (select 1 from workorderline wl , workorderlinereservation wolr, "+
        			                "                           stockreservationpergrade srg , stockdefinitionperitem sdi "+
        			                "             where wl.workorder_id = a.workorder_id "+
        			                "                   and wolr.workorderline_id  = wl.workorderline_id  "+
        			                "                   and wolr.stockreservationpergrade_id  = srg.stockreservationpergrade_id "+
        			                "                   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id "+
			                        "                   and  sdi.stockroom_id = " + stockRoomID + ") "+
			                        "        ) "+
        			                "     ) ";
			        // Removed so getSQLWhere does not also emit it as a plain column condition.
			        sc.removeCondition(co);

			    }

				// use in the raportlist field name like: wo_deptnumber, wo_deptname
				// department number has to be the number in the distribution point
				co = sc.getConditionForField ("wo_deptnumber");
				String stmp="";
				if (co != null)
				{
					// replace the condition with the column in Department table
					// quotes in the value are doubled so it stays one SQL string literal
					stmp = " AND " + getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", co.relOperator, "'"+co.value.toString().replace("'", "''")+"'");
					sc.removeCondition (co);
					sqlStatement += stmp;

				}
				co = sc.getConditionForField ("wo_deptname");
				stmp="";
				if (co != null)
				{
					// quotes in the value are doubled so it stays one SQL string literal
					stmp = " AND " + getOneWhereClause("wo_deptname", "dept2.description", co.relOperator, "'"+co.value.toString().replace("'", "''")+"'");
					sc.removeCondition (co);
					sqlStatement += stmp;
				}
			}
			// Called after all special fields were removed from sc; a null result means no further
			// conditions and no binds.
			String sqlWhere = getSQLWhere (sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat (" AND " + sqlWhere);

            if (logger.isDebugEnabled())
            {
                logger.debug ("getMountingOrdersForStatusControl: sqlStatement=" + sqlStatement);
            }

			// The order of setLong calls must match the order of ? markers in the text: three
			// language IDs from the subquery columns, then the business unit IDs for the chosen
			// condition, then the selection criteria binds.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, lang.getID());

			stmt.setLong (idx++, lang.getID()); // status
			stmt.setLong (idx++, lang.getID()); // route day

			// The count of business unit binds follows the condition text: option 1 uses
			// condition2 with two markers, option 2 uses condition1 with one, the default combines
			// both for three.
			switch (retrieveDataOption)
			{
			case 1:		stmt.setLong (idx++, bu.getID());
						stmt.setLong (idx++, bu.getID());
			            break;
			case 2:		stmt.setLong (idx++, bu.getID());
				        break;
			default:	stmt.setLong (idx++, bu.getID());
						stmt.setLong (idx++, bu.getID());
                        stmt.setLong (idx++, bu.getID());
				        break;
			}

			if (sqlWhere != null)
			    doBindVariables (idx, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity for the list, not the row count.
			al = new ArrayList (rs.getFetchSize());

			WorkOrder workorder = null;
			long id = -1L;
			// Columns are read by position, so idx must advance by exactly the number of columns
			// in each block even when a block is skipped; a wrong skip count shifts every later
			// field.
			while (rs.next())
			{
				idx = 1;

				workorder = new WorkOrder (rs.getLong(idx++));
				workorder.setWorkOrderNumber (rs.getLong(idx++));
				workorder.setNeededDate (rs.getDate(idx++));
				workorder.setExpectedCompleteDate (rs.getDate(idx++));
				workorder.setReferenceNumber (rs.getString(idx++));
				workorder.setAvailability (rs.getInt(idx++));
				workorder.setOrigin (rs.getInt(idx++));
				workorder.setWorkOrderPrinted ("Y".equals (rs.getString(idx++)));
				workorder.setDeliverFrom (rs.getLong(idx++));
				workorder.setExpectedMountingDate (rs.getDate(idx++));
				workorder.setMountingDate (rs.getDate(idx++));
				workorder.setConfirmationDate (rs.getDate(idx++));
				workorder.setCompletionDate (rs.getDate(idx++));
				workorder.setCreationUserID (rs.getLong(idx++));
				workorder.setSystemUserID (rs.getLong(idx++));
				workorder.setTimestamp (rs.getTimestamp (idx++));

				workorder.setReasonCode (new ReasonCode (rs.getLong(idx++)));
				workorder.getReasonCode().setCode (rs.getString(idx++));
				workorder.getReasonCode().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));

				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setCustomer (new Customer (id));
					workorder.getCustomer().setNumber ( rs.getLong(idx++));
					workorder.getCustomer().setName (rs.getString (idx++));
				}
				else
				{
					// Skip customer number and name when there is no customer link.
					idx++;idx++;
				}

				if (workorder.getCustomer() != null)
				{
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						workorder.getCustomer().setServiceTeam (new ServiceTeam (id));
						workorder.getCustomer().getServiceTeam().setCode (rs.getString(idx++));
						workorder.getCustomer().getServiceTeam().setDescription (rs.getString(idx++));
					}
					else
					{
						idx++;idx++;
					}
				}
				else
				{
					// Three columns are skipped here, the service team ID plus code and
					// description, since the ID itself was not read.
					idx++;idx++;idx++; // skip the service team columns, there is no customer
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setDistributionPoint (new DistributionPoint (id));
					workorder.getDistributionPoint().setDistributionPointNumber (rs.getLong(idx++));
					workorder.getDistributionPoint().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setDistributionPoint (null);
					idx++;idx++;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setDepartment (new Department (id));
					workorder.getDepartment().setNumber (rs.getLong(idx++));
					workorder.getDepartment().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setDepartment (null);
					idx++;idx++;
				}

				workorder.setStatus (new Status (rs.getLong(idx++)));
				workorder.getStatus().setStatusType (rs.getString(idx++));
				workorder.getStatus().setCode (rs.getString(idx++));
				// TODO check that the status contains something!
				workorder.getStatus().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));

				id = rs.getLong (idx++);
				if (!rs.wasNull())
				{
					workorder.setRoute (new Route (id));
					workorder.getRoute().setRouteNumber (rs.getInt (idx++));
					workorder.getRoute().setDescription (rs.getString(idx++));
					workorder.getRoute().setDrivingDay (new Day (rs.getLong(idx++)));
					workorder.getRoute().getDrivingDay().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));
				}
				else
				{
					// Skip route number, description, driving day ID and driving day description.
					idx++;idx++;idx++;idx++;
				}

				id = rs.getLong (idx++);
				if (!rs.wasNull())
				{
					workorder.setPlantDepartment (new PlantDepartment (id));
					workorder.getPlantDepartment().setCode (rs.getString(idx++));
					workorder.getPlantDepartment().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setPlantDepartment (null);
					idx++;
					idx++;
				}

				// Only the presence of a work order line tied to a purchase order matters; the MIN
				// value itself is discarded.
				id = rs.getLong(idx++);
				if (! rs.wasNull())
				{
					workorder.setExistPurchaseOrder (true);
				}
				else
				{
					workorder.setExistPurchaseOrder (false);
				}
				workorder.setBillToCustomerRelated ("Y".equals (rs.getString(idx++)));
				workorder.setCustomerOwned ("Y".equals (rs.getString(idx++)));
				workorder.setAllowPhasedDelivery ("Y".equals(rs.getString(idx++)));

                int stopNr = rs.getInt( idx++);
                if (! rs.wasNull())
                {
                    workorder.setStopNumber( stopNr);
                }
                else
                {
                    workorder.setStopNumber( null);
                }

                long ID = rs.getLong( idx++);
                if (! rs.wasNull())
                {
                    StockRoom sr = new StockRoom( ID);
                    sr.setCode( rs.getString( idx++));
                    sr.setName( rs.getString( idx++));
                    ID = rs.getLong( idx++);
                    BusinessUnit bu2 = new BusinessUnit( ID);
                    bu2.setCode( rs.getString( idx++));
                    ID = rs.getLong( idx++);
                    Plant plant = new Plant(ID);
                    plant.setCode( rs.getString( idx++));
                    bu2.setPlant( plant);
                    sr.setManagedByBU( bu2);
                    workorder.setProcessingStockRoom( sr);
                }
                else
                {
                	// Skip stock room code and name, business unit ID and code, plant ID and code.
                	idx++;idx++;idx++;idx++;idx++;idx++;
                }

                // The ranking column is always read to keep idx aligned, even when there is no
                // customer to hold it; the ranking object gets ID -1 because only the ranking
                // value is selected.
                String ranking = rs.getString( idx++);
                if (! rs.wasNull())
                {
                	if (workorder.getCustomer() != null)
                	{
                		workorder.getCustomer().setCustomerRanking( new CustomerRanking(-1L));
                		workorder.getCustomer().getCustomerRanking().setRanking( ranking);
                	}
                }
                
                workorder.setWorkOrderPicked ("Y".equals(rs.getString( idx++)));
                workorder.setOpportunity( rs.getString( idx++));

                id = rs.getLong( idx++);
                if (! rs.wasNull())
                {
                    workorder.setDeliveryAddress( new Address( id));
                    workorder.getDeliveryAddress().setStreet( rs.getString( idx++));
                    workorder.getDeliveryAddress().setStreet2( rs.getString( idx++));
                    workorder.getDeliveryAddress().setZipCode( rs.getString( idx++));
                    workorder.getDeliveryAddress().setCity( rs.getString( idx++));
                }
                else
                {
                	idx += 4;
                }
                
                // Pick lists are loaded per row with a separate query only for origin 10, so the
                // cost grows with the number of such orders.
                if (workorder.getOrigin() == 10)
                {
                    ArrayList woPickList = getPickListsForWorkOrder( trans, workorder.getID(), null);

                    // pick lists with status "60" go to the history list, all others to the active list
                    for (int i=0; i<woPickList.size(); i++)
                    {
                        PickList pl = (PickList) woPickList.get( i);
                        if (pl.getStatus().getID() == AppServer.getInstance().getStatusID( "PL", "60", getSession().getLocale()))
                        {
                        	workorder.setHistoryPickListNumbers(
                        											( workorder.getHistoryPickListNumbers() == null ? "" : workorder.getHistoryPickListNumbers())+
                                                                    pl.getPicklistNumber()+", "
                        													);
                        }
                        else
                        {
                        	workorder.setActivePickListNumbers(
                        											( workorder.getActivePickListNumbers() == null ? "" : workorder.getActivePickListNumbers())+
                                                                    pl.getPicklistNumber()+", "
                        													);
                        }
                    }
                    if (workorder.getHistoryPickListNumbers() != null)
                    {
                    	// Drops the trailing ", " added after the last number; e.g. "101, 102, "
                    	// becomes "101, 102". The value is non-null only if at least one pick list
                    	// was appended.
                    	workorder.setHistoryPickListNumbers( workorder.getHistoryPickListNumbers().substring( 0, workorder.getHistoryPickListNumbers().length()-2));
                    }
                    if (workorder.getActivePickListNumbers() != null)
                    {
                    	workorder.setActivePickListNumbers( workorder.getActivePickListNumbers().substring( 0, workorder.getActivePickListNumbers().length()-2));
                    }
                }
                
				al.add (workorder);
			}
		}
		catch (SQLException e)
		{
			// On SQLException al may still be null or partly filled, and that is what is returned
			// if handle does not throw.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close (rs, stmt);
		}
		return al;
	}

}
