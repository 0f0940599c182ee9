package obvatia.util;

public class InternalImage {
}
