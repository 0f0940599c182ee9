/*
 * Listener that reacts only to the radio group's BUTTON_SELECT event. It marks the stock room
 * screen changed and enables the dependent component only when the new value is the number 2.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroup;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Follows the choice of the service-to-other-business-units group of a stock room: the stock
 * room screen is marked changed and the component given (if any, e.g. the table of the
 * business units served) is enabled only for option 2, other business units too.
 */
public class ServiceToOtherBUChangeListener implements PropertyChangeListener {

	private final JStockRoom parent;
	private final Component dependent;

	public ServiceToOtherBUChangeListener(JStockRoom parent, Component dependent) {
		this.parent = parent;
		this.dependent = dependent;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (!ABSRBBtnGroup.BUTTON_SELECT.equals(evt.getPropertyName())) {
			return;
		}
		if (parent != null) {
			parent.setSomethingChanged(true);
		}
		if (dependent != null) {
			Object value = evt.getNewValue();
			// Any value that is not a Number, including null, disables the component.
			dependent.setEnabled(value instanceof Number && ((Number) value).intValue() == 2);
		}
	}
}
