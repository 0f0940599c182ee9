package obvatia.dal.billing;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerBillingComment.
 */
public interface IPDCustomerBillingComment extends IPersistenceDelegate<CustomerBillingComment> {
}
