/*
 * Modal dialog choosing the code label and the name label for an issued item, each with its own
 * checkbox and layout combo. Each pair of controls is added only when its show flag is set. OK
 * sets confirmed, runs the actionPerformOKEnterKey hook, then disposes. The getters return a
 * layout only for labels that were confirmed and ticked.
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
 * Asks which labels are printed for an issued item: the code label and the name label, each with
 * its layout. The dialog is modal: the constructor returns when it is closed. Closed without OK,
 * no label is printed.
 */
@SuppressWarnings("serial")
public class ConfirmPrintLabelsDialog extends JDialog {

	/**
	 * Label types passed to LabelLayoutComboBox to list the code label layouts and the name label
	 * layouts.
	 */
	private static final int LABEL_TYPE_CODE = 1;
	private static final int LABEL_TYPE_NAME = 2;

	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private ABSGridBagPanel mainPanel;

	private JCheckBox cbPrintCodeLabel;
	protected LabelLayoutComboBox cmbCodeLayout;
	private JCheckBox cbPrintNameLabel;
	protected LabelLayoutComboBox cmbNameLayout;

	private JABSButton btnOK;
	private JABSButton btnCancel;

	/** OK (or Enter) closed the dialog. */
	private boolean confirmed;

	/**
	 * @param parent - owner of the dialog
	 * @param codeLabelLayout - layout proposed for the code label
	 * @param nameLabelLayout - layout proposed for the name label
	 * @param selectCodeLabelPrinting - the code label is printed unless the user unticks it
	 * @param selectNameLabelPrinting - the name label is printed unless the user unticks it
	 * @param showCodeLabel - the code label can be chosen
	 * @param showNameLabel - the name label can be chosen
	 */
	public ConfirmPrintLabelsDialog(Frame parent, LabelLayout codeLabelLayout, LabelLayout nameLabelLayout,
			boolean selectCodeLabelPrinting, boolean selectNameLabelPrinting, boolean showCodeLabel,
			boolean showNameLabel) {
		super(parent);
		setTitle(res.getString("titlePrintLabels"));
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());

		mainPanel = new ABSGridBagPanel();
		int row = 1;
		cbPrintCodeLabel = new JCheckBox(res.getString("cbPrintCodeLabel"));
		cmbCodeLayout = LabelLayoutComboBox.createComboBox(LABEL_TYPE_CODE);
		cmbCodeLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// A null proposed layout leaves the combo on whatever it selects by default.
		if (codeLabelLayout != null) {
			cmbCodeLayout.setSelectedItem(codeLabelLayout);
		}
		// A label that is not shown can never be ticked, so its getter always returns null.
		cbPrintCodeLabel.setSelected(selectCodeLabelPrinting && showCodeLabel);
		cbPrintCodeLabel.addItemListener(e -> cmbCodeLayout.setEnabled(cbPrintCodeLabel.isSelected()));
		// Set once here because the item listener reacts only to later changes.
		cmbCodeLayout.setEnabled(cbPrintCodeLabel.isSelected());
		if (showCodeLabel) {
			mainPanel.addComponent(cbPrintCodeLabel, row, 1);
			// The row advances only for a shown pair, so a hidden code label leaves no empty first
			// row.
			mainPanel.addComponent(cmbCodeLayout, row++, 2);
		}

		cbPrintNameLabel = new JCheckBox(res.getString("cbPrintNameLabel"));
		cmbNameLayout = LabelLayoutComboBox.createComboBox(LABEL_TYPE_NAME);
		cmbNameLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		if (nameLabelLayout != null) {
			cmbNameLayout.setSelectedItem(nameLabelLayout);
		}
		cbPrintNameLabel.setSelected(selectNameLabelPrinting && showNameLabel);
		cbPrintNameLabel.addItemListener(e -> cmbNameLayout.setEnabled(cbPrintNameLabel.isSelected()));
		cmbNameLayout.setEnabled(cbPrintNameLabel.isSelected());
		if (showNameLabel) {
			mainPanel.addComponent(cbPrintNameLabel, row, 1);
			mainPanel.addComponent(cmbNameLayout, row++, 2);
		}

		btnOK = new JABSButton(res.getString("btnOK"));
		btnOK.addActionListener(ev -> {
			confirmed = true;
			// The hook runs after confirmed is set and before dispose, so an override can already
			// read the two getters.
			actionPerformOKEnterKey();
			dispose();
		});
		btnCancel = new JABSButton(res.getString("btnCancel"));
		btnCancel.addActionListener(ev -> dispose());
		// The default button makes Enter run the same OK path, including the hook.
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
		// The constructor blocks here until OK, Cancel or the window close button disposes the
		// dialog.
		setVisible(true);
	}

	/**
	 * Called when OK or Enter confirms the choice, before the dialog closes; screens that keep the
	 * chosen layouts themselves read them here.
	 */
	public void actionPerformOKEnterKey() {
	}

	/** The layout of the code label to print, null when no code label is printed. */
	public LabelLayout getSelectedCodeLabelLayout() {
		if (!confirmed || !cbPrintCodeLabel.isSelected()) {
			return null;
		}
		return (LabelLayout) cmbCodeLayout.getSelectedItem();
	}

	/** The layout of the name label to print, null when no name label is printed. */
	public LabelLayout getSelectedNameLabelLayout() {
		if (!confirmed || !cbPrintNameLabel.isSelected()) {
			return null;
		}
		return (LabelLayout) cmbNameLayout.getSelectedItem();
	}
}
