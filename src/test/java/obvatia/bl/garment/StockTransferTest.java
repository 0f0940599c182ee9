/*
 * Drives the server through the admin proxy and checks the effects with plain SQL: each test seeds
 * its rows with run, calls one manager method, then reads single values back with value. The
 * transfer tests build on the customer and jacket that WearerTest.customer makes. They reuse its
 * product ID as the transfer line's product link and size link 12001. Each test keeps to its own
 * block of IDs (485xx, 486xx, 487xx) so that tests sharing the one database don't collide. The
 * lost business test calls its manager in-process inside a nested session, while the scheme test
 * goes through the proxy's generic create, load, update and delete calls.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.ContractMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * Garments of a transfer of stock received into the target stock room and accepted on the transfer's line; the
 * Oracle updates of a select (UPDATE (SELECT ...) SET ...) of a customer's lost business, as the database
 * stand-in's driver hands them to H2; the details of a treatment check scheme kept with their scheme.
 */
class StockTransferTest {

	/**
	 * Executes the statements in the given order on one statement of a fresh connection and closes
	 * both afterward. A failing statement throws and the ones after it are not run, so seed
	 * inserts must list referenced rows before the rows that refer to them.
	 */
	private static void run(String... statements) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String sql : statements)
				st.execute(sql);
		}
	}

	/**
	 * Returns the first column of the first row as a string, so numbers are compared in text form
	 * (a quantity of 2 reads "2"), or null when the query yields no row. An aggregate such as sum
	 * over no matching rows still yields one row, and its getString is null.
	 */
	private static String value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Three jackets shipped on a transfer into the stock room: two received by the transfer's line, one by product,
	 * size and grade within the transfer; the stock grows by each, the line accepts them, and the transfer is accepted
	 * once its line has all that was shipped.
	 */
	@Test
	void garmentsOfATransferAreReceivedAndAcceptedOnItsLine() throws Exception {
		// Logs in as admin; the proxy supplies the garment and stock room managers used below.
		ProxyAppServer proxy = RunningServer.admin();
		// Called directly because the @BeforeAll of WearerTest runs only for that class; the guard
		// inside it makes the setup happen once, whichever class runs first.
		WearerTest.customer();
		long jacket = WearerTest.jacketID;
		// Source and target rooms, an unaccepted transfer between them, and one non-unique line
		// shipping 3 jackets of size link 12001 and grade 1, with nothing accepted or rejected
		// yet.
		run("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (48501, 'SR48501', 'Source', 1)",
				"insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (48502, 'SR48502', 'Target', 1)",
				"insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, SOURCESTOCKROOM_ID, TARGETSTOCKROOM_ID, ACCEPTED) values (48501, 48501, 48502, 'N')",
				"insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, "
						+ "CUSTOMEROWNED, UNIQUELYCODED, QTYSHIPPED, QTYACCEPTED, QTYREJECTED) values (48501, 48501, " + jacket + ", 12001, 1, 'N', 0, 3, 0, 0)");
		// Total non-unique quantity of the jacket over all grades in the target room; it reads
		// null until the first receipt creates the stock rows.
		String stock = "select sum(r.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE r, STOCKDEFINITIONPERITEM d where r.STOCKDEFINITIONPERITEM_ID = "
				+ "d.STOCKDEFINITIONPERITEM_ID and d.STOCKROOM_ID = 48502 and d.PRODUCT_ID = " + jacket;

		// A fresh garment reason code gives the receipts a reason to record; its ID comes from
		// genericCreate.
		ReasonCode reason = new ReasonCode();
		reason.setCode("TR48501");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		IStockRoomMgr mgr = proxy.getStockRoomMgr();
		mgr.receiveItemIntoStock(false, false, null, -1, 48502, jacket, 12001, 1, 0, 0, reason.getID(), false, -1, new ArrayList(Arrays.asList(-1L)),
				new ArrayList(Arrays.asList(2)), false, null, null, null, null, 48501, true, null, 48501, false);
		// 2 of the 3 shipped are now accepted on the line, so the header is still unaccepted.
		assertEquals("2", value(stock));
		assertEquals("2", value("select QTYACCEPTED from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = 48501"));
		assertEquals("N", value("select ACCEPTED from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = 48501"));

		mgr.receiveItemIntoStock(false, false, null, -1, 48502, jacket, 12001, 1, 0, 0, reason.getID(), false, -1, new ArrayList(Arrays.asList(-1L)),
				new ArrayList(Arrays.asList(1)), false, null, null, null, null, 48501, true, null, -1, false);
		// 2 + 1 = 3 now equals QTYSHIPPED 3, and only then does the header's ACCEPTED turn to Y.
		assertEquals("3", value(stock));
		assertEquals("3", value("select QTYACCEPTED from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = 48501"));
		assertEquals("Y", value("select ACCEPTED from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = 48501"));
	}

	/** A garment with an ID code shipped on a transfer is accepted on it when it is received, and the transfer with it. */
	@Test
	void aGarmentWithAnIdCodeOfATransferIsAcceptedOnIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		long jacket = WearerTest.jacketID;
		// This time there is no source room. The line carries UNIQUELYCODED 2 and ships one
		// jacket, and its unique item ST48511 is listed on the transfer as not yet accepted.
		run("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (48511, 'SR48511', 'Target', 1)",
				"insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, TARGETSTOCKROOM_ID, ACCEPTED) values (48511, 48511, 'N')",
				"insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, "
						+ "CUSTOMEROWNED, UNIQUELYCODED, QTYSHIPPED, QTYACCEPTED, QTYREJECTED) values (48511, 48511, " + jacket + ", 12001, 1, 'N', 2, 1, 0, 0)",
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (48511, 'ST48511', " + jacket + ")",
				"insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID, ACCEPTED) values (48511, 48511, 48511, 'N')");
		ReasonCode reason = new ReasonCode();
		reason.setCode("TR48511");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		// Received by its code ST48511 and unique item 48511; the quantity list is null because
		// the item counts as one.
		proxy.getStockRoomMgr().receiveItemIntoStock(true, false, "ST48511", 48511, 48511, jacket, 12001, 1, 0, 0, reason.getID(), false, -1,
				new ArrayList(Arrays.asList(-1L)), null, false, null, null, null, null, 48511, true, null, 48511, false);
		// Accepting the one unique item brings the line to 1 of 1 shipped, which accepts the
		// header as well.
		assertEquals("Y", value("select ACCEPTED from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = 48511"));
		assertEquals("1", value("select QTYACCEPTED from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = 48511"));
		assertEquals("Y", value("select ACCEPTED from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = 48511"));
	}

	/**
	 * A customer's business lost as a whole with all its wearers inactive: the wearers' inventories end at the
	 * wearers' inactive date with their circulating and free of charge garments as issued at quit, and the stops of
	 * the customer planned after the date are set inactive (status 4); both are updates of a select.
	 */
	@Test
	void lostBusinessEndsTheWearersInventoriesAndTheFutureStops() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Date lost = Date.valueOf("2026-06-30");
		// The customer and wearer run to a far-future end date. The inventory holds 4 circulating
		// and 1 free of charge garments with none issued at quit. Stop 48601 is on a route driven
		// a week after the lost date, and stop 48602 on one driven a week before it.
		run("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, "
				+ "DATEINACTIVE) values (48601, 48601, 'Lost Hotel', 'LOST HOTEL', 1, 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31')",
				"insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
						+ "values (48601, 48601, 1, 'Ann Lost', 'LOST', DATE '2026-01-01', DATE '2099-12-31', 'N')",
				"insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER) values (48601, 48601, 48601, 1, 1)",
				"insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, DATEACTIVE, DATEINACTIVE, CIRCINVENTORY, FREEOFCHARGEQTY, ISSUEDQUIT) "
						+ "values (48601, 48601, DATE '2026-01-01', DATE '2099-12-31', 4, 1, 0)",
				"insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (48601, DATE '2026-07-07', 1)",
				"insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (48602, DATE '2026-06-23', 1)",
				"insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (48601, 48601, 48601, 0)",
				"insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (48602, 48602, 48601, 0)");
		// Only the ID is set; the manager receives this bare customer and looks up the rest
		// itself.
		Customer customer = new Customer(48601);
		// The manager comes from the application context and runs in-process, not through the
		// proxy, so a session of workstation WS01 is opened around the call. The finally block
		// ends it even when the call throws, so later tests don't run inside it.
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			// The lost date becomes the inventories' end date; the last date argument is the
			// application's maximum date, converted to the same long form.
			Main.applicationContext.getBean(ContractMgr.class).recordLostBusiness(new CallbackObject("lost-48601"), customer, true, null,
					ABSUtil.fromDateToLong(lost), null, null, true, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()));
		} finally {
			AppServer.endNestedSession();
		}
		// to_char fixes the text form, so the check doesn't depend on how the driver renders
		// dates.
		assertEquals("2026-06-30", value("select to_char(DATEINACTIVE, 'YYYY-MM-DD') from WEARERINVENTORY where WEARERINVENTORY_ID = 48601"));
		// ISSUEDQUIT goes from 0 to the 4 circulating plus 1 free of charge, 5.
		assertEquals("5", value("select ISSUEDQUIT from WEARERINVENTORY where WEARERINVENTORY_ID = 48601"));
		// Only the stop driven after the lost date changes; the stop driven before it keeps status
		// 0.
		assertEquals("4", value("select STATUS from STOP where STOP_ID = 48601"));
		assertEquals("0", value("select STATUS from STOP where STOP_ID = 48602"));
	}

	/**
	 * A treatment check scheme made on its screen with a check, then changed (a second check), then removed: the scheme
	 * loads with its checks, the checks are found by their scheme as the scan looks them up (alias tcsd), and go with it.
	 */
	@Test
	void theChecksOfATreatmentCheckSchemeAreKeptWithIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		TreatmentCheckScheme scheme = new TreatmentCheckScheme();
		scheme.setCode("TC48701");
		scheme.setDescription("Theatre checks");
		scheme.setActive(true);
		// Built with ID -1 and linked to the scheme object before the scheme has an ID. Because
		// the link is by object, the ID the scheme receives on the next create is what this detail
		// carries when it is created in turn.
		TreatmentCheckSchemeDetail first = new TreatmentCheckSchemeDetail(-1);
		first.setCheckPercentage(10);
		first.setNumberOfWashesFrom(1);
		first.setNumberOfWashesTo(50);
		first.setTreatmentCheckScheme(scheme);
		scheme.setCheckSchemeDetails(new ArrayList(Arrays.asList(first)));
		// as JTreatmentCheckScheme.create: the scheme, then each new check
		scheme.setID(proxy.getProductMgr().genericCreate(scheme));
		first.setID(proxy.getProductMgr().genericCreate(first));

		// A fresh load returns the scheme with its details in its list, read from the database
		// rather than from the objects above.
		TreatmentCheckScheme loaded = (TreatmentCheckScheme) proxy.getProductMgr().genericLoad(scheme.getID(), TreatmentCheckScheme.class);
		assertEquals(1, loaded.getCheckSchemeDetails().size());
		assertEquals(10, ((TreatmentCheckSchemeDetail) loaded.getCheckSchemeDetails().get(0)).getCheckPercentage());

		// as JTreatmentCheckScheme.store: the scheme with the checks of its table
		TreatmentCheckSchemeDetail second = new TreatmentCheckSchemeDetail(-1);
		second.setCheckPercentage(100);
		second.setNumberOfWashesFrom(51);
		second.setTreatmentCheckScheme(loaded);
		loaded.getCheckSchemeDetails().add(second);
		proxy.getProductMgr().genericUpdate(loaded);

		SelectionCriteria sc = new SelectionCriteria();
		// The condition names the column through the alias tcsd, so genericGetAll finds the
		// details by their scheme ID; the same criteria are used again after the delete.
		sc.addCondition("tcsd.treatmentcheckscheme_id", 1, Long.valueOf(scheme.getID()), 9);
		// The direct scan and a fresh load both count 2: the first check kept and the second
		// added.
		assertEquals(2, proxy.getProductMgr().genericGetAll(sc, TreatmentCheckSchemeDetail.class).size());
		assertEquals(2, ((TreatmentCheckScheme) proxy.getProductMgr().genericLoad(scheme.getID(), TreatmentCheckScheme.class)).getCheckSchemeDetails().size());

		// a removed scheme takes its checks with it
		proxy.getProductMgr().genericDelete(scheme.getID(), TreatmentCheckScheme.class);
		// Delete is given only the scheme's ID and class, yet the scan by scheme finds no details
		// left.
		assertEquals(0, proxy.getProductMgr().genericGetAll(sc, TreatmentCheckSchemeDetail.class).size());
	}
}
