/*
 * Plain holder for one ringtone entry: its folder path, filename and two int values, set through
 * the full constructor or the setters and read by the XML writer and parser.
 */
package com.sec.android.app.ringtoneBR.xml;

public class RingtonePOJO {

	private String path;
	private String filename;
	private int recommendationTime;
	private int defaultType;
	
	/**
	 * Used by the parser, which fills the fields one at a time; a string that is never set stays
	 * null and an int stays 0.
	 */
	public RingtonePOJO() {
		
	}
	
	public RingtonePOJO(String path, String filename, int recommendationTime, int defaultType)
	{
		this.path = path;
		this.filename = filename;
		this.recommendationTime = recommendationTime;
		this.defaultType = defaultType;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	public String getPath()
	{
		return path;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;		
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
	public void setRecommendationTime(int recommendationTime)
	{
		this.recommendationTime = recommendationTime;		
	}	
	public int getRecommendationTime()
	{
		return recommendationTime;
	}

}
