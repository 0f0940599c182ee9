/*
 * Starts a stand-alone administration program for a server on another machine. main first
 * connects: it looks up the server's remote bridge over RMI, wraps it in an invoker and builds an
 * IServerMgr proxy whose calls go through the bridge. That proxy is kept in a static field for
 * getServerManager, and FrameServer is marked as remote. Only after that does main open a small
 * frame on the event thread and the DlgAdminTool on it.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IRemoteBridgeClientInvoker;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The administrator's tools for a server on another machine: connects to its remote bridge
 * (arguments: host, RMI port, database SID, user, password, database host) and opens the admin
 * tool on it.
 */
public class MainUI
{
	private static IServerMgr serverManager = null;

	/**
	 * The server manager of the server this program is connected to.
	 */
	public static IServerMgr getServerManager()
	{
		return serverManager;
	}

	/**
	 * Connects to the remote bridge of the server.
	 */
	public static void connect(String host, int port) throws NamingException
	{
		final IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridge(true, host, port);
		IRemoteBridgeClientInvoker invoker = new IRemoteBridgeClientInvoker()
		{
			public RemoteInvocationResult invoke(RemoteInvocation inv) throws Exception
			{
				// Every proxy call reaches the bridge as one RemoteInvocation, and its result is
				// returned unchanged.
				return bridge.invoke(inv);
			}
		};
		serverManager = (IServerMgr) ProxyAppServer.createProxy(IServerMgr.class, invoker, null);
		FrameServer.setRemoteServer(true);
	}

	public static void main(String[] args) throws Exception
	{
		String host = (args.length > 0) ? args[0] : "localhost";
		// The host defaults to localhost and the port to 1099; a non-numeric port ends main with
		// NumberFormatException before any window opens.
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 1099;
		connect(host, port);
		SwingUtilities.invokeLater(() -> {
			try
			{
				JFrame frame = new JFrame("Administration of " + host + ":" + port);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(300, 100);
				frame.setVisible(true);
				// Missing database arguments become empty strings, and the database host defaults
				// to the server host.
				new DlgAdminTool(frame, (args.length > 2) ? args[2] : "", (args.length > 3) ? args[3] : "", (args.length > 4) ? args[4] : "",
						(args.length > 5) ? args[5] : host);
			}
			catch (Exception e)
			{
				// A failure to open the admin tool ends the program with status 1.
				e.printStackTrace();
				System.exit(1);
			}
		});
	}
}
