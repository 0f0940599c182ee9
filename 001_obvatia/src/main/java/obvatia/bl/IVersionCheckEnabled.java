package obvatia.bl;

public interface IVersionCheckEnabled
{
}
