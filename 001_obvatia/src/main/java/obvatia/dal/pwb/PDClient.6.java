package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

	private IPDFlag pdFlag;

	/**
	 * Loads client number and name of a client link by its id; a missing link is raised as no-data
	 * through the exception handler.
	 */
	@Override
	public void loadInfoLink(Transaction trans, PersistentObject po) throws ServerArchipelException {
		ClientLink clientLink = (ClientLink) po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select CLIENTNUMBER, NAME "
			                + "from CLIENT_LINK "
			                + "where CLIENT_LINK_ID = ?";
			stmtLoadLink = con.prepareStatement(sqlStatement);
			stmtLoadLink.setLong(1, clientLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read in select order through a running index, so reordering the select
			// list requires reordering these reads.
			int idx = 1;
			clientLink.setClientNumber(rs.getLong(idx++));
			clientLink.setClientName(rs.getString(idx++));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) {
					stmtLoadLink.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Detaches a client link from its client by clearing client_id, stamping the current system
	 * user and time rather than deleting the row.
	 */
	private void removeLink(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			sqlStatement = "update client_link set client_id = null, "
			        + "systemuser_id = ?, "
			        + "timestamp = ? "
			        + "where client_link_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Fills customer, department, currency and flag for the maintain screen. The query is picked
	 * by subtype: a resident reaches its department through its room, every other client is
	 * treated as a private person and reaches it through its distribution point, with null in
	 * place of the room number.
	 */
	@Override
	public void loadClientExtraInfoForMaintainScreen(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null) {
			return;
		}
		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select c.customernumber, c.name, "
				                + "       dr.roomnumber, "
				                + "       d.department_id, d.departmentnumber, d.description ,"
				                + "       c.customernumber, c.name, "
				                + "       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals "
				                + "       , cl.FLAG_ID "
				                + "from client cl, clientresident cr, customer c, department d, departmentroom dr, currency crr "
				                + "where cl.client_id = ? and "
				                + "      cl.client_id = cr.client_id "
				                + "      and cl.customer_id = c.customer_id "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and c.currency_id = crr.currency_id";
			} else {
				sqlStatement =
				        "select c.customernumber, c.name, "
				                + "       null, "
				                + "       d.department_id, d.departmentnumber, d.description, "
				                + "       c.customernumber, c.name, "
				                + "       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals "
				                + "       , cl.FLAG_ID "
				                + "from client cl, clientprivateperson cpp, customer c, department d, distributionpoint dp, currency crr "
				                + "where cl.client_id = ? and "
				                + "      cl.client_id = cpp.client_id "
				                + "      and cl.customer_id = c.customer_id "
				                + "      and cpp.distributionpoint_id = dp.distributionpoint_id "
				                + "      and dp.department_id = d.department_id "
				                + "      and c.currency_id = crr.currency_id";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			// No matching row leaves the client unchanged instead of raising no-data, unlike the
			// print queue and invoicing loaders.
			if (rs.next()) {
				client.getCustomer().setNumber(rs.getLong(1));
				client.getCustomer().setName(rs.getString(2));

				// department
				if (client instanceof ClientResident) {
					((ClientResident) client).getDepartmentRoom().setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().setDescription(rs.getString(6));
				} else if (client instanceof ClientPrivatePerson) {
					((ClientPrivatePerson) client).getDistributionPoint()
					        .setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setNumber(rs.getLong(5));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment()
					        .setDescription(rs.getString(6));
				}

				// Columns 7 and 8 repeat customer number and name from columns 1 and 2, so the
				// customer ends up with the same values written twice.
				client.getCustomer().setNumber(rs.getLong(7));
				client.getCustomer().setName(rs.getString(8));
				client.getCustomer().setCurrency(new obvatia.bl.customer.Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().setCode(rs.getString(10));
				client.getCustomer().getCurrency().setDescription(rs.getString(11));
				client.getCustomer().getCurrency().setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(13));
				// The flag column may be null; getLong returns 0 then, so wasNull decides whether
				// a flag is attached and loaded.
				long id = rs.getLong(14);
				if (rs.wasNull()) {
					client.setFlag(null);
				} else {
					client.setFlag(new Flag(id));
					// The flag holds only its id until loaded here within the same transaction.
					pdFlag.loadInfo(trans, client.getFlag());
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads location details needed for the print queue. Unlike the maintain screen loader, a
	 * missing row is raised as no-data.
	 */
	@Override
	public void loadClientExtraInfoForPrintQueue(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null) {
			return;
		}
		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
				                + "       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
				                + "       dip.deliverypoint_id, delp.code, delp.description "
				                + "from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
				                + "where cr.client_id = ? "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and dr.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement =
				        "select dip.distributionpointnumber, dip.description, "
				                + "       cpp.deliverypoint_id, delp.code, delp.description, "
				                + "       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description from clientprivateperson cpp "
				                + "left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
				                + "     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP "
				                + "where cpp.client_id = ? "
				                + "      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = dip.deliverypoint_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// The column layout differs per query: resident results have ten columns starting with
			// the room, private person results have eight starting with the distribution point.
			// Index changes must be kept in step with the matching select.
			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
				cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
				cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
				cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
				cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
				cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
			} else if (client instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) client;
				cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
				cpp.getDistributionPoint().setDescription(rs.getString(2));

				// read only to test the client's own delivery point for null
				rs.getLong(3);
				// A client's own delivery point takes precedence; only when it is absent is the
				// delivery point linked to the distribution point loaded instead, into the
				// distribution point rather than the client.
				if (rs.wasNull() == false) {
					cpp.getDeliveryPoint().setCode(rs.getString(4));
					cpp.getDeliveryPoint().setDescription(rs.getString(5));
				} else {
					cpp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
					cpp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(7));
					cpp.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(8));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads location details for invoicing. The resident query is the same as the print queue one;
	 * the private person query also returns the department of the distribution point.
	 */
	@Override
	public void loadClientExtraInfoForInvoicing(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null) {
			return;
		}

		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
				                + "       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
				                + "       dip.deliverypoint_id, delp.code, delp.description "
				                + "from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
				                + "where cr.client_id = ? "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and dr.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement =
				        "select dip.distributionpointnumber, dip.description, "
				                + "       dip.department_id, dep.departmentnumber, "
				                + "       delp.code, delp.description from clientprivateperson cpp "
				                + "left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
				                + "distributionpoint dip, department dep "
				                + "where cpp.client_id = ? "
				                + "      and cpp.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.department_id = dep.department_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
				cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
				cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
				cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
				cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
				cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
			} else if (client instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) client;

				cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
				cpp.getDistributionPoint().setDescription(rs.getString(2));
				cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(3)));
				cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(4));
				// Code and description are only copied when the client already holds a delivery
				// point object; with no linked delivery point the outer join returns nulls for
				// columns 5 and 6.
				if (cpp.getDeliveryPoint() != null) {
					cpp.getDeliveryPoint().setCode(rs.getString(5));
					cpp.getDeliveryPoint().setDescription(rs.getString(6));
				} // deliverypoint can be empty (left outer join)
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts clients of a customer in a presort while leaving out excludeClientID, so a client
	 * being edited is not counted against its own presort. count(*) always yields a row, so the
	 * no-data branch is not reached in practice.
	 */
	@Override
	public int getPresortSize(Transaction trans, int presortNumber, long customerID, long excludeClientID)
	        throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select count(*) from client c "
			                + "where c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns without throwing; the caller then sees an empty
			// presort.
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the lowest positive presort number for the customer that still has fewer than limit
	 * clients. If every presort is full, or the customer has none yet, it returns the highest
	 * existing number plus one.
	 */
	@Override
	public int getDefaultPresortNumber(Transaction trans, long customerID, int limit)
	        throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select c.presortnumber, count(*) from client c "
			                + "where c.customer_id = ? and c.presortnumber > 0 "
			                + "group by c.presortnumber "
			                + "having count(*) < ? "
			                + "order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);

			rs = stmt.executeQuery();

			// Fallback when no presort has room. The first statement and result set are closed
			// here because the variables are reassigned, and only the second pair is closed in
			// finally.
			if (rs.next() == false) {
				rs.close();
				stmt.close();
				sqlStatement =
				        "select max(c.presortnumber) from client c "
				                + "where c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				rs = stmt.executeQuery();
				rs.next();
				// max returns one row even with no clients, with a null that getInt reads as 0, so
				// a customer without clients gets presort 1. Example: existing presorts 1..3 all
				// full gives 4.
				return rs.getInt(1) + 1;
			}
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks up the distribution point, cost center and department for a client id by trying four
	 * routes in one union: resident room, private person, client link via its room, and client
	 * link via its linked delivery point. Each route binds the same id, so all four placeholders
	 * get clientID. Returns null when no route matches; if several rows come back only the first
	 * is used, and union gives no order.
	 */
	@Override
	public DistributionPoint getDipAndCC(Transaction trans, long clientID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dip;
		String sqlStatement;

		try {

			// For both resident and privateperson!!

			sqlStatement =
			        "select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
			                + "where cr.client_id = ? "
			                + "and cr.departmentroom_id = dr.departmentroom_id "
			                + "and dr.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + "union "
			                + " select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id from clientprivateperson cpp, distributionpoint dip, costcenter cc "
			                + "where cpp.client_id = ? "
			                + "and cpp.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + "union "
			                + " SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
			                + "where cr.client_link_id = ? "
			                + "and cr.departmentroom_id = dr.departmentroom_id "
			                + "and dr.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + " union"
			                + " SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id   from client_link    cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n"
			                + " where cpp.client_link_id = ? \n"
			                + "   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n"
			                + "   and dip.deliverypoint_id = dp.deliverypoint_id\n"
			                + "   and dip.costcenter_id = cc.costcenter_id ";

			// Parameter positions follow the order of the four union branches; adding or removing
			// a branch means adjusting these bindings to match.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				return null;
			}

			dip = new DistributionPoint(rs.getLong(1));
			dip.setCostCenter(new CostCenter(rs.getLong(2)));
			dip.getCostCenter().setCode(rs.getString(3));
			dip.setDepartment(new Department(rs.getLong(4)));
			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
