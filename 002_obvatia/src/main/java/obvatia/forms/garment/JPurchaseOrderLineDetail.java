/*
 * Swing form that shows and edits one purchase order line detail belonging to a parent purchase
 * order line. jbInit calls initialize, which builds three groups of widgets from a resource
 * bundle, then places them on a grid bag panel at the top of a border layout. mapObjectToScreen
 * fills the widgets from the detail and its parent line, keeps the loaded quantities, and then
 * enables fields by screen mode and by the purchase order header status code; mapScreenToObject
 * writes the widgets back into the detail. validateObject rejects a detail that matches another
 * row of the parent screen's table, and rejects raising the net quantity once the header status is
 * not "05".
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JPurchaseOrderLineDetail extends JABSPresentationObject {

	// Title Product Details <editor-fold defaultstate="collapsed" desc=" Variables ">
	protected ABSResourceBundle res;

	protected JABSFaddingLabel titleProductDetails;
	protected JLabel lblProduct;
	protected JABSRedisplayField txtProduct;
	protected JLabel lblSize;
	protected JABSRedisplayField txtSize;
	protected JLabel lblGrade;
	protected JABSRedisplayField txtGrade;
	// </editor-fold>
	// Title Stock Type <editor-fold defaultstate="collapsed" desc=" Variables ">
	protected JABSFaddingLabel titleStockType;
	protected ABSRBBtnGroup rbStockType;
	protected JLabel lblCustomer;
	protected JABSCustomerSearchField srfCustomer;
	// </editor-fold>
	// Title Ordering Details <editor-fold defaultstate="collapsed" desc=" Variables ">
	protected JABSFaddingLabel titleOrderingDetails;
	protected JLabel lblOrigin;
	protected JABSRedisplayField txtOrigin;
	protected JABSCheckBox cbPrewash;
	protected JLabel lblQtyToOrder;
	protected JABSSpinField sfQtyToOrder;
	protected JLabel lblQtyCancelled;
	protected JABSSpinField sfQtyCancelled;
	// </editor-fold>

	private int previousOrderedQty;
	private int previousCancelledQty;
	/**
	 * Set in enableDisableFields from a server query; if that query throws, the field keeps its
	 * earlier value, which starts as false.
	 */
	private boolean hasAPPARELINTERFACE;

	/**
	 * Gives the form an empty detail as its current object before any load or mapping happens.
	 */
	public JPurchaseOrderLineDetail() {
		this.setCurrentObject(new PurchaseOrderLineDetail());
	}

	/**
	 * initialize must run first because the layout below uses the components it creates. Titles
	 * span both columns, labels sit in column 1 and values in column 2, and line only advances
	 * after the value of a row is placed.
	 */
	public void jbInit() {
		this.initialize();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		int line = 1;
		// Title Product Details
		panel.addFilledComponent(this.titleProductDetails, line++, 1, 2, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(this.lblProduct, line, 1);
		panel.addFilledComponent(this.txtProduct, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(this.lblSize, line, 1);
		panel.addFilledComponent(this.txtSize, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(this.lblGrade, line, 1);
		panel.addFilledComponent(this.txtGrade, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		// Title Stock Type
		panel.addFilledComponent(this.titleStockType, line++, 1, 2, 1, GridBagConstraints.HORIZONTAL);
		// The three stock type buttons each take their own row; their indexes 1 to 3 are the
		// values the listener and the mapping methods test.
		panel.addComponent(this.rbStockType.getRBButton(1), line++, 1);
		panel.addComponent(this.rbStockType.getRBButton(2), line++, 1);
		panel.addComponent(this.rbStockType.getRBButton(3), line++, 1);
		panel.addComponent(this.lblCustomer, line, 1);
		panel.addFilledComponent(this.srfCustomer, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		// Title Ordering Details
		panel.addFilledComponent(this.titleOrderingDetails, line++, 1, 2, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(this.lblOrigin, line, 1);
		panel.addFilledComponent(this.txtOrigin, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(this.cbPrewash, line++, 1);
		panel.addComponent(this.lblQtyToOrder, line, 1);
		panel.addComponent(this.sfQtyToOrder, line++, 2, 1, 1);
		panel.addComponent(this.lblQtyCancelled, line, 1);
		panel.addComponent(this.sfQtyCancelled, line++, 2, 1, 1);
		// Fill
		this.setLayout(new BorderLayout());
		this.add(panel, BorderLayout.NORTH);
	}

	protected void initialize() {
		// The bundle is loaded before the three init methods because each of them reads its texts
		// from it.
		this.res = ABSResourceBundle.getBundle("PurchaseOrderLineDetails_Res");
		this.initializeProductDetails();
		this.initializeStockType();
		this.initializeOrderingDetails();
	}

	// <editor-fold defaultstate="collapsed" desc=" Product details init">
	protected void initializeProductDetails() {
		// Title Product Details
		this.titleProductDetails = new JABSFaddingLabel();
		this.titleProductDetails.setText(this.res.getString("titleProductDetails"));
		// Product
		this.lblProduct = new JLabel();
		this.lblProduct.setText(this.res.getString("lblProduct"));
		this.lblProduct.setName(this.res.getString("lblProduct_Name"));
		this.txtProduct = new JABSRedisplayField();
		this.txtProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		this.lblProduct.setLabelFor(this.txtProduct);
		// Size
		this.lblSize = new JLabel();
		this.lblSize.setText(this.res.getString("lblSize"));
		this.lblSize.setName(this.res.getString("lblSize_Name"));
		this.txtSize = new JABSRedisplayField();
		this.lblSize.setLabelFor(this.txtSize);
		// Grade
		this.lblGrade = new JLabel();
		this.lblGrade.setText(this.res.getString("lblGrade"));
		this.lblGrade.setName(this.res.getString("lblGrade_Name"));
		this.txtGrade = new JABSRedisplayField();
		this.lblGrade.setLabelFor(this.txtGrade);
	}// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Stock type init ">
	protected void initializeStockType() {
		// Title Stock Type
		this.titleStockType = new JABSFaddingLabel();
		this.titleStockType.setText(this.res.getString("titleStockType"));
		// RB Button
		this.rbStockType = new StockTypeRBBtnGroup(this).createABSRBBtnGroup();
		// Choosing button 1 clears the customer and makes it optional and disabled; any other
		// choice enables the customer and makes it required. srfCustomer is only created further
		// down, which works because the listener runs on a later user action.
		this.rbStockType.addActionListener(event -> {
			if (!this.rbStockType.getRBButton(1).isSelected()) {
				this.srfCustomer.setEnabled(true);
				this.srfCustomer.setNotNull(true);
			} else {
				this.srfCustomer.setPersistentObject(null);
				this.srfCustomer.setEnabled(false);
				this.srfCustomer.setNotNull(false);
			}
		});
		// Customer Search Field
		this.lblCustomer = new JLabel();
		this.lblCustomer.setText(this.res.getString("lblCustomer"));
		this.lblCustomer.setName(this.res.getString("lblCustomer_Name"));
		this.srfCustomer = new JABSCustomerSearchField();
		this.srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		this.srfCustomer.setFilterForCustomerRelated(1);
		this.lblCustomer.setLabelFor(this.srfCustomer);
	}// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Stock ordering init ">
	protected void initializeOrderingDetails() {
		// Title Ordering Details
		this.titleOrderingDetails = new JABSFaddingLabel();
		this.titleOrderingDetails.setText(this.res.getString("titleOrderingDetails"));
		// Origin
		this.lblOrigin = new JLabel();
		this.lblOrigin.setText(this.res.getString("lblOrigin"));
		this.lblOrigin.setName(this.res.getString("lblOrigin_Name"));
		this.txtOrigin = new JABSRedisplayField();
		this.lblOrigin.setLabelFor(this.txtOrigin);
		// Prewash
		this.cbPrewash = new JABSCheckBox();
		this.cbPrewash.setText(this.res.getString("cbPrewash"));
		// Qty to Order
		this.lblQtyToOrder = new JLabel();
		this.lblQtyToOrder.setText(this.res.getString("lblQtyToOrder"));
		this.lblQtyToOrder.setName(this.res.getString("lblQtyToOrder_Name"));
		this.sfQtyToOrder = new JABSSpinField();
		this.sfQtyToOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// Both quantity fields accept 0 to 99999, so the net quantity checked in validateObject
		// stays within that range.
		this.sfQtyToOrder.setMinMaxValues(0, 99999);
		this.lblQtyToOrder.setLabelFor(this.sfQtyToOrder);
		// Qty Cancelled
		this.lblQtyCancelled = new JLabel();
		this.lblQtyCancelled.setText(this.res.getString("lblQtyCancelled"));
		this.lblQtyCancelled.setName(this.res.getString("lblQtyCancelled_Name"));
		this.sfQtyCancelled = new JABSSpinField();
		this.sfQtyCancelled.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		this.sfQtyCancelled.setMinMaxValues(0, 99999);
		this.lblQtyCancelled.setLabelFor(this.sfQtyCancelled);
	}// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Screen-Model mapping ">
	/**
	 * Method to map the object to the screen
	 *
	 * @param po Persistent object
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		PurchaseOrderLineDetail pold = (PurchaseOrderLineDetail) po;
		PurchaseOrderLine pol = (PurchaseOrderLine) this.getParentObject();
		// Nothing is mapped without both the detail and its parent line; once both exist, the
		// detail is reattached to the parent so the getPurchaseOrderLine chains below resolve.
		if (pold == null) {return;}
		if (pol == null) {return;}
		pold.setPurchaseOrderLine(pol);

		this.previousOrderedQty = pold.getQuantityOrdered();
		this.previousCancelledQty = pold.getQuantityCancelled();

		// Title Product Details
		this.txtProduct.setText(pold.getPurchaseOrderLine().getProduct().getCode(), pold.getPurchaseOrderLine().getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null ? pold.getPurchaseOrderLine().getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
		this.txtSize.setText(pold.getPurchaseOrderLine().getSizeDefinition().getCode(), pold.getPurchaseOrderLine().getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null ? pold.getPurchaseOrderLine().getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
		this.txtGrade.setText(pold.getPurchaseOrderLine().getQualityGrade().getCode(), pold.getPurchaseOrderLine().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()) != null ? pold.getPurchaseOrderLine().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
		// Title Stock Type
		if (pold.getCustomerLink() == null && !pold.isCustomerOwned()) {
			this.rbStockType.getRBButton(1).setSelected(true);
		} else if (pold.getCustomerLink() != null && !pold.isCustomerOwned()) {
			this.rbStockType.getRBButton(2).setSelected(true);
		} else if (pold.getCustomerLink() != null && pold.isCustomerOwned()) {
			this.rbStockType.getRBButton(3).setSelected(true);
		}
		this.srfCustomer.setPersistentObject(pold.getCustomerLink() != null ? pold.getCustomerLink().getCustomer() : null);
		// Title Ordering Details
		if (this.getMode() == 1 || this.getMode() == 4) {
			// In modes 1 and 4 the origin always reads as manual, matching mapScreenToObject,
			// which stores origin 1 for unsaved details.
			this.txtOrigin.setText(this.getOrigin(1));
		} else {
			this.txtOrigin.setText(this.getOrigin(pold.getOrigin()));
		}
		// Prewash is stored as an int, where only 1 means checked.
		this.cbPrewash.setSelected(pold.getPrewash() == 1);
		this.sfQtyToOrder.setIntValue(pold.getQuantityOrdered());
		this.sfQtyCancelled.setIntValue(pold.getQuantityCancelled());

		this.enableDisableFields(pold);
	}

	/**
	 * Applies editing rules from the screen mode and from the status code of the parent line's
	 * header; this assumes the parent line and its header status are set.
	 */
	private void enableDisableFields(PurchaseOrderLineDetail pold) {
		PurchaseOrderLine pol = (PurchaseOrderLine) this.getParentObject();
		// Boolean flags
		boolean isAddOrDuplicateMode = this.getMode() == 1 || this.getMode() == 4;
		boolean isModifyMode = this.getMode() == 2;
		boolean isNew = pol.getPurchaseOrderHeader().getStatus().getCode().equals("10");
		boolean isSend = pol.getPurchaseOrderHeader().getStatus().getCode().equals("20");
		boolean isConfirmed = pol.getPurchaseOrderHeader().getStatus().getCode().equals("25");
		boolean isPartlyReceived = pol.getPurchaseOrderHeader().getStatus().getCode().equals("30");
		boolean isWaitingForApproval = pol.getPurchaseOrderHeader().getStatus().getCode().equals("05");
		// The customer is only editable, and then required, in add or duplicate mode with a stock
		// type other than button 1.
		boolean enableCustomer = isAddOrDuplicateMode && !this.rbStockType.getRBButton(1).isSelected();
		// Check APPAREL interface
		try {
			// Asked of the server each time the screen is mapped, using the current business
			// unit's plant code.
			this.hasAPPARELINTERFACE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "APPARELINTERFACE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Title Stock Type
		this.rbStockType.setEnabled(isAddOrDuplicateMode);
		this.srfCustomer.setNotNull(enableCustomer);
		this.srfCustomer.setEnabled(enableCustomer);
		// Title Ordering Details
		this.cbPrewash.setEnabled(isAddOrDuplicateMode);
		// Quantity to order can be edited in add or duplicate mode, or in mode 2 when the header
		// status is "05" and the detail's origin is 1.
		this.sfQtyToOrder.setEnabled(isAddOrDuplicateMode || (isModifyMode && (isWaitingForApproval && pold.getOrigin() == 1)));
		if (this.hasAPPARELINTERFACE) {
			// Cancelled field is only enabled for APPAREL Interface when status is New.
			this.sfQtyCancelled.setEnabled(!isAddOrDuplicateMode && isNew);
		} else {
			// Cancelled quantity is never editable in add or duplicate mode. Otherwise it needs
			// one of the statuses "10", "20", "25" or "30"; for example, mode 2 with status "25"
			// enables it here, but the interface branch above would disable it.
			this.sfQtyCancelled.setEnabled(!isAddOrDuplicateMode && (isNew || isSend || isConfirmed || isPartlyReceived));
		}
	}

	/**
	 * Writes the widgets back into the detail and attaches it to the parent line taken from the
	 * screen.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		PurchaseOrderLineDetail pold = (PurchaseOrderLineDetail) po;
		if (pold == null) {return;}
		pold.setPurchaseOrderLine((PurchaseOrderLine) this.getParentObject());

		// Only button 3 marks the detail as customer owned.
		pold.setCustomerOwned(this.rbStockType.getSelectedValue() == 3);
		CustomerLink customerLink = null;
		// Builds a fresh link from the chosen customer's ID, number and name. With no customer
		// chosen the link becomes null, which is what happens after button 1 clears the field.
		if (this.srfCustomer.getPersistentObject() != null) {
			Customer customer = (Customer) this.srfCustomer.getPersistentObject();
			customerLink = new CustomerLink();
			customerLink.setID(customer.getID());
			customerLink.setCustomerNumber(customer.getNumber());
			customerLink.setName(customer.getName());
		}
		pold.setCustomerLink(customerLink);

		// A negative ID is treated as an unsaved detail, which gets origin 1. Saved details keep
		// their stored origin.
		if (pold.getID() < 0) {
			pold.setOrigin(1);
		}
		pold.setPrewash(this.cbPrewash.isSelected() ? 1 : 0);
		pold.setQuantityOrdered(this.sfQtyToOrder.getIntValue());
		pold.setQuantityCancelled(this.sfQtyCancelled.getIntValue());
	}

	/**
	 * Loads the detail through the garment manager's generic load by ID.
	 */
	@Override public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, PurchaseOrderLineDetail.class);
	}// </editor-fold>

	// Utility methods
	private String getOrigin(int origin) {
		if (origin == 0) { return this.res.getString("originGenerated"); }
		return this.res.getString("originManual");
	}

	@Override protected boolean validateObject() {
		boolean result = super.validateObject();
		if (result) {
			PurchaseOrderLineDetail currentPOLD = (PurchaseOrderLineDetail)this.getCurrentObject();

			// The parent presentation object is cast to the advanced purchasing line screen so
			// that the rows of its detail table can be compared.
			JPurchaseOrderLineForAdvancedPurchasing parentScreen = (JPurchaseOrderLineForAdvancedPurchasing)this.getParentPresObj();
			ArrayList<PurchaseOrderLineDetail> poldList = parentScreen.purchaseOrderLineDetailTable.getTableModel().getDataArray();

			boolean isAddMode = this.getMode() == 1;
			for (PurchaseOrderLineDetail pold : poldList) {
				// -1 stands in for no customer, so two details without a link count as the same
				// customer.
				long poldCustomerID = pold.getCustomerLink() != null ? pold.getCustomerLink().getID() : -1;
				long currentCustomerID = currentPOLD.getCustomerLink() != null ? currentPOLD.getCustomerLink().getID() : -1;
				// Details must be different in add mode
				boolean differentPOLD = isAddMode ? true : pold.getID() != currentPOLD.getID();
				// A duplicate shares customer, ownership, origin and prewash with another row;
				// quantities play no part in the match.
				if (differentPOLD && poldCustomerID == currentCustomerID && pold.isCustomerOwned() == currentPOLD.isCustomerOwned() && pold.getOrigin() == currentPOLD.getOrigin() && pold.getPrewash() == currentPOLD.getPrewash()) {
					JOptionPane.showMessageDialog(this, this.res.getString("msgDuplicatePOLD"), this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			// Any status other than "05" counts as approved.
			boolean poApproved = !currentPOLD.getPurchaseOrderLine().getPurchaseOrderHeader().getStatus().getCode().equals("05");
			// Example: loaded with 100 ordered and 10 cancelled, the net is 90. Setting cancelled
			// to 5 gives 95, which is above 90, so the error is shown and cancelled goes back to
			// 10. Setting it to 20 gives 80, which passes.
			if (poApproved && currentPOLD.getQuantityOrdered() - currentPOLD.getQuantityCancelled() > this.previousOrderedQty - this.previousCancelledQty) {
				JOptionPane.showMessageDialog(this, this.res.getString("msgNegativeCancelledQty"), this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				this.sfQtyCancelled.setIntValue(this.previousCancelledQty);
				return false;
			}

		}
		return result;
	}
}
