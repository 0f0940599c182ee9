package obvatia.bl.scan;


public class ScanService {
}
