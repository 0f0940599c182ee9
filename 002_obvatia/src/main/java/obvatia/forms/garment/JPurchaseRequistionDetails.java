/*
 * Builds a read-only form of labelled fields for one purchase requisition and fills it from a
 * detailed requisition fetched from the application server. jbInit must run before
 * mapObjectToScreen, because it loads the resource bundle and creates every field the mapping
 * writes to. load gets the object by id, and mapObjectToScreen turns each of its values into
 * display text, with empty text for missing references.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.models.garment.PurchaseRequisitionsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * The details of one purchase requisition, shown only: product and size, grade, modifications,
 * supplier, quantities, price, prewash and unique coding, dates and purchase category.
 */
public class JPurchaseRequistionDetails extends JABSPresentationObject {

	transient ABSResourceBundle res;

	JABSRedisplayField txtProduct;
	JABSRedisplayField txtSize;
	JABSRedisplayField txtGrade;
	JABSRedisplayField txtModification1;
	JABSRedisplayField txtModification2;
	JABSRedisplayField txtModification3;
	JABSRedisplayField txtSupplier;
	JABSRedisplayField txtQtyRequested;
	JABSRedisplayField txtQtyToOrder;
	JABSRedisplayField txtPurchasePrice;
	JABSRedisplayField txtSupplierDeliveryDays;
	JABSRedisplayField txtPrewash;
	JABSRedisplayField txtUniquelyCoded;
	JABSRedisplayField txtRequestedDate;
	JABSRedisplayField txtExpectedDate;
	JABSRedisplayField txtPurchaseCategory;

	protected void jbInit() {
		// Loaded first because field reads every label from it, so the bundle must exist before
		// the first row is built.
		res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		ABSGridBagPanel p = new ABSGridBagPanel();
		// Grid row counter starting at 1; the post-increment in each call gives the next row, so
		// rows follow call order, from product on row 1 to purchase category on row 16.
		int line = 1;
		txtProduct = field(p, line++, "lblLaundryProduct");
		txtSize = field(p, line++, "lblLaundrySizeDefinition");
		txtGrade = field(p, line++, "lblGrade");
		txtModification1 = field(p, line++, "lblModification1");
		txtModification2 = field(p, line++, "lblModification2");
		txtModification3 = field(p, line++, "lblModification3");
		txtSupplier = field(p, line++, "lblSupplier");
		txtQtyRequested = field(p, line++, "lblQtyRequested");
		txtQtyToOrder = field(p, line++, "lblQtyToOrder");
		txtPurchasePrice = field(p, line++, "lblPurchasePrice");
		txtSupplierDeliveryDays = field(p, line++, "lblSupplierDeliveryDays");
		txtPrewash = field(p, line++, "lblPrewash");
		txtUniquelyCoded = field(p, line++, "lblUniquelyCoded");
		// The two date rows take their labels from the bundle's column keys rather than label
		// keys.
		txtRequestedDate = field(p, line++, "colRequestedDeliveryDate");
		txtExpectedDate = field(p, line++, "colExpectedDeliveryDate");
		txtPurchaseCategory = field(p, line++, "lblPurchaseCategory");
		// NORTH keeps the grid at its preferred height at the top of the panel instead of
		// stretching it over the whole area.
		setLayout(new BorderLayout());
		add(p, BorderLayout.NORTH);
	}

	/**
	 * Adds one labelled row on the given grid line, label before field, ties the label to the
	 * field with setLabelFor, and returns the field so jbInit can keep it.
	 */
	private JABSRedisplayField field(ABSGridBagPanel p, int line, String key) {
		JLabel label = new JLabel(res.getString(key));
		JABSRedisplayField f = new JABSRedisplayField();
		f.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		label.setLabelFor(f);
		p.addFilledComponent(label, line, 1, 1, 1, 2);
		p.addFilledComponent(f, line, 2, 2, 1, 2);
		return f;
	}

	/**
	 * Fetches the full requisition for the id through the garment manager of the server proxy; any
	 * exception from the call goes to the caller.
	 */
	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().getDetailedPurchaseRequisition(id);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		PurchaseRequisition pr = (PurchaseRequisition) po;
		// A null object returns early and leaves every field with its previous text; nothing is
		// cleared.
		if (pr == null) {
			return;
		}
		String product = "";
		// Product shows its code and its description in the current language, e.g. code P100 with
		// description Shirt gives "P100 Shirt"; without a description the text is the code and a
		// trailing space.
		if (pr.getProduct() != null) {
			DescriptionObject d = pr.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			product = pr.getProduct().getCode() + " " + (d != null ? d.getDescription() : "");
		}
		txtProduct.setText(product);
		// Each referenced object shows only its code, or empty text when the reference is null.
		txtSize.setText(pr.getSizeDefinition() != null ? pr.getSizeDefinition().getCode() : "");
		txtGrade.setText(pr.getRequestedGrade() != null ? pr.getRequestedGrade().getCode() : "");
		txtModification1.setText(pr.getModification1() != null ? pr.getModification1().getCode() : "");
		txtModification2.setText(pr.getModification2() != null ? pr.getModification2().getCode() : "");
		txtModification3.setText(pr.getModification3() != null ? pr.getModification3().getCode() : "");
		txtSupplier.setText(pr.getSupplier() != null ? pr.getSupplier().getSupplierNumber() + " " + pr.getSupplier().getName() : "");
		// Plain values go through String.valueOf, so a zero quantity or price is shown rather than
		// left empty.
		txtQtyRequested.setText(String.valueOf(pr.getQtyRequested()));
		txtQtyToOrder.setText(String.valueOf(pr.getQtyToOrder()));
		txtPurchasePrice.setText(String.valueOf(pr.getPurchasePrice()));
		txtSupplierDeliveryDays.setText(String.valueOf(pr.getSupplierdeliverydays()));
		txtPrewash.setText(String.valueOf(pr.getPreWash()));
		txtUniquelyCoded.setText(String.valueOf(pr.isCodeUniquely()));
		// Dates use their own toString format, not a localized one; a null date leaves the field
		// empty.
		txtRequestedDate.setText(pr.getRequestedDeliveryDate() != null ? pr.getRequestedDeliveryDate().toString() : "");
		txtExpectedDate.setText(pr.getExpectedDeliveryDate() != null ? pr.getExpectedDeliveryDate().toString() : "");
		// The category value is turned into text by the requisitions table model, so this form
		// shows the same wording as that model.
		txtPurchaseCategory.setText(PurchaseRequisitionsTableModel.getCategory(pr.getPurchaseCategory()));
	}
}
