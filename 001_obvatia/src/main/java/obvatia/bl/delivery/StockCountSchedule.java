/*
 * Persistent stock count schedule for a customer, with a code, a description, and delivery day and
 * replenishment settings. Its days, devices and distribution entries are held in three raw
 * ArrayLists. The lists start empty and the getters hand out the very list held, so callers fill a
 * schedule by adding to those lists.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * StockCountSchedule entity.
 */
public class StockCountSchedule extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Initialised here so a new schedule never returns null from its getters unless a setter is
     * given null; the raw lists do not fix the element types.
     */
    private ArrayList allStockCountScheduleDays = new ArrayList();
    private ArrayList allStockCountScheduleDevices = new ArrayList();
    private ArrayList allStockCountScheduleDist = new ArrayList();
    private String code;
    private Customer customer;
    /**
     * deliveryDayDetermination and replenishmentType are plain int codes whose allowed values are
     * not checked here.
     */
    private int deliveryDayDetermination;
    private String description;
    private boolean packOnCountDay;
    private int replenishmentType;

    public StockCountSchedule() {
        super();
    }

    public StockCountSchedule(long id) {
        super(id);
    }

    public ArrayList getAllStockCountScheduleDays() {
        // Returns the live list, not a copy: adding to it changes this schedule.
        return allStockCountScheduleDays;
    }

    public void setAllStockCountScheduleDays(ArrayList allStockCountScheduleDays) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up in the
        // schedule.
        this.allStockCountScheduleDays = allStockCountScheduleDays;
    }

    public ArrayList getAllStockCountScheduleDevices() {
        return allStockCountScheduleDevices;
    }

    public void setAllStockCountScheduleDevices(ArrayList allStockCountScheduleDevices) {
        this.allStockCountScheduleDevices = allStockCountScheduleDevices;
    }

    public ArrayList getAllStockCountScheduleDist() {
        return allStockCountScheduleDist;
    }

    public void setAllStockCountScheduleDist(ArrayList allStockCountScheduleDist) {
        this.allStockCountScheduleDist = allStockCountScheduleDist;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDeliveryDayDetermination() {
        return deliveryDayDetermination;
    }

    public void setDeliveryDayDetermination(int deliveryDayDetermination) {
        this.deliveryDayDetermination = deliveryDayDetermination;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPackOnCountDay() {
        return packOnCountDay;
    }

    public void setPackOnCountDay(boolean packOnCountDay) {
        this.packOnCountDay = packOnCountDay;
    }

    public int getReplenishmentType() {
        return replenishmentType;
    }

    public void setReplenishmentType(int replenishmentType) {
        this.replenishmentType = replenishmentType;
    }
}
