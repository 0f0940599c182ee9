/*
 * Lets the user pick an emblem's font, text colour, border colour and type in a modal dialog that
 * is built once in the constructor and handed to the superclass with setDialog. The choices live
 * in the four public controls. Pressing OK writes getTextToDisplay into the field and hides the
 * dialog, so the field text changes only there. setEnabled passes the enabled state on to every
 * control.
 */
package obvatia.forms.product;

import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The specification of an emblem product: its font, text colour, border colour and emblem type
 * (1 name, 2 logo, 3 name and logo), chosen in the window the field opens; the field shows them in
 * one line.
 */
public class EmblemSpecificationField extends JABSExternalField {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public JABSComboBox cmbFont;
	public ColorComboBox cmbTextColor;
	public ColorComboBox cmbBorderColor;
	public ABSRBBtnGroup btnEmblemType;

	public EmblemSpecificationField() {
		super();
		cmbFont = new JABSComboBox(new EmblemFontComboModel());
		try {
			((EmblemFontComboModel) cmbFont.getModel()).setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, EmblemFont.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		cmbTextColor = ColorComboBox.createComboBox(false);
		// Text colours use emblem type 3 and border colours type 2. Customer -1 keeps the colours
		// reserved for business units in both boxes.
		cmbTextColor.refreshForEmblemTypeAndCustomer(3, -1L);
		cmbBorderColor = ColorComboBox.createComboBox(false);
		cmbBorderColor.refreshForEmblemTypeAndCustomer(2, -1L);
		btnEmblemType = new EmblemTypeRBBtnGroup(res).createABSRBBtnGroup();

		JDialog d = new JDialog(getParentFrame(), res.getString("lblEmblemSpecification"), true);
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int row = 1;
		panel.addComponent(new JLabel(res.getString("lblEmblemFont")), row, 1);
		// The row++ after the control puts each label and its box on the same row before moving to
		// the next.
		panel.addComponent(cmbFont, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblEmblemTextColor")), row, 1);
		panel.addComponent(cmbTextColor, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblEmblemBorderColor")), row, 1);
		panel.addComponent(cmbBorderColor, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblEmblemType")), row, 1);
		JPanel types = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The buttons for values 1 to 3 go into one left-aligned panel, so the three types sit
		// side by side on the last row.
		for (int type = 1; type <= 3; type++) {
			types.add(btnEmblemType.getRBButton(type));
		}
		panel.addComponent(types, row, 2);
		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.addActionListener(e -> {
			// The field text is set only here, so closing the dialog any other way leaves the old
			// text.
			setText(getTextToDisplay());
			d.setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		d.getContentPane().setLayout(new BorderLayout());
		d.getContentPane().add(panel, BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		d.pack();
		setDialog(d);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		cmbFont.setEnabled(enabled);
		cmbTextColor.setEnabled(enabled);
		cmbBorderColor.setEnabled(enabled);
		btnEmblemType.setEnabled(enabled);
	}

	/** Font, colours and type in one line. */
	public String getTextToDisplay() {
		// Example: font F1, text colour RED, no border colour and type 2 give "F1 / RED / "
		// followed by the type-2 option text. The separator is added only when something comes
		// before it.
		StringBuilder sb = new StringBuilder();
		EmblemFont font = (EmblemFont) cmbFont.getSelectedItem();
		if (font != null) {
			sb.append(font.getCode());
		}
		Color text = (Color) cmbTextColor.getSelectedItem();
		if (text != null) {
			sb.append(sb.length() > 0 ? " / " : "").append(text.getCode());
		}
		Color border = (Color) cmbBorderColor.getSelectedItem();
		if (border != null) {
			sb.append(sb.length() > 0 ? " / " : "").append(border.getCode());
		}
		// Only a positive selected value adds the type text, which is looked up in a new option
		// group built from the same bundle.
		if (btnEmblemType.getSelectedValue() > 0) {
			sb.append(sb.length() > 0 ? " / " : "").append(new EmblemTypeRBBtnGroup(res).getOptionText(btnEmblemType.getSelectedValue()));
		}
		return sb.toString();
	}

	/** The emblem types: 1 name, 2 logo, 3 name and logo. */
	static class EmblemTypeRBBtnGroup extends ABSRBBtnGroupModel {
		EmblemTypeRBBtnGroup(ABSResourceBundle res) {
			optionValues = new int[] {1, 2, 3};
			optionText = new String[] {res.getString("optEmblemType1"), res.getString("optEmblemType2"), res.getString("optEmblemType3")};
		}
	}

	/** Rows of the font box: code and description. */
	static class EmblemFontComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		/**
		 * Column 0 is the font code; every other index gives the description.
		 */
		public Object getValueAt(int row, int column) {
			EmblemFont f = (EmblemFont) getObjectAt(row);
			if (f == null) {
				return null;
			}
			return column == 0 ? f.getCode() : f.getDescription();
		}
	}
}
