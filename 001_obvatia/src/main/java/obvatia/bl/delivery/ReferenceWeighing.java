package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ReferenceWeighing entity.
 */
public class ReferenceWeighing extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public ReferenceWeighing() {
        super();
    }

    public ReferenceWeighing(long id) {
        super(id);
    }


}
