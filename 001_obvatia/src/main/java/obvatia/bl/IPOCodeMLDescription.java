package obvatia.bl;

public interface IPOCodeMLDescription
{
}
