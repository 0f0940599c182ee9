package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This persistence delegator persists <code>UniqueItem</code> objects into
 * database.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  /**
   * Checks if there are any customer owned or lease unique items assigned to
   * wearer inventory.
   *
   * @param trans
   * @param wearerInventoryID wearer inventory id
   * @return 'A' if customer owned items are in circulation, 'B' if only lease
   * items are, null if none
   * @throws ServerArchipelException
   */
  @Override
  public String existsCustomerOwnedOrLeaseItemsInCirculation(Transaction trans,
    long wearerInventoryID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;
    try {
      // Each branch returns one row only when its count is above zero. Ordering by the letter puts
      // 'A' first, so customer owned items win over lease items when both exist.
      stmt = con.prepareStatement("select 'A' \n"
              + "\tfrom uniqueitem ui, uniqueitemnonpool uinp \n"
              + "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n"
              + "\t\t\t\tui.customerowned = 'Y' and \n"
              + "\t\t\t\tui.status_id = ? and \n"
              + "\t\t\t\tuinp.wearerinventory_id = ? \n"
              + "\thaving count(ui.uniqueitem_id) > 0 \n"
              + "union all \n"
              + "select 'B' \n"
              + "\tfrom uniqueitem ui, uniqueitemnonpool uinp \n"
              + "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n"
              + "\t\t\t\tui.customerowned = 'N' and \n"
              + "\t\t\t\tui.leaseweeks is not null and \n"
              + "\t\t\t\tui.status_id = ? and \n"
              + "\t\t\t\tuinp.wearerinventory_id = ? \n"
              + "\thaving count(ui.uniqueitem_id) > 0 \n"
              + "order by 1");
      // The same status and inventory values are bound twice, once for each half of the union.
      stmt.setLong(1, getStatusInCirculationID());
      stmt.setLong(2, wearerInventoryID);
      stmt.setLong(3, getStatusInCirculationID());
      stmt.setLong(4, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getString(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * True when either the BDE or the RENTBASEDONMAX module is present. A failed module lookup
   * counts as not present.
   */
  private boolean isBDE() {
    boolean isBDEModule = false;
    boolean hasRENTBASEDONMAX = false;
    try {
      isBDEModule = AppServer.getInstance().hasModule("BDE");
    } catch (Exception e) {
      isBDEModule = false;
    }
    try {
      hasRENTBASEDONMAX = AppServer.getInstance().hasModule("RENTBASEDONMAX");
    } catch (Exception e) {
      hasRENTBASEDONMAX = false;
    }
    return isBDEModule || hasRENTBASEDONMAX;
  }

  /**
   * A failed module lookup counts as not present.
   */
  private boolean hasRENTBASEDONMAX() {
    boolean hasRENTBASEDONMAX = false;
    try {
      hasRENTBASEDONMAX = AppServer.getInstance().hasModule("RENTBASEDONMAX");
    } catch (Exception e) {
      hasRENTBASEDONMAX = false;
    }
    return hasRENTBASEDONMAX;
  }

  /**
   * A failed module lookup counts as not present.
   */
  private boolean hasORS() {
    boolean hasORS = false;
    try {
      hasORS = AppServer.getInstance().hasModule("ORS");
    } catch (Exception e) {
      hasORS = false;
    }
    return hasORS;
  }

  @Override
  public boolean checkRelatedCustomerForMoveUniqueItems(Transaction trans, ArrayList uniqueItemsIDs, long destinationCustomerID) throws ServerArchipelException {

    if ((uniqueItemsIDs != null) && (uniqueItemsIDs.size() != 0)) {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        String sqlStatement = "select c.customerrelated, c.debtor_id, c.commoncustomer_id, c.othercustomer_id, c.masteraccount_id, c.MASTERACCOUNT \n";
        sqlStatement += "  from customer c where c.customer_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, destinationCustomerID);
        rs = stmt.executeQuery();
        Customer c = new Customer(destinationCustomerID);
        long id = -1;
        // If the destination customer row is missing, c keeps only its id, and getDebtor() or
        // similar may be null when the rule check below runs.
        if (rs.next()) {
          idx = 1;
          c.setCustomerRelated(rs.getInt(idx++));
          c.setDebtor(new Debtor(rs.getLong(idx++)));
          long idCommonCust = rs.getLong(idx++);
          if (!rs.wasNull()) {
            c.setCommonCustomer(new Customer(idCommonCust));
          }
          long idOtherCust = rs.getLong(idx++);
          if (!rs.wasNull()) {
            c.setOtherCustomer(new Customer(idOtherCust));
          }
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            /* case when one master account is related to another sub account and 
             * we try to select master account as related
             */
            if (rs.getInt(idx++) == 1) {
              c.setMasterAccount(new MasterAccount(-1));
            } else {
              c.setMasterAccount(new MasterAccount(id));
            }
          } else {
            c.setMasterAccount(new MasterAccount(-1));
          }
        }
        // Closed early because stmt and rs are reused for the second query; the finally block
        // closes whatever they point to at the end.
        DbUtils.close(rs, stmt);
        //prepare string for uniqueItemsIDs
        StringBuilder result = new StringBuilder("");
        // Builds a comma separated id list such as "12, 34, 56 " for the IN clause. Each element
        // must be a Long or the cast fails; the ids are written into the SQL text rather than
        // bound as parameters.
        for (int i = 0; i < uniqueItemsIDs.size(); i++) {
          ABSUtil.concatenateStringsToStringBuilder(result, new String[]{Long.valueOf((Long) uniqueItemsIDs.get(i)) + (i < uniqueItemsIDs.size() - 1 ? ", " : " ")});
        }
        String hlpStmt = result.toString();
        sqlStatement = "select distinct ui.relatedcustomer_id from uniqueitem ui \n";
        sqlStatement += "  where ui.relatedcustomer_id is not null and \n";
        sqlStatement += "      ui.uniqueitem_id in (" + hlpStmt + ") ";
        stmt = con.prepareStatement(sqlStatement);
        rs = stmt.executeQuery();
        boolean allowCommonCustomer = false;
        allowCommonCustomer = AppServer.getInstance().hasModule("BDE") || AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE")|| AppServer.getInstance().getDatabaseCode().equals("AMM");     
        id = -1;
        while (rs.next()) {
          id = rs.getLong(1);
          // Because && binds tighter than ||, allowCommonCustomer only gates the customerRelated
          // == 4 case. Any related customer that does not match the destination's rule makes the
          // whole move fail; customerRelated 0 rejects any item that has a related customer at
          // all.
          if ((c.getCustomerRelated() == 0)
                  || ((c.getCustomerRelated() == 2) && (c.getDebtor().getID() != id))
                  || ((c.getCustomerRelated() == 3) && (c.getMasterAccount().getID() != id))
                  || ((c.getCustomerRelated() == 4) && (c.getCommonCustomer().getID() != id)) && allowCommonCustomer
                  || ((c.getCustomerRelated() == 5) && (c.getOtherCustomer().getID() != id))) {
            return false;
          }
        }
        return true;
      } catch (ServerArchipelException | SQLException e) {
        ExceptionHandlerServer.handle(e);
        // A database or application error is handled and reported as allowed (true), not as a
        // refusal.
        return true;
      } finally {
        DbUtils.close(rs, stmt);
      }
    } else {
      // An empty or null id list has nothing to check and is always allowed.
      return true;
    }
  }

  @Override
  public void updateUIResValInfoForWearer(Transaction trans, long wearerID) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = trans.getConnection();
      // Zeroes the residual and replacement values of every unique item linked to any employment
      // of the wearer, and stamps the acting user and the current time.
      String sqlStatement
              = "update uniqueitem ui "
              + "   set ui.residualvalue       = 0, "
              + "       ui.residualvalueamount = 0, "
              + "       ui.replacementprice    = 0, "
              + "       ui.systemuser_id       = ?, "
              + "       ui.timestamp           = ? "
              + " where exists (select 1 "
              + "          from uniqueitemnonpool unp, weareremployment we "
              + "         where unp.uniqueitem_id = ui.uniqueitem_id "
              + "           and unp.weareremployment_id = we.weareremployment_id "
              + "           and we.wearer_id = ?) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, trans.getSysUserID());
      stmt.setTimestamp(2, new Timestamp((System.currentTimeMillis())));
      stmt.setLong(3, wearerID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public UniqueItem getInfoForMoveStockWithinStockRoom(Transaction trans, long uiID, long fromStockRoomID) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueItem ui = null;
    try {
      con = trans.getConnection();
      // The stock room location is joined with a left outer join, so items without a location
      // still load with four null columns. The inner joins on product, size, productsize, quality
      // grade and status drop the item entirely when any of those rows is missing, and the method
      // then returns null.
      String sqlStatement
              = "select ui.uniqueitem_id, ui.primaryid, ui.status_id, st.code, st.statusType, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, \n"
              + "       ui.product_id, p.code, ps.specialsize, p.volumeunits, \n"
              + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), p.typeofmerchandise, \n"
              + "       ui.sizedefinition_id, s.code, \n"
              + "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = s.sizedefinition_id and szd.language_id = ?), \n"
              + "       uif.uniqueitem_id, uif.qualitygrade_id, q.code, q.newgarment, q.defectitem \n"
              + "       ,srl.stockroomlocation_id, srl.rowcode, srl.locationcode, srl.stockroom_id \n"
              + " from uniqueitem ui, uniqueitemfixedinfo uif  left outer join STOCKROOMLOCATION srl on uif.STOCKROOMLOCATION_id = srl.STOCKROOMLOCATION_id,  status st, qualitygrade q \n"
              + "     , product p, sizedefinition s, productsize ps \n"
              + "where ui.uniqueitem_id = ? \n"
              + "      and ui.uniqueitem_id = uif.uniqueitem_id \n"
              + "      and ui.product_id = p.product_id \n"
              + "      and ui.sizedefinition_id = s.sizedefinition_id \n"
              + "      and uif.qualitygrade_id = q.qualitygrade_id \n"
              + "      and ui.sizedefinition_id = ps.sizedefinition_id \n"
              + "      and ui.product_id = ps.product_id \n"
              + "      and ui.status_id = st.status_ID ";
      stmt = con.prepareStatement(sqlStatement);
      Language lang = getSession().getCurrentLanguage();
      int idx = 1;
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, uiID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        // Always built as a non-pool item, whatever the item's actual kind.
        ui = new UniqueItemNonPool(rs.getLong(idx++));
        ui.setPrimaryID(rs.getString(idx++));
        ui.setStatus(new Status(rs.getLong(idx++)));
        ui.getStatus().setCode(rs.getString(idx++));
        ui.getStatus().setStatusType(rs.getString(idx++));
        ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
        long id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          ui.setRelatedCustomer(new Customer(id));
        } else {
          ui.setRelatedCustomer(null);
        }
        ui.setProduct(new Product(rs.getLong(idx++)));
        ui.getProduct().setCode(rs.getString(idx++));
        // specialsize is expected to be non-null; a null value throws here and the item is lost
        // through the exception handler.
        ui.getProduct().setSpecialSize(rs.getString(idx++).equals("Y"));
        ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
        ui.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
        ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
        ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        ui.getSizeDefinition().setCode(rs.getString(idx++));
        ui.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(rs.getLong(idx++)));
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
        ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(id));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setRowCode(rs.getString(idx++));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setLocationCode(rs.getString(idx++));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(idx++)));
        } else {
          // Keep the column index in step with the select list when the location columns are
          // skipped, so any column added after them is still read at the right position.
          idx++;
          idx++;
          idx++;
        }
        // Runs only when the item row was found.
        loadStandardLocation(trans, ui, fromStockRoomID);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ui;
  }

  /**
   * Load standard locations for uniqueitems
   *
   * @param trans
   * @param ui uniqueitem
   * @param fromStockRoomID stock room in which the location is looked up
   * @throws ServerArchipelException
   */
  public void loadStandardLocation(Transaction trans, UniqueItem ui, long fromStockRoomID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    int useStockRoomLocationArea = 0;

    try {
      // If the setting cannot be read, it stays 0 and the labels are built without the area code.
      useStockRoomLocationArea = AppServer.getIntSettingValue("USESTOCKROOMLOCATIONAREA");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting USESTOCKROOMLOCATIONAREA");
    }

    try {
      String sqlStatement = "select slpp.standardlocationperproduct_id, slpp.definepersize, sl.stockroomlocation_id, ";

      if (useStockRoomLocationArea == 1) {
        // The label has the form "area | row | location", for example "A | 03 | 12".
        sqlStatement += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
      } else {
        sqlStatement += " sl.rowcode || ' | ' || sl.locationcode\n";
      }

      sqlStatement
              += "  from standardlocationperproduct slpp, stockroomlocation sl\n"
              + " where slpp.stockroomlocation_id = sl.stockroomlocation_id\n"
              + "   and sl.stockroom_id = ?\n"
              + "   and slpp.product_id = ?\n"
              + "   and slpp.priority = 1";

      String sqlStatement1 = "select 1 from standardlocationpersize slps\n"
              + " where slps.standardlocationperproduct_id = ?\n"
              + " and slps.sizedefinition_id = ?";

      String sqlStatement2
              = "select sl.stockroomlocation_id, ";

      if (useStockRoomLocationArea == 1) {
        sqlStatement2 += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
      } else {
        sqlStatement2 += " sl.rowcode || ' | ' || sl.locationcode\n";
      }

      sqlStatement2
              += "  from stockroomlocation sl\n"
              + " where sl.stockroom_id = ?\n"
              + "   and sl.overflowlocation = 'Y'\n"
              + "   and rownum = 1";

      stmt1 = con.prepareStatement(sqlStatement1);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, fromStockRoomID);
      stmt.setLong(2, ui.getProduct().getID());
      boolean locationFound = false;
      rs = stmt.executeQuery();
      // The fields are overwritten for each candidate, so after the loop they hold the last
      // candidate examined. When the loop breaks, that is the chosen one. When nothing matches,
      // the overflow lookup below replaces them, but only if an overflow location exists;
      // otherwise the last examined candidate stays.
      while (rs.next()) {
        long id = rs.getLong(1);
        boolean isDefinePerSize = rs.getString(2).equals("Y");
        // location id and its label are carried in these two fields
        ui.setLastDeliveryNoteNumber(rs.getLong(3));
        ui.setBatchNumber(rs.getString(4));
        if (!isDefinePerSize) {
          locationFound = true;
          break;
        } else {
          // A location defined per size applies only if this item's size is listed for it.
          stmt1.setLong(1, id);
          stmt1.setLong(2, ui.getSizeDefinition().getID());
          // rs1 is replaced on each iteration and only the last one is closed in the finally
          // block.
          rs1 = stmt1.executeQuery();
          if (rs1.next()) {
            locationFound = true;
            break;
          }
        }
      }

      // fall back to the overflow location of the stock room
      if (!locationFound) {
        stmt2 = con.prepareStatement(sqlStatement2);
        stmt2.setLong(1, fromStockRoomID);
        rs2 = stmt2.executeQuery();
        if (rs2.next()) {
          ui.setLastDeliveryNoteNumber(rs2.getLong(1));
          ui.setBatchNumber(rs2.getString(2));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // All three pairs are closed whether or not each statement was ever used.
      DbUtils.close(rs, stmt);
      DbUtils.close(rs1, stmt1);
      DbUtils.close(rs2, stmt2);
    }
  }
}
