/*
 * Declares the storage flag that a parent's delegate reads to decide how to store each child
 * object.
 */
package obvatia.bl;

/**
 * An entity stored as a child of another through its delegate's storeAll: the flag says whether
 * it is to be inserted ('I'), updated ('U') or deleted ('D').
 */
public interface IPOChild
{
	public char getDbFlag();

	public void setDbFlag(char dbFlag);
}
