/*
 * A modal dialog that collects a secondary ID code for one UniqueItem. The code can come from a
 * scan, which runs OK by itself, from typing, or from the generator of the first secondary
 * configuration that generates codes. actionOK checks that the code is not empty, fits the
 * configurations and is not used in the current business unit, and every failure leaves the dialog
 * open. For a stored item it records the code on the server, can print the label and refreshes a
 * JUniqueItem parent. The constructor blocks in setVisible until the dialog is disposed; the
 * caller then reads getAction.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.applicationaccess.PrintLabelPreviewDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Gives a garment a secondary ID code, scanned, typed or generated; the label of the code can be
 * printed. When the garment is inserted later (issue screens), the code is only checked and kept
 * in the field for the caller. The dialog is modal and shows itself when it is made.
 */
public class AddSecondaryIDCode extends ABSSimpleDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ChangeIDCode_Res");

	protected JABSPresentationObject parentPresentationObject;
	/**
	 * UniqueIdConfiguration objects that the field checks codes against and that Generate
	 * searches.
	 */
	protected ArrayList secondaryConfigurations;
	protected UniqueItem uniqueItem;
	/**
	 * May be null; then the print check box is disabled.
	 */
	protected LabelPrinter codeLabelPrinter;
	/** the garment is not stored yet: the code is not stored either, the caller reads it */
	protected boolean insertLater;

	protected JIDCodeField txtIDCode;
	protected JABSCheckBox cbPrintNewCodeLabel;
	protected JABSButton btnGenerate;
	protected JABSOKButton btnOK;

	/** 1 when the secondary code was added (OK), 0 otherwise */
	private int action = 0;

	public AddSecondaryIDCode(Frame owner, JABSPresentationObject parentPresentationObject, ArrayList secondaryConfigurations,
			UniqueItem uniqueItem, LabelPrinter codeLabelPrinter, boolean insertLater) {
		super(owner);
		setModal(true);
		this.parentPresentationObject = parentPresentationObject;
		this.secondaryConfigurations = secondaryConfigurations;
		this.uniqueItem = uniqueItem;
		this.codeLabelPrinter = codeLabelPrinter;
		this.insertLater = insertLater;
		setTitle(res.getString("titleAddSecondaryID") + (uniqueItem != null && uniqueItem.getPrimaryID() != null ? " " + uniqueItem.getPrimaryID() : ""));

		// The field uses TCP/IP or COM ports depending on JIDCodeField.isTCPIPCommunication.
		boolean useTCPIP = JIDCodeField.isTCPIPCommunication();
		txtIDCode = new JIDCodeField(useTCPIP);
		txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
		txtIDCode.setUniqueIdConfigurations(secondaryConfigurations);
		txtIDCode.setEditable(true);
		txtIDCode.addScanListener(new IScanListener() {
			public void scanPerformed(final ScanEvent event) {
				// Only a successful scan goes on to OK; a failed scan leaves the dialog as it is.
				if (event != null && event.isScanOk()) {
					// actionOK shows message dialogs and disposes this one, so it is run on the
					// Swing event thread after the listener returns.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							actionOK();
						}
					});
				}
			}
		});

		ABSGridBagPanel panel = new ABSGridBagPanel();
		JLabel lblIDCode = new JLabel(res.getString("lblSecondaryIDCode"));
		lblIDCode.setLabelFor(txtIDCode);
		panel.addComponent(lblIDCode, 1, 1);
		panel.addComponent(txtIDCode, 1, 2);
		cbPrintNewCodeLabel = new JABSCheckBox(res.getString("cbPrintNewCodeLabel"));
		// Checked by default; enablePrintNewCodeLabel clears the check when printing is not
		// possible.
		cbPrintNewCodeLabel.setSelected(true);
		panel.addComponent(cbPrintNewCodeLabel, 2, 2);
		enablePrintNewCodeLabel();

		btnGenerate = new JABSButton();
		btnGenerate.setText(res.getString("btnGenerate"));
		btnGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionGenerate();
			}
		});
		// Disabled when no secondary configuration generates codes.
		btnGenerate.setEnabled(getGenerateConfiguration() != null);
		btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		// Generate is placed before OK in the button panel.
		buttonPanel.add(btnGenerate, 0);
		buttonPanel.add(btnOK, 1);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
		// The ports must be opened before setVisible, which blocks for a modal dialog. If they
		// cannot be opened a message is shown and the dialog still opens, so a code can be typed.
		try {
			txtIDCode.openComPorts();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotOpenComPorts"));
		}
		setVisible(true);
	}

	/** The check box that prints the label is usable only with a code label printer. */
	protected void enablePrintNewCodeLabel() {
		// Printing needs a stored item (not insertLater), a printer and a code label layout on the
		// item.
		boolean canPrint = !insertLater && codeLabelPrinter != null && uniqueItem != null
				&& uniqueItem.getCodeLabelLayout() != null;
		cbPrintNewCodeLabel.setEnabled(canPrint);
		if (!canPrint) {
			cbPrintNewCodeLabel.setSelected(false);
		}
	}

	/** The secondary configuration whose codes are generated, null when there is none. */
	protected UniqueIdConfiguration getGenerateConfiguration() {
		if (secondaryConfigurations == null) {
			return null;
		}
		// The first configuration in list order that generates codes is used.
		for (Iterator it = secondaryConfigurations.iterator(); it.hasNext();) {
			UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
			if (config.isGenerateIDCodes()) {
				return config;
			}
		}
		return null;
	}

	protected void actionGenerate() {
		UniqueIdConfiguration config = getGenerateConfiguration();
		if (config == null) {
			return;
		}
		try {
			// The server generates a code of the configuration's type.
			txtIDCode.setText(ProxyAppServer.getInstance().getScanMgr().generateIdCode(config.getType()));
			// A generated code goes through the same checks as a typed or scanned one.
			actionOK();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotGenerate"));
		}
	}

	/**
	 * The code must be filled, fit the secondary configurations and not be in use; then it is
	 * stored for the garment (unless the garment is inserted later) and its label printed.
	 */
	protected void actionOK() {
		// A null text counts as empty, and trimming makes a code of blanks empty too.
		String newIDCode = txtIDCode.getText() == null ? "" : txtIDCode.getText().trim();
		if (newIDCode.length() == 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgIDCodeEmpty"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			// isInValidCodeConfiguration: the code fits one of the configurations
			if (txtIDCode.isUniqueCodeConfigurationDefined() && !txtIDCode.isInValidCodeConfiguration(newIDCode)) {
				JOptionPane.showMessageDialog(this, res.getString("msgIDCodeNotConfigured"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				txtIDCode.setText("");
				return;
			}
			// The code is checked for use in the current business unit; a code in use is cleared,
			// so a new one can be scanned.
			if (ProxyAppServer.getInstance().getScanMgr().uniqueItemExists(newIDCode,
					ABSSettings.getCurrentBusinessUnit().getID())) {
				JOptionPane.showMessageDialog(this, res.getString("msgIDCodeExists"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				txtIDCode.setText("");
				return;
			}
			// With insertLater nothing is stored or printed; the code stays in the field for the
			// caller.
			if (!insertLater) {
				ProxyAppServer.getInstance().getScanMgr().addSecondaryID(uniqueItem, newIDCode);
				uniqueItem.setSecondaryID(newIDCode);
				// The label is printed only when the box is both checked and enabled, so a box
				// cleared by enablePrintNewCodeLabel never prints.
				if (cbPrintNewCodeLabel.isSelected() && cbPrintNewCodeLabel.isEnabled()) {
					new PrintLabelPreviewDialog((Frame) getOwner(), uniqueItem, 1, codeLabelPrinter,
							uniqueItem.getCodeLabelLayout(), 1, false);
				}
			}
			// Reached only when every check passed and, for a stored item, the server call
			// succeeded; an exception leaves action at 0 and the dialog open.
			action = 1;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotAddSecondaryID"));
			return;
		}
		// The parent is refreshed only when the code was stored and the parent is a JUniqueItem.
		if (!insertLater && parentPresentationObject instanceof JUniqueItem) {
			((JUniqueItem) parentPresentationObject).refreshAfterAddingSecondaryID();
		}
		// The ports are closed before the dialog goes away, on OK and on Cancel alike.
		txtIDCode.closeComPorts();
		dispose();
	}

	public int getAction() {
		return action;
	}

	public void actionClose() {
		// Closing the window counts as Cancel.
		actionCancel();
	}

	/** The dialog closes without adding a code. */
	public void actionCancel() {
		// Reset, so getAction reports 0 after Cancel.
		action = 0;
		txtIDCode.closeComPorts();
		dispose();
	}
}
