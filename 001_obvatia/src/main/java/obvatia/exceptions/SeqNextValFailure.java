package obvatia.exceptions;

public class SeqNextValFailure extends ServerArchipelException {
}
