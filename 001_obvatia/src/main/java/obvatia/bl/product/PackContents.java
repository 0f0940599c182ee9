/*
 * Persistent row linking two Product references, pack and product, with a size definition, a
 * finishing method, an amount and an assembled quantity. It also holds validity dates, position,
 * row and sequence numbers, a location, a remark and a theoretical weight. Numbers start at 0,
 * flags false and references null. The alternatives are a raw list that is returned as stored, not
 * copied.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class PackContents extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ArrayList allPackContentsAlternative;
	/**
	 * A byte, so only -128 to 127 fit; this class does not interpret its values.
	 */
	private byte allowPackContents;
	private int amount;
	/**
	 * dateActive and dateInactive are stored independently, and nothing here orders them.
	 */
	private Date dateActive;
	private Date dateInactive;
	private FinishingMethod finishingMethod;
	private String location;
	/**
	 * Reached through getMTheoreticalWeight and setMTheoreticalWeight, so bean introspection names
	 * the property MTheoreticalWeight, because a second capital letter keeps the first one upper
	 * case.
	 */
	private double mTheoreticalWeight;
	/**
	 * pack and product are both of type Product, and setPack and setProduct fill them separately.
	 */
	private Product pack;
	/**
	 * packSequence is a short, from -32768 to 32767; an int cast to short wraps around, so 40000
	 * is stored as -25536.
	 */
	private short packSequence;
	private int positionNumber;
	private Product product;
	private int qtyAssembled;
	private String remark;
	private int rowNumber;
	private SizeDefinition sizeDefinition;
	private boolean uniquelyCoded;
	private short sequenceNumber;

	public PackContents()
	{
		super();
	}

	public PackContents(long id)
	{
		super(id);
	}

	public ArrayList getAllPackContentsAlternative()
	{
		return allPackContentsAlternative;
	}

	public void setAllPackContentsAlternative(ArrayList allPackContentsAlternative)
	{
		this.allPackContentsAlternative = allPackContentsAlternative;
	}

	public byte getAllowPackContents()
	{
		return allowPackContents;
	}

	public void setAllowPackContents(byte allowPackContents)
	{
		this.allowPackContents = allowPackContents;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public double getMTheoreticalWeight()
	{
		return mTheoreticalWeight;
	}

	public void setMTheoreticalWeight(double mTheoreticalWeight)
	{
		this.mTheoreticalWeight = mTheoreticalWeight;
	}

	public Product getPack()
	{
		return pack;
	}

	public void setPack(Product pack)
	{
		this.pack = pack;
	}

	public short getPackSequence()
	{
		return packSequence;
	}

	public void setPackSequence(short packSequence)
	{
		this.packSequence = packSequence;
	}

	public int getPositionNumber()
	{
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber)
	{
		this.positionNumber = positionNumber;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQtyAssembled()
	{
		return qtyAssembled;
	}

	public void setQtyAssembled(int qtyAssembled)
	{
		this.qtyAssembled = qtyAssembled;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getRowNumber()
	{
		return rowNumber;
	}

	public void setRowNumber(int rowNumber)
	{
		this.rowNumber = rowNumber;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isUniquelyCoded()
	{
		return uniquelyCoded;
	}

	public void setUniquelyCoded(boolean uniquelyCoded)
	{
		this.uniquelyCoded = uniquelyCoded;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
