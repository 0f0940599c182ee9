package obvatia.bl.product;


public class ImportProductAssign {
}
