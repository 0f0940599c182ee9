package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
    /*
     * Groups label print queue entries by code and name label layouts, prices them,
     * and creates invoice lines, either in one set or split per cost center.
     */
    protected void createLABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList printLabelLines, CostCenter defaultCostCenter) throws ServerArchipelException, IOException
    {
       // Nothing to invoice for a null or empty list.
       if(printLabelLines==null || printLabelLines.size()==0)return;
       IPOPrice poPriceCode=null;
       if(invoiceHeader.getCustomer().getCodeLabelLayout()!=null)
       {
          // The customer-specific price is tried first, with 1 selecting the code label type; the
          // general layout price is the fallback, and both are looked up for the invoice end date.
          poPriceCode=pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
          if(poPriceCode==null)
          {
             showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
             poPriceCode=pdLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getCodeLabelLayout().getID(), invoiceHeader.getEndDate());
             if(poPriceCode==null)
             {
                showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
             }
          }
          if(poPriceCode!=null)showDebugMessage(proxyPL, logProcessing, 2, "Price for Code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode()+"="+poPriceCode.getPrice());
       }

       IPOPrice poPriceName=null;
       if(invoiceHeader.getCustomer().getNameLabelLayout()!=null)
       {
          // As for the code label, but 2 selects the name label type.
          poPriceName=pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
          if(poPriceName==null)
          {
             showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode());
             poPriceName=pdLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getNameLabelLayout().getID(), invoiceHeader.getEndDate());
             if(poPriceName==null)
             {
                showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode());
             }
          }
          if(poPriceName!=null)showDebugMessage(proxyPL, logProcessing, 2, "Price for Name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode()+"="+poPriceName.getPrice());
       }

       double billQtyCode=0;
       double amountCode=0;
       // -999 marks a missing code label price; it reaches the queue entries and the invoice line
       // unchanged, so every check for a missing price must compare against exactly this value.
       double priceCode=(poPriceCode==null?-999:poPriceCode.getPrice());
       ArrayList costCenterReportLinesCode=new ArrayList();
       ArrayList costCenterInvoiceLinesCode=new ArrayList();
       ArrayList invoiceLineActivitiesPerProcBUCode=new ArrayList();

       double billQtyName=0;
       double amountName=0;
       // -999 marks a missing name label price, with the same rules as the code label price.
       double priceName=(poPriceName==null?-999:poPriceName.getPrice());
       ArrayList costCenterReportLinesName=new ArrayList();
       ArrayList costCenterInvoiceLinesName=new ArrayList();
       ArrayList invoiceLineActivitiesPerProcBUName=new ArrayList();

       ArrayList distinctCostCenters=new ArrayList(); //list of CostCenters
       BusinessUnit processBU=null;
       //iterate all printing activities
       Iterator it=printLabelLines.iterator();
       while(it.hasNext())
       {
          PrintQueue printQueue=(PrintQueue)it.next();
          // The business unit of the first entry is used for every invoice line built here, even
          // when later entries carry another business unit.
          if(processBU==null)processBU=printQueue.getBusinessUnit();

          // Label type 1 is the code label and any other type is treated as a name label, here and
          // in the branch further down.
          printQueue.setPrice(printQueue.getLabelLayout().getLabelType()==1?priceCode:priceName);
          //If the customer has no label layout of this label type,
          //the price is based on the labellayout which has actually been used.
          if((printQueue.getLabelLayout().getLabelType()==1 && invoiceHeader.getCustomer().getCodeLabelLayout()==null) || (printQueue.getLabelLayout().getLabelType()==2 && invoiceHeader.getCustomer().getNameLabelLayout()==null))
          {
             printQueue.setStatus(1);//mark the line as handled without creating an invoice line
             IPOPrice poPriceLL=pdLabelLayoutPrice.getActualPrice(trans, printQueue.getLabelLayout().getID(), invoiceHeader.getEndDate());
             // With no price for the layout actually used, the entry is priced at 0 rather than
             // left at -999, so its amount is 0.
             if(poPriceLL!=null)printQueue.setPrice(poPriceLL.getPrice());
             else               printQueue.setPrice(0);
          }
          // A price of -999 means no price was found for the customer's layout, so the amount
          // becomes 0 instead of a negative sum; e.g. price 0.25 and quantity 40 give 10.0, but
          // -999 and 40 give 0.
          printQueue.setAmount((printQueue.getPrice()==-999?0:printQueue.getPrice()*printQueue.getQuantity()));
          showDebugMessage(proxyPL, logProcessing, 3, (printQueue.getLabelLayout().getLabelType()==1?"CODE":"NAME")+"LabelLayout "+printQueue.getLabelLayout().getCode()+", QTY="+printQueue.getQuantity()+", STATUS="+printQueue.getStatus()+", CREATIONDATE="+printQueue.getCreationDate());
          // Only entries still at status 0 are billed; those marked 1 above, or that already had
          // another status, are logged but not counted.
          if(printQueue.getStatus()==0)
          {
             CostCenter cc=null;
             // Entries with a wearer employment are charged to that distribution point's cost
             // center, all others to the given default.
             if(printQueue.getWearerEmployment()!=null)
                cc=printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
             else
                cc=defaultCostCenter;

             // Each cost center is kept once, in order of first appearance, so the split below
             // makes at most one code line and one name line per cost center.
             if(!existsCostCenter(distinctCostCenters, cc.getID()))
                distinctCostCenters.add(cc);

             if(printQueue.getLabelLayout().getLabelType()==1)
             {//CODELABEL
                // The ISO-style year of the week is taken together with the week number, so a week
                // that spans a new year is grouped under one year.
                insertOrUpdateCostCenterReport(costCenterReportLinesCode, cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCode, cc, printQueue.getQuantity(), printQueue.getAmount());
                // Per business unit activities keep the cost center only when invoices are split
                // by cost center (value 2); otherwise null groups them across all cost centers.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCode, printQueue.getBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices()!=2?null:cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());

                amountCode+=printQueue.getAmount();
                billQtyCode+=printQueue.getQuantity();
             }
             else
             {//NAMELABEL
                insertOrUpdateCostCenterReport(costCenterReportLinesName, cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesName, cc, printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUName, printQueue.getBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices()!=2?null:cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());

                amountName+=printQueue.getAmount();
                billQtyName+=printQueue.getQuantity();
             }
          }
       }
       // Any split setting other than 2 gives at most one code line and one name line for the
       // whole invoice.
       if(invoiceHeader.getCustomer().getSplitInvoices()!=2)
       {
          // A type whose billed quantity totals 0 gets no invoice line, even if it has entries.
          if(billQtyCode!=0)
          {
             InvoiceLine invLineCode=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_CodeLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyCode, 0, 0, ABSUtil.round(amountCode, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
             invLineCode.setInvoiceLineSubType(11L);
             invLineCode.setPrice(priceCode);
             invLineCode.setAllCostCenterReportLines(costCenterReportLinesCode);
             invLineCode.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCode);
             //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
             boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUCode);
             // The per business unit breakdown is only attached when the activities span more than
             // one business unit.
             if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCode, invLineCode);
          }
          if(billQtyName!=0)
          {
             InvoiceLine invLineName=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_NameLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyName, 0, 0, ABSUtil.round(amountName, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
             invLineName.setInvoiceLineSubType(11L);
             invLineName.setPrice(priceName);
             invLineName.setAllCostCenterReportLines(costCenterReportLinesName);
             invLineName.setAllCostCenterInvoiceLines(costCenterInvoiceLinesName);
             //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
             boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUName);
             if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUName, invLineName);
          }
       }
       else
       {//split by cost center
          Iterator itCC=distinctCostCenters.iterator();
          while(itCC.hasNext())
          {
             CostCenter costCenter=(CostCenter)itCC.next();
             ArrayList costCenterReportLinesSplitCode=extractCostCenterReport(costCenterReportLinesCode, costCenter.getID());
             ArrayList costCenterInvoiceLinesSplitCode=extractCostCenterInvoice(costCenterInvoiceLinesCode, costCenter.getID());
             ArrayList invoiceLineActivitiesPerProcBUSplitCode=extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUCode, costCenter.getID());
             // A cost center with no code label lines gets no code label invoice line; name labels
             // are checked separately below.
             if(costCenterReportLinesSplitCode!=null && costCenterReportLinesSplitCode.size()>0)
             {
                // In the split, the billed quantity is recomputed from this cost center's report
                // lines, while the amount passed below is the total over all cost centers of this
                // label type.
                billQtyCode=processCostCenterReport(costCenterReportLinesSplitCode, 0, 0, 0, false, 0);
                InvoiceLine invLineCode=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_CodeLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyCode, 0, 0, ABSUtil.round(amountCode, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                invLineCode.setInvoiceLineSubType(11L);
                invLineCode.setPrice(priceCode);
                invLineCode.setAllCostCenterReportLines(costCenterReportLinesSplitCode);
                invLineCode.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplitCode);
                //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
                boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUSplitCode);
                if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplitCode, invLineCode);
             }

             ArrayList costCenterReportLinesSplitName=extractCostCenterReport(costCenterReportLinesName, costCenter.getID());
             ArrayList costCenterInvoiceLinesSplitName=extractCostCenterInvoice(costCenterInvoiceLinesName, costCenter.getID());
             ArrayList invoiceLineActivitiesPerProcBUSplitName=extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUName, costCenter.getID());
             if(costCenterReportLinesSplitName!=null && costCenterReportLinesSplitName.size()>0)
             {
                billQtyName=processCostCenterReport(costCenterReportLinesSplitName, 0, 0, 0, false, 0);
                InvoiceLine invLineName=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_NameLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyName, 0, 0, ABSUtil.round(amountName, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                invLineName.setInvoiceLineSubType(11L);
                invLineName.setPrice(priceName);
                invLineName.setAllCostCenterReportLines(costCenterReportLinesSplitName);
                invLineName.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplitName);
                //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
                boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUSplitName);
                if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplitName, invLineName);
             }
          }
       }
    }

    /**
     * Compares cost centers by ID, not by object identity; a null or empty list gives false.
     */
    protected boolean existsCostCenter(ArrayList ar, long costCenterID)
    {
       if(ar!=null && ar.size()>0)
       {
          Iterator it=ar.iterator();
          boolean existsCC=false;
          while (it.hasNext())
          {
             CostCenter costCenter=(CostCenter)it.next();
             if(costCenter.getID()==costCenterID)
             {
                existsCC=true; break;
             }
          }
          return(existsCC);
       }
       else return(false);
    }

}
