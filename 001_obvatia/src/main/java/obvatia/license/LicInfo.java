package obvatia.license;

public class LicInfo {
}
