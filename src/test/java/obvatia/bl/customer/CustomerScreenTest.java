package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.customer.GenericPriceTable;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JGenericPriceField;
import obvatia.forms.customer.MarketSegmentComboBox;
import obvatia.forms.customer.PaymentTermsComboBox;
import obvatia.forms.customer.ProductListPerCustomerForm;
import obvatia.forms.customer.ProductListPerCustomersTable;
import obvatia.forms.customer.SalesAreaComboBox;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSAddButton;
import obvatia.swing.table.ABSTableSorter;

/** The customer screens' rules on their own classes. IDs 75001-75099. */
class CustomerScreenTest {

	/**
	 * Saving a customer whose billing address (on the billing tab, not shown) lacks its city stops with a message
	 * that names the field, on its tab (the screen's check of the address shows none of its own).
	 */
	@Test
	void anEmptyMandatoryAddressFieldOnATabNotShownIsNamedAndItsTabShown() {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "the message would wait for an answer on a display");
		ABSSettings.getInstance();
		ABSGridBagPanel billingTab = new ABSGridBagPanel();
		GenericAddressPanel billing = new GenericAddressPanel(null, true);
		billing.setComponentsOnPanel(billingTab, 1, 1, 4);
		billing.setNotNull(true);
		billing.txtAddress1.setText("Lindenweg 1");
		billing.txtZipCode.setText("10115");
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("General", new JPanel());
		tabs.addTab("Billing", billingTab);

		// the message box is the only way the headless run can show it
		assertThrows(HeadlessException.class, billing::checkNotNullFields);
		assertEquals(billingTab, tabs.getSelectedComponent());
	}

	/**
	 * Saving a new customer from its billing tab with no market segment chosen (on the general tab) stops with the
	 * screen's message, on the general tab, instead of the server failing on the missing segment.
	 */
	@Test
	void anEmptyMandatoryBoxOnATabNotShownStopsTheSaveOnItsTab() {
		Assumptions.assumeTrue(GraphicsEnvironment.isHeadless(), "the message would wait for an answer on a display");
		ABSSettings.getInstance();
		JPanel general = new JPanel();
		JABSComboBox segment = MarketSegmentComboBox.createEmptyComboBox();
		segment.setNotNull(true);
		general.add(segment);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("General", general);
		tabs.addTab("Billing", new JPanel());
		tabs.setSelectedIndex(1);
		Screen screen = new Screen();
		screen.add(tabs);

		assertThrows(HeadlessException.class, screen::validateObject);
		assertEquals(general, tabs.getSelectedComponent());
	}

	/** A screen's check of its fields, as its subclasses see it. */
	static class Screen extends obvatia.swing.JABSPresentationObject {
		public boolean validateObject() {
			return super.validateObject();
		}
	}

	/**
	 * An empty city of the billing address (beside the zip code, in the panel of their row) is named in the message of
	 * the check by the label of its row, not by the field's name (txtCityUS on the customer screen).
	 */
	@Test
	void anEmptyCityIsNamedByTheLabelOfItsRow() throws Exception {
		ABSSettings.getInstance();
		ABSGridBagPanel billingTab = new ABSGridBagPanel();
		GenericAddressPanel billing = new GenericAddressPanel(null, true);
		billing.setComponentsOnPanel(billingTab, 1, 1, 4);
		billing.txtCity.setName("txtCityUS");
		Screen screen = new Screen();
		screen.add(billingTab);

		Method labelOf = obvatia.swing.JABSPresentationObjectGeneric.class.getDeclaredMethod("labelOf", Component.class);
		labelOf.setAccessible(true);
		assertEquals(billing.lblCity_State_ZipCode.getText(), labelOf.invoke(screen, billing.txtCity));
	}

	/**
	 * An internal customer (type and ordering stock room set with SQL, as README says without the licence module MAG)
	 * keeps both when the customer screen, which shows neither, takes its values. The screen needs a display.
	 */
	@Test
	void anInternalCustomerKeepsItsTypeAndOrderingStockRoomOnTheCustomerScreen() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the customer screen asks the screen's size");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long id = ProductListTest.addCustomer(75002, "Central stock");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (75002, 'Quay', '2', '3000', 'Ghent')");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, DELIVERYADDRESS_ID) values (75002, 'SR75002', 'Central', 1, 75002)");
			st.execute("update CUSTOMER set CUSTOMERTYPE = 1, ORDERINGSTOCKROOM_ID = 75002 where CUSTOMER_ID = " + id);
		}
		CustomerScreen screen = new CustomerScreen();
		Customer customer = (Customer) screen.load(id);
		screen.mapObjectToScreen(customer);
		screen.mapScreenToObject(customer);
		assertEquals(1, customer.getCustomerType());
		assertEquals(75002L, customer.getOrderingStockRoom().getID());
	}

	/**
	 * On a plant whose only special features are the customer bonus and scrutiny (their licence modules, taken as
	 * granted by the screen's subclass), a stored customer loads on the customer screen with its scrutiny exclusions,
	 * on the Special tab.
	 */
	@Test
	void aCustomerLoadsOnAPlantWhoseOnlySpecialFeaturesAreBonusAndScrutiny() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the customer screen asks the screen's size");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long id = ProductListTest.addCustomer(75003, "Scrutiny care");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update CUSTOMER set SCRUTINYEXCLUDECHECKBAGS = 1 where CUSTOMER_ID = " + id);
		}
		// the plant's scrutiny checks, which the scrutiny module's plant would carry (the first one 0: exclusions editable)
		ArrayList checks = new ArrayList();
		checks.add(Integer.valueOf(0));
		ABSSettings.getCurrentBusinessUnit().getPlant().setPlantScrutinyChecks(checks);
		BonusAndScrutinyScreen screen = new BonusAndScrutinyScreen();
		Customer customer = (Customer) screen.load(id);
		screen.mapObjectToScreen(customer);
		assertTrue(screen.excludeBags().isSelected());
		assertTrue(screen.special().getParent() instanceof JTabbedPane, "the Special tab is shown");
	}

	/** The customer screen of a plant whose licence grants only the special features customer bonus and scrutiny. */
	static class BonusAndScrutinyScreen extends CustomerScreen {
		protected void initializeTabSpecial() {
			hasCUSTOMERBONUS = true;
			hasScrutiny = true;
			super.initializeTabSpecial();
		}

		javax.swing.JCheckBox excludeBags() {
			return cbExcludeBags;
		}

		JPanel special() {
			return specialPanel;
		}
	}

	/** The customer screen's mapping, as its subclasses see it. */
	static class CustomerScreen extends obvatia.forms.customer.JCustomer {
		protected void mapObjectToScreen(obvatia.bl.PersistentObject po) {
			super.mapObjectToScreen(po);
		}

		protected void mapScreenToObject(obvatia.bl.PersistentObject po) {
			super.mapScreenToObject(po);
		}
	}

	/**
	 * A stored product list line opened for a change (JProductListPerCustomer.load) comes with its product, size and
	 * finishing method: the screen reads whether they are active and its size listener reads the size's code.
	 */
	@Test
	void aStoredProductListLineComesWithItsProductSizeAndFinishingMethod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long customerID = ProductListTest.addCustomer(75001, "Klinik Linde");
		long small, folded;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, PACK, MODEL) "
					+ "values (75001, 'CS75001', 'Bed sheet', 'Y', 1, 1, 'N', 'N')");
			ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = 'S'");
			rs.next();
			small = rs.getLong(1);
			rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			rs.next();
			folded = rs.getLong(1);
		}
		ProductListPerCustomer line = new ProductListPerCustomer();
		line.setID(-1);
		line.setCustomer(new Customer(customerID));
		line.setProduct(new Product(75001));
		line.setSizeDefinition(new SizeDefinition(small));
		line.setFinishingMethod(new FinishingMethod(folded));
		line.setDateActive(Date.valueOf("2026-01-01"));
		line.setBillingMethod(1);
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(line, new ArrayList(), null, -1);

		ProductListPerCustomer stored = (ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class);
		assertEquals("CS75001", stored.getProduct().getCode());
		assertEquals("S", stored.getSizeDefinition().getCode());
		assertEquals("FOLD", stored.getFinishingMethod().getCode());
	}

	/**
	 * Delete of a stored wash price in the price window of a product list line, answered Yes, takes the price out of
	 * the window's grid and out of the line's Wash price field (both kept showing it).
	 */
	@Test
	@Timeout(120)
	void aDeletedPriceLeavesThePriceWindowAndTheField() throws Exception {
		deleteAStoredPriceInItsWindow(75003, false);
	}

	/** The same Delete while the price's cell is being edited (one click on it) asks and deletes the price as well. */
	@Test
	@Timeout(120)
	void aPriceDeletedWhileItsCellIsEditedLeavesThePriceWindowAndTheField() throws Exception {
		deleteAStoredPriceInItsWindow(75006, true);
	}

	private static void deleteAStoredPriceInItsWindow(long number, boolean editing) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the price window and its question need a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ProductListPerCustomer line = new ProductListPerCustomer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, PACK, MODEL) "
					+ "values (" + number + ", 'CS" + number + "', 'Towel', 'Y', 1, 1, 'N', 'N')");
			ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = 'L'");
			rs.next();
			line.setSizeDefinition(new SizeDefinition(rs.getLong(1)));
			rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			rs.next();
			line.setFinishingMethod(new FinishingMethod(rs.getLong(1)));
		}
		line.setID(-1);
		line.setCustomer(new Customer(ProductListTest.addCustomer(number, "Hotel Alpha")));
		line.setProduct(new Product(number));
		line.setDateActive(Date.valueOf("2026-01-01"));
		line.setBillingMethod(1);
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(line, new ArrayList(), null, -1);
		CustomerWashPrice price = new CustomerWashPrice();
		price.setPriceType(1);
		price.setPrice(0.80);
		price.setStartDate(Date.valueOf("2026-01-01"));
		price.setProductListPerCustomer(new ProductListPerCustomer(id));
		proxy.getContractMgr().genericCreate(price);
		// the line opened on the product list screen (its window) shows its wash price; its button opens the price window
		JGenericPriceField field = new JGenericPriceField(1);
		JFrame lineWindow = new JFrame();
		lineWindow.add(field);
		field.setParentPO((ProductListPerCustomer) proxy.getContractMgr().genericLoad(id, ProductListPerCustomer.class));
		SwingUtilities.invokeLater(field::openDialog);
		GenericPriceTable window = null;
		while (window == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				window = window != null || !w.isShowing() ? window : (GenericPriceTable) find(w, GenericPriceTable.class);
		}
		GenericPriceTable prices = window;

		// Delete on the price's row, Yes to the question
		CountDownLatch deleted = new CountDownLatch(1);
		Method delete = GenericPriceTable.class.getDeclaredMethod("actionDeletePrice");
		delete.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			prices.getTable().setRowSelectionInterval(0, 0);
			if (editing)
				prices.getTable().editCellAt(0, 1);
			try {
				delete.invoke(prices);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			deleted.countDown();
		});
		// the question is answered once seen on a poll before, so that its dialog's shown-handler (which resets the answer) has run
		java.util.Set<Window> seen = new java.util.HashSet<>();
		while (deleted.getCount() > 0) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				JOptionPane question = w.isShowing() ? (JOptionPane) find(w, JOptionPane.class) : null;
				if (question != null && !seen.add(w))
					SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
			}
		}
		try {
			assertEquals(0, ((ABSTableSorter) prices.getTable().getModel()).getIndexesArray().length, "the grid still lists the price");
			assertEquals("", field.getText());
		} finally {
			SwingUtilities.invokeAndWait(field::closeDialog);
			lineWindow.dispose();
		}
	}

	private static Component find(Component c, Class<?> kind) {
		if (kind.isInstance(c))
			return c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			Component found = find(child, kind);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The product list per customer offers no Add before a customer is chosen (its setAddEnabled), also after its
	 * form has given it the access level.
	 */
	@Test
	void theProductListOffersNoAddBeforeACustomerIsChosen() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		ProductListPerCustomersTable table = new ProductListPerCustomersTable(null);
		table.setAccessLevel(0);
		assertFalse(table.getButtonForOption(JABSTablePanel.BTN_ADD).isEnabled());
	}

	/**
	 * Without under use the line screen offers the minimum rent calculated per delivery week of the delivery scheme
	 * (option 5, which the invoicing bills by the scheme's weeks), and the line takes it as chosen.
	 */
	@Test
	void theMinimumRentCanBeCalculatedPerDeliverySchemeWeek() {
		ABSSettings.getInstance();
		JABSOptionsComboBox calcRentEvery = ProductListPerCustomerTableModel.createCalcRentEveryRBGroupModel().createComboBox();
		calcRentEvery.setOptionVisible(5, true);
		calcRentEvery.setSelectedOption(5);
		assertEquals(5, calcRentEvery.getSelectedOption());
	}

	/**
	 * Each menu item of the customer group opens its screen alone (MainFrame makes its Form or Table by name): none names
	 * a screen that opens only from a parent (the standard delivery history table is abstract).
	 */
	@Test
	void eachCustomerMenuItemNamesAScreenThatOpensAlone() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select D.CODE from DIALOGS D, MENUITEM M where M.DIALOG_ID = D.DIALOG_ID and M.MENUGROUP_ID = 1")) {
			while (rs.next()) {
				Class<?> screen;
				try {
					screen = Class.forName("obvatia.forms.customer." + rs.getString(1) + "Form");
				} catch (ClassNotFoundException e) {
					screen = Class.forName("obvatia.forms.customer." + rs.getString(1) + "Table");
				}
				assertFalse(java.lang.reflect.Modifier.isAbstract(screen.getModifiers()), rs.getString(1));
				assertFalse(rs.getString(1).equals("StandardDelivery"), "its grid has no customer of its own");
			}
		}
	}

	/** The product list form (its menu screen) has no Add of its own beside its table's, so none is on before a customer is chosen. */
	@Test
	void theProductListFormOffersNoAddBeforeACustomerIsChosen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		assertFalse(anEnabledAddButton(new ProductListPerCustomerForm(0, null)));
	}

	/**
	 * The product list form opened again (after another screen) takes up the customer its field remembers, as when that
	 * customer is chosen: its list offers Add (it showed the customer with no lines and Add off).
	 */
	@Test
	void theProductListFormOpenedAgainTakesUpTheRememberedCustomer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long customerID = ProductListTest.addCustomer(75002, "Hotel Birke");
		java.lang.reflect.Field remembered = JABSCustomerSearchField.class.getDeclaredField("lastCustomer");
		remembered.setAccessible(true);
		try {
			// the customer chosen on the screen, which its field remembers
			new ProductListPerCustomerForm(0, null).fillCustomerFromAdjustInvoiceHeader(
					(Customer) proxy.getCustomerMgr().genericLoad(customerID, Customer.class), false);

			assertTrue(anEnabledAddButton(new ProductListPerCustomerForm(0, null)));
		} finally {
			remembered.set(null, null);
		}
	}

	/**
	 * The product list form opened again shows the customer its field remembers with the name, as when the customer was
	 * chosen: the main window's focus request on opening (setFocusFields), which the field did not get, left its number
	 * alone in it ("Customer 1").
	 */
	@Test
	void theProductListFormOpenedAgainShowsTheRememberedCustomersName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long customerID = ProductListTest.addCustomer(75004, "Hotel Beta");
		java.lang.reflect.Field remembered = JABSCustomerSearchField.class.getDeclaredField("lastCustomer");
		remembered.setAccessible(true);
		try {
			new ProductListPerCustomerForm(0, null).fillCustomerFromAdjustInvoiceHeader(
					(Customer) proxy.getCustomerMgr().genericLoad(customerID, Customer.class), false);

			ProductListPerCustomerForm form = new ProductListPerCustomerForm(0, null);
			form.setFocusFields();
			JABSCustomerSearchField customer = (JABSCustomerSearchField) find(form, JABSCustomerSearchField.class);
			assertEquals("75004 - Hotel Beta", ((JTextComponent) customer.getEditor().getEditorComponent()).getText());
		} finally {
			remembered.set(null, null);
		}
	}

	/**
	 * The delivery variations screen's customer box, locked after the customer was chosen, keeps number and name when a focus
	 * request made before it was locked (its Save) reaches it later, as when another screen (Report missing items) opens;
	 * before, it then showed the number alone ("1") for good.
	 */
	@Test
	void aLockedCustomerBoxKeepsTheNameWhenALateFocusReachesIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long customerID = ProductListTest.addCustomer(75005, "Hotel Gamma");
		obvatia.forms.delivery.DeliveryVariationsForm form = new obvatia.forms.delivery.DeliveryVariationsForm(0, null);
		JABSCustomerSearchField customer = (JABSCustomerSearchField) find(form, JABSCustomerSearchField.class);
		customer.setPersistentObject(proxy.getCustomerMgr().genericLoad(customerID, Customer.class));
		form.actionModify();
		Component code = customer.getEditor().getEditorComponent();
		for (java.awt.event.FocusListener l : code.getFocusListeners())
			l.focusGained(new java.awt.event.FocusEvent(code, java.awt.event.FocusEvent.FOCUS_GAINED));
		assertEquals("75005 - Hotel Gamma", ((JTextComponent) code).getText());
	}

	private static boolean anEnabledAddButton(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JABSAddButton && c.isEnabled() || c instanceof Container && anEnabledAddButton((Container) c))
				return true;
		}
		return false;
	}

	/** The customer screen's market segment and sales area boxes show the seeded rows' descriptions in the user's language. */
	@Test
	void theMarketSegmentAndSalesAreaBoxesShowTheirDescriptions() throws Exception {
		ArrayList combos = RunningServer.admin().getCustomerMgr().getFixedInfoForCombosInCustomerScreen();
		ABSSettings.getInstance();
		ABSSettings.setCurrentLanguage(new Language(1));
		JABSComboBox segments = MarketSegmentComboBox.createEmptyComboBox();
		segments.setModelData((ArrayList) combos.get(3));
		JABSComboBox areas = SalesAreaComboBox.createEmptyComboBox();
		areas.setModelData((ArrayList) combos.get(4));
		assertEquals("General", ((TableModel) segments.getModel()).getValueAt(0, 1));
		assertEquals("Main area", ((TableModel) areas.getModel()).getValueAt(0, 1));
	}

	/** The customer screen's payment terms box shows the seeded term's description in the user's language. */
	@Test
	void thePaymentTermsBoxShowsTheDescriptionInTheUsersLanguage() throws Exception {
		ArrayList combos = RunningServer.admin().getCustomerMgr().getFixedInfoForCombosInCustomerScreen();
		ABSSettings.getInstance();
		ABSSettings.setCurrentLanguage(new Language(1));
		PaymentTermsComboBox terms = PaymentTermsComboBox.createEmptyComboBox();
		terms.setModelData((ArrayList) combos.get(7));
		assertEquals("30 days net", ((TableModel) terms.getModel()).getValueAt(0, 1));
	}

	/** The contract purchase order screen colours an expiration date already past red as soon as it is entered (its date listener). */
	@Test
	void aPastExpirationDateOfAContractPurchaseOrderTurnsRed() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		ContractPurchaseOrderScreen screen = new ContractPurchaseOrderScreen();
		screen.expirationDate().setDate(Date.valueOf("2020-01-31"));
		assertEquals(obvatia.util.ABSStyleProperties.NEW_RED_COLOR, screen.expirationDate().getBackground());
	}

	/**
	 * A purchase order of a contract without end date (the contract screen leaves it open) may expire any time after its
	 * start: the order screen checks the expiration against the contract's end date.
	 */
	@Test
	void aPurchaseOrderOfAContractWithoutEndDateIsAccepted() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		obvatia.forms.customer.JContract contract = new obvatia.forms.customer.JContract();
		obvatia.forms.customer.JContractCustomer contractCustomer = new obvatia.forms.customer.JContractCustomer();
		contractCustomer.setParentPresentationObject(contract);
		ContractPurchaseOrderScreen screen = new ContractPurchaseOrderScreen();
		screen.setParentPresentationObject(contractCustomer);
		screen.startDate().setDate(Date.valueOf("2026-12-01"));
		screen.expirationDate().setDate(Date.valueOf("2027-12-31"));
		screen.maxPercentage().setValue(100);
		assertTrue(screen.validateObject());
	}

	/** The screen's fields, as its subclasses see them. */
	static class ContractPurchaseOrderScreen extends obvatia.forms.customer.JContractPurchaseOrder {
		obvatia.swing.JABSDateField expirationDate() {
			return dfExpirationDate;
		}

		obvatia.swing.JABSDateField startDate() {
			return dfStartDate;
		}

		obvatia.swing.JABSRealTextField maxPercentage() {
			return txtMaxPercentage;
		}

		public boolean validateObject() {
			return super.validateObject();
		}
	}
}
