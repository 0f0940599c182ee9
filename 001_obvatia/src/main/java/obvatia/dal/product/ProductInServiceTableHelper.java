package obvatia.dal.product;


public class ProductInServiceTableHelper {
}
