package obvatia.util;

public class ProxyCallbackProgressListenerWithLogger {
}
