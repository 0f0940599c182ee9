package obvatia.proxy;

public class ProxyAppServer {
}
