package obvatia.util;

public class JModalGenerationProgress {
}
