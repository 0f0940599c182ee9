package obvatia.forms.customer;

/**
 * Names of the components of the customer screen.
 */
public interface ICustomerComponentNames {
}
