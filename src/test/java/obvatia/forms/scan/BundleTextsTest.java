/*
 * Checks resource texts by key. It reads the field res of an anonymous JIDCodeField subclass, and
 * keys of ChangeIDCode_Res, ServerMessages_Res and ReportScansForm_Res through ABSResourceBundle.
 * It also checks that the exception the customer search throws for an unknown search name carries
 * the text of the bundle handed to it.
 */
package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.scan.JIDCodeField;
import obvatia.util.ABSResourceBundle;

/**
 * Texts read by name resolve in the bundle their line reads: the anonymous ID code fields of the purchase order receipt
 * (PurchaseOrderLinesForIssueTable) and of the multi-read stack check read the field res of JIDCodeField (Scan_Res), the
 * issue screens' secondary ID window (JIssueGarments.addSecondaryID) that of AddSecondaryIDCode (ChangeIDCode_Res), the
 * stock delivery order's log of a purchase order line (PDPurchaseOrderHeader) the server's messages, and the customer
 * search of the LCT transactions (PDCustomer) the bundle its caller hands, ProcessImportLctTransactions_Res.
 */
class BundleTextsTest {

	@Test
	void theScreensReadTheirTextsFromTheBundlesOfTheirLines() {
		// The anonymous subclass reads res from inside JIDCodeField's own type, and texts() can be
		// called because the anonymous class expression's type exposes it.
		String[] scanField = new JIDCodeField(false) {
			String[] texts() {
				return new String[] { res.getString("errorNoWorkOrdersFound"), res.getString("errorMoreThanOneWorkOrderFoundForNaturalId"),
						res.getString("msgStackNotValid") };
			}
		}.texts();
		assertEquals("No work order to receive has the scanned number", scanField[0]);
		assertEquals("More than one work order has the scanned number", scanField[1]);
		assertEquals("The stack cannot be confirmed: items are missing or too many, or it has exceptions, mixed products or mixed customers",
				scanField[2]);
		assertEquals("Scan the secondary ID code of the garment to issue", ABSResourceBundle.getBundle("ChangeIDCode_Res").getString("titleScanSecIDCode"));
		// The key itself ends in a carriage return and line feed, as does the expected text, and
		// both must match the bundle exactly.
		assertEquals("Modifications of the purchase order line not copied to the work order line\r\n",
				ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgModification\r\n"));
		// the scans report's check of an empty from time (ReportScansForm.actionOk)
		assertEquals("Min time", ABSResourceBundle.getBundle("ReportScansForm_Res").getString("msgMinTime"));
	}

	@Test
	void anUnknownSearchNameOfTheBagContentsIsRefusedWithItsText() throws Exception {
		RunningServer.admin();
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessImportLctTransactions_Res");
		// A server transaction is taken for the call and released in finally whether or not the
		// assertions pass.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			ServerArchipelException e = assertThrows(ServerArchipelException.class,
					() -> Main.applicationContext.getBean(IPDCustomer.class).getCustomerForLCTTransaction(trans, "NO SUCH NAME", res, true));
			assertEquals("Issue of bag contents: no customer has this search name", e.getMessage());
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The bundle's other text, for a name that several customers share, is checked by key
		// only.
		assertEquals("Issue of bag contents: more than one customer has this search name", res.getString("msgMultipleCustomers1"));
	}
}
