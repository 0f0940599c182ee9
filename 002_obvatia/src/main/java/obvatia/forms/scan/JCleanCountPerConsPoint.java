/*
 * Edits one clean count delivery line of a consumption point for one delivery date, as the
 * presentation object of a dialog opened from a grid. setDistributionPoint must be called first.
 * It stores the context, works out the customer, and in add mode (mode 1) creates a new line and
 * fills the product list. load takes the line from the dialog's grid row when the IDs match, or
 * else reads it from the server. The mapping methods switch between read-only fields for an
 * existing line and combo boxes for a new one. validateObject rejects deliveries that would make a
 * remaining quantity negative, and store sends the line to the delivery manager.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BatchJob;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * One clean count line (product, size and finishing method) of a consumption point for a
 * delivery date, opened from the clean counts grid: the standard delivery and what is still to be
 * delivered are shown, the quantities delivered (normal and COG) are entered and saved through the
 * delivery manager. Added (Add of the grid), the line's product, size and finishing method are
 * chosen from the customer's product list.
 */
public class JCleanCountPerConsPoint extends JABSPresentationObject {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanSortBatchForm_Res");

	private DistributionPoint distributionPoint;
	private Date deliveryDate;
	private BatchJob batchJob;
	/**
	 * Both business unit IDs start at -1 and are only stored for the getters; this class does not
	 * read them itself.
	 */
	private long processingBusinessUnitId = -1;
	private long internalBusinessUnitId = -1;

	private JABSRedisplayField txtProduct;
	private JABSRedisplayField txtSize;
	private JABSRedisplayField txtFinishingMethod;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSize;
	private FinishingMethodComboBox cmbFinishingMethod;
	/** the customer of the consumption point (its product list is offered for a line added) */
	private long customerID = -1;
	private JABSRedisplayField txtStandardDelivery;
	private JABSRedisplayField txtToBeDelivered;
	private JABSNumberTextField txtDelivered;
	private JABSRedisplayField txtToBeDeliveredCOG;
	private JABSNumberTextField txtDeliveredCOG;

	public JCleanCountPerConsPoint() {
		super();
		initPanel();
	}

	private void initPanel() {
		txtProduct = new JABSRedisplayField();
		txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtSize = new JABSRedisplayField();
		txtFinishingMethod = new JABSRedisplayField();
		txtStandardDelivery = new JABSRedisplayField();
		txtToBeDelivered = new JABSRedisplayField();
		txtDelivered = new JABSNumberTextField(6);
		txtToBeDeliveredCOG = new JABSRedisplayField();
		txtDeliveredCOG = new JABSNumberTextField(6);
		txtSize.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtStandardDelivery.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtToBeDelivered.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtDelivered.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtToBeDeliveredCOG.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtDeliveredCOG.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// Each combo is marked not null, and each one shares a grid cell row with its read-only
		// field; mapObjectToScreen shows only one of the pair.
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setNotNull(true);
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbSize = SizeDefinitionComboBox.createComboBox();
		cmbSize.setNotNull(true);
		cmbSize.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
		cmbFinishingMethod.setNotNull(true);
		cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// the sizes and finishing methods of the product chosen, as the correction ticket's line offers them
		cmbProduct.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Product product = (Product) cmbProduct.getSelectedItem();
				// Clearing the product empties both dependent combos, so no size or finishing
				// method from another product stays selected.
				if (product == null) {
					cmbSize.removeAllItems();
					cmbFinishingMethod.removeAllItems();
					return;
				}
				// The customer ID is read when the event fires, so it must have been set by
				// setDistributionPoint before a product is chosen.
				cmbSize.refresh(customerID, product.getID(), true);
				cmbFinishingMethod.refresh(customerID, product.getID(), true);
			}
		});
		// Only the combos and the two delivered-quantity fields are registered with the
		// presentation object; the redisplay fields are not.
		addComponent(cmbProduct);
		addComponent(cmbSize);
		addComponent(cmbFinishingMethod);
		addComponent(txtDelivered);
		addComponent(txtDeliveredCOG);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		panel.addComponent(new JLabel(res.getString("Product")), line, 1);
		panel.addComponent(txtProduct, line, 2);
		panel.addComponent(cmbProduct, line++, 3);
		panel.addComponent(new JLabel(res.getString("Size")), line, 1);
		panel.addComponent(txtSize, line, 2);
		panel.addComponent(cmbSize, line++, 3);
		panel.addComponent(new JLabel(res.getString("Fin_Method")), line, 1);
		panel.addComponent(txtFinishingMethod, line, 2);
		panel.addComponent(cmbFinishingMethod, line++, 3);
		panel.addComponent(new JLabel(res.getString("Standard_delivery")), line, 1);
		panel.addComponent(txtStandardDelivery, line++, 2);
		panel.addComponent(new JLabel(res.getString("ToBeDelivered")), line, 1);
		panel.addComponent(txtToBeDelivered, line++, 2);
		panel.addComponent(new JLabel(res.getString("Delivered")), line, 1);
		panel.addComponent(txtDelivered, line++, 2);
		panel.addComponent(new JLabel(res.getString("ToBeDelivered") + " COG"), line, 1);
		panel.addComponent(txtToBeDeliveredCOG, line++, 2);
		panel.addComponent(new JLabel(res.getString("DeliveredCOG")), line, 1);
		panel.addComponent(txtDeliveredCOG, line++, 2);

		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
	}

	/** The consumption point, delivery date, batch and business units of the clean counts. */
	public void setDistributionPoint(DistributionPoint dp, Date deliveryDate, BatchJob batchJob, long processingBusinessUnitId,
			long internalBusinessUnitId) {
		this.distributionPoint = dp;
		this.deliveryDate = deliveryDate;
		this.batchJob = batchJob;
		this.processingBusinessUnitId = processingBusinessUnitId;
		this.internalBusinessUnitId = internalBusinessUnitId;
		// A missing department or customer leaves customerID at its earlier value, not -1.
		if (dp != null && dp.getDepartment() != null && dp.getDepartment().getCustomer() != null) {
			customerID = dp.getDepartment().getCustomer().getID();
		}
		// a line added: a new clean count of the consumption point, its product chosen from the customer's product list
		if (getMode() == 1) {
			CleanCountDelivery ccd = new CleanCountDelivery();
			ccd.setDistributionPoint(dp);
			ccd.setDeliveryDate(deliveryDate);
			setCurrentObject(ccd);
			cmbProduct.refresh(ABSSettings.getCurrentBusinessUnit().getID(), -1, customerID, false, deliveryDate);
			mapObjectToScreen(ccd);
		}
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public BatchJob getBatchJob() {
		return batchJob;
	}

	public long getProcessingBusinessUnitId() {
		return processingBusinessUnitId;
	}

	public long getInternalBusinessUnitId() {
		return internalBusinessUnitId;
	}

	/**
	 * The line of the grid the dialog was opened on (lines without a stored clean count have no
	 * ID, so the line is taken from the grid); a stored one is read again when not in the grid.
	 */
	public PersistentObject load(long oID) throws Exception {
		if (getParentDataEntryForm() instanceof JDataEntryDialog) {
			JDataEntryDialog dlg = (JDataEntryDialog) getParentDataEntryForm();
			// The dialog's current model row is used only if it lies inside the table model.
			int row = dlg.getCurrentRowInModel();
			if (row >= 0 && dlg.getTableModel() != null && row < dlg.getTableModel().getRowCount()) {
				Object o = dlg.getTableModel().getObjectAt(row);
				// Returning the grid's own object means edits change that row directly. A stored
				// line whose row does not match is read again below.
				if (o instanceof CleanCountDelivery && ((CleanCountDelivery) o).getID() == oID) {
					return (CleanCountDelivery) o;
				}
			}
		}
		// Non-positive IDs are never loaded from the server, so an unmatched line without an ID
		// gives null.
		if (oID > 0) {
			return ProxyAppServer.getInstance().getHelperMgr().genericLoad(oID, CleanCountDelivery.class);
		}
		return null;
	}

	/**
	 * The code is passed in separately from the object. For example, code "T01" with description
	 * "Towel" gives "T01 Towel", a null code gives "Towel", and a null object gives "".
	 */
	private static String codeAndDescription(PersistentObjectDesc o, String code) {
		if (o == null) {
			return "";
		}
		return (code != null ? code + " " : "") + (o.getDescription() != null ? o.getDescription() : "");
	}

	protected void mapObjectToScreen(PersistentObject po) {
		if (!(po instanceof CleanCountDelivery)) {
			// Anything other than a clean count delivery empties every field.
			clearAllFields();
			return;
		}
		CleanCountDelivery ccd = (CleanCountDelivery) po;
		// the product, size and finishing method are chosen only for a line added
		boolean adding = getMode() == 1;
		txtProduct.setVisible(!adding);
		txtSize.setVisible(!adding);
		txtFinishingMethod.setVisible(!adding);
		cmbProduct.setVisible(adding);
		cmbSize.setVisible(adding);
		cmbFinishingMethod.setVisible(adding);
		txtProduct.setText(codeAndDescription(ccd.getProduct(), ccd.getProduct() != null ? ccd.getProduct().getCode() : null));
		txtSize.setText(codeAndDescription(ccd.getSizeDefinition(), ccd.getSizeDefinition() != null ? ccd.getSizeDefinition().getCode() : null));
		txtFinishingMethod.setText(codeAndDescription(ccd.getFinishingMethod(),
				ccd.getFinishingMethod() != null ? ccd.getFinishingMethod().getCode() : null));
		// The standard count and the quantities to be delivered are shown as plain text and cannot
		// be edited.
		txtStandardDelivery.setText(String.valueOf(ccd.getStandardCount()));
		txtToBeDelivered.setText(String.valueOf(ccd.getQuantity()));
		txtDelivered.setValue(ccd.getDelivered());
		txtToBeDeliveredCOG.setText(String.valueOf(ccd.getQuantityCOG()));
		txtDeliveredCOG.setValue(ccd.getDeliveredCOG());
	}

	protected void mapScreenToObject(PersistentObject po) {
		if (!(po instanceof CleanCountDelivery)) {
			return;
		}
		CleanCountDelivery ccd = (CleanCountDelivery) po;
		// The product, size and finishing method are only written back for an added line; an
		// existing line keeps its own.
		if (getMode() == 1) {
			ccd.setProduct((Product) cmbProduct.getSelectedItem());
			ccd.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
			ccd.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
		}
		ccd.setDelivered((int) txtDelivered.getValue());
		ccd.setDeliveredCOG((int) txtDeliveredCOG.getValue());
		// The dialog's consumption point and date fill only missing values; a line that already
		// has them keeps them.
		if (ccd.getDistributionPoint() == null) {
			ccd.setDistributionPoint(distributionPoint);
		}
		if (ccd.getDeliveryDate() == null) {
			ccd.setDeliveryDate(deliveryDate);
		}
	}

	/** What is delivered may not bring the quantity to be delivered below zero. */
	protected boolean validateObject() {
		if (!(getCurrentObject() instanceof CleanCountDelivery) || !super.validateObject()) {
			return false;
		}
		CleanCountDelivery ccd = (CleanCountDelivery) getCurrentObject();
		// The entered values are read straight from the fields, not from the object. For example,
		// a quantity of 5 with -7 delivered gives -2 and is rejected, while -5 gives 0 and passes.
		// The same check applies to the COG pair.
		if (ccd.getQuantity() + txtDelivered.getValue() < 0 || ccd.getQuantityCOG() + txtDeliveredCOG.getValue() < 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgNegativeQty"), res.getString("Warning"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/** The delivered quantities are saved for the delivery date. */
	public void store() throws Exception {
		CleanCountDelivery ccd = (CleanCountDelivery) getCurrentObject();
		// A line where both delivered values are 0 sends nothing to the server.
		if (ccd == null || (ccd.getDelivered() == 0 && ccd.getDeliveredCOG() == 0)) {
			return;
		}
		// The dialog's delivery date wins, and the line's own date is used only when the dialog
		// has none.
		Date date = deliveryDate != null ? deliveryDate : ccd.getDeliveryDate();
		ArrayList lines = new ArrayList();
		lines.add(ccd);
		ProxyAppServer.getInstance().getDeliveryMgr().updateCleanCountDeliveries(ABSUtil.fromDateToLong(date), lines);
	}

	public void create() throws Exception {
		// Adding and editing both go through store, so a new line is saved by the same delivery
		// update.
		store();
	}
}
