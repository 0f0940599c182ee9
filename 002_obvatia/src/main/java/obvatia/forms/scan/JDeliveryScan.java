/*
 * Shows one delivery scan together with where it is delivered. setRedisplayFields is called with
 * the route, customer, department, distribution point, delivery point and plant department of the
 * scans. It fills those fields and keeps the route control ID. mapObjectToScreen then fills only
 * the scan's own fields: product, size, piece counts, planned date and scan station. The two calls
 * therefore touch separate fields, and changing scans does not clear the route and customer data.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * One outscanned item (delivery scan) of the batch delivery note screen, with the route,
 * customer and points it is delivered to.
 */
public class JDeliveryScan extends JABSPresentationObject {

	/**
	 * Loaded at the start of jbInit, before addLine reads the label texts from it.
	 */
	private transient ABSResourceBundle res;

	private JABSRedisplayField txtRoute;
	private JABSRedisplayField txtCustomer;
	private JABSRedisplayField txtDepartment;
	private JABSRedisplayField txtDistributionPoint;
	private JABSRedisplayField txtDeliveryPoint;
	private JABSRedisplayField txtPlantDepartment;
	private JABSRedisplayField txtProduct;
	private JABSRedisplayField txtSize;
	private JABSRedisplayField txtNumberOfPieces;
	private JABSRedisplayField txtNotDelivered;
	private JABSRedisplayDate txtPlannedDeliveryDate;
	private JABSRedisplayField txtScanStation;

	/** The route control of the scans shown: -1 none, -2 the direct plant. */
	private long routeControlID = -1;

	public JDeliveryScan() {
		super();
	}

	/**
	 * Creates every field, then lays them out one per grid row.
	 */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
		txtRoute = new JABSRedisplayField();
		txtCustomer = new JABSRedisplayField();
		txtDepartment = new JABSRedisplayField();
		txtDistributionPoint = new JABSRedisplayField();
		txtDeliveryPoint = new JABSRedisplayField();
		txtPlantDepartment = new JABSRedisplayField();
		txtProduct = new JABSRedisplayField();
		txtSize = new JABSRedisplayField();
		txtNumberOfPieces = new JABSRedisplayField();
		txtNumberOfPieces.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtNotDelivered = new JABSRedisplayField();
		txtNotDelivered.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtPlannedDeliveryDate = new JABSRedisplayDate();
		txtScanStation = new JABSRedisplayField();

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// Each addLine call returns the next free row, so the twelve fields land on rows 1 to 12.
		int lineNo = 1;
		lineNo = addLine(panel, lineNo, "lblRoute_Text", txtRoute);
		lineNo = addLine(panel, lineNo, "lblCustomer_Text", txtCustomer);
		lineNo = addLine(panel, lineNo, "lblDepartment_Text", txtDepartment);
		lineNo = addLine(panel, lineNo, "lblDistributionPoint_Text", txtDistributionPoint);
		lineNo = addLine(panel, lineNo, "lblDeliveryPoint_Text", txtDeliveryPoint);
		lineNo = addLine(panel, lineNo, "lblPlantDepartment_Text", txtPlantDepartment);
		lineNo = addLine(panel, lineNo, "lblProduct_Text", txtProduct);
		lineNo = addLine(panel, lineNo, "lblSize_Text", txtSize);
		lineNo = addLine(panel, lineNo, "lblNumberOfPieces_Text", txtNumberOfPieces);
		lineNo = addLine(panel, lineNo, "lblNotDelivered_Text", txtNotDelivered);
		lineNo = addLine(panel, lineNo, "lblPlannedDeliveryDate_Text", txtPlannedDeliveryDate);
		// The row returned by the last call is not needed.
		addLine(panel, lineNo, "lblScanStation_Text", txtScanStation);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Puts the label in column 1 and the field from column 2 of the given row, then returns the
	 * next row number.
	 */
	private int addLine(ABSGridBagPanel panel, int lineNo, String key, java.awt.Component field) {
		panel.addComponent(new JLabel(res.getString(key)), lineNo, 1);
		panel.addFilledComponent(field, lineNo, 2, 3, 1, 2);
		return lineNo + 1;
	}

	/**
	 * The route, customer and points of the scans the dialog is opened for.
	 */
	public void setRedisplayFields(Route route, CustomerLink customerLink, DepartmentLink departmentLink,
			DistributionPointLink distributionPointLink, long routeControlID, long plantDepartmentID,
			DeliveryPointLink deliveryPointLink) {
		// Stored before the fields are filled, so it holds even when the route is null.
		this.routeControlID = routeControlID;
		if (route != null) {
			txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
		} else {
			// Without a route, a route control of -2 shows the direct-plant text; any other value
			// leaves the field blank.
			txtRoute.setText(routeControlID == -2 ? res.getString("txtDirectPlant") : "");
		}
		if (customerLink != null) {
			txtCustomer.setText(String.valueOf(customerLink.getCustomerNumber()), customerLink.getName());
		} else {
			txtCustomer.setText("");
		}
		if (departmentLink != null) {
			// The department number is still shown when the department itself is missing; its
			// description is then null.
			txtDepartment.setText(String.valueOf(departmentLink.getDepartmentNumber()),
					departmentLink.getDepartment() != null ? departmentLink.getDepartment().getDescription() : null);
		} else {
			txtDepartment.setText("");
		}
		if (distributionPointLink != null) {
			txtDistributionPoint.setText(String.valueOf(distributionPointLink.getDistributionPointNumber()),
					distributionPointLink.getDistributionPoint() != null ? distributionPointLink.getDistributionPoint().getDescription() : null);
		} else {
			txtDistributionPoint.setText("");
		}
		txtDeliveryPoint.setText(deliveryPointLink != null ? deliveryPointLink.getCode() : "");
		// Cleared first, so the field stays blank when the ID is not positive or the load fails.
		txtPlantDepartment.setText("");
		if (plantDepartmentID > 0) {
			try {
				// Loads the plant department from the server each time this is called with a
				// positive ID.
				PlantDepartment pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(plantDepartmentID,
						PlantDepartment.class);
				txtPlantDepartment.setText(pd.getCode(), pd.getDescription());
			} catch (Exception e) {
				// A load error is handed to the handler; the dialog goes on with the field left
				// blank.
				ExceptionHandler.handle(e);
			}
		}
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	protected void mapObjectToScreen(PersistentObject po) {
		DeliveryScan ds = (DeliveryScan) po;
		// A null scan blanks only the scan's own fields; the route and point fields set by
		// setRedisplayFields keep their values.
		if (ds == null) {
			txtProduct.setText("");
			txtSize.setText("");
			txtNumberOfPieces.setText("");
			txtNotDelivered.setText("");
			txtPlannedDeliveryDate.setDate(null);
			txtScanStation.setText("");
			return;
		}
		txtProduct.setText(ds.getProductLink() != null ? ds.getProductLink().getCode() : "");
		txtSize.setText(ds.getSizeDefinitionLink() != null ? ds.getSizeDefinitionLink().getCode() : "");
		txtNumberOfPieces.setText(String.valueOf(ds.getTotalNumberOfPieces()));
		txtNotDelivered.setText(String.valueOf(ds.getTotalNotDelivered()));
		// The calculated planned delivery date wins when present; otherwise the planned date is
		// shown.
		txtPlannedDeliveryDate.setDate(ds.getCalculatedPlannedDeliveryDate() != null ? ds.getCalculatedPlannedDeliveryDate()
				: ds.getPlannedDeliveryDate());
		txtScanStation.setText(ds.getScanStation());
	}

	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().genericLoad(oID, DeliveryScan.class);
	}
}
