package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

    protected long crtTemporarDummyID = 1;//used to assocate CusDnotesSpecialCharges with InvoiceLine even if the invoiceLines are still null

    
    protected void createRESIDENTIAL_SPECIAL_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                                   InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges)
    throws ServerArchipelException, IOException {
        if ((clientDelNoteSpCharges == null) || (clientDelNoteSpCharges.size() == 0))
            return;

        // Sorting by the comparator built from the invoice end date is what lets the loop below
        // treat neighbouring charges as one group; without it the same code could be billed on
        // several lines.
        Collections.sort(clientDelNoteSpCharges, new InvoiceGeneratorBasic.MyCDNSCComparator(invoiceHeader.getEndDate()));

        SpecialCharge prevSpCharge = null;
        double price = -999.999;
        int billQty = 0;
        ArrayList processedCDNSPCharges = new ArrayList();
        InvoiceLine invLine;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();

        for (Iterator it = clientDelNoteSpCharges.iterator(); it.hasNext();) {
            ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it.next();
            double activeAmt = clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate());
            // A group is closed when the charge code changes or the active amount differs from the
            // previous one. The sentinel compared here is -999.99 while price starts at -999.999,
            // so that part of the test never matches the start value; on the first pass
            // prevSpCharge is still null and nothing is closed.
            if ((prevSpCharge != null) && (!clientdeliverynotespeccharge.getSpecialCharge().getCode().equals(prevSpCharge.getCode())
               || ((activeAmt != price) && (price != -999.99)))) {
                String descrSC = null;
                DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
                if (dObjSC == null)
                    dObjSC = prevSpCharge.getDescription(plantLanguage);
                if (dObjSC != null)
                    descrSC = dObjSC.getDescription();

                if (hasWeekStatistics) {
                    // With week statistics the billed quantity comes from the cost center report
                    // lines, and the per-item quantity summed below is never used. The report is
                    // rounded to two more decimals than the invoice amount, e.g. 4 when the
                    // currency uses 2.
                    billQty = (int) processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                              1);
                    processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                              1);
                }

                // Charges whose group adds up to zero get no invoice line, keep a null invoice
                // line and keep their previous price.
                if (billQty != 0) {
                    // The amount is billQty times price, rounded to the invoice currency decimals.
                    // For example, 3 at 1.255 is 3.765, which becomes 3.77 with 2 decimals.
                    invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, prevSpCharge.getCode(),
                                                       descrSC, billQty, 0, 0,
                                                       ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                                       price,
                                                       invoiceHeader.getInvoiceBusinessUnit().getID(), "");
                    invLine.setInvoiceLineSubType(37L);
                    invLine.setPrice(price);

                    // The counter belongs to this generator, so each line gets a new ID across
                    // every call. It links the delivery note charges to the line before the line
                    // has a real ID.
                    invLine.setTemporarDummyID(crtTemporarDummyID++);
                    if (hasWeekStatistics) {
                        invLine.setAllCostCenterReportLines(costCenterReportLines);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    }

                    for (Iterator itP = processedCDNSPCharges.iterator(); itP.hasNext();) {
                        ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                        processedCDNSC.setInvoiceLine(invLine);
                        processedCDNSC.setPrice(price);
                    }
                }//if (billQty != 0)
                // The group state is reset here, before the current charge is added below. The
                // current charge therefore starts the next group.
                billQty = 0;
                processedCDNSPCharges = new ArrayList();
                if (hasWeekStatistics) {
                    costCenterReportLines = new ArrayList();
                    costCenterInvoiceLines = new ArrayList();
                }

            }

            if (!hasWeekStatistics)
                billQty += clientdeliverynotespeccharge.getQuantity();
            else {
                // The cost center is looked up per charge from the customer and the delivery
                // note's client. This stores it on the charge before it is used as the aggregation
                // key.
                clientdeliverynotespeccharge.setCostCenter(pdClient.getDefaultCostCenter(trans, invoiceHeader.getCustomer().getID(),
                    clientdeliverynotespeccharge.getClientDeliveryNote().getClient().getID()));
                // When clientInvoicedBasedOn is 0, report lines are keyed by delivery date; any
                // other value keys them by batch year and week.
                if (clientInvoicedBasedOn == 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getDeliveryDate(), clientdeliverynotespeccharge.getQuantity());
                } else
                    insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getYear(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getWeek(), clientdeliverynotespeccharge.getQuantity());

                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, clientdeliverynotespeccharge.getCostCenter(),
                                                clientdeliverynotespeccharge.getQuantity());
            }

            processedCDNSPCharges.add(clientdeliverynotespeccharge);
            prevSpCharge = clientdeliverynotespeccharge.getSpecialCharge();
            // The price of the group is the active amount of its last charge at the invoice end
            // date.
            price = activeAmt;
        }

        // This flushes the last group, which the loop never closes. The list is not empty here, so
        // prevSpCharge is not null below.
        if (hasWeekStatistics) {
            billQty = (int) processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                      1);
            processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                      1);
        }

        String descrSC = null;
        DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
        if (dObjSC == null)
            dObjSC = prevSpCharge.getDescription(plantLanguage);
        if (dObjSC != null)
            descrSC = dObjSC.getDescription();

        if (billQty != 0) {
            invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, prevSpCharge.getCode(),
                                               descrSC, billQty, 0, 0,
                ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
                session.getCurrentBusinessUnit().getID(), "");

            invLine.setInvoiceLineSubType(37L);
            invLine.setPrice(price);

            invLine.setTemporarDummyID(crtTemporarDummyID++);
            if (hasWeekStatistics) {
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }

            for (Iterator itP = processedCDNSPCharges.iterator(); itP.hasNext();) {
                ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                processedCDNSC.setInvoiceLine(invLine);
                processedCDNSC.setPrice(price);
            }
        }
        // Two-argument overload passing a null default cost center, for callers that have none.
        processedCDNSPCharges = null;
    }


    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                                   InvoiceHeader invoiceHeader, ArrayList spChargesPerInvCategory)
    throws ServerArchipelException, IOException {
        createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, spChargesPerInvCategory, null);
    }
    
    
    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
                                                                         ScheduledProcessLogFile logProcessing, 
                                                                         Transaction trans,
                                                                         InvoiceHeader invoiceHeader, 
                                                                         ArrayList spChargesPerInvCategory, 
                                                                         CostCenter defaultCostCenter)
    throws ServerArchipelException, IOException {
        if ((spChargesPerInvCategory == null) || (spChargesPerInvCategory.size() == 0))
            return;
        
        SpecialCharge specialCharge;
        InvoiceLine invoiceLine;
        String descrSC = null;
        DescriptionObject dObjSC;
        double factor;
        long billedQty;
        ArrayList costCenterReportLines = null;
        ArrayList costCenterInvoiceLines = null;
       
        
        
        // Each special charge gets exactly one line with quantity 1 at its active amount on the
        // invoice end date. There is no grouping and no zero check here, so a zero amount still
        // produces a line.
        for (Iterator it = spChargesPerInvCategory.iterator(); it.hasNext();) {
            specialCharge = (SpecialCharge)it.next();
            costCenterReportLines = new ArrayList();
            costCenterInvoiceLines = new ArrayList();
            
            descrSC = null;
            dObjSC = specialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());

            if (dObjSC == null)
                dObjSC = specialCharge.getDescription(plantLanguage);
            if (dObjSC != null)
                descrSC = dObjSC.getDescription(); 

            billedQty = 1;
            factor = specialCharge.getActiveAmount(invoiceHeader.getEndDate());
            invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC,
                billedQty, 0, 0, billedQty * factor, invoiceHeader.getInvoiceBusinessUnit().getID());
            

            // The line stays subject to the invoice minimum only if it already was and the special
            // charge allows inclusion in the minimum.
            invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
            invoiceLine.setPrice(factor);
            invoiceLine.setInvoiceLineSubType(37L);
            
            createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);                
        }
    }


}
