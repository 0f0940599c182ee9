/*
 * Holds a file kept with a persistent record: buidDocumentFromFile loads the whole file's bytes as
 * the document, while the file name is set separately and that method never touches it.
 */
package obvatia.bl.product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import obvatia.bl.PersistentObject;

public class ProductInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String fileName;
	private byte[] document;

	public ProductInfo()
	{
		super();
	}

	public ProductInfo(long id)
	{
		super(id);
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Reads the whole file as the product's document.
	 */
	public void buidDocumentFromFile(File file) throws FileNotFoundException, IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			// If the read throws, the earlier document stays in place, and the finally block
			// closes the stream either way.
			document = in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	public byte[] getDocument()
	{
		return document;
	}
}
