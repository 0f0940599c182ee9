package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class StatusQuoScheduledProcess extends MethodObject {

    ABSResourceBundle res = null;
    private IPDSQOnSiteInventory pdSQOnSiteInventory;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlant pdPlant;
    private IPDCountry pdCountry;
    private IPDCurrency pdCurrency;
    /**
     * This prefix is placed in front of the database function names in the averaging query. It is
     * empty by default.
     */
    private String dbo = "";
    private long sizeStarID = -1;
    /**
     * These wrap both activity ids in the stock charge joins, so activity ids that differ only in
     * sign still match.
     */
    private String absBEGIN = "abs(";
    private String absEND = ")";
    /**
     * When this is false, every query drops the invoice business unit condition and its parameter.
     * All of the binding code depends on the same flag.
     */
    private boolean checkInvoicedBU = true;


    /**
     * One statement unions six selects. The last column is 1 for customer-owned items and 2 for
     * items with leaseweeks. Within each kind, the customer comes from the last distribution
     * point, from the related customer when the item has neither a distribution point nor a wearer
     * employment, or from the distribution point of the wearer employment. The rows are sorted by
     * customer, product and size.
     */
    private PreparedStatement prepareSQStockCharge(Connection conn) throws Exception {
        // The caller must bind the parameters in the order they appear in the text: status,
        // process business unit, and invoice business unit only when checkInvoicedBU is set,
        // repeated for each of the six selects. That gives 18 parameters, or 12 without the
        // invoice check.
        String sqlStatement =
                "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				ui.lastdistributionpoint_link_id is not null and " +
                        "				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui,  " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
                        "       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
                        "				ui.relatedcustomer_id = ca.customer_id and " +
                        "				ui.relatedcustomer_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +

                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				ui.lastweareremployment_link_id is not null and " +
                        "				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
                        "				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and  " +
                        "				ui.lastdistributionpoint_link_id is not null and " +
                        "				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
                        "	from uniqueitem ui,  " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and   " +
                        "				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and  " +
                        "       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
                        "				ui.relatedcustomer_id = ca.customer_id and  " +
                        "				ui.relatedcustomer_id = csc.customer_id and  " +
                        "				ui.product_id = p.product_id and  " +
                        "				p.productgroup_id = pg.productgroup_id and  " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and  " +
                        "				ui.lastweareremployment_link_id is not null and " +
                        "				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
                        "				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "	order by 1, 2, 3  ";


        return conn.prepareStatement(sqlStatement);
    }

    private void writeLogSQStockCharge(ScheduledProcessLogFile logOk, long countCustomerOwned, long countLease) throws ServerArchipelException {
        logOk.addLineSQ(res.getString("msgSQ_112"), String.valueOf(countCustomerOwned), "");
        logOk.addLineSQ(res.getString("msgSQ_113"), String.valueOf(countLease), "");
    }

    private void updateSQOnSiteInventory(Transaction trans, StatusQuoHeader sqHeader, Date sqDate) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        Date today = new Date(System.currentTimeMillis());
        Date yesterday = ABSUtil.getDatePlusDays(today, -1);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;


        boolean firstRun = false;
        // The date 1900-01-01 marks a header that has never been processed. That changes both
        // queries and the order in which their parameters are bound.
        if(ABSUtil.compareSQLDates(sqDate, ABSUtil.getDateFromYearMonthDay(1900, 1, 1)) == 0){
            firstRun = true;
        }

        try{
            String sqlStatement =
                    "select distinct oa.productlistperdistribpoint_id, dip.distributionpoint_id, dept.department_id, dept.customer_id, pldp.product_id, pldp.sizedefinition_id, pldp.finishingmethod_id, " +
                            "(select sum(o.quantity) from onsiteinventoryadjustment o where o.inventorydate <= ";
                            // On the first run, column 8 is the quantity summed on the earliest
                            // inventory date of each list, and column 9 is that earliest date.
                            // Column 9 becomes the start date for the day count.
                            if(firstRun){
                                sqlStatement += "(select min(ow.inventorydate) " +
                                        "from onsiteinventoryadjustment ow " +
                                        "where ow.productlistperdistribpoint_id = " +
                                        "o.productlistperdistribpoint_id) and " +
                                        "o.productlistperdistribpoint_id = " +
                                        "oa.productlistperdistribpoint_id " +
                                        "group by o.productlistperdistribpoint_id), " +
                                        "(select min(ob.inventorydate) " +
                                        "from onsiteinventoryadjustment ob " +
                                        "where ob.productlistperdistribpoint_id = " +
                                        "oa.productlistperdistribpoint_id) ";
                            }else{
                                // On later runs, column 8 is the quantity summed up to the sqDate,
                                // and there is no column 9.
                                sqlStatement += "? " +
                                "and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
                            }

                            sqlStatement +=
                            "from onsiteinventoryadjustment  oa, " +
                            "productlistperdistribpoint pldp, " +
                            "distributionpoint          dip, " +
                            "department                 dept " +

                            "where oa.productlistperdistribpoint_id = " +
                            "pldp.productlistperdistribpoint_id and " +
                            "pldp.distributionpoint_id = dip.distributionpoint_id and " +
                            "dip.department_id = dept.department_id and exists " +
                            "(select ca.customer_id " +
                            "from productgroup pg, customeractivities ca, product p " +
                            "where pldp.product_id = p.product_id and " +
                            "p.productgroup_id = pg.productgroup_id and " +
                            "pg.activity_id = ca.activity_id and " +
                            "dept.customer_id = ca.customer_id and " +
                            "ca.processbusinessunit_id = ?  " +
                            (this.checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?)  " : ")") +
                            "order by oa.productlistperdistribpoint_id ";

            //ophalen van alle gegevens onSiteInventory die later vermenigvuldigt worden met een datum
            String sqlStatement1 =
            "select o.inventorydate, o.productlistperdistribpoint_id, sum(o.quantity) * (" +
            dbo + "getdatediff(" + dbo + "getDateOnly(?), o.inventorydate) + 1) " +
            "from onsiteinventoryadjustment o, " +
            "productlistperdistribpoint pldp, " +
            "distributionpoint          dip, " +
            "department                 dept " +
            " where ";

            // This filter adds a date parameter between the date-diff parameter and the business
            // unit parameters. The binding below shifts by one to match.
            if(!firstRun){
                sqlStatement1 += "o.inventorydate >= ? and ";
            }

            sqlStatement1 +=
            "o.productlistperdistribpoint_id = " +
            "pldp.productlistperdistribpoint_id and " +
            "pldp.distributionpoint_id = dip.distributionpoint_id and " +
            "dip.department_id = dept.department_id and exists " +
            "(select ca.customer_id " +
            "from productgroup pg, customeractivities ca, product p " +
            "where pldp.product_id = p.product_id and " +
            "p.productgroup_id = pg.productgroup_id and " +
            "pg.activity_id = ca.activity_id and " +
            "dept.customer_id = ca.customer_id and " +
            "ca.processbusinessunit_id = ? " +
            (this.checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?) " : ")") +
            "group by o.inventorydate, o.productlistperdistribpoint_id " +
            "order by o.productlistperdistribpoint_id ";


            stmt = conn.prepareStatement(sqlStatement);

            // The parameter positions follow the text order of the SQL: the optional sqDate first,
            // then the process business unit, then the invoice business unit if checkInvoicedBU is
            // set.
            if(!firstRun){
                stmt.setDate(1, sqDate);
                stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                if(this.checkInvoicedBU)
                    stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
            }else{
                stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
                if(this.checkInvoicedBU)
                    stmt.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            HashMap sqByPldpId = null;
            //vullen van SQ obk onSiteInventory gegevens, telkens !!na een rs wegschrijven!!
            while(rs.next()) {
                SQOnSiteInventory sqOnSiteInventory = new SQOnSiteInventory();

                sqOnSiteInventory.setStatusQuoHeader(sqHeader);
                //dip, dept,cust, prod, sized, finishingm
                sqOnSiteInventory.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
                sqOnSiteInventory.setDepartment(new Department(rs.getLong(3)));
                sqOnSiteInventory.setCustomer(new Customer(rs.getLong(4)));

                sqOnSiteInventory.setProduct(new Product(rs.getLong(5)));
                sqOnSiteInventory.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                sqOnSiteInventory.setFinishingMethod(new FinishingMethod(rs.getLong(7)));

                //op te vullen tijdens de 1e rs
                sqOnSiteInventory.setAverageQty(rs.getDouble(8));
                if(firstRun){
                    // The customer's active date is used only as a per-list start date for the
                    // averaging below.
                    sqOnSiteInventory.getCustomer().setDateActive(rs.getDate(9));
                }else{
                    sqOnSiteInventory.getCustomer().setDateActive(sqDate);
                }

                // The map stays null when the first query returns no rows, and then the second
                // query is skipped entirely.
                if(sqByPldpId == null){
                    sqByPldpId = new HashMap();
                }

                //hierover loopen en juiste onSiteInventory opvragen met pldpid
                sqByPldpId.put(new Long(rs.getLong(1)), sqOnSiteInventory);
            }

            //onSiteInventory opzoeken om juiste SQ gegevens (hasmap sqByPldpId) te gebruiken (')
            //is er geen onSiteInventory gevonden => volgende!
            if(sqByPldpId != null){

                stmt1 = conn.prepareStatement(sqlStatement1);

                // The first parameter of sqlStatement1 is the end date of the day count: each
                // row's summed quantity is multiplied by (days from inventorydate to yesterday +
                // 1), so an adjustment dated yesterday counts once and one dated three days
                // earlier counts four times.
                stmt1.setDate(1, yesterday);
                if(!firstRun){
                    stmt1.setDate(2, sqDate);
                    stmt1.setLong(3, sqHeader.getProcessBusinessUnit().getID());
                    if(this.checkInvoicedBU)
                        stmt1.setLong(4, sqHeader.getInvoiceBusinessUnit().getID());
                }else{
                    stmt1.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                    if(this.checkInvoicedBU)
                        stmt1.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                }

                rs1 = stmt1.executeQuery();

                long pldpid = -1, currentPldpId = -1;
                double sum = 0;
                SQOnSiteInventory sqOnSiteInventory = null;
                int diff = 0;
                while(rs1.next()) {
                    currentPldpId = rs1.getLong(2);
                    // The first row seeds the running id; rows arrive ordered by
                    // productlistperdistribpoint_id, so a change of id means the previous group is
                    // complete.
                    if(pldpid == -1){
                        pldpid = currentPldpId;
                    }

                    if(pldpid == currentPldpId){
                        sum += rs1.getDouble(3);
                    }else{
                        //opzoeken eigenschappen bij sqOnSiteInventory en wegschrijven
                        sqOnSiteInventory = (SQOnSiteInventory)sqByPldpId.get(pldpid);
                        if(sqOnSiteInventory != null){

                            sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() + sum);

                            // Days from the start date (the sqDate, or on the first run the
                            // earliest inventory date) to yesterday. With a start two days before
                            // yesterday and a weighted sum of 30, the average is 30 / 2 = 15.
                            diff = ABSUtil.getNoDaysInBetween(yesterday, sqOnSiteInventory.getCustomer().getDateActive());
                            // Zero or a negative span means no full day has passed; the entry
                            // stays in the map and is neither divided nor written here.
                            if(diff > 0){
                                sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() / diff);
                                sqOnSiteInventory.setAverageQty(ABSUtil.round(sqOnSiteInventory.getAverageQty(), 2));

                                //wegschrijven
                                pdSQOnSiteInventory.create(trans, sqOnSiteInventory);

                                // Removing written entries keeps the final pass over the remaining
                                // map values from creating the same record twice.
                                sqByPldpId.remove(new Long(pldpid));
                            }
                        }

                        // Restart the sum with the current row, because that row already belongs
                        // to the new id.
                        sum = rs1.getDouble(3);
                        pldpid = currentPldpId;
                    }
                }
                 // On later runs every entry still in the map is written with only rounding and no
                 // division. This covers the last group of rs1, groups whose day span was not
                 // positive, and inventories that had no rows in rs1. On the first run those
                 // entries are never written.
                 if(!firstRun){
                    //gebeurt ook indien er maar 1 keer naar binnen gelopen wordt
                    //dus ook de laatste onSiteInventory lijst op sqByPldpId verwerken na stmt1
                    Collection rest = sqByPldpId.values();
                    if(rest != null && rest.size() > 0){
                        Iterator it = rest.iterator();
                        while(it.hasNext()) {
                            sqOnSiteInventory = (SQOnSiteInventory)it.next();
                            if(sqOnSiteInventory != null){
                                sqOnSiteInventory.setAverageQty(ABSUtil.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(trans, sqOnSiteInventory);
                            }
                        }
                    }
                 }

            }
        }catch(Exception ex){
            // Errors are passed to the handler and not rethrown. Records already created through
            // trans stay in the transaction.
            ExceptionHandlerServer.handle(ex);
        }finally{
            // Each close runs even when the statement was never prepared, because the resources
            // start as null. Errors from closing are ignored.
            try{DbUtils.close(rs, stmt);
                if(rs1!=null) rs1.close();
                if(stmt1!=null) stmt1.close();
            }catch(Exception e){}
        }
    }

    private void createSQCostsPBA(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {

        // The business unit, plant, country and default currency are loaded in order, because each
        // step reads the object loaded by the previous one.
        pdBusinessUnit.loadInfo(trans, sqHeader.getProcessBusinessUnit());
        pdPlant.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant());
        pdCountry.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant().getCountry());
        pdCurrency.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant().getCountry().getDefaultCurrency());

        // Every cost part receives the same sizeStarID and the same log files.
        createSQCostsPBAMerchandise(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAProcessing(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAPurchase(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAResidualValue(trans, sqHeader, sizeStarID, logOk, logFailed);
    }
}
