/*
 * Edits the stop list of one route. The day combo limits which routes the route combo offers.
 * Picking a route hands its id to the parent DeliveryDialog and asks it to load, which leads to
 * load fetching the route and its stops. The stops live in routeStops between calls: load fills
 * it, mapObjectToScreen shows it in the table, mapScreenToObject takes the table's rows back into
 * it, and store sends the whole list to the server in one call for the route last loaded. The
 * refreshCombo flag keeps programmatic changes to the route combo from starting a load.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.forms.customer.DayComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JRouteStops extends JABSPresentationObject {
	ABSResourceBundle res;

	private JLabel lblDay;
	private DayComboBox cmbDay; 	
	private JLabel lblRoute;
	private RouteComboBox cmbRoute; 
	private JLabel lblDepot;
	private JABSRedisplayField txtDepot;
	private RouteStopsTable routeStopTable;
	/**
	 * Holds the stops shared by load, the table and store; getRouteStops and setRouteStops read
	 * and replace this same list.
	 */
	private ArrayList routeStops = null;
	/**
	 * Assigned only in load, so store needs a load to have run first.
	 */
	Route route;
	boolean refreshCombo;
	/**
	 * Id of the day last acted on, -1 until a day has been chosen.
	 */
	long prevDay = -1;
	
	public JRouteStops() {
		super();
		// A route with id -1 stands for no route; mapObjectToScreen returns early for it.
		setCurrentObject(new Route(-1));
	}
  public void setFirstModifiableFieldFocus() {
    if(routeStopTable != null)
      routeStopTable.grabFocus();
  }
  
  public void enableKeyFields(boolean enable) {
  	cmbDay.setEnabled(enable);
  	cmbRoute.setEnabled(enable);
  }
  
  public void clearAllFields() {
  	cmbRoute.setSelectedItem(null);
  	routeStopTable.getTableModel().removeAllRows();
  	txtDepot.setText(""); 
  }

  public void create() throws Exception {
  }
	/* 
	 * @see obvatia.swing.JABSPresentationObject#load(long)
	 */
	public PersistentObject load(long id) throws Exception {
		// Whether inactive stops are included follows the table's active-only setting at the time
		// of the load.
		routeStops = ProxyAppServer.getInstance().getDeliveryMgr().getAllRouteStops(id, routeStopTable.showActiveOnly());
		route = (Route) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, Route.class);
		return route; 
	}
	
	/* 
   * @see obvatia.swing.JABSPresentationObject#remove()
   */
	public void remove() throws Exception {
	}

	/* 
	 * @see obvatia.swing.JABSPresentationObject#store()
	 */
	public void store() throws Exception {
		try {
			ProxyAppServer.getInstance().getDeliveryMgr().updateAllRouteStops(route.getID(), routeStops);
		}
		catch(RouteStopUniqueConstrException rsue) {
			RouteStop rs = rsue.getRouteStop();
			JOptionPane.showMessageDialog(this, res.getString("msgStopAlreadyExists")+" "+(rs.getCustomer()!=null?rs.getCustomer().getNumber():"-")+" "+
					res.getString("msgStopNumber")+" "+rs.getStopNumber()+res.getString("saveNotPossible"),res.getString("Error1"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void mapObjectToScreen(PersistentObject po) {
		// This local route shadows the field; the field set in load is still what store uses.
		Route route = (Route)po;
    if(route == null || route.getID() == -1) 
    	return;
		// The route's plant is set from the current business unit before the table takes its
		// redisplay values from the route.
		route.setPlant(ABSSettings.getCurrentBusinessUnit().getPlant());
		routeStopTable.setRedisplayFields(route);
		// A missing list becomes empty, so the table and store are not handed null.
		if(routeStops == null) routeStops = new ArrayList();
		// mode 2: table is not filled
		if(getMode() != 2)
			routeStopTable.populate(routeStops);			
		return;
	}
	
	protected void mapScreenToObject(PersistentObject po) {
		// The table's rows replace the list, so store sends exactly what the table holds.
		routeStops = routeStopTable.getTableModel().getDataArray();
	}	
	
	/** Initialization of components. */
	protected void initialize() {
		res = ABSResourceBundle.getBundle("Route_Res");
		MyActionListener myActionListener = new MyActionListener(this);
		
		lblDay = new JLabel();
		lblDay.setText(res.getString("lblDay_Text"));
		cmbDay = DayComboBox.createComboBox();
		cmbDay.setNotNull(false);
		cmbDay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblDay.setLabelFor(cmbDay);
		cmbDay.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				actionDayChanged();
			}
		});
		lblRoute = new JLabel();
		lblRoute.setText(res.getString("lblRoute_Text1"));
		cmbRoute = RouteComboBox.createComboBox();
		cmbRoute.setNotNull(false);
		cmbRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Routes are first filtered by whatever day the day combo has selected when it is created.
		cmbRoute.refresh((Day)cmbDay.getSelectedItem());
		lblRoute.setLabelFor(cmbRoute);
		cmbRoute.addActionListener(myActionListener);
		
    lblDepot = new JLabel();
    lblDepot.setText(res.getString("lblDepot_Text"));
		txtDepot = new JABSRedisplayField();
		txtDepot.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblRoute.setLabelFor(txtDepot);
		routeStopTable = new RouteStopsTable(this);
	}
	/** Initialization/position of components. */
	protected void jbInit() {
		initialize();
		ABSGridBagPanel myPanel = new ABSGridBagPanel();
		myPanel.addComponent(lblDay, 1, 1);
		myPanel.addComponent(cmbDay, 1, 2);
		myPanel.addComponent(lblRoute, 2, 1);
		myPanel.addComponent(cmbRoute, 2, 2);
		myPanel.addComponent(lblDepot, 2, 3);
		myPanel.addComponent(txtDepot, 2, 4);		
		setLayout(new BorderLayout());
		JPanel dummyPanel = new JPanel();
		dummyPanel.setLayout(new BorderLayout());
		dummyPanel.add(myPanel,BorderLayout.WEST);
		add(dummyPanel, BorderLayout.NORTH);		
		add(routeStopTable, BorderLayout.CENTER); 
	}

	/**
	 * @param routeStops
	 */
	public void setRouteStops(ArrayList routeStops) {
		this.routeStops = routeStops;
	}

	/**
	 * @return Returns the route stops.
	 */
	public ArrayList getRouteStops() {
		return routeStops;
	}
	
	private void actionDayChanged() {
		Day selectedDay = (Day)cmbDay.getSelectedItem();
		// Proceeds when no day was acted on yet, when the selection is empty, or when the day
		// differs. With prevDay 3, choosing day 3 again does nothing, while day 5 refreshes the
		// routes, empties the table and sets prevDay to 5.
		if (prevDay == -1 || selectedDay == null || prevDay != selectedDay.getID()) {
			Day day = (Day)cmbDay.getSelectedItem();
			if (day != null) {
				// refreshCombo stays true while the route list is refilled and cleared, so the
				// route listener ignores the events this fires.
				refreshCombo = true;				
				cmbRoute.refresh(day);
				cmbRoute.setSelectedItem(null);
				refreshCombo = false;
				routeStopTable.getTableModel().removeAllRows();
				prevDay = day.getID();
			}
      // Runs for an empty day selection too, though then the route list and the table are left as
      // they were.
      routeStopTable.resetRoute();
		}
	}
	
	private class MyActionListener implements ActionListener {
		JRouteStops dlg;
		private MyActionListener (JRouteStops dlg) {
			super();
			this.dlg = dlg;
		}
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == cmbRoute) {
				// A load starts only for a route the user picked, not for a null selection or for
				// one made while a day change refreshes the list.
				if (cmbRoute.getSelectedItem() != null && !refreshCombo) {
					((DeliveryDialog)getParentFrame()).setPKField(
							((Route)cmbRoute.getSelectedItem()).getID());
					((DeliveryDialog)getParentFrame()).load();
				}
			}
		}
	}
 
}
