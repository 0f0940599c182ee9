/*
 * Creates employees through the plant manager's generic create and reads them back. It checks an
 * update of the name and the two plant filters the employee list uses. newEmployee builds a
 * complete employee from a number and an optional plant and returns the new id, and listed looks
 * for an id in a returned list.
 */
package obvatia.bl.plant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/** Employees as the employee screen (EmployeeTable / EmployeeDialog) keeps and lists them. */
class EmployeeTest {

	/**
	 * Fills every field the create needs: an empty pincode and active dates spanning the current
	 * day. A null plant gives an employee of no plant.
	 */
	static long newEmployee(ProxyAppServer proxy, long number, Plant plant) throws Exception {
		Employee employee = new Employee();
		employee.setPlant(plant);
		employee.setEmployeeNumber(number);
		employee.setName("Employee " + number);
		employee.setPoApprovalPincode("");
		employee.setDateActive(Date.valueOf("2020-01-01"));
		employee.setDateInactive(Date.valueOf("2099-12-31"));
		return proxy.getPlantMgr().genericCreate(employee);
	}

	static boolean listed(ArrayList employees, long id) {
		// Matches by id, so other employees already in the database do not affect the result.
		return employees.stream().anyMatch(e -> ((Employee) e).getID() == id);
	}

	@Test
	void aChangedEmployeeIsReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = newEmployee(proxy, 13001, new Plant(1));
		Employee employee = (Employee) proxy.getPlantMgr().genericLoad(id, Employee.class);
		employee.setName("Anna de Smit");
		proxy.getPlantMgr().genericUpdate(employee);
		assertEquals("Anna de Smit", ((Employee) proxy.getPlantMgr().genericLoad(id, Employee.class)).getName());
	}

	/** "Include all plants" lists the employees of no plant beside those of the plant; without it only the plant's. */
	@Test
	void allPlantsAddsTheEmployeesOfNoPlant() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long ofPlant = newEmployee(proxy, 13002, new Plant(1));
		// Passing null leaves the plant unset, which is the case the all-plants condition must add
		// and the plant_id condition must leave out.
		long ofNone = newEmployee(proxy, 13003, null);
		SelectionCriteria all = new SelectionCriteria();
		all.addCondition("plantOrAllWorkspots", 1, Long.valueOf(1), 9);
		ArrayList listed = proxy.getPlantMgr().genericGetAll(all, Employee.class);
		assertTrue(listed(listed, ofPlant) && listed(listed, ofNone));
		SelectionCriteria plant = new SelectionCriteria();
		plant.addCondition("plant_id", 1, Long.valueOf(1), 9);
		listed = proxy.getPlantMgr().genericGetAll(plant, Employee.class);
		assertTrue(listed(listed, ofPlant) && !listed(listed, ofNone));
	}
}
