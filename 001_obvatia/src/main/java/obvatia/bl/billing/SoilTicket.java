/*
 * Extends SoilHeader with one customer's ticket data: the customer, employee, route control and
 * stop, ticket and route stop numbers, import, export and invoice dates, an invoice number and a
 * processed flag. It keeps its own list of ticket lines beside the inherited soil line list.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;

/**
 * SoilTicket entity.
 */
public class SoilTicket extends SoilHeader {
    private static final long serialVersionUID = 1L;

    /**
     * A second raw ArrayList, separate from the inherited allSoilLines. Both start empty, and
     * adding to one never changes the other. The getter returns this same list, so callers that
     * add lines change the ticket directly.
     */
    private ArrayList allSoilTicketsLines = new ArrayList();
    private Customer customer;
    private Employee employee;
    /**
     * The three dates are java.sql.Date references kept without a copy, null until set and
     * unrelated to each other. No order between them, such as import before export, is checked.
     */
    private Date exportDate;
    private Date importDate;
    private Date invoiceDate;
    /**
     * invoiceNumber is a long that defaults to 0, while soilTicketNumber and routeStopNumber are
     * int. None of the three is validated or derived here.
     */
    private long invoiceNumber;
    private int noSoilTicketsFromRS;
    /**
     * False on a new ticket and changes only through setProcessed. Nothing here sets it when the
     * invoice date or number is filled in.
     */
    private boolean processed;
    private RouteControl routeControl;
    private int routeStopNumber;
    private int soilTicketNumber;
    private Stop stop;

    public SoilTicket() {
        super();
    }

    public SoilTicket(long id) {
        super(id);
    }

    public ArrayList getAllSoilTicketsLines() {
        return allSoilTicketsLines;
    }

    public void setAllSoilTicketsLines(ArrayList allSoilTicketsLines) {
        this.allSoilTicketsLines = allSoilTicketsLines;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getNoSoilTicketsFromRS() {
        return noSoilTicketsFromRS;
    }

    public void setNoSoilTicketsFromRS(int noSoilTicketsFromRS) {
        this.noSoilTicketsFromRS = noSoilTicketsFromRS;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public int getRouteStopNumber() {
        return routeStopNumber;
    }

    public void setRouteStopNumber(int routeStopNumber) {
        this.routeStopNumber = routeStopNumber;
    }

    public int getSoilTicketNumber() {
        return soilTicketNumber;
    }

    public void setSoilTicketNumber(int soilTicketNumber) {
        this.soilTicketNumber = soilTicketNumber;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
