package obvatia.api;

public class ManifestApiDummy {
}
