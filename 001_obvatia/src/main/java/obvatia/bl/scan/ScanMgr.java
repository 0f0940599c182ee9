package obvatia.bl.scan;


public class ScanMgr {
}
