package obvatia.dto.garment;

import java.io.Serializable;

public class DTOPurchaseOrderPriorityInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
