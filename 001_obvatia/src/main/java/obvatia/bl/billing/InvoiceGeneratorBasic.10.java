package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

    //**************************************************************** Per delivery day charges......

    /**
     * Adds one cost center report line unit and one cost center invoice unit for each delivery day
     * of the given cost center. No info about what was delivered is used.
     */
    protected long processPerDelDateChargedInvLines(HashMap deliveryDatesCostCenter, CostCenter costCenter,
            ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {

        long qty = 0;
        for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
            long costCenterID = (Long) it.next();
            if (costCenterID != costCenter.getID())
                continue;

            HashSet deliveryDays = (HashSet) deliveryDatesCostCenter.get(costCenterID);
            for (Iterator it2 = deliveryDays.iterator(); it2.hasNext();) {
                Object ob = it2.next();
                Date deliveryDate = null;
                // Entries are either Date or DTOPackingNote. Any other type leaves deliveryDate
                // null, and it is still passed to the week functions.
                if (ob instanceof Date)
                    deliveryDate = (Date) ob;
                else if (ob instanceof DTOPackingNote) {
                    DTOPackingNote dtopacking = (DTOPackingNote) ob;
                    deliveryDate = dtopacking.getDeliveryDate();
                }

                // The year comes from the week-based year, not the calendar year, so a late
                // December date that falls in week 1 is reported under the next year.
                int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                int week = ABSUtil.getWeekNumber(deliveryDate);

                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                qty++;
            }
            break;
        }

        return qty;
    }

    /**
     * Like processPerDelDateChargedInvLines(), but all units go to the first cost center of the map.
     * When ssSpcChargePerDelNot is 1 the given delivery dates are counted, when it is 0 all delivery days
     * of the map are counted.
     */
    protected long processPerDelDateChargedInvLinesNoSplitUp(HashMap deliveryDatesCostCenter, HashSet deliveryDates,
            ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivities) {

        long qty = 0;

        // Only the first key is taken, and HashMap key order is not defined, so which cost center
        // gets all units is arbitrary when the map holds several. An empty map leaves costCenter
        // null.
        CostCenter costCenter = null;
        for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
            long costCenterID = (Long) it.next();
            costCenter = new CostCenter(costCenterID);
            break;
        }

        // This branch counts deliveryDates, not the map, and returns 0 when it is null.
        if (ssSpcChargePerDelNot == 1) {
            if (deliveryDates != null) {
                for (Iterator it2 = deliveryDates.iterator(); it2.hasNext();) {
                    Object ob = it2.next();
                    Date deliveryDate = null;
                    if (ob instanceof Date)
                        deliveryDate = (Date) ob;
                    else if (ob instanceof DTOPackingNote) {
                        DTOPackingNote dtopacking = (DTOPackingNote) ob;
                        deliveryDate = dtopacking.getDeliveryDate();
                    }

                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);

                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                    qty++;
                }
            }

            return qty;
        }

        if (ssSpcChargePerDelNot == 0) {
            for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
                long costCenterID = (Long) it.next();
                HashSet deliveryDays = (HashSet) deliveryDatesCostCenter.get(costCenterID);

                for (Iterator it2 = deliveryDays.iterator(); it2.hasNext();) {
                    Object ob = it2.next();
                    Date deliveryDate = null;
                    if (ob instanceof Date)
                        deliveryDate = (Date) ob;
                    else if (ob instanceof DTOPackingNote) {
                        DTOPackingNote dtopacking = (DTOPackingNote) ob;
                        deliveryDate = dtopacking.getDeliveryDate();
                        // Activity is recorded only for packing note entries, one unit per note,
                        // against that note's process business unit.
                        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, new BusinessUnit(dtopacking
                                .getProcessBUId()), deliveryDate, 1.0);
                    }

                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);

                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                    qty++;
                }
            }
        }

        return qty;
    }

    /**
     * The same as processPerDelDateChargedInvLinesNoSplitUp only invoicing is based on stops rather than delivery days
     */
    protected long processPerStopInvLines(ArrayList stops, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {
        long qty = 0;

        for (Iterator it = stops.iterator(); it.hasNext();) {
            Stop stop = (Stop) it.next();

            int year = ABSUtil.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
            int week = ABSUtil.getWeekNumber(stop.getRouteControl().getDrivingDate());

            insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
            qty++;
        }

        return qty;
    }

    /**
     * Adds one cost center report line unit and one cost center invoice unit for each of the given visitDates
     * and returns the number of visit dates (0 when visitDates is null).
     */
    protected long splitDaysPerWeek(ArrayList visitDates, CostCenter defaultCostCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {
        long qty = 0;

        if (visitDates == null)
            return 0;

        for (Iterator it = visitDates.iterator(); it.hasNext();) {
            Date visitDate = (Date) it.next();
            int year = ABSUtil.getYearNumberOfWeek(visitDate);
            int week = ABSUtil.getWeekNumber(visitDate);

            insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, year, week, 1);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, 1);
            qty++;
        }
        return qty;
    }

    //**************************************************************** For the dummy plpc lines helper list

    protected ArrayList getDummyPLPCLinesFromCDNLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList cdnLines, ArrayList priceLists, ArrayList discountLists) throws ServerArchipelException {

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = cdnLines.iterator(); it.hasNext();) {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            if (!plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()))
                continue;

            if (plpc.getProduct().getID() == cdnl.getProduct().getID() && plpc.getFinishingMethod().getID() == cdnl.getFinishingMethod().getID()) {
                // The sizes are kept in a list, so equality is whatever SizeDefinition.equals
                // defines, and the first occurrence keeps its place.
                if (sizeDefinitions.contains(cdnl.getSizeDefinition()))
                    continue;
                sizeDefinitions.add(cdnl.getSizeDefinition());
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 1, null);
    }

    /**
     * Like the client delivery note variant, but takes the sizes from packing note lines and lets
     * the caller pick the price type. A note with no lines is skipped.
     */
    protected ArrayList getDummyPLPCLinesFromPN(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList priceLists, ArrayList discountLists, int priceType) throws ServerArchipelException {

        if (deliveryNotes == null)
            return null;

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            if (!plpc.isActive(packingNote.getDeliveryDate()))
                continue;

            if (packingNote.getAllPackingNoteLines() == null)
                continue;

            for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
                    if (sizeDefinitions.contains(pnLine.getSizeDefinition()))
                        continue;
                    sizeDefinitions.add(pnLine.getSizeDefinition());
                }
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, null);
    }

    /**
     * Collects the sizes of standard delivery lines for plpc's product and finishing method that
     * are active on at least one helper date. Every such size gets a copy whatever its price, and
     * null is returned when there are none.
     */
    protected ArrayList getDummyPLPCLinesFromSDL_NeglectPrices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList helperDates) throws ServerArchipelException {

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine) it.next();

            for (Iterator itHelperDates = helperDates.iterator(); itHelperDates.hasNext();) {
                Date date = (Date) itHelperDates.next();

                // The contains check keeps a size that is active on several helper dates from
                // being added again.
                if (stdDelLine.isActive(date))
                    if (plpc.getProduct().getID() == stdDelLine.getProductListPerDistrPoint().getProduct().getID()
                            && plpc.getFinishingMethod().getID() == stdDelLine.getProductListPerDistrPoint().getFinishingMethod().getID()) {
                        if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()))
                            continue;
                        sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
                    }
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        ArrayList dummyPLPCs = new ArrayList();
        for (Iterator it = sizeDefinitions.iterator(); it.hasNext();) {
            SizeDefinition sDef = (SizeDefinition) it.next();

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(sDef);

            loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
            updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());

            dummyPLPCs.add(dummyPLPC);
        }

        return dummyPLPCs;
    }

    /**
     * Unlike the variant above, this ignores dates and never checks product or finishing method,
     * so every standard delivery line given adds its size. It returns an empty list, never null,
     * when stdDelLines is empty.
     */
    protected ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
            ArrayList stdDelLines) throws ServerArchipelException {

        ArrayList dummyPLPCs = new ArrayList();
        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine) it.next();

            if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()))
                continue;
            sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
            // The process business unit is looked up again for each copy, because a copy does not
            // get it from plpc here.
            dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
            loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
            updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());

            dummyPLPCs.add(dummyPLPC);
        }

        return dummyPLPCs;
    }

    /**
     * Both SQItemInCirculation and SQMaxItemInCirculation elements are accepted. Any other element
     * type leaves product, size or method null and is skipped.
     */
    protected ArrayList getDummyPLPCLinesFromSQ(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sqLines, ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException {

        if (sqLines == null)
            return null;

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = sqLines.iterator(); it.hasNext();) {
            Product product = null;
            SizeDefinition size = null;
            FinishingMethod finMeth = null;

            Object elem = it.next();
            if (elem instanceof SQItemInCirculation) {
                product = ((SQItemInCirculation) elem).getProduct();
                size = ((SQItemInCirculation) elem).getSizeDefinition();
                finMeth = ((SQItemInCirculation) elem).getFinishingMethod();
            }
            if (elem instanceof SQMaxItemInCirculation) {
                product = ((SQMaxItemInCirculation) elem).getProduct();
                size = ((SQMaxItemInCirculation) elem).getSizeDefinition();
                finMeth = ((SQMaxItemInCirculation) elem).getFinishingMethod();
            }

            if (product == null || size == null || finMeth == null)
                continue;

            if (plpc.getProduct().getID() == product.getID() && plpc.getFinishingMethod().getID() == finMeth.getID()) {
                if (sizeDefinitions.contains(size))
                    continue;
                // Sizes that already have their own product line in allPlpcs are left out, so they
                // are not invoiced twice.
                if (belongToPLPCCollection(allPlpcs, plpc.getCustomer(), product, size, finMeth))
                    continue;

                sizeDefinitions.add(size);
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        // allPlpcs is passed on here, so the customer rent price test above can succeed only on
        // this path; the other callers pass null.
        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, allPlpcs);
    }

    /**
     * The lines are cast to SQSetInCirculation without a type check, so any other element type
     * throws ClassCastException. A null sqLines throws NullPointerException, unlike
     * getDummyPLPCLinesFromSQ.
     */
    protected ArrayList getDummyPLPCLinesFromSQSet(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, ArrayList priceLists, ArrayList discountLists, int priceType) throws ServerArchipelException {

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = sqLines.iterator(); it.hasNext();) {
            SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();

            if (plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()
                    && plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) {
                if (sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition()))
                    continue;
                sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        // The pricing, including how changesPerWeek is used, is left to
        // getDummyPLPCLinesFromSDefCW; priceType is not passed on.
        return getDummyPLPCLinesFromSDefCW(proxyPL, logProcessing, trans, invoiceHeader, plpc, changesPerWeek, sizeDefinitions, priceLists, discountLists);
    }

    /**
     * Builds one copy of plpc per size definition, but keeps a copy only when the price or
     * discount found for that size comes from a different source than plpc itself. Sizes that
     * resolve to plpc's own price and discount add nothing, so the result can be an empty list,
     * not null.
     */
    protected ArrayList getDummyPLPCLinesFromSDef(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sizeDefinitions, ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException {

        ArrayList dummyPLPCs = new ArrayList();
        for (Iterator it = sizeDefinitions.iterator(); it.hasNext();) {
            SizeDefinition sDef = (SizeDefinition) it.next();

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(sDef);

            // Both lookups use the invoice end date, so a price that changes inside the invoice
            // period is taken as it stands on the last day.
            GenericPrice gp = pdPrices.findPrice(trans, priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate());
            GenericDiscount gd = pdPrices.findDiscount(trans, priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());

            boolean bDifferent = false;
            if (gp != null) {
                if (gp instanceof CustomerRentPrice) {
                    CustomerRentPrice price = (CustomerRentPrice) gp;
                    // A customer rent price only counts as different when it belongs to another
                    // customer product line that is also in allPlpcs. When allPlpcs is null this
                    // is always false, unlike the customer wash price test below.
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID()) && allPlpcs != null && allPlpcs.contains(price.getProductListPerCustomer());
                }
                else if (gp instanceof CustomerWashPrice) {
                    CustomerWashPrice price = (CustomerWashPrice) gp;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gp instanceof CustomerSalesPrice) {
                    CustomerSalesPrice price = (CustomerSalesPrice) gp;
                    // Sales and general prices are keyed by size definition, so a size of their
                    // own is what makes them different. Customer rent and wash prices are compared
                    // by product line ID instead.
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralRentPrice) {
                    GeneralRentPrice price = (GeneralRentPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralWashPrice) {
                    GeneralWashPrice price = (GeneralWashPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralSalesPrice) {
                    GeneralSalesPrice price = (GeneralSalesPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
            }
            // The discount is only checked when the price alone did not already mark the size as
            // different.
            if (!bDifferent && gd != null) {
                if (gd instanceof CustomerRentDiscount) {
                    CustomerRentDiscount price = (CustomerRentDiscount) gd;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gd instanceof CustomerWashDiscount) {
                    CustomerWashDiscount price = (CustomerWashDiscount) gd;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gd instanceof GeneralRentDiscount) {
                    GeneralRentDiscount price = (GeneralRentDiscount) gd;
                    // A general discount of another size only counts when plpc itself is defined
                    // for size code "*". A plpc with a concrete size never gets a copy because of
                    // a general discount.
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && "*".equals(plpc.getSizeDefinition().getCode());
                }
                else if (gd instanceof GeneralWashDiscount) {
                    GeneralWashDiscount price = (GeneralWashDiscount) gd;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && "*".equals(plpc.getSizeDefinition().getCode());
                }
            }

            // The found price and discount are stored on the copy even when one of them is null.
            if (bDifferent) {
                dummyPLPC.setCurrentPrice(priceType, gp);
                dummyPLPC.setCurrentDiscount(priceType, gd);

                loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
                updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
                dummyPLPCs.add(dummyPLPC);
            }
        }

        return dummyPLPCs;
    }

}
