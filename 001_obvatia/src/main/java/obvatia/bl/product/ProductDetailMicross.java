/*
 * Mutable record, extending PersistentObject, that carries three double weights and five int line
 * or program settings for a product. Every field is read and written through its own getter and
 * setter, with no validation and no derived values.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductDetailMicross extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument constructor assigns nothing, so weights read as 0.0 and line numbers as 0
	 * until their setters run.
	 */
	private double amberWeight;
	private int cleanLine;
	private int dryProgram;
	private int overFlowLine;
	/**
	 * Stored and returned apart from overFlowLine; nothing keeps any order or difference between
	 * the two values.
	 */
	private int overFlowLine2;
	private double overWeight;
	private double redWeight;
	private int storageLine;

	public ProductDetailMicross()
	{
	}

	public double getAmberWeight()
	{
		return amberWeight;
	}

	public void setAmberWeight(double amberWeight)
	{
		this.amberWeight = amberWeight;
	}

	public int getCleanLine()
	{
		return cleanLine;
	}

	public void setCleanLine(int cleanLine)
	{
		this.cleanLine = cleanLine;
	}

	public int getDryProgram()
	{
		return dryProgram;
	}

	public void setDryProgram(int dryProgram)
	{
		this.dryProgram = dryProgram;
	}

	public int getOverFlowLine()
	{
		return overFlowLine;
	}

	public void setOverFlowLine(int overFlowLine)
	{
		this.overFlowLine = overFlowLine;
	}

	public int getOverFlowLine2()
	{
		return overFlowLine2;
	}

	public void setOverFlowLine2(int overFlowLine2)
	{
		this.overFlowLine2 = overFlowLine2;
	}

	public double getOverWeight()
	{
		return overWeight;
	}

	public void setOverWeight(double overWeight)
	{
		this.overWeight = overWeight;
	}

	public double getRedWeight()
	{
		return redWeight;
	}

	public void setRedWeight(double redWeight)
	{
		this.redWeight = redWeight;
	}

	public int getStorageLine()
	{
		return storageLine;
	}

	public void setStorageLine(int storageLine)
	{
		this.storageLine = storageLine;
	}
}
