/*
 * Holds one line of a standard delivery: its product list and season, active dates, quantities,
 * stock limits, renewal and conversion data, and lists of amounts, amount details and temporary
 * stops. Beyond the accessors it answers date questions. isActive tests the active window,
 * findStop and its wrappers search the temporary delivery stops by week, year-week or date, and
 * getFirstStopDate uses them to find where a stop begins. equalsOnUniqueIndex matches lines by
 * product list, season and location, and getDeliveryRentWeeksInRange lists the weeks that the
 * delivery scheme visits. Every answer reads the fields at call time, and nothing is cached.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;

public class StandardDeliveryLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductListPerDistributionPoint productListPerDistrPoint;
	private StandardDelivery standardDelivery;
	private Date dateInactive;
	private Date dateActive;
	private Season season;
	private long productListPerCustomerID;
	/**
	 * Null until set or until addRelatedLine creates it on first use.
	 */
	private ArrayList allRelatedLines;
	private ArrayList allAmounts;
	/**
	 * Only findStop reads this list, and it casts each element to TemporaryDeliveryStop. Null
	 * means the line has no stops.
	 */
	private ArrayList temporaryDeliveryStops;
	/**
	 * When null, getDeliveryRentWeeksInRange treats every week as a delivery week.
	 */
	private CustomerDeliverySchemePerWeek deliveryScheme;
	private ArrayList allDeliveryWeeksPerYear;
	private ProductListPerCustomer productListPerCustomer;
	private int dateActiveWeek;
	private int noShifts;
	private int rqaDTO;
	private String location;
	private String remarkForPackingInstructions;
	private int fixedRentQuantity;
	private int qtyFreeOfCharge;
	private int freeQtyFrequency;
	private boolean averageBasedStandard;
	private boolean renewal;
	private Date renewalStartDate;
	private Date renewalEndDate;
	private long renewalStandardDeliveryLineID;
	private int invFreqNo;
	private boolean renewalDone;
	private int sdlDetailsQty;
	private boolean recalculateStdDeliveryQty;
	private boolean recalculateMinStockQty;
	/**
	 * Boxed, so unlike the int fields it can be null. Callers that unbox it must check for null
	 * first.
	 */
	private Integer minStockQty;
	private Integer maxStockQty;
	private WEBUser webUser;
	private int qtyFirstDelivery;
	/**
	 * Separate from temporaryDeliveryStops; the stop searches never read it.
	 */
	private ArrayList temporaryRentStops;
	/**
	 * Null until set. getAllAmountsDetails(int) returns an empty list in that case.
	 */
	private ArrayList<StandardDeliveryAmntDetails> allAmountsDetails;
	private String phaseInProductCode;
	private Date prodConversionStartDate;
	private String phaseOutProductCode;
	private int changeFlags;
	private int totalNoShifts;
	private Date nextDeliveryDate;

	public StandardDeliveryLine()
	{
	}

	public StandardDeliveryLine(long id)
	{
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistrPoint()
	{
		return productListPerDistrPoint;
	}

	public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint)
	{
		this.productListPerDistrPoint = productListPerDistrPoint;
	}

	public StandardDelivery getStandardDelivery()
	{
		return standardDelivery;
	}

	public void setStandardDelivery(StandardDelivery standardDelivery)
	{
		this.standardDelivery = standardDelivery;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Season getSeason()
	{
		return season;
	}

	public void setSeason(Season season)
	{
		this.season = season;
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public ArrayList getAllRelatedLines()
	{
		return allRelatedLines;
	}

	public void setAllRelatedLines(ArrayList allRelatedLines)
	{
		this.allRelatedLines = allRelatedLines;
	}

	public ArrayList getAllAmounts()
	{
		return allAmounts;
	}

	public void setAllAmounts(ArrayList allAmounts)
	{
		this.allAmounts = allAmounts;
	}

	public ArrayList getTemporaryDeliveryStops()
	{
		return temporaryDeliveryStops;
	}

	public void setTemporaryDeliveryStops(ArrayList temporaryDeliveryStops)
	{
		this.temporaryDeliveryStops = temporaryDeliveryStops;
	}

	public CustomerDeliverySchemePerWeek getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(CustomerDeliverySchemePerWeek deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
	}

	public ArrayList getAllDeliveryWeeksPerYear()
	{
		return allDeliveryWeeksPerYear;
	}

	public void setAllDeliveryWeeksPerYear(ArrayList allDeliveryWeeksPerYear)
	{
		this.allDeliveryWeeksPerYear = allDeliveryWeeksPerYear;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getDateActiveWeek()
	{
		return dateActiveWeek;
	}

	public void setDateActiveWeek(int dateActiveWeek)
	{
		this.dateActiveWeek = dateActiveWeek;
	}

	public int getNoShifts()
	{
		return noShifts;
	}

	public void setNoShifts(int noShifts)
	{
		this.noShifts = noShifts;
	}

	public int getRqaDTO()
	{
		return rqaDTO;
	}

	public void setRqaDTO(int rqaDTO)
	{
		this.rqaDTO = rqaDTO;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getRemarkForPackingInstructions()
	{
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions)
	{
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public int getFixedRentQuantity()
	{
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(int fixedRentQuantity)
	{
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public int getQtyFreeOfCharge()
	{
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge)
	{
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getFreeQtyFrequency()
	{
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency)
	{
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public boolean isAverageBasedStandard()
	{
		return averageBasedStandard;
	}

	public void setAverageBasedStandard(boolean averageBasedStandard)
	{
		this.averageBasedStandard = averageBasedStandard;
	}

	public boolean isRenewal()
	{
		return renewal;
	}

	public void setRenewal(boolean renewal)
	{
		this.renewal = renewal;
	}

	public Date getRenewalStartDate()
	{
		return renewalStartDate;
	}

	public void setRenewalStartDate(Date renewalStartDate)
	{
		this.renewalStartDate = renewalStartDate;
	}

	public Date getRenewalEndDate()
	{
		return renewalEndDate;
	}

	public void setRenewalEndDate(Date renewalEndDate)
	{
		this.renewalEndDate = renewalEndDate;
	}

	public long getRenewalStandardDeliveryLineID()
	{
		return renewalStandardDeliveryLineID;
	}

	public void setRenewalStandardDeliveryLineID(long renewalStandardDeliveryLineID)
	{
		this.renewalStandardDeliveryLineID = renewalStandardDeliveryLineID;
	}

	public void setInvFreqNo(int invFreqNo)
	{
		this.invFreqNo = invFreqNo;
	}

	public void setRenewalDone(boolean renewalDone)
	{
		this.renewalDone = renewalDone;
	}

	public void setSdlDetailsQty(int sdlDetailsQty)
	{
		this.sdlDetailsQty = sdlDetailsQty;
	}

	public boolean isRecalculateStdDeliveryQty()
	{
		return recalculateStdDeliveryQty;
	}

	public void setRecalculateStdDeliveryQty(boolean recalculateStdDeliveryQty)
	{
		this.recalculateStdDeliveryQty = recalculateStdDeliveryQty;
	}

	public boolean isRecalculateMinStockQty()
	{
		return recalculateMinStockQty;
	}

	public void setRecalculateMinStockQty(boolean recalculateMinStockQty)
	{
		this.recalculateMinStockQty = recalculateMinStockQty;
	}

	public Integer getMinStockQty()
	{
		return minStockQty;
	}

	public void setMinStockQty(Integer minStockQty)
	{
		this.minStockQty = minStockQty;
	}

	public Integer getMaxStockQty()
	{
		return maxStockQty;
	}

	public void setMaxStockQty(Integer maxStockQty)
	{
		this.maxStockQty = maxStockQty;
	}

	public WEBUser getWebUser()
	{
		return webUser;
	}

	public void setWebUser(WEBUser webUser)
	{
		this.webUser = webUser;
	}

	public void setQtyFirstDelivery(int qtyFirstDelivery)
	{
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public ArrayList getTemporaryRentStops()
	{
		return temporaryRentStops;
	}

	public void setTemporaryRentStops(ArrayList temporaryRentStops)
	{
		this.temporaryRentStops = temporaryRentStops;
	}

	public void setAllAmountsDetails(ArrayList<StandardDeliveryAmntDetails> allAmountsDetails)
	{
		this.allAmountsDetails = allAmountsDetails;
	}

	public void setPhaseInProductCode(String phaseInProductCode)
	{
		this.phaseInProductCode = phaseInProductCode;
	}

	public void setProdConversionStartDate(Date prodConversionStartDate)
	{
		this.prodConversionStartDate = prodConversionStartDate;
	}

	public void setPhaseOutProductCode(String phaseOutProductCode)
	{
		this.phaseOutProductCode = phaseOutProductCode;
	}

	public int getChangeFlags()
	{
		return changeFlags;
	}

	public void setChangeFlags(int changeFlags)
	{
		this.changeFlags = changeFlags;
	}

	public void setTotalNoShifts(int totalNoShifts)
	{
		this.totalNoShifts = totalNoShifts;
	}

	public void setNextDeliveryDate(Date nextDeliveryDate)
	{
		this.nextDeliveryDate = nextDeliveryDate;
	}

	/**
	 * Same line of the standard delivery: the same product list per distribution point, season
	 * and location.
	 */
	public boolean equalsOnUniqueIndex(StandardDeliveryLine other)
	{
		if (other == null)
			return false;
		// A missing product list or season counts as ID 0 and a missing location as "", so two
		// lines that both lack a season match. A season whose getID is 0 matches a missing season
		// too.
		long pd1 = (productListPerDistrPoint == null) ? 0 : productListPerDistrPoint.getID();
		long pd2 = (other.getProductListPerDistrPoint() == null) ? 0 : other.getProductListPerDistrPoint().getID();
		long s1 = (season == null) ? 0 : season.getID();
		long s2 = (other.getSeason() == null) ? 0 : other.getSeason().getID();
		String l1 = (location == null) ? "" : location;
		String l2 = (other.getLocation() == null) ? "" : other.getLocation();
		// All three keys must agree. For example, the same product list and season with locations
		// "A" and null do not match.
		return pd1 == pd2 && s1 == s2 && l1.equals(l2);
	}

	public boolean isActive(Date date)
	{
		// A null date never counts as active.
		if (date == null)
			return false;
		// Both bounds are inclusive: a line whose dateActive or dateInactive is D is active on D.
		// A null bound leaves that side open. after and before compare millisecond values, so any
		// time part also counts.
		if (dateActive != null && dateActive.after(date))
			return false;
		return dateInactive == null || !dateInactive.before(date);
	}

	public void addRelatedLine(StandardDeliveryLine line)
	{
		// The list is created on first use, so getAllRelatedLines returns null until a line is
		// added or a list is set.
		if (allRelatedLines == null)
			allRelatedLines = new ArrayList();
		allRelatedLines.add(line);
	}

	public ArrayList<StandardDeliveryAmntDetails> getAllAmountsDetails()
	{
		return allAmountsDetails;
	}

	/**
	 * The amount details of one day of the week (1..7).
	 */
	public ArrayList getAllAmountsDetails(int dayNr)
	{
		// Builds a new list on every call, so changing the result does not change the line. The
		// detail objects themselves are shared.
		ArrayList result = new ArrayList();
		if (allAmountsDetails == null)
			return result;
		for (Object o : allAmountsDetails)
		{
			StandardDeliveryAmntDetails d = (StandardDeliveryAmntDetails) o;
			// The code enforces no day range; any dayID equal to dayNr matches. For example, dayNr
			// 3 picks every detail built with day 3.
			if (d.getDayID() == dayNr)
				result.add(d);
		}
		return result;
	}

	/**
	 * Each constant selects one branch of findStop. A stop also needs its own matching flag to be
	 * considered for that kind.
	 */
	private static final int STOP_WEEK = 1;
	private static final int STOP_YEARWEEK = 2;
	private static final int STOP_DATE = 3;

	/**
	 * The temporary stop of the given kind that holds the date: a week stop holds the same week
	 * numbers every year, a year-week stop the weeks from its start to its end date, a date stop
	 * the days from its start to its end date.
	 */
	private TemporaryDeliveryStop findStop(Date date, int kind)
	{
		// Returns null when the line has no stop list or no date is given.
		if (temporaryDeliveryStops == null || date == null)
			return null;
		// Returns the first match in list order. Year-week and date stops without a start date are
		// skipped. A stop with several flags set can be found by more than one kind.
		for (Object o : temporaryDeliveryStops)
		{
			TemporaryDeliveryStop tds = (TemporaryDeliveryStop) o;
			if (kind == STOP_WEEK && tds.isTempRentStopWeek())
			{
				int week = ABSUtil.getWeekNumber(date);
				int start = tds.getTemporaryStopStartWeek(), end = tds.getTemporaryStopEndWeek();
				// When start is greater than end, the range wraps over the year end. For example,
				// start 50 and end 3 matches week 2 and week 51 but not week 10. A range of 10..12
				// is a plain inclusive range.
				if (start <= end ? week >= start && week <= end : week >= start || week <= end)
					return tds;
			}
			else if (kind == STOP_YEARWEEK && tds.isTempRentStopYearWeek() && tds.getStartDate() != null)
			{
				// Packs year and week into one comparable number, year * 100 + week, with the year
				// taken from ABSUtil.getYearNumberOfWeek. Year 1 week 52 gives 152, which sorts
				// before year 2 week 1, which gives 201.
				int yw = ABSUtil.getYearNumberOfWeek(date) * 100 + ABSUtil.getWeekNumber(date);
				int from = ABSUtil.getYearNumberOfWeek(tds.getStartDate()) * 100 + ABSUtil.getWeekNumber(tds.getStartDate());
				// A missing end date leaves the stop open with no end.
				int to = (tds.getEndDate() == null) ? Integer.MAX_VALUE
						: ABSUtil.getYearNumberOfWeek(tds.getEndDate()) * 100 + ABSUtil.getWeekNumber(tds.getEndDate());
				if (yw >= from && yw <= to)
					return tds;
			}
			else if (kind == STOP_DATE && tds.isTempStopRentForDate() && tds.getStartDate() != null)
			{
				// Inclusive at both ends: a stop from D1 to D2 holds both D1 and D2. A null end
				// date holds every later date.
				if (!tds.getStartDate().after(date) && (tds.getEndDate() == null || !tds.getEndDate().before(date)))
					return tds;
			}
		}
		// No stop of that kind holds the date.
		return null;
	}

	/**
	 * Each getter fixes the kind passed to findStop, and the has methods below only test the
	 * result for null.
	 */
	public TemporaryDeliveryStop getWeekStop(Date date)
	{
		return findStop(date, STOP_WEEK);
	}

	public TemporaryDeliveryStop getYearWeekStop(Date date)
	{
		return findStop(date, STOP_YEARWEEK);
	}

	public TemporaryDeliveryStop getDateStop(Date date)
	{
		return findStop(date, STOP_DATE);
	}

	public boolean hasWeekStop(Date date)
	{
		return getWeekStop(date) != null;
	}

	public boolean hasYearWeekStop(Date date)
	{
		return getYearWeekStop(date) != null;
	}

	public boolean hasDateStop(Date date)
	{
		return getDateStop(date) != null;
	}

	/**
	 * The first date of the stop that holds the date, or null when no stop holds it.
	 */
	public Date getFirstStopDate(Date date)
	{
		// A date stop is checked first, then a year-week stop, whose stored start date is returned
		// as is. A week stop is consulted only when neither of those holds the date.
		TemporaryDeliveryStop tds = getDateStop(date);
		if (tds == null)
			tds = getYearWeekStop(date);
		if (tds != null)
			return tds.getStartDate();
		tds = getWeekStop(date);
		if (tds == null)
			return null;
		// a week stop starts on the first day of its start week in the year of the date
		Date d = date;
		// Steps back one day at a time until the week is no later than the start week and the ABS
		// day of the week is 1. For a stop over weeks 10..12 and a date on day 4 of week 11, it
		// walks back to day 1 of week 10.
		while (ABSUtil.getWeekNumber(d) > tds.getTemporaryStopStartWeek() || ABSUtil.getABSDayOfWeek(d) > 1)
			d = ABSUtil.getDatePlusDays(d, -1);
		return d;
	}

	/**
	 * The weeks startWeek..endWeek of the year in which the line delivers (its delivery scheme
	 * visits that week), as year * 100 + week.
	 */
	public ArrayList getDeliveryRentWeeksInRange(int year, int startWeek, int endWeek)
	{
		// The range is inclusive, and a startWeek greater than endWeek gives an empty list.
		ArrayList result = new ArrayList();
		for (int week = startWeek; week <= endWeek; week++)
		{
			// DeliverySchemeProcedures.isWeekDeliveryWeek decides each week from the scheme's
			// frequency and offset week.
			if (deliveryScheme == null
					|| DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, deliveryScheme.getFrequency(), deliveryScheme.getOffsetWeek()))
				result.add(Integer.valueOf(year * 100 + week));
		}
		return result;
	}
}
