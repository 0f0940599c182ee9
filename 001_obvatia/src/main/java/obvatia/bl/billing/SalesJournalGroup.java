/*
 * Persistent entity that adds no fields or behaviour to PersistentObject; both constructors just
 * pass through to it.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * SalesJournalGroup entity.
 */
public class SalesJournalGroup extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public SalesJournalGroup() {
        super();
    }

    public SalesJournalGroup(long id) {
        super(id);
    }


}
