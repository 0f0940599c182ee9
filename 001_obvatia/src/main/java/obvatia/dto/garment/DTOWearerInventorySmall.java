package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWearerInventorySmall implements Serializable {

    private static final long serialVersionUID = 1L;
}
