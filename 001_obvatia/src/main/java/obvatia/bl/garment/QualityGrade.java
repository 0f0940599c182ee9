/*
 * Holds the settings of a quality grade and picks the default grade to issue to a wearer. The
 * picking is static: the second determineDefaultGrade finds the wearer inventory line for a
 * product and size on the employment. It passes that line and the employment's wearer function to
 * the first overload, which weighs the customer, reason-code, function and inventory grades by
 * priority number. The current date is read on each call and no state is kept between calls.
 */
package obvatia.bl.garment;

import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * Quality Grade, a persistent object of the garment area.
 */
public class QualityGrade extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean defectItem;
	private boolean newGarment;
	/**
	 * Rank used by compareTo and determineDefaultGrade; as a primitive int an unset grade has
	 * priority 0 and so ranks as the best.
	 */
	private int priority;
	private int stockValuationMethod;

	public QualityGrade() {
		super();
	}

	public QualityGrade(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefectItem() {
		return defectItem;
	}

	public void setDefectItem(boolean defectItem) {
		this.defectItem = defectItem;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

	/**
	 * Orders grades by priority; a lower priority number is a better grade.
	 */
	public int compareTo(QualityGrade other) {
		// Integer.compare rather than subtraction, so extreme priority values cannot overflow into
		// the wrong sign.
		return Integer.compare(getPriority(), other.getPriority());
	}

	/**
	 * Default grade to issue. A lower priority number wins. The customer's first-days grade while
	 * inside its window; otherwise the best of the first-issue, function-minimum and
	 * wearer-inventory special grades; otherwise the customer grade. The result is then lifted to
	 * the function's maximum grade when that has a higher priority number. Null without a customer.
	 */
	public static QualityGrade determineDefaultGrade(Customer customer, ReasonCode reasonCode,
			WearerFunction wearerFunction, WearerInventory wearerInventory) {
		if (customer == null)
			return null;
		QualityGrade grade = null;
		Date currentDate = new Date(System.currentTimeMillis());
		Date startDate = customer.getDateActive();
		if (startDate != null && customer.getFirstDaysGrade() != null) {
			Date endDate = ABSUtil.getDatePlusDays(startDate, customer.getDaysSpecialGrade());
			// Both comparisons need a negative result, so a zero from compareSQLDates on either
			// side leaves grade null and the special grades below are tried instead.
			if (ABSUtil.compareSQLDates(startDate, currentDate) < 0 && ABSUtil.compareSQLDates(currentDate, endDate) < 0)
				grade = customer.getFirstDaysGrade();
		}
		// Reached only when no first-days grade applies. The first-issue grade is the first
		// candidate, and each special grade replaces the candidate when the candidate is null or
		// has a higher priority number. Example: first-issue priority 3, function minimum 2 and
		// inventory special 5 give 2.
		if (grade == null) {
			QualityGrade grade2 = (wearerFunction != null) ? wearerFunction.getSpecialMinimumGrade() : null;
			QualityGrade grade3 = (wearerInventory != null) ? wearerInventory.getSpecialGrade() : null;
			if (reasonCode != null && reasonCode.isFirstIssue())
				grade = customer.getFirstIssueGrade();
			if (grade == null || grade2 != null && grade.getPriority() > grade2.getPriority())
				grade = grade2;
			if (grade == null || grade3 != null && grade.getPriority() > grade3.getPriority())
				grade = grade3;
		}
		if (grade == null)
			grade = customer.getQualityGrade();
		// The function's maximum grade caps how good the result may be, and a result with a lower
		// priority number is replaced by it. Continuing the example, a maximum of priority 4 turns
		// the chosen 2 into 4; a first-days grade is capped the same way.
		if (grade != null && wearerFunction != null && wearerFunction.getSpecialMaximumGrade() != null
				&& grade.getPriority() < wearerFunction.getSpecialMaximumGrade().getPriority())
			grade = wearerFunction.getSpecialMaximumGrade();
		return grade;
	}

	/**
	 * Default grade for a product and size issued on a wearer employment: the wearer inventory
	 * line of that product and size gives its special grade.
	 */
	public static QualityGrade determineDefaultGrade(long productID, long sizeDefinitionID, Customer customer,
			WearerEmployment wearerEmployment, ReasonCode reasonCode) {
		// The first inventory line whose product id and size-definition id both match wins; lines
		// without a product or size are skipped, and with no match the inventory special grade
		// drops out.
		WearerInventory wearerInventory = null;
		if (wearerEmployment != null && wearerEmployment.getWearerInventories() != null) {
			for (Object o : wearerEmployment.getWearerInventories()) {
				WearerInventory wi = (WearerInventory) o;
				if (wi.getProduct() != null && wi.getProduct().getID() == productID
						&& wi.getSizeDefinition() != null && wi.getSizeDefinition().getID() == sizeDefinitionID) {
					wearerInventory = wi;
					break;
				}
			}
		}
		// Without an employment both the wearer function and the inventory are null, so only the
		// customer and reason-code grades count.
		return determineDefaultGrade(customer, reasonCode,
				(wearerEmployment != null) ? wearerEmployment.getWearerFunction() : null, wearerInventory);
	}

	private double internalValuePercentage;

	/** The share (percent) of the item's value that counts internally for garments of this grade. */
	public double getInternalValuePercentage() {
		return internalValuePercentage;
	}

	public void setInternalValuePercentage(double internalValuePercentage) {
		this.internalValuePercentage = internalValuePercentage;
	}
}
