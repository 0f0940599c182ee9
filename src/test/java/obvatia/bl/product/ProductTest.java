/*
 * Stores products through the product manager as the product screen does, then reads them back,
 * changes and deletes them. newProduct builds a product with colour WH, size type SML, sizes S and
 * M and English texts. It uses seeded() to find the seeded rows by code and size() to make each
 * size, and ProductSearchTest reuses it. Each test adds its own product under its own code, and
 * the delete test checks the tables directly over JDBC.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * Products as the product screen (ProductForm / JProduct) saves them: added with their sizes, colour and
 * descriptions, read back complete, changed and deleted.
 */
class ProductTest {

	@Test
	void aNewProductIsStoredAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Product product = new Product();
		product.setCode("T100");
		product.setShortDescription("Kitchen towel");
		product.setActive(true);
		// addProduct returns the new ID, positive for a stored product, and getProduct reads the
		// product back by it.
		long id = proxy.getProductMgr().addProduct(product);
		assertTrue(id > 0);
		Product stored = (Product) proxy.getProductMgr().getProduct(id);
		assertEquals("T100", stored.getCode());
		assertEquals("Kitchen towel", stored.getShortDescription());
	}

	/** The seeded colour loads complete (the product list screen reloads a product's colour by it). */
	@Test
	void theSeededColourLoads() throws Exception {
		Color white = (Color) RunningServer.admin().getProductMgr().genericLoad(seeded(Color.class, "WH").getID(), Color.class);
		assertEquals("WH", white.getCode());
	}

	/** The seeded row of the class with the code (the lists the product screen offers). */
	static PersistentObject seeded(Class entityClass, String code) throws Exception {
		// Every row of the class is read with empty criteria and its getCode called by reflection,
		// since the class is known only at run time. code.equals keeps a null code from throwing,
		// and no match fails with an AssertionError.
		for (Object row : RunningServer.admin().getProductMgr().genericGetAll(new SelectionCriteria(), entityClass)) {
			if (code.equals(row.getClass().getMethod("getCode").invoke(row))) {
				return (PersistentObject) row;
			}
		}
		throw new AssertionError("no " + entityClass.getSimpleName() + " " + code);
	}

	/** A size of the product as the sizes tab adds it (flag 'I'). */
	static ProductSize size(Product product, String code) throws Exception {
		// The size takes its ID from the seeded size definition with that code, and gets flag 'I',
		// the flag the sizes tab gives a new size.
		ProductSize size = new ProductSize(seeded(SizeDefinition.class, code).getID());
		size.setCode(code);
		size.setProduct(product);
		size.setDbFlag('I');
		return size;
	}

	/** A product with two sizes, a colour, a description and a long description in English. */
	static Product newProduct(String code) throws Exception {
		Product product = new Product();
		product.setCode(code);
		product.setShortDescription("Towel");
		product.setActive(true);
		product.setTypeOfMerchandise(1);
		product.setColor((Color) seeded(Color.class, "WH"));
		product.setSizeType((SizeType) seeded(SizeType.class, "SML"));
		product.addDescription(new DescriptionObject('I', new Language(1), "Bath towel"));
		product.addLongDescription(new DescriptionObject('I', new Language(1), "Bath towel white 70x140"));
		ArrayList sizes = new ArrayList();
		sizes.add(size(product, "S"));
		sizes.add(size(product, "M"));
		product.setAllProductSizes(sizes);
		return product;
	}

	@Test
	void aProductWithSizesAndAColourIsReadBackComplete() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(newProduct("T13001"));
		// getProductComplete with true returns the sizes and both kinds of description as well as
		// the colour.
		Product stored = (Product) proxy.getProductMgr().getProductComplete(id, true);
		assertEquals(seeded(Color.class, "WH").getID(), stored.getColor().getID());
		assertEquals(2, stored.getAllProductSizes().size());
		assertEquals("Bath towel", stored.getDescription(new Language(1)).getDescription());
		assertEquals("Bath towel white 70x140", stored.getLongDescription(new Language(1)).getDescription());
	}

	@Test
	void aChangedProductKeepsItsNewTextsAndSizes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(newProduct("T13002"));
		Product product = (Product) proxy.getProductMgr().getProductComplete(id, true);
		// The long descriptions are replaced by a list holding only the changed text, flagged 'U',
		// and the first size is flagged 'D'. After updateProduct the reload has one size, the new
		// long text and the untouched short description 'Bath towel'.
		product.setAllLongDescriptions(new ArrayList());
		product.addLongDescription(new DescriptionObject('U', new Language(1), "Bath towel grey 70x140"));
		((ProductSize) product.getAllProductSizes().get(0)).setDbFlag('D');
		proxy.getProductMgr().updateProduct(product);
		Product stored = (Product) proxy.getProductMgr().getProductComplete(id, true);
		assertEquals("Bath towel grey 70x140", stored.getLongDescription(new Language(1)).getDescription());
		assertEquals("Bath towel", stored.getDescription(new Language(1)).getDescription());
		assertEquals(1, stored.getAllProductSizes().size());
	}

	/** A deleted product leaves no sizes nor descriptions behind. */
	@Test
	void aDeletedProductIsGoneWithItsSizesAndTexts() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(newProduct("T13003"));
		proxy.getProductMgr().deleteProduct(id);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// For each table the count of rows with the product's ID must be 0; the table name is
			// the failure message.
			for (String table : new String[] {"PRODUCT", "PRODUCTSIZE", "PRODUCT_DESC"}) {
				try (ResultSet rs = st.executeQuery("select count(*) from " + table + " where PRODUCT_ID = " + id)) {
					rs.next();
					assertEquals(0, rs.getInt(1), table);
				}
			}
		}
	}

	/** A duplicate (the product screen's Duplicate: a copy of the stored product under a new code) gets its sizes. */
	@Test
	void aDuplicatedProductTakesTheSizesOfItsOriginal() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getProductMgr().addProduct(newProduct("T13004"));
		// The copy is taken from the complete stored product, so it carries both sizes; its ID is
		// set to -1 and its code changed before addProduct. The original is then checked to still
		// have its own two sizes.
		Product copy = (Product) proxy.getProductMgr().getProductComplete(id, true).makeCopy();
		copy.setID(-1);
		copy.setCode("T13005");
		long copyID = proxy.getProductMgr().addProduct(copy);
		assertEquals(2, ((Product) proxy.getProductMgr().getProductComplete(copyID, true)).getAllProductSizes().size());
		assertEquals(2, ((Product) proxy.getProductMgr().getProductComplete(id, true)).getAllProductSizes().size());
	}
}
