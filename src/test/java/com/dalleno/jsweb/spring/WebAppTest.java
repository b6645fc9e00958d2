/*
 * Runs end-to-end requests against the embedded web app, which WebApp.start brings up once before
 * all tests; a ".form" path runs the matching script under WEB-INF/jsapis. The tests cover
 * parameter decoding, session precedence, before and after hooks, error answers with debug off,
 * view rendering, and rescans done by URL, by a concurrent thread and by the file watcher. A last
 * test covers the scanner's trial-time check. Tests that change settings on the shared
 * JsEngineController bean restore them in finally, so later tests see the defaults.
 */
package com.dalleno.jsweb.spring;

import com.dalleno.jsweb.WebApp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebAppTest {

    @BeforeAll
    static void start() throws Exception {
        WebApp.start();
    }

    @Test
    void apiCallPassesParametersBodyAndJswebAndAnswersJson() throws Exception {
        // Bracketed names are decoded into structure: a[b] and a[c] become a nested object, while
        // idx[0..2] and the repeated list[] become arrays in their given order.
        HttpResponse<String> got = WebApp.get("/echo.form?name=x&a%5Bb%5D=1&a%5Bc%5D=2&idx%5B0%5D=p&idx%5B1%5D=q&idx%5B2%5D=r&list%5B%5D=u&list%5B%5D=v");
        assertEquals(200, got.statusCode());
        assertEquals("application/json;charset=utf-8", got.headers().firstValue("Content-Type").get().replace(" ", "").toLowerCase());
        JSONObject json = new JSONObject(got.body());
        assertEquals("x", json.getString("name"));
        assertEquals(Map.of("b", "1", "c", "2"), json.getJSONObject("a").toMap());
        assertEquals("[\"p\",\"q\",\"r\"]", json.getJSONArray("idx").toString());
        assertEquals("[\"u\",\"v\"]", json.getJSONArray("list").toString());
        assertEquals("/echo.form", json.getString("requesturi"));
        assertEquals("GET", json.getString("method"));
        assertTrue(json.getBoolean("tempdir"));

        // A form-encoded POST body is decoded the same way as a query string.
        json = new JSONObject(WebApp.post("/echo.form", "application/x-www-form-urlencoded", "name=y&a%5Bb%5D=3").body());
        assertEquals("y", json.getString("name"));
        assertEquals("POST", json.getString("method"));
        assertEquals("3", json.getJSONObject("a").getString("b"));

        // The top-level fields of a JSON body become parameters, and nested values keep their JSON
        // structure.
        json = new JSONObject(WebApp.post("/echo.form", "application/json", "{\"name\":\"z\",\"body\":{\"n\":[1,{\"m\":2}]}}").body());
        assertEquals("z", json.getString("name"));
        assertEquals("{\"n\":[1,{\"m\":2}]}", json.getJSONObject("body").toString());

        // a parameter or JSON field does not replace a session attribute
        WebApp.get("/servlet.form?name=kept");
        // The servlet.form request leaves "kept" under "seen" in the session. A query parameter or
        // JSON field with the same name must not override it.
        assertEquals("kept", new JSONObject(WebApp.get("/echo.form?seen=forged").body()).getString("seen"));
        assertEquals("kept", new JSONObject(WebApp.post("/echo.form", "application/json", "{\"seen\":\"forged\"}").body()).getString("seen"));

        // An unknown path answers 404 with a plain message.
        HttpResponse<String> missing = WebApp.get("/nothing/here.form");
        assertEquals(404, missing.statusCode());
        assertEquals("json api not found", missing.body());
    }

    @Test
    void beforeHookDecidesWhetherTheApiRunsAndAfterHookRunsAfterIt() throws Exception {
        JsEngineController controller = WebApp.context.getBean(JsEngineController.class);
        // The hooks are named on the shared controller bean, so finally clears them again.
        controller.setBeforeexecfunc("beforeexec");
        controller.setAfterexecfunc("afterexec");
        try {
            // With allow=1 the API runs, and the after hook adds the X-After header.
            HttpResponse<String> allowed = WebApp.get("/hooked.form?allow=1");
            assertEquals("{\"ran\":true}", allowed.body());
            assertEquals("ran", allowed.headers().firstValue("X-After").orElse(null));

            HttpResponse<String> refused = WebApp.get("/hooked.form?allow=0");
            // With allow=0 the answer is empty and the after hook never runs.
            assertEquals("", refused.body());
            assertNull(refused.headers().firstValue("X-After").orElse(null));

            // Without allow the answer matches a refusal: empty body and no X-After header.
            HttpResponse<String> failed = WebApp.get("/hooked.form");
            assertEquals("", failed.body());
            assertNull(failed.headers().firstValue("X-After").orElse(null));
        } finally {
            controller.setBeforeexecfunc("");
            controller.setAfterexecfunc("");
        }
    }

    @Test
    void withoutDebugAFailedScriptAnswersWithAServerError() throws Exception {
        JsEngineController controller = WebApp.context.getBean(JsEngineController.class);
        // Debug is switched off only for this request and set back to true, the value the other
        // tests rely on.
        controller.setDebug(false);
        try {
            HttpResponse<String> failed = WebApp.get("/nomain.form");
            // With debug off, the failing script yields status 500 and an empty body, with no
            // error text.
            assertEquals(500, failed.statusCode());
            assertEquals("", failed.body());
        } finally {
            controller.setDebug(true);
        }
    }

    @Test
    void scriptCanNameAViewThatRendersItsResult() throws Exception {
        HttpResponse<String> got = WebApp.get("/view.form?name=jsp");
        assertEquals(200, got.statusCode());
        // The script names a view, and the body is that view's rendering of the result.
        assertEquals("greeting=hi jsp", got.body().trim());
    }

    @Test
    void refreshUrlRescansScripts() throws Exception {
        // The new script is not served until a rescan. The refresh URL triggers one and reports
        // when it is complete.
        assertEquals(404, WebApp.get("/later/added.form").statusCode());
        Files.writeString(WebApp.root.resolve("WEB-INF/jsapis/later/added.js"), "function main(p) { return {added: true}; }");

        assertEquals("js api refresh complete!", WebApp.get("/jsapirefresh.form").body());
        assertEquals("{\"added\":true}", WebApp.get("/later/added.form").body());
    }

    @Test
    void requestsDuringRescansFindTheirScripts() throws Exception {
        NashornJsApiScanner scanner = WebApp.scanner();
        // Five rescans run on another thread while this thread keeps requesting hello.form. Any
        // non-200 answer means a request arrived while the script was not registered.
        Thread rescans = new Thread(() -> {
            for (int i = 0; i < 5; i++) {
                scanner.scan(WebApp.root.toString());
            }
        });
        rescans.start();
        int missed = 0;
        while (rescans.isAlive()) {
            if (WebApp.get("/hello.form?name=x").statusCode() != 200) {
                missed++;
            }
        }
        assertEquals(0, missed);
    }

    @Test
    void watchThreadRescansScriptsWrittenToDisk() throws Exception {
        Path script = WebApp.root.resolve("WEB-INF/jsapis/watched.js");
        NashornJsApiScanner scanner = WebApp.scanner();
        // The test allows up to 60 seconds in total.
        long end = System.currentTimeMillis() + 60_000;
        HttpResponse<String> got = null;
        // the watch thread skips changes within five seconds of its last rescan, so write again
        while (System.currentTimeMillis() < end) {
            // featureCode is cleared and the file rewritten. The loop then polls up to 30 × 250 ms
            // = 7.5 s for featureCode to be set again, which the test takes as the sign of a
            // rescan.
            scanner.featureCode = null;
            Files.writeString(script, "function main(p) { return {watched: true}; }");
            for (int i = 0; i < 30 && scanner.featureCode == null; i++) {
                Thread.sleep(250);
            }
            got = WebApp.get("/watched.form");
            // A failed request sends the loop round to write the file again.
            if (got.statusCode() == 200) {
                break;
            }
        }
        assertEquals("{\"watched\":true}", got.body());
    }

    @Test
    void withoutAKeyTheScannerRefusesOnceTheTrialTimeIsOver() {
        NashornJsApiScanner scanner = new NashornJsApiScanner();
        scanner.scan("src/main/webapp");
        // A new scanner without a key counts as scanned right after its first scan.
        assertTrue(scanner.isScanned());

        // Moving initTime 11 hours into the past makes isScanned false, and a fresh scan does not
        // restore it.
        scanner.initTime = new Date(System.currentTimeMillis() - 11L * 60 * 60 * 1000);
        assertFalse(scanner.isScanned());
        scanner.scan("src/main/webapp");
        assertFalse(scanner.isScanned());
    }
}
