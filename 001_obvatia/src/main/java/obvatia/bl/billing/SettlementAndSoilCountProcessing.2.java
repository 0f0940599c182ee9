package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class SettlementAndSoilCountProcessing extends MethodObject {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
    private Session session;
    private DeliveryService deliveryService;
    IPDRouteControl pdRouteControl;
    IPDRoute pdRoute;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDInvoiceLine pdInvoiceLine;
    IPDARTransaction pdARTransaction;
    IPDARTransactionType pdARTransactionType;
    IPDCustomer pdCustomer;
    IPDDepartment pdDepartment;
    IPDDistributionPoint pdDistributionPoint;
    IPDSoilTicket pdSoilTicket;
    IPDReasonCode pdReasonCode;
    IPDRemitBatch pdRemitBatch;
    IPDTaxGroup pdTaxGroup;
    IPDInvoiceLineType pdInvoiceLineType;
    IPDPlant pdPlant;
    IPDStates pdStates;
    IPDProductListPerDistributionPoint pdPLPDP;
    IPDPackingNote pdPackingNote;
    IPDStop pdStop;
    IPDProductListPerCustomer pdProductListPerCustomer;
    IPDRagReason pdRagReason;
    IPDUniqueItem pdUniqueItem;
    IPDUniqueItemFlag pdUniqueItemFlag;
    IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    IPDNonUniqueItem pdNonUniqueItem;
    IPDCurrency pdCurrency;
    IPDBusinessUnit pdBusinessUnit;
    IPDWearerInventory pdWearerInventory;
    IPDUniqueItemNonPool pdUniqueItemNonPool;
    IPDCustomerBillingInfo pdCustomerBillingInfo;
    IPDCreditCardTransaction pdCreditCardTransaction;
    IPDCashApplication pdCashApplication;
    IPDContractPurchaseOrder pdContractPurchaseOrder;
    IPDRouteTransaction pdRouteTransaction;

    private boolean useRouteCheckInScreen; //set from the USEROUTECHECKINSCREEN setting at the start of the settlement

    /**
     * The route control objects have been culled from the selected route controls.
     * From this list, the invoice headers are read and settled.
     * @param routeControlList of objects of type RouteControl.
     */
    public ArrayList completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList<RouteControl> routeControlList, boolean bModuleBlueMartini)
            throws ServerArchipelException {
        Transaction trans = null;
        boolean bARTransForZeroInvoice = false;
        boolean bSettlementActive = false;
        boolean bUseTurnoverGroup = false;
        boolean bTaxDefinitionUS = false;
        ArrayList invoicesToBeExportedToPDF = null;
        int iWeeksWarnLossCharge = 0;
        int iProcessLossInSettlement = 0;
        int iWeeksLossGracePeriod = 0;
        int iRechargeLossAfterCredit = 0;
        Flag lossFlag = null;
        RemitBatch remitbatch = null;
        double dBatchTotalAmount = 0;

        try {

            trans = TransactionManager.getInstance().getTransaction(this.session);

            DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(session, trans);

            bARTransForZeroInvoice = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "ARTRANSFORZEROINVOICE");
            bSettlementActive = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "SETTLEMENTACTIVE");
            bUseTurnoverGroup = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "USETURNOVERGROUP");
            iWeeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "WEEKSWARNLOSSCHARGE");
            iProcessLossInSettlement = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "PROCESSLOSSINSETTLEMENT");
            iWeeksLossGracePeriod = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "WEEKSLOSSGRACEPERIOD");
            iRechargeLossAfterCredit = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "RECHARGELOSSAFTERCREDIT");

            useRouteCheckInScreen = false;
            try {
                useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                        "USEROUTECHECKINSCREEN");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error retrieving system setting USEROUTECHECKINSCREEN !");
            }

            lossFlag = AppServer.getInstance().getAutoFlag(trans, 14,
                    (session == null || getActualBusinessUnit() == null
                    || getActualBusinessUnit().getPlant() == null) ? -1L
                    : getActualBusinessUnit().getPlant().getID());

            bTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
            boolean bModuleVariableService = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
            boolean bModuleContractPO = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
            
            //compute the statuses
            long go_statusCancelledInvoiceID = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
            Status go_statusCancelledInvoice = new Status(go_statusCancelledInvoiceID);
            long go_statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
            Status go_statusSettledInvoice = new Status(go_statusSettledInvoiceID);
            boolean bModuleCreditCard = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDINTERFACE");
            
            //get the C5 type id to be reused if a credit card pay is defined
            long gl_ARTransactionTypeC5 = pdARTransactionType.getARTransactionType(trans, "C", 5).getID();

            //this value does not change
            int iNumberOfRouteControls = routeControlList.size();
            //determine the value for the progress bar
            int iNumberOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(trans, routeControlList) +
                    iNumberOfRouteControls * (bSettlementActive ? 2 : 1) +
                    iNumberOfRouteControls * (useRouteCheckInScreen ? 1 : 0);
            proxyPL.setNoOfUnitsBar(iNumberOfProgressBars);

            RouteControl currentRC = null;
            long currentRouteControlID;
            Iterator itRC = routeControlList.iterator();
            InvoiceHeader invoice;
            Iterator itl;
            InvoiceLine line;
            InvoiceLineProduct invoiceline;
            String referenceNumber;
            ArrayList wearerInventoriesChargedForLoss;
            ArrayList wearerInv;
            ArrayList invoiceLinesAdj;
            ArrayList wiLinesForRagInBatchOrMakeCOG;
            ArrayList wiLinesForMakeCOGGracePeriod;
            ArrayList allReasonCodes;
            BusinessUnit theOnlyBU;
            BusinessUnit processBU;
            ReasonCode reasonCode;
            ArrayList taxGroups;
            ArrayList taxAuthoritiesUS;
            ArrayList states;

            TurnoverGroup[] turnoverGroups;
            //turnover group for credit squeeze
            TurnoverGroup gCSqueeze;

            TurnoverGroup[] subType6er;
            ArrayList subTypes6;
            ArrayList invoiceLineTypes;
            boolean generateARTransaction;
            boolean openInvoicesArePaid;
            boolean moveInvoice;
            boolean bSkip;
            boolean invoiceNotSettled;
            boolean completeSettlement;
            CustomerLink billToCustomer;
            CustomerLink delToCustomer;
            String customerName;
            boolean sendByEmail;
            long arTransID;
            long arTransIDForInvoiceD1;
            long packingNoteIDForSpecialOrder;
            SelectionCriteria sc;
            ArrayList invoiceHeaders;
            Iterator it;
            ARTransaction arTrans;
            CashApplication cashapplication;

            while (itRC.hasNext()) {
                currentRC = (RouteControl) itRC.next();

                bSkip = false;
                arTransID = 0L;
                arTransIDForInvoiceD1 = 0L;
                billToCustomer = new CustomerLink();
                delToCustomer = new CustomerLink();

                //needed for the charge reverse to process lost items, if necessary
                ReasonCode reasonCodeProcessLostItems = null;
                sc = new SelectionCriteria();
                sc.addCondition("processlostitems", 1, "Y", 9);
                ArrayList list = pdReasonCode.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    reasonCodeProcessLostItems = (ReasonCode) list.get(0);
                }

                //needed for the processing of the lost items, if necessary
                RagReason ragReasonProcessLostItems = null;
                sc.resetConditions();
                sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
                list = pdRagReason.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    ragReasonProcessLostItems = (RagReason) list.get(0);
                }

                ARTransactionType arType = new ARTransactionType();
                long arTypeD1ID = 0L;
                long arTypeC5ID = 0L;
                String arTypeD1 = "";
                String arTypeC5 = "";
                //retrieve the D1 and C5 ARTransactionTypes
                ArrayList arTypes = pdARTransactionType.getCollection(trans, null);
                Iterator itat = arTypes.iterator();
                while (itat.hasNext()) {
                    ARTransactionType ar = (ARTransactionType) itat.next();
                    if (ar.getDebitCredit().equals("D") && ar.getTypeNumber() == 1) {
                        arTypeD1ID = ar.getID();
                        arTypeD1 = ar.getFactoryDescription();
                    }
                    if (ar.getDebitCredit().equals("C") && ar.getTypeNumber() == 5) {
                        arTypeC5ID = ar.getID();
                        arTypeC5 = ar.getFactoryDescription();
                    }
                }

                DistributionPoint dip = new DistributionPoint();
                long dipID = 0L;
                Product product = new Product();
                SizeDefinition size = new SizeDefinition();
                FinishingMethod finMethod = new FinishingMethod();
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                RentalQuantityAdjustment rentQty = null;
                DeliveryVariations delVar = null;
                if (!useRouteCheckInScreen) {
                    rentQty = new RentalQuantityAdjustment();
                    rentQty.setProductListPerDistributionPoint(plpdp);
                    rentQty.setRemark(null);
                    delVar = new DeliveryVariations();
                    delVar.setDistributionPoint(dip);
                    delVar.setProduct(product);
                    delVar.setSizeDefinition(size);
                    delVar.setFinishingMethod(finMethod);
                    delVar.setFixedAmount(false);
                    delVar.setReference(null);
                    // A C5 credit needs the D1 debit ID captured here; the original
                    // ARTransactionType is reused and re-pointed by setID below, so these are IDs
                    // only and both stay 0 if no matching type exists.
                    delVar.setProcessed(false);
                    delVar.setPackingNote(null);
                    delVar.setCauseNote(null);
                }

                currentRouteControlID = currentRC.getID();

                //we need to put a lock on the invoiceheader and invoiceLine tables, in order to avoid duplicates !!!
                //we also need to put a lock on the routeControl !!!
                pdInvoiceHeader.lockInvoiceHeadersAndLines(trans, currentRouteControlID);
                pdRouteControl.lockRouteControl(trans, currentRouteControlID);
                if (bSettlementActive) {
                    pdPackingNote.lockPackingNotes(trans, currentRouteControlID);
                }

                // The route control is reloaded after the lock, so the passed-in object's possibly
                // stale state is not used.
                currentRC = new RouteControl(currentRouteControlID);
                pdRouteControl.loadInfo(trans, currentRC);
                pdRouteControl.loadDetails(trans, currentRC);
                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_33") + " "
                        + currentRC.getRoute().getRouteNumber() + " "
                        + ABSUtil.getDefaultDateFormat().format(currentRC.getDrivingDate()));

                sc.resetConditions();
                allReasonCodes = pdReasonCode.getCollection(trans, sc);
                theOnlyBU = null;
                processBU = null;
                ArrayList allBUs = pdBusinessUnit.getCollection(trans, null);
                if (allBUs != null && allBUs.size() == 1) {
                    //only one business unit exists, so it becomes the processBU for the AR transactions
                    theOnlyBU = (BusinessUnit) allBUs.get(0);
                }

                sc.resetConditions();
                sc.addCondition("routeControl", 1, Long.valueOf(currentRouteControlID), 9);

                //add extra condition for the contract PO settlement
                if (bModuleContractPO) {
                    sc.addCondition("status", 2, Long.valueOf(go_statusSettledInvoiceID), 9);
                }

                invoiceHeaders = pdInvoiceHeader.getCollection(trans, sc, true);

                completeSettlement = true;

                if (invoiceHeaders != null && invoiceHeaders.size() > 0) {

                    taxGroups = null;
                    taxAuthoritiesUS = null; //if bTaxDefinitionUS is true
                    states = null; //if bTaxDefinitionUS is true

                    // Turnover groups are indexed directly by invoice line type number, so every
                    // type number must be below 33; subtype 6 numbers must be below 10.
                    turnoverGroups = new TurnoverGroup[33];
                    gCSqueeze = null;

                    //variable service repair: the subtypes are collected before the invoice header loop
                    subType6er = null;
                    subTypes6 = null;
                    invoiceLineTypes = null;
                    if (bModuleVariableService) {
                        try {
                            subTypes6 = pdInvoiceLineType.getInvoiceLineSubtypePerType(trans, 6L);
                        } catch (Exception c) {
                            proxyPL.setMessage("\t\t" + c.getMessage());
                        }
                        subType6er = new TurnoverGroup[10];
                    }

                    if (bUseTurnoverGroup) {
                        try {
                            if (bTaxDefinitionUS) {
                                states = pdStates.getCollection(trans, null);
                                if (states != null && states.size() != 0) {
                                    Iterator its = states.iterator();
                                    States st;
                                    String msg = "";
                                    while (its.hasNext()) {
                                        st = (States) its.next();
                                        if (st.getTurnoverGroup() == null) {
                                            msg = msg + resSettlement.getString("msgCompleteSettlement_1")
                                                    + " " + st.getCode() + " " + res.getString("msgis_not_defined") + "\n";
                                        }
                                    }

                                    if (!msg.equals("")) {
                                        // Every invoice of the route is flagged with reject reason
                                        // 3 before aborting when any state lacks a turnover group.
                                        pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invoiceHeaders, 3);
                                        throw new ServerArchipelException(msg, "");
                                    }
                                }
                            } else {

                                taxGroups = pdTaxGroup.loadTaxGroupsForAllCountries(trans);

                                if (taxGroups == null || taxGroups.size() == 0) {
                                    throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                                }

                                Iterator itt = taxGroups.iterator();
                                TaxGroup tg;
                                StringBuilder msgBuilder = new StringBuilder("");
                                String msg = "";
                                while (itt.hasNext()) {
                                    tg = (TaxGroup) itt.next();
                                    if (tg.getTurnoverGroup() == null && tg.getNotAllocatableTurnoverGroup() == null) {
                                        ABSUtil.concatenateStringsToStringBuilder(msgBuilder, new String[] {res.getString("msgTurnover_group_for"), " ", tg.getCode(), ", ", res.getString("msgTurnover_group_for_country"), " ", tg.getCountry().getCode(), " ", res.getString("msgis_not_defined"), "\n",
                                            res.getString("msgTurnover_group_for1"), " ", tg.getCode(), ", ", res.getString("msgTurnover_group_for_country"), " ", tg.getCountry().getCode(), " ", res.getString("msgis_not_defined"), "\n"});
                                    }
                                }
                                msg = msgBuilder.toString();
                                if (!msg.equals("")) {
                                    throw new ServerArchipelException(msg, "");
                                }
                            }

                            //check if a turnovergroup is defined for a credit squeeze status of the plant
                            if (!bTaxDefinitionUS) {
                                gCSqueeze = (TurnoverGroup) pdPlant.creditSqueezeTGOfBU(trans, getActualBusinessUnit().getID());
                                if (gCSqueeze == null) {
                                    throw new ServerArchipelException(res.getString("msgTurnover_group_forCreditSqueeze"), "");
                                }
                            }

                            InvoiceLineType iilt;

                            iilt = new InvoiceLineType();
                            sc.resetConditions();
                            invoiceLineTypes = pdInvoiceLineType.getCollection(trans, null);
                            if (invoiceLineTypes == null || invoiceLineTypes.size() == 0) {
                                throw new ServerArchipelException(res.getString("msgNo_invoice_line"), "");
                            }

                            for (int i = 0; i < turnoverGroups.length; i++) {
                                turnoverGroups[i] = null;
                            }
                            Iterator itlt = invoiceLineTypes.iterator();
                            while (itlt.hasNext()) {
                                iilt = (InvoiceLineType) itlt.next();
                                pdInvoiceLineType.loadInfo(trans, iilt);
                                turnoverGroups[iilt.getType()] = iilt.getTurnoverGroup();
                            }
                            if (bModuleVariableService && subType6er != null) {
                                for (int i = 0; i < subType6er.length; i++) {
                                    subType6er[i] = null;
                                }
                                Iterator ilsubtypeit = subTypes6.iterator();
                                while (ilsubtypeit.hasNext()) {
                                    InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit.next();
                                    subType6er[(int) ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
                                }
                            }

                        } catch (Exception ex) {
                            proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_2") + "\n" + ex.getMessage());
                            throw ex;
                        }
                    }

                    it = invoiceHeaders.iterator();
                    wiLinesForRagInBatchOrMakeCOG = new ArrayList();
                    wiLinesForMakeCOGGracePeriod = new ArrayList();
                    while (it.hasNext()) {
                        arTrans = new ARTransaction();
                        invoice = (InvoiceHeader) it.next();
                        invoiceNotSettled = false;
                        pdInvoiceHeader.getInvoiceExtraInfo(trans, invoice);
                        invoiceLinesAdj = null;
                        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
                        reasonCode = null;
                        generateARTransaction = true;
                        openInvoicesArePaid = false;
                        wiLinesForRagInBatchOrMakeCOG.clear();
                        wiLinesForMakeCOGGracePeriod.clear();

                        moveInvoice = false;

                        pdInvoiceHeader.loadInfo(trans, invoice);

                        // No AR transaction is made for an already settled invoice, or for a zero
                        // amount unless ARTRANSFORZEROINVOICE is set.
                        if ((invoice.getPayThisAmount() == 0 && !bARTransForZeroInvoice) || invoice.getStatus().getID() == go_statusSettledInvoiceID) {
                            generateARTransaction = false;
                        }

                        if (invoice.getAdjustmentReason() != null) {
                            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());

                            // The cancelInvoice values drive everything below: 0 clears the
                            // adjustment, 1 and 2 cancel without an AR transaction (2 also
                            // restores put-up), 3 moves the invoice to another route and 4 leaves
                            // it untouched.
                            if (reasonCode.getCancelInvoice() == 3 || reasonCode.getCancelInvoice() == 4) {
                                //the invoice is moved to another route
                                moveInvoice = true;
                            }

                            if (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2) {
                                //cancel invoice but do not generate ARTransaction
                                generateARTransaction = false;
                            }
                        }

                        customerName = invoice.getCustomer().getName();
                        pdCustomer.loadCustomerInfoForInvoice(trans, invoice.getCustomer());
                        invoice.getCustomer().setLegalName(customerName);

                        if (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                            pdCustomerBillingInfo.loadInfo(trans, invoice.getCustomer().getDebtor().getCustomerBillingInfo());
                            if (invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                                invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
                            }
                        }

                        //packing note of a special order for this invoice, if any
                        packingNoteIDForSpecialOrder = -1;
                        try {
                            packingNoteIDForSpecialOrder =
                                    pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(trans, invoice.getID(), 5);
                        } catch (Exception eee) {
                        }

                        if (invoice.getAdjustmentReason() != null) {
                            if (moveInvoice) {
                                if (reasonCode.getCancelInvoice() == 3) {

                                    pdRouteControl.loadInfo(trans, invoice.getRouteControl());
                                    pdBusinessUnit.loadInfo(trans, invoice.getInvoiceBusinessUnit());

                                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(trans,
                                            invoice.getInvoiceBusinessUnit().getPlant().getID(), invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());

                                    if (newRouteControl == null) {
                                        throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_31"), "");
                                    }

                                    long deliveyPointID = -1;
                                    long contactPersonID = -1;
                                    int deliveryFee = 0;

                                    if (invoice.getStop() != null) {
                                        pdStop.loadInfo(trans, invoice.getStop());
                                        if (invoice.getStop().getDeliveryPoint() != null) {
                                            deliveyPointID = invoice.getStop().getDeliveryPoint().getID();
                                        }
                                        if (invoice.getStop().getContactPerson() != null) {
                                            contactPersonID = invoice.getStop().getContactPerson().getID();
                                        }
                                        deliveryFee = invoice.getStop().getDeliveryFee();
                                    }

                                    Stop stop = pdStop.getStopForCustomerForRoute(trans, newRouteControl.getID(),
                                            invoice.getCustomer().getID(), deliveyPointID, contactPersonID, deliveryFee);

                                    pdRoute.loadInfo(trans, newRouteControl.getRoute());

                                    // A moved invoice goes back to its pre-billed amount with no
                                    // adjustment, and its soil tickets and any special-order
                                    // packing note follow it to the new stop.
                                    invoice.setPayThisAmount(invoice.getPreBilledAmount());
                                    invoice.setAdjustmentReason(null);
                                    pdInvoiceHeader.updateInvoiceHeaderRouteControl(trans, invoice, newRouteControl, stop);

                                    pdSoilTicket.updateRouteControl(trans, invoice.getInvoiceNumber(), newRouteControl, stop);

                                    try {
                                        if (packingNoteIDForSpecialOrder > 0) {
                                            stop.getRouteControl().setRoute(newRouteControl.getRoute());
                                            pdPackingNote.updatePackingNoteWithStop(trans, packingNoteIDForSpecialOrder, stop);
                                        }
                                    } catch (Exception eee) {
                                    }

                                } else if (reasonCode.getCancelInvoice() == 4) {
                                }
                            } else {
                                // Non-move adjustments detach the invoice and its soil tickets
                                // from this route control before the cancel handling.
                                invoice.setRouteControl(null);
                                pdSoilTicket.disconnectSoilTicketFromRouteControl(trans, invoice.getInvoiceNumber(), invoice.getCustomer().getID());

                                //remove the adjustment reason and make the PayThisAmount the preBillAmount
                                if (reasonCode.getCancelInvoice() == 0) {
                                    invoice.setAdjustmentReason(null);
                                    invoice.setPayThisAmount(invoice.getPreBilledAmount());
                                }
                                if (reasonCode.getCancelInvoice() == 2) {
                                    pdInvoiceHeader.restorePutUpForInvoice(trans, invoice.getID());
                                }

                                if (reasonCode.getCancelInvoice() == 1 ||
                                        reasonCode.getCancelInvoice() == 2) {
                                    invoice.setStatus(go_statusCancelledInvoice);
                                    pdInvoiceHeader.cleanAdditionalInfo(trans, invoice.getID());
                                }
                            }
                        } else {
                            if (bUseTurnoverGroup) {
                                if (bTaxDefinitionUS) {
                                    Customer c = invoice.getCustomer();
                                    pdInvoiceHeader.loadInfo(trans, invoice);
                                    invoice.setCustomer(c);
                                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(trans, invoice);
                                } else {
                                    if (taxGroups != null) {
                                        taxGroups.clear();
                                    }
                                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(trans, invoice.getCustomer().getCountry().getID());
                                    if (taxGroups == null || taxGroups.size() == 0) {
                                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                                    }
                                }

                            }
                            pdCurrency.loadInfo(trans, invoice.getCurrency());

                            dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(trans,
                                    pdDepartment.getFirstDepartmentOfCustomer(trans, invoice.getCustomer().getID())));
                            pdDistributionPoint.loadInfo(trans, dip);

                            sendByEmail = (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null &&
                                    (invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail()
                                    || invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByFax()));
                            if (sendByEmail && invoice.getPayThisAmount() != 0) {
                                invoice.setEmailStatus(3);
                            }

                            if (!invoice.getCustomer().isChargeLossCharge()) {
                                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(trans,
                                        invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), iWeeksWarnLossCharge,
                                        (iProcessLossInSettlement > 0));
                                if (al != null && al.size() > 0) {
                                    //mark also the non-unique items when the loss charge is processed
                                    pdUniqueItemNonPool.updateChargedForLoss(trans, al, null, null);
                                    pdNonUniqueItem.updateChargedForLoss(trans, al, null, null);

                                    if (iProcessLossInSettlement > 0) {
                                        //negative wearer inventories are processed at once, the others are collected
                                        Iterator itt = al.iterator();
                                        WearerInventory wi;
                                        while (itt.hasNext()) {
                                            wi = (WearerInventory) itt.next();
                                            // A negative max inventory is processed at once with a
                                            // back-dated date of the invoice date minus the
                                            // warning weeks (for example 4 weeks gives 28 days
                                            // earlier); other inventories are batched after the
                                            // invoice.
                                            if (wi.getMaxInventory() < 0) {

                                                ArrayList wiList = new ArrayList();
                                                wiList.add(Long.valueOf(wi.getID()));

                                                // PROCESSLOSSINSETTLEMENT 1 rags the items in a
                                                // batch, 2 turns them into COG, and 0 only charges.
                                                if (iProcessLossInSettlement == 1) {
                                                    if (ragReasonProcessLostItems == null) {
                                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                                    }

                                                    pdUniqueItem.ragInBatch(trans, wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));

                                                    pdNonUniqueItem.ragInBatch(trans, wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));

                                                } else if (iProcessLossInSettlement == 2) {
                                                    pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiList, reasonCodeProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                }
                                            } else {
                                                wiLinesForRagInBatchOrMakeCOG.add(Long.valueOf(wi.getID()));
                                            }
                                        }
                                    }
                                }
                            }
                            sc.resetConditions();
                            sc.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
                            ArrayList invoiceLines = pdInvoiceLine.getCollection(trans, sc);

                            if (invoiceLines != null && invoiceLines.size() > 0) {
                                double invoicePayThisAmount = 0;
                                itl = invoiceLines.iterator();
                                while (itl.hasNext()) {
                                    bSkip = false;
                                    line = (InvoiceLine) itl.next();
                                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode()
                                            + "/" + line.getDescription());
                                    if (bUseTurnoverGroup) {
                                        try {
                                            //service repair processing
                                            if (bModuleVariableService && (int) line.getInvoiceLineType().getID() == 6) {
                                                pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans, line, taxGroups,
                                                        bTaxDefinitionUS, turnoverGroups, invoice.getCustomer(), invoice.getCurrency(), true,
                                                        false, true, taxAuthoritiesUS, subType6er);
                                            } else {
                                                pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans, line, taxGroups,
                                                        bTaxDefinitionUS, turnoverGroups, invoice.getCustomer(), invoice.getCurrency(), true,
                                                        false, true, taxAuthoritiesUS);
                                            }
                                        } catch (Exception exX) {
                                            proxyPL.setMessage("\t\t" + exX.getMessage());
                                            throw exX;
                                        }
                                    }
                                    if (line instanceof InvoiceLineProduct) {
                                        invoiceline = (InvoiceLineProduct) line;
                                        if (invoice.getStatus().getID() != go_statusCancelledInvoice.getID() &&
                                                invoiceline.getInvoiceLineType().getID() == 9L &&
                                                invoiceline.getInvoiceLineSubType() != 16L &&
                                                invoiceline.isExtend()) {
                                            referenceNumber = null;
                                            if (invoiceline.getWearerEmployment() != null) {
                                                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
                                            }

                                            //first we check if the wearer inventories which have been charged can be made active again
                                            wearerInventoriesChargedForLoss = pdInvoiceLine.getWearerInventoriesToCreditLossChargeLine(trans,
                                                    invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    ((invoiceline.getWearerEmployment() != null) ? invoiceline.getWearerEmployment().getID() : 0L));
                                            if (wearerInventoriesChargedForLoss != null && wearerInventoriesChargedForLoss.size() > 0) {
                                                wearerInv = pdWearerInventory.fillInfoForWearerInv(trans, wearerInventoriesChargedForLoss);

                                                // A credited loss charge reactivates the
                                                // inventories: with mode 1 on any negative billed
                                                // adjustment, with mode 0 only when the net billed
                                                // quantity is zero.
                                                if ((iRechargeLossAfterCredit == 1 && invoiceline.getAdjustmentBilledQty() < 0) ||
                                                        (iRechargeLossAfterCredit == 0 && (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty()) == 0)) {
                                                    pdUniqueItemNonPool.updateChargedForLossToNo(trans, wearerInv, null);
                                                    pdNonUniqueItem.updateChargedForLossToNo(trans, wearerInv, null);
                                                    pdWearerInventory.updateLossInvoiceLine(trans, wearerInv, true);
                                                    pdUniqueItem.updateLossInvoiceLine(trans, wearerInv, invoice.getInvoiceDate(), true);
                                                }
                                            }

                                            ArrayList al = pdInvoiceLine.processLossInvoiceLine(trans,
                                                    invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    invoiceline.getFinishingMethod().getID(), ((invoiceline.getWearerEmployment() != null) ? invoiceline.getWearerEmployment().getID() : 0L),
                                                    invoice.getInvoiceDate(),
                                                    invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty(),
                                                    invoiceline.getInvoiceLineSubType(),
                                                    invoiceline.getRelatedProduct(),
                                                    referenceNumber, iProcessLossInSettlement, (iWeeksLossGracePeriod == 0 ? false : true), invoice.getInvoiceType() == 2, invoiceline.getID());
                                            if (al != null && al.size() > 0) {

                                                // Subtypes 36 and 39 process the lost items right
                                                // away; other loss lines wait in the grace-period
                                                // list or the end-of-invoice batch list.
                                                if (invoiceline.getInvoiceLineSubType() == 36L ||
                                                        invoiceline.getInvoiceLineSubType() == 39L) {

                                                    if (iProcessLossInSettlement > 0 && reasonCodeProcessLostItems == null) {
                                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                                    }

                                                    if (iProcessLossInSettlement == 1) {
                                                        if (ragReasonProcessLostItems == null) {
                                                            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                                        }

                                                        pdUniqueItem.ragInBatch(trans, al, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                        pdNonUniqueItem.ragInBatch(trans, al, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                    } else if (iProcessLossInSettlement == 2) {
                                                        pdUniqueItem.makeCOGFromCompleteSettlement(trans, al, reasonCodeProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                    }
                                                    //set the loss flag for the replaced items
                                                    if (lossFlag != null) {
                                                        pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(trans, invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
                                                    }
                                                    pdUniqueItemFixedInfo.updateLossChargeDate(trans, invoiceline.getID(), invoice.getInvoiceDate());
                                                    if (invoiceline.getWearerEmployment() != null) {
                                                        if (invoiceline.isExtend()) {
                                                            Iterator alit = al.iterator();
                                                            long wan_ID;
                                                            while (alit.hasNext()) {
                                                                wan_ID = ((Long) alit.next()).longValue();
                                                                pdWearerInventory.updateQtytoBeReturned(trans, wan_ID, invoiceline.getInvoiceLineSubType() ==
                                                                        36L, invoiceline.getBilledQty());
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    pdUniqueItemFixedInfo.updateLossChargeDate(trans, invoiceline.getID(), invoice.getInvoiceDate());
                                                    if (iWeeksLossGracePeriod != 0) {
                                                        wiLinesForMakeCOGGracePeriod.addAll(al);
                                                    } else {
                                                        wiLinesForRagInBatchOrMakeCOG.addAll(al);
                                                    }
                                                }
                                            }
                                        }
                                        //always check if we have a delivered qty adjustment
                                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                                if (invoiceLinesAdj == null) {
                                                    invoiceLinesAdj = new ArrayList();
                                                }
                                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                                pdInvoiceLine.loadInfo(trans, il);
                                                invoiceLinesAdj.add(il);
                                            } else {
                                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                                            }
                                        }

                                        ArrayList invoiceLineAdj = invoiceline.getAllAdjustments();

                                        //one entry for the adjustment reason on line level, if any, plus one per adjustment
                                        int sizevector = (invoiceline.getAdjustmentReason() != null) ? 1 : 0;
                                        sizevector += (invoiceLineAdj != null) ? invoiceLineAdj.size() : 0;
                                        long[] adjID = new long[sizevector];
                                        int[] qty = new int[sizevector];
                                        Date[] dtStart = new Date[sizevector];
                                        Date[] dtEnd = new Date[sizevector];
                                        int startIndex = 0;
                                        invoicePayThisAmount += invoiceline.getAmount();

                                        if (invoiceline.getAdjustmentReason() != null) {
                                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                                            // A line-level adjustment is dated one week after the
                                            // invoice date, for both start and end.
                                            dtStart[startIndex] = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);
                                            dtEnd[startIndex] = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);

                                            invoicePayThisAmount += invoiceline.getAdjustmentAmount();
                                            startIndex++;
                                        }
                                        for (int i = startIndex; i < sizevector; i++) {
                                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                                        }

                                        if (invoiceline.getProduct() == null || invoiceline.getSizeDefinition() == null || invoiceline.getFinishingMethod() == null) {
                                            bSkip = true;
                                        }

                                        //verify if the product is inserted in the product list per distribution point
                                        if (sizevector > 0 && !bSkip) {
                                            product.setID(invoiceline.getProduct().getID());
                                            size.setID(invoiceline.getSizeDefinition().getID());
                                            finMethod.setID(invoiceline.getFinishingMethod().getID());
                                            // Related-product lines 1 and 2 of type 1 skip the
                                            // distribution-point product-list check.
                                            if ((invoiceline.getRelatedProduct() != 1 ||
                                                    invoiceline.getInvoiceLineType().getID() != 1L) &&
                                                    (invoiceline.getRelatedProduct() != 2 ||
                                                    invoiceline.getInvoiceLineType().getID() != 1L)) {
                                                plpdp.setID(pdPLPDP.getPLPDPID(trans, dip.getID(),
                                                        invoiceline.getProduct().getID(),
                                                        invoiceline.getSizeDefinition().getID(),
                                                        invoiceline.getFinishingMethod().getID()));
                                                if (plpdp.getID() < 0) {
                                                    bSkip = true;
                                                    proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " " +
                                                            dip.getDistributionPointNumber() +
                                                            "/" + invoiceline.getProduct().getCode() +
                                                            "/" + invoiceline.getSizeDefinition().getCode() +
                                                            "/" + invoiceline.getFinishingMethod().getCode());
                                                    // Continue skips the contract PO checks for this
                                                    // line as well, yet the invoice can still settle.
                                                    continue;
                                                }
                                            }
                                        }

                                        if (!bSkip) {
                                            for (int i = 0; i < sizevector; i++) {
                                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                                if (!useRouteCheckInScreen) {
                                                    rentQty.setReasonCode(reasonCode);
                                                    rentQty.setQuantity(qty[i]);
                                                    rentQty.setAdjustmentDate(new Date(System.currentTimeMillis()));

                                                    delVar.setAdjustmentReason(reasonCode);
                                                    delVar.setAmount(qty[i]);
                                                    delVar.setDeliveryDate(dtStart[i]);
                                                    delVar.setOrigin(8);
                                                    delVar.setUpdateRentQty(true);
                                                }
                                                if (invoiceline.getProduct().getTypeOfMerchandise() == 1) {

                                                    //invoice correction: update the delivered amount
                                                    if (reasonCode.getInventoryTrigger() == 1) {
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                                        pdInvoiceHeader.updateDeliveredAmountForInvoice(trans,
                                                                invoice.getID(),
                                                                invoiceline.getProduct().getID(),
                                                                invoiceline.getSizeDefinition().getID(),
                                                                invoiceline.getFinishingMethod().getID(),
                                                                invoiceline.getAdjustmentBilledQty());
                                                        if (!useRouteCheckInScreen) {
                                                            updateRentalQtyAdjustment(trans, rentQty);
                                                        }
                                                    }
                                                    if (reasonCode.getInventoryTrigger() == 2) {
                                                        if (!useRouteCheckInScreen) {
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                                            updateDeliveryVariations(trans, delVar);
                                                        }
                                                    }
                                                    if (!useRouteCheckInScreen &&
                                                            reasonCode.getInventoryTrigger() == 3
                                                            && (invoiceline.getInvoiceLineType().getID() != 1L ||
                                                            invoiceline.getRelatedProduct() != 2)) {

                                                        if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1L) {
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                                        } else {
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                            updateDeliveryVariations(trans, delVar);
                                                        }
                                                        //here we introduce the outflow
                                                        delVar.setDeliveryDate(dtEnd[i]);
                                                        delVar.setAmount(-delVar.getAmount());
                                                        updateDeliveryVariations(trans, delVar);
                                                    }

                                                    if (!useRouteCheckInScreen && reasonCode.getInventoryTrigger() == 4) {
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                                        updateDeliveryVariations(trans, delVar);

                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                                        pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(trans,
                                                                invoice.getCustomer().getID(),
                                                                invoiceline.getProduct().getID(),
                                                                invoiceline.getSizeDefinition().getID(),
                                                                invoiceline.getFinishingMethod().getID(),
                                                                qty[i],
                                                                dtStart[i]);
                                                    }
                                                    if (!useRouteCheckInScreen && reasonCode.getInventoryTrigger() == 6) {
                                                        // Trigger 6 books the variation today with origin 7
                                                        // and no rental quantity update; the shared delVar
                                                        // keeps these settings for later lines only until
                                                        // they are overwritten.
                                                        delVar.setUpdateRentQty(false);
                                                        delVar.setOrigin(7);
                                                        delVar.setDeliveryDate(new Date(System.currentTimeMillis()));
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                                        updateDeliveryVariations(trans, delVar);
                                                    }
                                                }

                                                if ((invoiceline.getProduct().getTypeOfMerchandise() == 1
                                                        || invoiceline.getProduct().getTypeOfMerchandise() == 3) &&
                                                        reasonCode.getInventoryTrigger() == 10 && !useRouteCheckInScreen) {
                                                    delVar.setUpdateRentQty(false);
                                                    proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                                    updateDeliveryVariations(trans, delVar);
                                                }
                                            }
                                        }
                                    } else {
                                        invoicePayThisAmount += line.getAdjustmentAmount() + line.getAmount();
                                    }

                                    String iltDescription = "";
                                    if ((invoiceLineTypes != null) && (invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1)) {
                                        iltDescription = ((InvoiceLineType) invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType()))).getFactoryDescription();
                                    }
                                    if (!bSkip) {
                                        if (bModuleContractPO && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                                            String message = resSettlement.getString("msgCompleteSettlement_42") + " " + resSettlement.getString("msgCompleteSettlement_34") + " " + invoice.getInvoiceNumber()
                                                    + " " + resSettlement.getString("msgCompleteSettlement_35") + " "
                                                    + invoice.getCustomer().getNumber() + " " + resSettlement.getString("msgCompleteSettlement_36") + " "
                                                    + iltDescription + " " + line.getCode();
                                            // When a PO is required but missing, the invoice is
                                            // rejected with reason 1 and left unsettled, and the
                                            // route gets settlement status 4.
                                            if (invoice.getCustomer().getPoRequired() == 1 && line.getContractPO() == null) {
                                                //cannot be processed: the invoice is rejected for the settlement
                                                invoice.setSettlementRejectReason(1);
                                                ArrayList invHeaders = new ArrayList();
                                                invHeaders.add(invoice);
                                                pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invHeaders, 1);
                                                proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_38"));
                                                invoiceNotSettled = true;
                                                bSkip = true;
                                                continue;
                                            }
                                            if (line.getContractPO() != null) {
                                                pdContractPurchaseOrder.loadInfo(trans, line.getContractPO());
                                                if (line.getContractPOLine() != null) {
                                                    loadContractPOLineFromList(trans, line.getContractPOLine());
                                                    if (line.getContractPOLine().getPrice() != line.getPrice()) {
                                                        invoice.setSettlementRejectReason(2);
                                                        ArrayList invHeaders = new ArrayList();
                                                        invHeaders.add(invoice);
                                                        pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invHeaders, 2);
                                                        proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_39"));
                                                        invoiceNotSettled = true;
                                                        bSkip = true;
                                                    }
                                                }
                                                double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();

                                                // An overrun of the PO value either blocks the
                                                // invoice (close action 0) or only warns (close
                                                // action 1); the PO invoiced amount is raised only
                                                // when the line is not skipped.
                                                if (line.getContractPO().getInvoicedAmount() + amount > line.getContractPO().getValue()) {
                                                    if (line.getContractPO().getCloseAction() == 0) {
                                                        proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " "
                                                                + line.getContractPO().getPurchaseOrderNumber() + " " + resSettlement.getString("msgCompleteSettlement_41"));
                                                        invoiceNotSettled = true;
                                                        bSkip = true;
                                                    } else if (line.getContractPO().getCloseAction() == 1) {
                                                        proxyPL.setWarningMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " "
                                                                + line.getContractPO().getPurchaseOrderNumber());
                                                    }
                                                }
                                                if (!bSkip) {
                                                    pdContractPurchaseOrder.updateInvoicedAmount(trans, line.getContractPO().getID(), line.getContractPO().getInvoicedAmount() + amount);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Unsettled invoices skip their AR transaction, status change and
                            // store, but the rest of the route is still processed.
                            if (invoiceNotSettled) {
                                completeSettlement = false;
                                continue;
                            }

                            if (generateARTransaction) {
                                pdRoute.loadInfo(trans, currentRC.getRoute());

                                proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));

                                arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                                billToCustomer.setID(invoice.getDebtor().getID());
                                delToCustomer.setID(invoice.getCustomer().getID());

                                arTrans.setBillToCustomerLinK(billToCustomer);
                                arTrans.setDelToCustomerLink(delToCustomer);
                                arTrans.setArtransactionDate(currentRC.getDrivingDate());
                                arTrans.setCurrency(invoice.getCurrency());
                                arTrans.setRoute(currentRC.getRoute());
                                arTrans.setInvoiceHeader(invoice);
                                arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                                arTrans.setRemitBatch(null);
                                arTrans.setExportStatus(0);
                                arTrans.setProcessBusinessUnitID(getActualBusinessUnit());

                                // With exactly one business unit it always serves as the process
                                // BU; otherwise it is looked up per invoice, falling back to the
                                // current unit.
                                processBU = theOnlyBU != null ? theOnlyBU : pdInvoiceHeader.getProcessBUForARTransaction(trans, invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID());
                                if (processBU == null) {
                                    processBU = getActualBusinessUnit();
                                }
                                if (invoice.getRealCollectionType() == 1) {
                                    //add cash payment
                                    arTrans.setPaymenttype(0);
                                    if (invoice.getCheckNumber() == null) {
                                        arTrans.setRemitIdentification("Settlement");
                                    } else {
                                        arTrans.setRemitIdentification(invoice.getCheckNumber());
                                    }
                                    if (bModuleBlueMartini && currentRC.getRoute().getRouteNumber() == 1000L
                                            && invoice.getFormLayoutCode().equals("BM")) {
                                        arTrans.setRemark(invoice.getAcceptGiroReference());
                                    } else {
                                        arTrans.setRemark("Payment by route");
                                    }
                                } else {
                                    arTrans.setPaymenttype(1);
                                }

                                //debit the customer
                                arTrans.setDebitCredit("D");
                                arType.setID(arTypeD1ID);
                                arTrans.setARTransactionType(arType);
                                arTrans.setAmount(invoice.getPayThisAmount());
                                arTrans.setTotalAppliedAmount(0);
                                arTrans.setIsOpen_YN((invoice.getPayThisAmount() != 0));

                                //in summary: get all details
                                ArrayList arDetails = getTotalAdjustedAmountPerTurnoverGroupAndBU(invoiceLines, arTrans.getBusinessUnit());
                                arTrans.setAllARTransactionDetails(arDetails);
                                arTrans.setProcessBusinessUnitID(processBU);

                                arTransID = createArTransactionWithExtraLog(trans, arTrans, invoice);

                                //verify the AR transaction for a difference with the totals of its details
                                double dNotExplained = pdARTransaction.getNotInBalanceAmount(trans, arTransID);

                                // Any gap between the AR total and its detail lines aborts the
                                // whole settlement and rolls everything back.
                                if (dNotExplained != 0) {
                                    proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_22") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_23") + " " + dNotExplained + invoice.getCurrency().getCode() + ".");
                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_43"));
                                }

                                //needed because below, the ARTransaction is reused
                                arTransIDForInvoiceD1 = arTransID;
                                if (invoice.getCashCollected() != 0) {
                                    arTrans.setDebitCredit("C");
                                    arType.setID(arTypeC5ID);
                                    arTrans.setARTransactionType(arType);
                                    arTrans.setAmount(invoice.getCashCollected());
                                    arTrans.setAllARTransactionDetails(null);
                                    if (invoice.getCheckNumber() == null) {
                                        arTrans.setRemitIdentification("Settlement");
                                    } else {
                                        arTrans.setRemitIdentification(invoice.getCheckNumber());
                                    }
                                    if (bModuleBlueMartini && currentRC.getRoute().getRouteNumber() == 1000L
                                            && invoice.getFormLayoutCode().equals("BM")) {
                                        arTrans.setPaymenttype(2);
                                        arTrans.setRemark(invoice.getAcceptGiroReference());

                                    } else {
                                        arTrans.setRemark("Payment by route");
                                        if (invoice.getCheckNumber() == null) {
                                            arTrans.setPaymenttype(0);
                                        } else {
                                            arTrans.setPaymenttype(1);
                                        }
                                    }

                                    arTransID = createArTransactionWithExtraLog(trans, arTrans, invoice);
                                    arTrans.setID(arTransID);

                                    if (invoice.getRealCollectionType() == 2) {
                                        //store in a remit batch
                                        if (remitbatch == null) {
                                            remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(trans,
                                                    invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                            pdRemitBatch.loadInfo(trans, remitbatch);
                                        }
                                        arTrans.setRemitBatch(remitbatch);
                                        dBatchTotalAmount += arTrans.getAmount();
                                        arTrans.setIsOpen_YN(true);

                                        pdARTransaction.storeInfo(trans, arTrans);
                                    }
                                    else {
                                        cashapplication = new CashApplication();
                                        if (invoice.getPayThisAmount() != 0) {
                                            cashapplication.setCreditARTransaction(arTrans);
                                            cashapplication.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));

                                            //keep the smallest of both amounts to prevent over application of the invoice
                                            cashapplication.setAmount(invoice.getPayThisAmount() < invoice.getCashCollected() ?
                                                    invoice.getPayThisAmount() : invoice.getCashCollected());
                                            cashapplication.setApplyDate(new Date(System.currentTimeMillis()));
                                            cashapplication.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
                                            cashapplication.setApplySystemUserID(session.getSysUserProfile().getID());
                                            cashapplication.setUnapplied_YN(false);
                                            cashapplication.setUnapplyDate(null);
                                            cashapplication.setUnapplySystemUserID(-1l);
                                            cashapplication.setUnapplyTimestamp(null);
                                            cashapplication.setOrigin((byte) 2);

                                            pdCashApplication.create(trans, cashapplication);
                                        }

                                        //add the payments for open AR transactions of former invoices
                                        ArrayList cashdelays = new ArrayList();
                                        // Only cash above this invoice's amount is spread over
                                        // older open D1 transactions, and the excess is rounded to
                                        // the currency's invoice decimals first; for example, 100
                                        // minus 80 gives 20 to apply.
                                        if (invoice.getCashCollected() > invoice.getPayThisAmount()) {
                                            if (pdARTransaction.canCloseCashDelaysTransactions(trans,
                                                    invoice.getCustomer().getID(), arTypeD1ID,
                                                    ABSUtil.round(invoice.getCashCollected() - invoice.getPayThisAmount(), invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashdelays)) {
                                                if (cashdelays != null && cashdelays.size() > 0) {
                                                    //apply all open delays
                                                    Iterator itDelay = cashdelays.iterator();
                                                    ARTransaction arDelay;
                                                    while (itDelay.hasNext()) {
                                                        arDelay = (ARTransaction) itDelay.next();
                                                        cashapplication = new CashApplication();
                                                        cashapplication.setCreditARTransaction(arTrans);
                                                        cashapplication.setDebitARTransaction(new ARTransaction(arDelay.getID()));
                                                        //is complete payment
                                                        cashapplication.setAmount(arDelay.getAmount() - arDelay.getTotalAppliedAmount());
                                                        cashapplication.setApplyDate(new Date(System.currentTimeMillis()));
                                                        cashapplication.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
                                                        cashapplication.setApplySystemUserID(session.getSysUserProfile().getID());
                                                        cashapplication.setUnapplied_YN(false);
                                                        cashapplication.setUnapplyDate(null);
                                                        cashapplication.setUnapplySystemUserID(-1l);
                                                        cashapplication.setUnapplyTimestamp(null);
                                                        cashapplication.setOrigin((byte) 2);

                                                        pdCashApplication.create(trans, cashapplication);
                                                    }
                                                }
                                            } else {
                                                //create a batch transaction
                                                if (remitbatch == null) {
                                                    remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(trans,
                                                            invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                                    pdRemitBatch.loadInfo(trans, remitbatch);
                                                }
                                                pdARTransaction.loadInfo(trans, arTrans);
                                                arTrans.setRemitBatch(remitbatch);
                                                dBatchTotalAmount += arTrans.getAmount();
                                                arTrans.setIsOpen_YN(true);
                                                pdARTransaction.storeInfo(trans, arTrans);
                                            }
                                        }
                                    }
                                }
                            }
                            invoice.setStatus(go_statusSettledInvoice);
                            // The value -999 clears a previous settlement reject reason.
                            invoice.setSettlementRejectReason(-999);
                        }
                        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
                        // A moved invoice was already stored by the route-control update, so it is
                        // not stored again here.
                        if (!moveInvoice) {
                            pdInvoiceHeader.updateInvoiceForCompleteSettlement(trans, invoice);
                        }

                        //credit card interface
                        if (bModuleCreditCard &&
                                invoice.getCustomer().getDebtor() != null &&
                                invoice.getCustomer().getDebtor().getPaymentType() == 2
                                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1
                                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1
                                && invoice.getPreBilledAmount() > 0 && generateARTransaction) {

                            ARTransaction ar = new ARTransaction();
                            ar.setBusinessUnit(session.getCurrentBusinessUnit());
                            ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
                            ar.setDelToCustomerLink(null);
                            ar.setArtransactionDate(invoice.getInvoiceDate());
                            ar.setDebitCredit("C");
                            ar.setARTransactionType(new ARTransactionType(gl_ARTransactionTypeC5));
                            ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());

                            if (invoice.getPaymentDiscount() == 0) {
                                ar.setAmount(invoice.getPayThisAmount());
                            } else {
                                // The credit card payment subtracts the rounded discount; for
                                // example, pay 200 with a 2% discount gives 200 - 4.00 = 196.
                                ar.setAmount(invoice.getPayThisAmount() - ABSUtil.round(invoice.getPayThisAmount() * (invoice.getPaymentDiscount() / 100.0d), ar.getCurrency().getInvoiceAmountDecimals()));
                            }

                            ar.setRoute(null);
                            ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
                            ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
                            ar.setInvoiceNumber(0L);
                            ar.setRemark(null);
                            ar.setRemitBatch(null);
                            ar.setInvoiceHeader(null);
                            ar.setOrigin(3);
                            ar.setIsOpen_YN(true);

                            long ar_ID = pdARTransaction.create(trans, ar);
                            ar.setID(ar_ID);

                            CreditCardTransaction cct = new CreditCardTransaction();
                            cct.setCreationDate(new Date(System.currentTimeMillis()));
                            cct.setBusinessUnit(session.getCurrentBusinessUnit());
                            cct.setOrigin(5);
                            cct.setInvoiceHeader(invoice);
                            cct.setArtransaction(ar);
                            cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
                            cct.setMerchantID(session.getCurrentBusinessUnit().getMerchantId());
                            cct.setStatus(0);
                            cct.setLastExportTimestamp(null);
                            pdCreditCardTransaction.create(trans, cct);
                        }

                        if (invoiceLinesAdj != null && invoiceLinesAdj.size() > 0) {
                            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
                            createCorrectionDeliveryNote(trans, invoice, invoiceLinesAdj);
                            invoiceLinesAdj = null;
                        }
                        if (wiLinesForRagInBatchOrMakeCOG != null && wiLinesForRagInBatchOrMakeCOG.size() > 0 &&
                                iProcessLossInSettlement > 0) {
                            // Inventories can be collected twice from several lines, so duplicates
                            // are removed before ragging.
                            wiLinesForRagInBatchOrMakeCOG = ABSUtil.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
                            if (reasonCodeProcessLostItems == null) {
                                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                            }

                            if (iProcessLossInSettlement == 1) {
                                if (ragReasonProcessLostItems == null) {
                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                }
                                pdUniqueItem.ragInBatch(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                                pdNonUniqueItem.ragInBatch(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                            }
                            if (iProcessLossInSettlement == 2) {
                                pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
                            }

                            pdWearerInventory.updateWearerInventoriesDateInactive(trans, wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
                        }
                        if (wiLinesForMakeCOGGracePeriod != null && wiLinesForMakeCOGGracePeriod.size() > 0 && iWeeksLossGracePeriod > 0) {
                            if (reasonCodeProcessLostItems == null) {
                                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                            }
                            pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);
                            if (lossFlag != null) {
                                pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(trans, wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(trans, wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                            }

                            pdWearerInventory.updateWearerInventoriesDateInactive(trans, wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
                        }

                        proxyPL.incrementBar();
                    }
                }
                if (!useRouteCheckInScreen) {
                    this.pdRouteTransaction.approveAllTransForRouteControl(trans, currentRC.getID());
                }

                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_32"));
                RouteOrderTransactionProcessing routeOrderTransProcessing = new RouteOrderTransactionProcessing(session, currentRC.getDrivingDate(), this);
                routeOrderTransProcessing.processRouteOrderTransactions(proxyPL, trans, currentRC);
                proxyPL.incrementBar();

                if (invoicesToBeExportedToPDF == null) {
                    invoicesToBeExportedToPDF = pdInvoiceHeader.getInvoicesToExportToPDF(trans, currentRouteControlID, false);
                } else {
                    invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(trans, currentRouteControlID, false));
                }

                if (bSettlementActive) {
                    proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));
                    pdPackingNote.processDeliveryNotesOnCompleteSettlement(trans, currentRC.getID(), currentRC.getOriginalDrivingDate(), deliveryNoteProcessing);
                    proxyPL.incrementBar();
                }

                //process reverse straight even
                if (currentRC.getPocketPCStatus() == 2 && currentRC.getStraightEvenReturnStatus() == 1) {
                    ArrayList aStraightEvenReturn = this.deliveryService.getAllDeliveriesAndPickUps(trans, currentRC);
                    this.deliveryService.processDeliveriesAndPickUps(trans, currentRC, aStraightEvenReturn);
                    currentRC.setStraightEvenReturnStatus(2);
                }

                // Status 3 means every invoice settled, 4 means some were rejected.
                currentRC.setSettlementstatus(completeSettlement ? 3 : 4);
                if (currentRC.getPackingstatus() != 4) {
                    currentRC.setPackingstatus(4);
                }

                if (currentRC.getInvoicesGenStatus() != 3) {

                    pdRoute.loadInfo(trans, currentRC.getRoute());
                    if (currentRC.getRoute().isSpareRoute()) {
                        currentRC.setInvoicesGenStatus(3);
                    }
                }
                //get the rc amount fields
                pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, currentRouteControlID);

                //for routes with check IN screen, we have to fill the values
                if (this.useRouteCheckInScreen) {
                    currentRC = this.pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, currentRC);
                    this.updateRouteControlTotals(currentRC);
                }

                //close
                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
                pdRouteControl.storeInfo(trans, currentRC);
                proxyPL.incrementBar();

                // The batch total is stored after every route, so the last store holds the sum
                // over all routes processed so far.
                if (remitbatch != null) {
                    remitbatch.setTotalAmount(dBatchTotalAmount);
                    pdRemitBatch.store(trans, remitbatch);
                }
            }

            trans.commit();
        } //end try
        catch (Exception e) {
            invoicesToBeExportedToPDF = null;
            // A failure anywhere rolls back all route controls of the run and returns null, so
            // nothing is exported to PDF.
            trans.rollback();
            //on a deadlock, just tell the end user that the data changed
            if (!(e instanceof DeadlockException)) {
                proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage());
            } else {
                proxyPL.setErrorMessage(res.getString("msgInvoiceChanged"));
            }
            proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_16"));
            ExceptionHandlerServer.handle(e);
            return invoicesToBeExportedToPDF;
        } //end catch
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } //end finally
        return invoicesToBeExportedToPDF;
    }
}
