package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {
 
	private IPDClientBillingInfo pdClientBillingInfo;
	private IPDDialogFlexFields pdDialogFlexFields;

	@Override
	public ArrayList getCollectionForSwitchBoard(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria.ConditionObject co = null;
		Client client;
		Date currentDate = new Date(System.currentTimeMillis());
		ArrayList al = null;
		String sql1 = "";
		String sqlWhere = "";
		String sqlFrom = "";
		try {
			try {
				String sql =
						"select crs.customerclients from customerresidentialsettings crs\n" +
								"where crs.customer_id = ? ";
				String sqlStatement = "select distinct cl.client_id, cr.client_id,\n" +
						"\t\t\t cl.clientnumber,\n" +
						"\t\t\t cl.searchname,\n" +
						"      cl.firstname, \t\t\t cl.name,\n" +
						"\t\t\t cust.customer_id,\n" +
						"\t\t\t cust.customernumber,\n" +
						"\t\t\t cust.name,\n" +
						"\t\t\t bu.businessunit_id,\n" +
						"\t\t\t bu.code,\n" +
						"      bu.description,       cl.gender,\n" +
						"      cl.dateactive,\n" +
						"      cl.dateinactive," +
						"      cl.adminnumber,\n" +
						"\t\t\t dr.departmentroom_id,\n" +
						"\t\t\t dr.roomnumber,\n" +
						"      dep.department_id, \n" +
						"      dep.description, \t\t\t cat.clientcategory_id,\n" +
						"\t\t\t cat.categorycode,\n" +
						"\t\t\t cat.description,\n" +
						"      ccp.clientcontactperson_id, " +
						"     ccp.name,\n" +
						"\t\t\t ccp.phone,\t\t\t a.address_id,\n" +
						"\t\t\t a.street,\n" +
						"\t\t\t a.zipcode,\n" +
						"\t\t\t a.city \n";
				sqlFrom = "\tfrom customer cust, businessunit bu, client cl \n" +
						"\tleft outer join(clientresident cr\n" +
						"\tleft outer join clientcategory cat on cr.clientcategory_id = cat.clientcategory_id\n" +
						"\tjoin (departmentroom dr join department dep on dep.department_id = dr.department_id ) on cr.departmentroom_id = dr.departmentroom_id) on cl.client_id = cr.client_id\n" +
						"\tleft outer join(clientcontactperson ccp\n" +
						"\tjoin address a on a.address_id = ccp.address_id) on ccp.client_id = cl.client_id \n" +
						" left outer join (invoiceheaderclient ihc  left outer join invoiceheader ih" +
						" on ihc.invoiceheader_id = ih.invoiceheader_id and ih.documenttype = ?) on cl.client_id = ihc.client_link_id ";
				sqlWhere = " where cust.customer_id = cl.customer_id\n" +
						"\t and cust.defaultbusinessunit_id = bu.businessunit_id";
				long buID = -1;
				if (sc == null) {
					sc = new SelectionCriteria();
				}
				co = sc.getConditionForField("SRCH_BUSINESSUNIT");
				if (co != null) {
					buID = ((Long) co.value).longValue();
					// Each recognised condition is removed from the criteria so getSQLWhere later
					// renders only the remaining generic conditions.
					sc.removeCondition(co);
				}
				if (buID > 0) {
					sql1 = sql1 + " and ( bu.businessunit_id = " + (long) buID + "      or exists " +
							"(select 1 from customeractivities ca " +
							"where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + (long) buID + ") " +
							")\n";
				}

				long customerID = -1;
				int customerFunction = -1;
				co = sc.getConditionForField("SRCH_CUSTOMER");
				if (co != null) {
					customerID = ((Long) co.value).longValue();
					sc.removeCondition(co);
					// A customer condition is expected to come with a function condition; cases 0,
					// 1 and 2 select customer, debtor or master account, and any other value adds
					// no filter.
					co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
					customerFunction = ((Integer) co.value).intValue();
					sc.removeCondition(co);
				}
				if (customerID > 0) {
					// A customer filter discards the business unit condition built above; the two
					// are not combined.
					sql1 = "";
					switch (customerFunction) {
						case 0:
							sql1 = sql1 + " and cust.customer_id = " + customerID + " \n";
							break;
						case 1:
							sql1 = sql1 + " and cust.debtor_id = " + customerID + " \n";
							break;
						case 2:
							sql1 = sql1 + " and cust.masteraccount_id = " + customerID + " \n";
							break;
					}
				}

				boolean filterDepartment = false;
				co = sc.getConditionForField("SRCH_DEPARTMENT");
				if (co != null) {
					long departmentID = ((Long) co.value).longValue();
					int customerClients = 0;
					if (customerID > 0 && departmentID > 0) {
						stmt = con.prepareStatement(sql);
						stmt.setLong(1, customerID);
						rs = stmt.executeQuery();
						if (rs.next()) {
							customerClients = rs.getInt(1);
						}
					}
					// When the customer has a non-zero customerclients setting, departments are
					// matched through the private person's distribution point instead of the
					// resident's room.
					sql1 = sql1 + (customerClients == 0 ? " and dr.department_id = " : "and dp.department_id = ") + (long) departmentID + " \n";
					// This join is always added with a department filter, since the dp branch
					// above refers to it regardless of which branch was chosen.
					sqlFrom = sqlFrom + "left outer join (clientprivateperson cpp \n" +
							"\t                 join distributionpoint dp on dp.distributionpoint_id = cpp.distributionpoint_id) on cl.client_id = cpp.client_id ";
                    filterDepartment = true;
                    sc.removeCondition(co);
				}

				boolean filterForActiveClients = false;
				co = sc.getConditionForField("SRCH_ACTIVECLIENTS");
				if (co != null) {
					// Both placeholders take today's date; they are bound right after the document
					// type, in this order.
					sql1 = sql1 + " and cl.dateactive <= ? and cl.dateinactive > ? \n";
                    filterForActiveClients = true;
                    sc.removeCondition(co);
				}

				boolean filterForClientFlag = false;
				co = sc.getConditionForField("SRCH_CLIENTRFLAG");
				if (co != null) {
					long flagID = ((Long) co.value).longValue();
					sql1 = sql1 + " and cl.flag_id = " + flagID + " \n";
                    filterForClientFlag = true;
                    sc.removeCondition(co);
				}
                sqlWhere = sqlWhere + (sql1);
                String sqlWhereSc = getSQLWhere(sc);
                if (sqlWhereSc != null) {
                        // Generic criteria placeholders come last in the statement, matching the
                        // bind order below.
                        sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
                }
                sqlStatement = sqlStatement+sqlFrom + sqlWhere;

				// Closes the customer-settings query, if it ran, before the same variables are
				// reused for the main query.
				DbUtils.close(rs, stmt);

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// document type of the joined invoice headers
				stmt.setLong(index++, 3L);
				if (filterForActiveClients) {
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
				if (sqlWhereSc != null) {
					doBindVariables(index, stmt, sc);
				}
				rs = stmt.executeQuery();
				// The fetch size is only an initial capacity hint for the list, not a row count.
				al = new ArrayList(rs.getFetchSize());
				boolean bAddClient = true;
				ClientResident cr = null;
				// Client-Values
				int idx;
                idx = 1;
				while (rs.next()) {
					client = null;
                    idx = 1;
					long id = rs.getLong(idx++);
					// The second column is the resident link; wasNull tells whether the outer join
					// found a clientresident row, which picks ClientResident over plain Client.
					rs.getLong(idx++);
					// Resident
					if (!rs.wasNull()) {
						client = new ClientResident(id);
					}
					// Private Person
					else {
						client = new Client(id);
					}
					// Client
					((Client) client).setClientNumber(rs.getLong(idx++));
					((Client) client).setSearchName(rs.getString(idx++));
					((Client) client).setFirstName(rs.getString(idx++));
					((Client) client).setName(rs.getString(idx++));
					((Client) client).setCustomer(new Customer(rs.getLong(idx++)));
					((Client) client).getCustomer().setNumber(rs.getLong(idx++));
					((Client) client).getCustomer().setName(rs.getString(idx++));
					// Defaultbusinessunit
                    BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
                    bu.setCode(rs.getString(idx++));
                    bu.setDescription(rs.getString(idx++));
                    ((Client) client).getCustomer().setDefaultBU(bu);
					((Client) client).setGender(rs.getByte(idx++));
					((Client) client).setDateActive(rs.getDate(idx++));
					((Client) client).setDateInactive(rs.getDate(idx++));
					((Client) client).setAdminNumber(rs.getString(idx++));
					bAddClient = true;
					if (client instanceof ClientResident) {
						cr = (ClientResident) client;
                        cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
						// dr.departmentroom_id, roomnumber,
						cr.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
						// dep. department_id, description
						cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(idx++)));
						cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
						// clientcategory_id, categorycode, description
                        ClientCategory cat = new ClientCategory(rs.getLong(idx++));
						cat.setCategoryCode(rs.getString(idx++));
						cat.setDescription(rs.getString(idx++));
                        cr.setClientCategory(cat);
						// clientcontactperson_id	ccp.name, ccp.phone
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							ClientContactPerson ccp = new ClientContactPerson(id);
							ccp.setName(rs.getString(idx++));
							ccp.setPhone(rs.getString(idx++));
                            Address a = new Address(rs.getLong(idx++));
							a.setStreet(rs.getString(idx++));
							a.setZipCodeNotNull(rs.getString(idx++));
							a.setCity(rs.getString(idx++));
							ccp.setAddress(a);
							ArrayList array = new ArrayList();
							array.add(ccp);
							cr.setAllContactPersons(array);
						} else {
							// No contact person: skip name, phone and the four address columns so
							// the six positions stay aligned with the select list.
							idx++; idx++; idx++;
							idx++; idx++; idx++;
						}
					}

					if (bAddClient) {
						al.add(client);
					}
				}
				return al;
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
				// Returns null only if the handler does not rethrow; callers see either a list or
				// null.
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	@Override
	public long getActiveClientNumberIfOnlyOne(Transaction trans, long customerID, Date delDate) throws ServerArchipelException {
		return getActiveClientNumberIfOnlyOne(trans, customerID, delDate, false);
	}

	@Override
	public long getActiveClientNumberIfOnlyOne(Transaction trans,
			long customerID, Date delDate, boolean onlyResidentsWithNoStops)
			throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long clientNumber = -1;
		boolean firstIteration;
		try {
			String sqlStatement = "SELECT C.CLIENTNUMBER \n";
			if (onlyResidentsWithNoStops) {
				// Adds a second column only in this mode, so rs.getDate(2) is read only when it
				// exists.
				sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id = c.client_id) ";
			}
			sqlStatement += "FROM CLIENT C \n";
			sqlStatement += "WHERE C.CUSTOMER_ID = ? \n";
			// A null date skips the activity window and considers every client of the customer.
			if (delDate != null) {
				sqlStatement = sqlStatement + "      AND C.DATEACTIVE <= ? AND ? < C.DATEINACTIVE ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (delDate != null) {
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			rs = stmt.executeQuery();
			firstIteration = true;
			boolean validClient;
			while (rs.next()) {
				// A second valid client means the answer is not unique, so -1 is returned. Rows
				// failing the deceased check do not count.
				if (!firstIteration) {
					clientNumber = -1;
					break;
				}
				validClient = true;
				if (onlyResidentsWithNoStops) {
					Date deceasedDate = rs.getDate(2);
					// A resident deceased on or before the delivery date is not a valid candidate.
					if (deceasedDate != null && ABSUtil.compareSQLDates(deceasedDate, delDate) <= 0) {
						validClient = false;
					}
				}

				if (validClient) {
					clientNumber = rs.getLong(1);
					firstIteration = false;
				}

			}
		} catch (Exception e) {
			// Any failure leaves clientNumber at its current value, -1 unless a first match was
			// already read.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return clientNumber;
	}


	// ### Private Person ###

	@Override
	public ArrayList getCollectionPrivatePersons(Transaction trans, SelectionCriteria sc, boolean onlyActive, Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ClientPrivatePerson cpp;
		int index;
		try {
			String sqlStatement = getSQLSelectAllPrivatePersons();
			if (onlyActive) {
				// Dates are inclusive at both ends here, unlike the switchboard query, which
				// excludes the inactive date.
				sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// sprache
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// aktiv
			if (onlyActive) {
				if (deliveryDate == null) {
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
				}
				else {
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
				}
			}

			// where condition
			if (sqlWhere != null) {
				// Generic criteria start after the language and the optional two dates: 4 when
				// filtering active, else 2.
				doBindVariables(onlyActive?4:2, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				cpp = new ClientPrivatePerson(rs.getLong(1));
				// Column 1 is the id; each loader returns the next unread index, so the call order
				// must match the select list.
				index = loadClientFromRS(rs, cpp, 2);
				index = loadPrivatePersonFromRS(rs, cpp, index);
				index = loadClientFKFromRS(rs, cpp, index);
				index = loadPrivatePersonFKFromRS(rs, cpp, index);
				// billing info
				cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
				// A client without billing data gets a null billing info instead of failing the
				// whole list.
				try {
					pdClientBillingInfo.loadInfo(trans, cpp.getBillingInfo());
				}
				catch (NoDataFoundException ndfe) {
					cpp.setBillingInfo(null);
				}
				// invoice category info
				index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);
				// Flexfields laden
				if (hasFlexFields()) {
					cpp.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, cpp.getID(), Client.class.getSimpleName()));
				}
				al.add(cpp);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	@Override
	public ArrayList getCollectionResidents(
			Transaction trans,
			SelectionCriteria sc,
			boolean onlyActive,
			Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ClientResident cr;
		int index;
		try {
			String sqlStatement = getSQLSelectAllResidents();
			if (onlyActive) {
				// A resident with a deceased date is active until that date, which replaces the
				// inactive date; otherwise the inactive date applies.
				sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND  (" +
						"((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) " +
						"OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// sprache
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// aktiv
			if (onlyActive) {
				// Without a delivery date, today is used for all three date placeholders.
				if (deliveryDate == null) {
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
					stmt.setDate(4, today);
				}
				else {
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
					stmt.setDate(4, deliveryDate);
				}
			}
			// where condition
			if (sqlWhere != null) {
				// After the language and three dates the generic criteria start at 5, otherwise at
				// 2.
				doBindVariables(onlyActive?5:2, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				cr = new ClientResident(rs.getLong(1));
				// Loader order must follow the resident select's column order, starting after the
				// id column.
				index = loadClientFromRS(rs, cr, 2);
				index = loadResidentFromRS(rs, cr, index);
				index = loadClientFKFromRS(rs, cr, index);
				index = loadResidentFKFromRS(rs, cr, index);
				// billing info
				cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
				try {
					pdClientBillingInfo.loadInfo(trans, cr.getBillingInfo());
				}
				catch (NoDataFoundException ndfe) {
					cr.setBillingInfo(null);
				}
				// invoice category info
				index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);
				// Flexfields laden
				if (hasFlexFields()) {
					cr.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, cr.getID(), Client.class.getSimpleName()));
				}
				al.add(cr);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

}
