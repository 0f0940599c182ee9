package obvatia.dto.product;

import java.io.Serializable;

public class DTOConfirmPicking implements Serializable {

    private static final long serialVersionUID = 1L;
}
