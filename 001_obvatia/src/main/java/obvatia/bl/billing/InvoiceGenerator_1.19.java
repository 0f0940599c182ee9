package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
    protected long crtTemporarDummyID = 1;//used for tracking
    protected boolean customerIsCappedClientInvoice;
    protected Hashtable allInventoryCategory;

    protected void createRESIDENTIAL_LABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
                                                       ArrayList printLabelLines, ArrayList processedLabelResidential, long clientCategoryID) throws ServerArchipelException, IOException
    {
      if(printLabelLines == null || printLabelLines.size() == 0)
        return;

      ArrayList distinctCostCenters = new ArrayList();
      ArrayList labelLayouts = new ArrayList();

      Iterator it = printLabelLines.iterator();
      while(it.hasNext())
      {
        PrintQueueResidentialItem pqri = (PrintQueueResidentialItem) it.next();

        if(!labelLayouts.contains(pqri.getLabelLayout()))
          labelLayouts.add(pqri.getLabelLayout());
      }


      // Customer-level label price for type 3. When present, it overrides the per-layout price for
      // every layout below.
      IPOPrice poPrice = pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 3);
      if(poPrice == null)
        showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for PWB");

      it = labelLayouts.iterator();
      while(it.hasNext())
      {
        LabelLayout ll = (LabelLayout) it.next();

        IPOPrice cpoPrice = poPrice;
        if(cpoPrice == null)
        {//look for price for label layout
          cpoPrice = pdLabelLayoutPrice.getActualPrice(trans, ll.getID(), invoiceHeader.getEndDate());
          if(cpoPrice == null)
            showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for label layout " + ll.getCode());
        }
        // -999 marks "no price found". Items later get a null price rather than -999, and the line
        // price stays -999.
        double price = (cpoPrice == null) ? -999 : cpoPrice.getPrice();

        // Patching price for type 5. The lookup does not depend on the layout, so each layout pass
        // gets the same result.
        IPOPrice poPricePaching = pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 5);
        if(poPricePaching == null)
          showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for patching PWB");
        double pricePaching = (poPricePaching == null) ? -999 : poPricePaching.getPrice();


        ArrayList costCenterReportLinesCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesCharge = new ArrayList();
        ArrayList costCenterReportLinesNoCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesNoCharge = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUCharge = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUNoCharge = new ArrayList();

        ArrayList costCenterReportLinesPatching = new ArrayList();
        ArrayList costCenterInvoiceLinesPatching = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUPatching = new ArrayList();

        ArrayList processedPQRCharge = new ArrayList();
        ArrayList processedPQRNoCharge = new ArrayList();

        InventoryCategory ic = null;

        Iterator itLines = printLabelLines.iterator();
        long processBU_ID_Charge = -1, processBU_ID_NoCharge = -1, processBU_ID_Patching = -1;
        while(itLines.hasNext())
        {
          PrintQueueResidentialItem printQueue = (PrintQueueResidentialItem) itLines.next();
          if(printQueue.getLabelLayout().getID() != ll.getID())
            continue;

          // Non-chargeable items keep 0.0. Chargeable items get the found price, or null when
          // there is none.
          printQueue.setPrice(0.0);
          if(printQueue.isChargeable())
            printQueue.setPrice(price == -999 ? null : Double.valueOf(price));

          CostCenter cc = null;

          DistributionPoint dp = pdClient.getDipAndCC(trans, printQueue.getClient().getID());
          cc = dp.getCostCenter();

          printQueue.setCostCenter(cc);
          if(!existsCostCenter(distinctCostCenters, cc.getID()))
            distinctCostCenters.add(cc);

          // An inventory category is only attached for document type 3 on capped client invoices.
          // It is looked up once per layout, on the first item that qualifies. The key has the
          // form "<clientCategoryID>*2*-1", so a clientCategoryID of 7 gives "7*2*-1".
          if(invoiceHeader.getDocumentType() == 3 && customerIsCappedClientInvoice && allInventoryCategory != null && allInventoryCategory.size() > 0)
          {
            if(ic == null && clientCategoryID > 0)
              ic =  (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + 2 + "*-1");
          }

          Date date = new Date(printQueue.getCreationDate().getTime());
          if(printQueue.isChargeable())
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCharge, printQueue.getCostCenter(), printQueue.getQuantity());
            // The line's process BU is the BU of the first item of its group. Later items with
            // another BU show up only in the per-BU activities.
            if(processBU_ID_Charge == -1)
              processBU_ID_Charge = printQueue.getBusinessUnit().getID();
            // The cost center is passed only when the customer splits invoices by cost center (2).
            // Otherwise activities are grouped by BU alone.
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCharge, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());
          }
          else
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesNoCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesNoCharge, printQueue.getCostCenter(), printQueue.getQuantity());
            if(processBU_ID_NoCharge == -1)
              processBU_ID_NoCharge = printQueue.getBusinessUnit().getID();
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUNoCharge, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());
          }

          // paching
          if(printQueue.getPatching() == 1)
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesPatching, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesPatching, printQueue.getCostCenter(), printQueue.getQuantity());
            if(processBU_ID_Patching == -1)
              processBU_ID_Patching = printQueue.getBusinessUnit().getID();
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUPatching, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());


            printQueue.setPatchPrice(pricePaching == -999 ? null : Double.valueOf(pricePaching));
          }
          // Item amount is price plus patch price, with null counted as 0, rounded to the invoice
          // currency decimals. For example, 1.25 + 0.40 gives 1.65.
          printQueue.setAmount(ABSUtil.round((printQueue.getPrice() == null ? 0 : printQueue.getPrice().doubleValue()) +
                                             (printQueue.getPatchPrice() == null ? 0 : printQueue.getPatchPrice().doubleValue()),  invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

          // Patching items are not kept in their own list. They are only linked to the charge or
          // no-charge line, never to the patching line.
          if(printQueue.isChargeable())
            processedPQRCharge.add(printQueue);
          else
            processedPQRNoCharge.add(printQueue);
        }

        ArrayList<InvoiceLine> invLinesCharge = null;
        if(costCenterReportLinesCharge.size() != 0)
          invLinesCharge = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, price, costCenterReportLinesCharge, costCenterInvoiceLinesCharge, invoiceLineActivitiesPerProcBUCharge, ic, processBU_ID_Charge, 31);

        // Runs even when no charge line was built. Items are then returned without an invoice
        // line.
        processedLabelResidential.addAll(processPrintQueueResidential(processedPQRCharge, invLinesCharge));

        // patching
        ArrayList<InvoiceLine> invLinesPatching = null;
        if(costCenterReportLinesPatching.size() != 0)
          invLinesPatching = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, pricePaching, costCenterReportLinesPatching, costCenterInvoiceLinesPatching, invoiceLineActivitiesPerProcBUPatching, ic, processBU_ID_Patching, 33);

        ArrayList<InvoiceLine> invLinesNoCharge = null;
        if(costCenterReportLinesNoCharge.size() != 0)
          invLinesNoCharge = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, 0.0, costCenterReportLinesNoCharge, costCenterInvoiceLinesNoCharge, invoiceLineActivitiesPerProcBUNoCharge, ic, processBU_ID_NoCharge, 32);

        processedLabelResidential.addAll(processPrintQueueResidential(processedPQRNoCharge, invLinesNoCharge));
      }
    }

    /**
     * Links each processed item to its invoice line. With a null or empty list, items are returned
     * unchanged.
     */
    private ArrayList<PrintQueueResidentialItem> processPrintQueueResidential(ArrayList processed, ArrayList<InvoiceLine> invLineCharge)
    {
      ArrayList<PrintQueueResidentialItem> processedLabelResidential = new ArrayList();
      Iterator itLines = processed.iterator();
      while(itLines.hasNext())
      {
        PrintQueueResidentialItem pqr = (PrintQueueResidentialItem) itLines.next();

        if(invLineCharge != null && !invLineCharge.isEmpty())
        {
          // A single line takes every item. With several lines, which happens per cost center
          // under split invoices, an item is matched by the cost center of the line's first
          // cost-center invoice line. If nothing matches, the item gets null.
          if(invLineCharge.size() == 1)
            pqr.setInvoiceLine(invLineCharge.get(0));
          else
          {
            Optional<InvoiceLine> optional = invLineCharge.stream().filter(s -> (s.getAllCostCenterInvoiceLines() != null && !s.getAllCostCenterInvoiceLines().isEmpty())
                    && ((CostCenterInvoiceLine) s.getAllCostCenterInvoiceLines().get(0)).getCostCenter() != null
                    && pqr.getCostCenter() != null
                    && ((CostCenterInvoiceLine) s.getAllCostCenterInvoiceLines().get(0)).getCostCenter().getID() == pqr.getCostCenter().getID()).findFirst();
            InvoiceLine il = optional.isPresent() ? optional.get() : null;
            pqr.setInvoiceLine(il);
          }
        }

        processedLabelResidential.add(pqr);
      }

      return processedLabelResidential;
    }

    /**
     * Returns null when the single non-split line has zero quantity. In split mode it returns a
     * possibly empty list, with one line per cost center that has any report and invoice data.
     */
    private ArrayList<InvoiceLine> processInvoiceLinesPerCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList distinctCostCenters, LabelLayout ll, double price, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InventoryCategory ic, long processBU_ID, int subType)
    {
      // Without split mode, all cost centers are merged into one line.
      if(invoiceHeader.getCustomer().getSplitInvoices() != 2)
      {
        InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(proxyPL, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, ic, price, invoiceHeader, processBU_ID, ll, subType, logProcessing);
        return inv != null ? new ArrayList(Arrays.asList(inv)) : null;
      }

      Iterator itCC = distinctCostCenters.iterator();
      ArrayList<InvoiceLine> invlines = new ArrayList<>();
      while(itCC.hasNext())
      {
        CostCenter costCenter = (CostCenter) itCC.next();

        ArrayList costCenterReportLinesSplitCode = extractCostCenterReport(costCenterReportLines, costCenter.getID());
        ArrayList costCenterInvoiceLinesSplitCode = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
        ArrayList invoiceLineActivitiesPerProcBUSplitCode = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());

        // Cost centers with no entries in this group are skipped.
        if(costCenterReportLinesSplitCode == null || costCenterReportLinesSplitCode.size() <= 0 || costCenterInvoiceLinesSplitCode == null || costCenterInvoiceLinesSplitCode.size() <= 0)
          continue;

        InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(proxyPL, costCenterReportLinesSplitCode, costCenterInvoiceLinesSplitCode, invoiceLineActivitiesPerProcBUSplitCode, ic, price, invoiceHeader, processBU_ID, ll, subType, logProcessing);
        if(inv != null)
          invlines.add(inv);
      }
    return invlines;
    }

    private InvoiceLine processSplitInvoiceLinesPerCostCenter(ProxyCallbackProgressListener proxyPL, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InventoryCategory ic,
                                                              double price, InvoiceHeader invoiceHeader, long processBU_ID, LabelLayout ll, long subType, ScheduledProcessLogFile logProcessing)
    {
      // Totals are computed with two extra decimals. The bill quantity is truncated to an int, so
      // a total of 2.9 bills as 2.
      int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
      double amount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
      // Returning here consumes no temporary ID.
      if(billQty == 0)//no need to create invoice line when quantity is 0
        return null;

      InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[27],
                                                invoiceHeader, ll.getCode(), getInvLineDescription(invoiceLineTypes[27], invoiceHeader.getCustomer().getLanguage()),
                                                billQty, 0.0D, 0.0D, amount, processBU_ID);
      invLine.setInvoiceLineSubType(subType);
      invLine.setPrice(price);
      invLine.setAllCostCenterReportLines(costCenterReportLines);
      invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

      boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
      // Per-BU activities are attached only when more than one BU contributed. A single BU is
      // already given by processBU_ID.
      if(hasMoreBU)//there is more than one BU involved
        createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
      // Each created line gets the next tracking ID. The counter is shared by all line kinds in
      // this generator.
      invLine.setTemporarDummyID(crtTemporarDummyID++);

      if(ic != null){
        invLine.setInventoryCategoryCode(ic.getCategoryCode());
        invLine.setInventoryCategoryID(ic.getID());
      }

      return invLine;
    }



    /**
     * Groups special charges into invoice lines. After sorting, consecutive charges with the same
     * code and the same active amount at the invoice end date form one line.
     */
    protected void createRESIDENTIAL_SPECIAL_Customer_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges)
        throws ServerArchipelException, IOException
    {
        if(clientDelNoteSpCharges == null || clientDelNoteSpCharges.size() == 0)
            return;

        // Grouping relies on this order. Equal code and price must be adjacent, or one charge
        // would be split over several lines.
        Collections.sort(clientDelNoteSpCharges, new InvoiceGeneratorBasic.MyCDNSCComparator(invoiceHeader.getEndDate()));
        ArrayList processedCDNSPCharges = new ArrayList();
        Iterator it = clientDelNoteSpCharges.iterator();
        SpecialCharge prevSpCharge = null;
        // Placeholder until the first charge is read. No flush can happen before then, because the
        // lists are still empty.
        double price = -999.999;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        while(it.hasNext()){

            ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it.next();
            boolean createInvLine = (costCenterReportLines.size() != 0);
            // Flush the collected group before adding the current charge when its code or its
            // active amount differs from the previous one. The amounts are compared as exact
            // doubles.
            if(createInvLine)
                createInvLine = (prevSpCharge != null && (!clientdeliverynotespeccharge.getSpecialCharge().getCode().equals(prevSpCharge.getCode()) ||  clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate()) != price));
            if(createInvLine){
                int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                // Unlike the report totals, invoice totals here use the plain currency decimals.
                processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

                String descrSC = null;
                DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
                // Falls back to the plant language when the customer's language has no
                // description. The description may still stay null.
                if(dObjSC == null)
                    dObjSC = prevSpCharge.getDescription(plantLanguage);
                if(dObjSC != null)
                    descrSC = dObjSC.getDescription();

                if(billQty != 0){//there is no need to create invoice line when quantity is 0
                    // The line amount is billQty times price, rounded to the currency decimals.
                    // For example, 3 × 1.255 = 3.765, which rounds to 3.77 at two decimals. Lines
                    // built inside the loop use the invoice's business unit.
                    InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16],
                                                        invoiceHeader, prevSpCharge.getCode(), descrSC, billQty, 0.0D, 0.0D, 
                                                        ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
                                                        invoiceHeader.getInvoiceBusinessUnit().getID(), "");
                    invLine.setInvoiceLineSubType(37L);
                    invLine.setPrice(price);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    invLine.setTemporarDummyID(crtTemporarDummyID++);

                    // Every charge in the flushed group is linked to this line and takes the group
                    // price.
                    Iterator itP = processedCDNSPCharges.iterator();
                    while(itP.hasNext()){
                        ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                        processedCDNSC.setInvoiceLine(invLine);
                        processedCDNSC.setPrice(price);
                    }
                }

                //now recreate the arrays for specific order / speccharge
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                processedCDNSPCharges = new ArrayList();
            }

            // The cost center comes from the delivery note's client through its distribution
            // point.
            CostCenter costCenter = pdClient.getDipAndCC(trans, clientdeliverynotespeccharge.getClientDeliveryNote().getClient().getID()).getCostCenter();
            clientdeliverynotespeccharge.setCostCenter(costCenter);

            // Reports group by delivery date when clientInvoicedBasedOn is 0. Otherwise they group
            // by batch year and week.
            if(clientInvoicedBasedOn == 0)
                insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getClientDeliveryNote().getDeliveryDate(), clientdeliverynotespeccharge.getQuantity());
            else
                insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getYear(), clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getWeek(), clientdeliverynotespeccharge.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getQuantity());

            processedCDNSPCharges.add(clientdeliverynotespeccharge);

            prevSpCharge = clientdeliverynotespeccharge.getSpecialCharge();
            // Remembered for the next iteration's group-change test and for the flush.
            price = clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate());

        }

        //here is the point where you have to create the inv. line for the last .. special charge
        int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
        processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

        String descrSC = null;
        DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
        if(dObjSC == null)
            dObjSC = prevSpCharge.getDescription(plantLanguage);
        if(dObjSC != null)
            descrSC = dObjSC.getDescription();

        if(billQty != 0){//there is no need to create invoice line when quantity is 0
            // This final line takes the session's current business unit instead of the invoice's
            // business unit.
            InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16],
                                                invoiceHeader, prevSpCharge.getCode(), descrSC, billQty, 0.0D, 0.0D, ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, session.getCurrentBusinessUnit().getID(), "");
            invLine.setInvoiceLineSubType(37L);
            invLine.setPrice(price);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            invLine.setTemporarDummyID(crtTemporarDummyID++);

            Iterator itP = processedCDNSPCharges.iterator();
            while(itP.hasNext()){
                ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                processedCDNSC.setInvoiceLine(invLine);
                processedCDNSC.setPrice(price);
            }
        }

        processedCDNSPCharges = null;
    }
}
