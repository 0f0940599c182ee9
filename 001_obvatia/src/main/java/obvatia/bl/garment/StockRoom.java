/*
 * Holds the settings and links of one stock room as a plain data object: a code and name,
 * references to its legal entity, managing business unit, responsible employee, delivery address,
 * a workstation and two of its own StockRoomLocation rows, several lists of related rows, and many
 * flags kept either as int or boolean. Nothing here reads or writes storage; callers fill the
 * object through the setters, and StockRoomService builds one from an ID alone to point at an
 * existing row. Only two setters do more than assign: they turn an int into a boolean that is true
 * only for 1.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

/**
 * Stock Room, a persistent object of the garment area.
 */
public class StockRoom extends PersistentObject {

	/**
	 * The serial version stays 1 whatever fields are added or removed, so serialized objects
	 * written before a field change still deserialize, with any new fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The lists are raw ArrayList, so nothing checks their element type; code that reads them has
	 * to cast each element, and a wrong element only fails at that cast. Only
	 * allStockRoomServicingBUs below carries an element type.
	 */
	private ArrayList allLocationTypes;
	private ArrayList allPoSplittingCriteriaEmblems;
	private ArrayList allPoSplittingCriteriaGarments;
	private ArrayList<StockRoomServicingBU> allStockRoomServicingBUs;
	private ArrayList allSuppliers;
	private ArrayList allSupplyChainRules;
	/**
	 * These settings are int rather than boolean, so whatever number a caller stores comes back
	 * unchanged from the getter; this class gives no meaning to any value and checks no range.
	 */
	private int allowLinkPreqToReplenishmentPO;
	private int allowPreqAlternativeSupplier;
	private int backOrdersInAvailableCalc;
	private String checkinAreaCust;
	private String checkinAreaSpec;
	private String code;
	/**
	 * Stored as boolean although its setter takes an int, so the number itself is not kept: a 2
	 * passed to the setter comes back as false.
	 */
	private boolean createPickListPerArea;
	private Address deliveryAddress;
	private int determineATP;
	private boolean fixedStockroom;
	private boolean internalCustomer;
	private boolean internalSupplier;
	private LegalEntity legalEntity;
	/**
	 * A Workstation reference that is null until set; nothing in this class sets or clears it, so
	 * the value a caller stores stays until that caller replaces it.
	 */
	private Workstation lockedForPurchReqGeneration;
	private BusinessUnit managedByBU;
	private int moveItemsIntoTransit;
	private String name;
	/**
	 * Both strings are stored and returned exactly as given; this class neither transforms nor
	 * compares them.
	 */
	private String passwordApprovePo;
	private String passwordApproveWo;
	/**
	 * Maximum and minimum are set separately, and nothing here checks that the minimum stays at or
	 * below the maximum.
	 */
	private int pickGroupMaxBatchQty;
	private int pickGroupMinBatchQty;
	private int poDeliveryTerm;
	private boolean printPickListFromPDA;
	private int priorityPerBu;
	/**
	 * Both locations point to StockRoomLocation objects, which carry a StockRoom back reference of
	 * their own; the two sides are set independently, so setting one never updates the other.
	 */
	private StockRoomLocation receiveShipmentLocation;
	private boolean registerPickingForCustomerPool;
	private boolean registerPickingForGeneralPool;
	private boolean registerPickingForMounting;
	private boolean registerPickingForSalesNote;
	private boolean registerPickingForStockDeliver;
	private boolean registerPickingForWorkorder;
	private boolean registerPickingFromStock;
	private String remark;
	private Employee responsibleEmployee;
	private boolean serviceDisposible;
	private boolean serviceEmblem;
	private boolean serviceGarment;
	private boolean serviceNonGarment;
	private boolean serviceToOtherBU;
	/**
	 * Kept as a plain int with no range check; the getter returns what was set, 0 by default.
	 */
	private int stockroomDefinedAtLevel;
	private boolean stockroomIsNotOfPLPC;
	private int supplyChainPerGradeCategory;
	private StockRoomLocation transitLocation;
	private boolean useGradecategoryDefect;
	private int usePoSplitForGarments;
	private boolean volumeCheck;
	private int wmsInterfaceActive;

	/**
	 * Leaves every field at its Java default: references and lists null, numbers 0, flags false.
	 * The list getters therefore return null, not an empty list, until a setter is called.
	 */
	public StockRoom() {
		super();
	}

	/**
	 * Sets only the ID through the superclass. StockRoomService uses this form to reference an
	 * existing stock room by ID when building stock definitions and reception history, leaving
	 * every other field empty.
	 */
	public StockRoom(long id) {
		super(id);
	}

	/**
	 * Sets ID, code and name; every other field stays at its default, as with the no-argument
	 * constructor.
	 */
	public StockRoom(long id, String code, String name) {
		super(id);
		this.code = code;
		this.name = name;
	}

	public ArrayList getAllLocationTypes() {
		// Returns the stored list itself, not a copy, so changes a caller makes to it are seen
		// through this object; the other list getters behave the same way.
		return allLocationTypes;
	}

	public void setAllLocationTypes(ArrayList allLocationTypes) {
		// Keeps the caller's list by reference, so later changes the caller makes to that list
		// show up here too.
		this.allLocationTypes = allLocationTypes;
	}

	public ArrayList getAllPoSplittingCriteriaEmblems() {
		return allPoSplittingCriteriaEmblems;
	}

	public void setAllPoSplittingCriteriaEmblems(ArrayList allPoSplittingCriteriaEmblems) {
		this.allPoSplittingCriteriaEmblems = allPoSplittingCriteriaEmblems;
	}

	public ArrayList getAllPoSplittingCriteriaGarments() {
		return allPoSplittingCriteriaGarments;
	}

	public void setAllPoSplittingCriteriaGarments(ArrayList allPoSplittingCriteriaGarments) {
		this.allPoSplittingCriteriaGarments = allPoSplittingCriteriaGarments;
	}

	public ArrayList<StockRoomServicingBU> getAllStockRoomServicingBUs() {
		return allStockRoomServicingBUs;
	}

	public void setAllStockRoomServicingBUs(ArrayList<StockRoomServicingBU> allStockRoomServicingBUs) {
		this.allStockRoomServicingBUs = allStockRoomServicingBUs;
	}

	public ArrayList getAllSuppliers() {
		return allSuppliers;
	}

	public void setAllSuppliers(ArrayList allSuppliers) {
		this.allSuppliers = allSuppliers;
	}

	public ArrayList getAllSupplyChainRules() {
		return allSupplyChainRules;
	}

	public void setAllSupplyChainRules(ArrayList allSupplyChainRules) {
		this.allSupplyChainRules = allSupplyChainRules;
	}

	public int getAllowLinkPreqToReplenishmentPO() {
		return allowLinkPreqToReplenishmentPO;
	}

	public void setAllowLinkPreqToReplenishmentPO(int allowLinkPreqToReplenishmentPO) {
		this.allowLinkPreqToReplenishmentPO = allowLinkPreqToReplenishmentPO;
	}

	public int getAllowPreqAlternativeSupplier() {
		return allowPreqAlternativeSupplier;
	}

	public void setAllowPreqAlternativeSupplier(int allowPreqAlternativeSupplier) {
		this.allowPreqAlternativeSupplier = allowPreqAlternativeSupplier;
	}

	public int getBackOrdersInAvailableCalc() {
		return backOrdersInAvailableCalc;
	}

	public void setBackOrdersInAvailableCalc(int backOrdersInAvailableCalc) {
		this.backOrdersInAvailableCalc = backOrdersInAvailableCalc;
	}

	public String getCheckinAreaCust() {
		return checkinAreaCust;
	}

	public void setCheckinAreaCust(String checkinAreaCust) {
		this.checkinAreaCust = checkinAreaCust;
	}

	public String getCheckinAreaSpec() {
		return checkinAreaSpec;
	}

	public void setCheckinAreaSpec(String checkinAreaSpec) {
		this.checkinAreaSpec = checkinAreaSpec;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isCreatePickListPerArea() {
		return createPickListPerArea;
	}

	/**
	 * The flag as the stock room table holds it: 1 creates a pick list per area.
	 */
	public void setCreatePickListPerArea(int createPickListPerArea) {
		// Any value but 1 gives false, so 0, 2 and -1 all switch it off; the getter only ever
		// returns the resulting boolean.
		this.createPickListPerArea = createPickListPerArea == 1;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public int getDetermineATP() {
		return determineATP;
	}

	public void setDetermineATP(int determineATP) {
		this.determineATP = determineATP;
	}

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	public boolean isInternalCustomer() {
		return internalCustomer;
	}

	public void setInternalCustomer(boolean internalCustomer) {
		this.internalCustomer = internalCustomer;
	}

	public boolean isInternalSupplier() {
		return internalSupplier;
	}

	public void setInternalSupplier(boolean internalSupplier) {
		this.internalSupplier = internalSupplier;
	}

	public LegalEntity getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity) {
		this.legalEntity = legalEntity;
	}

	public Workstation getLockedForPurchReqGeneration() {
		return lockedForPurchReqGeneration;
	}

	public void setLockedForPurchReqGeneration(Workstation lockedForPurchReqGeneration) {
		this.lockedForPurchReqGeneration = lockedForPurchReqGeneration;
	}

	public BusinessUnit getManagedByBU() {
		return managedByBU;
	}

	public void setManagedByBU(BusinessUnit managedByBU) {
		this.managedByBU = managedByBU;
	}

	public int getMoveItemsIntoTransit() {
		return moveItemsIntoTransit;
	}

	public void setMoveItemsIntoTransit(int moveItemsIntoTransit) {
		this.moveItemsIntoTransit = moveItemsIntoTransit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPasswordApprovePo() {
		return passwordApprovePo;
	}

	public void setPasswordApprovePo(String passwordApprovePo) {
		this.passwordApprovePo = passwordApprovePo;
	}

	public String getPasswordApproveWo() {
		return passwordApproveWo;
	}

	public void setPasswordApproveWo(String passwordApproveWo) {
		this.passwordApproveWo = passwordApproveWo;
	}

	public int getPickGroupMaxBatchQty() {
		return pickGroupMaxBatchQty;
	}

	public void setPickGroupMaxBatchQty(int pickGroupMaxBatchQty) {
		this.pickGroupMaxBatchQty = pickGroupMaxBatchQty;
	}

	public int getPickGroupMinBatchQty() {
		return pickGroupMinBatchQty;
	}

	public void setPickGroupMinBatchQty(int pickGroupMinBatchQty) {
		this.pickGroupMinBatchQty = pickGroupMinBatchQty;
	}

	public int getPoDeliveryTerm() {
		return poDeliveryTerm;
	}

	public void setPoDeliveryTerm(int poDeliveryTerm) {
		this.poDeliveryTerm = poDeliveryTerm;
	}

	public boolean isPrintPickListFromPDA() {
		return printPickListFromPDA;
	}

	public void setPrintPickListFromPDA(int printPickListFromPDA) {
		// As in setCreatePickListPerArea, only 1 sets the flag, and every other number, including
		// 2 or -1, clears it.
		this.printPickListFromPDA = printPickListFromPDA == 1;
	}

	/**
	 * The setter of priorityPerBu stands here while its getter sits at the end of the class; both
	 * work on the same int field.
	 */
	public void setPriorityPerBu(int priorityPerBu) {
		this.priorityPerBu = priorityPerBu;
	}

	public StockRoomLocation getReceiveShipmentLocation() {
		return receiveShipmentLocation;
	}

	public void setReceiveShipmentLocation(StockRoomLocation receiveShipmentLocation) {
		this.receiveShipmentLocation = receiveShipmentLocation;
	}

	public boolean isRegisterPickingForCustomerPool() {
		return registerPickingForCustomerPool;
	}

	public void setRegisterPickingForCustomerPool(boolean registerPickingForCustomerPool) {
		this.registerPickingForCustomerPool = registerPickingForCustomerPool;
	}

	public boolean isRegisterPickingForGeneralPool() {
		return registerPickingForGeneralPool;
	}

	public void setRegisterPickingForGeneralPool(boolean registerPickingForGeneralPool) {
		this.registerPickingForGeneralPool = registerPickingForGeneralPool;
	}

	public boolean isRegisterPickingForMounting() {
		return registerPickingForMounting;
	}

	public void setRegisterPickingForMounting(boolean registerPickingForMounting) {
		this.registerPickingForMounting = registerPickingForMounting;
	}

	public boolean isRegisterPickingForSalesNote() {
		return registerPickingForSalesNote;
	}

	public void setRegisterPickingForSalesNote(boolean registerPickingForSalesNote) {
		this.registerPickingForSalesNote = registerPickingForSalesNote;
	}

	public boolean isRegisterPickingForStockDeliver() {
		return registerPickingForStockDeliver;
	}

	public void setRegisterPickingForStockDeliver(boolean registerPickingForStockDeliver) {
		this.registerPickingForStockDeliver = registerPickingForStockDeliver;
	}

	public boolean isRegisterPickingForWorkorder() {
		return registerPickingForWorkorder;
	}

	public void setRegisterPickingForWorkorder(boolean registerPickingForWorkorder) {
		this.registerPickingForWorkorder = registerPickingForWorkorder;
	}

	public boolean isRegisterPickingFromStock() {
		return registerPickingFromStock;
	}

	public void setRegisterPickingFromStock(boolean registerPickingFromStock) {
		this.registerPickingFromStock = registerPickingFromStock;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Employee getResponsibleEmployee() {
		return responsibleEmployee;
	}

	public void setResponsibleEmployee(Employee responsibleEmployee) {
		this.responsibleEmployee = responsibleEmployee;
	}

	public boolean isServiceDisposible() {
		return serviceDisposible;
	}

	public void setServiceDisposible(boolean serviceDisposible) {
		this.serviceDisposible = serviceDisposible;
	}

	public boolean isServiceEmblem() {
		return serviceEmblem;
	}

	public void setServiceEmblem(boolean serviceEmblem) {
		this.serviceEmblem = serviceEmblem;
	}

	public boolean isServiceGarment() {
		return serviceGarment;
	}

	public void setServiceGarment(boolean serviceGarment) {
		this.serviceGarment = serviceGarment;
	}

	public boolean isServiceNonGarment() {
		return serviceNonGarment;
	}

	public void setServiceNonGarment(boolean serviceNonGarment) {
		this.serviceNonGarment = serviceNonGarment;
	}

	public boolean isServiceToOtherBU() {
		return serviceToOtherBU;
	}

	public void setServiceToOtherBU(boolean serviceToOtherBU) {
		this.serviceToOtherBU = serviceToOtherBU;
	}

	public int getStockroomDefinedAtLevel() {
		return stockroomDefinedAtLevel;
	}

	public void setStockroomDefinedAtLevel(int stockroomDefinedAtLevel) {
		this.stockroomDefinedAtLevel = stockroomDefinedAtLevel;
	}

	/**
	 * Setter of the flag that isStockroomIsNotOfPLPC reads near the end of the class.
	 */
	public void setStockroomIsNotOfPLPC(boolean stockroomIsNotOfPLPC) {
		this.stockroomIsNotOfPLPC = stockroomIsNotOfPLPC;
	}

	public int getSupplyChainPerGradeCategory() {
		return supplyChainPerGradeCategory;
	}

	public void setSupplyChainPerGradeCategory(int supplyChainPerGradeCategory) {
		this.supplyChainPerGradeCategory = supplyChainPerGradeCategory;
	}

	public StockRoomLocation getTransitLocation() {
		return transitLocation;
	}

	public void setTransitLocation(StockRoomLocation transitLocation) {
		this.transitLocation = transitLocation;
	}

	public boolean isUseGradecategoryDefect() {
		return useGradecategoryDefect;
	}

	public void setUseGradecategoryDefect(boolean useGradecategoryDefect) {
		this.useGradecategoryDefect = useGradecategoryDefect;
	}

	public int getUsePoSplitForGarments() {
		return usePoSplitForGarments;
	}

	public void setUsePoSplitForGarments(int usePoSplitForGarments) {
		this.usePoSplitForGarments = usePoSplitForGarments;
	}

	public boolean isVolumeCheck() {
		return volumeCheck;
	}

	public void setVolumeCheck(boolean volumeCheck) {
		this.volumeCheck = volumeCheck;
	}

	public int getWmsInterfaceActive() {
		return wmsInterfaceActive;
	}

	public void setWmsInterfaceActive(int wmsInterfaceActive) {
		this.wmsInterfaceActive = wmsInterfaceActive;
	}

	public boolean isStockroomIsNotOfPLPC() {
		return stockroomIsNotOfPLPC;
	}

	/** The priority of the stock room for the business unit it services (1 first). */
	public int getPriorityPerBu() {
		return priorityPerBu;
	}
}
