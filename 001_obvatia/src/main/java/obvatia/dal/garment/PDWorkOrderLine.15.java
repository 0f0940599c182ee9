package obvatia.dal.garment;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	private IPDProduct pdProduct;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDQualityGrade pdQualityGrade;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDEmployee pdEmployee;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;

	@Override
	public Employee findSalesEmployeeForCredit(Transaction trans, long p_woID, long p_prodID, long p_sizeID,
			long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long salesEmplID = -1L;
		Employee employee;

		try {
			// Any -1 argument means the line cannot be identified, so no query is run.
			if (p_prodID == -1L || p_sizeID == -1L || p_fmID == -1L || p_RegGradeID == -1L || p_woID == -1L) {
				return null;
			}

			// The column name is built from p_idx, for example 1 gives salesemployee1_id. Only the
			// first matching line is read.
			sqlStatement = new StringBuilder()
				.append(" select wol.salesemployee").append(p_idx).append("_id  ")
				.append("        from workorderline wol   ")
				.append("        where wol.workorder_id = ? ")
				.append("        and wol.product_link_id  = ? ")
				.append("        and wol.sizedefinition_link_id = ? ")
				.append("        and wol.finishingmethod_id = ?")
				.append("        and wol.requestedgrade_id = ? ")
				.toString();

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, p_woID);
			stmt.setLong(2, p_prodID);
			stmt.setLong(3, p_sizeID);
			stmt.setLong(4, p_fmID);
			stmt.setLong(5, p_RegGradeID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			salesEmplID = rs.getLong(1);
			// A null column reads back as 0, so zero or less means no employee is set on the line.
			if (salesEmplID <= 0L) {
				return null;
			}

			try {
				Employee emp = new Employee(salesEmplID);
				pdEmployee.load(trans, emp);
				employee = emp;
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
				return null;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return employee;
	}

	/*
	 * Looks up the sales employee step by step: rental quantity adjustment (1),
	 * product list per customer (2), customer activity (3), customer (4),
	 * postal code activity (5) and postal code (6). The level that gave the
	 * result is stored as the PDA number of the returned employee.
	 */
	@Override
	public Employee findSalesEmployee(Transaction trans, long p_RentQtyAdjID, long p_custID, long p_prodID,
			long p_sizeID, long p_fmID, int p_idx) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long salesEmplID = -1L;
		long custID = p_custID;
		long prodID = p_prodID;
		long sizeID = p_sizeID;
		long fmID = p_fmID;
		int level = 0;
		long activityID = -1L;
		Date today = new Date(System.currentTimeMillis());

		try {
			if (p_RentQtyAdjID != -1L) {
				// The column is salesemployee_id for index 1 and salesemployee2_id for any other
				// index. The later steps append the index itself, as in salesemployee1_id.
				sqlStatement = " select rq.productlistperdistribpoint_id, rq.salesemployee" + (p_idx == 1 ? "" : "2")
						+ "_id from rentalqtyadjustment rq where rq.rentalqtyadjustment_id = ?   ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, p_RentQtyAdjID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(2);
					// A non-null employee on the adjustment ends the search at level 1. Otherwise
					// customer, product, size and finishing method come from the adjustment's
					// product list line, through its distribution point and department.
					if (!rs.wasNull()) {
						level = 1;
					} else {
						long rqaPLPDID = rs.getLong(1);
						// The first result set is closed before the statement variable is reused,
						// so only one statement is open at a time.
						DbUtils.close(rs, stmt);

						sqlStatement = " select d.customer_id, plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id from productlistperdistribpoint plpd, distributionpoint dp, department d  where plpd.productlistperdistribpoint_id = ? and  plpd.distributionpoint_id = dp.distributionpoint_id and  d.department_id = dp.department_id   ";

						stmt = con.prepareStatement(sqlStatement);
						stmt.setLong(1, rqaPLPDID);
						rs = stmt.executeQuery();

						if (rs.next()) {
							custID = rs.getLong(1);
							prodID = rs.getLong(2);
							sizeID = rs.getLong(3);
							fmID = rs.getLong(4);
						}
					}
				}
			}

			// Runs with either the caller's ids or the ids taken from the adjustment's product
			// list line. If that lookup found no row, the caller's ids are used unchanged.
			if (level == 0 && custID != -1L && prodID != -1L && sizeID != -1L && fmID != -1L) {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, custID,
						prodID, sizeID, fmID);
				// Clears any value read at level 1, so a level that finds nothing leaves -1 and is
				// not mistaken for a hit.
				salesEmplID = -1L;
				if (plpc != null) {
					if (p_idx == 1 && plpc.getSalesPerson() != null) {
						salesEmplID = plpc.getSalesPerson().getID();
						level = 2;
					} else if (p_idx == 2 && plpc.getSalesEmployee2() != null) {
						salesEmplID = plpc.getSalesEmployee2().getID();
						level = 2;
					}
				}
			}

			// Level 3 also records the activity of the product group when the employee column is
			// null. Level 5 needs that activity, so this query must keep running before level 5
			// even when level 4 finds nothing.
			if (level == 0 && prodID != -1L && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select  ca.salesemployee").append(p_idx)
					.append("_id, ca.activity_id from productgroup pg , product p, customeractivities ca \n")
					.append("  where p.productgroup_id = pg.productgroup_id and \n")
					.append("  p.product_id = ? and ca.customer_id = ? and ca.activity_id = pg.activity_id ")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, prodID);
				stmt.setLong(2, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					activityID = rs.getLong(2);
					salesEmplID = rs.getLong(1);
					if (!rs.wasNull()) {
						level = 3;
					} else {
						// A null employee column reads back as 0, and without this reset it would
						// pass the id check below as a valid id.
						salesEmplID = -1L;
					}
				}
			}

			if (level == 0 && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" SELECT C.SALESEMPLOYEE").append(p_idx)
					.append("_id FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? AND")
					.append(" C.SALESEMPLOYEE").append(p_idx).append("_ID IS NOT NULL")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 4;
				}
			}

			if (level == 0 && activityID != -1L && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select pca.salesemployee").append(p_idx)
					.append("_id from customer c, customer d, address a,")
					.append(" postalcode pc, postalcodeactivities pca ")
					.append(" where ")
					.append(" c.customer_id = ? and c.debtor_id = d.customer_id and ")
					.append(" a.address_id = d.invoiceaddress_id  and ")
					.append(" pca.activity_id = ? and ")
					.append(" pc.postalcode_id = pca.postalcode_id and ")
					.append(" pc.postalcode = a.zipcode and pc.country_id = d.country_id ")
					.append(" and pca.salesemployee").append(p_idx).append("_id is not null ")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				stmt.setLong(2, activityID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 5;
				}
			}

			if (level == 0 && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select pc.salesemployee").append(p_idx)
					.append("_id  from customer c , customer d, address a ,")
					.append(" postalcode pc  ")
					.append(" where c.customer_id = ? and c.debtor_id = d.customer_id and \n")
					.append(" a.address_id = d.invoiceaddress_id  and \n")
					.append(" pc.postalcode = a.zipcode and d.country_id = pc.country_id and ")
					.append(" pc.salesemployee").append(p_idx).append("_id is not null")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 6;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Any id of zero or more is loaded, so a zero read from a null column in levels 4 to 6
		// still counts; -1 means no level found anything. The level ends up as the PDA number of
		// the returned employee.
		if (salesEmplID >= 0L) {
			try {
				Employee emp = new Employee(salesEmplID);
				pdEmployee.load(trans, emp);
				emp.setPDANumber(level);
				return emp;
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
				return null;
			}
		}

		return null;
	}

	@Override
	public long getOutstandingQuantitiesForCancelWOL(Transaction trans, long wolID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long qtyOutstanding = 0L;

		try {
			// The subquery sums the cancelled quantity over all origins of the pick list line, not
			// only this work order line. For example, 10 to pick, 4 picked and 1 cancelled gives
			// 5.
			sqlStatement = "         SELECT  PLL.QTYTOPICK, PLL.QTYPICKED, ( SELECT SUM(PLO_SUM.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO_SUM WHERE PLO_SUM.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID )          ,WOL.WORKORDERLINE_ID FROM PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL  WHERE PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID  AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE' AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID  AND WOL.WORKORDERLINE_ID=? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wolID);

			rs = stmt.executeQuery();

			// Only the first pick list line is used. With no pick list the result is 0, and a null
			// sum reads as 0.
			if (rs.next()) {
				qtyOutstanding = rs.getLong(1) - rs.getLong(2) - rs.getLong(3);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return qtyOutstanding;
	}

	@Override
	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(Transaction trans, long poID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		ArrayList wolIDs = new ArrayList();

		try {

			// Despite the variable name, the list holds work order ids in work order number order,
			// one per work order.
			sqlStatement =
				"  select distinct pol.workorder_id, pol.workordernumber " + 
				"    from V_PURCHASEORDERLINE pol  " +
				"  where pol.purchaseorderheader_id = ?" + 
				"  order by pol.workordernumber ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, poID);
			
			rs = stmt.executeQuery();


			while (rs.next()) {

				wolIDs.add(Long.valueOf(rs.getLong(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wolIDs;
	}

	@Override
	public ArrayList getWorkOrderIDsForReport(Transaction trans, long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		ArrayList wolIDs = new ArrayList();

		try {
			sqlStatement = new StringBuilder()
				.append("select distinct x.workorder_id, x.uniqueyn, x.pickingsequence, x.rowcode, x.locationcode, ")
				.append("\t\t\t\t\t\tx.productcode,  x.sizedefinitioncode, x.routenumber, x.daycode,  x.wearernumber, x.workordernumber ")
				.append(" from (select v.workorder_id, " )
				.append("               v.uniqueyn, ")
				.append("               v.pickingsequence, ")
				.append("               v.rowcode, ")
				.append("               v.locationcode, ")
				.append("               v.productcode, ")
				.append("               v.sizedefinitioncode, ")
				.append("               v.routenumber, ")
				.append("               v.daycode, ")
				.append("               v.wearernumber, ")
				.append("               v.workordernumber ")
				.append("         from v_stockroompicklist_amm v, stockroom s ")
				.append("         where v.stockroomcode = s.code ")
				.append("           and s.stockroom_id = ? ")
				.append("           and v.languagecode = ? ")
				.append("           and v.workordernumber in (").append(getParams(worders.size())).append(") ")
				.append("           ) x ")
				.append(" order by x.uniqueyn, ")
				.append("          x.pickingsequence, ")
				.append("          x.rowcode, ")
				.append("          x.locationcode, ")
				.append("          x.productcode, ")
				.append("          x.sizedefinitioncode desc, ")
				.append("          x.routenumber, ")
				.append("          x.daycode, ")
				.append("          x.wearernumber, ")
				.append("          x.workordernumber ")
				.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;

			stmt.setLong(idx++, stockRoomID);
			stmt.setString(idx++, languageCode);
			
			WorkOrder workOrder;
			for(Iterator it=worders.iterator();it.hasNext();) {
				workOrder = (WorkOrder)it.next();
				stmt.setLong(idx++, workOrder.getWorkOrderNumber());
			}
		
			rs = stmt.executeQuery();

			Object obj = null;
			// A work order id can come back in several sorted rows. Only its first appearance is
			// kept, so the ids stay in picking order.
			while (rs.next()) {
				obj = Long.valueOf(rs.getLong(1));
				if (!wolIDs.contains(obj))
					wolIDs.add(obj);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wolIDs;
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			// The reads below take these columns by position, so columns must be added or
			// reordered in both places together.
			String sqlStatement =
				"select WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID "+
				" , REASONCODE_ID, QUANTITYORDERED, COMPLETIONDATE, CODEUNIQUELY, INSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP, QUANTITYFILLED "+
				" , QUANTITYPENDINGORDER, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID, PURCHASEREQUEST_ID "+
				" , QUANTITYPICKED, EXPECTEDDATE, AUXILIARYSTATUS, QUANTITYSUBSTITUTE, SALESPRICE, QUANTITYTOBECREDITED, QUANTITYRETURNED "+
				" , SLADELIVERYDATE, WEARERGARMENTSBUDGETVALUE, DISCOUNTPERCENTAGE, SALESITEM, STARTSERVICE, TOBEMOUNTED, QUANTITYFIRSTDELIVERY "+
				" , QUANTITYMOUNTED, RENTALQTYADJUSTMENT_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID "+
				" from WORKORDERLINE A" +
				" where 0=0 ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint. On an exception null is returned, not an
			// empty list.
			al = new ArrayList(rs.getFetchSize());

			WorkOrderLine workorderline;
			long id;
			while (rs.next()) {

				int i = 1;
				workorderline = new WorkOrderLine (rs.getLong(i++));
				workorderline.setWorkOrder(new WorkOrder (rs.getLong(i++)));
				workorderline.setProduct (new Product (rs.getLong(i++)));
				pdProduct.loadInfo(trans, workorderline.getProduct());
				workorderline.setSizeDefinition (new SizeDefinition (rs.getLong(i++)));
				pdSizeDefinition.loadInfo(trans, workorderline.getSizeDefinition());
				workorderline.setFinishingMethod (new FinishingMethod (rs.getLong(i++)));
				pdFinishingMethod.loadInfo(trans, workorderline.getFinishingMethod());
				workorderline.setRequestedGrade (new QualityGrade (rs.getLong(i++)));
				pdQualityGrade.loadInfo(trans, workorderline.getRequestedGrade());
				workorderline.setReasonCode (new ReasonCode (rs.getLong(i++)));
				workorderline.setQuantityOrdered (rs.getInt(i++));
				workorderline.setCompletionDate (rs.getDate(i++));
				workorderline.setCodeUniquely ("Y".equals(rs.getString(i++)));
				workorderline.setInstructions (rs.getString(i++));
				workorderline.setSystemUserID (rs.getLong(i++));
				workorderline.setTimestamp (rs.getTimestamp(i++));
				workorderline.setQuantityFilled (rs.getInt(i++));
				workorderline.setQuantityPendingOrder (rs.getInt(i++));
				workorderline.setQuantityCancelled (rs.getInt(i++));
				// Nullable foreign keys are set only when the column is not null, otherwise the
				// reference stays unset.
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setPurchaseOrderLine (new PurchaseOrderLine (id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setEmblemTemplate (new EmblemTemplate (id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setPurchaseRequestID (new PurchaseRequest (id));
				}
				workorderline.setQuantityPicked (rs.getInt(i++));
				workorderline.setExpectedDate (rs.getDate(i++));
				workorderline.setAuxiliaryStatus (rs.getInt(i++));
				workorderline.setQuantitySubstitute (rs.getInt(i++));
				workorderline.setSalesPrice (rs.getDouble(i++));
				workorderline.setQuantityToBeCredited (rs.getInt(i++));
				workorderline.setQuantityReturned (rs.getInt(i++));
				workorderline.setSLADeliveryDate (rs.getDate(i++));
				workorderline.setWearerGarmentBudgetValue (rs.getInt(i++));
				workorderline.setDiscount (rs.getDouble(i++));
				workorderline.setSalesItem ("Y".equals(rs.getString(i++)));
				workorderline.setStartService ("Y".equals(rs.getString(i++)));
				workorderline.setToBeMounted ("Y".equals(rs.getString(i++)));
				workorderline.setQtyFirstDelivery (rs.getInt(i++));
				workorderline.setQtyMounted (rs.getInt(i++));

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment (id));
				}

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setSalesEmployee1(new Employee (id));
					pdEmployee.loadInfo(trans, workorderline.getSalesEmployee1());
				}

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setSalesEmployee2 (new Employee (id));
					pdEmployee.loadInfo(trans, workorderline.getSalesEmployee2());
				}

				workorderline.setReplaceOption(rs.getInt(i++));

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setOldWearerInventory(new WearerInventory (id));
				}

				// Runs a separate lookup for each line, along with the product, size, finishing
				// method, grade and employee loads above.
				workorderline.setQtyPrepared(pdWorkOrderLinePreparation.getQuantityPrepared(trans, true, workorderline.getID()));

				al.add(workorderline);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}


}
