/*
 * Persistent record of one sort batch of a plant on a batch date. It holds its batch number, Day,
 * colour, times, status and garment counts, plus a reference to a SortBatchDefinition. Every
 * member is a plain field accessor with no derived values or checks. Several fields mirror those
 * of SortBatchDefinition but with other types, so any copying between the two has to convert them.
 */
package obvatia.bl.delivery;

import java.awt.Color;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;

/**
 * SortBatch entity.
 */
public class SortBatch extends PersistentObject {
    /**
     * Fixed serial version; changing it stops instances serialized earlier from being read back.
     */
    private static final long serialVersionUID = 1L;

    private Date batchDate;
    /**
     * A long here, while SortBatchDefinition.batchNumber is an int; copying a definition's number
     * into this field always fits, but the reverse may not.
     */
    private long batchNumber;
    private boolean byPasssorting;
    /**
     * closingTime and outscanTime are kept as plain strings; this class neither parses them nor
     * checks their format.
     */
    private String closingTime;
    /**
     * A java.awt.Color, whereas SortBatchDefinition holds its colour as a String; this class does
     * no conversion between them.
     */
    private Color color;
    private Day day;
    private String description;
    private Timestamp exportTime;
    /**
     * The four garment counts are set independently. Nothing keeps numberOfGarmentsTotal equal to
     * numberOfGarmentsInscan plus numberOfGarmentsNoInscan, so a batch can carry 10, 7 and 2 if
     * callers set them that way.
     */
    private long numberOfGarments;
    private long numberOfGarmentsInscan;
    private long numberOfGarmentsNoInscan;
    private long numberOfGarmentsTotal;
    private String outscanTime;
    private Plant plant;
    private boolean sharedBufferRail;
    private SortBatchDefinition sortBatchDefinition;
    /**
     * Plain int; the allowed values are not checked here.
     */
    private int status;

    public SortBatch() {
        super();
    }

    public SortBatch(long id) {
        super(id);
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * Read through a get prefix, unlike SortBatchDefinition.isByPasssorting, so code that moves
     * the flag between the two must use both names.
     */
    public boolean getByPasssorting() {
        return byPasssorting;
    }

    public void setByPasssorting(boolean byPasssorting) {
        this.byPasssorting = byPasssorting;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getExportTime() {
        return exportTime;
    }

    public void setExportTime(Timestamp exportTime) {
        this.exportTime = exportTime;
    }

    public long getNumberOfGarments() {
        return numberOfGarments;
    }

    public void setNumberOfGarments(long numberOfGarments) {
        this.numberOfGarments = numberOfGarments;
    }

    public long getNumberOfGarmentsInscan() {
        return numberOfGarmentsInscan;
    }

    public void setNumberOfGarmentsInscan(long numberOfGarmentsInscan) {
        this.numberOfGarmentsInscan = numberOfGarmentsInscan;
    }

    public long getNumberOfGarmentsNoInscan() {
        return numberOfGarmentsNoInscan;
    }

    public void setNumberOfGarmentsNoInscan(long numberOfGarmentsNoInscan) {
        this.numberOfGarmentsNoInscan = numberOfGarmentsNoInscan;
    }

    public long getNumberOfGarmentsTotal() {
        return numberOfGarmentsTotal;
    }

    public void setNumberOfGarmentsTotal(long numberOfGarmentsTotal) {
        this.numberOfGarmentsTotal = numberOfGarmentsTotal;
    }

    public String getOutscanTime() {
        return outscanTime;
    }

    public void setOutscanTime(String outscanTime) {
        this.outscanTime = outscanTime;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean getSharedBufferRail() {
        return sharedBufferRail;
    }

    public void setSharedBufferRail(boolean sharedBufferRail) {
        this.sharedBufferRail = sharedBufferRail;
    }

    public SortBatchDefinition getSortBatchDefinition() {
        return sortBatchDefinition;
    }

    public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition) {
        this.sortBatchDefinition = sortBatchDefinition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
