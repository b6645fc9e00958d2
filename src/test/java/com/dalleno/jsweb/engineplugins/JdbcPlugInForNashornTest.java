package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcPlugInForNashornTest {

    @BeforeEach
    void table() throws Exception {
        // Drop and create run before every test, so deletes made by one test never reach the next.
        WebApp.eval("jdbc.exec('drop table if exists jsweb_item', {});"
                + "jdbc.exec('create table jsweb_item (id int, name varchar(20), tag varchar(20))', {});"
                + "jdbc.execBatch('insert into jsweb_item values (${id}, ${name}, ${tag})', {"
                + "  a: {id: 1, name: 'one', tag: 'x'}, b: {id: 1, name: 'one', tag: 'y'}, c: {id: 2, name: 'two', tag: 'z'}});");
    }

    private static Object count() throws Exception {
        // The driver returns count(*) as a Long, which is why the asserts compare with 2L and 3L.
        return WebApp.eval("jdbc.query('select count(*) n from jsweb_item', {}, []).result[0].n");
    }

    @Test
    void queriesPlainRowsMappedRowsAndPages() throws Exception {
        // ${p.id} reads a nested value out of the parameter map, here 2.
        assertEquals(Map.of("result", List.of(Map.of("name", "two")), "success", true, "exception", ""),
                WebApp.eval("jdbc.query('select name from jsweb_item where id = ${p.id}', {p: {id: 2}}, [])"));

        // The "list" node gathers rows that share the other fields into one object and collects
        // each row's tag under it. The rows (1,one,x), (1,one,y), (2,two,z) become two objects.
        String mapping = "var tags = jdbc.createMappingSetting('tags', '', 'list');"
                + "jdbc.addSubSetting(tags, jdbc.createMappingSetting('tag', 'tag', ''));"
                + "var nodes = [jdbc.createMappingSetting('id', 'id', ''), jdbc.createMappingSetting('name', 'name', ''), tags];";
        assertEquals(List.of(
                        Map.of("id", 1, "name", "one", "tags", List.of(Map.of("tag", "x"), Map.of("tag", "y"))),
                        Map.of("id", 2, "name", "two", "tags", List.of(Map.of("tag", "z")))),
                WebApp.eval(mapping + "jdbc.query('select * from jsweb_item order by id, tag', {}, nodes).result"));

        // The last two arguments are page number and page size, both starting at 1. Page 2 with
        // size 1 over the two mapped objects gives the id 2 object, and total counts objects (2),
        // not rows (3).
        assertEquals(Map.of("total", 2, "rows", List.of(Map.of("id", 2, "name", "two", "tags", List.of(Map.of("tag", "z"))))),
                WebApp.eval(mapping + "jdbc.querypagedata('select * from jsweb_item order by id, tag', {}, nodes, 2, 1).result"));
        // Tags sorted give x, y, z. Page 2 with size 2 holds only z, and total is 3.
        assertEquals(Map.of("total", 3, "rows", List.of(Map.of("tag", "z"))),
                WebApp.eval("jdbc.querypagedata('select tag from jsweb_item order by tag', {}, [], 2, 2)"));
        // Page 2 with size 2 of a to e gives c and d.
        assertEquals(Map.of("total", 5, "rows", List.of("c", "d")),
                WebApp.eval("jdbc.pagedata(java.util.Arrays.asList('a', 'b', 'c', 'd', 'e'), 2, 2)"));
        // Page 3 with size 2 starts past the single item, so rows is empty while total stays 1.
        assertEquals(Map.of("total", 1, "rows", List.of()), WebApp.eval("jdbc.pagedata(java.util.List.of('a'), 3, 2)"));
    }

    @Test
    void connectionsCommitRollBackAndAreReleased() throws Exception {
        // The rollback undoes the delete of all rows, and only the committed delete of id 2 stays,
        // which leaves 2 rows.
        WebApp.eval("var c = jdbc.createConnection();"
                + "jdbc.exec(c, 'delete from jsweb_item', {}); jdbc.rollback(c);"
                + "jdbc.exec(c, 'delete from jsweb_item where id = ${id}', {id: 2}); jdbc.commit(c);"
                + "jdbc.closeConnection(c);");
        assertEquals(2L, count());

        // The delete on this connection is never committed, and the count staying at 2 shows that
        // releaseConnections discards it.
        WebApp.eval("var c = jdbc.createConnection('org.mariadb.jdbc.Driver', 'jdbc:mariadb://127.0.0.1:3306/test', 'root', '');"
                + "jdbc.exec(c, 'delete from jsweb_item', {}); jdbc.releaseConnections();");
        assertEquals(2L, count());
    }

    @Test
    void sqlParametersAreBoundInOrderAndListedByName() throws Exception {
        // x appears twice but is listed once, in the order names first appear.
        assertEquals(List.of("x", "y"), WebApp.eval("jdbc.getSqlElVars('a=${x} and b=${y} or c=${x}')"));
        assertEquals(List.of(Map.of("name", "one", "tag", "y")),
                WebApp.eval("jdbc.query(\"select name, tag from jsweb_item where tag = ${t} and name = ${n}\", {t: 'y', n: 'one'}, []).result"));
        // a name that JEXL cannot resolve binds NULL, which matches no row
        assertEquals(List.of(), WebApp.eval("jdbc.query('select id from jsweb_item where id = ${missing.id}', {}, []).result"));
    }

    @Test
    void failuresComeBackAsResults() throws Exception {
        // The error comes back in the result map instead of being thrown into the script.
        Map<?, ?> bad = (Map<?, ?>) WebApp.eval("jdbc.query('select * from no_such_table', {}, [])");
        assertEquals(false, bad.get("success"));
        assertNull(bad.get("result"));
        assertTrue(String.valueOf(bad.get("exception")).contains("no_such_table"));

        // The unclosed ${id makes the statement fail, and the count staying at 3 shows nothing was
        // deleted.
        Map<?, ?> unclosed = (Map<?, ?>) WebApp.eval("jdbc.exec('delete from jsweb_item where id = ${id', {id: 1})");
        assertEquals(false, unclosed.get("success"));
        assertEquals(3L, count());
    }

    @Test
    void autoManagedQueriesLeaveAutoCommitConnectionsUncommittedAndClosed() throws Exception {
        // as the JDBC contract allows, this driver refuses commit in auto-commit mode
        MariaDbDataSource mariadb = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/test?user=root");
        // Records every real connection handed out, so the test can check afterwards that each one
        // was closed.
        List<Connection> opened = new ArrayList<>();
        JdbcPlugInForNashorn jdbc = new JdbcPlugInForNashorn();
        // Each getConnection call opens a real MariaDB connection and wraps it in a proxy that
        // throws on commit while auto-commit is on. Every other call goes straight to the real
        // connection.
        jdbc.setDataSource((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataSource.class}, (source, get, none) -> {
            Connection conn = mariadb.getConnection();
            opened.add(conn);
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                if (method.getName().equals("commit") && conn.getAutoCommit()) {
                    throw new SQLException("commit in auto-commit mode");
                }
                return method.invoke(conn, args);
            });
        }));
        assertEquals(true, ((Map<?, ?>) jdbc.query("select name from jsweb_item", Map.of(), List.of())).get("success"));
        // With page 1 and size 2, total still counts all three rows.
        assertEquals(3, ((Map<?, ?>) jdbc.querypagedata("select name from jsweb_item", Map.of(), List.of(), 1, 2)).get("total"));
        // query and querypagedata each take one connection from the source, which makes two.
        assertEquals(2, opened.size());
        for (Connection conn : opened) {
            assertTrue(conn.isClosed());
        }
    }
}
