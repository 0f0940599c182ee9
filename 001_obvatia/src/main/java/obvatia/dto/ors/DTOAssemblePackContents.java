package obvatia.dto.ors;

import java.io.Serializable;

public class DTOAssemblePackContents implements Serializable {

    private static final long serialVersionUID = 1L;
}
