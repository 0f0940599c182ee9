package obvatia.dal.garment;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	/**
	 * Second half of the linked query: lines tied to the purchase order line through
	 * workorderlinepurchordline. Column 21 is wolpol.purchaseorderline_id, where the other half of
	 * the UNION must supply a matching column.
	 */
	private String getPurchaseWorkOrderLinesLinkedSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," + 
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id "; 
		// Column 21 in this half. The row reader only uses it when column 20,
		// b.purchaseorderline_id, reads as 0.
		sqlStatement = sqlStatement + ", wolpol.purchaseorderline_id ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id," +
				"workorderline b ";
		sqlStatement = sqlStatement + " inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		if(getWorkOrderEmblem){
			// Nested join syntax: the ON for e comes after the join to wolepol. This lets emblem
			// rows with no purchase order line link still match.
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		// The placeholders must stay in this order: line id, then the two emblem ids, then the
		// direct issue flag. The caller binds them in that sequence.
		sqlStatement = sqlStatement + "and ( (wolpol.purchaseorderline_id = ?)";
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}
	
	
	/**
	 * Reads every work order line linked to the purchase order line, directly or through its
	 * emblems when getWorkOrderEmblem is set. The result holds one entry per distinct row returned
	 * by the UNION.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesLinked(Transaction trans, long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesLinkedSelectUnion1(onlyDirectIssue, getWorkOrderEmblem, sc);
			// Both halves get the same extra filter from sc, so its variables appear twice in the
			// combined statement.
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			} 
			String sqlStatement2 = getPurchaseWorkOrderLinesLinkedSelectUnion2(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}
			// UNION drops rows that are identical in all columns. A line found by both halves is
			// kept twice if column 21 differs between them.
			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);
			
			int i = 1;
			
			// The first placeholder of each half is bound to the current language id, followed by
			// the line id. Keep this sequence in step with the SQL builders.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// Bindings for the second half of the UNION start at whatever position i has reached
			// here.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position. Worked order: 1 workorder_id, 2 workorderline_id,
				// 3 to 7 work order, customer and wearer, 8 to 12 quantities and audit fields, 13
				// to 19 dates, status, origin and grade, 20 and 21 the two purchase order line
				// ids, 22 deliverFrom, 23 to 25 approval user, 26 approval timestamp.
				WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
				line.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				line.getWorkOrder().setCustomer(new Customer());
				line.getWorkOrder().getCustomer().setName(rs.getString(index++));
				line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				line.getWorkOrder().setWearerEmployment(new WearerEmployment());
				line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
				line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityFilled(rs.getInt(index++));
				line.setSystemUserID(rs.getLong(index++));
				line.setTimestamp(rs.getTimestamp(index++));

				line.getWorkOrder().setRequestDate(rs.getDate(index++));
				line.getWorkOrder().setReferenceNumber(rs.getString(index++));
				line.getWorkOrder().setNeededDate(rs.getDate(index++));
				line.getWorkOrder().setStatus(new Status());
				line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				line.getWorkOrder().setOrigin(rs.getInt(index++));
				line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				line.getRequestedGrade().setCode(rs.getString(index++));
				// getLong returns 0 for SQL NULL, so 0 here means the line has no direct purchase
				// order line.
				long polId = rs.getLong(index++);
				line.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				long wolpolId = rs.getLong(index++); 
				// The link-table id is used only when the direct id is absent. For example, polId
				// 0 and wolpolId 57 gives purchase order line 57, while polId 12 keeps 12.
				if(polId == 0 && wolpolId > 0){
					line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));
				
				// wasNull must be checked right after this getLong, before any other column is
				// read.
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));

				}else{
					// skip the approval user's name columns
					index = index + 2;
				}
				line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

				
				al.add(line);
			}
		} catch (SQLException e) {
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and failure alike. The connection belongs to the transaction and is
			// left open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * First half of the "all" query: lines that match the purchase order line by product, size,
	 * stockroom and delivery source, or that reference it directly on the line or its emblems.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," +
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id " ; 
		// A literal null fills column 21 so this half has the same column count as the second
		// half, which selects wolpol.purchaseorderline_id there.
		sqlStatement = sqlStatement + ", null ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"+
				"workorderline b ";
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
        // POL_LINK yields at most one row, the given purchase order line with its header's
        // stockroom. If the id does not exist it yields none, and the comma join returns nothing
        // for this half.
        sqlStatement +=  " ," +
		"(select pol.purchaseorderheader_id," +
		"          pol.purchaseorderline_id," +
		"          poh.stockroom_id," +
		"          pol.product_link_id," +
		"          pol.sizedefinition_link_id" +
		"     from purchaseorderline pol, purchaseorderheader poh" +
		"    where poh.purchaseorderheader_id = pol.purchaseorderheader_id" +
		"      and pol.purchaseorderline_id = ? ) POL_LINK ";
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		// Placeholder order in this half: POL_LINK id, then deliverfrom, then the line id. The
		// caller binds them in this sequence.
		sqlStatement = sqlStatement + " and ( (" +
		"   b.product_link_id=POL_LINK.product_link_id " +
		"   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " +
		"   and a.deliverfrom = ? " +
		"   and a.processingstockroom_id = POL_LINK.stockroom_id "+
		" )  or (b.purchaseorderline_id = ?) ";

		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";

		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}
	/**
	 * Second half of the "all" query. It matches the same product, size and stockroom lines, or
	 * lines linked through workorderlinepurchordline.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," + 
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id " ; 
		sqlStatement = sqlStatement + ", wolpol.purchaseorderline_id ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"+
				"workorderline b ";
		// An inner join, so this half only returns lines that have a row in the link table, even
		// for the product match branch.
		sqlStatement = sqlStatement + "inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
        sqlStatement +=  " ," +
		"(select pol.purchaseorderheader_id," +
		"          pol.purchaseorderline_id," +
		"          poh.stockroom_id," +
		"          pol.product_link_id," +
		"          pol.sizedefinition_link_id" +
		"     from purchaseorderline pol, purchaseorderheader poh" +
		"    where poh.purchaseorderheader_id = pol.purchaseorderheader_id" +
		"      and pol.purchaseorderline_id = ? ) POL_LINK ";
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		sqlStatement = sqlStatement + " and ( (" +
		"   b.product_link_id=POL_LINK.product_link_id " +
		"   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " +
		"   and a.deliverfrom = ? " +
		"   and a.processingstockroom_id = POL_LINK.stockroom_id "+
		" )  or (wolpol.purchaseorderline_id = ?) ";

		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}
	
	/**
	 * Reads work order lines matching the purchase order line either by link or by product, size
	 * and stockroom. It uses the same column layout and row mapping as
	 * getPurchaseWorkOrderLinesLinked.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesAll(Transaction trans, long purchaseOrderLineID, boolean onlyDirectIssue,  boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesAllSelectUnion1(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			} 
			String sqlStatement2 = getPurchaseWorkOrderLinesAllSelectUnion2(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}
			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);
			
			int i = 1;
			
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			// Bound to the "a.deliverfrom = ?" inside the product match condition. This is
			// separate from the onlyDirectIssue filter, which binds 1.
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// The second half repeats the same binding sequence: language id, POL_LINK id, 2, line
			// id, then the optional values.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, purchaseOrderLineID);
            if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
	
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
				line.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				line.getWorkOrder().setCustomer(new Customer());
				line.getWorkOrder().getCustomer().setName(rs.getString(index++));
				line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				line.getWorkOrder().setWearerEmployment(new WearerEmployment());
				line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
				line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityFilled(rs.getInt(index++));
				line.setSystemUserID(rs.getLong(index++));
				line.setTimestamp(rs.getTimestamp(index++));

				line.getWorkOrder().setRequestDate(rs.getDate(index++));
				line.getWorkOrder().setReferenceNumber(rs.getString(index++));
				line.getWorkOrder().setNeededDate(rs.getDate(index++));
				line.getWorkOrder().setStatus(new Status());
				line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				line.getWorkOrder().setOrigin(rs.getInt(index++));
				line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				line.getRequestedGrade().setCode(rs.getString(index++));
				// Same fallback as the linked query. In the first half of the UNION column 21 is
				// always null, so only rows from the second half can supply a link-table id.
				long polId = rs.getLong(index++);
				line.setPurchaseOrderLine(new PurchaseOrderLine(polId));	
				long wolpolId = rs.getLong(index++); 
				if(polId == 0 && wolpolId > 0){
					line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));
				// Column 23. Its wasNull result decides whether columns 24 and 25 are read or
				// skipped.
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				}else{
					// skip the approval user's name columns
					index = index + 2;
				}

				line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

				al.add(line);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
