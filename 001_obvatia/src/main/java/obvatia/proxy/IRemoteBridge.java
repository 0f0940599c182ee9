package obvatia.proxy;

public interface IRemoteBridge {
}
