package obvatia.proxy;

public class ScanMgrHelper {
}
