/*
 * Modal dialog asking whether a received item's label is printed, and with which layout. The
 * layout combo lists the layouts of the proposed layout's label type and follows the checkbox's
 * enabled state. OK sets confirmed before disposing, and getSelectedLabelLayout reads the choice
 * after the constructor returns.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.LabelLayout;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Asks whether the label of a received item is printed and with which layout. The dialog is
 * modal: the constructor returns when it is closed. Closed without OK, no label is printed.
 */
@SuppressWarnings("serial")
public class ConfirmPrintLabelDialog extends JDialog {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private JCheckBox cbPrintLabel;
	protected LabelLayoutComboBox cmbLayout;

	private JABSButton btnOK;
	private JABSButton btnCancel;

	/** OK (or Enter) closed the dialog. */
	private boolean confirmed;

	/**
	 * @param parent - owner of the dialog
	 * @param labelLayout - layout proposed; the layouts offered are those of its label type
	 */
	public ConfirmPrintLabelDialog(Frame parent, LabelLayout labelLayout) {
		// The constructor blocks at setVisible(true) until the dialog is closed.
		super(parent);
		setTitle(res.getString("titlePrintLabels"));
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());

		ABSGridBagPanel mainPanel = new ABSGridBagPanel();
		cbPrintLabel = new JCheckBox(res.getString("cbPrintCodeLabel"));
		// labelLayout must not be null, because its label type picks which layouts are offered.
		cmbLayout = LabelLayoutComboBox.createComboBox(labelLayout.getLabelType());
		cmbLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbLayout.setSelectedItem(labelLayout);
		cbPrintLabel.setSelected(true);
		// Unticking disables the combo but keeps its selection, so ticking the box again restores
		// the earlier choice.
		cbPrintLabel.addItemListener(e -> cmbLayout.setEnabled(cbPrintLabel.isSelected()));
		mainPanel.addComponent(cbPrintLabel, 1, 1);
		mainPanel.addComponent(cmbLayout, 1, 2);

		btnOK = new JABSButton(res.getString("btnOK"));
		btnOK.addActionListener(ev -> {
			confirmed = true;
			dispose();
		});
		btnCancel = new JABSButton(res.getString("btnCancel"));
		btnCancel.addActionListener(ev -> dispose());
		// The default button makes Enter act like OK.
		getRootPane().setDefaultButton(btnOK);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(btnOK);
		buttonPanel.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();

		setLocationRelativeTo(parent);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setVisible(true);
	}

	/** The layout of the label to print, null when no label is printed. */
	public LabelLayout getSelectedLabelLayout() {
		// Cancel and the window close button leave confirmed false, so a ticked box still gives
		// null.
		if (!confirmed || !cbPrintLabel.isSelected()) {
			return null;
		}
		return (LabelLayout) cmbLayout.getSelectedItem();
	}
}
