package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ContainersPerStop entity.
 */
public class ContainersPerStop extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public ContainersPerStop() {
        super();
    }

    public ContainersPerStop(long id) {
        super(id);
    }


}
