package obvatia.dto.delivery;

import java.io.Serializable;

public class DTOReasonCode implements Serializable {

    private static final long serialVersionUID = 1L;
}
