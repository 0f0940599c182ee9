package obvatia.dal.customer;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");

    public void export_AxaptaDK(Transaction trans, Customer customer, Contact contact) throws ServerArchipelException {
        boolean hasAxaptaDK = false;
        try {
            // If the module check throws, hasAxaptaDK stays false and nothing is exported.
            hasAxaptaDK = AppServer.getInstance().hasModule("AXAPTADK");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        if (!hasAxaptaDK) {
            return;
        }
        // The billing info is read below without further null checks, so a customer without it is
        // never exported.
        if (customer.getCustomerBillingInfo() == null) {
            return;
        }
        String charsetName = ABSUtil.getCharsetForSystemSetting(0);
        String exportDirName = null;
        try {
            exportDirName = AppServer.getStringSettingValue("EXPDIRAXAPTA");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return;
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        SimpleDateFormat sdfExp = new SimpleDateFormat("ddMMyyyy");
        // get the correct customer number for the file name

        long custNr = customer.getNumber();
        // A customer paid by another customer takes the payer's number, and the contact person
        // lookup below uses the payer's ID to match.
        if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
            custNr=customer.getCustomerBillingInfo().getPayByCustomer().getNumber();
        }

        // With custNr 1234 the name is "Export_Customer_" + 8 digits + "_" + 6 digits +
        // "_1234.xml"; the stream below opens with append false, so two exports for one number
        // within the same second overwrite each other.
        String FileName = "Export_Customer_" + sdf.format(new Timestamp(System.currentTimeMillis())) + "_" + custNr + ".xml";
        // Any exception after the file is opened is handled below and the file is closed, not
        // deleted, so a half-written XML file can stay in the export directory.
        try {
            File file = new File(exportDirName, FileName);
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, charsetName);

            // The declared encoding is the same charset the writer encodes with, so the header
            // matches the bytes.
            osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>" + "\r\n");
            osw.write("<Customer>" + "\r\n");
            osw.write("\t<DATEACTIVE>" + sdfExp.format(customer.getDateActive()) + "</DATEACTIVE>" + "\r\n");
            // An inactive date equal to the system maximum date means the customer has no end
            // date, so the element is left empty.
            if ((customer.getDateInactive() != null) && (ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), customer.getDateInactive()) != 0)) {
                osw.write("\t<DATEINACTIVE>" + sdfExp.format(customer.getDateInactive()) + "</DATEINACTIVE>" + "\r\n");
            } else {
                osw.write("\t<DATEINACTIVE>" + "</DATEINACTIVE>" + "\r\n");
            }
            // Fields below come from useCust. If the customer is its own debtor, the pay-by
            // customer is used when set, otherwise the customer itself. If another debtor is set,
            // the debtor is used. load fills in a referenced customer before its fields are read.
            Customer useCust = customer;
            if ((customer.getDebtor() != null &&
                 customer.getID() == customer.getDebtor().getID())
                &&
                (customer.getCustomerBillingInfo().getPayByCustomer() != null)) {
                useCust = customer.getCustomerBillingInfo().getPayByCustomer();
                load(trans, useCust);
            }
            else if ((customer.getDebtor() != null &&
                      customer.getID() == customer.getDebtor().getID()) &&
                      (customer.getCustomerBillingInfo().getPayByCustomer() == null)) {
                useCust = customer;
            }
            else if (customer.getDebtor() != null) {
                useCust = customer.getDebtor();
                load(trans, useCust);
            }
            if (useCust == null) {
                useCust = customer;
            }

            // Default BU, country, currency, language and market segment are dereferenced
            // unchecked and must be set on useCust.
            osw.write("\t<BUSINESSUNITCODE>" + ABSUtil.formatXMLString(useCust.getDefaultBU().getCode()) + "</BUSINESSUNITCODE>" + "\r\n");
            osw.write("\t<LEGALNAME>" + ABSUtil.formatXMLString(useCust.getLegalName()) + "</LEGALNAME>" + "\r\n");
            osw.write("\t<NAME>" + ABSUtil.formatXMLString(useCust.getName()) + "</NAME>" + "\r\n");
            osw.write("\t<EXTRANAME2>" + ABSUtil.formatXMLString(useCust.getExtraname2()) + "</EXTRANAME2>" + "\r\n");
            Customer invoiceCust = null;
            // Only 0 (the customer itself) and 1 (the debtor) are handled; any other value leaves
            // invoiceCust null, so the next write throws and the file stops there.
            if (customer.getSendInvoiceTo() == 0) {
                invoiceCust = customer;
            } else if (customer.getSendInvoiceTo() == 1) {
                invoiceCust = customer.getDebtor();
                load(trans, invoiceCust);
            }
            osw.write("\t<INVOICEADDRESS>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getStreet()) : "") + "</INVOICEADDRESS>" + "\r\n");
            osw.write("\t<COUNTRYCODE>" + ABSUtil.formatXMLString(useCust.getCountry().getCode()) + "</COUNTRYCODE>" + "\r\n");
            osw.write("\t<CURRENCYCODE>" + ABSUtil.formatXMLString(useCust.getCurrency().getCode()) + "</CURRENCYCODE>" + "\r\n");
            osw.write("\t<LANGUAGECODE>" + ABSUtil.formatXMLString(useCust.getLanguage().getCode()) + "</LANGUAGECODE>" + "\r\n");
            osw.write("\t<INVOICEZIPCODE>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getZipCode()) : "") + "</INVOICEZIPCODE>" + "\r\n");
            osw.write("\t<INVOICECITY>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getCity()) : "") + "</INVOICECITY>" + "\r\n");
            osw.write("\t<PHONENO>" + ABSUtil.formatXMLString(useCust.getPhoneNo()) + "</PHONENO>" + "\r\n");
            long custID = customer.getID();
            if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
                custID = customer.getCustomerBillingInfo().getPayByCustomer().getID();
            }
            //get the contactperson for the contactpersontype boghol
            ContactPerson cp = getContactPersonForExportAxaptaDK(trans, custID);

            if (cp != null) {
                osw.write("\t<CONTACTPERSONNAME>" + ABSUtil.formatXMLString(cp.getName()) + "</CONTACTPERSONNAME>" + "\r\n");
                if (cp.getPhone() != null) {
                    osw.write("\t<CONTACTPERSONPHONE>" + ABSUtil.formatXMLString(cp.getPhone()) + "</CONTACTPERSONPHONE>" + "\r\n");
                }
                else {
                    osw.write("\t<CONTACTPERSONPHONE>" + "</CONTACTPERSONPHONE>" + "\r\n");
                }
            }
            else {
                osw.write("\t<CONTACTPERSONNAME>" + "</CONTACTPERSONNAME>" + "\r\n");
                osw.write("\t<CONTACTPERSONPHONE>" + "</CONTACTPERSONPHONE>" + "\r\n");
            }

            osw.write("\t<FAX>" + ((useCust.getFaxNo() != null) ? ABSUtil.formatXMLString(useCust.getFaxNo()) : "") + "</FAX>" + "\r\n");
            if (customer.getDebtor() != null) {
                osw.write("\t<BILLTOCUSTOMERNUMBER>" + customer.getDebtor().getNumber() + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
            }
            else {
                osw.write("\t<BILLTOCUSTOMERNUMBER>" + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
            }

            // The debtor's billing info is loaded only when missing, because the pay-by and
            // payment term elements below read it.
            if (customer.getDebtor() != null) {
                if (customer.getDebtor().getCustomerBillingInfo() == null) {
                    load(trans, customer.getDebtor());
                }
            }

            // Fallback order: the debtor's payer, then the debtor, then the customer itself.
            if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() != null) &&
                (customer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null)) {
                osw.write("\t<PAYBYCUSTOMERNUMBER>" + customer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getNumber() + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
            }
            else {
                osw.write("\t<PAYBYCUSTOMERNUMBER>" + ((customer.getDebtor() != null) ? customer.getDebtor().getNumber() : customer.getNumber()) + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
            }
            String marketSegmentDescription = "";
            // A description missing in the session language gives an empty element.
            if (useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()) != null) {
                marketSegmentDescription = useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()).getDescription();
            }
            osw.write("\t<MARKETSEGMENTDESC>" + ABSUtil.formatXMLString(marketSegmentDescription) + "</MARKETSEGMENTDESC>" + "\r\n");
            osw.write("\t<TAXABLE>" + ((useCust.isTaxable()) ? "Y" : "N") + "</TAXABLE>" + "\r\n");
            osw.write("\t<COCNUMBER>" + (useCust.getCocNumber()) + "</COCNUMBER>" + "\r\n");

            // A value of 1 marks the master of the group, which gets an empty element. Otherwise
            // the master's number is written, or the own number when the master points to itself.
            if (useCust.getUseMasterAccount() == 1) {
                //this customer is the master of the group
                osw.write("\t<MASTERACCOUNTNUMBER>" + "" + "</MASTERACCOUNTNUMBER>" + "\r\n");
            }
            else {
                if (useCust.getMasterAccount() != null) {
                    if (useCust.getMasterAccount().getID() == useCust.getID()) {
                        //use his customernumber
                        osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
                    }
                    else {
                        //use the customer marked as master of the master group
                        osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getMasterAccount().getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
                    }
                }
                else {
                    osw.write("\t<MASTERACCOUNTNUMBER>" + "" + "</MASTERACCOUNTNUMBER>" + "\r\n");
                }
            }

            osw.write("\t<ILNNUMBER>" + (useCust.getIlnNumber()) + "</ILNNUMBER>" + "\r\n");

            if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() != null) && (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)) {
                osw.write("\t<PAYMENTTERMCODE>" + ABSUtil.formatXMLString(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode()) + "</PAYMENTTERMCODE>" + "\r\n");
            }
            else {
                osw.write("\t<PAYMENTTERMCODE>" + "</PAYMENTTERMCODE>" + "\r\n");
            }

            if (useCust.getAcquisitionCode() != null) {
                osw.write("\t<ACQUISITIONDESC>" + ABSUtil.formatXMLString(useCust.getAcquisitionCode().getDescription()) + "</ACQUISITIONDESC>" + "\r\n");
            }
            else {
                osw.write("\t<ACQUISITIONDESC>" + "</ACQUISITIONDESC>" + "\r\n");
            }

            // A limit of 0.0 counts as unset. The value is truncated to int, so 1500.75 is written
            // as 1500. The debtor's limit is used only when useCust has no billing info at all.
            if (useCust.getCustomerBillingInfo() != null && useCust.getCustomerBillingInfo().getCreditLimit() != 0.0) {
                osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
            }
            else if (useCust.getCustomerBillingInfo() == null && useCust.getDebtor() != null && useCust.getDebtor().getCustomerBillingInfo() != null && useCust.getDebtor().getCustomerBillingInfo().getCreditLimit() != 0.0) {
                osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getDebtor().getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
            }

            else {
                osw.write("\t<CREDITLIMIT>" + "</CREDITLIMIT>" + "\r\n");
            }
            osw.write("\t<EXTRANAME1>" + ABSUtil.formatXMLString(useCust.getExtraname1()) + "</EXTRANAME1>" + "\r\n");

            //write the contacts:
            osw.write("\t<CUSTOMERCONTACTS>" + "\r\n");
            if (contact != null) {
                osw.write("\t\t<CONTACT>" + "\r\n");
                // The date is written with its own toString, not the ddMMyyyy format used above.
                // Notes must not be null; newlines become spaces so each note stays on one line.
                osw.write("\t\t\t<CONTACTDATE>" + contact.getNewDate() + "</CONTACTDATE>" + "\r\n");
                osw.write("\t\t\t<CALLNUMBER>" + contact.getCallNumber() + "</CALLNUMBER>" + "\r\n");
                osw.write("\t\t\t<CONTACTNOTE>" + ABSUtil.formatXMLString(contact.getContactNotes().replaceAll("\n", " ")) + "</CONTACTNOTE>" + "\r\n");
                osw.write("\t\t</CONTACT>" + "\r\n");
            }
            osw.write("\t</CUSTOMERCONTACTS>" + "\r\n");

            osw.write("</Customer>" + "\r\n");
        }
        catch (IOException ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        }
        finally {
            // Closing the writer first flushes its buffered characters into fos.
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            }
        }
    }

    /**
     * get the contactperson with function BOGHOL for the customer
     *
     * @param trans Transaction
     * @param customerID long
     * @return ContactPerson - the first matching contactperson, or null
     * @throws ServerArchipelException
     */
    private ContactPerson getContactPersonForExportAxaptaDK(Transaction trans, long customerID) throws ServerArchipelException {
        // The connection belongs to the transaction; only the statement and result set are closed
        // here.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactPerson cp = null;
        try {
            //haal alles op
            String sqlStatement = " select cp.contactperson_id, cp.name, cp.phone  from contactperson cp   where cp.customer_id = ? and        cp.contactpersonfunction_id = (                                        select cpf.contactpersonfunction_id                                        from contactpersonfunction cpf                                        where cpf.code = 'BOGHOL'                                      ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // There is no ORDER BY, so with several BOGHOL persons the one returned is whichever
            // row the database yields first.
            if (rs.next()) {
                //return only the first one with BOGHOL
                cp = new ContactPerson(rs.getLong(1));
                cp.setName(rs.getString(2));
                cp.setPhone(rs.getString(3));
            }
        }
        catch (Exception e) {
            // On error the result is null, the same as no match, so the export writes empty
            // contact person elements.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return cp;
    }

    private ArrayList getContactsForExportAxaptaDK(Transaction trans, long customerID, Timestamp ts) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ar = new ArrayList();
        try {
            //haal alles op
            String sqlStatement = " select c.newdate, c.callnumber, c.contactnotes    from contact c   where c.customer_link_id = ? and         c.newdate >= trunc( ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setTimestamp(2, ts);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Contact c = new Contact();
                c.setNewDate(rs.getDate(1));
                c.setCallNumber(rs.getLong(2));
                c.setContactNotes(rs.getString(3));
                ar.add(c);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return ar;
    }//end getContactsForExportAxaptaDK

}
