package obvatia.rmi.log;

public class ClientSocketLogger {
}
