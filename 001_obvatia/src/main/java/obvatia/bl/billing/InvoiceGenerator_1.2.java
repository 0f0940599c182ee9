package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

    // orders distribution points by the ID of their cost center
    private static class MyDistributionPointComparator implements Comparator {

        /**
         * Compares the cost center IDs of two distribution points; equal IDs return 0, so points
         * of the same cost center keep no particular order among themselves.
         */
        @Override
        public int compare(Object o1, Object o2) {
            DistributionPoint dip1 = (DistributionPoint) o1;
            DistributionPoint dip2 = (DistributionPoint) o2;
            if (dip1.getCostCenter().getID() == dip2.getCostCenter().getID()) {
                return 0;
            } else if (dip1.getCostCenter().getID() < dip2.getCostCenter().getID()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    protected void createLOCKER_SERVICEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            Transaction trans, InvoiceHeader invoiceHeader, ArrayList deliveryNotes) throws ServerArchipelException {
        if (deliveryNotes == null || deliveryNotes.size() == 0) {
            return;
        }
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoicelineActivitiesPerProcBU = new ArrayList();
        BusinessUnit processBU = null;
        ArrayList distributionPoints = null;
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
            // Sorting by cost center ID groups distribution points of the same cost center
            // together and fixes the order in which split invoice lines are created.
            Collections.sort(distributionPoints, new MyDistributionPointComparator());
        }
        // loop all delivery notes
        Iterator itLines = deliveryNotes.iterator();
        while (itLines.hasNext()) {
            PackingNote packNote = (PackingNote) itLines.next();
            // A note with neither packing lines nor containers is skipped before it can set the
            // process business unit or add quantities.
            if (packNote.getAllPackingNoteLines() == null && packNote.getAllPNContainers() == null) {
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Note=" + packNote.getNoteNumber() + ", date=" + packNote.getDeliveryDate() + ", noOfLockers=" + packNote.getNoOfLockers() + ", noOfGarmentsInLocke=" + packNote.getNoOfGarmentsInLocker() + ", processOnBU_ID=" + packNote.getProcessBU().getID());
            // check which type of service to chage, we have number of lockers or garments transported 
            int qty = 0;
            if (processBU == null) {
                processBU = packNote.getProcessBU();
            }
            // get the qty only if the customer is marked for charge locker service
            if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 1) {
                //Number of lockers.
                qty = packNote.getNoOfLockers();
            } else if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 2) {
                //Number of garments.
                qty = packNote.getNoOfGarmentsInLocker();
            }
            // instantiate data to make the report and invoice line
            if (qty != 0) {
                insertOrUpdateCostCenterReport(costCenterReportLines, packNote.getDistributionPoint().getCostCenter(), packNote.getDeliveryDate(), qty);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, packNote.getDistributionPoint().getCostCenter(), qty);
                // The cost center is passed only in split mode 2, so the per-business-unit
                // activities can later be extracted per cost center; otherwise null groups them by
                // business unit alone.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, packNote.getProcessBU(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : packNote.getDistributionPoint().getCostCenter(), packNote.getDeliveryDate(), qty);
            }
        }
        // No note produced a nonzero quantity, so no price lookup and no invoice line are needed.
        if (costCenterReportLines == null || costCenterReportLines.size() == 0) {
            return;
        }
        // create the invoice lines now from the report
        IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
        // A missing price is carried as -999 into the per-line and report processing, but the
        // invoice amount below is forced to 0 in that case, so the line total never becomes a
        // negative sum.
        double price = (poPrice == null ? -999 : poPrice.getPrice());
        // The per-cost-center split only happens when the customer has split invoices mode 2 and
        // more than one active distribution point; with zero or one point every collected line
        // goes onto a single invoice line.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null && distributionPoints.size() > 1) {
            Iterator itCC = distributionPoints.iterator();
            ArrayList processedCostCenter = new ArrayList();
            while (itCC.hasNext()) {
                CostCenter costCenter = ((DistributionPoint) itCC.next()).getCostCenter();
                if (!processedCostCenter.contains(costCenter)) {
                    ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                    ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                    ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoicelineActivitiesPerProcBU, costCenter.getID());
                    if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                        // The quantity is rounded with two more decimals than the invoice amount,
                        // so the price times quantity product keeps precision until the final
                        // rounding of the amount.
                        double quantity = processCostCenterReport(costCenterReportLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                        double amount = (poPrice == null ? 0 : price * quantity);
                        processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                        processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBUSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                        // The invoice line is always booked on the business unit of the first
                        // packing note that had lines or containers, even when later notes came
                        // from other business units.
                        InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[21], invoiceHeader, res.getString("LOCKER_SERVICE"), getInvLineDescription(invoiceLineTypes[21], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                        invLine.setPrice(price);
                        invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                        // check all items from divide per PU, that they can be put on the original invoice
                        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                        // Per-business-unit activity lines are attached only when more than one
                        // business unit is involved; with a single one the invoice line itself
                        // already carries it.
                        if (hasMoreBU) {
                            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                        }
                    }
                }
                // Marking the cost center after the check means several distribution points
                // sharing one cost center produce only one invoice line for it, on its first
                // occurrence in sorted order.
                processedCostCenter.add(costCenter);
            }
        } else {
            double quantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
            double amount = (poPrice == null ? 0 : price * quantity);
            processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
            processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
            InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[21], invoiceHeader, res.getString("LOCKER_SERVICE"), getInvLineDescription(invoiceLineTypes[21], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
            invLine.setPrice(price);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            // check all items from divide per PU, that they can be put on the original invoice
            boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
            if (hasMoreBU) {
                createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
            }
        }
        costCenterReportLines = null;
        costCenterInvoiceLines = null;
    }

    /**
     * Splits customer product lines into three lists by how service costs are charged; only lines
     * whose product has merchandise type 2 and billing method 3 are considered. Returns null for
     * null input.
     */
    private ArrayList getPLPClistsToProcess(ArrayList plpcLines) {
        if (plpcLines == null) {
            return null;
        }
        ArrayList allArrays = new ArrayList();
        ArrayList plpcMaxQtyCustSpecificLines = null; // qty per max. qty
        ArrayList plpcRealQtyCustSpecificLines = null; // real qty
        ArrayList plpcSpecificLines = null;
        // divide the lines in multiple ArrayLists
        Iterator it = plpcLines.iterator();
        while (it.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Charge service values other than 1 or 2, and charge-for values other than 0 or 1,
            // put the line in none of the lists.
            if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 3) {
                if (plpc.getChargeServiceCosts() == 1) {
                    if (plpc.getChargeServiceCostsFor() == 0) {
                        if (plpcRealQtyCustSpecificLines == null) {
                            plpcRealQtyCustSpecificLines = new ArrayList();
                        }
                        plpcRealQtyCustSpecificLines.add(plpc);
                    } else if (plpc.getChargeServiceCostsFor() == 1) {
                        if (plpcMaxQtyCustSpecificLines == null) {
                            plpcMaxQtyCustSpecificLines = new ArrayList();
                        }
                        plpcMaxQtyCustSpecificLines.add(plpc);
                    }
                } else if (plpc.getChargeServiceCosts() == 2) {
                    if (plpcSpecificLines == null) {
                        plpcSpecificLines = new ArrayList();
                    }
                    plpcSpecificLines.add(plpc);
                }
            }
        }
        // add all arrays to the main array
        allArrays.add(0, plpcSpecificLines);
        allArrays.add(1, plpcMaxQtyCustSpecificLines);
        allArrays.add(2, plpcRealQtyCustSpecificLines);
        return allArrays;
    }
}
