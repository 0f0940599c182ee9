package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactWav;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Imports route results sent back from the PDA into the billing tables and looks up the reason
 * codes used by that import. Every data access goes through the injected pd* objects, always
 * inside the caller's Transaction.
 */
@Service
public class BillingService extends GenericService {

    private IPDStates pdStates;
    private IPDCityCounty pdCityCounty;
    private IPDRouteControl pdRouteControl;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
    private IPDARTransaction pdARTransaction;
    private IPDCustomer pdCustomer;
    private IPDStop pdStop;
    private IPDPlant pdPlant;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
    private IPDContactWav pdContactWav;
    private IPDContact pdContact;
    private IPDSafetyCheckHistory pdSafetyCheckHistory;
    private IPDReasonCode pdReasonCode;
    private IPDContactPerson pdContactPerson;
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * Returns the AR transactions matching the criteria for the ageing control. A
     * ServerArchipelException from the lookup goes to the server handler and the result becomes
     * null, so callers must accept null as well as an empty list.
     */
    public ArrayList getARTransForAragingControl(Transaction trans,
                                                 SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        try {
            data = pdARTransaction.getARTransForAragingControl(trans, sc);
        } catch (ServerArchipelException e) {
            data = null;
            ExceptionHandlerServer.handle(e);
        }

        return data;
    }


    /**
     * True only when the company short name matches the AMM customer code, ignoring case. Any
     * failure, such as no AppServer instance or no short name, is handled and reported as false,
     * never thrown.
     */
    public boolean isAMM() throws ServerArchipelException {
        boolean isAMM = false;

        try {
            isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        } catch (Exception ex) {
            isAMM = false;
            ExceptionHandlerServer.handle(ex);
        }

        return isAMM;
    }

    /**
     * Reads the ARAGINGMETHOD system setting. If reading it fails, the error is handed to the
     * handler with the session and 1 is returned as the fallback method.
     */
    public int getARAggingMethod() throws ServerArchipelException {
        try {
            return AppServer.getIntSettingValue("ARAGINGMETHOD");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting",
                    this.getSession()
            );
        }

        return 1;
    }


    /**
     * Gives the first day of the month lying 'minus' months before the given month, wrapping into
     * the previous year once. Example: minus 3, currentMonth 2, currentYear 2020 gives month -1,
     * then 11 of 2019. currentMonth is 1-based here, so a correct result needs 0 <= minus <
     * currentMonth + 12.
     */
    public java.sql.Date getStartDate(int minus, int currentMonth,
                                      int currentYear) {

        int month = currentMonth - minus;
        int year = currentYear;
        // A month of 0 or less belongs to the previous year. Adding 12 maps 0 to December and -1
        // to November.
        if (month <= 0) {
            month = 12 + month;
            year = currentYear - 1;
        }
        // The helper receives month - 1, a zero-based month, so November (11) is passed as 10.
        return ABSUtil.getDateFromYearMonthDay(year, month - 1, 1);
    }

    /**
     * The stop's reason code is taken from the first invoice of the stop only. A null or empty
     * list, or a null first entry, gives null. An unknown code on that invoice throws from
     * getAdjustmentReason and stops the whole route import.
     */
    public ReasonCode getAdjustmentReasonForStop(Transaction trans,
                                                 ArrayList invoiceList) throws Exception {
        if (invoiceList != null && invoiceList.size() != 0) {
            InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) invoiceList.get(0);
            if (invoiceXML == null) {
                return null;
            }
            return getAdjustmentReason(trans, invoiceXML.getAdjustmentReasonCode());

        } else {
            return null;
        }
    }

    /**
     * Looks up a ReasonCode by its code. A null or blank code means "no reason" and returns null.
     * A non-blank code that matches nothing throws, so callers that pass PDA data abort on an
     * unknown code.
     */
    public ReasonCode getAdjustmentReason(Transaction trans,
                                          String reasonCode) throws Exception {
        SelectionCriteria sc;
        if (reasonCode == null || reasonCode.trim().equals("")) {
            return null;
        } else {
            sc = new SelectionCriteria();
            // Condition on the "code" column. The two numeric arguments are the operator and type
            // codes used for every lookup in this class.
            sc.addCondition("code", 1,
                    reasonCode, 9);
            ArrayList reasonCodes = pdReasonCode.getCollection(trans, sc);
            if (reasonCodes != null && reasonCodes.size() > 0) {
                // take the first one, should more than one match
                return (ReasonCode) reasonCodes.get(0);
            } else {
                throw new Exception("Reason code " + reasonCode + " "
                        + "not found !");
            }
        }
    }

    /**
     * Imports one route from its XML form: route times and mileage, optional garment ordering
     * data, then per stop the invoices, invoice lines, adjustments, pick-ups and calls, then the
     * truck safety checks and the route totals. Everything is written through 'trans'. A thrown
     * exception leaves commit or rollback to the caller, while many per-item failures are only
     * logged and the import goes on. configVersion must parse as a number, or Double.parseDouble
     * throws NumberFormatException; the values 4.0, 6.0 and 7.0 switch on later parts of the
     * import.
     */
    public RouteControl importRouteControl(ProxyCallbackProgressListener proxyPL,
                                           Transaction trans, RouteControlXML routeControlXML, ArrayList safety,
                                           String configVersion, ArrayList garmentFlagsPerCust,
                                           ArrayList garmToReplacePerCust, ArrayList invTransPerCust,
                                           ArrayList invTransContractPerCust, String directory,
                                           RALogFile log, String plantCode, String pdaCode)
            throws Exception {
        Timestamp today = new Timestamp(System.currentTimeMillis());
        // Used only to print sums in the debug log, with at least two and at most three decimals,
        // half up. Example: 12.3456 prints as 12.346.
        DecimalFormat floatFormat = new DecimalFormat("###0.00#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);
        double vers;
        String msgError = "";

        RouteControl routeControl = new RouteControl(routeControlXML.getID());
        // The manual maintenance helper is refreshed before any stop is read, because later
        // minimum invoice amount lines depend on its database state.
        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(this.getSession());
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);

        // The route is loaded before the status checks, because those checks read the stored
        // settlement and PDA status, not values from the XML.
        pdRouteControl.load(trans, routeControl);
        int debugLevel = 0;
        Plant plant = this.getSession().getCurrentBusinessUnit().getPlant();
        // With an explicit plant code, that plant replaces the session's current plant, and the
        // DEBUG_LEVEL setting is read for it. Without one, debugLevel stays 0 and all debug
        // logging stays off.
        if (plantCode != null && !plantCode.equals("")) {

            SelectionCriteria sc = new SelectionCriteria();
            ArrayList plants = null;
            try {
                sc.resetConditions();
                sc.addCondition("code",
                        1,
                        plantCode,
                        9);
                plants = pdPlant.getCollection(trans, sc);

                // An empty result makes get(0) throw. The catch then only logs, and the route is
                // returned unchanged without being imported.
                plant = (Plant) plants.get(0);
                pdPlant.load(trans, plant);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                return routeControl;
            }

            try {
                // If the setting cannot be read, debugLevel keeps 0 and the import continues.
                debugLevel = AppServer.getInstance().getIntSettingValue(plant,
                        "DEBUG_LEVEL");
            } catch (Exception e) {
                ExceptionHandlerServer.addToLogOnly("Could not get "
                        + "debug Level");
            }

        }
        AppServer appServer = AppServer.getInstance();
        SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");
        writeInLog(log,
                "Start Import Route  "
                        + routeControl.getRoute().getRouteNumber()
                        + " "
                        + sdftLog.format(today),
                1);

        // ID of invoice status "2" of type "IN". Invoices already in this status are skipped
        // further down, so a settled invoice is never changed again by a later import.
        long statusSettledInvoiceID = appServer.getStatusID("IN", "2",
                this.getSession().getLocale());
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);

        // Any settlement status above 1 stops the import, with status 2 reported as settlement in
        // progress and the others as completed. Each exit returns the loaded route without storing
        // anything.
        int settlementStatus = routeControl.getSettlementstatus();
        if (settlementStatus > 1) {
            if (routeControl.getSettlementstatus()
                    == 2) {
                writeInLog(log, "Route " + 
                                routeControl.getRoute().getRouteNumber()
                                + " not imported. Settlement is in progress!",
                        1);
                if (proxyPL != null) {
                    proxyPL.setWarningMessage("Route " 
                                    + routeControl.getRoute().getRouteNumber()
                                    + " not imported. Settlement is in progress!");
                }
                return routeControl;
            } else {
                writeInLog(log, "Route "
                                + routeControl.getRoute().getRouteNumber()
                                + " not imported."
                                + "Settlement in complete!",
                        1);
                if (proxyPL != null) {
                    proxyPL.setWarningMessage("Route " 
                                    + routeControl.getRoute().getRouteNumber()
                                    + " not imported. Settlement is completed!");
                }
                return routeControl;
            }
        } else if (routeControl.getSettlementstatus()
                == 3) {
            if (proxyPL != null) {
                proxyPL.setMessage("Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " it is already completed!");
            }
            writeInLog(log, "Route "
                            + routeControl.getRoute().getRouteNumber()
                            + " it is already completed!",
                    1);
            return routeControl;
        } else if (routeControl.getPocketPCStatus()
                == 2) {
            if (proxyPL != null) {
                proxyPL.setMessage("Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " it is already imported!");
            }
            writeInLog(log, "Route " 
                            + routeControl.getRoute().getRouteNumber()
                            + " it is already imported!",
                    1);
            return routeControl;
        }
        // Set in memory only. It is written when storeInfo runs at the end, so a failed import
        // does not leave the route marked as imported unless the caller commits partial work.
        routeControl.setPocketPCStatus(2);

        if (proxyPL != null) {
            proxyPL.setMessage("Import Route " 
                    + routeControl.getRoute().getRouteNumber());
        }

        routeControl.setVoucherAmount(routeControlXML.getVoucherAmount());
        routeControl.setStartTime(routeControlXML.getStartTime());
        routeControl.setReturnTime(routeControlXML.getEndTime());
        routeControl.setStartMileage(routeControlXML.getStartMileage());
        routeControl.setEndMileage(routeControlXML.getEndMileage());
        // A null remark keeps the remarks already stored on the route.
        if (routeControlXML.getSafetyRemarks() != null) {
            routeControl.setSafetyRemarks(routeControlXML.getSafetyRemarks());
        }
        if (debugLevel >= 1) {
            writeInLog(log, "Import separate garment ordering part!",
                    5);
        }
        ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
        boolean BKLModuleActive = false;
        // Any error while checking for the module is treated as the module being absent, which
        // skips garment ordering.
        try {
            BKLModuleActive = AppServer.getInstance().hasModule(plant.getCode(),
                    "BKLBASIS");
        } catch (Exception ex) {
            BKLModuleActive = false;
        }
        vers = Double.parseDouble(configVersion);
        // Garment ordering data only exists from configuration version 6.0 on, and is only
        // imported with the BKLBASIS module. Each of the four parts runs only when its list is
        // non-empty. A part that reports failure throws and aborts the whole route import.
        if ((vers >= 6.0) && BKLModuleActive) {
            importPDAGarmentOrdering = new ImportPDAGarmentOrdering(this.getSession(),
                    routeControl.getDrivingDate()
            );
            importPDAGarmentOrdering.setPlantLogFile(plant,
                    pdaCode,
                    log,
                    debugLevel
            );
            if ((garmentFlagsPerCust != null) && (garmentFlagsPerCust.size()
                    > 0)) {
                if (!importPDAGarmentOrdering.importGarmFlags(
                        proxyPL,
                        garmentFlagsPerCust,
                        directory)
                ) {

                    writeInLog(log, "Import Garment Flags aborted !",
                            3);

                    msgError =
                            "Import Garment Flags aborted!";

                    throw new Exception(msgError);
                }
            }
            if ((garmToReplacePerCust != null) && (garmToReplacePerCust.size()
                    > 0)) {
                if (!importPDAGarmentOrdering.importGarmToReplace(proxyPL,
                        garmToReplacePerCust,
                        routeControl.getDrivingDate(),
                        directory
                )) {

                    writeInLog(log, "Import Garments To Replace aborted!",
                            3);

                    msgError =
                            "Import Garments To Replace aborted!";
                    throw new Exception(msgError);
                }
            }
            if ((invTransPerCust != null) && (invTransPerCust.size() > 0)) {
                if (!importPDAGarmentOrdering.importInvTrans(proxyPL,
                        invTransPerCust,
                        routeControl.getDrivingDate(),
                        directory)) {
                    writeInLog(log, "Import Inventory Transaction aborted!",
                            3);
                    msgError =
                            "Import Inventory Transaction aborted!";
                    throw new Exception(msgError);
                }
            }
        
            // The contract transactions share the failure message of the inventory transactions,
            // so the log does not tell these two parts apart.
            if ((invTransContractPerCust != null)
                    && (invTransContractPerCust.size() > 0)) {
                if (!importPDAGarmentOrdering.importInvContractTrans(proxyPL,
                        invTransContractPerCust,
                        directory)) {
                    writeInLog(log, "Import Inventory Transaction aborted!",
                            3);
                    msgError =
                            "Import Inventory Transaction aborted!";
                    throw new Exception(msgError);
                }
            }
        }
        // Becomes true once any straight even return record is updated. Only then is the route's
        // straight even return status set at the end.
        boolean updateSTRAIGHTEVENRETURNSTATUS = false;

        // read stops for the route
        Iterator itStop = routeControlXML.getAllStops().iterator();
        if (proxyPL != null) {
            proxyPL.setNoOfSubunitsBar(routeControlXML.getAllStops().size());
        }
        while (itStop.hasNext()) {

            StopXML stopXML = (StopXML) itStop.next();
            Stop stop = new Stop(stopXML.getID());
            pdStop.loadInfo(trans, stop);
            // Without a progress listener, the session's business unit is switched to the
            // customer's default unit, so data created later for the stop, such as the call number
            // sequence, belongs to that unit. The switch stays in effect for the following stops.
            // Failure is only logged.
            if (proxyPL == null && stop.getCustomer() != null) {
                try {
                    Customer cust
                            = pdCustomer.getCustomerMinimalInfo(
                                    trans, 
                                    stop.getCustomer().getID()
                            );
                    if (cust != null && (cust.getDefaultBU() != null)) {
                        if (!this.getSession().getCurrentBusinessUnit().
                                equals(cust.getDefaultBU())) {
                            pdBusinessUnit.loadInfo(trans, cust.getDefaultBU());
                            pdPlant.loadInfo(trans,
                                    cust.getDefaultBU().getPlant());
                            this.getSession().setBusinessUnit(cust.
                                    getDefaultBU());
                        }
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex,
                            "Error BusinessUnit can not be set !");
                }
            }

            if (proxyPL != null) {
                proxyPL.setMessage("\tImport Stop " 
                        + stop.getStopNumber());
            }
            if (debugLevel >= 1) {
                writeInLog(log, "Start import stop "
                                + stop.getStopNumber(),
                        5);
            }
            stop.setArrivalTime(stopXML.getArrivalTime());
            stop.setDepartureTime(stopXML.getDepartureTime());
            stop.setTravelMinutes(stopXML.getTravelMinutes());
            stop.setVisitMinutes(stopXML.getVisitMinutes());
            // Must run before storeInfo so the stop is saved with its reason. An unknown reason
            // code throws here, before any invoice of the stop is touched.
            stop.setReasonCode(getAdjustmentReasonForStop(trans,
                    stopXML.getAllInvoices()));

            pdStop.storeInfo(trans, stop);
            Iterator itInvoice = stopXML.getAllInvoices().iterator();
            // read invoices for the stop
            while (itInvoice.hasNext()) {
                InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) itInvoice.next();

                InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
                // A load failure is only logged. The status check below then works on whatever the
                // invoice object holds after the failed load.
                try {
                    pdInvoiceHeader.loadInfo(trans, invoice);
                    pdInvoiceHeader.loadDetails(trans, invoice);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                }
                // Settled invoices are skipped whole: none of their lines, adjustments, pick-ups
                // or signature are imported.
                if (invoice.getStatus().equals(statusSettledInvoice)) {
                    if (proxyPL != null) {
                        proxyPL.setMessage("Invoice header is already settled, "
                                + "import is not done for it !! "
                                + invoice.getInvoiceNumber());
                    }
                    writeInLog(log, "Invoice header is already settled, "
                            + "import is not done for it !! "
                            + invoice.getInvoiceNumber(), 1);
                    continue; // skip to the next invoice

                }
                // updates invoice with the values sent via the pocket pc
                invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
                invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
                // An invoice with its own adjustment reason counts as not paid: pay-this and cash
                // become 0, and extended lines are left out of sumPayThisAmount, so the payment
                // checks below are skipped.
                boolean notadjreasoncode = (invoiceXML.getAdjustmentReasonCode()
                        == null
                        || "".equals(invoiceXML.getAdjustmentReasonCode()));
                if (notadjreasoncode) {
                    invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
                    invoice.setCashCollected(invoiceXML.getCashCollected());

                } else {
                    invoice.setPayThisAmount(0.0);
                    invoice.setCashCollected(0.0);
                }

                invoice.setAdjustmentReason(getAdjustmentReason(
                        trans,
                        invoiceXML.getAdjustmentReasonCode())
                );

                invoice.setCheckNumber(invoiceXML.getCheckNumber());

                Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();

                double sumPayThisAmount = 0d;
                double sumTotalPlusAdjustments = 0d;
                double sumTotalMinusAdjustments = 0d;

                // the last reason code given on a line is used for lines adjusted without one
                String invoicereasonCode = "B";
                while (itInvoiceLine.hasNext()) {
                    InvoiceLineXML invoiceLineXML
                            = (InvoiceLineXML) itInvoiceLine.next();
                    // Lines with a blank reason code are ignored here.
                    if (invoiceLineXML.getAdjustmentReasonCode() == null
                            || "".equals(invoiceLineXML.getAdjustmentReasonCode().trim())) {
                    } else {
                        invoicereasonCode = (invoiceLineXML.
                                getAdjustmentReasonCode());
                    }
                }
                itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
                // read invoice lines for
                // an invoice header
                while (itInvoiceLine.hasNext()) {
                    long prodID = -1;
                    long finID = -1;
                    long sizeID = -1;
                    InvoiceLineXML invoiceLineXML
                            = (InvoiceLineXML) itInvoiceLine.next();

                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition(
                            "invoiceLine_id",
                            1,
                            Long.valueOf(invoiceLineXML.getID()),
                            9);
                    // The line is looked up by the ID the PDA sent. A missing line throws and
                    // aborts the whole route import, because the PDA and the database no longer
                    // agree.
                    ArrayList result = pdInvoiceLine.getCollection(trans, sc, false);
                    if (result.size() == 0) {

                        writeInLog(log, "Invoice Line "
                                        + invoiceLineXML.getID() + " "
                                        + "not found. Import interrupted",
                                1);
                        if (proxyPL != null) {
                            proxyPL.setMessage("Invoice Line "
                                    + invoiceLineXML.getID() + " "
                                    + "not found. Import interrupted");
                        }
                        throw new Exception("Invoice Line "
                                + invoiceLineXML.getID()
                                + " "
                                + "not found."
                        );
                    }
                    InvoiceLine invoiceLine = (InvoiceLine) result.get(0);

                    invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());
                    if (invoiceLine instanceof InvoiceLineProduct) {
                        ((InvoiceLineProduct) invoiceLine).setAdjustmentDeliveredQty(
                                invoiceLineXML.
                                        getAdjustmentDeliveredQty());

                    }
                    // A non-zero adjustment without a line reason takes the invoice-wide code. The
                    // XML line is updated too, so the non-null check below treats the line as
                    // adjusted.
                    if (invoiceLineXML.getAdjustmentAmount() != 0.0
                            && (invoiceLineXML.getAdjustmentReasonCode() == null
                            || "".equals(invoiceLineXML.
                                    getAdjustmentReasonCode().trim()))) {
                        invoiceLine.setAdjustmentReason(getAdjustmentReason(
                                trans,
                                invoicereasonCode));
                        invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode);
                    } else {
                        invoiceLine.setAdjustmentReason(getAdjustmentReason(
                                trans,
                                invoiceLineXML.getAdjustmentReasonCode()));
                    }
                    // With a reason present, adjustmentAmount holds the new line total, not the
                    // difference. Example: amount 40.00 and PDA adjustment -5.004 give an
                    // adjustment amount of 35.00 and a PDA amount of -5.00. Without a reason, both
                    // become 0.
                    if (invoiceLineXML.getAdjustmentReasonCode() != null) {
                        invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(
                                invoiceLineXML.getAdjustmentAmount(),
                                2));
                        invoiceLine.setAdjustmentAmount(invoiceLine.getAmount()
                                + invoiceLineXML.getAdjustmentAmount());
                        invoiceLine.setAdjustmentAmount(ABSUtil.round(
                                invoiceLine.getAdjustmentAmount(),
                                2));
                    } else {
                        invoiceLine.setAdjustmentAmount(0);
                        invoiceLine.setAdjustmentPDAAmount(0);
                    }

                    if (invoiceLine instanceof InvoiceLineVarious) {
                        ((InvoiceLineVarious) invoiceLine).setOverAmount(invoiceLineXML.getOverAmount());
                    }

                    // Only extended lines on an invoice without its own adjustment reason count
                    // toward the expected pay-this amount. An unadjusted line adds its amount, an
                    // adjusted line adds its new total, and the PDA difference goes into the plus
                    // or the minus sum. Example: differences of +3 and -2 give plus 3 and minus 2.
                    if (invoiceLine.isExtend() && notadjreasoncode) {// add invoice
                        // line
                        // amount to
						// payThisAmount

                        if (invoiceLineXML.getAdjustmentAmount()
                                == 0) {
                            sumPayThisAmount += invoiceLine.getAmount();
                        } else {
                            sumPayThisAmount += invoiceLine.getAdjustmentAmount();

                            if (invoiceLineXML.getAdjustmentAmount() >= 0) {
                                sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount();
                            } else {
                                sumTotalMinusAdjustments -= invoiceLineXML.getAdjustmentAmount();
                            }
                        }
                    }

                    // Stored before the product, size and finishing lookups, so failures in those
                    // lookups never undo the line update.
                    pdInvoiceLine.storeInfo(trans, invoiceLine);

                    vers = Double.parseDouble(configVersion);
                    // From configuration version 4.0 on, product lines carry product, size and
                    // finishing codes. Their IDs stay -1 when a code is blank or not found. A
                    // failed lookup is only logged and does not stop the import, and a failed
                    // product lookup is logged only at debug level 6 or higher.
                    if (vers >= 4.0) {
                        if (invoiceLine instanceof InvoiceLineProduct) {
                            prodID = -1;
                            if (!(invoiceLineXML.getCode() == null || invoiceLineXML.
                                    getCode().equals(""))) {
                                try {
                                    prodID = HelperService.getIDByCode(trans,
                                            "PRODUCT",
                                            "CODE",
                                            "PRODUCT_ID",
                                            invoiceLineXML.getCode());
                                } catch (Exception e) {
                                    if (debugLevel >= 6) {
                                        writeInLog(log,
                                                "Error when determine product "
                                                        + invoiceLineXML.getCode()
                                                        + " for invoice "
                                                        + invoice.getInvoiceNumber(),
                                                3);
                                    }

                                }

                            }
                            sizeID = -1;
                            try {
                                if (!(invoiceLineXML.getSizeCode() == null
                                        || invoiceLineXML.getSizeCode().
                                                equals(""))) {
                                    sizeID = HelperService.getIDByCode(trans,
                                            "SIZEDEFINITION",
                                            "CODE",
                                            "SIZEDEFINITION_ID",
                                            invoiceLineXML.getSizeCode());
                                }
                            } catch (Exception e) {
                                writeInLog(log,
                                        "Error when determine sizedefinition "
                                                + invoiceLineXML.getSizeCode()
                                                + " for invoice "
                                                + invoice.getInvoiceNumber(),
                                        3);
                            }
                            finID = -1;
                            try {
                                if (!(invoiceLineXML.getFinCode() == null
                                        || invoiceLineXML.getFinCode().equals(""
                                        ))) {
                                    finID = HelperService.getIDByCode(trans,
                                            "FINISHINGMETHOD", "CODE",
                                            "FINISHINGMETHOD_ID",
                                            invoiceLineXML.getFinCode()
                                    );
                                }
                            } catch (Exception e) {
                                writeInLog(log,
                                        "Error when determine finishing method "
                                                + invoiceLineXML.getFinCode()
                                                + " for invoice "
                                                + invoice.getInvoiceNumber(),
                                        3);
                            }
                        }
                    }
                    // An ordering adjustment is created only when the line has both an ordering
                    // reason and a non-zero order quantity.
                    if (!(invoiceLineXML.getOrderingReasonCode()
                            == null
                            || "".equals(invoiceLineXML.
                                            getOrderingReasonCode().trim()))
                            && invoiceLineXML.getOrderQty() != 0) {
                        if (debugLevel >= 1) {
                            if (proxyPL != null) {
                                proxyPL.setMessage("Create invoiceline adjustment"
                                        + " for "
                                        + invoiceLine.getInvoiceHeader().
                                                getInvoiceNumber()
                                        + " "
                                        + invoiceLine.getLineNumber()
                                );
                            }
                            writeInLog(log,
                                    "Create invoiceline adjustment"
                                            + " for "
                                            + invoiceLine.getInvoiceHeader().
                                                    getInvoiceNumber()
                                            + " "
                                            + invoiceLine.getLineNumber(),
                                    5);
                        }
                        // The adjustment shares its ID with the invoice line, so there is at most
                        // one per line. When create fails, for example because one already exists,
                        // store overwrites the existing one.
                        InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(
                                invoiceLineXML.getID());

                        invoiceLineAdjust.setID(invoiceLineXML.getID());
                        invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty());
                        ReasonCode reasoncode = null;
                        try {
                            long id = HelperService.getIDByCode(trans,
                                    "REASONCODE",
                                    "CODE",
                                    "REASONCODE_ID",
                                    invoiceLineXML.getOrderingReasonCode()
                            );

                            reasoncode = new ReasonCode(id);
                            pdReasonCode.loadInfo(trans, reasoncode);

                          
                            invoiceLineAdjust.setReasonCode(reasoncode);

                            try {
                                // The start date comes from the customer's visit days or delivery
                                // scheme. A reason code with inventory trigger 3 also gets an end
                                // date 7 days after the start.
                                invoiceLineAdjust.setStartDate(getDefaultStartDateForInvoiceLineAdjust(trans,
                                        invoiceLineAdjust.getID()));
                                if (reasoncode.getInventoryTrigger()
                                        == 3) {
                                    invoiceLineAdjust.setEndDate(ABSUtil.
                                            getDatePlusDays(invoiceLineAdjust.
                                                            getStartDate(),
                                                    7));
                                }
                            } catch (ServerArchipelException ex) {
                                if (log != null) {
                                    writeInLog(log,
                                            "Error customer has no visit days "
                                            + "or No delivery scheme found "
                                            + "for customer!",
                                            1);
                                } else {
                                    ExceptionHandlerServer.
                                            handleWithLogOnly(ex,
                                                    "Error customer has no visit days "
                                                    + "or No delivery scheme found "
                                                    + "for customer!");

                                }
                            }

                            try {
                                // When no start date could be found, it falls back to one week
                                // after the invoice date.
                                if (invoiceLineAdjust.getStartDate() == null) {
                                    java.sql.Date nextSQLWeek = ABSUtil.getDatePlusDays(
                                            invoice.getInvoiceDate(), 7);
                                    invoiceLineAdjust.setStartDate(nextSQLWeek);

                                }
                                pdInvoiceLineAdjust.create(trans, invoiceLineAdjust, false);
                            } catch (Exception e1) {
                                try {
                                    pdInvoiceLineAdjust.store(trans, invoiceLineAdjust);
                                } catch (Exception e2) {

                                    writeInLog(log,
                                            e2.getMessage(),
                                            3);
                                    ExceptionHandlerServer
                                            .handleWithLogOnly(e2,
                                                    e2.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            writeInLog(log,
                                    e.getMessage(),
                                    3);
                            ExceptionHandlerServer
                                    .handleWithLogOnly(e,
                                            e.getMessage());

                        }
                    }
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                " import from PDA invoice line number "
                                        + invoiceLine.getLineNumber(),
                                5);
                    }

                    vers = Double.parseDouble(configVersion);
                    // Pick-ups apply from configuration version 7.0 on, and only for a non-zero
                    // pick-up quantity with SER 1 or 2. They are matched by customer, stop,
                    // product, size, finishing method and invoice date. The IDs from the lookups
                    // above are used, so a failed lookup passes -1. Failures are only logged.
                    if (vers >= 7.0) {
                        try {
                            // if there is something to be picked up
                            if ((invoiceLineXML.getPickUpQty() != 0)
                                    && ((invoiceLineXML.getSER() == 1L)
                                    || (invoiceLineXML.getSER() == 2L))) {
                                // get all deliveries and pick ups for this customer, stop, product, size, finishing method and invoice date
                                ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(trans,
                                        stop.getCustomer().getID(),
                                        stop.getID(),
                                        prodID,
                                        sizeID,
                                        finID,
                                        invoice.getInvoiceDate(),
                                        invoiceLineXML.getPickUpQty());
                                if (aStraightEvenReturn != null && aStraightEvenReturn.size() > 0) {
                                    pdStraightEvenReturn.updateAllDeliveriesAndPickUps(trans, routeControl, aStraightEvenReturn);
                                    updateSTRAIGHTEVENRETURNSTATUS = true;
                                }
                            }
                        } catch (Exception e1) {
                            writeInLog(log, e1.getMessage(), 3);
                            ExceptionHandlerServer.handleWithLogOnly(e1, e1.getMessage());
                        }
                    }

                    // The invoice's own copy of this line is synchronised with the stored line,
                    // because the minimum amount and tax steps below work from
                    // invoice.getInvoiceLines().
                    Iterator it = invoice.getInvoiceLines().iterator();
                    while (it.hasNext()) {
                        InvoiceLine il = (InvoiceLine) it.next();
                        if (il.getID() == invoiceLine.getID()) {
                            il.setAdjustmentPDAAmount(invoiceLine.getAdjustmentPDAAmount());
                            il.setTaxType(invoiceLine.getTaxType());
                            il.setTaxGroup(invoiceLine.getTaxGroup());
                            il.setAmount(invoiceLine.getAmount());
                            il.setAdjustmentReason(invoiceLine.getAdjustmentReason());
                            il.setExtend(invoiceLine.isExtend());
                            il.setInvoiceLineType(invoiceLine.getInvoiceLineType());
                            il.setAdjustmentAmount(invoiceLine.getAdjustmentAmount());
                        }

                    }
                }

                pdCustomer.loadInfo(trans, invoice.getCustomer());

                // A minimum invoice amount line is only created when the plant defines that line
                // type, the expected pay-this is positive, the customer has a positive minimum,
                // and the expected pay-this is below that minimum. Example: sum 80 and minimum 100
                // create the line, while sum 120 does not.
                double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);
                boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans);
                // a minimum invoice amount line is only needed when the invoice stays below the customer's minimum
                if (sumPayThisAmount <= 0
                        || minInvoiceAmountPerCustomer <= 0
                        || sumPayThisAmount >= minInvoiceAmountPerCustomer) {
                    createMinInvAmount = false;
                }

                if (createMinInvAmount) {
                    invoiceManualMaintenance.refreshDBInfoForManualIH(trans,
                            invoice.getCustomer().getID()
                    );
                    // The customer's state, city and county tax data are loaded before the minimum
                    // line and the taxes are recalculated, because those steps read them.
                    if (invoice.getCustomer().getStates() != null) {
                        pdStates.load(trans, invoice.getCustomer().getStates());
                        invoiceManualMaintenance.loadStatesTaxGroup(trans,
                                invoice.getCustomer().getStates());
                    }
                    if (invoice.getCustomer().getCityTaxAuthority() != null) {
                        pdCityCounty.load(trans, invoice.getCustomer().getCityTaxAuthority());
                    }
                    if (invoice.getCustomer().getCountyTaxAuthority() != null) {
                        pdCityCounty.load(trans, invoice.getCustomer().getCountyTaxAuthority());
                    }

                    invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans,
                            invoice,
                            createMinInvAmount,
                            true,
                            true);

                    RouteAssistantMergeWS ra = new RouteAssistantMergeWS(this.getSession(), plant);
                    ra.updateTaxes(trans, invoice, invoiceManualMaintenance);

                    // now calculate the pay this amount!
                    double invoicePayThisAmount = 0.0;
                    double amounts = 0.0;
                    double adjAmounts = 0.0;
                    Iterator it = invoice.getInvoiceLines().iterator();
                    ReasonCode lastReasonCodeFromList = null;
                    // Lines are walked in list order. A line of type 17 following a line with an
                    // adjustment reason is turned into an adjustment of its own amount, with that
                    // reason and an amount of 0, so it is counted among the adjustments. The
                    // pay-this amount is then the sum of plain amounts plus adjusted totals.
                    while (it.hasNext()) {
                        InvoiceLine il = (InvoiceLine) it.next();
                        if (il.getAdjustmentReason() != null) {
                            lastReasonCodeFromList = il.getAdjustmentReason();
                        }
                        if ((il.getInvoiceLineType().getType() == 17)
                                && (lastReasonCodeFromList != null)) {
                            double minAmount = il.getAmount();
                            il.setAdjustmentAmount(minAmount);
                            il.setAdjustmentReason(lastReasonCodeFromList);
                            il.setAmount(0d);
                            pdInvoiceLine.storeInfo(trans, il);
                        }
                        if (il.getAdjustmentReason() != null) {
                            adjAmounts += il.getAdjustmentAmount();
                        } else {
                            amounts += il.getAmount();
                        }
                    }
                    invoicePayThisAmount = amounts + adjAmounts;
                    invoice.setPayThisAmount(invoicePayThisAmount);
                    // After a recalculation, this total replaces the line sum, so the mismatch
                    // checks below compare the header with itself.
                    sumPayThisAmount = invoicePayThisAmount;
                    pdInvoiceHeader.storeInfo(trans, invoice);
                }
                // What is the actual 'Pay this amount' that I should have?
                sumPayThisAmount = ABSUtil.round(sumPayThisAmount,
                        2);
                sumTotalPlusAdjustments = ABSUtil.round(
                        sumTotalPlusAdjustments,
                        2);
                sumTotalMinusAdjustments = ABSUtil.round(
                        sumTotalMinusAdjustments,
                        2);

                if (debugLevel >= 6) {
                    writeInLog(log,
                            "invoice " + " "
                                    + invoice.getInvoiceNumber()
                                    + " payThisAmount = "
                                    + " "
                                    + invoice.getPayThisAmount(),
                            5);
                    writeInLog(log,
                            "sumPAyThisAmount=" + floatFormat.format(sumPayThisAmount),
                            5);
                }
                // Mismatches are only logged for the settlement form. The import is never stopped
                // by them. The last check expects prebilled = pay-this - plus + minus. Example:
                // pay-this 95, plus 0, minus 5 expects prebilled 100.
                if (notadjreasoncode) {
                    // validate the payment against the 'pay this amount' that I should have
                    if (invoice.getPayThisAmount() != sumPayThisAmount) {
                        writeInLog(log,
                                "Sum of invoicelines (=" + sumPayThisAmount 
                                        + ") does not match payThisAmount"
                                        + " invoice "
                                        + invoice.getPayThisAmount()
                                        + " for invoice "
                                        + invoice.getInvoiceNumber()
                                        + ", please solve this problem"
                                        + " in settlement form.",
                                3);
                    }
                    if (invoice.getTotalPlusAdjustment()
                            != sumTotalPlusAdjustments) {
                        writeInLog(
                                log,
                                "Sum of invoiceline plus adjustments "
                                        + "(=" + sumTotalPlusAdjustments + ")"
                                        + " does not match total invoice plus adjustment "
                                + invoice.getTotalPlusAdjustment()
                                        + "for invoice "
                                        + invoice.getInvoiceNumber(),
                                3
                        );
                    }
                    if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments) {
                        writeInLog(
                                log,
                                "Sum of invoiceline minus adjustments "
                                        + "(=" 
                                        + sumTotalMinusAdjustments + ")"
                                        + " does not match total invoice minus adjustment "
                                        + invoice.getTotalMinusAdjustment()
                                        + " for invoice "
                                        + invoice.getInvoiceNumber(),
                                3);
                    }
                    if (ABSUtil.round(invoice.getPreBilledAmount(), 2)
                            != ABSUtil.round((invoice.getPayThisAmount()
                                    - invoice.getTotalPlusAdjustment()
                                    + invoice.getTotalMinusAdjustment()), 2)) {
                        writeInLog(log,
                                "Invoice " + invoice.getInvoiceNumber() 
                                        + " " 
                                        + "pay this amount != prebilled + plus - minus"
                                        + " invoice.getPayThisAmount()=" 
                                        + invoice.getPayThisAmount()
                                        + " invoice.getTotalPlusAdjustment() ="
                                        + invoice.getTotalPlusAdjustment()
                                        + " invoice.getTotalMinusAdjustment() ="
                                        + invoice.getTotalMinusAdjustment()
                                        + " invoice.getPreBilledAmount() = "
                                        + invoice.getPreBilledAmount(),
                                3);
                        writeInLog(log, 
                                "Please solve this problem in settlement form!", 
                                3
                        );
                    }
                }

                // The total excluding VAT sums this invoice's lines, with conditions on line types
                // 18 and 14 and on extend = "Y". The condition codes 1 and 2 are passed as given.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition(
                        "invoiceHeader",
                        1,
                        Long.valueOf(invoice.getID()),
                        9);
                sc.addCondition(
                        "invoiceLineType_id",
                        2,
                        Long.valueOf(18L),
                        9);
                sc.addCondition(
                        "extend",
                        1,
                        "Y",
                        9);
                sc.addCondition(
                        "invoiceLineType_id",
                        2,
                        Integer.valueOf(14),
                        9);

                double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.
                        getSumOfAmountsOrAdjustments(trans, sc), 2);
                invoice.setTotalAmountExclVAT(totalAmtExclVAT);
                pdInvoiceHeader.storeInfo(trans, invoice);

                pdInvoiceHeader.updateInvoiceCheckNumber(trans,
                        invoice.getID(), invoice.getCheckNumber());

                // The old values are captured before the header call so the debug log can show
                // them next to any recalculated values.
                String oldValues = "|"
                        + " old values plusAdj = "
                        + invoice.getTotalPlusAdjustment()
                        + ", minAdj = " + invoice.getTotalMinusAdjustment();
                if (pdInvoiceHeader.updateTotalPlusTotalMinusAdj(trans, invoice)) {
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                "invoiceHeader totalMinusAdjustment/"
                                        + " totalPlusAdjustment has been recalculated "
                                        + invoice.getInvoiceNumber()
                                        + oldValues
                                        + " | new values plusAdj = "
                                        + invoice.getTotalPlusAdjustment()
                                        + ", minAdj = " + invoice.getTotalMinusAdjustment(),
                                5);
                    }
                }
                if (debugLevel >= 1) {
                    writeInLog(log,
                            "import invoice number "
                                    + invoice.getInvoiceNumber(),
                            5);
                }
                // write signature for the invoice
                if (invoiceXML.getSignature() != null) {
                    String personIdentification
                            = invoiceXML.getPersonIdentification();
                    // The person identification is cut to its first 6 characters before the
                    // signature is stored. Example: "ABCDEFGH" becomes "ABCDEF".
                    if (personIdentification != null && personIdentification.length() > 6) {
                        personIdentification = invoiceXML.
                                getPersonIdentification().substring(0, 6);
                    }

                    pdInvoiceHeader.createInvoiceSignature(trans, invoice.getID(), personIdentification,
                            invoiceXML.getSignature());
                    if (debugLevel >= 1) {
                        writeInLog(log, "create signature for invoice "
                                        + invoice.getInvoiceNumber(),
                                5);
                    }
                }
            } // iteration through invoices ends

            if (stopXML.getAllCalls() != null) {
                if (debugLevel >= 1) {
                    writeInLog(log, "start process cals", 5);
                }
                // import calls for the stops
                Iterator itCall = stopXML.getAllCalls().iterator();
                while (itCall.hasNext()) {
                    long id;
                    CallXML callXML = (CallXML) itCall.next();
                    Contact call;
                    // A null entry ends the call loop for this stop, so any calls after it are not
                    // imported.
                    if (callXML == null) {
                        break;
                    }
                    int status = callXML.getStatus();
                    String contactCategory = callXML.getContactCategory();
                    int cp = callXML.getContactPerson();
                    ContactCategory ccateg = null;
                    ContactPerson cpers = null;
                    // Category and contact person lookups are optional. On failure they stay null
                    // and the call is still saved, with only a log entry.
                    try {
                        id = HelperService.getIDByCode(trans,
                                "CONTACTCATEGORY", "CODE",
                                "CONTACTCATEGORY_ID",
                                contactCategory
                        );
                        ccateg = new ContactCategory(id);
                    } catch (Exception e) {
                        writeInLog(log,
                                "Contact Category with code " + contactCategory 
                                        + " " 
                                        + "not found !",
                                5);
                    }
                    try {
                        // msgError is set before each step so the catch logs the step that failed.
                        msgError = "Fail to find contact person number = " + 
                                cp;
                        long contactPersonID
                                = HelperService.getIDByCode(trans,
                                        "CONTACTPERSON", "CONTACTPERSON_ID",
                                        "CUSTOMER_ID",
                                        Long.valueOf(stop.getCustomer().getID()),
                                        "CONTACTPERSONNUMBER",
                                        Integer.valueOf(cp));
                        msgError = "Fail to load contact personID = " + 
                                contactPersonID;
                        cpers = new ContactPerson(contactPersonID);

                        pdContactPerson.loadInfo(trans, cpers);
                    } catch (Exception e) {
                        writeInLog(log, msgError, 5);
                    }

                    // a call number of 20 or more characters is a new call made on the PDA,
                    // a shorter one refers to an existing call
                    if (callXML.getCallNumber().length() >= 20) {
                        call = new Contact();
                        // A new call number comes from a sequence per business unit, named after
                        // the current unit's code. This is why the unit switch at the top of the
                        // stop matters.
                        long callNumber = pdContact.getSequenceNextVal(trans,
                                "SEQ_CONTACTMGR_"
                                        + this.getSession().
                                                getCurrentBusinessUnit().getCode()
                        );
                        call.setCallNumber(callNumber);
                        call.setCustomerLink(new CustomerLink(stop.
                                getCustomer().getID()));
                        call.setNewDate(routeControl.getDrivingDate());
                        call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
                        // Dates that do not apply to the given status are set to the maximum date
                        // instead of null. Status 3 sets the in-progress date and status 4 the
                        // close date to the driving date.
                        call.setInprogressDate((status == 3
                                ? routeControl.getDrivingDate()
                                : ABSUtil.getABSMaxDate()));
                        call.setCloseDate((status == 4
                                ? routeControl.getDrivingDate()
                                : ABSUtil.getABSMaxDate()));
                        call.setStatus(status);
                        call.setContactCategory(ccateg);
                        if (cpers != null) {
                            call.setContactPerson(cpers);
                            call.setContactPersonName(cpers.getName());
                        }
                        call.setCreatedByUser(this.getSession().
                                getSysUserProfile());
                        call.setCreatedByUserName(
                                routeControl.getDriver().getName());

                        call.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
                        String notes = callXML.getNotes();
                        // Notes and follow-up notes are cut to 500 characters before they are
                        // stored. The same limit applies to existing calls below.
                        if (notes != null && notes.length() > 500) {
                            notes = notes.substring(0, 500);
                        }
                        String followupNotes = callXML.getFollowUpNotes();
                        if (followupNotes != null && followupNotes.length() > 500) {
                            followupNotes = followupNotes.substring(0, 500);
                        }
                        call.setContactNotes(notes);
                        call.setFollowUpNotes(followupNotes);
                        call.setShowOnRouteList(true);
                        call.setStop(new Stop(stop.getID()));
                        id = pdContact.create(trans, call);
                        if (callXML.getVoiceMessage() != null) {
                            ContactWav wav = new ContactWav(id);
                            wav.setContactWav(callXML.getVoiceMessage());
                            pdContactWav.create(trans, wav);
                            if (debugLevel >= 1) {
                                writeInLog(log,
                                        "create wav contact for "
                                                + " contact wav ID "
                                                + id,
                                        5);
                            }
                        }
                        if (debugLevel >= 1) {
                            writeInLog(log,
                                    "create call " + callNumber,
                                    5);
                        }
                    } else {
                        id = 0L;
                        try {
                            // A shorter call number must parse as a long, or the exception is
                            // caught, logged and the call skipped. An ID of 0 means not found.
                            id = HelperService.getIDByCode(trans,
                                    "CONTACT", "CALLNUMBER", "CONTACT_ID",
                                    Long.valueOf(callXML.getCallNumber()));

                        } catch (Exception e) {
                            writeInLog(log,
                                    "Contact with call number "
                                            + callXML.getCallNumber() + " "
                                            + "not found !",
                                    5);
                            writeInLog(log,
                                    "Import Contact not finished!",
                                    5);
                            if (proxyPL != null) {
                                proxyPL.setWarningMessage(
                                        "Contact with call number "
                                                + callXML.getCallNumber()
                                                + " " 
                                                + "not found, please check it can not be imported!"
                                );
                            }
                        }
                        if (id > 0) {
                            call = new Contact(id);
                            pdContact.load(trans, call);
                            // Follow-up, in-progress and close dates are only set when the call
                            // moves into status 2, 3 or 4, so repeated imports keep the first
                            // date. The follow-up date uses the driving date with a time of 0.
                            if ((status == 2) && (call.getStatus() 
                                    != 2)) {
                                call.setFollowUpdate(ABSUtil.getSQLTimestamp(
                                                routeControl.getDrivingDate(),
                                                ABSUtil.fromLongToTime(0L)
                                        )
                                );
                                call.setFollowUpByUser(this.getSession().
                                        getSysUserProfile());
                                call.setFollowUpByUserName(this.getSession().getSysUserProfile().getName());
                            }
                            if ((status == 3) 
                                    && (call.getStatus() 
                                            != 3)) {
                                call.setInprogressDate(routeControl.
                                        getDrivingDate());
                            }
                            if ((status == 4) && (call.getStatus() 
                                    != 4)) {
                                call.setCloseDate(routeControl.getDrivingDate());
                            }
                            call.setStatus(status);
                            call.setContactCategory(ccateg);
                            if (cpers != null) {
                                call.setContactPerson(cpers);
                                call.setContactPersonName(cpers.getName());
                            }
                            String notes = callXML.getNotes();
                            if (notes != null && notes.length() > 500) {
                                notes = notes.substring(0, 500);
                            }
                            String followupNotes = callXML.getFollowUpNotes();
                            if (followupNotes != null && followupNotes.length() > 500) {
                                followupNotes = followupNotes.substring(0, 500);
                            }
                            call.setContactNotes(notes);
                            call.setFollowUpNotes(followupNotes);
                            // An existing link to a stop is kept. Only a call without a stop is
                            // tied to this one.
                            if (call.getStop() == null) {
                                call.setStop(new Stop(stop.getID()));
                            }
                            pdContact.store(trans, call);
                            if (callXML.getVoiceMessage() != null) {
                                // The voice message is created when the call has none yet and
                                // stored over the existing one otherwise.
                                ContactWav wav = call.getContactWav();
                                if (wav == null) {
                                    wav = new ContactWav(call.getID());
                                }
                                wav.setContactWav(callXML.getVoiceMessage());
                                if (call.getContactWav() == null) {
                                    pdContactWav.create(trans, wav);
                                } else {
                                    pdContactWav.store(trans, wav);
                                }
                                if (debugLevel >= 1) {
                                    writeInLog(log,
                                            "create/store wav contact for "
                                                    + " contact wav ID "
                                                    + call.getID(),
                                            5);
                                }
                            }
                        }
                    }
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                "store call " + callXML.getCallNumber(),
                                5);
                    }
                }
                if (debugLevel >= 1) {
                    writeInLog(log, "end start process cals", 5);
                }
            }

            if (proxyPL != null) {
                proxyPL.incrementSubUnitsBar();
            }
        } // iteration through stops ends
        // Safety checks are only imported for a route with a truck code. Only checks marked ok or
        // needing maintenance are recorded. Each matching per-truck check gets the driving date as
        // its last check date and a history entry.
        if (routeControl.getTruck().getCode()
                != null && !routeControl.getTruck().getCode().equals("")) {
            if (safety != null) {
                if (debugLevel >= 1) {
                    writeInLog(log,
                            "  import safety ",
                            5);
                }
                Iterator it = safety.iterator();
                while (it.hasNext()) {
                    SafetyXML safetyXML = (SafetyXML) it.next();
                    if (safetyXML.isOk() || safetyXML.isNeedsMaintenance()) {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("safetycheck_code",
                                1,
                                safetyXML.getCode(),
                                9);
                        sc.addCondition("plant",
                                1,
                                Long.valueOf(routeControl.getPlant().getID()),
                                9);
                        sc.addCondition("code",
                                1,
                                routeControl.getTruck().getCode(),
                                9);
                        ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(trans,sc);
                        if (safetyChecks != null && safetyChecks.size() > 0) {
                            Iterator it2 = safetyChecks.iterator();
                            while (it2.hasNext()) {
                                SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it2.next();
                                sct.setLastCheckDate(routeControl.getDrivingDate());
                                pdSafetyCheckPerTruck.store(trans, sct.getTruck().getID(), sct);
                                SafetyCheckHistory sch = new SafetyCheckHistory();
                                sch.setCheckDate(routeControl.getDrivingDate());
                                sch.setTruck(sct.getTruck());
                                sch.setSafetyCheck(sct.getSafetyCheck());
                                sch.setNeedsMaintenance(safetyXML.isNeedsMaintenance());
                                pdSafetyCheckHistory.create(trans, sch);
                            }
                        }

                    }
                }
            }
        }
        if (updateSTRAIGHTEVENRETURNSTATUS) {
            routeControl.setStraightEvenReturnStatus(1);
        }
        // Route totals are refilled from the stored invoice headers after all invoices are
        // written, and before the route, now with PocketPCStatus 2, is stored.
        pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans,
                routeControl
        );
        pdRouteControl.storeInfo(trans, routeControl);
        today = new Timestamp(System.currentTimeMillis());
        writeInLog(log,
                "Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " for "
                        + sdftLog.format(today)
                        + " is successfully imported!",
                1);

        return routeControl;
    }

}
