package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

public class ProcessCancelledException extends ServerArchipelException {
}
