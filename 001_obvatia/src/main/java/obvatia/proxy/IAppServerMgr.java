package obvatia.proxy;

public interface IAppServerMgr {
}
