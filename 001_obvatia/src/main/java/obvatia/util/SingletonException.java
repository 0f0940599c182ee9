package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

public class SingletonException extends ServerArchipelException {
}
