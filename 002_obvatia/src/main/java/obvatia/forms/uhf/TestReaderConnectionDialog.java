/*
 * Modal dialog for testing a UHF RFID reader connection and counting the scans it delivers. Start
 * opens the reader through a JIDCodeField, using the address and port from the given
 * configuration, and registers the dialog as its scan listener. Each scan event increments a
 * counter shown in a text field. Stop and Quit both remove the listener, reset the counter and
 * close the reader, and Quit then disposes the dialog. The button states keep Start and Quit
 * disabled while a test is running and Stop enabled only then.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.scan.IScanRFIDListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class TestReaderConnectionDialog extends JDialog implements IScanRFIDListener{

	/** localization variables */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");

	private javax.swing.JLabel lblConnectionScanned;

	private obvatia.swing.JABSRedisplayField txtConnectionScanned;

	private javax.swing.JLabel lblIDCodes;

	private obvatia.swing.button.JABSButton btnStart;

	private obvatia.swing.button.JABSButton btnStop;

	private obvatia.swing.button.JABSButton btnQuit;

	private UhfReaderConfiguration uhfReaderConfiguration;

	private JIDCodeField fakeTCPIDCodeField;

	/**
	 * Counts scan events since the last reset; resetConnectionScanned sets it back to 0.
	 */
	private int scannedRFID;

	public TestReaderConnectionDialog(Frame parent, UhfReaderConfiguration uhfReaderConfiguration) {
		super(parent);
		// Being modal, the dialog blocks input to its parent frame while it is shown.
		this.setModal(true);
		this.setTitle(res.getString("titleTestUHFReaderConfiguration"));
		initializeControls();
		paintControls();
		pack();
		validate();
		setLocationRelativeTo(parent);
		// actionStart reads this configuration; when it is null, Start only toggles the buttons
		// and opens nothing.
		this.uhfReaderConfiguration = uhfReaderConfiguration;
		initializeIDCodeField(uhfReaderConfiguration);
	}

	private void initializeControls() {

		lblConnectionScanned = new javax.swing.JLabel();
		lblConnectionScanned.setText(res.getString("lblConnectionScanned_Text"));

		txtConnectionScanned = new obvatia.swing.JABSRedisplayField();
		txtConnectionScanned.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblIDCodes = new javax.swing.JLabel();
		lblIDCodes.setText(res.getString("lblIDCodes"));

		btnStart = new obvatia.swing.button.JABSButton(false);
		btnStart.setText(res.getString("btnStart_Text"));
		btnStart.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveRight.gif"));
		btnStart.addActionListener(e -> actionStart());
		btnStart.setEnabled(true);

		btnStop = new obvatia.swing.button.JABSButton(false);
		btnStop.setText(res.getString("btnStop_Text"));
		btnStop.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
		btnStop.addActionListener(e -> actionStop());
		btnStop.setEnabled(false);

		btnQuit = new obvatia.swing.button.JABSButton(false);
		btnQuit.setText(res.getString("btnQuit_Text"));
		btnQuit.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
		btnQuit.addActionListener(e -> actionQuit());
		btnQuit.setEnabled(true);
	}

	private void paintControls() {
		obvatia.swing.ABSGridBagPanel panel = new obvatia.swing.ABSGridBagPanel();
		// All three components are placed on row 1 in columns 1 to 3; the post-increment leaves
		// line at 2, and it is not read again.
		int line = 1;
		panel.addComponent(lblConnectionScanned, line, 1);
		panel.addComponent(txtConnectionScanned, line, 2);
		panel.addComponent(lblIDCodes, line++, 3);

		javax.swing.JPanel buttonsPanel = new javax.swing.JPanel();
		buttonsPanel.add(btnStart);
		buttonsPanel.add(btnStop);
		buttonsPanel.add(btnQuit);

		getContentPane().setLayout(new java.awt.BorderLayout());
		getContentPane().add(panel, java.awt.BorderLayout.NORTH);
		getContentPane().add(buttonsPanel, java.awt.BorderLayout.SOUTH);

	}

	private void initializeIDCodeField(UhfReaderConfiguration ufConfiguration) {
		// Empty anonymous subclass of JIDCodeField; it is used only to open the RFID reader and
		// deliver scan events to this dialog (the reader's configuration is given when it is opened).
		fakeTCPIDCodeField = new JIDCodeField(false, true) {
		};
		fakeTCPIDCodeField.setSkipFiltersScanAnyway(true);
	}

	/**
	 * @return true if connection was ok
	 */
	private boolean connectToTheReader(String ipAddress, int portNumber, UhfReaderConfiguration uhfreaderconfiguration) {
		// Any earlier connection is closed and the counter reset before a new one is opened.
		this.closeUhfReaderConnection();
		boolean ok = false;
		try {
			// With a null configuration nothing is opened, yet ok still becomes true.
			if (uhfreaderconfiguration != null) {
				// The address and port are written back into the same configuration; from
				// actionStart they come from that object, so they stay unchanged.
				uhfreaderconfiguration.setIpAddress(ipAddress);
				uhfreaderconfiguration.setPortNumber(portNumber);
				WorkstationUHFReader wsReader = new WorkstationUHFReader();
				wsReader.setUseFilter(false);
				wsReader.setUhfReaderConfiguration(uhfreaderconfiguration);
				// The reader is opened first, its scanned state is reset, and only then is the
				// dialog added as a listener, so counting starts from a fresh state.
				fakeTCPIDCodeField.openRFID(wsReader, null, false);
				fakeTCPIDCodeField.resetRFIDBarcodeScanned();
				fakeTCPIDCodeField.addScanRFIDListener(this);
			}
			ok = true;
		} catch (Exception e) {
			// The error is logged, then shown to the user with the exception message on a new line
			// when there is one, and false is returned.
			ExceptionHandler.handleWithLogOnly(e, "");
			String msg = e.getMessage();
			if (msg != null) {
				msg = "\n" + msg;
			} else {
				msg = "";
			}
			JOptionPane.showMessageDialog(this, res.getString("msgReaderIsNotConnected") + msg,
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
		return ok;
	}

	public void closeUhfReaderConnection() {
		try {
			if(fakeTCPIDCodeField != null){
				// The listener is removed before the reader is closed, and the counter is cleared
				// in between, so the field shows empty after a stop.
				fakeTCPIDCodeField.removeScanRFIDListener(this);
			}
			resetConnectionScanned();
			if (fakeTCPIDCodeField != null) {
					fakeTCPIDCodeField.closeRFID();
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, res.getString("msgErrorClosingUhfReader"));
			String msg = e.getMessage();
			if (msg != null) {
				msg = "\n" + msg;
			} else {
				msg = "";
			}
			JOptionPane.showMessageDialog(this, res.getString("msgErrorClosingUhfReader") + msg,
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void resetConnectionScanned() {
		scannedRFID = 0;
		txtConnectionScanned.setText("");
	}

	@Override
	public void scanRFIDPerformed(ScanEvent event) {
		// Each delivered scan event adds one, and the field always shows the running total.
		scannedRFID++;
		txtConnectionScanned.setText(String.valueOf(scannedRFID));
	}

	private void actionStart(){
		btnStart.setEnabled(false);
		btnQuit.setEnabled(false);
		if(uhfReaderConfiguration != null){
			try {
				// The wait cursor stays on while the connection is attempted, and the finally
				// block restores the default cursor even if something propagates out.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				connectToTheReader(uhfReaderConfiguration.getIpAddress(), uhfReaderConfiguration.getPortNumber(), uhfReaderConfiguration);
			} finally {
				this.setCursor(Cursor.getDefaultCursor());
			}
		}
		// Stop is enabled whether or not the connection succeeded, so Stop is also how the user
		// gets back to Start after a failure.
		btnStop.setEnabled(true);
	}
	
	private void actionStop(){
		// Closing before the buttons are re-enabled means a new Start always begins from a closed
		// reader.
		this.closeUhfReaderConnection();
		btnStop.setEnabled(false);
		btnStart.setEnabled(true);
		btnQuit.setEnabled(true);
	}

	private void actionQuit(){
		// The reader is closed before dispose so it is not left open after the dialog goes away.
		closeUhfReaderConnection();
		this.dispose();	
	}

}
