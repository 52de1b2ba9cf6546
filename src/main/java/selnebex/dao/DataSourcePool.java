/*
 * Keeps one pooled c3p0 DataSource per database name. Each one is created lazily on first request
 * from the matching entry in WEB-INF/DBConfig.xml and cached in a map shared by all callers.
 * getConnection is the entry point, and closeConnection closes a connection while ignoring any
 * SQLException.
 */
package selnebex.dao;

import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DataSourcePool {
    private static Logger logger = Logger.getLogger(DataSourcePool.class);
    private static DataSourcePool dataSourcePool = new DataSourcePool();
    protected Map<String, DataSource> dataSourceList = new HashMap<String, DataSource>();

    protected DataSourcePool() {

    }

    public static synchronized DataSourcePool getInstance() {
        return dataSourcePool;
    }

    /**
     * Lookup and creation run under the instance lock, so concurrent first requests for one name
     * build a single pool. Acquiring the connection happens outside the lock. A creation that
     * throws caches nothing, so the next call tries again.
     */
    public Connection getConnection(String dbname) throws Exception {
        DataSource ds;
        synchronized (this) {
            ds = dataSourceList.get(dbname);
            if (ds == null) {
                ds = initDataSource(dbname);
            }
        }
        return ds.getConnection();
    }

    public void closeConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
        }
    }

    private DataSource initDataSource(String dbname) throws Exception {

        // Derives the config path from where this class is loaded. For example,
        // "file:/srv/app/WEB-INF/classes/selnebex/dao/" keeps the part before WEB-INF, drops the
        // five characters of "file:", and yields "/srv/app/WEB-INF/DBConfig.xml".
        String file = DataSourcePool.class.getResource("").toString();
        file = file.split("WEB-INF")[0].substring(5) + "WEB-INF/DBConfig.xml";
        logger.info("Load datasource config file : " + file);

        DBConfig dbConfig = new DBConfig(file);
        if (!dbConfig.getDBConfig(dbname)) {
            throw new Exception("no found db config : " + dbname);
        }

        try {
            // A missing driver class is only printed; creating the data source continues.
            Class.forName(dbConfig.dbDriver);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        DataSource unpooled = DataSources.unpooledDataSource(dbConfig.dbUrl, dbConfig.dbUserName, dbConfig.dbPassword);

        // PooledDataSource, using the default pooling implementation
        DataSource ds = DataSources.pooledDataSource(unpooled);

        // Reached only while getConnection holds the lock, which guards this plain HashMap.
        dataSourceList.put(dbname, ds);

        return ds;
    }

    public static void main(String[] args) throws Exception {
        DataSourcePool dsp = getInstance();
        Connection con = dsp.getConnection("mysql");

        con.close();
    }

}
