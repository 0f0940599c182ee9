package obvatia.bl.erp;

public class ErpUtils
{
}
