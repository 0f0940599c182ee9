/*
 * Per-customer settings and run figures for exchanging transactions with a garment dispenser.
 * These cover which garment and wearer transactions to import, whether to export, inscan and
 * outscan processing, general and customer-related pool options, a RagReason and ReasonCode kept
 * for import, and the dates and counts of the last import and export. All members are plain
 * accessors except useWearerNumber, which derives a boolean from useWearerIDField. Counters and
 * dates are overwritten, not added to, so a caller that wants running totals must read the current
 * value and add to it.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.RagReason;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Customer Garment Dispenser, a persistent object of the garment area.
 */
public class CustomerGarmentDispenser extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Two independent booleans; nothing stops both or neither being set.
	 */
	private boolean customerRelatedPool;
	private boolean enhanced;
	private boolean exportToGD;
	private boolean generalPool;
	/**
	 * An int ordering for the general pool, stored without range check.
	 */
	private int generalPoolOrdering;
	private boolean importGarmTrans;
	/**
	 * An int length kept for import; this class does not apply it to any code.
	 */
	private int importIDCodeLength;
	/**
	 * Optional references, null until set.
	 */
	private RagReason importRagReason;
	private ReasonCode importReasonCode;
	private boolean importWearerTrans;
	/**
	 * An int setting stored and returned as given.
	 */
	private int interfaceI;
	/**
	 * Typed java.sql.Date, the JDBC DATE type, and written only through their setters.
	 */
	private Date lastExport;
	private Date lastImport;
	/**
	 * Unlike the other counters, a long, so it holds values beyond the int range.
	 */
	private long noRegularOutscan;
	/**
	 * Each count is replaced by its setter; for example, calling setNumberErrors(3) after an
	 * earlier 5 leaves 3, not 8.
	 */
	private int numberErrors;
	private int numberTransExported;
	private int numberTransImported;
	private boolean processInscan;
	private boolean processOutscan;
	/**
	 * Read by useWearerNumber(), which is true only for 0: 0 gives true, while 1 or -1 give false.
	 */
	private int useWearerIDField;

	public CustomerGarmentDispenser() {
		super();
	}

	public CustomerGarmentDispenser(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isCustomerRelatedPool() {
		return customerRelatedPool;
	}

	public boolean isEnhanced() {
		return enhanced;
	}

	public boolean isExportToGD() {
		return exportToGD;
	}

	public boolean isGeneralPool() {
		return generalPool;
	}

	public int getGeneralPoolOrdering() {
		return generalPoolOrdering;
	}

	public boolean isImportGarmTrans() {
		return importGarmTrans;
	}

	public int getImportIDCodeLength() {
		return importIDCodeLength;
	}

	public RagReason getImportRagReason() {
		return importRagReason;
	}

	public ReasonCode getImportReasonCode() {
		return importReasonCode;
	}

	public boolean isImportWearerTrans() {
		return importWearerTrans;
	}

	public int getInterfaceI() {
		return interfaceI;
	}

	public void setLastExport(Date lastExport) {
		this.lastExport = lastExport;
	}

	public void setLastImport(Date lastImport) {
		this.lastImport = lastImport;
	}

	public long getNoRegularOutscan() {
		return noRegularOutscan;
	}

	public void setNumberErrors(int numberErrors) {
		this.numberErrors = numberErrors;
	}

	public void setNumberTransExported(int numberTransExported) {
		this.numberTransExported = numberTransExported;
	}

	public void setNumberTransImported(int numberTransImported) {
		this.numberTransImported = numberTransImported;
	}

	public boolean isProcessInscan() {
		return processInscan;
	}

	public boolean isProcessOutscan() {
		return processOutscan;
	}

	public int getUseWearerIDField() {
		return useWearerIDField;
	}

	/**
	 * Whether the wearer is known to the dispenser by wearer number (0) rather than by the
	 * administration number.
	 */
	public boolean useWearerNumber() {
		return useWearerIDField == 0;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerRelatedPool(boolean customerRelatedPool) {
		this.customerRelatedPool = customerRelatedPool;
	}

	public void setEnhanced(boolean enhanced) {
		this.enhanced = enhanced;
	}

	public void setExportToGD(boolean exportToGD) {
		this.exportToGD = exportToGD;
	}

	public void setGeneralPool(boolean generalPool) {
		this.generalPool = generalPool;
	}

	public void setGeneralPoolOrdering(int generalPoolOrdering) {
		this.generalPoolOrdering = generalPoolOrdering;
	}

	public void setImportGarmTrans(boolean importGarmTrans) {
		this.importGarmTrans = importGarmTrans;
	}

	public void setImportIDCodeLength(int importIDCodeLength) {
		this.importIDCodeLength = importIDCodeLength;
	}

	public void setImportRagReason(RagReason importRagReason) {
		this.importRagReason = importRagReason;
	}

	public void setImportReasonCode(ReasonCode importReasonCode) {
		this.importReasonCode = importReasonCode;
	}

	public void setImportWearerTrans(boolean importWearerTrans) {
		this.importWearerTrans = importWearerTrans;
	}

	public void setInterfaceI(int interfaceI) {
		this.interfaceI = interfaceI;
	}

	public Date getLastExport() {
		return lastExport;
	}

	public Date getLastImport() {
		return lastImport;
	}

	public void setNoRegularOutscan(long noRegularOutscan) {
		this.noRegularOutscan = noRegularOutscan;
	}

	public int getNumberErrors() {
		return numberErrors;
	}

	public int getNumberTransExported() {
		return numberTransExported;
	}

	public int getNumberTransImported() {
		return numberTransImported;
	}

	public void setProcessInscan(boolean processInscan) {
		this.processInscan = processInscan;
	}

	public void setProcessOutscan(boolean processOutscan) {
		this.processOutscan = processOutscan;
	}

	public void setUseWearerIDField(int useWearerIDField) {
		this.useWearerIDField = useWearerIDField;
	}

}
