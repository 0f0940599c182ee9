package obvatia.proxy;

public class ProxyAppServerCommon {
}
