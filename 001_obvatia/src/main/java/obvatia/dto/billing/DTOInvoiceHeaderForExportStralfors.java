/*
 * A serializable class with no fields or methods besides its version id.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOInvoiceHeaderForExportStralfors implements Serializable {

    private static final long serialVersionUID = 1L;
}
