package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/** The approval window of work orders (ApproveDeliverFromStockDialog). */
class ApproveDeliverFromStockDialogTest {

	/**
	 * Opened for driver sales (deliver from 8), the reason code box offers the driver-sales reason codes, not the garment
	 * reasons, and the window builds no discount fields of the other approvals.
	 */
	@Test
	void theDriverSalesApprovalOffersTheDriverSalesReasonCodes() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE, INTERNETSELECTABLE, ALLOWPREPCHARGES, GARMENTREASON, LINENREASON, EXPORTTOHANDHELD, "
					+ "CANCELINVOICE, INVOICEADJUSTMENT, FIRSTISSUE, INVENTORYTRIGGER, CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, "
					+ "PROCESSLOSTITEMS, CUSTOMERUNDELIVERED, SAMPLEISSUE, REGPHYSICALSTOCKTRANS, DRIVERSALES, CALCULATERENTONSTOCK, SERVICETRUCK, "
					+ "DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, EXCLUDEEXCESSCHARGE, ADJUSTCIRCFROMFIXEDDELIVERY, "
					+ "RESIDENTIALREASON, STOCKINVENTORYTRANSACTION, REASONFORMAINORDER, EXCLUDESCRUTINYCHECK, CHARGEEMBLEM, CANCELORPACKDELNOTE, "
					+ "CHARGERESIDUALINSURANCE, REASONFORAPO, PHASEINOUTPRODUCTS, CORRECTDELIVERYHISTORY, STOCKREPLENISHMENTREASON, ADJUSTLOSS, ADJUSTRETURNED, "
					+ "SYSTEMUSER_ID, TIMESTAMP) select 54001, 'DRV', 'N', 'N', 'N', 'N', 'N', 0, 0, 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', "
					+ "'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N', 1, CURRENT_TIMESTAMP from DUAL");
			st.execute("insert into REASONCODEDIALOGS (REASONCODE_ID, DIALOG_ID, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select 54001, DIALOG_ID, 'Y', 1, CURRENT_TIMESTAMP from DIALOGS where CODE = 'WorkOrderApproval'");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ApproveDeliverFromStockDialog dialog = new ApproveDeliverFromStockDialog(null, null, 8L, -1L);
		try {
			ArrayList<String> codes = new ArrayList<String>();
			for (int i = 0; i < dialog.cmbReasonCode.getModel().getSize(); i++) {
				Object item = dialog.cmbReasonCode.getModel().getElementAt(i);
				if (item instanceof ReasonCode) {
					codes.add(((ReasonCode) item).getCode());
				}
			}
			assertTrue(codes.contains("DRV") && !codes.contains("GEN"), codes.toString());
			assertNull(dialog.cbDiscount);
		} finally {
			dialog.dispose();
		}
	}
}
