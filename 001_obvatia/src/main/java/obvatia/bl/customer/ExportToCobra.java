package obvatia.bl.customer;

public class ExportToCobra
{
}
