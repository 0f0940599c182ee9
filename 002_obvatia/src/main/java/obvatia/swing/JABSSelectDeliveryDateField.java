/*
 * Swaps the inherited date field for a JABSDateFieldDelivery in the centre of the panel, and opens
 * the pick dialog over a component given by the caller instead of over the panel.
 */
package obvatia.swing;

import obvatia.forms.customer.JABSDateFieldDelivery;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * A JABSSelectDateField whose field is a delivery date field (JABSDateFieldDelivery, which knows the
 * customer, department and distribution point the date is for); the date picked with the button is
 * asked for over the window given.
 */
public class JABSSelectDeliveryDateField extends JABSSelectDateField {

	protected Component parent;

	public JABSSelectDeliveryDateField() {
		this(JABSRedisplayDate.DATE, null);
	}

	public JABSSelectDeliveryDateField(int displayMode, Component parent) {
		super(displayMode, null, null, true, false, false);
		this.parent = parent;
		// The base constructor has already added a plain field in the centre. It is removed so it
		// does not stay a child of the panel, and the delivery field takes its place; getDate and
		// setDate then go through the new field.
		this.remove(this.dateField);
		this.dateField = new JABSDateFieldDelivery();
		this.add(this.dateField, BorderLayout.CENTER);
	}

	public JABSDateFieldDelivery getDateField() {
		// The cast holds because the constructor always puts a JABSDateFieldDelivery in dateField.
		return (JABSDateFieldDelivery) this.dateField;
	}

	protected Component getDialogParent() {
		// Without a parent, the dialog falls back to the panel itself.
		return this.parent == null ? this : this.parent;
	}
}
