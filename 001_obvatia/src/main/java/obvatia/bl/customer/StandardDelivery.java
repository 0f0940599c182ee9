/*
 * Holds the settings of one standard delivery as a persistent object: its distribution point and
 * plant department, the transport article and how many of them, a sequence number, delivery and
 * correction flags, recalculation flags, and raw lists of stop route info and histories. The
 * accessors store and return values as given, with no checks, so null references and zero values
 * pass through unchanged. Lines are collected only through addStandardDeliveryLine, into a list
 * that exists from construction. Adding a line here leaves that line's own standardDelivery
 * reference untouched.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;

public class StandardDelivery extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw list whose element type is set only by what callers store in it. The getter and setter
	 * pass the same list reference, not a copy.
	 */
	private ArrayList stopRouteInfo;
	private TransportArticle transportArticle;
	private int allowRecalcPlannedData;
	/**
	 * Kept as a byte, so it holds at most 127. StandardDeliveryTableRowHelper boxes it as a Byte
	 * cell.
	 */
	private byte numberOfTransportArticles;
	private int linenReduction;
	private int consumptionDays;
	private WeighingCategory weighingCategory;
	private int combinedTransportationNr;
	/**
	 * Raw list shared by reference through its getter and setter, like stopRouteInfo.
	 */
	private ArrayList allStandardDeliveryHistories;
	private DistributionPoint distributionPoint;
	private Date lastPackingDate;
	private PlantDepartment plantDepartment;
	/**
	 * Also a byte (at most 127), shown as a Byte cell in StandardDeliveryTableRowHelper.
	 */
	private byte sequenceNumber;
	private boolean deliverSterile;
	private boolean cleanReturn;
	private boolean generatingZeroLines;
	private boolean correctShortages;
	private boolean correctOverDeliveries;
	private String truckLoadPosition;
	/**
	 * The same two recalculation flags also exist on StandardDeliveryLine, and nothing shown
	 * copies them between the delivery and its lines.
	 */
	private boolean recalculateMinStockQty;
	private boolean recalculateStdDeliveryQty;

	/**
	 * Leaves every field at its Java default (null, 0 or false), apart from the line list, which
	 * is always created.
	 */
	public StandardDelivery()
	{
	}

	public StandardDelivery(long id)
	{
		super(id);
	}

	public ArrayList getStopRouteInfo()
	{
		return stopRouteInfo;
	}

	public void setStopRouteInfo(ArrayList stopRouteInfo)
	{
		this.stopRouteInfo = stopRouteInfo;
	}

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public int getAllowRecalcPlannedData()
	{
		return allowRecalcPlannedData;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData)
	{
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public byte getNumberOfTransportArticles()
	{
		return numberOfTransportArticles;
	}

	public void setNumberOfTransportArticles(byte numberOfTransportArticles)
	{
		this.numberOfTransportArticles = numberOfTransportArticles;
	}

	public int getLinenReduction()
	{
		return linenReduction;
	}

	public void setLinenReduction(int linenReduction)
	{
		this.linenReduction = linenReduction;
	}

	public int getConsumptionDays()
	{
		return consumptionDays;
	}

	public void setConsumptionDays(int consumptionDays)
	{
		this.consumptionDays = consumptionDays;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public int getCombinedTransportationNr()
	{
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr)
	{
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public ArrayList getAllStandardDeliveryHistories()
	{
		return allStandardDeliveryHistories;
	}

	public void setAllStandardDeliveryHistories(ArrayList allStandardDeliveryHistories)
	{
		this.allStandardDeliveryHistories = allStandardDeliveryHistories;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Date getLastPackingDate()
	{
		return lastPackingDate;
	}

	public void setLastPackingDate(Date lastPackingDate)
	{
		this.lastPackingDate = lastPackingDate;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public byte getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isDeliverSterile()
	{
		return deliverSterile;
	}

	public void setDeliverSterile(boolean deliverSterile)
	{
		this.deliverSterile = deliverSterile;
	}

	public boolean isCleanReturn()
	{
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn)
	{
		this.cleanReturn = cleanReturn;
	}

	public boolean isGeneratingZeroLines()
	{
		return generatingZeroLines;
	}

	public void setGeneratingZeroLines(boolean generatingZeroLines)
	{
		this.generatingZeroLines = generatingZeroLines;
	}

	public boolean isCorrectShortages()
	{
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages)
	{
		this.correctShortages = correctShortages;
	}

	public boolean isCorrectOverDeliveries()
	{
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries)
	{
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public String getTruckLoadPosition()
	{
		return truckLoadPosition;
	}

	public void setTruckLoadPosition(String truckLoadPosition)
	{
		this.truckLoadPosition = truckLoadPosition;
	}

	public boolean isRecalculateMinStockQty()
	{
		return recalculateMinStockQty;
	}

	public void setRecalculateMinStockQty(boolean recalculateMinStockQty)
	{
		this.recalculateMinStockQty = recalculateMinStockQty;
	}

	public boolean isRecalculateStdDeliveryQty()
	{
		return recalculateStdDeliveryQty;
	}

	public void setRecalculateStdDeliveryQty(boolean recalculateStdDeliveryQty)
	{
		this.recalculateStdDeliveryQty = recalculateStdDeliveryQty;
	}

	// the lines of the standard delivery
	private ArrayList<StandardDeliveryLine> allStandardDeliveryLines = new ArrayList<StandardDeliveryLine>();

	/**
	 * Appends in call order and accepts null and duplicates, because the list does no checking.
	 */
	public void addStandardDeliveryLine(StandardDeliveryLine line)
	{
		allStandardDeliveryLines.add(line);
	}
}
