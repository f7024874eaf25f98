/*
 * Stores and reads device private key records in a per-user SQLite file named dataBase/<name>.db.
 * updateDevPriKey first calls isExistDevPriKey, which opens its own connection through
 * queryDevPriKeyData, and then either updates the row keyed by prodKey and devTid or inserts a new
 * one. Every read goes through queryDevPriKeyData, which binds string parameters in order and
 * turns rows into objects with getDevPriKeyList. Errors are logged and swallowed: a failed write
 * does nothing, and a failed read returns an empty list, so callers cannot tell "no rows" from
 * "query failed".
 */
package me.welvelor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.welvelor.domain.gateway.DevicePrivateKey;
import me.welvelor.domain.gateway.GatewayTestResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DevPriKeyDataBase {

    private static Log log = LogFactory.getLog(DataBase.class);

    /**
     * Upserts one record into the database file named by username, keyed by prodKey and devTid. If
     * getResult() is null, the toString call throws; that is caught and logged, and nothing is
     * written.
     */
    public static void updateDevPriKey(String username, DevicePrivateKey devicePrivateKey) {
        Connection conn = null;
        try {
            // Loads the SQLite JDBC driver so that DriverManager can resolve the jdbc:sqlite URL
            // on the next line.
            Class.forName("org.sqlite.JDBC");
            // For example, username "u1" opens dataBase/u1.db relative to the working directory.
            conn = DriverManager.getConnection("jdbc:sqlite:dataBase/" + username + ".db");

            // The existence check opens a second connection to the same file. Its arguments go in
            // the order tid, then prodKey, which matches isExistDevPriKey's signature.
            if (isExistDevPriKey(username, devicePrivateKey.getDevTid(), devicePrivateKey.getProdKey())) {
                // SET writes the key columns back with the same values. Placeholders 9 and 10 are
                // the WHERE key.
                PreparedStatement prep = conn.prepareStatement("UPDATE devicePrivateKey " +
                    "SET batch=?,serial=?,prodKey=?,devTid=?,devPriKey=?,bindKey=?,result=?,code=? " +
                    "WHERE prodKey=? AND devTid=?;");
                prep.setString(1, devicePrivateKey.getBatch());
                prep.setInt(2, devicePrivateKey.getSerial());
                prep.setString(3, devicePrivateKey.getProdKey());
                prep.setString(4, devicePrivateKey.getDevTid());
                prep.setString(5, devicePrivateKey.getDevPriKey());
                prep.setString(6, devicePrivateKey.getBindKey());
                prep.setString(7, devicePrivateKey.getResult().toString());
                prep.setInt(8, devicePrivateKey.getCode());

                prep.setString(9, devicePrivateKey.getProdKey());
                prep.setString(10, devicePrivateKey.getDevTid());

                // The single statement runs as a one-item batch with auto-commit off. Turning
                // auto-commit back on commits the pending work under JDBC rules.
                prep.addBatch();
                conn.setAutoCommit(false);
                prep.executeBatch();
                conn.setAutoCommit(true);
                // This close runs only on success; the catch block closes the connection on
                // failure.
                conn.close();
            } else {
                // The insert binds the same eight columns in the same order as the update.
                PreparedStatement prep = conn.prepareStatement("INSERT INTO devicePrivateKey " +
                    "(batch,serial,prodKey,devTid,devPriKey,bindKey,result,code) VALUES (?,?,?,?,?,?,?,?);");
                prep.setString(1, devicePrivateKey.getBatch());
                prep.setInt(2, devicePrivateKey.getSerial());
                prep.setString(3, devicePrivateKey.getProdKey());
                prep.setString(4, devicePrivateKey.getDevTid());
                prep.setString(5, devicePrivateKey.getDevPriKey());
                prep.setString(6, devicePrivateKey.getBindKey());
                prep.setString(7, devicePrivateKey.getResult().toString());
                prep.setInt(8, devicePrivateKey.getCode());
                prep.addBatch();
                conn.setAutoCommit(false);
                prep.executeBatch();
                conn.setAutoCommit(true);
                conn.close();
            }
        } catch (Exception e) {
            // The exception is not rethrown, so the caller gets no signal that the write failed.
            log.error(devicePrivateKey.getProdKey() + ":    " + e.getMessage());
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns true when at least one row matches. It also returns false when the query fails,
     * because queryDevPriKeyData then yields an empty list.
     */
    public static boolean isExistDevPriKey(String dbName, String tid, String prodKey) {
        String query = "SELECT * FROM devicePrivateKey WHERE devTid=? AND prodKey=?;";
        List<DevicePrivateKey> devicePrivateKeys = DevPriKeyDataBase.queryDevPriKeyData(dbName, query, tid, prodKey);
        if (devicePrivateKeys.size() > 0) return true;
        return false;
    }

    /**
     * Returns every stored key for one batch of a product, or an empty list.
     */
    public static List<DevicePrivateKey> queryDevPriKeyByBatchAndProdKey(String dbName, String batch, String prodKey) {
        String query = "SELECT * FROM devicePrivateKey WHERE batch=? AND prodKey=?;";

        return DevPriKeyDataBase.queryDevPriKeyData(dbName, query, batch, prodKey);
    }

    /**
     * Looks for an exact devTid, prodKey and devPriKey triple; an empty list means either no match
     * or an error.
     */
    public static List<DevicePrivateKey> queryDevPriKeyByDevTidAndProdKeyAndDevPriKey
            (String dbName, String devTid, String prodKey, String devPriKey) {
        String query = "SELECT * FROM devicePrivateKey WHERE devTid=? AND prodKey=? AND devPriKey=?;";
        return DevPriKeyDataBase.queryDevPriKeyData(dbName, query, devTid, prodKey, devPriKey);
    }

    /**
     * Consumes all remaining rows of rs. The result column holds the toString form written by
     * updateDevPriKey and is mapped back through GatewayTestResult. Under JDBC, getInt gives 0 for
     * a SQL NULL serial or code.
     */
    private static List<DevicePrivateKey> getDevPriKeyList(ResultSet rs) throws Exception {
        List<DevicePrivateKey> list = new LinkedList<>();

        while (rs.next()) {
            DevicePrivateKey devicePrivateKey = new DevicePrivateKey();
            devicePrivateKey.setBatch(rs.getString("batch"));
            devicePrivateKey.setSerial(rs.getInt("serial"));
            devicePrivateKey.setBindKey(rs.getString("bindKey"));

            devicePrivateKey.setDevPriKey(rs.getString("devPriKey"));
            devicePrivateKey.setProdKey(rs.getString("prodKey"));
            devicePrivateKey.setDevTid(rs.getString("devTid"));

            devicePrivateKey.setResult(GatewayTestResult.getGatewayTestResult(rs.getString("result")));
            devicePrivateKey.setCode(rs.getInt("code"));

            list.add(devicePrivateKey);
        }
        return list;
    }

    /**
     * The number of params must equal the number of placeholders in query. Each value is bound as
     * a string.
     */
    private static List<DevicePrivateKey> queryDevPriKeyData(String dbName, String query, String... params) {
        ResultSet rs = null;
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:dataBase/" + dbName + ".db");
            PreparedStatement stat = conn.prepareStatement(query);
            // bind the query's placeholders in order
            for (int i = 0; i < params.length; i++) {
                stat.setString(i + 1, params[i]);
            }
            rs = stat.executeQuery();
            // The list is fully built before the finally block closes rs and conn, so the returned
            // objects do not need an open result set.
            return getDevPriKeyList(rs);
        } catch (Exception e) {
            // Only a fixed message is logged; control then falls through to the empty-list return.
            log.error("devPriKey query fail");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
            }
        }

        // The empty list is immutable, so callers must not try to add to it.
        return Collections.emptyList();
    }
}
