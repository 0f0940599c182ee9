/*
 * Records one change to a wearer employment's budget. It holds the actual budget and reserved
 * figures together with the budget and reserved adjustments, the transaction date, an origin code,
 * the product and work order number involved, and the web user. The values are stored as given,
 * and no method checks that actual figures and adjustments agree.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.Product;

/**
 * Wearer Budget Transaction, a persistent object of the garment area.
 */
public class WearerBudgetTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The budget figures are doubles while the reserved figures are ints. WearerEmployment keeps
	 * its actualBudget as an int, so a value moved between them is converted; for example, 12.5
	 * cast to int gives 12.
	 */
	private double actualBudget;
	private int actualReserved;
	private double budgetAdjustment;
	/**
	 * A byte, so only -128 to 127 fit; an int above that cast to byte wraps, e.g. 200 becomes -56.
	 */
	private byte origin;
	private Product product;
	private int reservedAdjustment;
	/**
	 * Kept by reference as a mutable java.sql.Date, so the caller's instance and this one are the
	 * same object.
	 */
	private Date transactionDate;
	/**
	 * Links the transaction to its employment; the employment itself holds no list of these
	 * transactions.
	 */
	private WearerEmployment wearerEmployment;
	private WEBUser webUser;
	private long workWorderNumber;

	/**
	 * Creates an unsaved transaction whose numbers start at 0 and whose references start as null.
	 */
	public WearerBudgetTransaction() {
		super();
	}

	public WearerBudgetTransaction(long id) {
		super(id);
	}

	public double getActualBudget() {
		return actualBudget;
	}

	public void setActualBudget(double actualBudget) {
		this.actualBudget = actualBudget;
	}

	public int getActualReserved() {
		return actualReserved;
	}

	public void setActualReserved(int actualReserved) {
		this.actualReserved = actualReserved;
	}

	public double getBudgetAdjustment() {
		return budgetAdjustment;
	}

	public void setBudgetAdjustment(double budgetAdjustment) {
		this.budgetAdjustment = budgetAdjustment;
	}

	public byte getOrigin() {
		return origin;
	}

	public void setOrigin(byte origin) {
		this.origin = origin;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getReservedAdjustment() {
		return reservedAdjustment;
	}

	public void setReservedAdjustment(int reservedAdjustment) {
		this.reservedAdjustment = reservedAdjustment;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setWorkWorderNumber(long workWorderNumber) {
		this.workWorderNumber = workWorderNumber;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public long getWorkWorderNumber() {
		return workWorderNumber;
	}

}
