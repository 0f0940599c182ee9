package obvatia.utils;

public class LicenseUtils {
}
