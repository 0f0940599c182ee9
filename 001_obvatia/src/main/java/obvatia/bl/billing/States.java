package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * States entity.
 */
public class States extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private boolean splitTaxOnInvoice;
    private TurnoverGroup turnoverGroup;

    public States() {
        super();
    }

    public States(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSplitTaxOnInvoice() {
        return splitTaxOnInvoice;
    }

    public void setSplitTaxOnInvoice(boolean splitTaxOnInvoice) {
        this.splitTaxOnInvoice = splitTaxOnInvoice;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
