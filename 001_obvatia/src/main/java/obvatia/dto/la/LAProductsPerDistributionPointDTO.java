package obvatia.dto.la;

import java.io.Serializable;

public class LAProductsPerDistributionPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
