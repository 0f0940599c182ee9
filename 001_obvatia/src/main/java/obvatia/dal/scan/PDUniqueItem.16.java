package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private IPDUniqueItemNonPool pdUniqueItemNonPool;
  private IPDCustomer pdCustomer;
  private IPDProduct pdProduct;
  private IPDBusinessUnit pdBusinessUnit;

  /**
   * Retrieves a uniqueItem by specifying its idCode.
   *
   * @param trans Transaction to use
   * @param businessUnitID the ID of the business unit to which the item should
   *        correspond to
   * @param IDCode the idCode of the item to retrieve
   * @param checkRag true to check if the item is ragged or not. If the item is ragged
   * a <code>ServerArchipelException</code> will be thrown with the message
   * <code>msgItemIsRag</code>
   * @param isOverAllUniqueGarmentID if the BU instance is defined as a central
   * stock location then checks for ID code regardless of the business unit
   * @param loadAlsoStatusCode true to load also the status code
   * @param hasCentralStock is the BU instance a central stock
   * @return UniqueItem
   * @throws ServerArchipelException thrown when an error occur
   */
  @Override
  public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans, long businessUnitID, String IDCode,
      boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU,
      long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut, long internalBusinessUnitID,
      boolean hasCentralStock, boolean checkForCurrentBU, boolean allowUniqueItemsInStock) throws ServerArchipelException {
    // Resolves the business unit to search first (OR delivery or internal processing), then looks
    // the ID code up as a primary ID and, failing that, as a secondary ID. When nothing is found,
    // the catch block turns that into a more specific message or a not-found error.
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueItem uniqueitem = null;
    boolean primary = true;
    try {
      conn = trans.getConnection();
      // The OR branch runs only when the caller asks for it, the ORS module is present and the
      // current business unit is an OR servicing unit. The narrowed flag is reused below to choose
      // the query filters.
      checkForORBU = checkForORBU && hasORS() && getSession().getCurrentBusinessUnit().isOrServicingBU();
      boolean isValidOrsUniqueItem = false;
      long buToCheckForOrs = -1;
      if (checkForORBU) {
        // This is a cheap existence test. It looks for a primary ID with poolitem 3 on any OR
        // business unit that delivers to the current business unit. Only a hit leads to the
        // heavier counting queries.
        stmt = conn.prepareStatement("SELECT 1\n" + "  FROM uniqueitem ui\n" + " WHERE ui.primaryid = ?\n" + "   AND ui.poolitem = ?\n"
            + "   AND ui.businessunit_id IN\n" + "       (SELECT orbu.orbusinessunit_id\n" + "          FROM ordeliverbusinessunit orbu\n"
            + "         WHERE orbu.delivertobusinessunit_id = ?)");
        stmt.setString(1, IDCode);
        stmt.setLong(2, 3L);
        stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
        rs = stmt.executeQuery();
        if (rs.next()) {
          isValidOrsUniqueItem = true;
        }
        DbUtils.close(rs, stmt);
        if (isValidOrsUniqueItem) {
          // check if ID code is really an OR one, the ID code can have the same value as
          // normal uniqueitem
          int noOfItems = 0;
          // This totals the matches on primary and secondary IDs across all business units. The OR
          // business unit is adopted only if the code is unique in the whole table, because an OR
          // code can share its value with a normal item.
          stmt = conn
              .prepareStatement("SELECT SUM(count)\n" + "   FROM (SELECT COUNT(*) count\n" + "           FROM uniqueitem ui\n"
                  + "          WHERE ui.primaryid = ?\n" + "         UNION ALL\n"
                  + "         SELECT COUNT(*) count\n" + "           FROM secondaryuniqueitem sui\n"
                  + "           JOIN uniqueitem ui ON sui.uniqueitem_id = ui.uniqueitem_id\n"
                  + "          WHERE sui.secondaryid = ?)");
          stmt.setString(1, IDCode);
          stmt.setString(2, IDCode);
          rs = stmt.executeQuery();
          if (rs.next()) {
            noOfItems = rs.getInt(1);
          }
          DbUtils.close(rs, stmt);
          // This lists the distinct business units that hold the code as an OR item. That means
          // poolitem 3, or another poolitem whose product allows OR pack contents, found either on
          // the current unit or on a unit it delivers to.
          stmt = conn
              .prepareStatement("SELECT DISTINCT (ui.businessunit_id) \n" + "  FROM uniqueitem ui \n" + "  JOIN product p ON p.product_id = ui.product_id, \n"
                  + "       ordeliverbusinessunit orbu \n"
                  + " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n"
                  + "   AND ((ui.businessunit_id = orbu.delivertobusinessunit_id AND orbu.orbusinessunit_id = ?) OR ui.businessunit_id = ?) \n"
                  + "   AND ui.primaryid = ? \n" + "UNION ALL \n" + "SELECT DISTINCT (ui.businessunit_id) \n" + "  FROM secondaryuniqueitem sui \n"
                  + "  JOIN uniqueitem ui ON ui.uniqueitem_id = sui.uniqueitem_id \n" + "  JOIN product p ON p.product_id = ui.product_id, \n"
                  + "       ordeliverbusinessunit orbu \n"
                  + " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n"
                  + "   AND ((ui.businessunit_id = orbu.delivertobusinessunit_id AND orbu.orbusinessunit_id = ?) OR ui.businessunit_id = ?) \n"
                  + "   AND sui.secondaryid = ?");
          // The parameters bind in the order the two UNION halves use them, five per half:
          // poolitem twice, the current BU twice, then the ID code.
          int index = 1;
          stmt.setInt(index++, 3);
          stmt.setInt(index++, 3);
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setString(index++, IDCode);
          stmt.setInt(index++, 3);
          stmt.setInt(index++, 3);
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setString(index++, IDCode);
          rs = stmt.executeQuery();
          int noOfORItems = 0;
          long bu = 0;
          while (rs.next()) {
            noOfORItems++;
            bu = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);
          // Both counts must be exactly 1. If the code occurs twice anywhere, or on two business
          // units, the OR business unit is not used and the normal lookup keeps the caller's
          // businessUnitID.
          if (noOfItems == 1 && noOfORItems == 1) {
            businessUnitID = bu;
            buToCheckForOrs = bu;
          }
        }
      }
      long buToCheckForInternal = -1;
      boolean checkForInternalProcessingBU = internalBusinessUnitID > 0;
      // The internal processing lookup is skipped when an OR item was already confirmed, so the
      // two resolutions never both rewrite businessUnitID.
      if (!isValidOrsUniqueItem && checkForInternalProcessingBU) {

        // Only products with orpackcontentsallowed = 0 are considered. The code is matched as
        // either a primary or a secondary ID, and only the first row is used.
        String sqlUniqueItem =
            "select ui.uniqueitem_id, ui.product_id, ui.businessunit_id, ui.poolitem\n" + "  from uniqueitem ui, product p\n" + " where ui.primaryid = ?\n"
                + "   and ui.product_id = p.product_id\n" + "   and p.orpackcontentsallowed = ?\n" + "union\n"
                + "select sui.uniqueitem_id, ui2.product_id, ui2.businessunit_id, ui2.poolitem\n" + "  from secondaryuniqueitem sui, uniqueitem ui2, product p\n"
                + " where sui.secondaryid = ?\n" + "   and sui.uniqueitem_id = ui2.uniqueitem_id\n" + "   and ui2.product_id = p.product_id\n"
                + "   and p.orpackcontentsallowed = ?";

        // initialise prepared statement for checking the ID code
        stmt = conn.prepareStatement(sqlUniqueItem);
        stmt.setString(1, IDCode);
        stmt.setInt(2, 0);
        stmt.setString(3, IDCode);
        stmt.setInt(4, 0);
        rs = stmt.executeQuery();
        if (rs.next()) {
          int poolItem = rs.getInt(4);
          long uiID = rs.getLong(1);
          long uiBuID = rs.getLong(3);
          String sqlCustomer = null;
          // check if item is on the current BU
          if (uiBuID != businessUnitID) {
            // item is not on the current BU, try to find it from the attached customer
            // determine the customer SQL statement for that type of item
            if (poolItem == 1) {
              sqlCustomer =
                  "  select d.customer_id\n" + "  from uniqueitem ui, department d, distributionpoint dp\n" + " where d.department_id = dp.department_id\n"
                      + "   and ui.distributionpoint_id = dp.distributionpoint_id\n" + "   and ui.uniqueitem_id = ?\n" + "union\n"
                      + "select ui.relatedcustomer_id\n" + "  from uniqueitem ui\n" + " where ui.uniqueitem_id = ?";
            } else if (poolItem == 2) {
              sqlCustomer = "select w.customer_id\n" + "    from wearer w, weareremployment we, uniqueitemnonpool ui\n"
                  + "   where w.wearer_id = we.wearer_id\n" + "     and ui.weareremployment_id = we.weareremployment_id\n" + "     and ui.uniqueitem_id = ?";
            }
            rs.close();
            stmt.close();
            // check if the customer is provided
            long customerID = -1;
            // For pool items, a customer passed by the caller replaces the database lookup.
            // Non-pool items always take the customer from the wearer.
            if (poolItem == 1 && pnCustomerID > 0) {
              customerID = pnCustomerID;
            } else
            // execute customer SQL if provided
            if (sqlCustomer != null) {
              stmt = conn.prepareStatement(sqlCustomer);
              stmt.setLong(1, uiID);
              // The pool query is a UNION of the department customer and the related customer, so
              // it needs the item ID bound twice. The non-pool query has only one placeholder.
              if (poolItem == 1) {
                stmt.setLong(2, uiID);
              }
              rs = stmt.executeQuery();
              if (rs.next()) {
                customerID = rs.getLong(1);
                // A NULL customer from the UNION is treated as no customer, so the business unit
                // search below is skipped.
                if (rs.wasNull()) {
                  customerID = -1;
                }
                rs.close();
                stmt.close();
              }
            }
            // check if customerID was determined
            if (customerID > 0) {
              // try to find business unit that corresponds to the customer
              String sqlStatement =
                  "select ui.businessunit_id\n" + "  from uniqueitem ui, product p, productgroup pg, customeractivities ca\n" + " where ui.uniqueitem_id = ?\n"
                      + "   and ui.product_id = p.product_id\n" + "   and p.productgroup_id = pg.productgroup_id\n"
                      + "   and pg.activity_id = ca.activity_id\n" + "   and ca.processbusinessunit_id = ui.businessunit_id\n"
                      + "   and ca.customer_id = ?\n" + "   and ca.internalprocessingbu_id = ?";
              stmt = conn.prepareStatement(sqlStatement);
              stmt.setLong(1, uiID);
              stmt.setLong(2, customerID);
              stmt.setLong(3, internalBusinessUnitID);
              rs = stmt.executeQuery();
              if (rs.next()) {
                buToCheckForInternal = rs.getLong(1);
              }
              rs.close();
              stmt.close();
            }
          }
        }
        rs.close();
        stmt.close();
        // A positive result replaces the caller's businessUnitID. The filters and the business
        // unit set on the item below depend on this.
        if (buToCheckForInternal > 0) {
          businessUnitID = buToCheckForInternal;
        }
      }

      String selectString =
          "select a.UNIQUEITEM_ID, a.STATUSCHANGEDATE, a.STAYCHANGEDATE, a.LASTINSCANDATE, a.LASTOUTSCANDATE, a.LASTSCANDATE, "
              + "   a.ITEMINFOUPDATEDATE, a.POOLITEM, a.WASHESTOTAL, a.REPAIRSTOTAL, a.REWASHTOTAL, a.CUSTOMEROWNED, a.STATUS_ID, "
              + "   a.PREVSTATUS_ID, a.PREVSTAY_ID, a.STAY_ID, a.PRODUCT_ID, a.SIZEDEFINITION_ID, a.FINISHINGMETHOD_ID, "
              + "   a.RELATEDCUSTOMER_ID, a.DISTRIBUTIONPOINT_ID, a.LASTDISTRIBUTIONPOINT_LINK_ID, a.PLANNEDDELIVERYDATE, "
              + "   a.DELIVERYFROMSTOCK, a.STARTRENTFROM, a.UNRELATEDLOAN_ID, a.SYSTEMUSER_ID, a.TIMESTAMP, a.RESIDUALVALUE, "
              + "   a.REPLACEMENTPRICE, a.RESIDUALVALUEAMOUNT, a.ACTIVESTOCKLOCATION_ID, a.LEASEWEEKS, a.LASTWEAREREMPLOYMENT_LINK_ID, a.currentuniquebundle_id,   "
              + "   a.SUBSTITUTEFORPRODUCT_ID, a.SUBSTITUTEFORSIZEDEFINITION_ID, a.SUBSTITUTEWORKORDERLINE_ID, a.batchnumber, a.expirationdate, a.REPLACEMENTWORKORDER_ID ";

      // This statement load the unique item according to the id code provided as primary id
      if (logger.isDebugEnabled()) {
        logger.debug(" method getUniqueItemByIDCode(), selectString for retrieving primaryID:" + selectString + ", (select b.secondaryid \n"
            + " from secondaryuniqueitem b \n" + " where a.uniqueitem_id = b.uniqueitem_id), a.BUSINESSUNIT_ID " + (loadAlsoStatusCode ? ", s.CODE " : "") + " from uniqueitem a \n "
            + (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") + "where a.PRIMARYID = " + IDCode
            + (!allowUniqueItemsInStock ? " and a.POOLITEM <> 0" : "") + " and "
            + (((isOverAllUniqueGarmentID && (checkForInternalProcessingBU && buToCheckForInternal > 0)) || (checkForORBU && buToCheckForOrs > 0))
                ? ""
                : (fromIndautProcess
                    ? " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = " + plantProcessForIndaut.getID() + " )   and "
                    : " a.BUSINESSUNIT_ID = "
                        + businessUnitID
                        + " and "))
            + " a.IDCODESEQUENCENUMBER = 1");
      }

      String sqlForPrimaryID = selectString + ",(select b.secondaryid \n" + " from secondaryuniqueitem b \n" + " where a.uniqueitem_id = b.uniqueitem_id), a.BUSINESSUNIT_ID "
          + (loadAlsoStatusCode ? ", s.CODE " : "") + " from uniqueitem a \n "
          + (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") + "where a.PRIMARYID = ? "
          + (!allowUniqueItemsInStock ? " and a.POOLITEM <> ? " : "");
      // The same condition must be repeated when binding at 280 and when building the secondary
      // query at 308 and binding at 317. Otherwise the placeholders and the bound values drift
      // apart.
      if (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) || !checkForCurrentBU) {
        // isOverAllUniqueGarmentID means that the BU is a central stock
      } else {
        if (fromIndautProcess) {
          sqlForPrimaryID += " and a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
        } else if (businessUnitID > 0) {
          sqlForPrimaryID += " and a.BUSINESSUNIT_ID = ? ";
        }
      }

      // initialise prepared statement for checking the ID code
      stmt = conn.prepareStatement(sqlForPrimaryID);
      int index = 1;
      stmt.setString(index++, IDCode);
      // This second placeholder exists only when items in stock are excluded, that is, rows with
      // POOLITEM = 0.
      if (!allowUniqueItemsInStock) {
        stmt.setInt(index++, 0);
      }
      if (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) || !checkForCurrentBU) {
      } else {
        if (fromIndautProcess) {
          stmt.setLong(index++, plantProcessForIndaut.getID());
        } else if (businessUnitID > 0) {
          stmt.setLong(index++, businessUnitID);
        }
      }

      try {
        rs = stmt.executeQuery();
        // No primary match falls back to matching the code as a secondary ID. The secondary query
        // has no POOLITEM filter and filters on the secondary row's business unit.
        if (!rs.next()) {
          if (stmt != null) {
            stmt.close();
          }

          // This statement load the unique item according to the id code provided as secondary
          // id
          if (logger.isDebugEnabled()) {
            logger.debug(" ***method getUniqueItemByIDCode(), selectString for retrieving secondaryID:" + selectString
                + ", a.primaryid, a.BUSINESSUNIT_ID " + (loadAlsoStatusCode ? ", s.CODE " : "") + "from UNIQUEITEM a, SECONDARYUNIQUEITEM b "
                + (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") + "where b.SECONDARYID = " + IDCode + " and "
                + (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) ? ""
                    : (fromIndautProcess ? " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = "
                        + plantProcessForIndaut.getID() + " )   and "
                        : " b.BUSINESSUNIT_ID = " + businessUnitID + " and "))
                + "b.UNIQUEITEM_ID = a.UNIQUEITEM_ID");
          }
          // The column order matches the primary query, so the mapping below works for both.
          // Column 42 holds the primary ID here instead of the secondary ID.
          stmt = conn.prepareStatement(selectString + ", a.primaryid, a.BUSINESSUNIT_ID " + (loadAlsoStatusCode ? ", s.CODE " : "") + "from UNIQUEITEM a "
              + (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") + ", SECONDARYUNIQUEITEM b "
              + "where b.uniqueitem_id = a.uniqueitem_id and b.SECONDARYID = ? and "
              + (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) || !checkForCurrentBU ? ""
                  : (fromIndautProcess ? " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) and "
                      : " b.BUSINESSUNIT_ID = ? and "))
              + "b.UNIQUEITEM_ID = a.UNIQUEITEM_ID");
          index = 1;
          stmt.setString(index++, IDCode);
          if (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) || !checkForCurrentBU) {
          } else {
            if (fromIndautProcess) {
              stmt.setLong(index++, plantProcessForIndaut.getID());
            } else {
              stmt.setLong(index++, businessUnitID);
            }
          }
          rs = stmt.executeQuery();
          primary = false;

          if (!rs.next()) {
            // This synthetic SQLException carries the NO_DATA_FOUND code, so the outer catch runs
            // the rag and connected business unit diagnostics.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
          }
        }

        // Fill DTO object with the information retrieved from the database query
        uniqueitem = null;
        long id = rs.getLong(1);
        int type = rs.getInt(8);
        // Poolitem 1 and 3 map to the pool type, which receives distribution point columns. Every
        // other value maps to the non-pool type.
        if (type == 1 || type == 3) {
          uniqueitem = new UniqueItemPool(id);
        } else {
          uniqueitem = new UniqueItemNonPool(id);
        }
        uniqueitem.setIdCodeSequenceNumber(1);

        // When OR or internal processing resolved a business unit, that resolved unit wins over
        // column 43, which holds the row's own BUSINESSUNIT_ID.
        if ((checkForInternalProcessingBU && buToCheckForInternal > 0) || (checkForORBU && buToCheckForOrs > 0)) {
          uniqueitem.setBusinessUnit(new BusinessUnit(businessUnitID));
        } else {
          uniqueitem.setBusinessUnit(new BusinessUnit(rs.getLong(43)));
        }
        pdBusinessUnit.loadInfo(trans, uniqueitem.getBusinessUnit());
        uniqueitem.setPoolItem(type);
        Timestamp timeStamp = rs.getTimestamp(2);
        if (rs.wasNull()) {
          uniqueitem.setStatusChangeDate(null);
        } else {
          uniqueitem.setStatusChangeDate(timeStamp);
        }
        timeStamp = rs.getTimestamp(3);
        if (rs.wasNull()) {
          uniqueitem.setStayChangeDate(null);
        } else {
          uniqueitem.setStayChangeDate(timeStamp);
        }
        timeStamp = rs.getTimestamp(4);
        if (rs.wasNull()) {
          uniqueitem.setLastInScanDate(null);
        } else {
          uniqueitem.setLastInScanDate(timeStamp);
        }
        timeStamp = rs.getTimestamp(5);
        if (rs.wasNull()) {
          uniqueitem.setLastOutScanDate(null);
        } else {
          uniqueitem.setLastOutScanDate(timeStamp);
        }
        timeStamp = rs.getTimestamp(6);
        if (rs.wasNull()) {
          uniqueitem.setLastScanDate(null);
        } else {
          uniqueitem.setLastScanDate(timeStamp);
        }
        Date date = rs.getDate(7);
        if (rs.wasNull()) {
          uniqueitem.setItemInfoUpdateDate(null);
        } else {
          uniqueitem.setItemInfoUpdateDate(date);
        }
        uniqueitem.setWashesTotal(rs.getInt(9));
        uniqueitem.setRepairsTotal(rs.getInt(10));
        uniqueitem.setRewashTotal(rs.getInt(11));
        uniqueitem.setCustomerOwned("Y".equals(rs.getString(12)));
        long id16 = rs.getLong(13);
        if (rs.wasNull()) {
          uniqueitem.setStatus(null);
        } else {
          uniqueitem.setStatus(new Status(id16));
        }
        long id17 = rs.getLong(14);
        if (rs.wasNull()) {
          uniqueitem.setPrevStatus(null);
        } else {
          uniqueitem.setPrevStatus(new Status(id17));
        }
        long id18 = rs.getLong(15);
        if (rs.wasNull()) {
          uniqueitem.setPrevStay(null);
        } else {
          uniqueitem.setPrevStay(new Stay(id18));
        }
        long id19 = rs.getLong(16);
        if (rs.wasNull()) {
          uniqueitem.setStay(null);
        } else {
          uniqueitem.setStay(new Stay(id19));
        }
        long id20 = rs.getLong(17);
        if (rs.wasNull()) {
          uniqueitem.setProduct(null);
        } else {
          uniqueitem.setProduct(new Product(id20));
        }
        // Product info is loaded even when the product was set to null just above.
        pdProduct.loadInfo(trans, uniqueitem.getProduct());
        long id21 = rs.getLong(18);
        if (rs.wasNull()) {
          uniqueitem.setSizeDefinition(null);
        } else {
          uniqueitem.setSizeDefinition(new SizeDefinition(id21));
        }
        long id22 = rs.getLong(19);
        if (rs.wasNull()) {
          uniqueitem.setFinishingMethod(null);
        } else {
          uniqueitem.setFinishingMethod(new FinishingMethod(id22));
        }
        long id23 = rs.getLong(20);
        if (rs.wasNull()) {
          uniqueitem.setRelatedCustomer(null);
        } else {
          Customer cust = pdCustomer.getCustomerDetailsForUniqueItem(trans, id23);
          uniqueitem.setRelatedCustomer(cust);
        }
        if (type == 1 || type == 3) {
          long id24 = rs.getLong(21);
          if (rs.wasNull()) {
            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
          } else {
            ((UniqueItemPool) uniqueitem).setDistributionPoint(new DistributionPoint(id24));
          }
          long id25 = rs.getLong(22);
          if (rs.wasNull()) {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(null);
          } else {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(id25));
          }
        } else if (type == 2) {
          // Non-pool details come from a separate load. Poolitem values other than 1, 2 and 3 get
          // neither the distribution point fields nor this load.
          pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueitem);
        }
        uniqueitem.setPlannedDeliveryDate(rs.getDate(23));
        uniqueitem.setDeliveryFromStock("Y".equals(rs.getString(24)));
        uniqueitem.setStartRentFrom(rs.getInt(25));
        uniqueitem.setSystemUserID(rs.getLong(27));
        uniqueitem.setTimestamp(rs.getTimestamp(28));
        long id33 = rs.getLong(26);
        if (rs.wasNull()) {
          uniqueitem.setUnrelatedLoan(null);
        } else {
          uniqueitem.setUnrelatedLoan(new UnrelatedLoan(id33));
        }
        uniqueitem.setResidualValue(rs.getDouble(29));
        double doubleRV = rs.getDouble(30);
        // -999.0 marks a NULL replacement price, so it stays distinguishable from a real 0.0.
        if (rs.wasNull()) {
          uniqueitem.setReplacementPrice(-999.0);
        } else {
          uniqueitem.setReplacementPrice(doubleRV);
        }
        doubleRV = rs.getDouble(31);
        if (rs.wasNull()) {
          // -999.0 marks a NULL residual value amount in the same way.
          uniqueitem.setResidualValueAmount(-999.0);
        } else {
          uniqueitem.setResidualValueAmount(doubleRV);
        }
        long id37 = rs.getLong(32);
        if (rs.wasNull()) {
          uniqueitem.setActiveStockLocation(null);
        } else {
          uniqueitem.setActiveStockLocation(new ActiveStockLocation(id37));
        }
        int leaseWeeks = rs.getInt(33);
        if (rs.wasNull()) {
          uniqueitem.setLeaseWeeks(null);
        } else {
          uniqueitem.setLeaseWeeks(leaseWeeks);
        }
        long id39 = rs.getLong(34);
        if (rs.wasNull()) {
          uniqueitem.setLastWearerEmploymentLink(null);
        } else {
          uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink(id39));
        }
        long id35 = rs.getLong(35);
        if (rs.wasNull()) {
          uniqueitem.setUniqueBundle(null);
        } else {
          uniqueitem.setUniqueBundle(new UniqueBundle(id35));
        }
        long id36 = rs.getLong(36);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteProduct(null);
        } else {
          uniqueitem.setSubstituteProduct(new Product(id36));
        }
        long id41 = rs.getLong(37);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteSizeDefinition(null);
        } else {
          uniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id41));
        }
        long id38 = rs.getLong(38);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteWorkOrderLine(null);
        } else {
          uniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id38));
        }
        uniqueitem.setBatchNumber(rs.getString(39));
        uniqueitem.setExpirationDate(rs.getDate(40));
        // id38 is reused for the replacement work order. On NULL no setter is called, so the item
        // keeps its constructor default.
        id38 = rs.getLong(41);
        if (!rs.wasNull()) {
          uniqueitem.setReplacementWorkOrder(new WorkOrder(id38));
        }

        // Column 42 comes from the scalar subquery for a primary hit and from a.primaryid for a
        // secondary hit, so the two IDs swap roles here.
        if (primary) {
          uniqueitem.setPrimaryID(IDCode);
          uniqueitem.setSecondaryID(rs.getString(42));
        } else {
          // Item was found by its secondary ID
          uniqueitem.setPrimaryID(rs.getString(42));
          uniqueitem.setSecondaryID(IDCode);
        }
        if (loadAlsoStatusCode) {
          // Column 44 exists only when loadAlsoStatusCode added s.CODE to the select list.
          String id43 = rs.getString(44);
          if (!rs.wasNull()) {
            uniqueitem.getStatus().setCode(id43);
          }
        }
      } finally {
        DbUtils.close(rs, stmt);
      }
      return uniqueitem;

    } catch (SQLException sqle) {
      if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
        // This rethrows with the localized message when the error text is the msgNonOrBU key.
        if (sqle.getMessage().equals("msgNonOrBU")) {
          throw new ServerArchipelException(getResourceBundle().getString("msgNonOrBU"), null);
        }
        // A ragged item gets its own message instead of not found. The internal processing check
        // runs only if the local check fails and the INTERNALCALC module is present.
        if (checkRag) {
          boolean b = isRag(trans, IDCode, getSession().getCurrentBusinessUnit().getID());
          if (b == false && AppServer.getInstance().hasModule("INTERNALCALC")) {
            b = isRaggedItemFromInternalProcessingBU(trans, IDCode);
          }
          if (b) {
            throw new ServerArchipelException(getResourceBundle().getString("msgItemIsRag"), getResourceBundle().getString("msgItemIsRag"));
          }
        }
        // In over-all unique mode, any connected business unit rejects the scan. Otherwise the
        // connected business unit matters only when it differs from the current one.
        boolean isOverAll = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
        BusinessUnit bu = getConnectedBU(trans, IDCode);
        if (bu == null) {
          bu = getConnectedBU(trans, IDCode, true);
        }
        if (isOverAll == true) {
          if (bu != null) {
            String msg =
                getResourceBundle().getString("msgConnectedBU") + " " + bu.getCode() + " | " + bu.getDescription() + ". " + getResourceBundle().getString("msgScanNotAccepted");
            throw new ServerArchipelException(msg, msg);
          }
        } else {
          // A result of 0 means the code was found on several business units and produces its own
          // message. A positive result together with a foreign connected unit names that unit.
          long result = getUniqueItemBUByIDCode(trans, IDCode);
          if (result > 0 && bu != null && bu.getID() != getSession().getCurrentBusinessUnit().getID()) {
            throw new ServerArchipelException(getResourceBundle().getString("msgConnectedBU") + " " + bu.getCode() + " | " + bu.getDescription());
          } else if (result == 0) {
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("msgUIFoundOnMultipleBU"));
          }
        }
        NoDataFoundException sae =
            new NoDataFoundException(getResourceBundle("ServerMessages_Res").getString("ID_Code") + " [ " + IDCode + " ] "
                + getResourceBundle("ServerMessages_Res").getString("msghas_not_been_found_"), getResourceBundle("ServerMessages_Res").getString("No_data_found") + "!");
        // The not-found error passes to the handler. If the handler returns, the method returns
        // null.
        ExceptionHandlerServer.handle(sae, false, getSession());

      } else {
        ExceptionHandlerServer.handle(sqle, true, getSession());
      }
      return null;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, false, getSession());
      return null;
    } finally {
      try {
        // free resources ...
        if (stmt != null) {
          // Closing is retried as long as the driver reports a deadlock. Any other error ends the
          // loop and goes to the handler.
          boolean failed = true;
          // retry closing while a deadlock is reported
          while (failed) {
            try {
              stmt.close();
              failed = false;
            } catch (SQLException e) {
              if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
                failed = true;
              } else {
                failed = false;
                throw e;
              }
            }
          }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

}
