package obvatia.dal.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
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
 * Persistence Delegate class for DeliveryScan objects.
 */
@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {

	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * This method retrieves the not yet packed DeliveryScan objects from the database, filtered on the passed in
	 * values. An id filter is only applied if its value is greater than 0. If soilAndClean equals true delivery
	 * variations and clean count deliveries will be retrieved as well.
	 * 
	 * @param trans
	 *            Current transaction
	 * @param processingBusinessUnitID
	 *            Identification of the business unit from which the delivery scans shall be retrieved
	 * @param customerID
	 *            Identification of the customer were the delivery scan took place
	 * @param departmentID
	 *            To filter on department ID
	 * @param distributionPointID
	 *            To filter on distribution point ID
	 * @param routeControlID
	 *            To filter on route control ID or use -2 for unrouted delivery scans
	 * @param soilAndClean
	 *            Flag to indicate process the soil and clean delivery variations
	 * @param pdeliveryDate
	 *            The date to filter on delivery date
	 * @param internalBusinessUnitId
	 *            Identification of the internal processing business unit
	 * @return List with DeliveryScan objects
	 * @throws ServerArchipelException
	 *             If an error occurs during the DB interaction
	 */
	@Override
	public ArrayList getDeliveryScansForDeliveryNote(final Transaction trans, final long processingBusinessUnitID, final long customerID, final long departmentID, final long distributionPointID,
			final long routeControlID, final long processingPlantDepartmentID, final boolean calledFromScansAndCountsDialog, final boolean calledFromBatchDNDialog, final boolean calledFromOutscanDialog,
			final long deliveryPointID, final boolean soilAndClean, final Date pdeliveryDate, final long internalBusinessUnitId, final long internalPlantDepartmentId, int plantDepartmentSelection, 
			final int deliveryDateSelectionMode, final ArrayList <Long> deliveryPointIDsClause, final boolean useRouteDateOnly, final long garmentBatchID, 
			final SelectionCriteria searchCriteria, final boolean fromOSB) throws ServerArchipelException {
		// Declare object needed to perform interaction with database
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement, lockStatement;
		lockStatement = "";

		// Return list with DeliveryScan objects
		final ArrayList deliveryScans = new ArrayList();
		boolean calledFromTSPacking = false;
		try {
			final boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			// The route date filter applies only to the three dialog callers, only with
			// SCANBYROUTE on and only in selection mode 1; it adds one date placeholder, which is
			// always bound first.
			final boolean applyRouteDateFilter = (calledFromScansAndCountsDialog || calledFromBatchDNDialog || calledFromOutscanDialog)
					&& AppServer.getBooleanSettingValue("SCANBYROUTE") && deliveryDateSelectionMode == 1;
			final long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
			// A value of -1 means internal calculation is off; the Scans&Counts department rule
			// below relies on this sentinel.
			final long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitId) : -1;		

			ArrayList<Long> shipmentListLineIDsClause = null;
			if (searchCriteria != null) {
				// The TSPacking condition is taken out of the criteria and turned into a scan
				// station filter, bound to the session's workstation code further down.
				SelectionCriteria.ConditionObject co = searchCriteria.getConditionForField("TSPacking");
				if (co != null) {
					calledFromTSPacking = true;
					searchCriteria.removeCondition(co);
				}
				
				co = searchCriteria.getConditionForField("shipmentlistline_id");
				if (co != null) {
					// The shipment list line ids are taken out of the criteria here and inlined
					// into the SQL below, so they add no bind parameters.
					shipmentListLineIDsClause = (ArrayList<Long>) co.value;
					searchCriteria.removeCondition(co);
				}
				
			}
			// Prepare SQL statement to retrieve DeliveryScan objects that have not been packed yet.
			// In order to obtain the needed information we need to join the deliveryscan table
			// with the uniqueitem table
			sqlStatement = "select d.customer_link_id, d.distributionpoint_link_id, d.routecontrol_id, d.scantimestamp, d.uniqueitem_link_id \n"
					+ "       , d.deliverypoint_link_id, ddpy.code, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id \n"
					+ "       , s.deliverypoint_id, sdpy.code, p.packingsequence, s.distributionpointnumber ,s.remarkondeliverynote, s.remarkonpackingnote \n"
					+ "       , e.departmentnumber, c.customernumber, d.chargewashing, d.fromstock, u.customerowned, 0, d.outscannodelivery \n"
					+ "from deliveryscan d left outer join uniqueitem u "
					+ " on d.uniqueitem_link_id = u.uniqueitem_id "
					+ (isOracleServer() ? "" : " with (holdlock,rowlock) ") + " \n"
					+ "     , distributionpoint s, product p, department e, customer c,  deliverypoint_link ddpy, deliverypoint sdpy \n"
					+ "where nvl(d.packingnote_id, 0) = 0 \n" + "      and s.department_id = e.department_id \n"
					+ "      and e.customer_id = c.customer_id \n"
					+ "      and d.deliverypoint_link_id = ddpy.deliverypoint_link_id \n"
					+ "      and s.deliverypoint_id = sdpy.deliverypoint_id \n"
					+ (applyRouteDateFilter ? " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n" : "")
					+ "      and d.businessunit_id = ? \n" + (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) ? "      and d.internalprocessingbu_id = ? " : "") + "\n";

			// Add optional filter on customer id
			if (customerID > 0) {
				sqlStatement += "      and d.customer_link_id = ? \n";
			}

			// Add optional filter on route control id
			if ((routeControlID > 0) && (!useRouteDateOnly)) {
				sqlStatement += "      and d.routecontrol_id = ? \n";
			}

			if (useRouteDateOnly) {
				// filter on routed customers only
				sqlStatement += "      and d.routecontrol_id is not null \n";
			}

			// A value of -2 selects only unrouted scans; the earlier "> 0" check keeps it from
			// also being bound as a route control id.
			if (routeControlID == -2) {
				// DN's without route documents
				sqlStatement += "      and nvl(d.routecontrol_id, 0) = 0 \n";
			}
			// Add optional filter on distribution point id
			if (distributionPointID > 0) {
				sqlStatement += "      and d.distributionpoint_link_id = ? \n";
			}

			// Add optional filter on department id
			if (departmentID > 0) {
				sqlStatement += "      and s.department_id = ? \n";
			}
			// Add optional filter on plant department id
			if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {	// Only apply plant department id filter if not called from Scans&Counts or the batch DN dialog
				if (processingPlantDepartmentID > 0) {
					sqlStatement += "      and d.plantdepartment_id = ? \n";
				}
			} else {
				// Enforce department selection when internal calculation is on and we are called from Scans&Counts.
				if (calledFromScansAndCountsDialog && (internalPlantId != -1) && (internalPlantDepartmentId == -1)) {
					plantDepartmentSelection = 4; 
				}				
				// Add optional filter on plant department depending on selection mode and value
				sqlStatement += PDUniqueItem.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, internalPlantDepartmentId, processingPlantDepartmentID, plantDepartmentSelection);
			}

			// Add optional filter on delivery point id
			if (deliveryPointID > 0) {
				sqlStatement += "      and d.deliverypoint_link_id = ? \n";
			}
			
			// Add optional filter on a list of delivery point ids
			if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
				// One placeholder per list entry, for example 3 ids give "?, ?, ?"; the bind loop
				// further down must visit the same list in the same order.
				sqlStatement += "      and d.deliverypoint_link_id in (" + PersistenceDelegate.getParams(deliveryPointIDsClause.size()) + ") \n";
			}

			sqlStatement += "      and d.distributionpoint_link_id = s.distributionpoint_id \n" + "      and d.product_link_id = p.product_id \n";

			// If we're searching for delivery scans linked to a garment batch:
			if (garmentBatchID > 0) {
				// The garment batch id is concatenated as a literal, so this clause needs no bind
				// and does not shift the parameter index.
				sqlStatement += "and exists (select 1 from garmentbatchscan gbsc where\n" + "gbsc.uniqueitem_id = d.uniqueitem_link_id\n" + "and gbsc.scantype="
						+ 1 + "\n" + "and gbsc.garmentbatch_id = " + String.valueOf(garmentBatchID) + ")\n";

			}

			if(calledFromTSPacking) {
				sqlStatement += " and d.scanstation = ?";
			}
			
			if (shipmentListLineIDsClause != null) {
				sqlStatement += " and exists (select 1 \n"
						+ "          from issuehistory ih \n"
						+ "          join shipmentlistline shl \n"
						+ "            on shl.shipmentlistline_id = ih.shipmentlistline_id \n"
						+ "         where ih.uniqueitem_link_id = u.uniqueitem_id \n"
						+ "           and " + ABSUtil.prepareConditionsForOptimizedSqlIn("shl.shipmentlistline_id", shipmentListLineIDsClause) + ")";
			}

			// Snapshot of the delivery scan query before the OSB date filter and the UNION parts
			// are added. The Oracle lock query after the read reuses it, so its binds are the
			// main-query binds without the OSB date and the union parameters.
			lockStatement = sqlStatement.substring(0);
			if(fromOSB) {
				sqlStatement += "      and (u.planneddeliverydate <= ? or u.planneddeliverydate is null)\n";
			}

			// Also retrieve delivery variations and clean count deliveries
			if (soilAndClean) {
				// The delivery variation and clean count rows fill the columns the scan rows do
				// not have with literals: null route, timestamp column taken from the delivery
				// date, null unique item, 'Y'/'N'/'N' flags and -1 in the adjustment column. The
				// -1 is what tells these rows apart from real scans (which carry 0).
				sqlStatement += " UNION \n"
						+ "select d1.customer_id, a1.distributionpoint_id, null,a1.deliverydate,null,b1.deliverypoint_id, dpy.code,a1.product_id, a1.sizedefinition_id, \n"
						+ "       a1.finishingmethod_id, b1.deliverypoint_id, dpy.code,p1.packingsequence, b1.distributionpointnumber, b1.remarkondeliverynote, b1.remarkonpackingnote, \n"
						+ "       c1.departmentnumber, d1.customernumber, 'Y', 'N', 'N', -1, 0 \n"
						+ "from deliveryvariations a1, distributionpoint b1, department c1, customer d1, product p1, deliverypoint dpy \n"
						+ "where a1.origin in ( " + 1 + ", " + 5 + ") and nvl(a1.packingnote_id, 0) = 0 \n"
						+ "      and a1.distributionpoint_id = b1.distributionpoint_id \n" + "      and b1.department_id = c1.department_id \n"
						+ "      and dpy.deliverypoint_id = b1.deliverypoint_id \n" + "      and c1.customer_id = d1.customer_id \n"
						+ "      and a1.product_id = p1.product_id \n";

				// Add optional filter on customer id
				if (customerID > 0) {
					sqlStatement += "      and d1.customer_id = ? ";
				}

				// Add optional filter on department id
				if (departmentID > 0) {
					sqlStatement += "      and c1.department_id = ? ";
				}

				sqlStatement += " AND a1.deliverydate <= ? ";

				if(hasInternalCalc){
					if (internalPlantDepartmentId > 0) {
						sqlStatement += "                            and a1.plantdepartment_id = ? \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						sqlStatement += "                            and (NVL(a1.plantdepartment_id, 0) = 0 OR a1.plantdepartment_id = ?) \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND (NVL(a1.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id)) ) \n";
					}
				}
				
				if(calledFromScansAndCountsDialog) {
					sqlStatement += " \n"
					+ "      and EXISTS (SELECT ca.processbusinessunit_id \n"
					+ "                  FROM customeractivities ca, productgroup pg \n"
					+ "                  WHERE ca.customer_id = d1.customer_id \n"
					+ "                        AND ca.activity_id = pg.activity_id \n"
					+ "                        AND pg.productgroup_id = p1.productgroup_id \n"
					+ "                        AND ca.processbusinessunit_id = ?";
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						sqlStatement += "                        AND ca.internalprocessingbu_id = ?";
					}
					sqlStatement += "                 ) \n"; 
				}

				// A variation is left out when an unpacked scan already exists for the same
				// distribution point and the same product, size and finishing method in this
				// business unit.
				sqlStatement +=	"      and not exists (select 1 from deliveryscan ds, uniqueitem ui \n"
						+ "                      where ds.distributionpoint_link_id = a1.distributionpoint_id \n" 
						+ "                            and nvl(ds.packingnote_id, 0) = 0 \n";

				if (processingPlantDepartmentID > 0) {
					sqlStatement += "                            and ds.plantdepartment_id = ? \n";
				} else if (calledFromScansAndCountsDialog) {
					sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
				}

				sqlStatement += "                            and ds.businessunit_id = ? \n" + (calledFromScansAndCountsDialog && hasInternalCalc ? "      and ds.internalprocessingbu_id = ? \n" : "")
						+ "                            and ds.uniqueitem_link_id = ui.uniqueitem_id \n" + "                            and ui.product_id = a1.product_id \n"
						+ "                            and ui.sizedefinition_id = a1.sizedefinition_id \n"
						+ "                            and ui.finishingmethod_id = a1.finishingmethod_id) \n";

				// Add optional filter on distribution point id
				if (distributionPointID > 0) {
					sqlStatement += "      and a1.distributionpoint_id = ? ";
				}

				sqlStatement += " UNION \n"
						+ "select d2.customer_id, a2.distributionpoint_id, null,a2.deliverydate,null,b2.deliverypoint_id, dpy.code,a2.product_id, a2.sizedefinition_id, \n"
						+ "       a2.finishingmethod_id, b2.deliverypoint_id, dpy.code,p2.packingsequence, b2.distributionpointnumber, b2.remarkondeliverynote, b2.remarkonpackingnote, \n"
						+ "       c2.departmentnumber, d2.customernumber, 'Y', 'N', 'N', -1, 0 \n"
						+ "from cleancountdelivery a2, distributionpoint b2, department c2, customer d2, product p2, deliverypoint dpy \n"
						+ "where nvl(a2.packingnote_id, 0) = 0 \n" + "      and a2.distributionpoint_id = b2.distributionpoint_id \n" + "      and b2.department_id = c2.department_id \n"
						+ "      and dpy.deliverypoint_id = b2.deliverypoint_id \n" + "      and c2.customer_id = d2.customer_id \n"
						+ "      and a2.product_id = p2.product_id \n";

				// Add optional filter on customer id
				if (customerID > 0) {
					sqlStatement += "      and d2.customer_id = ? \n";
				}

				// Add optional filter on department id
				if (departmentID > 0) {
					sqlStatement += "      and c2.department_id = ? \n";
				}

				sqlStatement += "      and a2.deliverydate <= ? \n";

				
					sqlStatement +=	"      and not exists (select 1 from deliveryscan ds2, uniqueitem ui2 \n"
							+ "                      where ds2.distributionpoint_link_id = a2.distributionpoint_id \n" 
							+ "                            and nvl(ds2.packingnote_id, 0) = 0 \n";

					if (processingPlantDepartmentID > 0) {
						sqlStatement += "                            and ds2.plantdepartment_id = ? \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds2.plantdepartment_id) \n";
					}

					sqlStatement += "                            and ds2.businessunit_id = ? \n" + (calledFromScansAndCountsDialog && hasInternalCalc ? "      and ds2.internalprocessingbu_id = ? " : "")
							+ "                            and ds2.uniqueitem_link_id = ui2.uniqueitem_id \n" + "                            and ui2.product_id = a2.product_id \n"
							+ "                            and ui2.sizedefinition_id = a2.sizedefinition_id \n"
							+ "                            and ui2.finishingmethod_id = a2.finishingmethod_id) \n";

				// Add optional filter on distribution point id
				if (distributionPointID > 0) {
					sqlStatement += "      and a2.distributionpoint_id = ? \n";
				}
				
				if(calledFromScansAndCountsDialog) {
					sqlStatement += " \n"
							+ "      and EXISTS (SELECT ca.processbusinessunit_id \n"
							+ "                  FROM customeractivities ca, productgroup pg, product p \n"
							+ "                  WHERE ca.customer_id = d2.customer_id \n"
							+ "                        AND ca.activity_id = pg.activity_id \n"
							+ "                        AND pg.productgroup_id = p.productgroup_id \n"
							+ "                        AND p.product_id = a2.product_id \n"
							+ "                        AND ca.processbusinessunit_id = ? \n";
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						sqlStatement += "                        AND ca.internalprocessingbu_id = ? \n";
					}
					sqlStatement += "                 ) \n"; 
				}
				
				// A UNION needs ordering by position. In order, these are distribution point,
				// delivery point, finishing method, delivery point code, product, size and unique
				// item.
				sqlStatement += " order by 2, 6, 10, 7, 8, 9, 5 ";

			}

			else {
				/* adding "for update" clause here to allow cursor to work for updates */
				sqlStatement += (isOracleServer() ? " for update of d.packingnote_id nowait \n" : "")
						+ "order by  d.distributionpoint_link_id, d.deliverypoint_link_id, s.deliverypoint_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
			}

			// Prepare SQL statement
			stmt = con.prepareStatement(sqlStatement);
			// Bind input parameters
			int index = 1;

			// If we filter on route date, bind delivery date for delivery scans
			if (applyRouteDateFilter) {
				stmt.setDate(index++, pdeliveryDate);
			}
			// Bind delivery scan's business unit id
			stmt.setLong(index++, processingBusinessUnitID);

			if (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc)) {
				stmt.setLong(index++, internalBusinessUnitId);
			}

			// Bind customer link id
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			// Bind route control id
			if ((routeControlID > 0) && (!useRouteDateOnly)) {
				stmt.setLong(index++, routeControlID);
			}
			// Bind distributionPoint id
			if (distributionPointID > 0) {
				stmt.setLong(index++, distributionPointID);
			}

			// Bind department id
			if (departmentID > 0) {
				stmt.setLong(index++, departmentID);
			}

			// Bind plant department id
			if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} 
			} else {
				// Bind plant department filter depending on selection mode and value
				index = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
						processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
			}

			// Bind deliveryPoint id
			if (deliveryPointID > 0) {
				stmt.setLong(index++, deliveryPointID);
			} 
			
			if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
				for (Long delPointId : deliveryPointIDsClause) {
					stmt.setLong(index++, delPointId);					
				}
			}

			if(calledFromTSPacking) {
				stmt.setString(index++, getSession().getWorkstationCode());
			}
			
			if(fromOSB) {
				stmt.setDate(index++, pdeliveryDate);
			}
			
			// If we are processing the delivery variations also bind these parameters
			// in the second part of the query
			if (soilAndClean) {
				stmt.setLong(index++, customerID);

				// Bind department id
				if (departmentID > 0) {
					stmt.setLong(index++, departmentID);
				}

				stmt.setDate(index++, pdeliveryDate);

				if(hasInternalCalc){
					if (internalPlantDepartmentId > 0) {
						stmt.setLong(index++, internalPlantDepartmentId);
					} else if (calledFromScansAndCountsDialog) {
						stmt.setLong(index++, internalPlantId);
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						stmt.setLong(index++, processingPlantDepartmentID);
					} else if (calledFromScansAndCountsDialog) {
						stmt.setLong(index++, processingPlantID);
					}
				}
				
				if(calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingBusinessUnitID);
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						stmt.setLong(index++, internalBusinessUnitId);
					}
				}

				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingPlantID);
				}
				
				stmt.setLong(index++, processingBusinessUnitID);

				if (calledFromScansAndCountsDialog && hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitId);
				}

				if (distributionPointID > 0) {
					stmt.setLong(index++, distributionPointID);
				}

				stmt.setLong(index++, customerID);

				// Bind department id
				if (departmentID > 0) {
					stmt.setLong(index++, departmentID);
				}

				stmt.setDate(index++, pdeliveryDate);

				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingPlantID);
				}
				
				stmt.setLong(index++, processingBusinessUnitID);

				if (calledFromScansAndCountsDialog && hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitId);
				}

				if (distributionPointID > 0) {
					stmt.setLong(index++, distributionPointID);

				}
				
				if(calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingBusinessUnitID);
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						stmt.setLong(index++, internalBusinessUnitId);
					}
				}

			}

			boolean isNull = false;
			DeliveryScan ds = null;
			CustomerLink cl = null;
			DistributionPointLink dpl = null;
			DepartmentLink dl = null;
			long id;
			// Execute SQL statement
			rs = stmt.executeQuery();
			// Retrieve results
			while (rs.next()) {
				// The index is reset for each row. The reads below follow the select list column
				// by column, so changing the select list means changing these reads in the same
				// order.
				index = 1;
				ds = new DeliveryScan();

				cl = new CustomerLink(rs.getLong(index++));
				ds.setCustomerLink(cl);
				dpl = new DistributionPointLink(rs.getLong(index++));

				id = rs.getLong(index++);
				if (rs.wasNull()) {
					ds.setRouteControl(null);
				} else {
					ds.setRouteControl(new RouteControl(id));
				}

				ds.setScanTimeStamp(rs.getTimestamp(index++));
				// Get uniqueitem link attribute
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));

				// The scan's own delivery point may be null. The flag records this so that the
				// distribution point's delivery point can be used a few columns later.
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					ds.setDeliveryPointLink(null);
					isNull = true;
				} else {
					ds.setDeliveryPointLink(new DeliveryPointLink(id));
					isNull = false;
				}

				String code = rs.getString(index++);
				if (ds.getDeliveryPointLink() != null) {
					ds.getDeliveryPointLink().setCode(code);
				}
				ds.setProductLink(new ProductLink(rs.getLong(index++)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));

				// This is the distribution point's delivery point, which is used only when the
				// scan had none.
				id = rs.getLong(index++);

				// Fall back to the distribution point's delivery point if the scan has none
				if (isNull) {
					ds.setDeliveryPointLink(new DeliveryPointLink(id));
					ds.getDeliveryPointLink().setCode(rs.getString(index++));
				} else {
					// The code column that belongs to the fallback delivery point is skipped so
					// the following columns keep their positions.
					index++;
				}

				ds.setTotalNumberOfPieces(rs.getInt(index++));
				dpl.setDistributionPointNumber(rs.getLong(index++));

				dpl.setDescription(rs.getString(index++));
				dpl.setLegacyDistributionPointNumber(rs.getString(index++));

				dl = new DepartmentLink(-1);
				dl.setDepartmentNumber(rs.getLong(index++));

				cl.setCustomerNumber(rs.getLong(index++));
				dl.setCustomerLink(cl);
				dpl.setDepartmentLink(dl);
				ds.setDistributionPointLink(dpl);
				ds.setChargeWashing(rs.getString(index++).equals("Y"));
				ds.setFromStock(rs.getString(index++).equals("Y"));
				// The unique item comes from an outer join, so this column may be null; comparing
				// from the literal side keeps a null from throwing.
				ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));
				// 0 for real delivery scans and -1 for variation and clean count rows.
				ds.setDelNotAdjustment(rs.getInt(index++));
				ds.setOutScanNoDelivery(rs.getInt(index++));
				// Every row is tagged with the requested business unit, including variation and
				// clean count rows, which are not filtered on business unit themselves.
				ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
				// Add DeliveryScan object to the list
				deliveryScans.add(ds);

			}
			// On Oracle the UNION query cannot carry "for update", so the delivery scan part is
			// run a second time with the lock clause only to take the row locks. Its result is not
			// read.
			if (soilAndClean) {
				if (isOracleServer()) {
					// Lock the selected delivery scans for update
					stmt.close();
					stmt = con.prepareStatement(lockStatement + " for update of d.packingnote_id nowait ");

					// The binds repeat the first part of the main query, stopping before the OSB
					// date, to match the snapshot taken earlier.
					index = 1;
					// If we filter on route date, bind delivery date for delivery scans
					if (applyRouteDateFilter) {
						stmt.setDate(index++, pdeliveryDate);
					}
					// Bind delivery scan's business unit id
					stmt.setLong(index++, processingBusinessUnitID);

					if (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc)) {
						stmt.setLong(index++, internalBusinessUnitId);
					}

					// Bind customer link id
					if (customerID > 0) {
						stmt.setLong(index++, customerID);
					}
					// Bind route control id
					if ((routeControlID > 0) && (!useRouteDateOnly)) {
						stmt.setLong(index++, routeControlID);
					}

					// Bind distributionPoint id
					if (distributionPointID > 0) {
						stmt.setLong(index++, distributionPointID);
					}

					// Bind department id
					if (departmentID > 0) {
						stmt.setLong(index++, departmentID);
					}

					// Bind plant department id
					if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
						if (processingPlantDepartmentID > 0) {
							stmt.setLong(index++, processingPlantDepartmentID);
						}
					} else {
						// Bind plant department filter depending on selection mode and value
						index = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
								processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
					}

					// Bind deliveryPoint id
					if (deliveryPointID > 0) {
						stmt.setLong(index++, deliveryPointID);
					}
					
					if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
						for (Long delPointId : deliveryPointIDsClause) {
							stmt.setLong(index++, delPointId);					
						}
					}

					stmt.executeQuery();

				}
			}

		} catch (SQLException | ServerArchipelException se) { // Exception occurred

			// Handle exception
			ExceptionHandlerServer.handle(se);
			// Any SQL or server error is handed to the handler, and the list built so far is
			// returned. That list may be empty or partly filled, and the caller gets no exception.
			return deliveryScans;

		} finally {
			// Only the last statement and result set are closed here. The statement used for the
			// read is closed before it is replaced by the lock statement.
			DbUtils.close(rs,stmt);
		}

		return deliveryScans;

	}


}
