/*
 * Builds two customers of a country that defines tax, with identical sales orders, straight in the
 * database, and checks the VAT total the garment manager computes for each order. Only the taxable
 * customer pays tax on its lines, at the rate in force today. In the finally block the country's
 * tax flag is switched off so that other tests' tax lookups pass it by.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/**
 * The VAT total of a sales order as the sales order screen (JSalesOrder) loads it from the garment manager: each line's
 * net amount (emblems included, less the line and the order discount) taxed at its product's rate for the customer.
 */
class SalesOrderTotalsTest {

	/**
	 * Line 1: (8 x 12.50 + emblems 10) less 10% and the order's 10% = 89.10, product group of the taxable country whose
	 * new rate starts next month, so the old 6% applies: 5.35. Line 2: 4 x 50 less the order's 10% = 180 at the
	 * customer's own group for the product (21%, over the product's 0% group): 37.80. A customer not taxable pays none.
	 */
	@Test
	void salesOrderVATIsTheLinesTaxAtTheirProductsRates() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The country is inserted before the try, so the finally block runs only once the
			// country exists.
			st.execute("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID, DEFINETAX) values (51501, 'SO', 'Sales land', 1000, 'Y')");
			try {
				st.execute("insert into TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID, DESCRIPTION, TAXRATE) values (51501, 'SOH', 51501, 'High', 21)");
				// Old rate 6 with the new rate 9 starting in 30 days, so the 6% is in force today.
				st.execute("insert into TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID, DESCRIPTION, TAXRATE, OLDTAXRATE, STARTDATETAXRATE) "
						+ "values (51502, 'SOL', 51501, 'Low', 9, 6, CURRENT_DATE + 30)");
				st.execute("insert into TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID, DESCRIPTION, TAXRATE) values (51503, 'SOZ', 51501, 'Zero', 0)");
				st.execute("insert into PRODUCTTAX (PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID) values (51501, 51501, 51502)");
				st.execute("insert into PRODUCTTAX (PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID) values (51502, 51501, 51503)");
				// Customer 51501's own group 51501 (21%) for product 51502 has started since
				// yesterday, so it is in force and takes the place of the product's 0% group.
				st.execute("insert into CUSTOMERTAXGROUP (CUSTOMER_ID, PARENTTYPE, PARENT_ID, TAXTYPE, TAXGROUP_ID, STARTDATE) "
						+ "values (51501, 2, 51502, 4, 51501, CURRENT_DATE - 1)");
				// Customers 51501 (taxable 'Y') and 51502 ('N') each get an order with their own
				// key, a 10% discount and the same lines, so only the taxable flag differs.
				for (int c = 51501; c <= 51502; c++) {
					st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, CURRENCY_ID, COUNTRY_ID, TAXABLE) values ("
							+ c + ", " + c + ", 'Sales customer', 1, 1000, 51501, '" + (c == 51501 ? "Y" : "N") + "')");
					st.execute("insert into WORKORDER (WORKORDER_ID, CUSTOMER_LINK_ID, DISCOUNTPERCENTAGE, ORIGIN) values (" + c + ", " + c + ", 10, 6)");
					// Line keys are c * 10 and c * 10 + 1, worked out as a long.
					long line = c * 10L;
					// 10 ordered less 2 cancelled is 8 at 12.50, which gives 100; the emblems add
					// 8 x 1.25 = 10, so 110, less 10% is 99, less the order's 10% is 89.10.
					st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, QUANTITYCANCELLED, SALESPRICE, "
							+ "DISCOUNTPERCENTAGE) values (" + line + ", " + c + ", 51501, 10, 2, 12.5, 10)");
					st.execute("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, QTYREQUESTED, SALESPRICE) values ("
							+ line + ", " + line + ", 8, 1.25)");
					st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, SALESPRICE) values ("
							+ (line + 1) + ", " + c + ", 51502, 4, 50)");
				}

				// 89.10 x 6% is 5.346 and 180 x 21% is 37.80; with a tolerance of 0.0001 around
				// 43.15, the check passes only if the first line's tax is rounded to 5.35.
				assertEquals(5.35 + 37.80, proxy.getGarmentMgr().getSalesOrderTotalVAT(51501, -1), 0.0001);
				assertEquals(0, proxy.getGarmentMgr().getSalesOrderTotalVAT(51502, -1), 0.0001);
			} finally {
				// the country that defines tax is read by every tax lookup of the shared database
				st.execute("update COUNTRY set DEFINETAX = 'N' where COUNTRY_ID = 51501");
			}
		}
	}
}
