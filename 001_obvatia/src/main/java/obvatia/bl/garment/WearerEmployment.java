/*
 * Holds one employment of a wearer: the link back to the Wearer and to a WearerFunction, delivery
 * and distribution points, two lockers, a garment dispenser with dispense credit, card and bank
 * data, three embroidery lines, budget figures, a sequence number, and lists of inventories,
 * default prices and work orders. Current and previous values of the card number, dispense credit
 * and garment dispenser are stored side by side, and no method here copies one into the other.
 * Budget transactions, employment prices, inventory lines and employment links all hold a
 * reference to this type. Every method stores or returns one field unchanged.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

/**
 * Wearer Employment, a persistent object of the garment area.
 */
public class WearerEmployment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The actual and reserved budgets are ints here, while WearerBudgetTransaction and
	 * WearerFunction keep budgets as doubles. A value carried across is truncated, e.g. 99.75
	 * becomes 99.
	 */
	private int actualBudget;
	/**
	 * Typed as the IPOPrice interface, so it may hold a WearerEmpPrice, a WearerInvPrice or
	 * another implementation; callers that need more than IPOPrice offers must cast.
	 */
	private IPOPrice actualPrice;
	private boolean allStdProductsAdded;
	private Date annualBudgetDueDate;
	/**
	 * A double kept apart from the int budget fields; nothing here applies it to actualBudget.
	 */
	private double annualBudgetIncrease;
	private String bank;
	private String cardNumber;
	private boolean createBudgetTransAfterInsert;
	/**
	 * Raw ArrayList returned by reference; the element type is not checked at compile time.
	 */
	private ArrayList defaultPrices;
	/**
	 * This delivery point and mainCustDeliveryPoint are two independent references, and setting
	 * one never changes the other.
	 */
	private DeliveryPoint deliveryPoint;
	private int dispenseCredit;
	private DistributionPoint distributionPoint;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private boolean existUniqueItemNonPool;
	/**
	 * The external locker and locker are separate references that may point to the same Locker or
	 * to different ones.
	 */
	private Locker externalLocker;
	private Flag flag;
	private Date flagStartDate;
	/**
	 * The current and previous dispensers are independent; setGarmentDispenser does not save the
	 * replaced dispenser into prevGarmentDispenser.
	 */
	private GarmentDispenser garmentDispenser;
	private Date garmentsBudgetChangeDate;
	private Locker locker;
	private DeliveryPoint mainCustDeliveryPoint;
	private int option;
	/**
	 * Changes only through its own setter. Setting cardNumber leaves the previous card number as
	 * it was.
	 */
	private String prevCardNumber;
	/**
	 * Stored apart from dispenseCredit, so the difference between the two stays readable only
	 * while both are set.
	 */
	private int prevDispenseCredit;
	private GarmentDispenser prevGarmentDispenser;
	private int reservedBudget;
	/**
	 * A short, so only -32768 to 32767 fit; an int of 40000 cast to short becomes -25536. Wearer
	 * keeps its min and max employment sequence as ints.
	 */
	private short sequenceNumber;
	/**
	 * A back-reference to the owning wearer. Setting it does not add this employment to that
	 * wearer's wearerEmployments list.
	 */
	private Wearer wearer;
	private WearerFunction wearerFunction;
	/**
	 * Two separate inventory lists, one general and one for product conversion; nothing moves
	 * entries between them here.
	 */
	private ArrayList wearerInventories;
	private ArrayList wearerInventoriesForProductConversion;
	/**
	 * A plain long ID rather than a WEBUser reference; it reads 0 until set.
	 */
	private long webUserID;
	/**
	 * Raw ArrayList handed out by reference, so changes made through the getter show up in this
	 * employment.
	 */
	private ArrayList workOrderList;

	public WearerEmployment() {
		super();
	}

	/**
	 * Forwards the ID to PersistentObject; the lists stay null until their setters run.
	 */
	public WearerEmployment(long id) {
		super(id);
	}

	public int getActualBudget() {
		return actualBudget;
	}

	public void setActualBudget(int actualBudget) {
		this.actualBudget = actualBudget;
	}

	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(IPOPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public boolean isAllStdProductsAdded() {
		return allStdProductsAdded;
	}

	public void setAllStdProductsAdded(boolean allStdProductsAdded) {
		this.allStdProductsAdded = allStdProductsAdded;
	}

	public Date getAnnualBudgetDueDate() {
		return annualBudgetDueDate;
	}

	public void setAnnualBudgetDueDate(Date annualBudgetDueDate) {
		this.annualBudgetDueDate = annualBudgetDueDate;
	}

	public double getAnnualBudgetIncrease() {
		return annualBudgetIncrease;
	}

	public void setAnnualBudgetIncrease(double annualBudgetIncrease) {
		this.annualBudgetIncrease = annualBudgetIncrease;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public boolean isCreateBudgetTransAfterInsert() {
		return createBudgetTransAfterInsert;
	}

	public ArrayList getDefaultPrices() {
		return defaultPrices;
	}

	public void setDefaultPrices(ArrayList defaultPrices) {
		this.defaultPrices = defaultPrices;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public boolean isExistUniqueItemNonPool() {
		return existUniqueItemNonPool;
	}

	public void setExistUniqueItemNonPool(boolean existUniqueItemNonPool) {
		this.existUniqueItemNonPool = existUniqueItemNonPool;
	}

	public Locker getExternalLocker() {
		return externalLocker;
	}

	public void setExternalLocker(Locker externalLocker) {
		this.externalLocker = externalLocker;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public GarmentDispenser getGarmentDispenser() {
		return garmentDispenser;
	}

	public void setGarmentDispenser(GarmentDispenser garmentDispenser) {
		this.garmentDispenser = garmentDispenser;
	}

	public Date getGarmentsBudgetChangeDate() {
		return garmentsBudgetChangeDate;
	}

	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate) {
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(Locker locker) {
		this.locker = locker;
	}

	public DeliveryPoint getMainCustDeliveryPoint() {
		return mainCustDeliveryPoint;
	}

	public void setMainCustDeliveryPoint(DeliveryPoint mainCustDeliveryPoint) {
		this.mainCustDeliveryPoint = mainCustDeliveryPoint;
	}

	public void setOption(int option) {
		this.option = option;
	}

	public String getPrevCardNumber() {
		return prevCardNumber;
	}

	public void setPrevCardNumber(String prevCardNumber) {
		this.prevCardNumber = prevCardNumber;
	}

	public int getPrevDispenseCredit() {
		return prevDispenseCredit;
	}

	public void setPrevDispenseCredit(int prevDispenseCredit) {
		this.prevDispenseCredit = prevDispenseCredit;
	}

	public GarmentDispenser getPrevGarmentDispenser() {
		return prevGarmentDispenser;
	}

	public void setPrevGarmentDispenser(GarmentDispenser prevGarmentDispenser) {
		this.prevGarmentDispenser = prevGarmentDispenser;
	}

	public int getReservedBudget() {
		return reservedBudget;
	}

	public void setReservedBudget(int reservedBudget) {
		this.reservedBudget = reservedBudget;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public ArrayList getWearerInventories() {
		return wearerInventories;
	}

	public void setWearerInventories(ArrayList wearerInventories) {
		this.wearerInventories = wearerInventories;
	}

	public ArrayList getWearerInventoriesForProductConversion() {
		return wearerInventoriesForProductConversion;
	}

	public void setWearerInventoriesForProductConversion(ArrayList wearerInventoriesForProductConversion) {
		this.wearerInventoriesForProductConversion = wearerInventoriesForProductConversion;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public ArrayList getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(ArrayList workOrderList) {
		this.workOrderList = workOrderList;
	}

}
