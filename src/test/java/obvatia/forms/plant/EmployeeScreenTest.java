/*
 * Passes an employee with only plant, number, name and date active through the employee screen's
 * fields and back, then creates it on the server. It checks that the stock room's employee search
 * criteria for plant 1 select it.
 */
package obvatia.forms.plant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/** The employee screen's fields (EmployeeDialog.JEmployee) and the stock room's employee search (JABSEmployeeSearchField). */
class EmployeeScreenTest {

	/** An employee saved with its date inactive left empty is active from its date active on: the stock room's search finds it. */
	@Test
	void anEmployeeWithoutDateInactiveIsFoundByTheStockRoomsSearch() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// the window (a JDialog) is not needed for its fields
		EmployeeDialog.JEmployee screen = EmployeeDialog.JEmployee.class.getDeclaredConstructor(EmployeeDialog.class, EmployeeDialog.class)
				.newInstance(null, null);
		Employee employee = new Employee();
		employee.setPlant(new Plant(1));
		employee.setEmployeeNumber(13101);
		employee.setName("Employee 13101");
		employee.setDateActive(Date.valueOf("2020-01-01"));
		// The round trip through the screen lets its fields decide what the empty date inactive
		// becomes before the employee is created.
		screen.mapObjectToScreen(employee);
		screen.mapScreenToObject(employee);
		long id = proxy.getPlantMgr().genericCreate(employee);

		JABSEmployeeSearchField search = new JABSEmployeeSearchField("StockRoom");
		search.setFilterForActivePlantAndDialogSpecificPlant(1);
		assertTrue(proxy.getPlantMgr().genericGetAll(search.createSelectionCriteriaFromFilters(), Employee.class).stream()
				.anyMatch(e -> ((Employee) e).getID() == id));
	}
}
