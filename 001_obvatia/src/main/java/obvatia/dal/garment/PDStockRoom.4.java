package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

    /**
     * Loads the stock of one stockroom as one ProductPerStock per product. Each one holds totals
     * split into new, used and defect quality grades. A productID above zero narrows the query to
     * that product and adds the location, transit, pick and allocation sums. Below that they are
     * returned as zero. SQL or business errors go to ExceptionHandlerServer, and whatever was
     * collected before the error is still returned.
     */
    @Override
    public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID,
                                                SelectionCriteria sc, long productID, boolean allProducts) throws ServerArchipelException {

        // Single selection turns on the costly correlated subqueries and adds
        // stockdefinitionperitem_id to the grouping, so one product can give several rows.
        boolean singleSelection = false;
        if (productID > 0) {
            singleSelection = true;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // This result is not kept; the language id is read again for each bind below.
        getSession().getCurrentLanguage().getID();

        boolean hasAdvancedPurchasing = false;

        // If the module check fails, the handler is called and the flag stays false, so the query
        // takes the supplier-join branch.
        try {
            hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        boolean inquiryStockShowPicked = false;
        boolean inquiryStockShowTransitIn = false;
        boolean inquiryStockShowTransit = false;
        boolean inquiryStockShowDefect = false;

        // A failure while reading any of these settings jumps to the catch below and skips the
        // whole query. Settings read before the failure keep their values.
        try {
            inquiryStockShowPicked = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWPICKED");
            inquiryStockShowTransitIn = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWTRANSITIN");
            inquiryStockShowTransit = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWTRANSIT");
            inquiryStockShowDefect = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWDEFECT");

            //get the customer info for customer related stock
            Customer customer = null;
            // If no customer row is found, customer stays null and the customer number, name and
            // list are never filled in on the results.
            if (customerRelatedID > 0) {
                String sqlCustomer = "SELECT C.CUSTOMERNUMBER, C.NAME FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
                stmt = con.prepareStatement(sqlCustomer);
                stmt.setLong(1, customerRelatedID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    customer = new Customer(customerRelatedID);
                    customer.setNumber(rs.getLong(1));
                    customer.setName(rs.getString(2));
                }
                rs.close();
                stmt.close();
            }

            int backOrdersInAvailabilityCalculation = getBackOrdersInAvailabilityCalculation(trans, stockroomID);

            // The column positions of this outer select are read by index in the loop below. 1
            // product_id, 2 codep, 3 descp, 4 modelp, 5 codef, 7 descf, 8 codec, 10 descc, 11
            // newgarment, 12 defectitem, 13 customer_id, 14 suma1, 15 suma2, 16 suma3, 17
            // sumtransin, 18 sumtransout, 19 sumpick, 21 sumreserv, 22 sumordered. Optional
            // columns then start at 23, so any added or removed column shifts every getter.
            String sqlResults = "select table1.product_id, table1.codep, "
                    + "(select description from product_desc where product_desc.product_id = table1.product_id and language_id = ?) descp, "
                    + "table1.modelp, table1.codef, table1.fabric_id, "
                    + "(select description from fabric_desc where fabric_desc.fabric_id = table1.fabric_id and language_id = ?) descf, "
                    + "table1.codec, table1.color_id, "
                    + "(select description from color_desc where color_desc.color_id = table1.color_id and language_id =?) descc, "
                    + "table1.newgarment, table1.defectitem, table1.customer_id, "
                    + "sum(table1.suma1) suma1, sum(table1.suma2) suma2, sum(table1.suma3) suma3, sum(table1.sumtransin) sumtransin, "
                    + "sum(table1.sumtransout) sumtransout, sum(table1.sumpick) sumpick, sum(table1.qtynonunique) sumnonunique, "
                    + "sum(table1.qtynonuniquereserved + table1.qtyuniquereserved + table1.qtyuniquewiithmodifreserved) sumreserv, "
                    + "sum(table1.qtynonuniqueordered + table1.qtyuniqueordered - table1.qtyuniqueordereddirectissue - table1.qtynonuniqueordereddirectissue) sumordered ";

            // Must stay paired with the same column in the group by further down; otherwise the
            // query fails on a non-grouped column.
            if (singleSelection) {
                sqlResults += " , table1.stockdefinitionperitem_id ";
            }
            // The supplier columns (or sumallocations) follow the optional
            // stockdefinitionperitem_id. The reading code depends on exactly this order.
            if (!hasAdvancedPurchasing) {
                sqlResults += " ,table1.defaultsupplier_id , table1.suppliernumber, table1.suppliertype, table1.names ";
            } else {
                sqlResults += " , sum(table1.sumallocations + table1.sumallocationsemblems) sumallocations ";
            }

            // The text after "--+" is an optimizer hint inside a line comment. The "\n" ends that
            // comment; without it, the rest of the inner select would be commented out.
            sqlResults += "from (select --+ordered index(a XIF1STOCKDEFINITIONPERITEM) index(b XIF1STOCKRESERVATIONPERGRADE)\n "
                    + "a.customer_id, a.product_id, a.defaultsupplier_id, "
                    + "b.qtynonunique, b.qtynonuniquereserved, b.qtyuniquereserved, "
                    + "b.qtyuniquewiithmodifreserved, b.qtynonuniqueordered, b.qtyuniqueordered, "
                    + "a.stockdefinitionperitem_id, b.qtyuniqueordereddirectissue, b.qtynonuniqueordereddirectissue, "
                    + "(select q.newgarment from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) newgarment, "
                    + "(select q.defectitem from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) defectitem, "
                    + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
                    + "from stockquantity c where b.stockreservationpergrade_id = c.stockreservationpergrade_id) suma1, ";

            if (singleSelection) {

                // suma2 and suma3 sum the same quantities, limited to one location type each. The
                // loop reads them as blocked (column 15) and truck (column 16).
                sqlResults += "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
                        + "from stockquantity c, stockroomlocation sl "
                        + "where b.stockreservationpergrade_id = c.stockreservationpergrade_id "
                        + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                        + "and sl.locationtype_id = ?) suma2, "
                        + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique) "
                        + "from stockquantity c, stockroomlocation sl "
                        + "where b.stockreservationpergrade_id = c.stockreservationpergrade_id "
                        + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                        + "and sl.locationtype_id = ?) suma3, "
                        + "(select sum(stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) from stocktransferline stl, stocktransferheader sth "
                        + "where stl.stocktransferheader_id = sth.stocktransferheader_id "
                        + "and stl.qualitygrade_id = b.qualitygrade_id "
                        + "and stl.product_link_id = a.product_id "
                        + "and stl.sizedefinition_link_id = a.sizedefinition_id "
                        + "and stl.customerowned = a.customerowned ";

                // Each transit subquery adds its own customer placeholder, so a customer-related
                // single selection binds the customer id twice here and once more in the outer
                // where.
                if (customerRelatedID > 0) {
                    sqlResults += " and stl.customer_link_id = ? ";
                }

                //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
                if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                    sqlResults += " and nvl(stl.customer_link_id, 0) = 0 ";
                }

                sqlResults += "and sth.targetstockroom_id = a.stockroom_id) sumtransin, "
                        + "(select sum(stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) from stocktransferline stl, stocktransferheader sth "
                        + "where  stl.stocktransferheader_id = sth.stocktransferheader_id "
                        + "and stl.qualitygrade_id = b.qualitygrade_id "
                        + "and stl.product_link_id = a.product_id "
                        + "and stl.sizedefinition_link_id = a.sizedefinition_id "
                        + "and stl.customerowned = a.customerowned ";

                if (customerRelatedID > 0) {
                    sqlResults += " and stl.customer_link_id = ? ";
                }

                //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
                if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                    sqlResults += " and nvl(stl.customer_link_id, 0) = 0 ";
                }

                sqlResults += "and sth.sourcestockroom_id = a.stockroom_id) sumtransout, "
                        + "greatest ( (select  sum(pll.qtypicked - (select sum(greatest(PLO.QTYISSUED, plo.qtypicked) + plo.qtycancelled) "
                        + "from  picklistlineorigin plo where  pll.picklistline_id = plo.picklistline_id)) from picklistline pll "
                        + "where pll.stockreservationpergrade_id = b.stockreservationpergrade_id), 0 ) sumpick, ";

                if (hasAdvancedPurchasing) {
                    sqlResults += " nvl((select sum(boawol.quantityallocated) ";
                    sqlResults += "  from backorderallocationwol boawol ";
                    sqlResults += " where boawol.stockreservationpergrade_id = b.stockreservationpergrade_id), 0) sumallocations, ";
                    
                    sqlResults += " nvl((select sum(boawole.quantityallocated) ";
                    sqlResults += "  from backorderallocationwole boawole ";
                    sqlResults += " where boawole.stockreservationpergrade_id = b.stockreservationpergrade_id), 0) sumallocationsemblems, ";
                }

            } else {
                // Constant zeros keep the inner select the same shape as the single-selection
                // branch, so the outer sums and column positions do not change.
                sqlResults += " 0 suma2, "
                        + "0 suma3, "
                        + "0 sumtransin, "
                        + "0 sumtransout, "
                        + "0 sumpick, ";
                if (hasAdvancedPurchasing) {
                    sqlResults += "0 sumallocations, ";
                    sqlResults += "0 sumallocationsemblems, ";
                }
            }
            sqlResults += " product.code codep, "
                    + "product.model modelp, "
                    + "product.fabric_id, "
                    + "product.color_id, "
                    + "fabric.code codef, "
                    + "color.code codec ";

            if (!hasAdvancedPurchasing) {
                sqlResults += ", supplier.name names , supplier.suppliernumber suppliernumber, supplier.suppliertype suppliertype  ";
            }

            sqlResults += " from stockdefinitionperitem a "
                    + " left outer join stockreservationpergrade b on a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "
                    + " join (product join fabric on product.fabric_id = fabric.fabric_id "
                    + "        join color on product.color_id = color.color_id)"
                    + " on a.product_id = product.product_id ";

            // This is an inner join, so items without a matching default supplier are left out
            // when the module is absent.
            if (!hasAdvancedPurchasing) {
                sqlResults += " join supplier on a.defaultsupplier_id = supplier.supplier_id ";
            }

            // The placeholders here are bound after the single-selection ones, in this textual
            // order: stockroom, customerowned, recordpassivestock, then the optional customer and
            // product.
            sqlResults += "where  a.stockroom_id = ? "
                    + "and a.customerowned = ? "
                    + "and product.recordpassivestock = ?";

            if (customerRelatedID > 0) {
                sqlResults += " and a.customer_id = ? ";
            }

            //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
            if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                sqlResults += " and nvl(a.customer_id, 0) = 0 ";
            }

            if (productID > 0) {
                sqlResults += " and a.product_id = ? ";
            }

            // Criteria conditions come last in the text, so doBindVariables starts at the next
            // free index.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlResults = sqlResults.concat(" and " + sqlWhere);
            }

            sqlResults += ") table1 ";

            // The grouping must list every non-aggregated column of the outer select in each
            // branch, or the statement fails.
            sqlResults += " group by table1.product_id,"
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
                        + "table1.suppliertype ";
            }
            if (singleSelection) {
                sqlResults += " , table1.stockdefinitionperitem_id ";
            }
            // The loop below groups by control break, which needs the rows of one product to be
            // adjacent. Ordering by product code gives that as long as each code belongs to one
            // product.
            sqlResults += "order  by table1.codep";

            stmt = con.prepareStatement(sqlResults);

            // Bind order has to follow placeholder order in the built text: the three description
            // subqueries first, then the single-selection subqueries, then the outer where.
            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());

            if (singleSelection) {
                // These two values fill the locationtype_id placeholders of suma2 and then suma3,
                // in that order.
                stmt.setLong(i++, 11);
                stmt.setLong(i++, 8);
                // The first id fills the sumtransin customer placeholder and the second fills
                // sumtransout. Both exist only in single selection with a customer.
                if (customerRelatedID > 0) {
                    stmt.setLong(i++, customerRelatedID);
                }
                if (customerRelatedID > 0) {
                    stmt.setLong(i++, customerRelatedID);
                }
            }
            stmt.setLong(i++, stockroomID);
            // Laundry-owned stock is stored with customerowned = 'N'; otherwise 'Y' is used.
            stmt.setString(i++, (laundryOwned) ? "N" : "Y");
            stmt.setString(i++, "Y");
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (productID > 0) {
                stmt.setLong(i++, productID);
            }
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();

            long prevProductID = 0;
            // productID is reused from here on as the current row's product. Its filter value has
            // already been bound.
            productID = 0;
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
            long blockedNew = 0;
            long blockedUsed = 0;

            long pickedNew = 0;
            long pickedUsed = 0;
            long transitInNew = 0;
            long transitInUsed = 0;
            long transitOutNew = 0;
            long transitOutUsed = 0;
            long truckNew = 0;
            long truckUsed = 0;
            long stockDefect = 0;
            long qtyDefectReserved = 0;
            long qtyDefectOrdered = 0;
            long blockedDefect = 0;
            long pickedDefect = 0;
            long transitInDefect = 0;
            long transitOutDefect = 0;
            long truckDefect = 0;
            long allocationsNew = 0;
            long allocationsUsed = 0;
            long allocationsDefect = 0;

            while (rs.next()) {
                productID = rs.getLong(1);

                // A new product id flushes the running totals into the previous ProductPerStock
                // and starts a fresh one. This block is mirrored after the loop, so any change
                // must be made in both places.
                if (prevProductID != productID) {
                    //store the totals of the previous product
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
                        pps.setBlockedNew(blockedNew);
                        pps.setBlockedUsed(blockedUsed);

                        // Available stock is on-hand minus reserved, blocked and truck, and minus
                        // back-order allocations only when the module is present and the stockroom
                        // setting is 1. E.g. 10 - 3 - 1 - 2 - 1 = 3, or 4 without allocations.
                        if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                            pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew - allocationsNew));
                            pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed - allocationsUsed));
                        } else {
                            pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew));
                            pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed));
                        }

                        pps.setTruckNew(truckNew);
                        pps.setTruckUsed(truckUsed);
                        // Transit, picked and defect detail is only set when the matching setting
                        // is on; otherwise the object keeps its own default.
                        if (inquiryStockShowTransitIn) {
                            pps.setTransitInNew(transitInNew);
                            pps.setTransitInUsed(transitInUsed);
                            if (inquiryStockShowDefect) {
                                pps.setTransitInDefect(transitInDefect);
                            }
                        }
                        if (inquiryStockShowTransit) {
                            pps.setTransitOutNew(transitOutNew);
                            pps.setTransitOutUsed(transitOutUsed);
                            if (inquiryStockShowDefect) {
                                pps.setTransitOutDefect(transitOutDefect);
                            }
                        }
                        if (inquiryStockShowPicked) {
                            pps.setPickedNew(pickedNew);
                            pps.setPickedUsed(pickedUsed);
                            if (inquiryStockShowDefect) {
                                pps.setPickedDefect(pickedDefect);
                            }
                        }

                        pps.setStockDefect(stockDefect);
                        pps.setQtyDefectReserved(qtyDefectReserved);
                        pps.setQtyDefectOrdered(qtyDefectOrdered);
                        pps.setBlockedDefect(blockedDefect);
                        if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                            pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect - allocationsDefect);
                        } else {
                            pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect);
                        }
                        pps.setTruckDefect(truckDefect);

                        if (hasAdvancedPurchasing) {
                            pps.setAllocationsNew(allocationsNew);
                            pps.setAllocationsUsed(allocationsUsed);
                            if (inquiryStockShowDefect) {
                                pps.setAllocationsDefect(allocationsDefect);
                            }
                        }

                        al.add(pps);
                    }
                    //start the next product
                    pps = new ProductPerStock(productID,
                            rs.getString(2),
                            rs.getString(3),
                            rs.getString(4).equals("Y"),
                            rs.getString(5),
                            rs.getString(8),
                            rs.getString(11),
                            rs.getString(10),
                            rs.getString(7));

                    prevProductID = productID;
                    qtyInStock = 0;
                    notCustomerRelated = 0;
                    customerRelated = 0;
                    qtyNew = 0;
                    qtyUsed = 0;
                    qtyNewReserved = 0;
                    qtyUsedReserved = 0;
                    qtyNewOrdered = 0;
                    qtyUsedOrdered = 0;
                    blockedNew = 0;
                    blockedUsed = 0;

                    pickedNew = 0;
                    pickedUsed = 0;
                    transitInNew = 0;
                    transitInUsed = 0;
                    transitOutNew = 0;
                    transitOutUsed = 0;
                    truckNew = 0;
                    truckUsed = 0;
                    stockDefect = 0;
                    qtyDefectReserved = 0;
                    qtyDefectOrdered = 0;
                    blockedDefect = 0;
                    pickedDefect = 0;
                    transitInDefect = 0;
                    transitOutDefect = 0;
                    truckDefect = 0;

                    allocationsNew = 0;
                    allocationsUsed = 0;
                    allocationsDefect = 0;
                }

                // The value is read only so that wasNull can tell whether the row has a
                // customer_id.
                rs.getLong(13);
                boolean isCustomerRelated = !rs.wasNull();

                pps.setProductID(productID);
                pps.setProductCode(rs.getString(2));
                pps.setProductDescription(rs.getString(3));
                pps.setModel(rs.getString(4).equals("Y"));
                qtyInStock += rs.getLong(14);
                // Not-customer-related stock is only counted when no customer filter is applied.
                if (!isCustomerRelated && customerRelatedID <= 0) {
                    notCustomerRelated += rs.getLong(14);
                }
                if (isCustomerRelated) {
                    customerRelated += rs.getLong(14);
                }

                String newGarm = rs.getString(11);
                // A missing quality grade, for example an item with no reservation row from the
                // left join, counts as new.
                if (newGarm == null) {
                    newGarm = "Y";
                }
                boolean newGarment = newGarm.equals("Y");
                boolean defectItem = "Y".equals(rs.getString(12));
                // Grades fall into new, used (not new, not defect) or defect. A grade marked both
                // new and defect counts as new.
                if (newGarment) {
                    qtyNew += rs.getLong(14);
                    qtyNewReserved += rs.getLong(21);
                    qtyNewOrdered += rs.getLong(22);
                    blockedNew += rs.getLong(15);
                    truckNew += rs.getLong(16);
                    transitInNew += rs.getLong(17);
                    transitOutNew += rs.getLong(18);
                    pickedNew += rs.getLong(19);
                } else if (!newGarment && !defectItem) {
                    qtyUsed += rs.getLong(14);
                    qtyUsedReserved += rs.getLong(21);
                    qtyUsedOrdered += rs.getLong(22);
                    blockedUsed += rs.getLong(15);
                    truckUsed += rs.getLong(16);
                    transitInUsed += rs.getLong(17);
                    transitOutUsed += rs.getLong(18);
                    pickedUsed += rs.getLong(19);
                } else if (!newGarment && defectItem) {
                    stockDefect += rs.getLong(14);
                    qtyDefectReserved += rs.getLong(21);
                    qtyDefectOrdered += rs.getLong(22);
                    blockedDefect += rs.getLong(15);
                    truckDefect += rs.getLong(16);
                    transitInDefect += rs.getLong(17);
                    transitOutDefect += rs.getLong(18);
                    pickedDefect += rs.getLong(19);
                }

                if (isCustomerRelated && customer != null) {
                    pps.setCustomerNr(customer.getNumber());
                    pps.setCustomerName(customer.getName());
                    pps.addCustomer(customer);
                }

                // Optional columns start here; index advances only across the columns actually
                // present in the select.
                int index = 23;

                if (singleSelection) {
                    pps.addStockDefinitionItem(rs.getLong(index++));
                }

                if (!hasAdvancedPurchasing) {
                    // Laundry stock without a customer filter takes its supplier only from
                    // non-customer-related rows. A later such row overwrites an earlier one, so
                    // the last one wins.
                    if (laundryOwned && customerRelatedID <= 0) {
                        //only take the default supplier from rows that are not customer related
                        if (prevProductID == productID && !isCustomerRelated) {
                            pps.setSupplier(new Supplier(rs.getLong(index++)));
                            pps.setSupplierNumber(rs.getLong(index++));
                            pps.getSupplier().setSupplierType(rs.getInt(index++));
                            pps.setSupplierName(rs.getString(index++));
                        }
                    } else {
                        pps.setSupplier(new Supplier(rs.getLong(index++)));
                        pps.setSupplierNumber(rs.getLong(index++));
                        pps.getSupplier().setSupplierType(rs.getInt(index++));
                        pps.setSupplierName(rs.getString(index++));
                    }
                } else {
                    // With the module present, the single sumallocations column is added to the
                    // bucket of the row's grade. In non-single selection its value is zero.
                    if (newGarment) {
                        allocationsNew += rs.getLong(index++);
                    } else if (!newGarment && !defectItem) {
                        allocationsUsed += rs.getLong(index++);
                    } else if (!newGarment && defectItem) {
                        allocationsDefect += rs.getLong(index++);
                    }
                }
                // These flags are overwritten on every row, so after grouping they reflect the
                // product's last row.
                pps.setNewGarment(newGarment);
                pps.setDefectItem(defectItem);
            }
            //last one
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
                pps.setBlockedNew(blockedNew);
                pps.setBlockedUsed(blockedUsed);

                if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                    pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew - allocationsNew));
                    pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed - allocationsUsed));
                } else {
                    pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew));
                    pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed));
                }

                pps.setTruckNew(truckNew);
                pps.setTruckUsed(truckUsed);

                if (inquiryStockShowTransitIn) {
                    pps.setTransitInNew(transitInNew);
                    pps.setTransitInUsed(transitInUsed);
                    if (inquiryStockShowDefect) {
                        pps.setTransitInDefect(transitInDefect);
                    }
                }
                if (inquiryStockShowTransit) {
                    pps.setTransitOutNew(transitOutNew);
                    pps.setTransitOutUsed(transitOutUsed);
                    if (inquiryStockShowDefect) {
                        pps.setTransitOutDefect(transitOutDefect);
                    }
                }
                if (inquiryStockShowPicked) {
                    pps.setPickedNew(pickedNew);
                    pps.setPickedUsed(pickedUsed);
                    if (inquiryStockShowDefect) {
                        pps.setPickedDefect(pickedDefect);
                    }
                }

                pps.setStockDefect(stockDefect);
                pps.setQtyDefectReserved(qtyDefectReserved);
                pps.setQtyDefectOrdered(qtyDefectOrdered);
                pps.setBlockedDefect(blockedDefect);

                if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                    pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect - allocationsDefect);
                } else {
                    pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect);
                }
                pps.setTruckDefect(truckDefect);

                if (hasAdvancedPurchasing) {
                    pps.setAllocationsNew(allocationsNew);
                    pps.setAllocationsUsed(allocationsUsed);
                    if (inquiryStockShowDefect) {
                        pps.setAllocationsDefect(allocationsDefect);
                    }
                }

                al.add(pps);
            }

            // Extra products are appended after the grouped ones and are not re-sorted by code.
            if (allProducts) {
                al.addAll(getAllAvailableProducts(trans, stockroomID, laundryOwned, customerRelatedID, sc));
            }
        } catch (ServerArchipelException | SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the statement and result set left open by an error. On the normal path this
            // covers the main query, after the customer lookup has closed its own.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

 }
