package obvatia.util;

public class ABSLights {
}
