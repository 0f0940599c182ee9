/*
 * Callback contract for a delivery date field. Listeners hear about item changes, a new customer
 * or department, new skips, the date format and delivery and visit days, each through its own
 * method.
 */
package obvatia.forms.customer;

import java.awt.event.ItemEvent;
import java.util.EventListener;

/**
 * Told what changes in a delivery date field (JABSDateFieldDelivery): its customer, its
 * department, the days it offers and the constraints on the date.
 */
public interface DateChangeListener extends EventListener {

    public void ItemStateChanged(ItemEvent n);

    public void customerIdChanged(long customerID);

    public void departmentIdChanged(long departmentID);

    public void skipsChanged(String[] skips);

    /**
     * All five constraint flags arrive together, each as its new value.
     */
    public void dateConstraintChanged(boolean newCheckStopsWithoutDistributionPoint, boolean newCheckStops,
            boolean newNotNull, boolean newRestrictToDeliveryAndVisitDays, boolean newCheckMoveInDays);

    public void dateFormatChanged();

    public void deliveryAndVisitDaysChanged();
}
