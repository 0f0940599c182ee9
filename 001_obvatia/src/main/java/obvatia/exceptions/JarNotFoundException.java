package obvatia.exceptions;

public class JarNotFoundException extends ServerArchipelException {
}
