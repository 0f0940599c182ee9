/*
 * Declares a PersistentObject subtype with no fields or methods of its own.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

public class DTOORPackStatusControlShowOrders extends PersistentObject {

    private static final long serialVersionUID = 1L;
}
