package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.ExportPDSProcedure;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for packing note lines.
 */
@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    /**
     * Finds all items for which a delivery note has to be created for certain distribution points,
     * then automatically calls the method that exports the deliverynotes
     */
    @Override
    public ArrayList getStopDeliveryNotesForExportPDS(Transaction trans, BufferedWriter bw, Iterator notesIt, ArrayList pnIDs) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        // Both status IDs are looked up once per call, before the query runs. The outstanding ID
        // binds only the expected-quantity subquery. The processed ID binds both placeholders of
        // the returned-quantity subquery.
        long serOutstandingID = AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale());
        long serProcessedID = AppServer.getInstance().getStatusID("SR", "20", getSession().getLocale());
        // Holds the note number of the last note header written. It starts at -1 so that the first
        // row always triggers a header export.
        long lastNoteNumber = -1;

        try {
            // Sorted on packingnote id
            String sqlStatement = new StringBuilder()
                    .append("select ")
                    .append("pn.notenumber, ")
                    .append("pnl.packingnoteline_id, ")
                    .append("pnlds.deliveryscheme_id, ")
                    .append("p.code, ")
                    .append("(select sd.code from sizedefinition sd where sd.sizedefinition_id = pnl.sizedefinition_id), ")
                    .append("(  ")
                    .append("      select ds.code ")
                    .append("         from deliveryscheme ds ")
                    .append("         where ds.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("   ), ")
                    .append("(                       ")
                    .append("               select pd.description ")
                    .append("         from product_desc  pd ")
                    .append("        where pd.product_id = pnl.product_id ")
                    .append("          and pd.language_id = ? ")
                    .append("   ), ")
                    .append("coalesce(pnlds.tobedeliveredqty, ")
                    .append("               pnl.tobedeliveredamount),")
                    .append("       case when IsStraightEvenReturnProd(dp.customer_id, pnl.product_id, ")
                    .append("                 pnl.sizedefinition_id, pnl.finishingmethod_id, pn.deliverydate) = 0 ")
                    .append("        then 0  ")
                    .append("        else ( ")
                    .append("             select sum(ser.qtyexpected) ")
                    .append("          from straightevenreturn ser,  ")
                    .append("               packingnoteline pnl2, ")
                    .append("               packingnote pn2 ")
                    .append("         where ser.stop_id = pn.stop_id ")
                    .append("           and ser.product_id = pnl.product_id ")
                    .append("           and ser.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("           and ser.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("           and ser.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("           and ser.status_id = ? ")
                    .append("           and pnl2.packingnoteline_id = ser.packingnoteline_id ")
                    .append("           and pnl2.packingnote_id = pn2.packingnote_id ")
                    .append("           and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    ) ")
                    .append("    end, ")
                    .append(" ( ")
                    .append("      select ru.code ")
                    .append("          from product p, registrationunit ru ")
                    .append("         where p.product_id = pnl.product_id ")
                    .append("           and ru.registrationunit_id = p.registrationunit_id ")
                    .append("   ), ")
                    .append(" ( ")
                    .append("      select sum(osia.quantity) ")
                    .append("          from onsiteinventoryadjustment osia, productlistperdistribpoint plpdp ")
                    .append("         where osia.inventorydate < pn.deliverydate ")
                    .append("           and osia.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id ")
                    .append("           and plpdp.distributionpoint_id = pn.distributionpoint_id ")
                    .append("           and plpdp.product_id = pnl.product_id ")
                    .append("           and plpdp.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("           and plpdp.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("   ), ")
                    .append("case when nvl(pnlds.packingnoteline_id, 0) = 0 then ")
                    .append(" ( ")
                    .append(" select sum(pnl2.deliveredamount) ")
                    .append("   from packingnote pn2, packingnoteline pnl2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("    and pn2.deliverydate = ( ")
                    .append("                           select max(pn3.deliverydate) ")
                    .append("                             from packingnoteline pnl3, packingnote pn3, packingnotelineperdelscheme pnlpds3 ")
                    .append("                            where pn3.packingnote_id = pnl3.packingnote_id ")
                    .append("                              and pn3.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                              and pnl3.product_id = pnl.product_id ")
                    .append("                              and pnl3.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                              and pnl3.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                              and pnlpds3.packingnoteline_id = pnl3.packingnoteline_id ")
                    .append("                              and pnlpds3.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("                              and pn3.deliverydate < pn.deliverydate  ")
                    .append("                           ) ")
                    .append(" )  ")
                    .append("else ( ")
                    .append(" select sum(pnlpds2.deliveredqty) ")
                    .append("   from packingnote pn2, packingnoteline pnl2, packingnotelineperdelscheme pnlpds2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("    and pnlpds2.packingnoteline_id = pnl2.packingnoteline_id ")
                    .append("    and pnlpds2.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("    and pn2.deliverydate = ( ")
                    .append("                           select max(pn3.deliverydate) ")
                    .append("                             from packingnoteline pnl3, packingnote pn3 ")
                    .append("                            where pn3.packingnote_id = pnl3.packingnote_id ")
                    .append("                              and pn3.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                              and pnl3.product_id = pnl.product_id ")
                    .append("                              and pnl3.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                              and pnl3.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                              and pn3.deliverydate < pn.deliverydate  ")
                    .append("                           ) ")
                    .append(" )  ")
                    .append("end, ")
                    .append("case when IsStraightEvenReturnProd(dp.customer_id, pnl.product_id, ")
                    .append("                 pnl.sizedefinition_id, pnl.finishingmethod_id, pn.deliverydate) = 0 ")
                    .append(" then (  ")
                    .append("      select sum(scl.countkeypad)  ")
                    .append("          from soilcount sc, soilcountline scl ")
                    .append("         where scl.soilcount_id = sc.soilcount_id ")
                    .append("           and scl.product_link_id = pnl.product_id ")
                    .append("           and scl.sizedefinition_link_id = pnl.sizedefinition_id ")
                    .append("           and scl.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("           and sc.distributionpoint_link_id = pn.distributionpoint_id ")
                    .append("           and sc.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("\t\t\t\t and sc.countdate = ( ")
                    .append("                                   select max(sc2.countdate) ")
                    .append("                                      from soilcount sc2, soilcountline scl2 ")
                    .append("                                  where scl2.soilcount_id = sc2.soilcount_id ")
                    .append("                                      and scl2.product_link_id = pnl.product_id ")
                    .append("                                      and scl2.sizedefinition_link_id = pnl.sizedefinition_id ")
                    .append("                                      and scl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                                      and sc2.distributionpoint_link_id = pn.distributionpoint_id ")
                    .append("                                      and sc2.countdate < pn.deliverydate  ")
                    .append("     ) ")
                    .append(" ) else ( ")
                    .append("  select sum(ser.qtyreturned) ")
                    .append("    from straightevenreturn ser ")
                    .append("   where ser.distributionpoint_id = pn.distributionpoint_id ")
                    .append("     and ser.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("     and ser.product_id = pnl.product_id ")
                    .append("     and ser.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("     and ser.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("     and (ser.deliveryscheme_id = pnlds.deliveryscheme_id or nvl(pnlds.packingnoteline_id, 0) = 0) ")
                    .append("     and ser.status_id = ? ")
                    .append("     and ser.pickupdate = ( ")
                    .append("                            select max(ser2.pickupdate) ")
                    .append("                              from straightevenreturn ser2 ")
                    .append("                             where ser2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                               and ser2.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("                               and ser2.product_id = pnl.product_id ")
                    .append("                               and ser2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                               and ser2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("\t\t\t\t\t\t\t\t\t\t\t\t\t and (ser.deliveryscheme_id = pnlds.deliveryscheme_id or nvl(pnlds.packingnoteline_id, 0) = 0) ")
                    .append("                               and ser2.status_id = ? ")
                    .append("                               and ser2.pickupdate < pn.deliverydate  ")
                    .append("                          ) ")
                    .append(" ) end, ")
                    .append("case when pnlds.packingnoteline_id is null then ")
                    .append(" (  select sum(pnl2.deliveredamount) / count(DISTINCT pn2.packingnote_id)  ")
                    .append("     from packingnote pn2, packingnoteline pnl2 ")
                    .append("    where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("      and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("      and pnl2.product_id = pnl.product_id ")
                    .append("      and pnl2.sizedefinition_id = pnl2.sizedefinition_id ")
                    .append("      and pnl2.finishingmethod_id = pnl2.finishingmethod_id ")
                    .append("      and getabsdaynumber(pn2.deliverydate) = getabsdaynumber(pn.deliverydate) ")
                    .append("      and (pn.deliverydate - pn2.deliverydate) <= 28 ")
                    .append("      and (pn.deliverydate - pn2.deliverydate) > 0 ")
                    .append("   ) ")
                    .append(" else ( ")
                    .append(" select sum(pnlpds2.deliveredqty) / count(DISTINCT pn2.packingnote_id) ")
                    .append("   from packingnote pn2, packingnoteline pnl2, packingnotelineperdelscheme pnlpds2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl2.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl2.finishingmethod_id ")
                    .append("    and pnlpds2.packingnoteline_id = pnl2.packingnoteline_id ")
                    .append("    and pnlpds2.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("    and getabsdaynumber(pn2.deliverydate) = getabsdaynumber(pn.deliverydate) ")
                    .append("    and (pn.deliverydate - pn2.deliverydate) <= 28 ")
                    .append("    and (pn.deliverydate - pn2.deliverydate) > 0 ")
                    .append(" )  ")
                    .append("end, ")
                    .append("( ")
                    .append(" select a.code ")
                    .append("   from product p, productgroup pg, activity a ")
                    .append("  where p.product_id = pnl.product_id ")
                    .append("    and p.productgroup_id = pg.productgroup_id ")
                    .append("    and a.activity_id = pg.activity_id ")
                    .append("),")
                    .append("case when pnlds.packingnoteline_id is null then 0 ")
                    .append(" else pnl.tobedeliveredamount - ( ")
                    .append("        select sum(pds.tobedeliveredqty) ")
                    .append("          from packingnotelineperdelscheme pds ")
                    .append("         where pds.packingnoteline_id = pnl.packingnoteline_id ")
                    .append(") end ")
                    .append(" from product p, packingnote pn, deliverypoint dp, packingnoteline pnl  ")
                    .append("  left outer join packingnotelineperdelscheme pnlds on pnlds.packingnoteline_id = pnl.packingnoteline_id ")
                    .append(" where pnl.packingnote_id in (").append(getParams(pnIDs.size())).append(") ")
                    .append("  and pn.packingnote_id = pnl.packingnote_id ")
                    .append("   and pnl.product_id = p.product_id ")
                    .append("   and dp.deliverypoint_id = pn.deliverypoint_id ")
                    .append(" order by pnl.packingnote_id ").toString();
            // The statement must be prepared from the fully built string because the number of IN
            // placeholders depends on pnIDs.size().
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in the order they appear in the SQL text. First comes the
            // language of the description subquery, then the outstanding status, then the
            // processed status twice, and finally one placeholder per packing note ID. Reordering
            // the select columns without reordering these calls shifts every binding.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, serOutstandingID);
            stmt.setLong(idx++, serProcessedID);
            stmt.setLong(idx++, serProcessedID);
            Iterator it = pnIDs.iterator();
            while (it.hasNext()) {
                // Every element of pnIDs must be a Long, or this cast throws and the exception
                // goes to the handler below.
                Long id = (Long) it.next();
                stmt.setLong(idx++, id);
            }

            rs = stmt.executeQuery();
            allStops = new ArrayList();
            PackingNoteLine pnl;
            // lastID holds the packing note line ID of the previous row. One packing note line
            // yields one row per delivery scheme through the left outer join, so consecutive rows
            // can share an ID.
            long lastID = -1, pnlPerDeliverySchemeID;
            int toBeDelivered, additionalQty;

            // A missing column value read with getInt or getFloat comes back as 0. Sums with no
            // matching rows therefore export as zero quantities.
            while (rs.next()) {
                pnl = new PackingNoteLine();
                Product prod = new Product();
                pnl.setProduct(prod);
                // Columns are read strictly by position and must follow the select list order. The
                // values go into reused fields. The note number goes into the system user ID, and
                // the size code into the legacy product code. The delivery scheme code goes into
                // the custom code. The registration unit code goes into the ABC code, and the
                // activity code into the location.
                idx = 1;
                pnl.setSystemUserID(rs.getLong(idx++));
                pnl.setID(rs.getLong(idx++));
                pnlPerDeliverySchemeID = rs.getLong(idx++);
                // With no row in the per-delivery-scheme table, the outer join yields a null
                // scheme ID. -1 then marks "no delivery scheme" for the rest of this row.
                if (rs.wasNull()) {
                    pnlPerDeliverySchemeID = -1;
                }
                // The scanned bundles field carries the delivery scheme ID, or -1, to the export
                // line.
                pnl.setScannedBundles(pnlPerDeliverySchemeID);
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().setLegacyProductCode(rs.getString(idx++));
                pnl.setCustomCode(rs.getString(idx++));
                // The description is attached with type 'X' and no language object, because the
                // query already picked the session's current language.
                prod.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                // To-be-delivered is the per-scheme quantity when the line is split over schemes,
                // otherwise the line's own amount, as chosen by the coalesce in the SQL.
                toBeDelivered = rs.getInt(idx++);
                pnl.setToBeDeliveredAmount(toBeDelivered);
                // The standard amount receives the expected straight-even-return quantity. It is 0
                // when the product is not a straight-even-return product for that customer on the
                // delivery date.
                pnl.setStandardAmount(rs.getInt(idx++));
                pnl.getProduct().setABCCode(rs.getString(idx++));
                // The delivered amount receives the sum of on-site inventory adjustments dated
                // before this note's delivery date.
                pnl.setDeliveredAmount(rs.getInt(idx++));
                // The variation amount receives what was delivered on the most recent earlier
                // delivery date at the same distribution point. It is counted per scheme when the
                // line has one, otherwise per line.
                pnl.setVariationAmount(rs.getInt(idx++));
                // The replacement quantity receives the key-pad count of the latest earlier soil
                // count, or the processed returned quantity at the latest earlier pickup,
                // depending on the straight-even-return flag.
                pnl.setReplacementQty(rs.getInt(idx++));
                // The amount is an average per earlier note on the same weekday within the last 28
                // days. For example, 30 delivered over 3 earlier notes gives 10. It is read as a
                // float because the division can be fractional.
                pnl.setAmount(rs.getFloat(idx++));
                pnl.setLocation(rs.getString(idx++));
                // For a line split over delivery schemes, this is the line amount minus the sum of
                // its scheme quantities. For example, 10 - (4 + 3) = 3. It is always 0 when the
                // line has no scheme rows.
                additionalQty = rs.getInt(idx++);

                // Export note headers until the header of this line's note has been written
                while (lastNoteNumber != pnl.getSystemUserID()) {
                    lastNoteNumber = ExportPDSProcedure.exportStopDeliveryNote(bw, notesIt);
                }

                // The unassigned remainder of a split line is written once, as an extra line
                // without a scheme, before the first scheme row of that line. The lastID check
                // keeps it from repeating on the line's other scheme rows.
                if (pnlPerDeliverySchemeID != -1 && additionalQty > 0 && lastID != pnl.getID()) {
                    // The export reads the scanned bundles and to-be-delivered fields, so they are
                    // switched to the remainder values for this one line. They are put back right
                    // after, so the scheme row below exports its own values.
                    pnl.setScannedBundles(-1);
                    pnl.setToBeDeliveredAmount(additionalQty);
                    ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                    pnl.setScannedBundles(pnlPerDeliverySchemeID);
                    pnl.setToBeDeliveredAmount(toBeDelivered);
                }

                // Every row is written as a delivery note line, including rows without a scheme.
                ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);

                lastID = pnl.getID();
            }
        } catch (Exception e) {
            // Exceptions are not rethrown here but handed to the server handler. Output already
            // written to bw stays written.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public ArrayList getPackingNoteLinesForMountingOrder(Transaction trans, long pickListLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            // Lines are ordered by the quantity still to pick, largest first. Callers get the
            // lines with the most outstanding picking at the front.
            String sqlStatement =
                    " select PNL.PACKINGNOTELINE_ID "
                            + "  FROM PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL "
                            + "  WHERE PLO.PICKLISTLINE_ID = ? "
                            + " AND PLO.BASELINETABLE_LINK_ID = PNL.Packingnoteline_Id "
                            + " AND PLO.BASELINETYPE =  ?"
                            + " AND PLO.BASELINETABLE =  ? "
                            + "          "
                            + "          ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pickListLineID);
            // The base line type and table name restrict the origins to rows that link to packing
            // note lines. Only then is the join on BASELINETABLE_LINK_ID a join to a packing note
            // line ID.
            stmt.setLong(idx++, 90L);
            stmt.setString(idx++, "PACKINGNOTELINE");
            rs = stmt.executeQuery();
            PackingNoteLine pnl = null;
            while (rs.next()) {
                // Only the ID is filled in. All other fields of these lines keep their defaults.
                pnl = new PackingNoteLine();
                int index = 1;
                pnl.setID(rs.getLong(index++));
                result.add(pnl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result is empty when nothing matches. It is also empty, or partly filled, when the
        // handler absorbs an exception.
        return result;
    }

    @Override
    public long getPackingNoteLine(Transaction trans, long packingnoteID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The finishing method is not part of the match. If several lines share note, product
            // and size, the first row returned is used, and the database does not fix its order.
            String sqlStatement = "select a.packingnoteline_id from packingnoteline a where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            rs = stmt.executeQuery();
            // A return value of 0 means no matching line was found.
            if (!rs.next())
                return 0;
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after an exception was handed to the handler, so callers also see 0
        // then.
        return 0;
    }


    @Override
    public ArrayList getAllORPackingNoteLineContents(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            // Only contents whose product has pack type 2 are returned. Other content rows of the
            // line are skipped.
            String sqlStatement = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY \n"
                    + "from PACKINGNOTELINECONTENT PNLC,PRODUCT P\n"
                    + "where PNLC.PACKINGNOTELINE_ID = ?\n"
                    + "and P.Product_Id = PNLC.Product_Id\n"
                    + "and P.Packtype = 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity hint. The list still grows with
            // every row read.
            list = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents object = new PackContents();
                // The product, size and finishing method objects carry only their IDs, with no
                // codes or descriptions loaded.
                object.setProduct(new Product(rs.getLong(1)));
                object.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                object.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                object.setAmount(rs.getInt(4));
                list.add(object);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is null if an exception occurs before it is created, and empty when the line
        // has no matching contents.
        return list;
    }

}
