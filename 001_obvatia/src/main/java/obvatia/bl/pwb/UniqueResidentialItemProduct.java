package obvatia.bl.pwb;

import obvatia.bl.product.WashingProcess;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class UniqueResidentialItemProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueResidentialItemProduct() {
		super();
	}

	public UniqueResidentialItemProduct(long id) {
		this();
		setID(id);
	}

	private WashingProcess specificWashingProcess;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags;
	private Client client;
	private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
	private Object businessunit;
	private String primaryid;
	private Date assignDate;
	private Date lastChangeDate;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private int sequenceNumber;
	private Date printDate;
	private Status lastStatus;
	private Timestamp lastStayDate;
	private Stay lastStay;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Date lastRewashDate;
	private Date lastRepairDate;
	private int numberOfWashes;
	private int numberOfRepairs;
	private int numberOfRewashes;
	private String remark;
	private double price;

	public WashingProcess getSpecificWashingProcess() {
		return specificWashingProcess;
	}

	public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
		this.specificWashingProcess = specificWashingProcess;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setAllUniqueResidentialItemFlags(ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags) {
		this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
		this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
	}

	public Object getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(Object businessunit) {
		this.businessunit = businessunit;
	}

	public String getPrimaryid() {
		return primaryid;
	}

	public void setPrimaryid(String primaryid) {
		this.primaryid = primaryid;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public void setLastChangeDate(Date lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setPrintDate(Date printDate) {
		this.printDate = printDate;
	}

	public void setLastStatus(Status lastStatus) {
		this.lastStatus = lastStatus;
	}

	public void setLastStayDate(Timestamp lastStayDate) {
		this.lastStayDate = lastStayDate;
	}

	public void setLastStay(Stay lastStay) {
		this.lastStay = lastStay;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public void setLastRewashDate(Date lastRewashDate) {
		this.lastRewashDate = lastRewashDate;
	}

	public void setLastRepairDate(Date lastRepairDate) {
		this.lastRepairDate = lastRepairDate;
	}

	public void setNumberOfWashes(int numberOfWashes) {
		this.numberOfWashes = numberOfWashes;
	}

	public void setNumberOfRepairs(int numberOfRepairs) {
		this.numberOfRepairs = numberOfRepairs;
	}

	public void setNumberOfRewashes(int numberOfRewashes) {
		this.numberOfRewashes = numberOfRewashes;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	private int numberOfImages;

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

}
