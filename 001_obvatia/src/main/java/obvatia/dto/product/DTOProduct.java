package obvatia.dto.product;

import java.io.Serializable;

public class DTOProduct implements Serializable {

    private static final long serialVersionUID = 1L;
}
