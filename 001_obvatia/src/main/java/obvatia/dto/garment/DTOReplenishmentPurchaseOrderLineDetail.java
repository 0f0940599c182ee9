package obvatia.dto.garment;

import java.io.Serializable;

public class DTOReplenishmentPurchaseOrderLineDetail implements Serializable {

    private static final long serialVersionUID = 1L;
}
