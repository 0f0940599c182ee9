package obvatia.dto.util;

import java.io.Serializable;

public class DTORemoteDataContainerInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
