/*
 * Picks the supplier for a product and size, either from a choice dialog or automatically when
 * exactly one candidate exists. getSuppliers asks the product manager for the supplier rows of the
 * product and size valid today, then matches them by supplier number against all Supplier objects,
 * optionally keeping only one supplier type. populate and openDialog both use that list, show the
 * result through setSupplier, and call somethingChanged so the parent form records the edit. The
 * product and size must be set, through the setters or populate, before either one can find
 * anything.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * The (default) supplier of a product and size: chosen in its dialog among the active suppliers
 * that deliver the product in that size (optionally only those of a supplier type), or taken
 * over (populate) when there is one. somethingChanged tells a change of the supplier.
 */
public class JABSSupplierExternalField extends JABSExternalField {

	/**
	 * Provides the supplier label and the message shown when no supplier is found.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	private JABSPresentationObject parent;
	/**
	 * The chosen supplier; set only through setSupplier, which also updates the displayed text.
	 */
	private Supplier supplier;
	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	/** 0: any supplier, else only suppliers of that type. */
	private int requestedSupplierType = 0;

	public JABSSupplierExternalField(JABSPresentationObject parent) {
		super();
		this.parent = parent;
	}

	/** The supplier was changed in the field. */
	public void somethingChanged() {
		if (parent != null) {
			parent.setSomethingChanged(true);
		}
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setRequestedSupplierType(int requestedSupplierType) {
		this.requestedSupplierType = requestedSupplierType;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
		// Displays the supplier number and name separated by a space. A null name shows as an
		// empty name, and a null supplier clears the text.
		setText(supplier == null ? "" : supplier.getSupplierNumber() + " " + (supplier.getName() == null ? "" : supplier.getName()));
	}

	/** Takes over the supplier of the product and size when only one supplier delivers it. */
	public void populate(Product product, SizeDefinition sizeDefinition) {
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		// An existing choice is never replaced here, even when the product or size changed.
		if (supplier != null) {
			return;
		}
		ArrayList suppliers = getSuppliers();
		// Zero candidates or more than one leave the field empty for the user to choose.
		if (suppliers.size() == 1) {
			setSupplier((Supplier) suppliers.get(0));
			somethingChanged();
		}
	}

	/** The active suppliers of the product and size (of the requested supplier type). */
	private ArrayList getSuppliers() {
		ArrayList result = new ArrayList();
		// Without both product and size there are no candidates, so populate does nothing and
		// openDialog shows the not-found message.
		if (product == null || sizeDefinition == null) {
			return result;
		}
		try {
			ArrayList<DTOSupplierPerProductSizes> rows = ProxyAppServer.getInstance().getProductMgr()
					.getAllAggSupplierProductsForProductSize(product.getID(), sizeDefinition.getID(),
							ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), true, false);
			ArrayList all = ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Supplier.class);
			if (rows == null || all == null) {
				return result;
			}
			for (DTOSupplierPerProductSizes row : rows) {
				for (Iterator it = all.iterator(); it.hasNext();) {
					Supplier s = (Supplier) it.next();
					// The number of each Supplier is turned into a String to compare with the
					// row's supplier number. A supplier matching several rows is added only once.
					if (String.valueOf(s.getSupplierNumber()).equals(row.getSupplierNumber())
							&& (requestedSupplierType == 0 || s.getSupplierType() == requestedSupplierType) && !result.contains(s)) {
						result.add(s);
					}
				}
			}
		} catch (Exception e) {
			// A server failure is reported, and the suppliers collected so far are returned.
			ExceptionHandler.handle(e);
		}
		return result;
	}

	public void openDialog() {
		// A disabled field does not open the dialog.
		if (!isEnabled()) {
			return;
		}
		ArrayList suppliers = getSuppliers();
		if (suppliers.isEmpty()) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoSupplierFound"));
			return;
		}
		Object[] choices = new Object[suppliers.size()];
		for (int i = 0; i < choices.length; i++) {
			Supplier s = (Supplier) suppliers.get(i);
			choices[i] = new SupplierChoice(s);
		}
		// The first supplier is preselected. If the user cancels, null is returned and the current
		// supplier is kept.
		Object chosen = JOptionPane.showInputDialog(this, res.getString("lblSupplier"), res.getString("lblSupplier"),
				JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
		if (chosen != null) {
			setSupplier(((SupplierChoice) chosen).supplier);
			somethingChanged();
		}
	}

	public void clearField() {
		super.clearField();
	}

	/** A supplier in the choice list: number and name. */
	private static class SupplierChoice {
		final Supplier supplier;

		SupplierChoice(Supplier supplier) {
			this.supplier = supplier;
		}

		public String toString() {
			// Matches the text that setSupplier displays.
			return supplier.getSupplierNumber() + " " + (supplier.getName() == null ? "" : supplier.getName());
		}
	}
}
