package obvatia.exceptions;

public class ServerArchipelException extends Exception {
}
