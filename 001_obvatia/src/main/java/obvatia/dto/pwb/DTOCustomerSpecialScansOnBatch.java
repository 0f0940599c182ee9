/*
 * Summarizes one customer's special scans on a batch: the clients with special scans, the clients
 * in the batch, the boxes needed, the number of client delivery notes and the total number of
 * scans, with the customer's name and number. The ID goes to PersistentObject, and the rest is
 * filled through setters. Only some fields have getters.
 */
package obvatia.dto.pwb;

import java.util.List;
import obvatia.bl.PersistentObject;

public class DTOCustomerSpecialScansOnBatch extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists are stored by reference with no copy, and they stay null until set.
     */
    private List<Long> clientsSpecialScans;
    private int neededBoxes;
    private List<Long> clientsInBatch;
    private String customerName;
    private long customerNumber;
    private int numberOfCDNs;
    /**
     * The total and counts are stored as given, and are not worked out from the sizes of the two
     * lists.
     */
    private int totalCustomerSpecialScans;

    public DTOCustomerSpecialScansOnBatch(long id) {
        super(id);
    }

    public List<Long> getClientsSpecialScans() {
        return clientsSpecialScans;
    }

    public void setClientsSpecialScans(List<Long> clientsSpecialScans) {
        this.clientsSpecialScans = clientsSpecialScans;
    }

    public int getNeededBoxes() {
        return neededBoxes;
    }

    public void setNeededBoxes(int neededBoxes) {
        this.neededBoxes = neededBoxes;
    }

    /**
     * Clients in the batch, number of delivery notes and total special scans can be set here but
     * not read back.
     */
    public void setClientsInBatch(List<Long> clientsInBatch) {
        this.clientsInBatch = clientsInBatch;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setNumberOfCDNs(int numberOfCDNs) {
        this.numberOfCDNs = numberOfCDNs;
    }

    public void setTotalCustomerSpecialScans(int totalCustomerSpecialScans) {
        this.totalCustomerSpecialScans = totalCustomerSpecialScans;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }
}
