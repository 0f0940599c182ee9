/*
 * Shows a left-aligned row of etched labels for the user, the business unit with workspot, and a
 * line counter; the contact and memory labels are added only on request. Texts come from the
 * StatusBar_Res bundle, and values come from ABSSettings or the application server. Each label
 * changes only when its own refresh method is called. reloadResourceFile swaps the bundle after a
 * language change and rewrites the permanent labels.
 */
package obvatia.swing;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar of the main window: the user, the business unit and workspot, the number of rows of the
 * current list, the pending contacts and (when chosen in the View menu) the memory used by the client.
 */
public class ABSStatusBar extends JPanel {

	protected ABSResourceBundle res = ABSResourceBundle.getBundle("StatusBar_Res");

	protected JLabel lblUser = new JLabel();
	protected JLabel lblBusinessUnit = new JLabel();
	protected JLabel lblCounter = new JLabel();
	protected JLabel lblContacts = new JLabel();
	protected JLabel lblMemory = new JLabel();

	protected String user;

	public ABSStatusBar(String user) {
		super(new FlowLayout(FlowLayout.LEFT, 8, 1));
		this.user = user;
		// Only these three are shown from the start, in this order. The contact and memory labels
		// get their border now but join the bar only through addCounterContacts or
		// addMemoryUsageLabel.
		JLabel[] labels = { this.lblUser, this.lblBusinessUnit, this.lblCounter };
		for (int i = 0; i < labels.length; i++) {
			labels[i].setBorder(BorderFactory.createEtchedBorder());
			this.add(labels[i]);
		}
		this.lblContacts.setBorder(BorderFactory.createEtchedBorder());
		this.lblMemory.setBorder(BorderFactory.createEtchedBorder());
		this.refreshUserText(user);
		this.refreshBUText();
		this.resetCounterLines();
		if (ABSSettings.isShowMemoryUsage()) {
			this.addMemoryUsageLabel();
		}
	}

	public void refreshUserText(String fullName) {
		this.lblUser.setText(this.res.getString("lblUser") + " " + (fullName == null ? "" : fullName));
	}

	/**
	 * Shows the current business unit and workspot.
	 */
	public void refreshBUText() {
		String bu = ABSSettings.getCurrentBusinessUnit() == null ? "" : ABSSettings.getCurrentBusinessUnit().getCode();
		String workspot = ABSSettings.getCurrentWorkspot() == null ? "" : ABSSettings.getCurrentWorkspot();
		// Example: business unit code BU1 and workspot Packing give the label text, a space, then
		// "BU1 / Packing"; with an empty workspot the slash part is left out.
		this.lblBusinessUnit.setText(this.res.getString("lblBusinessUnit") + " " + bu + (workspot.length() > 0 ? " / " + workspot : ""));
	}

	public void displayCounterLines(int noOfLines) {
		this.lblCounter.setText(this.res.getString("lblLines") + " " + noOfLines);
	}

	/**
	 * Lines shown of all lines there are on the server.
	 */
	public void displayCounterLines(int noOfLines, int totalNoOfLines) {
		this.lblCounter.setText(this.res.getString("lblLines") + " " + noOfLines + " / " + totalNoOfLines);
	}

	public void resetCounterLines() {
		this.lblCounter.setText(this.res.getString("lblLines"));
	}

	public void addCounterContacts() {
		this.add(this.lblContacts);
		this.refreshCounterContacts();
		this.revalidate();
	}

	/**
	 * Shows the numbers of pending contacts.
	 */
	public void refreshCounterContacts() {
		try {
			ArrayList<Integer> counters = ProxyAppServer.getInstance().getApplicationAccessMgr().getCounterPendingContacts();
			int total = 0;
			// Adds all the pending contact counts from the server into one number. On failure the
			// error is only logged and the label keeps its previous text.
			for (int i = 0; i < counters.size(); i++) {
				total += counters.get(i).intValue();
			}
			this.lblContacts.setText(this.res.getString("lblContacts") + " " + total);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	public void addMemoryUsageLabel() {
		this.add(this.lblMemory);
		this.updateMemoryUsage();
		this.revalidate();
	}

	public void removeMemoryUsageLabel() {
		this.remove(this.lblMemory);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Shows the memory used and the memory the client may use, in MB.
	 */
	public void updateMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		// Integer division rounds down, so 300,000,000 used bytes show as 286 MB. The value is
		// read once per call, so the caller must call this again to keep it current.
		long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
		long max = rt.maxMemory() / (1024 * 1024);
		this.lblMemory.setText(this.res.getString("lblMemory") + " " + used + " / " + max + " MB");
	}

	/**
	 * Reads the texts again in the current language.
	 */
	public void reloadResourceFile() {
		this.res = ABSResourceBundle.getBundle("StatusBar_Res");
		this.refreshUserText(this.user);
		this.refreshBUText();
		// The contacts and memory labels keep their text until their own refresh methods run, and
		// the line count shown before is replaced by the bare label.
		this.resetCounterLines();
	}
}
