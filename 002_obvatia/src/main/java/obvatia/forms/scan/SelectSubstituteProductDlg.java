/*
 * Offers substitutes for the product and size of a wearer inventory line during issue. The
 * constructor loads the full product, then fillProducts lists that product first, followed by the
 * other products of its group. Choosing a product refills the sizes through fillSizes, and the
 * stock check box rebuilds both lists. actionOK wraps the chosen product and size, hands them to
 * the issue screen, and hides the dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.forms.ABSSimpleDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * Issue of garments: the product and size issued instead of those of the wearer inventory. The
 * substitutes are the other products of the product group in the same size, and the other sizes
 * of the product itself (with stock only, when asked). The choice goes to the issue screen.
 */
public class SelectSubstituteProductDlg extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SelectSubstituteProduct_Res");

	/**
	 * Receives the choice in actionOK.
	 */
	private JIssueGarments issueGarments;
	private WearerInventory wearerInventory;
	private Product product;

	private JComboBox cmbProduct = new JComboBox();
	private JComboBox cmbSize = new JComboBox();
	private JABSCheckBox cbOnlyStock;

	public SelectSubstituteProductDlg(Frame owner, JIssueGarments issueGarments, WearerInventory wearerInventory) {
		super(owner);
		setModal(true);
		setTitle(res.getString("titleSelectSubstitute"));
		this.issueGarments = issueGarments;
		this.wearerInventory = wearerInventory;

		cbOnlyStock = new JABSCheckBox(res.getString("cbOnlyStock"));
		// Checked at the start, so the first lists hold only what is in stock.
		cbOnlyStock.setSelected(true);
		cbOnlyStock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refills the products, and with them the sizes, under the new stock setting.
				fillProducts();
			}
		});
		cmbProduct.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text = "";
				if (value instanceof Product) {
					Product p = (Product) value;
					DescriptionObject desc = p.getDescription(ABSSettings.getCurrentLanguage());
					// Shown as the code followed by the description in the current language, when
					// there is one.
					text = p.getCode() + (desc != null ? " " + desc.getDescription() : "");
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cmbSize.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text = value instanceof SizeDefinition ? ((SizeDefinition) value).getCode() : "";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cmbProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any change to the product combo, including the refills done by fillProducts,
				// rebuilds the sizes.
				fillSizes();
			}
		});

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblProduct")), 1, 1);
		panel.addComponent(cmbProduct, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblSize")), 2, 1);
		panel.addComponent(cmbSize, 2, 2);
		panel.addComponent(cbOnlyStock, 3, 2);
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbSize.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		buttonPanel.add(btnOK, 0);
		getContentPane().add(panel, BorderLayout.CENTER);

		try {
			// The product is reloaded by ID through the product manager; if that fails, the
			// inventory's own product object is used instead.
			product = (Product) ProxyAppServer.getInstance().getProductMgr().genericLoad(wearerInventory.getProduct().getID(),
					Product.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			product = wearerInventory.getProduct();
		}
		fillProducts();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The product itself (for its other sizes) and the products of its group in the same size. */
	private void fillProducts() {
		cmbProduct.removeAllItems();
		// The product itself is always the first entry, even when the server call fails, so the
		// combo is never empty.
		cmbProduct.addItem(product);
		try {
			if (product.getProductGroup() != null) {
				// Substitutes are requested in the inventory's size, limited to stock when the box
				// is checked.
				ArrayList products = ProxyAppServer.getInstance().getProductMgr().getAllSubstituteProducts(
						product.getProductGroup().getID(), wearerInventory.getSizeDefinition().getID(), cbOnlyStock.isSelected());
				for (int i = 0; products != null && i < products.size(); i++) {
					Product p = (Product) products.get(i);
					// The ID check keeps the product itself from appearing twice if it comes back
					// in its group's list.
					if (p.getID() != product.getID()) {
						cmbProduct.addItem(p);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// After each refill the inventory's own product is the one chosen.
		cmbProduct.setSelectedIndex(0);
	}

	private void fillSizes() {
		cmbSize.removeAllItems();
		Product selected = (Product) cmbProduct.getSelectedItem();
		// Null while the product combo is being emptied and refilled.
		if (selected == null) {
			return;
		}
		// Another product of the group is offered only in the inventory's size.
		if (selected.getID() != product.getID()) {
			cmbSize.addItem(wearerInventory.getSizeDefinition());
			return;
		}
		try {
			// The product itself offers its other sizes, limited to stock when the box is checked.
			ArrayList sizes = ProxyAppServer.getInstance().getProductMgr().getAllSubstituteSizes(product.getID(),
					wearerInventory.getSizeDefinition().getID(), cbOnlyStock.isSelected());
			for (int i = 0; sizes != null && i < sizes.size(); i++) {
				cmbSize.addItem(sizes.get(i));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	private void actionOK() {
		Product selected = (Product) cmbProduct.getSelectedItem();
		SizeDefinition size = (SizeDefinition) cmbSize.getSelectedItem();
		// Both a product and a size must be chosen; otherwise an error is shown and the dialog
		// stays open.
		if (selected == null || size == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectProductAndSize"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		SubstituteProduct sp = new SubstituteProduct();
		sp.setProduct(selected);
		SubstituteSize ss = new SubstituteSize();
		ss.setSize(size);
		issueGarments.setSubstituteProductSize(sp, ss, true);
		setVisible(false);
	}

	public void actionClose() {
		// Closing this way sends nothing to the issue screen.
		setVisible(false);
	}
}
