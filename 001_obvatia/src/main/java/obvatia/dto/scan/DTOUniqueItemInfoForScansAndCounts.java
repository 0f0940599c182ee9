/*
 * Describes where a unique item stands for scans and counts: the customer, its delivery and
 * distribution points, the route and route date, whether an active stop exists, and a message. It
 * extends PersistentObject, declares no constructor of its own and exposes getters only.
 */
package obvatia.dto.scan;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOUniqueItemInfoForScansAndCounts extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long customerId;
    private String customerName;
    private long customerNumber;
    private long deliveryPointId;
    private long distributionPointId;
    /**
     * Written fully qualified as java.sql.Date because the simple name Date is taken by the
     * java.util.Date import.
     */
    private java.sql.Date routeDate;
    private String routeDescription;
    private long routeId;
    private long routeNumber;
    /**
     * A primitive boolean, so it reads false whenever no value has been assigned.
     */
    private boolean existsActiveStopInRsc;
    /**
     * A free-text message carried next to the route data.
     */
    private String message;

    public long getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public long getDeliveryPointId() {
        return deliveryPointId;
    }

    public long getDistributionPointId() {
        return distributionPointId;
    }

    public java.sql.Date getRouteDate() {
        return routeDate;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public long getRouteId() {
        return routeId;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public boolean isExistsActiveStopInRsc() {
        return existsActiveStopInRsc;
    }

    public String getMessage() {
        return message;
    }

}
