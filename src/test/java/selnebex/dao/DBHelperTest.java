/*
 * Checks on an in-memory HSQLDB that DBHelper writes its data packet in GBK. A column labelled
 * with Chinese characters must come back intact when the bytes are decoded as GBK, whatever the
 * platform charset.
 */
package selnebex.dao;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class DBHelperTest {

    @Test
    public void dataPacketIsGbkWhateverThePlatformCharset() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:dbhelper", "sa", "")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new DBHelper().getClientDataSetXML(con.createStatement().executeQuery("select 1 as \"地区\" from INFORMATION_SCHEMA.SYSTEM_USERS"), bos);
            String xml = new String(bos.toByteArray(), "GBK");
            assertTrue(xml, xml.contains("<ROW 地区=\"1\" /></ROWDATA></DATAPACKET>"));
        }
    }
}
