/*
 * Reads database connection settings from an XML file. The constructor parses the file once and
 * keeps its root element. getDBConfig then picks a db element by name and copies its driver, url,
 * username and password child texts into the public fields, which callers read afterwards.
 */
package selnebex.dao;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import selnebex.util.XmlUtils;

public class DBConfig {
    private Element root;

    public String dbDriver = "";
    public String dbUrl = "";
    public String dbUserName = "";
    public String dbPassword = "";

    public int initPoolSize = 1;
    public int minPoolSize = 1;
    public int maxPoolSize = 5;

    /**
     * A file that cannot be parsed becomes an IllegalStateException, so a constructed instance
     * always holds a root element.
     */
    public DBConfig(String fileName) {
        try {
            Document doc = XmlUtils.parseXmlFile(fileName);
            this.root = doc.getDocumentElement();
          } catch (Exception e) {
              e.printStackTrace();
              throw new IllegalStateException("can not load db config file : " + fileName, e);
          }
    }

    /**
     * Matches the name attribute case-insensitively and stops at the first hit. With no match it
     * returns false and leaves the fields unchanged.
     */
    public boolean getDBConfig(String dbname) {

        NodeList nodelist = this.root.getElementsByTagName("db");
        Element db = null;
        boolean flag = false;

        for (int i = 0; i < nodelist.getLength(); i++) {
            db = (Element) nodelist.item(i);
            String name = db.getAttribute("name");
            if (name == null) {
                continue;
            }
            if (name.equalsIgnoreCase(dbname)) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return false;
        }

        this.dbDriver = XmlUtils.getChildText(db, "driver");
        this.dbUrl = XmlUtils.getChildText(db, "url");
        this.dbUserName = XmlUtils.getChildText(db, "username");
        this.dbPassword = XmlUtils.getChildText(db, "password");

        return true;
    }
}
