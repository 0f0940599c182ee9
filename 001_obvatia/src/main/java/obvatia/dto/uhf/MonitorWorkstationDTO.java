package obvatia.dto.uhf;

import java.io.Serializable;

public class MonitorWorkstationDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
