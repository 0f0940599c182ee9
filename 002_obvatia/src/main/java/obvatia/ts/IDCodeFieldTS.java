/*
 * Wires a JIDCodeField to the screen: scans arrive in scanPerformed, good ones go to processText
 * and refused ones to the message area. The message area is a JScrollPane around a red, read-only
 * JTextArea, which setMessageArea can swap for another field's. getCOMDevicesPanel opens the
 * serial ports and closeComPorts closes them.
 */
package obvatia.ts;

import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Entity field read from an ID code (typed, or from the serial scanners of the given device types): a code
 * scanned is processed by processText; a refused scan or a failed look-up is shown in the message area,
 * which several fields of a screen can share.
 */
public abstract class IDCodeFieldTS extends EntityFieldTS implements IScanListener {

	private JTextArea messageArea;
	private Component messageAreaComponent;

	protected IDCodeFieldTS(String[] serialDeviceTypes, int messageRows) {
		super(new JIDCodeField(false, serialDeviceTypes));
		getIDCodeField().setFont(TSSettings.TEXT_FIELD_FONT);
		getIDCodeField().setEditable(true);
		// The field reports its scans to this object's scanPerformed.
		getIDCodeField().addScanListener(this);
		// Keeps at least one row, even for 0 or a negative messageRows.
		messageArea = new JTextArea(Math.max(1, messageRows), 40);
		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setFont(TSSettings.TEXT_FIELD_FONT);
		messageArea.setForeground(Color.RED);
		messageAreaComponent = new JScrollPane(messageArea);
	}

	protected JIDCodeField getIDCodeField() {
		return (JIDCodeField) getTextField();
	}

	public void scanPerformed(ScanEvent se) {
		if (!se.isScanOk()) {
			showMessage(se.getErrorMessage());
			return;
		}
		processText(se.getIDCode());
	}

	public Component getMessageArea() {
		return messageAreaComponent;
	}

	/**
	 * Shows the messages of this field in the message area of another field.
	 */
	public void setMessageArea(Component messageArea) {
		messageAreaComponent = messageArea;
		// Expects a JScrollPane whose view is a JTextArea, as getMessageArea returns; other
		// components fail with a ClassCastException.
		this.messageArea = (JTextArea) ((JScrollPane) messageArea).getViewport().getView();
	}

	protected void showMessage(String message) {
		messageArea.setText(message == null ? "" : message);
	}

	public void clear() {
		super.clear();
		// With a shared area, clearing one field also empties the messages of the others.
		showMessage("");
	}

	/**
	 * The screen asks for the panel each time it is shown: the serial ports are opened then.
	 */
	public JPanel getCOMDevicesPanel() {
		try {
			getIDCodeField().openComPorts();
		} catch (Exception ex) {
			// A failure is shown in a dialog, and the panel is still returned.
			ExceptionHandler.handleWithDialog(ex, "Error " + ex.getMessage());
		}
		return getIDCodeField().getCOMDevicesPanel();
	}

	public void closeComPorts() {
		getIDCodeField().closeComPorts();
	}
}
