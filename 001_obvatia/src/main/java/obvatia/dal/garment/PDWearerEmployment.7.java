package obvatia.dal.garment;

import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository for wearer employments and the garment-dispenser (GD) transactions they generate; the
 * wearer used by the GD methods is passed through the session variable "wearer", so callers must
 * set it before calling them.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

    //Relations
    private IPDDistributionPoint pdDistributionPoint;
    private IPDWearerFunction pdWearerFunction;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDQualityGrade pdQualityGrade;
    private IPDGDTransaction pdGDTransaction;
    private IPDDepartment pdDepartment;
    private IPDCostCenter pdCostCenter;
    private IPDWearer pdWearer;

    // Haalt de functie van de weareremployment en de wearer inventories voor het gegeven product op
    @Override
    public WearerEmployment loadReplacementInfo(Transaction trans, WearerEmployment wearerEmployment, long product_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // first we search for the parent and the components itself
            String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = ? and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and WI.PRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmployment.getID());
            stmt.setLong(2, product_id);
            rs = stmt.executeQuery();
            // Stays empty when no inventory row matches the product, and the employment then gets
            // an empty list rather than keeping its old inventories.
            ArrayList wearerInventories = new ArrayList();
            // The function id is the same on every joined row, so it is read and loaded only from
            // the first row; with no rows the function is left untouched.
            boolean firsttime = true;
            while (rs.next()) {
                if (firsttime) {
                    long id = rs.getLong(1);
                    // wasNull must be checked right after getLong, because getLong returns 0 for a
                    // SQL null.
                    if (rs.wasNull())
                        wearerEmployment.setWearerFunction(null);
                    else {
                        wearerEmployment.setWearerFunction(new WearerFunction(id));
                        pdWearerFunction.loadInfo(trans, wearerEmployment.getWearerFunction());
                    }
                    firsttime = false;
                }
                long id2 = rs.getLong(2);
                WearerInventory wi = new WearerInventory(id2);
                wi.setProduct(new Product(product_id));
                long id3 = rs.getLong(3);
                // A null special grade leaves the inventory without a grade instead of pointing at
                // grade id 0.
                if (rs.wasNull())
                    wi.setSpecialGrade(null);
                else {
                    wi.setSpecialGrade(new QualityGrade(id3));
                    pdQualityGrade.loadInfo(trans, wi.getSpecialGrade());
                }
                wearerInventories.add(wi);
            }
            wearerEmployment.setWearerInventories(wearerInventories);
        } catch (Exception e) {
            // On failure the handler is called and the employment is returned as far as it was
            // filled; the inventory list is only replaced when the whole result set was read.
            ExceptionHandlerServer.handle(e);
            return wearerEmployment;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerEmployment;
    }

    /**
     * Set the Wearer
     **/
    @Override
    public void setWearer(Wearer w) {
        // Stored in the session so the GD transaction builders in this class can read the wearer
        // without it being passed as a parameter.
        setSessionVariable("wearer", w);
    }

    /**
     * Get the Wearer
     **/
    public Wearer getWearer() {
        return (Wearer) getSessionVariable("wearer");
    }

    @Override
    protected void actionsBeforeRemove(Transaction trans, long parentID, WearerEmployment po) throws ServerArchipelException {
        // The parent id is not needed; removal work depends only on the employment's own id.
        actionsBeforeRemovePO(trans, po.getID());
    }

    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        // A fresh object is loaded from the database so the GD transactions reflect the stored
        // state, not the caller's possibly edited copy.
        WearerEmployment we = new WearerEmployment(id);
        try {
            loadJustInfo(trans, we);
        } catch (SQLException ndfex) {
            throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
        }
        // Only employments with a garment dispenser get GD transactions; every referenced object
        // is loaded first because the builders read codes and numbers from them.
        if (we.getGarmentDispenser() != null) {//Geen garmentdispenser voor poolers
            pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
            // The department and its cost center are loaded in this order because each is reached
            // through the one loaded before it.
            pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
            if (we.getWearerFunction() != null)
                pdWearerFunction.loadInfo(trans, we.getWearerFunction());
            pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
            pdWearer.loadInfo(trans, we.getWearer());
            // Must happen before the GD transactions are created, since
            // createGDTransactionsForDeleteOrDisconnect reads the wearer only from the session.
            setWearer(we.getWearer());
            // The delete flag true makes these delete transactions rather than disconnect ones.
            createGDTransactionsForDeleteOrDisconnect(trans, we, true);
            createGDTransactionsProductWearerInventory(trans, we, true);
        }
        // Runs for every employment, with or without dispenser, so links never keep pointing at a
        // removed employment.
        removeLink(trans, id);
    }

    @Override
    public void removeLink(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Links are detached, not deleted, and stamped with the acting user and current time.
            String sqlStatement = "update weareremployment_link set weareremployment_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            // Errors are passed to the handler and not rethrown here; whether removal continues
            // depends on that handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, boolean rag)
            throws ServerArchipelException {
        // A null inventory selects items by the whole employment instead of a single inventory.
        createGDTransactionsRagOrDisconnectUniqueItems(trans, we, null, rag);
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag)
            throws ServerArchipelException {
        // A null unique item means all matching items are included, not just one.
        createGDTransactionsRagOrDisconnectUniqueItems(trans, we, wi, rag, null);
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag, UniqueItemNonPool ui)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /*We controleren de ProductWearerInventoryKoppeling, en controleren op status 30 of 20.*/
        try {
            // Picks non-pool unique items whose status code is 30 or 20 of status type UI, for
            // either the whole employment or one inventory, optionally narrowed to one item.
            // Quality grade and secondary id come from scalar subqueries, so a missing one yields
            // null instead of dropping the item.
            String sqlStatement = "select a.primaryid,"
                    + "       c.lastissuedate,"
                    + "       p.code,"
                    + "       nvl(s.legacysizecode, s.code),"
                    + "       (select q.code"
                    + "          from qualitygrade q"
                    + "         where c.qualitygrade_id = q.qualitygrade_id),"// zou ook via die relatie kunnen
                    + "       a.washestotal,"
                    + "       (select su.secondaryid"
                    + "          from secondaryuniqueitem su"
                    + "         where a.uniqueitem_id = su.uniqueitem_id),"
                    + " a.customerowned,"
                    + " a.product_id"
                    + "   from uniqueitem          a,"
                    + "       uniqueitemnonpool   b,"
                    + "       uniqueitemfixedinfo c,"
                    + "       product             p,"
                    + "       sizedefinition      s"
                    + " where b.uniqueitem_id = a.uniqueitem_id"
                    + "   and c.uniqueitem_id = a.uniqueitem_id"
                    + "   and a.status_id in (select status.status_id"
                    + "                        from status"
                    + "                       where status.code in (?, ?)"
                    + "                         and status.statustype = ?)"
                    + "   and a.product_id = p.product_id"
                    + "   and a.sizedefinition_id = s.sizedefinition_id"
                    + (wi == null ? "   and b.weareremployment_id = ?" : " and b.wearerinventory_id = ? ")
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");
            stmt = con.prepareStatement(sqlStatement);
            // Parameter order must follow the placeholders: two status codes, the status type, the
            // employment or inventory id, then the optional item id.
            int i = 1;
            stmt.setString(i++, "30");
            stmt.setString(i++, "20");
            stmt.setString(i++, "UI");
            stmt.setLong(i++, wi == null ? we.getID() : wi.getID());
            if (ui != null)
                stmt.setLong(i++, ui.getID());
            rs = stmt.executeQuery();
            // Falls back to the employment's own wearer when none was put in the session.
            Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {

                //Nu een gdtransactie met type afgekeurd of verwijderd aanmaken
                GDTransaction gdt = new GDTransaction();
                // The business unit is chosen per item from the customer's process unit for that
                // product (column 9), so one call can create transactions for several units.
                long buID = (pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(9)));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // Type 22 for rag, 23 for disconnect.
                gdt.setGdTransactionType(rag ? 22 : 23);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                // Uses the previous dispenser, because these transactions describe items leaving
                // the dispenser the employment was on before.
                gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                // Only the exact value "Y" counts as customer owned; null or any other value is
                // false.
                gdt.setCustomerOwned(Boolean.valueOf("Y".equals(rs.getString(8))));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    public void createGDTransactionsForDeleteOrDisconnect(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException {
        // The previous dispenser is loaded because its code is written into the transaction below.
        pdGarmentDispenser.loadInfo(trans, we.getPrevGarmentDispenser());
        GDTransaction gdt = new GDTransaction();
        // A negative id on this object's session business unit means none is set there, so the
        // unit of the transaction's session is used instead.
        if (getSession().getCurrentBusinessUnit().getID() < 0)
            gdt.setBusinessUnit(trans.getSession().getCurrentBusinessUnit());
        else
            gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // No fallback here: the wearer must already be in the session, as actionsBeforeRemovePO
        // ensures.
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // Type 12 for delete, 13 for disconnect.
        gdt.setGdTransactionType(delete ? 12 : 13);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getPrevCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        // The export GD code is preferred when it is non-empty; otherwise the function's plain
        // code is sent. Without a function, no function code is set.
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null
                    && !we.getWearerFunction().getExportGDCode().equals(""))
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getPrevDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // When the employment still has a current dispenser, its code goes in as the old GD code
        // next to the previous dispenser code.
        if (we.getGarmentDispenser() != null)
            gdt.setOldGDCode(we.getGarmentDispenser().getCode());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        // The cost center code is only set when both department and cost center exist; it is not
        // loaded here and relies on the caller having done so.
        if (we.getDistributionPoint().getDepartment() != null)
            if (we.getDistributionPoint().getDepartment().getCostCenter() != null)
                gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        pdGDTransaction.create(trans, gdt);
    }

    public void createGDTransactionsForInsert(Transaction trans, WearerEmployment we, boolean insert) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
        gdt.setCustomer(wearer.getCustomer());
        // Type 10 for insert, 14 otherwise; the current dispenser, card number and credit are
        // used, unlike the delete path which uses the previous ones.
        gdt.setGdTransactionType(insert ? 10 : 14);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null
                    && !we.getWearerFunction().getExportGDCode().equals(""))
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        if (we.getDistributionPoint().getDepartment() != null) {
            if (we.getDistributionPoint().getDepartment().getCostCenter() != null) {
                // The cost center is loaded right before its code is read, so the caller need not
                // have loaded it.
                pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
                gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
            }
        }
        pdGDTransaction.create(trans, gdt);
    }

    @Override
    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we) throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(trans, we, null);
    }

    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(trans, we, wi, null);
    }

    @Override
    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /*We controleren de ProductWearerInventoryKoppeling, en controleren op status 30 of 20.*/
        try {
            // Unlike the rag query, this uses inner joins to the quality grade, so an item without
            // a grade is not issued; the secondary id uses an outer join and may be null. No
            // status type filter is applied here.
            String sqlStatement = "select a.primaryid, c.lastissuedate, p.code, nvl(s.legacysizecode, s.code), q.code, a.washestotal, su.secondaryid, a.customerowned, a.product_id "
                    + "from uniqueitem a left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id "
                    + ",uniqueitemnonpool b, "
                    + "uniqueitemfixedinfo c, "
                    + "status, "
                    + "product p,"
                    + "sizedefinition s, "
                    + "qualitygrade q "
                    + "where b.uniqueitem_id = a.uniqueitem_id "
                    + "and c.uniqueitem_id = a.uniqueitem_id "
                    + "and a.status_id = status.status_id "
                    + "and a.product_id = p.product_id "
                    + "and a.sizedefinition_id = s.sizedefinition_id "
                    + "and c.qualitygrade_id = q.qualitygrade_id "
                    + "and " + (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ")
                    + "and status.code in (?, ?) "
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");
            stmt = con.prepareStatement(sqlStatement);
            // Here the employment or inventory id comes first and the status codes follow,
            // matching this query's placeholder order.
            stmt.setLong(1, wi == null ? we.getID() : wi.getID());
            stmt.setString(2, "30");
            stmt.setString(3, "20");
            if (ui != null)
                stmt.setLong(4, ui.getID());
            rs = stmt.executeQuery();
            // No fallback to the employment's wearer: the session variable must be set before this
            // is called.
            Wearer wearer = (Wearer) getSessionVariable("wearer");
            while (rs.next()) {
                //Nu een gdtransactie met type uitgegeven aanmaken
                GDTransaction gdt = new GDTransaction();
                long buID = (pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(9)));

                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // Type 20 marks the item as issued to the wearer on the current dispenser.
                gdt.setGdTransactionType(20);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());
                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                gdt.setCustomerOwned("Y".equals(rs.getString(8)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void createGDTransactionsForChangeWearer(Transaction trans, WearerEmployment we) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // Type 11 reports changed wearer data for the current dispenser.
        gdt.setGdTransactionType(11);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        // Same rule as elsewhere: a non-empty export GD code wins, otherwise the function code,
        // including when the export code is null.
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null)
                if (!we.getWearerFunction().getExportGDCode().equals(""))
                    gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
                else
                    gdt.setFunctionCode(we.getWearerFunction().getCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The old admin number is only sent when a previous one exists and differs from the
        // current one, so an unchanged number is not reported as a change.
        if (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber()))
            gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        // The old GD code is sent only when the employment moved from a previous dispenser.
        if (we.getPrevGarmentDispenser() != null)
            gdt.setOldGDCode((we.getPrevGarmentDispenser().getCode()));

        // The cost center is loaded only when its code is missing or empty; department and cost
        // center must both be non-null here.
        if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null || we.getDistributionPoint().getDepartment().getCostCenter().getCode().equals("")) {
            pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
        }
        gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        pdGDTransaction.create(trans, gdt);
    }
}
