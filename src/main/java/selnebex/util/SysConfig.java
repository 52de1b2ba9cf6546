/*
 * Holds named constants read from the classpath file EsunConfig.xml into a map, shared through a
 * synchronized singleton. Each <constant> element becomes a string, or a name-sorted map of its
 * <item> name/value pairs when its type is enum. getString and getInteger read the first kind and
 * getMap the second. getInstance(true) builds a new instance, so the file is read again.
 */
package selnebex.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SysConfig
{
	private static SysConfig sysConfig = null;
	private static Logger logger = Logger.getLogger("SysConfig");

	private Map constantMap;

	private SysConfig()
	{
		try
		{
			constantMap = new HashMap();

			// A loading failure is only printed, leaving an instance that holds the constants
			// stored before the error, possibly none; the getters then return defaults or null.
			loadConfigXML("EsunConfig.xml");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadConfigXML(String fileName) throws Exception
	{
		try
		{
			URL url = SysConfig.class.getResource("");
			// classesRoot only feeds the log line; the file itself is read from the classpath root
			// below.
			String classesRoot = url.toString().split("classes")[0].substring(6);
			String fileFullName = classesRoot + "classes/" + fileName;
			logger.info("-----------------------------------------------------------");
			logger.info("File : " + fileFullName);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so entity references are
			// not resolved from outside files.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(getClass().getResourceAsStream("/" + fileName));

			doc.normalize();

			// Finds constant elements at any depth, in document order; a later constant with the
			// same name overwrites an earlier one.
			NodeList nlists = doc.getDocumentElement().getElementsByTagName("constant");

			parseContants(nlists);
			logger.info("-----------------------------------------------------------");
		} catch (Exception e)
		{
			e.printStackTrace();
			logger.info("[ERROR]加载配置文件 " + fileName + " 错误:" + e.getMessage());
			throw new Exception("[ERROR]加载配置文件 " + fileName + " 错误!");
		}
	}

	private void parseContants(NodeList nodeList)
	{
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element item = (Element) nodeList.item(i);

			String name = item.getAttribute("name");
			if (name != null)
			{
				String type = item.getAttribute("type");
				if (type == null)
				{
					type = "";
				}
				if (type.equalsIgnoreCase("enum"))
				{
					// TreeMap keeps the items sorted by item name.
					Map map = new TreeMap();
					NodeList nl = item.getElementsByTagName("item");
					for (int j = 0; j < nl.getLength(); j++)
					{
						Element e = (Element) nl.item(j);
						map.put(e.getAttribute("name"), e.getAttribute("value"));
					}
					constantMap.put(name, map);
					logger.info("load constant " + name + "\t: type=enum;size=" + map.size());
				} else
				{
					String value = item.getAttribute("value");
					if (value == null)
					{
						value = "";
					}
					// An empty or missing value attribute falls back to the element's trimmed
					// text, which lets a value span several lines.
					if (value.equals(""))
					{
						value = item.getTextContent().trim();
					}
					constantMap.put(name, value);

					// only the first line, cut to 80 characters, is logged
					value = value.split("\n")[0];
					if (value.length() > 80)
					{
						value = value.substring(0, 80) + "...";
					}
					logger.info("load constant " + name + "\t: value=" + value);
				}
			}
		}
	}

	/**
	 * Returns null, with a warning, for an unknown name; a string constant fails the cast to Map.
	 */
	public Map getMap(String name)
	{
		Map rst = (Map) constantMap.get(name);
		if (rst == null)
		{
			logger.warn("System parameter [" + name + "] is null.");
		}
		return rst;
	}

	/**
	 * Returns the trimmed value, or defaultValue with a warning when the name is absent.
	 */
	public String getString(String name, String defaultValue)
	{
		String value = (String) constantMap.get(name);
		String rst = defaultValue;
		if (value == null)
		{
			logger.warn("System parameter [" + name + "] is null.");
		} else
		{
			rst = value.trim();
		}
		return rst;
	}

	public int getInteger(String name, int defaultValue)
	{
		String value = (String) constantMap.get(name);
		int rst = defaultValue;
		if (value == null)
		{
			logger.warn("System parameter [" + name + "] is null.");
		} else
		{
			// The stored text is parsed without trimming, so it must be a plain decimal integer,
			// or NumberFormatException is thrown.
			rst = Integer.parseInt(value);
		}
		return rst;
	}

	public static synchronized SysConfig getInstance()
	{
		if (sysConfig == null)
		{
			sysConfig = new SysConfig();
		}
		return sysConfig;
	}

	/**
	 * With reload true, the configuration is read again even if an instance already exists.
	 */
	public static synchronized SysConfig getInstance(boolean reload)
	{
		if (sysConfig == null || reload)
		{
			sysConfig = new SysConfig();
		}
		return sysConfig;
	}

	public static void main(String[] args)
	{
	}
}
