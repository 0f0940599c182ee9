/*
 * Holds a customer's residential options: switches kept as booleans, ints and one byte, links to
 * form and label layouts, a label printer, an end-user price list, a one-time-charge product and a
 * sorting method, and two raw price lists. Every accessor stores or returns its field unchanged
 * with no range check, so any int is accepted and read back as given.
 * IPWBMgr.getCustomerResidentialSettings(long id) returns this type directly rather than as
 * PersistentObject.
 */
package obvatia.bl.pwb;

import obvatia.bl.product.Product;

import obvatia.bl.plant.FormLayout;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.LabelLayout;

import obvatia.bl.PersistentObject;

public class CustomerResidentialSettings extends PersistentObject {

	/** The label prices and the patch prices of the customer's residential items. */
	private java.util.ArrayList allPrices;
	/**
	 * Raw list like allPrices: no declared element type, so readers cast each entry, and it is
	 * null until set.
	 */
	private java.util.ArrayList allPatchPrices;


	/**
	 * Fixed serial version, so Java serialization treats objects written before and after a
	 * compatible field change as the same class, and fields added later read back as their
	 * defaults.
	 */
	private static final long serialVersionUID = 1L;

	public CustomerResidentialSettings() {
		super();
	}

	/**
	 * Calls the no-argument constructor before setting the ID, so the set-up of the superclass
	 * runs first.
	 */
	public CustomerResidentialSettings(long id) {
		this();
		setID(id);
	}

	/**
	 * A new object reads false for every boolean and 0 for every int until the setters run, so it
	 * can't tell an unset switch from one set to false or 0.
	 */
	private boolean outscanBulk;
	private int customerClients;
	/**
	 * A byte, so it holds only -128 to 127 and a caller with an int must cast, which keeps only
	 * the low eight bits.
	 */
	private byte cappedClientInvoice;
	private int rentForClients;
	private int inscanBulkAllowed;
	private int outRegistration;
	private int acceptOtherClients;
	private int allowInactiveClients;
	/**
	 * This and the other object references are null until set; code that calls methods on a
	 * getter's result must allow for that.
	 */
	private LTXSortingMethod ltxSortingMethod;
	private LabelLayout labelLayout;
	private int oneTimeCharge;
	private int allowUnknownClients;
	private int allowPoolClients;
	/**
	 * Integer rather than int, so it can be null; unboxing a null result into an int throws
	 * NullPointerException.
	 */
	private Integer inactiveClientsServiceDays;
	private GeneralPriceList endUserPriceList;
	private int webPortalBilling;
	private int webPortalDelayedPieces;
	private LabelPrinter labelPrinter;
	private int webPortalLabels;
	/**
	 * Four separate FormLayout fields (client invoice, excess amount invoice, client delivery note
	 * and delivery note) are set independently; setting one leaves the others as they were.
	 */
	private FormLayout clientInvoiceFormLayout;
	private FormLayout excessAmountInvoiceLayout;
	private boolean acceptAllProducts;
	private boolean printStickerAtPackingStation;
	private boolean printWashList;
	private boolean presortCustomer;
	private int returnItems;
	private int sortOrder;
	private int outScanSort;
	private boolean rejectOnDeviceFull;
	/**
	 * Text that stays null until set.
	 */
	private String sortGroup;
	private int firstTimeFreeOfChargeLabels;
	private boolean printQtyReceived;
	private boolean printIDCode;
	private boolean printLatePieces;
	private int printPriceOnDelNote;
	private FormLayout clientDelNoteFormLayout;
	private int printClientDeliveryNote;
	/**
	 * Held apart from the int oneTimeCharge option; either can be set without the other, and
	 * nothing here keeps them consistent.
	 */
	private Product oneTimeChargeProduct;
	private boolean allowClientInvoiceEmailing;
	private FormLayout deliveryNoteLayout;

	public boolean isOutscanBulk() {
		return outscanBulk;
	}

	public void setOutscanBulk(boolean outscanBulk) {
		this.outscanBulk = outscanBulk;
	}

	public int getCustomerClients() {
		return customerClients;
	}

	public void setCustomerClients(int customerClients) {
		this.customerClients = customerClients;
	}

	/**
	 * Returns the byte as stored; see the range note on the field.
	 */
	public byte getCappedClientInvoice() {
		return cappedClientInvoice;
	}

	public void setCappedClientInvoice(byte cappedClientInvoice) {
		this.cappedClientInvoice = cappedClientInvoice;
	}

	public int getRentForClients() {
		return rentForClients;
	}

	public void setRentForClients(int rentForClients) {
		this.rentForClients = rentForClients;
	}

	public int getInscanBulkAllowed() {
		return inscanBulkAllowed;
	}

	public void setInscanBulkAllowed(int inscanBulkAllowed) {
		this.inscanBulkAllowed = inscanBulkAllowed;
	}

	public int getOutRegistration() {
		return outRegistration;
	}

	public void setOutRegistration(int outRegistration) {
		this.outRegistration = outRegistration;
	}

	public int getAcceptOtherClients() {
		return acceptOtherClients;
	}

	public void setAcceptOtherClients(int acceptOtherClients) {
		this.acceptOtherClients = acceptOtherClients;
	}

	public int getAllowInactiveClients() {
		return allowInactiveClients;
	}

	public void setAllowInactiveClients(int allowInactiveClients) {
		this.allowInactiveClients = allowInactiveClients;
	}

	public LTXSortingMethod getLtxSortingMethod() {
		return ltxSortingMethod;
	}

	public void setLtxSortingMethod(LTXSortingMethod ltxSortingMethod) {
		this.ltxSortingMethod = ltxSortingMethod;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public int getOneTimeCharge() {
		return oneTimeCharge;
	}

	public void setOneTimeCharge(int oneTimeCharge) {
		this.oneTimeCharge = oneTimeCharge;
	}

	public int getAllowUnknownClients() {
		return allowUnknownClients;
	}

	public void setAllowUnknownClients(int allowUnknownClients) {
		this.allowUnknownClients = allowUnknownClients;
	}

	public int getAllowPoolClients() {
		return allowPoolClients;
	}

	public void setAllowPoolClients(int allowPoolClients) {
		this.allowPoolClients = allowPoolClients;
	}

	/**
	 * May return null; see the field.
	 */
	public Integer getInactiveClientsServiceDays() {
		return inactiveClientsServiceDays;
	}

	/**
	 * Accepts null and stores it as is.
	 */
	public void setInactiveClientsServiceDays(Integer inactiveClientsServiceDays) {
		this.inactiveClientsServiceDays = inactiveClientsServiceDays;
	}

	public GeneralPriceList getEndUserPriceList() {
		return endUserPriceList;
	}

	/**
	 * Stores the reference, not a copy, so later changes to the price list object show through.
	 */
	public void setEndUserPriceList(GeneralPriceList endUserPriceList) {
		this.endUserPriceList = endUserPriceList;
	}

	public int getWebPortalBilling() {
		return webPortalBilling;
	}

	public void setWebPortalBilling(int webPortalBilling) {
		this.webPortalBilling = webPortalBilling;
	}

	public int getWebPortalDelayedPieces() {
		return webPortalDelayedPieces;
	}

	public void setWebPortalDelayedPieces(int webPortalDelayedPieces) {
		this.webPortalDelayedPieces = webPortalDelayedPieces;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public int getWebPortalLabels() {
		return webPortalLabels;
	}

	public void setWebPortalLabels(int webPortalLabels) {
		this.webPortalLabels = webPortalLabels;
	}

	/**
	 * Each layout getter returns null when that layout was never set.
	 */
	public FormLayout getClientInvoiceFormLayout() {
		return clientInvoiceFormLayout;
	}

	public void setClientInvoiceFormLayout(FormLayout clientInvoiceFormLayout) {
		this.clientInvoiceFormLayout = clientInvoiceFormLayout;
	}

	public FormLayout getExcessAmountInvoiceLayout() {
		return excessAmountInvoiceLayout;
	}

	public void setExcessAmountInvoiceLayout(FormLayout excessAmountInvoiceLayout) {
		this.excessAmountInvoiceLayout = excessAmountInvoiceLayout;
	}

	public boolean isAcceptAllProducts() {
		return acceptAllProducts;
	}

	public void setAcceptAllProducts(boolean acceptAllProducts) {
		this.acceptAllProducts = acceptAllProducts;
	}

	public boolean isPrintStickerAtPackingStation() {
		return printStickerAtPackingStation;
	}

	public void setPrintStickerAtPackingStation(boolean printStickerAtPackingStation) {
		this.printStickerAtPackingStation = printStickerAtPackingStation;
	}

	public boolean isPrintWashList() {
		return printWashList;
	}

	public void setPrintWashList(boolean printWashList) {
		this.printWashList = printWashList;
	}

	public boolean isPresortCustomer() {
		return presortCustomer;
	}

	public void setPresortCustomer(boolean presortCustomer) {
		this.presortCustomer = presortCustomer;
	}

	public int getReturnItems() {
		return returnItems;
	}

	public void setReturnItems(int returnItems) {
		this.returnItems = returnItems;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getOutScanSort() {
		return outScanSort;
	}

	public void setOutScanSort(int outScanSort) {
		this.outScanSort = outScanSort;
	}

	public boolean isRejectOnDeviceFull() {
		return rejectOnDeviceFull;
	}

	public void setRejectOnDeviceFull(boolean rejectOnDeviceFull) {
		this.rejectOnDeviceFull = rejectOnDeviceFull;
	}

	public String getSortGroup() {
		return sortGroup;
	}

	public void setSortGroup(String sortGroup) {
		this.sortGroup = sortGroup;
	}

	public int getFirstTimeFreeOfChargeLabels() {
		return firstTimeFreeOfChargeLabels;
	}

	public void setFirstTimeFreeOfChargeLabels(int firstTimeFreeOfChargeLabels) {
		this.firstTimeFreeOfChargeLabels = firstTimeFreeOfChargeLabels;
	}

	public boolean isPrintQtyReceived() {
		return printQtyReceived;
	}

	public void setPrintQtyReceived(boolean printQtyReceived) {
		this.printQtyReceived = printQtyReceived;
	}

	public boolean isPrintIDCode() {
		return printIDCode;
	}

	public void setPrintIDCode(boolean printIDCode) {
		this.printIDCode = printIDCode;
	}

	public boolean isPrintLatePieces() {
		return printLatePieces;
	}

	public void setPrintLatePieces(boolean printLatePieces) {
		this.printLatePieces = printLatePieces;
	}

	public int getPrintPriceOnDelNote() {
		return printPriceOnDelNote;
	}

	public void setPrintPriceOnDelNote(int printPriceOnDelNote) {
		this.printPriceOnDelNote = printPriceOnDelNote;
	}

	public FormLayout getClientDelNoteFormLayout() {
		return clientDelNoteFormLayout;
	}

	public void setClientDelNoteFormLayout(FormLayout clientDelNoteFormLayout) {
		this.clientDelNoteFormLayout = clientDelNoteFormLayout;
	}

	public int getPrintClientDeliveryNote() {
		return printClientDeliveryNote;
	}

	public void setPrintClientDeliveryNote(int printClientDeliveryNote) {
		this.printClientDeliveryNote = printClientDeliveryNote;
	}

	public Product getOneTimeChargeProduct() {
		return oneTimeChargeProduct;
	}

	public void setOneTimeChargeProduct(Product oneTimeChargeProduct) {
		this.oneTimeChargeProduct = oneTimeChargeProduct;
	}

	public boolean isAllowClientInvoiceEmailing() {
		return allowClientInvoiceEmailing;
	}

	public void setAllowClientInvoiceEmailing(boolean allowClientInvoiceEmailing) {
		this.allowClientInvoiceEmailing = allowClientInvoiceEmailing;
	}

	public FormLayout getDeliveryNoteLayout() {
		return deliveryNoteLayout;
	}

	public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout) {
		this.deliveryNoteLayout = deliveryNoteLayout;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so entries the caller adds or removes later show
	 * through here.
	 */
	public void setAllPrices(java.util.ArrayList allPrices) {
		this.allPrices = allPrices;
	}

	/**
	 * Same as setAllPrices: the list is stored as given.
	 */
	public void setAllPatchPrices(java.util.ArrayList allPatchPrices) {
		this.allPatchPrices = allPatchPrices;
	}
}
