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
	private boolean customerRelatedPool;
	private boolean enhanced;
	private boolean exportToGD;
	private boolean generalPool;
	private int generalPoolOrdering;
	private boolean importGarmTrans;
	private long importIDCodeLength;
	private RagReason importRagReason;
	private String importReasonCode;
	private boolean importWearerTrans;
	private int interfaceI;
	private Date lastExport;
	private Date lastImport;
	private long noRegularOutscan;
	private int numberErrors;
	private int numberTransExported;
	private int numberTransImported;
	private boolean processInscan;
	private boolean processOutscan;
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

	public long getImportIDCodeLength() {
		return importIDCodeLength;
	}

	public RagReason getImportRagReason() {
		return importRagReason;
	}

	public String getImportReasonCode() {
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
}
