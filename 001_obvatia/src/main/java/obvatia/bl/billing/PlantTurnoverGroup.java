/*
 * A persistent link from a plant to a turnover group, with plain getters and setters and no
 * checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * PlantTurnoverGroup entity.
 */
public class PlantTurnoverGroup extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Plant plant;
    private TurnoverGroup turnoverGroup;

    public PlantTurnoverGroup() {
        super();
    }

    /**
     * Passes the ID to PersistentObject; the other fields stay unset.
     */
    public PlantTurnoverGroup(long id) {
        super(id);
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
