/*
 * Shows a garment's modifications as ticked checkboxes in a modal dialog. On OK, the garment's
 * modification list is replaced by those left unticked. The constructors differ only in the owner
 * type, and both go through init. Cancel or the window close button leaves the garment unchanged.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The modifications of a garment returned to stock: those ticked are taken off the garment (the
 * garment is stored with the return).
 */
public class ClearModificationsForm extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res");

	private UniqueItem uniqueItem;
	/**
	 * A copy of the garment's modifications; index i of this list matches checkbox i in cbClear.
	 */
	private ArrayList modifications;
	private JABSCheckBox[] cbClear;

	public ClearModificationsForm(Frame owner, UniqueItem uniqueItem, boolean editModifications) {
		super(owner, true);
		init(uniqueItem, editModifications);
	}

	public ClearModificationsForm(Dialog owner, UniqueItem uniqueItem, boolean editModifications) {
		super(owner, true);
		init(uniqueItem, editModifications);
	}

	/**
	 * @param editModifications the modifications may be taken off one by one; otherwise all of
	 *            them are taken off together
	 */
	private void init(UniqueItem uniqueItem, boolean editModifications) {
		this.uniqueItem = uniqueItem;
		setTitle(res.getString("titleClearModifications"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Copying keeps the checkbox indexes stable and never touches the garment's own list until
		// OK; a null list from the garment gives an empty dialog with only the label and buttons.
		modifications = uniqueItem.getAllUniqueItemModifications() != null ? new ArrayList(uniqueItem.getAllUniqueItemModifications())
				: new ArrayList();

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// The label takes row 1, so checkbox i goes on row i + 2.
		panel.addComponent(new JLabel(res.getString("lblClearModifications")), 1, 1);
		cbClear = new JABSCheckBox[modifications.size()];
		for (int i = 0; i < cbClear.length; i++) {
			UniqueItemModification uim = (UniqueItemModification) modifications.get(i);
			String text = uim.getSequenceNumber() + " " + (uim.getCode() != null ? uim.getCode() : "");
			if (uim.getDescription(ABSSettings.getCurrentLanguage()) != null) {
				text += " " + uim.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
			}
			cbClear[i] = new JABSCheckBox(text);
			// Every modification starts ticked, so pressing OK at once takes all of them off; with
			// editModifications false the boxes are disabled and that is the only outcome.
			cbClear[i].setSelected(true);
			cbClear[i].setEnabled(editModifications);
			panel.addComponent(cbClear[i], i + 2, 1);
		}

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/** The ticked modifications are taken off the garment. */
	private void actionOK() {
		// Only the unticked modifications survive. For example, with three modifications and only
		// the second unticked, the garment keeps just the second one.
		ArrayList kept = new ArrayList();
		for (int i = 0; i < cbClear.length; i++) {
			if (!cbClear[i].isSelected()) {
				kept.add(modifications.get(i));
			}
		}
		uniqueItem.setAllUniqueItemModifications(kept);
		dispose();
	}

	/** Closes without changing the garment. */
	public void actionCancel() {
		dispose();
	}
}
