/*
 * Represents a weighing ticket: a header with customer, employee, weighing and delivery dates,
 * invoicing and processing business units, a ticket number, origin, status and two flags (soil
 * ticket, transfer). Its lines are kept in an untyped list that the class starts empty.
 * WeighingTicketLine points back to its ticket, but adding a line to this list does not set that
 * pointer, and setting the pointer does not add the line. The search screen reads these fields
 * through WeighingTicketSRCTableRowHelper.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

/**
 * WeighingTicket entity.
 */
public class WeighingTicket extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private Date deliveryDate;
    private Employee employee;
    private BusinessUnit invoiceBU;
    /**
     * An int code shown as-is in the search rows; defaults to 0.
     */
    private int origin;
    private BusinessUnit processBU;
    private boolean soilTicket;
    private Status status;
    private int ticketNumber;
    private boolean transfer;
    private Date weighingDate;
    /**
     * Starts as an empty raw ArrayList, so the getter returns a list, never null, unless
     * setWeighingTicketLines is given null.
     */
    private ArrayList weighingTicketLines = new ArrayList();

    public WeighingTicket() {
        super();
    }

    public WeighingTicket(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public BusinessUnit getProcessBU() {
        return processBU;
    }

    public void setProcessBU(BusinessUnit processBU) {
        this.processBU = processBU;
    }

    public boolean isSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(boolean soilTicket) {
        this.soilTicket = soilTicket;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(int ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public Date getWeighingDate() {
        return weighingDate;
    }

    public void setWeighingDate(Date weighingDate) {
        this.weighingDate = weighingDate;
    }

    /**
     * Returns the stored list itself, so callers that add or remove elements change this ticket's
     * lines directly.
     */
    public ArrayList getWeighingTicketLines() {
        return weighingTicketLines;
    }

    /**
     * Stores the given reference without copying; later changes to the caller's list show up in
     * this ticket.
     */
    public void setWeighingTicketLines(ArrayList weighingTicketLines) {
        this.weighingTicketLines = weighingTicketLines;
    }
}
