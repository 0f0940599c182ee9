package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * PaymentTransaction entity.
 */
public class PaymentTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public PaymentTransaction() {
        super();
    }

    public PaymentTransaction(long id) {
        super(id);
    }


}
