/*
 * Keeps a list of open batches read from the server, three mutually exclusive scan-mode toggles
 * and a presort label. The Outscan and Count buttons both go through start, which checks the
 * selection, writes the batch and customer into the static PWBSettings, clears the client fields
 * and switches screen. Keypad input either selects a batch by its production code or, while a
 * presort batch is selected, sets PWBSettings.presortNumber; updatePresortLabel mirrors that
 * value. setInitialMode clears the station's batch and reloads the list each time the screen is
 * shown.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Batch selection of the outscan sort station (screen 6 of TSAppOutscanSort, the screen the scan, count
 * and quit-batch screens go back to). The open batches (status 0 to 3; 4 is closed) of the business unit
 * are listed; the batch chosen (from the list or by its production code on the keypad) becomes
 * PWBSettings.batch, with the presort number typed for a presort batch, and is then scanned out on the
 * outscan screen in the scan mode chosen (outscan sort, bulk or late) or counted on the count screen.
 */
public class ScreenSelectBatch extends JPanel implements IScreenTS {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, because the static describe uses it as well as every instance.
	 */
	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	/** The batch statuses that are still open. */
	private static final int[] OPEN_STATUSES = { 0, 1, 2, 3 };

	private IMainApplicationTS mainAppTS;
	private int screenNumber;
	private int mode;

	/**
	 * Target screen ids, fixed at construction and used by the Outscan and Count buttons.
	 */
	private final int screenOutscan;
	private final int screenCount;

	/**
	 * The model holds Batch objects, not text; the renderer, start and keypadTextEntered all cast
	 * its entries to Batch.
	 */
	private final DefaultListModel batches = new DefaultListModel();
	private final JList lstBatches = new JList(batches);
	private final JLabel lblPresortNumber = new JLabel();
	private final JToggleButton btnModeOutscanSort = new JToggleButton();
	private final JToggleButton btnModeBulk = new JToggleButton();
	private final JToggleButton btnModeLate = new JToggleButton();
	private ButtonTS btnOutscan;
	private ButtonTS btnCount;

	/**
	 * @param screenOutscan
	 *            the ID the outscan screen was added under
	 * @param screenCount
	 *            the ID of the count screen, or -1 when there is none
	 */
	public ScreenSelectBatch(int screenOutscan, int screenCount) {
		super(new BorderLayout(6, 6));
		this.screenOutscan = screenOutscan;
		this.screenCount = screenCount;

		lstBatches.setFont(TSSettings.TEXT_FIELD_FONT);
		lstBatches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstBatches.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The row text comes from describe and is passed to the default renderer, so the
				// model keeps the Batch itself for selection.
				return super.getListCellRendererComponent(list, describe((Batch) value), index, isSelected, cellHasFocus);
			}
		});

		lstBatches.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change updates the label, not each
				// intermediate one.
				if (!e.getValueIsAdjusting()) {
					updatePresortLabel();
				}
			}
		});

		JPanel modes = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 6));
		// The group makes the three toggles exclusive, and selecting outscan sort below means a
		// mode is always chosen from the start.
		ButtonGroup group = new ButtonGroup();
		modeButton(btnModeOutscanSort, res.getString("Outscan_Sort_Batches"), group, modes);
		modeButton(btnModeBulk, res.getString("btnModeBulk"), group, modes);
		modeButton(btnModeLate, res.getString("Late_Scan"), group, modes);
		btnModeOutscanSort.setSelected(true);
		lblPresortNumber.setFont(TSSettings.BUTTON_BIG_FONT);
		modes.add(lblPresortNumber);

		btnOutscan = button(res.getString("btnOutscan"), "/obvatia/ts/icons/Ok.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start(screenOutscanID(), selectedScanMode());
			}
		});
		btnCount = button(res.getString("Count1"), "/obvatia/icons/autoorder.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the field, which the constructor has already set, as the count screen id.
				start(ScreenSelectBatch.this.screenCount, selectedScanMode());
			}
		});
		// The Count button is hidden when no count screen exists, for example when screenCount is
		// -1.
		btnCount.setVisible(screenCount >= 0);
		ButtonTS btnRefresh = button(res.getString("btnRefresh"), "/obvatia/ts/icons/Refresh.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		ButtonTS btnExit = button(res.getString("btnExit"), "/obvatia/ts/icons/Cancel.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainAppTS.shoutDown();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
		buttons.add(btnOutscan);
		buttons.add(btnCount);
		buttons.add(btnRefresh);
		buttons.add(btnExit);

		add(modes, BorderLayout.NORTH);
		add(new JScrollPane(lstBatches), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	private int screenOutscanID() {
		return screenOutscan;
	}

	private void modeButton(JToggleButton button, String text, ButtonGroup group, JPanel panel) {
		button.setText(text);
		button.setFont(TSSettings.BUTTON_BIG_FONT);
		button.setPreferredSize(new Dimension(220, 50));
		group.add(button);
		panel.add(button);
	}

	private ButtonTS button(String text, String icon, ActionListener listener) {
		ButtonTS button = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		button.setText(text);
		button.setIconResource(icon);
		button.setPreferredSize(new Dimension(180, 50));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Bulk is checked first, then late; if neither is selected, the mode is outscan sort.
	 */
	private int selectedScanMode() {
		if (btnModeBulk.isSelected()) {
			return ScreenOutscan.MODE_BULK;
		}
		if (btnModeLate.isSelected()) {
			return ScreenOutscan.MODE_LATE;
		}
		return ScreenOutscan.MODE_OUTSCANSORT;
	}

	/**
	 * The text of a batch in the list: production code, year and week, customer and number of delivery
	 * notes.
	 */
	private static String describe(Batch b) {
		StringBuffer sb = new StringBuffer();
		sb.append(b.getBatchProductionCode(PWBSettings.BATCH_USAGE));
		sb.append("   ").append(b.getYear()).append('/').append(b.getWeek());
		if (b.getCustomer() != null && b.getCustomer().getName() != null) {
			sb.append("   ").append(b.getCustomer().getName());
		}
		if (b.isPresortBatch()) {
			sb.append("   (").append(res.getString("lblPresort")).append(')');
		}
		sb.append("   ").append(b.getCountDelNote()).append(' ').append(res.getString("lblDeliveryNotes"));
		return sb.toString();
	}

	/**
	 * Lists the open batches of the business unit again.
	 */
	public void refresh() {
		// The selection is remembered before the model is cleared and restored afterwards with
		// setSelectedValue, which matches by equals among the reloaded objects; if nothing
		// matches, no row stays selected.
		Object selected = lstBatches.getSelectedValue();
		batches.clear();
		try {
			ArrayList statuses = new ArrayList();
			for (int i = 0; i < OPEN_STATUSES.length; i++) {
				statuses.add(Integer.valueOf(OPEN_STATUSES[i]));
			}
			// Only batches of the current business unit with one of the open statuses are asked
			// for.
			ArrayList list = ProxyAppServer.getInstance().getPWBMgr().getAllBatchesForTS(
					ABSSettings.getCurrentBusinessUnit().getID(), 0, 0, -1, statuses);
			if (list != null) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					batches.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			// On failure the list stays empty, since it was cleared before the call.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		if (selected != null) {
			lstBatches.setSelectedValue(selected, true);
		}
	}

	/**
	 * Makes the selected batch the batch of the station and shows the screen in the scan mode.
	 */
	private void start(int screen, int scanMode) {
		Batch batch = (Batch) lstBatches.getSelectedValue();
		if (batch == null) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgSelectBatch"), res.getString("Error"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The batch may have been closed since the list was loaded; the list is reloaded so it
		// drops out, and the station's state is left unchanged.
		if (PWBSettings.isBatchClosed(batch.getID())) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgBatchClosedByOtherUser"), res.getString("Error"),
					JOptionPane.WARNING_MESSAGE);
			refresh();
			return;
		}
		// A non-presort batch always starts with presort number 0; for a presort batch, the number
		// typed on the keypad is kept.
		if (!batch.isPresortBatch()) {
			PWBSettings.presortNumber = 0;
		}
		PWBSettings.batch = batch;
		PWBSettings.customer = batch.getCustomer();
		// Client and delivery note from any earlier work are cleared, so the next screen starts
		// without them.
		PWBSettings.client = null;
		PWBSettings.clientDeliveryNote = null;
		mainAppTS.showScreen(screen, scanMode);
	}

	/**
	 * A number typed on the keypad chooses the batch with that production code; typed after choosing a
	 * presort batch it is the presort number.
	 */
	public void keypadTextEntered(String keypadText) {
		// Null or blank input is ignored.
		String code = keypadText == null ? "" : keypadText.trim();
		if (code.length() == 0) {
			return;
		}
		Batch selected = (Batch) lstBatches.getSelectedValue();
		// While a presort batch is selected, any text other than its own production code is tried
		// as the presort number. With presort batch "500" selected, typing "3" sets presortNumber
		// to 3 and updates the label. Typing "500" or a non-numeric code falls through to the
		// batch lookup.
		if (selected != null && selected.isPresortBatch()
				&& !code.equals(selected.getBatchProductionCode(PWBSettings.BATCH_USAGE))) {
			try {
				PWBSettings.presortNumber = Integer.parseInt(code);
				lblPresortNumber.setText(res.getString("lblPresort") + ": " + PWBSettings.presortNumber);
				return;
			} catch (NumberFormatException nfe) {
				// not a number: looked up as a batch code below
			}
		}
		// Exact string match on the production code; the first matching row wins.
		for (int i = 0; i < batches.size(); i++) {
			Batch b = (Batch) batches.get(i);
			if (code.equals(b.getBatchProductionCode(PWBSettings.BATCH_USAGE))) {
				lstBatches.setSelectedIndex(i);
				lstBatches.ensureIndexIsVisible(i);
				updatePresortLabel();
				return;
			}
		}
		// Reached when no batch has that code; the current selection stays as it was.
		OptionPaneTS.showMessageDialog(this, res.getString("msgBatchNotFound"), res.getString("Error"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The label shows PWBSettings.presortNumber only while a presort batch is selected; otherwise
	 * it is emptied.
	 */
	private void updatePresortLabel() {
		Batch selected = (Batch) lstBatches.getSelectedValue();
		if (selected != null && selected.isPresortBatch()) {
			lblPresortNumber.setText(res.getString("lblPresort") + ": " + PWBSettings.presortNumber);
		} else {
			lblPresortNumber.setText("");
		}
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
		return res.getString("titleSelectBatch");
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Each time the screen is shown the station has no batch and the open batches are read again.
	 */
	public void setInitialMode() {
		// PWBSettings.presortNumber is not reset here, so the label can show the last number until
		// start sets it to 0 for a non-presort batch.
		PWBSettings.batch = null;
		PWBSettings.clientDeliveryNote = null;
		refresh();
		updatePresortLabel();
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
		// Keypad input is limited to integers, both for production codes and for presort numbers.
		keypad.setType(KeypadNumeric.TYPE_INTEGER);
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}
}
