package obvatia.exceptions;

public class StockRoomLockedException extends ServerArchipelException {
}
