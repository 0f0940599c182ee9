/*
 * Holds the settings of a wearer function for a customer: a code, web ordering value and mode, two
 * label layouts, a default dispense credit and inventories, an upper and lower quality grade,
 * wearer prices, an export code, a number and initial and annual budgets. It also links to a
 * Customer and to a pool Wearer. Every method stores or returns one field, except that the web
 * ordering value is narrowed from long to int when it is read.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Customer;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * Wearer Function, a persistent object of the garment area.
 */
public class WearerFunction extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as the IPOPrice interface, so any implementation may be stored; callers see only what
	 * that interface offers.
	 */
	private IPOPrice actualPrice;
	/**
	 * Stored as a long although the getter returns an int.
	 */
	private long allowOrderingViaWeb;
	private Customer customer;
	/**
	 * A separate int from allowOrderingViaWeb; setting one leaves the other unchanged.
	 */
	private int allowOrderingViaWebMode;
	private String code;
	private LabelLayout codeLabelLayout;
	private int defaultDispenseCredit;
	private ArrayList defaultInventories;
	/**
	 * A reference to a Wearer object; nothing here checks that wearer's own dummyForPool setting.
	 */
	private Wearer dummyForPoolWearer;
	/**
	 * Held as a long, so any leading zeros of a printed number are not kept.
	 */
	private long eANNumber;
	private String exportGDCode;
	private LabelLayout nameLabelLayout;
	/**
	 * The maximum and minimum grades are independent references, and nothing here checks that they
	 * form a valid range.
	 */
	private QualityGrade specialMaximumGrade;
	private QualityGrade specialMinimumGrade;
	/**
	 * Raw ArrayList returned by reference, so element types are unchecked and changes through the
	 * getter affect this function.
	 */
	private ArrayList wearerPrices;
	/**
	 * Both budget amounts are doubles, while WearerEmployment stores its budgets as ints.
	 */
	private double annualWearerBudget;
	private double initialWearerBudget;

	public WearerFunction() {
		super();
	}

	public WearerFunction(long id) {
		super(id);
	}

	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	/** 0 not allowed, 1 allowed, 2 allowed with approval. */
	public int getAllowOrderingViaWeb() {
		// The stored long is narrowed to int: the values 0 to 2 pass unchanged, while a value
		// beyond the int range would keep only its low 32 bits.
		return (int) allowOrderingViaWeb;
	}

	public int getAllowOrderingViaWebMode() {
		return allowOrderingViaWebMode;
	}

	public String getCode() {
		return code;
	}

	/** The customer whose wearers have the function. */
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public int getDefaultDispenseCredit() {
		return defaultDispenseCredit;
	}

	public ArrayList getDefaultInventories() {
		return defaultInventories;
	}

	public Wearer getDummyForPoolWearer() {
		return dummyForPoolWearer;
	}

	public long getEANNumber() {
		return eANNumber;
	}

	public String getExportGDCode() {
		return exportGDCode;
	}

	public void setExportGDCode(String exportGDCode) {
		this.exportGDCode = exportGDCode;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public QualityGrade getSpecialMaximumGrade() {
		return specialMaximumGrade;
	}

	public QualityGrade getSpecialMinimumGrade() {
		return specialMinimumGrade;
	}

	public ArrayList getWearerPrices() {
		return wearerPrices;
	}

	public double getAnnualWearerBudget() {
		return annualWearerBudget;
	}

	public double getInitialWearerBudget() {
		return initialWearerBudget;
	}

	public void setAnnualWearerBudget(double annualWearerBudget) {
		this.annualWearerBudget = annualWearerBudget;
	}

	public void setSpecialMinimumGrade(QualityGrade specialMinimumGrade) {
		this.specialMinimumGrade = specialMinimumGrade;
	}

	public void setAllowOrderingViaWeb(long allowOrderingViaWeb) {
		this.allowOrderingViaWeb = allowOrderingViaWeb;
	}

	public void setAllowOrderingViaWebMode(int allowOrderingViaWebMode) {
		this.allowOrderingViaWebMode = allowOrderingViaWebMode;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setDefaultDispenseCredit(int defaultDispenseCredit) {
		this.defaultDispenseCredit = defaultDispenseCredit;
	}

	public void setDummyForPoolWearer(Wearer dummyForPoolWearer) {
		this.dummyForPoolWearer = dummyForPoolWearer;
	}

	public void setEANNumber(long eANNumber) {
		this.eANNumber = eANNumber;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setSpecialMaximumGrade(QualityGrade specialMaximumGrade) {
		this.specialMaximumGrade = specialMaximumGrade;
	}

	public void setInitialWearerBudget(double initialWearerBudget) {
		this.initialWearerBudget = initialWearerBudget;
	}

}
