/*
 * Persistent record of one container on a packing note: the container and its type, gross and tare
 * weights, price and amount, tax group, and weighing data. It names its note only by the plain id
 * packingNoteID, not by an object reference. PackingNote.addPackingNoteContainer puts such objects
 * into the note's raw container list without filling that id, so a caller sets it separately.
 * Every accessor stores or returns its field unchanged, and numbers default to 0, references to
 * null.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

/**
 * PackingNoteContainer entity.
 */
public class PackingNoteContainer extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * amount and price are doubles with binary rounding; for example 0.1 * 3 gives
     * 0.30000000000000004, so compare them with a tolerance.
     */
    private double amount;
    private String bagLabelIDCode;
    /**
     * container and containerType are separate references, each set on its own; nothing here
     * checks that they agree.
     */
    private Container container;
    private ContainerType containerType;
    /**
     * A flag with a get-prefixed accessor; JavaBeans introspection still names the property
     * createContainerScanAfterStore.
     */
    private boolean createContainerScanAfterStore;
    /**
     * Null until set, like weighingTimestamp; the two timestamps are independent of each other.
     */
    private Timestamp deliveryScanTimestamp;
    /**
     * No net weight is stored next to grossWeight and tareWeight, and nothing here checks gross
     * against tare.
     */
    private double grossWeight;
    /**
     * 0 until set; addPackingNoteContainer on the note does not fill it.
     */
    private long packingNoteID;
    private double price;
    /**
     * A short, so it goes up to 32767, while PackingNote keeps its own sequence as a byte.
     */
    private short sequenceNumber;
    private double soilPortion;
    private double tareWeight;
    private String taxGroupCode;
    private WeighingCategory weighingCategory;
    /**
     * A String rather than a number, so leading zeros survive: "007" stays "007" instead of
     * becoming 7.
     */
    private String weighingSequencenr;
    private Timestamp weighingTimestamp;
    /**
     * Kept as an int next to the double weights, which are not rounded here; applying the decimal
     * count is up to whoever reads them.
     */
    private int weightDecimals;

    public PackingNoteContainer() {
        super();
    }

    public PackingNoteContainer(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getBagLabelIDCode() {
        return bagLabelIDCode;
    }

    public void setBagLabelIDCode(String bagLabelIDCode) {
        this.bagLabelIDCode = bagLabelIDCode;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public boolean getCreateContainerScanAfterStore() {
        return createContainerScanAfterStore;
    }

    public void setCreateContainerScanAfterStore(boolean createContainerScanAfterStore) {
        this.createContainerScanAfterStore = createContainerScanAfterStore;
    }

    public Timestamp getDeliveryScanTimestamp() {
        return deliveryScanTimestamp;
    }

    public void setDeliveryScanTimestamp(Timestamp deliveryScanTimestamp) {
        this.deliveryScanTimestamp = deliveryScanTimestamp;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public double getSoilPortion() {
        return soilPortion;
    }

    public void setSoilPortion(double soilPortion) {
        this.soilPortion = soilPortion;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    public void setTaxGroupCode(String taxGroupCode) {
        this.taxGroupCode = taxGroupCode;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public String getWeighingSequencenr() {
        return weighingSequencenr;
    }

    public void setWeighingSequencenr(String weighingSequencenr) {
        this.weighingSequencenr = weighingSequencenr;
    }

    public Timestamp getWeighingTimestamp() {
        return weighingTimestamp;
    }

    public void setWeighingTimestamp(Timestamp weighingTimestamp) {
        this.weighingTimestamp = weighingTimestamp;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }
}
