package obvatia.exceptions;

public class WearerGarmentsBudgetException extends ServerArchipelException {
}
