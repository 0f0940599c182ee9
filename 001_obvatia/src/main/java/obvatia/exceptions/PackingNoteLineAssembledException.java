package obvatia.exceptions;

public class PackingNoteLineAssembledException extends ServerArchipelException {
}
