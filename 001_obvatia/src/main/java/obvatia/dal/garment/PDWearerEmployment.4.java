package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

  /**
   * Gets ALL short WEAREREMPLOYMENTS for a customer, build in DTO objects.
   *
   */
  public ArrayList getShortWearerEmploymentsForCustomer(Transaction trans, long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ABSArrayList al = null;
    try {
      String sqlStatement = "select WEARER.WEARER_ID, "
                          + "  WEARER.WEARERNUMBER, WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME, "
                          + " WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.SEX, WEARER.DUMMYFORPOOL, "
                          + " WEARER.DATEACTIVE, WEARER.DATEINACTIVE, WEARER.REMARK, "
                          + " WEARER.FLAG_ID, "
                          + " WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, "
                          + " DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, "
                          + " LOCKER.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, "
                          + " GARMENTDISPENSER.GARMENTDISPENSER_ID, GARMENTDISPENSER.CODE, GARMENTDISPENSER.DESCRIPTION, "
                          + " WEARERFUNCTION.WEARERFUNCTION_ID, WEARERFUNCTION.CODE, WEARERFUNCTION.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
                          + " WEAREREMPLOYMENT.SYSTEMUSER_ID, WEAREREMPLOYMENT.TIMESTAMP, "
                          + " WEAREREMPLOYMENT.DELIVERYPOINT_ID, DELIVERYPOINT.Code, DELIVERYPOINT.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.DISPENSECREDIT, "
                          + " WEARER.FIRSTNAME,"
                          + " WEAREREMPLOYMENT.CARDNUMBER, "
                          + " DP2.DELIVERYPOINT_ID, DP2.CODE, DP2.DESCRIPTION, "
                          + " DP3.DELIVERYPOINT_ID, DP3.CODE, DP3.DESCRIPTION, "
                          + " DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, "
                          + "  CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION " 
                          + " , wearerflag.code, (select flag_desc.description from flag_desc where flag_desc.flag_id = wearer.flag_id and flag_desc.language_id = ?)"
                          + " , WEFL.FLAG_ID, WEFL.CODE, WEFL.TRANSFER, AUTOFL.AUTOMATICFLAG_ID, AUTOFL.TRANSFERABLE"
                          + ", WEAREREMPLOYMENT.EXTERNALLOCKER_ID "
                          + ", EXTERNALLOCKER.BANK, EXTERNALLOCKER.LOCKER "
                          + " from WEAREREMPLOYMENT "
                          + "         left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID)"
                          + "on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID "
                          + "         left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID "
                          + "         left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID "
                          + "        left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID "
                          + "        left outer join DELIVERYPOINT on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID "
                          + "        left outer join (FLAG wefl left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n"
                          + "                         on WEAREREMPLOYMENT.FLAG_ID = wefl.FLAG_ID  \n"
                          + " , WEARER left outer join FLAG wearerflag on wearer.flag_id = wearerflag.flag_id , DEPARTMENT,"
                          + " DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC, COSTCENTER CC2 "
                          + " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
                          + " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                          + " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
                          + " AND DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
                          + " AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID "
                          + " AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";

      long plantdepID = 0;
      if (sc != null && sc.getConditionForField("department.plantdepartment") != null) {
        plantdepID = ((Long)sc.getConditionForField("department.plantdepartment").value).longValue();
        // the condition is handled here, so remove it from the criteria
        sc.removeCondition(sc.getConditionForField("department.plantdepartment"));
        
        // The plant department id is pasted into the SQL as text. A department with no plant
        // department of its own (null or 0) falls back to its customer's plant department.
        sqlStatement = sqlStatement + " AND ((nvl(DEPARTMENT.PLANTDEPARTMENT_ID, 0) = 0 and CUSTOMER.PLANTDEPARTMENT_ID = " + String.valueOf(plantdepID) + ") or (DEPARTMENT.PLANTDEPARTMENT_ID = " + String.valueOf(plantdepID) + "))";
      }
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      if (onlyActive) {
        sqlStatement = sqlStatement + " and ? between WEARER.DATEACTIVE and WEARER.Dateinactive ";
      }
      // customer
      sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
      // order
      sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER ");
      stmt = con.prepareStatement(sqlStatement);
      // Set variables
      int idx = 1;
      // The language placeholder sits in the select list's flag description subquery, so it must
      // be bound first, ahead of any where-clause parameters.
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());  // language for the description of the flag
      if (sqlWhere != null) {
        doBindVariables(idx, stmt, sc);
        // Jumps past the language parameter and every criteria condition. With 3 conditions, the
        // date or customer parameter goes to index 5. This assumes each condition binds exactly
        // one placeholder.
        idx = sc.getNoConditions() + 2;
      }
      if (onlyActive) {
        // Today's date as a java.sql.Date. The wearer must be active on it, with both the
        // DATEACTIVE and DATEINACTIVE bounds included.
        stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      }
      stmt.setLong(idx++, customerID);

      // Query DB and fill the collection with DTO objects.
      rs = stmt.executeQuery();

      // The fetch size is only used as an initial capacity hint, not as a row count.
      al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
      long id = -1;
      DTOWearerSmall dtoWearerSmall = null;
      DTOCode dtoWearerFlag = null;
      DTONumber dtoDept = null;
      DTOCode dtoWearerFunction, dtoDeliveryPoint, dtoLocker, dtoExternalLocker, lockerDeliveryPoint;
      DTOCode garmentDispenser, garmentDispenserDeliveryPoint;
      DTOWearerEmploymentSmall dtoWearerEmploymentSmall = null;
      while (rs.next()) {
        dtoWearerFlag = null;
        // Flag id sits in column 12; code and description come from columns 51 and 52, the flag
        // join and the per-language subselect. A null or non-positive id leaves the wearer without
        // a flag.
        id = rs.getLong(12);
        if (!rs.wasNull() && id > 0) {
          dtoWearerFlag = new DTOCode(id, rs.getString(51), rs.getString(52));
        }
        // The SEX and DUMMYFORPOOL columns are read without a null check. An empty or null sex, or
        // a null pool flag, throws, and the catch below hands that to the exception handler.
        dtoWearerSmall = new DTOWearerSmall(rs.getLong(1), rs.getString(11), rs.getDate(10), rs.getLong(2), rs.getString(4),
                                     rs.getString(3), rs.getString(5), rs.getString(6), rs.getString(7).charAt(0), rs.getString(8).equals("Y"),
                                     rs.getDate(9), dtoWearerFlag, rs.getString(34));

        dtoDept = new DTONumber(rs.getLong(15), rs.getLong(16), rs.getString(17));
        dtoWearerFunction = null;
        id = rs.getLong(24);
        if (!rs.wasNull()) {
          if (id > 0)
            dtoWearerFunction = new DTOCode(id, rs.getString(25), rs.getString(26));
        }
        dtoDeliveryPoint = null;
        id = rs.getLong(30);
        if (!rs.wasNull()) {
          if (id > 0)
            dtoDeliveryPoint = new DTOCode(id, rs.getString(31), rs.getString(32));
        }
        dtoLocker = null;
        id = rs.getLong(18);
        lockerDeliveryPoint = null;
        if (!rs.wasNull() && id > 0) {
          dtoLocker = new DTOCode(id, rs.getString(19), rs.getString(20));
          // The locker's delivery point is built whenever a locker exists, even if the outer join
          // found no delivery point. In that case its id reads as 0 and code and description are
          // null.
          lockerDeliveryPoint = new DTOCode(rs.getLong(36), rs.getString(37), rs.getString(38));
        }
        dtoExternalLocker = null;
        id = rs.getLong(58);
        if (!rs.wasNull() && id > 0) {
          dtoExternalLocker = new DTOCode(id, rs.getString(59), rs.getString(60));
        }
        garmentDispenser = null;
        garmentDispenserDeliveryPoint = null;
        id = rs.getLong(21);
        if (!rs.wasNull() && id > 0) {
          garmentDispenser = new DTOCode(id, rs.getString(22), rs.getString(23));
          // Same rule as for the locker: the dispenser's delivery point is always built for an
          // existing dispenser, so a missing one shows up with id 0.
          garmentDispenserDeliveryPoint = new DTOCode(rs.getLong(39), rs.getString(40), rs.getString(41));
        }

        dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(rs.getLong(13),
                                                        dtoWearerSmall,
                                                        dtoDept,
                                                        rs.getShort(14),
                                                        dtoWearerFunction,
                                                        dtoDeliveryPoint,
                                                        new DTONumber(rs.getLong(27), rs.getLong(42), rs.getString(43)),
                                                        new DTOCode(rs.getLong(48), rs.getString(49), rs.getString(50)),
                                                        dtoLocker, lockerDeliveryPoint,
                                                        garmentDispenser, garmentDispenserDeliveryPoint,
                                                        rs.getInt(33), rs.getString(35), dtoExternalLocker, 'X');
        dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(28));
        dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(29));
        // flag of the employment
        Flag fl = new Flag(rs.getLong(53));
        fl.setCode(rs.getString(54));
        fl.setTransfer(rs.getInt(55));
        long idAutoFlag = rs.getLong(56);
        // wasNull refers to the AUTOMATICFLAG_ID just read; it is not null only when the flag has
        // an automatic flag row.
        if (!rs.wasNull()) { // has automatic flag?
          AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
          autoFl.setTransferable(rs.getString(57).equals("Y"));
          fl.setAttachedAutoFlag(autoFl);
          fl.setAutoFlag(true);
        } else {
          fl.setAutoFlag(false);
        }
        dtoWearerEmploymentSmall.setFlag(fl);

        // Stops reading as soon as the list refuses an element, so the result may be cut short.
        if (!al.add(dtoWearerEmploymentSmall))
          break;
      }
    } catch (Exception e) {
      // Any failure goes to the handler. If it returns instead of throwing, the method returns the
      // list built so far, or null when the failure came before the list was created.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Gets all WEAREREMPLOYMENTS with administration number, build in DomainObjects.
   *
   */
  @Override
  public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      // Get database connection from the pool
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getWearerAdminSearch(trans, adminnumber, businessunit_ID, sc);
    } finally {
      // Released even when the query throws. A trans that is still null, because getTransaction
      // failed, is passed on as is.
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  /**
   * Gets all WEAREREMPLOYMENTS with administration number, build in DomainObjects.
   *
   */
  public ArrayList getWearerAdminSearch(Transaction trans, String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME, "
                            + " W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER,"
                            + " C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME,"
                            + "C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY"
                            + " from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A "
                            + " where WEMP.WEARER_ID = W.WEARER_ID and "
                            + "W.CUSTOMER_ID = C.CUSTOMER_ID and "
                            + "  C.VISITADDRESS_ID = A.ADDRESS_ID ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // The concatenation has no leading space, so this assumes the previous fragment ends in a
      // space. Both the base statement and the criteria branch do end that way.
      sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? AND "
                     + "W.CUSTOMEREMPLOYEENUMBER = ? ";
      sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");
      stmt = con.prepareStatement(sqlStatement);
      // Set variables
      int idx = 1;
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
        // Unlike the customer query, this one has no leading fixed parameter, so the next index is
        // conditions + 1. With 2 conditions, businessunit_ID binds at 3.
        idx = sc.getNoConditions() + 1;
      }
      stmt.setLong(idx++, businessunit_ID);
      stmt.setString(idx++, adminnumber);

      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        Wearer wearer = new Wearer(id);
        wearer.setWearerNumber(rs.getLong(2));
        wearer.setSearchName(rs.getString(3));
        wearer.setFullName(rs.getString(4));
        wearer.setCustomerEmployeeNumber(rs.getString(5));
        wearer.setDateActive(rs.getDate(6));
        wearer.setDateInactive(rs.getDate(7));
        id = rs.getLong(8);
        WearerEmployment we = new WearerEmployment(id);
        we.setSequenceNumber(rs.getShort(9));
        id = rs.getLong(10);
        Customer cust = new Customer(id);
        cust.setNumber(rs.getLong(11));
        cust.setSearchName(rs.getString(12));
        cust.setName(rs.getString(13));
        // A null ACTIVE column throws here; only the value "Y" counts as active.
        cust.setActive(rs.getString(14).equals("Y"));
        cust.setDateActive(rs.getDate(15));
        cust.setDateInactive(rs.getDate(16));
        id = rs.getLong(17);
        // A visit address id of 0 means no address. Because of the inner join on ADDRESS, such
        // rows only appear if an address row with id 0 exists.
        if (id == 0) {
          cust.setVisitAddress(null);
        } else {
          Address address = new Address(id);
          address.setCity(rs.getString(18));
          cust.setVisitAddress(address);
        }
        wearer.setCustomer(cust);
        we.setWearer(wearer);

        // 'X' marks the object as already existing in the database.
        we.setDbFlag('X'); // set flag, you only need to check on 'X' (exists)
        al.add(we);
      }
    } catch (SQLException e) {
      // Only SQLException is caught here. A runtime failure, such as a null ACTIVE column,
      // propagates to the caller.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns the number of WEAREREMPLOYMENT belonging to WEARER
   *
   */
  @Override
  public int getNumberOfEmployments(Transaction trans, long wearerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement = "select count(*) "
                          + "  from WEAREREMPLOYMENT "
                          + "  where WEAREREMPLOYMENT.WEARER_ID = ?  ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        // count(*) always returns one row, so this is 0 only when the wearer has no employments.
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no;
  }

  /**
   * Returns the End/Next available sequence-number to use
   *
   */
  public int getFirstAvailableSequence(Transaction trans, long wearerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement = "select WE.SEQUENCENUMBER "
                            + "  from WEAREREMPLOYMENT WE "
                            + "  where WE.WEARER_ID = ? and "
                            + " not exists (select WE_next.SEQUENCENUMBER "
                            + " from WEAREREMPLOYMENT WE_next "
                            + "  where WE_next.WEARER_ID = ? and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1) order by"
                            + " WE.SEQUENCENUMBER asc ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();
      // Rows are sorted ascending, so the first one is the lowest sequence number with no
      // successor, which is the end of the first unbroken run. For sequences 1,2,4 the result is
      // 2, returned as 3.
      if (rs.next()) { // only the first one
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // With no employments no row comes back and 1 is returned. If sequence numbers start above 1,
    // for example 3,4, the result is 5, not 1.
    return no + 1;
  }

}
