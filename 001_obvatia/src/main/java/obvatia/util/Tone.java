package obvatia.util;

public class Tone {
}
