package obvatia.bl.session;

public class StreamGobbler
{
}
