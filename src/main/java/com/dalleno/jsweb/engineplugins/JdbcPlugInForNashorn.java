/*
 * Gives scripts JDBC access where SQL holds ${expression} placeholders that are swapped for ? and
 * bound from JEXL expressions evaluated against a vars map. Errors are never thrown to the script:
 * each operation returns null, false or a {result, success, exception} map, and prints stack
 * traces only when printException is set. Overloads without a Connection take one from the
 * DataSource, run the Connection overload, then commit and close it. The Connection overloads turn
 * auto-commit off, and exec/execBatch mark the connection dirty in a per-thread table, so
 * releaseConnections can roll back work that was never committed before it closes the connections.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.property.PropertyNode;
import com.dalleno.jsweb.property.RowBuilder;
import com.dalleno.jsweb.property.DataTable;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * javascript jdbc插件，目前实现的都是jdk jdbc接口不考虑其他和spring的联动，以及orm接口
 * 并不是线程安全的，最好确保一个线程创建一个对象来使用
 */
public class JdbcPlugInForNashorn {

    /**
     * Must be set through setDataSource before createConnection() or any overload without a
     * Connection argument is used.
     */
    private DataSource dataSource;
    /**
     * When false, every caught exception is dropped silently and only the return value (null,
     * false or success:false) shows the failure.
     */
    private boolean printException = false;

    /**
     * Keyed by Thread id. Each value maps a connection to a dirty flag, true once exec/execBatch
     * ran on it and no commit or rollback has followed. The outer map is concurrent; each inner
     * HashMap is only touched by calls from its own thread.
     */
    private Map<Long, Map<Connection, Boolean>> connectionsByThread = new ConcurrentHashMap<>();

    private void registerConnection(Connection conn, boolean dirty) {
        long threadId = Thread.currentThread().getId();
        Map<Connection, Boolean> connections;
        // The thread's inner map is created on its first registration.
        if (!connectionsByThread.containsKey(threadId)) {
            connections = new HashMap<Connection, Boolean>();
            connectionsByThread.put(threadId, connections);
        } else {
            connections = connectionsByThread.get(threadId);
        }
        connections.put(conn, dirty);
    }
    private void updateConnectionState(Connection conn, boolean dirty) {
        long threadId = Thread.currentThread().getId();
        // Does nothing when the thread has never registered a connection; otherwise it also adds a
        // connection that was not registered before.
        if (connectionsByThread.containsKey(threadId)) {
            Map<Connection, Boolean> connections = connectionsByThread.get(threadId);
            connections.put(conn, dirty);
        }
    }
    private void removeConnection(Connection conn) {
        long threadId = Thread.currentThread().getId();
        if (connectionsByThread.containsKey(threadId)) {
            Map<Connection, Boolean> connections = connectionsByThread.get(threadId);
            connections.remove(conn);
        }
    }

    /** 创建一个连接,连接的获取和释放受线程影响，最好在同一线程内使用连接 */
    public Connection createConnection() {
        Connection conn = null;
        try {
            // On failure the method returns null; a new connection starts clean (not dirty).
            conn = dataSource.getConnection();
            registerConnection(conn, false);
        } catch (Exception e) {
            if(printException) e.printStackTrace();
        }
        return conn;
    }

    /** 创建一个连接 */
    public Connection createConnection(String driver, String url, String user, String password) {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            // A missing driver class is only reported, and the connection attempt still goes
            // ahead.
            if(printException) e.printStackTrace();
        }

        try {
            Connection conn = DriverManager.getConnection(url, user, password);
            registerConnection(conn, false);
            return conn;
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        return null;
    }
    /** 提交一个连接的事物 */
    public boolean commit(Connection conn) {
        try {
            conn.commit();
            // Clearing the dirty flag keeps releaseConnections from rolling this work back.
            updateConnectionState(conn, false);
            return true;
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        return false;
    }
    /** 回滚一个连接的事物 */
    public boolean rollback(Connection conn) {
        try {
            conn.rollback();
            updateConnectionState(conn, false);
            return true;
        } catch (Exception e) {
            if(printException) e.printStackTrace();
        }
        return false;
    }
    /** 关闭一个连接 */
    public void closeConnection(Connection conn) {
        if(conn != null) {
            try {
                conn.close();
                // Tracking is dropped only after a successful close; if close throws, the
                // connection stays in the table.
                removeConnection(conn);
            } catch (Exception e) {
                if(printException) e.printStackTrace();
            }
        }
    }
    public void releaseConnections() {
        // Only the calling thread's connections are handled. Dirty, still-open connections are
        // rolled back before close, and a failure on one connection does not stop the others.
        long threadId = Thread.currentThread().getId();
        if (connectionsByThread.containsKey(threadId)) {
            Map<Connection, Boolean> connections = connectionsByThread.get(threadId);
            for (Map.Entry<Connection, Boolean> entry : connections.entrySet()) {
                try {
                    Connection conn = entry.getKey();
                    if (!conn.isClosed()) {
                        if (entry.getValue()) conn.rollback();
                        conn.close();
                    }
                } catch (Exception e) {
                    if(printException) e.printStackTrace();
                }
            }
            connections.clear();
            connectionsByThread.remove(threadId);
        } else {
            connectionsByThread.remove(threadId);
        }
    }

    /**
     * 执行 sql更新语句 自动管理连接，可以通过esql来替换sql语句参数。
     * @param sql sql语句
     * @param vars 通过esql来替换sql语句参数
     * @return json结果 {result:..., success:false, exception:"..."}
     */
    public Object exec(String sql, Map<String, Object> vars){
        Connection conn = null;
        try {
            // If this fails, conn stays null, the inner exec fails on it and returns
            // success:false, and the commit/close block is skipped.
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        Object res = exec(conn, sql, vars);
        if (conn!=null) {
            try {
                // The commit runs even when the statement failed, so whatever part of the work
                // went through is kept; a connection still in auto-commit mode has nothing to
                // commit. A commit or close failure replaces the statement's result.
                if (!conn.getAutoCommit()) conn.commit();
                conn.close();
            } catch (SQLException e) {
                if(printException) e.printStackTrace();
                // If commit threw, close was never reached, so the connection is closed here and
                // removed from tracking.
                closeConnection(conn);
                return buildResult(false, e);
            }
        }

        return res;
    }
    /**
     * 执行 sql更新语句
     * @param conn 数据库连接
     * @param sql sql语句
     * @param vars 通过esql来替换sql语句参数
     * @return json结果 {result:..., success:false, exception:"..."}
     */
    public Object exec(Connection conn, String sql, Map<String, Object> vars){
        List<String> elNames = new ArrayList<>();
        PreparedStatement ps = null;

        try {
            // Done before touching the connection, so a malformed placeholder fails without
            // changing auto-commit.
            sql = parseSqlParams(elNames, sql);

            // The statement stays uncommitted until the caller commits or rolls back, or
            // releaseConnections rolls it back.
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);

            int i = 1;
            for (String elName : elNames) {
                // Parameters are bound 1-based in the order the placeholders appear; an expression
                // used twice is evaluated and bound twice.
                ps.setObject(i++, evaluateParam(vars, elName));
            }

            ps.execute();
            // Marks the connection dirty for releaseConnections; on success the result field is
            // null.
            updateConnectionState(conn, true);
            return buildResult(true, null);
        } catch (Exception e) {
            if(printException) e.printStackTrace();
            return buildResult(false, e);
        } finally {
            closeStatement(ps);
        }
    }

    /**
     * 批量执行 sql更新语句 自动管理连接，可以通过esql来替换sql语句参数。
     * @param sql sql语句
     * @param varsList 通过esql来替换sql语句参数 数组
     * @return json结果 {result:..., success:false, exception:"..."}
     */
    public Object execBatch(String sql, Map<String, Map<String, Object>> varsList){
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        Object res = execBatch(conn, sql, varsList);
        if (conn!=null) {
            try {
                if (!conn.getAutoCommit()) conn.commit();
                conn.close();
            } catch (SQLException e) {
                if(printException) e.printStackTrace();
                closeConnection(conn);
                return buildResult(false, e);
            }
        }

        return res;
    }
    /**
     * 批量执行 sql更新语句，可以通过esql来替换sql语句参数。
     * @param conn 数据库连接
     * @param sql sql语句
     * @param varsList 通过esql来替换sql语句参数 数组
     * @return json结果 {result:..., success:false, exception:"..."}
     */
    public Object execBatch(Connection conn, String sql, Map<String, Map<String, Object>> varsList){
        List<String> elNames = new ArrayList<>();
        PreparedStatement ps = null;
        try {
            sql = parseSqlParams(elNames, sql);

            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);

            long i = 0;
            // Only the map's values are used, in the map's iteration order; the keys play no part.
            for (Map<String, Object> vars : varsList.values()){
                int p= 1;
                for (String elName : elNames) {
                    ps.setObject(p++, evaluateParam(vars, elName));
                }
                ps.addBatch();
                // The batch is sent right after the first row (i = 0), then after rows 1001, 2001
                // and so on; e.g. 2500 rows go out as 1, 1000, 1000 and a final 499.
                if(i % 1000 == 0) ps.executeBatch();
                i++;
            }
            // Sends the rows left after the last full block; with an empty varsList no row has
            // been added.
            ps.executeBatch();
            updateConnectionState(conn, true);
            return buildResult(true, null);
        } catch (Exception e) {
            if(printException) e.printStackTrace();
            return buildResult(false, e);
        } finally {
            closeStatement(ps);
        }
    }

    /**
     * 执行 sql查询,并转换成对象 自动管理连接，
     * @param sql sql语句
     * @param vars 能够匹配所有表达式的对象
     * @return json结果 {result:[{}...], success:false, exception:"..."}
     */
    public Object query(String sql, Map<String, Object> vars, List<PropertyNode> nodes){
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        Object res = query(conn, sql, vars, nodes);
        if (conn!=null) {
            try {
                // query never turns auto-commit off, so a connection in auto-commit mode is not
                // committed.
                if (!conn.getAutoCommit()) conn.commit();
                conn.close();
            } catch (SQLException e) {
                if(printException) e.printStackTrace();
                closeConnection(conn);
                // The earlier result map is nested whole inside the result field of a
                // success:false map.
                return buildResult(res, e);
            }
        }
        return res;
    }

    /**
     * Lists each placeholder expression once, sorted; e.g. "a=${y} and b=${x} or c=${y}" gives [x,
     * y]. Text inside the braces is kept as written, so "${ x}" and "${x}" count as two names. A
     * missing "}" throws here, because nothing catches it.
     */
    public List<String> getSqlElVars(String sql){
        List<String> elNames = new ArrayList<>();
        parseSqlParams(elNames, sql);

        elNames = new ArrayList<>(new HashSet<>(elNames));

        Collections.sort(elNames);

        return elNames;
    }

    /**
     * 执行 sql查询,并转换成对象
     * @param conn 数据库连接
     * @param sql sql语句
     * @param vars 能够匹配所有表达式的对象
     * @return json结果 {result:[{}...], success:false, exception:"..."}
     */
    public Object query(Connection conn, String sql, Map<String, Object> vars, List<PropertyNode> nodes){
        List<String> elNames = new ArrayList<>();
        PreparedStatement ps = null;
        try {
            sql = parseSqlParams(elNames, sql);

            // Closing the statement in finally also closes its result set.
            ps = conn.prepareStatement(sql);

            int i = 1;
            for (String elName : elNames) {
                ps.setObject(i++, evaluateParam(vars, elName));
            }

            ResultSet rs = ps.executeQuery();

            ResultSetMetaData rsm = rs.getMetaData();

            List<String> header = new ArrayList<>();

            for (int j=1; j<=rsm.getColumnCount(); j++) {
                // Column labels (aliases where given) become the keys; with duplicate labels, the
                // later column overwrites the earlier one in each row map.
                header.add(rsm.getColumnLabel(j));
            }

            // Without a mapping, each row becomes a label-to-value map, in result-set order.
            if (nodes==null || nodes.size()==0) {

                List<Map<String,Object>> out = new LinkedList<>();

                while(rs.next()) {
                    Map<String,Object> a = new HashMap<>(header.size());

                    for(int j=1; j<=rsm.getColumnCount(); j++) {
                        String h = header.get(j-1);
                        Object b = rs.getObject(j);
                        if(b instanceof Clob){
                            Clob clob = (Clob) b;
                            // A Clob is read fully into a String while the result set is still
                            // open, because the statement is closed in finally.
                            b = clob.getSubString(1, (int) clob.length());
                        }
                        a.put(h, b);
                    }
                    out.add(a);
                }
                return buildResult(out, null);
            }


            List<List<Object>> cellData = new ArrayList<>();

            while(rs.next()) {
                List<Object> row = new ArrayList<>();
                for(int j=1; j<=rsm.getColumnCount(); j++) {
                    Object b = rs.getObject(j);
                    if(b instanceof Clob){
                        Clob clob = (Clob) b;
                        b = clob.getSubString(1, (int) clob.length());
                    }
                    row.add(b);
                }
                cellData.add(row);
            }


            // With a mapping, all rows are gathered as plain value lists first, and RowBuilder
            // turns that table into the output rows.
            DataTable table = new DataTable(header, cellData);

            List<PropertyNode> mappingNodes = new ArrayList<>();
            if (nodes != null) {
                mappingNodes = nodes;
            }

            RowBuilder builder = new RowBuilder();
            List<Map<String, Object>> out = builder.buildRows(table, mappingNodes);
            return buildResult(out, null);

        } catch (Exception e) {
            if(printException) e.printStackTrace();
            return buildResult(null, e);
        } finally {
            closeStatement(ps);
        }
    }

    /**
     * 执行 sql查询,并转换成对象 自动管理连接，
     * @param sql sql语句
     * @param vars 能够匹配所有表达式的对象
     * @return json结果 {result:[{},...], success:false, exception:"..."}
     */
    public Object querypagedata(String sql, Map<String, Object> vars, List<PropertyNode> nodes, int page, int pageSize){
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            if(printException) e.printStackTrace();
        }
        Object res = querypagedata(conn, sql, vars, nodes, page, pageSize);
        if (conn!=null) {
            try {
                if (!conn.getAutoCommit()) conn.commit();
                conn.close();
            } catch (SQLException e) {
                if(printException) e.printStackTrace();
                closeConnection(conn);
                return buildResult(res, e);
            }
        }
        return res;
    }

    /**
     * 执行 sql查询,并转换成对象，并且分页。
     * 未设置映射时直接返回 {total:..., rows:[...]}。
     * @param conn 数据库连接
     * @param sql sql语句
     * @param vars 能够匹配所有表达式的对象
     * @return json结果 {result:[{},...], success:false, exception:"..."}
     */
    public Object querypagedata(Connection conn, String sql, Map<String, Object> vars, List<PropertyNode> nodes, int page, int pageSize){
        List<String> elNames = new ArrayList<>();
        PreparedStatement ps = null;
        try {
            sql = parseSqlParams(elNames, sql);

            // Closing the statement in finally also closes its result set.
            ps = conn.prepareStatement(sql);

            int i = 1;
            for (String elName : elNames) {
                ps.setObject(i++, evaluateParam(vars, elName));
            }

            ResultSet rs = ps.executeQuery();

            ResultSetMetaData rsm = rs.getMetaData();

            List<String> header = new ArrayList<>();

            for (int j=1; j<=rsm.getColumnCount(); j++) {
                header.add(rsm.getColumnLabel(j));
            }

            if (nodes==null || nodes.size()==0) {

                List<Map<String,Object>> out = new LinkedList<>();
                int total = 0;

                while(rs.next()) {
                    // page is 1-based: page 2 with pageSize 10 keeps row indexes 10 to 19. Every
                    // row is still fetched so that total counts all of them; page 0 or less keeps
                    // no row.
                    if (total>=(page-1) * pageSize && total<page * pageSize) {
                        Map<String,Object> a = new HashMap<>(header.size());

                        for(int j=1; j<=rsm.getColumnCount(); j++) {
                            String h = header.get(j-1);
                            Object b = rs.getObject(j);
                            if(b instanceof Clob){
                                Clob clob = (Clob) b;
                                b = clob.getSubString(1, (int) clob.length());
                            }
                            a.put(h, b);
                        }
                        out.add(a);
                    }
                    total++;
                }

                Map<String,Object> res = new HashMap<>();
                res.put("total", total);
                res.put("rows", out);
                return res;
            }


            List<List<Object>> cellData = new ArrayList<>();

            while(rs.next()) {
                List<Object> row = new ArrayList<>();
                for(int j=1; j<=rsm.getColumnCount(); j++) {
                    Object b = rs.getObject(j);
                    if(b instanceof Clob){
                        Clob clob = (Clob) b;
                        b = clob.getSubString(1, (int) clob.length());
                    }
                    row.add(b);
                }
                cellData.add(row);
            }


            DataTable table = new DataTable(header, cellData);

            List<PropertyNode> mappingNodes = new ArrayList<>();
            if (nodes != null) {
                mappingNodes = nodes;
            }

            RowBuilder builder = new RowBuilder();
            List<Map<String,Object>> buildRows = builder.buildRows(table, mappingNodes);

            int total = buildRows.size();
            List<Map<String,Object>> out = new ArrayList<>();
            // Paging runs over the built rows, so total and the page bounds count mapped rows, not
            // SQL rows.
            for (int i1 = (page - 1) * pageSize; i1 < buildRows.size() && i1 < page * pageSize; i1++) {
                out.add(buildRows.get(i1));
            }
            HashMap<String,Object> res = new HashMap<>();
            res.put("total", total);
            res.put("rows", out);
            // Only this branch wraps {total, rows} in the result/success/exception map, so callers
            // get two shapes depending on whether a mapping was given.
            return buildResult(res, null);

        } catch (Exception e) {
            if(printException) e.printStackTrace();
            return buildResult(null, e);
        } finally {
            closeStatement(ps);
        }
    }

    /**
     * Pages any list the same way querypagedata pages mapped rows. With page 0 or less and a
     * non-empty list, the first index is negative and get throws, and that exception reaches the
     * caller.
     */
    public Map<String, Object> pagedata(List buildRows, int page, int pageSize){
        int total = buildRows.size();
        List<Object> out = new ArrayList<>();
        for (int i1 = (page - 1) * pageSize; i1 < buildRows.size() && i1 < page * pageSize; i1++) {
            out.add(buildRows.get(i1));
        }
        HashMap<String,Object> res = new HashMap<>();
        res.put("total", total);
        res.put("rows", out);
        return res;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PropertyNode createMappingSetting(String name, String nestPath, String field) {
        return new PropertyNode(name, nestPath, field);
    }

    public void addSubSetting(PropertyNode parent, PropertyNode child) {
        // Changes the parent's children list in place.
        parent.getChildren().add(child);
    }

    private Object evaluateParam(Map<String, Object> vars, String expression) {
        return evaluateJexl(vars, expression);
    }

    /**
     * A new engine is built on each call, and the vars map serves as the context, so names in the
     * expression resolve to its keys. A syntax error thrown by createExpression reaches the
     * caller's catch and gives success:false. A failure during evaluation instead returns null,
     * which is then bound as SQL NULL.
     */
    private Object evaluateJexl(Map<String, Object> vars, String expression) {
        JexlEngine jexl = new JexlBuilder().create();
        JexlExpression e = jexl.createExpression(expression);
        MapContext jc = new MapContext(vars);

        try {
            return e.evaluate(jc);
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Each "${...}" becomes "?" and its inner text is appended to elNames, which is cleared first;
     * e.g. "id=${id} and n=${a.b}" gives "id=? and n=?" with [id, a.b]. The first "}" after "${"
     * ends the expression, so an expression cannot itself contain "}". When "}" is missing,
     * substring throws StringIndexOutOfBoundsException.
     */
    private String parseSqlParams(List<String> elNames, String sql){
        elNames.clear();
        StringBuilder builder = new StringBuilder();
        int j= 0;
        while (sql.indexOf("${", j) >= 0) {
            int i = sql.indexOf("${", j);
            int e = sql.indexOf("}", i+2);
            builder.append(sql.substring(j,i));
            builder.append("?");
            elNames.add(sql.substring(i+2, e));
            j= e + 1;
        }
        builder.append(sql.substring(j));
        return builder.toString();
    }

    private void closeStatement(PreparedStatement ps) {
        if(ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                if(printException) e.printStackTrace();
            }
        }
    }

    /**
     * On success, exception is the empty string; on failure it is the exception's message, which
     * can be null.
     */
    private Map<String, Object> buildResult(Object result, Exception exception) {
        Map<String, Object> out = new HashMap<>();
        out.put("result", result);
        if (exception == null) {
            out.put("success", true);
            out.put("exception", "");
        } else {
            out.put("success", false);
            out.put("exception", exception.getMessage());
        }
        return out;
    }

    public void setPrintException(boolean printException) {
        this.printException = printException;
    }
}
