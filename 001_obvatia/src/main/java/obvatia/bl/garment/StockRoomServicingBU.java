/*
 * Holds the settings of a stock room that services a business unit, on top of what StockRoom
 * keeps: the business unit, customs handling with its employee, seven numbered logical-day values,
 * a purchase-order delivery term, a priority, a purchase-stockroom flag and service days. Every
 * member is a plain accessor with no checks, so ranges and consistency are left to the callers.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

/**
 * Stock Room Servicing BU, a persistent object of the garment area.
 */
public class StockRoomServicingBU extends StockRoom {

	private static final long serialVersionUID = 1L;

	/**
	 * The business unit this stock room serves; null until set.
	 */
	private BusinessUnit businessUnit;
	private boolean customsDeclaration;
	/**
	 * Nothing ties this to customsDeclaration, so an employee can be set while that flag is false,
	 * and the flag can be true with no employee.
	 */
	private Employee customsEmployee;
	/**
	 * Seven separate Integer values numbered 1 to 7. They are boxed, so each can be null when
	 * unset, unlike the int fields below, which read 0 when never set.
	 */
	private Integer logicalDaysDay1;
	private Integer logicalDaysDay2;
	private Integer logicalDaysDay3;
	private Integer logicalDaysDay4;
	private Integer logicalDaysDay5;
	private Integer logicalDaysDay6;
	private Integer logicalDaysDay7;
	/**
	 * The int fields start at 0 on a new object and accept any value, negatives included, because
	 * the setters do not check.
	 */
	private int poDeliveryTerm;
	private int priority;
	private boolean purchaseStockroom;
	private int serviceDays;

	/**
	 * Both constructors defer to StockRoom; the id form passes the key on.
	 */
	public StockRoomServicingBU() {
		super();
	}

	public StockRoomServicingBU(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isCustomsDeclaration() {
		return customsDeclaration;
	}

	public void setCustomsDeclaration(boolean customsDeclaration) {
		this.customsDeclaration = customsDeclaration;
	}

	public Employee getCustomsEmployee() {
		return customsEmployee;
	}

	public void setCustomsEmployee(Employee customsEmployee) {
		this.customsEmployee = customsEmployee;
	}

	public Integer getLogicalDaysDay1() {
		return logicalDaysDay1;
	}

	public void setLogicalDaysDay1(Integer logicalDaysDay1) {
		this.logicalDaysDay1 = logicalDaysDay1;
	}

	public Integer getLogicalDaysDay2() {
		return logicalDaysDay2;
	}

	public void setLogicalDaysDay2(Integer logicalDaysDay2) {
		this.logicalDaysDay2 = logicalDaysDay2;
	}

	public Integer getLogicalDaysDay3() {
		return logicalDaysDay3;
	}

	public void setLogicalDaysDay3(Integer logicalDaysDay3) {
		this.logicalDaysDay3 = logicalDaysDay3;
	}

	public Integer getLogicalDaysDay4() {
		return logicalDaysDay4;
	}

	public void setLogicalDaysDay4(Integer logicalDaysDay4) {
		this.logicalDaysDay4 = logicalDaysDay4;
	}

	public Integer getLogicalDaysDay5() {
		return logicalDaysDay5;
	}

	public void setLogicalDaysDay5(Integer logicalDaysDay5) {
		this.logicalDaysDay5 = logicalDaysDay5;
	}

	public Integer getLogicalDaysDay6() {
		return logicalDaysDay6;
	}

	public void setLogicalDaysDay6(Integer logicalDaysDay6) {
		this.logicalDaysDay6 = logicalDaysDay6;
	}

	public Integer getLogicalDaysDay7() {
		return logicalDaysDay7;
	}

	public void setLogicalDaysDay7(Integer logicalDaysDay7) {
		this.logicalDaysDay7 = logicalDaysDay7;
	}

	public int getPoDeliveryTerm() {
		return poDeliveryTerm;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isPurchaseStockroom() {
		return purchaseStockroom;
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public int getPriority() {
		return priority;
	}

	public void setPoDeliveryTerm(int poDeliveryTerm) {
		this.poDeliveryTerm = poDeliveryTerm;
	}

	public void setPurchaseStockroom(boolean purchaseStockroom) {
		this.purchaseStockroom = purchaseStockroom;
	}
}
