/*
 * Takes a TCP port on the loopback address as a lock for the workstation and keeps the socket in a
 * static field for the life of the process, so the port stays held until the process ends.
 */
package obvatia.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JOptionPane;

/**
 * Lets one client run on a workstation only: the first one holds the port of the settings
 * (PortUniqueClient) on this machine; a second one finds it taken, says so and ends.
 */
public class UniqueInstanceMonitor {

	private static ServerSocket socket;

	private UniqueInstanceMonitor() {
	}

	public static void monitor(String port, Component parent) {
		monitor(port, parent, null);
	}

	public static synchronized void monitor(String port, Component parent, IABSDialogError errorDlg) {
		// Once the port is held, repeat calls in the same process do nothing.
		if (socket != null)
			return;
		try {
			// The code never calls accept; the socket only occupies the port, and a port text that
			// is not a number makes parseInt throw NumberFormatException.
			socket = new ServerSocket(Integer.parseInt(port.trim()), 1, InetAddress.getLoopbackAddress());
		}
		catch (IOException e) {
			String msg = "The program is already running on this workstation (port " + port + " in use).";
			ExceptionHandler.addToLog(msg);
			if (errorDlg != null)
				errorDlg.showError(parent, msg, e.getMessage());
			else if (!GraphicsEnvironment.isHeadless())
				JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
			// Ends the process with code 0 after the message.
			System.exit(0);
		}
	}
}
