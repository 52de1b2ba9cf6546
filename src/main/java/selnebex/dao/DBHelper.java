/*
 * Runs SQL against named databases taken from a DataSourcePool and streams results as a
 * GBK-encoded XML data packet: a METADATA section of field definitions, then ROWDATA with one ROW
 * element per record. query is the main entry point. It sends three command prefixes to JDBC
 * metadata lookups and otherwise runs the text on a read-only connection, handing the result set
 * to getClientDataSetXML. The getResultSet variants instead return open result sets and leave
 * closing to the caller.
 */
package selnebex.dao;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DBHelper {

    private static Logger logger = Logger.getLogger(DBHelper.class);

    private DataSourcePool dataSourcePool;

    /**
     * Uses the process-wide pool singleton.
     */
    public DBHelper() {
        this.dataSourcePool = DataSourcePool.getInstance();
    }

    /**
     * A null argument falls back to the singleton, so a servlet without a configured pool bean
     * still gets a pool.
     */
    public DBHelper(DataSourcePool dataSourcePool) {
        if (dataSourcePool == null) {
            this.dataSourcePool = DataSourcePool.getInstance();
        }else {
            this.dataSourcePool = dataSourcePool;
        }
    }

    /**
     * Returns null instead of throwing when no connection can be obtained; that error is only
     * logged.
     */
    public ResultSet getResultSet(String db, String sql) throws Exception {

        Connection con = null;
        ResultSet rs = null;

        try {
            con = dataSourcePool.getConnection(db);
        } catch (Exception e) {
            logger.error(e);
            return rs;
        }
        return getResultSet(con, sql);
    }

    /**
     * The statement and its connection stay open after this returns; the caller closes them
     * through the result set.
     */
    public ResultSet getResultSet(Connection con, String sql) throws Exception {
        Statement sqlStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);

        return sqlStmt.executeQuery(sql);
    }

    // sql 中的 ? 依次取 params 的值; 调用者用完结果集后须关闭其连接
    public ResultSet getResultSet(String db, String sql, List params) throws Exception {
        Connection con = dataSourcePool.getConnection(db);
        try {
            PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
              ResultSet.CONCUR_READ_ONLY);
            // Every parameter is bound as a string, so each element of params must be a String or
            // the cast throws. Element i fills placeholder i+1; for example, params [a, b] fill
            // the first and second ?.
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, (String) params.get(i));
            }
            return ps.executeQuery();
        } catch (Exception e) {
            // The connection is closed only on failure; on success it must outlive the returned
            // result set.
            con.close();
            throw e;
        }
    }

    /**
     * Writes the whole packet to os and flushes, but never closes os, so the caller keeps
     * ownership of the stream. Exceptions are printed, not thrown. A caller only sees a failure as
     * a packet without its closing tags.
     */
    public void getClientDataSetXML(ResultSet rs, OutputStream os) {
        ResultSetMetaData metaData = null;
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("GBK")));

        try {
            metaData = rs.getMetaData();

            bw.write("<?xml version=\"1.0\" encoding=\"GBK\" standalone=\"yes\"?>");
            bw.write("<DATAPACKET Version=\"2.0\">");
            bw.write("<METADATA>");
            bw.write("<FIELDS>");
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                int fieldType = metaData.getColumnType(i);
                String colName = metaData.getColumnName(i);
                // Falls back to the column label when the driver reports no column name.
                if (colName == null || "".equals(colName)) {
                    colName = metaData.getColumnLabel(i);
                }
                bw.write("<FIELD attrname=\"" + colName + "\"");

                // LONGVARCHAR maps to Text, BIGINT and INTEGER to i4, and DECIMAL, DOUBLE and
                // FLOAT to r8. Any other type becomes a unicode string twice as wide as its
                // display size; for example, a display size of 20 gives WIDTH="40".
                if (fieldType == Types.LONGVARCHAR) {
                    bw.write(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\" WIDTH=\"1\" ");
                } else if (fieldType == Types.BIGINT || fieldType == Types.INTEGER) {
                    bw.write(" fieldtype=\"i4\" ");
                } else if (fieldType == Types.DECIMAL || fieldType == Types.DOUBLE || fieldType == Types.FLOAT) {
                    bw.write(" fieldtype=\"r8\" ");
                } else {
                    bw.write(" fieldtype=\"string.uni\"");
                    bw.write(" WIDTH=\"" + (metaData.getColumnDisplaySize(i) * 2) + "\"");
                }
                bw.write("/>");
            }
            bw.write("</FIELDS>");
            bw.write("<PARAMS>");
            bw.write("</PARAMS>");
            bw.write("</METADATA>");
            // The header is flushed before any row is read, so the client gets the field list even
            // while rows are still being fetched.
            bw.flush();
            logger.debug("end write header");
            bw.write("<ROWDATA>");

            String fieldValue = "";
            try {
                int j = 0;
                while (rs.next()) {
                    j++;

                    bw.write("<ROW ");
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // The name is derived per row with the same label fallback as the header,
                        // so row attribute names match the FIELD definitions.
                        String colName = metaData.getColumnName(i);
                        if (colName == null || "".equals(colName)) {
                            colName = metaData.getColumnLabel(i);
                        }
                        bw.write(colName);
                        bw.write("=");

                        // Null and empty values both become an empty attribute and cannot be told
                        // apart; other values are XML-escaped.
                        fieldValue = rs.getString(i);
                        if (fieldValue == null || fieldValue.equals("")) {
                            bw.write("\"\" ");
                        }else {
                            bw.write("\"" + StringEscapeUtils.escapeXml(fieldValue) + "\" ");
                        }
                    }
                    bw.write("/>");
                    // flush periodically for large result sets
                    if (j > 1000) {
                        // j counts rows since the last flush, so the writer flushes once per 1001
                        // rows, for example after rows 1001 and 2002.
                        bw.flush();
                        j = 0;
                     }
                }
            }catch (Exception e) {
                logger.error(e);
                // 不写结束标记, 客户端不会把不全的数据当作完整的
                throw e;
            }

            bw.write("</ROWDATA>");
            bw.write("</DATAPACKET>");
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void query(String db, String sql, OutputStream os) {
        // Commands are matched by prefix, so anything after a command name still selects that
        // branch. For getColumnInfo, the table is the second semicolon-separated part:
        // "getColumnInfo;orders" asks for the columns of orders, and a bare "getColumnInfo" passes
        // an empty table.
        if (sql.startsWith("getTableInfo")) {
            getTableInfo(db, os);
            return;
        }
        if (sql.startsWith("getColumnInfo")) {
            String[] s = sql.split(";");
            if (s.length > 1) {
                getColumnInfo(db, s[1], os);
            } else {
                getColumnInfo(db, "", os);
            }
            return;
        }
        if (sql.startsWith("getDBItemInfo")) {
            getDBItemInfo(db, os);
            return;
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // On connection failure this only logs and returns, leaving os empty.
            con = dataSourcePool.getConnection(db);
        } catch (Exception e) {
            logger.error(e);
            return;
        }

        try {
            // 只允许查询, 不允许修改数据
            con.setReadOnly(true);
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery(sql);
            logger.info(sql);
            // getClientDataSetXML handles its own errors, so this catch sees failures of
            // setReadOnly and executeQuery. Those failures are logged and nothing is written to
            // os.
            getClientDataSetXML(rs, os);

        } catch (Exception e) {
            logger.error(e.getMessage() + ";sql=" + sql);
            return;
        } finally {
            try{
                con.close();
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lists tables and views through JDBC metadata, with catalog, schema and name pattern all null
     * so none of them narrows the result. Errors reach os as plain GBK text rather than XML.
     */
    public void getTableInfo(String db, OutputStream os) {

        String rst = "";
        Connection con = null;
        ResultSet rs = null;
        try {
            con = dataSourcePool.getConnection(db);
        } catch (Exception e) {
            e.printStackTrace();
            rst = "获取数据库连接错误:" + e.getMessage();
            writeError(os, rst);
            return;
        }

        try {
            rs = con.getMetaData().getTables(null, null, null, "TABLE;VIEW".split(";"));
        } catch (Exception e) {
            logger.error(e);
            rst = "获取数据库元数据错误:" + e.getMessage();
            writeError(os, rst);
            dataSourcePool.closeConnection(con);
            return;
        }
        getClientDataSetXML(rs, os);
        try{
            con.close();
            rs.close();
        } catch (SQLException e) {
        }

    }

    /**
     * table is passed as the table name pattern, with no column name filter.
     */
    public void getColumnInfo(String db, String table, OutputStream os) {
        String rst = "";
        Connection con = null;
        ResultSet rs = null;
        try {
            con = dataSourcePool.getConnection(db);
        } catch (Exception e) {
            e.printStackTrace();
            rst = "获取数据库连接错误:" + e.getMessage();
            writeError(os, rst);
            return;
        }

        try {
            rs = con.getMetaData().getColumns(null, null, table, null);
        } catch (Exception e) {
            e.printStackTrace();
            rst = "获取数据库元数据错误:" + e.getMessage();
            writeError(os, rst);
            dataSourcePool.closeConnection(con);
            return;
        }
        getClientDataSetXML(rs, os);
        try{
            con.close();
            rs.close();
        } catch (SQLException e) {
        }

    }

    /**
     * Writes the message raw, without an XML wrapper, so the client receives plain text where it
     * would otherwise get a packet.
     */
    private void writeError(OutputStream os, String rst) {
        try {
            os.write(rst.getBytes("GBK"));
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Goes through query, so the fixed view query runs read-only and is streamed as a normal
     * packet.
     */
    public void getDBItemInfo(String db, OutputStream os) {
        query(db, "select * from v_dbitems", os);
    }

    public static void main(String[] args) throws Exception {

    }

}
