/*
 * Exposes DBHelper over HTTP. Each request body is an XML document whose root holds a query
 * element with a sql child. The sql element's db attribute names the database, and its text is the
 * SQL or metadata command. The result is streamed back by DBHelper.query. init must run before any
 * request because it creates the DBHelper shared by all requests, choosing its pool from an init
 * parameter.
 */
package selnebex.dao;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnebex.util.XmlUtils;

public class DBServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static Logger logger = Logger.getLogger(DBServlet.class.getName());
    private DBHelper dbHelper = null;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly like POST, so a GET must also carry the XML request body.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long time = System.currentTimeMillis();
        // Set before any output, since headers are fixed once the response stream has been written
        // to.
        response.setContentType("text/xml;charset=GBK");

        String sql = "";
        Document doc;
        try {
            doc = XmlUtils.parseXmlFileStream(request.getInputStream());
            if (doc == null) {
                throw new Exception("Error: do not recognise request");
            }
            Element e = doc.getDocumentElement();
            if (e == null) {
                throw new Exception("Error: do not recognise request, need root");
            }
            e = XmlUtils.getChildByName(e, "query");
            if (e == null) {
                throw new Exception("Error: do not recognise request, need query");
            }
            e = XmlUtils.getChildByName(e, "sql");
            String db = e.getAttribute("db");
            sql = XmlUtils.getCDText(e);
            dbHelper.query(db, sql, response.getOutputStream());

        } catch (Exception ex) {
            logger.error(ex.getMessage() + ";sql=" + sql);
            // Request errors reach the client as the bare exception message, or "null" when there
            // is none, encoded in the platform default charset.
            response.getOutputStream().write(String.valueOf(ex.getMessage()).getBytes());
            ex.printStackTrace();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Used time : " + (System.currentTimeMillis() - time));
        }

    }

    /**
     * A missing or blank dataSourcePool parameter selects the singleton pool configured from
     * DBConfig.xml. Any other value is looked up as a Spring bean of that name, which must be a
     * DataSourcePool. Any failure is rethrown as a ServletException.
     */
    public void init(ServletConfig config) throws ServletException {
        try {
            String dbc = config.getInitParameter("dataSourcePool");
            if (dbc == null || "".equals(dbc.trim())) {
                dbHelper = new DBHelper(null);
                logger.info("init Database Servlet ok, DataSource config from DBConfig.xml.");
            }else {
                ApplicationContext aContext=WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
                dbHelper = new DBHelper((DataSourcePool)aContext.getBean(dbc));
                logger.info("init Database Servlet ok, DataSource config from spring bean " + dbc + ".");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        }
    }

}
