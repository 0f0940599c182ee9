package obvatia.dto.billing;

import java.io.Serializable;

public class DTORouteInfoCGP implements Serializable {

    private static final long serialVersionUID = 1L;
}
