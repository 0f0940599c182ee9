package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/** Adding a product from the client, as the product screen saves a new one, and reading it back. */
class ProductTest {

	@Test
	void aNewProductIsStoredAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Product product = new Product();
		product.setCode("T100");
		product.setShortDescription("Kitchen towel");
		product.setActive(true);
		long id = proxy.getProductMgr().addProduct(product);
		assertTrue(id > 0);
		Product stored = (Product) proxy.getProductMgr().getProduct(id);
		assertEquals("T100", stored.getCode());
		assertEquals("Kitchen towel", stored.getShortDescription());
	}
}
