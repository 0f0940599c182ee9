/*
 * Shows a Swing window that displays a report server's log and running state and lets the user
 * start, stop, connect or cancel. It runs in one of two modes: it is built either with a server
 * manager (local mode) or with a console manager, and in that case the server manager can be
 * supplied later through setServerManager. The server pushes states and log entries through
 * showState, addMessage and processCallbackObjectsServerElements. These update the shared
 * guiState, the status bar and a log text area whose document keeps the text within line limits by
 * dropping the oldest lines. The Stop/Start button and window closing both ask the server for its
 * state, where 2 means started, before they act. Closing ends the process with System.exit unless
 * the user picks Cancel in the close dialog.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class FrameReportServer
		extends JFrame implements IReportServerUI {

	/**
	 * Separator placed between the timestamp and the message in log lines, and between the words
	 * of the window title.
	 */
	public static final String SP = " ";

	/**
	 * Loaded as an instance field initialiser, so it is ready before the constructors run jbInit
	 * and before the inner status bar reads its labels from it.
	 */
	ResourceBundle res = ResourceBundle.getBundle("FrameReportServer_Res");

	/**
	 * These preferred sizes share a height of 21 pixels and differ only in width. In this class
	 * TINY_FIELD sizes the state label, SHORT_3_FIELD sizes both buttons and MEDIUM_FIELD sizes
	 * the date label.
	 */
	public static final Dimension TINY_FIELD = new Dimension(50, 21);

	public static final Dimension SHORT_FIELD = new Dimension(100, 21);

	public static final Dimension SHORT_3_FIELD = new Dimension(80, 21);

	public static final Dimension MEDIUM_FIELD = new Dimension(150, 21);

	/**
	 * Whether the server is believed to be running. startStopServer re-reads it as
	 * getServerState() == 2 before each toggle, and closeServer reads it to decide whether to stop
	 * the server first.
	 */
	private boolean isStarted = false;

	private JPanel contentPane;
	private ABSReportServerStatusBar statusBar;
	private JPanel northPane = new JPanel();
	private JPanel centerPane = new JPanel();
	private JPanel southPane = new JPanel();
	private JPanel rightPane = new JPanel();
	private JPanel eastPane = new JPanel();
	private JLabel lblLog;
	private JABSTextArea logText;
	private JABSButton btnClearLog;
	private JABSButton btnStopStart;
	/**
	 * Time of the previous writeLifeSpanToLog call in milliseconds. A value of 0 means there has
	 * been no call yet, so the next lifespan prints as 00:00:00.
	 */
	private long lastTimeMilis = 0;
	private String serverVersion;
	/**
	 * Stays null in the console constructor until setServerManager supplies it. While it is null,
	 * startStopServer sends button presses to the console manager instead.
	 */
	private IReportServerMgr serverManager;
	/**
	 * Set only by the console constructor. startStopServer uses it to cancel or connect while no
	 * server manager is present.
	 */
	private MainUI consoleManager;

	/**
	 * Static, so it reflects whichever constructor ran last: true for the console constructor,
	 * false for the one that is given a server manager.
	 */
	private static boolean isRemoteServer = false;

	// for managing by oneself
	private FrameReportServer frameReportServer;

	/**
	 * The enterprise flag is read before init so that the title built in jbInit can include the
	 * edition. On a RemoteException the flag stays false.
	 */
	public FrameReportServer(IReportServerMgr serverManager, String serverVersion) {
		isRemoteServer = false;
		this.serverManager = serverManager;
		try {
			enterpriseModuleEnabled = serverManager.isEnterpriseModeEnabled();
		}
		catch (RemoteException ex) {
		}
		init(serverVersion);
	}

	/**
	 * No server manager exists yet, so jbInit skips showServerState and the button acts through
	 * the console manager until setServerManager is called.
	 */
	public FrameReportServer(MainUI consoleManager, String serverVersion) {
		isRemoteServer = true;
		this.consoleManager = consoleManager;
		init(serverVersion);
	}

	/**
	 * enableEvents lets processWindowEvent see window events and veto closing. Any exception while
	 * building or showing the frame is reported in a dialog instead of escaping the constructor.
	 */
	private void init(String serverVersion) {
		frameReportServer = this;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			this.serverVersion = serverVersion;
			jbInit();
			pack();
			centerFrame();
			show();
			setVisible(true);
			// Reset after the frame is shown so that the first writeLifeSpanToLog entry starts
			// from zero.
			lastTimeMilis = 0;
		}
		catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgStartErrors") + "!");
		}
	}

	/**
	 * Replaces the manager and refreshes the enterprise flag; a null manager leaves the flag as it
	 * was. The title is not rebuilt here.
	 */
	public void setServerManager(IReportServerMgr serverManager) {
		this.serverManager = serverManager;
		if (serverManager != null) {
			try {
				enterpriseModuleEnabled = serverManager.isEnterpriseModeEnabled();
			}
			catch (RemoteException ex1) {
			}
		}
	}

	/**
	 * Returns the frame stored by init, or null once closeConsoleAndServer has cleared it before
	 * exiting.
	 */
	public FrameReportServer getInstance() {
		return frameReportServer;
	}

	/**
	 * Lays out the session label at the top, the log in the centre, the Clear button on the right,
	 * and the status bar with the Stop/Start button along the bottom.
	 */
	private void jbInit() throws Exception {

		// The first title has no connection details; setTitle(String, int, String, String) can add
		// them later.
		setTitle();

		try {
			// If the icon is missing, the error is logged and the frame is still built.
			Image image = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
			setIconImage(image);
		}
		catch (Exception ex) {
			ExceptionHandler.handle(ex, "Cannot load icon abslogo.png");
		}

		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(new BorderLayout());

		lblLog = new JLabel();
		lblLog.setText(res.getString("titleSession"));

		logText = new JABSTextArea();
		logText.setEditable(false);
		logText.setBackground(new Color(255, 255, 239));
		// These limits drive StringDocument.insertString, which drops the oldest lines once the
		// line-break count would reach 1000.
		logText.setMaxLines(1000);
		logText.setMaxCharsPerLine(100);
		// Undoes the wrapping that JABSTextArea.init turns on, so long log lines scroll sideways
		// inside the scroll pane.
		logText.setLineWrap(false);
		logText.setBorder(BorderFactory.createEtchedBorder());
		logText.setFont(new java.awt.Font("Dialog", 0, 11));

		centerPane.setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(logText);
		scrollPane.setPreferredSize(new Dimension(600, 310));
		centerPane.add(scrollPane, BorderLayout.CENTER);

		// Created with false, so setText shows the label directly and the buttons stay
		// default-capable and reachable with Tab.
		btnClearLog = new JABSButton(false);
		btnClearLog.setText(res.getString("btnClear"));
		btnClearLog.setPreferredSize(SHORT_3_FIELD);
		btnClearLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logText.clearField();
			}
		});

		btnStopStart = new JABSButton(false);
		// The label starts as Stop. The show...State methods relabel it, but startStopServer
		// decides what to do by querying the server, not by reading this text.
		btnStopStart.setText(res.getString("btnStop"));
		btnStopStart.setPreferredSize(SHORT_3_FIELD);
		btnStopStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startStopServer();
			}
		});

		southPane.setLayout(new BorderLayout());
		rightPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		rightPane.add(btnStopStart);
		statusBar = new ABSReportServerStatusBar();
		southPane.add(statusBar, BorderLayout.CENTER);
		southPane.add(rightPane, BorderLayout.EAST);

		eastPane.setLayout(new VerticalFlowLayout());
		eastPane.add(btnClearLog);

		contentPane.add(lblLog, BorderLayout.NORTH);
		contentPane.add(centerPane, BorderLayout.CENTER);
		contentPane.add(southPane, BorderLayout.SOUTH);
		contentPane.add(eastPane, BorderLayout.EAST);

		// Runs when processWindowEvent passes the closing event on. closeServer stops a started
		// server through startStopServer and then exits.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeServer();
			}
		});

		// Only the local constructor has a manager this early.
		if (serverManager != null) {
			showServerState();
		}
	}

	/**
	 * In console mode, both the started flag and the display come from the state the server
	 * reports. In local mode the server is taken as started without asking it.
	 */
	public void showServerState() throws RemoteException {
		if (serverManager == null) {
			return;
		}
		if (isRemoteServer) {
			isStarted = serverManager.getServerState() == 2;
			showState(serverManager.getServerState());
		}
		else {
			isStarted = true;
		}
	}

	public void showStartedState() throws RemoteException {
		statusBar.showStateStart();
		btnStopStart.setText(res.getString("btnStop"));
	}

	/**
	 * Records the stop in the local area and also in the server's own log, followed by a blank
	 * entry. If that remote call fails, a dialog is shown and the display still switches to
	 * stopped.
	 */
	public void showStoppedState() throws RemoteException {
		writeMessage(res.getString("msgServerStopped"));
		if (serverManager != null) {
			try {
				serverManager.addToLog(res.getString("msgServerStopped"));
				serverManager.addToLog("");
			}
			catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, "Error. Connnection with server interrupted !", this);
			}
		}
		statusBar.showStateStop();
		btnStopStart.setText(res.getString("btnStart"));
	}

	/**
	 * The button text becomes Cancel, matching startStopServer, which calls
	 * consoleManager.cancel() while guiState is 4.
	 */
	public void showStateConnecting() {
		statusBar.showStateConnecting();
		btnStopStart.setText("Cancel");
	}

	/**
	 * The button text becomes Connect, matching startStopServer, which calls
	 * consoleManager.connect() while guiState is 5.
	 */
	public void showStateNotConnected() {
		statusBar.showStateNotConnected();
		btnStopStart.setText("Connect");
	}

	/**
	 * Center frame Components
	 */
	private void centerFrame() {
		// The frame size is first clamped to the screen, so the position is never negative. For a
		// 1920x1080 screen and an 800x400 frame, the location is (560, 340).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation( (screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * In log area write message from parameter
	 * @param logInfo String
	 */
	public void writeMessage(String logInfo) {
		// Each entry gets ABSUtil's date-time prefix and ends in a newline, so the text after the
		// last break is empty when StringDocument checks the per-line limit.
		String s2 = ABSUtil.getDateTime() + SP + logInfo + "\n";
		logText.append(s2);
		// Moving the caret to the end keeps the newest entry scrolled into view.
		logText.setCaretPosition(logText.getDocument().getLength());
		// Test builds also copy the entry to ExceptionHandler's log with a medium date-time stamp.
		if (MainReportServer.isTestVersion()) {
			ExceptionHandler.addToLog(getCurrentTime() + SP + logInfo);
		}
	}

	/**
	 * Prefixes msg with the time since the previous call and the current time, padded with dots so
	 * the messages line up. The result goes to the area and to ExceptionHandler's log.
	 */
	public void writeLifeSpanToLog(String msg) {
		String lifespan = "";
		long nowMs = System.currentTimeMillis();
		if (lastTimeMilis == 0) {
			lifespan = "00:00:00";
		}
		else {
			// Example: 65250 ms since the previous call gives diff 65, hours 0, minutes 1, seconds
			// 5 and milis 250, so lifespan is 1:5:250. The fields are not zero-padded.
			long diff = (nowMs - lastTimeMilis) / 1000l;
			long hours = diff / 3600l;
			long minutes = (diff - 3600 * hours) / 60;
			long seconds = diff - 60 * minutes - 3600 * hours;
			long milis = (nowMs - lastTimeMilis) - 3600 * hours * 1000 - 60 * minutes * 1000 - seconds * 1000;
			lifespan = "" + minutes + ":" + seconds + ":" + milis;
		}
		lastTimeMilis = nowMs;
		String currentTime = "";
		DateFormat df = DateFormat.getTimeInstance();
		Date date = new Date(nowMs);
		currentTime = df.format(date);
		// BEGIN messages are padded to 25 characters and all others to 26, so BEGIN lines get one
		// dot fewer.
		if (msg.startsWith("BEGIN")) {
			msg = ABSUtil.rightPad(lifespan + " " + "(" + currentTime + ")", 25, '.') + " " + msg;
		}
		else {
			msg = ABSUtil.rightPad(lifespan + " " + "(" + currentTime + ")", 26, '.') + " " + msg;
		}
		String s2 = msg + "\n";
		logText.append(s2);
		logText.setCaretPosition(logText.getDocument().getLength());
		msg = ABSUtil.rightPad(lifespan + " " + "(" + currentTime + ")", 26, '.') + " " + msg;
		ExceptionHandler.addToLog(msg);
	}

	/**
	 * Medium date and time in the default locale, used for the test-version log copies in
	 * writeMessage.
	 */
	public String getCurrentTime() {
		Calendar now = (Calendar.getInstance());
		DateFormat df =
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return df.format(now.getTime());
	}

	/**
	 * With no server manager, the button drives the console connection according to guiState: 4
	 * cancels, 5 connects, and any other value does nothing.
	 */
	private void startStopServer() {
		System.out.println("before startStopServer() " + isStarted);
		if (serverManager == null) {
			if (guiState == 4) {
				consoleManager.cancel();
			}
			else if (guiState == 5) {
				consoleManager.connect();
			}
			return;
		}
		cancelled = false;
		try {
			// The state is re-read from the server rather than taken from isStarted, so a server
			// that was started or stopped elsewhere is still toggled correctly.
			isStarted = serverManager.getServerState() == 2;
			if (isStarted) {
				serverManager.stopServer();
			}
			else {
				serverManager.startServer();
			}
			// Flipped only after the call returns. On failure isStarted still holds the queried
			// state, which selects the stop or start wording for the error message.
			isStarted = !isStarted;
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex,
			res.getString("msgError1") + " " +
			(isStarted ? res.getString("msgStop") : res.getString("msgStart")) + " " +
			res.getString("msgError2") + "!", this);
		}
	}

	////   MY   CLASSES   ////
	/**
	 * The ABSReportServerStatusBar Class
	 */
	class ABSReportServerStatusBar
			extends JPanel {
		/**
		 * Base height; the bar's maximum height is HEIGHT + 19, which is 40 pixels.
		 */
		private static final int HEIGHT = 21;
		private JLabel lblStarted;
		private JLabel lblDate;
		private JLabel lblABSLogo;

		/**
		 * Build errors are logged, leaving a partial bar rather than failing the whole frame.
		 */
		public ABSReportServerStatusBar() {
			try {
				jbinit();
			}
			catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		/* JBuilder bean initialisation */
		private void jbinit() {
			lblStarted = new JLabel();
			lblStarted.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			lblStarted.setText(res.getString("lblStarted"));
			lblStarted.setOpaque(true);
			lblStarted.setBackground(Color.green);
			lblStarted.setPreferredSize(TINY_FIELD);
			lblStarted.setBorder(BorderFactory.createLoweredBevelBorder());

			lblDate = new JLabel();

			// The date and week number are computed once here and are not refreshed while the
			// frame stays open.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			Calendar today = Calendar.getInstance();
			lblDate.setText("  " + df.format(today.getTime()) + "   " + res.getString("lblWeek") + " " + today.get(Calendar.WEEK_OF_YEAR));
			lblDate.setPreferredSize(MEDIUM_FIELD);
			lblDate.setBorder(BorderFactory.createLoweredBevelBorder());

			lblABSLogo = new JLabel();
			try {
				lblABSLogo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Statusbar.png"));
			}
			catch (Exception ex1) {
				ExceptionHandler.handle(ex1, "Cannot load icon Statusbar.png");
			}
			lblABSLogo.setBorder(BorderFactory.createLoweredBevelBorder());

			this.setLayout(new GridBagLayout());
			this.setMaximumSize(new Dimension(800, HEIGHT + 19));
			// Only lblDate has horizontal weight, so it takes any spare width. Each label gets 50
			// extra pixels of internal width from ipadx.
			this.add(lblStarted, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 50, 0));
			this.add(lblDate, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 50, 0));
			// A gridwidth of 0 equals GridBagConstraints.REMAINDER, which makes the logo the last
			// cell in the row.
			this.add(lblABSLogo, new GridBagConstraints(2, 0, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 50, 0));
		}

		/**
		 * The connecting and not-connected states use fixed English text, while the stopped and
		 * started labels come from the resource bundle.
		 */
		public void showStateConnecting() {
			lblStarted.setText("Connecting");
			lblStarted.setBackground(Color.yellow);
		}

		public void showStateNotConnected() {
			lblStarted.setText("Not connected");
			lblStarted.setBackground(Color.gray);
		}

		public void showStateStop() {
			lblStarted.setText(res.getString("lblStopped"));
			lblStarted.setBackground(Color.gray);
		}

		public void showStateStart() {
			lblStarted.setText(res.getString("lblStarted"));
			lblStarted.setBackground(Color.green);
		}
	}

	/**
	 * Custom JABSTextArea Class
	 * @see javax.swing.JTextArea
	 */
	public class JABSTextArea
			extends JTextArea {

		// start bgcolor
		Color bgColor;

		/**
		 * Max. No. of chars for the field
		 */
		protected int noOfChars = 0;

		/**
		 * Per-line and line-count limits used by setText and checkText. The frame's jbInit
		 * overrides both defaults with 100 and 1000.
		 */
		int maxChars = 300;
		int maxLines = 20;

		/**
		 * Constructs a new TextArea.
		 */
		public JABSTextArea() {
			super();
			init();
		}

		/**
		 * Constructs a new TextArea with the specified text displayed.
		 *
		 * @param text the text to be displayed
		 */
		public JABSTextArea(String text) {
			super(text);
			init();
		}

		/**
		 * Constructs a new empty TextArea with the specified number of rows and
		 * columns.
		 *
		 * @param rows    the number of rows
		 * @param columns the number of columns
		 */
		public JABSTextArea(int rows, int columns) {
			super(rows, columns);
			init();
		}

		/**
		 * Constructs a new TextArea with the specified text and number of rows and
		 * columns.
		 *
		 * @param text    the text to be displayed
		 * @param rows    the number of rows
		 * @param columns the number of columns
		 */
		public JABSTextArea(String text, int rows, int columns) {
			super(text, rows, columns);
			init();
		}

		public JABSTextArea(Document doc) {
			super(doc);
			init();
		}

		public JABSTextArea(Document doc, String text, int rows, int columns) {
			super(text, rows, columns);
			init();
		}

		/**
		 * Sets the maximum No. of chars for this field
		 * @param maxLength The maximum No. of chars for this field
		 */
		public void setNoOfChars(int maxLength) {
			noOfChars = maxLength;
		}

		/**
		 * The No. of chars for this field
		 * @return The No. of chars for this field
		 */
		public int getNoOfChars() {
			return noOfChars;
		}

		/**
		 * Every constructor ends here, after the superclass has installed the model.
		 */
		private void init() {
			setLineWrap(true);
			setMargin(new Insets(0, 3, 0, 0));
			// Borrows a text field's border; the frame's jbInit later replaces it with an etched
			// border for the log.
			setBorder(new JTextField().getBorder());

			// For each key that isKeyValid accepts, listeners are told of a text change with old
			// value null and new value something.
			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					int code = e.getKeyCode();
					if (isKeyValid(e)) {
						firePropertyChange("text", null, "something");
					}
				}
			});

			// Captured when the area is constructed; setEnabled(true) restores this colour.
			bgColor = getBackground();
			Color fgColor = getForeground();
			// Disabled text keeps the normal foreground colour.
			setDisabledTextColor(fgColor);

			// Plain Tab moves focus forward and Shift+Tab moves it back, replacing the text area
			// defaults, so a Tab press moves focus instead of being typed into the area.
			Set<KeyStroke> forwardTraversalKeys = new HashSet<KeyStroke>();
			forwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
			setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
														forwardTraversalKeys);

			Set<KeyStroke> backwardTraversalKeys = new HashSet<KeyStroke>();
			backwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.
					VK_TAB, InputEvent.SHIFT_MASK));
			setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
														backwardTraversalKeys);

		}

		/**
		 * Delete is always reported as handled and fires the same text change as keyPressed. For
		 * every other key the result of the normal binding is returned.
		 */
		public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			boolean retVal = super.processKeyBinding(ks, e, condition, pressed);

			int code = e.getKeyCode();

			if (code == KeyEvent.VK_DELETE) {
				firePropertyChange("text", null, "something");
				return true;
			}
			return retVal;
		}

		/**
		 * Model initialization
		 * @return The default model for the field
		 */
		protected Document createDefaultModel() {
			// Installed as the model for the constructors that do not take a Document. isKeyValid
			// casts getDocument() to this type.
			return new StringDocument();
		}

		/**
		 * Decides whether a key press may change the text. Action keys, lone Shift, Alt or Ctrl
		 * presses, Escape, Enter and Tab are rejected, Backspace is accepted, and any other key
		 * depends on the document's character limit.
		 */
		public boolean isKeyValid(KeyEvent e) {

			if (e.isActionKey()) {
				return false;
			}

			if ( (e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_SHIFT)) {
				return false;
			}

			if ( (e.isAltDown() && e.getKeyCode() == KeyEvent.VK_ALT)) {
				return false;
			}

			if ( (e.isControlDown()) &&
					(KeyEvent.getKeyText(e.getKeyCode()).equals("Ctrl"))) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				return true;
			}

			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				return false;
			}

			StringDocument doc = (StringDocument) getDocument();
			return doc.isKeyValid(e);
		}

		public void setMaxCharsPerLine(int maxChars) {
			this.maxChars = maxChars;
		}

		public void setMaxLines(int maxLines) {
			this.maxLines = maxLines;
		}

		/**
		 * Null is passed straight through. Otherwise each whitespace character that is not a space
		 * character, such as a newline or a tab, is kept and starts a new line. Characters past
		 * maxChars on a line are skipped: with maxChars 3, "abcde\nxy" becomes "abc\nxy".
		 */
		public void setText(String text) {
			if (text == null) {
				super.setText(null);
				return;
			}

			StringBuilder result = new StringBuilder("");
			int nrlines = 0;
			int nrcharsperline = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c) && ! (Character.isSpaceChar(c))) { // an enter or a tab
					result.append(String.valueOf(c));
					nrlines++;
					nrcharsperline = 0;
				}
				else {
					// Lines beyond maxLines keep their breaks but lose their characters, because
					// the break branch appends unconditionally.
					if (nrcharsperline < maxChars && nrlines <= maxLines) {
						result.append(String.valueOf(c));
					}
					nrcharsperline++;
				}
			}
			super.setText(result.toString());
		}

		/**
		 * Counts breaks as setText does but measures only the characters after the last break. The
		 * text passes when there are fewer than maxLines breaks and that final segment has at most
		 * maxChars characters. With maxLines 1000, the text may hold up to 999 breaks.
		 */
		public boolean checkText(String str) {
			int nrlines = 0;
			int nrcharsperline = 0;
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (Character.isWhitespace(c) && ! (Character.isSpaceChar(c))) { // an enter or a tab
					nrlines++;
					nrcharsperline = 0;
				}
				else {
					nrcharsperline++;
				}
			}
			if (nrlines < maxLines && nrcharsperline <= maxChars) {
				return true;
			}
			return false;
		}

		protected class StringDocument
				extends PlainDocument {

			/**
			 * Applies the line limits first, then the optional total character limit noOfChars,
			 * before inserting.
			 */
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				String currentText = getText(0, getLength());
				String beforeOffset = currentText.substring(0, offs);
				String afterOffset = currentText.substring(offs, currentText.length());
				String proposedResult = beforeOffset + str + afterOffset;

				// The whole proposed text after the insert is checked against the line and
				// per-line limits. An insert at the end first drops the oldest lines while the
				// line limit is broken, so the newest log lines are shown; an insert that still
				// breaks them is dropped in full, not cut short.
				while (!checkText(proposedResult) && offs == getLength() && getDefaultRootElement().getElementCount() > 1) {
					// getEndOffset includes the line's newline, so the whole first line and its
					// break are removed.
					int firstLineEnd = getDefaultRootElement().getElement(0).getEndOffset();
					remove(0, firstLineEnd);
					// Shifting offs by the removed length keeps it equal to the new document
					// length, so the end-insert condition of the loop still holds on the next
					// pass.
					offs -= firstLineEnd;
					// Rebuilt as the remaining text plus str, which is right because offs is at
					// the end.
					proposedResult = getText(0, getLength()) + str;
				}
				if (!checkText(proposedResult)) {
					return;
				}

				// A noOfChars of 0 or less means no limit. When the field is already full, it
				// beeps and inserts nothing.
				if (getNoOfChars() > 0 && getLength() >= getNoOfChars()) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}

				// Example: with noOfChars 10 and length 7, inserting abcde keeps only abc and
				// beeps.
				if (getNoOfChars() > 0 && str != null &&
						getLength() + str.length() > getNoOfChars()) {
					int reqLen = getNoOfChars() - getLength();
					str = str.substring(0, reqLen);
					Toolkit.getDefaultToolkit().beep();
				}

				super.insertString(offs, str, a);
			}

			/**
			 * Ctrl+V is let through even when the field is full, leaving insertString to trim or
			 * reject the pasted text. Other keys pass only while there is room or no limit is set.
			 */
			public boolean isKeyValid(KeyEvent e) {
				if ( (e.isControlDown()) &&
						(e.getKeyCode() == KeyEvent.VK_V)) {
					return true;
				}

				if (getNoOfChars() <= 0 || getLength() < getNoOfChars()) {
					return true;
				}

				return false;
			}

			protected void postRemoveUpdate(DefaultDocumentEvent chng) {
				super.postRemoveUpdate(chng);
			}
		}

		/**
		 * Clear field content
		 */
		public void clearField() {
			// Goes through the limited setText with empty text.
			setText("");
		}

		/**
		 * When disabled, the background is the look and feel's ScrollBar.foreground with each
		 * channel raised by 25 and capped at 255. For example, 200 becomes 225, 229 becomes 254,
		 * and 230 or above becomes 255.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (!enabled) {
				Color color = UIManager.getColor("ScrollBar.foreground");
				int red = color.getRed();
				int green = color.getGreen();
				int blue = color.getBlue();
				int new_red = red < 230 ? red + 25 : 255;
				int new_green = green < 230 ? green + 25 : 255;
				int new_blue = blue < 230 ? blue + 25 : 255;
				setBackground(new Color(new_red, new_green, new_blue));
			}
			else {
				setBackground(bgColor);
			}
		}
	}

	/**
	 * A button that can hold back its label for toolbar use. In toolbar mode setText only stores
	 * the text, and setABSText or removeABSText show or clear it.
	 */
	class JABSButton
			extends JButton {

		/**
		 * Returned by isFocusTraversable; the toolbar constructor clears it so that Tab skips
		 * toolbar buttons.
		 */
		private boolean isTABTraverseable = true;
		private boolean withinToolBar = false;
		private String text = "";
		/**
		 * Fixed margins that getInsets returns only in toolbar mode.
		 */
		private Insets insets = new Insets(5, 5, 6, 5);

		public JABSButton() {
			super();
			setFocusPainted(false);
		}

		/**
		 * Constructs a new JABSButton, optionally for use in a JToolBar
		 */
		public JABSButton(boolean withinToolBar) {
			super();
			this.withinToolBar = withinToolBar;
			setFocusPainted(false);
			setDefaultCapable(!withinToolBar);
			setTABTraverseable(!withinToolBar);
		}

		/**
		 * this() leaves withinToolBar false, so the text is shown at once.
		 */
		public JABSButton(String text) {
			this();
			setText(text);
		}

		public void setTABTraverseable(boolean b) {
			isTABTraverseable = b;
		}

		public boolean isFocusTraversable() {
			return isTABTraverseable;
		}

		public void setText(String text) {
			if (withinToolBar) {
				this.text = text;
			}
			else {
				super.setText(text);
			}
		}

		public void setABSText() {
			super.setText(text);
		}

		public void removeABSText() {
			super.setText("");
		}

		public String getABSText() {
			return text;
		}

		/**
		 * Unlike the constructor, this does not change Tab traversal.
		 */
		public void setWithinToolBar(boolean b) {
			withinToolBar = b;
			setDefaultCapable(!withinToolBar);
		}

		public boolean isWithinToolBar() {
			return withinToolBar;
		}

		public Insets getInsets() {
			if (withinToolBar && insets != null) {
				return insets;
			}
			else {
				return super.getInsets();
			}
		}
	}


	/**
	 * Only the closing event is intercepted. The default handling, including the window listener,
	 * runs only if closeConsoleAndServer does not return false.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() != WindowEvent.WINDOW_CLOSING) {
			super.processWindowEvent(e);
			return;
		}
		if (!closeConsoleAndServer()) {
			return;
		}
		super.processWindowEvent(e);
	}

	/**
	 * Stops a started server through startStopServer, which re-reads the state first, then ends
	 * the process.
	 */
	public void closeServer() {
		if (isStarted) {
			startStopServer();
		}
		System.exit(0);
	}

	/**
	 * Reports the mode of the frame constructed last.
	 */
	public static boolean isRemoteServer() {
		return isRemoteServer;
	}

	private boolean confirmCloseServer() {
		return true;
	}

	/**
	 * Returns false to keep the window open. Once the flow reaches the closeConsole step, it ends
	 * the process with System.exit.
	 */
	private boolean closeConsoleAndServer() {
		boolean closeServer = false;
		boolean closeConsole = false;
		if (isRemoteServer) {
			closeConsole = true;
			// While the console is connecting or not connected, the server is not asked and is
			// left as it is.
			if (guiState == 5 ||
					guiState == 4) {
			} // do nothing
			else {
				int serverState = -1;
				try {
					// A failed query leaves -1, so the user is asked only when the server reports
					// 2, started.
					serverState = serverManager.getServerState();
				}
				catch (Exception ex) {
				}
				if (serverState == 2) {
					Object[] options = {
							res.getString("btnYes"), res.getString("btnNo"),
							res.getString("btnCancel")};
					// No is the preselected option. Closing the dialog returns
					// JOptionPane.CLOSED_OPTION, which matches no case, so the console closes and
					// the server keeps running.
					switch (JOptionPane.showOptionDialog(this,
							res.getString("msgAskCloseAlsoServer"),
							getAppName(),
							JOptionPane.
							YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, options, options[1])) {
						case (0): // Yes
							closeServer = confirmCloseServer();
							break;
						case (1): // No
							closeServer = false;
							break;
						case (2): // Cancel
							return false;
					}
				}
				else {
					closeServer = false;
				}
			}
		}
		else {
			// In local mode, closing the window also stops the server once confirmCloseServer
			// agrees.
			closeConsole = true;
			closeServer = confirmCloseServer();
			if (!closeServer) {
				return false; // return from here
			}
		}
		try {
			// The disconnect notice is written to the server log only when the console is
			// connected; any failure is ignored.
			if (closeConsole && isRemoteServer && guiState != 5) {
					String s = "GUI console disconnected from Report Server " +
							MainUI.getInstance().getReportServerName();
					System.out.println(s);
					serverManager.addToLog(s);
			}
		}
		catch (Exception ex) {
		}

		if (closeServer) {
			try {
				serverManager.stopServer();
			}
			catch (RemoteException ex) {
				JOptionPane.showMessageDialog(this,
					res.getString("msgServerCannotStop"));
			}
		}
		if (closeConsole) {
			try {
				// Detaches this frame from the server and unexports it from RMI before exiting;
				// failures are ignored because the process ends right after.
				serverManager.setServerUI(null);
				UnicastRemoteObject.unexportObject(this, true);
			}
			catch (Exception ex) {
			}
			frameReportServer = null;
			serverManager = null;
			System.exit(0);
		}
		return true;
	}

	private boolean cancelled = false;

	/**
	 * Builds the initial title without connection details; any exception is ignored.
	 */
	private void setTitle() {
		try {
			setTitle(null, -1, null, null);
		}
		catch (Exception ex) {
		}
	}

	private String getAppName() {
		String str = "ABSSolute";
		if (enterpriseModuleEnabled) {
			str += SP + "Enterprise Edition";
		}
		return str;
	}

	/**
	 * Without a host, the title is the app name, the version caption, a dash and the version. With
	 * a host it also gains host, port, database SID and user, each after a colon.
	 */
	public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) throws RemoteException {
		String title = getAppName() + SP + res.getString("titleServerVersion") +
				SP + "-" + SP + serverVersion;
		if (hostName != null) {
			title += ":" + hostName + ":" + portNumber + ":" + dbSID + ":" + dbUser;
		}
		super.setTitle(title);
	}

	/**
	 * Maps server states to the display: 0 stopped, 2 started, 4 connecting, 5 not connected. Only
	 * 4, 5 and 6 are stored in guiState here, and any other value is ignored.
	 */
	public void showState(int state) throws RemoteException {
		try {
			switch (state) {
				case 0: { // stopped
					showStoppedState();
					break;
				}
				case 2: { // started
					showStartedState();
					break;
				}
				case 4: { // connecting
					guiState = state;
					showStateConnecting();
					break;
				}
				case 5: { // not connected
					guiState = state;
					showStateNotConnected();
					break;
				}
				// State 6 only records guiState and leaves the display unchanged.
				case 6: {
					guiState = state;
					break;
				}
			}
		}
		catch (RemoteException ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/**
	 * The entry goes to the area with a timestamp, and unchanged to ExceptionHandler's log.
	 */
	public void addMessage(String msg) throws RemoteException {
		writeMessage(msg);
		ExceptionHandler.addToLog(msg);
	}

	/**
	 * The last connection-related state from showState or from callbacks. It starts at 5, not
	 * connected, so the first button press connects.
	 */
	private int guiState = 5;
	private boolean enterpriseModuleEnabled;

	/**
	 * The display is refreshed only when the reported state differs from guiState, so repeated
	 * callbacks do not repeat the stopped message. Each new log entry is then appended in the
	 * order received.
	 */
	public void processCallbackObjectsServerElements(ICallbackObjectReportServerElements callbackObjectReportServerElements) throws
			RemoteException {
		int currentState = guiState;
		if (currentState != callbackObjectReportServerElements.getReportServerState()) {
			guiState = callbackObjectReportServerElements.getReportServerState();
			showState(guiState);
		}

		ArrayList updatedLogEntries = callbackObjectReportServerElements.
				getLogs();
		// A null list means there are no new entries.
		if (updatedLogEntries != null) {
			Iterator it = updatedLogEntries.iterator();
			while (it.hasNext()) {
				String logEntry = (String) it.next();
				addMessage(logEntry);
			}
		}
	}
}
