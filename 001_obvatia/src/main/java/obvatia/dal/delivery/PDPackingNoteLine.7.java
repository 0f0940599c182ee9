package obvatia.dal.delivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {
    private IPDPackContents pdPackContents;
    private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
    private IPDPnLinePerDelSchemeNonSee pdPnLinePerDelSchemeNonSee;
    private IPDPackingNoteLineDetails pdPackingNoteLineDetails;

    @Override
    public int hasPackingNoteLineUniqueItemsForDeliveryNote(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int hasUI = 0;
        try {
            String sqlStatement = "select /*+ index(D XIE25SCAN)*/ u.poolitem, count(1) " +
                    "              from scan d, packingnoteline pnl, packingnote pn, uniqueitem u " +
                    "   where pnl.packingnoteline_id = ? " +
                    "                                    and pn.packingnote_id = pnl.packingnote_id " +
                    "                        and d.deliverynotenumber = pn.notenumber " +
                    "                          and d.product_link_id = pnl.product_id " +
                    "                            and d.sizedefinition_link_id = pnl.sizedefinition_id " +
                    "              and d.uniqueitem_link_id = u.uniqueitem_id " +
                    "                      group by u.poolitem" +
                    "                                              ";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, packingNoteLineID);

            rs = stmt.executeQuery();

            boolean bool = false;

            // 1 = only pool items, 2 = only non-pool items, 3 = both
            while (rs.next()) {
                // The query returns one row per distinct poolitem value. Only the value 1 counts
                // as pool; any other value, including a SQL null read as 0, counts as non-pool.
                int pool = rs.getInt(1);
                bool = pool == 1;
                // Once both kinds have been seen the result is 3 and cannot change, so the loop
                // stops early. With no matching scans the result stays 0.
                if (bool && hasUI == 0) {
                    hasUI = 1;
                } else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                } else if (!bool && hasUI == 0) {
                    hasUI = 2;
                } else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failed query yields 0, the same value as "no unique items", so callers cannot tell
            // an error from an empty result.
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hasUI;
    }

    @Override
    protected void actionsAfterCreatePO(Transaction trans, PackingNoteLine obj) throws ServerArchipelException {
        PackingNoteLine pnl = obj;
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;


        // Delivery scheme rows are written before anything else and always, whatever the setting
        // below says.
        pdPackingNoteLinePerDelScheme.storeAll(trans, pnl.getID(), pnl.getAllDeliverySchemes());

        boolean createPnlLinePerDelScheme = false;
        try {
            // A setting that cannot be read is logged and treated as false, so the non-see rows
            // are skipped rather than failing the create.
            createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
        }
        if(createPnlLinePerDelScheme) {
            pdPnLinePerDelSchemeNonSee.storeAll(trans, pnl.getID(), pnl.getAllDeliverySchemesNonSee());
        }
        // Packing notes with origin 7 also get a matching line on their bulk note. A copy is
        // created only when the bulk note has no line with the same product, size and finishing
        // method, so repeated creates never duplicate it. The sync runs in both cases.
        if(pnl.getPackingNote().getOrigin() == 7) {
            long bulkNoteID = getBulkNoteID(trans, pnl.getID());
            if (!existLineInBulkNote(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID())) {
                PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
                pnl2.setPackingNote(new PackingNote(bulkNoteID));
                pnl2.setID(create(trans, pnl2));
            }
            // This runs even when the copy was just created, so the bulk line is always brought in
            // line with the source lines after this create.
            synchronizeBulkPackingNoteLine(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        }

        // Each detail is pointed at this line before it is created, so its foreign key uses the ID
        // that was just assigned.
        ArrayList pnldls = pnl.getPackingNoteLineDetails();
        if (pnldls != null && pnldls.size() > 0) {
            Iterator itDetails = pnldls.iterator();
            while (itDetails.hasNext()) {
                PackingNoteLineDetails pnld = (PackingNoteLineDetails)itDetails.next();
                pnld.setPackingNoteLine(pnl);
                pdPackingNoteLineDetails.create(trans, pnld);
            }
        }

        createPackingNoteLineCPLs(trans, pnl);

        // Content rows are written only for pack products with a non-empty aggregate content on
        // the note's delivery date.
        if (! pnl.getProduct().isPack()) {
            return;
        }

        ArrayList contents = pdPackContents.getAggregateContent(trans, pnl.getProduct().getID(), pnl.getPackingNote().getDeliveryDate());
        if (contents == null || contents.size() == 0) {
            return;
        }

        // All content rows from one create share a single timestamp.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement =
                    "insert into PACKINGNOTELINECONTENT" +
                            "(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) " +
                            "values (?, ?, ?, ?, ?, ?, ?) ";

            stmt = con.prepareStatement(sqlStatement);

            Iterator it = contents.iterator();
            while (it.hasNext()) {
                PackContents packContents = (PackContents) it.next();
                // The statement is reused for every content row, so the parameters are cleared
                // before each one.
                stmt.clearParameters();
                stmt.setLong(1, pnl.getID());
                stmt.setLong(2, packContents.getProduct().getID());
                stmt.setLong(3, packContents.getSizeDefinition().getID());
                stmt.setLong(4, packContents.getFinishingMethod().getID());
                stmt.setDouble(5, packContents.getAmount());
                stmt.setLong(6, trans.getSysUserID());
                stmt.setTimestamp(7, timestamp);

                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Writes one packingnotelinecpl row for each standard delivery line on the packing note line.
     * Nothing is written when the list is null or empty. An error is passed to the exception
     * handler and is not rethrown here.
     */
    public void createPackingNoteLineCPLs(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        if(pnl.getAllStandardDeliveryLines() == null ||  pnl.getAllStandardDeliveryLines().size() == 0) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        StandardDeliveryLine sdl = null;

        conn = trans.getConnection();
        sysUserID = trans.getSysUserID();
        try {
            stmt =  conn.prepareStatement(
                    "insert into packingnotelinecpl\n" +
                            "  (PACKINGNOTELINE_ID, STANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP)\n" +
                            "\tvalues (?, ?, ?, ?)");

            Iterator it = pnl.getAllStandardDeliveryLines().iterator();
            while(it.hasNext()) {
                sdl = (StandardDeliveryLine) it.next();
                stmt.setLong(1, pnl.getID());
                stmt.setLong(2, sdl.getID());
                stmt.setLong(3, sysUserID);
                stmt.setTimestamp(4, currentTimestamp);
                stmt.execute();
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Deletes the line's content rows. When the setting is on, it also deletes the non-see scheme
     * rows. A setting that cannot be read is ignored silently and counts as false.
     */
    protected void actionsAfterRemovePO(Transaction trans, long id) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {
            String sqlStatement = "delete PACKINGNOTELINECONTENT where PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            stmt.execute();

            boolean createPnlLinePerDelScheme = false;
            try {
                createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
            } catch (Exception e) {
            }

            if(createPnlLinePerDelScheme) {
                // The first statement is closed before the variable is reused, because the finally
                // block closes only the last statement held.
                DbUtils.close(stmt);
                stmt = con.prepareStatement("delete pnlineperdelschemenonsee where PACKINGNOTELINE_ID = ?");
                stmt.setLong(1, id);
                stmt.execute();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsAfterCreate(Transaction trans, PackingNoteLine obj)
            throws ServerArchipelException {
        actionsAfterCreatePO(trans, obj);
    }

    @Override
    public ArrayList createUnrelatedLoan(Transaction trans, long packingNoteID, long invoiceHeaderID, Product product, SizeDefinition sizeDefinition) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder().
                    append("select SUM(PNL.VARIATIONAMOUNT), MIN(PNL.PACKINGNOTELINE_ID) ").
                    append("FROM ").
                    append("    PACKINGNOTELINE PNL, ").
                    append("    INVOICELINEPRODUCT ILP, ").
                    append("    INVOICELINE IL ").
                    append("WHERE ").
                    append("    PNL.PACKINGNOTE_ID = ? AND ").
                    append("    IL.INVOICEHEADER_ID = ? AND ").
                    append("    IL.INVOICELINETYPE_ID = ").append(String.valueOf(1)).append(" AND ").
                    append("    IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND ").
                    append("    ILP.RELATEDPRODUCT = ").append(String.valueOf(2)).append(" AND ").
                    append("    PNL.PRODUCT_ID = ? AND ").
                    append("    PNL.SIZEDEFINITION_ID = ? AND ").
                    append("    PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND ").
                    append("    PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID ").
                    toString();

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, packingNoteID);
            stmt.setLong(i++, invoiceHeaderID);
            stmt.setLong(i++, product.getID());
            stmt.setLong(i++, sizeDefinition.getID());

            rs = stmt.executeQuery();

            if (!rs.next())
                return null;
            ArrayList result = new ArrayList();
            result.add(rs.getLong(1));
            result.add(rs.getLong(2));
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList createRelatedLoan(Transaction trans, Date deliveryDate, long distributionPointID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder().
                    append("select distinct PNL.VARIATIONAMOUNT, RC.REASONCODE_ID, PN.NOTENUMBER, PNL.PACKINGNOTELINE_ID ").
                    append("FROM ").
                    append("    PACKINGNOTE PN, ").
                    append("    INVOICEHEADER IH, ").
                    append("    PACKINGNOTELINE PNL, ").
                    append("    INVOICELINEPRODUCT ILP, ").
                    append("    INVOICELINE IL, ").
                    append("    INVOICELINEADJUST ILA, ").
                    append("    REASONCODE RC ").
                    append("WHERE ").
                    append("    PN.ORIGIN = ").append(String.valueOf(5)).append(" AND ").
                    append("    PN.DELIVERYDATE = ? AND ").
                    append("    PN.DISTRIBUTIONPOINT_ID = ? AND ").
                    append("    PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND ").
                    append("    IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND ").
                    append("    IH.DELTOCUSTOMER_LINK_ID = ? AND ").
                    append("    IL.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND ").
                    append("    IL.INVOICELINETYPE_ID = ").append(String.valueOf(1)).append(" AND ").
                    append("    IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND ").
                    append("    ILP.RELATEDPRODUCT = ").append(String.valueOf(1)).append(" AND ").
                    append("    PNL.PRODUCT_ID = ? AND ").
                    append("    PNL.SIZEDEFINITION_ID = ? AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ? AND ").
                    append("    PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND ").
                    append("    PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID AND ").
                    append("    ILA.INVOICELINE_ID = IL.INVOICELINE_ID AND ").
                    append("    ILA.REASONCODE_ID = RC.REASONCODE_ID AND ").
                    append("    RC.INVENTORYTRIGGER = ").append(String.valueOf(3)).append(" ").
                    append("ORDER BY PNL.PACKINGNOTELINE_ID DESC").
                    toString();

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeDefinitionID);
            stmt.setLong(i++, finishingMethodID);

            long variationAmtSum = 0;
            long lastPackingNoteNumber = 0;
            long lastReasonCodeID = 0;
            rs = stmt.executeQuery();

            // Rows come in order of line ID, highest first, so the first nonzero reason code and
            // note number belong to the newest line. A zero value on a row is skipped in favour of
            // a later one.
            while (rs.next()) {
                variationAmtSum += rs.getLong(1);       // VARIATIONAMOUNT
                if (lastReasonCodeID == 0) {
                    lastReasonCodeID = rs.getLong(2);   // REASONCODE_ID
                }
                if (lastPackingNoteNumber == 0) {
                    lastPackingNoteNumber = rs.getLong(3);  // NOTENUMBER
                }
            }

            ArrayList result = new ArrayList();
            result.add(variationAmtSum);
            result.add(lastReasonCodeID);
            result.add(lastPackingNoteNumber);

            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public int getQuantityPackingNoteLines(Transaction trans, long customerID, long productID, long sizeID, long finishingID, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select sum(a.deliveredamount) from packingnoteline a, packingnote b, distributionpoint c, department d, status s " +
                            "where a.packingnote_id = b.packingnote_id and b.distributionpoint_id = c.distributionpoint_id and c.department_id = d.department_id and d.customer_id = ? " +
                            "and b.status_id = s.status_id and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? and b.deliverydate >= ? and b.deliverydate <= ? and s.code <> ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            stmt.setDate(5, startDate);
            stmt.setDate(6, endDate);
            stmt.setString(7, "40");

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    protected void actionsAfterStore(Transaction trans, PackingNoteLine po)
            throws ServerArchipelException {
        actionsAfterStorePO(trans, po);
    }

    @Override
    protected void actionsAfterStorePO(Transaction trans, PackingNoteLine obj)
            throws ServerArchipelException {
        PackingNoteLine pnl = obj;

        // The delivered quantity is copied only when the line has exactly one scheme row. With
        // zero rows or several, the split is unclear, so nothing is changed.
        ArrayList lines = pdPackingNoteLinePerDelScheme.loadAll(trans, pnl.getID());
        if (lines != null && lines.size() == 1) {
            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) lines.get(0);
            pnlds.setDeliveredQty(pnl.getDeliveredAmount());
            pdPackingNoteLinePerDelScheme.store(trans, pnlds);
        }

        boolean createPnlLinePerDelScheme = false;
        try {
            createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
        }
        if(createPnlLinePerDelScheme) {
            ArrayList linesNonSee = pdPnLinePerDelSchemeNonSee.loadAll(trans, pnl.getID());
            if (linesNonSee != null && linesNonSee.size() == 1) {
                PnLinePerDelSchemeNonSee pnldsNonSee = (PnLinePerDelSchemeNonSee) linesNonSee.get(0);
                pnldsNonSee.setDeliveredQty(pnl.getDeliveredAmount());
                pdPnLinePerDelSchemeNonSee.store(trans, pnldsNonSee);
            }
        }
        // After a store, bin lines resync their bulk note line so that quantity changes carry
        // through.
        if(isBinPackingNoteLine(trans, pnl.getID())) {

            long bulkNoteID = getBulkNoteID(trans, pnl.getID());
            synchronizeBulkPackingNoteLine(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        }
    }


}
