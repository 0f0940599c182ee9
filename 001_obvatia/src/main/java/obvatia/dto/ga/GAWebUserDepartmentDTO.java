package obvatia.dto.ga;

import java.io.Serializable;

public class GAWebUserDepartmentDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
