package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for purchase order headers: column lookups, purchase order numbering,
 * export batches, counting of wearers and embroidery checks, and the loading of order collections.
 */
@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader {

    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;

    public String getDBColumnByProperty(final String property) {

        if (property.equals("purchaseOrderNumber")) {
            return "A.PURCHASEORDERNUMBER";
        } else if (property.equals("exportDate")) {
            return "A.EXPORTDATE";
        } else if (property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        } else if (property.equals("stockRoom")) {
            return "A.STOCKROOM_ID";
        } else if (property.equals("code")) {
            return "S.CODE";
        } else if (property.equals("supplierNumber")) {
            return "B.SUPPLIERNUMBER";
        } else if (property.equals("name")) {
            return "B.NAME";
        } else if (property.equals("orderDate")) {
            return "A.ORDERDATE";
        }
        else if (property.equals("customernumber")) {
            return "E.CUSTOMERNUMBER";
        } else if (property.equals("managedByBU")) {
            return "D.MANAGEDBYBU_ID";
        } else if (property.equals("finexpdate")) {
            return "A.FINEXPDATE";
        }
        else if (property.equals("purchaseordertype")) {
            return "A.PURCHASEORDERTYPE";
        } else if (property.equals("suplyingstockroom_id")) {
            return "A.SUPLYINGSTOCKROOM_ID";
        } else if (property.equals("exportBatchnumber")) {
            return "A.EXPORTBATCHNUMBER";
        }
        else if (property.equals("approvalDate")) {
            return "A.APPROVALDATE";
        }
        else if (property.equals("priority")) {
            return "A.PRIORITY";
        }
        else if (property.equals("origin")) {
            return "A.ORIGIN";
        } // 'Y' for suppliers of type 1, 'N' otherwise
        else if (property.equals("purchaseordertype_1")) {
            return "decode(B.SUPPLIERTYPE, 1, 'Y', 'N' )";
        }
        else if (property.equals("requestedDate")) {
            return "A.REQUESTEDDATE";
        }
        else if (property.equals("orderDate")) {
            return "A.ORDERDATE";
        }
        else if (property.equals("customer")) {
            return "A.CUSTOMER_LINK_ID";
        }
        else if (property.equals("posplitadditionalinfo")) {
            return "A.POSPLITADDITIONALINFO";
        }
        else if (property.equals("systemuser_id")) {
            return "A.SYSTEMUSER_ID";
        } else if (property.equals("PRIORITY_CODE")) {
            return "op.PRIORITYCODE";
        }
        else if (property.equals("code")) {
            return "bu.CODE";
        } else if (property.equals("businessUnit.code")) {
            return "bu.CODE";
        }else if (property.equals("executedby")) {
            return "A.executedby";
        }
        else if (property.equals("customernumber")) {
            return "c.customernumber";
        }
        else if (property.equals("name")) {
            return "c.name";
        }
        else if (property.equals("customer.name")) {
            return "c.name";
        }
        else if (property.equals("requesteddeliverydate")) {
            return "A.requesteddeliverydate";
        }
        else if (property.equals("code")) {
            return "rc.code";
        }
        else if (property.equals("allowphaseddelivery")) {
            return "A.requesteddeliverydate";
        }
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    public void updatePurchaseOrderNumber(final Transaction trans, final PurchaseOrderHeader po) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            final String sqlStatement = "update PURCHASEORDERHEADER set " + "PURCHASEORDERNUMBER = ? " + "where PURCHASEORDERHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // get the correct sequence number
            po.setPurchaseOrderNumber(getSequenceNextVal(con, "SEQ_PURCHASEORDER_" + po.getBusinessUnit().getCode()));

            stmt.setLong(1, po.getPurchaseOrderNumber());
            stmt.setLong(2, po.getID());

            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getNextBatchNr(final Transaction trans, final Date date) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt = con.prepareStatement("select max(a.exportbatchnumber)" + "from purchaseorderheader a " + "where a.exportdate = ? ");

            stmt.setDate(1, date);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result + 1;
    }

    @Override
    public int getNoWearers(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt =
                con.prepareStatement("select distinct d.wearer_id "
                                     + "from purchaseorderline a,workorderline b,workorder c,wearer d "
                                     + "where a.purchaseorderheader_id = ? " + "and a.purchaseorderline_id = b.purchaseorderline_id "
                                     + "and b.workorder_id = c.workorder_id " + "and c.customer_link_id = d.customer_id ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result++;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getNoWearersForPurchaseOrder(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt =
                con.prepareStatement("SELECT COUNT(DISTINCT WE.WEARER_ID) \n" + "FROM PURCHASEORDERLINE POL, WORKORDERLINE WOL, WORKORDER WO, WEAREREMPLOYMENT WE \n"
                                     + "WHERE POL.PURCHASEORDERHEADER_ID = ? \n" + "      AND POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID \n"
                                     + "      AND WOL.WORKORDER_ID = WO.WORKORDER_ID \n" + "      AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);

                if (rs.wasNull()) {
                    result = 0;
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public String getBuyerCodeForPurchaseOrder(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String buyerCode = null;

        try {
            stmt =
                con.prepareStatement("SELECT SS.BUYERCODE \n" + "FROM STOCKROOMSUPPLIER SS, PURCHASEORDERHEADER POH \n" + "WHERE SS.STOCKROOM_ID = POH.STOCKROOM_ID \n"
                                     + "      AND SS.SUPPLIER_ID = POH.SUPPLIER_ID \n" + "      AND POH.PURCHASEORDERHEADER_ID = ? ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                buyerCode = rs.getString(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return buyerCode;
    }

    @Override
    public boolean hasGarmentsDirectEmbroidery(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id;

        try {
            stmt =
                con.prepareStatement("select distinct b.workorderline_id "
                                     + "from purchaseorderline a,workorderline b " + "where a.purchaseorderheader_id = ? "
                                     + "and a.purchaseorderline_id = b.purchaseorderline_id ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                id = rs.getLong(1);

                if (pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(trans, id)) {
                    return true;
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public ArrayList getExportedPurchaseOrders(final Transaction trans, final int batchnr, final Date exportDate) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = null;

        try {
            stmt = con.prepareStatement("select a.purchaseorderheader_id " + "from purchaseorderheader a " + "where a.exportbatchnumber = ? " + "and a.exportdate = ? ");

            stmt.setInt(1, batchnr);
            stmt.setDate(2, exportDate);

            rs = stmt.executeQuery();

            result = new ArrayList();

            while (rs.next()) {
                result.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public ArrayList getStockRoomCollection(final Transaction trans, final long stockDefinitionPerItemID, final long customerID, final boolean onlyInProgress)
        throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;
        getSession().getCurrentLanguage().getID();

        try {
            String sqlStatement =
                new StringBuilder().append("select d.purchaseorderline_id, a.PURCHASEORDERHEADER_ID,a.PURCHASEORDERNUMBER,a.SUPPLIER_ID,b.suppliernumber,b.name,a.BUSINESSUNIT_ID,c.description ,a.ORDERDATE,a.REQUESTEDDATE,a.STATUS_ID,").append(PersistenceDelegate.getCFsDescriptionSubSelect("a.STATUS_ID",
                                                                                                                                                                                                                                                          "STATUS")).append(", ").append("a.ORDERTYPE,a.EXPORTDATE,").append("a.EXPORTBATCHNUMBER,a.CONFIRMEDDATE,").append("d.lastreceiveddate,d.quantityordered,d.quantityreceived,d.quantitycancelled, ").append("d.SYSTEMUSER_ID,d.TIMESTAMP,d.quantityorderedstock,d.quantityordereddirectissue,d.quantityreceiveddirectissue, ").append("d.confirmeddate ").append("from purchaseorderheader a ,supplier b,businessunit c ,purchaseorderline d, stockdefinitionperitem e, ").append("status s ").append("where a.supplier_id = b.supplier_id ").append("and a.businessunit_id = c.businessunit_id ").append("and d.purchaseorderheader_id = a.purchaseorderheader_id ").append("and d.product_link_id = e.product_id ").append("and d.sizedefinition_link_id = e.sizedefinition_id ").append("and a.status_id = s.status_id ").append("and a.stockroom_id = e.stockroom_id and e.stockdefinitionperitem_id = ? ").toString();

            if (onlyInProgress) {
                sqlStatement += " and s.code <> ? " + "and s.code <> ? " + "and s.code <> ? ";
            }

            if (customerID > 0L) {
                sqlStatement += " and a.customer_link_id = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, stockDefinitionPerItemID);

            if (onlyInProgress) {
                stmt.setString(i++, "05");
                stmt.setString(i++, "40");
                stmt.setString(i++, "50");
            }

            if (customerID > 0L) {
                stmt.setLong(i++, customerID);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                final PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(1));
                final PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(2));

                poh.setPurchaseOrderNumber(rs.getLong(3));
                poh.setSupplier(new Supplier(rs.getLong(4)));
                poh.getSupplier().setSupplierNumber(rs.getInt(5));
                poh.getSupplier().setName(rs.getString(6));
                poh.setBusinessUnit(new BusinessUnit(rs.getLong(7)));
                poh.getBusinessUnit().setDescription(rs.getString(8));
                poh.setOrderDate(rs.getDate(9));
                poh.setRequestedDate(rs.getDate(10));
                poh.setStatus(new Status(rs.getLong(11)));

                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(12));
                descr = new ArrayList();
                descr.add(dob);
                poh.getStatus().setAllDescriptions(descr);

                poh.setOrdertype(rs.getInt(13));
                poh.setExportDate(rs.getDate(14));
                poh.setExportBatchnumber(rs.getInt(15));
                poh.setConfirmDate(rs.getDate(16));

                pol.setPurchaseOrderHeader(poh);

                pol.setLastReceiveDate(rs.getDate(17));
                pol.setQuantityOrdered(rs.getInt(18));
                pol.setQuantityReceived(rs.getInt(19));
                pol.setQuantityCancelled(rs.getInt(20));
                pol.setSystemUserID(rs.getLong(21));
                pol.setTimestamp(rs.getTimestamp(22));
                pol.setQuantityOrderedStock(rs.getInt(23));
                pol.setQuantityOrderedDirrectIssue(rs.getInt(24));
                pol.setQuantityReceivedDirectIssue(rs.getInt(25));
                pol.setConfirmedDate(rs.getDate(26));

                al.add(pol);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList getWorkOrderCollection(final Transaction trans, final long workOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;

        getSession().getCurrentLanguage().getID();

        try {
            final String sqlStatement =
                new StringBuilder().append("select pl.purchaseorderline_id, po.purchaseordernumber, po.orderdate,product.code, s.code,supplier.name,pl.confirmeddate, ").append(PersistenceDelegate.getCFsDescriptionSubSelect("po.status_id",
                                                                                                                                                                                                                     "STATUS")).append(", ").append("pl.quantityordered,pl.quantitycancelled,pl.quantityreceived, ").append("po.approvaldate,po.exportdate,po.firstreceivingdate,po.lastreceivingdate, ").append("pl.quantityconfirmed, ").append(PersistenceDelegate.getCFsDescriptionSubSelect("pl.product_link_id",
                                                                                                                                                                                                                                                   "PRODUCT")).append(", ").append(PersistenceDelegate.getCFsDescriptionSubSelect("pl.sizedefinition_link_id",
                                                                                                                                                                                                                                                                                                                              "SIZEDEFINITION")).append(" ").append("from purchaseorderheader po, purchaseorderline pl, workorder wo, ").append("workorderline wl left outer join workorderlinepurchordline wolpol on wolpol.workorderline_id = wl.workorderline_id,").append("product, sizedefinition s, supplier ").append("where wo.workorder_id = ? and wo.workorder_id = wl.workorder_id ").append("and (wl.purchaseorderline_id = pl.purchaseorderline_id or wolpol.purchaseorderline_id = pl.purchaseorderline_id) ").append("and po.purchaseorderheader_id = pl.purchaseorderheader_id ").append("and pl.product_link_id = product.product_id ").append("and pl.sizedefinition_link_id = s.sizedefinition_id ").append("and po.supplier_id = supplier.supplier_id ").toString();

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, workOrderID);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                int index = 1;
                final PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(index++));
                final PurchaseOrderHeader poh = new PurchaseOrderHeader();
                poh.setPurchaseOrderNumber(rs.getLong(index++));
                poh.setOrderDate(rs.getDate(index++));
                pol.setProduct(new Product());
                pol.getProduct().setCode(rs.getString(index++));
                pol.setSizeDefinition(new SizeDefinition());
                pol.getSizeDefinition().setCode(rs.getString(index++));
                poh.setSupplier(new Supplier());
                poh.getSupplier().setName(rs.getString(index++));
                pol.setConfirmedDate(rs.getDate(index++));
                poh.setStatus(new Status());
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                poh.getStatus().setAllDescriptions(descr);
                pol.setQuantityOrdered(rs.getInt(index++));
                pol.setQuantityCancelled(rs.getInt(index++));
                pol.setQuantityReceived(rs.getInt(index++));
                poh.setApprovalDate(rs.getDate(index++));
                poh.setExportDate(rs.getDate(index++));
                poh.setFirstReceivingDate(rs.getDate(index++));
                poh.setLastReceivingDate(rs.getDate(index++));
                pol.setQuantityConfirmed(rs.getInt(index++));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                pol.getProduct().setAllDescriptions(descr);
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                pol.getSizeDefinition().setAllDescriptions(descr);

                pol.setPurchaseOrderHeader(poh);
                al.add(pol);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    protected void actionsBeforeRemovePO(final Transaction trans, final long id) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement;

        try {
            con = trans.getConnection();
            sqlStatement =
                "update workorderlineemblem set purchaseorderline_id = null  where purchaseorderline_id in  (select purchaseorderline_id from purchaseorderline where purchaseorderheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            sqlStatement =
                "update workorderline set purchaseorderline_id = null  where purchaseorderline_id in  (select purchaseorderline_id from purchaseorderline where purchaseorderheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean hasPlantCompanyConnected(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            stmt = con.prepareStatement("select  ph.plantcompany_id " + "from purchaseorderheader ph " + "where ph.plantcompany_id = ? ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = true;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
}
