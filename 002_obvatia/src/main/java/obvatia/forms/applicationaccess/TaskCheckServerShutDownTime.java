/*
 * Polls the application server, on each timer run, for its cluster's shutdown time and shows a
 * warning dialog at most once for each distinct time. The server call and the message formatting
 * run on the timer thread. The dialog is handed to the Swing event thread, which closes open menus
 * before showing it. The last warned time is the only state kept between runs. It is cleared when
 * no time is set, so the same time set again later warns again.
 */
package obvatia.forms.applicationaccess;

import java.awt.Component;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSMenuBar;
import obvatia.util.ABSResourceBundle;

/**
 * Timer task of the client and the stations: asks the application server whether a shutdown time
 * is set for its cluster and, when one is set (or it changed), warns the user once with that time.
 */
public class TaskCheckServerShutDownTime extends TimerTask {

	private static final Logger logger = Logger.getLogger(TaskCheckServerShutDownTime.class);

	private final Component parent;
	private final JABSMenuBar menuBar;
	/** The shutdown time the user was last warned of. */
	private Timestamp lastWarnedShutDownTime;

	public TaskCheckServerShutDownTime(Component parent, JABSMenuBar menuBar) {
		this.parent = parent;
		this.menuBar = menuBar;
	}

	public void run() {
		Timestamp shutDownTime;
		try {
			// A failing call is only logged and leaves lastWarnedShutDownTime unchanged, so a
			// later run can still warn.
			shutDownTime = ProxyAppServer.getInstance().getAppServerMgr().getServerShutDownTime();
		} catch (Exception e) {
			logger.warn("Server shutdown time could not be read", e);
			return;
		}
		if (shutDownTime == null) {
			lastWarnedShutDownTime = null;
			return;
		}
		if (shutDownTime.equals(lastWarnedShutDownTime)) {
			return;
		}
		lastWarnedShutDownTime = shutDownTime;
		// The time is formatted in the default locale's short date and time style and passed as
		// the pattern's first argument.
		final String message = MessageFormat.format(ABSResourceBundle.getBundle("MainFrame_Res").getString("msgServerShutDownAt"),
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(shutDownTime));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// an open menu would hide the message
				if (menuBar != null) {
					menuBar.closeAllOpenMenus();
				}
				JOptionPane.showMessageDialog(parent, message,
						ABSResourceBundle.getBundle("MainFrame_Res").getString("titleServerShutDown"), JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
