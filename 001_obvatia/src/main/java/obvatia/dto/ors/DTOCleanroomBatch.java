package obvatia.dto.ors;

import java.io.Serializable;

public class DTOCleanroomBatch implements Serializable {

    private static final long serialVersionUID = 1L;
}
