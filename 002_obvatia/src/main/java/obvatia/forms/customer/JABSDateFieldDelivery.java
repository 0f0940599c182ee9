/*
 * A date field that tells, for the customer, department and distribution point it is set to, which
 * days are delivery and visit days and which days have a moved-in stop, and which colour each day
 * gets. isDeliveryAndVisitDay picks one of three sources: the customer's stops for a year, the
 * server's next delivery date per day, or the customer's delivery schemes. Each source is read
 * lazily and cached until initializeDeliveryCalendarCache clears everything, which every changing
 * ID setter calls. The next and previous searches step one day at a time over those checks.
 * Pressing Enter or leaving the field reads the typed text, and a date change is passed on to the
 * date action listeners.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Date field for a delivery date: it knows the customer, department and distribution point the
 * date is for and tells which days are delivery and visit days (from the stops driven for the
 * customer when stops are checked, otherwise from the customer's delivery schemes) and on which
 * days a stop was moved in. What was read from the server is kept until the customer, department
 * or distribution point changes or the cache is initialized again.
 */
public class JABSDateFieldDelivery extends JABSDateField implements FocusListener {

	/** How many days the search for a next or previous delivery day goes. */
	private static final int MAX_SEARCH_DAYS = 366;

	/**
	 * Returned by getBackgroundColorForDay. The delivery colour wins over the moved-in colour
	 * because delivery is checked first.
	 */
	private static final Color COLOR_DELIVERY_DAY = new Color(204, 255, 204);
	private static final Color COLOR_MOVED_IN_DAY = new Color(255, 255, 204);
	private static final Color COLOR_NO_DELIVERY_DAY = new Color(255, 204, 204);

	/**
	 * -1 means not set. Any customerID <= 0 counts as no customer: every day is then a delivery
	 * day and no day has a move-in.
	 */
	protected long customerID = -1;
	protected long departmentID = -1;
	protected long distributionPointID = -1;
	/**
	 * Used only as a parameter of the stop query in getStops.
	 */
	protected long processingBusinessUnitID = -1;

	/**
	 * In isDeliveryAndVisitDay, checkStops is checked first, then garmentVisitDaysOnly, then
	 * onlyDepartmentDays with a department set. The delivery schemes are the fallback.
	 */
	protected boolean checkStops = false;
	protected boolean checkStopsWithoutDistributionPoint = false;
	protected boolean onlyDepartmentDays = false;
	protected boolean garmentVisitDaysOnly = false;

	private Customer customerInfo;
	/**
	 * Kept apart from customerInfo so that a null answer is cached too. Without it, a customer the
	 * server cannot give would be asked for again for every day of a search.
	 */
	private boolean customerInfoLoaded = false;
	/** Stops of the customer per year. */
	private HashMap stopsPerYear = new HashMap();
	/** Answers of the server per day (date as long) for department or garment delivery days. */
	private HashMap deliveryDaysFromServer = new HashMap();
	/** Told when the date changes. */
	private ArrayList dateActionListeners = new ArrayList();
	/** Told when the customer, the department or the delivery days of the field change. */
	private ArrayList deliveryDateListeners = new ArrayList();

	public JABSDateFieldDelivery() {
		super();
		this.addFocusListener(this);
		// Enter goes through the overridable componentActionPerformed rather than straight to
		// readText.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSDateFieldDelivery.this.componentActionPerformed(e);
			}
		});
	}

	/**
	 * Called when the field fires its action (Enter); the typed date is read.
	 */
	protected void componentActionPerformed(ActionEvent e) {
		this.readText();
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Leaving the field reads the typed date.
	 */
	public void focusLost(FocusEvent e) {
		this.readText();
	}

	/**
	 * The listener is told (an action event) whenever the date changes.
	 */
	public void addDateActionListener(ActionListener l) {
		this.dateActionListeners.add(l);
	}

	@Override
	protected void fireDateChanged(java.sql.Date oldDate, java.sql.Date newDate) {
		// The superclass is told first, then the listeners added here, all with the same
		// "dateChanged" event.
		super.fireDateChanged(oldDate, newDate);
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "dateChanged");
		// The list is copied, so a listener may add listeners while being told without breaking
		// the iteration.
		for (Iterator it = new ArrayList(this.dateActionListeners).iterator(); it.hasNext();) {
			((ActionListener) it.next()).actionPerformed(event);
		}
	}

	public void addDateChangeListener(obvatia.forms.customer.DateChangeListener l) {
		this.deliveryDateListeners.add(l);
	}

	public void setCustomerID(long customerID) {
		// Only a real change clears the cache. Listeners first get deliveryAndVisitDaysChanged
		// from initializeDeliveryCalendarCache, then customerIdChanged.
		if (this.customerID != customerID) {
			this.customerID = customerID;
			this.initializeDeliveryCalendarCache();
			for (Iterator it = new ArrayList(this.deliveryDateListeners).iterator(); it.hasNext();) {
				((obvatia.forms.customer.DateChangeListener) it.next()).customerIdChanged(customerID);
			}
		}
	}

	public void setDepartmentID(long departmentID) {
		if (this.departmentID != departmentID) {
			this.departmentID = departmentID;
			this.initializeDeliveryCalendarCache();
			for (Iterator it = new ArrayList(this.deliveryDateListeners).iterator(); it.hasNext();) {
				((obvatia.forms.customer.DateChangeListener) it.next()).departmentIdChanged(departmentID);
			}
		}
	}

	public void setDistributionPointID(long distributionPointID) {
		// The distribution point is a parameter of the stop query, so the cache is cleared.
		// Listeners get only deliveryAndVisitDaysChanged, with no ID notification.
		if (this.distributionPointID != distributionPointID) {
			this.distributionPointID = distributionPointID;
			this.initializeDeliveryCalendarCache();
		}
	}

	public long getDistributionPointID() {
		return this.distributionPointID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		if (this.processingBusinessUnitID != processingBusinessUnitID) {
			this.processingBusinessUnitID = processingBusinessUnitID;
			this.initializeDeliveryCalendarCache();
		}
	}

	/**
	 * The delivery days are the days with a stop on a route for the customer.
	 */
	public void setCheckStops(boolean checkStops) {
		// The cached stops do not depend on this flag, so nothing is cleared here.
		this.checkStops = checkStops;
	}

	/**
	 * The stops are checked for the customer only, whatever the distribution point.
	 */
	public void setCheckStopsWithoutDistributionPoint(boolean checkStopsWithoutDistributionPoint) {
		// This flag is passed to the stop query, so a change clears the cached stops.
		if (this.checkStopsWithoutDistributionPoint != checkStopsWithoutDistributionPoint) {
			this.checkStopsWithoutDistributionPoint = checkStopsWithoutDistributionPoint;
			this.initializeDeliveryCalendarCache();
		}
	}

	/**
	 * Without stops checked, the delivery days are those of the department (when one is set).
	 */
	public void setOnlyDepartmentDays(boolean onlyDepartmentDays) {
		this.onlyDepartmentDays = onlyDepartmentDays;
	}

	/**
	 * Without stops checked, the delivery days are the days garments are delivered.
	 */
	public void setGarmentVisitDaysOnly(boolean garmentVisitDaysOnly) {
		this.garmentVisitDaysOnly = garmentVisitDaysOnly;
	}

	/**
	 * Forgets the customer, department and distribution point and what was read for them.
	 */
	public void resetCustomerDepartmentAndDistributionPoint() {
		// The fields are set directly instead of through the setters. Listeners therefore get one
		// deliveryAndVisitDaysChanged and no customerIdChanged or departmentIdChanged. The
		// processing business unit is kept.
		this.customerID = -1;
		this.departmentID = -1;
		this.distributionPointID = -1;
		this.initializeDeliveryCalendarCache();
	}

	/**
	 * Forgets the stops and delivery schemes read, so they are read again when needed.
	 */
	public void initializeDeliveryCalendarCache() {
		// Listeners are told even when nothing was cached.
		this.customerInfo = null;
		this.customerInfoLoaded = false;
		this.stopsPerYear.clear();
		this.deliveryDaysFromServer.clear();
		for (Iterator it = new ArrayList(this.deliveryDateListeners).iterator(); it.hasNext();) {
			((obvatia.forms.customer.DateChangeListener) it.next()).deliveryAndVisitDaysChanged();
		}
	}

	/**
	 * The customer with its delivery schemes; null when no customer is set.
	 */
	protected Customer getCustomerInfo() {
		// No server call without a customer.
		if (this.customerID <= 0) {
			return null;
		}
		try {
			return ProxyAppServer.getInstance().getCustomerMgr().getCustomerAndDeliverySchemesForDateField(this.customerID);
		} catch (Exception ex) {
			// A failure is reported and gives null, which getCachedCustomerInfo keeps until the
			// cache is initialized again.
			ExceptionHandler.handle(ex);
		}
		return null;
	}

	private Customer getCachedCustomerInfo() {
		if (!this.customerInfoLoaded) {
			this.customerInfo = this.getCustomerInfo();
			this.customerInfoLoaded = true;
		}
		return this.customerInfo;
	}

	/**
	 * The stops of the customer driven in the year of the date.
	 */
	private ArrayList getStops(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// All stops of a year are fetched in one call and stored under that year. A search that
		// crosses into another year makes one more call.
		int year = cal.get(Calendar.YEAR);
		Integer key = Integer.valueOf(year);
		ArrayList stops = (ArrayList) this.stopsPerYear.get(key);
		if (stops == null) {
			try {
				stops = ProxyAppServer.getInstance().getContractMgr().getStatusFromStopsForDateField(this.distributionPointID, this.customerID, year,
						this.checkStopsWithoutDistributionPoint, this.processingBusinessUnitID);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			// A failed or empty answer is stored as an empty list. That year is not asked for
			// again, and every day in it then has no stop, until the cache is cleared.
			if (stops == null) {
				stops = new ArrayList();
			}
			this.stopsPerYear.put(key, stops);
		}
		return stops;
	}

	/**
	 * True when a stop for the customer is driven on the date: moved in (driven on another day
	 * than planned) or not.
	 */
	private boolean hasStop(java.util.Date date, boolean movedIn) {
		for (Iterator it = this.getStops(date).iterator(); it.hasNext();) {
			Stop stop = (Stop) it.next();
			// Only stops whose driving date matches the date count. Stops without a route control
			// or a driving date are skipped.
			if (stop.getRouteControl() == null || stop.getRouteControl().getDrivingDate() == null
					|| ABSUtil.compareSQLDates(stop.getRouteControl().getDrivingDate(), date) != 0) {
				continue;
			}
			java.util.Date originalDate = stop.getRouteControl().getOriginalDrivingDate();
			// A stop without an original driving date counts as not moved. A day with only
			// moved-in stops is therefore no delivery day but is a day with a move-in.
			boolean moved = originalDate != null && ABSUtil.compareSQLDates(originalDate, date) != 0;
			if (moved == movedIn) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when one of the customer's active delivery schemes delivers on the date.
	 */
	private boolean isDeliverySchemeDay(java.util.Date date) {
		Customer customer = this.getCachedCustomerInfo();
		if (customer == null || customer.getAllDeliverySchemes() == null) {
			return false;
		}
		// A scheme matches when it is active, its day number equals this weekday number, and
		// isWeekDeliveryWeek accepts the date's week and week year for the scheme's frequency and
		// offset week.
		int dayOfWeek = ABSUtil.getABSDayOfWeek(date);
		for (Iterator it = customer.getAllDeliverySchemes().iterator(); it.hasNext();) {
			CustomerDeliveryScheme scheme = (CustomerDeliveryScheme) it.next();
			if (scheme.isActive() && scheme.getDay() != null && scheme.getDay().getDayNumber() == dayOfWeek
					&& DeliverySchemeProcedures.isWeekDeliveryWeek(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date),
							scheme.getFrequency(), scheme.getOffsetWeek())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the server gives the date itself as the next delivery date of the department
	 * (or the customer), for garments when only garment visit days count.
	 */
	private boolean isServerDeliveryDay(java.util.Date date) {
		long lDate = ABSUtil.fromDateToLong(date);
		Long key = Long.valueOf(lDate);
		Boolean result = (Boolean) this.deliveryDaysFromServer.get(key);
		if (result == null) {
			boolean b = false;
			try {
				// The department is sent only when onlyDepartmentDays is set, otherwise -1. The
				// garment flag becomes LAST_DAY_FOR_GARMENTS or 0.
				long next = ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(lDate, this.customerID,
						this.onlyDepartmentDays ? this.departmentID : -1, this.garmentVisitDaysOnly ? CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS : 0, true);
				// The date is a delivery day only when the server's next delivery date from it is
				// the date itself.
				b = next > 0 && ABSUtil.compareSQLDates(ABSUtil.fromLongToDate(next), date) == 0;
				// the days before the next delivery date are none (all days, when there is none): known
				// from this one call, so that a search day by day does not ask the server for each day
				for (int i = 1; !b && i <= MAX_SEARCH_DAYS; i++) {
					long day = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(date, i));
					if (next > 0 && day >= next) {
						this.deliveryDaysFromServer.put(Long.valueOf(next), Boolean.TRUE);
						break;
					}
					this.deliveryDaysFromServer.put(Long.valueOf(day), Boolean.FALSE);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			result = Boolean.valueOf(b);
			this.deliveryDaysFromServer.put(key, result);
		}
		return result.booleanValue();
	}

	/**
	 * True when the customer is delivered and visited on the date; without a customer every day is.
	 */
	public boolean isDeliveryAndVisitDay(java.util.Date date) {
		// Date checks come before the source is chosen, so a null date is never a delivery day,
		// even without a customer.
		if (date == null) {
			return false;
		}
		if (this.customerID <= 0) {
			return true;
		}
		if (this.checkStops) {
			return this.hasStop(date, false);
		}
		// Department days count only with a department set. Otherwise, and when no flag is set,
		// the delivery schemes decide.
		if (this.garmentVisitDaysOnly || (this.onlyDepartmentDays && this.departmentID > 0)) {
			return this.isServerDeliveryDay(date);
		}
		return this.isDeliverySchemeDay(date);
	}

	/**
	 * True when the date of the field is a delivery and visit day.
	 */
	public boolean isDeliveryAndVisitDay() {
		// When getSQLDate gives null, the answer is false.
		return this.isDeliveryAndVisitDay(this.getSQLDate());
	}

	/**
	 * True when a stop of the customer was moved in to the date.
	 */
	public boolean isDayWithMoveIn(java.util.Date date) {
		// Moved-in stops are always read from the stops, whether or not checkStops is set.
		if (date == null || this.customerID <= 0) {
			return false;
		}
		return this.hasStop(date, true);
	}

	/**
	 * The first delivery and visit day or day with a moved-in stop after the date; the date itself
	 * when there is none within a year.
	 */
	public java.sql.Date getNextDeliveryOrMovedInDate(java.util.Date date) {
		if (date == null) {
			return null;
		}
		// Example: from a date whose next delivery day is three days later, the loop returns at
		// i=3. Each step may cause a server call for a year or a day not yet cached.
		for (int i = 1; i <= MAX_SEARCH_DAYS; i++) {
			java.sql.Date d = ABSUtil.getDatePlusDays(date, i);
			if (this.isDeliveryAndVisitDay(d) || this.isDayWithMoveIn(d)) {
				return d;
			}
		}
		// When nothing is found, the caller gets the same day back as a java.sql.Date, so it sees
		// no change.
		return new java.sql.Date(date.getTime());
	}

	/**
	 * The last delivery and visit day or day with a moved-in stop before the date; the date itself
	 * when there is none within a year.
	 */
	public java.sql.Date getPreviousDeliveryOrMovedInDate(java.util.Date date) {
		if (date == null) {
			return null;
		}
		for (int i = 1; i <= MAX_SEARCH_DAYS; i++) {
			// The same search backwards: i=1 is the day before the date.
			java.sql.Date d = ABSUtil.getDatePlusDays(date, -i);
			if (this.isDeliveryAndVisitDay(d) || this.isDayWithMoveIn(d)) {
				return d;
			}
		}
		return new java.sql.Date(date.getTime());
	}

	/**
	 * The last delivery and visit day before the date; the date itself when there is none within
	 * a year.
	 */
	public java.sql.Date getPreviousDeliveryAndVisitDate(java.util.Date date) {
		if (date == null) {
			return null;
		}
		for (int i = 1; i <= MAX_SEARCH_DAYS; i++) {
			java.sql.Date d = ABSUtil.getDatePlusDays(date, -i);
			// Unlike getPreviousDeliveryOrMovedInDate, days with only a moved-in stop are passed
			// over.
			if (this.isDeliveryAndVisitDay(d)) {
				return d;
			}
		}
		return new java.sql.Date(date.getTime());
	}

	/**
	 * The first delivery and visit day or day with a moved-in stop from today on.
	 */
	public java.sql.Date getFirstDeliveryAndVisitOrMovedInDate() {
		// Today is checked first, so it is returned itself when it qualifies. Only otherwise does
		// the search start from the day after.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		return this.isDeliveryAndVisitDay(today) || this.isDayWithMoveIn(today) ? today : this.getNextDeliveryOrMovedInDate(today);
	}

	/**
	 * The colour a day is shown in: delivery day, day with a moved-in stop, or neither.
	 */
	public Color getBackgroundColorForDay(java.util.Date date) {
		// A null date is neither a delivery day nor a day with a move-in, so it gets
		// COLOR_NO_DELIVERY_DAY.
		if (this.isDeliveryAndVisitDay(date)) {
			return COLOR_DELIVERY_DAY;
		}
		if (this.isDayWithMoveIn(date)) {
			return COLOR_MOVED_IN_DAY;
		}
		return COLOR_NO_DELIVERY_DAY;
	}
}
