/*
 * Exercises the delivery manager's correction-ticket path against a running server and its
 * database. Each of the first two tests creates and numbers an ordinary packing note through the
 * proxy, builds a ticket that points at it by both id and number, stores it with
 * addCorrectionPackingNote, and checks the outcome either with direct SQL or by loading the ticket
 * back. The third test drives the ticket line window's private mapping through reflection, after
 * setting the ABSSettings values the window reads. The first two tests each use their own number
 * (15201, 87001) for every record they name.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;

/**
 * A printed delivery note corrected on the correction ticket screen: the ticket names the customer
 * only through the distribution point chosen (as the screen maps it), takes the default transport
 * article, and keeps its line of three sheets taken back.
 */
class CorrectionTicketTest {

	@Test
	void aPrintedNoteIsCorrectedByATicketWithALine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The helper prepares data under 15201 and returns a product id; customer, delivery point,
		// distribution point and size definition below all refer to records by that same number.
		long productID = DeliveryVariationTest.distributionPointWithProduct(proxy, 15201);

		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(15201));
		note.setDeliveryPoint(new DeliveryPoint(15201));
		note.setDistributionPoint(new DistributionPoint(15201));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		// addPackingNote returns the new id, which is set on the note before updatePackingNote;
		// the number that call returns is the one the ticket quotes later.
		long noteID = proxy.getDeliveryMgr().addPackingNote(note);
		note.setID(noteID);
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);
		// The status is written straight to the table, bypassing the manager, so the note is
		// already printed when the ticket is made.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// printed (the processing of the delivery notes): PN 30
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + noteID);
		}

		// the screen: customer, department and distribution point chosen, the printed note as "correction for"
		Department department = new Department(15201);
		department.setCustomer(new Customer(15201));
		// Loaded from the server so the ticket carries the stored distribution point; the
		// department and its customer are attached because the ticket itself gets no customer set.
		DistributionPoint dp = (DistributionPoint) proxy.getCustomerMgr().genericLoad(15201, DistributionPoint.class);
		dp.setDepartment(department);
		PackingNote ticket = new PackingNote();
		ticket.setDeliveryDate(Date.valueOf("2026-12-14"));
		ticket.setDistributionPoint(dp);
		// The ticket names the corrected note twice: by its number and by its id.
		ticket.setCorrectedNoteNumber(noteNumber);
		ticket.setCorrectionForNoteID(noteID);
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(ticket);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(15201));
		line.setFinishingMethod(new FinishingMethod(1));
		// A negative amount records sheets taken back; the same -3 is asserted on the stored line.
		line.setDeliveredAmount(-3);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		ticket.setAllPackingNoteLines(lines);
		long ticketID = proxy.getDeliveryMgr().addCorrectionPackingNote(ticket, false);
		assertTrue(ticketID > 0);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The inner join only yields a row when the stored ticket has a transport article, so
			// rs.next() also fails if none was assigned.
			try (ResultSet rs = st.executeQuery("select p.ORIGIN, p.CORRECTIONFORNOTE_ID, t.DEFAULTTRANSPORTARTICLE from PACKINGNOTE p, TRANSPORTARTICLE t "
					+ "where t.TRANSPORTARTICLE_ID = p.TRANSPORTARTICLE_ID and p.PACKINGNOTE_ID = " + ticketID)) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertEquals(noteID, rs.getLong(2));
				// The joined article's DEFAULTTRANSPORTARTICLE flag is "Y", showing the default
				// article was taken.
				assertEquals("Y", rs.getString(3));
			}
			// Only the first line is read; the ticket was given exactly one.
			try (ResultSet rs = st.executeQuery("select DELIVEREDAMOUNT, PRODUCT_ID from PACKINGNOTELINE where PACKINGNOTE_ID = " + ticketID)) {
				assertTrue(rs.next());
				assertEquals(-3, rs.getInt(1));
				assertEquals(productID, rs.getLong(2));
			}
		}
	}

	/** A stored ticket loaded again (as the screen's number field loads it) names the note it corrects by that note's number. */
	@Test
	void aLoadedTicketShowsTheNumberOfTheNoteItCorrects() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long productID = DeliveryVariationTest.distributionPointWithProduct(proxy, 87001);
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(87001));
		note.setDeliveryPoint(new DeliveryPoint(87001));
		note.setDistributionPoint(new DistributionPoint(87001));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		// Here the id from addPackingNote is set directly, in the same order as the first test,
		// before numbering the note.
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);

		DistributionPoint dp = (DistributionPoint) proxy.getCustomerMgr().genericLoad(87001, DistributionPoint.class);
		dp.setDepartment(new Department(87001));
		dp.getDepartment().setCustomer(new Customer(87001));
		PackingNote ticket = new PackingNote();
		ticket.setDeliveryDate(Date.valueOf("2026-12-14"));
		ticket.setDistributionPoint(dp);
		ticket.setCorrectedNoteNumber(noteNumber);
		ticket.setCorrectionForNoteID(note.getID());
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(ticket);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(87001));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setDeliveredAmount(-2);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		ticket.setAllPackingNoteLines(lines);
		long ticketID = proxy.getDeliveryMgr().addCorrectionPackingNote(ticket, false);

		// Loading the stored ticket back must restore both the id and the number of the corrected
		// note.
		PackingNote loaded = proxy.getDeliveryMgr().getPackingNote(ticketID, true);
		assertEquals(note.getID(), loaded.getCorrectionForNoteID());
		assertEquals(noteNumber, loaded.getCorrectedNoteNumber());

		// the finishing methods its line window offers for the product and size carry the description its lines show
		FinishingMethod offered = proxy.getCustomerMgr().getPLPCFinishingMethods(87001, productID, 87001, false).get(0);
		assertNotNull(offered.getDescription(new obvatia.bl.customer.Language(1)));
		// and so do those it offers as soon as the product is chosen, before its size is
		FinishingMethod first = (FinishingMethod) proxy.getProductMgr().getAllProductContractFinishingMethods(87001, productID,
				obvatia.util.ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), true, false).get(0);
		assertNotNull(first.getDescription(new obvatia.bl.customer.Language(1)));
	}

	/**
	 * The line window of a correction ticket (JCorrectionTicketLine) for a product whose customer entry counts the
	 * whole delivery as COG (hidden COG field, value 3): an existing line of 10, changed to 12, is stored as 12 (before,
	 * the old COG total was added: 22).
	 */
	@Test
	void aLineCountedWhollyAsCogIsStoredWithTheQuantityTyped() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// getInstance is called before the static setters; the window reads the current business
		// unit and workstation from these settings.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// The window is built directly, without being shown, so only its fields and mapping are
		// used.
		obvatia.forms.delivery.JCorrectionTicketLine screen = new obvatia.forms.delivery.JCorrectionTicketLine();
		obvatia.bl.customer.ProductListPerCustomer plpc = new obvatia.bl.customer.ProductListPerCustomer();
		plpc.setChargeWashesOnlyForCOG(3);
		// The plpc field is private, so it is replaced through the reflection helper with an entry
		// whose COG setting is 3.
		field(screen, "plpc").set(screen, plpc);
		((javax.swing.JComponent) field(screen, "sfQuantityCOG").get(screen)).setVisible(false);
		((obvatia.swing.JABSSpinField) field(screen, "sfQuantity").get(screen)).setIntValue(12);
		PackingNoteLine line = new PackingNoteLine();
		// The existing line starts at 10 delivered and 10 COG, the totals that would have given 22
		// if added to 12.
		line.setDeliveredAmount(10);
		line.setDeliveredCogQty(10);
		// mapScreenToObject is private and declared with a PersistentObject parameter, so it is
		// found with that signature and made accessible.
		java.lang.reflect.Method map = obvatia.forms.delivery.JCorrectionTicketLine.class.getDeclaredMethod("mapScreenToObject", obvatia.bl.PersistentObject.class);
		map.setAccessible(true);
		map.invoke(screen, line);
		// Both the delivered and the COG quantity must equal the typed 12, not 10 + 12.
		assertEquals(12, line.getDeliveredAmount());
		assertEquals(12, line.getDeliveredCogQty());
	}

	/**
	 * The screen argument is unused: the lookup is always on JCorrectionTicketLine itself, and
	 * getDeclaredField finds only fields declared in that class, not inherited ones.
	 */
	private static java.lang.reflect.Field field(Object screen, String name) throws Exception {
		java.lang.reflect.Field f = obvatia.forms.delivery.JCorrectionTicketLine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
