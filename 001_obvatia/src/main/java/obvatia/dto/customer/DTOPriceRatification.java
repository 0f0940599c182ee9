/*
 * Describes a price awaiting ratification: the table name, its price id, the price, a start date
 * and a ratification start date. It is an empty Serializable bean filled through setters.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.util.Date;

public class DTOPriceRatification implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private long priceID;
    private double price;
    private Date startDate;
    /**
     * Set separately from startDate, and nothing here relates the two dates or checks their order.
     */
    private Date ratificationStartDate;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getPriceID() {
        return priceID;
    }

    public void setPriceID(long priceID) {
        this.priceID = priceID;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setRatificationStartDate(Date ratificationStartDate) {
        this.ratificationStartDate = ratificationStartDate;
    }

}
