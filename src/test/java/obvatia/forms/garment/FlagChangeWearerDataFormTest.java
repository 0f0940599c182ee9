package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/** The Wearer screen's window of the garments of a wearer whose data changed (FlagChangeWearerDataForm). */
class FlagChangeWearerDataFormTest {

	/** A garment in circulation shows its product's description as the Product screen stores it (PRODUCT_DESC). */
	@Test
	void aGarmentShowsTheDescriptionOfItsProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (59601, 59601, 'Hotel Nord', 1)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (59601, 59601, 101, 'Anna', 'Anna Vos', 'VOS', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER) values (59601, 59601, 59601, 101, 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (59601, 'L', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (59601, 'T61', 'Trousers', 'Y')");
			st.execute("insert into PRODUCT_DESC (PRODUCT_ID, DESCRIPTION, LANGUAGE_ID, LONGDESCRIPTION) values (59601, 'Trousers grey', 1, 'Trousers grey')");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (59601, '0000059601', 1, 1, 2, "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10), "
					+ "59601, 59601, 0, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID) values (59601, DATE '2026-12-14', 1, 'N')");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) values (59601, 59601, 'N', 'N', 'N')");
		}
		// the user's language, as the log-on sets it
		ABSSettings.setCurrentLanguage(new Language(1));

		// the garments of the wearer whose data changed, as the window loads them (all employments)
		Constructor<?> model = Class.forName("obvatia.forms.garment.FlagChangeWearerDataForm$GarmentsTableModel").getDeclaredConstructor(FlagChangeWearerDataForm.class);
		model.setAccessible(true);
		ABSPOTableModel garments = (ABSPOTableModel) model.newInstance((Object) null);
		garments.populate(proxy.getScanMgr().getUniqueGarmentsPerWearer(59601, (short) 0, null));
		assertEquals("Trousers grey", garments.getValueAt(0, 2));
	}
}
