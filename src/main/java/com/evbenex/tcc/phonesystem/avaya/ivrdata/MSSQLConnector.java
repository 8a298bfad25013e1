/*
 * Looks up a call's IVR data with a JDBC query keyed by the call's UCID, using the URL,
 * credentials and query that initialize reads from the settings. Each getIvrData call opens its
 * own connection and statement and closes them with the result set. Only the first row counts, and
 * each non-null column becomes a label-to-text entry. SQL failures are logged, and the method
 * returns whatever it has gathered so far.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IVR data from a Microsoft SQL Server table the IVR writes, one row per call found by the call's UCID
 * (avayaaes.ivr.db.url, .username, .password and .query, whose one parameter is the UCID). Needs the
 * Microsoft JDBC driver (com.microsoft.sqlserver:mssql-jdbc) on the class path.
 */
public class MSSQLConnector extends IVRDataExchange {
    private static final Logger logger = LoggerFactory.getLogger(MSSQLConnector.class);

    private String url;
    private String username;
    private String password;
    private String query;

    public MSSQLConnector(Properties config) {
        super(config);
        initialize();
    }

    @Override
    public void initialize() {
        // An empty URL makes DriverManager throw SQLException on every lookup, which getIvrData
        // logs before returning an empty map.
        url = properties.getProperty("avayaaes.ivr.db.url", "");
        username = properties.getProperty("avayaaes.ivr.db.username", "");
        password = properties.getProperty("avayaaes.ivr.db.password", "");
        query = properties.getProperty("avayaaes.ivr.db.query", "SELECT * FROM ivr_data WHERE ucid = ?");
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        // Without a UCID there is no key to query, so no connection is opened.
        if (StringUtils.isEmpty(call.getUCID())) {
            logger.info("Call {} has no UCID, no IVR data to look up", call.getCallID());
            return data;
        }
        // Try-with-resources closes the statement and then the connection, even when a step fails.
        // Nothing is pooled, so every lookup opens a new connection.
        try (Connection connection = DriverManager.getConnection(url, username, password);
                PreparedStatement statement = connection.prepareStatement(query)) {
            // The configured query must take the UCID as its first parameter; a query without a
            // parameter makes this throw SQLException, which is logged.
            statement.setString(1, call.getUCID());
            try (ResultSet row = statement.executeQuery()) {
                // Only the first row is read, and further rows for the same UCID are ignored.
                if (row.next()) {
                    ResultSetMetaData columns = row.getMetaData();
                    // JDBC columns are numbered from 1. Keys are column labels, so an alias in the
                    // query becomes the field name. Null values are left out, e.g. a row with
                    // caller '42' and a NULL note gives {caller=42}.
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        if (row.getObject(i) != null) {
                            data.put(columns.getColumnLabel(i), row.getObject(i).toString());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // If a column read fails partway through the loop, the fields already copied are still
            // returned.
            logger.error("Reading the IVR data of UCID {} failed", call.getUCID(), e);
        }
        return data;
    }
}
