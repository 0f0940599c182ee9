package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private IPDProductFinishingMethod pdProductFinishingMethod;

    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDARTransaction pdARTransaction;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDLanguage pdLanguage;

    private IPDInvoiceAppendix pdInvoiceAppendix;
    private IPDBankInstitution pdBankInstitution;
    private IPDUnrelatedLoan pdUnrelatedLoan;

    private IPDPlant pdPlant;
    private IPDProduct pdProduct;
    private IPDContact pdContact;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDImage pdImage;

    public boolean checkAppendixInvoiceAdditions(Transaction trans, long invHeaderID,String languageCode) throws ServerArchipelException {
        String companyShortName= AppServer.getInstance().getCompanyShortName();
        // The company short name decides which appendix check is used. For BNL the invoice
        // language is also taken into account.
        if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName))
            return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(trans, invHeaderID,languageCode);
        else
            return pdInvoiceAppendix.checkAppendixInvoiceAdditions(trans, invHeaderID);
    }

    public ARTransaction getLastCollectedARTransaction(Transaction trans, long customerID, boolean isWMU) throws ServerArchipelException{
        return  pdARTransaction.getLastCollectedARTransaction(trans, customerID,isWMU);
    }

    public ArrayList getAdditionalPwbDataForInvoiceAppendix(Transaction trans, long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(trans, invoiceID);
    }

    public Contact createContactForSoilCount(Transaction trans, BusinessUnit bu, PersistentObject obj,
                                             Date date, String productCode,String sizeCode,
                                             String finishingMethodCode, int quantity,int usedInDifferentForms) throws Exception {
        Contact call = new Contact();
        // The sequence name depends on the business unit code. Each business unit therefore needs
        // its own contact sequence.
        long callNumber = pdContact.getSequenceNextVal(trans, "SEQ_CONTACTMGR_" + bu.getCode());
        call.setCallNumber(callNumber);
        // usedInDifferentForms selects the form. 0 means obj is a DistributionPoint (soil count)
        // and 1 means obj is a Customer (inscan). Any other value leaves the customer and
        // department links unset and adds no form-specific notes.
        if (usedInDifferentForms == 0){
            DistributionPoint dip = (DistributionPoint) obj;
            call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
            call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
        }else if(usedInDifferentForms == 1) {
            Customer customer = (Customer)obj;
            call.setCustomerLink(new CustomerLink(customer.getID()));
            call.setDepartmentLink(null);
        }
        call.setBusinessUnit(bu);
        call.setContactCategory(bu.getContactCategory());

        call.setCreatedByUser(getSession().getSysUserProfile());
        call.setFollowUpByUser(bu.getFollowUpUser());

        call.setNewDate(new Date(System.currentTimeMillis()));
        // Follow-up, in-progress and close dates are set to the system maximum values. This marks
        // them as not yet reached.
        call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
        call.setInprogressDate(ABSUtil.getABSMaxDate());
        call.setCloseDate(ABSUtil.getABSMaxDate());

        call.setStatus(2);

        call.setContactPersonName(null);
        call.setContactPerson(null);

        call.setFollowUpByUserName(null);
        call.setCreatedByUserName(getSession().getSysUserProfile().getName());

        call.setFollowUpNotes(null);
        call.setAttachment(null);
        call.setShowOnRouteList(false);

        call.setInProgressByUser(null);
        call.setClosedByUser(null);

        call.setPriority(2);

        // Notes are written in the language of the business unit's plant
        pdPlant.loadInfo(trans, bu.getPlant());
        pdLanguage.loadInfo(trans, bu.getPlant().getLanguage());
        // The language code is expected in the form "xx_YY", for example "nl_BE", which gives the
        // locale nl/BE. A shorter code makes substring throw.
        String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
        String country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();
        ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));
        // Create Notes
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd-MM-yyyy");
        String notes =myResources.getString("contactNotesDate")
                +
                " "
                +
                df.format(date)
                +
                "\n";
        if (usedInDifferentForms == 0){
            DistributionPoint dip = (DistributionPoint) obj;
            notes+=myResources.getString("contactNotesCustomer")
            +
            " "
            +
            dip.getDepartment().getCustomer().getNumber()
            +
            "\n"
            +
            myResources.getString("contactNotesDepartment")
            +
            " "
            +
            dip.getDepartment().getNumber()
            +
            "\n"
            +
            myResources.getString("contactNotesConsumptionPoint")
            +
            " "
            +
            dip.getDistributionPointNumber()
            +
            "\n";
        }else if(usedInDifferentForms == 1){
            Customer customer = (Customer)obj;
            notes+=myResources.getString("contactNotesCustomer")
                    +
                    " "
                    +
                    customer.getNumber()
                    +
                    "\n";
        }
        notes+=myResources.getString("contactNotesProduct")
                +
                " "
                +
                productCode
                +
                "\n"
                + myResources.getString("contactNotesSize")
                +
                " "
                +
                sizeCode
                +
                "\n"
                +
                myResources.getString("contactNotesFinishingMethod")
                +
                " "
                +
                finishingMethodCode
                +
                "\n";
        if (usedInDifferentForms == 0){
            notes+=
                    (quantity == -999 ?
                    "" :
                            myResources.getString("contactNotesQuantity")
                            +
                            " "
                            +
                            (quantity)
                            +
                            "\n")
                    +
                    myResources.getString("contactNotesMessageForSoilCount");
        }else if (usedInDifferentForms == 1){
            notes+=myResources.getString("contactNotesMessageForInscan");
        }
        call.setContactNotes(notes);
        // Done with Notes
        call.setID(pdContact.create(trans, call));
        return call;
    }


    public ArrayList getAllBankInstitutionsForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
    	return pdBankInstitution.getCollectionForCombo(trans, sc);
    }

    public Date getARAgingDueDate(Transaction trans, long invoiceHeaderID ) throws ServerArchipelException {
        Date dueDate =null;
        // When the due date cannot be loaded, the error is handled here and null is returned
        // instead of being thrown.
        try {
            dueDate = pdInvoiceHeader.getPaymentTermsDueDate(trans, invoiceHeaderID);
        }catch(ServerArchipelException e) {
            dueDate =  null;
            ExceptionHandlerServer.handle(e);
        }
        return dueDate;
    }

    public ArrayList getFinancialAmounts(Transaction trans, long debtorID) throws ServerArchipelException {
        Customer cust = new Customer(debtorID);
        CustomerBillingInfo cbi = null;
        try {
            cbi = new CustomerBillingInfo();
            cbi.setID(debtorID);
            pdCustomerBillingInfo.loadInfo(trans,cbi,false);
        }catch(NoDataFoundException e) {
            cbi = null;
        }
        cust.setCustomerBillingInfo(cbi);
        return getFinancialAmounts(trans, cust);
    }

    /**
     * Returns the AR aging buckets in this order: current, 30, 60, and 90 plus 120 combined. For
     * example, 90 = 50.0 and 120 = 25.0 give 75.0 at index 3. If an error occurs it is only logged
     * and an empty list is returned, so callers must check the size.
     */
    public ArrayList getFinancialAmounts(Transaction trans, Customer cust) {
        ArrayList arr = new ArrayList(4);
        ARAgingControlDTO arAgingControlDTO = null;
        ArrayList data = new ArrayList();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("open", 1, "null", 9);
            sc.addCondition("not_child_consolid", 1, "null", 9);
            // With no customer, -1 is used as the customer ID, which matches no customer
            // transactions.
            long customerId = cust == null ? -1 : cust.getID();

            CustomerBillingInfo cbi = cust == null ? null : cust.getCustomerBillingInfo();
            // A nonzero pay-by type also pulls in transactions where this customer is the debtor
            // or the paying customer.
            if (cbi != null && cbi.getPayByCustomerType() != 0) {
                sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(customerId), 9);
            } else {
                sc.addCondition("customer", 1, Long.valueOf(customerId), 9);
            }

            Date refferenceDate = null;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (sc != null && co != null) {
                refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
                //Remove the from date condition before loading the AR transactions
                sc.removeCondition(co);
            }
            data = getARTransForAragingControl(trans, sc);
            // With no open transactions, the DTO's default amounts are used, so every bucket is
            // zero.
            if ((data != null) && (data.size() != 0)) {
                arAgingControlDTO = populateAgeAmounts(trans, data, refferenceDate);
            } else {
                arAgingControlDTO = new ARAgingControlDTO();// All amounts are zero
            }

            arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
            arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
            arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
            arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
            data = null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
            data = null;
        } finally {
            data = null;
        }
        return arr;
    }

    //Soil Count
    public void calculateSoilCountLines(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException {
        try {
            // code for sorting the lines
            Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

            ArrayList allSoilCountLines = soilCount.getAllSoilLines();
            //Break down lines to size and no size
            ArrayList allLinesSizeBreakDown = new ArrayList();
            Iterator itLines = allSoilCountLines.iterator();
            while (itLines.hasNext()) {
                SoilCountLine scl = (SoilCountLine) itLines.next();
                if (scl.getProduct().isSizeBreakDown()) {
                    allLinesSizeBreakDown.add(scl);
                    //Remove element
                    itLines.remove();
                }
            }
            //Check if we have any sizes breakDown
            if (allLinesSizeBreakDown.size() > 0) {
                //Do until find a diferent product
                //Scroll all Sizes for this Product
                ArrayList newLines = new ArrayList();
                ProductSize ps = null;
                Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
                long productID = -1;
                long fmID = -1;
                while (itLinesSZ.hasNext()) {
                    SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
                    // A size-ratio lookup runs only on the first line of each new product and
                    // finishing method pair. Because the list is sorted, later lines of the same
                    // pair are skipped here.
                    if ((productID != scl.getProduct().getID()) || (fmID != scl.getFinishingMethod().getID())) {
                        productID = scl.getProduct().getID();
                        fmID = scl.getFinishingMethod().getID();
                        ArrayList allSizes = pdSoilCount.getSizeRatioLines(trans, soilCount, scl.getProduct().getID());
                        Iterator itSize = allSizes.iterator();
                        while (itSize.hasNext()) {
                            ps = (ProductSize) itSize.next();
                            //Check if size exist in current list
                            Iterator itLinesSZ1 = allLinesSizeBreakDown.iterator();
                            boolean sizeFound = false;
                            while (itLinesSZ1.hasNext() && !sizeFound) {
                                SoilCountLine lineSize = (SoilCountLine) itLinesSZ1.next();
                                if (lineSize.getProduct().getID() == scl.getProduct().getID() && lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()) {
                                    //Finishing Method and Product are the same check is there are any sizes
                                    if (lineSize.getSizeDefinition() != null && ps.getID() == lineSize.getSizeDefinition().getID()) {
                                        //Found size
                                        sizeFound = true;
                                        break;
                                    }
                                }
                            }
                            //Define here if size exist or not
                            if (!sizeFound) {
                                // The product has this size but no line for it yet, so a copy of
                                // the current line is made for the size. The counts on the source
                                // line are zeroed, so totals are not carried into every generated
                                // size line.
                                SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
                                scl.setCountKeyPad(0);
                                scl.setProcessedSoilCount(0);
                                scl.setCountCleanReturn(0);
                                scl.setCleanReturn(0);
                                scl.setProcessedCleanReturn(0);
                                scl.setCountHeavySoil(0);
                                scl.setCountHeavySoil(0);
                                scl.setProcessedHeavySoil(0);

                                newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
                                newLine.getSizeDefinition().setCode(ps.getCode());
                                // -1 marks the value as unresolved. The save loop replaces it with
                                // the value from the customer's product list, or 0 when none is
                                // found.
                                newLine.setDelayedEvenExchange(-1);
                                // 'I' marks the line for insert in the save loop below. -1 means
                                // it has no database ID yet.
                                newLine.setDbFlag('I');
                                newLine.setID(-1);
                                newLines.add(newLine); //adding new line for lines without size
                            }
                        }
                        //Check if breakdown line contains size, if not this is not part of size-Ratio
                        if (scl.getSizeDefinition() == null) {
                            itLinesSZ.remove();
                        }
                    }
                }
                // The generated lines are added only after iteration is finished. Adding them
                // during the loop would disturb the open iterators over the same list.
                allLinesSizeBreakDown.addAll(newLines); //adding new line to the list
                Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());//sorting list again

                soilCount.setAllSoilLines(allLinesSizeBreakDown);

                //At last, Calculate estimated ratios
                if (allLinesSizeBreakDown.size() > 0 )
                soilCount = pdSoilCount.getSoilLinesSizeRatio(trans, soilCount, customerID);
                // Lines without a size breakdown were taken out of the list earlier and are added
                // back here. Only lines with a size breakdown go through the ratio calculation.
                soilCount.getAllSoilLines().addAll(allSoilCountLines);
            }
            int sumcountKeyPad = 0;
            SoilCountLine prevSCL = null;
            //Save Lines
            Iterator it = soilCount.getAllSoilLines().iterator();
            while (it.hasNext()) {
                SoilCountLine scl = (SoilCountLine) it.next();
                // Only lines flagged 'I' are written. After a line is written its flag becomes
                // 'X', so a second call will not insert it again.
                if (scl.getDbFlag() == 'I') {
                    if (scl.getDelayedEvenExchange() == -1) {
                        // The size definition is read directly here, so every inserted line must
                        // have one. Lines with a size breakdown always get one by this point.
                        int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(trans, customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), false);
                        scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
                    }
                    try{
                        // If create throws for any reason, the line is looked up by its unique key
                        // and stored over the existing row. A failed insert therefore turns into
                        // an update.
                        scl.setID(pdSoilCountLine.create(trans, scl));
                    }catch (Exception e){
                        // Line already exists: update the existing one instead
                        scl.getCountKeyPad();
                        scl.getCountHeavySoil();
                        scl.getCountCleanReturn();
                        long id = pdSoilCountLine.getUnique(trans,scl);
                        scl.setID(id);
                        pdSoilCountLine.store(trans,scl);
                    }
                    scl.setDbFlag('X');
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    private static class MySoilCountLinesComparator implements Comparator<SoilCountLine>{

        @Override
        public int compare(SoilCountLine o1, SoilCountLine o2) {

            // Lines are ordered by product code, then finishing method code. This groups lines of
            // the same product and finishing method next to each other, and the breakdown pass in
            // calculateSoilCountLines depends on that grouping.
            Product prod1 = ((SoilCountLine)o1).getProduct();
            Product prod2 = ((SoilCountLine)o2).getProduct();
            int val = prod1.getCode().compareTo(prod2.getCode());
            if(val != 0){
                return val;
            }

            FinishingMethod fm1 = ((SoilCountLine)o1).getFinishingMethod();
            FinishingMethod fm2 = ((SoilCountLine)o2).getFinishingMethod();
            val = fm1.getCode().compareTo(fm2.getCode());
            if(val != 0){
                return val;
            }
            // Lines with a quantity set come first, checked per kind of count
            int qty1 = ((SoilCountLine)o1).getCounted();
            int qty2 = ((SoilCountLine)o2).getCounted();
            // Each count is checked in the order counted, key pad, heavy soil, clean return. The
            // first line with a value that is neither 0 nor -999 is placed first, whichever
            // argument it is. If both lines have such a value, the result is -1 either way.
            if (qty1 != 0 && qty1 != -999)
                return -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = ((SoilCountLine)o1).getCountKeyPad();
            qty2 = ((SoilCountLine)o2).getCountKeyPad();

            if (qty1 != 0 && qty1 != -999)
                return -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = ((SoilCountLine)o1).getCountHeavySoil();
            qty2 = ((SoilCountLine)o2).getCountHeavySoil();

            if (qty1 != 0 && qty1 != -999)
                return -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = ((SoilCountLine)o1).getCountCleanReturn();
            qty2 = ((SoilCountLine)o2).getCountCleanReturn();

            if (qty1 != 0 && qty1 != -999)
                return -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            SizeDefinition sz1 = ((SoilCountLine)o1).getSizeDefinition();
            SizeDefinition sz2 = ((SoilCountLine)o2).getSizeDefinition();
            // Reached only when neither line has a set quantity for any of the four counts. Both
            // lines must then carry a size definition with a code.
            return sz1.getCode().compareTo(sz2.getCode());
        }

        private int compareNumbers(long n1, long n2) {
            if (n1 == n2){
                return 0;
            } else if (n1 < n2){
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Builds count buttons from the customer's product list for today in the current business
     * unit. Optionally it adds buttons for unrelated loans after them.
     */
    public List<CGPCountButtonDTO> loadCGPCountButtonsBase(Transaction trans, long customerId, long distributionPointId, boolean includeUnrelatedLoans) throws ServerArchipelException {
        List<CGPCountButtonDTO> buttonDTOs = new ArrayList<CGPCountButtonDTO>();
        Date date = new Date(System.currentTimeMillis());

        ArrayList allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(trans, distributionPointId, customerId, date, -1L, false, getSession().getCurrentBusinessUnit().getID(), false, -1L);
        if (allPLPC != null) {
            for (Iterator it = allPLPC.iterator(); it.hasNext();) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                Product product = plpc.getProduct();
                String desc = DescriptionObjectPDHelper.getDescription(trans.getConnection(), "PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if (desc != null) {
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                }
                pdProduct.loadInfo(trans, product);
                if(product.getImage() != null){
                    pdImage.loadDetails(trans, product.getImage());
                }
                CGPCountButtonDTO cb = new CGPCountButtonDTO(product, plpc.getSizeDefinition(), plpc.getFinishingMethod());
                cb.setUnrelatedLoan(false);
                cb.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                buttonDTOs.add(cb);
            }
        }
        if (!includeUnrelatedLoans) {
            return buttonDTOs;
        }
        ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(trans, customerId, date, false);
        if (allUnrelatedLoans != null) {
            for (Iterator it = allUnrelatedLoans.iterator(); it.hasNext();) {
                UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
                ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, unrelatedLoan.getProduct().getID(), true, false);
                // A loan product with no finishing method gets no button. The button uses the
                // first finishing method returned for the product.
                if (prodFinMeths != null && prodFinMeths.size() != 0) {
                    Product product = unrelatedLoan.getProduct();
                    String desc = DescriptionObjectPDHelper.getDescription(trans.getConnection(), "PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                    if (desc != null) {
                        product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                    }
                    CGPCountButtonDTO cb = new CGPCountButtonDTO(product, unrelatedLoan.getSizeDefinition(), (FinishingMethod) prodFinMeths.get(0));
                    cb.setUnrelatedLoan(true);
                    buttonDTOs.add(cb);
                }
            }
        }
        return buttonDTOs;
    }


}
