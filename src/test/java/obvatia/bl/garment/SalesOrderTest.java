package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;

/**
 * A sales order (a work order with origin 6, that JWorkOrder shows as type 4, as JSalesOrder keeps it) with a priced line: stored, its
 * transport costs and weight brought up to date, and its line total read back as the screen's footer shows it.
 */
class SalesOrderTest {

	@Test
	void aSalesOrderIsMadeAndPriced() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();

		ReasonCode reason = new ReasonCode();
		reason.setCode("SO12601");
		reason.setGarmentReason(true);
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		WorkOrder so = new WorkOrder();
		so.setWorkOrderNumber(-999);
		so.setCustomer(new Customer(WearerTest.customerID));
		so.setDistributionPoint(new DistributionPoint(12001));
		so.setBusinessUnit(new BusinessUnit(1));
		so.setStatus(new Status(PurchaseOrderTest.statusID("WO", "10")));
		so.setOrigin(6);
		so.setSubType(0);
		so.setWorkOrderType(4);
		so.setReasonCode(reason);
		Date today = new Date(System.currentTimeMillis());
		so.setRequestDate(today);
		so.setEntryDate(today);
		so.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(so);
		line.setProduct(new Product(WearerTest.jacketID));
		line.setSizeDefinition(new SizeDefinition(12002));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setRequestedGrade(new QualityGrade(1));
		line.setQuantityOrdered(3);
		line.setSalesPrice(20.5);
		line.setReasonCode(reason);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		so.setAllWorkOrderLines(lines);
		long id = proxy.getGarmentMgr().addWorkOrder(so);
		assertTrue(id > 0);
		proxy.getGarmentMgr().updateWorkOrderTransportCostAndWeight(id);

		WorkOrder stored = proxy.getGarmentMgr().getWorkOrder(id);
		assertEquals(6, stored.getOrigin());
		assertEquals(20.5, ((WorkOrderLine) stored.getAllWorkOrderLines().get(0)).getSalesPrice(), 0.001);
		assertEquals(61.5, proxy.getGarmentMgr().getSalesOrderLinesTotalAmount(id), 0.001);
		assertEquals(0, proxy.getGarmentMgr().getSalesOrderLinesTotalDiscount(id), 0.001);
	}
}
