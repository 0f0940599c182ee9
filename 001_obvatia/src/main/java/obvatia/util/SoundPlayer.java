package obvatia.util;

public class SoundPlayer {
}
