package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.AmountPerDay;
import obvatia.bl.RunningServer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/** The standard deliveries of a customer's distribution point, as the standard delivery screen and the product list screen keep them. */
class StandardDeliveryTest {

	private static long customerID;
	private static long sizeStar;
	private static long folded;
	private static long transportArticle;

	@BeforeAll
	static void masterData() throws Exception {
		RunningServer.client();
		customerID = ProductListTest.addCustomer(11511, "Seniorenheim Eiche");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (11511, " + customerID + ", 1, 'Ward A', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (11511, 'Eichenweg 2', '10117', 'Berlin')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DELIVERYADDRESS_ID) values (11511, " + customerID + ", 'MAIN', 'Main entrance', 'Y', 11511)");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (11511, 'CC1', 'Care', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (11511, 11511, 11511, 11511, 1, 'Ward A', 'Y')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11511, 'SD11511', 'Sheet', 'Y', 1, 1, 'N', 'N', 'N')");
			sizeStar = value(con, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
			folded = value(con, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			transportArticle = value(con, "select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE");
		}
	}

	private static long value(Connection con, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	private static StandardDelivery newStandardDelivery(int sequence) {
		StandardDelivery sd = new StandardDelivery();
		sd.setID(-1);
		sd.setDistributionPoint(new DistributionPoint(11511));
		sd.setSequenceNumber((byte) sequence);
		sd.setConsumptionDays(7);
		sd.setTransportArticle(new TransportArticle(transportArticle));
		return sd;
	}

	/** A standard delivery is added for the distribution point, shown again and changed. */
	/** A department, consumption point and standard delivery made with SQL without their Y/N flags are read (their flags off). */
	@Test
	void rowsMadeWithoutTheirFlagsAreRead() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long home = ProductListTest.addCustomer(11512, "Seniorenheim Buche");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (11512, " + home + ", 2, 'Ward B', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (11512, 11512, 11511, 2, 'Ward B', 'Y', 0)");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID) values (11512, 11512, 1, " + transportArticle + ")");
		}
		StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().genericLoad(11512, StandardDelivery.class);
		assertEquals(false, sd.isCleanReturn());
	}

	@Test
	void aStandardDeliveryIsAddedAndChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = proxy.getContractMgr().addStandardDelivery(newStandardDelivery(1));
		assertTrue(id > 0);
		StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(id, customerID);
		assertEquals(7, sd.getConsumptionDays());
		assertEquals(11511, sd.getDistributionPoint().getID());
		sd.setConsumptionDays(14);
		proxy.getContractMgr().updateStandardDelivery(sd, false, false, false);
		sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(id, customerID);
		assertEquals(14, sd.getConsumptionDays());
		// saved from its screen, the standard delivery stays the consumption point's first one
		assertEquals(1, sd.getSequenceNumber());
	}

	/** A product put on the list with a line for the standard delivery: the line is kept and listed as its history. */
	@Test
	void aProductListLineWithAStandardDeliveryLineIsKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long sdID = proxy.getContractMgr().addStandardDelivery(newStandardDelivery(2));
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(11511));
		plpc.setSizeDefinition(new SizeDefinition(sizeStar));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setBillingMethod(1);
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
		plpdp.setID(-1);
		plpdp.setDistributionPoint(new DistributionPoint(11511));
		plpdp.setProduct(plpc.getProduct());
		plpdp.setSizeDefinition(plpc.getSizeDefinition());
		plpdp.setFinishingMethod(plpc.getFinishingMethod());
		StandardDeliveryLine line = new StandardDeliveryLine();
		line.setID(-1);
		line.setProductListPerDistrPoint(plpdp);
		line.setStandardDelivery(new StandardDelivery(sdID));
		line.setDateActive(plpc.getDateActive());
		line.setDateInactive(Date.valueOf("2999-12-31"));
		ArrayList amounts = new ArrayList();
		for (int day = 1; day <= 7; day++)
			amounts.add(new AmountPerDay(new Day(day), 12));
		line.setAllAmounts(amounts);
		ArrayList lines = new ArrayList();
		lines.add(line);

		long plpcID = proxy.getContractMgr().addProductListPerCustomerAndSDL(plpc, lines, null, -1);

		ArrayList history = proxy.getContractMgr().getAllStandardDeliveryLinesForSD(sdID);
		assertEquals(1, history.size());
		assertEquals(plpcID, ((StandardDeliveryLine) history.get(0)).getProductListPerCustomerID());
		assertEquals(1, proxy.getContractMgr().getAllStandardDeliverysPerCustomer(customerID, false).stream().filter(s -> s.getID() == sdID).count());

		// the pending deliveries of the distribution point on a date: the standard amount of that day
		ArrayList pending = proxy.getBillingMgr().getPendingDeliveries(null, 11511, customerID, 11511,
				ABSUtil.fromDateToLong(Date.valueOf("2026-03-04")), ABSUtil.fromDateToLong(Date.valueOf("2026-03-04")));
		assertEquals(2, pending.size());
		ArrayList rows = (ArrayList) pending.get(0);
		assertEquals(1, rows.size());
		ProductListPerCustomer row = (ProductListPerCustomer) rows.get(0);
		assertEquals(12, row.getDummyGroup().getAmount());
		// with the size and finishing method codes the pending deliveries tab shows
		assertEquals("*", row.getSizeDefinition().getCode());
		assertEquals("FOLD", row.getFinishingMethod().getCode());
	}

	/**
	 * A new line of the customer's only consumption point with a rental quantity adjustment, as the product list
	 * screen's create sends it: its standard delivery line is made and the adjustment is stored once, so the line
	 * reopened lists the point with it.
	 */
	@Test
	void aNewLinesRentalQuantityAdjustmentIsStoredOnce() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11514, 'SD11514', 'Towel', 'Y', 1, 1, 'N', 'N', 'N')");
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (11514, 'RQA')");
		}
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(11514));
		plpc.setSizeDefinition(new SizeDefinition(sizeStar));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setBillingMethod(3);
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setID(-1);
		rqa.setAdjustmentDate(Date.valueOf("2026-01-01"));
		rqa.setQuantity(20);
		rqa.setReasonCode(new obvatia.bl.garment.ReasonCode(11514));
		ArrayList adjustments = new ArrayList();
		adjustments.add(rqa);
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(-1L);
		plpdp.setDistributionPoint(new DistributionPoint(11511));
		plpdp.setAllRentalQuantitiesAdjustment(adjustments);
		plpdp.setProduct(plpc.getProduct());
		plpdp.setSizeDefinition(plpc.getSizeDefinition());
		plpdp.setFinishingMethod(plpc.getFinishingMethod());
		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setProductListPerDistrPoint(plpdp);
		sdl.setDateActive(plpc.getDateActive());
		sdl.setStandardDelivery(new StandardDelivery(proxy.getContractMgr().addStandardDelivery(newStandardDelivery(4))));
		ArrayList lines = new ArrayList();
		lines.add(sdl);
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(plpc, lines, null, -1);

		ArrayList stored = proxy.getContractMgr().getAllStandardDeliveryLinesForPLPC(id);
		assertEquals(1, stored.size());
		long plpdpID = ((StandardDeliveryLine) stored.get(0)).getProductListPerDistrPoint().getID();
		try (Connection con = RunningServer.database()) {
			assertEquals(1, value(con, "select count(*) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and QUANTITY = 20", plpdpID));
		}
	}

	/** A standard delivery line made with SQL without its renewal flag (its consumption point came from outside) is listed, not a renewal. */
	@Test
	void aStandardDeliveryLineMadeWithoutItsRenewalFlagIsListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long sdID = proxy.getContractMgr().addStandardDelivery(newStandardDelivery(3));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (11513, " + customerID + ", 11511, " + sizeStar + ", " + folded + ", DATE '2026-01-01', DATE '2999-12-31')");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (11513, 11511, 11511, " + sizeStar + ", " + folded + ")");
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (11513, " + sdID + ", 11513, 11513, DATE '2026-01-01', DATE '2999-12-31')");
		}
		ArrayList lines = proxy.getContractMgr().getAllStandardDeliveryLinesForSD(sdID);
		assertEquals(1, lines.size());
		assertEquals(false, ((StandardDeliveryLine) lines.get(0)).isRenewal());
	}

	/** The consumption points of the customer as the consumption point table (StandardDeliveryTable) lists them: with their description. */
	@Test
	void theConsumptionPointsOfTheCustomerCarryTheirDescription() throws Exception {
		ArrayList points = RunningServer.admin().getCustomerMgr().getAllDistributionPointsPerCustomer(customerID);
		assertTrue(points.size() > 0);
		for (Object o : points) {
			DistributionPoint dp = (DistributionPoint) o;
			assertEquals(11511, dp.getID());
			assertEquals("Ward A", dp.getDescription());
			assertEquals("Ward A", dp.getDepartment().getDescription());
		}
	}

	/** The consumption point search dialog (JABSDistributionPointDialog): the customer's points whose description contains the text. */
	@Test
	void theConsumptionPointSearchFindsThePointsOfTheCustomerByDescription() throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("description", 12, "ward", 9);
		sc.addCondition("active", 1, "Y", 9);
		List<DistributionPoint> found = RunningServer.admin().getDeliveryMgr().getCollectionForDistributionPointSearchField(sc);
		assertEquals(1, found.size());
		assertEquals("Ward A", found.get(0).getDescription());
		assertEquals(customerID, found.get(0).getDepartment().getCustomer().getID());
		sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("description", 12, "kitchen", 9);
		assertTrue(RunningServer.admin().getDeliveryMgr().getCollectionForDistributionPointSearchField(sc).isEmpty());
	}

	/** A product list line of the distribution point with a rental quantity adjustment, as the product list screen's create sends it. */
	private static long lineWithAdjustment(ProxyAppServer proxy, long productID, int quantity, int sequence) throws Exception {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setID(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(productID));
		plpc.setSizeDefinition(new SizeDefinition(sizeStar));
		plpc.setFinishingMethod(new FinishingMethod(folded));
		plpc.setDateActive(Date.valueOf("2026-01-01"));
		plpc.setDateInactive(Date.valueOf("2999-12-31"));
		plpc.setBillingMethod(3);
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setID(-1);
		rqa.setAdjustmentDate(Date.valueOf("2026-01-01"));
		rqa.setQuantity(quantity);
		rqa.setReasonCode(new obvatia.bl.garment.ReasonCode(1));
		ArrayList adjustments = new ArrayList();
		adjustments.add(rqa);
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(-1L);
		plpdp.setDistributionPoint(new DistributionPoint(11511));
		plpdp.setAllRentalQuantitiesAdjustment(adjustments);
		plpdp.setProduct(plpc.getProduct());
		plpdp.setSizeDefinition(plpc.getSizeDefinition());
		plpdp.setFinishingMethod(plpc.getFinishingMethod());
		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setProductListPerDistrPoint(plpdp);
		sdl.setDateActive(plpc.getDateActive());
		sdl.setDateInactive(plpc.getDateInactive());
		ArrayList amounts = new ArrayList();
		for (int day = 1; day <= 7; day++)
			amounts.add(new AmountPerDay(new Day(day), 10));
		sdl.setAllAmounts(amounts);
		sdl.setStandardDelivery(new StandardDelivery(proxy.getContractMgr().addStandardDelivery(newStandardDelivery(sequence))));
		ArrayList lines = new ArrayList();
		lines.add(sdl);
		return proxy.getContractMgr().addProductListPerCustomerAndSDL(plpc, lines, null, -1);
	}

	/**
	 * The standard delivery screen's tabs Minimum stock levels and Rental quantities (labelled from the same texts as their panels'
	 * titles) read their names without a number behind, as Usage standards and Visits beside them.
	 */
	@Test
	void theMinimumStockLevelsAndRentalQuantitiesTabsReadTheirNamesWithoutANumber() throws Exception {
		RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		assertEquals("Minimum stock levels", new obvatia.forms.customer.MinStockLevelsTable().getTitle());
		assertEquals("Rental quantities", new obvatia.forms.customer.RentalQuantitiesTable().getTitle());
	}

	/** The standard delivery's Rental quantities tab lists the products of the distribution point with their codes and the rental quantity in force. */
	@Test
	void theRentalQuantitiesTabShowsTheProductAndItsRentalQuantity() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11515, 'SD11515', 'Pillow', 'Y', 1, 1, 'N', 'N', 'N')");
		}
		lineWithAdjustment(proxy, 11515, 25, 5);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.customer.RentalQuantitiesTable tab = new obvatia.forms.customer.RentalQuantitiesTable();
		tab.setDistributionPoint(new DistributionPoint(11511));
		ProductListPerDistributionPoint row = null;
		for (Object o : tab.getCollection(null))
			if (((ProductListPerDistributionPoint) o).getProduct().getID() == 11515)
				row = (ProductListPerDistributionPoint) o;
		assertEquals("SD11515", row.getProduct().getCode());
		assertEquals("*", row.getSizeDefinition().getCode());
		assertEquals("FOLD", row.getFinishingMethod().getCode());
		assertEquals(25, row.getRentalQuantity());
	}

	/**
	 * DELIVERYSTDHISTORY, offered on the System settings screen in the group "Customer settings", switched to 2 there: a line changed
	 * on the standard delivery screen and saved is kept as history (ended yesterday) and its new values start today.
	 */
	@Test
	void aChangedLineIsKeptAsHistoryWhenTheSettingIsSwitchedOn() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11516, 'SD11516', 'Blanket', 'Y', 1, 1, 'N', 'N', 'N')");
		}
		long plpcID = lineWithAdjustment(proxy, 11516, 5, 6);
		StandardDeliveryLine line = (StandardDeliveryLine) proxy.getContractMgr().getAllStandardDeliveryLinesForPLPC(plpcID).get(0);
		long sdID = line.getStandardDelivery().getID();
		long plpdpID = line.getProductListPerDistrPoint().getID();
		obvatia.bl.applicationaccess.SystemSetting setting = proxy.getConfigurationMgr().getAllSystemSettings(1, "Customer settings", "DELIVERYSTDHISTORY", false).get(0);
		setting.setValue("2");
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
		try {
			StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(sdID, customerID);
			obvatia.models.customer.StandardDeliveryHistoryTableModel grid = new obvatia.models.customer.StandardDeliveryHistoryTableModel();
			grid.setDataArray(sd.getAllStandardDeliveryHistories());
			grid.setValueAt(Integer.valueOf(11), 0, obvatia.models.customer.StandardDeliveryHistoryTableModel.COL_FIRST_DAY);
			proxy.getContractMgr().updateStandardDelivery(sd, false, false, false);
		} finally {
			setting.setValue("0");
			proxy.getConfigurationMgr().genericUpdate(setting);
			proxy.getAppServerMgr().updateSystemSettingsList(setting);
		}
		Date today = new Date(System.currentTimeMillis());
		try (Connection con = RunningServer.database()) {
			assertEquals(2, value(con, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID));
			assertEquals(1, value(con, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DATEINACTIVE = ?", plpdpID,
					ABSUtil.getDatePlusDays(Date.valueOf(today.toString()), -1)));
			// the new line (Monday's amount 11) starts today
			assertEquals(11, value(con, "select A.AMOUNT from STANDARDDELIVERYLINE L, STANDARDDELIVERYAMOUNT A where L.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
					+ "and L.DATEACTIVE = ? and A.STANDARDDELIVERYLINE_ID = L.STANDARDDELIVERYLINE_ID and A.DAY_ID = 1", plpdpID,
					Date.valueOf(today.toString())));
		}
	}

	/**
	 * DELIVERYSTDHISTORY 2: a line changed in its own window (Modify, Save and exit) is kept as history as the grid keeps it; the
	 * Minimum stock levels tab, chosen after, shows the lines read again with their product and stores the levels typed there.
	 */
	@Test
	void aLineChangedInItsWindowIsKeptAsHistoryAndItsLevelsAreStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11519, 'SD11519', 'Towel', 'Y', 1, 1, 'N', 'N', 'N')");
		}
		StandardDeliveryLine line = (StandardDeliveryLine) proxy.getContractMgr().getAllStandardDeliveryLinesForPLPC(lineWithAdjustment(proxy, 11519, 5, 9)).get(0);
		long sdID = line.getStandardDelivery().getID();
		obvatia.bl.applicationaccess.SystemSetting setting = proxy.getConfigurationMgr().getAllSystemSettings(1, "Customer settings", "DELIVERYSTDHISTORY", false).get(0);
		setting.setValue("2");
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
		try {
			// the standard delivery screen: its lines in the grid and on the Minimum stock levels tab
			StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(sdID, customerID);
			obvatia.models.customer.StandardDeliveryHistoryTableModel grid = obvatia.models.customer.StandardDeliveryHistoryTableModel.createInstanceForNewTab(false);
			grid.setDataArray(sd.getAllStandardDeliveryHistories());
			obvatia.swing.ABSSettings.getInstance();
			obvatia.forms.customer.MinStockLevelsTable tab = new obvatia.forms.customer.MinStockLevelsTable();
			tab.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
			// the line's window: Modify, Tuesday 10 -> 7, Save and exit; its dialog then reads the lines again
			obvatia.forms.customer.JStandardDeliveryHistory window = new obvatia.forms.customer.JStandardDeliveryHistory(null);
			window.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
			obvatia.swing.JABSPresentationObjectGeneric screen = window;
			screen.setMode(2);
			screen.displayObject(screen.load(line.getID()));
			java.lang.reflect.Field amounts = window.getClass().getDeclaredField("spAmounts");
			amounts.setAccessible(true);
			((obvatia.swing.JABSSpinField[]) amounts.get(window))[1].setIntValue(7);
			java.lang.reflect.Method map = window.getClass().getDeclaredMethod("mapScreenToObject", obvatia.bl.PersistentObject.class);
			map.setAccessible(true);
			map.invoke(window, screen.getCurrentObject());
			screen.store();
			grid.setDataArray(proxy.getContractMgr().getAllStandardDeliveryLinesForSD(sdID));
			// the tab chosen: the new line, Min 6 / Max 30, and the screen's Save
			tab.setVisible(true);
			assertEquals(2, tab.getTableModel().getRowCount());
			int row = ((StandardDeliveryLine) tab.getTableModel().getObjectAt(0)).getDateInactive().after(Date.valueOf("2999-01-01")) ? 0 : 1;
			assertEquals("SD11519", tab.getTableModel().getValueAt(row, 0));
			tab.getTableModel().setValueAt(Integer.valueOf(6), row, 4);
			tab.getTableModel().setValueAt(Integer.valueOf(30), row, 5);
			sd.setAllStandardDeliveryHistories(obvatia.models.customer.StandardDeliveryHistoryTableModel.getInstance(false).getDataArray());
			proxy.getContractMgr().updateStandardDelivery(sd, false, false, false);
		} finally {
			setting.setValue("0");
			proxy.getConfigurationMgr().genericUpdate(setting);
			proxy.getAppServerMgr().updateSystemSettingsList(setting);
		}
		Date today = Date.valueOf(new Date(System.currentTimeMillis()).toString());
		try (Connection con = RunningServer.database()) {
			String lines = "from STANDARDDELIVERYLINE L, STANDARDDELIVERYAMOUNT A where L.STANDARDDELIVERYLINE_ID = A.STANDARDDELIVERYLINE_ID and A.DAY_ID = 2 "
					+ "and L.PRODUCTLISTPERDISTRIBPOINT_ID = ? ";
			long plpdp = line.getProductListPerDistrPoint().getID();
			assertEquals(10, value(con, "select A.AMOUNT " + lines + "and L.DATEINACTIVE = ?", plpdp, ABSUtil.getDatePlusDays(today, -1)));
			assertEquals(7, value(con, "select A.AMOUNT " + lines + "and L.DATEACTIVE = ?", plpdp, today));
			assertEquals(6, value(con, "select L.MINSTOCKQTY " + lines + "and L.DATEACTIVE = ?", plpdp, today));
			assertEquals(30, value(con, "select L.MAXSTOCKQTY " + lines + "and L.DATEACTIVE = ?", plpdp, today));
		}
	}

	/** A minimum and maximum stock level changed on the Minimum stock levels tab of the standard delivery screen and saved are stored with the line. */
	@Test
	void aStockLevelChangedOnItsTabIsStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11517, 'SD11517', 'Bath towel', 'Y', 1, 1, 'N', 'N', 'N')");
		}
		long plpcID = lineWithAdjustment(proxy, 11517, 5, 7);
		StandardDeliveryLine line = (StandardDeliveryLine) proxy.getContractMgr().getAllStandardDeliveryLinesForPLPC(plpcID).get(0);
		StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(line.getStandardDelivery().getID(), customerID);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.customer.MinStockLevelsTable tab = new obvatia.forms.customer.MinStockLevelsTable();
		tab.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
		tab.getTableModel().setValueAt(Integer.valueOf(5), 0, 4);
		tab.getTableModel().setValueAt(Integer.valueOf(20), 0, 5);
		proxy.getContractMgr().updateStandardDelivery(sd, false, false, false);
		try (Connection con = RunningServer.database()) {
			assertEquals(5, value(con, "select MINSTOCKQTY from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", line.getID()));
			assertEquals(20, value(con, "select MAXSTOCKQTY from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", line.getID()));
		}
	}

	/** The Minimum stock levels tab of the standard delivery screen shows the product and size of each line, as the Usage standards tab does. */
	@Test
	void theMinimumStockLevelsTabShowsTheProductOfTheLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (11518, 'SD11518', 'Hand towel', 'Y', 1, 1, 'N', 'N', 'N')");
		}
		long plpcID = lineWithAdjustment(proxy, 11518, 5, 8);
		StandardDeliveryLine line = (StandardDeliveryLine) proxy.getContractMgr().getAllStandardDeliveryLinesForPLPC(plpcID).get(0);
		StandardDelivery sd = (StandardDelivery) proxy.getContractMgr().getStandardDeliveryForConsumptionPoint(line.getStandardDelivery().getID(), customerID);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.customer.MinStockLevelsTable tab = new obvatia.forms.customer.MinStockLevelsTable();
		tab.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
		assertEquals("SD11518", tab.getTableModel().getValueAt(0, 0));
		assertEquals("*", tab.getTableModel().getValueAt(0, 1));
	}

	/** A temporary stop over the year end (week 50 to week 3) stops the standard amount in its first week too, as a stop within one year does. */
	@Test
	void aStopOverTheYearEndStopsItsFirstWeek() throws Exception {
		Date firstWeek = Date.valueOf("2026-12-09");
		Date weekBefore = Date.valueOf("2026-12-02");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (11520, " + customerID + ", 20, 'Ward T', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (11520, 11520, 11511, 11511, 20, 'Ward T', 'Y')");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID) values (11520, 11520, 1, " + transportArticle + ")");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (11520, 11520, 11511, " + sizeStar + ", " + folded + ")");
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (11520, 11520, 11520, DATE '2026-01-01', DATE '2999-12-31')");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (11520, " + customerID + ", 11511, " + sizeStar + ", " + folded + ", DATE '2026-06-01', DATE '2999-12-31')");
			st.execute("update STANDARDDELIVERYLINE set PRODUCTLISTPERCUSTOMER_ID = 11520 where STANDARDDELIVERYLINE_ID = 11520");
			st.execute("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (11520, " + ABSUtil.getABSDayOfWeek(firstWeek) + ", 12)");
			st.execute("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK) "
					+ "values (11520, 11520, " + ABSUtil.getWeekNumber(firstWeek) + ", 3)");
			st.execute("update TEMPORARYDELIVERYSTOP set TEMPSTOPRENTFORWEEK = 'Y' where TEMPORARYDELIVERYSTOP_ID = 11520");
		}
		ProxyAppServer proxy = RunningServer.admin();
		assertEquals(12, proxy.getDeliveryMgr().getStandardDeliveryProductAmountSum(-1, 11520, -1, -1, ABSUtil.fromDateToLong(weekBefore)));
		assertEquals(0, proxy.getDeliveryMgr().getStandardDeliveryProductAmountSum(-1, 11520, -1, -1, ABSUtil.fromDateToLong(firstWeek)));
		// the delivery variation screen's warning for a date in the stop (week 1 of the next year)
		assertTrue(proxy.getDeliveryMgr().existsTemporaryDeliveryStop(ABSUtil.fromDateToLong(Date.valueOf("2027-01-06")), customerID, 11520, 11511, sizeStar, folded));
	}

	/** The standard deliveries of a department with two distribution points both carry the department's delivery days. */
	@Test
	void everyDistributionPointOfADepartmentCarriesItsDeliveryDays() throws Exception {
		long home = ProductListTest.addCustomer(75801, "Seniorenheim Ahorn");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (75801, " + home + ", 1, 'Ward C', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (75801, 1)");
			st.execute("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (75801, 4)");
			for (int point = 1; point <= 2; point++) {
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
						+ "values (" + (75800 + point) + ", 75801, 11511, 11511, " + point + ", 'Ward C " + point + "', 'Y')");
				st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID) values (" + (75800 + point) + ", " + (75800 + point) + ", 1, "
						+ transportArticle + ")");
			}
		}
		List<StandardDelivery> deliveries = RunningServer.admin().getContractMgr().getAllStandardDeliverysPerCustomer(home, false);
		assertEquals(2, deliveries.size());
		for (StandardDelivery sd : deliveries) {
			ArrayList days = sd.getDistributionPoint().getDepartment().getAllDeliveryDays();
			assertEquals(2, days == null ? 0 : days.size(), "delivery days of distribution point " + sd.getDistributionPoint().getDistributionPointNumber());
		}
	}
}
