/*
 * Edits one price line of a cost price list: a product search, size and finishing-method combos
 * that reload for the chosen product, and the price. The owning screen decides through setVisible
 * whether size and finishing method are asked. mapScreenToObject and validateObject read that same
 * visibility, so hidden combos are neither checked nor stored. mapScreenToObject also links the
 * line to the parent object as a CostPriceList.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A price of a cost price list: the product, for internally calculated prices also its size and
 * finishing method, and the price.
 */
public class JCostPriceListDetail extends JABSPresentationObject {

	/**
	 * No field here may get an initializer, since jbInit fills them from the base constructor and
	 * an initializer would run later.
	 */
	private transient ABSResourceBundle res;
	private JABSProductSearchField srfProduct;
	private JLabel lblSize;
	private SizeDefinitionComboBox cmbSize;
	private JLabel lblFinishingMethod;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JABSRealTextField txtPrice;

	public JCostPriceListDetail() {
		super();
		setCurrentObject(new CostPriceListDetail());
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("CostPriceList_Res");
		srfProduct = new JABSProductSearchField();
		srfProduct.setNotNull(true);
		srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfProduct.addActionListener(e -> {
			Product product = srfProduct.getSelectedProduct();
			// Clearing the product empties both combos, so no size or finishing method of the
			// earlier product can be picked.
			if (product == null) {
				cmbSize.removeAllItems();
				cmbFinishingMethod.removeAllItems();
			} else {
				cmbSize.refreshWithoutStar(product.getID());
				cmbFinishingMethod.refresh(product.getID());
			}
		});
		lblSize = new JLabel(res.getString("colSize"));
		cmbSize = SizeDefinitionComboBox.createComboBox();
		lblFinishingMethod = new JLabel(res.getString("colFinishingMethod"));
		cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
		txtPrice = new JABSRealTextField(12, 5);
		txtPrice.setNotNull(true);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int row = 1;
		panel.addComponent(new JLabel(res.getString("colProductCode")), row, 1);
		panel.addComponent(srfProduct, row++, 2);
		panel.addComponent(lblSize, row, 1);
		panel.addComponent(cmbSize, row++, 2);
		panel.addComponent(lblFinishingMethod, row, 1);
		panel.addComponent(cmbFinishingMethod, row++, 2);
		panel.addComponent(new JLabel(res.getString("colPrice")), row, 1);
		panel.addComponent(txtPrice, row, 2);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
	}

	/**
	 * Size and finishing method are asked only for internally calculated prices: this shows or
	 * hides them, the screen itself stays shown.
	 */
	public void setVisible(boolean internalCalculation) {
		// This overrides Component.setVisible, so every setVisible call on the screen keeps it
		// shown and only switches the two rows. lblSize is null until jbInit has run, and until
		// then only the screen itself is shown.
		super.setVisible(true);
		if (lblSize != null) {
			lblSize.setVisible(internalCalculation);
			cmbSize.setVisible(internalCalculation);
			cmbSize.setNotNull(internalCalculation);
			lblFinishingMethod.setVisible(internalCalculation);
			cmbFinishingMethod.setVisible(internalCalculation);
		}
	}

	protected void mapObjectToScreen(PersistentObject po) {
		CostPriceListDetail d = (CostPriceListDetail) po;
		if (d == null) {
			d = new CostPriceListDetail();
			setCurrentObject(d);
		}
		srfProduct.setPersistentObject(d.getProduct());
		if (d.getProduct() != null) {
			// The combos are filled for the product before the stored size and finishing method
			// are selected, so those are among their items.
			cmbSize.refreshWithoutStar(d.getProduct().getID());
			cmbFinishingMethod.refresh(d.getProduct().getID());
		}
		cmbSize.setSelectedItem(d.getSizeDefinition());
		cmbFinishingMethod.setSelectedItem(d.getFinishingMethod());
		txtPrice.setValue(d.getPrice());
	}

	protected void mapScreenToObject(PersistentObject po) {
		CostPriceListDetail d = (CostPriceListDetail) po;
		d.setCostPriceList((CostPriceList) getParentObject());
		d.setProduct(srfProduct.getSelectedProduct());
		// A hidden combo stores null even if it still holds a selection. For example, with size
		// hidden, a size left selected from an earlier line is not saved.
		d.setSizeDefinition(cmbSize.isVisible() ? (SizeDefinition) cmbSize.getSelectedItem() : null);
		d.setFinishingMethod(cmbFinishingMethod.isVisible() ? (FinishingMethod) cmbFinishingMethod.getSelectedItem() : null);
		d.setPrice(txtPrice.getValue());
	}

	/** The product (and for internally calculated prices the size) must be chosen. */
	protected boolean validateObject() {
		// isVisible reads the combo's own flag set in setVisible, so the check holds even while
		// the dialog is not on screen.
		if (srfProduct.getSelectedProduct() == null || (cmbSize.isVisible() && cmbSize.getSelectedItem() == null)) {
			JOptionPane.showMessageDialog(this, res.getString("msgProductMandatory"), res.getString("Title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getPlantMgr().genericLoad(id, CostPriceListDetail.class);
	}

	public void create() throws Exception {
		CostPriceListDetail d = (CostPriceListDetail) getCurrentObject();
		d.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(d));
	}

	public void store() throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericUpdate(getCurrentObject());
	}
}
