package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Collects weighing-based invoice lines for one invoice header, one pass for soil and one for
 * non-soil weighing categories, and fixes price, discount, quantity and amount on each line and
 * its cost center lines.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance{
    //temporary ID given to each generated invoice line; it links the invoice line to its client delivery notes
    //until the real invoice line IDs are set
    protected long crtTemporarDummyID = 1;
    
    //InvoiceLine for weighing category (with invoice methods based on weighing)
    protected void createWEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList wCategPerCust, ArrayList weighingTickets,
            ArrayList deliveryNotes, ArrayList cdnHeaders, boolean soil, ArrayList transferDeliveryNotes) throws ServerArchipelException{
        //CHARGESOILWGHTONDELDATE: soil weight is charged on delivery date instead of weighing date
        boolean useDeliveryDate = soil && AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHARGESOILWGHTONDELDATE");
        //INTERNALBUSINESSUNIT setting enabled for the plant
        boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
        // No weighing category per customer means nothing to invoice by weight.
        if (wCategPerCust == null || wCategPerCust.size() == 0){
            return;
        }
        WeighingCategory wCategory = null;
        double price = 0;
        double discount = 0;
        double soilPerc = 0; //stays 0 for soil = true
        int invoiceMethod = 0;        
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
        ArrayList processedCDNHeaders = new ArrayList();
        long processBU_ID = -1; //the current processing BusinessUnit ID, for which we generate internal invoice lines
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList(); //list of invoiceLineActivitiesPerProcBU
        boolean useBudget = false;
        
        //we presume the ArrayList wCategPerCust is already ordered by WeighingCategory (code); all wCategPerCust for the same WeighingCategory should be together
        Iterator it = wCategPerCust.iterator();
        while (it.hasNext()){
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer)it.next(); 
            showDebugMessage(proxyPL, logProcessing, 2, "TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
            //only invoice methods matching the soil / non-soil run are processed
            if (soil && wcpc.getInvoiceMethod() != 2 && wcpc.getInvoiceMethod() != 4 || !soil && wcpc.getInvoiceMethod() != 3){
                continue;
            }
            //to generate weighingInvoiceLine we have to check if the weighing category is active on the weighing ticket / delivery note date
            useBudget = false;
            String budgetCode = "";
            // A budget is applied only with budget usage 2, a budget definition valid on the
            // invoice end date, and the budget marked for invoicing; otherwise the empty code
            // groups amounts without a budget.
            if (wcpc.getBudgetUsage() == 2){
                if (wcpc.getCustomerBudgetDef() != null){
                    CustomerBudgetDefinition budget = wcpc.getCustomerBudgetDef();
                    if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
                            && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
                            && budget.isUsedForInvoicing()){
                        useBudget = true;
                        budgetCode = wcpc.getCustomerBudgetDef().getCode();
                    }
                }
            }
            if (wCategory == null){
                wCategory = wcpc.getWeighingCategory();
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
                price = wcpc.getCurrentPriceValue(5);
                discount = wcpc.getCurrentDiscountValue(5); 
                // soilPerc is only read in non-soil runs, but both calls to
                // createWEIGHTInvoiceLine pass 0, so no soil surcharge is applied from here.
                if (!soil) soilPerc = wcpc.getSoilPercentage();
                invoiceMethod = wcpc.getInvoiceMethod();
            }
            else {
                // The list must be grouped by weighing category: a change of category closes the
                // collected line and resets all per-category accumulators. An unsorted list would
                // give several lines for one category.
                if (wCategory.getID() != wcpc.getWeighingCategory().getID()){
                    //the ArrayList wCategPerCust is already ordered by WeighingCategory (code);
                    //we may generate the weighingInvoiceLine created until now for the previous weighingCategory
                    createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[soil?3:4], invoiceHeader, wCategory, price, discount, 0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU, processBU_ID);
                    //reset weighing category / price etc and attributes specific for that 
                    wCategory = wcpc.getWeighingCategory();
                    price = wcpc.getCurrentPriceValue(5);
                    discount = wcpc.getCurrentDiscountValue(5); 
                    invoiceMethod = wcpc.getInvoiceMethod();
                    if (!soil) soilPerc = wcpc.getSoilPercentage();
                    costCenterInvoiceLinesPerBudget = new Hashtable();
                    costCenterReportLinesPerBudget = new Hashtable();
                    invoiceLineActivitiesPerProcBU = new ArrayList();
                    processedCDNHeaders.clear();
                    showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
                }
            }
            
            //process local weighing ticket lines
            if (weighingTickets != null){
                Iterator itWT = weighingTickets.iterator();
                WeighingTicket wt;
                while (itWT.hasNext()){
                    wt = (WeighingTicket)itWT.next();
                    // Method 4 takes only tickets of origin 2.
                    if (invoiceMethod == 4 && wt.getOrigin()!=2) continue;
                    if (!wcpc.isActive(wt.getWeighingDate())) continue;
                    if (wt.getWeighingTicketLines() == null){
                        continue;
                    }
                    Iterator itWTLines = wt.getWeighingTicketLines().iterator();
                    WeighingTicketLine wtLine;
                    while (itWTLines.hasNext()){
                        wtLine = (WeighingTicketLine)itWTLines.next();
                        // The line is matched to the category taken from the first customer entry
                        // of the group, not to the current entry, so every entry of the group
                        // collects for the same category.
                        if (wtLine.getWeighingCategory().getID() == wCategory.getID()){
                            processBU_ID = wt.getProcessBU().getID();
                            showDebugMessage(proxyPL, logProcessing, 3, "WT=" + wt.getTicketNumber() + ", QTY=" + (wtLine.getGrossWeight()-wtLine.getTareWeight()) + ", procBU=" + wt.getProcessBU().getID());
                            //found wtline for the current wcpc
                            CostCenter cc = null;
                            // The cost center comes from the distribution point if set, otherwise
                            // from the department.
                            if (wtLine.getDistributionPoint() == null){
                                cc = wtLine.getDepartment().getCostCenter();
                            }
                            else {
                                cc = wtLine.getDistributionPoint().getCostCenter();
                            }
                            //use the delivery date or weighing date as reference date
                            Date deliveryDate = useDeliveryDate?wt.getDeliveryDate():wt.getWeighingDate();
                            int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                            int week = ABSUtil.getWeekNumber(deliveryDate);
                            //insert/update costCenterInvoicePerBudget or costCenterReportPerBudget arraylists
                            if (useBudget){
                                // A ticket line flagged with no department budget is charged
                                // without a budget even when the category uses one.
                                if (wtLine.isNoDepartmentBudget()){
                                    budgetCode = "";
                                }
                                else {
                                    budgetCode = wcpc.getCustomerBudgetDef().getCode();
                                }
                            }
                            else {
                                budgetCode = "";
                            }
                            insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, wtLine.getGrossWeight()-wtLine.getTareWeight(), budgetCode);
                            insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, wtLine.getGrossWeight()-wtLine.getTareWeight(), true, budgetCode);
                            
                            //generate invoice line activities per processing BU
                            if (checkInternalBusinessUnit || hasWeekStatistics){
                                this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, wt.getProcessBU(), useDeliveryDate?wt.getDeliveryDate():wt.getWeighingDate(), wtLine.getGrossWeight() - wtLine.getTareWeight());
                            }
                            //once the wtLine is collated, remove the weighing ticket line
                            itWTLines.remove();
                        }
                    }
                }   
            }
            
            //process local deliveryNotes/PackingNotes
            if (deliveryNotes != null && !deliveryNotes.isEmpty() && (!soil || soil && invoiceMethod == 4)){
                Iterator itPN = deliveryNotes.iterator();
                PackingNote pn;
                boolean acceptPN;
                while (itPN.hasNext()){
                    pn = (PackingNote)itPN.next();
                    // Free-of-charge notes, notes outside the entry's active dates and notes
                    // without containers are rejected.
                    acceptPN = pn.getFreeOfChargeReason() == null && wcpc.isActive(pn.getDeliveryDate()) && pn.getAllPNContainers() != null && (pn.getAllPNContainers().size() != 0);
                    // Non-soil runs take every origin except 8; soil runs take only origin 8.
                    if (!soil){
                        acceptPN = acceptPN && pn.getOrigin() != 8;
                    }
                    else {
                        acceptPN = acceptPN && pn.getOrigin() == 8;
                    }
                    if (!acceptPN){
                        showDebugMessage(proxyPL, logProcessing, 4, "Not accepted PN=" + pn.getNoteNumber() + (pn.getFreeOfChargeReason() != null?" has FreeOfChargeReason=":"") + ", WCPC is " + (!wcpc.isActive(pn.getDeliveryDate())?"not":"") + " active on " + pn.getDeliveryDate() + ", origin=" + pn.getOrigin() + ", no of PNContainers=" + (pn.getAllPNContainers()!=null?pn.getAllPNContainers().size():0));
                        continue;
                    }
                    // Accepted origin 8 notes are collected for the caller when a list is
                    // supplied; a note matched by several entries is added again each time.
                    if (transferDeliveryNotes != null && pn.getOrigin() == 8){
                        transferDeliveryNotes.add(pn.getID());
                    }
                    if (useBudget){
                        budgetCode = wcpc.getCustomerBudgetDef().getCode();
                    }
                    else {
                        budgetCode = "";
                    }
                    PackingNoteContainer pnc;
                    Iterator itPNC = pn.getAllPNContainers().iterator();
                    while (itPNC.hasNext()){
                        pnc = (PackingNoteContainer)itPNC.next();
                        // Packing notes are not removed after use, so an entry of the same
                        // category active on the same date counts them again.
                        if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wCategory.getID()){
                            //we have to match between pnc's weighing category and wcpc's weighing category
                            //found pnc for the current wcpc
                            processBU_ID = pn.getProcessBU().getID();
                            showDebugMessage(proxyPL, logProcessing, 3, "PN=" + pn.getNoteNumber() + ", QTY=" + (pnc.getGrossWeight()-pnc.getTareWeight()) + ", procBU=" + pn.getProcessBU().getID());
                            insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, pn.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()), pnc.getGrossWeight()-pnc.getTareWeight(), budgetCode);
                            insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, pn.getDistributionPoint().getCostCenter(), pnc.getGrossWeight()-pnc.getTareWeight(), true, budgetCode);
                            if (checkInternalBusinessUnit || hasWeekStatistics){
                                this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), pn.getDeliveryDate(), pnc.getGrossWeight() - pnc.getTareWeight());
                            }
                        }
                    }
                }
            }
            // Client delivery notes are only charged in soil runs.
            if (cdnHeaders != null && !cdnHeaders.isEmpty() && soil){
                Iterator itCDN = cdnHeaders.iterator();
                ClientDeliveryNote pn;
                boolean acceptPN;
                while (itCDN.hasNext()){
                    pn = (ClientDeliveryNote)itCDN.next();
                    acceptPN = wcpc.isActive(pn.getDeliveryDate());
                    if (!acceptPN){
                        showDebugMessage(proxyPL, logProcessing, 4, "Not accepted CDN=" + pn.getNoteNumber());
                        continue;
                    }
                    if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wCategory.getID()){
                        //we have to match between pn's weighing category and wcpc's weighing category
                        //found cdn for the current wcpc
                        processBU_ID = pn.getProcessBU().getID();
                        showDebugMessage(proxyPL, logProcessing, 3, "CDN=" + pn.getNoteNumber() + ", QTY=" + (pn.getGrossWeight()-pn.getTareWeight()) + ", procBU=" + pn.getProcessBU().getID());
                        //cost center related to Department of the client
                        CostCenter cc = pdClient.getDipAndCC(trans, pn.getClient().getID()).getCostCenter();
                        if (useBudget){
                            budgetCode = wcpc.getCustomerBudgetDef().getCode();
                        }
                        else {
                            budgetCode = "";
                        }
                        insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()), pn.getGrossWeight()-pn.getTareWeight(), budgetCode);
                        insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, pn.getGrossWeight()-pn.getTareWeight(), true, budgetCode);
                        if (checkInternalBusinessUnit || hasWeekStatistics){
                            this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), pn.getDeliveryDate(), pn.getGrossWeight() - pn.getTareWeight());
                        }
                        // The note is stored so it can be linked to the invoice line made for this
                        // category.
                        processedCDNHeaders.add(pn);
                    }
                }
            }
        }
        //create last line with weighing category 
        if (wCategory != null){
            createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[soil?3:4], invoiceHeader, wCategory, price, discount, 0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU, processBU_ID);
            
            //Now we have created the invoiceLines and references between cdn's and their invoice lines
            //Retrieve the invoice line from the processed cdn headers and set the reference on the cdn headers
            if (processedCDNHeaders != null && processedCDNHeaders.size()>0){
                it = processedCDNHeaders.iterator();
                while(it.hasNext()){
                    ClientDeliveryNote procCdn = (ClientDeliveryNote)it.next();
                    // The processed notes are the objects taken from cdnHeaders, so indexOf finds
                    // them there and the copy assigns each note's values to itself.
                    ClientDeliveryNote cdn = (ClientDeliveryNote)cdnHeaders.get(cdnHeaders.indexOf(procCdn));
                    cdn.setInvoiceLine(procCdn.getInvoiceLine());
                    cdn.setWeightPrice(procCdn.getWeightPrice());
                }
            }
        }
    }
    
    //create weighing invoiceLine, one per budget
    protected void createWEIGHTInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WeighingCategory wCategory, double price, double discount, double soilPerc, Hashtable costCenterReportLinesPerBudget, Hashtable costCenterInvoiceLinesPerBudget, 
            ArrayList processedCDNHeaders, InventoryCategory ic, ArrayList invoiceLineActivitiesPerProcBU, long processBU_ID) throws ServerArchipelException{
        // -999 marks a missing price: no net price is derived and, below, amounts are never set
        // for it. With NETPRICEONINVOICE the discount is folded into the price and cleared so it
        // is not applied twice.
        if (isNETPRICEONINVOICE && price != -999){
            price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
            discount = 0;
        }
        if (wCategory == null){
            return;
        }
        int decimals = 0;
        // Categories with weighting use 1 take decimals from their registration unit; all others
        // use the general weight decimals.
        if (wCategory.getWeightingUse() == 1 && wCategory.getRegistrationUnit() != null){
            decimals = wCategory.getRegistrationUnit().getDecimals();
        }
        else {
            decimals = weightDecimals;
        }
        // Nothing was collected for this category (no matching tickets, packing notes or client
        // delivery notes), so no line is created.
        if (costCenterReportLinesPerBudget == null || costCenterReportLinesPerBudget.size() == 0){
            return;
        }
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        InvoiceLine invLine;
        double quantity; 
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine costReportInfo2;
        Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
        while (itCostCenterReportLinesPerBudget.hasNext()){
            String budget = (String)itCostCenterReportLinesPerBudget.next();
            costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
            // Both tables are filled with the same budget codes, so each report list has an
            // invoice list under the same key; a missing one would fail when iterated below.
            costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
            if (costCenterReportLines == null || costCenterReportLines.size() == 0){
                continue;
            }
                //quantity is rounded before calculating the amount
                //compute quantity and amount first and create the weighing invoice line afterwards
                showDebugMessage(proxyPL, logProcessing, 4, "soilPerc=" + soilPerc);
                quantity = 0;
                Iterator it = costCenterReportLines.iterator();
                while (it.hasNext()){
                    costReportInfo = (CostCenterReport)it.next();
                    //we have to round the quantities
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
                    quantity += costReportInfo.getQuantity();
                    // The summed quantity is taken before the soil surcharge, so the invoice line
                    // total is raised once from the rounded sum, not from the sum of raised parts;
                    // e.g. 10.4 and 10.4 with soilPerc 5 and 0 decimals give 10 + 10 = 20, then 21
                    // on the line.
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity() * (100 + soilPerc)/100,decimals));
                    if (price != -999){
                        costReportInfo.setAmount( ABSUtil.round(price * costReportInfo.getQuantity()* (100 - discount)/100, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    }
                }
                it = costCenterInvoiceLines.iterator();
                while (it.hasNext()){
                    costReportInfo2 = (CostCenterInvoiceLine)it.next();
                    costReportInfo2.setQuantity(ABSUtil.round(costReportInfo2.getQuantity() * (100 + soilPerc)/100,decimals));
                    //we have to compute the amounts on cost center invoice lines
                    if (price != -999){
                        costReportInfo2.setAmount( ABSUtil.round(price * costReportInfo2.getQuantity()* (100 - discount)/100, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    }
                }
                invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, wCategory, price, discount, ABSUtil.round(quantity * (100 + soilPerc)/100,decimals), processBU_ID, budget);
                //set cost center report lines
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                //set cost center invoice lines
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                // Each generated line takes the current counter value and moves it on, so no two
                // lines made by this generator share a temporary ID; the counter is never reset
                // here.
                invLine.setTemporarDummyID(crtTemporarDummyID++);
                if (ic != null){
                    invLine.setInventoryCategoryCode(ic.getCategoryCode());
                    invLine.setInventoryCategoryID(ic.getID());
                }
                processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                //attach the activities per processing BU only when more than one BU is involved
                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                // Activities are attached per processing BU only when more than one BU is
                // involved; with a single BU the line alone says where it was processed.
                if (hasMoreBU){
                    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                }
                
                //link the processed client delivery notes to the new invoice line
                Iterator itCDN = processedCDNHeaders.iterator();
                while(itCDN.hasNext()){
                    ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
                    cdn.setInvoiceLine(invLine);
                    cdn.setWeightPrice(price);
                }
        }
    }

}
