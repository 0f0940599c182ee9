package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.POSplitCriterionType;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

   private IPDPOSplitCriterionStockroom pdPOSplitCriterionStockroom;

   @Override
   public void releaseStockRoomForPRGeneration(Transaction trans, long stockRoomID) throws ServerArchipelException {

      java.sql.Connection con = trans.getConnection();
      PreparedStatement stmt = null;

      try {
         // Clears the lock on the stock room for purchase request generation; an unknown id
         // updates nothing.
         String sqlStatement = "update stockroom s set s.lockedforpurchreqgeneration_id = null "
            + "where s.stockroom_id = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockRoomID);
         stmt.execute();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   /**
    * Checks if the pick from stock register is activated for stockroom related to the given stock reservation per grade.
    */
   @Override
   public boolean isStockRegisterPicking(Transaction trans, long srgID) throws ServerArchipelException {
      SelectionCriteria sc = new SelectionCriteria();
      String sql =
              " select st.registerpickingfromstock from stockroom st, stockdefinitionperitem sdi, stockreservationpergrade srg\n"
                      + " where st.stockroom_id=sdi.stockroom_id\n"
                      + " and sdi.stockdefinitionperitem_id=srg.stockdefinitionperitem_id\n ";

      // Filters on the given stock reservation per grade; only the value 'Y' counts as activated,
      // anything else or no row gives false.
      sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID", 1, srgID, 9);
      return "Y".equals(selectOneColumnGeneric(trans, sql, sc));
   }

   /**
    * Returns the PO split criteria of one stock room for the given item type, with descriptions in
    * the session language falling back to the factory description. The list is null if the query
    * fails before it is created.
    */
   public java.util.ArrayList getAllPoSplittingCriteria(Transaction trans, long stockroomID, long type) throws ServerArchipelException {
      java.sql.Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      java.util.ArrayList al = null;
      try {
         String sqlStatement = " select PSCS.POSPLITCRITERIONSTOCKROOM_ID, PSCS.ITEMTYPE, PSCS.STOCKROOM_ID, PSCS.POSPLITCRITERIONTYPE_ID, "
                 + " pst.code, "
                 + " nvl( (select DESCRIPTION \n"
                 + "             from posplitcriteriontype_DESC "
                 + "            where posplitcriteriontype_DESC.posplitcriteriontype_id = "
                 + "                  pst.posplitcriteriontype_id "
                 + "              and LANGUAGE_ID = ?), "
                 + "           pst.factorydescription) ,"
                 + "  PSCS.SYSTEMUSER_ID, PSCS.TIMESTAMP "
                 + " from POSPLITCRITERIONSTOCKROOM PSCS, posplitcriteriontype pst "
                 + " where pscs.POSPLITCRITERIONTYPE_ID = pst.posplitcriteriontype_id "
                 + " and STOCKROOM_ID = ? and pst.itemtype = ? ";

         stmt = con.prepareStatement(sqlStatement);
         long languageID = getSession().getCurrentLanguage().getID();
         // bindvariables

         stmt.setLong(1, languageID);
         stmt.setLong(2, stockroomID);
         stmt.setLong(3, type);
         rs = stmt.executeQuery();
         // The fetch size is only a capacity hint; the list grows as rows are read.
         al = new java.util.ArrayList(rs.getFetchSize());
         while (rs.next()) {
            long id = rs.getLong(1);
            int index = 1;
            index++; // the id column has already been read

            POSplitCriterionStockroom posplitcriterionstockroom = new POSplitCriterionStockroom(id);
            posplitcriterionstockroom.setPoSplitCriterionStockroom_ID(id);
            posplitcriterionstockroom.setItemType(rs.getInt(index++));
            posplitcriterionstockroom.setStockroom(new StockRoom(rs.getLong(index++)));
            posplitcriterionstockroom.setPoSplitCriterionType(
                    new POSplitCriterionType(rs.getLong(index++)));
            posplitcriterionstockroom.getPoSplitCriterionType().setCode(rs.getString(index++));

            // descriptions
            java.util.ArrayList descrType = new java.util.ArrayList(1);
            DescriptionObject dobType = new DescriptionObject();
            dobType.setLanguage(getSession().getCurrentLanguage());
            dobType.setDescription(rs.getString(index++));
            descrType.add(dobType);
            posplitcriterionstockroom.getPoSplitCriterionType().setAllDescriptions(descrType);

            posplitcriterionstockroom.setSystemUserID(rs.getLong(index++));
            posplitcriterionstockroom.setTimestamp(rs.getTimestamp(index++));
            al.add(posplitcriterionstockroom);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }


   /**
    * Applies the pending change of each garment and emblem split criterion by its db flag: 'D'
    * removes by stock room and criterion type, 'I' creates and 'U' stores; other flags are left
    * untouched.
    */
   protected void storeAllPOSplitCriterionStockroom(
           Transaction trans, PersistentObject po) throws ServerArchipelException {
      StockRoom stockroom = (StockRoom) po;
      if (stockroom.getAllPoSplittingCriteriaGarments() != null) {
         Iterator it = stockroom.getAllPoSplittingCriteriaGarments().iterator();
         while (it.hasNext()) {
            POSplitCriterionStockroom psc = (POSplitCriterionStockroom) it.next();
            if (psc.getDbFlag() == 'D') {
               pdPOSplitCriterionStockroom
                       .removePoSplitCriterionStockroom(trans, stockroom.getID(), psc.getPoSplitCriterionType().getID());
            }
            if (psc.getDbFlag() == 'I') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), true);
            }
            if (psc.getDbFlag() == 'U') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), false);
            }

         }
      }
      if (stockroom.getAllPoSplittingCriteriaEmblems() != null) {
         Iterator it = stockroom.getAllPoSplittingCriteriaEmblems().iterator();
         while (it.hasNext()) {
            POSplitCriterionStockroom psc = (POSplitCriterionStockroom) it.next();
            if (psc.getDbFlag() == 'D') {
               pdPOSplitCriterionStockroom
                       .removePoSplitCriterionStockroom(trans, stockroom.getID(), psc.getPoSplitCriterionType().getID());
            }
            if (psc.getDbFlag() == 'I') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), true);
            }
            if (psc.getDbFlag() == 'U') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), false);
            }
         }
      }
   }

   /**
    * parentID is not used; the criterion must already carry its stock room.
    */
   public void insertUpdatePOSplitCriterionStockroom(Transaction trans, POSplitCriterionStockroom po, long parentID, boolean insert) throws ServerArchipelException {
      if (insert) {
         pdPOSplitCriterionStockroom.create(trans, po);
      } else {
         pdPOSplitCriterionStockroom.store(trans, po);
      }
   }

   /**
    * Returns the products per stock room with their quantities and, without advanced purchasing,
    * their default supplier.
    */
   @Override
   public java.util.ArrayList getProdPerStockRoomDefineSupp(
           Transaction trans,
           long stockroomID,
           boolean laundryOwned,
           long customerRelatedID,
           SelectionCriteria sc,
           long productID,
           boolean allProducts) throws ServerArchipelException {

      boolean singleSelection = false;
      if (productID > 0) {
         singleSelection = true;
      }
      java.sql.Connection con = trans.getConnection();

      PreparedStatement stmt = null;
      ResultSet rs = null;

      // new ArrayList for return value.
      java.util.ArrayList al = new java.util.ArrayList();
      getSession().getCurrentLanguage().getID();
      try {
         Customer customer = null;
         // Customer data is only loaded for a positive id; it is attached to customer related rows
         // below and stays null if no customer row is found.
         if (customerRelatedID > 0) {

            String sqlCustomer =
                    "SELECT C.CUSTOMERNUMBER, C.NAME " +
                            "FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlCustomer);
            stmt.setLong(1, customerRelatedID);

            rs = stmt.executeQuery();
            if (rs.next()) {
               customer = new Customer(customerRelatedID);
               customer.setNumber(rs.getLong(1));
               customer.setName(rs.getString(2));
            }
            // The statement and result set are closed here because both variables are reused for
            // the main query and only the last pair is closed in finally.
            rs.close();
            stmt.close();
         }

         // If the module check fails the error is handled and the query runs as without advanced
         // purchasing.
         boolean hasAdvancedPurchasing = false;
         try {
            hasAdvancedPurchasing = obvatia.bl.session.AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
 
         String sqlResults = "select table1.product_id, table1.codep, "
                 + "(select description from product_desc where product_desc.product_id = table1.product_id and language_id = ?) descp, "
                 + "table1.modelp, table1.codef, table1.fabric_id, "
                 + "(select description from fabric_desc where fabric_desc.fabric_id = table1.fabric_id and language_id = ?) descf, "
                 + "table1.codec, table1.color_id, "
                 + "(select description from color_desc where color_desc.color_id = table1.color_id and language_id =?) descc, "
                 + "table1.newgarment, table1.defectitem, table1.customer_id, "
                 + "sum(table1.sum1) totalQty, "
                 + "sum(table1.qtynonuniquereserved + table1.qtyuniquereserved + table1.qtyuniquewiithmodifreserved) sumreserv, "
                 + "sum(table1.qtynonuniqueordered + table1.qtyuniqueordered - table1.qtyuniqueordereddirectissue - table1.qtynonuniqueordereddirectissue) sumordered ";

         // With a single product the stock definition id is selected and grouped so each
         // definition row can be collected; it must appear after the totals, matching the read
         // order below.
         if (singleSelection) {
            sqlResults += " , table1.stockdefinitionperitem_id ";
         }

         // The supplier columns must be added to the select, the inner query, the join and the
         // group by together, or column positions and grouping no longer match the reading loop.
         if (!hasAdvancedPurchasing) {
            sqlResults += ", table1.defaultsupplier_id , table1.names, table1.suppliernumber, table1.suppliertype, table1.suppNo ";
         }

         sqlResults +=
            "from (select --+ordered index(a XIF1STOCKDEFINITIONPERITEM) index(b XIF1STOCKRESERVATIONPERGRADE)\n "
            + "a.customer_id, a.product_id, a.defaultsupplier_id, "
            + "b.qtynonuniquereserved, b.qtyuniquereserved, "
            + "b.qtyuniquewiithmodifreserved, b.qtynonuniqueordered, b.qtyuniqueordered, "
            + "a.stockdefinitionperitem_id, b.qtyuniqueordereddirectissue, b.qtynonuniqueordereddirectissue, "
            + "(select q.newgarment from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) newgarment, "
            + "(select q.defectitem from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) defectitem, "
            + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
            + "from stockquantity c where b.stockreservationpergrade_id = c.stockreservationpergrade_id) sum1, ";

         sqlResults +=
            " product.code codep, "
            + "product.model modelp, "
            + "product.fabric_id, "
            + "product.color_id, "
            + "fabric.code codef, "
            + "color.code codec ";

         if (!hasAdvancedPurchasing) {
            sqlResults += ", supplier.name names , supplier.suppliernumber suppliernumber, supplier.suppliertype suppliertype, " +
                    " (select count(distinct supp.supplier_id) from supplier supp, stockdefinitionperitem sd where supp.supplier_id = sd.defaultsupplier_id and " +
                    " sd.product_id = a.product_id and sd.stockroom_id = a.stockroom_id and sd.customerowned = ? ";
            if (customerRelatedID > 0) {
               sqlResults += " and sd.customer_id = a.customer_id ";
            }
            sqlResults += ") suppNo ";
         }

         sqlResults += "from stockdefinitionperitem a "
                 + " left outer join stockreservationpergrade b on a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "
                 + " join (product join fabric on product.fabric_id = fabric.fabric_id "
                 + "        join color on product.color_id = color.color_id)"
                 + " on a.product_id = product.product_id ";

         if (!hasAdvancedPurchasing) {
            sqlResults += " join supplier on a.defaultsupplier_id = supplier.supplier_id ";
         }

         sqlResults += "where  a.stockroom_id = ? "
                 + "and a.customerowned = ? "
                 + "and product.recordpassivestock = ?";

         if (customerRelatedID > 0) {
            sqlResults = sqlResults + " and a.customer_id = ? ";
         }

         // For laundry owned stock of a single product without a customer filter, only definitions
         // with no customer are taken.
         if ((laundryOwned) && (singleSelection) && (customerRelatedID <= 0)) {
            sqlResults += " and nvl(a.customer_id, 0) = 0 ";
         }

         if (productID > 0) {
            sqlResults = sqlResults + " and a.product_id = ? ";
         }
          
         // The selection criteria are appended last so their bind variables start at the current
         // index i.
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlResults = sqlResults.concat(" and " + sqlWhere);
         }

         sqlResults += ") table1 ";

         sqlResults +=
            " group by table1.product_id,"
            + "table1.newgarment, "
            + "table1.defectitem, "
            + "table1.codep, "
            + "table1.modelp, "
            + "table1.fabric_id, "
            + "table1.color_id, "
            + "table1.customer_id, "
            + "table1.codef, "
            + "table1.codec ";

         if (!hasAdvancedPurchasing) {
            sqlResults += ", table1.defaultsupplier_id,"
                    + "table1.names , "
                    + "table1.suppliernumber, "
                    + "table1.suppliertype,"
                    + "table1.suppNo ";
         }

         if (singleSelection) {
            sqlResults += " , table1.stockdefinitionperitem_id ";
         }

         sqlResults += "order  by table1.codep";

         stmt = con.prepareStatement(sqlResults);

         // Bind order must follow the placeholders in the built SQL: three language ids in the
         // select list, the customerowned flag inside the suppNo subquery (only without advanced
         // purchasing), then stock room, customerowned, recordpassivestock, optional customer,
         // optional product, and finally the selection criteria.
         int i = 1;

         // bind variables
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         if (!hasAdvancedPurchasing) {
            // Laundry owned stock is stored with customerowned 'N', customer owned stock with 'Y'.
            stmt.setString(i++, laundryOwned ? "N" : "Y");
         }

         stmt.setLong(i++, stockroomID);
         stmt.setString(i++, laundryOwned ? "N" : "Y");
         stmt.setString(i++, "Y");

         if (customerRelatedID > 0) {
            stmt.setLong(i++, customerRelatedID);
         }

         // if productID
         if (productID > 0) {
            stmt.setLong(i++, productID);
         }

         if (sqlWhere != null) {
            doBindVariables(i, stmt, sc);
         }

         rs = stmt.executeQuery();

         long prevProductID = 0;
         long currentProductID = 0;
         long qtyInStock = 0;
         long notCustomerRelated = 0;
         long customerRelated = 0;
         long qtyNew = 0;
         long qtyUsed = 0;
         long qtyNewReserved = 0;
         long qtyUsedReserved = 0;
         long qtyNewOrdered = 0;
         long qtyUsedOrdered = 0;
         ProductPerStock pps = null;

         while (rs.next()) {
            int idx = 1;
            currentProductID = rs.getLong(idx++);
            // Rows arrive ordered by product code, and one product can span several rows (per
            // grade, customer or supplier); a new ProductPerStock starts whenever the product id
            // changes, and the running totals restart at zero.
            if (prevProductID != currentProductID) {
               // Flushes the totals into the previous product before switching; the first row has
               // no previous product, so prevProductID 0 is skipped.
               if (prevProductID != 0) {
                  pps.setTotalQtyInStock(qtyInStock);
                  pps.setNotCustomerRelated(notCustomerRelated);
                  pps.setCustomerRelated(customerRelated);
                  pps.setQtyNew(qtyNew);
                  pps.setQtyUsed(qtyUsed);
                  pps.setQtyNewReserved(qtyNewReserved);
                  pps.setQtyUsedReserved(qtyUsedReserved);
                  pps.setQtyNewOrdered(qtyNewOrdered);
                  pps.setQtyUsedOrdered(qtyUsedOrdered);
                  pps.setCustomerID(customerRelatedID);
               }
               pps = new ProductPerStock();
               al.add(pps);
               prevProductID = currentProductID;
               qtyInStock = 0;
               notCustomerRelated = 0;
               customerRelated = 0;
               qtyNew = 0;
               qtyUsed = 0;
               qtyNewReserved = 0;
               qtyUsedReserved = 0;
               qtyNewOrdered = 0;
               qtyUsedOrdered = 0;
            }

            pps.setProductID(currentProductID);
            pps.setProductCode(rs.getString(idx++));
            pps.setProductDescription(rs.getString(idx++));
            // The model flag is read with equals on the value, so a NULL model column fails here.
            pps.setModel(rs.getString(idx++).equals("Y"));
            pps.setFabricCode(rs.getString(idx++));
            idx++; // skip fabric_id
            pps.setFabricDescription(rs.getString(idx++));
            pps.setColorCode(rs.getString(idx++));
            idx++; // skip color_id
            pps.setColorDescription(rs.getString(idx++));
            // A NULL quality grade (left outer join found no reservation row) counts as new;
            // wasNull must be read right after this getString, before the next column is fetched.
            boolean newGarment = "Y".equals(rs.getString(idx++)) || rs.wasNull();
            boolean defectGarment = "Y".equals(rs.getString(idx++));
            rs.getLong(idx++);
            // Only the nullness of customer_id is used: a row with any customer id is customer
            // related, so the value itself is discarded.
            boolean isCustomerRelated = !rs.wasNull();
            long qtyTotal = rs.getLong(idx++);
            long qtyReserved = rs.getLong(idx++);
            long qtyOrdered = rs.getLong(idx++);

            if (singleSelection) {
               pps.addStockDefinitionItem(rs.getLong(idx++));
            }

            if (!hasAdvancedPurchasing) {
               pps.setSupplier(new Supplier(rs.getLong(idx++)));
               pps.setSupplierName(rs.getString(idx++));
               pps.setSupplierNumber(rs.getLong(idx++));
               pps.getSupplier().setSupplierType(rs.getInt(idx++));

               int suppNo = rs.getInt(idx++);

               // suppNo counts distinct default suppliers for this product in the stock room; with
               // more than one the supplier is left undefined and the number set to -1.
               if (suppNo > 1) {
                  //if there are more suppliers that sells this product in that stockroom we dont define the supplier
                  pps.setSupplier(null);
                  pps.setSupplierName(null);
                  pps.setSupplierNumber(-1L);
               }
            } else {
               pps.setSupplier(null);
            }

            qtyInStock += qtyTotal;

            // Stock without a customer is counted as not customer related only when no customer
            // filter was given; with a filter every row already belongs to that customer.
            if (!isCustomerRelated && customerRelatedID <= 0) {
               notCustomerRelated += qtyTotal;
            }

            if (isCustomerRelated) {
               customerRelated += qtyTotal;
            }

            // Defect items that are not new are counted in neither the new nor the used buckets,
            // only in the overall stock and customer totals.
            if (newGarment) {
               qtyNew += qtyTotal;
               qtyNewReserved += qtyReserved;
               qtyNewOrdered += qtyOrdered;
            } else if (!newGarment && !defectGarment) {
               qtyUsed += qtyTotal;
               qtyUsedReserved += qtyReserved;
               qtyUsedOrdered += qtyOrdered;
            }

            if (isCustomerRelated && (customer != null)) {
               pps.setCustomerNr(customer.getNumber());
               pps.setCustomerName(customer.getName());
               pps.addCustomer(customer);
            }

            pps.setNewGarment(newGarment);
            // The totals are rewritten after every row, so the last product also ends with its
            // full sums without a flush after the loop.
            if (pps != null) {
               pps.setTotalQtyInStock(qtyInStock);
               pps.setNotCustomerRelated(notCustomerRelated);
               pps.setCustomerRelated(customerRelated);
               pps.setQtyNew(qtyNew);
               pps.setQtyUsed(qtyUsed);
               pps.setQtyNewReserved(qtyNewReserved);
               pps.setQtyUsedReserved(qtyUsedReserved);
               pps.setQtyNewOrdered(qtyNewOrdered);
               pps.setQtyUsedOrdered(qtyUsedOrdered);
               pps.setCustomerID(customerRelatedID);
            }
         }
         if (allProducts) {
            // Products from getAllAvailableProducts are appended after the stocked products,
            // outside the ordering by code.
            al.addAll(getAllAvailableProducts(trans, stockroomID, laundryOwned, customerRelatedID, sc));
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }
}
