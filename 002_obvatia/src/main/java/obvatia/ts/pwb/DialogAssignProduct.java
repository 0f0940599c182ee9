/*
 * Lets the user pick a product, size, finishing method, washing process and colour for an item of
 * a client, in a modal dialog. showDialog loads the client's products and all washing processes
 * and colours from the application server, then cascades: the chosen product decides which sizes
 * are offered, and product plus size decide the finishing methods. The shared filling flag stops
 * the combo listeners from starting that cascade again while models are replaced or preselected.
 * Once the dialog hides, the caller reads isOkPressed and the getters, which return whatever the
 * combos hold.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.ts.ButtonTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Chooses the product, size, finishing method, washing process and colour of a residential item of a
 * client: for an item scanned without product (mode 1), to change a scanned item (mode 2, the item's values
 * chosen first) or for a new label (mode 3).
 */
public class DialogAssignProduct extends JDialog {

	public static final int MODE_ASSIGN = 1;
	public static final int MODE_MODIFY = 2;
	public static final int MODE_NEW_LABEL = 3;

	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	private JABSFaddingLabel titleItem;
	private JLabel lblClient;
	private JComboBox cmbProduct;
	private JComboBox cmbSize;
	private JComboBox cmbFinishingMethod;
	private JComboBox cmbWashingProcess;
	private JComboBox cmbColor;
	private ButtonTS btnOk;
	private ButtonTS btnCancel;

	/**
	 * Set only by actionOk after its check; reset on each showDialog and on cancel, so a dialog
	 * closed any other way reports false.
	 */
	private boolean okPressed;
	/**
	 * Kept from showDialog because fillFinishingMethods needs the client ID each time the size
	 * changes.
	 */
	private Client client;
	/**
	 * True while a combo model is being rebuilt or preselected; the product and size listeners
	 * ignore events then, so setSelectedIndex in select() does not start a second refill of the
	 * dependent combos.
	 */
	private boolean filling;

	public DialogAssignProduct(Frame parent) {
		super(parent, true);
		jbInit();
		pack();
	}

	private void jbInit() {
		titleItem = new JABSFaddingLabel();
		titleItem.setFont(TSSettings.TEXT_FIELD_FONT);
		lblClient = new JLabel();
		lblClient.setFont(TSSettings.TEXT_FIELD_FONT);
		cmbProduct = createCombo();
		cmbSize = createCombo();
		cmbFinishingMethod = createCombo();
		cmbWashingProcess = createCombo();
		cmbColor = createCombo();
		// A new product refills the sizes, which in turn refills the finishing methods; washing
		// process and colour do not depend on it.
		cmbProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!filling) {
					fillSizes(null);
				}
			}
		});
		cmbSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!filling) {
					fillFinishingMethods(null);
				}
			}
		});

		// line++ moves to the next row after each combo, so every caption shares its row with its
		// combo.
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addComponent(lblClient, line++, 1, 2, 1);
		panel.addComponent(label("lblProduct"), line, 1);
		panel.addComponent(cmbProduct, line++, 2);
		panel.addComponent(label("lblSize"), line, 1);
		panel.addComponent(cmbSize, line++, 2);
		panel.addComponent(label("lblFinishingMethod"), line, 1);
		panel.addComponent(cmbFinishingMethod, line++, 2);
		panel.addComponent(label("lblWashingProcess"), line, 1);
		panel.addComponent(cmbWashingProcess, line++, 2);
		panel.addComponent(label("lblColor"), line, 1);
		panel.addComponent(cmbColor, line++, 2);

		btnOk = new ButtonTS();
		btnOk.setText(res.getString("btnOk"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOk();
			}
		});
		btnCancel = new ButtonTS();
		btnCancel.setText(res.getString("btnCancel"));
		// Cancel only hides the dialog; the combos keep their content until the next showDialog
		// rebuilds them.
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(titleItem, BorderLayout.NORTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	private JLabel label(String key) {
		JLabel label = new JLabel(res.getString(key));
		label.setFont(TSSettings.TEXT_FIELD_FONT);
		return label;
	}

	private JComboBox createCombo() {
		JComboBox combo = new JComboBox();
		combo.setFont(TSSettings.TEXT_FIELD_FONT);
		combo.setPreferredSize(new Dimension(400, 45));
		// Every combo shows its items through text(), so they appear as code plus description
		// rather than their toString.
		combo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, text(value), index, isSelected, cellHasFocus);
			}
		});
		return combo;
	}

	/**
	 * "code description" in the current language; empty for none.
	 */
	private static String text(Object value) {
		// Values that are not persistent objects, such as the empty first choice of optional
		// combos, fall back to toString or the empty string.
		if (!(value instanceof PersistentObjectDesc)) {
			return value == null ? "" : value.toString();
		}
		PersistentObjectDesc po = (PersistentObjectDesc) value;
		// The description in the current language comes first; without one, the object's own
		// description is used.
		DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
		String description = d == null ? po.getDescription() : d.getDescription();
		String code = null;
		if (po instanceof Product) {
			code = ((Product) po).getCode();
		} else if (po instanceof SizeDefinition) {
			code = ((SizeDefinition) po).getCode();
		} else if (po instanceof FinishingMethod) {
			code = ((FinishingMethod) po).getCode();
		} else if (po instanceof WashingProcess) {
			code = ((WashingProcess) po).getCode();
		} else if (po instanceof Color) {
			code = ((Color) po).getCode();
		}
		// For example code "T1" and description "Towel" give "T1 Towel"; select() relies on the
		// space after the code.
		return (code == null ? "" : code + " ") + (description == null ? "" : description);
	}

	/**
	 * Shows the dialog and waits for the choice.
	 *
	 * @param IDCode the code of the item (null for a new label)
	 * @param customer the customer of the client
	 * @param client the client whose products are offered
	 * @param uri the item, whose values are chosen first (mode 2); may be null
	 * @param mode MODE_ASSIGN, MODE_MODIFY or MODE_NEW_LABEL
	 */
	public void showDialog(String IDCode, Customer customer, Client client, URIScanInfo uri, int mode) {
		// Stored before any filling, since fillFinishingMethods reads the client ID.
		this.client = client;
		// Reset so that an earlier OK is not reported if this call fails or the user cancels.
		okPressed = false;
		switch (mode) {
		case MODE_MODIFY:
			setTitle(res.getString("titleModifyItem"));
			break;
		case MODE_NEW_LABEL:
			setTitle(res.getString("titleNewLabel"));
			break;
		default:
			setTitle(res.getString("titleAssignProduct"));
			break;
		}
		titleItem.setText(IDCode == null ? " " : IDCode);
		// Without a customer only the client number and name are shown.
		lblClient.setText((customer == null ? "" : customer.getNumber() + " " + customer.getName() + " - ")
				+ client.getClientNumber() + " " + client.getName());
		try {
			// Listeners are muted while the three independent combos are filled; only the product
			// gets a preset code, and only in modify mode with an item.
			filling = true;
			fill(cmbProduct, ProxyAppServer.getInstance().getPWBMgr().getAllProductsPerClientForResidentialItems(client.getID()),
					false, mode == MODE_MODIFY && uri != null ? uri.getProductCode() : null);
			// Washing process and colour are optional: fill adds a null first choice and nothing
			// is preselected.
			fill(cmbWashingProcess, ProxyAppServer.getInstance().getProductMgr().genericGetAll(new SelectionCriteria(),
					WashingProcess.class), true, null);
			fill(cmbColor, ProxyAppServer.getInstance().getProductMgr().genericGetAll(new SelectionCriteria(), Color.class),
					true, null);
			// Listeners come back on before the cascade, which sets the flag itself per combo;
			// sizes get no preset, so the first size of the chosen product ends up selected.
			filling = false;
			fillSizes(null);
			// The item's finishing method is picked only after the cascade, because fillSizes has
			// just rebuilt that combo for the product and size now selected.
			if (mode == MODE_MODIFY && uri != null) {
				select(cmbFinishingMethod, uri.getFinishingMethodCode());
			}
		} catch (Exception ex) {
			filling = false;
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return;
		}
		pack();
		ABSTSApplication.centerApplication(this);
		setVisible(true);
	}

	/**
	 * A null product (empty product list) leaves the size combo empty; fillFinishingMethods runs
	 * afterwards in every case, so the finishing methods match the new size.
	 */
	private void fillSizes(String code) {
		Product product = getProduct();
		try {
			filling = true;
			fill(cmbSize, product == null ? null
					: ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(product.getID()), false, code);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		} finally {
			filling = false;
		}
		fillFinishingMethods(null);
	}

	private void fillFinishingMethods(String code) {
		Product product = getProduct();
		SizeDefinition size = getSizeDefinition();
		try {
			filling = true;
			// Finishing methods depend on product, size and client together; a missing product or
			// size leaves the combo empty, and actionOk then refuses.
			fill(cmbFinishingMethod, product == null || size == null ? null
					: ProxyAppServer.getInstance().getPWBMgr().getAllFinishingMethods(product.getID(), size.getID(), client.getID()),
					false, code);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		} finally {
			filling = false;
		}
	}

	/**
	 * Fills the combo (with an empty first choice when optional) and selects the element of the code.
	 */
	private void fill(JComboBox combo, ArrayList list, boolean optional, String code) {
		// Each call replaces the model, so no items stay behind from the previous product or size.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		if (optional) {
			// The null entry renders as an empty line and stands for no choice.
			model.addElement(null);
		}
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				model.addElement(it.next());
			}
		}
		combo.setModel(model);
		// Without a code, a required combo keeps DefaultComboBoxModel's selection of its first
		// added element, while an optional one stays on nothing.
		if (code != null) {
			select(combo, code);
		}
	}

	private void select(JComboBox combo, String code) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Matches the code followed by a space, so code "P1" picks "P1 Shirt" but not "P12
			// Towel"; the first match wins, and no match leaves the selection unchanged.
			if (text(combo.getItemAt(i)).startsWith(code + " ")) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}

	private void actionOk() {
		// Washing process and colour may stay empty; the other three are required.
		if (getProduct() == null || getSizeDefinition() == null || getFinishingMethod() == null) {
			javax.swing.JOptionPane.showMessageDialog(this, res.getString("msgChooseProductSizeFinishingMethod"),
					res.getString("Error"), javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}
		okPressed = true;
		setVisible(false);
	}

	public boolean isOkPressed() {
		return okPressed;
	}

	/**
	 * The getters cast the current selection; each returns null when its combo is empty or on the
	 * empty first choice.
	 */
	public Product getProduct() {
		return (Product) cmbProduct.getSelectedItem();
	}

	public SizeDefinition getSizeDefinition() {
		return (SizeDefinition) cmbSize.getSelectedItem();
	}

	public FinishingMethod getFinishingMethod() {
		return (FinishingMethod) cmbFinishingMethod.getSelectedItem();
	}

	public WashingProcess getWashingProcess() {
		return (WashingProcess) cmbWashingProcess.getSelectedItem();
	}

	public Color getColor() {
		return (Color) cmbColor.getSelectedItem();
	}
}
