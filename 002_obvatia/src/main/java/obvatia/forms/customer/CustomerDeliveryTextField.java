/*
 * A one-character text field for the delivery type of a customer's delivery day. It accepts only
 * an empty value or a single letter, shown in upper case and centred in a tiny field, with a
 * tooltip taken from the Customer_Res bundle.
 */
package obvatia.forms.customer;

import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;

/**
 * The delivery type of a delivery day of a customer (delivery days in USE/NAVY mode): one letter,
 * upper case, e.g. 'D' delivered, 'B' only billed; empty when the customer is not served that day.
 */
public class CustomerDeliveryTextField extends JABSStringTextField {

    public CustomerDeliveryTextField() {
        super(1);
        setUppercase(true);
        setRegularExpression("[A-Za-z]?");
        setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
        setHorizontalAlignment(CENTER);
        setToolTipText(ABSResourceBundle.getBundle("Customer_Res").getString("ttDeliveryType"));
    }
}
