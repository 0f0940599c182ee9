/*
 * Modal dialog that replaces a unique item's primary ID code, or its secondary code when secondary
 * configurations are given and the item has one. The new code comes from a scanner, typing or
 * server generation, and every path ends in actionOK. actionOK checks the code against the current
 * configurations and against existing items in the business unit. It then changes the code on the
 * server, updates the local item, and can print a new label. The constructor opens the scanner
 * ports and shows the dialog, so it returns only after the user is done; getAction then reports
 * whether the code changed.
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
import obvatia.scan.JIDCodeFieldSingleRead;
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

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Gives a garment a new primary ID code (or a new secondary one, when the garment has one and
 * the secondary configurations are given): the new code is scanned, typed or generated; the
 * label of the new code can be printed. The dialog is modal and shows itself when it is made.
 */
public class ChangeIDCode extends ABSSimpleDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ChangeIDCode_Res");

	protected JABSPresentationObject parentPresentationObject;
	protected ArrayList configurations;
	protected ArrayList secondaryConfigurations;
	protected UniqueItem uniqueItem;
	protected LabelPrinter codeLabelPrinter;

	protected JIDCodeField txtIDCode;
	protected JABSCheckBox cbPrintNewCodeLabel;
	protected JRadioButton rbPrimary;
	protected JRadioButton rbSecondary;
	protected JABSButton btnGenerate;
	protected JABSOKButton btnOK;

	/** 1 when the code was changed, 0 otherwise */
	private int action = 0;

	/**
	 * @param configurations the ID code configurations of primary codes
	 * @param printNewCodeLabel the label of the new code is printed (when a code label printer is given)
	 */
	public ChangeIDCode(Frame owner, JABSPresentationObject parentPresentationObject, ArrayList configurations,
			UniqueItem uniqueItem, LabelPrinter codeLabelPrinter, boolean printNewCodeLabel) {
		// Passing null secondary configurations means no primary/secondary choice is shown.
		this(owner, parentPresentationObject, configurations, uniqueItem, codeLabelPrinter, null, printNewCodeLabel);
	}

	/**
	 * @param secondaryConfigurations the ID code configurations of secondary codes; when given and the
	 *        garment has a secondary code, the user chooses which code is changed
	 */
	public ChangeIDCode(Frame owner, JABSPresentationObject parentPresentationObject, ArrayList configurations,
			UniqueItem uniqueItem, LabelPrinter codeLabelPrinter, ArrayList secondaryConfigurations) {
		// With this constructor the print box starts ticked, though enablePrintNewCodeLabel may
		// untick it.
		this(owner, parentPresentationObject, configurations, uniqueItem, codeLabelPrinter, secondaryConfigurations, true);
	}

	private ChangeIDCode(Frame owner, JABSPresentationObject parentPresentationObject, ArrayList configurations,
			UniqueItem uniqueItem, LabelPrinter codeLabelPrinter, ArrayList secondaryConfigurations,
			boolean printNewCodeLabel) {
		super(owner);
		setModal(true);
		this.parentPresentationObject = parentPresentationObject;
		this.configurations = configurations;
		this.secondaryConfigurations = secondaryConfigurations;
		this.uniqueItem = uniqueItem;
		this.codeLabelPrinter = codeLabelPrinter;
		setTitle(res.getString("titleChangeIDCode") + (uniqueItem != null ? " " + uniqueItem.getPrimaryID() : ""));

		// The field must exist before the radio listener and enablePrintNewCodeLabel refer to it.
		buildIDCodeField();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int lineNo = 1;
		if (secondaryConfigurations != null && uniqueItem != null && uniqueItem.getSecondaryID() != null) {
			rbPrimary = new JRadioButton(res.getString("rbPrimaryID") + " " + uniqueItem.getPrimaryID(), true);
			rbSecondary = new JRadioButton(res.getString("rbSecondaryID") + " " + uniqueItem.getSecondaryID());
			ButtonGroup group = new ButtonGroup();
			group.add(rbPrimary);
			group.add(rbSecondary);
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Switching codes swaps the field's configurations and the generate button's
					// state, so validation and generation follow the chosen code. btnGenerate is
					// assigned later in the constructor, which is fine because the listener only
					// runs on user clicks.
					txtIDCode.setUniqueIdConfigurations(getCurrentConfigurations());
					btnGenerate.setEnabled(getGenerateConfiguration() != null);
				}
			};
			rbPrimary.addActionListener(al);
			rbSecondary.addActionListener(al);
			panel.addComponent(rbPrimary, lineNo, 1, 2, 1);
			// With radio buttons they take rows 1 and 2, the code field row 3 and the print box
			// row 4; without them the field is row 1 and the box row 2.
			panel.addComponent(rbSecondary, ++lineNo, 1, 2, 1);
			lineNo++;
		}
		JLabel lblIDCode = new JLabel(res.getString("lblNewIDCode"));
		lblIDCode.setLabelFor(txtIDCode);
		panel.addComponent(lblIDCode, lineNo, 1);
		panel.addComponent(txtIDCode, lineNo++, 2);
		cbPrintNewCodeLabel = new JABSCheckBox(res.getString("cbPrintNewCodeLabel"));
		cbPrintNewCodeLabel.setSelected(printNewCodeLabel);
		panel.addComponent(cbPrintNewCodeLabel, lineNo, 2);
		// Must run after the box is created and its default is set, so a default of true is undone
		// when printing is impossible.
		enablePrintNewCodeLabel();

		btnGenerate = new JABSButton();
		btnGenerate.setText(res.getString("btnGenerate"));
		btnGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionGenerate();
			}
		});
		btnGenerate.setEnabled(getGenerateConfiguration() != null);
		btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		buttonPanel.add(btnGenerate, 0);
		buttonPanel.add(btnOK, 1);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
		try {
			// Ports are opened before the modal show; if they fail, an error is shown but the
			// dialog still opens for typing or generating.
			txtIDCode.openComPorts();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotOpenComPorts"));
		}
		// Modal: this call blocks until actionClose disposes the dialog.
		setVisible(true);
	}

	/** Whether the ID code field reads single tags (UHF single read). */
	protected boolean hasSingleReadSupport() {
		// Subclasses return true to get a JIDCodeFieldSingleRead.
		return false;
	}

	private void buildIDCodeField() {
		boolean useTCPIP = JIDCodeField.isTCPIPCommunication();
		txtIDCode = hasSingleReadSupport() ? new JIDCodeFieldSingleRead(useTCPIP) : new JIDCodeField(useTCPIP);
		txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
		txtIDCode.setUniqueIdConfigurations(getCurrentConfigurations());
		txtIDCode.setEditable(true);
		txtIDCode.addScanListener(new IScanListener() {
			public void scanPerformed(final ScanEvent event) {
				// A good scan submits at once, posted to the event thread via invokeLater because
				// the listener may be called from the reader's thread.
				if (event != null && event.isScanOk()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							actionOK();
						}
					});
				}
			}
		});
	}

	/** The check box that prints the label of the new code is usable only with a code label printer. */
	protected void enablePrintNewCodeLabel() {
		// Printing needs a printer, an item and a code label layout; when any is missing the box
		// is unticked as well as disabled.
		boolean canPrint = codeLabelPrinter != null && uniqueItem != null && uniqueItem.getCodeLabelLayout() != null;
		cbPrintNewCodeLabel.setEnabled(canPrint);
		if (!canPrint) {
			cbPrintNewCodeLabel.setSelected(false);
		}
	}

	protected boolean isPrimaryChanged() {
		// Without radio buttons the primary code is always the one changed.
		return rbSecondary == null || !rbSecondary.isSelected();
	}

	protected ArrayList getCurrentConfigurations() {
		return isPrimaryChanged() ? configurations : secondaryConfigurations;
	}

	/** The configuration whose codes are generated, null when there is none. */
	protected UniqueIdConfiguration getGenerateConfiguration() {
		ArrayList configs = getCurrentConfigurations();
		if (configs == null) {
			return null;
		}
		// The first configuration marked for generation wins; the order of the list decides.
		for (Iterator it = configs.iterator(); it.hasNext();) {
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
			txtIDCode.setText(ProxyAppServer.getInstance().getScanMgr().generateIdCode(config.getType()));
			// A generated code is submitted straight away, passing the same checks as a scanned
			// one.
			actionOK();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotGenerate"));
		}
	}

	/**
	 * The new code must be filled, fit the configurations and not be in use in the business unit;
	 * then the code of the garment is changed on the server and its label printed.
	 */
	protected void actionOK() {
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
				// The field is emptied after a rejected code so the next scan starts clean.
				txtIDCode.setText("");
				return;
			}
			if (ProxyAppServer.getInstance().getScanMgr().uniqueItemExists(newIDCode,
					ABSSettings.getCurrentBusinessUnit().getID())) {
				JOptionPane.showMessageDialog(this, res.getString("msgIDCodeExists"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				txtIDCode.setText("");
				return;
			}
			// The server change comes first; if it throws, the local item is left unchanged and
			// the dialog stays open.
			ProxyAppServer.getInstance().getScanMgr().changeIDCode(uniqueItem, newIDCode, isPrimaryChanged());
			if (isPrimaryChanged()) {
				uniqueItem.setPrimaryID(newIDCode);
				if (uniqueItem.getUniqueItemFixedInfo() != null) {
					// A new primary code clears the temporary ID mark on the item's fixed info.
					uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
				}
			} else {
				uniqueItem.setSecondaryID(newIDCode);
			}
			action = 1;
			// Checking isEnabled too ensures no print is attempted without a printer or layout.
			if (cbPrintNewCodeLabel.isSelected() && cbPrintNewCodeLabel.isEnabled()) {
				new PrintLabelPreviewDialog((Frame) getOwner(), uniqueItem, 1, codeLabelPrinter,
						uniqueItem.getCodeLabelLayout(), 1, false);
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotChangeIDCode"));
			return;
		}
		// Only a JUniqueItem parent is told to refresh; other parents must reread the item
		// themselves.
		if (parentPresentationObject instanceof JUniqueItem) {
			((JUniqueItem) parentPresentationObject).refreshAfterChangingIDCode();
		}
		// Reached only on success; every error path returns and leaves the dialog open for another
		// try.
		actionClose();
	}

	public int getAction() {
		return action;
	}

	public void actionClose() {
		// Ports are closed before the base close disposes the dialog, on every way out.
		txtIDCode.closeComPorts();
		super.actionClose();
	}
}
