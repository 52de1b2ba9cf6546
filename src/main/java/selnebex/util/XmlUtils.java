/*
 * Parses XML from a file path or an input stream into a DOM Document, and reads named child
 * elements and their text. Both entry points go through one private parse, which builds a new
 * factory on each call and returns null after logging any failure, so callers must check for null.
 * getChildText chains getChildByName, which looks only at direct element children, with getCDText,
 * which joins their text and CDATA.
 */
package selnebex.util;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 读取工具
 */
public class XmlUtils
{
	private static Logger logger = Logger.getLogger(XmlUtils.class);

	public static Document parseXmlFile(String fileName)
	{
		// The path becomes a file URI used as the system id, so the parser opens the file itself.
		return parse(new InputSource(new File(fileName).toURI().toString()));
	}

	public static Document parseXmlFileStream(InputStream is)
	{
		return parse(new InputSource(is));
	}

	// 解析失败返回 null
	private static Document parse(InputSource source)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Both features stop the parser from loading the external general and parameter
			// entities that a document declares.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(source);
		} catch (Exception e)
		{
			// Only the message is logged; the stack trace is dropped and the caller gets null.
			logger.error("parse xml error:" + e.getMessage());
			return null;
		}
	}

	// 第一个名为 name 的子元素, 没有则返回 null
	public static Element getChildByName(Element e, String name)
	{
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
			{
				return (Element) n;
			}
		}
		return null;
	}

	public static String getChildText(Element e, String name)
	{
		Element child = getChildByName(e, name);
		return child == null ? "" : getCDText(child);
	}

	// 元素的文本和 CDATA 内容
	public static String getCDText(Element e)
	{
		StringBuffer sb = new StringBuffer();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				sb.append(n.getNodeValue());
			}
		}
		// Text and CDATA children are joined in order and then trimmed: text " x ", CDATA "y" and
		// text " " give "x y". Text inside nested elements is ignored.
		return sb.toString().trim();
	}
}
