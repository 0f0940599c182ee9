package obvatia.dal.pwb;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    @Override
    public void exportToSaperionPDFArchiving(Transaction trans, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Only closed notes of the given plant that are not yet archived are picked up. The "N"
        // bound below is the value meaning not archived, and each exported note is flipped to "Y".
        String sqlStatement = "select cdn.clientdeliverynote_id, "
                + "cdn.clientdeliverynotenumber,\n"
                + "       bu.businessunit_id,\n"
                + "       bu.code,\n"
                + "       ibu.code,\n"
                + "       c.customer_id,\n"
                + "       c.customernumber,\n"
                + "       cl.clientnumber,\n"
                + "       cdn.deliverydate\n"
                + "  from clientdeliverynote cdn left outer join businessunit ibu on cdn.invoicebusinessunit_id = ibu.businessunit_id,\n"
                + "       businessunit       bu,\n"
                + "       customer           c,\n"
                + "       client             cl\n"
                + " where cdn.processbusinessunit_id = bu.businessunit_id\n"
                + "   and cdn.customer_link_id = c.customer_id\n"
                + "   and cdn.client_link_id = cl.client_id\n"
                + "   and bu.plant_id = ?\n"
                + "   and cdn.closingdate is not null\n"
                + "   and cdn.pdfarchived = ?\n";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();
            // iterate the result set
            ClientDeliveryNote note = null;
            // Column reads follow the select list by position. Adding or reordering a selected
            // column means shifting every getter after it.
            while (rs.next()) {
                index = 1;
                note = new ClientDeliveryNote(rs.getLong(index++)); //1
                note.setNoteNumber(rs.getLong(index++));
                BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++));
                businessUnit.setCode(rs.getString(index++)); //4
                note.setProcessBU(businessUnit);
                // Column 5 is the invoice business unit code. The left outer join leaves it null
                // when the note has no invoice business unit, and then no invoice BU is set. Only
                // the code is filled in, not the ID.
                String code = rs.getString(index++);
                if (!rs.wasNull()) {
                    BusinessUnit invoicingBusinessUnit = new BusinessUnit();
                    invoicingBusinessUnit.setCode(code);
                    note.setInvoiceBU(invoicingBusinessUnit);
                }
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                note.setCustomer(customer);
                Client client = new Client();
                client.setClientNumber(rs.getLong(index++));
                note.setClient(client);
                note.setDeliveryDate(rs.getDate(index++));
                // exporteren naar Saperion PDF archiving systeem
                process.exportClientDeliveryNote(note);
                // bestand gegenereerd dus pdfarchived veld op de clientdeliverynote aanpassen
                updateColumn(trans, "clientdeliverynote", "pdfarchived", note.getID(), "Y");
                // Commits after every note, so each note marked archived stays archived even if a
                // later note in the loop throws. A rerun then skips the notes already exported.
                trans.commit();
            }
        } catch (Exception e) {
            // Errors are passed to the handler instead of being rethrown here. Notes committed
            // before the failure stay archived.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns null, not an empty list, both when the batch has no notes and when loading fails.
     * Callers must check for null.
     */
    @Override
    public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(Transaction trans, long batchID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOClientDeliveryNote> list = null;
        try {
            // The batch date comes from a scalar subselect, so the batch ID is bound twice: first
            // for the subselect, then for the where clause.
            String sqlStatement = "select cdn.clientdeliverynote_id,\n" //1
                    + "       cdn.customer_link_id,\n"
                    + "       cdn.client_link_id,\n"
                    + "       cdn.deliverydate,\n"
                    + "       cdn.closingdate,\n"
                    + "       cdn.weighingcategory_link_id,\n"
                    + "       cdn.grossweight,\n"
                    + "       cdn.tareweight,\n"
                    + "       cdn.processbusinessunit_id,\n"
                    + "       cdn.invoicebusinessunit_id,\n"
                    + "       (select b.batchdate from batch b where b.batch_id=?),\n"
                    + "       cdn.packingnote_id\n"
                    + "  from clientdeliverynote cdn\n"
                    + " where cdn.batch_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, batchID);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                DTOClientDeliveryNote note = new DTOClientDeliveryNote(rs.getLong(1));
                note.setCustomerID(rs.getLong(2));
                note.setClientID(rs.getLong(3));
                note.setDeliveryDate(rs.getDate(4));
                note.setClosingDate(rs.getDate(5));
                // getLong and getDouble return 0 for SQL null. A note without a weighing category,
                // invoice business unit or packing note therefore gets ID 0 here, not null.
                note.setWeighingCategoryID(rs.getLong(6));
                note.setGrossWeight(rs.getDouble(7));
                note.setTareWeight(rs.getDouble(8));
                note.setProcessBussinesUnitID(rs.getLong(9));
                note.setInvoiceBussinesUnitID(rs.getLong(10));
                note.setBatchDate(rs.getDate(11));
                note.setPackingNoteID(rs.getLong(12));
                // Each note's lines are loaded with a separate query inside the same transaction,
                // so one batch costs one query per note plus this one.
                note.setNoteLines(pdClientDeliveryNoteLine.loadAll(trans, note.getID(), false));
                list.add(note);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Only the first matching row is used. If a client has several notes in the batch, which one
     * is returned depends on database row order. Returns null when none match or on error.
     */
    @Override
    public ClientDeliveryNote getClientDelNoteForEmptyBox(Transaction trans, long clientID, long batchID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED"
                    + " from CLIENTDELIVERYNOTE CDN "
                    + "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            rs = stmt.executeQuery();
            // iterate the result set
            if (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setEmptied(rs.getInt(2));
                return cdn;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one residential delivery note line per customer, department, distribution point,
     * delivery point, business unit pair, product, size and finishing method. Quantities are
     * summed over all notes of the batch that are not yet on a processed packing note. Returns
     * null when nothing qualifies or on error.
     */
    @Override
    public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ResidentialDeliveryNoteLine> list = null;
        // The status ID is looked up before the query and bound as the second parameter. Notes
        // whose packing note has this status are excluded, while notes without a packing note are
        // always kept.
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        try {
            String sqlStatement = "select cdn.customer_link_id, "
                    + "       nvl(d1.department_id, d2.department_id), "
                    + "       nvl(d1.occupancy, d2.occupancy), "
                    + "       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "       nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "       nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "       cdn.processbusinessunit_id, "
                    + "       (select bu.code from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) processBuCode, "
                    + "       (select bu.plant_id from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) plantID, "
                    + "       cdn.internalprocessingbu_id, "
                    + "       coalesce(max(cdn.invoicebusinessunit_id), max(cdnl.invoicebusinessunit_id), cdn.processbusinessunit_id) invoicebusinessunit_id, "
                    + "       max(cdn.packingnote_id), "
                    + "       min(cdn.deliverydate), "
                    + "       min(cdn.route_id), "
                    + "       min(cdn.stopnumber), "
                    + "       min(cdn.routecontrol_id), "
                    + "       min(cdn.stop_id), "
                    + "       cdnl.product_link_id, "
                    + "       (select p.packingsequence from product p where p.product_id = cdnl.product_link_id) packingsequence, "
                    + "       (select p.typeofmerchandise from product p where p.product_id = cdnl.product_link_id) tom, "
                    + "       cdnl.sizedefinition_link_id, "
                    + "       cdnl.finishingmethod_id, "
                    + "       sum(cdnl.qtyscannedout + cdnl.qtycountedout) "
                    + "  from clientdeliverynote cdn "
                    + "  left outer join packingnote pn     on cdn.packingnote_id = pn.packingnote_id, "
                    + "clientdeliverynoteline cdnl, "
                    + " client c "
                    + "  left outer join(clientresident cr "
                    + "  join(departmentroom dr "
                    + "  join(distributionpoint dp1 "
                    + "  join department d1     on dp1.department_id = d1.department_id) "
                    + "on dr.distributionpoint_id = dp1.distributionpoint_id) "
                    + "on cr.departmentroom_id = dr.departmentroom_id) "
                    + "on c.client_id = cr.client_id "
                    + "  left outer join(clientprivateperson cpp "
                    + "  join(distributionpoint dp2 "
                    + "  join department d2     on dp2.department_id = d2.department_id) "
                    + "on cpp.distributionpoint_id = dp2.distributionpoint_id) "
                    + "on c.client_id = cpp.client_id "
                    + " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id "
                    + "   and cdn.client_link_id = c.client_id "
                    + "   and cdn.batch_id = ? "
                    + "   and (cdn.packingnote_id is null or "
                    + "       (cdn.packingnote_id is not null and pn.status_id <> ?)) "
                    // presort closed (or unknown), RDN created for it, or the current presort
                    + "   and (nvl((select pb.closed "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' "
                    + "        or nvl((select pb.rdncreated "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 1) = 1 "
                    + "        or cdn.presortnumber = ?) "
                    + " group by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(d1.occupancy, d2.occupancy), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "          nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdnl.product_link_id, "
                    + "          cdnl.sizedefinition_link_id, "
                    + "          cdnl.finishingmethod_id "
                    + " having sum(cdnl.qtyscannedout + cdnl.qtycountedout) <> 0 "
                    + " order by cdn.customer_link_id, "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          max(cdn.packingnote_id), "
                    + "          min(cdn.deliverydate) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            // The presort number is the third parameter and is used only in the "or
            // cdn.presortnumber = ?" branch of the filter.
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                int index = 1;
                ResidentialDeliveryNoteLine rdn = new ResidentialDeliveryNoteLine();
                rdn.setCustomer(new Customer(rs.getLong(index++))); //01
                rdn.setDepartment(new Department(rs.getLong(index++)));
                rdn.getDepartment().setOccupancy(rs.getShort(index++));
                rdn.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                rdn.getDistributionPoint().setRemarkOnPackingNote(rs.getString(index++));
                rdn.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(index++));
                rdn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                rdn.setProcessBU(new BusinessUnit(rs.getLong(index++))); //08
                rdn.getProcessBU().setCode(rs.getString(index++));
                rdn.getProcessBU().setPlant(new Plant(rs.getLong(index++)));
                // For nullable IDs, wasNull is checked right after getLong, because getLong
                // returns 0 for null. The reference is left null rather than pointing to ID 0.
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setInternalBU(null);
                } else {
                    rdn.setInternalBU(new BusinessUnit(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setInvoiceBU(null);
                } else {
                    rdn.setInvoiceBU(new BusinessUnit(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setPackingNote(null);
                } else {
                    rdn.setPackingNote(new PackingNote(id));
                }
                rdn.setDeliveryDate(rs.getDate(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setRoute(null);
                } else {
                    rdn.setRoute(new Route(id));
                }
                // The stop number is read with getInt, so a null stop number becomes 0.
                rdn.setStopNumber(rs.getInt(index++));
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    rdn.setRouteControl(new RouteControl(id));
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    rdn.setStop(new Stop(id));
                }
                rdn.setProduct(new Product(rs.getLong(index++)));
                rdn.getProduct().setPackingSequence(rs.getInt(index++));
                rdn.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                rdn.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                rdn.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                // The quantity is the summed scanned-out plus counted-out amount of the group,
                // counted in component units.
                rdn.setQtyOut(rs.getInt(index++)); // aantal uit in het aantal component eenheid
                list.add(rdn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Weight counterpart of the line query. Only notes with a weighing category are included, and
     * gross and tare weights are summed per customer, location, business unit and weighing
     * category. Returns null when empty or on error.
     */
    @Override
    public ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        try {
            String sqlStatement = "select cdn.customer_link_id,"
                    + "        nvl(dr.distributionpoint_id, cpp.distributionpoint_id),"
                    + "        nvl(dp1.deliverypoint_id, dp2.deliverypoint_id),"
                    + "        cdn.processbusinessunit_id,"
                    + "        cdn.internalprocessingbu_id,"
                    + "        max(cdn.invoicebusinessunit_id),"
                    + "        cdn.weighingcategory_link_id,"
                    + "        sum(cdn.grossweight),"
                    + "        sum(cdn.tareweight),"
                    + "        max(cdn.weightdecimals),"
                    + "        max(cdn.weighingtimestamp) "
                    + "  from clientdeliverynote cdn "
                    + "  left outer join packingnote pn     on cdn.packingnote_id = pn.packingnote_id, "
                    + " client c "
                    + "  left outer join(clientresident cr "
                    + "  join(departmentroom dr "
                    + "  join(distributionpoint dp1 "
                    + "  join department d1     on dp1.department_id = d1.department_id) "
                    + "on dr.distributionpoint_id = dp1.distributionpoint_id) "
                    + "on cr.departmentroom_id = dr.departmentroom_id) "
                    + "on c.client_id = cr.client_id "
                    + "  left outer join(clientprivateperson cpp "
                    + "  join(distributionpoint dp2 "
                    + "  join department d2     on dp2.department_id = d2.department_id) "
                    + "on cpp.distributionpoint_id = dp2.distributionpoint_id) "
                    + "on c.client_id = cpp.client_id "
                    + " where cdn.client_link_id = c.client_id "
                    + "   and cdn.batch_id = ? "
                    + "   and (cdn.packingnote_id is null or "
                    + "       (cdn.packingnote_id is not null and pn.status_id <> ?)) "
                    + "   and cdn.weighingcategory_link_id is not null "
                    + "   and (nvl((select pb.closed "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' "
                    + "        or nvl((select pb.rdncreated "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 1) = 1 "
                    + "        or cdn.presortnumber = ?) "
                    + " group by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "          nvl(d1.occupancy, d2.occupancy), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdn.weighingcategory_link_id "
                    + " order by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdn.weighingcategory_link_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                int index = 1;
                ResidentialDeliveryNoteLineWeight rdnw = new ResidentialDeliveryNoteLineWeight();
                rdnw.setCustomer(new Customer(rs.getLong(index++))); //01
                rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(index++))); //2
                rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++))); //3
                rdnw.setProcessBU(new BusinessUnit(rs.getLong(index++)));
                // No wasNull check here. A null internal or invoice business unit yields a
                // BusinessUnit with ID 0, not null, unlike the quantity line query.
                rdnw.setInternalBU(new BusinessUnit(rs.getLong(index++))); //5
                rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(index++))); //6
                rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
                rdnw.setGrossWeight(rs.getDouble(index++));
                rdnw.setTareWeight(rs.getDouble(index++));
                rdnw.setWeightDecimals(rs.getInt(index++));
                rdnw.setWeighingtimestamp(rs.getTimestamp(index++));
                list.add(rdnw);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
    /**
     * Used to load the note lines for each DTO in getClientDelNotesInBatch.
     */
    private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
}
