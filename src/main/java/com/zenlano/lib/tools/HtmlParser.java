/*
 * Static helpers that parse an HTML string with Jsoup and use a CSS query to count, read, mark or
 * strip elements. Each call parses its input afresh, so no state is shared between calls.
 */
package com.zenlano.lib.tools;

import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser
{
	public static final String TAG = HtmlParser.class.getSimpleName();

	static public int countTags(String data, String tag)
	{
		Document doc = Jsoup.parse(data);
		return doc.select(tag).size();
	}

	static public String addClassIndex(String newData, int index, String tag, String cssClass)
	{
		try
		{
			Document doc = Jsoup.parse(newData);
			// attr replaces any existing class value rather than adding to it. On success the
			// result is the whole reserialized document, with the html, head and body wrappers
			// Jsoup adds; an index past the matches is logged and the input comes back unchanged.
			doc.select(tag).get(index).attr("class", cssClass);
			newData = doc.toString();
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.i(TAG, "index: " + index);
			Log.i(TAG, "data: " + newData);
		}
		return newData;
	}

	static public String getAttrValue(String data, String tag, String attr)
	{
		Document doc = Jsoup.parse(data);
		Element el = doc.select(tag).first();
		// No match gives an empty string, and Jsoup's attr also gives an empty string when the
		// element lacks the attribute.
		if (el == null)
			return "";
		return el.attr(attr);
	}

	static public String getTextValue(String data, String tag)
	{
		if(data==null)return null;
		Document doc = Jsoup.parse(data);
		Element el = doc.select(tag).first();
		if (el == null)
			return null;
		return el.text();
	}

	static public String getTag(String data, String tag, int index)
	{
		Log.i(TAG, "getTag data: " + data);
		Document doc = Jsoup.parse(data);
		// An index past the matches throws IndexOutOfBoundsException to the caller. data() gives
		// the contents of data nodes, such as script or style bodies, not visible text.
		Element el = doc.select(tag).get(index);
		if (el == null)
			return null;
		Log.i(TAG, "getTag tag: " + el.data());
		return el.data();
	}

	static public String removeTag(String data, String tag, int index)
	{

		Document doc = Jsoup.parse(data);
		Elements elements=doc.select(tag);
		// No match returns null; otherwise the index must be within range.
		if(elements==null || elements.size()<=0)return null;
		Element el = doc.select(tag).get(index);
		if (el == null)
			return null;
		el.remove();
		// The removed element's data content is returned; the edited parse itself is discarded.
		return el.data();
	}

	static public String removeField(String data, String tag)
	{
		Document doc = Jsoup.parse(data);
		Elements elements = doc.select(tag);
		// Only the first match is dropped, and the result is the remaining text of the whole
		// document.
		Element el = elements.first();
		if (el != null)
			el.remove();
		String text=doc.text().trim();
        // Jsoup turns &nbsp; into U+00A0, which trim() keeps because it only strips characters up
        // to a space.
        if(text.length()>0 && text.charAt(0)==0xa0){
            text=text.substring(1);
        }
		return text;
	}

	static public String removeAllField(String data)
	{
		Document doc = Jsoup.parse(data);
		// Returns all text with the markup stripped; Jsoup normalises whitespace in it.
		return doc.text();
	}
}
