/*
 * Radio button group with two options, delivery at the customer's address or at an own address,
 * with texts read from DeliveryPoint_Res.
 */
package obvatia.forms.customer;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Where a delivery point is delivered: 1 at the customer's visit address, 2 at an own address.
 */
public class DeliveryAtRBGroup extends ABSRBBtnGroupModel {

    public DeliveryAtRBGroup() {
        ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryPoint_Res");
        // Values and texts pair by index: 1 goes with the first text, 2 with the second.
        optionValues = new int[] {1, 2};
        optionText = new String[] {res.getString("rbCustomerAddress"), res.getString("rbOwnAddress")};
    }
}
