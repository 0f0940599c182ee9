package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for clients.
 */
@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

   private IPDAddress pdAddress;

   private IPDDeliveryPoint pdDeliveryPoint;

   private IPDDistributionPoint pdDistributionPoint;

   private IPDDepartment pdDepartment;

   private IPDDepartmentRoom pdDepartmentRoom;

   private IPDClientCategory pdClientCategory;

   private IPDClientContactPerson pdClientContactPerson;

   private IPDClientFinishingMethod pdClientFinishingMethod;

   private IPDClientBillingInfo pdClientBillingInfo;

   private IPDFlag pdFlag;

   private IPDBankInstitution pdBankInstitution;

   private IPDCustomer pdCustomer;

   private IPDDialogFlexFields pdDialogFlexFields;

   @Override
   public ArrayList getAllResidentsForWeb(Transaction trans, SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      int selectCriteria = 0; // 0 = ALL; 2 = ACTIVE CLIENTS; 3 = INACTIVE CLIENTS; 4 = PAUSED CLIENTS
      boolean selectCriteriaClientType = false; // when set, clients of type RESIDENT (1) are excluded
      try {
         // Later flags override earlier ones, so if both clientActive and clientInactive are set,
         // the inactive filter (3) wins, and calledForMoveClientItem (4) beats both. Each matched
         // condition is removed from sc so that getSQLWhere does not render it a second time as a
         // plain column condition.
         String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents();
         if (sc != null && sc.getConditionForField("clientActive") != null) {
            selectCriteria = 2;
            sc.removeCondition(sc.getConditionForField("clientActive"));
         }
         if (sc != null && sc.getConditionForField("clientInactive") != null) {
            selectCriteria = 3;
            sc.removeCondition(sc.getConditionForField("clientInactive"));
         }
         if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
            selectCriteria = 4;
            sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
         }
         if (sc != null && sc.getConditionForField("clientType") != null) {
            selectCriteriaClientType = true;
            sc.removeCondition(sc.getConditionForField("clientType"));
         }

         // The order of these appended clauses fixes the order of the placeholders. The binding
         // block below must set values in exactly the same sequence: language, date pair, client
         // type, department ids, then the sc conditions.
         if (selectCriteria == 2) {
            sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
         } else if (selectCriteria == 3) {
            sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
         } else if (selectCriteria == 4) {
            sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
         }
         if (selectCriteriaClientType) {
            sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
         }

         ArrayList<Long> departmentIds = null;
         // filters is read only when it holds exactly two entries: an Integer type and a
         // comma-separated String of ids. For example, type 1 with "5, 7" adds "IN (?, ?)" and
         // binds 5 and 7. A non-numeric id makes Long.valueOf throw, and the method then returns
         // null.
         if (filters != null && filters.size() == 2) {
            int type = (Integer) filters.get(0);
            String values = (String) filters.get(1);
            if (type == 1) { // if only departments are passed
               departmentIds = new ArrayList<Long>();
               StringBuilder placeholders = new StringBuilder();
               for (String value : values.split(",")) {
                  departmentIds.add(Long.valueOf(value.trim()));
                  placeholders.append(placeholders.length() == 0 ? "?" : ", ?");
               }
               sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in (" + placeholders + ")\n");
            }
         }
         String sqlWhere = getSQLWhere(sc);

         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

         }
         sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");
         stmt = con.prepareStatement(sqlStatement);
         // Only the full select has the language placeholder. The count query starts its
         // parameters directly with the filter values.
         int startIndex = 1;
         if (!countOnly) {
            stmt.setLong(startIndex++, getSession().getCurrentLanguage().getID());
         }
         // Both date placeholders get the same current date, so "today" is evaluated once per
         // query.
         if (selectCriteria == 2 || selectCriteria == 3) {
            Date today = new Date(System.currentTimeMillis());
            stmt.setDate(startIndex++, today);
            stmt.setDate(startIndex++, today);
         }
         if (selectCriteria == 4) {
            Date today = new Date(System.currentTimeMillis());
            stmt.setDate(startIndex++, today);
            stmt.setDate(startIndex++, today);
         }
         // Binding 1 excludes RESIDENT clients through the "!=" clause added above.
         if (selectCriteriaClientType) {// the selectCriteriaClientType can only be 'RESIDENT'=1
            stmt.setInt(startIndex++, 1);
         }
         if (departmentIds != null) {
            for (Long departmentId : departmentIds) {
               stmt.setLong(startIndex++, departmentId);
            }
         }
         if (sqlWhere != null) {
            // Binding starts after the positions already used, so sc's own placeholders follow the
            // fixed ones.
            doBindVariables(startIndex, stmt, sc);
         }
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());

         while (rs.next()) {
            if (countOnly) {
               int count = rs.getInt(1);
               al.add(Integer.valueOf(count));
            } else {
               // Column 1 is the client id. Client attributes start at column 2, and each loader
               // returns the next unread index. The loaders must therefore run in the same order
               // as the columns in the select.
               ClientResident cr = new ClientResident(rs.getLong(1));
               int index = loadClientFromRS(rs, cr, 2);
               index = loadResidentFromRS(rs, cr, index);
               index = loadClientFKFromRS(rs, cr, index);
               index = loadResidentFKFromRS(rs, cr, index);

               //load billing address
               cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
               // A missing billing row is not an error here. The client is kept with billing info
               // set to null.
               try {
                  pdClientBillingInfo.loadInfo(trans, cr.getBillingInfo());
                  if (cr.getBillingInfo().getBankInstitution() != null) {
                     if (cr.getBillingInfo().getBankInstitution().getID() > -1) {
                        pdBankInstitution.loadInfo(trans, (cr.getBillingInfo().getBankInstitution()));
                     }
                  }
               } catch (NoDataFoundException ndfe) {
                  cr.setBillingInfo(null);
               }
               //load ClientInvoiceCategory 
               index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);
               al.add(cr);
            }
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   @Override
   public ArrayList<Client> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

      // A WarningException from the search is turned into a null result instead of being
      // propagated.
      try {
         return getCollectionForSearchField(null, trans, sc);
      } catch (WarningException we) {
         return null;
      }
   }

   @Override
   public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      int idx;
      try {
         // "0 = 0" keeps the statement valid when " AND ..." conditions are appended.
         String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME from CLIENT C where 0 = 0 ";
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }
         stmt = con.prepareStatement(sqlStatement);
         if (sqlWhere != null) {
            doBindVariables(stmt, sc);
         }
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());
         //Load Client specific fields
         while (rs.next()) {
            idx = 1;
            long id = rs.getLong(idx++); // id
            Client c = new Client(id);
            c.setCustomer(new Customer(rs.getLong(idx++)));
            c.setClientNumber(rs.getLong(idx++));
            c.setName(rs.getString(idx++));
            al.add(c);
         }
      } catch (Exception e) {
         // On failure the list built so far is returned. If the error came before the list was
         // created, null is returned.
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;

   }

   @Override
   public Client getClientByID(Transaction trans, long id) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement = getSQLSelectOneRecord();
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, id);
         rs = stmt.executeQuery();
         // An empty result is reported as an SQLException carrying the NO_DATA_FOUND state, so the
         // exception handler can treat it as "not found".
         if (!rs.next()) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
         return getClientFromRS(rs);
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   /**
    * This reads 23 consecutive columns starting at index. From index 4 it returns 27, which
    * getClientFromRS relies on.
    */
   private int loadClientFromRS(ResultSet rs, Client client, int index) throws SQLException {
      // load general Client attributes
      client.setCustomer(new Customer(rs.getLong(index++)));// Customer_ID
      client.setClientNumber(rs.getLong(index++));
      client.setLegacyCode(rs.getString(index++));
      client.setName(rs.getString(index++));
      client.setSearchName(rs.getString(index++));
      client.setFirstName(rs.getString(index++));
      client.setGender(rs.getByte(index++));
      client.setEmail(rs.getString(index++));
      client.setPhoneNumber(rs.getString(index++));
      client.setMobilePhoneNumber(rs.getString(index++));

      // getLong yields 0 for SQL NULL, so wasNull decides whether the client has a flag.
      long id2 = rs.getLong(index++);
      if (rs.wasNull()) {
         client.setFlag(null);
      } else {
         client.setFlag(new Flag(id2));
      }

      client.setFlagStartDate(rs.getDate(index++));
      client.setDateActive(rs.getDate(index++));
      client.setDateInactive(rs.getDate(index++));

      client.setRemark(rs.getString(index++));
      client.setClientType(rs.getInt(index++));
      client.setPresortNumber(rs.getInt(index++));
      client.setShortCountCode(rs.getString(index++));
      client.setPublicServiceNumber(rs.getString(index++));
      client.setAllowOneTimeCharge(rs.getInt(index++));
      client.setOneTimeCharge(rs.getInt(index++));
      client.setBudgetClient(rs.getInt(index++));
      client.setAdminNumber(rs.getString(index++));
      return index;
   }

   /**
    * This reads 9 consecutive columns. From 27 it returns 36, the first private-person column.
    */
   private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
      cr.setLabelName(rs.getString(index++));
      cr.setBirthDate(rs.getDate(index++));
      cr.setDeceseadDate(rs.getDate(index++));
      cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));

      // A NULL category leaves the category as null rather than pointing it at id 0.
      long id = rs.getLong(index++);

      if (rs.wasNull()) {
         cr.setClientCategory(null);
      } else {
         cr.setClientCategory(new ClientCategory(id));
      }
      cr.setSystemUserID(rs.getLong(index++));
      cr.setTimestamp(rs.getTimestamp(index++));
      cr.setLaundryServicesParticipant(rs.getString(index++).equals("Y"));
      cr.setNumberOfLocations(rs.getInt(index++));

      return index;
   }

   private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
      cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
      long id = rs.getLong(index++);
      if (rs.wasNull()) {
         cpp.setDeliveryPoint(null);
      } else {
         cpp.setDeliveryPoint(new DeliveryPoint(id));
      }
      cpp.setSystemUserID(rs.getLong(index++));
      cpp.setTimestamp(rs.getTimestamp(index++));
      return index;
   }

   /**
    * When there is no flag, its code and description columns are still skipped. This keeps every
    * following index aligned.
    */
   private int loadClientFKFromRS(ResultSet rs, Client client, int index) throws SQLException {
      // load FK relationships (optionals):
      // flag
      if (client.getFlag() != null) {
         client.getFlag().setCode(rs.getString(index++));

         DescriptionObject flagDesc = new DescriptionObject();
         flagDesc.setLanguage(getSession().getCurrentLanguage());
         flagDesc.setDescription(rs.getString(index++));
         client.getFlag().addDescription(flagDesc);
      } else {
         index++;
         index++;
      }
      return index;
   }

   private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
      cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
      cr.getDepartmentRoom().setActive(("Y".equals(rs.getString(index++))));
      cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
      cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++)); // department number
      cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++)); // department description

      // ClientCategory
      if (cr.getClientCategory() != null) {
         cr.getClientCategory().setCategoryCode(rs.getString(index++));
         cr.getClientCategory().setDescription(rs.getString(index++));
      } else {
         // These two skipped columns are the category code and description, kept so later reads
         // stay in place.
         index++;
         index++;
      }
      return index;
   }

   /**
    * This consumes 4 columns (id, code, description, active) whether or not a category exists. A
    * NULL id skips the remaining 3.
    */
   private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
      if (cr.getBillingInfo() == null) {
         cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
      }

      long id = rs.getLong(index++); // ClientInvoiceCategory id

      if (rs.wasNull()) {
         cr.getBillingInfo().setInvoiceCategory(null);
         index++;
         index++;
         index++;
      } else {
         cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
         cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
         cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
         cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
      }
      return index;
   }

   /**
    * When there is no delivery point, its two columns are skipped so that the department columns
    * are still read at the right positions.
    */
   private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
      cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
      cpp.getDistributionPoint().setDescription(rs.getString(index++));
      if (cpp.getDeliveryPoint() != null) {
         cpp.getDeliveryPoint().setCode(rs.getString(index++));
         cpp.getDeliveryPoint().setDescription(rs.getString(index++));
      } else {
         index++;
         index++;
      }
      cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
      cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++)); // department number
      cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++)); // department description
      return index;
   }

   private Client getClientFromRS(ResultSet rs) throws SQLException {
      Client client = null;
      // assign concrete client by checking if id is present in RESIDENT or
      // PRIVATEPERSON table;
      // (id itself is always a fixed attribute for identifying the rows in
      // the CLIENT table)
      long id = rs.getLong(1);// CLIENT.CLIENT_ID
      // Only the NULL state of column 2 is needed, so its value is not used. If both subtype ids
      // are present, the client is treated as a resident.
      rs.getLong(2);// RESIDENT.CLIENT_ID
      if (!rs.wasNull()) {
         client = new ClientResident(id);
      } else {
         id = rs.getLong(3);// PRIVATEPERSON.CLIENT_ID
         if (rs.wasNull()) {
            // A client row with neither a resident nor a private-person counterpart is treated as
            // a data inconsistency.
            throw new RuntimeException("Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
         }
         client = new ClientPrivatePerson(id);
      }
      // attribute position in rs: (attributes are extracted by fixed indexes -
      // not by SQL column name)
      int index = 4; // start index after client.ID,resident.ID,....
      index = loadClientFromRS(rs, client, index);
      if (client instanceof ClientResident) {
         // The columns are fixed positions. Resident attributes always start at 27 (4 + 23 client
         // columns), and private-person attributes at 36 (27 + 9 resident columns), so both column
         // sets are present in every row.
         index = 27;
         ClientResident cr = (ClientResident) client;
         index = loadResidentFromRS(rs, cr, index);
      }
      if (client instanceof ClientPrivatePerson) {
         index = 36;
         ClientPrivatePerson cpp = (ClientPrivatePerson) client;
         index = loadPrivatePersonFromRS(rs, cpp, index);
      }
      return client;
   }

   @Override
   public void loadInfo(Connection conn, PreparedStatement stmt, Client po)
           throws Exception {
      // Rows are loaded only through getClientByID, because the concrete subtype is decided from
      // the row itself.
      throw new UnsupportedOperationException("Call getClientByID instead !!!");
   }

   @Override
   public void loadDetails(Transaction trans, Client po) throws ServerArchipelException {
      Client client = po;
      // ClientResident (with ClientCategory)
      // ----------------
      if (client instanceof ClientResident) {
         ClientResident cr = (ClientResident) client;
         pdDepartmentRoom.loadInfo(trans, cr.getDepartmentRoom());
         // The department is loaded after the room because it is reached through the room just
         // loaded. The same applies to the distribution point below.
         pdDepartment.loadInfo(trans, cr.getDepartmentRoom().getDepartment());
         if (cr.getClientCategory() != null) {
            pdClientCategory.loadInfo(trans, cr.getClientCategory());
         }
         cr.setAllContactPersons(pdClientContactPerson.loadAll(trans, cr.getID()));
      }
      // ----------------
      // ClientPrivatePerson
      // ----------------
      if (client instanceof ClientPrivatePerson) {
         ClientPrivatePerson cpp = (ClientPrivatePerson) client;
         pdDistributionPoint.loadInfo(trans, cpp.getDistributionPoint());
         pdDepartment.loadInfo(trans, cpp.getDistributionPoint().getDepartment());
         if (cpp.getDeliveryPoint() != null) {
            pdDeliveryPoint.loadInfo(trans, cpp.getDeliveryPoint());
            // The delivery address is loaded only after the delivery point that references it.
            pdAddress.loadInfo(trans, cpp.getDeliveryPoint().getDeliveryAddress());
         }
      }
      // Client
      // -------
      // Billing Address
      client.setBillingInfo(new ClientBillingInfo(client.getID()));
      // Billing details are loaded only when the base billing row exists. Otherwise billing info
      // stays null.
      try {
         pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());
         pdClientBillingInfo.loadDetails(trans, client.getBillingInfo());
      } catch (NoDataFoundException ndfe) {
         client.setBillingInfo(null);
      }
      // Finishing Methods
      client.setAllFinishingMethods(pdClientFinishingMethod.loadAll(trans, client.getID()));

      if (client.getFlag() != null) {
         pdFlag.loadInfo(trans, client.getFlag());
      }
      if (client.getCustomer() != null) {
         client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(trans, client.getCustomer().getID()));
      }     
      // Flex dialog fields
      if (hasFlexFields()) {
         // Flex fields are stored under the owner type "Client" together with the client id.
         client.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, client.getID(), "Client"));
      }      
   }

   @Override
   public long createInfo(Transaction trans, Client obj) throws ServerArchipelException {
      // Link rows are written after the client row, so they can use the id it produced.
      long id = super.createInfo(trans, obj);
      // insert row(s) in the some link table(s)
      createLink(trans, obj);
      return id;
   }

   @Override
   public void storeInfo(Transaction trans, Client obj) throws ServerArchipelException {
      super.storeInfo(trans, obj);
      // store row(s) in the some link table(s)
      storeLink(trans, obj);
   }

   @Override
   public void remove(Transaction trans, long id) throws ServerArchipelException {
      // remove row(s) in the some link table(s)
      removeLink(trans, id);
      super.remove(trans, id);
   }

   @Override
   public long create(Connection conn, PreparedStatement stmt, Client po, long sysUserID) throws Exception {
      // The shared CLIENT row is written first. The subtype row for a resident or private person
      // is then inserted separately on the same connection.
      long id = createOrStore(conn, stmt, po, sysUserID, true);

      PreparedStatement stmt1 = null;
      new Timestamp(System.currentTimeMillis());
      try {
         // inherited client specific inserts ....
         //
         // ClientResident
         if (po instanceof ClientResident) {
            stmt1 = conn.prepareStatement(getSQLInsertResident());
            createOrStoreResident(conn, stmt1, po, sysUserID, true);
         }
         // ClientPrivatePerson
         if (po instanceof ClientPrivatePerson) {
            stmt1 = conn.prepareStatement(getSQLInsertPrivatePerson());
            createOrStorePrivatePerson(conn, stmt1, po, sysUserID, true);
         }
      } catch (Exception ex) {
         ExceptionHandlerServer.handle(ex);
      } finally {
         if (stmt1 != null) {
            stmt1.close();
         }
      }
      return id;
   }
}
