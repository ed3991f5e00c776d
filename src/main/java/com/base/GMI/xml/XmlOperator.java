package com.base.GMI.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML file operator
 *
 */
 public class XmlOperator {
	
	/**
	 * The constructor is package private; other packages use only the static helpers.
	 */
	XmlOperator() {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get node list of element
	 * @param element
	 * @return
	 */
	public static NodeList getNodeList(Element element) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get element list of element
	 * @param element
	 * @param name
	 * @return
	 */
	public static Element[] getElementsByName(Element element,String name) {
		// Returns an array of Element, not a NodeList, unlike getNodeList.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get element name of element
	 * @param element
	 * @return
	 */
	public static String getElementName(Element element) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get element value
	 * @param element
	 * @return
	 */
	public static String getElementValue(Element element) {
		// Value means the text content, set back with setElementValue; attributes go through
		// getElementAttr and setElementAttr.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get attribute value from node element
	 * @param element
	 * @param name
	 * @return
	 */
	public static String getElementAttr(Element element,String name) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * set element value
	 * @param element
	 * @param text
	 */
	public static void setElementValue(Element element, String text) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * set attribute value for node element
	 * @param element
	 * @param name
	 * @param value
	 */
	public static void setElementAttr(Element element,String name,String value) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * add element to element
	 * @param addElement
	 * @param temp
	 */
	public static void addElement(Element addElement,Element temp) {
		// Three overloads: one appends an existing element, one adds an empty tag by name, one
		// adds a tag with text.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * add element by element name, it`s mean add a tag
	 * @param addElement
	 * @param name
	 */
	public static void addElement(Element addElement,String name) {
		throw new RuntimeException("Stub!");
	}
	
	
	/**
	 * add element by element name, and specify text value, it`s mean add a tag
	 * @param addElement
	 * @param name
	 * @param value
	 */
	public static void addElement(Element addElement,String name,String value) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * remove element from element by element name, it`s mean delete a tag
	 * @param removeElement
	 * @param name
	 */
	public static void removeElement(Element removeElement,String name) {
		// Removal is by tag name on the given parent element, mirroring addElement by name.
		throw new RuntimeException("Stub!");
	}

}
