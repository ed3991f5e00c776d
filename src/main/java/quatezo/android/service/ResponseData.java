package quatezo.android.service;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import quatezo.android.app.ClientLog;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ResponseData is a smart class for proceeding server response, it parses
 * XML string and provides easy way for access data using key like
 * data.answer.value.1.line
 */
public class ResponseData {

	protected static final String LOG_TAG = "ResponseData";

	// original document response string
	public String xml;

	// method from transactionResult
	public String method = "";

	// transactionResult result
	public String result = "";
	
	// answer transactionResult is in progress phase?
	public String progress = "";

	// event field
	public String event = "";
	
	// raw document for access more data (like event tag)
	protected Document mDocument;

	// hash namespace.. for navigate easily
	protected HashMap<String, String> mData = new HashMap<String, String>();
	// hash without namespace tags for value arrays
	protected ArrayList<String> mDataArray = new ArrayList<String>();
	
	private ResponseError mResponseError;

	/**
	 * Leaves every field at its initializer; nothing is parsed and getError() returns null.
	 */
	public ResponseData()
	{
		
	}
	
	public ResponseData(String answer) {
		parseAnswer(answer, "");
	}

	public ResponseData(String answer, String array_elem) {
		parseAnswer(answer, array_elem);
	}

	/**
	 * Resets all parsed state first so the instance never mixes values from two answers; on
	 * unparsable XML or no transaction tag it stays empty.
	 */
	private void parseAnswer(String answer, String array_elem) {

		xml = answer;
		method = "";
		result = "";
		progress = "";
		event = "";
		mData = new HashMap<String, String>();
		mDataArray = new ArrayList<String>();

		mDocument = parseXmlString(answer);

		if (mDocument == null) {
			ClientLog.e(LOG_TAG, "ResponseData: wrong xml");
			return;
		}

		Element element;
		
		// transactionProgress wins over transactionResult when both are present, and then "result"
		// stays empty so isFinal() is false.
		NodeList answerResults = mDocument.getElementsByTagName("transactionProgress");
		
		if(answerResults.getLength() != 0)
		{
			progress = "transactionProgress";
		}
		else
		{
			answerResults = mDocument.getElementsByTagName("transactionResult");
			
			if(answerResults.getLength() == 0)			
				return;
		}
		
		element = (Element) answerResults.item(0);

		NodeList methods = element.getElementsByTagName("method");
		if (methods.getLength() > 0)
			method = methods.item(0).getTextContent();

		NodeList children;

		// Progress answers read "event" and "information"; final answers read "result" and
		// "answer" instead.
		if(progress.length() > 0)
		{
			NodeList events = element.getElementsByTagName("event");
			if (events.getLength() > 0)
				event = events.item(0).getTextContent();
		
			NodeList answers = element.getElementsByTagName("information");
			if (answers.getLength() > 0) {
				children = answers.item(0).getChildNodes();			
				for (int i = 0; i < children.getLength(); i++) {
					Node childNode = children.item(i);
					if (childNode.getNodeType() == Node.ELEMENT_NODE)
						enumerateNode("", array_elem, childNode);
				}
			}
		}
		else
		{
			NodeList results = element.getElementsByTagName("result");
			if (results.getLength() > 0)
			{
				result = results.item(0).getTextContent();
				// Only set when a result tag exists, so getError() can return null for progress
				// answers.
				mResponseError = new ResponseError(result);
			}
			
			NodeList answers = element.getElementsByTagName("answer");
			if (answers.getLength() > 0) {
				children = answers.item(0).getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node childNode = children.item(i);
					if (childNode.getNodeType() == Node.ELEMENT_NODE)
						enumerateNode("", array_elem, childNode);
				}
			}
		}		
		
	}

	/**
	 * Flattens the tree into dotted keys, e.g. <a><b>1</b><c>2</c></a> gives "a.b"="1" and
	 * "a.c"="2". A duplicate key overwrites the earlier value, so repeated siblings keep only the
	 * last unless they match array_elem.
	 */
	protected void enumerateNode(String root_elem, String array_elem,
			Node root) {
		String node = "";

		if (root_elem != null && root_elem.length() > 0)
			node = root_elem + ".";

		node += root.getNodeName();

		NodeList children = root.getChildNodes();
		// A node holding a single text child is a leaf and is stored under its own path.
		if (children.getLength() == 1
				&& children.item(0).getNodeType() == Node.TEXT_NODE) {
			mData.put(node, children.item(0).getTextContent());
			return;
		}

		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String fragment = n.getNodeName();

			// Children with more than one child node, or a single element child, recurse; a child
			// with a single text node is stored directly. A leaf whose full key equals array_elem
			// goes into mDataArray rather than mData, so repeats are all kept.
			if (n.getChildNodes().getLength() > 1
					|| (n.getFirstChild() != null
							&& n.getFirstChild().getNodeType() == Node.ELEMENT_NODE)) {
				enumerateNode(node, array_elem, n);
				continue;
			}

			if (array_elem.equals(node + "." + fragment))
				mDataArray.add(n.getTextContent());
			else
				mData.put(node + "." + fragment, n.getTextContent());
		}
	}

	public String getEvent()
	{
		return event;
	}
	
	// return true if value exists
	public boolean hasValue(String key) {
		return mData.containsKey(key);
	}

	// get value from specified key
	public String getValue(String key) {
		return getValueOrDefault(key, "");
	}

	// get value from specified key or any string if value is empty
	public String getValueOrDefault(String key, String def) {
		String s = mData.get(key);
		if (s == null)
			return def;
		
		if (s.isEmpty())
			return def;
		
		return s;
	}
	
	// get int value from specified key or default value
	public int getIntValueOrDefault(String key, int def) {
		String v = mData.get(key);
		if (v == null)
			return def;
		
		if (v.isEmpty())
			return def;
		
		try{
			return Integer.parseInt(v);
		}catch(NumberFormatException e)
		{
			ClientLog.e(LOG_TAG, "getIntValueOrDefault: invalid number for key=" + key + " value=" + v);
		}
		
		return def;
	}
	
	// get bolean value from specified key or default value
	public boolean getBoolValueOrDefault(String key, boolean def) {
		String str = mData.get(key);
		if (str == null)
			return def;
		
		if (str.isEmpty())
			return def;
		
		// Matching is case sensitive; any other non-empty text reads as false, not as def.
		final String[] trueValues = { "true", "active", "on", "1", "available" };
		return Arrays.asList(trueValues).contains(str);
	}	
	
	/**
	 * Scans the array values, not the keys of mData.
	 */
	public ArrayList<String> getKeyListStartsWith(String key) {
		
		ArrayList<String> s = new ArrayList<String>();
		for(String key1 : mDataArray)
		{			
			if(key1.startsWith(key + "."))
				s.add(key1);			
		}
		return s;
	}

	public ArrayList<String> getStringValueArray() {
		// Returns the live list, so changes by the caller show up in this object.
		return mDataArray;
	}
	
	protected Document parseXmlString(String xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = builder
					.parse(new InputSource(new StringReader(xml)));
			return document;
		} catch (ParserConfigurationException ex) {
			ClientLog.e(LOG_TAG,
					"parseXmlString parser configuration exception: "
							+ Log.getStackTraceString(ex));
			ClientLog.e(LOG_TAG, xml);
		} catch (SAXException ex) {
			ClientLog.e(LOG_TAG,
					"parseXmlString SAX exception: "
							+ Log.getStackTraceString(ex));
			ClientLog.e(LOG_TAG, xml);
		} catch (DOMException ex) {
			ClientLog.e(LOG_TAG,
					"parseXmlString DOM exception: "
							+ Log.getStackTraceString(ex));
			ClientLog.e(LOG_TAG, xml);
		} catch (IOException ex) {
			ClientLog.e(LOG_TAG,
					"parseXmlString IO exception: "
							+ Log.getStackTraceString(ex));
			ClientLog.e(LOG_TAG, xml);
		}

		return null;
	}
	
	/**
	 * A response is final once it carries a non-empty result; progress answers never do.
	 */
	public boolean isFinal()
	{
		return result.length() > 0;
	}
	
	public boolean isSuccess()
	{
		return result.equalsIgnoreCase("SUCCESS");
	}
	
	public boolean isNotFound()
	{
		return result.equalsIgnoreCase("404 Not Found");
	}
	
	public ResponseError getError()
	{
		return mResponseError;
	}
	
}
