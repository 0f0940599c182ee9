package obvatia.common;

public class ManifestCommonDummy {
}
