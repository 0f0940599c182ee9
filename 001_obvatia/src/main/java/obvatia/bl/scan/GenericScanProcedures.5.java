package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Shared helpers for scan procedures: flag lists, route controls, wearer budget transactions and
 * emblem and garment sales history. The data layer fields and the session are set by the caller
 * and must be present before the methods that use them.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {

    protected ABSResourceBundle res;
    protected IPDUniqueItemFlag pdUniqueItemFlag;
    protected IPDProduct pdProduct;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDRoute pdRoute;
    protected IPDWearerEmployment pdWearerEmployment;
    protected IPDFlag pdFlag;
    protected IPDRouteControl pdRouteControl;
    protected IPDCustomer pdCustomer;
    protected IPDEmblemHistory pdEmblemHistory;
    protected IPDGarmentSalesHistory pdGarmentSalesHistory;
    protected IPricesPDHelper pdPrices;
    protected IPDReasonCode pdReasonCode;
    protected IPDCurrency pdCurrency;
    protected IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    protected Session session;
    protected String[] dayDesc;
    protected Date m_inscanDate;

    /**
     * Builds the item's flag list from its stored flags. For non-pool items it adds the wearer
     * employment and wearer flags that have already started. It then filters the list by
     * allowedFlags, sorts it and stores it on the item.
     */
    protected void buildFlagsList(Transaction trans, UniqueItem uniqueItem, ArrayList allowedFlags) throws ServerArchipelException {
        ArrayList allFlags = this.pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        if (allFlags == null) {
            allFlags = new ArrayList();
        }

        if (uniqueItem instanceof UniqueItemNonPool) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
            
            // The inscan date is filled with today on first use and then kept in the field, so
            // later calls on this object judge flag start dates against that same date, even after
            // midnight.
            if (m_inscanDate == null) {
                m_inscanDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
            }
            java.util.Date today = m_inscanDate;
            
            // Items whose status has code "10" never receive the wearer employment or wearer
            // flags.
            if (uniqueItem.getStatus().getID() != getStatus("10").getID()) {
        if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getFlag() != null
                && ABSUtil.compareSQLDates(uinp.getWearerEmployment().getFlagStartDate(), today) <= 0) {
            WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getFlag(), uinp.getWearerEmployment().getFlagStartDate());
            this.pdFlag.loadInfo(trans, wf);
            // The contains check uses flag equality, so a wearer flag the item already carries is
            // not added twice.
            if (!allFlags.contains(wf)) {
                allFlags.add(wf);
            }
        }
        if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer().getFlag() != null
                && ABSUtil.compareSQLDates(uinp.getWearerEmployment().getWearer().getFlagStartDate(), today) <= 0) {
            WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getWearer().getFlag(), uinp.getWearerEmployment().getWearer().getFlagStartDate());
            this.pdFlag.loadInfo(trans, wf);
            if (!allFlags.contains(wf)) {
                allFlags.add(wf);
            }
        }
            }
                    
        }

        Iterator it = allFlags.iterator();
        while (it.hasNext()) {
            Flag flag = (Flag) it.next();
            // A null allowedFlags means no filtering; otherwise only flags in that list are kept.
            if ((allowedFlags != null) && (!allowedFlags.contains(flag))) {
                it.remove();
            }
        }

        // The null list is replaced only after filtering, so the comparator never gets null. The
        // caller's reference is not changed.
        if (allowedFlags == null) {
            allowedFlags = new ArrayList();
        }
        Collections.sort(allFlags, new ABSUtil.MyFlagComparator(allowedFlags));

        uniqueItem.setAllUniqueItemFlags(allFlags);
    }

    /**
     * Does nothing for a null log. Type 0 selects the first message and any other value the
     * second. Resource errors are only logged.
     */
    protected void writeWarningMessage(String IDCode, int type, ScheduledProcessLogFile log) {
        if (log != null) {
            try {
                String msg = "";
                if (type == 0) {
                    msg = this.res.getString("msgGDAutomaticFlagDecreaseMaxInv");
                } else {
                    msg = this.res.getString("msgGDAutomaticFlagReplacementWearerInv");
                }

                log.addMessageLine(IDCode + " " + msg);
                log.addMessageLineOnlyInASCIIfile("\r\n");
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * Flushes after every line so each warning reaches the stream at once. Write errors are only
     * logged.
     */
    protected void writeWarningMessage(String IDCode, int type, OutputStreamWriter log) {
        if (log != null) {
            try {
                String msg = "";
                if (type == 0) {
                    msg = this.res.getString("msgGDAutomaticFlagDecreaseMaxInv");
                } else {
                    msg = this.res.getString("msgGDAutomaticFlagReplacementWearerInv");
                }

                log.write(IDCode + " " + msg);
                log.write("\r\n");
                log.flush();
            } catch (IOException ioe) {
                ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            }
        }
    }

    /**
     * The plant ID passed is -1 when the session, business unit or plant is missing. Any failure
     * is only logged and null is returned.
     */
    public Flag getAutomaticFlag(Transaction trans, int type) {
        Flag flag = null;
        try {
            flag = AppServer.getInstance().getAutoFlag(trans, type, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) ? session.getCurrentBusinessUnit().getPlant().getID() : -1);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return flag;
    }

    public RouteControl createRouteControl(Transaction trans, Route route, java.sql.Date deliveryDate) throws ServerArchipelException {
        return createRouteControl(trans, route, deliveryDate, null);
    }

    /**
     * Returns the existing route control for the route and date. A new one is created only when
     * none exists and isCreateRouteControl() allows it. The result is null for a null route, a
     * route ID of 0 or below, or when creation is disabled.
     */
    public RouteControl createRouteControl(Transaction trans, Route route, java.sql.Date deliveryDate, Plant routePlant) throws ServerArchipelException {
        RouteControl routeControl = null;

        if (route != null && route.getID() > 0) {
            routeControl = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
        }

        if (route != null && route.getID()> 0 && routeControl == null && isCreateRouteControl()) {
            // Route details are loaded first because driver, packing day, deadline, dock, truck
            // and plant are copied from the route below.
            pdRoute.loadInfoForCreateRouteControl(trans, route);
            
            // ID -1 marks a record not yet stored.
            routeControl = new RouteControl(-1);
           routeControl.setPlant(route.getPlant());

            routeControl.setDrivingDate(deliveryDate);
            routeControl.setRoute(route);
            // The original driving date starts equal to the driving date. All statuses start at 1
            // and all totals at zero.
            routeControl.setOriginalDrivingDate(deliveryDate);
            routeControl.setPackingstatus(1);
            routeControl.setSettlementstatus(1);
            routeControl.setSoilcountstatus(1);
            routeControl.setInvoicesGenStatus(1);
            routeControl.setSoilTicketPrinted(false);
            routeControl.setRouteListPrinted(false);
            routeControl.setDriver(route.getDriver());
            routeControl.setPackingDay(route.getPackingDay());
            routeControl.setPackingDeadline(route.getPackingDeadLine());
            routeControl.setLoadingDock(route.getLoadingDock());
            routeControl.setStartTime(null);
            routeControl.setReturnDate(null);
            routeControl.setReturnTime(null);
            routeControl.setTotalChargePreBilled(0);
            routeControl.setTotalChargeMinusAdj(0);
            routeControl.setTotalChargePlusAdj(0);
            routeControl.setTotalChargeUndelivered(0);
            routeControl.setTotalChargePayThisAmnt(0);
            routeControl.setTotalCodPreBilled(0);
            routeControl.setTotalCodMinusAdj(0);
            routeControl.setTotalCodPlusAdj(0);
            routeControl.setTotalCodUndelivered(0);
            routeControl.setTotalCodPayThisAmnt(0);
            routeControl.setTotalCodDelayed(0);
            routeControl.setTotalCashCollected(0);
            routeControl.setVoucherAmount(0);
            routeControl.setOverageAmount(0);
            routeControl.setTotalChargeCollections(0);
            routeControl.setTruck(route.getTruck());
            pdRouteControl.create(trans, routeControl);
        }

        return routeControl;
    }

    /**
     * The session and its current language must be set before this call. The weekday names are
     * indexed from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    public void setABSResourceBundle(ABSResourceBundle res) {
        this.res = res;
        this.dayDesc = new DateFormatSymbols(ABSUtil.getLocale(session.getCurrentLanguage().getCode())).getWeekdays();
    }

    /**
     * When uniqueitem is given, its customer, product, size, finishing method and wearer
     * employment are used and the explicit IDs are ignored. It must then be a UniqueItemNonPool,
     * or the cast fails. Nothing is written if the customer keeps no wearer garments budget or if
     * no product list entry exists for today.
     */
    protected void createWearerBudgetTransaction(Transaction trans, UniqueItem uniqueitem, long cust_id, long wearerEmployment_id, long product_id, long size_id, long finmeth_id, int qty) throws ServerArchipelException {
        Customer cust = null;
        if (uniqueitem != null) {
            cust = new Customer(uniqueitem.getCustomer().getID());
            pdCustomer.loadInfo(trans, cust);
            //If customer doesn't manage a wearer garments budget then don't add transactions
            if (!(cust.isWearerGarmentsBudget())) {
                return;
            }
        } else {
            cust = new Customer(cust_id);
            pdCustomer.loadInfo(trans, cust);
            //If customer doesn't manage a wearer garments budget then don't add transactions
            if (!(cust.isWearerGarmentsBudget())) {
                return;
            }
        }
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        ProductListPerCustomer plpc = null;
        if (uniqueitem != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
        } else {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, cust_id, product_id, size_id, finmeth_id);
        }
        if (plpc != null) {
            long[] wearerActBudget = new long[4];
            // Element 0 of the returned array is used as the ID of the transaction to reuse,
            // element 1 as the actual budget and element 2 as the actual reserved amount.
            wearerActBudget = pdWearerEmployment.getWearerActualBudget(trans, (uniqueitem != null) ? ((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID() : wearerEmployment_id, currentDate, currentDate);

            WearerBudgetTransaction wbt = new WearerBudgetTransaction(wearerActBudget[0]);
            // A failed load is treated as if no transaction exists, so a new one is created
            // instead.
            try {
                pdWearerBudgetTransaction.loadInfo(trans, wbt);
            } catch (Exception e) {
                wbt = new WearerBudgetTransaction(-1);
            }
            // Reuse today's transaction of origin 8 for the same product, otherwise create a new one
            if (wbt.getID() != -1 && ((uniqueitem == null || wbt.getProduct() == null || wbt.getProduct().getID() == uniqueitem.getProduct().getID())
                    && (uniqueitem != null || wbt.getProduct() == null || wbt.getProduct().getID() == product_id))
                    && wbt.getOrigin() == 8 && ABSUtil.compareSQLDates(wbt.getTransactionDate(), currentDate) == 0) {
                // An existing transaction gains qty times the budget value as adjustment but only
                // one budget value on its actual budget.
                wbt.setBudgetAdjustment((wbt.getBudgetAdjustment() + (qty * plpc.getWearerGarmentsBudgetValue())));
                wbt.setActualBudget(wbt.getActualBudget() + plpc.getWearerGarmentsBudgetValue());
                pdWearerBudgetTransaction.store(trans, wbt);
            } else {
                wbt = new WearerBudgetTransaction();
                wbt.setWearerEmployment(uniqueitem != null ? ((UniqueItemNonPool) uniqueitem).getWearerEmployment() : new WearerEmployment(wearerEmployment_id));
                wbt.setTransactionDate(currentDate);
                wbt.setBudgetAdjustment(qty * plpc.getWearerGarmentsBudgetValue());
                // For a new transaction, qty 3 with a budget value of 10 gives an adjustment of 30
                // and an actual budget of the current budget plus 30. The long budget is cast to
                // int here.
                wbt.setActualBudget(((int) wearerActBudget[1]) + wbt.getBudgetAdjustment());
                wbt.setActualReserved((int) wearerActBudget[2]);
                wbt.setOrigin((byte) 8);
                wbt.setProduct(uniqueitem != null ? uniqueitem.getProduct() : new Product(product_id));
                pdWearerBudgetTransaction.create(trans, wbt);
            }
        }

    }

    /**
     * Maps the three inputs to a code. Direct issue gives "20", or "21" without a work order.
     * Otherwise the codes are "22" and "23". A status code of "30" raises the tens digit to 3, for
     * example "20" becomes "30". The status code must not be null.
     */
    protected String getTransactionTypeCode(boolean issueDirect, boolean withoutWO, String uniqueItemStatusCode) {
        if (issueDirect) {
            if (withoutWO) {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "21";
                } else {
                    return "31";
                }
            } else {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "20";
                } else {
                    return "30";
                }
            }

        } else {
            if (withoutWO) {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "23";
                } else {
                    return "33";
                }
            } else {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "22";
                } else {
                    return "32";
                }
            }

        }
    }

    /**
     * Year, week and day are taken from one Calendar instant so they describe the same moment.
     * ReasonCode and uie must not be null.
     */
    public EmblemHistory createEmblemHistory(Transaction trans,
            UniqueItem uniqueItem, Customer customer, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, UniqueItemEmblem uie, Product product, IssueHistory issueHistory,
            int status, long quantity, StockRoom stockRoom, ReasonCode reasonCode) throws ServerArchipelException {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        int year = ABSUtil.getYearNumberOfWeek(calendar.getTime());
        int week = ABSUtil.getWeekNumber(calendar.getTime());
        int day = ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        pdReasonCode.loadInfo(trans, reasonCode);

        EmblemHistory emblemHistory = new EmblemHistory();
        emblemHistory.setIssueHistory(issueHistory);
        emblemHistory.setBusinessUnit(session.getCurrentBusinessUnit());
        emblemHistory.setUniqueItem(uniqueItem);
        if (uniqueItem != null) {
            emblemHistory.setPrimaryID(uniqueItem.getPrimaryID());
        }
        emblemHistory.setIssueDate(today);
        emblemHistory.setYear(year);
        emblemHistory.setWeek(week);
        emblemHistory.setDay(day);
        if (uie.getProduct() != null) {
            emblemHistory.setEmblemProduct(new EmblemProduct(uie.getProduct().getID()));
        } else {
            emblemHistory.setEmblemProduct(null);
        }
        emblemHistory.setSizeDefinition(uie.getSizeDefinition());
        emblemHistory.setEmblemType(uie.getEmblemType());
        // An emblem template line ID of -999 means the emblem has no template line
        emblemHistory.setEmblemTemplateLine((uie.getEmblemTemplateLineID() != -999) ? new EmblemTemplateLine(uie.getEmblemTemplateLineID()) : null);
        emblemHistory.setQuantity(quantity);
        emblemHistory.setCustomer(customer);
        emblemHistory.setDistributionPoint(distributionPoint);
        emblemHistory.setWearerEmployment(wearerEmployment);
        emblemHistory.setInvoiceHeaderID(-999);
        emblemHistory.setProduct(product);
        emblemHistory.setWorkstationCode(session.getWorkstationCode());
        emblemHistory.setReasonCode(reasonCode);
        emblemHistory.setEmblemCharge(0.0);
        emblemHistory.setCurrency(null);
        emblemHistory.setStockRoom(stockRoom);

        // The passed status is kept only for reason codes that charge the emblem. All others are
        // stored with status 1.
        emblemHistory.setStatus((reasonCode.isChargeEmblem()) ? status : 1);

        if (issueHistory != null && issueHistory.getCustomer() != null) {
            // Only the customer parameter is read here, not the issue history's customer, so it
            // must be non-null whenever the issue history has one. Product must never be null.
            emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, emblemHistory.getCustomer().getID(), emblemHistory.getProduct().getID(), true, false));
        } else {
            emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, -1, emblemHistory.getProduct().getID(), true, false));
        }

        pdEmblemHistory.create(trans, emblemHistory);
        return emblemHistory;
    }

    /**
     * Customer and product must be non-null, since both IDs are read before anything else.
     */
    public void createGarmentSalesHistory(Transaction trans, UniqueItem uniqueItem, Customer customer, Department department, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, Product product, SizeDefinition size, QualityGrade qualityGrade, boolean customerRelated, int quantity, double residualValue, StockRoom stockRoom, WorkOrderLine wol, int status, ReasonCode reason) throws ServerArchipelException {
        java.sql.Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        int year = ABSUtil.getYearNumberOfWeek(calendar.getTime());
        int week = ABSUtil.getWeekNumber(calendar.getTime());
        int day = ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        GarmentSalesHistory history = new GarmentSalesHistory();
        history.setProcessBusinessUnit(session.getCurrentBusinessUnit());
        history.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans,customer.getID(),product.getID(),true,false));
        // When no invoicing business unit is found, the processing business unit also invoices.
        if(history.getInvoiceBusinessUnit() == null){
            history.setInvoiceBusinessUnit(history.getProcessBusinessUnit());
        }
        history.setCustomer(customer);
        history.setDepartment(department);
        history.setDistributionPoint(distributionPoint);
        history.setWearerEmployment(wearerEmployment);
        history.setProduct(product);
        history.setSizeDefinition(size);
        history.setQualityGrade(qualityGrade);
        history.setUniqueItem(uniqueItem);
        history.setSalesdate(today);
        history.setCustomerRelated(customerRelated);
        history.setStatus(status);
        history.setYear(year);
        history.setWeek(week);
        history.setDay(day);
        history.setQuantity(quantity);
                
        if (uniqueItem != null) {
            history.setPrimaryID(uniqueItem.getPrimaryID());
        }
        history.setResValPercentage(residualValue);
        history.setStockRoom(stockRoom);
        history.setWorkOrderLine(wol);
        // Sales price, discount and amount are only set for work orders of origin 6
        if (wol != null && wol.getWorkOrder().getOrigin()== 6) {
             // The currency is loaded only when missing or incomplete, and the result is stored
             // back on the passed customer.
             if(customer.getCurrency() == null){
                Customer c = new Customer(customer.getID());
                pdCustomer.loadInfo(trans, c);
                pdCurrency.loadInfo(trans,c.getCurrency());
                customer.setCurrency(c.getCurrency()); 
            }
            if(customer.getCurrency().getCode() == null){
                pdCurrency.loadInfo(trans,customer.getCurrency());
            }                   
            history.setSalesPrice(wol.getSalesPrice());
            history.setDiscountPercentage(wol.getDiscount());
            // With quantity 2, sales price 15.00 and discount 10, the amount is 2 * 15 * 90 / 100
            // = 27.00, rounded to the currency's invoice decimals.
            history.setAmount(ABSUtil.round((history.getQuantity() * wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0), customer.getCurrency().getInvoiceAmountDecimals()));
            history.setCurrency(customer.getCurrency());
        }
        // Reason codes with ID 0 or below are not stored.
        if(reason != null && reason.getID()> 0){
            history.setReasonCode(reason);
        }
        
        pdGarmentSalesHistory.create(trans, history);
    }

    /**
     * The product list entry is built only to look up a price and is never created through the
     * data layer. No price, or any exception, gives 0.
     */
    public double getReplacementPriceForUI(Transaction trans, UniqueItem ui, java.sql.Date referenceDate) throws ServerArchipelException {
        try {

            ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
            dummyPLPC.setBillingMethod(1);
            dummyPLPC.setCustomer(ui.getCustomer());
            dummyPLPC.setProduct(ui.getProduct());
            dummyPLPC.setSizeDefinition(ui.getSizeDefinition());
            // A null finishing method is left unset rather than copied.
            if (ui.getFinishingMethod() != null) {
                dummyPLPC.setFinishingMethod(ui.getFinishingMethod());
            }

            GenericPrice price = pdPrices.findPrice(trans, 3, dummyPLPC, referenceDate);

            if (price == null) {
                return 0;
            }
            return price.getPrice();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        }
    }

    /**
     * Missing session, business unit or plant, or any other failure, is logged and gives false.
     */
    protected boolean isUseDigisort(){
        try {
            return AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DIGISORT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return false;
    }

}
