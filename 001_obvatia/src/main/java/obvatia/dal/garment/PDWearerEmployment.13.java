package obvatia.dal.garment;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for wearer employment records: lookups of embroidery templates, garment dispensers
 * and budget data, plus the creation and updating of employments for LCT transactions and pool exports.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
	//========================= FIELDS =============================

	private IPDDistributionPoint					 pdDistributionPoint;
	private IPDGarmentDispenser						 pdGarmentDispenser;
	private IPDWearerInventory						 pdWearerInventory;
	private IPDCustomer 								 pdCustomer;
	private IPDWearer 								 pdWearer;
	private IPDProductListPerCustomer				 pdProductListPerCustomer;

	/**
	 * Returns each emblem template ID from the given list that has at least one embroidery
	 * lettering line of the bound emblem type. Each ID appears once because of the distinct. The
	 * list elements must be Long values or the cast fails.
	 */
	@Override
	public ArrayList checkForEmbroideryLettering(Transaction trans, ArrayList IDs) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		int index = 0;
		int i = 0;

		try {
			sqlStatement = "SELECT distinct(etl.emblemtemplate_id) FROM emblemtemplateline etl " +
						   "WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " ) AND " +
						   "upper(etl.embroiderylettering) = 'Y' AND " +
						   "etl.emblemtype = ?";
			stmt = con.prepareStatement(sqlStatement);
			for (i = 0; i < IDs.size(); i++)
				stmt.setLong(++index, (Long)IDs.get(i));
			stmt.setInt(++index, 2);
			rs = stmt.executeQuery();
			while(rs.next())
				result.add(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

    /*-------------------------createWearerEmploymentForLctTransaction-----------------------------------------------------*/

	public boolean createWearerEmploymentForLctTransaction(Transaction trans, 
														long customerID, 
														Wearer wearer,
  														long productID, 
  														java.sql.Date deliveryDate, 
  														String transactionCode) throws ServerArchipelException {

		// An ID of -1 marks the employment as not yet stored. create assigns the real ID, which
		// the inventory call below relies on.
		WearerEmployment weareremployment = new WearerEmployment(-1);
		weareremployment.setWearer(wearer);
		weareremployment.setSequenceNumber((short) 1);
		long distibutionPointID = -1;
		long gdID = -1;
		boolean plpcFound = false;
		distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
		weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
		// The distribution point must be fully loaded before its delivery point is read in the no
		// dispenser branch.
		pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
		gdID = getGarmentDispenserForLctTransaction(trans, customerID);
		// A customer without a garment dispenser gets the distribution point's delivery point
		// instead. An employment gets either a dispenser or a delivery point, never both.
		if (gdID == -1) {
			weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
		} else {
			weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
			pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
		}
		// The employment is stored before the product list check. If no product list entry exists,
		// the exception leaves the new row to the surrounding transaction.
		create(trans, weareremployment);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(trans, customerID, productID);
	    if (plpc != null) {
	    	pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(trans, weareremployment.getID(), productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
	    	plpcFound = true;
	    } else {
	    	throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
	    }

		// The method always returns true when it returns normally, because the missing product
		// list case throws.
		return plpcFound;

	}
    /*-------------------------updateWearerEmploymentForLctTransaction-----------------------------------------------------*/

	public boolean updateWearerEmploymentForLctTransaction(Transaction trans,
														long customerID, 
														long wearerID, 
														long productID, 
														java.sql.Date deliveryDate, 
														String transactionCode) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int index = 0;
		String sqlStatement = null;
		boolean plpcFound = false;
		ProductListPerCustomer plpc = null;
		String sqlString = "";
		SelectionCriteria sc;
		long id = -1;
		Wearer w = null;
		try {
			sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL SET WL.WEARERSEARCHNAME = ?, " +
																"WL.SYSTEMUSER_ID = ?, " +
																"WL.TIMESTAMP = ? " +
													 "WHERE WL.WEAREREMPLOYMENT_ID = (SELECT WE.WEAREREMPLOYMENT_ID " +
																					 "FROM WEAREREMPLOYMENT WE, " + 
																					 	  "WEARER W " +
																				     "WHERE WE.WEARER_ID=W.WEARER_ID AND " +
																				 		   "WE.SEQUENCENUMBER = 1 AND " +
																				 		   "W.WEARER_ID = ? )  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(++index, transactionCode);
			stmt.setLong(++index, trans.getSysUserID());
			stmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(++index, wearerID);
			// The link row is keyed by the wearer's sequence 1 employment. When none exists, zero
			// rows are updated and only the debug count shows it.
			int nrRows = stmt.executeUpdate();
			logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID + ". NR rows updated = " + nrRows);
			sqlString = "SELECT WE.WEAREREMPLOYMENT_ID " +
						"FROM WEAREREMPLOYMENT WE, " +
							 "WEARER W " +
						"WHERE WE.WEARER_ID = W.WEARER_ID AND " +
							  "WE.SEQUENCENUMBER = 1";
			sc = new SelectionCriteria();
			sc.addCondition("W.WEARER_ID", 1, wearerID, 9);
			// The link update above does not depend on this lookup. -1 here means the wearer has
			// no employment with sequence number 1 yet, so one is created instead.
			id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
			if (id == -1) {
				w = new Wearer(wearerID);
				pdWearer.loadInfo(trans, w);
				// The creation path loads the full wearer first because the new employment holds
				// the wearer object, not just its ID.
				return createWearerEmploymentForLctTransaction(trans, customerID, w, productID, deliveryDate, transactionCode);
			} else {
    			plpc = pdProductListPerCustomer.getPLPCForLctTransaction(trans, customerID, productID);
    			if (plpc == null) {
    				throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
    			}
    			pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(trans, id, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
    	    	plpcFound = true;
			} 
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return plpcFound;
	}
    /*-------------------------getGarmentDispenserForLctTransaction---------------------------------------------------------*/

	public long getGarmentDispenserForLctTransaction(Transaction trans, long customerID) throws ServerArchipelException {
		long id = -1;

		// The nvl turns "no dispenser" into -1, which callers test for. When the customer has
		// several dispensers, the highest ID is chosen.
		String sqlString = "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1) " +
						   "  FROM CUSTOMER C " +
						   "  LEFT OUTER JOIN(GARMENTDISPENSER GD " +
						   "  JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) ON GD.CUSTOMER_ID = C.CUSTOMER_ID, " +
						   "CUSTOMERGARMENTDISPENSER CG " +
						   " WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("C.CUSTOMER_ID", 1, customerID, 9);

		id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc),	-1);

		return id;
	}
	
	/**
	 * Loads budget figures for one employment, but only while the wearer is active today.
	 * Otherwise null is returned.
	 */
	public WearerEmployment loadWEBudgetInfo(Transaction trans, long wempID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id;
		WearerEmployment weareremployment = null;

		try {
			// The due date falls one year after the budget change date, or after today when no
			// change date is stored. With addannualbudget = 0 it is the wearer's active month and
			// day in that year. Otherwise it is the first of January of that year.
			sqlStatement = "select we.weareremployment_id,\n" +
					      	"       wf.wearerfunction_id,\n" +
					      	"       wf.annualwearerbudget,\n" +
					      	"       we.garmentsbudgetchangedate,\n" +
					      	"       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
					      	"       .actualbudget,\n" +
					      	"       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
					      	"       .actualreserved,\n" +
							"       case\n" +
							"         when we.garmentsbudgetchangedate is null then\n" +
							"            (case \n" +
							"              when wf.addannualbudget = 0 then\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(sysdate) + 1,\n" +
							"                                    getMonthAsVarchar(w.dateactive),\n" +
							"                                    getDayAsVarchar(w.dateactive))\n" +
							"              else\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(sysdate) + 1,'1','1')\n" +
							"            end)      \n" +
							"         else\n" +
							"           (case \n" +
							"              when wf.addannualbudget = 0 then\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1,\n" +
							"                                 getMonthAsVarchar(w.dateactive),\n" +
							"                                 getDayAsVarchar(w.dateactive))\n" +
							"              else\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1,'1','1')\n" +
							"            end)\n" +
							"       end duedate\n" +
					      "  from wearer w, weareremployment we, wearerfunction wf\n" +
					      " where w.wearer_id = we.wearer_id\n" +
					      "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
					      "   and sysdate between w.dateactive and w.dateinactive\n" +
					      "   and we.weareremployment_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				id = rs.getLong(idx++);
				weareremployment = new WearerEmployment(id);

				id = rs.getLong(idx++);
				if (rs.wasNull())
					weareremployment.setWearerFunction(null);
				else
					weareremployment.setWearerFunction(new WearerFunction(id));

				// When the employment has no wearer function, the budget column is skipped by
				// advancing idx anyway. This keeps the following reads on their own columns.
				if (weareremployment.getWearerFunction() != null) {
					weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
					// The annual budget increase is set to the function's annual budget.
					weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
				} else
					idx++;
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
				// A null actual or reserved budget is read as 0 by getInt.
				weareremployment.setActualBudget(rs.getInt(idx++));
				weareremployment.setReservedBudget(rs.getInt(idx++));
				weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return weareremployment;
	}
	
	public long getMainCustomerDeliveryPointID(Transaction trans, long wearerEmpID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id;

		try {
			// The main customer delivery point is resolved through the dispenser first, then the
			// direct delivery point, then the locker. The first non-null link wins.
			sqlStatement = "select \n  (case \n  when w.garmentdispenser_id is not null then \n\n" +
					"     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
					"            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
					"  when w.deliverypoint_id is not null then \n" +
					"          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n " +
					" \n" +
					"  when w.locker_id is not null then\n     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n            \n            \n" +
					"  end )\n" +	    
					 "from weareremployment w \n" +
					 "where w.weareremployment_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmpID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				// A null result means none of the three links is set, or the linked delivery point
				// has no main one. Both are reported as -1.
				if (rs.wasNull()) return (-1L);
				else return (id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 is also returned when the employment does not exist or the handler swallows an error.
		return (-1L);
	}

	@Override
	public ArrayList getWEForABSStandardInitialUpload(Transaction trans, long customerID, String minGD, String maxGD) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		
		// The date is taken once so both activity bounds compare against the same day.
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		try {
			// The dispenser code range is compared as strings, so "10" sorts before "9".
			sqlStatement = "select we.weareremployment_id \n" +
							"  from weareremployment we, wearer w, garmentdispenser gd \n" +
							" where we.wearer_id = w.wearer_id \n" +
							"   and w.customer_id = ? \n" +
							"   and we.garmentdispenser_id is not null \n" +
							"   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
							"   and gd.code >= ? \n" +
							"   and gd.code <= ? \n" +
							"   and w.dateactive <= ? \n" +
							"   and w.dateinactive > ? \n";
			// Pool dummy wearers are excluded. Results follow wearer number order.
			sqlStatement += 
							"   and w.dummyforpool = 'N' order by w.wearernumber ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setString(index++, minGD);
			stmt.setString(index++, maxGD);
			// The same date is bound twice to select wearers active today: started on or before it
			// and ending after it.
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
 }

	/**
	 * Returns the pool item IDs ordered by product code, size code and primary ID, for export
	 * within a dispenser code range.
	 */
	@Override
	public ArrayList getPoolItemForExportGarments(Transaction trans, long customerID, String minGD, String maxGD,
												Date fromIssueDate, Date toIssueDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		try {
			// The two issue date filters are only added when their bounds are given, so an open
			// bound means no limit on that side.
			sqlStatement = "select ui.uniqueitem_id \n" +
							"  from uniqueitem          ui, \n" +
							"       uniqueitemfixedinfo uif, \n" +
							"       distributionpoint   dp, \n" +
							"       department          d, \n" +
							"       weareremployment    we, \n" +
							"       garmentdispenser    gd, \n" +
							"       product p, \n" +
							"       sizedefinition sd \n" +
							" where ui.uniqueitem_id = uif.uniqueitem_id \n" +
							"   and ui.poolitem = ? \n" +
							"   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
							"   and dp.department_id = d.department_id \n" +
							"   and d.customer_id = ?\n" +
							"   and ui.businessunit_id = ? \n" +
							"   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
							"   and we.distributionpoint_id = dp.distributionpoint_id \n" +
							"   and gd.code >= ? \n" +
							"   and gd.code <= ? \n" +
							(fromIssueDate != null ? "   and uif.lastissuedate >= ? \n" : "") +
							(toIssueDate != null ? "   and uif.lastissuedate <= ? \n" : "") +
							"   and ui.product_id = p.product_id \n" +
							"   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
							" order by p.code, sd.code, ui.primaryid";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Only unique items flagged as pool items, value 1, are selected.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, customerID);
			// Results are limited to the session's current business unit, not one passed in.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, minGD);
			stmt.setString(index++, maxGD);
			// The optional dates are bound in the same order as their placeholders appear, so the
			// index stays aligned whichever of them is null.
			if (fromIssueDate != null)
				stmt.setDate(index++, fromIssueDate);
			if (toIssueDate != null)
				stmt.setDate(index++, toIssueDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
