/*
 * Stores a code with two day offsets and turns a production date into an expiration date and a
 * stock-expiration timestamp by adding those offsets through ABSUtil.
 */
package obvatia.bl.ors;

import java.util.Date;

import obvatia.bl.PersistentObjectDesc;
import obvatia.util.ABSUtil;

/**
 * How long a sterile OR pack stays usable: its expiration date and the date until which it may
 * stay in stock both follow from the day it is made.
 */
public class ExpirationCode extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private int expirationDays;
	private int stockExpirationDays;

	public ExpirationCode() {
		super();
	}

	/**
	 * Chains to the no-arg constructor first, so superclass setup runs before the ID is assigned.
	 */
	public ExpirationCode(long id) {
		this();
		setID(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getExpirationDays() {
		return expirationDays;
	}

	public void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	public int getStockExpirationDays() {
		return stockExpirationDays;
	}

	public void setStockExpirationDays(int stockExpirationDays) {
		this.stockExpirationDays = stockExpirationDays;
	}

	/** The day a pack made on the date expires. */
	public java.sql.Date getExpirationDate(Date date) {
		return ABSUtil.getDatePlusDays(date, expirationDays);
	}

	/** The last day a pack made on the date may stay in stock. */
	public java.sql.Timestamp getStockExpirationDate(Date date) {
		// getDatePlusDays returns a java.sql.Date, so its millisecond value is wrapped again as a
		// Timestamp; both date methods share that helper and differ only in which day offset they
		// add.
		return new java.sql.Timestamp(ABSUtil.getDatePlusDays(date, stockExpirationDays).getTime());
	}

}
