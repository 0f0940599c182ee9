/*
 * Delivery day field bound to one customer screen, reporting each day change back to that screen.
 */
package obvatia.forms.customer;

/**
 * A garment delivery day of the customer screen: a change of the day makes the customer changed and
 * enables the garment tab while garment delivery days exist.
 */
class DeliveryDayInputFieldGarments extends JCustomerBasic.DeliveryDayInputField {

    private final JCustomerAction customer;

    DeliveryDayInputFieldGarments(JCustomerAction customer, boolean deliveryDaysUsEnabled, int dayNo) {
        // Qualified superclass constructor call: the inner DeliveryDayInputField needs an
        // enclosing JCustomerBasic instance, and the customer screen serves as that instance.
        customer.super(deliveryDaysUsEnabled, dayNo);
        this.customer = customer;
    }

    protected void deliveryDayChanged() {
        customer.setSomethingChanged(true);
        // The tab state is recomputed from the current garment delivery days on every change.
        customer.enableDisableGarmentTab(customer.getGarmentDeliveryDays(), true);
    }
}
