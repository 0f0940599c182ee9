/*
 * Carries a calculation price and a stock valuation method as a serializable pair, the same two
 * values that the document constructor of StockTransaction takes.
 */
package obvatia.bl.garment;

import java.io.Serializable;

/**
 * Stock Value DTO, a persistent object of the garment area.
 */
public class StockValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These default to 0.0 and 0 until set. The class has no key, since it is not a
	 * PersistentObject.
	 */
	private double calculationPrice;
	private int stockValuationMethod;

	public double getCalculationPrice() {
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice) {
		this.calculationPrice = calculationPrice;
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

}
