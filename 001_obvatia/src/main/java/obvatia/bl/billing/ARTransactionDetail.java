/*
 * Splits an AR transaction over a business unit and a turnover group, holding the amount both as
 * is and in the plant's currency. It only has fields with accessors and does no conversion.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * ARTransactionDetail entity.
 */
public class ARTransactionDetail extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The two amounts are set separately; nothing here converts one into the other or checks that
     * they agree.
     */
    private double amount;
    private double amountInPlantCurrency;
    private ARTransaction artransaction;
    /**
     * Business unit and turnover group are independent links; either can be left null.
     */
    private BusinessUnit businessUnit;
    private TurnoverGroup turnoverGroup;

    public ARTransactionDetail() {
        super();
    }

    public ARTransactionDetail(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountInPlantCurrency() {
        return amountInPlantCurrency;
    }

    public void setAmountInPlantCurrency(double amountInPlantCurrency) {
        this.amountInPlantCurrency = amountInPlantCurrency;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
