/*
 * Checks which products the product search field returns for its conditions, using rows written
 * straight into the database. groupOfActivity links a product group to a customer activity with
 * given business units, product() adds a product and puts it into such a group, and codes() runs
 * getAllProductsForSearchField and returns the codes found. Each test builds its own rows with IDs
 * in the 13700 range and looks for its codes in the result rather than counting it, since other
 * rows may match too.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The product search field (JABSProductSearchField) as the product list, work order line, delivery note
 * line and invoice line screens set it up: its conditions that are no columns of PRODUCT choose products
 * through the customer activities of their product group's activity.
 */
class ProductSearchTest {

	/** A product added as the product screen saves it, in the product group (none with 0). */
	private static long product(String code, long productGroupID) throws Exception {
		// The product is built by ProductTest.newProduct, which sets no product group; the group
		// is then written directly, and 0 or less leaves the product without one.
		long id = RunningServer.admin().getProductMgr().addProduct(ProductTest.newProduct(code));
		if (productGroupID > 0) {
			sql("update PRODUCT set PRODUCTGROUP_ID = " + productGroupID + " where PRODUCT_ID = " + id);
		}
		return id;
	}

	/** A product group of the activity, and a customer activity of it processed internally by the business unit. */
	private static void groupOfActivity(long id, long internalBU) throws Exception {
		// Rows with the same IDs are deleted first, so the method can run again on a database left
		// from an earlier run.
		sql("delete from PRODUCTGROUP where PRODUCTGROUP_ID = " + id);
		sql("delete from CUSTOMERACTIVITIES where ACTIVITY_ID = " + id);
		// The product group, its activity and the customer share one ID. Processing and invoicing
		// unit are both 13790; only the internal processing unit differs per call.
		sql("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID, CODE) values (" + id + ", " + id + ", 'PG" + id + "')");
		sql("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID) values ("
				+ id + ", " + id + ", 13790, 13790, " + internalBU + ")");
	}

	private static void sql(String statement) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.executeUpdate(statement);
		}
	}

	private static ArrayList<String> codes(SelectionCriteria sc, long processedBUID, long customerID) throws Exception {
		ArrayList<String> codes = new ArrayList<String>();
		// These tests vary only the criteria, processed business unit and customer; the other
		// arguments stay the same in every call.
		for (Object o : RunningServer.admin().getProductMgr().getAllProductsForSearchField(null, sc, processedBUID, customerID, -1, -1, -1, 0, null, null, false)) {
			codes.add(((Product) o).getCode());
		}
		return codes;
	}

	/** The conditions the search field adds for the screen's business unit. */
	private static SelectionCriteria criteria(long businessUnitID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active_YN", 1, "Y", 9);
		sc.addCondition("model_YN", 1, "N", 9);
		sc.addCondition("internalProcessingBU_ID", 1, Long.valueOf(businessUnitID), 9);
		sc.addCondition("defaultOrProcessingOrInvoicingOrInternalBU_ID", 1, Long.valueOf(businessUnitID), 9);
		sc.addCondition("multiPlantBU_ID", 1, Long.valueOf(1), 9);
		return sc;
	}

	@Test
	void theSearchFieldsBusinessUnitConditionsFindTheProductsOfItsCustomerActivities() throws Exception {
		// Activity 13701 is processed internally by 13702 and activity 13703 by 13704. The
		// conditions for 13702 therefore find T13701 through its group but not T13702.
		groupOfActivity(13701, 13702);
		groupOfActivity(13703, 13704);
		product("T13701", 13701);
		product("T13702", 13703);
		ArrayList<String> codes = codes(criteria(13702), -1, -1);
		assertTrue(codes.contains("T13701"), codes.toString());
		assertFalse(codes.contains("T13702"), codes.toString());
		// processed, invoiced or the business unit's own activity
		SelectionCriteria sc = new SelectionCriteria();
		// Both customer activities are processed and invoiced by 13790, so conditions on that unit
		// find both products.
		sc.addCondition("defaultOrProcessingOrInvoicingBU_ID", 1, Long.valueOf(13790), 9);
		sc.addCondition("processingBU_ID", 1, Long.valueOf(13790), 9);
		codes = codes(sc, -1, -1);
		assertTrue(codes.contains("T13701") && codes.contains("T13702"), codes.toString());
	}

	@Test
	void withoutProductGroupsTheBusinessUnitChoosesNothing() throws Exception {
		// T13710 has no group, so no customer activity leads to it and the processed business unit
		// alone does not find it. The searchWithoutProductGroups condition lets it through.
		product("T13710", 0);
		assertFalse(codes(new SelectionCriteria(), 13790, -1).contains("T13710"));
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("searchWithoutProductGroups", 1, Boolean.TRUE, 9);
		assertTrue(codes(sc, 13790, -1).contains("T13710"));
	}

	@Test
	void aProductTheCustomerAlreadyConvertsIsLeftOutOfTheConversionSearch() throws Exception {
		long id = product("T13720", 0);
		sql("delete from CUSTOMER_LINK where CUSTOMER_LINK_ID = 13720");
		sql("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (13720, 13721)");
		// The conversion has T13720 as its source product, linked through CUSTOMER_LINK 13720 to
		// customer 13721. Excluding conversions of 13721 hides it, while customer 13722 still sees
		// it.
		sql("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_LINK_ID, SOURCEPRODUCT_ID) values (13720, 13720, " + id + ")");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("excludeConversionOfCustomerID", 1, Long.valueOf(13721), 9);
		assertFalse(codes(sc, -1, -1).contains("T13720"));
		sc = new SelectionCriteria();
		sc.addCondition("excludeConversionOfCustomerID", 1, Long.valueOf(13722), 9);
		assertTrue(codes(sc, -1, -1).contains("T13720"));
	}

	@Test
	void gradesOfTheGradeBoxesComeWithTheirDescriptions() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// All grades are listed with null criteria and searched for code NEW; its language 1
		// description must read New, and a missing grade fails the test.
		for (Object o : proxy.getGarmentMgr().genericGetAll(null, QualityGrade.class)) {
			QualityGrade grade = (QualityGrade) o;
			if ("NEW".equals(grade.getCode())) {
				assertEquals("New", grade.getDescription(new Language(1)).getDescription());
				return;
			}
		}
		throw new AssertionError("no grade NEW");
	}
}
