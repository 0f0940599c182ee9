package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.ProductSizePerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

    @Override
    public PersistentObject getProductPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned,
            long customerRelatedID, long productID) throws ServerArchipelException {
        // Only the first entry is returned. If the lookup matches several rows, the rest are
        // dropped, and no match gives null.
        ArrayList data = getAllProductsPerStockRoom(trans, stockroomID, laundryOwned, customerRelatedID, null,
                productID);
        if ((data != null) && (data.size() != 0)) {
            return (PersistentObject) ((ProductPerStock) (data.get(0)));
        }
        return null;
    }

    /**
     * Maps a UI property name to the SQL column or alias it filters or sorts on. The aliases A,
     * product, fabric, color and supplier must exist in the query that uses the result. Any other
     * name throws, so a new filterable property needs a branch here.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("stockroom_id")) {
            return "STOCKROOM_ID";
        } else if (property.equals("managedByBU")) {
            return "A.MANAGEDBYBU_ID";
        } else if (property.equals("code")) {
            return "product.code";
        } else if (property.equals("model")) {
            return "product.model";
        } else if (property.equals("fabric")) {
            return "fabric.code";
        } else if (property.equals("color")) {
            return "color.code";
        } else if (property.equals("supplier")) {
            return "supplier.name";
        } else if (property.equals("internalCustomer")) {
            return "A.INTERNALCUSTOMER";
        } else if (property.equals("productGroup")) {
            return "Product.PRODUCTGROUP_ID";
        } else if (property.equals("serviceNonGarment")) {
            return "A.SERVICENONGARMENT";
        } else if (property.equals("serviceGarment")) {
            return "A.SERVICEGARMENT";
        } else if (property.equals("serviceDisposible")) {
            return "A.SERVICEDISPOSIBLE";
        } else if (property.equals("serviceEmblem")) {
            return "A.SERVICEEMBLEM";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property); //DO NOT translate, it is a programmer error
        }
    }

    /**
     * @return ArrayList = (ArrayList productSizePerStockitems, ArrayList
     * productSizePerStockTotals)
     */
    @Override
    public ArrayList getAllSizesPerStockRoom(Transaction trans, ArrayList stockDefinitionItems, boolean perGrade)
            throws ServerArchipelException {
        // perGrade picks the per-quality-grade breakdown. Otherwise rows are split only by new and
        // used.
        if (perGrade) {
            return getAllSizesPerStockRoomPerGrade(trans, stockDefinitionItems);
        }
        return getAllSizesPerStockRoomPerNewUsed(trans, stockDefinitionItems);
    }

    /**
     * If no stockreservationpergrade records exists for the
     * StockDefinitionPerItemID we have to display records with qty=0
     *
     *
     * @return ArrayList = (ArrayList productSizePerStockitems, ArrayList
     * productSizePerStockTotals). The totals are summed per size, new/used
     * and defect item.
     */
    public ArrayList getAllSizesPerStockRoomPerGrade(Transaction trans, ArrayList stockDefinitionItems)
            throws ServerArchipelException {
        // The connection belongs to the transaction, so only the statement and result set are
        // closed here.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        ArrayList result = new ArrayList();
        this.getSession().getCurrentLanguage().getID();
        try
        {
            try {
                AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWPICKED");
            } catch (Exception e) {
            }
            // This flag decides two things that must stay in step: whether the SUMALLOCATIONS
            // column is added to both union branches, and whether column 37 is read below. If one
            // changes without the other, the branches no longer have the same column count, or the
            // read goes past the last column.
            boolean hasAdvancedPurchasing = false;
            try {
                hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.addToLogOnly("Error loading module ADVANCEDPURCHASING. " + e.getMessage());
            }

            // Columns 1 to 36 are read by position further down, so any column added here must
            // also be added to the union branch and its index shifted in the reading loop. Column
            // 18 is the in-stock sum and column 19 is the stockdefinitionperitem id. Columns 22
            // and 23 are stock in blocked and truck locations. Columns 26 and 27 are quantities in
            // transfer into and out of this stockroom. Column 28 is picked but not yet issued or
            // cancelled, never below 0. Columns 31 to 36 come from the latest out-of-service
            // record through the left join.
            String sqlStatement = "select a.product_id,d.sizedefinition_id, d.code coded,"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id", "SIZEDEFINITION")
                    + ", "
                    + "qualitygrade.qualitygrade_id,qualitygrade.code,qualitygrade.newgarment,"
                    + "b.qtynonunique,b.qtynonuniquereserved, b.qtyuniquereserved, b.qtyuniquewiithmodifreserved, "
                    + "b.qtyuniqueordered,b.qtynonuniqueordered, "
                    + "a.minqtynew,a.minqtyused, a.maxqtynew,a.maxqtyused, "
                    + "(select sum(qtyunique + qtyuniquewithmodifications + qtynonunique) from "
                    + "stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id),a.stockdefinitionperitem_id, "
                    + "b.qtyuniqueordereddirectissue ,b.qtynonuniqueordereddirectissue "
                    + ", (select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from "
                    + "stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 "
                    + "where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id "
                    + "and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id "
                    + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                    + "and sl.locationtype_id =  " + 11 + " " // blocked location type
                    + "and srg1.qualitygrade_id = qualitygrade.qualitygrade_id), "
                    + "(select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from "
                    + "stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 "
                    + "where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id "
                    + "and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id "
                    + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                    + "and sl.locationtype_id = " + 8 + " " // truck location type
                    + "and srg1.qualitygrade_id = qualitygrade.qualitygrade_id) , "
                    + "a.stockroom_id, qualitygrade.defectitem, "
                    + "  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) "
                    + "       FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH "
                    + "       WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID  "
                    + "             AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID  "
                    + "             AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  "
                    + "             AND STH.TARGETSTOCKROOM_ID = A.STOCKROOM_ID"
                    + "             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID "
                    + "             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED "
                    + "             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSIN, "
                    + "  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) "
                    + "      FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH  "
                    + "      WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID "
                    + "            AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                    + "           AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  "
                    + "           AND STH.SOURCESTOCKROOM_ID =A.STOCKROOM_ID"
                    + "             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID "
                    + "             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED "
                    + "             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSOUT, "
                    + "  greatest ( (SELECT SUM(PLL.QTYPICKED - (SELECT SUM(greatest(PLO.QTYISSUED, plo.qtypicked) + PLO.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)) "
                    + "      FROM PICKLISTLINE PLL "
                    + "      WHERE PLL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID) , 0 ) SUMPICK "
                    + " ,qualitygrade.STOCKVALUATIONMETHOD, a.productconsumptionranking, "
                    + " oosp.STOCKRESERVATIONPERGRADE_ID,\n"
                    + " oosp.outofservicedate,\n"
                    + " oosp.sequencenumber,\n"
                    + " oosp.status,\n"
                    + " oosp.remark,\n"
                    + " oosp.systemuser_id \n"
                    + (hasAdvancedPurchasing ? (", NVL((SELECT SUM(BOAWOL.QUANTITYALLOCATED) "
                            + "         FROM BACKORDERALLOCATIONWOL BOAWOL "
                            + "        WHERE BOAWOL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID), 0) "
                            + " +  "
                            + " NVL((SELECT SUM(BOAWOLE.QUANTITYALLOCATED) "
                            + "         FROM BACKORDERALLOCATIONWOLE BOAWOLE "
                            + "        WHERE BOAWOLE.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID), 0) "
                            + "SUMALLOCATIONS ") : "")
                    + "from stockdefinitionperitem a, stockreservationpergrade b"
                    + " left outer join outofserviceproduct oosp on b.stockreservationpergrade_id=oosp.stockreservationpergrade_id,"
                    + "sizedefinition d,qualitygrade "
                    + "where a.sizedefinition_id = d.sizedefinition_id and "
                    + " a.stockdefinitionperitem_id = b.stockdefinitionperitem_id  and "
                    + " (oosp.sequencenumber is null or oosp.sequencenumber=( select max(oosp1.sequencenumber) from outofserviceproduct oosp1\n"
                    + "                                                                where oosp1.stockreservationpergrade_id=b.stockreservationpergrade_id)) \n"
                    + "   and " + "b.qualitygrade_id = qualitygrade.qualitygrade_id and ";

            // add IN subclause with the stockdefinitionperitem ids, at most 1000 per IN list
            Iterator it = stockDefinitionItems.iterator();
            // Item ids are split into IN lists of at most 1000, joined by "or" inside one pair of
            // brackets. For example, 2500 ids give three lists of 1000, 1000 and 500. The ids are
            // numbers taken from Long values, so they are written into the SQL text directly.
            StringBuffer sqlWhere = new StringBuffer("");
            StringBuffer sbSqlStatement = new StringBuffer(sqlStatement);
            int j = 0;
            while (it.hasNext()) {
                if (j == 0) {
                    sbSqlStatement.append(" ( ");
                } else {
                    sbSqlStatement.append(" or ");
                }
                j = 0;
                sqlWhere.setLength(0);
                sbSqlStatement.append(" a.stockdefinitionperitem_id in (");
                while (it.hasNext() && (j < 1000)) {
                    j++;
                    if (!sqlWhere.toString().equals("")) {
                        sqlWhere.append(",");
                    }
                    sqlWhere.append(((Long) it.next()).longValue());
                }
                sbSqlStatement.append(sqlWhere).append(")");
            }
            sqlStatement = sbSqlStatement.toString() + ")";

            // The union branch adds one zero row for each item that has no
            // stockreservationpergrade record. It uses the quality grade with priority 1, so sizes
            // without stock still show up, as the method comment asks. Its constants must line up
            // with the first branch column by column. For example, 999 sits in the max-quantity
            // positions, and a 0 stands in for the out-of-service id.
            sqlStatement = sqlStatement + " union all "
                    + " select "
                    + "       a.product_id, "
                    + "       d.sizedefinition_id, "
                    + "       d.code coded, "
                    + "       (select DESCRIPTION "
                    + "          from SIZEDEFINITION_DESC "
                    + "         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID = d.sizedefinition_id "
                    + "           and LANGUAGE_ID = ?), "
                    + "       qualitygrade.qualitygrade_id, "
                    + "       qualitygrade.code, "
                    + "       'Y', "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       999, "
                    + "       999, "
                    + "       0, "
                    + "       a.stockdefinitionperitem_id, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       a.stockroom_id, "
                    + "       'N', "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       qualitygrade.STOCKVALUATIONMETHOD, "
                    + "       a.productconsumptionranking, "
                    + " 0,\n"
                    + " null,\n"
                    + " 0,\n"
                    + " 0,\n"
                    + " null,\n"
                    + " 0 \n"
                    + (hasAdvancedPurchasing ? (", 0 SUMALLOCATIONS ") : "")
                    + "  from stockdefinitionperitem a, "
                    + "       sizedefinition d, "
                    + "       qualitygrade  "
                    + " where  ";

            // add IN subclause with the stockdefinitionperitem ids, at most 1000 per IN list
            it = stockDefinitionItems.iterator();
            // This is the same 1000-per-list split as above, applied to the union branch.
            sqlWhere = new StringBuffer("");
            StringBuffer sbSqlStatment = new StringBuffer(sqlStatement);
            j = 0;
            while (it.hasNext()) {
                if (j == 0) {
                    sbSqlStatment.append(" ( ");
                } else {
                    sbSqlStatment.append(" or ");
                }
                j = 0;
                sqlWhere = new StringBuffer("");
                sbSqlStatment.append(" a.stockdefinitionperitem_id in (");
                while (it.hasNext() && (j < 1000)) {
                    j++;
                    if (!sqlWhere.toString().equals("")) {
                        sqlWhere.append(",");
                    }
                    sqlWhere.append(((Long) it.next()).longValue());
                }
                sbSqlStatment.append(sqlWhere).append(")");
            }
            sqlStatement = sbSqlStatment.toString() + ")";

            // Grouping into totals below depends on this order: all rows with one size code, new
            // flag and defect flag must come one after another.
            sqlStatement = sqlStatement
                    + " and a.sizedefinition_id = d.sizedefinition_id "
                    + "       and a.stockdefinitionperitem_id not in (select srg.stockdefinitionperitem_id from stockreservationpergrade srg ) "
                    + "       and qualitygrade.priority = 1 "
                    + " order by coded,"
                    + "          newgarment,"
                    + "          defectitem, "
                    + "          qualitygrade_id ";

            // The first placeholder is the language id inside the size description subselect of
            // the first branch. The second is the LANGUAGE_ID in the union branch.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(2, this.getSession().getCurrentLanguage().getID());

            rs = stmt.executeQuery();
            // A size id of 0 means no group has been started yet, so the first row always opens a
            // new total.
            long prevSizeID = 0;
            long sizeID = 0;
            boolean prevNewItem = false;
            boolean newItem = false;
            long qtyInStock = 0;
            long qtyReserved = 0;
            long qtyEconomic = 0;
            long transitIn = 0;
            long transitOut = 0;
            long picked = 0;
            long blocked = 0;
            long truck = 0;
            long available = 0;
            long allocations = 0;

            boolean prevDefectItem = false;
            boolean defectItem = false;

            ProductSizePerStock pps;
            ProductSizePerStock ps1 = null;
            ArrayList al1 = new ArrayList();
            boolean existsOOS = false;
            while (rs.next()) {
                pps = new ProductSizePerStock();
                pps.setProductID(rs.getLong(1));
                pps.setSizeID(rs.getLong(2));
                pps.setSizeCode(rs.getString(3));
                pps.setSizeDescription(rs.getString(4));
                pps.setQualityGradeID(rs.getLong(5));
                pps.setGradeCode(rs.getString(6));
                // For the per-item row, in stock is the sum from stockquantity (column 18).
                // Reserved is the sum of the three reserved columns.
                pps.setNewGarment("Y".equals(rs.getString(7)));
                pps.setInStock(rs.getLong(18));
                pps.setReservedQty(rs.getLong(9) + rs.getLong(10) + rs.getLong(11));
                // Economic is in stock + ordered - reserved - ordered for direct issue. For
                // example, 50 + 10 + 5 - 8 - 2 - 1 = 54.
                pps.setEconomicQty(pps.getInStock() + rs.getLong(12) + rs.getLong(13)
                        - pps.getReservedQty() - rs.getLong(20) - rs.getLong(21));
                // The min and max limits are taken from the new or the used pair, depending on the
                // grade's new flag.
                if (pps.isNewGarment()) {
                    pps.setMinQty(rs.getLong(14));
                    pps.setMaxQty(rs.getLong(16));
                } else {
                    pps.setMinQty(rs.getLong(15));
                    pps.setMaxQty(rs.getLong(17));
                }
                pps.setStockDefinitionPerItemID(rs.getLong(19));
                pps.setBlocked(rs.getLong(22));
                pps.setTruck(rs.getLong(23));
                // Available is in stock - reserved - blocked - truck. For example, 50 - 8 - 3 - 4
                // = 35.
                pps.setAvailable(pps.getInStock() - pps.getReservedQty() - pps.getBlocked() - pps.getTruck());
                long stockroomID = rs.getLong(24);
                pps.setDefectItem("Y".equals(rs.getString(25)));
                pps.setTransitIn(rs.getLong(26));
                pps.setTransitOut(rs.getLong(27));
                pps.setPicked(rs.getLong(28));
                pps.setStockValMethod(rs.getInt(29));
                pps.setProductConsumptionRanking(rs.getInt(30));

                // wasNull tells whether the left join found an out-of-service record. Rows from
                // the union branch carry 0 instead of null, so they also take this path with id 0
                // and a null date.
                long oosSRG = rs.getLong(31);
                existsOOS = !rs.wasNull();
                if (existsOOS) {
                    pps.setOOSstockReservationPerGradeID(oosSRG);
                    pps.setOOSDate(rs.getDate(32));
                    pps.setOOSsequencenumber(rs.getInt(33));
                    pps.setOOSstatus(rs.getInt(34));
                    pps.setOOSremark(rs.getString(35));
                    pps.setOOSSystemUserID(rs.getLong(36));
                }

                // SUMALLOCATIONS is the only column after 36, and it exists only when the module
                // is present.
                int idx = 37;
                if (hasAdvancedPurchasing) {
                    pps.setAllocations(rs.getLong(idx++));
                    // The stockroom setting is looked up once per row. Allocations are subtracted
                    // from both economic and available only when the setting is 1.
                    int backOrdersInAvailabilityCalculation = getBackOrdersInAvailabilityCalculation(trans, stockroomID);
                    if (backOrdersInAvailabilityCalculation == 1) {
                        pps.setEconomicQty(pps.getEconomicQty() - pps.getAllocations());
                        pps.setAvailable(pps.getAvailable() - pps.getAllocations());
                    }
                }

                al.add(pps);
                sizeID = pps.getSizeID();
                newItem = pps.isNewGarment();
                defectItem = pps.isDefectItem();

                // A change in size, new flag or defect flag closes the current total. Grade rows
                // that share these keys are summed into one total.
                if ((prevSizeID != sizeID) || (prevNewItem != newItem) || (prevDefectItem != defectItem)) {
                    if (prevSizeID != 0) {
                        // The finished total is stored before ps1 is replaced. The last total is
                        // stored after the loop.
                        al1.add(ps1);
                    }
                    prevSizeID = sizeID;
                    prevNewItem = newItem;
                    prevDefectItem = defectItem;

                    ps1 = new ProductSizePerStock();
                    qtyInStock = 0;
                    qtyReserved = 0;
                    qtyEconomic = 0;
                    transitIn = 0;
                    transitOut = 0;
                    picked = 0;
                    blocked = 0;
                    truck = 0;
                    available = 0;
                    allocations = 0;
                }

                // Running sums are written on every row, so ps1 always holds the totals so far.
                // Fields that are not summed, such as min, max, item id, valuation method, ranking
                // and the out-of-service data, take the values of the last row in the group.
                ps1.setProductID(pps.getProductID());
                ps1.setSizeID(pps.getSizeID());
                ps1.setSizeCode(pps.getSizeCode());
                ps1.setSizeDescription(pps.getSizeDescription());
                ps1.setNewGarment(newItem);
                ps1.setDefectItem(defectItem);
                qtyInStock += pps.getInStock();
                qtyReserved += pps.getReservedQty();
                qtyEconomic += pps.getEconomicQty();
                transitIn += pps.getTransitIn();
                transitOut += pps.getTransitOut();
                picked += pps.getPicked();
                blocked += pps.getBlocked();
                truck += pps.getTruck();
                available += pps.getAvailable();
                allocations += pps.getAllocations();
                ps1.setStockDefinitionPerItemID(pps.getStockDefinitionPerItemID());
                ps1.setInStock(qtyInStock);
                ps1.setReservedQty(qtyReserved);
                ps1.setEconomicQty(qtyEconomic);
                ps1.setMinQty(pps.getMinQty());
                ps1.setMaxQty(pps.getMaxQty());
                ps1.setTransitIn(transitIn);
                ps1.setTransitOut(transitOut);
                ps1.setPicked(picked);
                ps1.setStockValMethod(pps.getStockValMethod());
                ps1.setBlocked(blocked);
                ps1.setTruck(truck);
                ps1.setAvailable(available);
                ps1.setProductConsumptionRanking(pps.getProductConsumptionRanking());

                ps1.setOOSstockReservationPerGradeID(pps.getOOSstockReservationPerGradeID());
                ps1.setOOSDate(pps.getOOSDate());
                ps1.setOOSsequencenumber(pps.getOOSsequencenumber());
                ps1.setOOSstatus(pps.getOOSstatus());
                ps1.setOOSremark(pps.getOOSremark());
                ps1.setOOSSystemUserID(pps.getOOSSystemUserID());

                ps1.setAllocations(allocations);
            }

            // ps1 is null only when the query returned no rows. In that case the totals list stays
            // empty.
            if (ps1 != null) {
                al1.add(ps1);
            }

            // Index 0 holds the per-grade rows and index 1 holds the totals per size, new/used and
            // defect.
            result.add(0, al);
            result.add(1, al1);
        } catch (Exception e) {
            // On any error, the result returned holds only the lists already added. It may be
            // empty, so callers cannot assume both lists are there.
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
