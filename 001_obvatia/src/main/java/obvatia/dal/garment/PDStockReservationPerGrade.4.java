package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade>
implements IPDStockReservationPerGrade{

	private IPDProductSize pdProductSize;

	
  /**
   * Returns the non-unique quantity on stock for a product and size within the current business
   * unit's stockrooms, summed over all grades up to priorityGrade. unfinishedSizeID and
   * stockroomId take part only when above -1.
   */
  @Override
  public long getNUQuantityOnStock(Transaction trans, long productID,
      long sizeID, long customerID, int priorityGrade,
      long unfinishedSizeID, boolean addAlternativeSizes, long stockroomId)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long standardSizeID = -1;

    try {
      if (addAlternativeSizes) {
        ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
        if (standardSize != null) {
          standardSizeID = standardSize.getID();
        }
      }
      boolean nonUniquePerLocation = isStoreNonUniquePerLocation();

      String sqlStatement = "select " +
          (nonUniquePerLocation ? " SUM(SQ.QTYNONUNIQUE) " : " sum(SRG.QTYNONUNIQUE) ") +
          "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, " +
              "QUALITYGRADE QG, " +
              "SIZEDEFINITION SD, STOCKROOM SR, STOCKROOMSSERVICINGBU SRBU " +
              (nonUniquePerLocation ? " , STOCKQUANTITY SQ " : "") +
          "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " +
              "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and " +
              "SDI.STOCKROOM_ID = SR.STOCKROOM_ID and " +
              "SRBU.BUSINESSUNIT_ID = ? AND " +
              "SDI.STOCKROOM_ID = SRBU.STOCKROOM_ID and " +
              "SDI.PRODUCT_ID = ? and " +
              "(SDI.SIZEDEFINITION_ID IN (?" + (unfinishedSizeID > -1 ? " , ? " : "") + ") ";
      if (addAlternativeSizes) {
        // This is ORed into the size list, so with addAlternativeSizes a row matches on the
        // requested size, the unfinished size, any alternative of sizeID, or the standard size.
        sqlStatement += " or (SDI.SIZEDEFINITION_ID IN (SELECT ASD.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION ASD "
                + "WHERE ASD.SIZEDEFINITION_ID = ?) OR SDI.SIZEDEFINITION_ID = ? )";
      }
      sqlStatement += ") " +
          "and " +
              "(nvl(SDI.CUSTOMER_ID, 0) = 0 " + (customerID > 0 ? " or SDI.CUSTOMER_ID = ? " : "") + ") and " +
              " " +
              "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " +
              "QG.PRIORITY <= ? " +
              (nonUniquePerLocation ? " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " : "") +
              (stockroomId > -1 ? "AND SR.STOCKROOM_ID = ?" : "");

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, productID);
      // The bind order must follow the order the placeholders appear in the SQL text: business
      // unit, product, size, optional unfinished size, the two alternative-size values, optional
      // customer, priority, optional stockroom. Moving a condition in the string without moving
      // its setter shifts every later value.
      stmt.setLong(index++, sizeID);
      if (unfinishedSizeID > -1) {
        stmt.setLong(index++, unfinishedSizeID);
      }
      if (addAlternativeSizes) {
        stmt.setLong(index++, sizeID);
        // When no standard size was found this binds -1, so only the alternatives of sizeID and
        // never a standard size match.
        stmt.setLong(index++, standardSizeID);
      }


      if (customerID > 0) {
        stmt.setLong(index++, customerID);
      }

      stmt.setInt(index++, priorityGrade);
      if (stockroomId > -1) {
        stmt.setLong(index++, stockroomId);
      }

      rs = stmt.executeQuery();
      // An aggregate query always returns one row, so a missing row yields 0; a SQL NULL sum (no
      // matching rows) also reads as 0 through getLong.
      if (!rs.next()) {
        return 0;
      } else {
        return rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns instead of rethrowing, so a handled failure looks like
    // an empty stock of 0.
    return 0;  
  }

  /**
   * Sums the non-unique quantity of all grade reservations linked to a work order line, per
   * location when that storage mode is on. Returns 0 when nothing is linked or an error is
   * handled.
   */
  @Override
  public int getAvailableNUQuantityForWO(Transaction trans, long workOrderLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
      		"select " + (isStoreNonUniquePerLocation() ? " SUM(SQ.QTYNONUNIQUE) " : " sum(SRG.QTYNONUNIQUE) ") + 
          "from WORKORDERLINERESERVATION WOR, STOCKRESERVATIONPERGRADE SRG " 
          + (isStoreNonUniquePerLocation() ? " , STOCKQUANTITY SQ " : "") +
          "where WOR.WORKORDERLINE_ID = ? and " +
          "WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
          + (isStoreNonUniquePerLocation() ? " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " : "");

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, workOrderLineID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return 0;
      } else {
        // The sum is read as int, so totals beyond the int range do not fit.
        return rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Overwrites the non-unique quantity of one reservation row and stamps the current user and
   * time.
   */
  @Override
  public void updateQtyNONUnique(Transaction trans, long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = "update STOCKRESERVATIONPERGRADE " +
          "set QTYNONUNIQUE = ?, " +
          "SYSTEMUSER_ID = ?, " +
          "TIMESTAMP = ? " +
          "where STOCKRESERVATIONPERGRADE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, quantity);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, stockReservationPerGradeID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Applies deltas to the reserved non-unique and unique quantities of one row; a delta of 0 skips
   * its update.
   */
  @Override
  public void updateQtyNONUniqueReserved(Transaction trans, long stockReservationPerGradeID, long quantity_nu, long quantity_u) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {

      if (quantity_nu != 0) {
        stmt = con.prepareStatement(" update STOCKRESERVATIONPERGRADE "
            + "set   qtynonuniquereserved = decode(sign(qtynonuniquereserved + ?),1, qtynonuniquereserved + ?,0), "
            +
            "  SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + "where STOCKRESERVATIONPERGRADE_ID = ? and qtynonuniquereserved >= ?");
        int idx = 1;
        stmt.setLong(idx++, quantity_nu);
        stmt.setLong(idx++, quantity_nu);
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, stockReservationPerGradeID);
        stmt.setLong(idx++, quantity_nu);
        stmt.executeUpdate();
        // Closed here because stmt is reassigned below and the finally block only closes the last
        // statement.
        stmt.close();
      }

      if (quantity_u != 0) {
        stmt = con.prepareStatement(" update STOCKRESERVATIONPERGRADE "
            + "set   qtyuniquereserved = decode(sign(qtyuniquereserved + ?),1,qtyuniquereserved + ?,0), "
            +
            "  SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + "where STOCKRESERVATIONPERGRADE_ID = ? and qtyuniquereserved >= ?");
        int idx = 1;
        stmt.setLong(idx++, quantity_u);
        stmt.setLong(idx++, quantity_u);
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, stockReservationPerGradeID);
        stmt.setLong(idx++, quantity_u);
        stmt.executeUpdate();
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }

  /**
   * Convenience overloads pass -1 for size and grade, which the full query treats as no filter,
   * since only values above 0 add a condition.
   */
  @Override
  public ArrayList getSizesReserved(Transaction trans,
      long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly)
      throws ServerArchipelException {

    return getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, -1, -1, notEmptyOnly);
  }

  @Override
  public ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc,
      long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException {

    return getSizesReserved(trans, sc, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, -1, -1, notEmptyOnly);
  }


  public ArrayList getSizesReserved(Transaction trans,
      long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc,
      long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

    return getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, sizeDefinitionID, qualityGradeID, false);
  }

  public ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException {
    return getSizesReserved(trans, null, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, sizeDefinitionID, qualityGradeID, notEmptyOnly);
  }

  /**
   * Loads the stock reservations per quality grade of a product in a stockroom,
   * optionally per stockroom location.
   *
   * @param trans
   * @param sc
   * @param stockRoomID
   * @param productID
   * @param customerOwned
   * @param customerID
   * @param storeNonUniqueLoc <code>true</code> to read the quantities per stockroom location
   * @param sizeDefinitionID
   * @param qualityGradeID
   * @param notEmptyOnly
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc,
      long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc,
      long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();
    StockReservationPerGrade srg;
    ArrayList result = new ArrayList();
    String sqlWhere = null;

    if (sc != null) {
      sqlWhere = getSQLWhere(sc);
    }

    String sqlStatement = "";
    try {
      // Without per-location storage the quantity comes from the reservation row; otherwise one
      // row per location is returned, with its quantity from STOCKQUANTITY and its location codes.
      if (!storeNonUniqueLoc) {
        sqlStatement = "select s.stockdefinitionperitem_id,a.stockreservationpergrade_id,b.sizedefinition_id,b.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("b.sizedefinition_id", "SIZEDEFINITION")
            + ", "
            + "e.qualitygrade_id,e.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("e.qualitygrade_id", "QUALITYGRADE")
            + ", "
            + "e.newgarment,"
            + "a.qtynonunique,"
            + "a.qtynonuniquereserved "
            + "from stockdefinitionperitem s,stockreservationpergrade a, sizedefinition b, product c, "
            + "qualitygrade e "
            + "where s.stockroom_id = ? "
            + "and s.product_id = ? "
            + "and s.customerowned = ? "
            + "and s.product_id = c.product_id "
            + "and s.sizedefinition_id = b.sizedefinition_id "
            + "and s.stockdefinitionperitem_id = a.stockdefinitionperitem_id "
            + "and a.qualitygrade_id = e.qualitygrade_id "
            + (notEmptyOnly
              ? "and a.qtynonunique > 0 "
              : " and (a.qtynonunique > 0 or " + "exists (select 1 from productsize d where d.product_id = c.product_id and d.sizedefinition_id = b.sizedefinition_id))");
        if (customerID > 0) {
          sqlStatement += " and s.customer_id = ? ";
        } else {
          sqlStatement += " and nvl(s.customer_id, 0) = 0 ";
        }

        if (sizeDefinitionID > 0) {
          // Size and grade IDs are inlined as numbers instead of bound, so they do not shift the
          // bind index below.
          sqlStatement += " and s.sizedefinition_id = " + sizeDefinitionID + " ";
        }


        if (qualityGradeID > 0) {
          sqlStatement += " and e.qualitygrade_id = " + qualityGradeID + " ";
        }
      } else {
        sqlStatement = "select s.stockdefinitionperitem_id,a.stockreservationpergrade_id,b.sizedefinition_id,b.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("b.sizedefinition_id", "SIZEDEFINITION")
            + ", "
            + "e.qualitygrade_id,e.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("e.qualitygrade_id", "QUALITYGRADE")
            + ", "
            + "e.newgarment,"
            + "sq.qtynonunique,"
            + "a.qtynonuniquereserved,"
            + "sl.rowcode, sl.locationcode,sl.stockroomlocation_id "
            + "from stockdefinitionperitem s,stockreservationpergrade a, sizedefinition b, product c, "
            + "qualitygrade e, stockquantity sq, stockroomlocation sl "
            + "where sq.stockreservationpergrade_id = a.stockreservationpergrade_id "
            + "and sq.stockroomlocation_id = sl.stockroomlocation_id "
            + "and s.stockroom_id = ? "
            + "and s.product_id = ? "
            + "and s.customerowned = ? "
            + "and s.product_id = c.product_id "
            + "and s.sizedefinition_id = b.sizedefinition_id "
            + "and s.stockdefinitionperitem_id = a.stockdefinitionperitem_id "
            + "and a.qualitygrade_id = e.qualitygrade_id "
            + (notEmptyOnly
              ? "and sq.qtynonunique > 0 "
              : "and (sq.qtynonunique > 0 or exists (select 1 from productsize d where d.product_id = c.product_id and d.sizedefinition_id = b.sizedefinition_id))")
            + "and sl.stockroom_id= ? ";
        if (customerID > 0) {
          sqlStatement += " and s.customer_id = ? ";
        } else {
          sqlStatement += " and nvl(s.customer_id, 0) = 0 ";
        }
        if (sizeDefinitionID > 0) {
          sqlStatement += " and s.sizedefinition_id = " + sizeDefinitionID + " ";
        }


        if (qualityGradeID > 0) {
          sqlStatement += " and e.qualitygrade_id = " + qualityGradeID + " ";
        }

      }
      // The selection-criteria clause comes last before the ordering, so its bind values follow
      // all others.
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // Rows come back ordered by grade priority, lowest first.
      sqlStatement += "order by e.priority ";
      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      // language of the size and quality grade description subselects
      stmt.setLong(i++, getSession().getCurrentLanguage().getID());
      stmt.setLong(i++, getSession().getCurrentLanguage().getID());
      stmt.setLong(i++, stockRoomID);
      stmt.setLong(i++, productID);
      stmt.setString(i++, customerOwned ? "Y" : "N");

      if (storeNonUniqueLoc) {
        // Binds sl.stockroom_id, which appears after customerowned in the per-location text, so it
        // must precede the customer bind.
        stmt.setLong(i++, stockRoomID);
      }
      if (customerID > 0) {
        stmt.setLong(i++, customerID);
      }
      if (sqlWhere != null) {
        doBindVariables(i, stmt, sc);
      }

      rs = stmt.executeQuery();
      DescriptionObject dobj, dobj2;
      StockDefinitionPerItem sdi;
      while (rs.next()) {
        sdi = new StockDefinitionPerItem(rs.getLong(1));
        srg = new StockReservationPerGrade(rs.getLong(2));
        sdi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        sdi.getSizeDefinition().setCode(rs.getString(4));
        dobj = new DescriptionObject();
        dobj.setDescription(rs.getString(5));
        dobj.setLanguage(new Language(languageID));
        sdi.getSizeDefinition().addDescription(dobj);
        srg.setQualityGrade(new QualityGrade(rs.getLong(6)));
        srg.getQualityGrade().setCode(rs.getString(7));
        dobj2 = new DescriptionObject();
        dobj2.setDescription(rs.getString(8));
        dobj2.setLanguage(new Language(languageID));
        srg.getQualityGrade().addDescription(dobj2);
        // A NULL newgarment value would make this throw, and the handler then decides the outcome.
        srg.getQualityGrade().setNewGarment(rs.getString(9).equals("Y"));
        srg.setQtyNonUnique(rs.getLong(10));
        srg.setQtyNonUniqueReserved(rs.getLong(11));
        srg.setStockDefinitionPerItem(sdi);

        // Columns 12 to 14 exist only in the per-location select.
        if (storeNonUniqueLoc) {
          srg.setRowCode(rs.getString(12));
          srg.setLocationCode(rs.getString(13));
          srg.setLocationID(rs.getLong(14));
        }
        result.add(srg);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }


}
