/*
 * Checks the rows that product saves keep beside the product, by reading them straight from the
 * database after manager calls. row runs one query with a single long parameter and returns the
 * first row's columns as strings. The tests add, change and delete products through the product
 * manager and then read PRODUCT_LINK and PRODUCT_LINK_DESC. They also store pick list settings and
 * read them both raw and through getProduct, and create a legal entity to check the active filter.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.LegalEntity;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The rows that the history and scan SQL read beside a product: its link row (PRODUCT_LINK, keyed by the
 * product's own id, with its code and descriptions), kept as the product screen adds, changes and deletes
 * the product; and the pick list columns that the work order lines read.
 */
class ProductLinkTest {

	/** One row of the query with the key bound, as strings (null when there is no row). */
	private static String[] row(String sql, long id) throws Exception {
		// The query must have exactly one placeholder, which is bound to id; only the first row is
		// read even if more rows match.
		try (Connection con = RunningServer.database(); PreparedStatement st = con.prepareStatement(sql)) {
			st.setLong(1, id);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String[] values = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					// getString returns null for SQL NULL, which the delete test relies on to see
					// an empty PRODUCT_ID.
					values[i] = rs.getString(i + 1);
				}
				return values;
			}
		}
	}

	@Test
	void aNewProductGetsItsLinkRowWithCodeAndDescription() throws Exception {
		long id = RunningServer.admin().getProductMgr().addProduct(ProductTest.newProduct("T13501"));
		// The link row is keyed by the product's id, so both PRODUCT_LINK_ID and PRODUCT_ID equal
		// the id addProduct returned.
		String[] link = row("select PRODUCT_LINK_ID, PRODUCT_ID, CODE from PRODUCT_LINK where PRODUCT_LINK_ID = ?", id);
		assertEquals(String.valueOf(id), link[0]);
		assertEquals(String.valueOf(id), link[1]);
		assertEquals("T13501", link[2]);
		// The expected description is the one ProductTest.newProduct gives, read for language 1.
		assertEquals("Bath towel", row("select DESCRIPTION from PRODUCT_LINK_DESC where PRODUCT_LINK_ID = ? and LANGUAGE_ID = 1", id)[0]);
	}

	@Test
	void aChangedProductChangesItsLinkRow() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(ProductTest.newProduct("T13502"));
		// The product is loaded complete before its code is changed, so the update is given a
		// whole object.
		Product product = (Product) proxy.getProductMgr().getProductComplete(id, true);
		product.setCode("T13503");
		proxy.getProductMgr().updateProduct(product);
		assertEquals("T13503", row("select CODE from PRODUCT_LINK where PRODUCT_LINK_ID = ?", id)[0]);
	}

	/** The history keeps pointing at the link row: it stays, without its product. */
	@Test
	void aDeletedProductLeavesItsLinkRowWithoutProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(ProductTest.newProduct("T13504"));
		proxy.getProductMgr().deleteProduct(id);
		// If the link row were gone, row would return null and indexing it would throw. The test
		// expects the row to remain with its code and a null product.
		String[] link = row("select CODE, PRODUCT_ID from PRODUCT_LINK where PRODUCT_LINK_ID = ?", id);
		assertEquals("T13504", link[0]);
		assertNull(link[1]);
	}

	/** The pick list settings land in the columns that the work order lines read (PDWorkOrderLine). */
	@Test
	void thePickListSettingsAreStoredUnderTheColumnsTheWorkOrderLinesRead() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Product product = ProductTest.newProduct("T13505");
		product.setDeliverFromOnPickListRSC(1);
		product.setDeliverFromOnPickListRSCMO(2);
		product.setDeliverFromOnPickListRSCSN(3);
		long id = proxy.getProductMgr().addProduct(product);
		String[] columns = row("select P.DELIVERFROMONPICKLISTRSC, P.DELIVERFROMONPICKLISTRSC_MO, P.DELIVERFROMONPICKLISTRSC_SN from PRODUCT P where P.PRODUCT_ID = ?", id);
		// The values are compared as strings because row reads every column with getString.
		assertEquals("1", columns[0]);
		assertEquals("2", columns[1]);
		assertEquals("3", columns[2]);
		Product stored = (Product) proxy.getProductMgr().getProduct(id);
		assertEquals(2, stored.getDeliverFromOnPickListRSCMO());
		assertEquals(3, stored.getDeliverFromOnPickListRSCSN());
	}

	/** The business unit screen offers the active legal entities (JBusinessUnit's criteria); a new one is active. */
	@Test
	void aNewLegalEntityIsOfferedToTheBusinessUnitScreen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		LegalEntity entity = new LegalEntity();
		entity.setCode("LE13510");
		entity.setName("Legal entity 13510");
		long id = proxy.getBillingMgr().genericCreate(entity);
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("active", 1, Boolean.TRUE, 9);
		boolean offered = false;
		// No active value is set on the new entity, yet it must come back under the active
		// condition. Every listed id is checked, so other entities in the database do not matter.
		for (Object o : proxy.getBillingMgr().genericGetAll(conditions, LegalEntity.class)) {
			offered |= ((LegalEntity) o).getID() == id;
		}
		assertTrue(offered);
	}
}
