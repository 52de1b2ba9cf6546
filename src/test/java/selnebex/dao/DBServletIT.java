/*
 * Integration tests that post SQL to the running DBServlet and check the data packet XML it
 * answers. Every test goes through query, which wraps the statement in the request XML and decodes
 * the answer as GBK. The expected rows depend on the data loaded into the deployed database.
 */
package selnebex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import selnebex.Http;

public class DBServletIT {

    private String query(String sql) throws Exception {
        // The statement sits in CDATA, so quotes and angle brackets in it need no escaping; db is
        // sent empty.
        String body = "<root><query><sql db=\"\"><![CDATA[" + sql + "]]></sql></query></root>";
        return Http.text(Http.post("/DBServlet", body.getBytes("GBK")));
    }

    @Test
    public void queryAnswersTheRowsAsDataPacket() throws Exception {
        String xml = query("select ID, NAME from SS_CATEGORY where ID < 2 order by ID");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\""));
        assertTrue(xml, xml.contains("<FIELD attrname=\"ID\" fieldtype=\"i4\" />"));
        assertTrue(xml, xml.contains("<ROWDATA><ROW ID=\"0\" NAME=\"Java\" /><ROW ID=\"1\" NAME=\"Ruby\" /></ROWDATA></DATAPACKET>"));
    }

    @Test
    public void queryDoesNotChangeData() throws Exception {
        // The insert goes through the same query path; the check is that no row 9 exists
        // afterwards.
        query("insert into SS_CATEGORY values(9,'x','y')");
        assertTrue(query("select ID from SS_CATEGORY where ID = 9").contains("<ROWDATA></ROWDATA>"));
    }

    @Test(timeout = 60000)
    public void failingQueriesGiveTheirConnectionsBack() throws Exception {
        // Twenty failing queries in a row must still leave the servlet able to answer. The
        // 60-second timeout turns a hang, such as a wait for connections never given back, into a
        // failure.
        for (int i = 0; i < 20; i++) {
            query("select NOPE from SS_ORDERS");
        }
        assertTrue(query("select ID from SS_CATEGORY where ID = 0").contains("<ROW ID=\"0\" />"));
    }

    @Test
    public void orderItemsNameTheirProducts() throws Exception {
        String xml = query("select count(*) as N from SS_ORDER_ITEM i join SS_PRODUCT p on p.ID = i.PRODUCT_ID");
        assertTrue(xml, xml.contains("<ROW N=\"17\" />"));
    }

    @Test
    public void tableInfoListsTheTables() throws Exception {
        // The SQL text can also be a command: getTableInfo, getDBItemInfo, or getColumnInfo
        // followed by ';' and a table name.
        assertTrue(query("getTableInfo").contains("TABLE_NAME=\"SS_ORDERS\""));
    }

    @Test
    public void columnInfoListsTheColumnsOfOneTable() throws Exception {
        String xml = query("getColumnInfo;SS_CATEGORY");
        assertTrue(xml, xml.contains("COLUMN_NAME=\"DESCN\""));
        assertTrue(xml, !xml.contains("TABLE_NAME=\"SS_ORDERS\""));
    }

    @Test
    public void dbItemInfoListsEachColumnOfTheTables() throws Exception {
        String xml = query("getDBItemInfo");
        assertTrue(xml, xml.contains("<ROW TABLE_NAME=\"SS_ORDERS\" COLUMN_NAME=\"TOTALPRICE\" TYPE_NAME=\""));
    }

    @Test
    public void requestWithoutQueryAnswersTheError() throws Exception {
        assertEquals("Error: do not recognise request, need query",
                Http.text(Http.post("/DBServlet", "<root></root>".getBytes())));
    }
}
