/*
 * Base persistent header that SoilCount and SoilTicket both extend, holding their soil lines,
 * count date, last delivery date and process business unit.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * SoilHeader entity.
 */
public class SoilHeader extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty raw ArrayList, so getAllSoilLines returns a list rather than null unless
     * null is set. The getter hands out this same list, so callers that add to it change the
     * header directly. No element type is enforced.
     */
    private ArrayList allSoilLines = new ArrayList();
    private Date countDate;
    private Date lastDeliveryDate;
    private BusinessUnit processBusinessUnit;

    public SoilHeader() {
        super();
    }

    public SoilHeader(long id) {
        super(id);
    }

    public ArrayList getAllSoilLines() {
        return allSoilLines;
    }

    public void setAllSoilLines(ArrayList allSoilLines) {
        this.allSoilLines = allSoilLines;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public Date getLastDeliveryDate() {
        return lastDeliveryDate;
    }

    public void setLastDeliveryDate(Date lastDeliveryDate) {
        this.lastDeliveryDate = lastDeliveryDate;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }
}
