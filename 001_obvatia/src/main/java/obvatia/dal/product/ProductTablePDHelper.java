package obvatia.dal.product;


public class ProductTablePDHelper {
}
