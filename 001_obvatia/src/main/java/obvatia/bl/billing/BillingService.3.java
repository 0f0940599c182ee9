package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{

    private IPDStates pdStates;

    private IPDCityCounty pdCityCounty;

    private IPDTaxGroup pdTaxGroup;

    private IPDInvoiceLineType pdInvoiceLineType;

    private IPDRouteControl pdRouteControl;

    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDInvoiceLine pdInvoiceLine;

    private IPDCustomer pdCustomer;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDCountry pdCountry;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDRoute pdRoute;

    private IPDProduct pdProduct;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDeliveryScheme pdDeliveryScheme;

    // for auxiliary messages
    public void writeInLog(RALogFile log, String msg, int priority)
    {
        if (log != null)
            log.write(msg, priority);
    }// writeInLog;

    /**
     * Returns the default start date for the invoice_line adjustment in settlement (the next delivery date)
     * @param trans
     * @param invoiceLineID
     * @return
     * @throws ServerArchipelException
     */
    public Date getDefaultStartDateForInvoiceLineAdjust(Transaction trans, long invoiceLineID) throws ServerArchipelException
    {
        try
        {
            Date nextDeliveryDate = null;
            // Returns null when the invoice line has no product line that can be adjusted in
            // settlement.
            InvoiceLineProduct ilp = pdInvoiceLine.getInvoiceLineProductForAdjustInSettlement(trans, invoiceLineID);
            if (ilp == null)
                return null;
            long customerID = ilp.getInvoiceHeader().getCustomer().getID();
            long productID = ilp.getProduct().getID();
            long sideDefinitionID = ilp.getSizeDefinition().getID();
            long finishingMethodID = ilp.getFinishingMethod().getID();
            Date drivingDate = ilp.getInvoiceHeader().getRouteControl().getDrivingDate();

            Calendar cal = Calendar.getInstance();
            long delPointID = -1;
            long departmentID = -1;
            long dipID = -1;
            Date lastVisitDate = null;
            Route lastInRoute = null;

            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, ilp.getInvoiceHeader().getInvoiceDate(), customerID, productID,
                    sideDefinitionID, finishingMethodID);

            // -1 sends the switch to its default branch, so with no product list entry the driving
            // date itself is returned.
            int delayedEvenExchange = (plpc != null) ? plpc.getDelayedEvenExchange() : -1;

            /* department and delivery point of the customer's last distribution point */

            dipID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
            DistributionPoint dp = new DistributionPoint(dipID);
            pdDistributionPoint.loadInfo(trans, dp);
            departmentID = dp.getDepartment().getID();
            delPointID = dp.getDeliveryPoint().getID();
            ArrayList al = null;
            if (plpc != null && plpc.getProduct() != null)
            {
                al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, drivingDate, plpc.getProduct().getTypeOfMerchandise(), delPointID);
                // The list holds the last route at index 0 and the last visit date at index 1;
                // both are read by position.
                lastInRoute = (Route) al.get(0);
                lastVisitDate = (Date) al.get(1);
            }
            int maxDayNumber = -1;
            int actualDayNumber = -1;
            int dayNumber = ABSUtil.getABSDayOfWeek(drivingDate); // day of week of the driving date
            if (plpc != null)
            {

                DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
                switch (delayedEvenExchange)
                {
                case 0:// standard
                {

                    plpc.setProduct(new Product(productID));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    pdProduct.loadInfo(trans, plpc.getProduct());
                    StandardDeliveryLine sdl = pdProductListPerCustomer.getMinFrequencyPerPLPC(trans, plpc.getID(), drivingDate);
                    DeliveryScheme ds = (sdl != null) ? sdl.getDeliveryScheme() : null;

                    if (sdl == null)
                    {
                        // Without a standard delivery line the search starts from the driving date
                        // plus one week, e.g. a Monday driving date is searched from the following
                        // Monday.
                        drivingDate = ABSUtil.getDatePlusDays(drivingDate, 7);
                    }
                    if (ds == null)
                    {
                        // fall back to the customer's first delivery scheme
                        ArrayList deliverySchemesPerCust = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(trans, customerID);
                        // The standard branch returns null here rather than the driving date when
                        // the customer has no delivery scheme at all.
                        if (deliverySchemesPerCust == null || deliverySchemesPerCust.size() == 0)
                            return null;
                        ds = (DeliveryScheme) deliverySchemesPerCust.get(0);
                    }
                    plpc.setDeliveryDays(pdProductListPerCustomer.loadDeliveryDaysPerDeliveryScheme(trans, plpc.getID(), ds.getID(), customerID));
                    nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, ds, getSession().getCurrentBusinessUnit().getPlant(),
                            customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
                }
                    break;
                case 1: // next delivery date after the last visit
                    try
                    {
                        plpc.setProduct(new Product(productID));

                        pdProductListPerCustomer.loadInfo(trans, plpc);
                        pdProduct.loadInfo(trans, plpc.getProduct());
                        // The search starts the day after the last visit, so the last visit day
                        // itself is never returned. If the search fails, lastVisitDate keeps its
                        // old value and is returned.
                        lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastVisitDate, 1), customerID, departmentID, 0, true);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandlerServer.handle(ex);
                    }
                    nextDeliveryDate = lastVisitDate;
                    break;
                case 2: // last visit date + 7 days
                {
                    // lastVisitDate is only filled when the product list entry has a product;
                    // otherwise it is still null when it reaches this line.
                    nextDeliveryDate = ABSUtil.getDatePlusDays(lastVisitDate, 7);
                    break;
                }

                case 3:
                {

                    plpc.setProduct(new Product(productID));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    pdProduct.loadInfo(trans, plpc.getProduct());
                    ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(trans, customerID, plpc.getProduct().getTypeOfMerchandise());
                    Iterator it = customerDeliveryDays.iterator();
                    while (it.hasNext())
                    {
                        Day day = (Day) it.next();
                        if (day.getID() > maxDayNumber)
                            maxDayNumber = (int) day.getID();

                        // Keeps the latest customer delivery day that lies strictly before the day
                        // of week of the driving date; maxDayNumber tracks the latest delivery day
                        // of the whole week.
                        if (day.getID() < dayNumber && actualDayNumber <= day.getID())
                            actualDayNumber = (int) day.getID();

                    }

                    // actualDayNumber stays -1 when no delivery day falls before the driving day,
                    // and then the week's last delivery day is used instead.
                    if (actualDayNumber < dayNumber && actualDayNumber > -1)
                    {
                        /* latest delivery day before the driving day, two weeks later */
                        cal.setTime(drivingDate);
                        // The day is set within the calendar week of the driving date and then
                        // moved two weeks forward, e.g. day 2 in the week of a day-4 driving date
                        // becomes that week's day 2 plus 14 days.
                        cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                        nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 14);
                    }
                    else
                    {
                        /* last delivery day of the week, one week later */
                        cal.setTime(drivingDate);
                        // maxDayNumber stays -1 when the customer has no delivery days for this
                        // type of merchandise, and it is then passed to the day-of-week conversion
                        // unchanged.
                        cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                        nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 7);
                    }

                }
                    break;

                case 4:
                {
                    long routeID = ilp.getInvoiceHeader().getRouteControl().getID();
                    // -999 marks an invoice header with no usable route control; a date cannot be
                    // found, so the caller gets an error naming the customer number and driving
                    // date.
                    if (routeID == -999)
                    {
                        Customer customer = new Customer(customerID);
                        pdCustomer.loadInfo(trans, customer);
                        throw new ServerArchipelException(getResourceBundle().getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() + "/" + drivingDate);
                    }
                    nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID, customerID, drivingDate, cal);
                }

                    break;

                case 5: // = 14 days
                    nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 14);
                    break;
                case 6: // = 28 days
                    nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 28);
                    break;
                case 7:
                    // With no delivery scheme set for this method, nextDeliveryDate stays null and
                    // the driving date is returned.
                    if (plpc.getDeeDeliveryScheme() != null)
                    {
                        plpc.setProduct(new Product(productID));
                        pdProductListPerCustomer.loadInfo(trans, plpc);
                        pdProduct.loadInfo(trans, plpc.getProduct());
                        nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getSession()
                                .getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);

                    }
                    break;
                default:
                    break;
                }
            }

            // Branches that find no date leave nextDeliveryDate null, and the driving date is
            // returned, possibly already moved one week by the standard branch.
            if (nextDeliveryDate != null)
                return nextDeliveryDate;
            else
                return drivingDate;
        }
        catch (Exception e)
        {
            // Any failure, including the route control error above, is handed to the handler, and
            // the method then returns null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }// getDefaultStartDateForInvoiceLineAdjust;

    /**
     * Returns RouteControl for the specified route and delivery date.
     * 
     * @param trans
     * @param routeID
     * @param deliveryDate
     * @return
     * @throws ServerArchipelException
     */
    public RouteControl getRouteControlForRouteAndDate(Transaction trans, long routeID, Date deliveryDate) throws ServerArchipelException
    {
        RouteControl routecontrol = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
        if (routecontrol != null)
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(), routecontrol);
        return routecontrol;
    }// getRouteControlForRouteAndDate;

    /**
     * Returns corresponding InvoiceLine for the specified InvoiceLine ID; type of the returned invoice line (for example InvoiceLineProduct)
     * depends on the type of the specified invoice line.
     * 
     * @param trans
     * @param id
     * @return
     * @throws ServerArchipelException
     */
    public PersistentObject getInvoiceLine(Transaction trans, long id) throws ServerArchipelException
    {
        InvoiceLineType invoiceLineType = pdInvoiceLine.getInvoiceLineTypeForInvoiceLine(trans, id);
        if (invoiceLineType == null)
            throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");

        InvoiceLine obj;
        // Type 29 is checked before the product test, so it always loads as an excess amount line.
        if (invoiceLineType.getType() == 29)
        {
            obj = new InvoiceLineExcessAmount(id);
        }
        else if (!InvoiceLine.isInvoiceLineProduct(invoiceLineType.getType()))
        {
            obj = new InvoiceLineVarious(id);
        }
        else
            obj = new InvoiceLineProduct(id);

        pdInvoiceLine.load(trans, obj);

        if (obj.getInvoicelineSubTypeDescription() == null)
            obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(trans, obj.getID()));

        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
        // The cost center is only loaded outside an active settlement.
        if (!invoiceManualMaintenance.isSettlementActive())
        {
            obj.setCostCenter(pdInvoiceLine.getCostCenter(trans, obj.getID()));
        }

        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        // With the US tax definition the loaded tax group is kept. Otherwise it is swapped for the
        // group with the same code in the taxable country, when both the country and that group
        // are found.
        if (obj.getTaxGroup() != null && !isTaxDefinitionUS)
        {
            Country country = pdCountry.getTaxableCountry(trans);
            if (country != null)
            {
                TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(trans, obj.getTaxGroup().getCode(), country.getID());
                if (taxGroup != null)
                {
                    obj.setTaxGroup(taxGroup);
                }
            }
        }
        return obj;
    }// getInvoiceLine;

    /**
     * Returns true if special charge, minimum invoice amount or tax invoice line type is defined for the current business unit plant; otherwise false.
     * 
     * @param trans
     * @return
     * @throws ServerArchipelException
     */
    public boolean isInvoiceLineTypeDefinedForPlant(Transaction trans, int type) throws ServerArchipelException
    {
        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
        // Only types 16, 17 and 18 are accepted; any other type raises an error.
        if (type == 17)
            return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans);
        else if (type == 16)
            return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant(trans);
        else if (type == 18)
            return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);
        else
            throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
    }// isInvoiceLineTypeDefinedForPlant;

    /**
     * Fills the default data of a new automatic replacement invoice line from the given source product invoice line.
     * 
     * @param trans
     * @param invLine
     * @param newInvoiceLine
     * @throws ServerArchipelException
     */
    public void fillPSFMInfoForInvoiceLine(Transaction trans, InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException
    {

        newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
        newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(trans, 8));
        newInvoiceLine.setInvoiceLineSubType(0);
        // The source line must be an InvoiceLineProduct with a loaded PLPC; the custom code and
        // description take priority over the product's own values.
        newInvoiceLine.setCode((((InvoiceLineProduct) invLine).getPLPC().getCustomCode() != null) ? ((InvoiceLineProduct) invLine).getPLPC().getCustomCode() : ((InvoiceLineProduct) invLine)
                .getPLPC().getProduct().getCode());

        if (((InvoiceLineProduct) invLine).getPLPC().getCustomDescription() != null)
            newInvoiceLine.setDescription(((InvoiceLineProduct) invLine).getPLPC().getCustomDescription());
        else
        {
            // The product is loaded only when it has no description in the session language.
            if (((InvoiceLineProduct) invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null)
                pdProduct.load(trans, ((InvoiceLineProduct) invLine).getPLPC().getProduct());
            newInvoiceLine.setDescription(((InvoiceLineProduct) invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
        }

        newInvoiceLine.setExtend(true);

        newInvoiceLine.setDiscountPercentage(0);// default

        PricesPDHelper pdPrices = new PricesPDHelper();
        // If no price of kind 3 exists for today, the new line keeps whatever price it already
        // had, and that price is used for the amount below.
        GenericPrice genericPrice = pdPrices.findPrice(trans, 3, ((InvoiceLineProduct) invLine).getPLPC(), new Date(System.currentTimeMillis()));
        if (genericPrice != null)
            newInvoiceLine.setPrice(genericPrice.getPrice());

        pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());
        // The state and tax authorities are reloaded only when their code is empty, which shows
        // their data has not been loaded yet.
        if (newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))
            pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
        if (newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null
                && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());

        if (newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null
                && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());

        ((InvoiceLineProduct) invLine).getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
        // The billed quantity is the source quantity scaled by the source percentage, e.g. 30
        // items at 10% gives 3; the result is rounded up by roundUpAutoReplQty.
        newInvoiceLine.setBilledQty(ABSUtil.roundUpAutoReplQty(invLine.getBilledQty() * ((InvoiceLineProduct) invLine).getPLPC().getSrcPercentageBilledQty() / 100.00));
        // The amount is rounded to the invoice decimals of the customer's currency, e.g. 3 x 1.255
        // with 2 decimals gives 3.77.
        newInvoiceLine.setAmount(
                ABSUtil.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));

        newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
        if (invLine.getAdjustmentReason() != null)
        {
            // ongoing invoice line was adjusted; replacement invoice line is adjusted too; adjustment qty and amount are calculated as reduction of
            // adjusted remaining items in %, where no = old number of items
            double noRemainingItems = ((InvoiceLineProduct) invLine).getBilledQty() + ((InvoiceLineProduct) invLine).getAdjustmentBilledQty();
            // The adjustment comes from the quantity left after the source adjustment. With 30
            // billed, an adjustment of -10 and 10%, 20 remain and 2 items result. Against 3
            // billed, the adjustment is -1.
            long noSrcItems = ABSUtil.roundUpAutoReplQty(noRemainingItems * ((InvoiceLineProduct) invLine).getPLPC().getSrcPercentageBilledQty() / 100.00);
            newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());

            // The adjustment amount is priced on the adjusted total quantity (billed plus
            // adjustment), not on the adjustment alone.
            newInvoiceLine.setAdjustmentAmount(
                    ABSUtil.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader()
                            .getCustomer().getCurrency().getInvoiceAmountDecimals()));
        }
        else
        {
            newInvoiceLine.setAdjustmentBilledQty(0);
            newInvoiceLine.setAdjustmentAmount(0);
        }

        newInvoiceLine.setAdjustmentPermitted(true);

        newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(trans, newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
                ((InvoiceLineProduct) invLine).getPLPC().getProduct().getID(), newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), newInvoiceLine
                        .getInvoiceLineType().getID()));

        String taxDefinition = "";
        taxDefinition = AppServer.getStringSettingValue("TAXDEFINITION");
        // EU tax definition, or a US customer who is not taxable, gives tax type 0. Any other case
        // takes the tax type of the line type. The setting must not be null for the equals call.
        if (taxDefinition.equals("EU") || (taxDefinition.equals("US") && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()))
            newInvoiceLine.setTaxType(0);
        else
            newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());

        newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());

        newInvoiceLine.setRemark(null);
        newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());

        newInvoiceLine.setTurnoverGroup(((InvoiceLineProduct) invLine).getProduct().getReplacementTurnoverGroup());

        // Special charges are computed only after the tax group, quantity and amount are set on
        // the new line.
        newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(trans, newInvoiceLine));
        InvoiceLineProduct invLineProduct = (InvoiceLineProduct)invLine;
        
        // Set other attributes
        ((InvoiceLineProduct) newInvoiceLine).setPLPC(invLineProduct.getPLPC());
        ((InvoiceLineProduct) newInvoiceLine).setProduct(invLineProduct.getPLPC().getProduct());
        ((InvoiceLineProduct) newInvoiceLine).setFinishingMethod(invLineProduct.getPLPC().getFinishingMethod());
        ((InvoiceLineProduct) newInvoiceLine).setSizeDefinition(invLineProduct.getPLPC().getSizeDefinition());
        ((InvoiceLineProduct) newInvoiceLine).setProductListPerCustomer(new ProductListPerCustomer(invLineProduct.getPLPC().getID()));
        ((InvoiceLineProduct) newInvoiceLine).setWeighingCategory(null);
        ((InvoiceLineProduct) newInvoiceLine).setWearerEmployment(null);
        ((InvoiceLineProduct) newInvoiceLine).setInventoryQty(0);
        ((InvoiceLineProduct) newInvoiceLine).setInvoiceQtyColumn(0);
        ((InvoiceLineProduct) newInvoiceLine).setDeliveredQty(0);
        ((InvoiceLineProduct) newInvoiceLine).setProductGroup(invLineProduct.getProductGroup());//from src
        ((InvoiceLineProduct) newInvoiceLine).setAbusedQuantity(0);
        ((InvoiceLineProduct) newInvoiceLine).setSoilQuantity(0);
        ((InvoiceLineProduct) newInvoiceLine).setSoilCountMethod(0);
        ((InvoiceLineProduct) newInvoiceLine).setDelayedEvenExchange(0);
        ((InvoiceLineProduct) newInvoiceLine).setReplacementPrice(0);
        ((InvoiceLineProduct) newInvoiceLine).setQtyOverUnderUse(0);
        ((InvoiceLineProduct) newInvoiceLine).setPriceFactor(invLineProduct.getPriceFactor());
        ((InvoiceLineProduct) newInvoiceLine).setBillingMethod(invLineProduct.getBillingMethod());
        // The timestamp and user mark the moment the defaults were filled, not when the line is
        // saved.
        newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
    }// fillPSFMInfoForInvoiceLine;

}
