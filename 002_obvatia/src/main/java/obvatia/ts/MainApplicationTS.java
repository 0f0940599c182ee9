/*
 * Base frame with a title label, an optional header, a CardLayout of screens and a numeric keypad
 * on the east side. Subclasses build the header and the screens in createHeaderPanel and
 * createContent, both called from initialize, and register each screen with addScreen. showScreen
 * moves the keypad and its listener from the old screen to the new one, flips the card and then
 * applies the mode and the parameters. complete registers the frame and shows it, and closing the
 * window goes through windowClosing. The last frame constructed is kept in a static field for
 * getInstance.
 */
package obvatia.ts;

import obvatia.ABSTSApplication;
import obvatia.bl.VersionEnum;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * Frame of the touch-screen programs that work on one data object (a weighing ticket, a mat storage
 * action, ...): a title, the header that shows the data object, the screens numbered in the order they are
 * added (from 1), and the numeric keypad.
 */
public abstract class MainApplicationTS extends JFrame implements WindowListener, IMainApplicationTS {

	/**
	 * Set by the constructor, so it holds the most recently created frame; it is null until one is
	 * made.
	 */
	private static MainApplicationTS instance;

	private ABSResourceBundle res;

	protected JABSFaddingLabel titleLabel;
	protected HeaderPanelTS headerPanel;
	protected KeypadNumeric keypad;

	/** number of the screen shown, 0 before the first */
	protected int currentScreenNo;

	private IScreenTS currentScreen;
	/**
	 * Maps the screen number to the screen; addScreen derives the next number from the map's size,
	 * which holds as long as entries are only added.
	 */
	private Hashtable<Integer, IScreenTS> allScreens = new Hashtable<Integer, IScreenTS>();
	private CardLayout cardLayout;
	private JPanel screenPanel;

	private Object dataObject;
	/**
	 * Read by displayScreen; showScreen(ID) passes mode 0 instead of this value.
	 */
	private int mode;
	private String title = null;
	private String version = null;

	static {
		// Set in the static initializer so it takes effect before any sort runs; it makes
		// java.util.Arrays use the legacy merge sort for object sorts instead of TimSort.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
	}

	/**
	 * The frame of the running program.
	 */
	public static MainApplicationTS getInstance() {
		return instance;
	}

	public MainApplicationTS() {
		instance = this;
	}

	/**
	 * Builds the frame: title, header, screens and keypad.
	 */
	protected void initialize() {
		titleLabel = new JABSFaddingLabel();
		titleLabel.setFont(TSSettings.TITLE_LABEL_FONT);

		// Built before the layout below, which adds the header only when the subclass returns one.
		headerPanel = createHeaderPanel();

		cardLayout = new CardLayout();
		screenPanel = new JPanel(cardLayout);
		keypad = new KeypadNumeric();

		JPanel north = new JPanel(new BorderLayout());
		north.add(titleLabel, BorderLayout.NORTH);
		if (headerPanel != null) {
			north.add(headerPanel, BorderLayout.CENTER);
		}
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(screenPanel, BorderLayout.CENTER);
		getContentPane().add(keypad, BorderLayout.EAST);

		// Called after the panels exist, because addScreen puts each screen into screenPanel.
		createContent();

		addWindowListener(this);
		// Swing itself does not close the window; windowClosing decides whether to ask for
		// confirmation and exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pack();
	}

	/**
	 * @return the header that shows the data object
	 */
	protected abstract HeaderPanelTS createHeaderPanel();

	/**
	 * Adds the screens of the program.
	 */
	protected abstract void createContent();

	public abstract KeypadNumeric getKeypad();

	public abstract IScreenTS getScreen(int ID);

	/**
	 * Adds the screen under the next number (the first screen is 1).
	 */
	protected void addScreen(IScreenTS screen) {
		// The first screen gets 1 (size 0 + 1) and the third gets 3; the number is also the
		// screen's card name in screenPanel.
		int ID = allScreens.size() + 1;
		screen.setTSParent(this);
		screen.setScreenNumber(ID);
		allScreens.put(ID, screen);
		// The cast requires every screen to be a JPanel.
		screenPanel.add((JPanel) screen, String.valueOf(ID));
	}

	/**
	 * Shows the screen with the number in the frame's mode.
	 */
	public void displayScreen(int ID) throws ServerArchipelException {
		// Only this entry point checks the number; it then shows the screen in the frame's stored
		// mode.
		if (!allScreens.containsKey(ID)) {
			throw new ServerArchipelException("Screen " + ID + " does not exist", "");
		}
		showScreen(ID, mode, null);
	}

	public void showScreen(int ID, int mode, HashMap params) {
		// The old screen loses the keypad listener before it gives up the keypad and is closed, so
		// no text reaches a closed screen.
		if (currentScreen != null) {
			keypad.removeKeypadListener(currentScreen);
			currentScreen.removeKeyadNumeric(keypad);
			currentScreen.close();
		}
		// Text left over from the previous screen is dropped.
		keypad.clear();
		IScreenTS screen = allScreens.get(ID);
		currentScreen = screen;
		currentScreenNo = ID;
		// The keypad is put into the new screen before the card is shown and the frame is
		// validated, so it is laid out in its new place.
		screen.addKeyadNumeric(keypad);
		cardLayout.show(screenPanel, String.valueOf(ID));
		validate();
		repaint();
		// Registered after the switch, so the new screen receives the next Enter.
		keypad.addKeypadListener(screen);
		// A frame title "Scale" and a screen title "Tare" give the label "Scale - Tare".
		if (screen.getTitle() != null) {
			titleLabel.setText(title + " - " + screen.getTitle());
		} else {
			titleLabel.setText(title);
		}
		// The mode comes before setInitialMode, and both come before the parameters, so the
		// setters run on a screen that is already prepared.
		screen.setMode(mode);
		screen.setInitialMode();
		if (params != null) {
			// Each key is a property name: "ticketId" calls setTicketId on the screen.
			for (Iterator it = params.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				setField(screen, key, params.get(key));
			}
		}
	}

	public void showScreen(int ID, int mode) {
		showScreen(ID, mode, null);
	}

	public void showScreen(int ID) {
		showScreen(ID, 0);
	}

	/**
	 * Calls the screen's setter of the parameter (setName(value); Integer, Boolean and Long values as int,
	 * boolean and long).
	 */
	private void setField(Object screen, String paramName, Object paramValue) {
		// A null value is skipped, since its class can't select a setter.
		if (paramValue == null) {
			return;
		}
		try {
			Class paramClass = paramValue.getClass();
			// Integer, Boolean and Long values are looked up as int, boolean and long parameters,
			// so the screen's setter has to take the primitive type. Any other value matches only
			// a public setter of its exact class, because getMethod does no widening.
			if (paramValue instanceof Integer) {
				paramClass = Integer.TYPE;
			} else if (paramValue instanceof Boolean) {
				paramClass = Boolean.TYPE;
			} else if (paramValue instanceof Long) {
				paramClass = Long.TYPE;
			}
			// "count" gives "setCount"; an empty name throws from charAt and ends in the dialog
			// below.
			String methodName = "set" + Character.toUpperCase(paramName.charAt(0)) + paramName.substring(1);
			screen.getClass().getMethod(methodName, new Class[] { paramClass }).invoke(screen, new Object[] { paramValue });
		} catch (Exception ex) {
			// A missing or failing setter is reported in a dialog, and the loop in showScreen goes
			// on with the remaining parameters.
			ExceptionHandler.handleWithDialog(ex, "Method set: " + paramName);
		}
	}

	public IScreenTS getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Text typed on the keypad or read from a device goes to the screen shown.
	 */
	public void keypadTextEntered(String text) {
		// Ignored until the first screen is shown.
		if (currentScreen != null) {
			currentScreen.keypadTextEntered(text);
		}
	}

	/**
	 * The data object the program works on; the header shows it.
	 */
	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
		// The object is stored even when there is no header to show it.
		if (headerPanel != null) {
			headerPanel.mapObjectToScreen(dataObject);
		}
	}

	public Object getDataObject() {
		return dataObject;
	}

	/**
	 * Mode the screens are shown in (1 edit, 2 view).
	 */
	public void setMode(int mode) {
		this.mode = mode;
		// The screen shown takes the new mode at once; other screens get it when displayScreen
		// shows them.
		if (currentScreen != null) {
			currentScreen.setMode(mode);
		}
	}

	public int getMode() {
		return mode;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		// The bundle is loaded the first time setTitle, setVersion or windowClosing needs it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("TSGeneral_Res");
		}
		// The window title joins the title, the bundle's super_Title text and the version; the
		// label shows the title alone.
		super.setTitle(title + res.getString("super_Title") + version);
		if (titleLabel != null) {
			titleLabel.setText(title);
		}
	}

	public void setVersion(String version) {
		this.version = version;
		if (res == null) {
			res = ABSResourceBundle.getBundle("TSGeneral_Res");
		}
		super.setTitle(title + res.getString("super_Title") + version);
	}

	/**
	 * Registers the frame with the server proxy and the error handler and puts it on the screen.
	 */
	public void complete() {
		ProxyAppServer.getInstance().setMainFrame(this);
		ExceptionHandler.setParentFrame(this);
		pack();
		// The frame is maximized only when the workstation setting asks for it, and it is centered
		// in either case.
		if (ABSSettings.getWorkstationSettings().isStartClientMaximized()) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		ABSTSApplication.centerApplication(this);
		setVisible(true);
	}

	/**
	 * Empty in this frame, so the call has no effect unless a subclass overrides it.
	 */
	public void setWeighUnitVersionVisible(boolean visible) {
	}

	public void setCOMPanel(JPanel panel) {
		if (panel != null) {
			// Placed at the bottom of the title label's east panel; a null panel is ignored.
			titleLabel.getEastPanel().add(panel, BorderLayout.SOUTH);
		}
	}

	public void removeCOMPanel(JPanel panel) {
		if (panel != null) {
			titleLabel.getEastPanel().remove(panel);
		}
	}

	public void stateChanged(ChangeEvent e) {
		if (currentScreen != null) {
			currentScreen.stateChanged(e);
		}
	}

	/**
	 * Logs out from the application server; subclasses release their devices after it. Closing the window
	 * (windowClosing) then ends the program.
	 */
	public void shoutDown() {
		ABSTSApplication.shoutDown();
	}

	/**
	 * Ends the program when the server-api classes can't be loaded.
	 */
	protected static void checkServerJarIncludes() {
		try {
			// Loading the class named by VersionEnum.SERVER_API shows whether its library is on
			// the classpath; if it can't be loaded, the program shows an error and exits with
			// status 0.
			Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
		} catch (ClassNotFoundException cnfe) {
			JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in classpath!", "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Asks for confirmation when the workstation wants it, shuts down and ends the program.
	 */
	public void windowClosing(WindowEvent e) {
		if (res == null) {
			res = ABSResourceBundle.getBundle("TSGeneral_Res");
		}
		// Without the confirmation setting the window closes at once. With it, only the first
		// option (Yes, index 0) closes the window; No or closing the dialog keeps the program
		// running.
		boolean close = !ABSSettings.getWorkstationSettings().isConfirmClosingClient();
		if (!close) {
			close = 0 == OptionPaneTS.showConfirmDialog(this, res.getString("Are_you_sure_you_want"), res.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		}
		if (close) {
			// shoutDown runs before System.exit, so a subclass override of it also runs when the
			// window closes.
			shoutDown();
			System.exit(0);
		}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
		// Repaints each time the frame is activated again.
		repaint();
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
