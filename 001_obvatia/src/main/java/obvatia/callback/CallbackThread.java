package obvatia.callback;

public class CallbackThread {
}
