package obvatia.forms.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.exceptions.NoDataFoundException;
import obvatia.forms.customer.ContractPurchaseOrderComboBox;
import obvatia.forms.customer.ContractPurchaseOrderLineComboBox;
import obvatia.forms.customer.CostCenterComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.models.billing.InvoiceLineTypeComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class JInvoiceLine extends JABSPresentationObject {
	/**
	 * Bundle for this form's labels and messages; res2 is used only for the client label text.
	 */
	private transient ABSResourceBundle res;
	private transient ABSResourceBundle res2;
	private JLabel lblInvoice;
	private JABSRedisplayField txtInvoice;
	private JLabel lblDate;
	private JABSRedisplayDate txtDate;
	private JLabel lblCustomer;
	private JABSRedisplayField txtCustomer;
	private JLabel lblPercentage;
	/**
	 * Read from the NETPRICEONINVOICE setting in initialize(). When true and settlement is
	 * inactive, calculateAmount rounds the discounted unit price to currency decimals before
	 * multiplying, and the discount field and its percent label are shown only in add mode.
	 */
	protected boolean isNETPRICEONINVOICE;
	
	private JLabel lblInvoiceLineType;
	private InvoiceLineTypeComboBox cmbInvoiceLineType;
	private JLabel lblQtyWght;
	private JABSRealTextField txtQtyWght;
	private JLabel lblFrequency;
	private JABSRealTextField txtFrequency;
	private JLabel lblPrice;
	private JABSRealTextField txtPrice;
	private JLabel lblDiscount;
	private JABSRealTextField txtDiscount;
	private JLabel lblAmount;
	private JABSRealRedisplayField txtAmount;
	
	private JLabel lblProduct;
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private JLabel lblSizeDefinition;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private JLabel lblFinishingMethod;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JLabel lblPurchaseOrderNumber;
	private ContractPurchaseOrderComboBox cmbContractPurchaseOrder;
	private ContractPurchaseOrderLineComboBox cmbContractPurchaseOrderLine;
	private ABSGridBagPanel panel1;
	private ABSRBBtnGroup btnFilterPLPC;
	
	private JLabel lblWeighingCategory;
	private WeighingCategoryComboBox cmbWeighingCategory;
	private ABSGridBagPanel panel2;
	private ABSRBBtnGroup btnFilterWCPC;
	
	private JLabel lblMiscellaneousDescription;
	private JABSStringTextField txtMiscellaneousDescription;
	private JLabel lblTaxGroup;
	private TaxGroupComboBox cmbTaxGroup;
	private JLabel lblTurnoverGroup;
	private TurnoverGroupComboBox cmbTurnoverGroup;
	private ABSGridBagPanel panel3;
	
	private JLabel lblCostCenter;
	private CostCenterComboBox cmbCostCenter;
	
	private JLabel lblDescription;
	private JABSRedisplayField txtDescription;
	private ABSGridBagPanel panel4;
	
	private JPanel cardPanel;
	private CardLayout cardLayout;
	
	/**
	 * Currently selected line type. It is taken from the line in mapObjectToScreen and replaced by
	 * InvoiceLineTypeActionListener whenever the combo changes; mapScreenToObject does nothing
	 * while it is null.
	 */
	private InvoiceLineType ilt;
	/**
	 * Built by mapScreenToObject in add or duplicate mode and consumed by create(), which picks
	 * one of the two by ilt's product-or-various kind; create() relies on mapScreenToObject having
	 * filled the matching one first.
	 */
	private InvoiceLineProduct invoiceLineProduct;
	private InvoiceLineVarious invoiceLineVarious;
	/**
	 * Customer price-list entry for the chosen product, size and finishing method at the invoice
	 * date. It is loaded by the size or finishing listener and by mapObjectToScreen, and it feeds
	 * fillDefaultPrice, the frequency controls, the purchase order combo and the stored product
	 * line.
	 */
	private ProductListPerCustomer plpc = null;
	/**
	 * Customer entry for the selected weighing category at the invoice date, loaded by the
	 * weighing-category listener and read by fillDefaultPrice for line types 3 and 4.
	 */
	private WeighingCategoryPerCustomer wcatpc = null;
	/**
	 * False when the header was converted from legacy data. store() and create() then ask the
	 * billing manager not to update special-charge lines and, for non-client invoices, tax lines.
	 */
	private boolean updateRelatedInvLines;
	protected boolean isSettlementActive;
	protected boolean isUseTurnoverGroup;
	protected boolean isTaxDefinitionEU;
	protected JButton btnCostReport;
	protected JButton btnDeliveryHistory;
	protected ArrayList<TaxGroup> initialTaxGroupCollection;
	/**
	 * Line-type filters for the type combo, filled in initialize(). mapObjectToScreen picks one of
	 * them per mode and customer kind before calling refreshForAcceptedTypes.
	 */
	protected int[] acceptedLineType;
	protected int[] acceptedLineTypeInAddMode;
	protected int[] acceptedLineTypeInAddModePWB;
	protected int[] acceptedLineTypeInAddModePWBClient;
	protected int[] acceptedLineTypeMiscellaneous;
	protected boolean isGenerated;
	protected boolean isPeriodical;
	protected boolean isExtend;
	/**
	 * Last computed line amount, already rounded to the currency's invoice-amount decimals.
	 * mapScreenToObject stores it as the amount, or as the adjustment amount when isAdjust is set.
	 */
	protected double amount;
	/**
	 * True when products, or weighing categories for filterWCPC, are chosen from the customer's
	 * own list rather than from all items; it mirrors radio value 0 of the matching button group.
	 */
	protected boolean filterPLPC;
	protected boolean filterWCPC;
	/**
	 * Header shown last time. mapObjectToScreen compares it with the current header so that the
	 * filter choice is reset only when a line of a different header is added.
	 */
	protected InvoiceHeader previousInvoiceHeader = null;
	protected InvoiceHeader invoiceHeader = null;
	protected ActionListener actionListener;
	protected boolean isAddMode;
	protected boolean isDuplicateMode;
	PriceFieldsActionListener priceFieldsActionListener;
	FocusAdapter focusAdapter;
	MyFilterPropertyChangeListener myFilterPropertyChangeListener;
	private JLabel lblBillingAdjReason;
	private ReasonCodeComboBox cmbBillingAdjReason;
	private JLabel lblRemark;
	private JABSTextArea txtRemark;
	protected boolean isAdjust = false;
	/**
	 * Numeric type of the line being shown. It is forced to 15 when only the miscellaneous type is
	 * offered, and showControls and clearAndHideControls read it to pick the card and required
	 * fields.
	 */
	protected int lineType;
	protected boolean isCustomerHPL;
	protected boolean isCustomerAMM;
	protected boolean isLostInvoice;
	protected InquireDeliveryHistoryDialog dlg;
	/**
	 * Divisor applied to quantity times price in calculateAmount and shown in the price label. It
	 * is set to at least 1 from the stored line or from the finishing method's price factor.
	 */
	protected int priceFactor;
	protected boolean forPWBClientInvoice;
	private JLabel lblClient;
	private JABSRedisplayField txtClient;
	private boolean isUNDERUSEPerWeek;
	/**
	 * True when the plant has the CONTRACTPO module. The purchase order label and combos are
	 * created only then, and every use of them is guarded by this flag.
	 */
	private boolean hasContractPo;
	/**
	 * Frequency value last handled by actionFrequencyChanged. A repeat focus loss or Enter with
	 * the same value then makes no new price lookup.
	 */
	double prevValue;
	
	private JLabel lblBusinessUnit;
	private BusinessUnitComboBox cmbBusinessUnit;	
	/**
	 * Builds the form for a normal customer invoice; the client fields stay hidden.
	 */
	public JInvoiceLine() {
		this(false);
	}
	
	/**
	 * Wires listeners onto components and actionListener that initialize() creates; none of them
	 * are created in this constructor.
	 */
	public JInvoiceLine(boolean forPWBClientInvoice) {
		super();
		// Starts with an empty product line as the current object until a real line is mapped.
		setCurrentObject(new InvoiceLineProduct());
		priceFieldsActionListener = new PriceFieldsActionListener();
		// Quantity, price and discount share this adapter. A temporary focus loss is ignored, and
		// a real one recomputes the amount and zeroes prevValue. For example, with prevValue 3 the
		// user edits the price, prevValue becomes 0, and the next focus loss on a frequency of 3
		// runs the frequency price lookup again.
		focusAdapter = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (e.isTemporary()) {//this is not a real focus lost event!
					return;
				}
				calculateAmount();
				prevValue = 0.0;
			}			
		};
		cmbInvoiceLineType.addItemListener(new InvoiceLineTypeActionListener());
		txtQtyWght.addActionListener(priceFieldsActionListener);
		txtQtyWght.addFocusListener(focusAdapter);
		txtPrice.addActionListener(priceFieldsActionListener);
		txtPrice.addFocusListener(focusAdapter);
		txtDiscount.addActionListener(priceFieldsActionListener);
		txtDiscount.addFocusListener(focusAdapter);
		txtFrequency.addActionListener(priceFieldsActionListener);
		txtFrequency.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				
			}

			// Runs the frequency lookup only when the value differs from prevValue, then records
			// it. Errors, including unparsable frequency text, are passed to ExceptionHandler and
			// the cursor is always restored.
			public void focusLost(FocusEvent e) {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					if (prevValue != txtFrequency.getValue()) {
						actionFrequencyChanged();
						prevValue = txtFrequency.getValue();
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}			
		});
		srfProduct.addActionListener(actionListener);
		cmbProduct.addActionListener(actionListener);
		// The purchase order combo exists only with the contract PO module, so its listener is
		// attached only then.
		if (hasContractPo) {
			cmbContractPurchaseOrder.addActionListener(actionListener);
		}
		cmbSizeDefinition.addActionListener(actionListener);
		cmbFinishingMethod.addActionListener(actionListener);
		cmbWeighingCategory.addActionListener(actionListener);
		myFilterPropertyChangeListener = new MyFilterPropertyChangeListener();
		btnFilterPLPC.addPropertyChangeListener(myFilterPropertyChangeListener);
		btnFilterWCPC.addPropertyChangeListener(myFilterPropertyChangeListener);
		
		// Compares the database code from the application server with the HPL customer code,
		// ignoring case. If the lookup fails the form proceeds as non-HPL after reporting the
		// error.
		try {
			isCustomerHPL = CustomerCode.HPL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isCustomerHPL = false;
			ExceptionHandler.handleWithDialog(e, "");
		}
		
		try {
			isCustomerAMM = ProxyAppServer.getInstance().getDatabaseCode().equals("AMM");
		} catch (Exception e) {
			isCustomerAMM = false;
			ExceptionHandler.handleWithDialog(e, "");
		}
		// Client number and name are shown only for client invoices.
		this.forPWBClientInvoice = forPWBClientInvoice;
		lblClient.setVisible(forPWBClientInvoice);
		txtClient.setVisible(forPWBClientInvoice);
	}
	
	/**
	 * Detaches the discount listeners and closes any open delivery history dialog.
	 */
	public void actionDestroy() {
		super.actionDestroy();
		txtDiscount.removeActionListener(priceFieldsActionListener);
		txtDiscount.removeFocusListener(focusAdapter);
		if (dlg != null) {
			dlg.dispose();
			dlg.actionDestroy();
		}
	}
	
	/**
	 * Passing true reveals the adjustment reason combo and makes it required. Passing false only
	 * clears the flag, so controls already shown stay visible.
	 */
	protected void setIsAdjust(boolean isAdjust) {
		this.isAdjust = isAdjust;
		if (isAdjust) {
			lblBillingAdjReason.setVisible(true);
			cmbBillingAdjReason.setVisible(true);
			cmbBillingAdjReason.setNotNull(true);
			validate();
			repaint();
		}
	}
	
	/**
	 * Fills every control from the line and its parent header and decides editability and the
	 * offered line types. Modes used: 1 is add (isAddMode), 4 is duplicate (isDuplicateMode), 2
	 * enables the extra credit and frequency checks, and 3 makes nothing changeable.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		InvoiceLine invoiceLine = (InvoiceLine) po;
		invoiceHeader = (InvoiceHeader) getParentObject();
		// a new line starts with the first type of the line type box
		if (po != null && getMode() == 1 && invoiceLine.getInvoiceLineType() == null && cmbInvoiceLineType.getItemCount() > 0) {
			invoiceLine.setInvoiceLineType((InvoiceLineType) cmbInvoiceLineType.getItemAt(0));
		}
		// Without a line, a header or a line type there is nothing to show, so the controls keep
		// their previous contents.
		if (po == null || invoiceHeader == null || ((InvoiceLine) po).getInvoiceLineType() == null) {
			return;
		}
		
		isAddMode = (getMode() == 1);
		isDuplicateMode = (getMode() == 4);
		
		// A new line starts with price factor 1 and a plain price label until a finishing method
		// changes it.
		if (isAddMode) {
			priceFactor = 1;
			displayPriceLbl();
		}
		
		if (hasContractPo) {
			cmbContractPurchaseOrder.removeAllItems();
			cmbContractPurchaseOrderLine.removeAllItems();
		}
		// Reloads the customer's country by ID and puts it back on the customer, so the country's
		// own data is present when the tax group combo is later refreshed by country. A failed
		// load keeps the original object.
		if (invoiceHeader.getCustomer() != null) {
			Country country = invoiceHeader.getCustomer().getCountry();
			try {
				country = (Country) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(invoiceHeader.getCustomer().getCountry().getID(), Country.class);
				invoiceHeader.getCustomer().setCountry(country);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		
		// Duplicating turns the line into an unsaved copy: ID -1 and flag 'I' make it an insert,
		// and amounts, billed quantities, adjustment data, credit state, loss weeks and all child
		// collections are cleared, so nothing of the source line's billing result is carried over.
		if (isDuplicateMode) {
			invoiceLine.setID(-1L);
			invoiceLine.setDbFlag('I');
			invoiceLine.setAmount(0.0);
			invoiceLine.setBilledQty(0.0);
			invoiceLine.setAdjustmentAmount(0.0);
			invoiceLine.setAdjustmentPrice(0.0);
			invoiceLine.setAdjustmentBilledQty(0.0);
			invoiceLine.setAdjustmentReason(null);
			invoiceLine.setCredit(false);
			invoiceLine.setLossWeeksToGo(0);
			invoiceLine.setAllCostCenterInvoiceLines(null);
			invoiceLine.setAllCostCenterReportLines(null);
			invoiceLine.setAllInvoiceLineAdditions(null);
			invoiceLine.setAllInvoiceLineClientRents(null);
			if (invoiceLine instanceof InvoiceLineProduct) {
				((InvoiceLineProduct) invoiceLine).setDeliveredQty(0.0);
			}
			
			txtQtyWght.requestFocus();
		}
		
		// In add mode the filters return to "customer list" only when the header differs from the
		// previous one. For example, adding a second line to the same header keeps the user's
		// choice of "all products"; in any other mode both filters are off.
		if (isAddMode && !isDuplicateMode) {
			if (previousInvoiceHeader == null ||
				!previousInvoiceHeader.equals(invoiceHeader)) {
				filterPLPC = true;
				filterWCPC = true;
			}
		} else {
			filterPLPC = false;
			filterWCPC = false;
		}
		
		// Frequency numbers 0 and 200 count as non-periodical; any other value marks a periodical
		// invoice, whose existing lines other than type 15 become read-only below.
		int invFreq = invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber();
		isGenerated = (invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4);
		isPeriodical = invFreq != 0 &&
						invFreq != 200;
		isExtend = invoiceLine.isExtend();
		ilt = invoiceLine.getInvoiceLineType();
		lineType = ilt.getType();
		// Legacy-converted headers suppress updates of related lines in store() and create().
		updateRelatedInvLines = !invoiceHeader.isConvertedFromLegacy();
		isLostInvoice = (invoiceHeader.getInvoiceType() == 5);
		
		// Cost report and cost center are hidden for client invoices, active settlement, lost
		// invoices (header type 5) and headers whose residential-service flag is 1. On a lost
		// invoice the cost center combo stays visible regardless.
		boolean showCostReport = !forPWBClientInvoice && !isSettlementActive && !isLostInvoice && invoiceHeader.getContainResidentialService() != 1;
		btnCostReport.setVisible(showCostReport);
		lblCostCenter.setVisible(showCostReport);
		if (invoiceHeader.getInvoiceType() != 5) {
			cmbCostCenter.setVisible(showCostReport);
		} else {
			cmbCostCenter.setVisible(true);
		}
		// The delivery history button shows unless the residential-service flag is 0, and it is
		// enabled only for frequency numbers other than 200 where the server reports history for
		// this line; a lookup failure disables it.
		boolean showDeliveryHistory = invoiceHeader.getContainResidentialService() != 0;
		btnDeliveryHistory.setVisible(showDeliveryHistory);
		boolean exDelHistory = invFreq != 200;
		try {
			exDelHistory = exDelHistory && ProxyAppServer.getInstance().getPWBMgr().existsDeliveryHistory(invoiceLine.getID());
		} catch (Exception e) {
			exDelHistory = false;
			ExceptionHandler.handle(e);
		}
		btnDeliveryHistory.setEnabled(exDelHistory);

		// With net pricing the discount field is editable only for new lines, so existing lines
		// show just the net price.
		if (isNETPRICEONINVOICE && !isSettlementActive) {
			txtDiscount.setVisible(isAddMode);
			lblDiscount.setVisible(isAddMode);
			lblPercentage.setVisible(isAddMode);
		}
		boolean isCustomerResidential = false;
		// In add mode, periodical headers (unless an HPL credit invoice) and lost invoices allow
		// only type 15 and force lineType to 15. Otherwise client invoices, residential customers
		// and ordinary customers each get their own list; other modes allow the full list.
		if (isAddMode) {
			if ((isPeriodical &&
				(!isCustomerHPL ||
				invoiceHeader.getCreditedInvoiceHeader() == null))||
				invoiceHeader.getInvoiceType() == 5) {
				cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineTypeMiscellaneous);
				lineType = 15;
			} else {
				isCustomerResidential = isResidentialCustomer(invoiceHeader.getCustomer());
				if (forPWBClientInvoice) {
					cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineTypeInAddModePWBClient);
				} else if (isCustomerResidential) {
					cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineTypeInAddModePWB);
				} else {
					cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineTypeInAddMode);
				}
			}
		} else {
			cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineType);
		}
		// Rebuilds the combo items from the accepted types chosen above; this must happen before
		// the stored type is selected.
		cmbInvoiceLineType.refreshForAcceptedTypes();
		if (ilt == null) {
			ilt = invoiceLine.getInvoiceLineType();
		}
		// For non-periodical invoices of residential customers or clients, type 30 is removed from
		// the combo when the customer's residential settings have rent for clients set to 0. With
		// no settings found, the type stays.
		if (!isPeriodical && invoiceHeader.getCustomer() != null) {
			if (forPWBClientInvoice || isCustomerResidential) {
				CustomerResidentialSettings crs =  getResidentialSettingsForCustomer(invoiceHeader.getCustomer());
				if (crs != null && crs.getRentForClients() == 0) {
					for (int i = 0; i < cmbInvoiceLineType.getModel().getSize(); i++) {
						InvoiceLineType inv = (InvoiceLineType) cmbInvoiceLineType.getModel().getElementAt(i);
						if (inv != null && inv.getType() == 30) {
							((InvoiceLineTypeComboModel) cmbInvoiceLineType.getModel()).removeRow(i);
						}
					}
				}
			}
		}
		// Editing needs access level 0 and a mode other than 3. On HPL credit invoices, lines
		// marked as credit stay read-only; otherwise existing lines of periodical invoices are
		// read-only unless they are of type 15.
		boolean canChange = (getAccessLevel() == 0) && (getMode() != 3);
		//HPL credit invoices: credited lines stay read-only
		if (isCustomerHPL && invoiceHeader.getCreditedInvoiceHeader() != null) {
			canChange = canChange && !invoiceLine.isCredit();
		} else 
		if (isPeriodical && !isAddMode && lineType != 15) {
			canChange = false;
		}
		// Lost invoices allow quantity and price only while adding, whatever canChange says.
		if (isLostInvoice) {
			txtQtyWght.setEnabled(isAddMode);
			txtPrice.setEnabled(isAddMode);
		} else {
			txtQtyWght.setEnabled(canChange);
			txtPrice.setEnabled(canChange);
		}
		
		// Product, size, finishing and filter controls are locked for type 16 lines.
		btnFilterPLPC.setEnabled(lineType != 16); 
		cmbProduct.setEnabled(lineType != 16); 
		cmbSizeDefinition.setEnabled(lineType != 16);
		cmbFinishingMethod.setEnabled(lineType != 16);
		if (hasContractPo) {
			cmbContractPurchaseOrder.setEnabled(isAddMode);
			cmbContractPurchaseOrder.refreshExtraObjectAndSelect(invoiceLine.getContractPO());
			cmbContractPurchaseOrderLine.refreshExtraObjectAndSelect(invoiceLine.getContractPOLine());
		}
		// In mode 2, on a header with a negative pay amount, a type-16 line (by type ID) already
		// credited on the server keeps its quantity editable even when canChange is false.
		if (getMode() == 2 && invoiceHeader.getPayThisAmount() < 0 && invoiceLine.getInvoiceLineType().getID() == 16L) {
			boolean isLineCredited = false;
			try {
				isLineCredited = ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineCredited(po.getID());
			} catch (Exception ex){
				ExceptionHandler.handle(ex);
			}				
			if (isLineCredited) {
				txtQtyWght.setEnabled(true);
			} else {
				txtQtyWght.setEnabled(canChange);
			}
		}
		// Cost center stays untouched here for header type 2; showControls decides its enabled
		// state there.
		txtDiscount.setEnabled(canChange); 
		txtAmount.setEnabled(canChange);
		if (invoiceHeader.getInvoiceType() != 2) {
			cmbCostCenter.setEnabled(canChange && !isLostInvoice);
		}
		txtInvoice.setText(String.valueOf(invoiceHeader.getInvoiceNumber()));
		txtDate.setDate(invoiceHeader.getInvoiceDate());		
		if (invoiceHeader.getCustomer() != null) {
			txtCustomer.setText(String.valueOf(invoiceHeader.getCustomer().getNumber()), invoiceHeader.getCustomer().getName());
		} else {
			txtCustomer.setText("");			
		}
		if (forPWBClientInvoice) {
			if (invoiceHeader.getInvoiceHeaderClient() != null && invoiceHeader.getInvoiceHeaderClient().getClient() != null){
				txtClient.setText(String.valueOf(invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber()), invoiceHeader.getInvoiceHeaderClient().getClient().getName());
			} else {
				txtClient.setText("");			
			}
		}
		// Chooses the card and required flags before the stored type is selected, because
		// selecting it can fire InvoiceLineTypeActionListener.
		showControls();
		
		cmbInvoiceLineType.setSelectedItem(ilt);
		// Price uses the currency's price decimals and the amount uses its invoice-amount
		// decimals, so both fields format like the stored values.
		if (invoiceHeader.getCurrency() != null) {
			txtPrice.setFractionDigits(invoiceHeader.getCurrency().getDecimals());
			txtAmount.setFractionDigits(invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		}
		// Adjustment mode shows the adjustment quantity and amount instead of the billed ones.
		if (isAdjust) {
			cmbBillingAdjReason.setSelectedItem(invoiceLine.getAdjustmentReason());
			txtQtyWght.setValue(invoiceLine.getAdjustmentBilledQty());
			amount = invoiceLine.getAdjustmentAmount();
		} else {
			txtQtyWght.setValue(invoiceLine.getBilledQty());
			amount = invoiceLine.getAmount();
		}
		// Rounds to the invoice-amount decimals; the header is expected to have a currency here.
		amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		txtDiscount.setValue(invoiceLine.getDiscountPercentage());
		// A stored price of -999.0 is shown as an empty price field instead of a number.
		if (invoiceLine.getPrice() == -999.0) {
			txtPrice.setText("");
		} else {
			txtPrice.setValue(invoiceLine.getPrice());
		}
		// Only lines flagged as extend show an amount; others leave the field blank, and
		// calculateAmount follows the same rule.
		if (isExtend) {
			txtAmount.setValue(amount);
		} else {
			txtAmount.setText("");
		}
		// The frequency always starts empty and is refilled only through showFrequencyControl.
		txtFrequency.setText("");
		cmbInvoiceLineType.setEnabled(isAddMode);
		txtDescription.setText(invoiceLine.getDescription());
		txtRemark.setText(invoiceLine.getRemark());		
		setFocusOnFirstField();

		// Various branch: shows the description, tax group, turnover group, cost center and
		// business unit. In add mode with type 15 a blank various line is read instead of the
		// current object.
		if (getTypeProductOrVarious(ilt.getType()) == 'V') {
			if (ilt.getType() == 15 && isAddMode) {
				po = new InvoiceLineVarious();
			}
			InvoiceLineVarious invoiceLineVarious = (InvoiceLineVarious)po; 
			txtMiscellaneousDescription.setText(invoiceLineVarious.getDescription());
			// New and duplicated lines get the tax group list captured at initialisation or at the
			// last type-15 selection. Existing lines load only their stored tax group, and an
			// empty list is used when none is stored.
			if ((isAddMode || isDuplicateMode)) {
				if (initialTaxGroupCollection != null) {
					((IABSTableModel<TaxGroup>)cmbTaxGroup.getModel()).setDataArray(initialTaxGroupCollection);
				} else {
					cmbTaxGroup.removeAllItems();
				}
			} else 
			if (invoiceLineVarious.getTaxGroup() != null) {
				cmbTaxGroup.refresh(invoiceLineVarious.getTaxGroup());
			} else {
				cmbTaxGroup.removeAllItems();
			}
			cmbTaxGroup.setSelectedItem(invoiceLineVarious.getTaxGroup());
			// Under EU tax definition the turnover list depends on the tax group, so without a tax
			// group it is emptied.
			if (isUseTurnoverGroup) {
				if (isTaxDefinitionEU) {
					if (invoiceLineVarious.getTaxGroup() != null) {
						cmbTurnoverGroup.refreshExcludingDefinedForTaxes(invoiceLineVarious.getTaxGroup().getID());
					} else {
						cmbTurnoverGroup.removeAllItems();
					}
				}
				cmbTurnoverGroup.setSelectedItem(invoiceLineVarious.getTurnoverGroup());
			}
			if (invoiceHeader.getInvoiceType() != 5 &&
				!forPWBClientInvoice && !isSettlementActive && !isLostInvoice) {
				cmbCostCenter.setSelectedItem(invoiceLineVarious.getCostCenter());
			}
			// Business units are loaded for the customer. When exactly one exists it is selected
			// and locked; otherwise the user may choose.
			if (invoiceHeader.getCustomer() != null) {
				cmbBusinessUnit.refreshForRentBU(invoiceHeader.getCustomer().getID());
				cmbBusinessUnit.setSelectedItem(invoiceLineVarious.getProcessingBusinessUnit());
				int items = cmbBusinessUnit.getItemCount();
				if (items == 1) {
					cmbBusinessUnit.setSelectedIndex(0);						
					cmbBusinessUnit.setEnabled(false);						
				} else {
					cmbBusinessUnit.setEnabled(true);
				}
			}
			// Various lines have no price factor or frequency.
			priceFactor = 1;
			displayPriceLbl();
			lblFrequency.setVisible(false);
			txtFrequency.setVisible(false);
			
		} else {
			// Product branch; in add mode a blank product line is read instead of the current
			// object.
			if (isAddMode) {
				po = new InvoiceLineProduct();
			}
			InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)po;
			// Price factors below 1 count as 1. For example, a stored factor 0 gives 1 and a
			// stored 100 gives 100, and the finishing method is given the same factor so it agrees
			// with the line.
			priceFactor = Math.max(1,invoiceLineProduct.getPriceFactor());
			if (invoiceLineProduct.getFinishingMethod() != null) {
				invoiceLineProduct.getFinishingMethod().setPriceFactor(priceFactor);
			}
			displayPriceLbl();
			// Weighing lines (types 3 and 4) show only the category, which is changeable only in
			// add or duplicate mode.
			if (ilt.getType() == 3 || ilt.getType() == 4) {
				cmbWeighingCategory.setSelectedItem(invoiceLineProduct.getWeighingCategory());
				btnFilterWCPC.getRBButton(0).setEnabled(isAddMode || isDuplicateMode);
				btnFilterWCPC.getRBButton(1).setEnabled(isAddMode || isDuplicateMode);
				cmbWeighingCategory.setEnabled(isAddMode || isDuplicateMode);
			} else {
				// Attaches the line's own description to the product as a description object of
				// kind 'X' in the current language before the product is placed in the search
				// field and combo.
				if (invoiceLineProduct.getProduct() != null) {
					invoiceLineProduct.getProduct().addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(), invoiceLineProduct.getDescription()));
				}
				// In mode 2, on a type-2 header with document type 1, a type-1 line with a product
				// shows the frequency field and reloads its price-list entry. This uses the line's
				// size and finishing method, so both are expected to be set.
				if (getMode() == 2 && (invoiceHeader.getInvoiceType() == 2 &&
					invoiceHeader.getDocumentType() == 1) && invoiceLineProduct.getProduct() != null &&
					ilt.getType() == 1) {
					lblFrequency.setVisible(true);
					txtFrequency.setVisible(true);
					try {
						plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerAndActivePrices(invoiceHeader.getCustomer().getID(),
							invoiceLineProduct.getProduct().getID(),
							invoiceLineProduct.getSizeDefinition().getID(),
							invoiceLineProduct.getFinishingMethod().getID(),
							ABSUtil.fromDateToLong(invoiceHeader.getInvoiceDate()), true);
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
					if (plpc != null) {
						// Selects "customer list" when the loaded entry has a positive ID,
						// otherwise "all products".
						btnFilterPLPC.setSelectedValue(plpc.getID() > 0 ? 0 : 1);
						showFrequencyControl(plpc);
					}
				} else {
					lblFrequency.setVisible(false);
					txtFrequency.setVisible(false);
				}
				srfProduct.setPersistentObject(invoiceLineProduct.getProduct());
				cmbProduct.setSelectedItem(invoiceLineProduct.getProduct());
				// Existing and duplicated lines reload the size and finishing combos from the
				// stored values. During duplicate mode, when MyActionListener is active, automatic
				// listener firing is switched off around each refresh so reloading does not start
				// a new price lookup.
				if (!isAddMode) {
					if (isDuplicateMode) {
						cmbSizeDefinition.setAutoFireListeners(false);
					}
					if (invoiceLineProduct.getSizeDefinition() != null) {
						cmbSizeDefinition.refresh(invoiceLineProduct.getSizeDefinition());
					} else {
						cmbSizeDefinition.removeAllItems();
					}
					if (isDuplicateMode) {
						cmbSizeDefinition.setAutoFireListeners(true);
					}
					if (isDuplicateMode) {
						cmbFinishingMethod.setAutoFireListeners(false);
					}
					if (invoiceLineProduct.getFinishingMethod() != null) {
						cmbFinishingMethod.refresh(invoiceLineProduct.getFinishingMethod());
					} else {
						cmbFinishingMethod.removeAllItems();
					}
					if (isDuplicateMode) {
						cmbFinishingMethod.setAutoFireListeners(true);
					}
				} else {
					cmbSizeDefinition.removeAllItems();
					cmbFinishingMethod.removeAllItems();
				}
				// Selecting the stored size and finishing method happens after the combos are
				// loaded, so the items exist to be selected.
				cmbSizeDefinition.setSelectedItem(invoiceLineProduct.getSizeDefinition());
				cmbFinishingMethod.setSelectedItem(invoiceLineProduct.getFinishingMethod());
				srfProduct.setEnabled(isAddMode || isDuplicateMode);
				cmbProduct.setEnabled(isAddMode || isDuplicateMode);
				cmbSizeDefinition.setEnabled(isAddMode || isDuplicateMode);
				cmbFinishingMethod.setEnabled(isAddMode || isDuplicateMode);
				btnFilterPLPC.getRBButton(0).setEnabled(isAddMode || isDuplicateMode);
				btnFilterPLPC.getRBButton(1).setEnabled(isAddMode || isDuplicateMode);
			}
			// The stored cost center is shown only where the cost center field is used at all.
			if (invoiceHeader.getInvoiceType() != 2 &&
				!forPWBClientInvoice && !isSettlementActive && !isLostInvoice) {
				cmbCostCenter.setSelectedItem(invoiceLineProduct.getCostCenter());
			}
		}
		// For header types other than 2, a duplicated ordinary line picks the only available cost
		// center or none, so the user chooses again.
		if (invoiceHeader.getInvoiceType() != 2) {
			if (!forPWBClientInvoice && isDuplicateMode && !isLostInvoice) {
				if (cmbCostCenter.getModel().getSize() == 1) {
					cmbCostCenter.setSelectedItem(cmbCostCenter.getModel().getElementAt(0));
				} else {
					cmbCostCenter.setSelectedItem(null);
				}
			}
			//duplicating a non-shared cost center line (system user id -999): only that cost center stays in cmbCostCenter
			if (isDuplicateMode && invoiceLine.getCostCenter() != null && cmbCostCenter.isVisible()) {
				if (invoiceLine.getCostCenter().getSystemUserID() == -999L) {
					cmbCostCenter.removeAllExceptOne(invoiceLine.getCostCenter());
				}
			}
		} else if (!isAddMode && !isDuplicateMode) {
			cmbCostCenter.setSelectedItem(invoiceLine.getCostCenter());
		}
		// Remembered so the next add on the same header keeps the user's filter choice.
		previousInvoiceHeader = invoiceHeader;
	}
	
	/**
	 * Returns false for no customer or when the server call fails, after reporting the failure.
	 */
	protected boolean isResidentialCustomer(Customer customer) {
		if (customer == null) return false;
		try {	
			return ProxyAppServer.getInstance().getPWBMgr().isResidentialCustomer(customer.getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}			
	} 
	
	/**
	 * Returns null when the customer has no settings, which is logged only; any other failure is
	 * reported with a dialog and also gives null.
	 */
	private CustomerResidentialSettings getResidentialSettingsForCustomer(Customer c) {
		CustomerResidentialSettings crs = null;
		try {
			crs = ProxyAppServer.getInstance().getPWBMgr().getCustomerResidentialSettings(c.getID());
		} catch (NoDataFoundException ndfe) {
            ExceptionHandler.handleWithLogOnly(ndfe, "NoDataFoundException in getResidentialSettingsForCustomer()");
		} catch (Exception thr) {
			ExceptionHandler.handleWithDialog(thr, res.getString("msgError"));
		}
		return crs;
	}

	/**
	 * Copies the controls into the line. For existing lines only the common fields are updated. In
	 * add or duplicate mode a new product or various line is built into currentObject and, under
	 * an adjusting parent header, given an automatic replacement line and server-filled values.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		InvoiceLine invoiceLine = (InvoiceLine) po;
		invoiceHeader = (InvoiceHeader)getParentObject(); 
		if (invoiceLine == null || ilt == null) {
			return;
		}
		
		isAddMode = (getMode() == 1);
		isDuplicateMode = (getMode() == 4);
		
		// Lines still flagged 'I' stay inserts; any other line is marked 'U' for update.
		if (invoiceLine.getDbFlag() != 'I') {
			invoiceLine.setDbFlag('U');
		}
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setPrice(txtPrice.getValue());
		invoiceLine.setDiscountPercentage(txtDiscount.getValue());
        // Adjustment mode writes to the adjustment quantity and amount, leaving the billed values
        // as they were.
        if (isAdjust) {
            invoiceLine.setAdjustmentBilledQty(txtQtyWght.getValue());
            invoiceLine.setAdjustmentAmount(amount);
        } else {
            invoiceLine.setBilledQty(txtQtyWght.getValue());
            invoiceLine.setAmount(amount);
        }		
		invoiceLine.setInvoiceLineType(ilt);
		invoiceLine.setRemark(txtRemark.getText());
		// Description, tax group, turnover group and business unit apply only to type 15 lines.
		if (ilt.getType() == 15) {
			invoiceLine.setDescription(txtMiscellaneousDescription.getText());
			invoiceLine.setTaxGroup((TaxGroup)cmbTaxGroup.getSelectedItem());
			if (isUseTurnoverGroup) {
				invoiceLine.setTurnoverGroup((TurnoverGroup)cmbTurnoverGroup.getSelectedItem());
			}
			invoiceLine.setProcessingBusinessUnit((BusinessUnit) cmbBusinessUnit.getSelectedItem());
		}
		// Cost center is taken only where the field is in use: not for client invoices, active
		// settlement or lost invoices.
		if (!forPWBClientInvoice && !isSettlementActive && invoiceHeader.getInvoiceType() != 5) {
			invoiceLine.setCostCenter((CostCenter)cmbCostCenter.getSelectedItem());
		}
		if (isAdjust) {
			invoiceLine.setAdjustmentReason((ReasonCode) cmbBillingAdjReason.getSelectedItem());
		}
		// Existing lines are done here; only new and duplicated lines continue to build an insert
		// object.
		if (!isAddMode && !isDuplicateMode) {	
			return;
		}

		// Both branches mark the built object 'I'. In add mode a brand-new object is used, so
		// nothing else from the current object is carried over.
		if (getTypeProductOrVarious(ilt.getType()) == 'V') {
			if (isAddMode) {
				po = new InvoiceLineVarious();
			}
			invoiceLineVarious = (InvoiceLineVarious)po;
			invoiceLineVarious.setDbFlag('I');
			// A type-32 line gets only the remark; other non-15 various types get nothing besides
			// the insert flag.
			if (ilt.getType() == 32) {
				invoiceLineVarious.setRemark(txtRemark.getText());
			} else if (ilt.getType() == 15) {
				invoiceLineVarious.setInvoiceLineType(ilt);
				invoiceLineVarious.setDescription(txtMiscellaneousDescription.getText());
				invoiceLineVarious.setPrice(txtPrice.getValue());
				invoiceLineVarious.setDiscountPercentage(txtDiscount.getValue());
				// An adjustment line stores its values as adjustment fields and zeroes the billed
				// quantity and amount.
				if (isAdjust) {
					invoiceLineVarious.setAdjustmentReason((ReasonCode)cmbBillingAdjReason.getSelectedItem());
					invoiceLineVarious.setAdjustmentBilledQty(txtQtyWght.getValue());
					invoiceLineVarious.setAdjustmentAmount(amount);
					invoiceLineVarious.setBilledQty(0.0);
					invoiceLineVarious.setAmount(0.0);
				} else {
					invoiceLineVarious.setBilledQty(txtQtyWght.getValue());
					invoiceLineVarious.setAmount(amount);
				}
				
				invoiceLineVarious.setTaxGroup((TaxGroup)cmbTaxGroup.getSelectedItem());		
				if (isUseTurnoverGroup) {
					invoiceLineVarious.setTurnoverGroup((TurnoverGroup)cmbTurnoverGroup.getSelectedItem());
				}
				if (!forPWBClientInvoice && !isSettlementActive && invoiceHeader.getInvoiceType() != 5) {
					invoiceLineVarious.setCostCenter((CostCenter)cmbCostCenter.getSelectedItem());					
				}
				invoiceLineVarious.setInvoiceHeader(invoiceHeader);
				invoiceLineVarious.setRemark(txtRemark.getText());
				invoiceLineVarious.setProcessingBusinessUnit((BusinessUnit) cmbBusinessUnit.getSelectedItem());
			}
			currentObject = invoiceLineVarious;
			
		} else {//product
			// Product branch; weighing types 3 and 4 keep only the category and clear product,
			// size and finishing, while other types do the reverse.
			if (isAddMode) {
				po = new InvoiceLineProduct();
			}
			invoiceLineProduct = (InvoiceLineProduct)po;
			invoiceLineProduct.setDbFlag('I');
			invoiceLineProduct.setInvoiceLineType(ilt);
			if (!forPWBClientInvoice && !isSettlementActive && invoiceHeader.getInvoiceType() != 5) {
				invoiceLineProduct.setCostCenter((CostCenter)cmbCostCenter.getSelectedItem());
			}
			invoiceLineProduct.setInvoiceHeader(invoiceHeader);
			invoiceLineProduct.setPrice(txtPrice.getValue());
			invoiceLineProduct.setDiscountPercentage(txtDiscount.getValue());
			if (isAdjust) {
				invoiceLineProduct.setAdjustmentReason((ReasonCode)cmbBillingAdjReason.getSelectedItem());
				invoiceLineProduct.setAdjustmentBilledQty(txtQtyWght.getValue());
				invoiceLineProduct.setAdjustmentAmount(amount);
				invoiceLineProduct.setBilledQty(0.0);
				invoiceLineProduct.setAmount(0.0);
			} else {
				invoiceLineProduct.setBilledQty(txtQtyWght.getValue());
				invoiceLineProduct.setAmount(amount);
			}
			// ID of the chosen product or weighing category, or -1 when none is chosen, sent to
			// the server to look up the line code and description.
			long itemID = -1L;
			if (ilt.getType() == 3 || ilt.getType() == 4) {
				WeighingCategory weighingCategory = (WeighingCategory) cmbWeighingCategory.getSelectedItem();
				invoiceLineProduct.setProduct(null);
				invoiceLineProduct.setSizeDefinition(null);
				invoiceLineProduct.setFinishingMethod(null);
				invoiceLineProduct.setWeighingCategory(weighingCategory);
				if (weighingCategory != null) {
					itemID = weighingCategory.getID();
				}
			} else {
				// The product comes from whichever picker is visible: the customer-list combo when
				// filterPLPC is set, otherwise the search field.
				if (filterPLPC) {
					invoiceLineProduct.setProduct((Product)cmbProduct.getSelectedItem());
				} else {
					invoiceLineProduct.setProduct(srfProduct.getSelectedProduct());
				}
				invoiceLineProduct.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
				invoiceLineProduct.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
				invoiceLineProduct.setPriceFactor(priceFactor);
				invoiceLineProduct.setWeighingCategory(null);
				if (invoiceLineProduct.getProduct() != null) {
					itemID = invoiceLineProduct.getProduct().getID();
				}
				invoiceLineProduct.setPLPC(plpc);
			}
						
			// For new lines with a customer, the server supplies the code and description. On
			// failure both stay unset and the error is reported; the purchase order choice is also
			// stored here.
			if (isAddMode && invoiceHeader.getCustomer() != null) {
				try {
					ArrayList codeAndDescr = ProxyAppServer.getInstance()
							.getBillingMgr().getInvoiceLineCodeAndDescription(
								ilt.getType(), itemID, plpc != null ? plpc.getID() : -1L, invoiceHeader.getCustomer().getID());
					if (codeAndDescr != null) {
						invoiceLineProduct.setCode((String) codeAndDescr.get(0));
						invoiceLineProduct.setDescription((String) codeAndDescr.get(1));
					}
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				if (hasContractPo) {
					invoiceLine.setContractPO((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem());
					invoiceLine.setContractPOLine((ContractPurchaseOrderLine) cmbContractPurchaseOrderLine.getSelectedItem());
				}
			}			
			invoiceLineProduct.setRemark(txtRemark.getText());
			currentObject = invoiceLineProduct;
		}
		
		// Under an adjusting parent on a header other than type 2, a type-1 product line without a
		// price-list entry but with product, size, finishing method and customer looks one up. A
		// failed lookup is logged and leaves it null.
		JABSPresentationObject parentPresObj = getParentPresObj();
		if (invoiceHeader.getInvoiceType() != 2 && parentPresObj instanceof JAdjustInvoiceHeader) {
			InvoiceLineProduct newAutomaticReplacementLine = null;
			if (currentObject instanceof InvoiceLineProduct
					&& ((InvoiceLineProduct) currentObject).getInvoiceLineType().getType() == 1) {
					
				if (((InvoiceLineProduct) currentObject).getPLPC() == null
						&& ((InvoiceLineProduct) currentObject).getProduct() != null
						&& ((InvoiceLineProduct) currentObject)
								.getSizeDefinition() != null
						&& ((InvoiceLineProduct) currentObject)
								.getFinishingMethod() != null
						&& ((InvoiceLine) currentObject).getInvoiceHeader()
								.getCustomer() != null) {
					ProductListPerCustomer plpc = null;
					try {
						plpc = ProxyAppServer
								.getInstance()
								.getContractMgr()
								.getProductListPerCustomerAndActivePrices(
										((InvoiceLine) currentObject)
												.getInvoiceHeader().getCustomer()
												.getID(),
										((InvoiceLineProduct) currentObject)
												.getProduct().getID(),
										((InvoiceLineProduct) currentObject)
												.getSizeDefinition().getID(),
										((InvoiceLineProduct) currentObject)
												.getFinishingMethod().getID(),
										ABSUtil.fromDateToLong(((InvoiceLine) currentObject)
												.getInvoiceHeader().getInvoiceDate()),
										true);
					} catch (Exception ex) {
						ExceptionHandler
								.handleWithLogOnly(ex,
										"Exception in getProductListPerCustomerAndActivePrices()");
						plpc = null;
					}
					((InvoiceLineProduct) currentObject).setPLPC(plpc);
				}
				// A price-list entry with source method 4 asks the server for an automatic
				// replacement line. Both lines get the parent's next dummy ID so they stay linked
				// before saving, and a failure leaves no replacement.
				if (((InvoiceLineProduct) currentObject).getPLPC() != null
						&& ((InvoiceLineProduct) currentObject).getPLPC()
								.getSrcMethod() == 4) {
					newAutomaticReplacementLine = new InvoiceLineProduct();
					if (parentPresObj instanceof JAdjustInvoiceHeader) {
						int nextID = ((JAdjustInvoiceHeader) parentPresObj)
								.getNextDummyID();
						newAutomaticReplacementLine.setID(nextID);
						currentObject.setID(nextID);
					}
					try {
						newAutomaticReplacementLine = (InvoiceLineProduct) ProxyAppServer
								.getInstance()
								.getBillingMgr()
								.getPSFMInfoForInvoiceLine((InvoiceLine) currentObject,
										newAutomaticReplacementLine);
					} catch (Exception ex) {
						ExceptionHandler
								.handleWithDialog(ex,
										"");
						newAutomaticReplacementLine = null;
					}
				}
				((InvoiceLineProduct) currentObject)
						.setAutoReplacementInvoiceLine(newAutomaticReplacementLine);
			}
		}
		// When the adjusting parent recalculates taxes and charges automatically, the line is
		// replaced by the server's filled virtual line; on failure the unfilled line is kept.
		if (parentPresObj instanceof JAdjustInvoiceHeader) {
			if (((JAdjustInvoiceHeader) parentPresObj).autoRecalculateTaxesAndSpecialCharges()) {
				try {
					((InvoiceLine) currentObject).setInvoiceHeader(invoiceHeader);
					currentObject = ProxyAppServer.getInstance().getBillingMgr().fillVirtualInvoiceLineManual((InvoiceLine) currentObject);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
		}
	}

	/**
	 * Sets priceFactor from a loaded product line (at least 1) before mapping, and closes any
	 * delivery history dialog left from the previous line.
	 */
	public PersistentObject load(long id) throws Exception {
		PersistentObject po = ProxyAppServer.getInstance().getBillingMgr().getInvoiceLine(id);
		InvoiceLine invLine = (InvoiceLine) po;
		priceFactor = 1;
		if (invLine instanceof InvoiceLineProduct) {
			priceFactor = Math.max(1,((InvoiceLineProduct) invLine).getPriceFactor());
		}
		if (dlg != null) {
			dlg.dispose();
			dlg.closeShowColumns();
		}
		return invLine;
	}
	
	/**
	 * Saves an edited line. The related-line update flags depend on whether quantity is editable,
	 * whether the invoice is lost or a client invoice, and on the debtor's consolidated invoicing.
	 */
	public void store() throws Exception {
		InvoiceLine invoiceLine = (InvoiceLine) getCurrentObject();
		isLostInvoice = (invoiceHeader.getInvoiceType() == 5);

		// Minimum-amount lines are recalculated only when quantity is editable and the invoice is
		// not lost; the table decides whether an update is needed.
		boolean updateMinInvoiceAmount = !isLostInvoice && txtQtyWght.isEnabled();
		if (updateMinInvoiceAmount) {
			updateMinInvoiceAmount = updateMinimumInvoiceAmountLines(invoiceLine);			
		}
		// Special charges are updated only for ordinary invoices with editable quantity and a
		// header not converted from legacy.
		boolean updateSpecialCharges = !forPWBClientInvoice && 
									   !isLostInvoice &&
									   txtQtyWght.isEnabled() && updateRelatedInvLines;
		
		if (updateSpecialCharges)
			updateSpecialCharges = updateSpecialChargesLines(invoiceLine);
		// Debtors billed on consolidated invoices skip the credit squeeze update. On type-2
		// headers this applies only when the header is also added to the consolidated invoice.
		boolean updateCreditSqueezeAmount = true;
		boolean updateTaxLines = (txtQtyWght.isEnabled() || isLostInvoice) && ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(18);
		if (!forPWBClientInvoice) {
			if (invoiceHeader.getInvoiceType() == 2) {
				updateCreditSqueezeAmount = updateCreditSqueezeAmount && (
											(!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || 
											 !invoiceHeader.isAddtoConsolidatedInv())); 
			} else {
				updateCreditSqueezeAmount = updateCreditSqueezeAmount && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()); 
			}
			// For non-client invoices updateTaxLines is recomputed from the credit-squeeze flag
			// and updateRelatedInvLines alone, replacing the plant type-18 check.
			updateTaxLines = updateCreditSqueezeAmount && updateRelatedInvLines;
		}
		// After the server update, a maintaining parent header refreshes its lines and totals.
		ProxyAppServer.getInstance().getBillingMgr().updateManualInvoiceLine(invoiceLine, updateMinInvoiceAmount, updateSpecialCharges, updateTaxLines, updateCreditSqueezeAmount);
		JABSPresentationObject parentPresObj = getParentPresObj();
		if (parentPresObj instanceof JMaintainInvoiceHeader) {
			((JMaintainInvoiceHeader) parentPresObj).refreshAfterChangingLines();
		}
	}

	/**
	 * Inserts the line built by mapScreenToObject. It sends invoiceLineVarious or
	 * invoiceLineProduct by ilt's kind and keeps the server's returned object as currentObject.
	 */
	public void create() throws Exception {
		getCurrentObject();
		isLostInvoice = (invoiceHeader.getInvoiceType() == 5);
		// These flags start from the header's state; the minimum-amount flag is then replaced by
		// the table's answer for the actual line.
		boolean updateMinInvoiceAmount = !isLostInvoice;
		boolean updateSpecialCharges = !forPWBClientInvoice && !isLostInvoice && updateRelatedInvLines;
		boolean updateTaxLines = ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(18);
		if (!forPWBClientInvoice) {
			updateTaxLines = updateRelatedInvLines && updateTaxLines;
			if (invoiceHeader.getInvoiceType() == 2) {
				updateTaxLines = updateTaxLines && ((
						!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || 
						 !invoiceHeader.isAddtoConsolidatedInv())); 
			} else {
				updateTaxLines = updateTaxLines && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()); 
			}
		}
		// Special charges are collected before saving and updated only if the plant defines line
		// type 16.
		if (getTypeProductOrVarious(ilt.getType()) == 'V') {
			updateMinInvoiceAmount = updateMinimumInvoiceAmountLines(invoiceLineVarious);
			invoiceLineVarious.setAllSpecialCharges(ProxyAppServer.getInstance().getBillingMgr().getSpecialChargeCollection(invoiceLineVarious));
			if (updateSpecialCharges && ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(16)) {
				updateSpecialCharges = updateSpecialChargesLines(invoiceLineVarious);
			}
			invoiceLineVarious = ProxyAppServer.getInstance().getBillingMgr().addManualInvoiceLineVarious(invoiceLineVarious, updateMinInvoiceAmount, updateSpecialCharges, updateTaxLines);
			currentObject = invoiceLineVarious;
		} else {
			updateMinInvoiceAmount = updateMinimumInvoiceAmountLines(invoiceLineProduct);
			if (!forPWBClientInvoice) {
				invoiceLineProduct.setAllSpecialCharges(ProxyAppServer.getInstance().getBillingMgr().getSpecialChargeCollection(invoiceLineProduct));
			}
			if (updateSpecialCharges && ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(16)) {
				updateSpecialCharges = updateSpecialChargesLines(invoiceLineProduct);
			}
			invoiceLineProduct = ProxyAppServer.getInstance().getBillingMgr().addManualInvoiceLineProduct(invoiceLineProduct, updateMinInvoiceAmount, updateSpecialCharges, updateTaxLines);
			currentObject = invoiceLineProduct;
		}
		JABSPresentationObject parentPresObj = getParentPresObj();
		if (parentPresObj instanceof JMaintainInvoiceHeader) {
			((JMaintainInvoiceHeader) parentPresObj).refreshAfterChangingLines();
		}
	}
	
	/**
	 * Delegates to the invoice line table when this form sits in an InvoiceLineDialog whose table
	 * panel is an InvoiceLineTable; any other host gives false.
	 */
	private boolean updateMinimumInvoiceAmountLines(InvoiceLine invoiceLine) throws Exception {
		if (getParentDataEntryForm() instanceof InvoiceLineDialog) {
			if (((InvoiceLineDialog) getParentDataEntryForm()).getTablePanel() instanceof InvoiceLineTable) {
				return ((InvoiceLineTable) ((InvoiceLineDialog) getParentDataEntryForm()).getTablePanel()).updateMinimumInvoiceAmountLines(invoiceLine);
			}
		}
		return false;
	}
	
	private boolean updateSpecialChargesLines(InvoiceLine invoiceLine) throws Exception {
		return InvoiceLineTable.updateSpecialChargesLines(this, invoiceHeader, invoiceLine);
	}
	
	/**
	 * Removing a line is not done through this form; the call does nothing.
	 */
	public void remove() {
		return;
	}
	
	 /**
	  * True only when the plant has the UNDERUSE module and the UNDERUSEMETHOD setting is 2; a
	  * failed lookup is logged and gives false.
	  */
	 protected boolean isUNDERUSEPerWeek(){
		try {
			int underuseMethod = ProxyAppServer.getInstance().getIntegerSettingValue("UNDERUSEMETHOD");
			boolean hasUnderUseModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE");
			return (hasUnderUseModule && underuseMethod == 2);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Exception in isUNDERUSEPerWeek()");
			return false;
		}
	} 
	
	/**
	 * Reads the settings that shape the layout (settlement, turnover group, net pricing, contract
	 * PO, underuse) before building components, since jbInit and the panel builders branch on
	 * them.
	 */
	protected void initialize() {
		actionListener = new MyActionListener();
		res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		res2 = ABSResourceBundle.getBundle("MaintainClientInvoices_Res");
		isSettlementActive = ProxyAppServer.getInstance().isSettlementActive();
		
		isUseTurnoverGroup = false;
		try {
			isUseTurnoverGroup = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex, res.getString("Error_getting") +
					"USETURNOVERGROUP" +
					res.getString("systemsetting_"));
		}
		
		try {
			isNETPRICEONINVOICE = ProxyAppServer.getInstance().getBooleanSettingValue("NETPRICEONINVOICE");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex, res.getString("Error_getting") +
					"NETPRICEONINVOICE" +
					res.getString("systemsetting_"));
			isNETPRICEONINVOICE = false;
		}
		
		try {
			hasContractPo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e,"");
			hasContractPo = false;
		}

		isUNDERUSEPerWeek = isUNDERUSEPerWeek();
		lblInvoice = new JLabel();
		lblInvoice.setText(res.getString("lblInvoice_Text"));
		txtInvoice = new JABSRedisplayField();
		txtInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblInvoice.setLabelFor(txtInvoice);
		
		lblDate = new JLabel();
		lblDate.setText(res.getString("lblDate_Text"));
		txtDate = new JABSRedisplayDate(4);
		txtDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDate.setLabelFor(txtDate);
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(txtCustomer);
		
		lblClient = new JLabel();
		lblClient.setText(res2.getString("lblClient"));
		txtClient = new JABSRedisplayField();
		txtClient.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblClient.setLabelFor(txtClient);
		
		lblInvoiceLineType = new JLabel();
		lblInvoiceLineType.setText(res.getString("lblInvoiceLineType_Text"));
		cmbInvoiceLineType = InvoiceLineTypeComboBox.createComboBox();
		cmbInvoiceLineType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Each array is sized to its exact number of assignments, 22, 8, 10, 5 and 1, so adding a
		// type means raising the size too, or the extra assignment throws
		// ArrayIndexOutOfBoundsException.
		int i = 0;
		acceptedLineType = new int[22];
		acceptedLineType[i++] = 1; 
		acceptedLineType[i++] = 2; 
		acceptedLineType[i++] = 3; 
		acceptedLineType[i++] = 4; 
		acceptedLineType[i++] = 5; 
		acceptedLineType[i++] = 7; 
		acceptedLineType[i++] = 8; 
		acceptedLineType[i++] = 9; 
		acceptedLineType[i++] = 11; 
		acceptedLineType[i++] = 15; 
		acceptedLineType[i++] = 19; 
		acceptedLineType[i++] = 20; 
		acceptedLineType[i++] = 21; 
		acceptedLineType[i++] = 22;
		acceptedLineType[i++] = 23;
		acceptedLineType[i++] = 25;
		acceptedLineType[i++] = 24;
		acceptedLineType[i++] = 26;
		acceptedLineType[i++] = 27;		
		acceptedLineType[i++] = 16;		
		acceptedLineType[i++] = 30;		
		acceptedLineType[i++] = 32;		
		i = 0;
		acceptedLineTypeInAddMode = new int[8]; 
		acceptedLineTypeInAddMode[i++] = 1;  
		acceptedLineTypeInAddMode[i++] = 2;  
		acceptedLineTypeInAddMode[i++] = 3;  
		acceptedLineTypeInAddMode[i++] = 4;  
		acceptedLineTypeInAddMode[i++] = 5;  
		acceptedLineTypeInAddMode[i++] = 7;  
		acceptedLineTypeInAddMode[i++] = 9;  
		acceptedLineTypeInAddMode[i++] = 15;  
		i = 0;
		acceptedLineTypeInAddModePWB = new int[10]; 
		acceptedLineTypeInAddModePWB[i++] = 1;  
		acceptedLineTypeInAddModePWB[i++] = 2;  
		acceptedLineTypeInAddModePWB[i++] = 3;  
		acceptedLineTypeInAddModePWB[i++] = 4;  
		acceptedLineTypeInAddModePWB[i++] = 5;  
		acceptedLineTypeInAddModePWB[i++] = 7;  
		acceptedLineTypeInAddModePWB[i++] = 9;  
		acceptedLineTypeInAddModePWB[i++] = 15;
		acceptedLineTypeInAddModePWB[i++] = 26;
		acceptedLineTypeInAddModePWB[i++] = 30;
		i = 0;
		acceptedLineTypeInAddModePWBClient = new int[5]; 
		acceptedLineTypeInAddModePWBClient[i++] = 5;
		acceptedLineTypeInAddModePWBClient[i++] = 3;
		acceptedLineTypeInAddModePWBClient[i++] = 15;
		acceptedLineTypeInAddModePWBClient[i++] = 26;
		acceptedLineTypeInAddModePWBClient[i++] = 30;
		
		acceptedLineTypeMiscellaneous = new int[1]; 
		acceptedLineTypeMiscellaneous[0] = 15;
		// The combo starts with the full list for the current business unit's plant;
		// mapObjectToScreen narrows it per line.
		cmbInvoiceLineType.setAcceptedLineTypes(acceptedLineType);
		cmbInvoiceLineType.refresh(ABSSettings.getCurrentBusinessUnit().getPlant());
		cmbInvoiceLineType.setNotNull(true);
		
		lblInvoiceLineType.setLabelFor(cmbInvoiceLineType);
		
		lblQtyWght = new JLabel();
		// Quantity is whole-numbered with 8 characters by default; showControls switches it to 10
		// characters and 2 decimals for weighing lines.
		txtQtyWght = new JABSRealTextField(11);
		txtQtyWght.setNoOfChars(8);
		lblQtyWght.setText(res.getString("lblQtyWght_Text"));
		txtQtyWght.setNotNull(true);
		txtQtyWght.setFractionDigits(0);
		txtQtyWght.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		lblQtyWght.setLabelFor(txtQtyWght);
		
		lblFrequency = new JLabel();
		txtFrequency = new JABSRealTextField(10, 2);
		lblFrequency.setText(res.getString("lblFrequencyNonGarments_Text"));
		txtFrequency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtFrequency.setFractionDigits(0);
		lblFrequency.setLabelFor(txtFrequency);
		
		lblPrice = new JLabel();
		txtPrice = new JABSRealTextField(10,2);
		lblPrice.setText(res.getString("lblPrice_Text"));
		txtPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtPrice.setNotNull(true);
		lblPrice.setLabelFor(txtPrice);
		
		lblPercentage = new JLabel("%");
		lblDiscount = new JLabel();
		txtDiscount = new JABSRealTextField(5, 2);
		lblDiscount.setText(res.getString("lblDiscount_Text"));
		txtDiscount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDiscount.setLabelFor(txtDiscount);		
		txtDiscount.setFractionDigits(2);
		
		lblAmount = new JLabel();
		txtAmount = new JABSRealRedisplayField(14, 4);
		lblAmount.setText(res.getString("lblAmount_Text"));
		txtAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblAmount.setLabelFor(txtAmount);
		
		// Opens the underuse cost report for type-1 lines of subtype 6 when underuse is weekly;
		// any other line opens the normal cost report, using the quantity field's current
		// decimals.
		btnCostReport = new JButton(res.getString("btnCostReport"));
		btnCostReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int decimals = txtQtyWght.getFractionDigits();
				if (isUNDERUSEPerWeek && ((InvoiceLine) getObject()).getInvoiceLineType().getType() == 1 && (((InvoiceLine) getObject()).getInvoiceLineSubType() == 6L)) {
						new InquireCostReportUnderuseUKDialog(getParentFrame(), (InvoiceLine) getObject(), decimals);
				} else {
						new InquireCostReportDialog(getParentFrame(), (InvoiceLine) getObject(), decimals);	
				}
			}
		});
		
		btnDeliveryHistory = new JButton(res.getString("btnDeliveryHistory"));
		btnDeliveryHistory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openDeliveryHistoryDlg();
			}
		});

		// The adjustment reason stays hidden until setIsAdjust(true).
		lblBillingAdjReason = new JLabel();
		lblBillingAdjReason.setText(res.getString("lblBillingAdjReason_Text"));		
		cmbBillingAdjReason = ReasonCodeComboBox.createComboBox();
		cmbBillingAdjReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);			
		
		lblBillingAdjReason.setLabelFor(cmbBillingAdjReason);
		lblBillingAdjReason.setVisible(false);
		cmbBillingAdjReason.setVisible(false);	
		
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("txtRemark"));
		txtRemark = new JABSTextArea();
		txtRemark.setNoOfChars(300);
		txtRemark.setPreferredSize(new Dimension(450, 150));
		lblRemark.setLabelFor(txtRemark);


		initializePanel1();
		initializePanel2();
		initializePanel3();
		initializePanel4();
	}
	
	/**
	 * Builds the product card's components; the PO combos are created only with the contract PO
	 * module, matching every guarded use.
	 */
	private void initializePanel1() {
		
		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		srfProduct = new JABSProductSearchField();
		srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblProduct.setLabelFor(srfProduct);
		srfProduct.setFilterForMultiPlantSetting();
		srfProduct.setType('B');
		srfProduct.setDisplayOneColumn(false);
		srfProduct.setFilterForBusinessUnit(false);
		srfProduct.setFilterForActive(true);
		srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		
		lblSizeDefinition = new JLabel();
		lblSizeDefinition.setText(res.getString("lblSizeDefinition_Text"));
		cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
		cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblSizeDefinition.setLabelFor(cmbSizeDefinition);
		cmbSizeDefinition.setOptimiseCombo(false);
		
		lblFinishingMethod = new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
		cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
		cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblFinishingMethod.setLabelFor(cmbFinishingMethod);
		cmbFinishingMethod.setOptimiseCombo(false);
		
		if (hasContractPo) {
			lblPurchaseOrderNumber = new JLabel(res.getString("colPurchaseOrderNumber"));
			cmbContractPurchaseOrder = ContractPurchaseOrderComboBox.createEmptyComboBox(true);
			cmbContractPurchaseOrder.setHighlightUnavailableObject(true);
			cmbContractPurchaseOrder.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
			lblPurchaseOrderNumber.setLabelFor(cmbContractPurchaseOrder);
			
			cmbContractPurchaseOrderLine = ContractPurchaseOrderLineComboBox.createEmptyComboBox();
			cmbContractPurchaseOrderLine.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		}
		
		// Value 0 means the customer's own list, which is the default selection.
		btnFilterPLPC = new FilterPLPCRBBtnGroupModel().createABSRBBtnGroup();
		btnFilterPLPC.setSelectedValue(0);
	}
	
	/**
	 * The search field and product combo share one grid cell; plpcFilterSelected shows only one of
	 * them at a time.
	 */
	private void jbInit_Panel1() {
		panel1 = new ABSGridBagPanel();
		panel1.addFilledComponent(btnFilterPLPC.getRBButton(0), 1, 2, 2, 1, 2);					
		panel1.addFilledComponent(btnFilterPLPC.getRBButton(1), 1, 4, 2, 1, 2);					
		panel1.addComponent(lblProduct, 2, 1);
		panel1.addFilledComponent(srfProduct, 2, 2, 5, 1, 2);					
		panel1.addFilledComponent(cmbProduct, 2, 2, 5, 1, 2);	
		panel1.addComponent(lblSizeDefinition, 3, 1);
		panel1.addFilledComponent(cmbSizeDefinition, 3, 2, 5, 1, 2);					
		panel1.addComponent(lblFinishingMethod, 4, 1);
		panel1.addFilledComponent(cmbFinishingMethod, 4, 2, 5, 1, 2);					
	}	
	
	/**
	 * The weighing category combo starts empty; wcpcFilterSelected fills it once a weighing type
	 * is shown.
	 */
	private void initializePanel2() {
		lblWeighingCategory = new JLabel();
		lblWeighingCategory.setText(res.getString("lblWeighingCategory_Text"));
		cmbWeighingCategory = WeighingCategoryComboBox.createEmptyComboBox();
		cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblWeighingCategory.setLabelFor(cmbWeighingCategory);
		
		btnFilterWCPC = new FilterWCPCRBBtnGroupModel().createABSRBBtnGroup();
		btnFilterWCPC.setSelectedValue(0);
	}
	
	private void jbInit_Panel2() {
		panel2 = new ABSGridBagPanel();
		panel2.addFilledComponent(btnFilterWCPC.getRBButton(0), 1, 2, 2, 1, 2);					
		panel2.addFilledComponent(btnFilterWCPC.getRBButton(1), 1, 4, 2, 1, 2);					
		panel2.addComponent(lblWeighingCategory, 2, 1);
		panel2.addFilledComponent(cmbWeighingCategory, 2, 2, 5, 1, 2);					
	}	
	
	/**
	 * The tax definition setting is read here, before the tax group listener below depends on it;
	 * a failure counts as non-EU.
	 */
	private void initializePanel3() {
		try {
			isTaxDefinitionEU = ProxyAppServer.getInstance().getStringSettingValue("TAXDEFINITION").equals("EU");
		} catch (Exception ex) {
			isTaxDefinitionEU = false;
			ExceptionHandler.handle(ex);
		}
		lblMiscellaneousDescription = new JLabel();
		lblMiscellaneousDescription.setText(res.getString("lblMiscellaneousDescription_Text"));
		txtMiscellaneousDescription = new JABSStringTextField();
		txtMiscellaneousDescription.setNoOfChars(40);
		txtMiscellaneousDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblMiscellaneousDescription.setLabelFor(txtMiscellaneousDescription);
		
		lblTaxGroup = new JLabel();
		lblTaxGroup.setText(res.getString("lblTaxGroup_Text"));		
		cmbTaxGroup = TaxGroupComboBox.createComboBox();
		// Snapshot of the tax groups available at start; the tax group is required only when that
		// list is non-empty.
		initialTaxGroupCollection = ((IABSTableModel<TaxGroup>)cmbTaxGroup.getModel()).getDataArray();
		lblTaxGroup.setLabelFor(cmbTaxGroup);
		cmbTaxGroup.setNotNull(initialTaxGroupCollection != null && initialTaxGroupCollection.size() > 0);
		
		if (isUseTurnoverGroup) {
			lblTurnoverGroup = new JLabel();
			lblTurnoverGroup.setText(res.getString("lblTurnoverGroup_Text"));
			cmbTurnoverGroup = TurnoverGroupComboBox.createComboBoxExcludingDefinedForTaxes();
			cmbTurnoverGroup.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblTurnoverGroup.setLabelFor(cmbTurnoverGroup);
			// Under EU tax definition, choosing a tax group reloads the turnover groups allowed
			// for it.
			if (isTaxDefinitionEU) {
				cmbTaxGroup.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TaxGroup tg = (TaxGroup)cmbTaxGroup.getSelectedItem();
						if (tg != null) {
							cmbTurnoverGroup.refreshExcludingDefinedForTaxes(tg.getID());
						}
					}
				});
			}
		}
		
		lblCostCenter = new JLabel();
		lblCostCenter.setText(res.getString("lblCostCenter_Text"));		
		cmbCostCenter = CostCenterComboBox.createComboBox();
		cmbCostCenter.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbCostCenter.setOptimiseCombo(false);
		lblCostCenter.setLabelFor(cmbCostCenter);
		
		lblBusinessUnit = new JLabel();
		lblBusinessUnit.setText(res.getString("lblBusinessUnit"));
		cmbBusinessUnit = new BusinessUnitComboBox();
		cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblBusinessUnit.setLabelFor(cmbBusinessUnit);
		
	}
	
	/**
	 * Rows are counted so the turnover row exists only when turnover groups are used, without
	 * leaving a gap.
	 */
	private void jbInit_Panel3() {
		panel3 = new ABSGridBagPanel();
		int line = 1;
		
		panel3.addComponent(lblMiscellaneousDescription, line, 1);
		panel3.addFilledComponent(txtMiscellaneousDescription, line, 2, 5, 1,
		2);
		line++;		
		
		panel3.addComponent(lblTaxGroup, line, 1);
		panel3.addFilledComponent(cmbTaxGroup, line, 2, 5, 1,
		2);
		line++;		
		
		if (isUseTurnoverGroup) {
			panel3.addComponent(lblTurnoverGroup, line, 1);
			panel3.addFilledComponent(cmbTurnoverGroup, line, 2, 5, 1,
			2);
			line++;		
		}
		
		panel3.addComponent(lblBusinessUnit, line, 1);
		panel3.addFilledComponent(cmbBusinessUnit, line, 2, 5, 1, 2);
		line++;
	}
	
	private void initializePanel4() {
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblMiscellaneousDescription_Text"));
		txtDescription = new JABSRedisplayField();
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);
	}	
	private void jbInit_Panel4() {
		panel4 = new ABSGridBagPanel();
		int line = 1;		
		panel4.addComponent(lblDescription, line, 1);
		panel4.addFilledComponent(txtDescription, line, 2, 5, 1, 2);
		line++;
	}
	
	/**
	 * Calls initialize() first, since the panels and the layout below use the components and
	 * settings it creates.
	 */
	protected void jbInit() {
		initialize();
		jbInit_Panel1();
		jbInit_Panel2();
		jbInit_Panel3();
		jbInit_Panel4();
		cardPanel = new JPanel();
		
		// Card names "1" to "4" must match the names showControls passes to cardLayout.show.
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		cardPanel.add(panel1, "1");
		cardPanel.add(panel2, "2");
		cardPanel.add(panel3, "3");
		cardPanel.add(panel4, "4");

		
		int line = 1;
		ABSGridBagPanel panel = new ABSGridBagPanel();

		panel.addComponent(lblInvoice, line, 1);
		panel.addComponent(txtInvoice, line, 2);
		panel.addAnchoredComponent(lblDate, line, 5, 13);
		panel.addComponent(txtDate, line, 6);		
		line++;
		panel.addComponent(lblCustomer, line, 1, 1, 1);
		panel.addFilledComponent(txtCustomer, line, 2, 6, 1, 2);
		line++;
		panel.addComponent(lblClient, line, 1, 1, 1); 
		panel.addFilledComponent(txtClient, line, 2, 6, 1, 2);
		line++;
		panel.addComponent(lblInvoiceLineType, line, 1);
		panel.addFilledComponent(cmbInvoiceLineType, line, 2, 6, 1, 2);
		line++;
		// The card panel spans two grid rows, so the row counter advances twice.
		panel.addComponent(cardPanel, line, 1, 7, 2, 17, 1,
								new Insets(0, 0, 0, 0));
		line++;
		line++;
		// Cost center has no row at all while settlement is active.
		if (!isSettlementActive) {
			panel.addComponent(lblCostCenter, line, 1);
			panel.addFilledComponent(cmbCostCenter, line, 2, 6, 1, 2);
			line++;
		}
		if (hasContractPo) {
			panel.addComponent(lblPurchaseOrderNumber, line, 1);panel.addFilledComponent(cmbContractPurchaseOrder, line, 2, 2, 1, 2);
			panel.addFilledComponent(cmbContractPurchaseOrderLine, line, 4, 2, 1, 2);
			line++;
		}
		
		// The labels and fields rows use the same column numbering; the discount label skips one
		// column so it lines up over the discount field plus its percent label.
		int idx = 2;
		panel.addComponent(lblQtyWght, line, idx++);
		panel.addComponent(lblFrequency, line, idx++);
		panel.addComponent(lblPrice, line, idx++);
		if (!isSettlementActive) {
			panel.addComponent(lblDiscount, line, idx++);idx++;
		}
		panel.addComponent(lblAmount, line, idx++);
		
		line++;
		idx = 2;
		panel.addComponent(txtQtyWght, line, idx++);
		panel.addComponent(txtFrequency, line, idx++);
		panel.addComponent(txtPrice, line, idx++);
		if (!isSettlementActive) {
			panel.addComponent(txtDiscount, line, idx++);panel.addComponent(lblPercentage, line, idx++);
		}
		panel.addComponent(txtAmount, line, idx++);
		line++;
		
		panel.addComponent(btnDeliveryHistory, line, 3, 3, 1, 13, 1);
		panel.addComponent(btnCostReport, line, 6, 2, 1, 13, 1);

		line++;
		
		panel.addComponent(lblBillingAdjReason, line, 1, 1, 1);
		panel.addFilledComponent(cmbBillingAdjReason, line, 2, 6, 1, 2);
		line++;
		
		panel.addComponent(lblRemark, line, 1, 1, 1);
		panel.addFilledComponent(txtRemark, line, 2, 6, 2, 1);
		
		this.setLayout(new BorderLayout());
		JPanel iPanel = new JPanel(new BorderLayout());
		iPanel.add(panel, BorderLayout.NORTH);
		add(iPanel, BorderLayout.CENTER);
	}

	/**
	 * Clears the required flags of controls that the current lineType does not use, so a hidden
	 * card cannot block validation. The business unit shows and is required only for type 15.
	 */
	private void clearAndHideControls() {
		lblPrice.setText(res.getString("lblPrice_Text"));		
		if (lineType != 15) {
			txtMiscellaneousDescription.setNotNull(false);
			cmbTaxGroup.setNotNull(false);
			if (isUseTurnoverGroup) {
				cmbTurnoverGroup.setNotNull(false);
			}
                        lblBusinessUnit.setVisible(false);
			cmbBusinessUnit.setVisible(false);
			cmbBusinessUnit.setNotNull(false);
		} else {
                        lblBusinessUnit.setVisible(true);
			cmbBusinessUnit.setVisible(true);
			cmbBusinessUnit.setNotNull(true);
		}
		if (lineType != 3 &&
		    lineType != 4 ) {
			cmbWeighingCategory.setNotNull(false);
		}
		if (lineType != 2 &&
			lineType != 1 &&
			lineType != 11 &&
			lineType != 5 &&
			lineType != 7 &&
			lineType != 9) {
			srfProduct.setNotNull(false);
			cmbProduct.setNotNull(false);					
			cmbSizeDefinition.setNotNull(false);
			cmbFinishingMethod.setNotNull(false);
		}
	}
	
	/**
	 * Reloads cost centers for the customer and sets their required and enabled state, then shows
	 * the card that belongs to lineType with its required fields and focus.
	 */
	private void showControls() {
		clearAndHideControls();
		
		CostCenter selectedCostCenter = null;
		Customer customer = ((InvoiceHeader)getParentObject()).getCustomer();
		if (customer != null) {
			// Split level 4 restricts the cost centers to the header's cost center group (or -1
			// without a group) and keeps the current choice so it can be restored after the
			// reload.
			if (invoiceHeader.getSplitLevel() != 4) {
				cmbCostCenter.refresh(customer.getID());
			} else {
				selectedCostCenter = (CostCenter)cmbCostCenter.getSelectedItem(); 
				cmbCostCenter.refreshForCostCenterGroup(customer.getID(), invoiceHeader.getCostCenterGroup() != null ? 
																				invoiceHeader.getCostCenterGroup().getID() :									
										  														-1L);
				cmbCostCenter.setEnabled(true);
			}
		}
		
		// On header types other than 2 the cost center is required except for client invoices,
		// active settlement and lost invoices.
		if (invoiceHeader.getInvoiceType() != 2) {
			if (forPWBClientInvoice || isSettlementActive ||
				invoiceHeader.getInvoiceType() == 5) {
				cmbCostCenter.setNotNull(false);
			} else {
				cmbCostCenter.setNotNull(true);	
			}
		} else {
			if (!forPWBClientInvoice) {
				cmbCostCenter.setNotNull(true);
			}
			if (customer != null) {
				int splitCostCenter = customer.getSplitInvoices();
				int noOfCostCenters = cmbCostCenter.getModel().getSize();
				// On type-2 headers the cost center is locked when the customer's split setting is
				// 2, or when any other setting leaves exactly one cost center.
				if ((splitCostCenter != 2 &&
					 noOfCostCenters == 1) ||
					 splitCostCenter == 2) {
					cmbCostCenter.setEnabled(false);
				}
				// Outside mode 2 the header's cost center is selected, or the remembered one for
				// split setting 4. In mode 2 the first cost center stored for the line on the
				// server is shown.
				if (getMode() != 2) {
					if (splitCostCenter != 4) {
							cmbCostCenter.setSelectedItem(invoiceHeader.getCostCenter());
					} else if (splitCostCenter == 4 &&
							   selectedCostCenter != null) {
							cmbCostCenter.setSelectedItem(selectedCostCenter);
					}
				} else {
					InvoiceLine invoiceLine = (InvoiceLine) getObject();
					ArrayList<CostCenterInvoiceLine> cc = null;
					try {
						cc = ProxyAppServer.getInstance().getBillingMgr().getCostCenterInvoiceLines(invoiceLine.getID());					
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
					if (cc != null && cc.size() > 0) {
						CostCenter costCenter = cc.get(0).getCostCenter();
						cmbCostCenter.setSelectedItem(costCenter);
					}
				}
			}
		}

		// Purchase order fields show only for line types that include the PO check; they are
		// required when the customer has PO required set to 1.
		if (hasContractPo) {
			lblPurchaseOrderNumber.setVisible(ilt.isIncludePOCheck());
			cmbContractPurchaseOrder.setVisible(ilt.isIncludePOCheck());
			cmbContractPurchaseOrderLine.setVisible(ilt.isIncludePOCheck());
			
			if (customer != null) {
				cmbContractPurchaseOrder.setNotNull(customer.getPoRequired() == 1);
			}
		}
		
		// Weighing types 3 and 4 use card "2" with quantity allowing 2 decimals; the filter radio
		// is set from filterWCPC and the category list is reloaded.
		if (lineType == 3 ||
			lineType == 4) {
			cardLayout.show(cardPanel, "2");
			cmbWeighingCategory.setEnabled(isAddMode || isDuplicateMode);
			cmbWeighingCategory.setNotNull(isAddMode || isDuplicateMode);								
			lblQtyWght.setText(res.getString(" lblQtyWght_Text"));
			txtQtyWght.setNoOfChars(10);
			txtQtyWght.setFractionDigits(2);
			btnFilterWCPC.setSelectedValue(filterWCPC ? 0 : 1);										
			wcpcFilterSelected();
			cmbWeighingCategory.requestFocus();
		} else 
		if (lineType == 15) {
			// Type 15 uses card "3". The tax group is required only for new or duplicated lines
			// when tax groups exist, and it is editable under EU tax definition or when the combo
			// has items.
			cardLayout.show(cardPanel, "3");
			txtMiscellaneousDescription.setNotNull(true);
			cmbTaxGroup.setNotNull((isAddMode || isDuplicateMode) && initialTaxGroupCollection != null && initialTaxGroupCollection.size() > 0);
			if (isUseTurnoverGroup) {
				cmbTurnoverGroup.setNotNull(true);
			}
			((IABSTableModel<TaxGroup>)cmbTaxGroup.getModel()).setDataArray(initialTaxGroupCollection);
			cmbTaxGroup.setEnabled((isAddMode || isDuplicateMode) && (cmbTaxGroup.hasTaxDefinitionEU()|| 
				(!cmbTaxGroup.hasTaxDefinitionEU() && cmbTaxGroup.getItemCount() > 0)));
			if (isUseTurnoverGroup && (isAddMode || isDuplicateMode)) {
				cmbTurnoverGroup.setSelectedItem(ilt.getTurnoverGroup());
			}					
			lblQtyWght.setText(res.getString("lblQtyWght_Text"));
			txtQtyWght.setNoOfChars(8);
			txtQtyWght.setFractionDigits(0);
			txtMiscellaneousDescription.requestFocus();
			txtMiscellaneousDescription.setEnabled(lineType == 15);
		} else 
            if (lineType == 1 ||
            	lineType == 2 ||
                lineType == 5 ||
                lineType == 7 ||
                lineType == 9 ||
                lineType == 11 ||
                lineType == 22 ||
                lineType == 26 ||
                lineType == 30
                ){
                // Product types use card "1". In add mode the visible product picker, size and
                // finishing method are required.
                cardLayout.show(cardPanel, "1");
        
                if (isAddMode) {
                	srfProduct.setNotNull(!filterPLPC);
        		cmbProduct.setNotNull(filterPLPC);
        		cmbSizeDefinition.setNotNull(true);
        		cmbFinishingMethod.setNotNull(true);
                }
                lblQtyWght.setText(res.getString("lblQtyWght_Text"));
                txtQtyWght.setNoOfChars(8);
    			txtQtyWght.setFractionDigits(0);
                btnFilterPLPC.setSelectedValue(filterPLPC ? 0 : 1);
                // Type 26 limits products to merchandise type 5, type 30 to residential rent
                // products of type 1, and type 5 also allows emblems (type 4).
                boolean restrictForResidential = false;
				boolean restrictForResidentialRent = false;
                boolean allowEmblem = false;
                if (lineType == 26) {
                	restrictForResidential = true;
                }
                if (lineType == 30) {
                	restrictForResidentialRent = true;
                }
				if (lineType == 5) {
					allowEmblem = true;
				}
                plpcFilterSelected(restrictForResidential, allowEmblem, restrictForResidentialRent);
                
                if (srfProduct.isVisible()) {
                	srfProduct.requestFocus();
                } else {
                	cmbProduct.requestFocus();
                }
        } else if (lineType == 19 ||
            	   lineType == 20 ||
            	   lineType == 21 ||
            	   lineType == 23 ||
            	   lineType == 24 ||
            	   lineType == 25 ||
            	   lineType == 32
		) {
			// These types only show the stored description on card "4"; types in none of the lists
			// leave the previous card showing.
			cardLayout.show(cardPanel, "4");
		}
		validate();
		repaint();
	}

	/**
	 * Product-or-various kind of a line type as decided by InvoiceLine.isInvoiceLineProduct: 'P'
	 * for product, 'V' for everything else.
	 */
	private char getTypeProductOrVarious(int lineType) {
		if (InvoiceLine.isInvoiceLineProduct(lineType)) {
			return 'P';
		}
		return 'V';
	}
	
	/**
	 * Recomputes amount from the current field values and shows it when the line is extended. The
	 * early returns keep the previous amount untouched.
	 */
	private void calculateAmount() {
		
		if (!isSettlementActive) {
			if (!isNETPRICEONINVOICE) {
				// Because && binds tighter than ||, this reads as (price 0 and type selected and
				// type 5) or (type selected and type 32); the early return keeps the previous amount.
				if (txtPrice.getValue() == 0.0 && 
					(InvoiceLineType) cmbInvoiceLineType.getSelectedItem() != null &&
					((InvoiceLineType) cmbInvoiceLineType.getSelectedItem()).getType() == 5 ||
					cmbInvoiceLineType.getSelectedItem() != null &&
					((InvoiceLineType) cmbInvoiceLineType.getSelectedItem()).getType() == 32) {
					return;
				} else {
					// For example, quantity 10, price 2.50 and discount 10 give 10 × 2.50 × 0.9 =
					// 22.50 before the price factor.
					amount = txtQtyWght.getValue() * txtPrice.getValue() * (1 - txtDiscount.getValue() / 100);
				}
			} else {
				// Net pricing rounds the unit price first. For example, price 1.235 with discount
				// 10 gives 1.1115, which rounds to 1.11 at 2 currency decimals; quantity 10 then
				// gives 11.10.
				amount = txtQtyWght.getValue() *
								  ABSUtil.round(txtPrice.getValue() * (1 - txtDiscount.getValue() / 100), 
										  	    invoiceHeader.getCurrency().getDecimals());
			}
		} else {
			// Under settlement the discount is ignored; a zero price on type 5 keeps the previous
			// amount except for the AMM database.
			if (!isCustomerAMM && 
				txtPrice.getValue() == 0.0 && 
				(InvoiceLineType) cmbInvoiceLineType.getSelectedItem() != null &&
				((InvoiceLineType) cmbInvoiceLineType.getSelectedItem()).getType() == 5) {
				return;
			} 			
			amount = txtQtyWght.getValue() * txtPrice.getValue();
		}
		
		// A zero price factor is treated as 1 so the division below cannot divide by zero.
		if (priceFactor == 0) {
			priceFactor = 1;
		}
		// For example, quantity 500 at price 12 with price factor 100 gives 6000 / 100 = 60,
		// rounded to the invoice-amount decimals.
		amount = ABSUtil.round(amount / priceFactor, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		if (isExtend) {
			txtAmount.setValue(amount);
		} else {
			txtAmount.setText("");
		}
	}
	
	/**
	 * Asks the server for a virtual header including this line, or the line plus its automatic
	 * replacement when one exists on a header other than type 2. On failure the parent header is
	 * returned unchanged.
	 */
	protected InvoiceHeader getNewInvoiceHeader() {
		InvoiceHeader invoiceHeader = (InvoiceHeader) getParentObject();
		InvoiceLine newInvoiceLine = (InvoiceLine) getCurrentObject();
		ArrayList<InvoiceLine> changedInvoiceLines = null;
		try {
			if (invoiceHeader.getInvoiceType() != 2) {
				if (newInvoiceLine instanceof InvoiceLineProduct) {
					if (((InvoiceLineProduct) newInvoiceLine).getAutoReplacementInvoiceLine() != null) {
						changedInvoiceLines = new ArrayList<InvoiceLine>();
						changedInvoiceLines.add(newInvoiceLine);
						changedInvoiceLines.add(((InvoiceLineProduct) newInvoiceLine).getAutoReplacementInvoiceLine());
					}
				}
			}
			InvoiceHeader newInvoiceHeader = null;
			if (changedInvoiceLines != null && changedInvoiceLines.size() > 1) {
				newInvoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getVirtualInvoiceHeaderAddedInvoiceLine(changedInvoiceLines, true);
			} else {
				newInvoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getVirtualInvoiceHeader(newInvoiceLine, true);
			}
			return newInvoiceHeader;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "");
		}
		return invoiceHeader;
	}
	
	/**
	 * Only adjusting parents are refreshed. With automatic recalculation their table is replaced
	 * by the virtual header's lines; otherwise they are told the new amount.
	 */
	protected void refreshParentIHPresObj() {
		JABSPresentationObject parentPresObj = getParentPresObj();
		if (!(parentPresObj instanceof JAdjustInvoiceHeader)) {
			return;
		}
		
		if (((JAdjustInvoiceHeader) parentPresObj).autoRecalculateTaxesAndSpecialCharges()) {
			InvoiceHeader newInvoiceHeader = getNewInvoiceHeader();
			if (newInvoiceHeader == null) {
				return;
			}
			((JAdjustInvoiceHeader) parentPresObj).populateLineTable(newInvoiceHeader.getInvoiceLines());
		} else {
			((JAdjustInvoiceHeader) parentPresObj).refreshAfterChangingLines(txtAmount.getValue());
		}
	}
	/**
	 * Rejects negative prices and, outside settlement, negative discounts, then recomputes the
	 * amount before the generic checks so the stored amount matches the fields.
	 */
	protected boolean validateObject() {
		if (txtPrice.getValue() < 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgPrice_should_be"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);	
			return false;
		}
		
		if (txtDiscount.getValue() < 0 && !isSettlementActive) {
			JOptionPane.showMessageDialog(this, res.getString("msgDiscount_should_be"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);	
			return false;
		}
		calculateAmount();
		
		if (!super.validateObject()) {
			return false;
		}
		// Quantities outside ±9999999.99, or zero on any type but 15, are rejected. The single
		// exception is a zero quantity on a non-credit line of an HPL credit invoice; for example,
		// quantity 0 on a type-1 line there passes, but the same line elsewhere fails.
		if (!(isCustomerHPL &&
			(txtQtyWght.getValue() == 0.0) &&
			(invoiceHeader.getCreditedInvoiceHeader() != null &&
			!((InvoiceLine) getObject()).isCredit()))
			&&
			((txtQtyWght.getValue() < -9999999.99 || txtQtyWght.getValue() > 9999999.99) ||
			(txtQtyWght.getValue() == 0.0 && ilt.getType() != 15))) {
			JOptionPane.showMessageDialog(this, res.getString("msgQuantity_should_be"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A required purchase order with no active orders only warns; validation still succeeds.
		if (hasContractPo && cmbContractPurchaseOrder.getModel().getSize() == 0 && cmbContractPurchaseOrder.isNotNull()) {
			JOptionPane.showMessageDialog(getParentPresObj(), res.getString("msgNoActivePO"), res.getString("msgError1"), JOptionPane.WARNING_MESSAGE);
		}
		// The parent header view is refreshed as part of successful validation, before saving.
		refreshParentIHPresObj();
		
		return true;
	}
	
	/**
	 * Builds the adjustment-reason criteria. A product of merchandise type 2 adds a condition
	 * group requiring garmentReason 'Y', and type 1 one requiring linenReason 'Y', each joined
	 * with operator 10 instead of 9.
	 */
	private void refreshReasonCodeCombo(Product product) {
		SelectionCriteria sc = new SelectionCriteria();
		updateSCForCombo(sc, 9);
		sc.addCondition("garmentReason", 1, "N", 9);
		sc.addCondition("linenReason", 1, "N", 9);
		
		if (product != null) {
			if (product.getTypeOfMerchandise() == 2) {
				updateSCForCombo(sc, 10);
				sc.addCondition("garmentReason", 1, "Y", 9);  
			} else
			if (product.getTypeOfMerchandise() == 1) {
				updateSCForCombo(sc, 10);
				sc.addCondition("linenReason", 1, "Y", 9);  				
			}
		}
		cmbBillingAdjReason.refresh(sc);
	}
	
	/**
	 * Adds the invoice-adjustment and affects-current-invoice conditions with the given operator;
	 * a null criteria object is ignored.
	 */
	private void updateSCForCombo(SelectionCriteria sc, int booleanOperator) {
		if (sc == null) {
			return;
		}
		sc.addCondition("invoiceAdjustment", 1, Integer.valueOf(2), booleanOperator);
		sc.addCondition("affectsCurrentInvoice", 1, "Y", 9);				
	}
	
	/**
	 * Replaces any open dialog and disables the button until the dialog closes successfully, so
	 * only one history dialog is open at a time.
	 */
	public void openDeliveryHistoryDlg() {
		if (dlg != null) {
			dlg.dispose();
		}
		dlg = new InquireDeliveryHistoryDialog(getParentFrame(), this, (InvoiceLine) getObject()) {
			@Override
			public boolean actionClose() {
				if (!super.actionClose()) {
					return false;
				}
				btnDeliveryHistory.setEnabled(true);
				return true;
			}
		};
		btnDeliveryHistory.setEnabled(false);
	}
	
	/**
	 * Picks the default price and discount from the price-list entry by line type: types 1 and 11
	 * read slot 2, types 2 and 26 slot 1, type 5 slot 4, and types 7 and 9 slot 3. Without a
	 * matching entry both default to 0.
	 */
	private void fillDefaultPrice() {
		double crtPrice = 0.0;
		double crtDiscount = 0.0;
		if (plpc != null && ilt != null &&
			(ilt.getType() == 1 ||
		     ilt.getType() == 11 ||
		     ilt.getType() == 2 ||     
		     ilt.getType() == 5 ||     
		     ilt.getType() == 7 ||     
		     ilt.getType() == 9 ||     
			 ilt.getType() == 26)) {
			if (ilt.getType() == 1 ||
			    ilt.getType() == 11) {
				crtPrice = plpc.getCurrentPriceValue(2);
				if (!isSettlementActive) {
					crtDiscount = plpc.getCurrentDiscountValue(2);
				}
			} else
			if (ilt.getType() == 2 ||
			    ilt.getType() == 26) { 
				crtPrice = plpc.getCurrentPriceValue(1);
				if (!isSettlementActive) {
					crtDiscount = plpc.getCurrentDiscountValue(1);
				}
			} else 
			if (ilt.getType() == 5) {
				crtPrice = plpc.getCurrentPriceValue(4);
				if (!isSettlementActive) {
					crtDiscount = plpc.getCurrentDiscountValue(4);
				}
			} else
			if (ilt.getType() == 7 ||     
			    ilt.getType() == 9) {
				crtPrice = plpc.getCurrentPriceValue(3);
				if (!isSettlementActive) {
					crtDiscount = plpc.getCurrentDiscountValue(3);
				}
			}
		}
		// Weighing types read price slot 5 and the discount slot equal to the line type (3 or 4)
		// from the weighing category entry.
		if (wcatpc != null && 
			(ilt.getType() == 3 ||
			 ilt.getType() == 4)) {
			
			crtPrice = wcatpc.getCurrentPriceValue(5); 
			if (!isSettlementActive) {
				crtDiscount = wcatpc.getCurrentDiscountValue(ilt.getType());
			}
		}
		// A default price of -999.0 leaves the price field empty; the discount is filled only
		// outside settlement.
		if (crtPrice == -999.0) {
			txtPrice.setText("");
		} else {
			txtPrice.setValue(crtPrice);
		}
		if (!isSettlementActive) {
			txtDiscount.setValue(crtDiscount);
		}
		calculateAmount();
	}
	
	/**
	 * Shows the frequency field for type 1 on type-2 headers with document type 1. In add or
	 * duplicate mode it also reapplies the controls for the newly chosen type.
	 */
	private class InvoiceLineTypeActionListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			ilt = (InvoiceLineType) cmbInvoiceLineType.getSelectedItem();
			if (ilt != null) {
				if (invoiceHeader != null &&
					invoiceHeader.getInvoiceType() == 2 &&
					invoiceHeader.getDocumentType() == 1 &&
					ilt.getType() == 1) {
					lblFrequency.setVisible(true);
					txtFrequency.setVisible(true);
				} else {
					lblFrequency.setVisible(false);
					txtFrequency.setVisible(false);
				}
			}
			
			// Existing lines cannot change type, so the rest runs only for new or duplicated
			// lines.
			if (!isAddMode && !isDuplicateMode) {
				return;
			}			
			
			if (ilt != null) {
				lineType = ilt.getType();
				showControls();
				if (isAdjust) {
					refreshReasonCodeCombo(null);
				}
				// Type 15 reloads tax groups for the customer's country, preselects the type's
				// default tax group and takes a fresh snapshot for the required check. This needs
				// a customer on the header.
				if (ilt.getType() == 15) {	
					cmbTaxGroup.refresh(invoiceHeader.getCustomer().getCountry());
					cmbTaxGroup.setSelectedItem(cmbTaxGroup.getDefaultMiscTaxGroup(ilt.getID()));								
					initialTaxGroupCollection = ((IABSTableModel<TaxGroup>) cmbTaxGroup.getModel()).getDataArray();
					cmbTaxGroup.setNotNull(initialTaxGroupCollection != null
							&& initialTaxGroupCollection.size() > 0);
			
					cmbBusinessUnit.refreshForRentBU(invoiceHeader.getCustomer().getID());					
					if (isUseTurnoverGroup) {
						if (cmbTaxGroup.getSelectedItem() != null) {
							if (isTaxDefinitionEU) {
								cmbTurnoverGroup.refreshExcludingDefinedForTaxes(((TaxGroup) cmbTaxGroup.getSelectedItem()).getID());
							}
						}
					}	
				}
			}		
		}
	}    	
	
	/**
	 * Enter on the frequency field runs the frequency lookup when the value changed; Enter on any
	 * other price field recomputes the amount.
	 */
	private class PriceFieldsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				if (e.getSource() == txtFrequency) {
					if (prevValue != txtFrequency.getValue()) {
						actionFrequencyChanged();
						prevValue = txtFrequency.getValue();
					}
				} else {
					calculateAmount();
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			} finally {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}	
	
	 /**
	  * Frequency text must be a whole number; empty text is sent as -1. For a billing-method-1
	  * entry from the customer list, the matching rent price sets both frequency and price, and no
	  * match clears the price.
	  */
	 protected void actionFrequencyChanged() throws Exception {
		int changesPerWeek = !txtFrequency.getText().trim().isEmpty() ? Integer.parseInt(txtFrequency.getText().trim())  : -1; 
		if (filterPLPC && plpc != null && plpc.getBillingMethod() == 1) {
			GenericRentPrice grp = ProxyAppServer.getInstance().getContractMgr().findPricePerPLPCAndFrequency(plpc, ABSUtil.fromDateToLong(invoiceHeader.getInvoiceDate()), changesPerWeek, true);
			if (grp != null) {
				txtFrequency.setValue(grp.getChangesPerWeek());
				txtPrice.setValue(grp.getPrice());
			} else {
				txtPrice.setText("");
			}
		}
	}
	
	 /**
	  * Applies the filter radio: value 0 shows the customer-list combo, 1 the search over all
	  * products. Each is required only while visible.
	  */
	 protected void plpcFilterSelected(boolean restrictForResidential,boolean allowEmblem ,boolean restrictForResidentialRent) {
		filterPLPC = (btnFilterPLPC.getSelectedValue() == 0);
		srfProduct.setVisible(!filterPLPC);
		cmbProduct.setVisible(filterPLPC);
		srfProduct.setNotNull(!filterPLPC);
		cmbProduct.setNotNull(filterPLPC);
		ArrayList<Integer> allowedMerchandizeTypes = null;

		// Allowed merchandise types: {1} for residential rent, {5} for residential, otherwise {2,
		// 1, 3} plus 4 when emblems are allowed.
		if (restrictForResidentialRent) {
			allowedMerchandizeTypes = new ArrayList<Integer>();
			allowedMerchandizeTypes.add(1);
		} else
		if (restrictForResidential){
			allowedMerchandizeTypes = new ArrayList<Integer>();
			allowedMerchandizeTypes.add(5);
		} else {
			allowedMerchandizeTypes = new ArrayList<Integer>();
			allowedMerchandizeTypes.add(2);
			allowedMerchandizeTypes.add(1);
			allowedMerchandizeTypes.add(3);
			if (allowEmblem) {
				allowedMerchandizeTypes.add(4);
			}
		}
		// The customer-list combo is reloaded only while filtering and when the header has a
		// customer; residential rent uses the invoice date.
		if (filterPLPC && invoiceHeader != null && invoiceHeader.getCustomer() != null) {
			if (restrictForResidentialRent) {
				cmbProduct.refreshResidentialRentProducts(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
			} else {
				cmbProduct.refreshForActiveProducts(invoiceHeader.getCustomer().getID(), allowedMerchandizeTypes);
			}
		}
		if (!filterPLPC) {
			if (restrictForResidentialRent) {
				srfProduct.setAllowedTypesOfMerchandize(1);
			} else
			if (restrictForResidential){
				srfProduct.setAllowedTypesOfMerchandize(5);
			} else 
			if (allowEmblem) {
				srfProduct.setAllowedTypesOfMerchandize(1
						, 3, 2, 4);	
			} else {
				srfProduct.setAllowedTypesOfMerchandize(1
							, 3, 2);	
			}
		}
	}	
	
	 /**
	  * Reloads categories from the customer's list (filtered by type 4 or 3) or all categories,
	  * then reselects the previous choice if it is still listed. Filtering needs a customer on the
	  * header.
	  */
	 protected void wcpcFilterSelected() {
		filterWCPC = (btnFilterWCPC.getSelectedValue() == 0);												
		WeighingCategory wCat = (WeighingCategory) cmbWeighingCategory.getSelectedItem();
		
		if (filterWCPC) {
			cmbWeighingCategory.refresh(invoiceHeader.getCustomer().getID(), 
					ilt.getType() == 4, 
					ilt.getType() == 3);
		} else {
			cmbWeighingCategory.refresh();
		}
		cmbWeighingCategory.setSelectedItem(wCat);
	}	
	
	/**
	 * For example, price factor 1 gives just the price label, while 100 gives the label, the
	 * lblPer text and 100.
	 */
	protected void displayPriceLbl() {
		lblPrice.setText(res.getString("lblPrice_Text") + 
						 (priceFactor <= 1 ? "" : " " + res.getString("lblPer") + " " + priceFactor));
	}
	
	/**
	 * Merchandise type 1 gets the non-garment frequency label; any other type gets the garment
	 * label.
	 */
	protected void displayFrequencyLbl(int typeOfMerchanise) {
		lblFrequency.setText(typeOfMerchanise == 1 ?
				res.getString("lblFrequencyNonGarments_Text") :
				res.getString("lblFrequencyGarments_Text"));
	}
	
	/**
	 * Switching the product filter also clears the product search and the size and finishing
	 * lists, so no choice from the other list survives.
	 */
	private class MyFilterPropertyChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getSource().equals(btnFilterPLPC)) {
				boolean restrictForResidential = false;
				if ((ilt != null) &&
					(ilt.getType() == 26)) {
					restrictForResidential = true;
				}
				boolean restrictForResidentialRent = false;
				if ((ilt != null) &&
						(ilt.getType() == 30)) {
					restrictForResidentialRent = true;
				}
				boolean allowEmblem = false;
				if ((ilt != null) &&
					(ilt.getType() == 5)) {
					allowEmblem = true;
				}
				plpcFilterSelected(restrictForResidential, allowEmblem, restrictForResidentialRent);
				srfProduct.clearField();
				cmbSizeDefinition.removeAllItems();
				cmbFinishingMethod.removeAllItems();
			} else if (evt.getSource().equals(btnFilterWCPC)) {
				wcpcFilterSelected();
			}
		}
	}
	
	/**
	 * Reacts to the pickers only in add or duplicate mode, chaining product to size and finishing,
	 * then to the price-list entry and the default price.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (!(isAddMode || isDuplicateMode)) {
				return;
			}
			setCursor( new Cursor(Cursor.WAIT_CURSOR));
			try {
				// A product from the search field loads its size definitions. Emblem products on
				// type-5 lines get every finishing method; other products get only those tied to
				// the product.
				if (e.getSource() == srfProduct) {
					Product product = srfProduct.getSelectedProduct();
					if (product == null) {
						cmbSizeDefinition.removeAllItems();
						cmbFinishingMethod.removeAllItems();
					} else {
						cmbSizeDefinition.refreshWithoutStar(product.getID());
						boolean allowEmblem = ilt != null && ilt.getType() == 5
								&& product.getTypeOfMerchandise() == 4;
						if (!allowEmblem)
							cmbFinishingMethod.refresh(product.getID());
						else
							cmbFinishingMethod.refresh();

					}
					if (isAdjust) {
						refreshReasonCodeCombo(product);
					}
                    if (hasContractPo) {
                        refreshPurchaseOrderCombo();
                    }

				} else if (e.getSource() == cmbProduct) {
					Product product = (Product) cmbProduct.getSelectedItem();

					if (product==null || invoiceHeader.getCustomer() == null) {
						cmbSizeDefinition.removeAllItems();
						cmbFinishingMethod.removeAllItems();
					} else {
						// Type 30 loads sizes for residential rent and finishing methods for the
						// selected size; other types load both for the customer and product.
						if (ilt.getType() == 30) {
							cmbSizeDefinition.refreshForResidentialRent(invoiceHeader.getCustomer().getID(), product.getID(), invoiceHeader.getInvoiceDate());
							SizeDefinition sd = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
							if (sd != null) {
								cmbFinishingMethod.refreshForResidentialRent(invoiceHeader.getCustomer().getID(), product.getID(), sd.getID(), invoiceHeader.getInvoiceDate());
							}
						} else {
							cmbSizeDefinition.refresh(invoiceHeader.getCustomer().getID(), product.getID());
							cmbFinishingMethod.refresh(invoiceHeader.getCustomer().getID(), product.getID());
						}
					}
					if (isAdjust) {
						refreshReasonCodeCombo(product);
					}		
					if (hasContractPo) {
						refreshPurchaseOrderCombo();
					}		
				} else if (e.getSource() == cmbSizeDefinition ||
						e.getSource() == cmbFinishingMethod) {
					// Once product, size, finishing method and customer are all set, the
					// price-list entry is reloaded and then drives either the frequency controls
					// (type-2 headers with document type 1) or the default price.
					Product product = null;
					if (filterPLPC) {
						product = (Product) cmbProduct.getSelectedItem();
					} else {
						product = (Product) srfProduct.getPersistentObject();
					}
					SizeDefinition sd = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
					FinishingMethod fm = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
					if (product != null && sd != null && 
						fm != null && invoiceHeader.getCustomer() != null) {										
						plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerAndActivePrices(invoiceHeader.getCustomer().getID(),
								product.getID(),
								sd.getID(),
								fm.getID(),
								ABSUtil.fromDateToLong(invoiceHeader.getInvoiceDate()), true);
														
						if (hasContractPo) {
							refreshPurchaseOrderCombo();
						}
						
						if (invoiceHeader != null && invoiceHeader.getInvoiceType() == 2 &&
								invoiceHeader.getDocumentType() == 1) {
								showFrequencyControl(plpc);
						} else {
								fillDefaultPrice();
						}
					} else {
						fillDefaultPrice();
					}
					// Only a finishing method change resets the price factor, to the method's
					// factor when above 1, otherwise to 1.
					if (e.getSource() == cmbFinishingMethod) {
						priceFactor = 1;
						if (fm != null && fm.getPriceFactor() > 1) {
							priceFactor = fm.getPriceFactor();
						}
						displayPriceLbl();						
					}
				} else if (e.getSource() == cmbWeighingCategory) {
					// When no category is selected, wcatpc keeps its previous value and the
					// default price is filled from it.
					WeighingCategory wcat = (WeighingCategory) cmbWeighingCategory.getSelectedItem();
					if (wcat != null) {												
						wcatpc = ProxyAppServer.getInstance().getContractMgr().getWeighingCategoryPerCustomerAndActivePrice(invoiceHeader.getCustomer().getID(),
								wcat.getID(),
								ABSUtil.fromDateToLong(invoiceHeader.getInvoiceDate()));
					}
					fillDefaultPrice();
                    if (hasContractPo) {
                        refreshPurchaseOrderCombo();
                    }					
				} else if (e.getSource() == cmbContractPurchaseOrder) {
					// A chosen order reloads its lines for the product and size (finishing -1 when
					// none); the line combo is enabled only when an order is selected and has
					// lines.
					Product product = null;
					if (filterPLPC) {
						product = (Product) cmbProduct.getSelectedItem();
					} else {
						product = (Product) srfProduct.getPersistentObject();
					}
					SizeDefinition sd = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
					FinishingMethod fm = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
					if (product != null && sd != null) {
						cmbContractPurchaseOrderLine.refresh(((ContractPurchaseOrder)cmbContractPurchaseOrder.getSelectedItem()).getID(), 
								product.getID(), sd.getID(), fm != null ? fm.getID(): -1L);	
								
					}
						
					cmbContractPurchaseOrderLine.setEnabled(cmbContractPurchaseOrder.getSelectedItem() != null &&
					                                        cmbContractPurchaseOrderLine.getModel().getSize() > 0);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			} finally {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	/**
	 * Sets up the frequency field from a billing-method-1 entry of the customer list. Any failure
	 * is only logged.
	 */
	private void showFrequencyControl(ProductListPerCustomer plpc) {
		try {
			txtFrequency.clearField();
			// Merchandise type 1 enables frequency when the entry has rent price frequency; type 2
			// when it has changes per week.
			if (filterPLPC && plpc != null &&
				plpc.getBillingMethod() == 1) {
				if (plpc.getProduct().getTypeOfMerchandise() == 1) {
					displayFrequencyLbl(plpc.getProduct().getTypeOfMerchandise());
					
					if (plpc.isRentPriceFrequency()) {
						txtFrequency.setEnabled(true);
					} else {
						txtFrequency.setEnabled(false);
					}
				} else 							
					if (plpc.getProduct().getTypeOfMerchandise() == 2){
						displayFrequencyLbl(plpc.getProduct().getTypeOfMerchandise());
						
						if (plpc.isChangesPerWeek()) {
							txtFrequency.setEnabled(true);
						} else {
							txtFrequency.setEnabled(false);
						}						
					} 
				// For new or duplicated lines without rent price frequency, an enabled and visible
				// frequency is filled from the customer's changes-per-week price, recorded in
				// prevValue and then looked up again. Otherwise the default price is used.
				if ((getMode() == 1 || getMode() == 4) &&
					!plpc.isRentPriceFrequency()) {
					if (txtFrequency.isEnabled() && txtFrequency.isVisible()) {
						CustomerRentPrice crp = 
							  ProxyAppServer.getInstance().getContractMgr().
							  			findCustomerChangesPerWeekFrequency(plpc, ABSUtil.fromDateToLong(invoiceHeader.getInvoiceDate()));
						if (crp != null) {
							txtFrequency.setValue(crp.getChangesPerWeek());
							txtPrice.setValue(crp.getPrice());
							prevValue = txtFrequency.getValue();
						}
						actionFrequencyChanged();
					} else {
						fillDefaultPrice();
					}
				}
			} else {
				// Without a usable entry the frequency stays disabled, and the default price is
				// filled except in mode 2.
				txtFrequency.setEnabled(false);
				if (getMode() != 2) {
					fillDefaultPrice();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Exception in showFrequencyControl()");
		}
	}
    
    
    /**
     * Reloads purchase orders for the customer, product (-1 when none), invoice date and line
     * type, and locks the order combo. This needs a customer and a selected line type.
     */
    public void refreshPurchaseOrderCombo() {
        Product product = null;
        
        if (filterPLPC) {
            product = (Product) cmbProduct.getSelectedItem();
        } else {
            product = (Product) srfProduct.getPersistentObject();
        }

        cmbContractPurchaseOrder.refreshForInvoice(invoiceHeader.getCustomer().getID(), product != null ? product.getID(): -1L,
                invoiceHeader.getInvoiceDate(), ilt.getType());
        cmbContractPurchaseOrder.setEnabled(false);
        cmbContractPurchaseOrderLine.setEnabled(cmbContractPurchaseOrder.getSelectedItem() != null &&
                                                          cmbContractPurchaseOrderLine.getModel().getSize() > 0);
        // An order fixed by the price-list entry is selected, and its lines are loaded for the
        // entry's size; the combo stays locked.
        if (plpc != null && plpc.getContractPurchaseOrder() != null) {
            cmbContractPurchaseOrder.refreshExtraObjectAndSelect(plpc.getContractPurchaseOrder());
            if (product != null && plpc.getSizeDefinition() != null) {
                cmbContractPurchaseOrderLine.refresh(((ContractPurchaseOrder)cmbContractPurchaseOrder.getSelectedItem()).getID(), product.getID(),
                        plpc.getSizeDefinition().getID());
            }
            if (plpc.getContractPurchaseOrderLine() != null) {
                cmbContractPurchaseOrderLine.setSelectedItem(plpc.getContractPurchaseOrderLine());
            }
        } else {
            // With exactly one order it is selected and stays locked; with several the user may
            // choose, and with none the combo stays disabled.
            if (cmbContractPurchaseOrder.getModel().getSize() == 1) {
                cmbContractPurchaseOrder.setSelectedIndex(0);
            } else {
                cmbContractPurchaseOrder.setEnabled(cmbContractPurchaseOrder.getModel().getSize() > 0);
            }
        }        
    }	
	
	
	
	/**
	 * Radio values: 0 selects from the customer's product list, which plpcFilterSelected treats as
	 * filtering, and 1 selects from all products.
	 */
	public class FilterPLPCRBBtnGroupModel extends ABSRBBtnGroupModel {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		
		public FilterPLPCRBBtnGroupModel() {
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 0;
			optionText[0] = res.getString("rbFromPLPC");
			optionValues[1] = 1;
			optionText[1] = res.getString("rbAllProducts");		
		}

	}
	
	/**
	 * Same two-value scheme for weighing categories: 0 is the customer's list, 1 all categories.
	 */
	public class FilterWCPCRBBtnGroupModel extends ABSRBBtnGroupModel {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		
		public FilterWCPCRBBtnGroupModel() {
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 0;
			optionText[0] = res.getString("rbFromWCPC");
			optionValues[1] = 1;
			optionText[1] = res.getString("rbAllWeighCat");		
		}

	}	
}
