package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;

/**
 * SoilCount entity.
 */
public class SoilCount extends SoilHeader {
    private static final long serialVersionUID = 1L;

    private ArrayList allSoilLines = new ArrayList();
    private BagTag bagTag;
    private int batchNumber;
    private Date countDate;
    private DistributionPoint distributionPoint;
    private Date lastDeliveryDate;
    private BusinessUnit processBusinessUnit;
    private Stop stop;

    public SoilCount() {
        super();
    }

    public SoilCount(long id) {
        super(id);
    }

    public ArrayList getAllSoilLines() {
        return allSoilLines;
    }

    public void setAllSoilLines(ArrayList allSoilLines) {
        this.allSoilLines = allSoilLines;
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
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

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
