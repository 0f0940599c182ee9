package obvatia.dto.uhf;

import java.io.Serializable;

public class ProductionProcessBufferDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
