/*
 * Builds a read-only panel of five labelled fields and fills them from a purchase order header
 * whenever a current object is set. The constructor makes sure the bundle is loaded and then adds
 * the rows in order through addField, which numbers the grid rows. setCurrentObject hands the
 * object to the base class and maps it straight to the screen, clearing every field for null.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Shows (only) the values a purchase order was split on: the customer it is linked to, the
 * delivery point, the priority category (additional info), the order priority and the shipment
 * type.
 */
public class JSplittingCriteria extends JABSPresentationObject {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	private final ABSGridBagPanel grid = new ABSGridBagPanel();
	/**
	 * Next grid row, starting at 1; addField moves it on after each field, so rows follow the
	 * order of the addField calls.
	 */
	private int line = 1;

	private JABSRedisplayField txtCustomer;
	private JABSRedisplayField txtDeliveryPoint;
	private JABSRedisplayField txtPriorityCategory;
	private JABSRedisplayField txtOrderPriority;
	private JABSRedisplayField txtShipmentType;

	/** @param dialog the dialog the criteria are shown in */
	public JSplittingCriteria(ABSSimpleDialog dialog) {
		super();
		// Loads the bundle when it is null, because addField reads every label from it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setLayout(new BorderLayout());
		add(grid, BorderLayout.NORTH);
		txtCustomer = addField("lblCustomer");
		txtDeliveryPoint = addField("lblDeliveryPoint");
		txtPriorityCategory = addField("lblPriorityCategory");
		txtOrderPriority = addField("lblSplitOrderPriority");
		txtShipmentType = addField("lblSplitShipmentType");
	}

	private JABSRedisplayField addField(String key) {
		JLabel label = new JLabel(res.getString(key));
		JABSRedisplayField f = new JABSRedisplayField();
		f.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		label.setLabelFor(f);
		grid.addFilledComponent(label, line, 1, 1, 1, 2);
		// The post-increment comes after the field, so the label and field share one row before
		// the counter moves on.
		grid.addFilledComponent(f, line++, 2, 2, 1, 2);
		return f;
	}

	/**
	 * Maps right after the base call, so the screen follows every new current object, including
	 * null.
	 */
	public void setCurrentObject(PersistentObject currentObject) {
		super.setCurrentObject(currentObject);
		mapObjectToScreen(currentObject);
	}

	protected void mapObjectToScreen(PersistentObject obj) {
		PurchaseOrderHeader po = (PurchaseOrderHeader) obj;
		if (po == null) {
			txtCustomer.setText("");
			txtDeliveryPoint.setText("");
			txtPriorityCategory.setText("");
			txtOrderPriority.setText("");
			txtShipmentType.setText("");
			return;
		}
		// Customer shows number, a space and the name; a missing name leaves the number and a
		// trailing space, e.g. "1001 ".
		txtCustomer.setText(po.getSplitCustomerLink() == null ? ""
				: po.getSplitCustomerLink().getNumber() + " " + (po.getSplitCustomerLink().getName() != null ? po.getSplitCustomerLink().getName() : ""));
		txtDeliveryPoint.setText(po.getDeliveryPointLinkId() == null ? ""
				: text(po.getDeliveryPointLinkId().getCode(), po.getDeliveryPointLinkId().getDescription()));
		// Only a positive additional info value is shown, e.g. 3 shows "3"; 0 or less leaves the
		// field empty.
		txtPriorityCategory.setText(po.getPoSplitAdditionalInfo() > 0 ? String.valueOf(po.getPoSplitAdditionalInfo()) : "");
		// Priority and shipment type show the code only; a null description adds no space.
		txtOrderPriority.setText(po.getOrderPriority() == null ? "" : text(po.getOrderPriority().getCode(), null));
		txtShipmentType.setText(po.getShipmentType() == null ? "" : text(po.getShipmentType().getCode(), null));
	}

	/**
	 * Joins code and description with one space; a null code becomes empty text and a null
	 * description adds nothing, e.g. D1 and Dock give "D1 Dock", null and Dock give " Dock".
	 */
	private static String text(String code, String description) {
		return (code != null ? code : "") + (description != null ? " " + description : "");
	}
}
