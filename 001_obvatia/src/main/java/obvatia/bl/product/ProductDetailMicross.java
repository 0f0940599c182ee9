package obvatia.bl.product;

import java.io.Serializable;

public class ProductDetailMicross implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object amberWeight;
	private Object cleanLine;
	private int dryProgram;
	private Object overFlowLine;
	private Object overFlowLine2;
	private Object overWeight;
	private Object redWeight;
	private Object storageLine;

	public ProductDetailMicross()
	{
	}

	public Object getAmberWeight()
	{
		return amberWeight;
	}

	public Object getCleanLine()
	{
		return cleanLine;
	}

	public int getDryProgram()
	{
		return dryProgram;
	}

	public void setDryProgram(int dryProgram)
	{
		this.dryProgram = dryProgram;
	}

	public Object getOverFlowLine()
	{
		return overFlowLine;
	}

	public Object getOverFlowLine2()
	{
		return overFlowLine2;
	}

	public Object getOverWeight()
	{
		return overWeight;
	}

	public Object getRedWeight()
	{
		return redWeight;
	}

	public Object getStorageLine()
	{
		return storageLine;
	}
}
