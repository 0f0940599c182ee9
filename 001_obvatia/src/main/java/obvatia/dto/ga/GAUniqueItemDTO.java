package obvatia.dto.ga;

import java.io.Serializable;

public class GAUniqueItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
