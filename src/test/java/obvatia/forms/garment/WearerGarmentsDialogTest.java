/*
 * Seeds a customer, wearer, employment, size, a product with a language 1 description and one
 * garment by JDBC, then reads the wearer's garments from the scan manager. It feeds them to the
 * dialog's private table model, built without a window. It checks that column 2 shows the
 * PRODUCT_DESC text, and that columns 4 and 5 show the status and the stay, each as its code
 * followed by its text.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/** The window of the wearer screen's F4 Show garments (WearerGarmentsDialog). */
class WearerGarmentsDialogTest {

	/**
	 * A garment in circulation shows its product's description (as the Product screen stores it) and the texts of
	 * its status and stay in the user's language, which the server reads with the garments.
	 */
	@Test
	void aGarmentShowsTheDescriptionsOfItsProductStatusAndStay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// All rows use id 59501, apart from the ids the other tests use, and each insert refers to
		// rows inserted before it.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (59501, 59501, 'Hotel Zuid', 1)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (59501, 59501, 101, 'Piet', 'Piet Berg', 'BERG', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER) values (59501, 59501, 59501, 101, 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (59501, 'M', 'Medium', 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (59501, 'J51', 'Chef', 'Y')");
			st.execute("insert into PRODUCT_DESC (PRODUCT_ID, DESCRIPTION, LANGUAGE_ID, LONGDESCRIPTION) values (59501, 'Chef jacket', 1, 'Chef jacket white')");
			// The status and stay come from subqueries on STATUS code 20 and STAY number 10, which
			// must already exist, and their texts give the expected 20 In circulation and 10 In
			// plant.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (59501, '0000059501', 1, 1, 2, "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10), "
					+ "59501, 59501, 0, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID) values (59501, DATE '2026-12-14', 1, 'N')");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) values (59501, 59501, 'N', 'N', 'N')");
		}
		// the user's language, as the log-on sets it
		ABSSettings.setCurrentLanguage(new Language(1));
		// The list is read only after the current language is set above.
		ArrayList garments = proxy.getScanMgr().getUniqueGarmentsPerWearer(59501, (short) 1, null);
		// the window's table model (the window itself needs a display)
		Constructor<?> model = Class.forName("obvatia.forms.garment.WearerGarmentsDialog$GarmentsTableModel").getDeclaredConstructor(WearerGarmentsDialog.class);
		model.setAccessible(true);
		// null is cast to Object so newInstance takes it as the enclosing dialog argument, and the
		// model then exists without its dialog.
		ABSPOTableModel table = (ABSPOTableModel) model.newInstance((Object) null);
		table.populate(garments);
		// Row 0 is the only garment, and its column 2 holds the DESCRIPTION of PRODUCT_DESC, not
		// its LONGDESCRIPTION or the product's SHORTDESCRIPTION.
		assertEquals("Chef jacket", table.getValueAt(0, 2));
		assertEquals("20 In circulation", table.getValueAt(0, 4));
		assertEquals("10 In plant", table.getValueAt(0, 5));
	}
}
