package obvatia.bl.delivery;import java.io.Serializable;/**

import java.io.Serializable;

 * AllocationStatus.
 */
public class AllocationStatus implements Serializable {
    private static final long serialVersionUID = 1L;    public AllocationStatus() {
    }


}
