/*
 * Describes one stop on a route as a serializable bean: customer identity and address, contact
 * details, instructions, navigation and GPS strings, and the stop's status and number. It also
 * holds nested stop data and lists of business hours, delivery notes, invoices and transport
 * items. Every accessor only stores or returns a field, so no field is derived from another, and
 * lists are shared by reference with the caller. Java serialization of a stop succeeds only if
 * every nested object and list element is serializable too.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StopDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as ArrayList rather than List, so the setter accepts only ArrayList instances; any
     * other List has to be copied into an ArrayList first.
     */
    private ArrayList<BusinessHoursDTO> businessHoursDTO;
    private String chargeForLoss;
    private ArrayList<DeliveryNoteDTO> deliveryNoteList;
    /**
     * GPS values are kept as strings and never parsed here, so no format or range is checked.
     */
    private String gpsLength;
    private String gpsWidth;
    private List<InvoiceDTO> invoiceList;
    /**
     * A plain int code with no range check; it reads 0 until set.
     */
    private int lossChargeTaxType;
    /**
     * Primitive long, so it reads 0 until set.
     */
    private long originalID;
    private String routeDays;
    /**
     * Any int is accepted, and nothing here maps it to a StatusDTO or checks it against one.
     */
    private int status;
    /**
     * Null until set; this stop holds the caller's StopDataDTO instance, not a copy.
     */
    private StopDataDTO stopData;
    private int stopNumber;
    private String customerName;
    /**
     * customerNumber and customerID are separate longs; neither is filled from the other.
     */
    private long customerNumber;
    private long customerID;
    /**
     * Address parts are stored as given. The two address lines and the navigation address, house
     * number and country code are not combined or kept in step here.
     */
    private String customerAddress1;
    private String customerAddress2;
    private String customerCity;
    private String customerState;
    private String customerZipcode;
    private String contactPersonName;
    private String contactPersonPhone;
    private String contactPersonMobile;
    private String deliveryPointDesc;
    private String povBarcode;
    private String deliveryInstructions;
    private String drivingInstructions;
    private String customerNavigationAddress;
    private String navigationHouseNr;
    private String navigationCountryCode;
    /**
     * A raw List with no element type, so the compiler does not check what is stored, and readers
     * must cast each element themselves.
     */
    private List transportItemsList;

    /**
     * Returns the stored ArrayList itself, so changes made through the result show up in this
     * stop.
     */
    public ArrayList<BusinessHoursDTO> getBusinessHoursDTO() {
        return businessHoursDTO;
    }

    public void setBusinessHoursDTO(ArrayList<BusinessHoursDTO> businessHoursDTO) {
        this.businessHoursDTO = businessHoursDTO;
    }

    public String getChargeForLoss() {
        return chargeForLoss;
    }

    public void setChargeForLoss(String chargeForLoss) {
        this.chargeForLoss = chargeForLoss;
    }

    public ArrayList<DeliveryNoteDTO> getDeliveryNoteList() {
        return deliveryNoteList;
    }

    public void setDeliveryNoteList(ArrayList<DeliveryNoteDTO> deliveryNoteList) {
        this.deliveryNoteList = deliveryNoteList;
    }

    /**
     * Because the accessor is spelled GPSLength, JavaBeans introspection names the property
     * GPSLength, not gpsLength; anything that binds by property name has to use that spelling.
     */
    public String getGPSLength() {
        return gpsLength;
    }

    public void setGPSLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    /**
     * Same naming as getGPSLength, so the bean property is GPSWidth.
     */
    public String getGPSWidth() {
        return gpsWidth;
    }

    public void setGPSWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public List<InvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<InvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public int getLossChargeTaxType() {
        return lossChargeTaxType;
    }

    public void setLossChargeTaxType(int lossChargeTaxType) {
        this.lossChargeTaxType = lossChargeTaxType;
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public String getRouteDays() {
        return routeDays;
    }

    public void setRouteDays(String routeDays) {
        this.routeDays = routeDays;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StopDataDTO getStopData() {
        return stopData;
    }

    public void setStopData(StopDataDTO stopData) {
        this.stopData = stopData;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerAddress1() {
        return customerAddress1;
    }

    public void setCustomerAddress1(String customerAddress1) {
        this.customerAddress1 = customerAddress1;
    }

    public String getCustomerAddress2() {
        return customerAddress2;
    }

    public void setCustomerAddress2(String customerAddress2) {
        this.customerAddress2 = customerAddress2;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerState() {
        return customerState;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public String getCustomerZipcode() {
        return customerZipcode;
    }

    public void setCustomerZipcode(String customerZipcode) {
        this.customerZipcode = customerZipcode;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public String getContactPersonMobile() {
        return contactPersonMobile;
    }

    public void setContactPersonMobile(String contactPersonMobile) {
        this.contactPersonMobile = contactPersonMobile;
    }

    public String getDeliveryPointDesc() {
        return deliveryPointDesc;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    public String getPovBarcode() {
        return povBarcode;
    }

    public void setPovBarcode(String povBarcode) {
        this.povBarcode = povBarcode;
    }

    public String getDeliveryInstructions() {
        return deliveryInstructions;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }

    public String getDrivingInstructions() {
        return drivingInstructions;
    }

    public void setDrivingInstructions(String drivingInstructions) {
        this.drivingInstructions = drivingInstructions;
    }

    public String getCustomerNavigationAddress() {
        return customerNavigationAddress;
    }

    public void setCustomerNavigationAddress(String customerNavigationAddress) {
        this.customerNavigationAddress = customerNavigationAddress;
    }

    public String getNavigationHouseNr() {
        return navigationHouseNr;
    }

    public void setNavigationHouseNr(String navigationHouseNr) {
        this.navigationHouseNr = navigationHouseNr;
    }

    public String getNavigationCountryCode() {
        return navigationCountryCode;
    }

    public void setNavigationCountryCode(String navigationCountryCode) {
        this.navigationCountryCode = navigationCountryCode;
    }

    /**
     * Raw return type: assigning the result to a typed List draws an unchecked warning, and a
     * wrong element type only shows up as a ClassCastException when an element is read.
     */
    public List getTransportItemsList() {
        return transportItemsList;
    }

    public void setTransportItemsList(List transportItemsList) {
        this.transportItemsList = transportItemsList;
    }

}
