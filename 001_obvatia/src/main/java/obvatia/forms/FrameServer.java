/*
 * Builds the Swing window of the application server and keeps it current: a two-second Swing timer
 * calls refresh, which reads the state, the logged-in users and the messages from the ServerMgr
 * singleton and the connection count from the AppServer. showServer creates the single instance on
 * the event thread, so getInstance returns null until that task has run. The buttons open
 * DlgAdminTool with database settings from Main.settings, open a LogViewer on a file picked from
 * the log folder, or stop the server and end the JVM. The remote flag is static and changes only
 * through setRemoteServer, which MainUI calls.
 */
package obvatia.forms;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The window of the running application server: its state, the sessions logged in, its
 * messages, and the administrator's tools (admin tool, log viewer), and the stop.
 */
public class FrameServer extends JFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only inside the invokeLater task of showServer; a second showServer call replaces it
	 * with a new window.
	 */
	private static FrameServer instance = null;
	/** The window works on a server of another machine (through the remote bridge). */
	private static boolean remoteServer = false;

	private final AppServer appServer;
	private final JLabel state = new JLabel();
	private final DefaultListModel<String> sessions = new DefaultListModel<String>();
	private final DefaultListModel<String> messages = new DefaultListModel<String>();

	private FrameServer(AppServer appServer)
	{
		super("Application server " + appServer.getApplicationServerName() + ":" + appServer.getApplicationServerPort());
		this.appServer = appServer;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(state, BorderLayout.NORTH);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(new JList<String>(sessions)), new JScrollPane(new JList<String>(messages)));
		split.setResizeWeight(0.4);
		getContentPane().add(split, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton admin = new JButton("Admin tool");
		admin.addActionListener(e -> openAdminTool());
		buttons.add(admin);
		JButton logs = new JButton("Log viewer");
		logs.addActionListener(e -> openLog());
		buttons.add(logs);
		JButton stop = new JButton("Stop server");
		stop.addActionListener(e -> stopServer());
		buttons.add(stop);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// The close box of the window does nothing, so the server keeps running; stopping goes
		// through stopServer and its confirmation.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(800, 600);
		// Fires every 2000 ms on the event thread, so refresh may change the Swing models without
		// further hand-off; the direct refresh below fills the window before the first tick.
		new Timer(2000, e -> refresh()).start();
		refresh();
	}

	public static FrameServer getInstance()
	{
		return instance;
	}

	public static boolean isRemoteServer()
	{
		return remoteServer;
	}

	/**
	 * Set by the remote administration program (MainUI).
	 */
	static void setRemoteServer(boolean remote)
	{
		remoteServer = remote;
	}

	/**
	 * Opens the window of the server.
	 */
	public static void showServer(AppServer appServer)
	{
		SwingUtilities.invokeLater(() -> {
			instance = new FrameServer(appServer);
			instance.setVisible(true);
		});
	}

	private void refresh()
	{
		ServerMgr mgr = ServerMgr.getInstance();
		// Server state 0 reads as Running and any other value as Stopped.
		state.setText((mgr.getServerState() == 0 ? "Running" : "Stopped") + " - " + appServer.getActiveConnectionsCount() + " connection(s)");
		sessions.clear();
		// The session list is rebuilt from scratch on each tick, as "id: name" lines, with the
		// user map locked while it is walked.
		synchronized (mgr.getUsers())
		{
			for (Map.Entry<Long, String> e : mgr.getUsers().entrySet())
				sessions.addElement(e.getKey() + ": " + e.getValue());
		}
		ArrayList<String> m;
		synchronized (mgr.getMessages())
		{
			// The messages are copied under their lock, and only the entries beyond the count
			// already shown are appended, so the list is treated as append-only: with 5 shown and
			// 7 in the copy, entries 5 and 6 are added.
			m = new ArrayList<String>(mgr.getMessages());
		}
		for (int i = messages.size(); i < m.size(); i++)
			messages.addElement(m.get(i));
	}

	private void openAdminTool()
	{
		try
		{
			// DBSID defaults to an empty string and DBServerName to localhost; DBUser and
			// DBPassword have no default and may be null.
			new DlgAdminTool(this, Main.settings.getProperty("DBSID", ""), Main.settings.getProperty("DBUser"), Main.settings.getProperty("DBPassword"),
					Main.settings.getProperty("DBServerName", "localhost"));
		}
		catch (Exception e)
		{
			// A failure to open the dialog is logged and shown to the user, and the window stays
			// open.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void openLog()
	{
		// The chooser starts in the LogFolder setting, or in a relative "log" folder when it is
		// unset; cancelling opens nothing.
		JFileChooser fc = new JFileChooser(new File(Main.settings.getProperty("LogFolder", "log")));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			new LogViewer(this, fc.getSelectedFile().getPath());
	}

	private void stopServer()
	{
		if (JOptionPane.showConfirmDialog(this, "Stop the application server?", getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try
		{
			// The server is shut down before state 1 is recorded; if shutDown throws, the state is
			// not set, the error is only logged, and the process still exits below.
			appServer.shutDown();
			ServerMgr.getInstance().setServerState(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		dispose();
		// Ends the whole JVM, together with anything else running in it.
		System.exit(0);
	}
}
