/*
 * Shows one supplier ordering term, held as a flat DTO, in a header of read-only fields above a
 * table of purchase requisitions filtered by that term and its stock room. mapObjectToScreen fills
 * the header, hides the rows that do not apply to the term's level, and populates the table. The
 * two header buttons load the ordering-terms or price-terms aggregate from the application server,
 * rebuild its supplier, model, product and size links from the DTO's flat fields, and hand it to a
 * dialog. Requisitions are added or edited through the inner dialog, whose save repopulates the
 * table, recomputes the ordered total and flags the parent screen to refresh. initialize must run
 * before the layout code in jbInit, because it creates every component and the panel they are
 * placed in.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * The current object is a DTOSupplierOrderingTerm; the methods below cast getObject() or their
 * argument to that type, so mapping any other PersistentObject throws a ClassCastException.
 */
public class JMakeUpPurchaseRequisition extends JABSPresentationObject {

	/**
	 * Not serialized with the screen; it is loaded again each time initialize runs. The inner
	 * dialog loads its own copy of the same bundle.
	 */
	protected transient ABSResourceBundle res;

	protected ABSGridBagPanel panelHeaderInfo;
	protected JLabel lblSupplier;
	protected JABSRedisplayField txtSupplier;
	protected JLabel lblSupplierModel;
	protected JABSRedisplayField txtSupplierModel;
	protected JLabel lblSupplierProduct;
	protected JABSRedisplayField txtSupplierProduct;
	protected JLabel lblSupplierProductSize;
	protected JABSRedisplayField txtSupplierProductSize;

	protected JLabel lblCodeUniquely;
	protected JABSCheckBox cbCodeUniquely;
	protected JLabel lblPrewash;
	protected JABSCheckBox cbPrewash;
	protected JLabel lblMinimumOrderQty;
	protected JABSRedisplayField txtMinimumOrderQuantity;
	protected JLabel lblPackageQty;
	protected JABSRedisplayField txtPackageQty;
	protected JLabel lblTotalOrderQuantity;
	protected JABSRedisplayField txtTotalOrderQuantity;
	protected JLabel lblDefaultPrice;
	protected JABSRedisplayField txtDefaultPrice;
	protected JABSRedisplayField txtCurrency;

	protected JABSButton btnOrderingTerms;
	protected JABSButton btnPriceTerms;

	/**
	 * Filtered by ordering term and stock room; repopulated both by mapObjectToScreen and after
	 * each save in the inner dialog.
	 */
	protected PurchaseRequisitionsTable purchaseRequisitionsTable;
	/**
	 * Replaced by a new dialog on every click of the ordering-terms button.
	 */
	protected SupplierOrderingTermsSimpleDialog dialogOrderingTerms;
	/**
	 * Created on the first price-terms click, then reused for later clicks until actionDestroy
	 * releases it.
	 */
	protected SupplierPriceTermsSimpleDialog dialogPriceTerms;

	/**
	 * Creates new form JMakeUpPurchaseRequisition
	 */
	public JMakeUpPurchaseRequisition() {
		// Sets an object of the type the casts expect before any real term is mapped, so
		// getObject() is not null when the header is first shown.
		setCurrentObject(new DTOSupplierOrderingTerm());
	}

	@Override
	protected void jbInit() {
		// Must come first: it creates panelHeaderInfo and all the labels, fields and buttons
		// placed below; without it every addComponent call would get null.
		initialize();

		// Left block, columns 1 to 5: each label sits in column 1 and its field spans columns 2 to
		// 5 on the same row, and only the field's call advances the row. Rows 1 to 4 hold
		// supplier, model, product and size; row 5 holds each checkbox followed by its label.
		int lineLeft = 1;
		panelHeaderInfo.addComponent(lblSupplier, lineLeft, 1);
		panelHeaderInfo.addFilledComponent(txtSupplier, lineLeft++, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblSupplierModel, lineLeft, 1);
		panelHeaderInfo.addFilledComponent(txtSupplierModel, lineLeft++, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblSupplierProduct, lineLeft, 1);
		panelHeaderInfo.addFilledComponent(txtSupplierProduct, lineLeft++, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblSupplierProductSize, lineLeft, 1);
		panelHeaderInfo.addFilledComponent(txtSupplierProductSize, lineLeft++, 2, 4, 1, GridBagConstraints.HORIZONTAL);

		panelHeaderInfo.addFilledComponent(cbCodeUniquely, lineLeft, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblCodeUniquely, lineLeft, 3);
		panelHeaderInfo.addFilledComponent(cbPrewash, lineLeft, 4, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblPrewash, lineLeft++, 5);

		// The right block restarts at row 1 in columns 6 to 9 so that it sits beside the left
		// block. The ordering-terms button shares row 1 with the minimum quantity, the price-terms
		// button shares row 2 with the package quantity, and the currency sits in column 9 right
		// of the price on row 4.
		int lineRight = 1;
		panelHeaderInfo.addComponent(lblMinimumOrderQty, lineRight, 6);
		panelHeaderInfo.addFilledComponent(txtMinimumOrderQuantity, lineRight, 7, 2, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(btnOrderingTerms, lineRight++, 9);
		panelHeaderInfo.addComponent(lblPackageQty, lineRight, 6);
		panelHeaderInfo.addFilledComponent(txtPackageQty, lineRight, 7, 2, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(btnPriceTerms, lineRight++, 9);
		panelHeaderInfo.addComponent(lblTotalOrderQuantity, lineRight, 6);
		panelHeaderInfo.addFilledComponent(txtTotalOrderQuantity, lineRight++, 7, 2, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(lblDefaultPrice, lineRight, 6);
		panelHeaderInfo.addFilledComponent(txtDefaultPrice, lineRight, 7, 2, 1, GridBagConstraints.HORIZONTAL);
		panelHeaderInfo.addComponent(txtCurrency, lineRight++, 9);

		// Header at the top; the requisition table takes all remaining space in the centre.
		setLayout(new java.awt.BorderLayout());
		this.add(panelHeaderInfo, BorderLayout.NORTH);
		this.add(purchaseRequisitionsTable, BorderLayout.CENTER);
	}

	protected void initialize() {
		// The same bundle supplies the inner dialog's title, so its keys are shared by both.
		res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

		lblSupplier = new JLabel();
		lblSupplier.setText(res.getString("lblSupplier"));
		lblSupplier.setName("lblSupplier");

		txtSupplier = new JABSRedisplayField();
		txtSupplier.setName("txtSupplier");
		txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		lblSupplierModel = new JLabel();
		lblSupplierModel.setText(res.getString("lblSupplierModel"));
		lblSupplierModel.setName("lblSupplierModel");

		txtSupplierModel = new JABSRedisplayField();
		txtSupplierModel.setName("txtSupplierModel");
		txtSupplierModel.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		lblSupplierProduct = new JLabel();
		lblSupplierProduct.setText(res.getString("lblSupplierProduct"));
		lblSupplierProduct.setName("lblSupplierProduct");

		txtSupplierProduct = new JABSRedisplayField();
		txtSupplierProduct.setName("txtSupplierProduct");
		txtSupplierProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		lblSupplierProductSize = new JLabel();
		lblSupplierProductSize.setText(res.getString("lblSupplierSize"));
		lblSupplierProductSize.setName("lblSupplierProductSize");

		txtSupplierProductSize = new JABSRedisplayField();
		txtSupplierProductSize.setName("txtSupplierProductSize");
		txtSupplierProductSize.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		lblCodeUniquely = new JLabel();
		lblCodeUniquely.setText(res.getString("lblUniquelyCoded"));
		lblCodeUniquely.setName("lblCodeUniquely");

		cbCodeUniquely = new JABSCheckBox();
		cbCodeUniquely.setName("cbCodeUniquely");

		lblPrewash = new JLabel();
		lblPrewash.setText(res.getString("lblPrewash"));
		lblPrewash.setName("lblPrewash");

		cbPrewash = new JABSCheckBox();
		cbPrewash.setName("cbPrewash");

		lblMinimumOrderQty = new JLabel();
		lblMinimumOrderQty.setText(res.getString("lblMinOrderQty"));
		lblMinimumOrderQty.setName("lblMinimumOrderQty");

		txtMinimumOrderQuantity = new JABSRedisplayField();
		txtMinimumOrderQuantity.setName("txtMinimumOrderQuantity");
		txtMinimumOrderQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblPackageQty = new JLabel();
		lblPackageQty.setText(res.getString("lblPackageQty"));
		lblPackageQty.setName("lblPackageQty");

		txtPackageQty = new JABSRedisplayField();
		txtPackageQty.setName("txtPackageQty");
		txtPackageQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblTotalOrderQuantity = new JLabel();
		lblTotalOrderQuantity.setText(res.getString("lblTotalOrderQuantity"));
		lblTotalOrderQuantity.setName("lblTotalOrderQuantity");

		txtTotalOrderQuantity = new JABSRedisplayField();
		txtTotalOrderQuantity.setName("txtTotalOrderQuantity");
		txtTotalOrderQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblDefaultPrice = new JLabel();
		lblDefaultPrice.setText(res.getString("lblDefaultPrice"));
		lblDefaultPrice.setName("lblDefaultPrice");

		txtDefaultPrice = new JABSRedisplayField();
		// The component name matches the purchase price this field displays in mapObjectToScreen,
		// not the field's own name.
		txtDefaultPrice.setName("txtPurchasePrice");
		txtDefaultPrice.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		txtCurrency = new JABSRedisplayField();
		txtCurrency.setName("txtCurrency");
		txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		btnOrderingTerms = new JABSButton();
		btnOrderingTerms.setText(res.getString("btnOrderingTerms"));
		btnOrderingTerms.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
		// Both listeners only delegate, so the load-and-open logic lives in the private action
		// methods.
		btnOrderingTerms.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionOrderingTerms();
			}
		});

		btnPriceTerms = new JABSButton();
		btnPriceTerms.setText(res.getString("btnPriceTerms"));
		btnPriceTerms.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
		btnPriceTerms.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionPriceTerms();
			}
		});

		// The table's entity dialog is overridden so that adding or editing a requisition opens
		// the inner dialog, which is bound to this table's model.
		purchaseRequisitionsTable = new PurchaseRequisitionsTable(this, true) {
			@Override
			protected JDataEntryDialog createEntityDialog() {
				// Stays null if construction throws; the exception is reported and the table
				// receives null instead of a dialog.
				JDataEntryDialog dialog = null;
				try {
					PurchaseRequisition pr = new PurchaseRequisition();
					// the rows of this table (the requisition carries no client table model)
					dialog = new PurchaseRequisitionDialog(JMakeUpPurchaseRequisition.this.getAccessLevel(),
							getTableModel());
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				return dialog;
			}
		};

		// The two supplier-related buttons of the shared table are hidden on this screen.
		purchaseRequisitionsTable.hideBtnSuppliers();
		purchaseRequisitionsTable.hideBtnAlternativeSupplierProduct();

		// Created last, but still before jbInit places components in it.
		panelHeaderInfo = new ABSGridBagPanel();
	}

	// --------------------------------------------------------------------------------------------------
	// VIEW: MAP
	// --------------------------------------------------------------------------------------------------
	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		// Casts to the DTO, so a PersistentObject of any other type fails here.
		DTOSupplierOrderingTerm dtoOrderingTerm = (DTOSupplierOrderingTerm) po;
		// Visibility is computed from getObject(); the argument is used only for that method's
		// null check.
		setHeaderComponentsVisible(dtoOrderingTerm);

		txtSupplier.setText(String.valueOf(dtoOrderingTerm.getSupplierNumber()), dtoOrderingTerm.getSupplierName());
		txtSupplierModel.setText(dtoOrderingTerm.getSupplierModelCode(), dtoOrderingTerm.getSupplierModelDescription());
		txtMinimumOrderQuantity.setText(String.valueOf(dtoOrderingTerm.getMinOrderQuantity()));
		txtPackageQty.setText(String.valueOf(dtoOrderingTerm.getPackageQuantity()));
		txtTotalOrderQuantity.setText(String.valueOf(dtoOrderingTerm.getQtyOrdered()));
		// Product and size text is written only when their IDs are above zero. Otherwise the
		// fields keep their previous text, and setHeaderComponentsVisible hides those rows when
		// the current object has the same zero IDs.
		if (dtoOrderingTerm.getSupplierProductID() > 0) {
			txtSupplierProduct.setText(dtoOrderingTerm.getSupplierProductCode(),
					dtoOrderingTerm.getSupplierProductDescription());
		}
		if (dtoOrderingTerm.getSupplierProductSizeID() > 0) {
			txtSupplierProductSize.setText(dtoOrderingTerm.getSupplierProductSizeCode(),
					dtoOrderingTerm.getSupplierProductSizeDescription());
		}
		// Both checkboxes are display-only. Only a flag value of exactly 1 checks them: preWash 1
		// shows checked, and 0 or 2 shows unchecked.
		cbPrewash.setEnabled(false);
		cbPrewash.setSelected(dtoOrderingTerm.getPreWash() == 1);
		cbCodeUniquely.setEnabled(false);
		cbCodeUniquely.setSelected(dtoOrderingTerm.getCodeUniquely() == 1);
		txtDefaultPrice.setText(String.valueOf(dtoOrderingTerm.getPurchasePrice()));
		txtCurrency.setText(dtoOrderingTerm.getSupplierCurrencyCode());

		// Limits the table to requisitions of this ordering term in this stock room; both
		// conditions use the same operator codes, 1 and 9, passed through unchanged.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("supplierOrderingTerms", 1, Long.valueOf(dtoOrderingTerm.getAggSupplierOrderingTermsID()),
				9);
		sc.addCondition("stockRoom", 1, Long.valueOf(dtoOrderingTerm.getStockRoomID()), 9);

		// The stock room and ordering-term ID are handed to the table before populate, so they are
		// set when it loads with these criteria.
		purchaseRequisitionsTable.setStockRoom(new StockRoom(dtoOrderingTerm.getStockRoomID()));
		purchaseRequisitionsTable.setAggSupplierOrderingTermsID(dtoOrderingTerm.getAggSupplierOrderingTermsID());
		purchaseRequisitionsTable.populate(sc);
	}

	/**
	 * Empty: nothing is copied back from the screen, because the header fields are redisplay
	 * fields and the checkboxes are disabled.
	 */
	@Override
	protected void mapScreenToObject(PersistentObject po) {
	}

	// --------------------------------------------------------------------------------------------------
	// VIEW: COMMAND
	// --------------------------------------------------------------------------------------------------
	public void setHeaderComponentsVisible(PersistentObject object) {
		// A null argument returns at once and leaves every row's visibility as it was.
		if (object == null) {
			return;
		}
		DTOSupplierOrderingTerm currentObject = (DTOSupplierOrderingTerm) getObject();
		// A term is attached at model, product or size level by whichever ID is above zero. For
		// example, model ID 12 with product and size IDs 0 hides the product and size rows and the
		// code, prewash and price controls, leaving supplier, model and the quantities.
		boolean isSupplierModelOT = (currentObject.getSupplierModelID() > 0);
		boolean isSupplierProductSizeOT = (currentObject.getSupplierProductSizeID() > 0);
		boolean isSupplierProductOT = (currentObject.getSupplierProductID() > 0);

		lblSupplierProduct.setVisible(isSupplierProductOT);
		txtSupplierProduct.setVisible(isSupplierProductOT);
		lblSupplierProductSize.setVisible(isSupplierProductSizeOT);
		txtSupplierProductSize.setVisible(isSupplierProductSizeOT);
		// A model-level term hides the uniquely-coded and prewash checkboxes together with the
		// default price and currency, whatever the product and size IDs are.
		lblCodeUniquely.setVisible(!isSupplierModelOT);
		cbCodeUniquely.setVisible(!isSupplierModelOT);
		lblPrewash.setVisible(!isSupplierModelOT);
		cbPrewash.setVisible(!isSupplierModelOT);
		lblDefaultPrice.setVisible(!isSupplierModelOT);
		txtDefaultPrice.setVisible(!isSupplierModelOT);
		txtCurrency.setVisible(!isSupplierModelOT);
	}

	private void actionOrderingTerms() {
		// The aggregate is created with only the DTO's ordering-term ID and then replaced by the
		// server-loaded copy.
		DTOSupplierOrderingTerm currentObject = (DTOSupplierOrderingTerm) getObject();
		AggSupplierOrderingTerms orderingTerm = new AggSupplierOrderingTerms(
				currentObject.getAggSupplierOrderingTermsID());

		try {
			// If loading fails, the exception is reported and the method carries on with the
			// unloaded shell, so the dialog still opens with the links built below.
			orderingTerm = (AggSupplierOrderingTerms) ProxyAppServer.getInstance().getHelperMgr()
					.genericLoad(orderingTerm.getID(), AggSupplierOrderingTerms.class);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}

		// When the supplier ID is not above zero, this stays null and the model and product stubs
		// below get a null supplier.
		Supplier supplier = null;
		if (currentObject.getSupplierID() > 0) {
			supplier = new Supplier(currentObject.getSupplierID());
			supplier.setSupplierNumber(currentObject.getSupplierNumber());
			supplier.setName(currentObject.getSupplierName());
			supplier.setDateinactive(currentObject.getSupplierDateInactive());
		}
		// Each stub carries only an ID, code and description copied from the DTO, and replaces the
		// matching link on the loaded aggregate.
		if (currentObject.getSupplierModelID() > 0) {
			SupplierModel supplierModel = new SupplierModel(currentObject.getSupplierModelID());
			supplierModel.setCode(currentObject.getSupplierModelCode());
			supplierModel.setDescription(currentObject.getSupplierModelDescription());
			supplierModel.setSupplier(supplier);
			orderingTerm.setSupplierModel(supplierModel);
		}
		if (currentObject.getSupplierProductID() > 0) {
			AggSupplierProduct supplierProduct = new AggSupplierProduct(currentObject.getSupplierProductID());
			supplierProduct.setCode(currentObject.getSupplierProductCode());
			supplierProduct.setDescription(currentObject.getSupplierProductDescription());
			supplierProduct.setSupplier(supplier);
			orderingTerm.setAggSupplierProduct(supplierProduct);
		}
		// The size branch builds its own product stub from the same DTO fields, so it does not
		// depend on the product branch running. If the product ID is 0, that stub has ID 0.
		if (currentObject.getSupplierProductSizeID() > 0) {
			AggSupplierProductSize supplierProductSize = new AggSupplierProductSize(
					currentObject.getSupplierProductSizeID());
			AggSupplierProduct supplierProduct = new AggSupplierProduct(currentObject.getSupplierProductID());
			supplierProduct.setCode(currentObject.getSupplierProductCode());
			supplierProduct.setDescription(currentObject.getSupplierProductDescription());
			supplierProduct.setSupplier(supplier);
			supplierProductSize.setAggSupplierProduct(supplierProduct);
			// A fresh size definition gets the DTO's size code, and its description is stored
			// under the current language.
			supplierProductSize.setSize(new SizeDefinition());
			supplierProductSize.getSize().setCode(currentObject.getSupplierProductSizeCode());
			supplierProductSize.getSize().setAllDescriptions(ABSSettings.getCurrentLanguage(),
					currentObject.getSupplierProductSizeDescription());
			orderingTerm.setAggSupplierProductSize(supplierProductSize);
		}
		// A new dialog is built each time and stored in the field, replacing the previous
		// reference.
		dialogOrderingTerms = new SupplierOrderingTermsSimpleDialog(getParentFrame(), orderingTerm);
	}

	/**
	 * This loads the price-terms aggregate as actionOrderingTerms does, completes it from the flat
	 * DTO fields, and opens it together with the requisitions in the table.
	 */
	private void actionPriceTerms() {
		DTOSupplierOrderingTerm currentObject = (DTOSupplierOrderingTerm) getObject();
		AggSupplierPriceTerms priceTerm = new AggSupplierPriceTerms(currentObject.getAggSupplierPriceTermsID());
		try {
			priceTerm = (AggSupplierPriceTerms) ProxyAppServer.getInstance().getHelperMgr()
					.genericLoad(priceTerm.getID(), AggSupplierPriceTerms.class);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}

		// Built as in actionOrderingTerms, with one addition: the supplier also gets a Currency
		// built with ID -1 that carries only the DTO's currency code.
		Supplier supplier = null;
		if (currentObject.getSupplierID() > 0) {
			supplier = new Supplier(currentObject.getSupplierID());
			supplier.setSupplierNumber(currentObject.getSupplierNumber());
			supplier.setName(currentObject.getSupplierName());
			supplier.setDateinactive(currentObject.getSupplierDateInactive());

			Currency currency = new Currency(-1);
			currency.setCode(currentObject.getSupplierCurrencyCode());
			supplier.setCurrency(currency);
		}

		if (currentObject.getSupplierModelID() > 0) {
			SupplierModel supplierModel = new SupplierModel(currentObject.getSupplierModelID());
			supplierModel.setCode(currentObject.getSupplierModelCode());
			supplierModel.setDescription(currentObject.getSupplierModelDescription());
			supplierModel.setSupplier(supplier);

			priceTerm.setSupplierModel(supplierModel);
		}
		if (currentObject.getSupplierProductID() > 0) {
			AggSupplierProduct supplierProduct = new AggSupplierProduct(currentObject.getSupplierProductID());
			supplierProduct.setCode(currentObject.getSupplierProductCode());
			supplierProduct.setDescription(currentObject.getSupplierProductDescription());
			supplierProduct.setSupplier(supplier);

			priceTerm.setAggSupplierProduct(supplierProduct);
		}
		if (currentObject.getSupplierProductSizeID() > 0) {
			AggSupplierProductSize supplierProductSize = new AggSupplierProductSize(
					currentObject.getSupplierProductSizeID());
			AggSupplierProduct supplierProduct = new AggSupplierProduct(currentObject.getSupplierProductID());
			supplierProduct.setCode(currentObject.getSupplierProductCode());
			supplierProduct.setDescription(currentObject.getSupplierProductDescription());
			supplierProduct.setSupplier(supplier);
			supplierProductSize.setAggSupplierProduct(supplierProduct);
			supplierProductSize.setSize(new SizeDefinition());
			supplierProductSize.getSize().setCode(currentObject.getSupplierProductSizeCode());
			supplierProductSize.getSize().setAllDescriptions(ABSSettings.getCurrentLanguage(),
					currentObject.getSupplierProductSizeDescription());
			priceTerm.setAggSupplierProductSize(supplierProductSize);
		}

		// Created once with this screen as its owner and reused afterwards, so its state carries
		// over between clicks.
		if (dialogPriceTerms == null) {
			dialogPriceTerms = new SupplierPriceTermsSimpleDialog(this);
		}
		// shown non-modal, then switched back to modal
		dialogPriceTerms.setModal(false);
		// Passes the requisitions the table currently holds, which are the rows from its most
		// recent populate.
		ArrayList<PurchaseRequisition> list = purchaseRequisitionsTable.getTableModel().getDataArray();
		dialogPriceTerms.setPurchaseRequisitions(list);
		// A fixed access level of 1 is set on the dialog's presentation, not this screen's access
		// level.
		dialogPriceTerms.getPresentation().setAccessLevel(1);
		// The aggregate is mapped before the dialog is made visible, so it shows the term for the
		// current DTO.
		dialogPriceTerms.mapObjectToScreen(priceTerm);
		dialogPriceTerms.setVisible(true);
		dialogPriceTerms.setModal(true);
	}

	@Override
	public void actionDestroy() {
		// Destroys the cached price dialog and clears the field, so a later price-terms click
		// builds a fresh one; the screen's own teardown runs afterwards.
		if (dialogPriceTerms != null) {
			dialogPriceTerms.actionDestroy();
			dialogPriceTerms = null;
		}
		super.actionDestroy();
	}

	// --------------------------------------------------------------------------------------------------
	// DIALOG
	// --------------------------------------------------------------------------------------------------
	private class PurchaseRequisitionDialog extends JDataEntryDialog {
		/**
		 * A separate bundle instance, with the same name as the outer screen's, used only for the
		 * title.
		 */
		ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

		public PurchaseRequisitionDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			// Bound to the outer table's model, so saved requisitions belong to that table.
			super(accessLevel, myModel, true);
			// The same key sets both the frame title and the title label.
			setTitleForm(res.getString("titlePurchaseRequistionDialog"));
			titleLabel.setText(res.getString("titlePurchaseRequistionDialog"));
			setSize(700, 550);
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			// The editing screen is parented to this dialog rather than to the outer screen.
			JPurchasingRequisition screen = new JPurchasingRequisition();
			screen.setParentPresentationObject(this);
			return screen;
		}

		@Override
		public void actionAfterSave() {
			// The filter values are read from the outer screen's current DTO, not from the saved
			// requisition.
			DTOSupplierOrderingTerm dtoOrderingTerm = (DTOSupplierOrderingTerm) JMakeUpPurchaseRequisition.this.getObject();
			// Rebuilds the criteria that mapObjectToScreen uses, sets the stock room and
			// repopulates the table. The ordering-term ID is not set again, so the value from the
			// last mapObjectToScreen call applies. The parent presentation must be a
			// JPurchaseRequisition or the cast that flags it for refresh throws.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("supplierOrderingTerms", 1, Long.valueOf(dtoOrderingTerm.getAggSupplierOrderingTermsID()), 9);
			sc.addCondition("stockRoom", 1, Long.valueOf(dtoOrderingTerm.getStockRoomID()), 9);
			purchaseRequisitionsTable.setStockRoom(new StockRoom(dtoOrderingTerm.getStockRoomID()));
			purchaseRequisitionsTable.populate(sc);
			
			((JPurchaseRequisition) JMakeUpPurchaseRequisition.this.getParentPresObj()).shouldRefreshPREQTable = true;
			
			// The total is read only after the table has been repopulated. It is written to both
			// the DTO and the header field so they agree: if the table reports 100, qtyOrdered
			// becomes 100 and the field shows "100".
			int qty = purchaseRequisitionsTable.getTotalOrderedQuantity();
			dtoOrderingTerm.setQtyOrdered(qty);
			txtTotalOrderQuantity.setText(String.valueOf(qty));
		}
	}
}
