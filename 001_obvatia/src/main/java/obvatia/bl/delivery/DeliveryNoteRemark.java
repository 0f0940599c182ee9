package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * DeliveryNoteRemark entity.
 */
public class DeliveryNoteRemark extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public DeliveryNoteRemark() {
        super();
    }

    public DeliveryNoteRemark(long id) {
        super(id);
    }


}
