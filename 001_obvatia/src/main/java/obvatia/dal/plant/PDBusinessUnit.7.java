package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Connection;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit
    extends PersistenceDelegate<BusinessUnit>
    implements IPDBusinessUnit {

  protected void actionsBeforeRemovePO(Transaction trans, long id) throws
      ServerArchipelException {
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement(
          "SELECT CODE FROM BUSINESSUNIT WHERE " +
          "BUSINESSUNIT_ID = ? ");
      stmt.setLong(1, id);

      //Execute the sql statement
      rs = stmt.executeQuery();

      if (rs.next()) {
        setSessionVariable("businessUnitCode",
                           rs.getString(1)
          );
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());

    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
  }

  protected void actionsAfterRemovePO(Transaction trans, long id) throws
      ServerArchipelException {

    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;

    try {

      String sqlStr = "";
      String endStr = "";

      if (isOracleServer()) {
        sqlStr = "drop sequence ";
        endStr = "";
      }
      else {
        sqlStr = "delete from mssql_sequence where sequence_name = '";
        endStr = "'";
      }

      String buCode = (String) getSessionVariable("businessUnitCode", "");
      // Escape quotes so the code cannot break out of the SQL literal
      if (buCode != null) {
        buCode = buCode.replace("'", "''");
      }

      //Drop delivery note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_DELIVERYNOTE" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop consignment sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_CONSIGNMENT" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop weighing ticket sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_WEIGHINGTICKET" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop invoice note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_INVOICE" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop statement note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_STATEMENT" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop soil ticket sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_SOILTICKET" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop remittance batch sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_REMITBATCH" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop contact manager sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_CONTACTMGR" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Workorder sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WORKORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Purchaseorder sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_PURCHASEORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Clientinvoice sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_CLIENTINVOICE" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Pick list sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_PICKLIST" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Web order sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WEBORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Reference number sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WOREFERENCENUMBER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Print invoices infile sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_EXTPRINTINVOICES" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Shipment list sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_SHIPMENTLIST" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();
      
      //Drop clean room batch number sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_CLEANROOMBATCHNR" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

    }
    catch (java.sql.SQLException se) {
      // SQL errors while removing the sequences are ignored
    }
    finally {

      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }

  }

  public String getDBColumnByProperty(String property) {
    if (property.equals("code")) { // Do not replace with .equalsIgnoreCase
      return "B.CODE";
    }

    if (property.equals("description")) { // Do not replace with .equalsIgnoreCase
      return "B.DESCRIPTION";
    }

    if (property.equals("packnotenumberprefix")) { // Do not replace with .equalsIgnoreCase
        return "B.PACKNOTENUMBERPREFIX";
     }

    if (property.equals("division")) { // Do not replace with .equalsIgnoreCase
      return PersistenceDelegate.getCFsDescriptionSubSelect(
          "B.DIVISION_ID",
          "DIVISION",
          String.valueOf(
          getSession().getCurrentLanguage().getID()));
    }

    if (property.equals("region")) { // Do not replace with .equalsIgnoreCase
      return PersistenceDelegate.getCFsDescriptionSubSelect(
          "B.REGION_ID",
          "REGION",
          String.valueOf(
          getSession().getCurrentLanguage().getID()));
    }

    if (property.equals("plant")) { // Do not replace with .equalsIgnoreCase
      return "PLANT.NAME";
    }

    if (property.equals("plantID")) { // Do not replace with .equalsIgnoreCase
      return "B.PLANT_ID";
    }

    if (property.equals("orservicingbu")) { // Do not replace with .equalsIgnoreCase
      return "B.orservicingbu";
    }

    throw new IllegalArgumentException("Wrong property : " + property);
  }

  @Override
  public BusinessUnit getFirstBusinessUnitOfPlant(Transaction trans,
                                                   long plantID) throws
      ServerArchipelException {

    BusinessUnit businessUnit = null;
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      String sqlStatement =
          "select b.businessunit_id, b.code, p.code, p.name \n" +
          "  from businessunit b, plant p\n" +
          " where b.plant_id = ?\n" +
          "   and b.plant_id = p.plant_id\n" +
          " order by b.businessunit_id\n";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, plantID);

      rs = stmt.executeQuery();

      if (rs.next()) {

        //Set nullable ID
        int index = 1;
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          businessUnit = new BusinessUnit(id);
          businessUnit.setPlant(new Plant(plantID));
        } else {
          return businessUnit;
        }

        businessUnit.setCode(rs.getString(index++));
        businessUnit.getPlant().setCode(rs.getString(index++));
        businessUnit.getPlant().setName(rs.getString(index++));
      } else {
        return businessUnit;
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnit;

  }

  
  public boolean hasSequences(Transaction trans, String buCode) throws
      ServerArchipelException {
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "";
      if (isOracleServer()) {
        sqlStatement =
            " SELECT 1 FROM DUAL WHERE EXISTS( select * from user_sequences s where ";
      }
      else {
        sqlStatement = " SELECT 1 FROM BUSINESSUNIT WHERE EXISTS( select * from mssql_sequence s where ";
      }

      // Escape quotes so the code cannot break out of the SQL literals
      if (buCode != null) {
        buCode = buCode.replace("'", "''");
      }

      //Delivery note
      String hlpStr = "s.sequence_name = ";
      sqlStatement += hlpStr + "'" + "SEQ_DELIVERYNOTE" + "_" + buCode + "' OR ";

      //Consignment note
      sqlStatement += hlpStr + "'" + "SEQ_CONSIGNMENT" + "_" + buCode + "' OR ";

      //Weighing ticket
      sqlStatement += hlpStr + "'" + "SEQ_WEIGHINGTICKET" + "_" + buCode + "' OR ";

      //Invoices
      sqlStatement += hlpStr + "'" + "SEQ_INVOICE" + "_" + buCode + "' OR ";

      //Statement
      sqlStatement += hlpStr + "'" + "SEQ_STATEMENT" + "_" + buCode + "' OR ";

      //Soil ticket
      sqlStatement += hlpStr + "'" + "SEQ_SOILTICKET" + "_" + buCode + "' OR ";

      //Remittance batch
      sqlStatement += hlpStr + "'" + "SEQ_REMITBATCH" + "_" + buCode + "' OR ";

      //ContactMgr
      sqlStatement += hlpStr + "'" + "SEQ_CONTACTMGR" + "_" + buCode + "' OR ";

      //Work order
      sqlStatement += hlpStr + "'" + "SEQ_WORKORDER" + "_" + buCode + "' OR ";
      
      //Unique item
      sqlStatement +=hlpStr + "'SEQ_UNIQUEITEM_" + buCode + "' OR ";
      
      //Purchase order
      sqlStatement += hlpStr + "'" + "SEQ_PURCHASEORDER" + "_" +
          buCode + "' OR ";

      //Client invoice
      sqlStatement += hlpStr + "'" + "SEQ_CLIENTINVOICE" + "_" +
          buCode + "' OR ";

      //Client delivery note
      sqlStatement += hlpStr + "'" + "SEQ_CLIENTDELNOTE" + "_" +
          buCode + "' OR ";

      //Pick list
      sqlStatement += hlpStr + "'" + "SEQ_PICKLIST" + "_" +
          buCode + "' OR ";

      //Web order
      sqlStatement += hlpStr + "'" + "SEQ_WEBORDER" + "_" +
          buCode + "' OR ";

      //Reference number
      sqlStatement += hlpStr + "'" + "SEQ_WOREFERENCENUMBER" + "_" +
          buCode + "' OR ";

      //Print invoices infile
      sqlStatement += hlpStr + "'" + "SEQ_EXTPRINTINVOICES" + "_" +
          buCode + "' OR ";

      //Shipment list
      sqlStatement += hlpStr + "'" + "SEQ_SHIPMENTLIST" + "_" +
          buCode + "' OR ";
      
      //Cleanroombatchnumber
      sqlStatement += hlpStr + "'" + "SEQ_CLEANROOMBATCHNR" + "_" +
          buCode + "' )";

      stmt = con.prepareStatement(sqlStatement);

      //Execute the sql statement
      rs = stmt.executeQuery();

      if (rs.next()) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }

  public java.util.ArrayList getAllBUPerSystemUser(Transaction trans, String minPlantCode,
                                                  String maxPlantCode, String minBUCode,
                                                  String maxBUCode) throws
      ServerArchipelException {
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.ArrayList dataArray = new java.util.ArrayList();

    try {
      long sysUserID = trans.getSysUserID();
      java.sql.Connection con = trans.getConnection();

      String sqlStatement =
          "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, "
          + "P.CODE, P.NAME from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, "
          + "SYSTEMUSER S, PLANT P where S.SYSTEMUSER_ID = ? "
          + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
          + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
          + "       and B.PLANT_ID = P.PLANT_ID "
          + "      AND P.CODE >= ? AND P.CODE <= ? "
          + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sysUserID);
      stmt.setString(2, minPlantCode);
      stmt.setString(3, maxPlantCode);
      stmt.setString(4, minBUCode);
      stmt.setString(5, maxBUCode);

      rs = stmt.executeQuery();

      while (rs.next()) {
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit();

        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));

        obvatia.bl.plant.Plant p = new obvatia.bl.plant.Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);

        dataArray.add(bu);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
    return dataArray;
  }

  public java.util.ArrayList getAllBUDefinedAsInvoiceForPlant(Transaction trans, long plantID)
      throws
      ServerArchipelException {
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.ArrayList dataArray = new java.util.ArrayList();

    try {
      trans.getSysUserID();
      java.sql.Connection con = trans.getConnection();

      String sqlStatement = "select distinct b.* from businessunitactivities ba, businessunit b " +
          "where ba.invoicedbybusinessunit_id = b.businessunit_id " +
          "and b.plant_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit();

        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));

        obvatia.bl.plant.Plant p = new obvatia.bl.plant.Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);

        dataArray.add(bu);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
    return dataArray;
  }

  private void checkBUNoteNumberPrefix(Transaction trans,
                                    BusinessUnit bu) throws
      ServerArchipelException {

    Connection conn = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    String prefixValue = null;

    String[] prefix = {"PACKNOTENUMBERPREFIX",
    				   "WEIGHINGTICKETNUMBERPREFIX",
    				   "CONSIGNMENTNOTENUMBERPREFIX",
    				   "INVOICENUMBERPREFIX",
    				   "REMITBATCHNUMBERPREFIX",
    				   "STATEMENTNUMBERPREFIX",
    				   "SOILTICKETNUMBERPREFIX",
    				   "CONTACTMGRNUMBERPREFIX",
    				   "WORKORDERNUMBERPREFIX",
    				   "PURCHASEORDERNUMBERPREFIX",
    				   "CLIENTDELNOTENUMBERPREFIX",
    				   "CLIENTINVOICEPREFIX",
    				   "PICKLISTNUMBERPREFIX",
    				   "WEBORDERNUMBERPREFIX"
    				   };
    
    // Verify that each prefix is not used by another business unit
    try {
    	for (int i=0; i < prefix.length; i++) {
    		// Close the previous statement
    		DbUtils.close(stmt);
    		
    		stmt = conn.prepareStatement(
    				"select count(*) from businessunit where " + 
    				prefix[i] + " = ? "
    				+ ((bu.getID() > 0) ?	"and businessunit_id != ?" : ""));
    			prefixValue = getPrefixValue(bu, prefix[i]);
    			stmt.setString(1, prefixValue);
    	
        if (bu.getID() > 0) {
      	stmt.setLong(2, bu.getID());
        }

        rs = stmt.executeQuery();

      if (rs.next()) {
        if (rs.getLong(1) > 0) {
          throw new UniqueConstrainedException("",
                                               getResourceBundle().getString(
              "msgA_combination_of") + " (" + prefix[i] + ") " +
                                               getResourceBundle().getString(
              "msgAlready_exists"));
        }
      }
      else {
        // count(*) should always return a row
        throw new ExhaustedResultSetException(getResourceBundle().getString(
            "No_data_found")
            );
      }
    }
  }  catch (java.sql.SQLException sqle) {
    ExceptionHandlerServer.handle(sqle);
  }
  finally {
    try {
      DbUtils.close(rs, stmt);
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
  }
  }

}
