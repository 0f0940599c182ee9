/*
 * Dialog listing the route controls to export. Export hides it, opens a JGenerationProgress window
 * and starts the server export on a background thread, passing a CallbackObject through which
 * progress is reported. The dialog listens to the progress window; when the process finishes it
 * repopulates the route table and disposes itself. The order in actionExport matters: the listener
 * and the callback object are on the progress window before the export starts.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Exports the routes chosen on the route status control to the drivers' PDAs: it lists the
 * routes, and on confirmation runs the export on the server with a progress window; the route
 * list is read again afterwards.
 */
public class ProcessExportPDSForm extends JDialog implements ABSProcessListener {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	private ArrayList routeControls;
	private JABSTablePanel routeTable;
	private JGenerationProgress progressDlg;

	public ProcessExportPDSForm(Frame owner, ArrayList routeControls, JABSTablePanel routeTable) {
		// Not modal, so the caller goes on after showing the dialog.
		super(owner, false);
		this.routeControls = routeControls;
		this.routeTable = routeTable;
		setTitle(res.getString("btnExportToPDA_Text"));

		DefaultListModel routes = new DefaultListModel();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		for (Object o : routeControls) {
			RouteControl rc = (RouteControl) o;
			// Each line is the route number and description, then two spaces and the driving date
			// as dd.MM.yyyy; a missing route or date leaves its part empty.
			routes.addElement((rc.getRoute() == null ? "" : rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription())
					+ (rc.getDrivingDate() == null ? "" : "  " + df.format(rc.getDrivingDate())));
		}
		JButton btnExport = new JButton(res.getString("btnExportToPDA_Text"));
		btnExport.addActionListener(e -> actionExport());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnExport);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(res.getString("lblRoutesToExport")), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JList(routes)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(450, 350);
		setLocationRelativeTo(owner);
	}

	/** Runs the export on its own thread, the progress shown meanwhile. */
	private void actionExport() {
		// Only hidden, not disposed: the dialog stays the listener of the progress window until
		// processFinished.
		setVisible(false);
		progressDlg = new JGenerationProgress(res.getString("btnExportToPDA_Text"), false, true, true);
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		progressDlg.addABSProcessListener(this);
		// The callback object is named after this dialog's hash code, and CallbackThread gets it
		// together with the progress window.
		CallbackObject callbackObj = new CallbackObject("" + hashCode());
		progressDlg.setCallbackObject(callbackObj);
		new CallbackThread(progressDlg, callbackObj).start();
		// The server call runs off the Swing thread, so the progress window stays responsive.
		new Thread(() -> {
			try {
				ProxyAppServer.getInstance().getDeliveryMgr().exportPDS(progressDlg.getCallbackObject(), routeControls);
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handle(ex);
			}
		}).start();
	}

	public void processStarted() {
	}

	/** The route list shows the export. */
	public void processFinished() {
		// When no table was given, there is nothing to reload.
		if (routeTable != null) {
			routeTable.populate();
		}
		dispose();
	}
}
