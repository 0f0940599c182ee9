package obvatia.dal.garment;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings(value = { "unchecked" })
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
    private IPDCustomer pdCustomer;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductSize pdProductSize;

    /**
     * This method returns an arraylist of records (col 0: code of stockroom, col 1: code
     * of quality grade, col 2: # unique in stock, col 3: # non-unique in stock, col 4: # reserved
     * with stock type other than 1, col 5: # reserved with stock type 1, ...)
     */
    @Override
    public ArrayList getReservationsPerWorkOrderLine(Transaction trans, long workOrderLineID, boolean billToCustomerRelated,
            long customerID, boolean storeNonUniquePerLocation, long productID, long sizeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rs = null;
        ResultSet rsPLPC = null;
        ArrayList al = new ArrayList();
        boolean plpcCustomerRelated = false;
        boolean hasPSPOOS = false;

        // A failed module check is handled and leaves the POOS filter off.
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        try {
            long starSizeID = pdSizeDefinition.getSizeStarID(trans);

            long standardSizeID = -1L;
            boolean allowAlternativeSizes = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
            if (allowAlternativeSizes) {
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (standardSize != null)
                    standardSizeID = standardSize.getID();
            }
            AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");

            // Extra select is needed to see if a record was found in
            // ProductListPerCustomer (1) and that one is to be preferred or not

            stmtPLPC = con.prepareStatement("select plpc.customerrelated, 1 as prio_size "
                    + "	from productlistpercustomer plpc, workorderline wol " + " where plpc.customer_id = ? and "
                    + "				plpc.product_id = wol.product_link_id and "
                    + "				plpc.sizedefinition_id = wol.sizedefinition_link_id and "
                    + "				plpc.finishingmethod_id = wol.finishingmethod_id and "
                    + "				wol.workorderline_id = ? and "
                    + "				? between plpc.dateactive and plpc.dateinactive UNION select plpc.customerrelated, 2 as prio_size  "
                    + "from productlistpercustomer plpc, workorderline wol  " + "where plpc.customer_id = ? and "
                    + "      plpc.product_id = wol.product_link_id and " + "      plpc.sizedefinition_id = ? and "
                    + "      plpc.finishingmethod_id = wol.finishingmethod_id and " + "      wol.workorderline_id = ? and "
                    + "      ? between plpc.dateactive and plpc.dateinactive ORDER BY prio_size");

            int indexPLPC = 1;

            stmtPLPC.setLong(indexPLPC++, customerID);
            stmtPLPC.setLong(indexPLPC++, workOrderLineID);
            // The same current date is bound for both halves of the UNION, so the list entry must
            // be active today.
            stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));

            stmtPLPC.setLong(indexPLPC++, customerID);
            // The second half of the UNION looks up the star size instead of the line's size.
            stmtPLPC.setLong(indexPLPC++, starSizeID);
            stmtPLPC.setLong(indexPLPC++, workOrderLineID);
            stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));

            rsPLPC = stmtPLPC.executeQuery();
            // Only the first row counts; ORDER BY prio_size makes a match on the line's own size
            // win over a match on the star size.
            if (rsPLPC.next()) {
                plpcCustomerRelated = rsPLPC.getString(1).equals("Y");
            }

            String s = "select g.code,"// 1
                    + "q2.code,"// 2
                    // 3
                    + "(select sum(sq.qtyunique)+sum(sq.qtyuniquewithmodifications)  from stockquantity sq,stockroomlocation sl ";

            // Optionally add Location type; in this case we only want to pick from Picking Lanes.
            if (storeNonUniquePerLocation) {
                s += ", locationtype lt ";
            }

            s += " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
                    + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id ";

            if (storeNonUniquePerLocation) {
                s += " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y' ";
            }

            s += "),"
                    // 4
                    + " b.qtynonunique, "
                    // 5
                    + "(select sum(quantity) from workorderlinereservation d "
                    + "where d.workorderline_id = a.workorderline_id "
                    + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype <> 1), "
                    // 6
                    + "(select sum(quantity) from workorderlinereservation d "
                    + "where d.workorderline_id = a.workorderline_id "
                    + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype = 1), " 
                    // 7
                    + "size1.code, "
                    // 8
                    + "size1.unfinishedlength, "
                    // 9
                    + "c.customerowned ";

            // 10
            s += ", c.customer_id ";

            // 11
            s += ", DECODE ( C.SIZEDEFINITION_ID, "
                    + " (SELECT ASD.ALTERNATIVESIZEDEFINITION_ID "
                    + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD "
                    + " WHERE ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND "
                    + " ASD.ALTERNATIVESIZEDEFINITION_ID = C.SIZEDEFINITION_ID AND "
                    + " ASD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID )," + " 'Y', " + " 'N' ) AS ALTERNATIVE_SIZE ";
            // 12
            s += (allowAlternativeSizes ? ", (select ps.standardlength from productsize ps where ps.product_id=c.product_id and ps.sizedefinition_id=c.sizedefinition_id ) "
                    : ", 'N' ");

            // Optionally add non-unique quantities in case location type is pick location
            if (storeNonUniquePerLocation) {
                s += ", (select sum(sq.qtynonunique) "
                        + " from stockquantity sq,stockroomlocation sl, locationtype lt "
                        + " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
                        + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id "

                        + " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y')";
            }
            // Add product code and stock type
            s += " ,p.code, wolr.stocktype ";

            s += "from workorderline a, workorderlinereservation wolr, stockreservationpergrade b, stockdefinitionperitem c, "
                    + "stockroom g, product p , workorder w left outer join customer on w.customer_link_id = customer.customer_id , qualitygrade q1, qualitygrade q2, stockroomsservicingbu f, "
                    + "sizedefinition size1 " + "where a.workorderline_id = ? " 
                    + "and w.workorder_id = a.workorder_id " 
                    + "and a.workorderline_id = wolr.workorderline_id " 
                    + "and wolr.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id " 
                    + "and c.product_id = p.product_id "
                    + "and ((c.sizedefinition_id = a.sizedefinition_link_id) " 
                    + "or c.sizedefinition_id = (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id = a.sizedefinition_link_id) "
                    + (allowAlternativeSizes ? " OR " + "  c.sizedefinition_id = ( SELECT Asd.ALTERNATIVESIZEDEFINITION_id" + "\nFROM ALTERNATIVESIZEDEFINITION asd, SIZEDEFINITION sd"
                            + "\nWHERE" + "\nAsd.SIZEDEFINITION_ID = sd.SIZEDEFINITION_ID and"
                            + "\nAsd.ALTERNATIVESIZEDEFINITION_id = c.sizedefinition_id AND" + "\nasd.sizedefinition_id = a.sizedefinition_link_id"
                            + "\n)" + " OR C.SIZEDEFINITION_ID = ?"
                    : " ")
                    + ") "
                    + "and "

                    + "a.requestedgrade_id = q1.qualitygrade_id and " 
                    + "b.qualitygrade_id = q2.qualitygrade_id and "
                    + "((b.qualitygrade_id = a.requestedgrade_id) or (q1.priority > q2.priority)) and " 
                    + "f.businessunit_id = w.businessunit_id and " 
                    + "f.stockroom_id = g.stockroom_id and "
                    + "c.stockroom_id = g.stockroom_id and " 
                    + "c.sizedefinition_id = size1.sizedefinition_id ";

            // Without a customer-related list entry, only stock with no customer and not
            // customer-owned is eligible.
            if (plpcCustomerRelated == false) {
                s += " and nvl(c.customer_id, 0) = 0 and c.customerowned = 'N' ";
            } else {
                int customerrelated = 0;
                // If the lookup fails, the error is handled and customerrelated stays 0, so the
                // customer itself is used.
                try {
                    customerrelated = pdCustomer.getCustomerRelatedValue(trans, customerID);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // The value chooses which customer column of the work order's customer must own
                // the stock; 0 and 1 both use the customer itself.
                switch (customerrelated) {
                case 0:
                case 1:
                    s += " and ((c.customer_id =  customer.customer_id) ";
                    break;
                case 2:
                    s += " and ((c.customer_id =  customer.debtor_id) ";
                    break;
                case 3:
                    s += " and ((c.customer_id =  customer.masteraccount_id) ";
                    break;
                case 4:
                    s += " and ((c.customer_id =  customer.commoncustomer_id) ";
                    break;
                case 5:
                    s += " and ((c.customer_id =  customer.othercustomer_id) ";
                    break;
                // An unknown value adds no opening clause, yet the "or" clause below is still
                // appended when the value is non-negative, which leaves the parentheses
                // unbalanced.
                default:
                    break;
                }

                // A negative value adds neither clause, so no customer filter is applied.
                if (customerrelated >= 0)
                    s += " or( nvl(c.customer_id, 0) = 0 and c.customerowned = 'N')) ";
            }

            // PS POOS MODULE
            if (hasPSPOOS)
                s += " AND (NOT exists\n" + "        (SELECT osp.status\n" + "           FROM outofserviceproduct osp\n"
                        + "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n"
                        + "                b.stockreservationpergrade_id\n" + "            AND osp.sequencenumber =\n"
                        + "                (SELECT max(osp.sequencenumber)\n" + "                   FROM outofserviceproduct osp\n"
                        + "                  WHERE osp.stockreservationpergrade_id =\n"
                        + "                        b.stockreservationpergrade_id)) OR not exists\n"
                        + "        (SELECT sa.oosrestriction_id\n" + "           FROM stockroomoosactions sa\n"
                        + "          WHERE sa.stockroom_id = c.stockroom_id\n" + "            AND sa.oosaction_id =  ?\n"
                        + "            AND sa.oosrestriction_id = ?)) ";
            // PS POOS MODULE

            s += " group by g.code,\n" + "         q2.code,\n" + "         b.stockreservationpergrade_id,\n"
                    + "         wolr.stocktype,\n" + "         b.qtynonunique,\n" + "         size1.code,\n"
                    + "         size1.unfinishedlength,\n" + "         c.customerowned,\n" + "         c.customer_id,\n"
                    + "         C.SIZEDEFINITION_ID,\n" + "         p.code,\n" + "         f.priority,\n"
                    + "         g.stockroom_id,\n" + "         a.workorderline_id,\n" + "         A.SIZEDEFINITION_LINK_ID,\n"
                    + "         c.product_id";

            // Rows come back in the servicing stockroom's priority order, which callers see as the
            // list order.
            s += " order by "

                    // Priority first
                    + "f.priority ";

            stmt = con.prepareStatement(s);

            int index = 1;

            // Bind order must follow the placeholders in the built text: the work order line
            // first, then the standard size (only present when alternative sizes are allowed),
            // then the three POOS values.
            stmt.setLong(index++, workOrderLineID);

            // Without alternative sizes the "OR C.SIZEDEFINITION_ID = ?" placeholder is not in the
            // text, so binding here would shift every later index. When no standard size is found,
            // -1 is bound.
            if (allowAlternativeSizes)
                stmt.setLong(index++, standardSizeID);

            // PS POOS MODULE
            if (hasPSPOOS) {
                // Binds the out-of-service status compared against the latest outofserviceproduct
                // row for the grade, then the stockroom action and restriction ids, in that
                // placeholder order.
                stmt.setLong(index++, 1);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2);
            }
            // PS POOS MODULE

            rs = stmt.executeQuery();

            while (rs.next()) {
                ArrayList record = new ArrayList();
                // Result columns are read by position, so this order must match the select list
                // built above. Columns 12 and 13 are read only when storeNonUniquePerLocation adds
                // the picking-lane non-unique sum.
                int idx = 1;

                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(rs.getString(idx++));
                // Column 8 (size1.unfinishedlength) is compared to "Y"; a null value here would
                // throw and end the loop through the catch below, returning the rows collected so
                // far.
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                // Column 10 (c.customer_id) is read only to test for SQL NULL; the record stores
                // whether a customer is set, not the id. For example, a null customer_id gives
                // false.
                rs.getInt(idx++);
                record.add(Boolean.valueOf(!rs.wasNull()));
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                // Column 12 is the standard length when alternative sizes are allowed, or the
                // literal 'N' (always false) when they are not.
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));

                if (storeNonUniquePerLocation)
                    record.add(Long.valueOf(rs.getLong(idx++)));

                record.add(rs.getString(idx++));

                record.add(Integer.valueOf(rs.getInt(idx++)));

                al.add(record);
            }
        } catch (Exception e) {
            // Any failure is passed to the handler; the list returned may be empty or partly
            // filled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rsPLPC, stmtPLPC);
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    // Returns true when at least one reservation of the line uses a quality grade with the given
    // priority; a count query always returns a row, so the no-data branch is defensive.
    @Override
    public boolean isPriorityFound(Transaction trans, long workOrderLineID, int priorityID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(*) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
                    + "where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
                    + "and QG.PRIORITY = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setInt(2, priorityID);
            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getInt(1) != 0;
            else
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (Exception e) {
            // After the handler returns, the method answers false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    // Subtracts difference from the quantity ordered on every line matching the status, wearer,
    // product, size and finishing method, stamping the user and time. A negative difference
    // increases the quantity.
    @Override
    public void updateWorkOrders(Transaction trans, long statusID, long wearerEmploymentID, long productID,
            long sizeDefinitionID, long finishingMethodID, int difference) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update WORKORDERLINE " + "set WORKORDERLINE.QUANTITYORDERED = "
                    + "WORKORDERLINE.QUANTITYORDERED - ?, " + "WORKORDERLINE.SYSTEMUSER_ID = ?, "
                    + "WORKORDERLINE.TIMESTAMP = ? " + "where exists (select WO.WORKORDERLINE_ID from WORKORDERLINE WO, WORKORDER W "
                    + "where WO.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " + "and WO.WORKORDER_ID = W.WORKORDER_ID "
                    + "and W.STATUS_ID = ? " + "and W.WEAREREMPLOYMENT_LINK_ID = ? " + "and WO.PRODUCT_LINK_ID = ? "
                    + "and WO.SIZEDEFINITION_LINK_ID = ? " + "and WO.FINISHINGMETHOD_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            // Binding order follows the placeholders: difference, user, timestamp, then the five
            // match values.
            stmt.setInt(1, difference);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, statusID);
            stmt.setLong(5, wearerEmploymentID);
            stmt.setLong(6, productID);
            stmt.setLong(7, sizeDefinitionID);
            stmt.setLong(8, finishingMethodID);

            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    // Unlinks every work order line from purchase requests of the given stockroom and stamps the
    // session user and time.
    @Override
    public void clearPurchaseRequestInfo(Transaction trans, long stockRoomID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();
        try {
            String sqlStatement = "update workorderline wol\n" + "      set    wol.purchaserequest_id = null, "
                    + "wol.systemuser_id = ?, " + "wol.timestamp = ?\n" + "      where  exists (select po.purchaserequest_id\n"
                    + "              from   purchaserequest po\n" + "              where  po.stockroom_id = ?\n"
                    + "              and    wol.purchaserequest_id = po.purchaserequest_id)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, stockRoomID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
	 * clear the purchase order line link of the work order lines of a purchase order header
	 * 
	 * @param trans
	 * @param purchaseOrderHeaderID
	 * @throws ServerArchipelException
	 */
	@Override
	public void clearPurchaseOrderLineInfo(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException {
		// Lines linked to any line of the header are unlinked; a header with no lines changes
		// nothing.
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "UPDATE WORKORDERLINE set PURCHASEORDERLINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "WHERE PURCHASEORDERLINE_ID IN (SELECT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE WHERE PURCHASEORDERHEADER_ID = ? ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, purchaseOrderHeaderID);

			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * get select workorder / orderline, with 'has been linked to stock purchase order.
     * 
     * @param onlyDirectIssue
     * @param getWorkOrderEmblem
     * @param sc
     * @return the select statement
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion1(boolean onlyDirectIssue,
            boolean getWorkOrderEmblem,
            SelectionCriteria sc) {

        // Selected by distinct because the emblem joins below can repeat a work order line.
        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                + "a.requestdate, a.referencenumber , a.neededdate, "
                + PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
                + " , a.origin, b.requestedgrade_id,"
                + "(select q.code from qualitygrade q "
                + "where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

        // Placeholder column so this select keeps the same column count as the other union parts.
        sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

        sqlStatement += " from workorder a "
                + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                + "left outer join customer c on a.customer_link_id = c.customer_id "
                + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                + "workorderline b ";

        if (getWorkOrderEmblem) {
            // The nested join puts the inner ON after the emblem PO-line join so both emblem
            // tables join to the work order line.
            sqlStatement += " left outer join " + " workorderlineemblem e ";

            sqlStatement += " left outer join " + " workorderlineemblempoline wolepol ";
            sqlStatement += " on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";

            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }

        sqlStatement += " where (a.workorder_id = b.workorder_id) ";

        // Callers must bind the purchase order line id once, three times when emblems are
        // included, then deliverFrom when onlyDirectIssue is set.
        sqlStatement += "and ( (b.purchaseorderline_id = ?)";

        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";

        if (onlyDirectIssue)
            sqlStatement += " and (a.deliverfrom = ?) ";

        return sqlStatement;
    }
}
