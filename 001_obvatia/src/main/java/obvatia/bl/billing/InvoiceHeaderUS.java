package obvatia.bl.billing;/**


 * InvoiceHeaderUS entity.
 */
public class InvoiceHeaderUS extends InvoiceHeader {
    private static final long serialVersionUID = 1L;    public InvoiceHeaderUS() {
        super();
    }    public InvoiceHeaderUS(long id) {
        super(id);
    }


}
