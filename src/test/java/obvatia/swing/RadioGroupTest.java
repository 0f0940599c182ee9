/*
 * Builds a delivery point screen in Add mode under a parent screen that holds a customer with a
 * visit address. It checks that the value the screen sets in its delivery-at radio group reaches
 * the group's listeners, so the delivery point's own address panel comes up locked.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.customer.JDeliveryPoint;
import obvatia.proxy.ProxyAppServer;

/**
 * A radio group's choice set by the screen (setSelectedValue) tells the group's listeners, as the
 * screens expect (JDeliveryPoint.displayAddress, ConsolidatedInvoicesForm.fillDefaults): a new delivery point of a
 * customer with a visit address is delivered there, so its own address panel is locked.
 */
class RadioGroupTest {

	@Test
	void aNewDeliveryPointAtTheCustomersAddressOpensWithItsOwnAddressLocked() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// The customer and its address exist only in memory with key 108001. The screen reads them
		// from the parent presentation object.
		Customer customer = new Customer(108001);
		customer.setVisitAddress(new Address(108001));
		JABSPresentationObject customerScreen = new JABSPresentationObject();
		customerScreen.setCurrentObject(customer);
		JDeliveryPoint screen = new JDeliveryPoint();
		// The parent has to be set before displayObject, because displaying a new delivery point
		// reads the customer's visit address from the parent screen.
		screen.setParentPresentationObject(customerScreen);
		screen.setMode(1);
		screen.displayObject(new DeliveryPoint());

		// The group reports 1, the value the screen chose for a customer with a visit address.
		assertEquals(1, ((ABSRBBtnGroup) field(screen, "btnGroupDeliveryAt")).getSelectedValue());
		// The address field is disabled only because the selection event reached the group's
		// listeners; the value alone would not do it.
		assertFalse(((GenericAddressPanel) field(screen, "deliveryAddressPanel")).txtAddress1.isEnabled());
	}

	/**
	 * Unlike ParentLinesTest's helper, this one looks only at the class of the object itself, so a
	 * field declared in a superclass throws NoSuchFieldException.
	 */
	private static Object field(Object screen, String name) throws Exception {
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}
}
