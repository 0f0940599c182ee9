/*
 * Persistent entity with no fields of its own, built empty or from an existing id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * CustomerCreditHistory entity.
 */
public class CustomerCreditHistory extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public CustomerCreditHistory() {
        super();
    }

    public CustomerCreditHistory(long id) {
        super(id);
    }


}
