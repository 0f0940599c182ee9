/*
 * Builds a modal About dialog: a two-column grid of labels and values above a centred OK button
 * that disposes it. The client version is read locally, while the server and database versions
 * come from the application server. If that call fails, the error is only logged and the grid
 * keeps the rows added before the failure. pack sizes the window to its content, and showing the
 * dialog is left to the caller.
 */
package obvatia.forms;

import obvatia.bl.Version;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About window: versions of the client, the server and the database.
 */
public class Archipel_AboutBox extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("AboutBox_Res");

	public Archipel_AboutBox(Frame parent) {
		super(parent, true);
		this.setTitle(this.res.getString("titleAbout"));
		JPanel info = new JPanel(new GridLayout(0, 2, 10, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(new JLabel(this.res.getString("lblClientVersion")));
		info.add(new JLabel(Version.getInstance().getClientVersion()));
		try {
			info.add(new JLabel(this.res.getString("lblServerVersion")));
			info.add(new JLabel(ProxyAppServer.getInstance().getAppServerMgr().getServerVersion(true, false, false)));
			info.add(new JLabel(this.res.getString("lblDatabaseVersion")));
			info.add(new JLabel(ProxyAppServer.getInstance().getAppServerMgr().getDatabaseVersion()));
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JABSOKButton btnOk = new JABSOKButton();
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Archipel_AboutBox.this.dispose();
			}
		});
		buttons.add(btnOk);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(info, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		// OK is the default button, so Enter closes the dialog.
		this.getRootPane().setDefaultButton(btnOk);
		this.pack();
	}
}
