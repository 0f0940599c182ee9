package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator extends MethodObject {
    protected IPDRouteStop pdRouteStop;
    protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    protected int fillARTransactionDateSysSetting;

    protected void   splitRepairLinesPerSubtypesNoVariableServices(ArrayList repairLines, Hashtable repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice ){
        Iterator it = repairLines.iterator();
        int subtype=0;
        long repairTypeID=-1;

        while (it.hasNext()){
            RepairHistory rh = (RepairHistory) it.next();
            subtype=0;
            // A unique item's ownership takes precedence over the history line's own flag.
            if ((rh.getUniqueItem()==null && !rh.isCustomerOwned()) ||
               (rh.getUniqueItem()!=null && !rh.getUniqueItem().isCustomerOwned())){
                switch (customerRepairOnInvoice){
                    case 0:subtype=0;
                            break;
                    case 1:subtype=6;
                            break;
                    case 2:subtype=8;
                            break;
                    default:break;
                }
            }
            else{
                // customer-owned item
                switch (customerRepairOnInvoice){
                    case 0:subtype=1;
                        break;
                    case 1:subtype=7;
                        break;
                    case 2:subtype=9;
                        break;
                    default:break;
                }
            }
            String key=null;
            repairTypeID=rh.getRepairType().getID();
            // Key grain grows with the setting: 0 groups by subtype only, 1 by repair type and
            // subtype, 2 also by wearer, using -1 when there is no wearer employment. Any other
            // setting leaves the key null, so all such lines share the null key.
            if (customerRepairOnInvoice == 0) {
                key = String.valueOf(subtype);
            }
            else if (customerRepairOnInvoice == 1)
            key = String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
            else if (customerRepairOnInvoice == 2)
                key = String.valueOf((rh.getWearerEmployment()!=null)?rh.getWearerEmployment().getWearer().getID():-1L) + '$' + String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
            // Lists are created on first use of a key and appended to afterwards, so the caller's
            // table keeps lines from earlier calls.
            if (repairLinesPerRepairTypeAndSubtype.get(key)==null){
                repairLinesPerRepairTypeAndSubtype.put(key,new ArrayList<RepairHistory>());
            }
            ((ArrayList<RepairHistory>)repairLinesPerRepairTypeAndSubtype.get(key)).add(rh);
        }
    }

    public static final java.sql.Date computeArTransactionDate(InvoiceHeader invoiceHeader, int fillARTransactionDateSysSetting){
        java.sql.Date arTransactionDate = invoiceHeader.getInvoiceDate();
        // With the setting off the invoice date is used; otherwise the end date is preferred, then
        // the next period start date, then the invoice date.
        if (fillARTransactionDateSysSetting>0){
            if (invoiceHeader.getEndDate()==null){
                if (invoiceHeader.getNextPeriodStartDate()==null){
                    arTransactionDate = invoiceHeader.getInvoiceDate();
                }
                else{
                    arTransactionDate = invoiceHeader.getNextPeriodStartDate();
                }
            }
            else{
                arTransactionDate = invoiceHeader.getEndDate();
            }
        }
        return arTransactionDate;
    }

    public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih){
        paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]",String.valueOf(ih.getCustomer().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]",String.valueOf(ih.getDebtor().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]",String.valueOf(ih.getInvoiceDate()));
        String noOfDays = "";
        int differenceOfDays = 0;
        if(paymentTermsDescription.contains("INVOICEDATE+")){
            noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("+") + 1);
            noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));
            differenceOfDays = Integer.parseInt(noOfDays);
            // The day count is read from the first "+" in the whole text, so this assumes no
            // earlier "+"; a non-numeric or missing "]" throws. E.g. "[INVOICEDATE+30]" with
            // invoice date 2024-01-01 becomes the date 30 days later followed by "(2024-01-01 +
            // 30)".
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+"+ noOfDays +"]",String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)+" ("+ih.getInvoiceDate()+" + " + noOfDays+")"));
        }
        paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]",String.valueOf(ih.getPaymentTermsDueDate()));
        // Every "]" is stripped before the invoice number is filled in, so "[INVOICENR]" is
        // matched here as "[INVOICENR" and the brackets come back only around the inserted number
        // or "[INV-NO]".
        paymentTermsDescription = paymentTermsDescription.replace("]","");
        if (ih.getInvoiceNumber() > 0){
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR",String.valueOf("["+ih.getInvoiceNumber()+"]"));
        }
        else{
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR",String.valueOf("[INV-NO]"));
        }
        // Any literal "null" left in the text, including one produced by a null date or due date
        // above, is shown as "-".
        paymentTermsDescription = paymentTermsDescription.replace("null","-");

        return paymentTermsDescription;
    }

    protected java.sql.Date computeArTransactionDate(InvoiceHeader invoiceHeader){
        return computeArTransactionDate(invoiceHeader, fillARTransactionDateSysSetting);
    }

    protected boolean isFirstOfWeekBilledLinenOnDate(Transaction trans, java.sql.Date date, Customer cu) throws ServerArchipelException {
        return isFirstOfWeekTypeOnDate(trans, date, cu.getLinenDeliveryDays(), 'B', cu.getID());
    }

    protected boolean isFirstOfWeekBilledGarmentOnDate(Transaction trans, java.sql.Date date, Customer cu) throws ServerArchipelException{
        return isFirstOfWeekTypeOnDate(trans, date, cu.getGarmentDeliveryDays(), 'B', cu.getID());
    }

    protected boolean isFirstOfWeekTypeOnDate(Transaction trans, java.sql.Date date, ArrayList deliveryDays, char type, long custID ) throws ServerArchipelException{
        if (deliveryDays!=null && deliveryDays.size()!=0){
            int dayNo = ABSUtil.getABSDayOfWeek(date);
            Iterator it = deliveryDays.iterator();
            boolean isType = false;
            boolean isFirst = true;
            while (it.hasNext()){
                DeliveryDay dd = (DeliveryDay) it.next();
                // A later matching day number overwrites the result, so with several entries for
                // one day the last one decides.
                if (dd.getDayNumber() == dayNo){
                    isType = dd.getDeliveryType() == type;
                }
                // an earlier delivery day of this type with a route stop this week means the date is not the first
                if (dd.getDayNumber() <dayNo && dd.getDeliveryType() == type){
                    // Steps back to this week's date of the earlier delivery day, e.g. checking
                    // Thursday (4) against Monday (1) gives date minus 3 days.
                    java.sql.Date date1 = ABSUtil.getDatePlusDays(date,-(dayNo-dd.getDayNumber()));
                    if (pdRouteStop.checkIfExistsRouteStop(trans,-1, date1, -1L, custID,dd.getDayNumber()))
                        isFirst = false;
                }

            }
            // True only when the date's own delivery day has the requested type and no earlier
            // same-type day this week had a route stop; no delivery days gives false.
            return (isType && isFirst) ;
        }
        return false;
    }

    public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
        return invoiceFrequencyNumber == 111L ||
               invoiceFrequencyNumber == 121L ||
               invoiceFrequencyNumber == 131L ||
               invoiceFrequencyNumber == 141L ||
               invoiceFrequencyNumber == 161L ||
               invoiceFrequencyNumber == 171L;
    }

    public int getPurchaseOrder(Transaction trans, InvoiceLine il) throws ServerArchipelException {
          return pdPurchaseOrderHeader.getPurchaseOrder(trans,il);
    }

    public boolean costCenterBelongsToGroup(ArrayList<CostCenter> costCenters, CostCenter costCenter, long costCenterGroupID) {
        if (costCenter!=null){
            for (CostCenter cc : costCenters){
                // Only the first cost center with a matching ID decides; a null or unlisted cost
                // center gives false.
                if (costCenter.getID() == cc.getID())
                    return cc.getCostCenterGroup().getID() == costCenterGroupID;
            }
        }
        return false;
    }
}
