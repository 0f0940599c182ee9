package obvatia.dto.si;

import java.io.Serializable;

public class SIUniqueResidentialItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
