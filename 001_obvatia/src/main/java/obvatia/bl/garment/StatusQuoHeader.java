/*
 * Describes one status quo: its date, type and subtype, year, month and week, a total quantity,
 * the process and invoice business units and the linked AbsLogProcessJob. SQWearer rows point here
 * through their statusQuoHeader, but the header holds no list of them, so totalQuantity is set
 * from outside rather than summed.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.plant.BusinessUnit;

/**
 * Status Quo Header, a persistent object of the garment area.
 */
public class StatusQuoHeader extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AbsLogProcessJob absLogProcessJob;
	/**
	 * Invoice and process units are separate references, so they can differ or be the same object.
	 */
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * Month, week and year are plain ints without range checks; an unset header reads 0 for each.
	 */
	private int month;
	private BusinessUnit processBusinessUnit;
	/**
	 * java.sql.Date is mutable and is stored and returned as the same object, so changing it
	 * through the getter changes this header's date.
	 */
	private Date statusQuoDate;
	private int statusQuoType;
	private int subType;
	private int totalQuantity;
	private int week;
	private int year;

	public StatusQuoHeader() {
		super();
	}

	public StatusQuoHeader(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Date getStatusQuoDate() {
		return statusQuoDate;
	}

	public void setStatusQuoDate(Date statusQuoDate) {
		this.statusQuoDate = statusQuoDate;
	}

	public int getStatusQuoType() {
		return statusQuoType;
	}

	public void setStatusQuoType(int statusQuoType) {
		this.statusQuoType = statusQuoType;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getTotalQuantity() {
		return totalQuantity;
	}

	public void setTotalQuantity(int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

}
