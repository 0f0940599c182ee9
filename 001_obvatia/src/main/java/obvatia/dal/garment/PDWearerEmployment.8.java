package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment 
        extends PDPOChild<WearerEmployment> 
        implements IPDWearerEmployment {
      
    private IPDCustomerActivities pdCustomerActivities;
    private IPDGDTransaction pdGDTransaction;
    
    /**
     * Creates a GD Transaction for return to stock or RAG.
     *
     * @param rag if true RAG transaction will be generated, else returnToStock transaction.
     */
    @Override
    public void createGDTransactionForReturnToStockOrRag(Transaction trans, BusinessUnit bu, WearerEmployment we, UniqueItem ui, 
                SizeDefinition prevSize, QualityGrade prevQuality, boolean rag)
            throws ServerArchipelException {
        // The wearer detail fields are filled with empty strings, zero and null, because this
        // transaction only carries the item and wearer number. Type 22 marks RAG and 21 return to
        // stock.
        GDTransaction gdt = new GDTransaction();
        gdt.setBusinessUnit(bu);
        gdt.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
        gdt.setGdTransactionType(rag ? 22 : 21);
        gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(we.getWearer().getWearerNumber());
        gdt.setWearerName("");
        gdt.setWearerDateActive(null);
        gdt.setDepartmentNumber(0L);
        gdt.setCardNumber("");
        gdt.setSex("");
        gdt.setFunctionCode("");
        gdt.setWearerDateInactive(null);
        gdt.setPrimaryID(ui.getPrimaryID());
        gdt.setSecondaryID(ui.getSecondaryID());
        gdt.setLastIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
        gdt.setProductCode(ui.getProduct().getCode());
        // The legacy size code is preferred when present, falling back to the regular size code;
        // the inventory query below does the same with nvl. prevSize must not be null, but
        // prevQuality may be, in which case no grade code is set.
        gdt.setSizeCode(prevSize.getLegacySizeCode() != null ? prevSize.getLegacySizeCode() : prevSize.getCode());
        if (prevQuality != null)
            gdt.setGradeCode(prevQuality.getCode());
        gdt.setNumberOfWashings(ui.getWashesTotal());
        gdt.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
        gdt.setDummyForPool(we.getWearer().isDummyForPool());
        gdt.setCustomerOwned(ui.isCustomerOwned());
        pdGDTransaction.create(trans, gdt);
    }
    
    /**
     * The result is a raw list of WearerEmployment objects ordered by wearer number. The dispenser
     * code range is inclusive at both ends and compared as strings.
     */
    @Override
    public ArrayList getEmploymentsWithGarmentDispenser(Transaction trans, long customerID, 
                String minGDCode, String maxGDCode) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber," + 
                " c.dispensernumber,b.cardnumber,a.sex, f.exportgdcode," +
                "a.dateinactive,f.code," + 
                " a.firstname, cs.costcenter_id, cs.code, a.dateactive, b.dispensecredit," +
                " b.wearerfunction_id, b.weareremployment_id , c.code , a.fullname," +
                " a.customeremployeenumber, a.wearer_id, d.distributionpointnumber" +
                "  from " + 
                "   weareremployment b left outer join wearerfunction f" +
                "                             on b.wearerfunction_id = f.wearerfunction_id " +
                "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs" +
                " where a.customer_id = ? and a.wearer_id = b.wearer_id" +
                " and b.garmentdispenser_id= c.garmentdispenser_id" + 
                " and b.distributionpoint_id = d.distributionpoint_id" +
                " and cs.costcenter_id = d.costcenter_id" +
                " and d.department_id = e.department_id" +
                " and c.code >= ? and c.code <= ?" +
                " and a.dateactive <= ? and a.dateinactive >= ?" +
        " order by a.wearernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, minGDCode);
            stmt.setString(3, maxGDCode);
            // Both bounds use today's date, so only wearers active today are returned: dateactive
            // on or before today and dateinactive on or after today. A null dateinactive fails the
            // comparison, so such wearers are excluded.
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            ArrayList all = new ArrayList();
            while (rs.next()) {
                // Columns are read by position, so the numbers must match the select list order.
                // For example 16 is b.weareremployment_id, 17 is c.code of the dispenser and 20 is
                // a.wearer_id. Reordering the select silently breaks the mapping.
                WearerEmployment we = new WearerEmployment(rs.getLong(16));
                //important: don't use setWearerID here!
                we.setWearer(new Wearer(rs.getLong(20)));
                we.getWearer().setWearerNumber(rs.getLong(1));
                we.getWearer().setSearchName(rs.getString(2));
                we.getWearer().setFullName(rs.getString(18));
                we.getWearer().setCustomerEmployeeNumber(rs.getString(19));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rs.getLong(3));
                we.setGarmentDispenser(new GarmentDispenser());
                we.getGarmentDispenser().setDispenserNumber(rs.getInt(4));
                we.getGarmentDispenser().setCode(rs.getString(17));
                we.setCardNumber(rs.getString(5));
                // charAt(0) assumes sex is a non-empty, non-null string; an empty or null value
                // throws, and the catch then makes the whole method return null.
                we.getWearer().setSex(rs.getString(6).charAt(0));
                we.getWearer().setDateInactive(rs.getDate(8));
                // The value is read only so that wasNull() reports whether the employment has a
                // wearer function. The outer join to wearerfunction yields nulls when it has none,
                // and then the function is explicitly set to null rather than filled with null
                // codes.
                rs.getLong(15);
                if (!rs.wasNull()) {
                    WearerFunction wf = new WearerFunction();
                    wf.setCode(rs.getString(9));
                    wf.setExportGDCode(rs.getString(7));
                    we.setWearerFunction(wf); 
                } else 
                    we.setWearerFunction(null);
                we.getWearer().setFirstName(rs.getString(10));
                CostCenter cs = new CostCenter(rs.getLong(11));
                cs.setCode(rs.getString(12));
                we.getDistributionPoint().setCostCenter(cs);
                we.getWearer().setDateActive(rs.getDate(13));
                we.setDispenseCredit(rs.getInt(14));
                we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
                all.add(we);
            }
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }             
    }
    
    /**
     * Gives back all non pool garments in circulation of GD
     */
    @Override
    public ArrayList getGarmentsInCirculation(Transaction trans, long customerID, 
            String minGDCode,  String maxGDCode, 
            Date fromIssueDate,Date toIssueDate) 
            throws ServerArchipelException {
        // Passes includeAssigned as false, so only items whose status code is "20" are returned.
        return getGarmentsInCirculation(trans,customerID,minGDCode,maxGDCode,fromIssueDate,
                    toIssueDate,false);
    }
    
    @Override
    public ArrayList getGarmentsInCirculation(Transaction trans, long customerID, 
                    String minGDCode, String maxGDCode, Date fromIssueDate,Date toIssueDate, 
                    boolean includeAssigned)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select " +
                "e.wearernumber,f.code,a.primaryid," + 
                "c.lastissuedate,g.code," +
                "v.dispensernumber," + 
                "i.newgarment,a.washestotal,s.secondaryid," + 
                "e.dummyforpool,t.interface, " +
               "e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, " + 
                "V.CODE, "+
                " f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem " +
                " from uniqueitem a " + 
                "  left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id" +
                " ,uniqueitemnonpool b,uniqueitemfixedinfo c," +
                "weareremployment d,wearer e," + 
                "product f,sizedefinition g,status h, qualitygrade i, garmentdispenser v, customergarmentdispenser t," +
                " WEARERINVENTORY WI " + 
                "where " + 
                "a.uniqueitem_id = b.uniqueitem_id " + 
                "and b.uniqueitem_id = c.uniqueitem_id " +
                "and b.weareremployment_id = d.weareremployment_id " +
                "and d.garmentdispenser_id = v.garmentdispenser_id " +
                "and d.wearer_id = e.wearer_id " + 
                "and a.product_id = f.product_id " + 
                "and a.sizedefinition_id = g.sizedefinition_id " +
                "and a.status_id = h.status_id " +  
                "and c.qualitygrade_id = i.qualitygrade_id " + 
                "AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID " +
                "and e.customer_id = ? " +
                "and t.customer_id = e.customer_id " +
                "and v.code >= ? and v.code <= ? " +
                "and e.dateactive <= ? and e.dateinactive >= ? ";
            // Four SQL shapes are built from fromIssueDate and includeAssigned. With
            // includeAssigned a second status code is allowed, and items with a null last issue
            // date also pass the date filter. A null fromIssueDate drops the date range entirely;
            // toIssueDate is only read when fromIssueDate is set.
            if (fromIssueDate != null) {
                if (!includeAssigned) 
                    sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
                else 
                    sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
            }
            else {
                if (!includeAssigned)
                    sqlStatement+= " and h.code = ? ";
                else 
                    sqlStatement+= " and (h.code = ? or  h.code = ?)";
            }
            sqlStatement+= "order by e.wearernumber ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, minGDCode);
            stmt.setString(3, maxGDCode);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            if (fromIssueDate != null) {
                if (!includeAssigned) {
                    // Parameter positions shift with the two flags: the status codes take index 6
                    // (and 7 when includeAssigned), and the issue dates follow them. Without
                    // assigned items the dates are 7 and 8; with assigned items they are 8 and 9.
                    // Any edit to the SQL branches above must keep this numbering in step.
                    stmt.setString(6, "20");
                    stmt.setDate(7, fromIssueDate);
                    stmt.setDate(8, toIssueDate);
                }
                else {
                    stmt.setString(6, "20");
                    stmt.setString(7, "30");
                    stmt.setDate(8, fromIssueDate);
                    stmt.setDate(9, toIssueDate);
                }
            }
            else {
                if (!includeAssigned) 
                    stmt.setString(6, "20");
                else {
                    stmt.setString(6, "20");
                    stmt.setString(7, "30");
                }
            }
            rs = stmt.executeQuery();
            ArrayList all = new ArrayList();
            while (rs.next()) {
                UniqueItemNonPool ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                // The "Y" checks on columns 10, 7, 14 and 19 throw on a null column value because
                // equals is called on the result. Any such row aborts the whole list and the
                // method returns null.
                ui.getWearerEmployment().getWearer().setDummyForPool(rs.getString(10).equals("Y"));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(12));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(18));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                     ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(15));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade());
                ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment(rs.getString(7).equals("Y"));
                ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(13));
                ui.setWashesTotal(rs.getInt(8));
                ui.setSecondaryID(rs.getString(9));
                ui.setGarmentSequenceNumber(rs.getInt(11));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment(rs.getString(14).equals("Y"));
                ui.getProduct().setLegacyProductCode(rs.getString(16));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(17));
                ui.setCustomerOwned(rs.getString(19).equals("Y"));
                ui.setPoolItem(rs.getInt(20));
                all.add(ui);
            }
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }             
    }
    
    /**
     * Returns the first employment of the wearer that has a dispenser, or -1 when none exists or
     * on error. With several such rows the choice is left to the database order.
     */
    @Override
    public long getWearerEmploymentIDWithGD(Transaction trans, long newWearerID) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE "+
                        " where  WE.WEARER_ID = ? AND WE.GARMENTDISPENSER_ID is not null";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newWearerID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1;
            else 
                return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Checks if existing employment for a customer has a GD.
     */
    @Override
    public boolean existsEmploymentsWithGarmentDispenser(Transaction trans, long customerID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // count(*) always yields one row, so the empty-result branch is only a guard.
            String sqlStatement = "select count(*) from wearer a,weareremployment b where a.customer_id = ?" +
                        " and a.wearer_id = b.wearer_id and b.garmentdispenser_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) 
                return false;
            else 
                return rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }   
    }
    
    @Override
    public void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException {
        createGDTransactionsProductWearerInventory(trans, we, null, delete);
    }
    
    /**
     * Creates GD Transactions for wearer inventory
     */
    @Override
    public void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, WearerInventory wi, boolean delete) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // When wi is null, one transaction is built per inventory row of the whole employment;
            // otherwise only that inventory row is used. The single parameter is then the
            // employment ID or the inventory ID to match.
            String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), a.dispensecredit,a.changesperweek," + 
            "a.personalizedgarment, a.product_id" +
             " from wearerinventory a,product p, sizedefinition s where " +
             (wi == null? " a.weareremployment_id = ? " : " a.wearerinventory_id = ? ") +
                   "and a.product_id = p.product_id " +
                   "and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi== null? we.getID() : wi.getID());
            rs = stmt.executeQuery();
            // The session copy of the wearer, keyed "wearer", is used for customer and wearer
            // fields, with we.getWearer() passed as the fallback.
            Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {
                GDTransaction gdt = new GDTransaction();
                // The business unit is resolved per product, so rows of one employment may land in
                // different business units.
                long buID = pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(6));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // For a delete the previous dispenser code is sent, so prevGarmentDispenser must
                // be set on we; otherwise the current dispenser must be set. Type 52 marks a
                // delete and 50 a create.
                if (delete)
                    gdt.setGdTransactionType(52);
                else
                    gdt.setGdTransactionType(50);
                gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                gdt.setGarmentDispenserCode(delete ? we.getPrevGarmentDispenser().getCode() 
                        : we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());
                gdt.setProductCode(rs.getString(1));
                gdt.setSizeCode(rs.getString(2));
                gdt.setCredit(rs.getInt(3));
                gdt.setChangesPerWeek(rs.getInt(4));
                gdt.setPersonalizedItem(rs.getString(5).equals("Y"));
                gdt.setDummyForPool(wearer.isDummyForPool());
                // The cost center code is only set when both department and cost center are
                // present, but getDistributionPoint() itself must not be null.
                if (we.getDistributionPoint().getDepartment() != null && 
                        we.getDistributionPoint().getDepartment().getCostCenter() != null)
                    gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            // Failures are only handed to the handler. Transactions already created in earlier
            // loop iterations stay in the surrounding transaction.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Returns the cost center code of the first matching row, or an empty string when nothing
     * matches or on error.
     */
    @Override
    public String getCostCenterCodeForInitialUpload(Transaction trans, long customerID, String gdCode, long wearerNumber) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.code from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp," +
                " costcenter c where gd.customer_id = ?" + 
                " and gd.code = ?" + 
                "       and we.garmentdispenser_id = gd.garmentdispenser_id" +
                "       and we.wearer_id = w.wearer_id" +
                "       and w.wearernumber = ?" + 
                "       and we.distributionpoint_id = dp.distributionpoint_id" +
                "       and c.costcenter_id = dp.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, gdCode);
            stmt.setLong(3, wearerNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return "";
            } else 
                return rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Checks if a wearer is already assigned to a GD and a DP to which the assignment belongs.
     */
    @Override
    public long getDistributionPointNumberForExportToGD(Transaction trans, long customerID, String gdCode, long wearerNumber) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select dp.distributionpointnumber from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp" +
                " where gd.customer_id = ?" + 
                " and gd.code = ?" + 
                "       and we.garmentdispenser_id = gd.garmentdispenser_id" +
                "       and we.wearer_id = w.wearer_id" +
                "       and w.wearernumber = ?" + 
                "       and we.distributionpoint_id = dp.distributionpoint_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, gdCode);
            stmt.setLong(3, wearerNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            } else 
                return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
