package obvatia.dto.ors;

import java.io.Serializable;

public class DTOCleanroomBatchDetails implements Serializable {

    private static final long serialVersionUID = 1L;
}
