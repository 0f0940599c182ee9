package obvatia.ts.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.pwb.Batch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;

/** The station's end of batch (QuitBatchDialog, OK with "close batch"). */
class QuitBatchDialogTest {

	/** The station's frame: the screens it is asked to show. */
	static class Station extends JFrame implements IMainApplicationTS {
		final List<Integer> shown = new Vector<Integer>();

		public void showScreen(int ID, int mode, HashMap params) {
			shown.add(ID);
		}

		public void showScreen(int ID, int mode) {
			shown.add(ID);
		}

		public void showScreen(int ID) {
			shown.add(ID);
		}

		public IScreenTS getCurrentScreen() {
			return null;
		}

		public void setWeighUnitVersionVisible(boolean visible) {
		}

		public void setCOMPanel(JPanel panel) {
		}

		public void removeCOMPanel(JPanel panel) {
		}

		public void shoutDown() {
		}
	}

	/**
	 * The batch is held by another station's transaction, so the server's close fails: the batch stays open and the
	 * station stays on it (nothing unloaded or printed, no switch to the batch selection as after a close).
	 */
	@Test
	void aFailedCloseLeavesTheStationOnTheOpenBatch() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the station's dialog needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		Customer customer = new Customer();
		customer.setNumber(57001);
		customer.setName("Hotel Quit");
		customer.setSearchName("QUIT");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		long customerID = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, PRINTSTICKERATPACKINGSTATION) values (" + customerID + ", 0, 'N')");
			st.execute("insert into BATCHCOLOR (BATCHCOLOR_ID, DESCRIPTION, BATCHCOLORNUMBER, SCREENCOLOR) values (57001, 'Green', 57001, '00FF00')");
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, BATCHDATE, YEAR, WEEK, STATUS, EXTRAHANDLING) "
					+ "values (57001, 57001, 1, " + customerID + ", 57001, DATE '2026-12-14', 2026, 51, 1, 'N')");
		}
		PWBSettings.batch = (Batch) proxy.getPWBMgr().genericLoad(57001, Batch.class);
		Station station = new Station();
		QuitBatchDialog dialog = new QuitBatchDialog(station, null, null, false);
		dialog.btnCloseBatch.setSelectedValue(1);
		try (Connection other = RunningServer.database(); Statement st = other.createStatement()) {
			other.setAutoCommit(false);
			st.executeUpdate("update BATCH set STATUS = STATUS where BATCH_ID = 57001");
			try {
				dialog.actionOk();
			} finally {
				other.rollback();
			}
		}
		// a print run after the close would switch the station to the batch selection at its end
		Thread.sleep(3000);
		try {
			assertEquals("[]", station.shown.toString());
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select STATUS from BATCH where BATCH_ID = 57001")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			for (Window w : Window.getWindows())
				w.dispose();
		}
	}
}
