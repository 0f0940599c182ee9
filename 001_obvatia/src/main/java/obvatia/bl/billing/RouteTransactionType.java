/*
 * Holds one boolean flag on top of what PersistentObjectDesc provides. The flag is false after
 * either constructor and changes only through setApproveManually_YN.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * RouteTransactionType entity.
 */
public class RouteTransactionType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean approveManually_YN;

    public RouteTransactionType() {
        super();
    }

    public RouteTransactionType(long id) {
        super(id);
    }

    public boolean isApproveManually_YN() {
        return approveManually_YN;
    }

    public void setApproveManually_YN(boolean approveManually_YN) {
        this.approveManually_YN = approveManually_YN;
    }
}
