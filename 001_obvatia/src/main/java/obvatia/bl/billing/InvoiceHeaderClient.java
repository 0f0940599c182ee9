/*
 * Extends InvoiceHeader with client data: the linked Client, two integer type codes, a paid date,
 * a room number and an integer send-to code. Each is a plain field with a getter and setter.
 * Nothing here checks or derives a value, so the integer codes are given meaning only where they
 * are read.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.pwb.Client;

/**
 * InvoiceHeaderClient entity.
 */
public class InvoiceHeaderClient extends InvoiceHeader {
    private static final long serialVersionUID = 1L;

    /**
     * May be null. InvoiceHeaderTableRowHelper checks for a null client before it reads the
     * client's number and name.
     */
    private Client client;
    private int clientInvoiceType;
    private int clientType;
    private Date paidDate;
    private String roomNumber;
    private int sendInvoiceTo;

    public InvoiceHeaderClient() {
        super();
    }

    public InvoiceHeaderClient(long id) {
        super(id);
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public int getClientInvoiceType() {
        return clientInvoiceType;
    }

    public void setClientInvoiceType(int clientInvoiceType) {
        this.clientInvoiceType = clientInvoiceType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public Date getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(Date paidDate) {
        this.paidDate = paidDate;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(int sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }
}
