/*
 * Count screen for items without an ID code. The shared state lives in the static fields of
 * PWBSettings (batch, customer, client, clientDeliveryNote). The screen only adds its count
 * buttons, the last pressed button and the batch its buttons were made for. The frame must call
 * setTSParent before any button that shows a screen is used. setInitialMode runs on every showing;
 * it rebuilds the buttons only when the batch changed and always refreshes the header. Leaving the
 * screen with unsaved counts, whether to select a client, to go back or to quit the batch, first
 * asks the user and then resets the counts.
 */
package obvatia.ts.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.TouchScreenButton;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * Count screen of the outscan sort station (screen 3, ActionCount.SCREEN_COUNT): items without an ID
 * code are counted out onto the client delivery note of a client in the batch of the station
 * (PWBSettings.batch).
 * <p>
 * There is one count button for each product, size and finishing method in the batch (the rows of
 * IPWBMgr.getProductsInBatch), on pages (tabs) of PAGE_SIZE buttons. Pressing a button counts one more;
 * a number typed on the keypad after pressing a button becomes its count. Without a client, the number
 * typed is the customer number and opens the client selection (screen 2), which returns here. Store adds
 * the counts (as TouchScreenButtons) to the client delivery note through
 * IPWBMgr.addCountingsPerClientDeliveryNote (counted out), which becomes PWBSettings.clientDeliveryNote.
 * Quit batch opens the quit batch dialog for this screen; Back shows the batch selection (screen 6).
 */
public class CountProductsScreen extends JPanel implements IScreenTS, IPaterNosterUnloader {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so all instances share one bundle.
	 */
	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	/** The number of count buttons on one page. */
	public static final int PAGE_SIZE = 20;

	/** The screen of the client selection. */
	public static final int SCREEN_SELECT_CLIENT = 2;

	/** The screen of the batch selection. */
	public static final int SCREEN_SELECT_BATCH = 6;

	/**
	 * Set by setTSParent; every step that shows a screen or opens the quit dialog relies on it
	 * being set.
	 */
	private IMainApplicationTS mainAppTS;
	/**
	 * Screen number and mode are sent to the client selection, which uses them to come back to
	 * this screen.
	 */
	private int screenNumber;
	private int mode;
	/**
	 * Fixed at construction and passed to the quit batch dialog.
	 */
	private final boolean hasPaterNoster;

	/** The pages of count buttons. */
	public CountTabPanel tabPanel = new CountTabPanel();

	/**
	 * In the order of the rows of getProductsInBatch. loadButtons rebuilds it, and hasCounts,
	 * resetCounts and store read it.
	 */
	private final ArrayList<CountButton> countButtons = new ArrayList<CountButton>();
	/**
	 * The button that receives a number typed on the keypad. While it is null, a typed number is
	 * taken as a customer number.
	 */
	private CountButton lastPressed;

	private final JLabel lblBatch = new JLabel();
	private final JLabel lblClient = new JLabel();
	private final ArrayList<ButtonTS> actionButtons = new ArrayList<ButtonTS>();

	/**
	 * @param hasPaterNoster
	 *            whether a paternoster sorting cabinet is unloaded when the batch is closed
	 */
	public CountProductsScreen(boolean hasPaterNoster) {
		super(new BorderLayout(6, 6));
		this.hasPaterNoster = hasPaterNoster;

		lblBatch.setFont(TSSettings.BUTTON_BIG_FONT);
		lblClient.setFont(TSSettings.BUTTON_BIG_FONT);
		JPanel header = new JPanel(new GridLayout(2, 1));
		header.add(lblBatch);
		header.add(lblClient);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
		// Uses the number of the customer already chosen. With none, 0 is passed and selectClient
		// only warns.
		buttons.add(button(res.getString("btnSelectClient"), "/obvatia/ts/icons/Find.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectClient(PWBSettings.customer == null ? 0 : PWBSettings.customer.getNumber());
			}
		}));
		buttons.add(button(res.getString("btnStore"), "/obvatia/ts/icons/Ok.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				store();
			}
		}));
		buttons.add(button(res.getString("btnResetCounters"), "/obvatia/ts/icons/Delete.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetCounts();
			}
		}));
		buttons.add(button(res.getString("btnEndBatch"), "/obvatia/ts/icons/Stop.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quitBatch();
			}
		}));
		buttons.add(button(res.getString("btnBack"), "/obvatia/ts/icons/Cancel.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unsaved counts must be dropped with the user's consent before the frame goes
				// back to the batch selection.
				if (confirmDropCounts()) {
					mainAppTS.showScreen(SCREEN_SELECT_BATCH);
				}
			}
		}));

		add(header, BorderLayout.NORTH);
		add(tabPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Every action button is recorded in actionButtons so that enableAllButtons reaches it.
	 */
	private ButtonTS button(String text, String icon, ActionListener listener) {
		ButtonTS button = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		button.setText(text);
		button.setIconResource(icon);
		button.setPreferredSize(new Dimension(170, 50));
		button.addActionListener(listener);
		actionButtons.add(button);
		return button;
	}

	/**
	 * Switches all buttons of the screen (the count buttons and the actions) on or off; the quit batch
	 * dialog switches them off while the batch is closed and printed.
	 */
	public void enableAllButtons(boolean enabled) {
		// The action buttons are switched together with the pages of count buttons, so the screen
		// is either fully usable or fully locked.
		for (Iterator<ButtonTS> it = actionButtons.iterator(); it.hasNext();) {
			it.next().setEnabled(enabled);
		}
		if (enabled) {
			tabPanel.enabledPanel();
		} else {
			tabPanel.disabledPanel();
		}
	}

	/**
	 * Makes the count buttons of the products in the batch.
	 */
	private void loadButtons() {
		// Old buttons, the last pressed button and the pages are cleared before loading, so a
		// failure or a missing batch leaves the screen without count buttons.
		countButtons.clear();
		lastPressed = null;
		tabPanel.removeAll();
		if (PWBSettings.batch == null) {
			return;
		}
		ArrayList rows = null;
		try {
			rows = ProxyAppServer.getInstance().getPWBMgr().getProductsInBatch(PWBSettings.batch.getID());
		} catch (Exception ex) {
			// On an error, rows stays null and no pages are made.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		if (rows != null) {
			for (Iterator it = rows.iterator(); it.hasNext();) {
				// Each row holds the product, the size definition and the finishing method at
				// indexes 0, 1 and 2, and each count starts at 0.
				ArrayList row = (ArrayList) it.next();
				TouchScreenButton tsb = new TouchScreenButton();
				tsb.setProduct((Product) row.get(0));
				tsb.setSizeDefinition((SizeDefinition) row.get(1));
				tsb.setFinishingMethod((FinishingMethod) row.get(2));
				tsb.setCount(0);
				countButtons.add(new CountButton(tsb));
			}
		}
		JPanel page = null;
		for (int i = 0; i < countButtons.size(); i++) {
			// Each new page is a grid of 4 rows of PAGE_SIZE / 4 = 5 buttons. With 45 buttons the
			// tabs are "1", "2" and "3", holding 20, 20 and 5 buttons.
			if (i % PAGE_SIZE == 0) {
				page = new JPanel(new GridLayout(4, PAGE_SIZE / 4, 6, 6));
				tabPanel.addTab(String.valueOf(i / PAGE_SIZE + 1), page);
			}
			page.add(countButtons.get(i));
		}
		// empty cells keep the buttons of the last page the size of the others
		for (int i = countButtons.size(); page != null && i % PAGE_SIZE != 0; i++) {
			// With 45 buttons, i runs from 45 to 59 and adds 15 labels, filling the third page to
			// 20 cells. With 40 buttons none are added, and with no buttons page is null and the
			// loop does not run.
			page.add(new JLabel());
		}
		// The tabs changed while the screen may already be shown, so the layout and painting are
		// redone.
		tabPanel.revalidate();
		tabPanel.repaint();
	}

	private void showHeader() {
		// The batch line is empty without a batch.
		lblBatch.setText(PWBSettings.batch == null ? "" : res.getString("lblBatch_Text") + ": "
				+ PWBSettings.batch.getBatchProductionCode(PWBSettings.BATCH_USAGE));
		// Without a client, the header asks for a customer number, which is what the keypad then
		// expects.
		if (PWBSettings.client == null) {
			lblClient.setText(res.getString("msgTypeCustomerNumber"));
		} else {
			Customer customer = PWBSettings.customer;
			// The "number name - " part of the customer is shown only when PWBSettings.customer is
			// set.
			lblClient.setText((customer == null ? "" : customer.getNumber() + " " + customer.getName() + " - ")
					+ PWBSettings.client.getClientNumber() + " " + PWBSettings.client.getName());
		}
	}

	/**
	 * True as soon as one button has a count above 0.
	 */
	private boolean hasCounts() {
		for (Iterator<CountButton> it = countButtons.iterator(); it.hasNext();) {
			if (it.next().tsb.getCount() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when there are no counts that were not stored, or the user drops them
	 */
	private boolean confirmDropCounts() {
		// With nothing counted there is nothing to lose, so the user is not asked.
		if (!hasCounts()) {
			return true;
		}
		return OptionPaneTS.showConfirmDialog(this, res.getString("msgDropCounts"), res.getString("Question"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * lastPressed is cleared too, so the next number typed is read as a customer number again.
	 */
	private void resetCounts() {
		for (Iterator<CountButton> it = countButtons.iterator(); it.hasNext();) {
			it.next().setCount(0);
		}
		lastPressed = null;
	}

	/**
	 * Opens the client selection for the customer with the number; it returns to this screen.
	 */
	private void selectClient(long customerNumber) {
		// Zero or a negative number cannot be a customer, so only a warning is shown.
		if (customerNumber <= 0) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgTypeCustomerNumber"), res.getString("Warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!confirmDropCounts()) {
			return;
		}
		// The buttons stay in place while the client selection is shown and come back unchanged
		// when the batch is the same, so the counts are cleared here.
		resetCounts();
		HashMap params = new HashMap();
		// The calling screen and its mode go along with the customer number, so the client
		// selection can come back here.
		params.put("callingScreen", Integer.valueOf(screenNumber));
		params.put("callingScreenMode", Integer.valueOf(mode));
		params.put("customerNumber", Long.valueOf(customerNumber));
		mainAppTS.showScreen(SCREEN_SELECT_CLIENT, mode, params);
	}

	/**
	 * Called by the client selection when a client was chosen (PWBSettings.client); a new client starts on
	 * its own delivery note.
	 */
	public void setGenLabel(boolean clientChosen) {
		// With false, the current delivery note is kept and only the header is redrawn.
		if (clientChosen) {
			PWBSettings.clientDeliveryNote = null;
		}
		showHeader();
	}

	/**
	 * Adds the counts to the client delivery note of the client in the batch.
	 */
	private void store() {
		// Counts can only be stored for a client of a batch, so the user is asked for a customer
		// number instead.
		if (PWBSettings.batch == null || PWBSettings.client == null) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgTypeCustomerNumber"), res.getString("Warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// When the batch was closed elsewhere, the screen leaves for the batch selection and
		// stores nothing.
		if (PWBSettings.isBatchClosed(PWBSettings.batch.getID())) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgBatchClosedByOtherUser"), res.getString("Error"),
					JOptionPane.WARNING_MESSAGE);
			mainAppTS.showScreen(SCREEN_SELECT_BATCH);
			return;
		}
		// Only buttons with a count above 0 are sent; with none, the method ends without a call.
		ArrayList counted = new ArrayList();
		for (Iterator<CountButton> it = countButtons.iterator(); it.hasNext();) {
			TouchScreenButton tsb = it.next().tsb;
			if (tsb.getCount() > 0) {
				counted.add(tsb);
			}
		}
		if (counted.isEmpty()) {
			return;
		}
		// The customer ID is taken from PWBSettings.customer, else from the client's customer,
		// else -1.
		long customerID = PWBSettings.customer != null ? PWBSettings.customer.getID()
				: (PWBSettings.client.getCustomer() != null ? PWBSettings.client.getCustomer().getID() : -1);
		try {
			// The current note is passed in, and the note returned becomes
			// PWBSettings.clientDeliveryNote. Later stores for the same client therefore use it,
			// until setGenLabel(true) clears it for a new client.
			ClientDeliveryNote cdn = ProxyAppServer.getInstance().getPWBMgr().addCountingsPerClientDeliveryNote(
					PWBSettings.clientDeliveryNote, PWBSettings.batch, customerID, PWBSettings.client.getID(), false,
					counted);
			PWBSettings.clientDeliveryNote = cdn;
			// Reset only after the server accepted the counts. On an exception the counts stay, so
			// Store can be pressed again.
			resetCounts();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * Without a batch there is nothing to quit, so the screen moves straight to the batch
	 * selection.
	 */
	private void quitBatch() {
		if (PWBSettings.batch == null) {
			mainAppTS.showScreen(SCREEN_SELECT_BATCH);
			return;
		}
		if (!confirmDropCounts()) {
			return;
		}
		resetCounts();
		// This screen fills the count screen slot and the scan panel slot stays null, the reverse
		// of ActionQuit.
		QuitBatchDialog dlg = new QuitBatchDialog(mainAppTS, this, null, hasPaterNoster);
		dlg.setVisible(true);
	}

	// ---------------------------------------------------------------------------------------------
	// IPaterNosterUnloader
	// ---------------------------------------------------------------------------------------------

	public void unload(long batchId, boolean printDeliveryNotes, boolean printCustomerStickers, boolean bInscan) {
		// Unloading is passed to the paternoster interface with this screen as its count screen.
		PaterNosterInterface.getInstance().unloadForCountScreen(this, batchId, printDeliveryNotes,
				printCustomerStickers, bInscan);
	}

	public void printReport(ArrayList<ClientDeliveryNote> cdns, boolean printDeliveryNotes,
			boolean printCustomerStickers) {
		// The printing runs in a PrintThread started here, and this method returns without waiting
		// for it.
		new PrintThread(this, cdns, printDeliveryNotes, printCustomerStickers).start();
	}

	// ---------------------------------------------------------------------------------------------
	// IScreenTS
	// ---------------------------------------------------------------------------------------------

	/**
	 * A number typed after pressing a count button is its count; otherwise it is a customer number whose
	 * clients are offered.
	 */
	public void keypadTextEntered(String keypadText) {
		// Text that is not a whole number is ignored.
		long number;
		try {
			number = Long.parseLong(keypadText.trim());
		} catch (Exception e) {
			return;
		}
		// After a button press, "12" sets that button to 12. A negative number gives 0, and
		// 99999999999 is cut to Integer.MAX_VALUE. lastPressed stays set, so a further number
		// again changes the same button.
		if (lastPressed != null) {
			lastPressed.setCount((int) Math.max(0, Math.min(Integer.MAX_VALUE, number)));
			return;
		}
		selectClient(number);
	}

	public void setTSParent(IMainApplicationTS mainAppTS) {
		this.mainAppTS = mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return mainAppTS;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return res.getString("titleCountProducts");
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Shown again (also on return from the client selection): the count buttons are made again when the
	 * batch changed.
	 */
	public void setInitialMode() {
		// Buttons are rebuilt when there are none or when PWBSettings.batch differs from
		// loadedBatchID (-1 stands for no batch). A batch without products leaves the list empty,
		// so it is read again on every showing.
		if (countButtons.isEmpty() || loadedBatchID != (PWBSettings.batch == null ? -1 : PWBSettings.batch.getID())) {
			loadedBatchID = PWBSettings.batch == null ? -1 : PWBSettings.batch.getID();
			loadButtons();
		}
		// Switched on every time, because the quit batch dialog may have switched everything off.
		enableAllButtons(true);
		showHeader();
	}

	private long loadedBatchID = -1;

	public void addKeyadNumeric(KeypadNumeric keypad) {
		// The keypad only accepts whole numbers, the only kind keypadTextEntered uses.
		keypad.setType(KeypadNumeric.TYPE_INTEGER);
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}

	/**
	 * A count button: product, size and finishing method with the number counted.
	 */
	private class CountButton extends ButtonTS {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds the count and the product, size and finishing method that store sends.
		 */
		final TouchScreenButton tsb;

		CountButton(TouchScreenButton tsb) {
			super(SwingConstants.CENTER, SwingConstants.BOTTOM);
			this.tsb = tsb;
			setFont(TSSettings.BUTTON_FONT);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The button becomes the keypad target before its count rises by one, so a
					// number typed next replaces the count rather than adding to it.
					lastPressed = CountButton.this;
					setCount(CountButton.this.tsb.getCount() + 1);
				}
			});
			showCount();
		}

		void setCount(int count) {
			tsb.setCount(count);
			showCount();
		}

		private void showCount() {
			// The label text is HTML: product code and description on the first line, size and
			// finishing codes on the second, and the count in bold.
			StringBuffer sb = new StringBuffer("<html><center>");
			sb.append(text(tsb.getProduct() == null ? null : tsb.getProduct().getCode(),
					tsb.getProduct() == null ? null : tsb.getProduct().getDescription()));
			sb.append("<br>").append(text(tsb.getSizeDefinition() == null ? null : tsb.getSizeDefinition().getCode(), null));
			sb.append(" ").append(text(tsb.getFinishingMethod() == null ? null : tsb.getFinishingMethod().getCode(), null));
			sb.append("<br><b>").append(tsb.getCount()).append("</b></center></html>");
			setText(sb.toString());
		}

		/**
		 * A null code gives an empty text, and the description is added only when it is not empty.
		 * "&" is escaped before "<", because the other order would turn the "&lt;" into
		 * "&amp;lt;".
		 */
		private String text(String code, String description) {
			String s = code == null ? "" : code;
			if (description != null && description.length() > 0) {
				s = s + " " + description;
			}
			return s.replace("&", "&amp;").replace("<", "&lt;");
		}
	}

	/**
	 * The pages of count buttons; switched off while the batch is being closed.
	 */
	public static class CountTabPanel extends JTabbedPane {

		private static final long serialVersionUID = 1L;

		public CountTabPanel() {
			setFont(TSSettings.BUTTON_BIG_FONT);
		}

		/**
		 * Switches off the pages and all their buttons.
		 */
		public void disabledPanel() {
			setPanelEnabled(false);
		}

		/**
		 * Switches the pages and their buttons on again.
		 */
		public void enabledPanel() {
			setPanelEnabled(true);
		}

		/**
		 * Switching a JTabbedPane does not reach the components on its pages, so every child of
		 * each JPanel page is switched too, the filler labels included.
		 */
		private void setPanelEnabled(boolean enabled) {
			setEnabled(enabled);
			for (int i = 0; i < getTabCount(); i++) {
				Component page = getComponentAt(i);
				if (page instanceof JPanel) {
					Component[] buttons = ((JPanel) page).getComponents();
					for (int j = 0; j < buttons.length; j++) {
						buttons[j].setEnabled(enabled);
					}
				}
			}
		}
	}
}
