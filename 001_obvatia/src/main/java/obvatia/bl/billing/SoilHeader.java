package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * SoilHeader entity.
 */
public class SoilHeader extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public SoilHeader() {
        super();
    }

    public SoilHeader(long id) {
        super(id);
    }
}
