/*
 * Edits the delivery date and delivery route of one customer in a cleanroom batch. Customer,
 * department and distribution point are shown read-only. When the date changes, the route list is
 * rebuilt for that customer, distribution point, weekday and current plant, and its first entry is
 * selected. mapScreenToObject writes the date and the selected route back, and store sends the
 * object to the server's delivery-date update. A server setting read during initialization decides
 * whether the date field checks stops.
 */
package obvatia.forms.ors;

import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JCleanroomBatchModifyContent extends JABSPresentationObjectGeneric <CleanroomBatchCustomer>
{
	private ABSResourceBundle res;
	private JLabel lblCustomer;
		private JABSRedisplayField txtCustomer;	
	private JLabel lblDepartment;
		private JABSRedisplayField txtDepartment;	
	private JLabel lblDistributionPoint;
		private JABSRedisplayField txtDistributionPoint;	
	private JLabel lblDeliveryDate;
		private JABSDateFieldDelivery dfDeliveryDate;
	private JLabel lblRoute;
		private RouteComboBox cbRoute;
	/**
	 * Today's date, taken once when the form is built; it is the initial date and the fallback for
	 * objects without a delivery date.
	 */
	private Date currentDate;
	private boolean isRouteObligated;


	public JCleanroomBatchModifyContent()
	{
		super();
		setCurrentObject(new CleanroomBatchCustomer());
		currentDate = new Date(System.currentTimeMillis());
	}
	
	protected void jbInit()
	{
		res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
        
		initialize();

	    Insets insets = new Insets(2, 10, 2, 2);

	    ABSGridBagPanel gridPanel = new ABSGridBagPanel(insets);
        int line = 1;
		gridPanel.addComponent(lblCustomer, line, 1);
		gridPanel.addComponent(txtCustomer, line++, 2);
        gridPanel.addComponent(lblDepartment, line, 1);
		gridPanel.addComponent(txtDepartment, line++, 2);
		gridPanel.addComponent(lblDistributionPoint, line, 1);
		gridPanel.addComponent(txtDistributionPoint, line++, 2);
		gridPanel.addComponent(lblDeliveryDate, line, 1);
		gridPanel.addComponent(dfDeliveryDate, line++, 2);
		gridPanel.addComponent(lblRoute, line, 1);
		gridPanel.addComponent(cbRoute, line++, 2);
        
        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.add(gridPanel, BorderLayout.WEST);

		setLayout(new BorderLayout());
        add(outerPanel, BorderLayout.NORTH);


	}

	private void initialize()
	{
		try
		{
			// If the ROUTEOBLIGATED setting cannot be read, the error is only logged and the flag
			// falls back to false, so the form still builds without stop checks.
			isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
		} 
		catch (Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			isRouteObligated = false;
		}

		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer"));
		txtCustomer= new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(txtCustomer);
		
		lblDepartment = new JLabel();
			lblDepartment.setText(res.getString("lblDepartment"));
		txtDepartment = new JABSRedisplayField();
			txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment.setLabelFor(txtDepartment);

		lblDistributionPoint = new JLabel();
			lblDistributionPoint.setText(res.getString("lblConsPoint"));
		txtDistributionPoint = new JABSRedisplayField();
			txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDistributionPoint.setLabelFor(txtDistributionPoint);
		
		lblDeliveryDate = new JLabel();
			lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSDateFieldDelivery()
		{
			// refresh the route whenever the date field fires its own action
			protected void componentActionPerformed(ActionEvent e)
			{
				actionDeliveryDateChanged();
			}
		};
		// The date may not be left empty, which lets mapScreenToObject and setRoute read an SQL
		// date from it.
		dfDeliveryDate.setNotNull(true);
		// Three hooks lead to setRoute: the overridden componentActionPerformed, this action
		// listener and the date-change listener below.
		dfDeliveryDate.addActionListener(ev -> actionDeliveryDateChanged());
		dfDeliveryDate.setDate(currentDate);
		dfDeliveryDate.setOnlyDepartmentDays(true);
		// Stop checking follows the server setting read above.
		dfDeliveryDate.setCheckStops(isRouteObligated);
		dfDeliveryDate.addDateChangeListener(ev -> setRoute());
		lblDeliveryDate.setLabelFor(dfDeliveryDate);

		lblRoute = new JLabel();
		lblRoute.setText(res.getString("lblRoute"));
		cbRoute = RouteComboBox.createComboBox();
		cbRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cbRoute.setSplitPercentage(6);
		// With auto-select on, the combo box picks its first row whenever it is filled.
		cbRoute.setAutoSelectFirstRow(true);
		lblRoute.setLabelFor(cbRoute);
	}

	/**
	 * Reloads the routes that fit the current customer, delivery point, weekday of the chosen date
	 * and current plant, then selects the first one. It reads the distribution point of the
	 * current object and does nothing when the object has none.
	 */
	private void setRoute()
	{
		// Without a distribution point there is no customer or delivery point to filter routes by,
		// so the list is left unchanged.
		if (currentObject.getDistributionPoint() == null)
			return;
		long plantId = ABSSettings.getCurrentBusinessUnit().getPlant().getID();
		// The weekday of the chosen date is turned into the day ID that the route query expects.
		long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate());
		cbRoute.refreshForDeliveryNote(currentObject.getDistributionPoint().getDepartment().getCustomer().getID(), dayID, currentObject.getDistributionPoint().getDeliveryPoint().getID(), false, dfDeliveryDate.getSQLDate(), plantId);
		// Choosing index 0 replaces any earlier selection after each reload.
		cbRoute.setSelectedIndex(0);
	}

	private void actionDeliveryDateChanged()
	{
		setRoute();
	}

	protected void mapObjectToScreen(CleanroomBatchCustomer po)
	{
		if (po == null)
			return;

		// Each read-only field gets a number and a description. The number is turned into text by
		// concatenation, and both parts are blank when the object has no distribution point.
		txtCustomer.setText(
			po.getDistributionPoint() == null ? "" : "" + po.getDistributionPoint().getDepartment().getCustomer().getNumber(),
			po.getDistributionPoint() == null ? "" :    po.getDistributionPoint().getDepartment().getCustomer().getName()
		);
		txtDepartment.setText(
			po.getDistributionPoint() == null ? "" : "" + po.getDistributionPoint().getDepartment().getNumber(), 
			po.getDistributionPoint() == null ? "" :    po.getDistributionPoint().getDepartment().getDescription()
		);
		txtDistributionPoint.setText(
			po.getDistributionPoint() == null ? "" : "" + po.getDistributionPoint().getDistributionPointNumber(),
			po.getDistributionPoint() == null ? "" :    po.getDistributionPoint().getDescription()
		);

		// The date field receives the customer, department and distribution point IDs only when a
		// distribution point exists; otherwise it keeps the IDs it had.
		if(po.getDistributionPoint() != null)
		{
			dfDeliveryDate.setCustomerID(po.getDistributionPoint().getDepartment().getCustomer().getID());
			dfDeliveryDate.setDepartmentID(po.getDistributionPoint().getDepartment().getID());
			dfDeliveryDate.setDistributionPointID(po.getDistributionPoint().getID());
		}

		// An object without a delivery date shows the date captured at construction.
		dfDeliveryDate.setDate(po.getDeliveryDate() == null ? currentDate : po.getDeliveryDate());
		// The stored route is set after the date, so it is the final selection even if setting the
		// date reloads the route list.
		cbRoute.setSelectedItem(po.getDeliveryRoute());
	}
	protected void mapScreenToObject(CleanroomBatchCustomer po)
	{
		po.setDeliveryDate(dfDeliveryDate.getSQLDate());
		// A null selection is stored as a null route, because casting null to Route is allowed.
		po.setDeliveryRoute((Route) cbRoute.getSelectedItem());
	}
	
	public void store() throws Exception
	{
		// Only the delivery date and route are taken from this form; they are sent with the whole
		// current object.
		ProxyAppServer.getInstance().getOrsMgr().updateDeliveryDateForCleanroomBatchCustomer(getCurrentObject());
	}
	
}
