/*
 * Seeds a customer with one department that has an active and an inactive distribution point, both
 * in its standard deliveries. It then builds the work order screen, sets its type box and
 * department, and checks two things: the distribution point box holds only the active point, and
 * it has already selected that point.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/** The consumption point box of the work order screen (JWorkOrder), type Sales note. */
class WorkOrderConsumptionPointTest {

	/**
	 * A department chosen offers its active points only, as the customer related pool's list does: a department whose
	 * other point is inactive fills its one active point by itself.
	 */
	@Test
	void aDepartmentChosenOffersItsActivePointsOnly() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (51701, 51701, 'Hospital Sud', 1)");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, "
					+ "EXCLUDEFROMBULKDELIVERY) values (51701, 51701, 1, 'Surgery', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (51701, 51701, 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (51701, 51701, 'CC1', 'Surgery', 'N')");
			// Point 51701 is active and 51702 has ACTIVE 'N'; both belong to department 51701, so
			// only filtering on ACTIVE keeps the list at one.
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (51701, 51701, 51701, 51701, 1, 'OR 1', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (51702, 51701, 51701, 51701, 2, 'OR 2 closed', 'N')");
			// Both points also get a standard delivery of the department, so the inactive point is
			// linked to it in both tables and only its ACTIVE flag can keep it out.
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (51701, 51701, 51701, 1)");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (51702, 51701, 51702, 1)");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		// The screen is taken from a WorkOrderForm with no parent and cast to JWorkOrder, whose
		// boxes the test reads directly.
		JWorkOrder screen = (JWorkOrder) new WorkOrderForm(null).getPresentationObject();
		screen.cmbWorkOrderType.setSelectedOption(4);
		screen.cmbDepartment.refresh(51701, true);
		screen.cmbDepartment.setSelectedItem(new Department(51701));
		// departmentChanged is what the test relies on to fill the point box from the chosen
		// department.
		screen.departmentChanged();
		assertEquals(1, screen.cmbDistributionPoint.getModel().getSize());
		DistributionPoint chosen = (DistributionPoint) screen.cmbDistributionPoint.getSelectedItem();
		// A null selection compares as null, so the assertion fails with a message instead of a
		// NullPointerException.
		assertEquals("OR 1", chosen == null ? null : chosen.getDescription());
	}
}
