/*
 * Modal picker that mirrors the items of a combo box as a list of tall rows. The list borrows the
 * combo box renderer, preselects the current item, and on a click writes the clicked item back to
 * the combo box and closes. Cancel closes with no change. The combo box is the only thing changed,
 * so the choice is read from it once the dialog has been disposed.
 */
package obvatia.forms.scan;

import obvatia.scan.ABSScanSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.button.JABSCancelButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Touch-screen pane that lists the reasons of a combo box in large rows; clicking a reason selects it in the
 * combo box and closes the pane.
 */
public class JReasonCodePane extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * @param owner the frame of the screen
	 * @param comboBox the combo box that gets the chosen reason
	 * @param reasons the reasons to choose from (the data of the combo box)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public JReasonCodePane(Frame owner, final JABSComboBox comboBox, ArrayList reasons) {
		// true makes the dialog modal, so showing it blocks the caller until the dialog is
		// disposed.
		super(owner, true);

		final JList lstReasons = new JList(reasons.toArray());
		lstReasons.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The rows read as in the combo box.
		lstReasons.setCellRenderer(comboBox.getRenderer());
		lstReasons.setFont(ABSScanSettings.IDCODE_FONT);
		// The fixed height of 40 pixels gives touch-sized rows, and the list need not measure
		// every cell.
		lstReasons.setFixedCellHeight(40);
		if (comboBox.getSelectedItem() != null) {
			// The second argument true also scrolls to the current item. When that item is not
			// among the reasons, nothing is selected.
			lstReasons.setSelectedValue(comboBox.getSelectedItem(), true);
		}
		lstReasons.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex returns -1 only on an empty list; otherwise it gives the nearest
				// row, so a click below the last row picks the last reason.
				int index = lstReasons.locationToIndex(e.getPoint());
				if (index >= 0) {
					// The value comes from the list model, so it is one of the objects passed in
					// as reasons.
					comboBox.setSelectedItem(lstReasons.getModel().getElementAt(index));
					dispose();
				}
			}
		});

		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.setMargin(new Insets(20, 20, 20, 20));
		// Cancel only disposes, so the combo box keeps its selection.
		btnCancel.addActionListener(ev -> dispose());
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelButtons.add(btnCancel);

		JScrollPane scrollPane = new JScrollPane(lstReasons);
		scrollPane.setPreferredSize(new Dimension(600, 450));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		pack();
	}
}
