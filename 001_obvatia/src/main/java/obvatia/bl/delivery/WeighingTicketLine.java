/*
 * Holds one weighing on a ticket: a container and its type, the department and distribution point
 * charged, and the weighing category. The weights are recorded as gross weight, tare weight and a
 * soil portion, with a decimals count for the weights. Each line carries a sequence number and
 * timestamp, and the line points back to its WeighingTicket. That back-reference is independent of
 * the ticket's own line list, so both sides must be set by the caller.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

/**
 * WeighingTicketLine entity.
 */
public class WeighingTicketLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Back-reference to the owning ticket; null until setWeighingTicket is called.
     */
    private WeighingTicket weighingTicket;

    private Container container;
    private ContainerType containerType;
    private Department department;
    private DistributionPoint distributionPoint;
    /**
     * Gross, tare and soil portion are stored as doubles defaulting to 0.0; no net weight is
     * computed in this class, so any gross minus tare is done elsewhere.
     */
    private double grossWeight;
    /**
     * Defaults to false; the class only stores the flag and does not itself skip any budget.
     */
    private boolean noDepartmentBudget;
    private double soilPortion;
    private double tareWeight;
    private WeighingCategory weighingCategory;
    /**
     * A String, so sequence numbers compare as text: "10" sorts before "9".
     */
    private String weighingSequenceNr;
    private Timestamp weighingTimestamp;
    /**
     * Only stored here; the class does not round the double weights to this many decimals.
     */
    private int weightDecimals;

    public WeighingTicketLine() {
        super();
    }

    public WeighingTicketLine(long id) {
        super(id);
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

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public boolean isNoDepartmentBudget() {
        return noDepartmentBudget;
    }

    public void setNoDepartmentBudget(boolean noDepartmentBudget) {
        this.noDepartmentBudget = noDepartmentBudget;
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

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public String getWeighingSequenceNr() {
        return weighingSequenceNr;
    }

    public void setWeighingSequenceNr(String weighingSequenceNr) {
        this.weighingSequenceNr = weighingSequenceNr;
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

    public WeighingTicket getWeighingTicket() {
        return weighingTicket;
    }

    public void setWeighingTicket(WeighingTicket weighingTicket) {
        this.weighingTicket = weighingTicket;
    }
}
