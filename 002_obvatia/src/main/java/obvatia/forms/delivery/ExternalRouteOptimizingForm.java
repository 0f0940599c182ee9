/*
 * Lets the user choose a file and writes into it the stops of one driving date, for an external
 * route optimizer. setParameters stores the date and route, fills the read-only fields and opens
 * the window. actionOk reads the stops from the delivery manager and writes them, and dispose
 * calls onFormReady whenever the window closes. res is set in initializeMainPanel but is already
 * read in the constructor, so it must have been set by the time super(frame) returns.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.forms.ABSSelectionDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Hands the stops of a driving date (of one route, or of all routes of the plant) to an external
 * route optimizer: they are written to the file chosen, one line per stop (route, stop number,
 * customer, delivery point, route list instructions), separated by semicolons. When the window
 * closes, onFormReady tells the route status control.
 */
public class ExternalRouteOptimizingForm extends ABSSelectionDialog {

	private transient ABSResourceBundle res;

	private Date drivingDate;
	/**
	 * Any value of 0 or below stands for all routes of the date.
	 */
	private long routeID = -1;
	private JABSRedisplayField txtDrivingDate;
	private JABSRedisplayField txtRoute;
	private JABSStringTextField txtFile;

	public ExternalRouteOptimizingForm(Frame frame) {
		super(frame);
		setTitle(res.getString("btnRouteOptimization_Text"));
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
		txtDrivingDate = new JABSRedisplayField();
		txtRoute = new JABSRedisplayField();
		txtFile = new JABSStringTextField(200);
		JButton btnChoose = new JButton("...");
		btnChoose.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtFile.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		mainPanel.addComponent(new JLabel(res.getString("colDrivingDate")), 1, 1);
		mainPanel.addComponent(txtDrivingDate, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("colRoute")), 2, 1);
		mainPanel.addComponent(txtRoute, 2, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblOptimizerFile")), 3, 1);
		mainPanel.addComponent(txtFile, 3, 2);
		mainPanel.addComponent(btnChoose, 3, 3);
	}

	/** The driving date and the route (-1: all routes of the date) whose stops are handed over; shows the window. */
	public void setParameters(Date drivingDate, long routeID) {
		this.drivingDate = drivingDate;
		this.routeID = routeID;
		// Shown as day.month.year, or as empty text without a date.
		txtDrivingDate.setText(drivingDate == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(drivingDate));
		txtRoute.setText(routeID > 0 ? String.valueOf(routeID) : res.getString("txtAllRoutes"));
		try {
			if (routeID > 0) {
				// With a route, the field shows its number and description instead of the id; if
				// loading fails, the id stays.
				Route route = (Route) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(routeID, Route.class);
				txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** Writes the stops to the file; the window closes when they are written. */
	public boolean actionOk() {
		// A null or blank file name counts as empty; returning false keeps the window open.
		String fileName = txtFile.getText() == null ? "" : txtFile.getText().trim();
		if (fileName.length() == 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgChooseOptimizerFile"), getTitle(), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try {
			// 0 stands for no route. routeNumber is passed as both the lower and the upper route
			// bound, and the boolean that follows is true exactly when no route was given.
			int routeNumber = 0;
			if (routeID > 0) {
				routeNumber = ((Route) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(routeID, Route.class)).getRouteNumber();
			}
			ArrayList stops = ProxyAppServer.getInstance().getDeliveryMgr().getAllStopsForExternalRouteOptimization(ABSUtil.fromDateToLong(drivingDate),
					routeNumber, routeNumber, routeID <= 0, ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			// The file is always written in UTF-8, and try-with-resources closes it even when
			// writing a stop fails.
			try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName)), StandardCharsets.UTF_8))) {
				for (Object o : stops) {
					Stop s = (Stop) o;
					Route route = s.getRouteControl() == null ? null : s.getRouteControl().getRoute();
					// Fields are joined with semicolons, and a missing route, customer or delivery
					// point writes empty text. Example: route 5, stop 3, customer 100 named "A;B",
					// point P1 "Hall" and no instructions give 5;3;100;A,B;P1;Hall; as the line.
					out.println((route == null ? "" : route.getRouteNumber()) + ";" + s.getStopNumber() + ";"
							+ (s.getCustomer() == null ? "" : s.getCustomer().getNumber() + ";" + clean(s.getCustomer().getName())) + ";"
							+ (s.getDeliveryPoint() == null ? "" : clean(s.getDeliveryPoint().getCode()) + ";" + clean(s.getDeliveryPoint().getDescription())) + ";"
							+ clean(s.getRouteListInstructions()));
				}
			}
			// Reports how many stops were written.
			JOptionPane.showMessageDialog(this, res.getString("msgStopsHandedOver") + " " + stops.size(), getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return false;
		}
	}

	private static String clean(String s) {
		// Semicolons become commas and line breaks become spaces, so a text value cannot add
		// fields or lines; null becomes empty text.
		return s == null ? "" : s.replace(';', ',').replace('\n', ' ').replace('\r', ' ');
	}

	/** The route status control is told on every close. */
	public void dispose() {
		super.dispose();
		onFormReady();
	}
}
