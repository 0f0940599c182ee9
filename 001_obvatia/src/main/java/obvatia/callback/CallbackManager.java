package obvatia.callback;

public class CallbackManager {
}
