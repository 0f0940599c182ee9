/*
 * Carries one line of a CSV export flattened into its own columns. These cover invoice and line,
 * bill-to and deliver-to customer, client, wearer, cost centre and cost specification, activity,
 * period and the figures. It also keeps the session number, export type, separator, and whether
 * and when the line was exported. It is only state with accessors; no parsing, formatting or
 * writing of CSV happens here.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * CSVExport entity.
 */
public class CSVExport extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String activityCode;
    private String activityDesc;
    private String adminNumber;
    /**
     * Amount, price, quantity and the discount and tax percentages are Strings. Whatever text is
     * set comes back unchanged, with no numeric check, rounding or conversion, so any calculation
     * must parse them first.
     */
    private String amount;
    /**
     * The bill-to and deliver-to customer numbers are Strings, while clientNumber and wearerNumber
     * are longs, so code that joins them must convert between the two.
     */
    private String billToCustomerNo;
    private BusinessUnit businessUnit;
    private String clientCategoryCode;
    /**
     * The long and int fields start at 0 and the boolean at false, so an unset value cannot be
     * told from a real zero; the object and String fields start at null.
     */
    private long clientDeliveryNoteNumber;
    private String clientInvoiceCategoryCode;
    private String clientName;
    private long clientNumber;
    private String clientRemark;
    private String clientSignal;
    private String code;
    private String costcenterCode;
    private String costcenterName;
    private String costspecificationCode;
    private String costspecificationDescription;
    /**
     * The Timestamp and Date fields are held by reference. The getters return the very object that
     * was set, so changing it afterwards changes this entity too.
     */
    private Timestamp creationTimestamp;
    /**
     * The session number is a plain long; nothing here assigns it or checks that rows of one
     * export share it.
     */
    private long csvExportSessionNo;
    private int csvExportType;
    /**
     * Only the separator text is stored; nothing here uses it to split or join values.
     */
    private String csvFileSeparator;
    private String delToCustomerName;
    private String delToCustomerNo;
    private String description;
    private String discountpercentage;
    /**
     * startDate and endDate are stored separately, and nothing checks that the start is not after
     * the end.
     */
    private Date endDate;
    private Timestamp exportTimestamp;
    /**
     * exported and exportTimestamp are set independently; setting one leaves the other as it was.
     */
    private boolean exported;
    private String finishingmethodDescription;
    /**
     * The link to the invoice header sits beside invoiceNo held as text, and the two are not kept
     * in step here.
     */
    private InvoiceHeader invoiceHeader;
    private String invoiceLineTypeCode;
    private String invoiceLineTypeDesc;
    private String invoiceNo;
    /**
     * Line number is a long with no check on order or uniqueness.
     */
    private long lineNumber;
    private String price;
    private long priceInBetweenTable;
    private String publicServiceNumber;
    private String quantity;
    private String registrationunitCode;
    private String sizeDescription;
    private Date startDate;
    private String taxpercentage;
    private String wearerName;
    private long wearerNumber;
    /**
     * Week and year are Strings, so no range check applies to them.
     */
    private String week;
    private String year;

    public CSVExport() {
        super();
    }

    /**
     * Passes the given id on to PersistentObject, like the other entities of this package.
     */
    public CSVExport(long id) {
        super(id);
    }

    public String getActivityCode() {
        return activityCode;
    }

    public void setActivityCode(String activityCode) {
        this.activityCode = activityCode;
    }

    public String getActivityDesc() {
        return activityDesc;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBillToCustomerNo() {
        return billToCustomerNo;
    }

    public void setBillToCustomerNo(String billToCustomerNo) {
        this.billToCustomerNo = billToCustomerNo;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getClientCategoryCode() {
        return clientCategoryCode;
    }

    public void setClientCategoryCode(String clientCategoryCode) {
        this.clientCategoryCode = clientCategoryCode;
    }

    public long getClientDeliveryNoteNumber() {
        return clientDeliveryNoteNumber;
    }

    public void setClientDeliveryNoteNumber(long clientDeliveryNoteNumber) {
        this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
    }

    public String getClientInvoiceCategoryCode() {
        return clientInvoiceCategoryCode;
    }

    public void setClientInvoiceCategoryCode(String clientInvoiceCategoryCode) {
        this.clientInvoiceCategoryCode = clientInvoiceCategoryCode;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getClientRemark() {
        return clientRemark;
    }

    public void setClientRemark(String clientRemark) {
        this.clientRemark = clientRemark;
    }

    public String getClientSignal() {
        return clientSignal;
    }

    public void setClientSignal(String clientSignal) {
        this.clientSignal = clientSignal;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCostcenterCode() {
        return costcenterCode;
    }

    public void setCostcenterCode(String costcenterCode) {
        this.costcenterCode = costcenterCode;
    }

    public String getCostcenterName() {
        return costcenterName;
    }

    public void setCostcenterName(String costcenterName) {
        this.costcenterName = costcenterName;
    }

    public String getCostspecificationCode() {
        return costspecificationCode;
    }

    public void setCostspecificationCode(String costspecificationCode) {
        this.costspecificationCode = costspecificationCode;
    }

    public String getCostspecificationDescription() {
        return costspecificationDescription;
    }

    public void setCostspecificationDescription(String costspecificationDescription) {
        this.costspecificationDescription = costspecificationDescription;
    }

    public Timestamp getCreationTimestamp() {
        // Returns the stored Timestamp itself, the same one given to setCreationTimestamp.
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCsvExportSessionNo() {
        return csvExportSessionNo;
    }

    public void setCsvExportSessionNo(long csvExportSessionNo) {
        this.csvExportSessionNo = csvExportSessionNo;
    }

    public int getCsvExportType() {
        return csvExportType;
    }

    public void setCsvExportType(int csvExportType) {
        this.csvExportType = csvExportType;
    }

    public String getCsvFileSeparator() {
        return csvFileSeparator;
    }

    public void setCsvFileSeparator(String csvFileSeparator) {
        this.csvFileSeparator = csvFileSeparator;
    }

    public String getDelToCustomerName() {
        return delToCustomerName;
    }

    public void setDelToCustomerName(String delToCustomerName) {
        this.delToCustomerName = delToCustomerName;
    }

    public String getDelToCustomerNo() {
        return delToCustomerNo;
    }

    public void setDelToCustomerNo(String delToCustomerNo) {
        this.delToCustomerNo = delToCustomerNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscountpercentage() {
        return discountpercentage;
    }

    public void setDiscountpercentage(String discountpercentage) {
        this.discountpercentage = discountpercentage;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Timestamp getExportTimestamp() {
        return exportTimestamp;
    }

    public void setExportTimestamp(Timestamp exportTimestamp) {
        this.exportTimestamp = exportTimestamp;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public String getFinishingmethodDescription() {
        return finishingmethodDescription;
    }

    public void setFinishingmethodDescription(String finishingmethodDescription) {
        this.finishingmethodDescription = finishingmethodDescription;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getInvoiceLineTypeCode() {
        return invoiceLineTypeCode;
    }

    public void setInvoiceLineTypeCode(String invoiceLineTypeCode) {
        this.invoiceLineTypeCode = invoiceLineTypeCode;
    }

    public String getInvoiceLineTypeDesc() {
        return invoiceLineTypeDesc;
    }

    public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc) {
        this.invoiceLineTypeDesc = invoiceLineTypeDesc;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getPriceInBetweenTable() {
        return priceInBetweenTable;
    }

    public void setPriceInBetweenTable(long priceInBetweenTable) {
        this.priceInBetweenTable = priceInBetweenTable;
    }

    public String getPublicServiceNumber() {
        return publicServiceNumber;
    }

    public void setPublicServiceNumber(String publicServiceNumber) {
        this.publicServiceNumber = publicServiceNumber;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getRegistrationunitCode() {
        return registrationunitCode;
    }

    public void setRegistrationunitCode(String registrationunitCode) {
        this.registrationunitCode = registrationunitCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getTaxpercentage() {
        return taxpercentage;
    }

    public void setTaxpercentage(String taxpercentage) {
        this.taxpercentage = taxpercentage;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
