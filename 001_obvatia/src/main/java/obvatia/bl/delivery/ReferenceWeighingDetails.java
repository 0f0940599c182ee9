package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ReferenceWeighingDetails entity.
 */
public class ReferenceWeighingDetails extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public ReferenceWeighingDetails() {
        super();
    }

    public ReferenceWeighingDetails(long id) {
        super(id);
    }


}
