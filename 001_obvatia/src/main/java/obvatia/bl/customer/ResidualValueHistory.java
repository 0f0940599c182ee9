/*
 * Records one residual value calculation as a persistent snapshot. It holds when the calculation
 * was made and the inputs used: replacement price and its type, weeks in circulation and on stock,
 * washes, basis and calculation weeks. It also holds the resulting percentage and amount, linked
 * to the item, product, size, finishing method and currency. Nothing here recomputes the amount
 * from the percentage and price, so the fields keep whatever the writer calculated.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;

public class ResidualValueHistory extends PersistentObject
{
	/**
	 * Fixed at 1, so serialized records stay readable after compatible field changes; an
	 * incompatible change must raise it by hand.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Timestamp is held by reference, so changing the passed object later also changes this
	 * record.
	 */
	private Timestamp calculationDate;
	private int transactionType;
	private double residualValueAmount;
	private int baseCalculationWeeks;
	/**
	 * Both type fields are bytes here, while ResidualValueScheme keeps replacementPriceType as an
	 * int. Copying that value in needs a narrowing cast, and a value outside -128 to 127 would
	 * wrap.
	 */
	private byte replacementPriceType;
	private byte definitionType;
	private double replacementPrice;
	/**
	 * Filled from the scheme's calculation, this is on a 0 to 100 scale: determineResidualValue
	 * returns 100 for a new item and getCalculatedValue returns 75 for 75 percent.
	 */
	private double residualValuePercentage;
	private int calculationWeeks;
	private int weeksInCirc;
	private int weeksOnStock;
	/**
	 * year and week are separate ints with no range check, so a week is never validated against
	 * the weeks of that year.
	 */
	private int year;
	private int week;
	/**
	 * If filled from ResidualValueScheme.getCalculationBasis, a value of 2 is the case where
	 * determineResidualValue takes washes as the age instead of weeks.
	 */
	private int calculationBasis;
	private UniqueItemLink uniqueItemLink;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	/**
	 * Resolves to Currency of this package, since no import names another Currency.
	 */
	private Currency currency;
	private int washes;

	public ResidualValueHistory()
	{
	}

	public ResidualValueHistory(long id)
	{
		super(id);
	}

	public Timestamp getCalculationDate()
	{
		return calculationDate;
	}

	public void setCalculationDate(Timestamp calculationDate)
	{
		this.calculationDate = calculationDate;
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public double getResidualValueAmount()
	{
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public int getBaseCalculationWeeks()
	{
		return baseCalculationWeeks;
	}

	public void setBaseCalculationWeeks(int baseCalculationWeeks)
	{
		this.baseCalculationWeeks = baseCalculationWeeks;
	}

	public byte getReplacementPriceType()
	{
		return replacementPriceType;
	}

	public void setReplacementPriceType(byte replacementPriceType)
	{
		this.replacementPriceType = replacementPriceType;
	}

	public byte getDefinitionType()
	{
		return definitionType;
	}

	public void setDefinitionType(byte definitionType)
	{
		this.definitionType = definitionType;
	}

	public double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public double getResidualValuePercentage()
	{
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage)
	{
		this.residualValuePercentage = residualValuePercentage;
	}

	public int getCalculationWeeks()
	{
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks)
	{
		this.calculationWeeks = calculationWeeks;
	}

	public int getWeeksInCirc()
	{
		return weeksInCirc;
	}

	public void setWeeksInCirc(int weeksInCirc)
	{
		this.weeksInCirc = weeksInCirc;
	}

	public int getWeeksOnStock()
	{
		return weeksOnStock;
	}

	public void setWeeksOnStock(int weeksOnStock)
	{
		this.weeksOnStock = weeksOnStock;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getCalculationBasis()
	{
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis)
	{
		this.calculationBasis = calculationBasis;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public int getWashes()
	{
		return washes;
	}

	public void setWashes(int washes)
	{
		this.washes = washes;
	}
}
