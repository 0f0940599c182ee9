package obvatia.forms.customer;

import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSDataField;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
	transient ABSResourceBundle res;


	private Customer cust = null;
	private Product product = null;
	private SizeDefinition sizeDefinition = null;
	private FinishingMethod finishingMethod = null;

	//******   components section   *******/

	private JABSProductSearchField srfProduct ;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JABSDateField dfStartDate;
	public JABSDateField dfEndDate;
	private JButton btnDefineDeliveryQuantity;
	private JABSCheckBox cbGDImportRelevant;

	private boolean hasContractPo;
	private JABSCheckBox cbSpecificPurchaseOrderNumber;
	private ContractPurchaseOrderComboBox cmbPurchaseOrderNumber;
	private ContractPurchaseOrderLineComboBox cmbPurchaseOrderLine;

	private JABSCheckBox cbAutoSoil;
	private transient CBRBAutoSoilGroup cbrbAutoSoil;
	private JABSRealTextField  dfAutoSoilPercentage ;
	private JABSCheckBox[] cbAutoSoilDay;
	private JABSNumberTextField[] txtAutoSoilQty;
	private static Day[] days = null;

	private JTabbedPane tabbedPane;
	private boolean hasFlexFields;
	protected JFlexComponent jFlexComp;


	public void setEnabledDefineDelQty(boolean isEnabled)
	{
		btnDefineDeliveryQuantity.setEnabled(isEnabled);

	}

	public SizeDefinitionComboBox getSizeDefinitionComboBox() {
		return cmbSizeDefinition;
	}

	public FinishingMethodComboBox getFinishingMethodComboBox() {
		return cmbFinishingMethod;
	}
	private void actionSpecificPurchaseOrder() {
		// Full access means mode is not 3 and access level is 0; otherwise the purchase order
		// combo stays disabled even when the checkbox is ticked.
		boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
		boolean selected = cbSpecificPurchaseOrderNumber.isSelected();
		if (!selected) {
			cmbPurchaseOrderNumber.clearField();
			cmbPurchaseOrderLine.clearField();
		}
		cmbPurchaseOrderNumber.setEnabled(fullAccess && selected);
		// A single candidate purchase order is preselected so the user need not pick it.
		if (selected && cmbPurchaseOrderNumber.getModel().getSize() == 1) {
			cmbPurchaseOrderNumber.setSelectedIndex(0);
		}
	}

	/**
	 *  Warns the user if no purchase orders are active
	 */
	private void actionSpecificPurchaseOrderShowMessage() {
		boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
		if (cbSpecificPurchaseOrderNumber.isSelected() && fullAccess && cmbPurchaseOrderNumber.getModel().getSize() == 0)
			JOptionPane.showMessageDialog(this,res.getString("msgNoActivePO"),res.getString("msgError"),JOptionPane.WARNING_MESSAGE);
		}
	private void refreshPurchaseOrders() {
		if (hasContractPo) {
			// -1 is passed for any product, size or finishing method that is not selected yet.
			long productId = srfProduct.getSelectedProduct() == null ? -1 : srfProduct.getSelectedProduct().getID();
			long sizeDefinitionId = cmbSizeDefinition.getSelectedItem() == null ? -1 : ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID();
			long finishingMethodId = cmbFinishingMethod.getSelectedItem() == null ? -1 : ((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID();
			cmbPurchaseOrderNumber.refresh(cust.getID(), productId, dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), -1L, sizeDefinitionId, finishingMethodId);
			// In mode 1, a single matching purchase order is forced: the checkbox is ticked and
			// locked, and the combo is disabled after actionSpecificPurchaseOrder has enabled it.
			// With zero or several matches the user decides.
			if (getMode()==1) {
				if (cmbPurchaseOrderNumber.getModel().getSize() == 1) {
					cbSpecificPurchaseOrderNumber.setSelected(true);
					cbSpecificPurchaseOrderNumber.setEnabled(false);
					actionSpecificPurchaseOrder();
					// Must come after actionSpecificPurchaseOrder, which would otherwise re-enable
					// the combo.
					cmbPurchaseOrderNumber.setEnabled(false);
				}else {
					cbSpecificPurchaseOrderNumber.setSelected(false);
					cbSpecificPurchaseOrderNumber.setEnabled(true);
					actionSpecificPurchaseOrder();
				}
			}
		}
	}
	protected ArrayList getAllDaysForPresentationObject() {
	
		// Returns an empty list when the server call fails.
		ArrayList delDays = new ArrayList();
		try {
			delDays = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null,Day.class);
		}catch(Exception e) {
			ExceptionHandler.handle(e);
		}
		return delDays;
	}
	/**
	 * Wraps several components under one tooltip; every element must be an ABSDataEntryField or
	 * setABSToolTipText throws ClassCastException.
	 */
	class GroupComponents implements ABSDataField {
		Component[] vector;
		String toolTip;
		public GroupComponents(Component[] vector) {
			this.vector=vector;
		}
		public void setABSToolTipText(String toolTip) {
			this.toolTip = toolTip ;
			for (int i = 0; i < vector.length; i++ ) {
				((ABSDataEntryField)vector[i]).setABSToolTipText(toolTip);
			}
		}
		public String getABSToolTipText() {
			return toolTip;
		}
	}

	private void refreshAutoSoil(Product product) {
		// The value is 0 when the auto soil checkbox is unticked, otherwise the radio group's
		// value. Every branch first resets the seven day rows so no stale quantities remain.
		switch (cbrbAutoSoil.getSelectedValue()) {
			case 0 : {
				for (int i = 0; i< 7 ; i++ ) {
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
				dfAutoSoilPercentage.setValue(0.00);
				dfAutoSoilPercentage.setEnabled(false);
				break;
			}
			// Value 1: the percentage field becomes mandatory and the day boxes follow the
			// customer's delivery days for this product's type of merchandise.
			case 1: {
				for (int i=0; i<7;i++) {
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
				dfAutoSoilPercentage.setEnabled(true);
				dfAutoSoilPercentage.setNotNull(true);
				ArrayList custDelDays = null;
				try {
					// If this call fails, custDelDays stays null and setEnabledFields disables
					// every day.
					custDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				setEnabledFields(custDelDays);
				break;
			}
			// Value 2: the percentage is cleared and disabled; the day boxes are enabled per
			// delivery day but start unticked with zero quantity.
			case 2: {
				dfAutoSoilPercentage.setEnabled(false);
				dfAutoSoilPercentage.setValue(0.00);
				ArrayList customerDelDays = null;
				try {
					customerDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				setEnabledFields(customerDelDays);
				for (int i=0; i<7; i++) {
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
				}
				break;
			}
		}
	}

	private void setAutoSoilTabVisibility(Customer cust,Product product) {
		// With no customer or product, the tab state is left as it is.
		if(cust==null||product==null)
			return;
		else {
			// The AutoSoil tab is enabled only when the customer uses soil count and the product's
			// soil count method is not 0.
			if (cust.isSoilCount() && product.getSoilCountMethod()!=0)
				tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("AutoSoil")),true);
			else
				tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("AutoSoil")),false);
		}
	}

	public void setEnabledFields(ArrayList enabledDays) {
		for (int i=0; i<7; i++) {
			// A day is enabled only if the customer's delivery days contain days[i]; a null list
			// (for example after a failed server call) disables all seven.
			cbAutoSoilDay[i].setEnabled(enabledDays!=null && enabledDays.indexOf(days[i])!=-1);
		}
	}

	public boolean isDayChecked(int daynr) {
		// Takes a 1-based day number (1..7) and reads index daynr-1; passing 0 throws
		// ArrayIndexOutOfBoundsException.
		return cbAutoSoilDay[daynr-1].isSelected();
	}

	public boolean isDayEnabled(int daynr) {
		// Unlike isDayChecked, this takes a 0-based index (0..6) into the day arrays.
		return cbAutoSoilDay[daynr].isEnabled();
	}

	public void recalculateAutoSoilQuantities(Product product, SizeDefinition size, FinishingMethod fm) {
		// With no customer, product, size or finishing method, or a zero percentage, the
		// quantities are left untouched.
		if(cust==null||product==null||size==null||fm==null||dfAutoSoilPercentage.getValue()==0)
			return;
		else {
			ArrayList custDelDays=null;
			try {
				custDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
			}catch(Exception ex) {
				ExceptionHandler.handle(ex);
			}
			setEnabledFields(custDelDays);
			int redisplayValue;
			for (int i=0; i<7; i++) {
				redisplayValue=0;
				try {
					// The server is asked per day with a 1-based day number (i+1), so i here is
					// the 0-based array slot.
					redisplayValue = ProxyAppServer.getInstance().getContractMgr().getSumOfStandardDelAmountForAutoSoil(cust.getID(), product.getID(), size.getID(), fm.getID(), i+1,true, dfAutoSoilPercentage.getValue());
				}catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
				txtAutoSoilQty[i].setValue(redisplayValue);
				txtAutoSoilQty[i].setEnabled(false);
				// Only days that setEnabledFields just enabled are ticked; other days keep their
				// quantity but stay unchecked.
				if (isDayEnabled(i))
					cbAutoSoilDay[i].setSelected(true);
			}
		}
	}


	/**
	 * Couples the auto soil checkbox with its radio group: ticking it selects the default value
	 * and enables the group only at access level 0; unticking disables the group.
	 */
	private class CBRBAutoSoilGroup implements ItemListener {
		private JABSCheckBox checkBox;
		private ABSRBBtnGroup btnGroup;
		private int defValue;

		CBRBAutoSoilGroup(JABSCheckBox checkBox, ABSRBBtnGroup btnGroup, int defValue) {
			this.checkBox=checkBox;
			this.btnGroup=btnGroup;
			this.defValue=defValue;
			checkBox.addItemListener(this);
		}

		public void itemStateChanged(ItemEvent ie) {
			if (checkBox.isSelected()) {
				btnGroup.setSelectedValue(defValue);
				btnGroup.setEnabled(getAccessLevel()==0);
			}
			else
				btnGroup.setEnabled(false);
		}
		/**
		 * Zero means off and unticks the checkbox; any other value ticks it, whose listener first
		 * sets defValue, then stores the given value.
		 */
		public void setSelectedValue(int selectedValue) {
			if (selectedValue==0)
				checkBox.setSelected(false);
			else {
				checkBox.setSelected(true);
				btnGroup.setSelectedValue(selectedValue);
			}
		}
		public int getSelectedValue() {
			if (checkBox.isSelected())
				return btnGroup.getSelectedValue();
			else
				return 0;
		}
		/**
		 * Removes the listener added in the constructor.
		 */
		public void destroy() {
			checkBox.removeItemListener(this);
		}
		public void setDefaultValue(int val) {
			defValue=val;
		}
		public void setEnabled(boolean enabled) {
			btnGroup.setEnabled(enabled);
		}
		public ABSRBBtnGroup getBtnGroup() {
			return btnGroup;
		}
	}
	public void clearAutoSoil() {
		for (int i=0; i<7; i++) {
			cbAutoSoilDay[i].setEnabled(false);
			cbAutoSoilDay[i].setSelected(false);
			txtAutoSoilQty[i].setValue(0L);
			txtAutoSoilQty[i].setEnabled(false);
		}
		dfAutoSoilPercentage.setEnabled(false);
		dfAutoSoilPercentage.setValue(0.00);
		cbAutoSoil.setEnabled(false);
		cbAutoSoil.setSelected(false);
	}
	private void actionPurchaseOrderNumber() {
		if (hasContractPo) {
			boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
			// Lines are reloaded only when product, size and finishing method are all set;
			// otherwise the previous line list is kept.
			ContractPurchaseOrder contractPurchaseOrder = (ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem();
			if (contractPurchaseOrder != null) {
				if (product != null && sizeDefinition != null && finishingMethod != null) {
					cmbPurchaseOrderLine.refresh(contractPurchaseOrder.getID(), product.getID(),sizeDefinition.getID(),finishingMethod.getID());
				}
			} else cmbPurchaseOrderLine.clearField();
			// The line combo is enabled only with full access, a chosen order and at least one
			// line; a single line is selected automatically.
			cmbPurchaseOrderLine.setEnabled(fullAccess && contractPurchaseOrder != null && cmbPurchaseOrderLine.getModel().getSize() > 0);
			if (contractPurchaseOrder != null &&  cmbPurchaseOrderLine.getModel().getSize() == 1) {
				cmbPurchaseOrderLine.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Shows the GD import relevant checkbox only when the customer is GD import relevant
	 * and the selected product has type of merchandise 2.
	 */
	private void showHideGDImportRelevant() {
		Product prod = null;
		// Fetch the product from the appropriate location
		if (!hasMasterAccountRestrictOnProduct(cust)) {
			prod = (Product) srfProduct.getPersistentObject();
		} else {
			prod = (Product)cmbProduct.getSelectedItem();
		}

		// The checkbox is hidden outside modes 1 and 4, for an unsaved customer (ID -1), with no
		// product, or a product whose type of merchandise is not 2.
		if ((getMode()!=1&&getMode()!=4)||cust==null||(cust!=null && cust.getID()==-1)	// Before the object is created
			||prod==null								// Product not selected
			||(prod!=null && prod.getTypeOfMerchandise()!=2)) {	// Product of another type of merchandise
			cbGDImportRelevant.setVisible(false);
		} else {
			boolean isVisible=false;
			try {
				isVisible = ProxyAppServer.getInstance().getGarmentMgr().isGDImportRelevant(cust.getID());
				cbGDImportRelevant.setVisible(isVisible);
			}catch (Exception ex) {
				ExceptionHandler.handle(ex);
				// A failed server check hides the checkbox.
				cbGDImportRelevant.setVisible(false);
			}
		}
	}

	private void createFlexFieldsTab()
	{
		if (hasFlexFields)
		{
			jFlexComp = new JFlexComponent("ProductListPerCustomer", this);
		}
	}

	/**
	 * Returns false when the server call fails.
	 */
	private boolean existsCustAndPriceType(long customerID, int priceType) {
		boolean exists = false;
		try {
		    exists = ProxyAppServer.getInstance().getContractMgr().existsCustAndPriceType(customerID, priceType);
		} catch (Exception e) {
		    ExceptionHandler.handle(e);
		}
		return exists;
	}
}
