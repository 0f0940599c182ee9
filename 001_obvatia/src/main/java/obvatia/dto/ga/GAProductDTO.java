package obvatia.dto.ga;

import java.io.Serializable;

public class GAProductDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
