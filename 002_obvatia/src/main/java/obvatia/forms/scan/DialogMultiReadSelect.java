/*
 * Shows the given items in a single-selection list, displaying each one's description in the
 * current language. The buttons only set selectedItem and hide the dialog, so the caller's
 * setVisible(true) returns and getSelectedItem can then be read. The dialog is not disposed here.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog of the multi read screens in which one item of a list (rag reasons, reason codes) is chosen.
 * After setVisible(true) returns, getSelectedItem() gives the chosen item, or null when the dialog was cancelled.
 */
public class DialogMultiReadSelect extends JDialog {

	private static final long serialVersionUID = 1L;

	private JList<PersistentObjectDesc> lstItems;
	private PersistentObjectDesc selectedItem;

	/**
	 * @param items the items to choose from
	 * @param currentItem the item selected so far, shown selected (may be null)
	 * @param title the title of the dialog
	 */
	public DialogMultiReadSelect(List<? extends PersistentObjectDesc> items, PersistentObjectDesc currentItem, String title) {
		super();
		setTitle(title);
		setModal(true);

		// The items are copied into an array once, so later changes to the list do not show up.
		lstItems = new JList<PersistentObjectDesc>(items.toArray(new PersistentObjectDesc[0]));
		lstItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstItems.setFont(ABSScanSettings.IDCODE_FONT);
		lstItems.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The list shows getItemText for each item instead of its toString value.
				return super.getListCellRendererComponent(list, DialogMultiReadSelect.getItemText((PersistentObjectDesc) value), index, isSelected, cellHasFocus);
			}
		});
		if (currentItem != null) {
			// setSelectedValue finds the item by equals and scrolls to it. An item not in the list
			// leaves nothing selected.
			lstItems.setSelectedValue(currentItem, true);
		}

		JABSCancelButton btnCancel = new JABSCancelButton();
		// The wide margins make larger buttons.
		btnCancel.setMargin(new Insets(20, 20, 20, 20));
		btnCancel.addActionListener(ev -> {
			selectedItem = null;
			setVisible(false);
		});

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.setMargin(new Insets(20, 20, 20, 20));
		btnOK.addActionListener(ev -> {
			// OK with no row selected gives null, just like Cancel.
			selectedItem = lstItems.getSelectedValue();
			setVisible(false);
		});

		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelButtons.add(btnCancel);
		panelButtons.add(btnOK);

		JScrollPane scrollPane = new JScrollPane(lstItems);
		scrollPane.setPreferredSize(new Dimension(500, 400));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		pack();
		// A null reference centres the dialog on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * The chosen item, or null when nothing was chosen.
	 */
	public PersistentObjectDesc getSelectedItem() {
		return selectedItem;
	}

	// The description in the current language, else the default description.
	private static String getItemText(PersistentObjectDesc item) {
		if (item == null) {
			return "";
		}
		// Uses the current language's description when it has text, then the item's own
		// description, then an empty string.
		DescriptionObject descriptionObject = item.getDescription(ABSSettings.getCurrentLanguage());
		if (descriptionObject != null && descriptionObject.getDescription() != null) {
			return descriptionObject.getDescription();
		}
		return item.getDescription() != null ? item.getDescription() : "";
	}
}
