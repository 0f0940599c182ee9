/*
 * Lets the operator turn weights into lines of the weighing ticket that the parent
 * TSAppWeighingTicket holds as its data object; every action reads that ticket anew through tsApp
 * instead of keeping its own copy. setInitialMode fills the department and category lists for the
 * ticket's customer and redraws the weights, keypadTextEntered appends a line and redraws, and
 * process stores, processes, exports and prints the ticket. backToFirstScreen then puts an empty
 * ticket in place and shows screen 1. Capture weight starts the scale's events and close stops
 * them. setTSParent must be called before anything else, because every method goes through tsApp.
 */
package obvatia.ts.weighing;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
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
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * Second screen of the weighing ticket program: each weight typed on the keypad or sent by the weighing
 * scale ("weight [sequence number]") becomes a line of the ticket, for the department and weighing category
 * of the customer chosen in the lists beside it (the processing of the ticket books each line on them);
 * Process saves and processes the ticket and prints it, Cancel drops it. Both go back to the first screen.
 */
public class Screen2 extends JPanel implements IScreenTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSWeighing_Res");

	/**
	 * Parent application. It holds the ticket being edited (getDataObject) and the connection to
	 * the scale.
	 */
	private TSAppWeighingTicket tsApp;
	private int screenNumber;
	/**
	 * When this is 2, keypadTextEntered ignores all input and refresh keeps Process disabled. Any
	 * other value allows editing.
	 */
	private int mode;

	/**
	 * Holds display strings only, and refresh rebuilds them from the ticket's lines. The ticket,
	 * not this model, holds the data.
	 */
	private DefaultListModel weights = new DefaultListModel();
	/**
	 * These two models hold Department and WeighingCategoryPerCustomer objects. The renderer from
	 * listPanel turns them into text, so nothing else may be put in them.
	 */
	private DefaultListModel departments = new DefaultListModel();
	private DefaultListModel weighingCategories = new DefaultListModel();
	private JList lstDepartments = new JList(departments);
	private JList lstWeighingCategories = new JList(weighingCategories);
	private JLabel txtTotal = new JLabel();
	private ButtonTS btnCaptureWeight;
	private ButtonTS btnProcess;

	public Screen2() {
		super(new BorderLayout());
		JLabel lblWeight = new JLabel(res.getString("lblEnterWeight"));
		lblWeight.setFont(TSSettings.BUTTON_BIG_FONT);
		lblWeight.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

		JList lstWeights = new JList(weights);
		lstWeights.setFont(TSSettings.TEXT_FIELD_FONT);
		txtTotal.setFont(TSSettings.BUTTON_BIG_FONT);
		JPanel lists = new JPanel(new GridLayout(1, 3, 6, 0));
		lists.add(listPanel(res.getString("lblDepartment"), lstDepartments));
		lists.add(listPanel(res.getString("lblWeighingCategory"), lstWeighingCategories));
		lists.add(new JScrollPane(lstWeights));

		btnCaptureWeight = button(res.getString("btnCaptureWeight"), "/obvatia/ts/icons/container.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The scale gets its init string before the events start. close stops the events
				// when the screen is left.
				tsApp.sendInitStringWScale();
				tsApp.startSendingEvents();
			}
		});
		btnProcess = button(res.getString("btnProcess"), "/obvatia/ts/icons/Process.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				process();
			}
		});
		ButtonTS btnCancel = button(res.getString("btnCancel"), "/obvatia/ts/icons/Cancel.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backToFirstScreen();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
		buttons.add(btnCaptureWeight);
		buttons.add(btnProcess);
		buttons.add(btnCancel);

		add(lblWeight, BorderLayout.NORTH);
		add(lists, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(txtTotal, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
	}

	private JPanel listPanel(String title, JList list) {
		list.setFont(TSSettings.TEXT_FIELD_FONT);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Any value that is not a Department is cast to WeighingCategoryPerCustomer, so a list
		// passed here may hold only these two types. Department 12 with description "Stores" shows
		// as "12  Stores", with two spaces; a category shows as its code.
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text;
				if (value instanceof Department) {
					text = ((Department) value).getNumber() + "  " + ((Department) value).getDescription();
				} else {
					text = ((WeighingCategoryPerCustomer) value).getWeighingCategory().getCode();
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(title), BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		return panel;
	}

	private ButtonTS button(String text, String icon, ActionListener listener) {
		ButtonTS button = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		button.setText(text);
		button.setIconResource(icon);
		button.setPreferredSize(new Dimension(200, 50));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Whether a weighing scale is attached: only then can a weight be captured from it.
	 */
	public void setWeighingScaleAttached(boolean attached) {
		btnCaptureWeight.setVisible(attached);
	}

	/**
	 * A weight, optionally followed by the scale's sequence number, becomes a line of the ticket.
	 */
	public void keypadTextEntered(String keypadText) {
		// The ticket is fetched anew, so a line always goes to the ticket the parent holds right
		// now.
		WeighingTicket wt = (WeighingTicket) tsApp.getDataObject();
		// Input is dropped silently when there is no ticket or no customer (the lists are then
		// empty), when the mode is 2, or when the text is blank.
		if (wt == null || wt.getCustomer() == null || mode == 2 || keypadText == null || keypadText.trim().equals("")) {
			return;
		}
		// "12,5 0047" splits into "12,5" and "0047". The comma becomes a dot, so the weight parses
		// as 12.5, and "0047" becomes the sequence number. Any parts after the second are ignored.
		String[] parts = keypadText.trim().split("\\s+");
		double weight;
		try {
			weight = Double.parseDouble(parts[0].replace(',', '.'));
		} catch (NumberFormatException nfe) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgInvalidWeight"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Zero and negative weights get the same message as text that cannot be parsed.
		if (weight <= 0) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgInvalidWeight"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// loadChoices preselects the first entry of each list. A value is null only when its list
		// is empty or nothing is selected.
		Department department = (Department) lstDepartments.getSelectedValue();
		WeighingCategoryPerCustomer category = (WeighingCategoryPerCustomer) lstWeighingCategories.getSelectedValue();
		if (department == null || category == null) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgSelectDepartmentAndCategory"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		WeighingTicketLine line = new WeighingTicketLine();
		line.setDepartment(department);
		line.setWeighingCategory(category.getWeighingCategory());
		line.setGrossWeight(weight);
		line.setWeighingSequenceNr(parts.length > 1 ? parts[1] : null);
		// The timestamp comes from this workstation's clock at the moment of entry, not at
		// processing.
		line.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
		line.setWeightDecimals(TSAppWeighingTicket.NUMBER_OF_DECIMALS);
		// The line goes straight into the ticket's own list. Nothing reaches the server until
		// process.
		wt.getWeighingTicketLines().add(line);
		refresh(wt);
	}

	private void refresh(WeighingTicket wt) {
		// The whole list and the total are rebuilt from the ticket, so they stay right whatever
		// changed the lines.
		weights.clear();
		double total = 0;
		if (wt != null) {
			for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext();) {
				WeighingTicketLine line = (WeighingTicketLine) it.next();
				// Each entry reads: weight, then the sequence number in brackets if there is one,
				// then department number / category code. Example: the weight, "   (0047)", "   12
				// / " and the code.
				weights.addElement(format(line.getGrossWeight())
						+ (line.getWeighingSequenceNr() == null ? "" : "   (" + line.getWeighingSequenceNr() + ")") + "   "
						+ line.getDepartment().getNumber() + " / " + line.getWeighingCategory().getCode());
				total += line.getGrossWeight();
			}
		}
		txtTotal.setText(res.getString("lblTotal") + " " + format(total));
		// Process needs at least one line and a mode other than 2.
		btnProcess.setEnabled(mode != 2 && !weights.isEmpty());
	}

	private String format(double weight) {
		// The pattern becomes "%.<NUMBER_OF_DECIMALS>f". String.format uses the default locale, so
		// the decimal separator follows it, both on screen and in the export file.
		return String.format("%." + TSAppWeighingTicket.NUMBER_OF_DECIMALS + "f", weight);
	}

	/**
	 * Saves the ticket with its lines, processes and prints it, and writes it to the export file when the
	 * program exports soil weights.
	 */
	private void process() {
		WeighingTicket wt = (WeighingTicket) tsApp.getDataObject();
		// Nothing happens without a customer or without lines, even though the button state is
		// only refreshed by refresh.
		if (wt == null || wt.getCustomer() == null || wt.getWeighingTicketLines().isEmpty()) {
			return;
		}
		try {
			// addWeighingTicket returns the new key. The stored ticket is reloaded with that key,
			// and processWeighingTicket works on this reloaded copy, which also supplies the
			// ticket number below.
			long id = ProxyAppServer.getInstance().getDeliveryMgr().addWeighingTicket(wt);
			WeighingTicket stored = (WeighingTicket) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, WeighingTicket.class);
			ProxyAppServer.getInstance().getDeliveryMgr().processWeighingTicket(stored);
			// the screen's ticket (its customer as the first screen loaded it, for the export and the print) takes
			// the key and number it was stored with and the processed status (30)
			wt.setID(id);
			wt.setTicketNumber(stored.getTicketNumber());
			wt.setStatus(ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WN", "30"));
			tsApp.setDataObject(wt);
		} catch (Exception ex) {
			// On failure the screen keeps its lines, and export, print and the return to screen 1
			// are all skipped.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return;
		}
		// Export failures are handled inside exportWeights and do not stop printing.
		exportWeights(wt);
		try {
			// A failed print still returns to screen 1, because by then the ticket is stored and
			// processed.
			tsApp.printReport(false);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		backToFirstScreen();
	}

	/**
	 * Adds a line per weight to WEIGHDATA_<workstation>.csv in the export folder, if there is one.
	 */
	private void exportWeights(WeighingTicket wt) {
		// A null folder means no export is set up, and nothing is written.
		String folder = tsApp.getCSVExportFolder();
		if (folder == null) {
			return;
		}
		String code = ABSSettings.getWorkstationSettings().getCode();
		// A null workstation code gives "WEIGHDATA_.csv". Each workstation code gets one file that
		// collects every ticket.
		File file = new File(new File(folder), "WEIGHDATA_" + (code == null ? "" : code) + ".csv");
		// The file is opened in append mode, so earlier tickets stay in it. try-with-resources
		// closes it even when a write fails, and an OutputStreamWriter without a charset uses the
		// platform default.
		try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true))) {
			for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext();) {
				WeighingTicketLine line = (WeighingTicketLine) it.next();
				// Fields per line are ticket number;customer number;weighing date;gross
				// weight;sequence number, ended by CR LF. Example: ticket 1045 for customer 300
				// with no sequence number gives "1045;300;<date>;<weight>;" followed by CR LF.
				osw.write(wt.getTicketNumber() + ";" + wt.getCustomer().getNumber() + ";" + wt.getWeighingDate() + ";"
						+ format(line.getGrossWeight()) + ";" + (line.getWeighingSequenceNr() == null ? "" : line.getWeighingSequenceNr())
						+ "\r\n");
			}
		} catch (Exception ex) {
			// A failed write only shows a dialog, and lines already written stay in the file.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	private void backToFirstScreen() {
		// an empty ticket: the header shows no ticket
		tsApp.setDataObject(new WeighingTicket());
		// The ticket is reset before this call, so a failure here only shows a dialog.
		try {
			tsApp.displayScreen(1);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * This must be called first, because every other method uses tsApp. The cast throws
	 * ClassCastException for any other kind of parent.
	 */
	public void setTSParent(IMainApplicationTS mainAppTS) {
		tsApp = (TSAppWeighingTicket) mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return tsApp;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return null;
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Called when the screen is entered. The lists load first so they match the ticket's customer,
	 * then the weights and total are redrawn.
	 */
	public void setInitialMode() {
		WeighingTicket wt = (WeighingTicket) tsApp.getDataObject();
		loadChoices(wt);
		refresh(wt);
	}

	/**
	 * The lists offer the departments of the ticket's customer and the weighing categories he has at this
	 * business unit today; the first of each is chosen.
	 */
	private void loadChoices(WeighingTicket wt) {
		// Clearing first means a ticket without a customer leaves both lists empty, which makes
		// keypadTextEntered ignore input.
		departments.clear();
		weighingCategories.clear();
		if (wt == null || wt.getCustomer() == null) {
			return;
		}
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Filters departments on CUSTOMER_ID equal to the key of the ticket's customer.
			sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(wt.getCustomer().getID()), 9);
			ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Department.class);
			// A null result counts as an empty list, here and for the categories below.
			for (int i = 0; list != null && i < list.size(); i++) {
				departments.addElement(list.get(i));
			}
			// The categories are limited to the current business unit from ABSSettings.
			list = ProxyAppServer.getInstance().getContractMgr().getAllWeighingCategoryPerCustomersByBU(wt.getCustomer().getID(),
					ABSSettings.getCurrentBusinessUnit().getID(), true, false);
			for (int i = 0; list != null && i < list.size(); i++) {
				weighingCategories.addElement(list.get(i));
			}
		} catch (Exception ex) {
			// On failure the lists keep whatever was loaded before it, and the first entries are
			// still selected below.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		// Preselecting the first entry lets a weight be booked without touching the lists. An
		// index of -1 clears the selection of an empty list.
		lstDepartments.setSelectedIndex(departments.isEmpty() ? -1 : 0);
		lstWeighingCategories.setSelectedIndex(weighingCategories.isEmpty() ? -1 : 0);
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
		// A decimal keypad, so weights with a fraction can be typed.
		keypad.setType(KeypadNumeric.TYPE_DECIMAL);
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
		// Stops the scale events that Capture weight started.
		tsApp.stopSendingEvents();
	}
}
