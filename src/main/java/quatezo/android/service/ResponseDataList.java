/*
 * Turns a server XML reply into an indexed list of rows, each a map from child tag name to its
 * text, with optional nested sublist maps and phoneNumbers lists. The constructor parses once: it
 * takes the first transactionResult, else the first transactionProgress, reads method and result,
 * then walks the element children of the list container. addArray can later pull flat string
 * arrays from the same stored document for getArray. Index accessors never throw for an index past
 * the end; they log and return an empty or default value.
 */
package quatezo.android.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.util.Utilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ResponseDataList is a smart class for proceeding server response, it parses
 * XML string and provides easy way for access list data
 */
public class ResponseDataList extends ResponseData{

	/**
	 * Rows in document order, one per row element that had at least one element child.
	 */
	private List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Lists built by addArray, keyed "list_tag.sublist_tag".
	 */
	private HashMap<String, List<String>> mArrays = new HashMap<String, List<String>>();

	public ResponseDataList(String answer)
	{
		parseAnswer(answer, "", "");
	}
	
	public ResponseDataList(String answer, String list_tag) {
		parseAnswer(answer, list_tag, "");
	}

	public ResponseDataList(String answer, String list_tag, String sublist_tag) {
		parseAnswer(answer, list_tag, sublist_tag);
	}

	/**
	 * Reads the first element named list_tag anywhere in the document and keeps the text of each
	 * direct sublist_tag child whose first child node is non-empty text; for
	 * <ids><id>4</id><id/><id>7</id></ids> with ("ids","id") the result is ["4","7"]. A repeat
	 * call for the same pair replaces the cached list, and getArray later returns this same
	 * instance.
	 */
	public List<String> addArray(String list_tag, String sublist_tag)
	{
		List<String> array = new ArrayList<String>();
		
		// No document means parsing failed; the empty list is returned without being cached.
		if (mDocument == null) {
			ClientLog.e(LOG_TAG, "ResponseData: wrong xml");
			return array;
		}
		
		NodeList answers = mDocument.getElementsByTagName(list_tag);
		if (answers.getLength() > 0) {
		
			NodeList children = answers.item(0).getChildNodes();
			
			for(int i=0; i < children.getLength(); i++)
			{
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				if(!n.getNodeName().equals(sublist_tag))
					continue;
				
				NodeList children2 = n.getChildNodes();
				if (children2.getLength() > 0) {
					Node node = children2.item(0);

					if (node.getNodeType() == Node.TEXT_NODE) {
						String s = node.getNodeValue();
						if (s != null && !s.isEmpty())
							array.add(s);
					}
				}				
			}
		}
		
		mArrays.put(list_tag + "." + sublist_tag, array);
		
		return array;
	}
	
	/**
	 * Fills only method, result and mList; xml, progress, event and the base key map keep the
	 * values the base no-argument constructor leaves, so inherited key lookups find nothing.
	 */
	private void parseAnswer(String answer, String list_tag, String sublist_tag) {

		method = "";
		result = "";

		mDocument = parseXmlString(answer);

		if (mDocument == null) {
			ClientLog.e(LOG_TAG, "ResponseData: wrong xml");
			return;
		}

		Element element;
		
		NodeList answerResults = mDocument.getElementsByTagName("transactionResult");
		
		// Unlike the base parse, a final result element wins over a progress element when both
		// exist.
		if(answerResults.getLength() == 0)
			answerResults = mDocument.getElementsByTagName("transactionProgress");
		
		if(answerResults.getLength() == 0)
		{
			ClientLog.e(LOG_TAG, "ResponseDataList: no transactionResult or transactionProgress tag found");
			return;
		}
		
		element = (Element) answerResults.item(0);

		NodeList methods = element.getElementsByTagName("method");
		if (methods.getLength() > 0)
			method = methods.item(0).getTextContent();

		NodeList results = element.getElementsByTagName("result");
		if (results.getLength() > 0) {
			result = results.item(0).getTextContent();
		}

		// With no list tag given, rows come from answer when result is non-empty, otherwise from
		// information.
		if (list_tag.length() == 0) {

			if (result.length() > 0)
				list_tag = "answer";
			else
				list_tag = "information";
		}

		NodeList answers = element.getElementsByTagName(list_tag);
		if (answers.getLength() > 0) {
			
			NodeList children = answers.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
								
				// data maps each child tag to a string, a phoneNumbers list or the shared sublist
				// list; list collects every sublist_tag child of this one row.
				HashMap<String, Object> data = new HashMap<String, Object>();
				List<Object> list = new ArrayList<Object>();
				
				NodeList children2 = n.getChildNodes();
				
				for(int i2=0; i2 < children2.getLength(); i2++)
				{
					Node n2 = children2.item(i2);
					
					if(n2.getNodeType() != Node.ELEMENT_NODE)
						continue;					
										
					// Only elements with several child nodes, or a sublist_tag element with a single
					// element child, can hold a sublist. Each sublist_tag child adds one map to the
					// shared row list.
					if(children2.item(i2).getChildNodes().getLength() > 1
							|| (children2.item(i2).getChildNodes().getLength() == 1
								&& children2.item(i2).getNodeName().equals(sublist_tag)
								&& children2.item(i2).getFirstChild().getNodeType() == Node.ELEMENT_NODE))
					{
						// Child counts include whitespace text nodes, so an indented element lands
						// here even with one element inside. Each element child of a sublist entry
						// becomes a key holding its whole text content, or for phoneNumbers the
						// list from enumerateNode2.
						if(children2.item(i2).getNodeName().equals(sublist_tag))
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							
							NodeList children3 = children2.item(i2).getChildNodes();
							for(int i3=0; i3 < children3.getLength(); i3++)
							{
								Node n3 = children3.item(i3);
								if(n3.getNodeType() != Node.ELEMENT_NODE)
									continue;
								
								if(children3.item(i3).getNodeName().equals("phoneNumbers")){
									map.put(children3.item(i3).getNodeName(), enumerateNode2(children3.item(i3).getChildNodes()));
								}else{
									map.put(children3.item(i3).getNodeName(), children3.item(i3).getTextContent());
								}
								
							}
							
							list.add(map);							
						}
						// Runs for every element in this branch, so any multi-node child gives the
						// row the sublist key, possibly with an empty list; other multi-node
						// children add nothing except phoneNumbers. With sublist_tag "x", an
						// indented <phoneNumbers> yields "x" -> [] plus "phoneNumbers" -> its
						// list.
						data.put(sublist_tag, list);
						if(children2.item(i2).getNodeName().equals("phoneNumbers")){
							data.put(children2.item(i2).getNodeName(), enumerateNode2(children2.item(i2).getChildNodes()));
						}
					}else{
						if(children2.item(i2).getNodeName().equals("phoneNumbers")){
							data.put(children2.item(i2).getNodeName(), enumerateNode2(children2.item(i2).getChildNodes()));
						}else{
							data.put(children2.item(i2).getNodeName(), children2.item(i2).getTextContent());
						}						
					}
					
				}
				
				// data is empty only when the row had no element children, so such rows take no
				// index.
				if (data.size()>0)
					mList.add(data);
			}
		}
	}
	
	/**
	 * Builds one map per element child of nodes, keyed by that child's own element children;
	 * <phone><number>5</number><type>home</type></phone> gives {number=5, type=home}. The inner
	 * loop writes once per child node and the last one wins, and an element child with no element
	 * children still adds an empty map.
	 */
	private List<HashMap<String, Object>> enumerateNode2(NodeList nodes){
		NodeList children = nodes;
		List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		for(int i=0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			
			if(n.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			NodeList children2 = n.getChildNodes();
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			for(int i2=0; i2 < children2.getLength(); i2++ ){
				
				Node n2 = children2.item(i2);
				
				if(n2.getNodeType() != Node.ELEMENT_NODE){
					continue;
				}

				NodeList children3 = n2.getChildNodes();
				
				for(int i3=0; i3 < children3.getLength(); i3++){
									
					Node n3 = children3.item(i3);
					
					map.put(n2.getNodeName(), n3.getTextContent());
					
				}
			}
			dataList.add(map);
		}
		
		return dataList;
		
	}

	public int length() {
		return mList.size();
	}

	public boolean containsKeyAtIndex(int index, String key) {
		if (index < mList.size())
			return mList.get(index).containsKey(key);
		return false;
	}

	/**
	 * A missing key and a past-the-end index both give "", same as an empty stored value.
	 */
	public String getValueAtIndex(int index, String key) {
		if (index >= mList.size()) {
			ClientLog.e(LOG_TAG,
					"getValueAtIndex: element does not exists index=" + index
							+ " size=" + mList.size());
			return "";
		}

		String s = (String) mList.get(index).get(key);
		if (s == null)
			return "";

		return s;
	}
	
	/**
	 * Returns the stored row map itself, so changes to it alter this response.
	 */
	public HashMap<String, Object> getHashMapAtIndex(int index){
		if (index >= mList.size()) {
			ClientLog.e(LOG_TAG,
					"getListAtIndex: element does not exists index=" + index
							+ " size=" + mList.size());
			return new HashMap<String, Object>();
		}
		
		return mList.get(index);
		
	}
	
	//get List at index key=list
	public ArrayList<HashMap<String, String>> getListAtIndex(int index, String key){
		if (index >= mList.size()) {
			ClientLog.e(LOG_TAG,
					"getListAtIndex: element does not exists index=" + index
							+ " size=" + mList.size());
			return new ArrayList<HashMap<String, String>>();
		}
		// The key must hold a list, a sublist or phoneNumbers entry; the stored instance itself is
		// returned.
		ArrayList<HashMap<String, String>> s = (ArrayList) mList.get(index).get(key);
		if (s == null)
		{
			return new ArrayList<HashMap<String, String>>();
		}
		
		return s;
	}
	
	public ArrayList<HashMap<String, String>> getSubListAtIndex(int index, String key){
		if (index >= mList.size()) {
			ClientLog.e(LOG_TAG,
					"getSubListAtIndex: element does not exists index=" + index
							+ " size=" + mList.size());
			return new ArrayList<HashMap<String, String>>();
		}
		
		ArrayList<HashMap<String, String>> s = (ArrayList<HashMap<String, String>>) mList.get(index).get(key); 
		if (s == null)
		{
			return new ArrayList<HashMap<String, String>>();
		}
		
		return s;
	}
	
	public Long getISO8601TimeAtIndex(int index, String key)
	{

		// Stays 0 for a past-the-end index or missing key; otherwise becomes the epoch
		// milliseconds of the parsed date.
		Long time = 0l;
		
		if (index >= mList.size()) {
			ClientLog.e(LOG_TAG,
					"getValueAtIndex: element does not exists index=" + index
							+ " size=" + mList.size());
			return time;
		}

		String s = (String) mList.get(index).get(key);
		if (s == null)
			return time;

		Date d = Utilities.getDateFromISO8601String(s);
		
		time += d.getTime();
		
		return time;
	
	}

	
	public String getValueAtIndexOrDefault(int index, String key, String def) {
		String s = getValueAtIndex(index, key);
		return s.length() != 0 ? s : def;
	}

	/**
	 * Missing, empty or non-numeric values all give 0; non-numeric ones are also logged.
	 */
	public long getLongAtIndex(int index, String key) {
		String s = getValueAtIndex(index, key);
		if (s.length() == 0)
			return 0;

		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			ClientLog.e(LOG_TAG,
					"getLongAtIndex: unexpected number format value=" + s);
		}

		return 0;
	}

	public int getIntValueAtIndex(int index, String key) {
		String s = getValueAtIndex(index, key);
		if (s.length() == 0)
			return 0;

		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			ClientLog.e(LOG_TAG,
					"getIntAtIndex: unexpected number format value=" + s);
		}

		return 0;
	}

	public boolean getBoolValueAtIndex(int index, String key) {
		String s = getValueAtIndex(index, key);
		if (s.length() == 0)
			return false;

		// Matching is case-sensitive and, unlike the base getBoolValueOrDefault, "available" is
		// not true; "TRUE" or "yes" give false.
		final String[] trueValues = { "true", "active", "on", "1" };
		return Arrays.asList(trueValues).contains(s);
	}

	public boolean getBoolValueAtIndexOrDefault(int index, String key,
			boolean def) {
		String s = getValueAtIndex(index, key);
		if (s.length() == 0)
			return def;

		final String[] trueValues = { "true", "active", "on", "1" };
		return Arrays.asList(trueValues).contains(s);
	}
	
	/**
	 * Only lists built by addArray are found, under "list_tag.sublist_tag"; any other key gives a
	 * new empty list.
	 */
	public List<String> getArray(String key)
	{
		if (mArrays.containsKey(key))
			return mArrays.get(key);

		return new ArrayList<String>();
	}
}
