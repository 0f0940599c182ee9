/*
 * Edits one packing note line of a correction ticket, with the parent packing note supplying
 * customer, department, distribution point, business units and delivery date. jbInit reads
 * workstation and server settings first and builds either a product search field (allowAllProducts
 * 1) or a product combo box, and every later method branches on the same value to read the product
 * from whichever one exists. Picking a product refreshes the size and finishing method lists.
 * calculatePlpc caches the customer's product list entry in plpc, and its
 * getChargeWashesOnlyForCOG value decides whether the COG field is shown and how quantities are
 * split and joined when mapping. The delivery manager loads, adds, updates and deletes lines, and
 * after create and store the timestamp and system user are read back.
 */
package obvatia.forms.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JCorrectionTicketLine extends JABSPresentationObject implements ActionListener
{

	/**
	 * Bundle "CorrectionTicket_Res", loaded in jbInit, supplying all labels and message texts.
	 */
	ABSResourceBundle res;

	/**
	 * Filled from the parent packing note in mapObjectToScreen, never written back to the line.
	 */
	JABSRedisplayField txtCustomer;

	JABSRedisplayField txtDepartment;

	JABSRedisplayField txtDistributionPoint;

	/**
	 * Created only when allowAllProducts is 1; otherwise null and cmbProduct is used instead.
	 */
	JABSProductSearchField srfProduct;

	/**
	 * Created only when allowAllProducts is not 1; otherwise null.
	 */
	ProductComboBox cmbProduct;

	SizeDefinitionComboBox cmbSize;

	FinishingMethodComboBox cmbFinishingMethod;

	JABSSpinField sfQuantity;

	/**
	 * Shown together with lblQuantityCOG only while plpc's getChargeWashesOnlyForCOG is 1, as set
	 * by calculatePlpc.
	 */
	JABSSpinField sfQuantityCOG;

	JLabel lblQuantityCOG;

	/**
	 * Taken from the parent packing note in mapObjectToScreen; the product and size handlers read
	 * its ID, so it must be set before they run.
	 */
	Customer customer;

	/**
	 * Cached product list entry for the current customer, product, size, finishing method and
	 * delivery date; null when none is found or the lookup fails.
	 */
	ProductListPerCustomer plpc;

	/**
	 * Workstation setting read in jbInit: 1 selects the search field, and 2 is passed as a flag to
	 * the product combo refresh.
	 */
	private int allowAllProducts;

	/**
	 * True only when the current plant has the INTERNALCALC module and the database setting also
	 * holds; stays false if either check throws.
	 */
	private boolean hasInternalCalcAndOverallUniqueID;

	/**
	 * Lets actionProductSelected skip refreshing the size and finishing method lists when the same
	 * product is chosen again.
	 */
	private Product lastSelectedProduct;

	public JCorrectionTicketLine()
	{
		// Starts with an empty line so the form has an object before one is loaded.
		setCurrentObject(new PackingNoteLine());
	}

	protected void mapObjectToScreen(PersistentObject po)
	{
		PackingNote pn = (PackingNote) getParentObject();
		// Without a parent packing note nothing can be shown, so the screen is left as it is.
		if (pn == null)
			return;
		customer = pn.getCustomer();
		PackingNoteLine pnl = (PackingNoteLine) po;
		txtCustomer.setText(customer.getNumber() + "", customer.getName());
		txtDepartment.setText(pn.getDepartment().getNumber() + "", pn.getDepartment().getDescription());
		txtDistributionPoint.setText(pn.getDistributionPoint().getDistributionPointNumber() + "", pn.getDistributionPoint().getDescription());
		if (allowAllProducts == 1) {
			// A missing invoice business unit is passed as -1 to the search filter.
			if (pn.getInvoiceBU() != null)
				srfProduct.setFilterForInvoicedBUperCustomer(pn.getInvoiceBU().getID(), customer.getID());
			else
				srfProduct.setFilterForInvoicedBUperCustomer(-1, customer.getID());
			srfProduct.setPersistentObject(pnl.getProduct());
			// With internal calculation the search is further narrowed to internal processing for
			// the current business unit and to the customer.
			if (hasInternalCalcAndOverallUniqueID) {
				srfProduct.setFilterInternalProcessingCurrentBU(true);
				if ( customer != null )
					srfProduct.setFilterForCustomer(customer.getID());
			}
		} else {
			// -1 stands for a packing note without an invoice business unit.
			long invBUID = pn.getInvoiceBU() != null ? pn.getInvoiceBU().getID() : -1;
			if (!hasInternalCalcAndOverallUniqueID) {
				cmbProduct.refresh(ABSSettings.getCurrentBusinessUnit().getID(), invBUID, customer.getID(), allowAllProducts == 2, pn.getDeliveryDate());
			}
			else {
				cmbProduct.refreshForActiveProducts(customer.getID(), null, hasInternalCalcAndOverallUniqueID, true, allowAllProducts == 2, pn.getDeliveryDate());
			}
			cmbProduct.setSelectedItem(pnl.getProduct());
		}
		// Filling the size and finishing method lists for the product first lets the line's own
		// size and method be selected in them on the next lines.
		actionProductSelected();
		cmbSize.setSelectedItem(pnl.getSizeDefinition());
		cmbFinishingMethod.setSelectedItem(pnl.getFinishingMethod());
		// This field shows only the non-COG part, unless the hidden COG field counts the whole
		// delivery as COG. The total is rebuilt from this value on save.
		sfQuantity.setIntValue(pnl.getDeliveredAmount() - pnl.getDeliveredCogQty());
		sfQuantityCOG.setIntValue(pnl.getDeliveredCogQty());
		// Run after the selections are in place so the COG field's visibility matches this line
		// before the quantity check below reads it. Example: amount 13 with COG 13 and the field
		// hidden in mode 3 first shows 0, then 13.
		calculatePlpc();
		if (!sfQuantityCOG.isVisible() && plpc != null && plpc.getChargeWashesOnlyForCOG() == 3)
			sfQuantity.setIntValue(pnl.getDeliveredAmount());
	}

	protected void mapScreenToObject(PersistentObject po)
	{
		PackingNoteLine pnl = (PackingNoteLine) po;
		PackingNote pn = (PackingNote) getParentObject();
		// Links the line to the packing note the form is editing.
		pnl.setPackingNote(pn);
		if (allowAllProducts == 1)
			pnl.setProduct((Product) srfProduct.getPersistentObject());
		else
			pnl.setProduct((Product) cmbProduct.getSelectedItem());
		pnl.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
		pnl.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
		// While the COG field is hidden the line keeps the COG quantity it was loaded with.
		if (sfQuantityCOG.isVisible())
			pnl.setDeliveredCogQty(sfQuantityCOG.getIntValue());
		// The stored amount is the plain quantity plus COG. For example, 10 typed plus 3 COG is
		// stored as 13. mapObjectToScreen splits it back into 10 and 3. When the hidden COG field
		// counts the whole delivery as COG, the typed quantity is the whole amount.
		if (!sfQuantityCOG.isVisible() && plpc != null && plpc.getChargeWashesOnlyForCOG() == 3)
			pnl.setDeliveredAmount(sfQuantity.getIntValue());
		else
			pnl.setDeliveredAmount(sfQuantity.getIntValue() + pnl.getDeliveredCogQty());
		// With the COG field hidden, mode 3 makes the whole amount COG and mode 2 drops COG to
		// zero. Example for mode 2: loaded amount 14 with COG 4 shows 10, is saved as amount 14,
		// then COG 0. Other modes keep the loaded COG.
		if (!sfQuantityCOG.isVisible() && plpc != null) {
			if (plpc.getChargeWashesOnlyForCOG() == 3)
				pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
			else if (plpc.getChargeWashesOnlyForCOG() == 2)
				pnl.setDeliveredCogQty(0);
		}
		// In mode 1 the line is flagged 'I' and takes over the packing note's free-of-charge
		// reason.
		if (getMode() == 1) {
			pnl.setDbFlag('I');
			pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
		}
	}

	public PersistentObject load(long oID) throws Exception
	{
		PackingNoteLine pnl = (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(oID, PackingNoteLine.class);
		// The row the dialog currently shows in its table, used to compare with the server copy.
		PackingNoteLine tableObject = (PackingNoteLine) ((JDataEntryDialog) getParentDataEntryForm()).getTableModel().getObjectAt(((JDataEntryDialog) getParentDataEntryForm()).getCurrentRowInModel());
		// While the server copy and the table row carry the same timestamp, quantities held in the
		// table row take precedence; once the timestamps differ the server's values stand.
		if (pnl.getTimestamp().equals(tableObject.getTimestamp()) && pnl.getDeliveredAmount() != tableObject.getDeliveredAmount())
			pnl.setDeliveredAmount(tableObject.getDeliveredAmount());
		if (pnl.getTimestamp().equals(tableObject.getTimestamp()) && pnl.getDeliveredCogQty() != tableObject.getDeliveredCogQty())
			pnl.setDeliveredCogQty(tableObject.getDeliveredCogQty());
		return pnl;
	}

	public void store() throws Exception
	{
		PackingNoteLine po = (PackingNoteLine) getCurrentObject();
		// After the update the timestamp and user are read back so later loads and saves compare
		// against the server's current values.
		ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNoteLine(po);
		updatePoInfo(po);
	}

	private void updatePoInfo(PersistentObject po) throws Exception
	{
		POUpdateInfo poi = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTELINE", po.getID());
		po.setTimestamp(poi.getTimestamp());
		po.setSystemUserID(poi.getSystemUserID());
	}

	public void create() throws Exception
	{
		PersistentObject po = getCurrentObject();
		// The ID returned by the server must be set before updatePoInfo, which looks the line up
		// by ID.
		po.setID(ProxyAppServer.getInstance().getDeliveryMgr().addPackingNoteLine(po));
		updatePoInfo(po);
	}

	public void remove() throws Exception
	{
		ProxyAppServer.getInstance().getDeliveryMgr().deletePackingNoteLine(getCurrentObject());
	}

	protected void jbInit()
	{
	    // Read before any component is built because it decides which product component exists.
	    allowAllProducts = ABSSettings.getWorkstationSettings().getDelNoteAllowAddProducts();
	    
	    hasInternalCalcAndOverallUniqueID = false;
	    try {
		hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC")
			&& 
			ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
	    }
	    catch (Exception e) {
		// A failed module or setting check is reported and leaves internal calculation off.
		ExceptionHandler.handle(e);
	    }
	    
	    res = ABSResourceBundle.getBundle("CorrectionTicket_Res");
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

		JLabel lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

		JLabel lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment.setLabelFor(txtDepartment);

		JLabel lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
		txtDistributionPoint = new JABSRedisplayField();
		txtDistributionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblDistributionPoint.setLabelFor(txtDistributionPoint);

		JLabel lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		if (allowAllProducts == 1) {
			srfProduct = new JABSProductSearchField();
			srfProduct.setDisplayOneColumn(false);
			srfProduct.setNotNull(true);
			srfProduct.setType('B');
			// With internal calculation, products of the internal business unit are also offered.
			if (hasInternalCalcAndOverallUniqueID)
				srfProduct.setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(ABSSettings.getCurrentBusinessUnit().getID());
			else
				srfProduct.setFilterForDefaultOrProcessingOrInvoiceingBusinessUnitId(ABSSettings.getCurrentBusinessUnit().getID());
			srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			srfProduct.setUppercase(true);
			srfProduct.addActionListener(this);
			srfProduct.getAccessibleContext().setAccessibleName(lblProduct.getText());
			lblProduct.setLabelFor(srfProduct);
			srfProduct.setFilterForMultiPlantSetting();
		} else {
			cmbProduct = ProductComboBox.createComboBox();
			cmbProduct.setNotNull(true);
			cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbProduct.addActionListener(this);
			cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
			lblProduct.setLabelFor(cmbProduct);
		}

		JLabel lblSize = new JLabel();
		lblSize.setText(res.getString("lblSize_Text"));
		cmbSize = SizeDefinitionComboBox.createComboBox();
		cmbSize.setNotNull(true);
		cmbSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbSize.setOptimiseCombo(false);
		cmbSize.addActionListener(this);
		lblSize.setLabelFor(cmbSize);

		JLabel lblFinishingMethod = new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
		cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
		cmbFinishingMethod.setNotNull(true);
		cmbFinishingMethod.addActionListener(this);
		cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblFinishingMethod.setLabelFor(cmbFinishingMethod);

		JLabel lblQuantity = new JLabel();
		lblQuantity.setText(res.getString("lblQuantity_Text"));
		sfQuantity = new JABSSpinField();
		// Negative quantities are accepted, within plus or minus 9999999.
		sfQuantity.setMinMaxValues(-9999999, 9999999);
		sfQuantity.setNotNull(true);
		sfQuantity.getAccessibleContext().setAccessibleName(lblQuantity.getText());
		sfQuantity.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblQuantity.setLabelFor(sfQuantity);

		lblQuantityCOG = new JLabel();
		lblQuantityCOG.setText(res.getString("Delivered_COG"));
		sfQuantityCOG = new JABSSpinField();
		sfQuantityCOG.setMinMaxValues(-9999999, 9999999);
		// Unlike the main quantity, the COG quantity may be left empty.
		sfQuantityCOG.setNotNull(false);
		sfQuantityCOG.getAccessibleContext().setAccessibleName(lblQuantity.getText());
		sfQuantityCOG.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblQuantityCOG.setLabelFor(sfQuantityCOG);

		// Labels sit in the first column and their fields in the second, one row per field from
		// customer down to COG quantity.
		gridBagPanel.addComponent(lblCustomer, 1, 1);
		gridBagPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblDepartment, 2, 1);
		gridBagPanel.addFilledComponent(txtDepartment, 2, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblDistributionPoint, 3, 1);
		gridBagPanel.addFilledComponent(txtDistributionPoint, 3, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblProduct, 4, 1);
		if (allowAllProducts == 1)
			gridBagPanel.addFilledComponent(srfProduct, 4, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		else
			gridBagPanel.addFilledComponent(cmbProduct, 4, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblSize, 5, 1);
		gridBagPanel.addFilledComponent(cmbSize, 5, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblFinishingMethod, 6, 1);
		gridBagPanel.addFilledComponent(cmbFinishingMethod, 6, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblQuantity, 7, 1);
		gridBagPanel.addFilledComponent(sfQuantity, 7, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblQuantityCOG, 8, 1);
		gridBagPanel.addFilledComponent(sfQuantityCOG, 8, 2, 1, 1, GridBagConstraints.HORIZONTAL);

		setLayout(new BorderLayout());
		add(gridBagPanel, BorderLayout.CENTER);
	}

	protected void actionProductSelected()
	{
		// Reads the product from whichever product component jbInit built.
		Product product = (Product) (allowAllProducts == 1 ? srfProduct.getPersistentObject() : cmbProduct.getSelectedItem());
		if ( lastSelectedProduct != null && lastSelectedProduct.equals(product) )
		    return;
		// A null product is stored too, so the next real selection always refreshes the lists.
		lastSelectedProduct =  product; 
		if (product != null) {
			// If the customer-specific size list comes back empty, the sizes are loaded without
			// the star entry as a fallback.
			cmbSize.refresh(customer.getID(), product.getID(), true);
			if (cmbSize.getItemCount() == 0)
				cmbSize.refreshWithoutStar(product.getID());
			// The last flag is true only in combo box mode.
			cmbFinishingMethod.refresh(customer.getID(), product.getID(), allowAllProducts != 1);
		} else {
			// Without a product neither list can be filled, so both are cleared.
			cmbSize.removeAllItems();
			cmbFinishingMethod.removeAllItems();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// An open size popup is hidden while the lists are refreshed and shown again afterwards.
		boolean b = cmbSize.isPopupVisible();
		if (cmbSize.isPopupVisible())
			cmbSize.hidePopup();
		if (e.getSource() == srfProduct || e.getSource() == cmbProduct)
			actionProductSelected();
		else if (e.getSource() == cmbSize) {
			Product product = (Product) (allowAllProducts == 1 ? srfProduct.getPersistentObject() : cmbProduct.getSelectedItem());
			SizeDefinition selectedSize = (SizeDefinition) cmbSize.getSelectedItem();
			// All three must be set before the finishing methods can be narrowed by size.
			if (customer != null & product != null & selectedSize != null) {
				// Looks up the entry without a finishing method, since the finishing method list
				// is about to be rebuilt.
				calculatePlpc(false);
				// With an entry for this size the finishing methods are checked against the size;
				// otherwise the unfiltered list for customer and product is loaded.
				if (plpc != null)
					cmbFinishingMethod.refreshCheckSize(customer.getID(), product.getID(), selectedSize.getID(), false);
				else
					cmbFinishingMethod.refresh(customer.getID(), product.getID(), false);
			}
		}
		if (b)
			cmbSize.showPopup();
		// Run after every event so the COG field's visibility follows the now selected finishing
		// method.
		calculatePlpc();
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	protected boolean validateObject()
	{
		if (!super.validateObject())
			return false;
		PackingNote pn = (PackingNote) getParentObject();
		Product product = (Product) (allowAllProducts == 1 ? srfProduct.getPersistentObject() : cmbProduct.getSelectedItem());
		try {
			// Only with internal calculation must the product group's business units match those
			// of the packing note.
			if (hasInternalCalcAndOverallUniqueID) {
				if (allowAllProducts != 1)
					product = (Product) cmbProduct.getSelectedItem();
				else
					product = srfProduct.getSelectedProduct();
				// A product without a group or legacy code cannot be checked, so it is rejected
				// with the business unit message.
				if (product.getProductGroup() == null || product.getProductGroup().getLegacyProductGroupCode() == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgWrongBusinessUnit1") + " " + pn.getProcessBU().getCode() + "  " + res.getString("msgWrongBusinessUnit2") + " "
							+ pn.getInternalProcessingBU().getCode() + " " + res.getString("msgWrongBusinessUnit4"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				} else {
					// legacy code holds the business unit IDs as "process*internal*invoice"
					int posStar1 = product.getProductGroup().getLegacyProductGroupCode().indexOf("*");
					// Example "12*34*56": stars at 2 and 5 give process "12", internal "34",
					// invoice "56". With no star, posStar2 is -1 and the whole code is taken as
					// the process unit ID.
					int posStar2 = product.getProductGroup().getLegacyProductGroupCode().indexOf("*", posStar1 + 1);
					String strProcessBUID = product.getProductGroup().getLegacyProductGroupCode();
					// With no star the whole code is taken as the process unit ID. A star at
					// position 0 leaves the process part empty.
					if (posStar1 >= 0)
						strProcessBUID = product.getProductGroup().getLegacyProductGroupCode().substring(0, posStar1);
					String strInternalBUID = "";
					// The internal part is read only when at least one character lies between the
					// stars, so "12**56" leaves it empty.
					if (posStar1 < posStar2 - 1) {
						strInternalBUID = product.getProductGroup().getLegacyProductGroupCode().substring(posStar1 + 1, posStar2);
					}
					// Without a second star the invoice part defaults to the current business
					// unit's ID.
					String strInvoiceBUID = String.valueOf(ABSSettings.getCurrentBusinessUnit().getID());
					if (posStar2 > 0)
						strInvoiceBUID = product.getProductGroup().getLegacyProductGroupCode().substring(posStar2 + 1);
					// Empty parts are not checked; every other part must equal the matching
					// business unit ID of the packing note.
					if ((!strProcessBUID.equals("") && Long.parseLong(strProcessBUID) != pn.getProcessBU().getID()) || (!strInternalBUID.equals("") && Long.parseLong(strInternalBUID) != pn.getInternalProcessingBU().getID())
							|| (!strInvoiceBUID.equals("") && Long.parseLong(strInvoiceBUID) != pn.getInvoiceBU().getID())) {
						JOptionPane.showMessageDialog(this, res.getString("msgWrongBusinessUnit1") + " " + pn.getProcessBU().getCode() + "  " + res.getString("msgWrongBusinessUnit2") + " "
								+ (pn.getInternalProcessingBU() != null ? pn.getInternalProcessingBU().getCode() : "") + " " + res.getString("msgWrongBusinessUnit3") + " " + pn.getInvoiceBU().getCode() + " " + res.getString("msgWrongBusinessUnit4"),
								res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}

			// Looks up the entry as of today's date, not the delivery date; this local variable
			// leaves the cached plpc field untouched.
			ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(
					customer.getID(),
					product.getID(), ((SizeDefinition) cmbSize.getSelectedItem()).getID(),
					((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID(),
					ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
			// A product missing from the customer's list is accepted only if the user answers yes,
			// which JOptionPane returns as 0.
			if (plpc != null)
				return true;
			else if (0 == JOptionPane.showConfirmDialog(this, res.getString("Product_Is_Not_In_CustomerList"), res.getString("msgWarning1"), JOptionPane.YES_NO_OPTION))
				return true;
		} catch (ServerArchipelException ex) {
			// A server error is reported and validation fails.
			ExceptionHandler.handle(ex);
		}
		return false;
	}

	private void calculatePlpc()
	{
		// Includes the selected finishing method in the lookup.
		calculatePlpc(true);
	}

	private void calculatePlpc(boolean loadFM)
	{
		try {
			PackingNote pn = (PackingNote) getParentObject();
			long customerID = pn.getCustomer().getID();
			Date date = pn.getDeliveryDate();
			// With no product selected this throws a NullPointerException, which ends in plpc
			// being null.
			long productID = allowAllProducts == 1 ? srfProduct.getSelectedProduct().getID() : ((Product) cmbProduct.getSelectedItem()).getID();
			long sizeID = ((SizeDefinition) cmbSize.getSelectedItem()).getID();
			// -1 is sent when the finishing method is left out or none is selected.
			long fmID = -1;
			if (loadFM && (FinishingMethod) cmbFinishingMethod.getSelectedItem() != null)
				fmID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
			// The server is asked again only when nothing is cached, a key differs, or the
			// delivery date falls before the entry's active date or after its inactive date;
			// without loadFM the finishing method is not compared.
			if (plpc == null ||
					plpc.getCustomer().getID() != customerID ||
					plpc.getProduct().getID() != productID ||
					plpc.getSizeDefinition().getID() != sizeID || (loadFM && plpc.getFinishingMethod().getID() != fmID) ||
					ABSUtil.compareSQLDates(plpc.getDateActive(), date) > 0 ||
					ABSUtil.compareSQLDates(plpc.getDateInactive(), date) < 0)
				plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(
						customerID, productID, sizeID, fmID, ABSUtil.fromDateToLong(date));

		}
		// If the attributes of the plpc are null, catch the nullpointer and set
		// the plpc to null
		catch (NullPointerException npe) {
			plpc = null;
		}
		catch (Exception e) {
			plpc = null;
			ExceptionHandler.handle(e);
		}
		// Any value other than 1, or no entry at all, hides the COG field and its label.
		if (plpc != null && plpc.getChargeWashesOnlyForCOG() == 1) {
			lblQuantityCOG.setVisible(true);
			sfQuantityCOG.setVisible(true);
		} else {
			lblQuantityCOG.setVisible(false);
			sfQuantityCOG.setVisible(false);
		}
	}
}
