package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper{

    ABSResourceBundle resServer = null;

    private Session session;
    private PlantProcess plantProcess;
    private boolean hasUnderUse;
    private boolean ssSetPricePerChange, ssSetPricePerChangeRead = false;
    private boolean hasPriceRatification;


    public ArrayList findCustomerInvFreqRelatedPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
            Date endDate, boolean price, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc,
            int invoiceFrequencyNumber, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException{
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try{
            // The constant 8 and the final false are passed straight to the shared query builder;
            // the column positions read below (1 to 6) depend on the statement it produces.
            stmt = selectCustomerRentPriceDiscount(trans, plpc, date, price,
                    searchPriorTo, searchAny, 8, orderStartDateDesc, invoiceFrequencyNumber, false);
            rs = stmt.executeQuery();

            ArrayList result = new ArrayList();
            boolean startDateInInvoicePeriod = false;
            // A do-while with an explicit break on an exhausted result set, so an empty query
            // yields an empty list and the loop condition is evaluated only after at least one row
            // has been added.
            do{
                if (!rs.next()) {
                    break;
                }
                PersistentObject po = null;
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    po = crp;
                    // True only when the row's start date falls inside the inclusive range
                    // startDate..date; a null startDate makes it false, so without correction or
                    // ascending order the loop stops after one row.
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, crp.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(crp.getStartDate(), date) <= 0);
                }
                else {
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    crd.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    po = crd;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, crd.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(crd.getStartDate(), date) <= 0);
                }
                po.setSystemUserID(rs.getLong(4));
                    po.setTimestamp(rs.getTimestamp(5));

                result.add(po);
            }while(correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);
            return result;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was handled, so callers must treat null as "lookup
        // failed", distinct from an empty list.
        return null;
    }

    /**
    * Κανω Override και εφαρμοζω το search criteria που με ενδιαφερει.
    * */
    @Override
    public ArrayList findInvFreqRelatedPrice(Transaction trans,  ArrayList priceLists, ProductListPerCustomer plpc, Date date,
            Date endDate, int invoiceFrequencyNumber, boolean orderStartDateDesc, boolean price, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException {
        // A null or empty list of price lists yields null, not an empty list.
        if (priceLists == null || priceLists.size() == 0){
            return null;
        }

        Iterator it = priceLists.iterator();
        ArrayList result = new ArrayList();
        // The price flag decides the element type of priceLists: PriceListPerCustomer when true,
        // DiscountListPerCustomer when false; a mismatched list fails with a ClassCastException.
        if (price) {
            while (it.hasNext()) {
                PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
                // A list without a general price list stands for the customer's own prices, so the
                // customer tables are searched; otherwise the general list is searched.
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    ArrayList invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(trans, plpc, date, endDate,
                            price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);
                    // The first list, in iteration order, that yields any rows wins; later lists
                    // are not consulted.
                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
                else {
                    ArrayList invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(trans, priceListPerCustomer
                            .getGeneralPriceList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
            }
        }
        else {
            while (it.hasNext()) {
                DiscountListPerCustomer discountList = (DiscountListPerCustomer) it.next();

                if (discountList.getGeneralDiscountList() == null) {
                    ArrayList invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(trans, plpc, date, endDate,
                            price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
                else {
                    ArrayList invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(trans, discountList
                        .getGeneralDiscountList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
            }
        }
        // Empty when no list produced rows.
        return result;
    }


    private ArrayList findGeneralInvFreqRelatedPrice(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc,
                int invoiceFrequencyNumber , Date date, Date endDate, boolean price, boolean orderStartDateDesc, boolean correction, Date startDate) throws ServerArchipelException{
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try{
            // Prices use the constant 8 and discounts 1; the chosen value is handed unchanged to
            // the query builder.
            stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList, plpc, date, price, price ? 8 : 1, orderStartDateDesc, invoiceFrequencyNumber, false);

            rs = stmt.executeQuery();

            ArrayList result = new ArrayList();
            boolean startDateInInvoicePeriod = false;
            do{
                if (!rs.next()) {
                    break;
                }
                PersistentObject po = null;
                if (price) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setStartDate(rs.getDate(3));
                    // Product comes from the customer's product line rather than the row, while
                    // size and finishing method come from columns 7 and 8 of the query.
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    // The cast assumes a GeneralPriceList is passed when price is true and a
                    // GeneralDiscountList otherwise.
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    po = grp;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, grp.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(grp.getStartDate(), date) <= 0);
                }
                else {
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                    grd.setDiscount(rs.getDouble(2));
                    grd.setStartDate(rs.getDate(3));
                    grd.setProduct(plpc.getProduct());
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    po = grd;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, grd.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(grd.getStartDate(), date) <= 0);
                }
                po.setSystemUserID(rs.getLong(4));
                    po.setTimestamp(rs.getTimestamp(5));

                result.add(po);
            }while(correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);
            return result;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

     @Override
     public CustomerRentPrice findCustomerChangesPerWeekFrequency(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException{
        // Only billing method 1 with changes-per-week or rent-price frequency enabled has such a
        // price; any other setup returns null without touching the database.
        if(plpc.getBillingMethod() != 1 || (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency())){
            return null;
        }
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        CustomerRentPrice crp = null;
        try{
            Connection con = trans.getConnection();

            String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID," +
                                  " TIMESTAMP, INVOICEFREQUENCYNUMBER from CUSTOMERRENTPRICE " +
                                  "where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? " +
                                  "order by CHANGESPERWEEK asc , STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // The query filters by the rent type computed with false, while the returned object is
            // tagged with the type computed from hasUnderUse(); the two can differ.
            stmt.setInt(2, plpc.getRentType(false));
            stmt.setDate(3, date);


            rs = stmt.executeQuery();
            // Only the first row is used; no matching row returns null.
            if(rs.next()){
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setChangesPerWeek(rs.getInt(2));
                crp.setPrice(rs.getDouble(3));
                crp.setStartDate(rs.getDate(4));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(plpc.getRentType(this.hasUnderUse()));
                crp.setSystemUserID(rs.getLong(5));
                    crp.setTimestamp(rs.getTimestamp(6));
                crp.setInvoiceFrequencyNumber(rs.getInt(7));
            }
            return crp;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Επιστρέφει αληθή/false εαν υπάρχει ενεργη γενικη τιμή-εκπτώση με ακριβώς την ίδια συχνοτητα που είναι
     * ρυθμισμενη η φόρμουλα.
     */
    private boolean existsExactCustomerFrequency(Transaction trans, PersistentObject priceDiscountList,
             ProductListPerCustomer plpc, Date date, boolean matchExactCustomerFrequency, int customerInvoiceFreq) throws ServerArchipelException {
        // When exact matching is not requested this returns false without querying.
        if( ! matchExactCustomerFrequency)
            return matchExactCustomerFrequency;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID from GENERALRENTPRICE" +
                    " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and " +
                    "SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? AND INVOICEFREQUENCYNUMBER = ? "+
                    " order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, priceDiscountList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setLong(5, plpc.getRentType(this.hasUnderUse()));
            stmt.setDate(6, date);
            stmt.setInt(7, customerInvoiceFreq);
            rs = stmt.executeQuery();

            // Any active general rent price with the same invoice frequency, started on or before
            // date, is enough for true.
            if( !rs.next())
                return false;
            else
                return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }


    protected boolean isSetPricePerChange(){
        // The setting is cached after the first successful read, so later changes to the plant
        // setting are not seen by this helper instance.
        if (ssSetPricePerChangeRead) {
            return ssSetPricePerChange;
        }
        try{
            // With no plant process the plant of the session's current business unit is used.
            Plant plant = plantProcess == null ? session.getCurrentBusinessUnit().getPlant(): plantProcess.getPlant();

            try {
                ssSetPricePerChange = AppServer.getInstance().getBooleanSettingValue(plant, "SETPRICEPERCHANGE");
            }
            catch (Exception ex) {
                // A failure reading the setting is logged only and leaves the previous value,
                // false by default, while still marking it read.
                ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder().append(resServer.getString("Prices")).append(" ").append("SETPRICEPERCHANGE").toString());

            }
            ssSetPricePerChangeRead = true;
        }
        catch (Exception ex) {
            // A failure obtaining the plant leaves the flag unread so the next call tries again.
            ssSetPricePerChange = false;
            ssSetPricePerChangeRead = false;
        }
        return ssSetPricePerChange;
    }


    @Override
    public GenericPrice findSalesPrice(Transaction trans, long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException{
        Customer customer = new Customer(customerID);
        // Price list lookups use the constant 4 and true; the lists come back in the order this
        // loop should honour.
        ArrayList priceLists = getAllActivePriceLists(trans, customer,
                4, date, true);

        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it
                    .next();
            GenericPrice price = null;
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                price = findCustomerReplacementSalesPrice(trans,(ProductListPerCustomer)po,
                    date,false,true,true);
            }
            else {
                price = findGeneralReplacementSalesPrice(trans,priceListPerCustomer
                    .getGeneralPriceList(),(ProductListPerCustomer)po,date,false);

            }
            // The first list that yields a price wins and the price carries that list's priority.
            if(price!=null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        return null;
    }


    @Override
    public ArrayList findAllSalesPrices(Transaction trans, ProductListPerCustomer plpc, Date date) throws
            ServerArchipelException {
        Customer customer = new Customer(plpc.getCustomerID());
        // Null when the customer has no active price lists, unlike the empty list returned when
        // lists exist but hold no prices.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 4, date, true);

        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        ArrayList prices = new ArrayList();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                prices = findCustomerSalesPrices(trans, plpc, priceListPerCustomer.getPriority());
            }
            else {
                prices = findAllGeneralSalesPrices(trans,priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority());
            }
            // Returns the prices of the first list that has any; this relies on both finders
            // returning a non-null list.
            if(prices.size() > 0) {
                return prices;
            }

        }
        return prices;
    }

    private ArrayList findCustomerSalesPrices(Transaction trans, ProductListPerCustomer plpc, int priority)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Without product or size definition there is nothing to match, so an empty list is
        // returned.
        if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
            return new ArrayList();
        }
        try {
            String sqlStatement =
                    " select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE,  VOLUMEPRICE, SYSTEMUSER_ID," +
                    " TIMESTAMP  , CREATIONUSER_ID \n" +
                    " , CREATIONTIMESTAMP \n"  +
                    (hasPriceRatification() ? 
                   " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :"")+
                    " from CUSTOMERSALESPRICE " +
                    " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
                    " order by STARTDATE desc, VOLUMEPRICE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getCustomerID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int i = 1;
                CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(i++));
                csp.setPrice(rs.getDouble(i++));
                csp.setStartDate(rs.getDate(i++));
                csp.setCustomerID(plpc.getCustomerID());
                csp.setProduct(plpc.getProduct());
                csp.setSizeDefinition(plpc.getSizeDefinition());
                csp.setVolume(rs.getInt(i++));
                csp.setSystemUserID(rs.getLong(i++));
                csp.setTimestamp(rs.getTimestamp(i++));
                csp.setPriority(priority);
                csp.setCreationUserID(rs.getLong(i++));
                csp.setCreationTimestamp(rs.getTimestamp(i++));
                if (hasPriceRatification()) {
                 csp.setRatificationStartDate(rs.getDate(i++));
                 csp.setRatificationUserID(rs.getLong(i++));
                 csp.setRatificationTimestamp(rs.getTimestamp(i++));
                }
                al.add(csp);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Null if the query failed after the list was first assigned null; an empty list when
        // nothing matched.
        return al;
    }

    /**
     * Επιστρέφει όλες τι γενικές τιμές πώλησης για το προιόν.
     * @param trans
     * @param gpl
     * @param plpc
     * @param date
     * @param priority
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
     private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(Transaction trans, GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority)
             throws ServerArchipelException {
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList<GeneralSalesPrice> al = new ArrayList<GeneralSalesPrice>();
        try {
            Connection con = trans.getConnection();
            String sqlStatement =
                    "SELECT gsp.generalsalesprice_id, gsp.startdate, gsp.price, gsp.volumeprice, gsp.systemuser_id, gsp.timestamp,"+
                    " gsp.creationuser_id, gsp.creationtimestamp " + ( hasPriceRatification() ? 
                    ", gsp.ratificationstartdate, gsp.ratificationuser_id, gsp.ratificationtimestamp ":"")+
                    "FROM generalsalesprice gsp WHERE "+
                    "gsp.generalpricelist_id = ? AND gsp.product_id = ? AND gsp.sizedefinition_id = ?"+
                    " and trunc(gsp.startdate) <= trunc(?) "+
                    "ORDER BY gsp.startdate desc, gsp.volumeprice desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, gpl.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setDate(4, date);
            rs = stmt.executeQuery();

            while (rs.next()) {
                GeneralSalesPrice gsp = new GeneralSalesPrice();
                gsp.setID(rs.getLong(1));
                gsp.setStartDate(rs.getDate(2));
                gsp.setPrice(rs.getDouble(3));
                gsp.setVolume(rs.getInt(4));
                gsp.setSystemUserID(rs.getLong(5));
                    gsp.setTimestamp(rs.getTimestamp(6));
                gsp.setCreationUserID(rs.getLong(7));
                gsp.setCreationTimestamp(rs.getTimestamp(8));
                 if (hasPriceRatification()) {
                 // Ratification columns follow the eight fixed columns, starting at index 9.
                 int i = 9;
                 gsp.setRatificationStartDate(rs.getDate(i++));
                 gsp.setRatificationUserID(rs.getLong(i++));
                 gsp.setRatificationTimestamp(rs.getTimestamp(i++));
                }

                gsp.setPriority(priority);
                gsp.setGeneralPriceList(gpl);

                al.add(gsp);
            }
            return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Null only after a handled exception.
        return null;
    }

    @Override
    public GenericSpecialChargePrice findSpecialChargePrice(Transaction trans, ArrayList priceLists, SpecialCharge specialCharge,
            Customer customer, Date date) throws ServerArchipelException {
        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it
                    .next();
            GenericSpecialChargePrice price = null;
            // Customer-specific charge prices ignore the list and look up by customer; general
            // lists look up by the list itself.
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                price = findCustomerSpecialChargePrice(trans,specialCharge, customer, date);

            } else {
                price = findGeneralSpecialChargePrice(trans, priceListPerCustomer
                    .getGeneralPriceList(), specialCharge, date);

            }
            // The first list in order that yields a price decides, and the price records that
            // list's priority.
            if (price != null) {
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        return null;
    }


    private GenericSpecialChargePrice findCustomerSpecialChargePrice(Transaction trans, SpecialCharge specialCharge,
            Customer customer, Date date) throws ServerArchipelException {
        // Delegates with the final flag set to true.
        return findCustomerSpecialChargePrice(trans, specialCharge, customer, date, true);
    }

}
