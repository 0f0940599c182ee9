package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlLabels implements Serializable {

    private static final long serialVersionUID = 1L;
}
