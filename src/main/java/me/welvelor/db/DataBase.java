/*
 * Stores and queries factory-test history records in one SQLite file per user under a dataBase
 * folder relative to the working directory. Every public method first resolves the file through
 * dbUrl, which rejects names that would leave that folder, and then opens a fresh connection for
 * the call. The history and devicePrivateKey tables are created only by createDataBase, so it has
 * to have run for a user before the other methods find the history table. update inserts or
 * rewrites a row keyed on device id plus the application's current OID, using isExist to choose
 * between the two. The query methods turn rows into ordered maps through getList, and the paged
 * ones wrap that list with a total count and the service-running flag; failures are caught and
 * logged, and callers get false, null or an empty collection instead of an exception.
 */
package me.welvelor.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.DeviceStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state: every method is static and takes the user name that selects which
 * database file to open.
 */
public class DataBase {
    /**
     * Shared logger; update reports failures at error level, every other method at info level.
     */
    private static Log log = LogFactory.getLog(DataBase.class);

    /**
     * Maps a user name to a relative SQLite URL, for example "user1" to
     * jdbc:sqlite:dataBase/user1.db, after proving that the canonical file lies inside the
     * canonical dataBase folder; both paths resolve against the same working directory, so the
     * check and the URL point at the same file.
     */
    private static String dbUrl(String username) throws IOException {
        File base = new File("dataBase").getCanonicalFile();
        File dbFile = new File(base, username + ".db").getCanonicalFile();
        // The separator is appended so that a name like "../dataBase2/x" fails: its canonical path
        // starts with ".../dataBase" but not with ".../dataBase/", so a sibling folder cannot pass
        // the prefix test.
        if (!dbFile.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("invalid database name: " + username);
        }
        return "jdbc:sqlite:dataBase/" + username + ".db";
    }

    /**
     * Returns true when the file already exists or both tables were created, and false on any
     * failure; it is the only method that creates tables.
     */
    public static boolean createDataBase(String username) {
        Connection conn = null;
        try {
            // The name is validated before anything on disk is touched, so an invalid name ends in
            // the catch block and returns false without creating the folder.
            String url = dbUrl(username);
            // 检查dataBase文件夹是否存在
            File file = new File("dataBase/");
            // mkdir creates a single level, which is enough because dataBase sits directly under
            // the working directory.
            if (!file.isDirectory()) {
                log.info("create dataBase flooder");
                file.mkdir();
            } else {
                // 检查数据库文件是否已经存在
                File dbFile = new File("dataBase/" + username + ".db");
                // An existing file returns true at once, so the CREATE TABLE statements below
                // never run against it and its schema is not checked.
                if (dbFile.exists()) {
                    log.info("create dataBase flooder");
                    return true;
                }
            }
            // create a database connection
            Class.forName("org.sqlite.JDBC");
            // Connecting to a path that does not exist makes the SQLite driver create the empty
            // database file.
            conn = DriverManager.getConnection(url);
            Statement statement = conn.createStatement();
            // 创建历史记录表
            statement.execute("CREATE TABLE IF NOT EXISTS history (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "devTid VARCHAR(20) NOT NULL ," +
                    "model VARCHAR(50)," +
                    "prodKey VARCHAR(50)," +
                    "binVer VARCHAR(20) NOT NULL ," +
                    "disableFactoryTest VARCHAR(1) DEFAULT('0') NOT NULL ," +
                    "result VARCHAR(10) DEFAULT('no test') NOT NULL ," +
                    "updateTime DATE NOT NULL," +
                    "OID VARCHAR(50) NOT NULL);");
            // 创建设备密钥表
            statement.execute("CREATE TABLE IF NOT EXISTS devicePrivateKey (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "batch VARCHAR(30) NOT NULL ," +
                    "serial INTEGER NOT NULL," +
                    "prodKey VARCHAR(50)," +
                    "devTid VARCHAR(50)," +
                    "devPriKey VARCHAR(50) NOT NULL ," +
                    "bindKey VARCHAR(50) NOT NULL ," +
                    "result VARCHAR(10)  NOT NULL ," +
                    "code INTEGER NULL );");
            // Both statements use IF NOT EXISTS, so running this against a file that already has
            // either table does not fail.
            return true;
        } catch (Exception e) {
            // The full exception is logged here, including the IOException that dbUrl throws for
            // an invalid name.
            log.info(e.getMessage(), e);
            return false;
        } finally {
            // A failure while closing is swallowed, so it cannot replace the true or false already
            // chosen above.
            try {
                if (conn != null) {
                    // close the database connection
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
        }
    }

    /**
     * Upserts one history row for the device under the current FactoryTestApplication.OID; it
     * returns nothing, so callers cannot tell whether the write succeeded.
     */
    public static void update(String username, DeviceStatus deviceStatus) {
        Connection conn = null;
        try {
            // create a database connection
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            PreparedStatement prep;
            // One timestamp is taken per call and used for updateTime in whichever branch runs.
            java.util.Date date = new java.util.Date();
            // isExist opens its own, second connection; if it fails it returns false, and this
            // method then takes the insert branch.
            if (isExist(username, deviceStatus.getDevTid())) {
                // The row is matched on devTid and OID together, so the same device recorded under
                // another OID is left alone and gets a new row of its own through the insert
                // branch.
                prep = conn
                        .prepareStatement("UPDATE history SET model=?,binVer=?,disableFactoryTest=?,result=?,updateTime=?,prodKey=? WHERE devTid=? AND OID=?;");
                prep.setString(1, deviceStatus.getModelName());
                prep.setString(2, deviceStatus.getBinVer());
                prep.setInt(3, deviceStatus.getDisableFactoryTest());
                // The integer status is written into the result column, which the paged queries
                // below filter on with the values 4, 5 and 6.
                prep.setInt(4, deviceStatus.getStatus());
                // The date is built from epoch milliseconds; queryByTime compares updateTime
                // against bounds in that same millisecond form.
                prep.setDate(5, new java.sql.Date(date.getTime()));
                prep.setString(6, deviceStatus.getProdKey());
                prep.setString(7, deviceStatus.getDevTid());
                prep.setString(8, FactoryTestApplication.OID.toString());
                prep.addBatch();
                // Auto-commit is turned off around the batch and turned back on afterwards; under
                // JDBC, switching auto-commit back on commits the pending transaction, so the row
                // is written at the next line.
                conn.setAutoCommit(false);
                prep.executeBatch();
                conn.setAutoCommit(true);
                // close the database connection
                conn.close();
            } else {
                // Column order in the INSERT differs from the UPDATE above, so each parameter
                // index is tied to its own statement.
                prep = conn
                        .prepareStatement("INSERT INTO history (devTid,model,prodKey,binVer,disableFactoryTest,result,updateTime,OID) VALUES (?,?,?,?,?,?,?,?);");
                prep.setString(1, deviceStatus.getDevTid());
                prep.setString(2, deviceStatus.getModelName());
                prep.setString(3, deviceStatus.getProdKey());
                prep.setString(4, deviceStatus.getBinVer());
                prep.setInt(5, deviceStatus.getDisableFactoryTest());
                prep.setInt(6, deviceStatus.getStatus());
                prep.setDate(7, new java.sql.Date(date.getTime()));
                prep.setString(8, FactoryTestApplication.OID.toString());
                prep.addBatch();
                conn.setAutoCommit(false);
                prep.executeBatch();
                conn.setAutoCommit(true);
                // close the database connection
                conn.close();
            }
        } catch (Exception e) {
            // Only the device id and the message are logged, and the exception goes no further.
            log.error(deviceStatus.getDevTid() + ":    " + e.getMessage());
        } finally {
            // The connection may already be closed by the branch above; closing a closed JDBC
            // connection again has no effect.
            try {
                if (conn != null) {
                    // close the database connection
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
        }
    }

    /**
     * True when at least one history row has this device id and the current OID.
     */
    public static boolean isExist(String username, String tid) {
        Connection conn = null;
        try {
            // create a database connection
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            PreparedStatement prep = conn.prepareStatement("SELECT * FROM history WHERE devTid=? AND OID=?;");
            prep.setString(1, tid);
            // The OID is bound as text to match the VARCHAR column, which update fills from
            // OID.toString().
            prep.setString(2, String.valueOf(FactoryTestApplication.OID));
            ResultSet rs = prep.executeQuery();
            // Only the first row is checked, so duplicate rows for the same device and OID still
            // yield true.
            if (rs.next()) {
                conn.close();
                return true;
            } else {
                conn.close();
                return false;
            }
        } catch (Exception e) {
            // An error returns false, which callers cannot tell apart from a missing row.
            log.info("" + e.getMessage());
            return false;
        } finally {
            try {
                if (conn != null) {
                    // close the database connection
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
        }

    }

    /**
     * Prints every history row to standard output and returns the ResultSet, which by then has
     * been read to its end and whose connection is closed; returns null on failure.
     */
    public static Object showAll(String username) {
        try {
            // create a database connection
            Class.forName("org.sqlite.JDBC");
            Connection conn = DriverManager.getConnection(dbUrl(username));
            Statement statement = conn.createStatement();
            // No OID filter is applied here, unlike most queries in this class.
            ResultSet rs = statement.executeQuery("SELECT * FROM history;");
            while (rs.next()) {
                // read the result set
                System.out.println("devTid: " + rs.getString("devTid") + " model: " + rs.getString("model") + " binVer: "
                        + rs.getString("binVer") + " disableFactoryTest: " + rs.getInt("disableFactoryTest")
                        + " result: " + rs.getInt("result") + " updateTime" + rs.getDate("updateTime") + " OID:"
                        + rs.getString("OID"));

            }
            conn.close();
            return rs;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            return null;
        }
    }

    /**
     * data is two yyyy-MM-dd dates joined by '&'; page is "0" for all matches or a 1-based page
     * number of 50 rows. The result map holds count, data and isStart.
     */
    public static Map<String, Object> queryByTime(String data, String username, String page) {
        String str[] = data.split("&");
        java.util.List<Object> list = new LinkedList<Object>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> resultMap = new HashMap<String, Object>();
        ResultSet rs = null;
        Connection conn = null;
        // Any input that does not split into exactly two parts returns an empty map; "a&" also
        // lands here because split drops the trailing empty string.
        if (str.length != 2)
            return resultMap;
        else {
            try {
                // The range runs from the first second of the start day to the last second of the
                // end day, both in the default time zone.
                java.util.Date date1 = format.parse(str[0] + " 00:00:00");
                java.util.Date date2 = format.parse(str[1] + " 23:59:59");
                Class.forName("org.sqlite.JDBC");
                conn = DriverManager.getConnection(dbUrl(username));
                Statement stat = conn.createStatement();
                // Page "0" means no LIMIT at all, so every matching row is returned in one list.
                if (Integer.parseInt(page) == 0) {
                    rs = stat.executeQuery("SELECT * FROM history WHERE updateTime Between " + date1.getTime()
                            + " and " + date2.getTime() + "");
                    // The rows are copied out before the next query, because executing again on
                    // the same Statement closes its current ResultSet.
                    list = getList(rs);
                    // 获取同结果的总行数
                    rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE  updateTime Between " + date1.getTime()
                            + " and " + date2.getTime() + ";");
                    // The count covers the whole date range regardless of page, so a caller can
                    // derive the page total: for example, 120 rows make three pages of 50.
                    long count = rs.getLong(1);
                    rs.close();

                    conn.close();
                    resultMap.put("count", count);
                    resultMap.put("data", list);
                    // isStart is copied from FactoryTestApplication.isServiceWork at query time.
                    resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                    return resultMap;
                } else {
                    // Page n skips 50*(n-1) rows; page 3 gives offset 100, which is rows 101 to
                    // 150.
                    rs = stat.executeQuery("SELECT * FROM history WHERE updateTime Between " + date1.getTime()
                            + " and " + date2.getTime() + " limit 50 offset " + 50 * (Integer.parseInt(page) - 1)
                            + ";");
                    list = getList(rs);
                    // 获取同结果的总行数
                    rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE  updateTime Between " + date1.getTime()
                            + " and " + date2.getTime() + ";");
                    long count = rs.getLong(1);
                    rs.close();

                    conn.close();
                    resultMap.put("count", count);
                    resultMap.put("data", list);
                    resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                    return resultMap;
                }

            } catch (Exception e) {
                // Puts happen only on success, so a bad date, a non-numeric page or an SQL error
                // all return an empty map.
                log.info("" + e.getMessage());
                return resultMap;
            } finally {
                // The ResultSet and connection are closed again here to cover the exception path;
                // on success both are already closed.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                    // connection close failed.
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    // connection close failed.
                }
            }
        }
    }

    /**
     * Same paging and map shape as queryByTime, but filtered on an exact binVer match.
     */
    public static Map<String, Object> queryByBinVer(String username, String binVer, String page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        ResultSet rs = null;
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            // 获取同版本的总行数
            PreparedStatement countPrep = conn.prepareStatement("SELECT COUNT(*) FROM history WHERE  binVer=?;");
            countPrep.setString(1, binVer);
            // A non-numeric page throws NumberFormatException here and ends in the catch block
            // with an empty map.
            if (Integer.parseInt(page) == 0) {
                PreparedStatement prep = conn.prepareStatement("SELECT * FROM history WHERE binVer=?;");
                prep.setString(1, binVer);
                rs = prep.executeQuery();
                list = getList(rs);
                rs = countPrep.executeQuery();
                long count = rs.getLong(1);
                rs.close();
                conn.close();
                resultMap.put("count", count);
                resultMap.put("data", list);
                resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                return resultMap;
            } else {
                // binVer is bound as a parameter, while the offset is joined into the SQL because
                // it comes from Integer.parseInt and is always an int.
                PreparedStatement prep = conn.prepareStatement("SELECT * FROM history WHERE binVer=? limit 50 offset "
                        + 50 * (Integer.parseInt(page) - 1) + ";");
                prep.setString(1, binVer);
                rs = prep.executeQuery();
                list = getList(rs);
                rs = countPrep.executeQuery();
                long count = rs.getLong(1);
                rs.close();
                conn.close();
                resultMap.put("count", count);
                resultMap.put("data", list);
                resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                return resultMap;
            }

        } catch (Exception e) {
            log.info("" + e.getMessage());
            // As in queryByTime, the map carries no keys when this path is taken.
            return resultMap;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
        }
    }

    /**
     * Same shape as queryByBinVer with an exact match on model; closing is left entirely to the
     * finally block.
     */
    public static Map<String, Object> queryByModelName(String username, String modelName, String page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        ResultSet rs = null;
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            // 获取同结果的总行数
            PreparedStatement countPrep = conn.prepareStatement("SELECT COUNT(*) FROM history WHERE  model =?;");
            countPrep.setString(1, modelName);
            if (Integer.parseInt(page) == 0) {
                PreparedStatement prep = conn.prepareStatement("SELECT * FROM history WHERE model =?;");
                prep.setString(1, modelName);
                rs = prep.executeQuery();
                list = getList(rs);
                // The count query runs on its own PreparedStatement, so unlike the shared
                // Statement in queryByTime it does not close the row query's ResultSet.
                rs = countPrep.executeQuery();
                long count = rs.getLong(1);
                resultMap.put("count", count);
                resultMap.put("data", list);
                resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                return resultMap;
            } else {
                PreparedStatement prep = conn.prepareStatement("SELECT * FROM history WHERE model =? limit 50 offset "
                        + 50 * (Integer.parseInt(page) - 1) + ";");
                prep.setString(1, modelName);
                rs = prep.executeQuery();
                list = getList(rs);
                rs = countPrep.executeQuery();
                long count = rs.getLong(1);
                resultMap.put("count", count);
                resultMap.put("data", list);
                resultMap.put("isStart", FactoryTestApplication.isServiceWork);
                return resultMap;
            }

        } catch (Exception e) {
            log.info("" + e.getMessage());
            return resultMap;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
        }

    }

    /**
     * Pages 50 rows of the current OID, ordered by updateTime ascending; page is 1-based with no
     * page-0 case, so page 0 gives an offset of -50.
     */
    public static Map<String, Object> queryByOIDAndPage(String username, int page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        ResultSet rs = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            // The OID is joined straight into the SQL text, so its string form must contain no
            // quote.
            rs = stat.executeQuery("SELECT * FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' ORDER BY updateTime limit 50 offset " + 50 * (page - 1) + ";");
            list = getList(rs);
            // 获取同结果的总行数
            rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "';");
            // The count covers every row of the current OID, independent of page.
            long count = rs.getLong(1);
            resultMap.put("count", count);
            resultMap.put("data", list);
            resultMap.put("isStart", FactoryTestApplication.isServiceWork);
            return resultMap;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            return resultMap;
        } finally {
            // The connection is closed before the ResultSet here, the reverse of the query methods
            // above.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // ResultSet close failed.
            }
        }

    }

    /**
     * Like queryByOIDAndPage but limited to rows whose result is 4 or 5; the count uses the same
     * filter so paging stays consistent.
     */
    public static Map<String, Object> queryByOIDAndPageSuccess(String username, int page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        ResultSet rs = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            rs = stat.executeQuery("SELECT * FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND (result = 4 OR result = 5) ORDER BY updateTime limit 50 offset " + 50 * (page - 1) + ";");
            list = getList(rs);
            // 获取同结果的总行数
            rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND (result = 4 OR result = 5);");
            long count = rs.getLong(1);
            resultMap.put("count", count);
            resultMap.put("data", list);
            resultMap.put("isStart", FactoryTestApplication.isServiceWork);
            return resultMap;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            return resultMap;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // ResultSet close failed.
            }
        }
    }

    /**
     * Like queryByOIDAndPage but keeps rows with result below 4 or above 6, so no row returned
     * here has result 4, 5 or 6, which the Success and Fail queries select.
     */
    public static Map<String, Object> queryByOIDAndPagePrograming(String username, int page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        ResultSet rs = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            rs = stat.executeQuery("SELECT * FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND (result < 4 OR result > 6) ORDER BY updateTime limit 50 offset " + 50 * (page - 1) + ";");
            list = getList(rs);
            // 获取同结果的总行数
            rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND (result < 4 OR result > 6);");
            long count = rs.getLong(1);
            resultMap.put("count", count);
            resultMap.put("data", list);
            resultMap.put("isStart", FactoryTestApplication.isServiceWork);

            // There is no finally block: the success path closes here, and the catch block closes
            // on failure.
            rs.close();
            conn.close();
            return resultMap;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
                // connection close failed.
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e1) {
                // ResultSet close failed.
            }
            // Reached after any exception, with the map still empty because the puts come last.
            return resultMap;
        }
    }

    /**
     * Like queryByOIDAndPage but limited to rows whose result is 6.
     */
    public static Map<String, Object> queryByOIDAndPageFail(String username, int page) {
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        ResultSet rs = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            rs = stat.executeQuery("SELECT * FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND result = 6 ORDER BY updateTime limit 50 offset " + 50 * (page - 1) + ";");
            list = getList(rs);
            // 获取同结果的总行数
            rs = stat.executeQuery("SELECT COUNT(*) FROM history WHERE OID ='" + FactoryTestApplication.OID.toString()
                    + "' AND result = 6;");
            // The count uses the same result = 6 filter, so it matches the total across all pages
            // of this view.
            long count = rs.getLong(1);
            resultMap.put("count", count);
            resultMap.put("data", list);
            resultMap.put("isStart", FactoryTestApplication.isServiceWork);
            return resultMap;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            return resultMap;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // connection close failed.
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // ResultSet close failed.
            }
        }
    }

    /**
     * Returns every row of the current OID ordered by updateTime, with no paging and no count;
     * failures yield an empty list.
     */
    public static java.util.List<Object> queryByOID(String username) {
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            ResultSet rs = stat.executeQuery("SELECT * FROM history WHERE OID ='"
                    + FactoryTestApplication.OID.toString() + "' ORDER BY updateTime;");
            list = getList(rs);
            rs.close();
            conn.close();
            return list;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
                // connection close failed.
            }
            // Still the empty list created at the start, because it is replaced only once getList
            // returns.
            return list;
        }
    }

    /**
     * 查询所有的
     *
     * @param username 用户名
     */
    public static java.util.List<Object> queryALL(String username) {
        // Unlike queryByOID, no OID filter is applied, so rows from every OID in the user's file
        // are returned.
        java.util.List<Object> list = new LinkedList<Object>();
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(dbUrl(username));
            Statement stat = conn.createStatement();
            ResultSet rs = stat.executeQuery("SELECT * FROM history ORDER BY updateTime;");
            list = getList(rs);
            rs.close();
            conn.close();
            return list;
        } catch (Exception e) {
            log.info("" + e.getMessage());
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
                // connection close failed.
            }
            return list;
        }
    }

    /**
     * Reads the ResultSet to its end without closing it and builds one LinkedHashMap per row, so
     * keys keep a fixed order; SQL errors propagate to the calling method, which logs them.
     */
    private static java.util.List<Object> getList(ResultSet rs) throws Exception {
        java.util.List<Object> list = new LinkedList<Object>();
        while (rs.next()) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            // read the result set
            map.put("devTid", rs.getString("devTid"));
            map.put("model", rs.getString("model"));
            map.put("prodKey", rs.getString("prodKey"));
            // The disableFactoryTest column is exposed under the key tf.
            map.put("tf", rs.getInt("disableFactoryTest"));
            map.put("binVer", rs.getString("binVer"));
            map.put("result", rs.getInt("result"));
            // updateTime is read back as a java.sql.Date from the value that update wrote.
            map.put("updateTime", rs.getDate("updateTime"));
            // The result column is read a second time and stored under status, so each map carries
            // the same value under both result and status.
            map.put("status", rs.getInt("result"));
            list.add(map);
        }
        return list;
    }

}
