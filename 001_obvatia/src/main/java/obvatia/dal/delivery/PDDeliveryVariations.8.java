package obvatia.dal.delivery;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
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

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends
		PersistenceDelegate<DeliveryVariations>
		implements IPDDeliveryVariations {

	private IPDBusinessUnit pdBusinessUnit;
	/**
	 * Looks up the Deliveryvariations object with origin 6 for the given
	 * distribution point, product, size, finishing method and delivery date.
	 * The returned object contains the Id and the processed flag.
	 * For an "Update" or "Remove" transaction on a variation that is not processed,
	 * the query is repeated with the condition processed = 'N'.
	 * @param trans
	 * @param dipID
	 * @param productID
	 * @param sizeID
	 * @param finishingID
	 * @param deliveryDate
	 * @param transactionType
	 * @return A Deliveryvariations object configured 
	 * with Id and processed flag
	 * @throws ServerArchipelException
	 */
	@Override
	public DeliveryVariations getDeliveryVariationsForWS(Transaction trans,
			long dipID, long productID, long sizeID, long finishingID,
			Date deliveryDate, String transactionType )
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DeliveryVariations dv = null;
		
		try {
			String sqlStatement =
				" select dv.deliveryvariations_id, dv.processed  \n" +
				"  from deliveryvariations dv \n" +
				"  where dv.distributionpoint_id = ? \n" +
				"       and dv.product_id = ? \n" +
				"       and dv.sizedefinition_id = ? \n" +
				"       and dv.finishingmethod_id = ? \n" +
				"       and dv.deliverydate = ? \n" +
				"       and dv.origin = ? \n" +
				" "
			;
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
	
			stmt.setLong  (idx++, dipID);
			stmt.setLong  (idx++, productID);
			stmt.setLong  (idx++, sizeID);
			stmt.setLong  (idx++, finishingID);
			stmt.setDate  (idx++, deliveryDate);
			// Only variations with origin 6 are looked up; the same value is bound again in the
			// second query.
			stmt.setInt   (idx++, 6);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				dv = new DeliveryVariations(rs.getLong(1));
			
				// For a "New" transaction only the id is needed, so the processed flag is not
				// loaded and stays at its default.
				if ( transactionType.equals("New")) {
					return dv;
				}
				loadInfo(trans, dv);
			}
			
			if ( dv != null ) {
				// The second query differs only by processed = 'N'; when it finds a row the
				// variation is marked as unprocessed again, otherwise the flag loaded by loadInfo
				// is kept.
				if ( !dv.isProcessed() && (transactionType.equals("Update") 
						|| transactionType.equals("Remove") ) ) {
					// get the information again but add the condition for not processed
					sqlStatement = sqlStatement + " and processed = ? ";

					// The first statement must be closed before it is replaced, or it would stay
					// open since the finally block only closes the last one.
					stmt.close();
					
					stmt = con.prepareStatement(sqlStatement);

					idx = 1;
			
					stmt.setLong  (idx++, dipID);
					stmt.setLong  (idx++, productID);
					stmt.setLong  (idx++, sizeID);
					stmt.setLong  (idx++, finishingID);
					stmt.setDate  (idx++, deliveryDate);
					stmt.setInt   (idx++, 6);
					stmt.setString(idx++, "N");

					// The first result set is closed here because the variable is reassigned below
					// and finally only closes the latest one.
					DbUtils.close(rs);

					// execute
					rs = stmt.executeQuery();
					if (rs.next()) {
						dv.setProcessed(false);
					}
				}
			}
			
		} catch (Exception e) {
			// Exceptions are passed to the handler instead of being rethrown, so on failure the
			// method may return null or a partly filled object.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dv;
	}

	/**
	 * Query the deliveryvariations table and determine if there is a fixed amount for
	 * this product. If not then return the sum of all entries in the deliveryvariation table
	 * that are not already on a packingnote.<br>
	 * @param trans			A transaction.
	 * @param distrPointId	The distributionpoint to get the amount for. 
	 * @param dateForEntry	The date up to which the entries are taken into account.
	 * @param prodId		The product for which the amount should be returned.
	 * @param sizeId		The size for which the amount should be returned.
	 * @param finishingId	The finishingmethod for which the amount should be returned.
	 * @return the amount for the deliverypoint.
	 * @throws ServerArchipelException
	 */
	@Override
	public int getAmountForAddToDelNote(Transaction trans, long distrPointId, Date dateForEntry, long prodId,  long sizeId, long finishingId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int amount = 0;
		
		try {			
			String sqlStatement =
				"select a.amount " +
				"from deliveryvariations a " +
				" where a.distributionpoint_id = ? " +
				"and nvl(a.packingnote_id, 0) = 0 " + 
				"and a.deliverydate <= ? "+
				"and a.product_id = ? "+
				"and a.sizedefinition_id = ? "+
				"and a.finishingmethod_id = ? "+
		        "and a.processed = 'N' "+
		        "and a.fixedamount = 'Y' " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, distrPointId);
			stmt.setDate (2, dateForEntry);
			stmt.setLong (3, prodId);
			stmt.setLong (4, sizeId);
			stmt.setLong (5, finishingId);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
			}
			// A fixed amount of 0 counts as no fixed amount and falls through to the summed query.
			// Only the first fixed-amount row is used if several exist.
			if ( amount != 0 ) {
				return amount;
			} 
			
			// Same filter as above without fixedamount, so fixed and non-fixed unprocessed rows
			// are summed together. With no matching rows sum is null and getInt returns 0.
			sqlStatement =
				"select sum(a.amount) " +
				"from deliveryvariations a " +
				" where a.distributionpoint_id = ? " +
				"and nvl(a.packingnote_id, 0) = 0 " + 
				"and a.deliverydate <= ? "+
				"and a.product_id = ? "+
				"and a.sizedefinition_id = ? "+
				"and a.finishingmethod_id = ? "+
		        "and a.processed = 'N' ";
			stmt.close();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, distrPointId);
			stmt.setDate (2, dateForEntry);
			stmt.setLong (3, prodId);
			stmt.setLong (4, sizeId);
			stmt.setLong (5, finishingId);

			DbUtils.close(rs);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing failures are handled the same way so they cannot replace the returned
			// amount.
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return amount;
	}
	
	/**
	 * Returns the sum of the unprocessed delivery variation amounts up to the given date,
	 * optionally restricted to a product and to a customer, a department or a route.
	 */
	@Override
	public int getAllDeliveryVariationsProductSum(Transaction trans, Date deliveryDate, long customer_id, long department_id, long packingroute_id, long product_id) 
			throws ServerArchipelException {
		String sqlSelect = "select sum(DV.Amount) ";
		String fromSql = "from deliveryvariations DV, DISTRIBUTIONPOINT ";
		// Negative amounts flagged to update the rent quantity are left out of the sum.
		String sqlWhere = 
			"where DV.Origin  between 1 and 8 " +
			"and DV.Processed = 'N' " + 
			"and nvl(DV.PackingNote_ID, 0) = 0 " +
			"and DV.DeliveryDate <= ? " +
			"and not ( DV.Amount < 0 AND DV.UpdateRentQty='Y' ) " + 
			"and DV.Distributionpoint_Id = DISTRIBUTIONPOINT.distributionpoint_id ";
	
		// Product ids of 0 or less mean no product filter.
		if (product_id > 0) {
			sqlWhere += "and DV.Product_Id = ? ";
		}

		// Only one of customer, department or route filters applies, in that priority; -1 means
		// not given. The binding order below must follow the same branches.
		if ( customer_id != -1 ) {
			fromSql += ",DEPARTMENT ";
			sqlWhere += "and  DISTRIBUTIONPOINT.department_id = " +
					"DEPARTMENT.department_id  " + 
				   	"and  DEPARTMENT.customer_id = ? ";
		} else if ( department_id != -1 ) {
			sqlWhere += "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
		} else if ( packingroute_id != -1 ) {
			fromSql += ", DEPARTMENT ";
			// The route filter covers every department of every customer with a stop on that
			// route.
			sqlWhere +=	" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " + 
						" AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) ";
		}

		sqlSelect = sqlSelect + fromSql + sqlWhere;
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int amount = 0;
		
		try {

			stmt = con.prepareStatement(sqlSelect);
			int index = 1;
			stmt.setDate(index++, deliveryDate);
			if (product_id > 0) {
				stmt.setLong(index++, product_id);
			}
			if ( customer_id != -1 ) {
				stmt.setLong(index++, customer_id);
			} else if ( department_id != -1 ) {
				stmt.setLong(index++, department_id);
			} else if ( packingroute_id != -1 ) {
				stmt.setLong(index++, packingroute_id);
			}
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
				// Returning early and falling through both return the same amount; a null sum
				// reads as 0.
				if ( amount != 0 ) {
					return amount;
				}
			}
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return amount;

	}
	
	/**
	 * Constructs and returns an ArrayList containing DeliveryScan objects with each being provided with
	 * the information about an unprocessed DeliveryVariation.<br>
	 * 
	 * @param trans Transaction object with which the database work is done.
	 * @param deliveryDate The date up to which the delivery variations should be retrieved.
	 * @param customerID long containing Database identification of a customer. [values &lt;= 0 mean no selection].
	 * @param departmentID long containing Database identification of a department. [values &lt;= 0 mean no selection].
	 * @param calledFromScansAndCountsDialog <code>true</code> if this method is called from the
	 * 										 ScansAndCountsDialog, <code>false</code> otherwise.
	 * @param processingBusinessUnitID The database identification of the processing business unit.
	 * @param processingPlantDepartmentID The database identification of the processing plant department.
	 * @param internalBusinessUnitID The database identification of the internal processing business unit.
	 * @param internalPlantDepartmentID The database identification of the internal processing plant department.
	 * @return the list of delivery scans.
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllDeliveryVariationScansForOutscanSort(
			Transaction trans, Date deliveryDate, long customerID, long departmentID, boolean calledFromScansAndCountsDialog,
			long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID) throws ServerArchipelException {

		boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
		
		long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
		// -1 is only a placeholder; it is bound only when the internal calculation module is
		// present.
		long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitID) : -1;
		
		// The select list order is fixed by the reading loop below: columns are read by position,
		// so adding or moving a column means shifting every later getXxx call.
		String sqlStatement = 
			" select d1.customer_id, a1.distributionpoint_id, a1.deliverydate, b1.deliverypoint_id, a1.product_id, \n" + 
			"        a1.sizedefinition_id, a1.finishingmethod_id, dpy.code, p1.packingsequence, b1.distributionpointnumber, \n" +
			"        b1.remarkondeliverynote, b1.remarkonpackingnote, " +
			"c1.departmentnumber, d1.customernumber, r1.inventorytrigger, a1.deliveryvariations_id \n" +
			" from deliveryvariations a1 left outer join reasoncode r1 on r1.reasoncode_id = a1.adjustmentreason_id \n" +
			"      , distributionpoint b1, department c1, customer d1, product p1 \n" + 
			"      , deliverypoint dpy \n" +
			" where (a1.origin between 2 and 8) \n" +
			"       and nvl(a1.packingnote_id, 0) = 0 \n" +
   			"       and a1.Processed = 'N' \n" +
			"       and a1.deliverydate <= ? \n" +
			"       and not ( a1.Amount < 0 AND a1.UpdateRentQty = 'Y') \n" +
			"       and a1.distributionpoint_id = b1.distributionpoint_id \n" +
			"       and dpy.deliverypoint_id = b1.deliverypoint_id \n" +
			"       and b1.department_id = c1.department_id \n" +
			"       and c1.customer_id = d1.customer_id \n" +
			"       and a1.product_id = p1.product_id \n" +
			"       and r1.reasoncode_id=a1.adjustmentreason_id \n"
		;
		
		// with internal calculation the variations are filtered on the internal plant department or plant
		if ( hasInternalCalc ) {
			// An internal plant department takes precedence; without one, only the dialog call
			// restricts to the internal plant through a subquery on the plant department.
			if ( internalPlantDepartmentID > 0 ) {
				sqlStatement += "                            and a1.plantdepartment_id = ? \n";
			} else if (calledFromScansAndCountsDialog) {
				sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
			}
		} else {
			if (processingPlantDepartmentID > 0) {
				sqlStatement += "                            and a1.plantdepartment_id = ? \n";
			} else if (calledFromScansAndCountsDialog) {
				sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
			}
		}

		if (calledFromScansAndCountsDialog) {
			sqlStatement += " \n" +
					        "      and EXISTS (SELECT ca.processbusinessunit_id \n" +
					        "                  FROM customeractivities ca, productgroup pg \n" +
					        "                  WHERE ca.customer_id = d1.customer_id \n" +
					        "                        AND ca.activity_id = pg.activity_id \n" +
					        "                        AND pg.productgroup_id = p1.productgroup_id \n" +
					        "                        AND ca.processbusinessunit_id = ?";
            if ( hasInternalCalc ) {
            	sqlStatement +=
            			 "                        AND ca.internalprocessingbu_id = ?";	
            } 
            sqlStatement += "                 ) \n";
		
		}

		// Customer and department filters apply only for ids greater than 0.
		if (customerID > 0) {
			sqlStatement += "       and d1.customer_id = ? \n"; 
		}
		
		if (departmentID > 0) {
			sqlStatement += "       and c1.department_id = ? \n"; 
		}

		// exclude variations for which an open delivery scan of the same item already exists
		sqlStatement +=
			"       AND NOT EXISTS (select 1 from deliveryscan ds, uniqueitem ui where \n" +
			"                       ds.distributionpoint_link_id = a1.distributionpoint_id \n" +
			"                       and nvl(ds.packingnote_id, 0) = 0 \n"
		;

		// This plant restriction applies to the open delivery scans inside NOT EXISTS, always on
		// the processing plant department or plant, even when internal calculation is active.
		if (processingPlantDepartmentID > 0) {
			sqlStatement += "                       and ds.plantdepartment_id = ? \n";
		} else if (calledFromScansAndCountsDialog) {
			sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
		} 
		
		sqlStatement +=
			"                       " + "and ds.businessunit_id = ? \n" +
			(calledFromScansAndCountsDialog && hasInternalCalc ? 
			"                       " + "and ds.internalprocessingbu_id = ? \n" : "") +
			"                       " +
			"and ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
			"                       and ui.product_id = a1.product_id \n" +
			"                       and ui.sizedefinition_id = a1.sizedefinition_id \n" +
			"                       and ui.finishingmethod_id = a1.finishingmethod_id) \n";

		ArrayList list = null;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are filled in the same order the SQL fragments were appended above:
			// date, plant department or plant, the business units of the EXISTS clause, customer,
			// department, then the scan-side plant department or plant and business units. Any new
			// condition must be added at the matching position in both places.
			int index = 1;
			stmt.setDate(index++, deliveryDate);
			
			if ( hasInternalCalc ) {
				if ( internalPlantDepartmentID > 0 ) {
					stmt.setLong  (index++, internalPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong  (index++, internalPlantId);
				}
			} else {
				if ( processingPlantDepartmentID > 0 ) {
					stmt.setLong  (index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong  (index++, processingPlantID);
				}
			}

			if (calledFromScansAndCountsDialog) {
				stmt.setLong(index++, processingBusinessUnitID);
				if ( hasInternalCalc ) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
			}
			
			if (customerID > 0) {
				stmt.setLong(index++, customerID); 
			}
			
			if (departmentID > 0) {
				stmt.setLong(index++, departmentID);
			}

			if ( processingPlantDepartmentID > 0 ) {
				stmt.setLong  (index++, processingPlantDepartmentID);
			} else if (calledFromScansAndCountsDialog) {
				stmt.setLong  (index++, processingPlantID);
			} 
			
			stmt.setLong(index++, processingBusinessUnitID);
			
			if (calledFromScansAndCountsDialog && hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			
			// execute
			rs = stmt.executeQuery();

			// The list is built only when the driver reports a positive fetch size; otherwise null
			// is returned, so callers must handle null as well as an empty list.
			int size = rs.getFetchSize();
			if (size > 0) {

				list = new ArrayList(rs.getFetchSize());

				while (rs.next()) {
					int idx = 1;

					// Setup the objects and set the attributes.
					DeliveryScan ds = new DeliveryScan();
					CustomerLink cl = new CustomerLink(rs.getLong(idx++));
					// A unique item link with id 0 is set so the customer owned flag can be set on
					// it below.
					ds.setUniqueItemLink(new UniqueItemLink(0));
					ds.setCustomerLink(cl);
					DistributionPointLink dpl = new DistributionPointLink(rs.getLong(idx++));
					// The deliverydate column is stored as the scan time stamp of the generated
					// scan.
					ds.setScanTimeStamp(rs.getTimestamp(idx++));
					long id = rs.getLong(idx++);
					if (rs.wasNull()) {
						ds.setDeliveryPointLink(null);
					} else {
						ds.setDeliveryPointLink(new DeliveryPointLink(id));
					}
					ProductLink pl = new ProductLink(rs.getLong(idx++));
					ds.setProductLink(pl);
					ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
					ds.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					String code = rs.getString(idx++);
					if ( ds.getDeliveryPointLink() != null ) {
						ds.getDeliveryPointLink().setCode(code);
					}
					// The product's packingsequence is put into the total number of pieces field.
					ds.setTotalNumberOfPieces(rs.getInt(idx++));
					dpl.setDistributionPointNumber(rs.getLong(idx++));
					dpl.setDescription(rs.getString(idx++));
					dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
					// The department link gets id -1; only its number and customer are filled.
					DepartmentLink dl = new DepartmentLink(-1);
					dl.setDepartmentNumber(rs.getLong(idx++));
					cl.setCustomerNumber(rs.getLong(idx++));
					dl.setCustomerLink(cl);
					dpl.setDepartmentLink(dl);
					ds.setDistributionPointLink(dpl);

					// set default values for the other fields
					ds.setChargeWashing(true);
					ds.setFromStock(false);
					ds.getUniqueItemLink().setCustomerOwned(false);

					ds.setDelNotAdjustment(-1);
					ds.setOutScanNoDelivery(0);
					ds.setOrigin(1);
					// Column 15 is the reason code's inventory trigger; the left outer join leaves
					// it null when no reason code exists, which getInt reports as 0 and is
					// detected with wasNull.
					int inventoryTrigger = rs.getInt(idx++);
					if (!rs.wasNull() && inventoryTrigger == 3) {
						ds.setDeliveryvariationForLoan(true);
						ds.setDeliveryVariationId(rs.getLong(idx++));
					} else {
						// The id column is skipped so idx stays aligned with the select list for
						// any column read after it.
						idx++;
					}
					// Every generated scan is assigned to the processing business unit passed in.
					ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
					// add to list
					list.add(ds);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}

		return list;
	}

}
