/*
 * Serializes a list of RingtonePOJO entries to a ringtone.xml file inside a given folder, and does
 * all of this from the constructor. The constructor stores the list, then createResultFile
 * prepares the folder and an empty file and passes it to generateResultXML. That method writes a
 * ringtones root holding one file element per entry, which is the layout RingtoneXmlParser reads
 * back.
 */
package com.sec.android.app.ringtoneBR.xml;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class GenerateXML {

	/**
	 * Read by generateResultXML, which writes the entries in list order.
	 */
	ArrayList<RingtonePOJO> mRingtoneList;
	String mDefaultPath = null;	

	public GenerateXML(ArrayList<RingtonePOJO> ringList,String xml_path) throws IOException 
	{
		mRingtoneList = ringList;
		createResultFile(xml_path);
	}

	/* Writes the ringtone list to the given file as XML
	 * */
	public void generateResultXML(File appsfile) throws IOException 
	{

		// Each entry becomes a file element whose name attribute is the filename, with path,
		// recommend_time and default_type children; the two ints are written as decimal text.
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = new FileWriter(appsfile);
		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
		
			serializer.startTag("", "ringtones");

			for(RingtonePOJO object:mRingtoneList)
			{

				serializer.startTag("", "file");
				serializer.attribute("", "name", object.getFilename());
			
				serializer.startTag("", "path");
				serializer.text(object.getPath());
				serializer.endTag("", "path");
			
				serializer.startTag("", "recommend_time");
				serializer.text(Integer.toString(object.getRecommendationTime()));
				serializer.endTag("", "recommend_time");
			
				serializer.startTag("", "default_type");
				serializer.text(Integer.toString(object.getDefaultType()));
				serializer.endTag("", "default_type");		

				serializer.endTag("", "file");
			}

			serializer.endTag("", "ringtones");

			serializer.endDocument();

			// A failed final flush or close reaches the caller, so a cut-off file is never taken as written.
			writer.flush();
		}
		finally
		{
			writer.close();
		}

	}
	
	/* Creates result folder and xml file
	 * */
	public void createResultFile(String strPath) throws IOException 
	{
		Log.i("GenerateXMLForRingtone", "strPath: " + strPath);

		File xmlDirLast = new File(strPath);
		// mkdir creates only the last folder level, so if a parent is missing the folder stays
		// absent and createNewFile below throws IOException.
		if (!xmlDirLast.exists()) {
			Log.i("GenerateXMLForRingtone", xmlDirLast.mkdir() + "folder created last");
		}

		File appsfile = new File(xmlDirLast.getPath()+"/" + "ringtone.xml");
		if(appsfile.exists())
		{
			// If an old file cannot be deleted, the method returns without writing anything and
			// the caller sees no error.
			if( !appsfile.delete() )
				return;
		}
		if( appsfile.createNewFile() )
		{
			generateResultXML(appsfile);
		}
	}

}
