package obvatia.util;

public interface IRemoteDataContainer {
}
