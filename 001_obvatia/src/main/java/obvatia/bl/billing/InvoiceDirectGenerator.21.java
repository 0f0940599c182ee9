package obvatia.bl.billing;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
	private ScheduledProcessLogFile logProcessing = null;

	private int testCount = 0;

	protected void createInvoiceHeaderAndLines(Transaction trans,
			InvoiceHeader invoiceHeader, String spCode,
			ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		Iterator it;
		double amount, amountNoVat;

		// updateLineNumbers returns the summed line amount. That sum becomes the invoice total,
		// rounded to the currency's invoice decimals.
		amount = this.updateLineNumbers(invoiceHeader.getInvoiceLines(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals(), spCode);

		amount = ABSUtil.round(amount, invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals());
		// The second pass sums only lines marked extend, leaving out line types 14 and 18, to get
		// the total excluding VAT.
		it = invoiceHeader.getInvoiceLines().iterator();
		amountNoVat = 0.00;
		while (it.hasNext()) {
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.isExtend()) {
				// line types 14 and 18 are excluded from the amount without VAT
				if (invoiceLine.getInvoiceLineType().getID() != 14L
						&& invoiceLine.getInvoiceLineType().getID() != 18L) {
					amountNoVat += invoiceLine.getAmount();
				}
			}
		}

		// The raw sum is rounded once rather than each line. For example, with 2 decimals, 10.004
		// + 5.003 = 15.007 is stored as 15.01.
		amountNoVat = ABSUtil.round(amountNoVat, invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals());
		invoiceHeader.setTotalAmountExclVAT(amountNoVat);

		// The header is stored with invoice number -999. This method never assigns a real invoice
		// number.
		invoiceHeader.setInvoiceNumber(-999L);
		
		// Pre-billed and pay-this both get the rounded total first. roundEUAmounts may then adjust
		// the amounts when roundTotalAmntInvoice is above zero.
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		// For customers with payment method 1, the full amount is recorded as already collected in
		// cash.
		if (invoiceHeader.getCustomer().getPaymentMethod() == 1)
			invoiceHeader.setCashCollected(amount);
		if (roundTotalAmntInvoice > 0)
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
		// The header is persisted in this transaction before any of its lines.
		this.pdInvoiceHeader.create(trans, invoiceHeader);

		it = invoiceHeader.getInvoiceLines().iterator();
		String message = null;
		while (it.hasNext()) {
			InvoiceLine invLine = (InvoiceLine) it.next();
			// The purchase order lookup runs only when the contract uses POs and the line type
			// asks for the check.
			if (hasContractPO) {
				if (invLine.getInvoiceLineType().isIncludePOCheck()) {
					int ret = getPurchaseOrder(trans, invLine);
					switch (ret) {
					case 1:
						message = "Warning: Used up but continuing";
						break;
					case 2:
						message = "Error: no PO found";
						break;
					case 3:
						message = "Error: PO is expired";
						break;
					case 4:
						message = "Error: PO is used up";
						break;
					case 5:
						message = "Error: Others see log";
					default:
						break;
					}
					// A return of 1 is only a warning, so the line keeps its PO. Any higher code
					// logs the reason and detaches the PO and PO line.
					if (ret > 1) {

						showDebugMessage(
								proxyPL,
								this.logProcessing,
								3,
								"Get PurchaseOrder for invoice line "
										+ invLine.getCode()
										+ (invLine instanceof InvoiceLineProduct
												&& ((InvoiceLineProduct) invLine)
														.getSizeDefinition() != null
												&& ((InvoiceLineProduct) invLine)
														.getFinishingMethod() != null ? ", size = "
												+ ((InvoiceLineProduct) invLine)
														.getSizeDefinition()
														.getCode()
												+ ", FM = "
												+ ((InvoiceLineProduct) invLine)
														.getFinishingMethod()
														.getCode()
												: "")
										+ ", lineType = "
										+ invLine.getInvoiceLineType()
												.getFactoryDescription()
										+ ", lineSubType = "
										+ invLine.getInvoiceLineSubType()
										+ ": " + message);
						invLine.setContractPO(null);
						invLine.setContractPOLine(null);
					} else {
						// A PO line whose price differs from the invoice line price is detached,
						// together with its PO, after logging.
						if (invLine.getContractPOLine() != null) {
							loadContractPOLineFromList(trans, invLine
									.getContractPOLine());
							if (Double.valueOf(invLine.getContractPOLine()
									.getPrice()) != null
									&& invLine.getContractPOLine().getPrice() != invLine
											.getPrice()) {
								showDebugMessage(
										proxyPL,
										this.logProcessing,
										3,
										res.getString("msgErrorPricePOL") 
												+ " " + invLine.getCode()
												+ (invLine instanceof InvoiceLineProduct
														&& ((InvoiceLineProduct) invLine)
																.getSizeDefinition() != null
														&& ((InvoiceLineProduct) invLine)
																.getFinishingMethod() != null ? ", size = "
														+ ((InvoiceLineProduct) invLine)
																.getSizeDefinition()
																.getCode()
														+ ", FM = "
														+ ((InvoiceLineProduct) invLine)
																.getFinishingMethod()
																.getCode()
														: "")
												+ ", lineType = "
												+ invLine
														.getInvoiceLineType()
														.getFactoryDescription()
												+ ", lineSubType = "
												+ invLine
														.getInvoiceLineSubType());
								invLine.setContractPO(null);
								invLine.setContractPOLine(null);
							}
						}
					}
				}
			}
			// Every line is created, whether or not its PO was removed above.
			this.pdInvoiceLine.create(trans, invLine);
		}
	}

	/**
	 * Groups the work orders by invoicing business unit and then by customer, and builds one sales
	 * note invoice per pair. Early exits return the invoices built so far, which may be an empty
	 * list.
	 */
	public ArrayList generateSalesNotesDirectUSInvoices(CallbackObject pl,
			ArrayList workOrders, Date myDate, String calledFromDialog)
			throws ServerArchipelException {

		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		System.currentTimeMillis();
		// Reset on each run because the finally block reports this count.
		this.testCount = 0;
		long absLogProcessJobID = -1;
		ArrayList invoices = new ArrayList();
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(
					this.session);
			// A process job is created only when the log destination is 0 or above and not 1.
			// Otherwise the job ID stays -1.
			if (this.settingLogDestination > -1 && this.settingLogDestination != 1){
				long workstation_id = (this.session.getWorkstation() != null) ? this.session
						.getWorkstation().getID()
						: -1;
				long systemUser_ID = (this.session
						.getSysUserProfile() != null) ? this.session
						.getSysUserProfile().getID() : -1;
				AbsLogProcessJob absLogProcessJob = AppServer
						.getInstance().createAbsLogProcessJobObject(
								calledFromDialog,
								this.session.getCurrentBusinessUnit()
										.getPlant().getID(),
								workstation_id, systemUser_ID);
				if (absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}
			this.logProcessing = this
					.createLogFileForInvoice(
							PROCESSING_FILE_NAME_SALES_NOTE,
							absLogProcessJobID);
			this.logProcessing.addMessageLine("Invoice Business Unit "
					+ this.session.getCurrentBusinessUnit());
			this.pdPlant.loadInfo(trans, this.session.getCurrentBusinessUnit()
					.getPlant());
			this.plantLanguage = this.session.getCurrentBusinessUnit()
					.getPlant().getLanguage();
			// Returns from here on still pass through the finally block, which releases the
			// transaction and closes the log file.
			if (!retrievePlantInvoiceLineTypes(proxyPL, trans)) {
				return invoices;
			}
			if (workOrders == null || workOrders.size() == 0) {

				showErrorMessage(proxyPL, this.logProcessing,
						"No Sales note selected !");
				return invoices;
			}
			// Line type 5 must exist for the plant, or no sales invoice can be built.
			if (!isInvoiceLineTypeDefined(5)) {
				showErrorMessage(proxyPL, this.logProcessing,
						"Sales invoice line type not defined per plant!");
				return invoices;
			}
			// Loads the invoice status with type IN and code 1 before any invoice is created.
			statusInvoice = new Status();
			statusInvoice.setStatusType("IN");
			statusInvoice
					.setCode("1");

			pdStatus.loadByUniqueIndex(trans, statusInvoice);
			HashMap workOrdersPerCustomerAndBU = new HashMap();
			Iterator itWO = workOrders.iterator();

			// group the work orders by invoicing business unit, then by customer
			while (itWO.hasNext()) {
				// A failure for one work order, such as a changed timestamp, is logged and skips
				// only that work order.
				try {
					WorkOrder workOrder = (WorkOrder) itWO.next();
					this.pdWorkOrder.checkTimestamp(trans, workOrder);
					// Work orders without an invoicing business unit fall back to the session's
					// current business unit.
					BusinessUnit bu = workOrder.getInvoiceBusinessUnit() != null ? workOrder
							.getInvoiceBusinessUnit()
							: session.getCurrentBusinessUnit();
					HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU
							.get(bu);
					if (workOrdersPerCustomer == null) {
						workOrdersPerCustomer = new HashMap();
						// Business unit details are loaded only the first time that unit is seen.
						this.pdBusinessUnit.loadInfo(trans, bu);
					}
					// Work orders without a customer are left out. Their business unit is still
					// registered, possibly with an empty customer map.
					if (workOrder.getCustomer() != null) {
						ArrayList custWorkOrders = (ArrayList) workOrdersPerCustomer
								.get(workOrder.getCustomer());
						if (custWorkOrders == null)
							custWorkOrders = new ArrayList();
						custWorkOrders.add(workOrder);
						workOrdersPerCustomer.put(workOrder.getCustomer(),
								custWorkOrders);
					}
					workOrdersPerCustomerAndBU.put(bu, workOrdersPerCustomer);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e,
							"Workorder timestamp already changed. Reload it again !"
									+ e.getMessage());
				}
			}
			if (workOrdersPerCustomerAndBU == null
					|| workOrdersPerCustomerAndBU.size() == 0) {
				showErrorMessage(proxyPL, this.logProcessing,
						"No Customer selected !");
				return invoices;
			}

			// The progress bar is sized by the number of business units.
			proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
			Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet()
					.iterator();
			while (itCustomerAndBU.hasNext()) {
				BusinessUnit bu = (BusinessUnit) itCustomerAndBU.next();
				HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU
						.get(bu);
				Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
				while (itCustomer.hasNext()) {
					Customer customer = (Customer) itCustomer.next();
					ArrayList wos = (ArrayList) workOrdersPerCustomer
							.get(customer);
					invoices.add(createSalesNoteInvoice(proxyPL, trans,
							customer, wos, myDate, bu));
					proxyPL.incrementBar();

				}

			}
		} catch (ProcessCancelledException pce) {
			// Only cancellation rolls back explicitly. The other catch blocks log the error and
			// leave the transaction to be released in finally.
			if (trans != null)
				trans.rollback();
			return invoices;
		} catch (SeqNextValFailure snvfe) {
			this.showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
			return invoices;
		} catch (Exception ex) {
			this.showErrorMessage(proxyPL, logProcessing,
					"ERROR " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(this.session);
			// Cleared so the next run reloads the plant's invoice line types.
			this.plantInvoiceLineTypes = null;
			try {
				if (this.logProcessing != null) {
					this.logProcessing
							.addMessageLinePlusNewLine("No Of Customers processed: "
									+ this.testCount);
					this.logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Generate Invoices");
			}
		}
		return invoices;
	}

}
