/*
 * Carries a persistent object's id with a single active flag, which stays false until setActive is
 * called.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

public class DTOActive extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private boolean active;

    public DTOActive(long id) {
        super(id);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
