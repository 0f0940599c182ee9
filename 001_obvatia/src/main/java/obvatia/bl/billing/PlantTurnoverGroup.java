package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * PlantTurnoverGroup entity.
 */
public class PlantTurnoverGroup extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private TurnoverGroup turnoverGroup;

    public PlantTurnoverGroup() {
        super();
    }

    public PlantTurnoverGroup(long id) {
        super(id);
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
