package obvatia.dal.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.exceptions.DelPointAlreadyExistsException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<obvatia.bl.pwb.Client> implements IPDClient {

	private IPDAddress pdAddress;

	private IPDDeliveryPoint pdDeliveryPoint;

	private IPDClientContactPerson pdClientContactPerson;

	private IPDClientFinishingMethod pdClientFinishingMethod;

	private IPDClientBillingInfo pdClientBillingInfo;

	private IPDClientRentAdjustment pdClientRentAdjustment;

	private IPDNoBudgetClient pdNoBudgetClient;

	private IPDDialogFlexFields pdDialogFlexFields;

	private static String getSQLSelectOneRecord() {
		// Both outer joins may miss: a plain client yields nulls in the CR and CPP columns, so the
		// three CLIENT_ID columns at the start tell which subtype row exists. C.TIMESTAMP is
		// selected twice, so readers must go by position, not by name.
		return "select "
				+ "C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, "
				+ "C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, "
				+ "C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, "
				+ "C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, "
				+ " C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, "
				+ "C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, "
				+ "C.budgetclient,C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, "
				+ "CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, "
				+ "CR.SYSTEMUSER_ID, C.TIMESTAMP, "
				+ " CR.LAUNDRYSERVICESPARTICIPANT, "
				+ "CR.NUMBEROFLOCATIONS, "
				+ "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, "
				+ "CPP.SYSTEMUSER_ID, C.TIMESTAMP from CLIENT C "
				+ "left outer join CLIENTRESIDENT CR "
				+ "on C.CLIENT_ID = CR.CLIENT_ID "
				+ "left outer join CLIENTPRIVATEPERSON CPP "
				+ "on C.CLIENT_ID = CPP.CLIENT_ID "
				+ "where C.CLIENT_ID = ?";
	}

	private static String getSQLInsert() {
		// The column list has 26 entries and getParams(26) must match it; adding a column means
		// changing both and the binding order.
		return "insert into CLIENT "
				+ "(CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME, SEARCHNAME, FIRSTNAME, GENDER, EMAIL, "
				+ "PHONENUMBER, MOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, DATEACTIVE, DATEINACTIVE, REMARK, "
				+ "CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, presortnumber, SHORTCOUNTCODE, PUBLICSERVICENUMBER, "
				+ "budgetclient,"
				+ " ALLOWONETIMECHARGE, ONETIMECHARGED, ADMINNUMBER) " +
				"values ( " + getParams(26) + " )";
	}

	private static String getSQLUpdate() {
		// Bind order follows the set list, with CLIENT_ID bound last for the where clause.
		return "update CLIENT set "
				+ "CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, "
				+ "NAME = ?, SEARCHNAME = ?, FIRSTNAME = ?, GENDER = ?, "
				+ "EMAIL = ?, PHONENUMBER = ?, MOBILEPHONENUMBER = ?, "
				+ "FLAG_ID = ?, FLAGSTARTDATE = ?, DATEACTIVE = ?, "
				+ "DATEINACTIVE = ?, REMARK = ?, CLIENTTYPE = ?, "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, presortnumber = ?, "
				+ "SHORTCOUNTCODE = ?, PUBLICSERVICENUMBER = ?, budgetclient = ?, "
				+ "ALLOWONETIMECHARGE = ?, ONETIMECHARGED = ?, ADMINNUMBER = ? "
				+ " where CLIENT_ID = ? ";
	}

	private static String getSQLInsertResident() {
		return "insert into CLIENTRESIDENT "
				+ "(CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, "
				+ "DEPARTMENTROOM_ID, "
				+ "CLIENTCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS ) " +
				"values ( " + getParams(10) + " )";
	}

	private static String getSQLUpdateResident() {
		return "update CLIENTRESIDENT set "
				+ "LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, "
				+ "DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? , LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? "
				+ "where CLIENT_ID = ? ";
	}

	private static String getSQLInsertPrivatePerson() {
		return "insert into CLIENTPRIVATEPERSON "
				+ "(CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP ) "
				+ "values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdatePrivatePerson() {
		return "update CLIENTPRIVATEPERSON set "
				+ "DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where CLIENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CLIENT where CLIENT_ID = ? ";
	}

	// The row lock syntax differs between Oracle and other database servers.
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer()) {
			// "for update" keeps the row locked until the transaction ends, so the timestamp read
			// here cannot change before the update is written.
			return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
		} else {
			// holdlock keeps the shared lock to the end of the transaction and rowlock limits it
			// to this row, giving the same effect as the Oracle branch.
			return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT with (holdlock,rowlock) where CLIENT_ID = ? ";
		}
	}

	/**
	 * Maps a property name to a qualified column for building queries. The aliases (DR, DIP, F,
	 * cl, ccp, a, cat, ih) only resolve in queries that join those tables under those names. Any
	 * unknown name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer")) {
			return "C.CUSTOMER_ID";
		} else if (property.equals("client_ID")) {
			return "C.CLIENT_ID";
		} else if (property.equals("clientNumber")) {
			return "C.CLIENTNUMBER";
		} else if (property.equals("searchName")) {
			return "C.SEARCHNAME";
		} else if (property.equals("name")) {
			return "C.NAME";
		} else if (property.equals("adminNumber")) {
			return "C.ADMINNUMBER";
		} else if (property.equals("departmentRoomNo")) {
			return "DR.ROOMNUMBER";
		} else if (property.equals("crdepartment")) {
			return "DR.DEPARTMENT_ID";
		} else if (property.equals("cppdepartment")) {
			return "DIP.DEPARTMENT_ID";
		} else if (property.equals("departmentRoom")) {
			return "DR.DEPARTMENTROOM_ID";
		} else if (property.equals("dateActive")) {
			return "C.DATEACTIVE";
		} else if (property.equals("dateInactive")) {
			return "C.DATEINACTIVE";
		} else if (property.equals("legacyCode")) {
			return "C.LEGACYCODE";
		} else if (property.equals("firstName")) {
			return "C.FIRSTNAME";
		} else if (property.equals("gender")) {
			return "C.GENDER";
		} else if (property.equals("email")) {
			return "C.EMAIL";
		} else if (property.equals("phoneNumber")) {
			return "C.PHONENUMBER";
		} else if (property.equals("mobilePhoneNumber")) {
			return "C.MOBILEPHONENUMBER";
		} else if (property.equals("flagStartDate")) {
			return "C.FLAGSTARTDATE";
		} else if (property.equals("remark")) {
			return "C.REMARK";
		} else if (property.equals("flag.code")) {
			return "F.CODE";

		} else if (property.equals("presortNumber")) {
			return "C.PRESORTNUMBER";
		} else if (property.equals("residentsWithNoStops")) {
			// dummy column
			return "residentsWithNoStops";
		} else if (property.equals("SRCH_SEARCHNAME")) {
			return "cl.searchname";
		} else if (property.equals("SRCH_CLIENTNUMBER")) {
			return "cl.clientnumber";
		} else if (property.equals("SRCH_CLIENTNAME")) {
			return "cl.name";
		} else if (property.equals("SRCH_ADMINNUMBER")) {
			return "c.adminnumber";
		} else if (property.equals("SRCH_ROOMNUMBER")) {
			return "dr.roomnumber";
		} else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
			return "ccp.name";
		} else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
			return "a.zipcode";
		} else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
			return "ccp.phone";
		} else if (property.equals("SRCH_INVOICECATEGORY")) {
			return "cat.categorycode";
		} else if (property.equals("SRCH_INVOICE_NUMBER")) {
			return "ih.invoicenumber";
		} else if (property.equals("calledForMoveClientItem")) {
			// Returns an empty column, so callers must not build a condition from this property.
			return "";
		} else if (property.equals("clientType")) {
			return "c.clienttype";
		} else if (property.equals("departmentroom_id")) {
			return "DR.DEPARTMENTROOM_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		obvatia.bl.pwb.Client c = (obvatia.bl.pwb.Client)obj;
		if (obj instanceof obvatia.bl.pwb.ClientResident) {
			obvatia.bl.pwb.ClientResident cr = (obvatia.bl.pwb.ClientResident)obj;
			// Contact persons are stored only for residents; other client types have none.
			pdClientContactPerson.storeAll(trans, cr.getID(), cr.getAllContactPersons());
		}
		pdClientFinishingMethod.storeAll(trans, c.getID(), c.getAllFinishingMethods());
		// Billing info shares the client's ID, so it can only be created after the client row
		// exists, which is why this runs after create.
		c.getBillingInfo().setID(obj.getID());
		pdClientBillingInfo.create(trans, c.getBillingInfo());
		pdClientRentAdjustment.storeAll(trans, c.getID(), c.getAllClientRentAdjustments());
		pdNoBudgetClient.storeAll(trans, c.getID(), c.getAllNoBudgetClients());

		//PWB_FLEX_FIELDS
		if (hasFlexFields() && obj.getAllDialogFlexFields() != null) {
			// Flex fields are keyed by entity and dialog; the dialog ID is looked up by the code
			// "Client".
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Client");
			// Existing fields are removed first and every field is then flagged 'I', so the list
			// is rewritten as fresh inserts instead of being merged.
			pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);

			Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
			while (it.hasNext()) {
				DialogFlexFields dff = it.next();
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(obj.getID());
				dff.setDbFlag('I');
			}
			pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
		}
	}

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		if (obj instanceof obvatia.bl.pwb.ClientPrivatePerson) {
			obvatia.bl.pwb.ClientPrivatePerson cpp = (obvatia.bl.pwb.ClientPrivatePerson)obj;
			try {
				if (cpp.getDeliveryPoint() != null) {
					// A positive ID means a delivery point with this code already exists for the
					// customer; it is reused but still gets a newly created address.
					long dpID = pdDeliveryPoint.ExistsDeliveryPoint(trans, cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
					if (dpID > 0) {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(dpID);
					} else {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(pdDeliveryPoint.create(trans, cpp.getDeliveryPoint()));
					}
				}
			} catch (DelPointAlreadyExistsException dpe) {
				// Rethrown with a message naming the client number, keeping the original message
				// from the first exception.
				throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber() + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage());
			}
		}
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		obvatia.bl.pwb.Client c = (obvatia.bl.pwb.Client)obj;
		if (obj instanceof obvatia.bl.pwb.ClientResident) {
			obvatia.bl.pwb.ClientResident cr = (obvatia.bl.pwb.ClientResident)obj;
			pdClientContactPerson.storeAll(trans, cr.getID(), cr.getAllContactPersons());
		}
		// An ID of -1 marks billing info never saved, e.g. a client created before billing info
		// was kept; it then takes the client's ID and is created instead of updated.
		if (obj.getBillingInfo().getID() == -1) {
			obj.getBillingInfo().setID(obj.getID());
			pdClientBillingInfo.create(trans, obj.getBillingInfo());
		} else {
			pdClientBillingInfo.store(trans, obj.getBillingInfo());
		}
		pdClientRentAdjustment.storeAll(trans, c.getID(), c.getAllClientRentAdjustments());
		pdNoBudgetClient.storeAll(trans, c.getID(), c.getAllNoBudgetClients());

		// Unlike on create, an empty list is skipped here, so clearing all fields in the dialog
		// leaves the stored ones in place.
		if (hasFlexFields() && c.getAllDialogFlexFields() != null && c.getAllDialogFlexFields().size() > 0) {
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Client");
			pdDialogFlexFields.removeAll(trans, c.getID(), dialogID);
			Iterator<DialogFlexFields> it = c.getAllDialogFlexFields().iterator();
			while (it.hasNext()) {
				DialogFlexFields dff = it.next();
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(c.getID());
				dff.setDbFlag('I');
			}
			pdDialogFlexFields.storeAll(trans, c.getID(), c.getAllDialogFlexFields());
		}
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		if (obj instanceof obvatia.bl.pwb.ClientPrivatePerson) {
			obvatia.bl.pwb.ClientPrivatePerson cpp = (obvatia.bl.pwb.ClientPrivatePerson)obj;
			try {
				if (cpp.getDeliveryPoint() != null) {
					// An ID of -1 marks a new delivery point: its address and the point are
					// created, address first so the point can refer to it. Otherwise only the
					// address is updated.
					if (cpp.getDeliveryPoint().getID() == -1) {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(pdDeliveryPoint.create(trans, cpp.getDeliveryPoint()));
					} else {
						pdAddress.store(trans, cpp.getDeliveryPoint().getDeliveryAddress());
					}
				}
			} catch (DelPointAlreadyExistsException dpe) {
				throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber() + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage());
			}
		}
	}

	private void createLink(Transaction trans, obvatia.bl.pwb.Client client) throws ServerArchipelException {
		Connection con = (Connection) trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement;
		int pos;

		try {
			sqlStatement =
					"insert into client_link"
							+ " (client_link_id, client_id, customer_link_id, deliverypoint_link_id, clientnumber, name, departmentroom_id, systemuser_id, timestamp)"
							+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?) "
					;

			stmt = con.prepareStatement(sqlStatement);
			pos = 1;
			// The link row reuses the client's own ID as its key, so one client has exactly one
			// client_link row; storeLink relies on this by looking the row up with the same ID.
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getCustomer().getID());
			if (client instanceof obvatia.bl.pwb.ClientPrivatePerson) {
				if (((ClientPrivatePerson)client).getDeliveryPoint() != null) {
					stmt.setLong(pos++, ((ClientPrivatePerson)client).getDeliveryPoint().getID());
				} else {
					stmt.setNull(pos++, java.sql.Types.NUMERIC);
				}
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, client.getClientNumber());
			stmt.setString(pos++, client.getName());
			if (client instanceof obvatia.bl.pwb.ClientResident) {
				// Residents always bind a department room, so getDepartmentRoom() must not return
				// null here.
				stmt.setLong(pos++, ((ClientResident)client).getDepartmentRoom().getID());
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, trans.getSysUserID());
			// The timestamp is taken from the server clock at write time, not from the client
			// object.
			stmt.setTimestamp(pos++, new java.sql.Timestamp(System.currentTimeMillis()));


			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	private void storeLink(Transaction trans, obvatia.bl.pwb.Client client) throws ServerArchipelException {
		Connection con = (Connection) trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement;
		int pos;

		try {
			sqlStatement =
					"update client_link"
							+ " set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ?"
							+ " where client_link_id = ? "
					;

			stmt = con.prepareStatement(sqlStatement);
			pos = 1;
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getCustomer().getID());
			if (client instanceof obvatia.bl.pwb.ClientPrivatePerson) {
				if (((ClientPrivatePerson)client).getDeliveryPoint() != null) {
					stmt.setLong(pos++, ((ClientPrivatePerson)client).getDeliveryPoint().getID());
				} else {
					stmt.setNull(pos++, java.sql.Types.NUMERIC);
				}
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, client.getClientNumber());
			stmt.setString(pos++, client.getName());
			if (client instanceof obvatia.bl.pwb.ClientResident) {
				stmt.setLong(pos++, ((ClientResident)client).getDepartmentRoom().getID());
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, trans.getSysUserID());
			stmt.setTimestamp(pos++, new java.sql.Timestamp(System.currentTimeMillis()));
			// Bound last because the where clause follows the eight set columns; the value is the
			// client ID, matching the key createLink wrote.
			stmt.setLong(pos++, client.getID());


			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

}
