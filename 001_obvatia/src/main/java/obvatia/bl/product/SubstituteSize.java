/*
 * Pairs a quality grade with a size definition. It is a plain Serializable value, not a
 * PersistentObject, so it carries no ID of its own.
 */
package obvatia.bl.product;

import java.io.Serializable;
import obvatia.bl.garment.QualityGrade;

public class SubstituteSize implements Serializable
{
	private static final long serialVersionUID = 1L;

	private QualityGrade qualityGrade;
	private SizeDefinition size;

	public SubstituteSize()
	{
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public SizeDefinition getSize()
	{
		return size;
	}

	public void setSize(SizeDefinition size)
	{
		this.size = size;
	}
}
