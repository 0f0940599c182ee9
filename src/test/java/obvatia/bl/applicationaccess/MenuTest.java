/*
 * Checks the seeded menu against the screens of the client. Every code in SCREENS must have a
 * dialog that is defined for the logged-in user's group, and each such dialog must be active and
 * lead to a class in one of the packages that MainFrame searches. screenClass tries each package
 * in turn, the Table suffix before the Form suffix, and keeps the first class that has a public
 * constructor taking a Frame. A second test adds a visible-rights row for one menu group, checks
 * that the menu tree keeps the same number of groups, and always removes that row again.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/**
 * The seeded menu: each screen of the client screen issues has a menu row in the menu of the user's group, and the
 * row's dialog leads the main window (MainFrame.setMasterTableOrForm: obvatia.forms.&lt;package&gt;.&lt;code&gt;Table or
 * Form, constructed with the frame) to a screen class that exists.
 */
class MenuTest {

	/** The packages MainFrame looks in, in its order. */
	private static final String[] PACKAGES = { "erp", "uhf", "customer", "product", "plant", "delivery", "applicationaccess",
			"contract", "garment", "billing", "scan", "pwb", "ors", "database" };

	/**
	 * Each code must have an active dialog row for the user's group; the package it lives in does
	 * not matter, since all PACKAGES are searched.
	 */
	private static final String[] SCREENS = {
			// customer and residential clients
			"Customer", "Dashboard", "WebUser", "ProductListPerCustomer",
			"CustomerProductConversion", "Contract", "Client", "ClientSwitchBoard", "GenerateLabels", "InventoryCategory",
			"SortingStation", "CustomerBudgetDefinition",
			// garment, product and plant
			"Wearer", "ExtendedWearerSearch", "WorkOrder", "WorkOrderStatusControl", "SalesOrder", "PickListStatusControl",
			"TSPickWorkOrder", "Purchasing", "PurchaseRequisition", "ReceiveItemsFromPO", "StockRoom", "MoveStockWithinStockroom",
			"ReasonCode", "OrderPriority", "CustomerGarmentDispenser", "Product", "Machine", "Supplier", "Employee",
			"TreatmentType", "BusinessUnit", "CostPriceList",
			// scanning, cleanroom and UHF
			"UniqueItem", "IssueWorkOrder", "IssueGarmentsWODirect", "IssueGarmentsWOFromStock", "IssueGarmentsDirect",
			"IssueGarmentsFromStock", "IssuePoolGarmentsFromStock", "ReturnToStock", "OutScan", "CheckPointScan",
			"TreatmentScan", "TreatmentBatchControl", "BatchDeliveryNote", "MultireadShipment", "MultiReadStackCheck", "RagReason", "ReceiveBags",
			"ComplenenessCheckScansAndCounts", "ReportScans", "CleanroomBatch", "Cart", "ORPackStatusControl",
			"SterilizationRunStatusControl", "TreatmentCheckScheme", "UhfReaderConfiguration",
			// delivery, billing and application access
			"DeliveryNote", "BulkDeliveryNote", "CorrectionTicketQuantity", "DeliveryVariations", "MaintainDeliveryNotes",
			"ReportPlantMerchandiseRequirement", "MaintainInvoices", "ConsolidatedInvoices", "EdiFaktExport",
			"SoilCountEntryPerConsPoint", "GenerateStatements", "ReportCommissionBySalesPerson",
			"RouteStatusControl", "RouteStops", "RouteAssistantTransactionList", "Contact", "Workflow", "SystemSetting", "AppServerCluster" };

	/** The class MainFrame opens for the dialog, or null: a dialog-only screen is a Form, the others a Table or a Form. */
	private static String screenClass(Dialogs dialog) {
		// The Table suffix goes first, so for a screen that has both, the Table class is the one
		// reported.
		List<String> suffixes = new ArrayList<String>();
		if (!dialog.isDialogOnly())
			suffixes.add("Table");
		suffixes.add("Form");
		// The first package and suffix that fits wins, following the order of PACKAGES.
		for (String pack : PACKAGES) {
			for (String suffix : suffixes) {
				try {
					// Passing false to initialize loads the class without running its static
					// initializers, so no screen code runs here.
					Class<?> cl = Class.forName("obvatia.forms." + pack + "." + dialog.getCode() + suffix, false,
							MenuTest.class.getClassLoader());
					// getConstructor throws NoSuchMethodException when there is no public
					// constructor taking a Frame, and such a class is passed over.
					cl.getConstructor(Frame.class);
					return cl.getName();
				} catch (ClassNotFoundException | NoSuchMethodException e) {
					// not in this package, or not a screen the menu opens
				}
			}
		}
		return null;
	}

	@Test
	void eachScreenHasAMenuRowThatOpensItsClass() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		IApplicationAccessMgr mgr = proxy.getApplicationAccessMgr();
		List<String> missing = new ArrayList<String>();
		for (String code : SCREENS) {
			// A code that has no dialog, or whose dialog is not defined for the user's group, is
			// reported and not checked further.
			Dialogs found = mgr.getDialogByCode(code);
			if (found == null || !mgr.isDialogDefinedForUserGroup(code)) {
				missing.add(code + " (no menu row)");
				continue;
			}
			// The dialog is loaded again by its ID, and the active and dialog-only flags are read
			// from that loaded copy.
			Dialogs dialog = (Dialogs) mgr.genericLoad(found.getID(), Dialogs.class);
			if (!dialog.isActive() || screenClass(dialog) == null)
				missing.add(code + " (no screen class for its row)");
		}
		// All failures are gathered first, so a single run lists every missing or unopenable
		// screen at once.
		assertTrue(missing.isEmpty(), "menu rows missing or not opening: " + missing);
		// opened only with the notes of a route control or of packing notes (RouteStatusControlTable, PackingDeliveryNotesTable)
		assertTrue(mgr.getDialogByCode("MaintainClientDeliveryNote") == null, "client delivery notes have no menu row");
		// put-up documents are generated for the routes chosen on the route status control: no menu row of their own
		assertTrue(!mgr.isDialogDefinedForUserGroup("GeneratePutUpDocuments"));
	}

	private static int menuGroups(ArrayList<Menu> menus) {
		// A menu with a null group list counts as zero groups.
		int groups = 0;
		for (Menu menu : menus)
			groups += menu.getMenuGroups() == null ? 0 : menu.getMenuGroups().size();
		return groups;
	}

	/** A rights row of the users' group that keeps a menu group visible leaves that group in the group's menu tree. */
	@Test
	void aMenuGroupMarkedVisibleStaysInTheTree() throws Exception {
		IApplicationAccessMgr mgr = RunningServer.admin().getApplicationAccessMgr();
		// The starting count must be above zero for the later equality to mean anything.
		int groups = menuGroups(mgr.getMenuTreeForUserGroup(1, 1));
		assertTrue(groups > 0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The rights row targets the lowest menu group ID of menu 1 and marks it visible.
			st.execute("insert into MENUGROUPSPERUSERGROUP (USERGROUP_ID, MENUGROUP_ID, VISIBLE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select 1, min(MENUGROUP_ID), 'Y', 1, CURRENT_TIMESTAMP from MENUGROUP where MENU_ID = 1");
			try {
				// With the row in place, the tree must keep exactly as many groups as before.
				assertEquals(groups, menuGroups(mgr.getMenuTreeForUserGroup(1, 1)));
			} finally {
				// The delete runs in finally and uses the same min subquery, so only the row just
				// added is removed, even when the assertion fails.
				st.execute("delete from MENUGROUPSPERUSERGROUP where USERGROUP_ID = 1 and VISIBLE = 'Y' "
						+ "and MENUGROUP_ID = (select min(MENUGROUP_ID) from MENUGROUP where MENU_ID = 1)");
			}
		}
	}
}
