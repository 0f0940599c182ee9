package obvatia.dal.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;

/** The general price update's reading of the last price of a general price list. */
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
}
