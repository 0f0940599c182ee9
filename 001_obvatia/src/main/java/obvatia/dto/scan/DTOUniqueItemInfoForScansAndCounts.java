package obvatia.dto.scan;

import java.io.Serializable;

public class DTOUniqueItemInfoForScansAndCounts implements Serializable {

    private static final long serialVersionUID = 1L;
}
