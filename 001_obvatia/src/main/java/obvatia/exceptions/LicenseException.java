package obvatia.exceptions;

public class LicenseException extends ServerArchipelException {
}
