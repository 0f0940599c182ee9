/*
 * Creates suppliers through the product manager and reads them back singly or as the screen's
 * list. newSupplier stores one with a number, a name and an optional inactive date. listed() tells
 * whether a supplier's ID appears in the list when the only-active condition is set true or false.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Currency;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/** Suppliers as the supplier screen (SupplierTable / SupplierDialog) keeps and lists them. */
class SupplierTest {

	static long newSupplier(ProxyAppServer proxy, int number, String dateInactive) throws Exception {
		Supplier supplier = new Supplier();
		supplier.setSupplierNumber(number);
		supplier.setName("Supplier " + number);
		supplier.setEMail("orders@example.org");
		supplier.setDateactive(Date.valueOf("2020-01-01"));
		// A null date string leaves the supplier without an inactive date.
		supplier.setDateinactive(dateInactive == null ? null : Date.valueOf(dateInactive));
		return proxy.getProductMgr().genericCreate(supplier);
	}

	/** The supplier screen's list: "only show active" as it asks for it (Y or N). */
	static boolean listed(ProxyAppServer proxy, boolean onlyActive, long id) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("onlyactive", 1, Boolean.valueOf(onlyActive), 9);
		ArrayList suppliers = proxy.getProductMgr().genericGetAll(sc, Supplier.class);
		// The list is searched for the ID rather than counted, since other suppliers in the
		// database are listed too.
		return suppliers.stream().anyMatch(s -> ((Supplier) s).getID() == id);
	}

	@Test
	void aSupplierIsStoredAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = newSupplier(proxy, 13001, null);
		Supplier stored = (Supplier) proxy.getProductMgr().genericLoad(id, Supplier.class);
		assertEquals("Supplier 13001", stored.getName());
		assertEquals(13001, stored.getSupplierNumber());
	}

	@Test
	void onlyActiveLeavesOutTheSuppliersNoLongerActive() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long active = newSupplier(proxy, 13002, "2099-12-31");
		// Both suppliers start on 2020-01-01. The one inactive since 2021-01-01 is left out with
		// only-active set and listed without it, while the one running until 2099-12-31 is listed
		// either way.
		long ended = newSupplier(proxy, 13003, "2021-01-01");
		assertTrue(listed(proxy, true, active));
		assertTrue(!listed(proxy, true, ended));
		assertTrue(listed(proxy, false, ended));
	}

	/** The grid's Currency column: a supplier listed again comes with its currency's code. */
	@Test
	void aListedSupplierShowsItsCurrencyCode() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Supplier supplier = new Supplier();
		supplier.setSupplierNumber(13004);
		supplier.setName("Supplier 13004");
		// Only the currency's ID, 1000, is set here; the test expects the supplier listed again to
		// carry that seeded currency's code EUR.
		supplier.setCurrency(new Currency(1000));
		long id = proxy.getProductMgr().genericCreate(supplier);
		ArrayList suppliers = proxy.getProductMgr().genericGetAll(new SelectionCriteria(), Supplier.class);
		Supplier listed = (Supplier) suppliers.stream().filter(s -> ((Supplier) s).getID() == id).findFirst().get();
		assertEquals("EUR", listed.getCurrency().getCode());
	}

	/** A new purchase order takes its supplier's currency, whose decimals format the order's prices and amounts. */
	@Test
	void aLoadedSupplierCarriesItsCurrencysDecimals() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Supplier supplier = new Supplier();
		supplier.setSupplierNumber(13005);
		supplier.setName("Supplier 13005");
		supplier.setCurrency(new Currency(1000));
		long id = proxy.getProductMgr().genericCreate(supplier);
		// Loading the supplier also fills its currency's decimals: 2 for prices and 2 for invoice
		// amounts.
		Currency currency = ((Supplier) proxy.getProductMgr().genericLoad(id, Supplier.class)).getCurrency();
		assertEquals(2, currency.getDecimals());
		assertEquals(2, currency.getInvoiceAmountDecimals());
	}
}
