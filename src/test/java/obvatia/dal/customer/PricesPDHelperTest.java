package obvatia.dal.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;

/** The general price update's reading of the general price lists and their last prices, and the insurance prices of a customer. */
class PricesPDHelperTest {

	/**
	 * A general price update for wash list type 24 (price type 5) reads the last wash price of type 5, not a newer
	 * wash price of another type of the same product.
	 */
	@Test
	void washListType24ReadsTheLastPriceOfPriceType5() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (75901, 'PL75901', 'Kitchen towel', 'Y', 1, 1)");
			st.execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE, CURRENCY_ID) values (75901, 'GL75901', 1, 'Y', 1000)");
			st.execute("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICETYPE, PRICE) "
					+ "select 75901, 75901, 75901, s.SIZEDEFINITION_ID, f.FINISHINGMETHOD_ID, DATE '2026-01-01', 5, 0.70 from SIZEDEFINITION s, FINISHINGMETHOD f where s.CODE = '*' and f.CODE = 'FOLD'");
			st.execute("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICETYPE, PRICE) "
					+ "select 75902, 75901, 75901, s.SIZEDEFINITION_ID, f.FINISHINGMETHOD_ID, DATE '2026-06-01', 1, 1.90 from SIZEDEFINITION s, FINISHINGMETHOD f where s.CODE = '*' and f.CODE = 'FOLD'");
		}
		long size;
		long finishing;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID, FINISHINGMETHOD_ID from GENERALWASHPRICE where GENERALWASHPRICE_ID = 75901")) {
			rs.next();
			size = rs.getLong(1);
			finishing = rs.getLong(2);
		}
		GeneralWashPrice price = new GeneralWashPrice();
		price.setGeneralPriceList(new GeneralPriceList(75901));
		int found;
		AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(1)));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			found = new PricesPDHelper().getLastPriceForUpdateGPL(trans, 75901, 75901, size, finishing, false, price, 1, 24, false, 0, null);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
		assertEquals(2, found);
		assertEquals(0.70, price.getPrice(), 0.001);
	}

	/** A general price update of wash prices, with the repair type range left unset, lists the wash prices of the chosen general price list. */
	@Test
	void aWashPriceUpdateWithoutAllRepairTypesListsTheWashPrices() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (77770, 'PL77770', 'Bath towel', 'Y', 1, 1)");
			st.execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE, AUTOPRICEUPDATE, USAGE, CURRENCY_ID) values (77770, 'GL77770', 1, 'Y', 'Y', 0, 1000)");
			st.execute("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICETYPE, PRICE) "
					+ "select 77770, 77770, 77770, s.SIZEDEFINITION_ID, f.FINISHINGMETHOD_ID, DATE '2026-01-01', 1, 0.80 from SIZEDEFINITION s, FINISHINGMETHOD f where s.CODE = '*' and f.CODE = 'FOLD' fetch first 1 rows only");
		}
		ArrayList found;
		AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(1)));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			found = new PricesPDHelper().getProductsForPriceUpdateGPL(trans, 1, 1, true, null, null, false, "GL77770", "GL77770",
					true, true, true, true, true, false, true, true, null, null, null, null, null, null, null, null, null, null,
					0, 0, 0, 0, "", "", null, null, false, 0, 0, null, null);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
		assertEquals(1, found.size());
		assertEquals("PL77770", ((GeneralWashPrice) found.get(0)).getProduct().getCode());
	}

	/**
	 * On a plant with image care, the insurance price of a customer's product, size and finishing method (as insurance
	 * invoicing asks for it) is that of the customer's product list line.
	 */
	@Test
	void anInsurancePriceOfAProductSizeAndFinishingIsFoundOnAnImageCarePlant() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (77880, 77880, 77881, 77882, 77883, DATE '2026-01-01', DATE '2999-12-31')");
			st.execute("insert into PLPCINSURANCEPRICE (PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (77880, 77880, 1.25, DATE '2026-01-01')");
		}
		CustomerProdSizeFM line = new CustomerProdSizeFM(new Customer(77880), new Product(77881), new SizeDefinition(77882), new FinishingMethod(77883), 0);
		GenericPrice price;
		AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(1)));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			price = imageCareAndInsurancePrices().findCustomerPrice(trans, 9, line, Date.valueOf("2026-06-01"));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
		assertEquals(1.25, price.getPrice(), 0.001);
	}

	/**
	 * On a plant with image care, all insurance prices of a customer's product, size and finishing method are those of
	 * the customer's product list line.
	 */
	@Test
	void allInsurancePricesOfAProductSizeAndFinishingAreListedOnAnImageCarePlant() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (77820, 77820, 77821, 77822, 77823, DATE '2026-01-01', DATE '2999-12-31')");
			st.execute("insert into PLPCINSURANCEPRICE (PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (77820, 77820, 1.10, DATE '2026-01-01')");
			st.execute("insert into PLPCINSURANCEPRICE (PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (77821, 77820, 1.30, DATE '2026-07-01')");
		}
		CustomerProdSizeFM line = new CustomerProdSizeFM(new Customer(77820), new Product(77821), new SizeDefinition(77822), new FinishingMethod(77823), 0);
		ArrayList prices;
		AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(1)));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			prices = imageCareAndInsurancePrices().getAllCustomerPrices(trans, 9, line);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}
		assertEquals(2, prices.size());
		assertEquals(1.30, ((GenericPrice) prices.get(0)).getPrice(), 0.001);
		assertEquals(1.10, ((GenericPrice) prices.get(1)).getPrice(), 0.001);
	}

	/** The prices as on a plant whose licence holds the image care and the customer insurance price modules. */
	private static PricesPDHelper imageCareAndInsurancePrices() {
		return new PricesPDHelper() {
			@Override
			protected boolean hasImageCare() {
				return true;
			}

			@Override
			protected boolean hasCustomerInsurancePriceProduct() {
				return true;
			}
		};
	}
}
