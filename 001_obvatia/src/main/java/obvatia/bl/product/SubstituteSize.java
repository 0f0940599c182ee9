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

	public SizeDefinition getSize()
	{
		return size;
	}
}
