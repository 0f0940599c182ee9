/*
 * Covers product entry from the screen side. A product with a finishing method is saved through
 * addProduct and reloaded complete, and the button states of a bare JDataEntryPanel are checked
 * after a failed lookup. ProductForm.actionCancel runs against a screen that was never built, and
 * the product search field is filtered by the current business unit. Reflection reaches private
 * fields of JDataEntryPanel and ProductForm, and sql runs single update statements over JDBC for
 * seed rows.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JDataEntryPanel;

/**
 * A new product entered on the product screen (ProductForm / JProduct) with a size and a finishing method,
 * and found by the product search of a customer's product list line (JProductListPerCustomer).
 */
class ProductEntryTest {

	private static void sql(String statement) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.executeUpdate(statement);
		}
	}

	/**
	 * Reads a JButton field declared in JDataEntryPanel itself by name. getDeclaredField throws
	 * NoSuchFieldException if no field of that name is declared there.
	 */
	private static JButton button(JDataEntryPanel form, String name) throws Exception {
		java.lang.reflect.Field f = JDataEntryPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JButton) f.get(form);
	}

	/** A new product as the product screen saves it, and as the screen loads it again to change it. */
	@Test
	void aProductIsSavedWithItsSizeAndFinishingMethod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Product product = ProductTest.newProduct("T39001");
		// the placeholder parent JProduct.mapScreenToObject gives a new product (not a model)
		product.setParentProduct(new Product(-1L));
		// as the finishing methods table adds the method chosen
		FinishingMethod fold = (FinishingMethod) ProductTest.seeded(FinishingMethod.class, "FOLD");
		// The link to the finishing method carries the seeded method's id and code and is flagged
		// 'I'; the product's method list holds only this one.
		ProductFinishingMethod pfm = new ProductFinishingMethod(fold.getID());
		pfm.setCode(fold.getCode());
		pfm.setProduct(product);
		pfm.setDbFlag('I');
		ArrayList methods = new ArrayList();
		methods.add(pfm);
		product.setAllProductFinishingMethods(methods);
		long id = proxy.getProductMgr().addProduct(product);
		Product stored = (Product) proxy.getProductMgr().getProductComplete(id, true);
		assertEquals("T39001", stored.getCode());
		// Two sizes are expected back although this test adds none itself, and the single
		// finishing method keeps the seeded method's id.
		assertEquals(2, stored.getAllProductSizes().size());
		assertEquals(1, stored.getAllProductFinishingMethods().size());
		assertEquals(fold.getID(), ((ProductFinishingMethod) stored.getAllProductFinishingMethods().get(0)).getID());
		// read back as its own parent (the scans show and load the parent product), with no models
		assertEquals(id, stored.getParentProduct().getID());
		assertFalse(proxy.getProductMgr().hasModels(id));
	}

	/**
	 * The code typed on the product screen is not found: ProductForm.actionEnterPressed (as
	 * CustomerForm) shows an empty record and disables the modifying buttons; Add stays, so the product can be
	 * entered (JDataEntryPanel's rule, run on a form without a screen).
	 */
	@Test
	void afterACodeNotFoundANewRecordCanStillBeAdded() throws Exception {
		ABSSettings.getInstance();
		// An anonymous panel with no presentation object and empty focus hooks, so the button rule
		// runs without building any screen.
		JDataEntryPanel<Product> form = new JDataEntryPanel<Product>(0, null, "", 15) {
			protected obvatia.swing.JABSPresentationObjectGeneric<Product> createPresentationObject() {
				return null;
			}

			public void firstKeyFieldGetFocus() {
			}

			public void enableKeyFields() {
			}

			public void firstModifiableFieldGetFocus() {
			}
		};
		form.setMode(3);
		// After disableModifyingButtons in the mode set above, Add stays enabled while Modify,
		// Duplicate and Delete are turned off.
		form.disableModifyingButtons();
		assertTrue(button(form, "btnAdd").isEnabled());
		assertFalse(button(form, "btnModify").isEnabled());
		assertFalse(button(form, "btnDuplicate").isEnabled());
		assertFalse(button(form, "btnDelete").isEnabled());
	}

	/**
	 * Cancel on a new product never stored (its Save failed) shows an empty product on the product screen
	 * (ProductForm.actionCancel): JProduct told only that no product is shown empties the code and keeps every other
	 * field, so the Description typed stayed under an empty code. The screen itself is built only in the client (its
	 * emblem field opens a dialog on the main window): it is left unbuilt here and keeps what it is given to show.
	 */
	@Test
	void cancelOnANewProductShowsAnEmptyProduct() throws Exception {
		// sun.misc.Unsafe's allocateInstance creates objects without running any constructor.
		// Neither the screen nor the form builds its Swing parts, and all their fields start at
		// null, zero or false.
		java.lang.reflect.Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		java.lang.reflect.Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		ShownProduct screen = (ShownProduct) allocate.invoke(unsafe, ShownProduct.class);
		obvatia.forms.product.ProductForm form = (obvatia.forms.product.ProductForm) allocate.invoke(unsafe, obvatia.forms.product.ProductForm.class);
		// The same screen object is set both as the form's presentation field and as the panel's
		// absPresentationObject, so actionCancel reaches it through either one.
		java.lang.reflect.Field presentation = obvatia.forms.product.ProductForm.class.getDeclaredField("presentation");
		presentation.setAccessible(true);
		presentation.set(form, screen);
		java.lang.reflect.Field shownBy = JDataEntryPanel.class.getDeclaredField("absPresentationObject");
		shownBy.setAccessible(true);
		shownBy.set(form, screen);
		// The screen holds a new product with id -1, as after a failed Save.
		screen.setCurrentObject(new Product(-1L));
		form.actionCancel();
		// Because displayObject keeps the last non-null object in emptied and the latest one in
		// shown, cancel must display a product with no stored id (id 0 or less) and end with null
		// displayed.
		assertTrue(screen.emptied instanceof Product);
		assertTrue(screen.emptied.getID() <= 0);
		assertNull(screen.shown);
	}

	/** The product screen, unbuilt, keeping the product it is given to show. */
	static class ShownProduct extends obvatia.forms.product.JProduct {
		obvatia.bl.PersistentObject shown, emptied;

		/**
		 * Keeps the last non-null object in emptied and the latest one, null included, in shown.
		 * It hands the object on as the current object without drawing anything.
		 */
		public void displayObject(obvatia.bl.PersistentObject po) {
			this.emptied = po != null ? po : this.emptied;
			this.shown = po;
			this.setCurrentObject(po);
		}
	}

	/**
	 * The product list line's search (current business unit) finds a product of the business unit's own
	 * activity before any customer has an activity of it; not from another business unit.
	 */
	@Test
	void aProductListLineFindsAProductOfTheBusinessUnitsOwnActivity() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Creates a product group of the new activity 39001 and grants that activity to unit 1
		// directly. No customer has the activity, which is the case under test.
		sql("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID, CODE) values (39001, 39001, 'PG39001')");
		sql("insert into BUSINESSUNITACTIVITIES (BUSINESSUNITACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID) values (39001, 1, 39001)");
		long id = proxy.getProductMgr().addProduct(ProductTest.newProduct("T39010"));
		// The product group is set by SQL after the save, so the product goes through addProduct
		// without a group.
		sql("update PRODUCT set PRODUCTGROUP_ID = 39001 where PRODUCT_ID = " + id);

		ABSSettings.getInstance();
		BusinessUnit bu = (BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class);
		ABSSettings.setCurrentBusinessUnit(bu);
		// as JProductListPerCustomer sets up its product field
		JABSProductSearchField field = new JABSProductSearchField();
		// The field is set up as the customer product list sets up its own; the type letter and
		// the merchandise type numbers are passed as they stand.
		field.setType('B');
		field.setAllowedTypesOfMerchandize(new int[] { 1, 2, 3 });
		field.setFilterForBusinessUnit(true);
		field.setFilterForActive(true);
		Product found = (Product) field.getPersistentObjectForCode("T39010");
		assertNotNull(found);
		assertEquals(id, found.getID());

		// Unit 39002 is built from an id only, and with it current the same code must not be
		// found. The finally puts unit 1 back, so later code sees it even if the assertion fails.
		BusinessUnit other = new BusinessUnit(39002);
		ABSSettings.setCurrentBusinessUnit(other);
		try {
			assertNull(field.getPersistentObjectForCode("T39010"));
		} finally {
			ABSSettings.setCurrentBusinessUnit(bu);
		}
	}
}
