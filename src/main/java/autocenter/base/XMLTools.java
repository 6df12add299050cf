/*
 * Writes a DOM element tree as indented text and reads values out of DOM trees. The saveToStream
 * overloads all lead to the prefix version, which recurses over element children and indents each
 * level by one more space. The OutputStream overload writes a UTF-8 declaration first. The lookup
 * helpers walk a path of tag names, each step taking the first matching descendant, and return an
 * empty string when a step, attribute or option is missing.
 */
package autocenter.base;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTools {
	static public void saveToStream(Element el, PrintStream p)
	{
		saveToStream(el, p, "");
	}
	/**
	 * Example: <a><b/></a> with prefix "" is written as "<a>", newline, " <b></b>", newline,
	 * "</a>", newline; an element with no child nodes stays on one line.
	 */
	static public void saveToStream(Element el, PrintStream p, String prefix)
	{
		p.print(prefix);
		p.print("<"+el.getTagName());
		
		NamedNodeMap n = el.getAttributes();
		int i;
		for (i = 0; i < n.getLength(); i++)
		{
			p.print(" ");
			p.print(n.item(i).getNodeName());
			p.print("=");
			p.print("\"");
			p.print(escapeAttrib(n.item(i).getNodeValue()));
			p.print("\"");
		}
		p.print(">");
		
        NodeList lst = el.getChildNodes();
        if (lst.getLength() > 0)
        	p.println();
        
        // only element children are written
        for (i = 0; i < lst.getLength(); i++)
        {
        	if (lst.item(i).getNodeType() == Node.ELEMENT_NODE)
        		saveToStream((Element)lst.item(i), p, " " + prefix);
        }
        
        if (lst.getLength() > 0)
        	p.print(prefix);
        p.print("</"+el.getTagName()+">\n");
    	
        
	}
	// escapes characters that would break a double-quoted attribute value
	static private String escapeAttrib(String value)
	{
		if (value == null)
			return value;
		// & is replaced first so the ampersands of the inserted entities are not escaped again; >
		// is left as is.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	static public void saveToStream(Element el, OutputStream s)
	{
		try {
			PrintStream p = new PrintStream(s, false, "UTF-8");
			p.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			saveToStream(el, p, "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only direct children match, unlike getElementsByTagName, which searches all descendants.
	 */
	static public List<Element> getChildrenByTagName(Element parent, String name) {
		List<Element> nodeList = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				nodeList.add((Element) child);
			}
		}

		return nodeList;
	}
	static public String getAttrib(Element el , String attrib)
	{
		return getAttrib(el, null, attrib);
	}
	static public String getAttrib(Element el , String path[], String attrib)
	{
		if (path != null)
		{
			for (int i = 0; i < path.length; i++)
			{
		        // Each step takes the first descendant with that tag at any depth, in document
		        // order; getAttribute yields an empty string for a missing attribute.
		        NodeList lst = el.getElementsByTagName(path[i]);
		        
		        if ((lst == null) || (lst.getLength() < 1)) return ""; 
		        el = (Element)lst.item(0);
			}
		}
		return el.getAttribute(attrib);
	}
	/**
	 * Unlike getAttrib, path must not be null; every option element below the reached element is
	 * scanned, and the first with a matching name gives its value.
	 */
	static public String getOption(Element el , String[] path, String name)
	{
		for (int i = 0; i < path.length; i++)
		{
	        NodeList lst = el.getElementsByTagName(path[i]);
	        if ((lst == null) || (lst.getLength() < 1)) return ""; 
	        el = (Element)lst.item(0);
		}
        NodeList lst = el.getElementsByTagName("option");
        if ((lst == null) || (lst.getLength() < 1)) return "";
		for (int i = 0; i < lst.getLength(); i++)
		{
			el = (Element)lst.item(i);
			if (el.getAttribute("name").equals(name))
			{
				return el.getAttribute("value");
			}
		}
		return "";
	}
	static public void removeElements(Element el, String szTag)
	{
		// Matches are collected first so removing them does not disturb the sibling walk; deeper
		// elements with the tag stay.
		List<Element> lst = getChildrenByTagName(el, szTag);

		for (int i = 0; i < lst.size(); i++)
		{
			el.removeChild(lst.get(i));
		}
	}
}
