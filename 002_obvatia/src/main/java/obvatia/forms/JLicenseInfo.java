/*
 * Builds a window of label and value pairs showing the server's company short name, its database
 * code and the plant of the current business unit, with an OK button that disposes it. The
 * constructor only packs the window; the caller must make it visible.
 */
package obvatia.forms;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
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
 * Shows whom the server's licence is for: the company, the database and the plant of the session.
 */
public class JLicenseInfo extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("AboutBox_Res");

	public JLicenseInfo(Frame parent) {
		super(parent);
		this.setTitle(this.res.getString("titleLicenseInfo"));
		// Zero rows with two columns lets the grid grow one row for each label and value pair
		// added below.
		JPanel info = new JPanel(new GridLayout(0, 2, 10, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		try {
			info.add(new JLabel(this.res.getString("lblCompany")));
			info.add(new JLabel(ProxyAppServer.getInstance().getAppServerMgr().getCompanyShortName()));
			info.add(new JLabel(this.res.getString("lblDatabase")));
			info.add(new JLabel(ProxyAppServer.getInstance().getAppServerMgr().getDatabaseCode()));
		} catch (Exception e) {
			// A failure to reach the server is only logged; the plant row is still added after it.
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		info.add(new JLabel(this.res.getString("lblPlant")));
		// Shows empty when no business unit is current or the unit has no plant.
		info.add(new JLabel(ABSSettings.getCurrentBusinessUnit() == null || ABSSettings.getCurrentBusinessUnit().getPlant() == null ? ""
				: ABSSettings.getCurrentBusinessUnit().getPlant().getCode()));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JABSOKButton btnOk = new JABSOKButton();
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JLicenseInfo.this.dispose();
			}
		});
		buttons.add(btnOk);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(info, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		this.pack();
	}
}
