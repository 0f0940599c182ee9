package obvatia.util;

public class ABSFolders {
}
