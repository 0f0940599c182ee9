package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

public class EnvironmentException extends ServerArchipelException {
}
