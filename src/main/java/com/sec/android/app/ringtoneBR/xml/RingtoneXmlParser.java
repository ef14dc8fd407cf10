/*
 * Reads a ringtone.xml file in the layout GenerateXML writes and turns each file element into a
 * RingtonePOJO. The whole SAX parse runs inside the constructor, so getItemsList holds results
 * only after construction returns. The callbacks share state: startElement clears the text buffer
 * and starts a new entry on a file tag, characters appends text while an element is open, and
 * endElement copies the buffered text into the current entry by tag name.
 */
package com.sec.android.app.ringtoneBR.xml;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/* This Class will help in Parsing all the details present in xml 
 */
public class RingtoneXmlParser extends DefaultHandler {

	/**
	 * True between a start tag and the next end tag, so text after an end tag, such as whitespace
	 * between elements, is ignored.
	 */
	private Boolean mCurrentElement = false;
	private String mCurrentValue = "";
	private RingtonePOJO mItem = null;
	private ArrayList<RingtonePOJO> itemsList = new ArrayList<RingtonePOJO>();

	public RingtoneXmlParser(Context context, String fileName) 
			throws ParserConfigurationException, SAXException, IOException 
	{

		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setNamespaceAware(true);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();

		xmlReader.setContentHandler(this);

		// External entities are never loaded; they resolve to empty content
		xmlReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});

		FileInputStream objStream = new FileInputStream(new File(fileName));
		try
		{
			InputSource objSource = new InputSource(new InputStreamReader(objStream));

			xmlReader.parse(objSource);
		}
		finally
		{
			objStream.close();
		}
	}

	/**
	 * Returns the internal list itself, so changes the caller makes also change this parser's
	 * result.
	 */
	public ArrayList<RingtonePOJO> getItemsList() 
	{
		return itemsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mCurrentElement = true;
		mCurrentValue = "";

		String objListTag = "file";

		if (localName.equalsIgnoreCase(objListTag)) {
			mItem = new RingtonePOJO();
			// The entry is added to the list before its children are read; a later name child
			// element overrides this attribute value.
			mItem.setFilename(attributes.getValue("name"));
			itemsList.add(mItem);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		mCurrentElement = false;

		/** set value */
		if (localName.equalsIgnoreCase("name"))
		{
			mItem.setFilename(mCurrentValue);

		} 
		else if (localName.equalsIgnoreCase("path")) 
		{
			mItem.setPath(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("recommend_time")) 
		{
			// A non-numeric value throws NumberFormatException, which leaves the constructor and
			// aborts the whole parse.
			mItem.setRecommendationTime(Integer.parseInt(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("default_type")) 
		{
			mItem.setDefaultType(Integer.parseInt(mCurrentValue));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		if (mCurrentElement) 
		{
			// SAX may deliver one text node in several chunks, so each chunk is appended rather
			// than replacing the earlier ones.
			mCurrentValue = mCurrentValue + new String(ch, start, length);
		}

	}
}
