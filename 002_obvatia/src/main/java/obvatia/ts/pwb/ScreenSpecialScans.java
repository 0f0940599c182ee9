/*
 * Lets the operator pick one special scan with a row of toggle buttons, then applies that scan to
 * each item whose ID code comes from the text field or the keypad. The chosen scan is kept on the
 * Workstation object and also sent to the application server. scan reads the scan back from the
 * workstation, not from the buttons. Each successful scan goes to the front of the scans list, and
 * the whole list is handed to the table again. Results and errors go to one message label in the
 * OK or error colour. setTSParent must be called before the quit button is used.
 */
package obvatia.ts.pwb;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.scan.SpecialScan;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.ScreenTableTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.swing.table.IABSTableModel;

/**
 * Special scans of a residential station: the special scan chosen (one button for each special scan of the
 * workstation; the last one used is remembered on the workstation) is applied to each residential item
 * whose ID code is scanned or typed; the scans done are listed, newest first.
 */
public class ScreenSpecialScans extends JPanel implements IScreenTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	private final Workstation workStation;
	private final TSAppSpecialScans tsApp;
	private IMainApplicationTS mainAppTS;
	private int screenNumber;
	private int mode;

	/**
	 * One button per special scan, in the same order as tsApp.specialScans, so index i here and
	 * index i there are the same scan; selectSpecialScan relies on this.
	 */
	private final ArrayList<JToggleButton> specialScanButtons = new ArrayList<JToggleButton>();
	private TextFieldTS txtIDCode;
	private JLabel lblMessage;
	private ScreenTableTS tableScans;
	/**
	 * Scan records, each an Object[] of ID code, URIScanInfo, special scan description and
	 * Timestamp, with the newest at index 0; the table model turns each record into a row.
	 */
	private final ArrayList scans = new ArrayList();

	public ScreenSpecialScans(Workstation workStation, int noSpecialScans, TSAppSpecialScans tsApp) {
		super(new BorderLayout(8, 8));
		this.workStation = workStation;
		this.tsApp = tsApp;
		jbInit(noSpecialScans);
	}

	private void jbInit(int noSpecialScans) {
		// At most four buttons a row: with 6 special scans the grid has 4 columns, giving a row of
		// 4 and a second row of 2; with 3 special scans there is one row of 3.
		JPanel scanButtons = new JPanel(new GridLayout(0, Math.min(noSpecialScans, 4), 8, 8));
		for (int i = 0; i < noSpecialScans; i++) {
			final SpecialScan specialScan = (SpecialScan) tsApp.specialScans.get(i);
			final JToggleButton button = new JToggleButton(specialScan.getDescription());
			button.setFont(TSSettings.BUTTON_BIG_FONT);
			// Not focusable, so pressing a button leaves the keyboard focus, and with it typed or
			// scanned input, in the ID code field.
			button.setFocusable(false);
			button.setPreferredSize(new Dimension(200, 60));
			// The button of the workstation's last used special scan starts pressed; no button
			// does if that scan equals none of them.
			button.setSelected(specialScan.equals(workStation.getLastUsedSpecialScan()));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectSpecialScan(specialScan);
				}
			});
			specialScanButtons.add(button);
			scanButtons.add(button);
		}

		JABSFaddingLabel lblIDCode = new JABSFaddingLabel();
		lblIDCode.setText(res.getString("lblIDCode"));
		txtIDCode = new TextFieldTS();
		txtIDCode.setFont(ABSScanSettings.IDCODE_FONT);
		txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
		txtIDCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter scans the trimmed text; a field of only blanks gives an empty code, which
				// scan ignores.
				scan(txtIDCode.getText().trim());
			}
		});
		lblMessage = new JLabel(" ");
		lblMessage.setFont(ABSScanSettings.MESSAGE_FONT);

		JPanel idCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		idCodePanel.add(lblIDCode);
		idCodePanel.add(txtIDCode);

		tableScans = new ScreenTableTS(true) {
			protected IABSTableModel createTableModel() {
				return new SpecialScansTableModel() {
					protected ArrayList mapObjectToRow(Object obj) {
						// The record built by scan: [0] ID code, [1] URIScanInfo, [2] special scan
						// description, [3] time. The row needs nine cells in the column order of
						// SpecialScansTableModel, so the size cell gets an empty string and the
						// description goes into the message cell.
						Object[] scan = (Object[]) obj;
						URIScanInfo uri = (URIScanInfo) scan[1];
						ArrayList row = new ArrayList();
						row.add(scan[0]);
						row.add(Long.valueOf(uri.getCustomerNumber()));
						row.add(uri.getProductDescription());
						row.add("");
						row.add(uri.getFinishingMethodDescr());
						row.add(uri.getClientName());
						row.add(scan[2]);
						row.add(uri.getCustomerName());
						row.add(scan[3]);
						return row;
					}
				};
			}

			protected TableColumnModel createTableColumnModel() {
				TableColumnModel columns = new DefaultTableColumnModel();
				// Model column 3, the size, is left out of the view, so eight of the nine model
				// columns are shown, each 120 pixels wide under the name of its model column.
				int[] cells = { 0, 1, 2, 4, 5, 6, 7, 8 };
				for (int i = 0; i < cells.length; i++) {
					TableColumn column = new TableColumn(cells[i], 120);
					column.setHeaderValue(tableModel.getColumnName(cells[i]));
					columns.addColumn(column);
				}
				return columns;
			}
		};

		ButtonTS btnQuit = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		btnQuit.setText(res.getString("btnEndBatch"));
		btnQuit.setIconResource("/obvatia/ts/icons/Cancel.gif");
		btnQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// mainAppTS is only set by setTSParent, which must have been called before this
				// button is pressed.
				mainAppTS.shoutDown();
			}
		});

		JPanel north = new JPanel(new BorderLayout());
		north.add(scanButtons, BorderLayout.NORTH);
		north.add(idCodePanel, BorderLayout.CENTER);
		north.add(lblMessage, BorderLayout.SOUTH);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(btnQuit);
		add(north, BorderLayout.NORTH);
		add(tableScans, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * Makes the special scan the one applied, and remembers it on the workstation.
	 */
	private void selectSpecialScan(SpecialScan specialScan) {
		// Presses the one button whose scan equals the new one and releases all others. The
		// buttons are not in a ButtonGroup, so clicking the already pressed button releases it,
		// and this loop presses it again.
		for (int i = 0; i < specialScanButtons.size(); i++) {
			specialScanButtons.get(i).setSelected(tsApp.specialScans.get(i).equals(specialScan));
		}
		// The workstation object is updated before the server call, so a failing server update is
		// only reported and the new scan is still used for the next scans.
		workStation.setLastUsedSpecialScan(specialScan);
		try {
			ProxyAppServer.getInstance().getApplicationAccessMgr().updateLastSpecialScan(ABSSettings.getWorkstationSettings().getID(),
					specialScan.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// Focus goes back to the ID code field so the next code lands there.
		txtIDCode.requestFocusInWindow();
	}

	/**
	 * Applies the special scan chosen to the item of the ID code.
	 */
	private void scan(String idCode) {
		if (idCode.equals("")) {
			return;
		}
		SpecialScan specialScan = workStation.getLastUsedSpecialScan();
		// Without a chosen scan nothing is sent; this return comes before the try, so the typed ID
		// code stays in the field and is not cleared.
		if (specialScan == null) {
			showMessage(res.getString("msgSelectSpecialScan"), false);
			return;
		}
		try {
			URIScanInfo uri = ProxyAppServer.getInstance().getPWBMgr().getURIForScanID(idCode, false);
			// an unknown ID code: the message of the scan panels for an item not found
			if (uri == null) {
				showMessage(ABSResourceBundle.getBundle("Scan_Res").getString("txtMessageArea_Text"), false);
				return;
			}
			// The record is added only after this call returns; if it throws, the catch shows the
			// exception text and the list and table stay unchanged.
			ProxyAppServer.getInstance().getPWBMgr().processURIforSpecialScan(uri.getId(), null, specialScan);
			// Inserting at index 0 keeps the newest scan first; the whole list is given to the
			// table again each time.
			scans.add(0, new Object[] { idCode, uri, specialScan.getDescription(), new Timestamp(System.currentTimeMillis()) });
			tableScans.populate(scans);
			// On success the label shows the scanned ID code in the OK colour.
			showMessage(idCode, true);
		} catch (Exception ex) {
			showMessage(ex.getMessage(), false);
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		} finally {
			// Runs after every outcome inside the try, including not found and failure, so the
			// field is empty and focused for the next code.
			txtIDCode.setText("");
			txtIDCode.requestFocusInWindow();
		}
	}

	private void showMessage(String message, boolean ok) {
		// A null message, such as an exception without text, becomes a single space, which keeps
		// the label one line high instead of letting it collapse.
		lblMessage.setText(message == null ? " " : message);
		lblMessage.setForeground(ok ? ABSScanSettings.COLOR_OK : ABSScanSettings.COLOR_ERROR);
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
		return null;
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Clears the ID code field and puts the focus there; the scan list and the message stay as
	 * they are.
	 */
	public void setInitialMode() {
		txtIDCode.setText("");
		txtIDCode.requestFocusInWindow();
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	/**
	 * An ID code typed on the keypad is scanned.
	 */
	public void keypadTextEntered(String keypadText) {
		// A null text becomes empty and is ignored by scan; otherwise the trimmed text is scanned
		// just like Enter in the field.
		scan(keypadText == null ? "" : keypadText.trim());
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}
}
