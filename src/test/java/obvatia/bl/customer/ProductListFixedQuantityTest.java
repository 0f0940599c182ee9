package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.customer.JProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;

/**
 * The fixed quantity of a new line on the product list screen (JProductListPerCustomer): once product, size and
 * finishing method are chosen, it is the fixed rent quantity of the customer's line active today for them.
 */
class ProductListFixedQuantityTest {

	private static Object field(Object screen, String name) throws Exception {
		for (Class<?> k = screen.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(screen);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The product list line's window, shown without the main window (the window it is shown in stays unknown). */
	static class LineScreen extends JProductListPerCustomer {
		public Frame getParentFrame() {
			return null;
		}
	}

	@Test
	void aNewLineShowsTheFixedRentQuantityOfTheActiveLineOfItsSizeAndFinishingMethod() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		long customerID = ProductListTest.addCustomer(47521, "Hotel Rosa");
		long small, folded;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, PACK, MODEL) "
					+ "values (47521, 'FQ47521', 'Towel', 'Y', 1, 1, 'N', 'N')");
			ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = 'S'");
			rs.next();
			small = rs.getLong(1);
			rs = st.executeQuery("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = 'FOLD'");
			rs.next();
			folded = rs.getLong(1);
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (47521, " + small + ", 1)");
			st.execute("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (47521, " + folded + ")");
		}
		// the line in use: 12 towels of size S, folded, rented at a fixed quantity
		ProductListPerCustomer line = new ProductListPerCustomer();
		line.setID(-1);
		line.setCustomer(new Customer(customerID));
		line.setProduct(new Product(47521));
		line.setSizeDefinition(new SizeDefinition(small));
		line.setFinishingMethod(new FinishingMethod(folded));
		line.setDateActive(Date.valueOf("2026-01-01"));
		line.setDateInactive(Date.valueOf("2099-12-31"));
		line.setBillingMethod(1);
		long id = proxy.getContractMgr().addProductListPerCustomerAndSDL(line, new ArrayList(), null, -1);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERCUSTOMER_ID, FIXEDRENTQUANTITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (47521, " + id + ", 12, DATE '2026-01-01', DATE '2099-12-31')");
		}

		// Add on the product list of the customer, the product typed: its size and finishing method come with it
		JABSPresentationObject customerScreen = new JABSPresentationObject();
		customerScreen.setCurrentObject(proxy.getCustomerMgr().getCustomerInfo(customerID));
		JProductListPerCustomer screen = new LineScreen();
		screen.setParentPresentationObject(customerScreen);
		screen.setMode(1);
		screen.displayObject(new ProductListPerCustomer());
		JTextComponent code = (JTextComponent) ((JComboBox) field(screen, "srfProduct")).getEditor().getEditorComponent();
		code.setText("FQ47521");
		for (KeyListener listener : code.getKeyListeners())
			listener.keyPressed(new KeyEvent(code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		// Trb changes per week, then Fixed qty again: the field shows the fixed quantity taken
		((JRadioButton) field(screen, "rbChangesPerWeek")).setSelected(true);
		((JRadioButton) field(screen, "rbFixedQty")).setSelected(true);
		assertEquals("12", ((JTextComponent) field(screen, "txtFixedQty")).getText());
	}
}
