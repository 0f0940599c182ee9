package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

  private IPDUniqueItem pdUniqueItem;
  IPDNonUniqueItem pdNonUniqueItem;

  /**
   * Resets returnedqty to 0 for every inventory of the customer's wearers that matches the
   * product, finishing method and, when sizeID > -1, size. Only rows still in circulation with a
   * positive returned quantity are touched. sizeStarID is not used.
   */
  @Override
  public void updateWearerInventoryReturnedQty(Transaction trans, long customerID, long productID, long sizeID, long sizeStarID, long finishingMethodID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory set returnedqty = 0, systemuser_id = ?, timestamp = ? "
              + "where wearerinventory_id in (select wi.wearerinventory_id "
              + "from wearer w, weareremployment we, wearerinventory wi "
              + "where w.customer_id = ? "
              + "and w.wearer_id = we.wearer_id "
              + "and we.weareremployment_id = wi.weareremployment_id "
              + "and wi.circinventory > 0 and wi.returnedqty > 0 "
              + "and wi.product_id = ? and " + (sizeID > -1 ? "wi.sizedefinition_id = ? and " : " ")
              + "wi.finishingmethod_id = ?) ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, trans.getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

      stmt.setLong(i++, customerID);
      stmt.setLong(i++, productID);
      if (sizeID > -1) {
        stmt.setLong(i++, sizeID);
      }
      stmt.setLong(i++, finishingMethodID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }//updateWearerInventoryReturnedQty

  /**
   * Sets DATEINACTIVE on the given wearer inventory ids, but only where the stored date is later
   * than the new one, so an earlier inactive date is never pushed later. The list must hold Long
   * values; a null or empty list returns without touching the database.
   */
  @Override
  public void updateWearerInventoriesDateInactive(Transaction trans, ArrayList inventories, Date date)
      throws ServerArchipelException {
    if (inventories == null || inventories.size() == 0) {
      return;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = null;
      StringBuilder result;

      String inClause = "";
      {
        // build IN clause
        boolean first = true;
        result = new StringBuilder(inClause);
        for (Iterator it = inventories.iterator(); it.hasNext();) {
          long wearerInventoryID = (Long) it.next();
          // inClause is rebuilt from the StringBuilder after the loop, so only the builder's
          // content reaches the SQL. The ids are numbers, so they are concatenated rather than
          // bound.
          inClause += (first ? "" : ", ") + wearerInventoryID;
          ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(first ? "" : ", ") + wearerInventoryID});
          if (first) {
            first = false;
          }
          // Special processing for items that are in circulation now
          Flag flag = null;
          long plantID = -1;
          // Each level of the session chain may be null; plantID stays -1 in that case.
          if (getSession() != null) {
            if (getSession().getCurrentBusinessUnit() != null) {
              if (getSession().getCurrentBusinessUnit().getPlant() != null) {
                plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
              }
            }
          }

          // When auto flag 24 is configured for the plant, the circulating unique and non-unique
          // items of each inventory are flagged before the inventory is deactivated. This runs
          // once per id, inside the same transaction.
          if ((flag = AppServer.getInstance().getAutoFlag(trans, 24, plantID)) != null) {
            pdUniqueItem.putFlagForWInvInCirculationGarments(trans, wearerInventoryID,
                AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()),
                flag.getID(), date);
            pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flag.getID(), -1, date, wearerInventoryID, false);
          }
        }
        inClause = result.toString();

      }
      sqlStatement = " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
          " where WEARERINVENTORY.DATEINACTIVE > ? " +
          " and WEARERINVENTORY.WEARERINVENTORY_ID in (" + inClause + ")";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setDate(i++, date);
      stmt.setLong(i++, trans.getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setDate(i++, date);
      stmt.executeUpdate();
    } catch (SQLException | ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }//updateWearerInventoriesDateInactive


  /**
   * True when the inventory has at least one rented, in-circulation unique item that is not
   * customer-owned and not a free extra garment. Otherwise, true when it has a non-unique item
   * whose rent started on or before date. The second query is skipped once the first finds any
   * item.
   */
  @Override
  public boolean hasInvoicableItemsInCirculation(Transaction trans, long wearerInventoryID, Date date)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      String sqlStatement =
          "SELECT COUNT(A.UNIQUEITEM_ID) from UNIQUEITEM A, UNIQUEITEMNONPOOL B " +
              "WHERE A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
              "AND A.STATUS_ID = ? " +
              "AND A.CUSTOMEROWNED = 'N' " +
              "AND B.WEARERINVENTORY_ID = ? " +
              "AND B.FREEEXTRAGARMENT <> 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getStatusInCircID());
      stmt.setLong(2, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt(1);
      }
      if (count > 0) {
        return true;
      }
      rs.close();
      stmt.close();

      sqlStatement =
          "SELECT COUNT(NONUNIQUEITEM_ID) from NONUNIQUEITEM  " +
              "WHERE WEARERINVENTORY_ID = ? AND STARTRENTDATE <= ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setDate(2, date);
      rs = stmt.executeQuery();
      if (rs.next()) {
        count += rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return count > 0;
  }//hasInvoicableItemsInCirculation

  /**
   * The total of loss-charged unique items still at the customer and in circulation, plus all
   * loss-charged non-unique items. The non-unique count has no stay or status filter. For example,
   * 2 unique plus 1 non-unique returns 3.
   */
  @Override
  public int loadLossChargedQty(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int cntLossUnique = 0;
    int cntLossNonUnique = 0;
    try {
      String sqlStatement = "select count(1) " +
          "from uniqueitem u, uniqueitemnonpool un " +
          "where un.wearerinventory_id = ?  " +
          "and un.chargedforloss = 'Y' " +
          " and u.uniqueitem_id = un.uniqueitem_id \n" +
          " AND U.STAY_ID = ?  AND U.STATUS_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, getStayAtCustomerID());
      stmt.setLong(3, getStatusInCircID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        cntLossUnique = rs.getInt(1);
      }
      // The first statement is closed before the variables are reused, so that the finally block
      // only has to close the second one.
      DbUtils.close(rs, stmt);

      sqlStatement = "select count(1) from nonuniqueitem nu where nu.wearerinventory_id = ? " +
          "and nu.chargedforloss = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        cntLossNonUnique = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return (cntLossUnique + cntLossNonUnique);
  }//loadLossChargedQty

  /**
   * Fills the code and current-language description of the product, size and finishing method of
   * obj from the database. Each description subselect takes the language id, which is why it is
   * bound three times before the inventory id.
   */
  @Override
  public void loadAdditionalInfoForMoveUniqueItems(Transaction trans, PersistentObject obj) throws ServerArchipelException {
    WearerInventory wi = (WearerInventory) obj;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      String sqlStatement =
          "SELECT P.CODE, " + PDPOChild.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
              "       S.CODE, " + PDPOChild.getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
              "       F.CODE, " + PDPOChild.getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
              " from wearerinventory wi, product p, sizedefinition s, finishingmethod f \n " +
              " where wi.product_id = p.product_id \n " +
              "      and wi.sizedefinition_id = s.sizedefinition_id \n " +
              "      and wi.finishingmethod_id = f.finishingmethod_id " +
              "      and wi.wearerinventory_id = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, wi.getID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        wi.getProduct().setCode(rs.getString(idx++));
        wi.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.getSizeDefinition().setCode(rs.getString(idx++));
        wi.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.getFinishingMethod().setCode(rs.getString(idx++));
        wi.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }//loadAdditionalInfoForMoveUniqueItems

  /**
   * Treated as a sale when the customer's active product-list entry for this inventory's product,
   * size and finishing method has automatic sales 'Y'. Otherwise it is a sale when the reason
   * code's inventory trigger is 9. Any exception is reported and yields false. wolID is a wearer
   * inventory id.
   */
  @Override
  public boolean isSales(Transaction trans, long reasonCodeID, long wolID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean resultOk = false;
    Date today = new Date(System.currentTimeMillis());

    try {
      // first check for automatic sales on the product list of the customer
      sqlStatement = " select plpc.automaticsales " +
          "   from productlistpercustomer plpc , wearerinventory winv, weareremployment wemp , wearer w " +
          "  where plpc.product_id = winv.product_id " +
          "    and plpc.sizedefinition_id = winv.sizedefinition_id " +
          "    and  plpc.finishingmethod_id = winv.finishingmethod_id " +
          "    and  wemp.weareremployment_id = winv.weareremployment_id " +
          "    and  wemp.wearer_id = w.wearer_id " +
          "    and w.customer_id = plpc.customer_id " +
          "    and  plpc.dateactive <= ? " +
          "    and plpc.dateinactive >= ? " +
          "    and  plpc.automaticsales = 'Y' " +
          "    and winv.wearerinventory_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setDate(2, today);
      stmt.setLong(3, wolID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        resultOk = (rs.getString(1) != null && rs.getString(1).equals("Y"));
      }

      // otherwise check the inventory trigger of the reason code
      if (!resultOk) {
        // The first result set and statement are closed only here, because the second query reuses
        // the same variables. When resultOk is already true, the finally block closes them.
        DbUtils.close(rs, stmt);

        sqlStatement = " select rc.inventorytrigger" +
            " from reasoncode rc" +
            " where rc.reasoncode_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, reasonCodeID);
        rs = stmt.executeQuery();

        if (rs.next()) {
          resultOk = (rs.getInt(1) == 9);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultOk;
  }//isSales

  /**
   * Total of circulating plus free-of-charge quantity over all inventories of the employment. SUM
   * over no rows gives NULL, which getLong reads as 0.
   */
  @Override
  public long getInventoryQtyPerWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      String sqlStatement = "select sum(WINV.CIRCINVENTORY + WINV.FREEOFCHARGEQTY) " +
          "from WEARERINVENTORY WINV " +
          "where WINV.WEAREREMPLOYMENT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      } else {
        return 0;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }//getInventoryQtyPerWearerEmployment

  @Override
  public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(Transaction trans, long customer_id, long product_id, long wearerFunction_id, long size_id, long finishing_id)
      throws ServerArchipelException {
    return getEmblemTemplateFromWearerFunctionOrPLPC(trans, customer_id, product_id, wearerFunction_id, size_id, finishing_id, true);
  }

  /**
   * Resolves the emblem template: first from the standard inventory of the wearer function (only
   * when wearerFunction_id > -1), otherwise from the customer's product list. A row with a NULL
   * emblem template id does not stop the search; it falls through to the product list. Returns
   * null when neither source yields an id.
   */
  public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(Transaction trans, long customer_id, long product_id, long wearerFunction_id, long size_id, long finishing_id, boolean lookDeeperInPLPC)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EmblemTemplate emblemTemplate = null;
    boolean lookInPLPC = true;
    try {
      String sqlStatement = null;
      if (wearerFunction_id > -1) {
        sqlStatement = "select s.emblemtemplate_id, e.code, e.description from wearerfunction f, standardinventory s, emblemtemplate e where f.customer_id = ? " +
            "and f.wearerfunction_id = s.wearerfunction_id and s.product_id = ? and S.WEARERFUNCTION_ID = ? " +
            "and s.emblemtemplate_id = e.emblemtemplate_id ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customer_id);
        stmt.setLong(2, product_id);
        stmt.setLong(3, wearerFunction_id);
        rs = stmt.executeQuery();
        long id = -1;
        if (rs.next()) {
          id = rs.getLong(1);
          if (!rs.wasNull()) {
            lookInPLPC = false;
            emblemTemplate = new EmblemTemplate(id);
            emblemTemplate.setCode(rs.getString(2));
            emblemTemplate.setDescription(rs.getString(3));
          }
        }
        DbUtils.close(rs, stmt);
      }
      if (lookInPLPC) {
        // -1 stays in place when no "*" row exists, so the wildcard branch of the OR then matches
        // no product-list row.
        long allFM = -1;
        long allSizes = -1;
        if (lookDeeperInPLPC) {
          sqlStatement = "select fm.finishingmethod_id from finishingmethod fm where fm.code = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setString(1, "*");
          rs = stmt.executeQuery();
          if (rs.next()) {
            allFM = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);

          sqlStatement = "select s.sizedefinition_id from sizedefinition s where s.code = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setString(1, "*");
          rs = stmt.executeQuery();
          if (rs.next()) {
            allSizes = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);
        }

        sqlStatement =
            "select p.emblemtemplate_id, e.code, e.description from productlistpercustomer p, emblemtemplate e where p.customer_id = ? and p.product_id = ? " +
                "and p.emblemtemplate_id = e.emblemtemplate_id " +
                "AND p.dateactive <= sysdate AND sysdate < p.dateinactive";
        // Each optional filter admits the exact id or the "*" wildcard id, so a wildcard row can
        // match. With lookDeeperInPLPC false, only customer and product are matched and the first
        // row returned wins.
        if (lookDeeperInPLPC) {
          if (size_id > 0) {
            sqlStatement += " and (p.SIZEDEFINITION_ID = ? or p.SIZEDEFINITION_ID = ?) ";
          }
          if (finishing_id > 0) {
            sqlStatement += " and (p.FINISHINGMETHOD_ID = ? or p.FINISHINGMETHOD_ID = ?) ";
          }
          // Ordering by distance to the requested id puts the exact match (distance 0) ahead of
          // the wildcard row. For example, with size 57 and wildcard 3, the row for 57 sorts
          // before the row for 3. Size is ordered before finishing method.
          if (size_id > 0) {
            sqlStatement += " order by abs(p.SIZEDEFINITION_ID - ?) ";
            if (finishing_id > 0) {
              sqlStatement += " , abs(p.FINISHINGMETHOD_ID - ? ) ";
            }
          } else {
            if (finishing_id > 0) {
              sqlStatement += " order by abs(p.FINISHINGMETHOD_ID - ?) ";
            }
          }
        }

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customer_id);
        stmt.setLong(2, product_id);
        if (lookDeeperInPLPC) {
          // Parameters must be bound in the same order the clauses were appended: the filter pairs
          // first, then the order-by values. Any change to the SQL building above must be mirrored
          // here.
          int idx = 3;
          if (size_id > 0) {
            stmt.setLong(idx++, size_id);
            stmt.setLong(idx++, allSizes);
          }
          if (finishing_id > 0) {
            stmt.setLong(idx++, finishing_id);
            stmt.setLong(idx++, allFM);
          }
          if (size_id > 0) {
            stmt.setLong(idx++, size_id);
          }
          if (finishing_id > 0) {
            stmt.setLong(idx++, finishing_id);
          }
        }
        // only the first (closest matching) row is used
        rs = stmt.executeQuery();
        long id = -1;
        if (rs.next()) {
          id = rs.getLong(1);
          if (!rs.wasNull()) {
            emblemTemplate = new EmblemTemplate(id);
            emblemTemplate.setCode(rs.getString(2));
            emblemTemplate.setDescription(rs.getString(3));
          }
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return emblemTemplate;
  }//getEmblemTemplateFromWearerFunctionOrPLPC

  /**
   * Loads every matching inventory of the customer, ordered by wearer number and then employment
   * sequence. The finishing method and employment filters apply only for ids > 0. Each row
   * triggers a full load() before the employment fields from the join are set. Returns null if the
   * query fails before the list is created.
   */
  @Override
  public ArrayList getAllInventoriesForProductConversion(Transaction trans, long customer_id, long product_id, long size_id, long finm_id, long wearerEmployment_id)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      String sqlStatement = "select wi.wearerinventory_id, we.sequencenumber, w.wearer_id, w.wearernumber " +
          "from wearerinventory wi, weareremployment we, wearer w " +
          "where wi.weareremployment_id = we.weareremployment_id " +
          "      and we.wearer_id = w.wearer_id " +
          "      and w.customer_id = ? " +
          "      and wi.product_id = ? " +
          "      and wi.sizedefinition_id = ? \n" +
          (finm_id > 0 ? "      and wi.finishingmethod_id = ? \n" : "\n") +
          (wearerEmployment_id > 0 ? " and wi.weareremployment_id = ?\n" : "\n") +
          "order by w.wearernumber, we.sequencenumber ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customer_id);
      stmt.setLong(index++, product_id);
      stmt.setLong(index++, size_id);
      if (finm_id > 0) {
        stmt.setLong(index++, finm_id);
      }
      if (wearerEmployment_id > 0) {
        stmt.setLong(index++, wearerEmployment_id);
      }

      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint; the list still grows as rows are added.
      result = new ArrayList(rs.getFetchSize());
      WearerInventory wi = null;
      while (rs.next()) {
        wi = new WearerInventory(rs.getLong(1));
        load(trans, wi);

        wi.getWearerEmployment().setSequenceNumber(rs.getShort(2));
        wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(3)));
        wi.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(4));

        result.add(wi);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }//getAllInventoriesForProductConversion

}
