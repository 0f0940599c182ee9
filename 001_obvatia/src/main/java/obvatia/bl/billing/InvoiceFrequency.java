/*
 * Holds an invoice frequency and the calculations built on its number. A number below 100 counts
 * weeks and one from 100 up counts months, and periodLength turns the number into that count of
 * weeks or months. The public methods use periodLength to step dates by whole periods, to convert
 * a price from its price period to the invoice period, and to find the first day after the period
 * that holds a date. Only the two frequency numbers drive these calculations; the descriptions and
 * the weekly and monthly flags are plain data.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;
import obvatia.util.ABSUtil;
import java.util.Calendar;
import java.sql.Date;

/**
 * InvoiceFrequency entity.
 */
public class InvoiceFrequency extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private String custLanguageDescription;
    private String factoryDescription;
    private int invoiceFrequencyNumber;
    private boolean monthly;
    private int priceFrequencyNumber;
    private boolean weekly;

    public InvoiceFrequency() {
        super();
    }

    public InvoiceFrequency(long id) {
        super(id);
    }

    public String getCustLanguageDescription() {
        return custLanguageDescription;
    }

    public void setCustLanguageDescription(String custLanguageDescription) {
        this.custLanguageDescription = custLanguageDescription;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public int getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    }

    public boolean isMonthly() {
        return monthly;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    public int getPriceFrequencyNumber() {
        return priceFrequencyNumber;
    }

    public void setPriceFrequencyNumber(int priceFrequencyNumber) {
        this.priceFrequencyNumber = priceFrequencyNumber;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    /**
     * Frequency numbers below 100 count weeks in tens (10 weekly, 40 four-weekly); from 100 on
     * they count months in tens (110 monthly, 130 quarterly); the longer ones as the invoice job
     * schedules them (50 8 weeks, 60 12, 65 16, 70 26, 80 52 weeks; 170 yearly).
     */
    private static boolean isMonthBased(int frequencyNumber) {
        return frequencyNumber >= 100;
    }

    /**
     * The listed numbers map straight to their length; any other number is divided by ten after
     * taking 100 off month-based ones, so 40 gives 4 weeks and 130 gives 3 months, while 100, 105
     * or 5 would give 0 and are raised to 1.
     */
    private static int periodLength(int frequencyNumber) {
        switch (frequencyNumber) {
            case 50: return 8;
            case 60: return 12;
            case 65: return 16;
            case 70: return 26;
            case 80: return 52;
            case 170: case 171: return 12;
        }
        int n = (isMonthBased(frequencyNumber) ? frequencyNumber - 100 : frequencyNumber) / 10;
        return n < 1 ? 1 : n;
    }

    /**
     * Weeks or months covered by one invoice period.
     */
    public int getNoOfWeekOrMonthInInvoicePeriod() {
        return periodLength(getInvoiceFrequencyNumber());
    }

    /**
     * The date the given number of invoice periods after (or before, when negative) the date.
     */
    public Date getNextDateForFrequency(Date date, int periods) {
        // Frequency 105 steps by 15 days; every other number steps by whole weeks or months.
        if (getInvoiceFrequencyNumber() == 105) // every 15 days
            return ABSUtil.getDatePlusDays(date, 15 * periods);
        // For example, frequency 40 with 2 periods moves 8 weeks, and 130 with -1 period moves 3
        // months back.
        int n = getNoOfWeekOrMonthInInvoicePeriod() * periods;
        return isMonthBased(getInvoiceFrequencyNumber()) ? ABSUtil.getDatePlusMonths(date, n) : ABSUtil.getDatePlusWeeks(date, n);
    }

    /**
     * A price given per price period, converted to one invoice period.
     */
    public Double calculatePrice(Double price) {
        if (price == null) return null;
        // Without a price frequency (0 or below) the invoice frequency is used, so the ratio is 1
        // and the price is returned unchanged.
        int priceNumber = getPriceFrequencyNumber() > 0 ? getPriceFrequencyNumber() : getInvoiceFrequencyNumber();
        // Months are turned into weeks at 52/12 (about 4.33) so different kinds can be compared. A
        // weekly price of 100 invoiced monthly becomes about 433.33, and a monthly price of 120
        // invoiced four-weekly becomes about 110.77. Frequency 105 counts as one month here, not
        // 15 days.
        double invoiceWeeks = periodLength(getInvoiceFrequencyNumber()) * (isMonthBased(getInvoiceFrequencyNumber()) ? 52.0 / 12.0 : 1.0);
        double priceWeeks = periodLength(priceNumber) * (isMonthBased(priceNumber) ? 52.0 / 12.0 : 1.0);
        return Double.valueOf(price.doubleValue() * invoiceWeeks / priceWeeks);
    }

    /**
     * Weekly-based frequencies keep their number; month-based ones count as four weeks per month.
     */
    public static int getInvoiceFrequencyWeeklyN_Monthly4_Weekly(int frequencyNumber) {
        // For example, 130 (three months) gives 3 × 40 = 120, 170 gives 12 × 40 = 480, and 40
        // stays 40.
        return isMonthBased(frequencyNumber) ? periodLength(frequencyNumber) * 40 : frequencyNumber;
    }

    /**
     * The first day after the invoice period that holds the date: the next Monday after the
     * weeks of the period, or the first day of the next block of months, counted from the
     * financial year start month when the cluster uses one.
     */
    public static Date getDefaultCutOffDateForInvoicePerActivity(Date date, int frequencyNumber, boolean financialYear,
            int yearStartMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int n = periodLength(frequencyNumber);
        if (!isMonthBased(frequencyNumber)) {
            // The week number is made zero-based, so blocks of n weeks start at week 1. With n = 4
            // and week 6, week is 5, 5 % 4 is 1 and weeksLeft is 2, so the result is two weeks
            // after the day getNextDayAfterDate gives for 1.
            int week = cal.get(Calendar.WEEK_OF_YEAR) - 1;
            int weeksLeft = n - (week % n) - 1;
            return ABSUtil.getDatePlusWeeks(ABSUtil.getNextDayAfterDate(date, 1), weeksLeft);
        }
        // The start month is 1-based while Calendar months are 0-based, hence the minus one;
        // without a financial year the blocks start in January.
        int startMonth = financialYear ? yearStartMonth - 1 : 0;
        int month = cal.get(Calendar.MONTH);
        // The double modulo keeps the offset from 0 to 11 when the date's month lies before the
        // start month. For example, February (1) with a start in March (2) gives 10; with
        // three-month blocks, 10 % 3 is 1, so the result is 2 months later, the first of April.
        int offset = ((month - startMonth) % 12 + 12) % 12;
        int monthsLeft = n - (offset % n);
        // Moving to the first of the month before adding months avoids clipping to a shorter
        // month's last day.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthsLeft);
        return new Date(cal.getTimeInMillis());
    }
}
