package obvatia.dal.garment;

import obvatia.bl.garment.DTOStockReservationPerGradeForReplenishment;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for stock reservations per quality grade. The quantity queries count reservations,
 * stock, orders and requests for grades whose priority number is lower than the grade of the given
 * reservation.
 */
@Repository
public final class PDStockReservationPerGrade
        extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade
{
    private IPDQualityGrade pdQualityGrade;

    /**
     * {@inheritDoc}
     */
    @Override
    public long getQtyReserved(final Transaction trans,
            final StockReservationPerGrade srpg,
            final int supplierType,
            final boolean fixedGradeReservation,
            final int genPurchaseReqForGrades)
            throws ServerArchipelException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The reservation's own quantities are always included. Lower-priority-number grades are
        // added only when all three conditions below hold.
        long qtyReserved = srpg.getQtyUniqueReserved() +
                           srpg.getQtyNonUniqueReserved();

        try
        {
            // When the conditions fail, only the reservation's own quantity is returned and no
            // query runs. For example, a reservation holding 5 unique and 3 non-unique with other
            // grades summing to 10 gives 18 when the conditions hold, and 8 otherwise.
            if(supplierType == 1 &&
               fixedGradeReservation &&
               genPurchaseReqForGrades == 1)
            {
                final String sqlStatement =
                        "select sum(SRG.QtyUniqueReserved + SRG.QtyNonUniqueReserved) " +
                        "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG " +
                        "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                        "and SDI.STOCKROOM_ID = ? " +
                        "and SDI.PRODUCT_ID = ? " +
                        "and SDI.SIZEDEFINITION_ID = ? " +
                        "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                        "and QG.PRIORITY < ? ";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
                stmt.setInt(index++, srpg.getQualityGrade().getPriority());

                rs = stmt.executeQuery();

                // SUM over no rows yields NULL, which getLong reads as 0, so no matching grades
                // adds nothing.
                if(rs.next())
                {
                    qtyReserved += rs.getLong(1);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Any failure is reported through the handler and 0 is returned, not a partial sum.
            return(0);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(qtyReserved);
    }

    @Override
    public long getPhysicalOnStock(final Transaction trans,
            final StockReservationPerGrade srpg,
            final int supplierType,
            final boolean fixedGradeReservation,
            final int genPurchaseReqForGrades)
            throws ServerArchipelException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long physicalOnStock = 0;
        // The setting decides which non-unique figure counts: the summed quantity across
        // locations, or this reservation's own single value. The SQL column chosen below follows
        // the same setting.
        boolean nonUniquePerLocation = isStoreNonUniquePerLocation();

        if (nonUniquePerLocation)
        {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getSumQtyNonUnique();
        }
        else
        {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getQtyNonUnique();
        }
        
        try
        {
            if(supplierType == 1 &&
               fixedGradeReservation &&
               genPurchaseReqForGrades == 1)
            {
                final String sqlStatement =          
                        "select " +
                        (nonUniquePerLocation?" SUM(SQ.QTYNONUNIQUE + SQ.QTYUNIQUE) ":" sum(SRG.QTYNONUNIQUE + SQ.QTYUNIQUE) ") +
                        "from STOCKRESERVATIONPERGRADE SRG, " +
                        "STOCKDEFINITIONPERITEM SDI, " +
                        "QUALITYGRADE QG, " +
                        "STOCKQUANTITY SQ " +
                        "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " +
                        "SDI.STOCKROOM_ID = ? and " +
                        "SDI.PRODUCT_ID = ? and " +
                        "SDI.SIZEDEFINITION_ID = ? and " +
                        "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " +
                        "QG.PRIORITY < ? " +
                        " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
                stmt.setInt(index++, srpg.getQualityGrade().getPriority());

                rs = stmt.executeQuery();

                if(rs.next())
                {
                    physicalOnStock += rs.getLong(1);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return(0);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(physicalOnStock);
    }

    @Override
    public long getQuantityOrdered(final Transaction trans,
            final StockDefinitionPerItem sdpi,
            final StockReservationPerGrade srpg,
            final long statusPO_WaitingForApproval,
            final long statusPO_New,
            final long statusPO_Send,
            final long statusPO_Confirmed,
            final long statusPO_Received) throws SQLException
    {
        // Open quantity per line is ordered minus direct-issue, received and cancelled, clamped at
        // 0. For example, 10 - 0 - 4 - 0 - 8 gives 0, not -2. NVL maps a NULL term to 0 before the
        // clamp.
        String sqlStatement = "SELECT SUM(greatest(NVL(POL.QuantityOrdered - POL.QuantityOrderedDirectIssue" +
                              " - POL.QuantityReceived - POL.QuantityReceivedDirectIssue - POL.QuantityCancelled, 0), 0)) " +
                              "  FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH, QUALITYGRADE QG " +
                              " WHERE POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID " +
                              "  AND POL.PRODUCT_LINK_ID = ? " +
                              "  AND POL.SIZEDEFINITION_LINK_ID = ? " +
                              "  AND POL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                              "  AND QG.PRIORITY < ? " +
                              "  AND POH.STATUS_ID in (?, ?, ?, ?, ?) " +
                              "  AND POH.STOCKROOM_ID = ? " +
                              "  AND POH.PRIORITY < ? ";

        // The customer filter and its bind value below must use the same condition, or the
        // placeholder count will not match.
        if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
        {
            sqlStatement += " AND POH.CUSTOMER_LINK_ID = ?";
        }
        else
        {
            sqlStatement += " AND POH.CUSTOMER_LINK_ID IS NULL";
        }

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, sdpi.getProduct().getID());
            stmt.setLong(index++, sdpi.getSizeDefinition().getID());
            stmt.setInt(index++, srpg.getQualityGrade().getPriority());

            stmt.setLong(index++, statusPO_WaitingForApproval);
            stmt.setLong(index++, statusPO_New);
            stmt.setLong(index++, statusPO_Send);
            stmt.setLong(index++, statusPO_Confirmed);
            stmt.setLong(index++, statusPO_Received);

            stmt.setLong(index++, sdpi.getStockRoom().getID());
            // Binds the header priority bound for "POH.PRIORITY < ?", the same bound that
            // getQuantityToOrder uses for requests.
            stmt.setInt(index++, 3);

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                stmt.setLong(index++, sdpi.getCustomer().getID());
            }

            rs = stmt.executeQuery();

            if(rs.next())
            {
                // The SUM returns NULL when no lines match, which comes back as 0.
                return rs.getLong(1);
            }
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(0);
    }

    @Override
    public long getQuantityToOrder(final Transaction trans, final StockDefinitionPerItem sdpi, final StockReservationPerGrade srpg) throws SQLException
    {
        String sqlStatement = null;
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long qtyOrdered = 0;

        try
        {
            // NVL makes the sum 0 rather than NULL when no requests match.
            sqlStatement = "SELECT NVL(SUM(PR.QuantityToOrder), 0) " +
                           "  FROM PURCHASEREQUEST PR, QUALITYGRADE QG " +
                           " WHERE PR.PRODUCT_ID = ? " +
                           "  AND PR.SIZEDEFINITION_ID = ? " +
                           "  AND PR.STOCKROOM_ID = ? " +
                           "  AND PR.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                           "  AND QG.PRIORITY < ? " +
                           "  AND PR.PRIORITY < ?";

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                sqlStatement += " AND PR.CUSTOMER_ID = ?";
            }
            else
            {
                sqlStatement += " AND PR.CUSTOMER_ID IS NULL";
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, sdpi.getProduct().getID());
            stmt.setLong(index++, sdpi.getSizeDefinition().getID());
            stmt.setLong(index++, sdpi.getStockRoom().getID());
            stmt.setInt(index++, srpg.getQualityGrade().getPriority());
            // Binds the request priority bound, the same value used for purchase order headers.
            stmt.setInt(index++, 3);

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                stmt.setLong(index++, sdpi.getCustomer().getID());
            }

            rs = stmt.executeQuery();

            if(rs.next())
            {
                qtyOrdered += rs.getLong(1);
            }
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(qtyOrdered);
    }

    /**
     * Lowers one reserved column on the given reservation by the picked quantity and records the
     * user and time. A NULL column is treated as 0, and the result never goes below 0. For
     * example, 3 reserved minus 5 picked gives 0.
     */
    public void reduceGlobalReservation(final Transaction trans,
            final int stockType,
            final int qtyPicked,
            final long stockReservationPerGradeID)
            throws SQLException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStockQty = "";

        // Any stockType outside 1 to 3 leaves the column name empty, which produces invalid SQL
        // and raises SQLException.
        if(stockType == 1)
        {
            sqlStockQty = " sq.qtynonuniquereserved ";
        }
        else if(stockType == 2)
        {
            sqlStockQty = " sq.qtyuniquereserved ";
        }
        else if(stockType == 3)
        {
            sqlStockQty = " sq.qtyuniquewiithmodifreserved ";
        }

        final String sqlStatement =
                "update stockreservationpergrade sq\n" +
                "   set " + sqlStockQty + " = greatest(coalesce(" + sqlStockQty + ", 0) - ?, 0),\n" +
                "   sq.systemuser_id = ?,\n" +
                "   sq.timestamp = ? \n" +
                " where sq.stockreservationpergrade_id = ?";

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, qtyPicked);
            // The user and timestamp are written with every reduction, even when the quantity was
            // already 0.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());//systemuser_id
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));//timestamp
            stmt.setLong(idx++, stockReservationPerGradeID);

            stmt.executeUpdate();
        }
        finally
        {
            if(stmt != null)
            {
                stmt.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<DTOStockReservationPerGradeForReplenishment> getSRGListForWorkOrderReplenishment(final Transaction trans,
            final long stockRoomID,
            final int backOrdersInAvailableCalc,
            final boolean isOOSRestrictedForStockRoom)
                    throws ServerArchipelException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<DTOStockReservationPerGradeForReplenishment> srgList = new ArrayList<DTOStockReservationPerGradeForReplenishment>();

        try
        {
            // Only reservations for the highest-priority grade (selected with the flags true,
            // false, false) are listed.
            final long firstQgIDNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();

            String sqlStatement =
                    "SELECT SRG.STOCKRESERVATIONPERGRADE_ID,\n" +
                    "       SDI.STOCKDEFINITIONPERITEM_ID,\n" +
                    "       SDI.MINQTYNEW,\n" +
                    "       SDI.PRODUCT_ID,\n" +
                    "       SDI.SIZEDEFINITION_ID,\n" +
                    "       SDI.CUSTOMEROWNED,\n" +
                    "       SDI.CUSTOMER_ID,\n" +
                    "       (SELECT SUM(SQ.QTYUNIQUE + SQ.QTYNONUNIQUE)\n" +
                    "          FROM STOCKQUANTITY SQ, LOCATIONTYPE LT, STOCKROOMLOCATION SRL\n" +
                    "         WHERE SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\n" +
                    "           AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                    "           AND SRL.STOCKROOM_ID = SDI.STOCKROOM_ID\n" +
                    "           AND SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID \n" +
                    "           AND LT.USEFORPURCHREQCALCULATION = ?),\n" +
                    "       SUM(SRG.QTYUNIQUERESERVED),\n " +
                    "\t\t\tSUM(SRG.QTYNONUNIQUERESERVED)\n";

            if(backOrdersInAvailableCalc == 1)
            {
                sqlStatement = sqlStatement.concat(", (SELECT SUM(BAWOL.QUANTITYALLOCATED)\n" +
                        "\t FROM BACKORDERALLOCATIONWOL BAWOL\n" +
                        "\tWHERE BAWOL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID)\n");
            }
            // Positional order matters: the parameters bound below are 1 for the location-type
            // flag, then the grade, then 0 for MINQTYNEW, then the stockroom, and finally the
            // out-of-service status when that clause is added. Changing this text without changing
            // those binds shifts every value.
            sqlStatement += "  FROM STOCKDEFINITIONPERITEM   SDI,\n" +
                            "       STOCKRESERVATIONPERGRADE SRG \n" +
                            " WHERE SDI.STOCKDEFINITIONPERITEM_ID \t= SRG.STOCKDEFINITIONPERITEM_ID\n" +
                            "   AND SRG.QUALITYGRADE_ID \t\t\t\t\t\t= ?\n" +
                            "\t\tAND SDI.MINQTYNEW \t\t\t\t\t\t\t\t\t> ?\n" +
                            "   AND SDI.STOCKROOM_ID \t\t\t\t\t\t\t\t= ?\n";

            if(isOOSRestrictedForStockRoom)
            {
                sqlStatement += " AND NOT EXISTS (SELECT 1\n" +
                                "                   FROM OUTOFSERVICEPRODUCT OSP\n" +
                                "                  WHERE OSP.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\n" +
                                "                    AND OSP.OUTOFSERVICEDATE < SYSDATE\n" +
                                "                    AND OSP.STATUS = ?)\n";
            }
            sqlStatement += " GROUP BY SDI.STOCKDEFINITIONPERITEM_ID,\n" +
                            "          SDI.MINQTYNEW,\n" +
                            "          SDI.PRODUCT_ID,\n" +
                            "          SDI.SIZEDEFINITION_ID,\n" +
                            "          SDI.CUSTOMEROWNED,\n" +
                            "          SDI.CUSTOMER_ID,\n" +
                            "\t\t\t\t\t SDI.STOCKROOM_ID,\n " +
                            "          SRG.STOCKRESERVATIONPERGRADE_ID\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, firstQgIDNew);
            stmt.setInt(idx++, 0);
            stmt.setLong(idx++, stockRoomID);

            if(isOOSRestrictedForStockRoom)
            {
                stmt.setInt(idx++, 0);
            }

            rs = stmt.executeQuery();

            while(rs.next())
            {
                // Columns are read in select order: IDs, MINQTYNEW, product, size, customer-owned
                // flag, customer, on-stock subquery, the two reserved sums and, only when back
                // orders count, the allocated sum. The reads below must follow the same branch as
                // the query text.
                int index = 1;
                final DTOStockReservationPerGradeForReplenishment srg = new DTOStockReservationPerGradeForReplenishment();
                srg.setStockReservationPerGradeID(rs.getLong(index++));
                srg.setStockDefinitionPerItemID(rs.getLong(index++));
                srg.setMinQtyNew(rs.getLong(index++));
                srg.setProductID(rs.getLong(index++));
                srg.setSizeDefinitionID(rs.getLong(index++));
                srg.setCustomerOwned("Y".equals(rs.getString(index++)));

                // CUSTOMER_ID can be NULL; getLong returns 0 for it, so wasNull decides whether a
                // customer is set at all.
                final long customerID = rs.getLong(index++);
                if(!rs.wasNull())
                {
                    srg.setCustomerID(customerID);
                }
                // The subquery sum is NULL when no matching stock rows exist; getLong turns that
                // into 0.
                srg.setQtyOnStock(rs.getLong(index++));
                srg.setQtyReserved(rs.getLong(index++));
                // Reserved is unique plus non-unique, and back-order allocations are added on top
                // when enabled, so the DTO carries one combined reserved figure.
                srg.setQtyReserved(srg.getQtyReserved() + rs.getLong(index++));

                if(backOrdersInAvailableCalc == 1)
                {
                    srg.setQtyReserved(srg.getQtyReserved() + rs.getLong(index++));
                }

                srgList.add(srg);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return (srgList);
    }

    @Override
    public StockReservationPerGrade createSRGForPurchaseRequisition(final Transaction trans, final StockDefinitionPerItem sdi,
            final PurchaseRequisition pr) throws ServerArchipelException
    {
        StockReservationPerGrade srg = null;

        try
        {
            // Starts every quantity at 0 so the new row holds no reservation or order amounts
            // until they are booked.
            srg = new StockReservationPerGrade();
            srg.setStockDefinitionPerItem(sdi);
            srg.setQualityGrade(pr.getRequestedGrade());
            srg.setQtyUniqueReserved(0L);
            srg.setQtyNonUniqueReserved(0L);
            srg.setQtyUniqueWithModifReserved(0L);
            srg.setQtyNonUnique(0L);
            srg.setQtyUniqueOrdered(0L);
            srg.setQtyNonUniqueOrdered(0L);
            srg.setQtyUniqueOrderedDirectIssue(0L);
            srg.setQtyNonUniqueOrderedDirectIssue(0L);

            // If creation fails, the handler is called and the object is still returned, but
            // without an assigned ID.
            srg.setID(create(trans, srg));
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }

        return(srg);
    }
}
