/*
 * A modal dialog for editing the flags of one unique item. showSelectFlags loads the item's
 * current flags from the server, ticks the check box of each selectable flag the item already has,
 * and opens the dialog. On OK, saveFlags builds the complete new flag list and stores it. Check
 * boxes and selectableFlags are matched by shared index. The load, create and store steps are
 * protected, so a subclass can replace the server calls and act after saving.
 */
package obvatia.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Puts flags on a unique item: a check box for each selectable flag, checked for the flags the item
 * has; on OK the item gets the flags checked. With removeOtherFlags the flags of the item that are not
 * selectable here are taken away too, otherwise they stay.
 */
public class JFlagPane extends JDialog {

	protected ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res");
	private ArrayList selectableFlags;
	private boolean removeOtherFlags;
	/**
	 * Same order and size as selectableFlags: check box i belongs to flag i.
	 */
	private ArrayList<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	private JPanel flagsPanel;
	/**
	 * Set by showSelectFlags and read by saveFlags, so OK works only after a showSelectFlags call.
	 */
	private long uniqueItemID;
	private ArrayList currentFlags;
	private javax.swing.JLabel lblFreeText = new javax.swing.JLabel();
	private javax.swing.JTextField txtFreeText = new javax.swing.JTextField(30);

	public JFlagPane(Frame parent, ArrayList selectableFlags, boolean removeOtherFlags) {
		super(parent, true);
		// A null list becomes empty, which gives a dialog with no check boxes.
		this.selectableFlags = selectableFlags == null ? new ArrayList() : selectableFlags;
		this.removeOtherFlags = removeOtherFlags;
		// Zero rows and one column: one check box per line, with as many rows as there are flags.
		flagsPanel = new JPanel(new GridLayout(0, 1));
		for (Iterator it = this.selectableFlags.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			JCheckBox cb = new JCheckBox(flag.getCode() + "  " + (flag.getDescription() == null ? "" : flag.getDescription()));
			cb.setFont(ABSScanSettings.IDCODE_FONT);
			checkBoxes.add(cb);
			flagsPanel.add(cb);
		}
		JScrollPane scroll = new JScrollPane(flagsPanel);
		scroll.setPreferredSize(new Dimension(450, 300));
		JButton btnOk = new JButton(res.getString("btnOK"));
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFlags();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		// the free text of the flags put on, shown once the screen gives it a label
		JPanel freeText = new JPanel(new BorderLayout(5, 5));
		freeText.add(lblFreeText, BorderLayout.WEST);
		freeText.add(txtFreeText, BorderLayout.CENTER);
		// Hidden until setFreeTextLabel shows it, so without a label the typed text stays empty.
		lblFreeText.setVisible(false);
		txtFreeText.setVisible(false);
		JPanel south = new JPanel(new BorderLayout(5, 5));
		south.add(freeText, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setTitle(res.getString("titleFlags"));
		pack();
	}

	/**
	 * Offers a free text (with the label) that goes with the flags put on.
	 */
	public void setFreeTextLabel(String label) {
		lblFreeText.setText(label);
		lblFreeText.setVisible(true);
		txtFreeText.setVisible(true);
		// Repacked because the dialog grows by the free text row.
		pack();
	}

	/**
	 * The free text typed; null when none.
	 */
	protected String getFreeText() {
		String text = txtFreeText.getText();
		// Text that is only whitespace counts as none; any other text is trimmed.
		return text == null || text.trim().length() == 0 ? null : text.trim();
	}

	/**
	 * Shows the flags of the unique item and waits until the user closes the pane.
	 */
	public void showSelectFlags(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
		try {
			currentFlags = loadFlags(uniqueItemID);
		} catch (Exception ex) {
			// If loading fails the dialog is not shown, and currentFlags keeps whatever an earlier
			// call left in it.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return;
		}
		if (currentFlags == null) {
			currentFlags = new ArrayList();
		}
		// Cleared each time so that one item's free text is not given to the next item.
		txtFreeText.setText("");
		for (int i = 0; i < selectableFlags.size(); i++) {
			// contains relies on equality between the loaded item flags and the selectable Flag
			// entries.
			checkBoxes.get(i).setSelected(currentFlags.contains(selectableFlags.get(i)));
		}
		setVisible(true);
	}

	private void saveFlags() {
		ArrayList uiFlags = new ArrayList();
		// Today's date, used as the start date for every flag newly put on in this save.
		Date today = new Date(System.currentTimeMillis());
		// the flags of the item that this pane does not offer
		if (!removeOtherFlags) {
			for (Iterator it = currentFlags.iterator(); it.hasNext();) {
				Object flag = it.next();
				if (!selectableFlags.contains(flag)) {
					uiFlags.add(flag);
				}
			}
		}
		for (int i = 0; i < selectableFlags.size(); i++) {
			if (!checkBoxes.get(i).isSelected()) {
				continue;
			}
			Flag flag = (Flag) selectableFlags.get(i);
			int index = currentFlags.indexOf(flag);
			// A flag the item already had is kept as its existing object, so its start date and
			// text stay. Only newly ticked flags are created.
			if (index >= 0) {
				uiFlags.add(currentFlags.get(index));
			} else {
				uiFlags.add(createItemFlag(flag, uniqueItemID, today));
			}
		}
		try {
			storeFlags(uniqueItemID, uiFlags);
			// The dialog is hidden only after a successful store, so on failure it stays open for
			// another try.
			setVisible(false);
			actionAfterSavingFlag(uiFlags);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * @return the active flags of the item
	 */
	protected ArrayList loadFlags(long itemID) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllUniqueItemFlags(itemID, true);
	}

	/**
	 * @return the flag put on the item from today
	 */
	protected Flag createItemFlag(Flag flag, long itemID, Date startDate) {
		// Every new flag in one save gets the same free text.
		UniqueItemFlag uiFlag = new UniqueItemFlag(flag, startDate, getFreeText());
		uiFlag.setUniqueItemID(itemID);
		return uiFlag;
	}

	/**
	 * Gives the item the flags (and takes away the others).
	 */
	protected void storeFlags(long itemID, ArrayList flags) throws Exception {
		ProxyAppServer.getInstance().getScanMgr().storeAllUniqueItemFlags(itemID, flags);
	}

	/**
	 * Called with the flags of the item once they are saved.
	 */
	protected void actionAfterSavingFlag(ArrayList uiFlags) {
	}
}
