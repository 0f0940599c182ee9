package obvatia.bl.scan;


public class InterfaceSoilScan {
}
