/*
 * Exercises Return to stock's replacement path on a display: the progress window closing at the
 * server's end, the Action and return-grade controls as consecutive garments are set, the
 * garment's work order after an early end, and the Generate work order window. It also holds the
 * shared fixtures: rows inserts the customer settings, product and wearer line once per JVM,
 * garment inserts one issued garment of that line, and selection turns a loaded garment into the
 * one-row replacement list the server expects. CheckPointScanReplaceTest reaches garment and
 * selection by reflection, so their names and parameter types are relied on elsewhere. Every
 * garment id must be used by only one test, because the inserts are plain inserts.
 */
package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSUtil;
import obvatia.util.JModalGenerationProgress;

/**
 * Return to stock with Generate wo (JReturnToStock.startReplace): its replace thread starts the callback thread
 * before the modal progress window is shown; the window closes when the server's process ends, and processFinished
 * (which returns the garment) runs.
 */
class ReturnToStockProgressTest {

	/**
	 * The test opens the progress window after its poll has started, because the replace thread
	 * starts the poll before it shows the window.
	 */
	@Test
	void theProgressWindowShownAfterItsPollStartedClosesWhenTheServerProcessEnds() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		JModalGenerationProgress progressDlg = new JModalGenerationProgress("Replacement", false, true, true);
		// The listener counts this latch down in processFinished, so the test can wait for the end
		// without polling the window.
		CountDownLatch finished = new CountDownLatch(1);
		progressDlg.addABSProcessListener(new ABSProcessListener() {
			public void processStarted() {
			}

			public void processFinished() {
				finished.countDown();
			}
		});
		CallbackObject callbackObj = new CallbackObject("ReturnToStockProgressTest");
		// The same callback object goes to the window and to the poll thread, and later to the
		// server call, which ties all three to one process.
		progressDlg.setCallbackObject(callbackObj);
		// as ReplaceThread's constructor: the poll starts while the window is not shown yet
		new CallbackThread(progressDlg, callbackObj).start();
		// A one-second pause lets the poll run for a while before the window exists on screen.
		Thread.sleep(1000);
		// The window is shown with invokeLater, so the test thread does not wait for the window
		// and goes straight on to start the server process.
		SwingUtilities.invokeLater(() -> progressDlg.setVisible(true));
		try {
			long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
			// The dialog's callback object is passed, so the process reports its start and end to
			// the poll started above; the selection list given here is empty.
			proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(progressDlg.getCallbackObject(), 0, new ArrayList(), true, "", today,
					today, null, 1, false, false, 0, "", false, "ReturnToStock", -1, false, false, -1, -1, new BusinessUnit(1), null);
			// processFinished has to run within 10 seconds; otherwise await returns false and the
			// assertion fails.
			assertTrue(finished.await(10, TimeUnit.SECONDS));
			// Disposal can come after processFinished, so displayability is polled up to 50 times
			// at 100 ms, about 5 seconds, before asserting that the window is gone.
			for (int i = 0; i < 50 && progressDlg.isDisplayable(); i++)
				Thread.sleep(100);
			assertFalse(progressDlg.isDisplayable());
		}
		finally {
			SwingUtilities.invokeLater(progressDlg::dispose);
		}
	}

	/**
	 * Static, so it persists across every test in this JVM, including those of
	 * CheckPointScanReplaceTest that call in by reflection; it is read and written only inside the
	 * synchronized rows.
	 */
	private static boolean rowsInserted;

	/** The scan tests' customer and wearer (ScanTest.masterData), a garment product (merchandise type 2) and the wearer's line of it. */
	private static synchronized void rows(Statement st) throws Exception {
		// ScanTest lives in another package, so its private masterData is found by class name and
		// opened with setAccessible; it is invoked on every call, and only the rows below are
		// guarded by the flag.
		Method masterData = Class.forName("obvatia.bl.scan.ScanTest").getDeclaredMethod("masterData", Statement.class);
		masterData.setAccessible(true);
		masterData.invoke(null, st);
		// The product, its link and the wearer line have fixed ids, so they are inserted only on
		// the first call; a second insert of the same ids is not attempted.
		if (!rowsInserted) {
			// CHARGERESTOCKINGFEE is switched off on customer 9401 before any garment of it is
			// inserted.
			st.execute("update CUSTOMER set CHARGERESTOCKINGFEE = 'N' where CUSTOMER_ID = 9401");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE, TYPEOFMERCHANDISE, RECORDPASSIVESTOCK) "
					+ "values (12501, 'J12501', 'Jacket', 12501, 9401, 'Y', 2, 'N')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (12501, 'J12501', 12501)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (12501, 9401, 12501, 9401, 9401, DATE '2026-01-01', "
					+ "DATE '2099-12-31', 2, 5, 0, 0, 3, 0, 0, 0, 0, 'N')");
			rowsInserted = true;
		}
	}

	/** A garment of the wearer's line, issued to the wearer (as WearerItemTest.item). */
	private static void garment(Statement st, long id) throws Exception {
		rows(st);
		// The PRIMARYID is "00000" plus the id, for example 0000012503 for 12503, the code that
		// the tests pass to getUniqueItemForReturnToStock. Status and stay are looked up by their
		// codes instead of by ids.
		st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK, SYSTEMUSER_ID, TIMESTAMP) values (" + id
				+ ", '00000" + id + "', 1, 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 "
				+ "and STAYNR = 20), 12501, 9401, 9401, 0, 0, 0, 'N', 'N', 1, CURRENT_TIMESTAMP)");
		st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, "
				+ "LOSSCHARGEINVOICELINE_ID, QUALITYGRADE_ID) values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0, "
				+ "(select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'))");
		st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
		st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) "
				+ "values (" + id + ", 9401, 12501, 'N', 'N', 'N')");
	}

	/** The replacement of the garment, as Return to stock's startReplace (and Unique item's Mark to replace) selects it. */
	private static ArrayList selection(UniqueItem ui) {
		// A single ReplacementRenewal is built from the loaded garment's employment, product, size
		// and finishing method, together with the garment's own id.
		ReplacementRenewal rr = new ReplacementRenewal();
		// The casts require a UniqueItemNonPool; any other kind of item fails here with a
		// ClassCastException.
		rr.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
		rr.setEmploymentNr(((UniqueItemNonPool) ui).getWearerEmployment().getSequenceNumber());
		rr.setProduct(ui.getProduct());
		rr.setSize(ui.getSizeDefinition());
		rr.setFinishingMethod(ui.getFinishingMethod());
		// Fixed to 12501, the wearer line that rows inserts, rather than read from the garment.
		rr.setWearerInventoryId(12501);
		rr.addUniqueID(ui.getID());
		// A raw ArrayList holding the one selection, the list type that the replace threads and
		// replacementRenewalWithPhasedDelivery take.
		ArrayList selections = new ArrayList();
		selections.add(rr);
		return selections;
	}

	private static JReturnToStock screen(ProxyAppServer proxy) throws Exception {
		// The same settings as in CheckPointScanReplaceTest.scanned: business unit 1 and
		// workstation 1, stored after getInstance.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		try {
			// Without a started client getInstance throws NullPointerException, so the catch below
			// fills in the main window only when none exists yet.
			MainFrame.getInstance();
		}
		catch (NullPointerException notStarted) {
			// the client's main window, which the screen's stock location buttons take for their parent: a window of that
			// class, without the menus and settings of a started client
			java.lang.reflect.Field mainFrame = MainFrame.class.getDeclaredField("mainFrame");
			mainFrame.setAccessible(true);
			// newConstructorForSerialization builds a MainFrame by running only JFrame's
			// no-argument constructor, so MainFrame's own constructors and field initialisers
			// never run; the instance is stored in the private static field that getInstance
			// reads.
			mainFrame.set(null, sun.reflect.ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(MainFrame.class, javax.swing.JFrame.class.getDeclaredConstructor()).newInstance());
		}
		JReturnToStock[] screen = new JReturnToStock[1];
		// The screen is built on the event thread and handed out through the array once
		// invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> screen[0] = new JReturnToStock(null));
		return screen[0];
	}

	/**
	 * A garment scanned after one that already has a replacement work order line (its actions greyed at No action) gets
	 * the Action group as the first garment of a freshly opened screen: its actions offered.
	 */
	@Test
	void theGarmentAfterOneWithAReplacementLineHasItsActionsOffered() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two fresh garments: 12501 is the one that gets the replacement line, and 12502 is
			// scanned after it.
			garment(st, 12501);
			garment(st, 12502);
		}
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		// The replacement is made directly on the server, with no callback object, before either
		// garment is loaded, so that the loaded 12501 already carries its work order.
		proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(null, 9401, selection(proxy.getScanMgr().getUniqueItemForReturnToStock("0000012501")), false,
				"", today, today, null, 1, false, false, 0, "", false, "UniqueItem", -1, false, false, -1, -1, new BusinessUnit(1), null);
		UniqueItem replaced = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012501");
		UniqueItem next = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012502");
		JReturnToStock screen = screen(proxy);
		SwingUtilities.invokeAndWait(() -> screen.setCurrentObject(replaced));
		// Button 3 of the Action group must be greyed for the replaced garment and enabled again
		// for the next one; set on the same screen, this shows that the first garment's state is
		// not carried over.
		assertFalse(screen.btnAction.getRBButton(3).isEnabled());
		SwingUtilities.invokeAndWait(() -> screen.setCurrentObject(next));
		assertTrue(screen.btnAction.getRBButton(3).isEnabled());
	}

	/**
	 * A garment scanned after another on the same screen gets its return choice set up as the first garment of a freshly
	 * opened screen: a picked garment (status 25) has its return grade and size locked.
	 */
	@Test
	void aPickedGarmentScannedAfterAnotherHasItsGradeAndSizeLocked() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			garment(st, 12505);
			garment(st, 12506);
			// The status is changed after the insert, so garment 12506 starts like the others and
			// only then gets status code 25.
			st.execute("update UNIQUEITEM set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '25') where UNIQUEITEM_ID = 12506");
		}
		UniqueItem first = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012505");
		UniqueItem picked = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012506");
		JReturnToStock screen = screen(proxy);
		SwingUtilities.invokeAndWait(() -> screen.setCurrentObject(first));
		// The first garment must leave the grade enabled; otherwise the locked controls checked
		// next would prove nothing.
		assertTrue(screen.cmbStockGrade.isEnabled());
		SwingUtilities.invokeAndWait(() -> screen.setCurrentObject(picked));
		// The assertion fails if either the grade or the size control is still enabled.
		assertFalse(screen.cmbStockGrade.isEnabled() || screen.cmbSize.isEnabled());
	}

	/**
	 * The replace thread's processFinished, run when the poll reads the process's end, which the server reports before
	 * it has committed and answered: the garment is returned with the work order the server answered.
	 */
	@Test
	void aReplacementEndedBeforeTheServerAnsweredReturnsTheGarmentWithItsWorkOrder() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Only one garment is needed here; its id 12503 is not used by any other test.
			garment(st, 12503);
		}
		UniqueItem ui = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012503");
		JReturnToStock screen = screen(proxy);
		SwingUtilities.invokeAndWait(() -> screen.setCurrentObject(ui));
		// as actionReturnToStockOrRagReason keeps them before the return, with the reason chosen
		ui.getUniqueItemFixedInfo().setReasonCode((obvatia.bl.garment.ReasonCode) proxy.getScanMgr().genericLoad(1, obvatia.bl.garment.ReasonCode.class));
		screen.prevSize = ui.getSizeDefinition();
		screen.prevQuality = ui.getUniqueItemFixedInfo().getQualityGrade();
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		JModalGenerationProgress progressDlg = new JModalGenerationProgress("Replacement", false, true, true);
		Constructor<?> replaceThread = Class.forName("obvatia.forms.scan.JReturnToStock$ReplaceThread").getDeclaredConstructors()[0];
		replaceThread.setAccessible(true);
		// As in the checkpoint test, the first declared constructor is used, so these values must
		// match its parameters in order. The progress window is created here and passed last, so
		// the test holds it directly.
		Thread replace = (Thread) replaceThread.newInstance(screen, selection(ui), 9401L, false, "", today, today, null, 1, false, false, true, 0, false, "",
				-1L, ui, false, -1L, -1L, new BusinessUnit(1), null, false, progressDlg);
		replace.start();
		// the poll reads the end the server reports before its commit and answer (as CallbackThread does)
		Thread poll = new Thread(progressDlg::endProcess);
		poll.start();
		poll.join(30000);
		// The subquery returns the highest work order id among the lines for product link 12501;
		// the garment's REPLACEMENTWORKORDER_ID must equal it.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select U.REPLACEMENTWORKORDER_ID, (select max(WOL.WORKORDER_ID) from WORKORDERLINE WOL where WOL.PRODUCT_LINK_ID = 12501) "
						+ "from UNIQUEITEM U where U.UNIQUEITEM_ID = 12503")) {
			rs.next();
			// getLong returns 0 for SQL NULL, so this check fails when no work order line exists,
			// before the two values are compared.
			assertTrue(rs.getLong(2) > 0);
			assertEquals(rs.getLong(2), rs.getLong(1));
		}
		finally {
			SwingUtilities.invokeLater(progressDlg::dispose);
		}
	}

	/**
	 * Return to stock, Generate wo: the Generate work order window, made as JReturnToStock.actionReplace makes it for the
	 * scanned garment, shows in the garment's row the employment, product, size and circulating inventory of the
	 * garment's line, ticked, as OK orders it (the scanned garment's line comes with its employment as its id only).
	 */
	@Test
	void generateWoShowsTheGarmentsLineTicked() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			garment(st, 12504);
		}
		obvatia.swing.ABSSettings.getInstance();
		// The loaded item is cast to UniqueItemNonPool so that its wearer line and employment can
		// be read.
		UniqueItemNonPool ui = (UniqueItemNonPool) proxy.getScanMgr().getUniqueItemForReturnToStock("0000012504");
		ArrayList inventories = new ArrayList();
		inventories.add(ui.getWearerInventory());
		// The window is built with the garment's wearer, the customer loaded by the garment's
		// customer id, and a one-element list holding the garment's wearer line.
		GenerateWorkOrderForm form = new GenerateWorkOrderForm(null, ui.getWearerEmployment().getWearer(), null, true, false, false, false, false,
				(Customer) proxy.getCustomerMgr().getCustomerInfo(ui.getCustomer().getID()), inventories, false, null, true, null, true, false, true, true, false);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 12501")) {
			rs.next();
			TableModel row = table(form.getContentPane()).getModel();
			// Columns 0 to 4 of the first row, joined with spaces, are compared in one string;
			// with a circulating inventory of 3 the expected string ends in " 3", and the first
			// column reads true for the ticked line.
			assertEquals("true 1 J12501 52 " + rs.getInt(1),
					row.getValueAt(0, 0) + " " + row.getValueAt(0, 1) + " " + row.getValueAt(0, 2) + " " + row.getValueAt(0, 3) + " " + row.getValueAt(0, 4));
		}
		finally {
			form.dispose();
		}
	}

	/**
	 * Depth-first search in component order that returns the first JTable it finds, or null when
	 * the container holds none, in which case the caller's getModel throws.
	 */
	private static JTable table(Container container) {
		for (Component c : container.getComponents()) {
			JTable found = c instanceof JTable ? (JTable) c : c instanceof Container ? table((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
