/*
 * Turns an HTML template under the web application root into a static page. The request names the
 * template, and each <var ...> tag with a sql attribute is replaced by that query's rows. The
 * output is written next to the template. init must run first, since it derives the root directory
 * from where the class was loaded. doPost checks the template lies under that root, buildHtml
 * rewrites it, parseParams reads tag attributes and loadVarValues runs the query. The response
 * body is "OK." or the error message.
 */
package selnebex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import selnebex.dao.DataSourcePool;

public class HtmlBuilderServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(HtmlBuilderServlet.class);
	private String webappRootDir = null;

	public HtmlBuilderServlet()
	{
		super();
	}

	public void init()
	{
		URL url = HtmlBuilderServlet.class.getResource("");
		logger.info("对象目录: " + url.toString());

		// the web application root is everything before the WEB-INF directory, without the URL scheme
		String dir = url.toString().split("WEB-INF")[0];
		// The slash after the scheme is kept, so "file:/x/WEB-INF/..." becomes "/x/".
		if (dir.startsWith("file:/"))
		{
			dir = dir.substring(5);
		} else if (dir.startsWith("jar:file:/"))
		{
			// The same cut for a jar URL, again keeping the slash after the scheme.
			dir = dir.substring(9);
		}
		webappRootDir = dir;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		response.setContentType("text/html;charset=GBK");

		// _t is a template path relative to the root directory.
		String templateFile = request.getParameter("_t");
		File file = new File(webappRootDir + templateFile);

		String rst = "";
		try
		{
			// Canonical paths resolve ".." and links, so a _t such as "../x" does not pass the
			// check unless it still resolves inside the root.
			if (!file.exists() || !isUnderWebappRoot(file))
				throw new Exception("模板文件不存在.");

			templateFile = webappRootDir + templateFile;

			buildHtml(templateFile);
			logger.info("自动生成网页:" + templateFile);
			rst = "OK.";
		} catch (Exception e)
		{
			rst = e.getMessage();
		}

		try
		{
			response.getWriter().print(rst);
		} catch (IOException e)
		{
		}
	}

	private boolean isUnderWebappRoot(File file) throws IOException
	{
		String root = new File(webappRootDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling directory such as the root name plus "2" from
		// matching the prefix.
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.startsWith(prefix);
	}

	private HashMap parseParams(String parameters)
	{
		HashMap rst = new HashMap();

		// Matches name=value where the value is either a double-quoted string or a run of word
		// characters, e.g. sql="select 1" gives key sql and value select 1.
		String regEx = "\\b[\\w]*=((\"[^\"]*\")|([\\w]*))";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(parameters);
		while (m.find())
		{
			// A limit of 2 keeps any '=' inside a quoted value.
			String[] s = m.group().split("=", 2);

			String v = "";
			if (s.length > 1)
			{
				v = s[1];

				if (v.startsWith("\""))
					v = v.substring(1);
				if (v.endsWith("\""))
					v = v.substring(0, v.length() - 1);
			}

			logger.debug(s[0] + "=" + v);
			rst.put(s[0], v);
		}

		return rst;
	}

	private void buildHtml(String fileName) throws Exception
	{
		try
		{
			FileInputStream fis = new FileInputStream(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

			String curLine = "";
			StringBuffer sb = new StringBuffer();
			while ((curLine = reader.readLine()) != null)
			{
				// Lines are rejoined with CRLF whatever the template's own line endings were.
				sb.append(curLine + "\r\n");
			}
			fis.close();

			String regEx = "<var[^>]*>";
			Pattern p = Pattern.compile(regEx);
			// Matching runs on the unmodified text while replacements go into content, so inserted
			// results are never scanned as tags.
			Matcher m = p.matcher(sb.toString());
			String content = sb.toString();

			while (m.find())
			{
				String s = m.group();
				HashMap param = parseParams(s);
				String sql = (String) param.get("sql");

				if (sql != null && !"".equals(sql))
				{
					String r = loadVarValues(sql);
					// Every occurrence of this exact tag text is replaced at once; a later
					// identical tag reruns the query but finds nothing left to replace.
					content = replaceAll(content, s, r);
				}
			}

			FileOutputStream fos;

			// "x.htm" is written to "x.html", any other template loses its last four characters
			if (fileName.endsWith(".htm"))
			{
				fos = new FileOutputStream(fileName + "l");
			} else
			{
				fos = new FileOutputStream(fileName.substring(0, fileName.length() - 4));
			}
			// Both reading and writing use the platform default charset.
			fos.write(content.getBytes());
			fos.close();

		} catch (Exception e)
		{
			logger.error(e);
			throw e;
		}
	}

	/**
	 * Formats each row as a quoted, '|'-terminated list of trimmed column values, with rows joined
	 * by commas. Two one-column rows "a" and "b" give 'a|','b|'. A null column becomes an empty
	 * value.
	 */
	private String loadVarValues(String sql) throws Exception
	{
		StringBuffer rst = new StringBuffer();
		Connection mis = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData md = null;

		try
		{
			// The connection comes from the pool named "missys" and is handed back in finally,
			// even when the query fails.
			mis = DataSourcePool.getInstance().getConnection("missys");
			stmt = mis.createStatement();
			rs = stmt.executeQuery(sql);

			md = rs.getMetaData();
			while (rs.next())
			{
				rst.append("'");
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String v = rs.getString(i);
					rst.append((v == null ? "" : v.trim()) + "|");
				}
				rst.append("',");
			}

		} catch (Exception e)
		{
			logger.error("sql:" + sql + ";error:" + e);
			throw e;
		} finally
		{
			if (mis != null)
				DataSourcePool.getInstance().closeConnection(mis);
		}

		if (rst.length() == 0)
			return "";
		// Drops the trailing comma; an empty result gives "".
		return rst.toString().substring(0, rst.length() - 1);
	}

	/**
	 * Null or empty src yields "". The search resumes after the inserted text, so a replacement
	 * that contains fnd is not replaced again: replacing "a" with "aa" in "a" gives "aa".
	 */
	public static String replaceAll(String src, String fnd, String rep) throws Exception
	{
		String dst = null;

		if (src == null || src.equals(""))
			return "";
		dst = src;
		for (int idx = dst.indexOf(fnd); idx >= 0; idx = dst.indexOf(fnd, idx + rep.length()))
		{
			dst = dst.substring(0, idx) + rep + dst.substring(idx + fnd.length(), dst.length());
		}
		return (dst);
	}

	public static void main(String[] args) throws Exception
	{
		// Prints "123abc321".
		String content = "123<var sql=\"select max\\(date) from ex_dates\">321";

		content = replaceAll(content, "<var sql=\"select max\\(date) from ex_dates\">", "abc");


		System.out.print(content);
	}
}
