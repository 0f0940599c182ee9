package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * AllocationStatus entity.
 */
public class AllocationStatus extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public AllocationStatus() {
        super();
    }

    public AllocationStatus(long id) {
        super(id);
    }


}
