package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * StatementLine entity.
 */
public class StatementLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public StatementLine() {
        super();
    }

    public StatementLine(long id) {
        super(id);
    }


}
