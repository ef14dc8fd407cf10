package com.sec.android.app.ringtoneBR.xml;

/**
 * One ringtone entry as stored in ringtone.xml. Both int fields travel as decimal text, for
 * example 30 is written as "30".
 */
public class RingtonePOJO {

	private String path;
	private String filename;
	private int recommandTime;
	private int defaultType;
	
	public RingtonePOJO() {
		
	}
	
	public RingtonePOJO(String path, String filename, int recommandTime, int defaultType)
	{
		this.path = path;
		this.filename = filename;
		this.recommandTime = recommandTime;
		this.defaultType = defaultType;
	}
	
	public void setPath(String lastname)
	{
		this.path = lastname;
	}
	public String getPath()
	{
		return path;
	}
	
	public void setFilename(String lastname)
	{
		this.filename = lastname;		
	}	
	public String getFilename()
	{
		return filename;
	}	
	
	public void setDefaultType(int defaultType)
	{
		this.defaultType = defaultType;		
	}	
	public int getDefaultType()
	{
		return defaultType;
	}
	public void setRecommendationTime(int recommandTime)
	{
		this.recommandTime = recommandTime;		
	}	
	public int getRecommendationTime()
	{
		return recommandTime;
	}

}
