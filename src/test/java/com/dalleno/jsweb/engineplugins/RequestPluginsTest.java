/*
 * Drives request-bound script APIs over HTTP against the server from WebApp: servlet responses and
 * sessions, images, outgoing HTTP calls, uploads and downloads, and the test and run endpoints.
 * echo() fetches /echo.form, which reports session values such as the last name and check code. It
 * sees what earlier requests stored because WebApp's client keeps the session cookie. Files
 * written by a test go to a fresh temporary folder.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestPluginsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // get and send do not start the server the way eval does, so it must be running before the
        // first request builds its URL.
        WebApp.start();
    }

    private static JSONObject echo() throws Exception {
        return new JSONObject(WebApp.get("/echo.form").body());
    }

    @Test
    void servletSetsStatusTypeHeadersSessionAndAnswersPaths() throws Exception {
        // The X-In request header is expected back as X-Out, and name is stored in the session.
        HttpResponse<String> got = WebApp.send(HttpRequest.newBuilder(URI.create(WebApp.url("/servlet.form?name=kept"))).header("X-In", "in"));
        assertEquals(202, got.statusCode());
        // Drops any ";charset=..." parameter the server adds.
        assertEquals("application/vnd.jsweb+json", got.headers().firstValue("Content-Type").get().replaceAll(";.*", ""));
        assertEquals("in", got.headers().firstValue("X-Out").get());
        JSONObject json = new JSONObject(got.body());
        assertEquals("kept", json.getString("session"));
        // Both sides go through toRealPath, because the temporary root may sit behind a symbolic
        // link.
        assertEquals(WebApp.root.resolve("WEB-INF").toRealPath(), Path.of(json.getString("root")).toRealPath());
        // The application is mounted at "/", so its context path is empty.
        assertEquals("", json.getString("context"));
        assertEquals("GET", json.getString("method"));
        // A separate request sees "kept", which shows the session cookie was sent again.
        assertEquals("kept", echo().getString("seen"));

        HttpResponse<String> redirect = WebApp.get("/servlet.form?op=redirect");
        // HttpClient does not follow redirects by default, so the 302 and its Location header can
        // be seen.
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/hello.form"));

        HttpResponse<String> stream = WebApp.get("/servlet.form?op=stream");
        assertEquals("streamed!", stream.body());
        String disposition = stream.headers().firstValue("Content-Disposition").get();
        // The client decodes header bytes as ISO-8859-1. Re-encoding them that way and decoding as
        // UTF-8 recovers the Chinese file name.
        assertEquals("attachment; filename=\"报告.txt\"",
                new String(disposition.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    @Test
    void imageWritesResizedJpegAndCheckCodeToTheResponse() throws Exception {
        // A 40x30 source image that the script resizes to 20x10.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("in.png").toFile());
        HttpResponse<byte[]> resized = WebApp.sendForBytes(HttpRequest.newBuilder(URI.create(WebApp.url("/image.form?file=" + dir.resolve("in.png")))));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(resized.body()));
        assertEquals(List.of(20, 10), List.of(image.getWidth(), image.getHeight()));

        HttpResponse<byte[]> code = WebApp.sendForBytes(HttpRequest.newBuilder(URI.create(WebApp.url("/image.form?op=code"))));
        assertEquals("image/jpeg", code.headers().firstValue("Content-Type").get());
        image = ImageIO.read(new ByteArrayInputStream(code.body()));
        // The check code image is 70x18. The code it shows is kept in the session, and echo reads
        // it back as four digits.
        assertEquals(List.of(70, 18), List.of(image.getWidth(), image.getHeight()));
        assertTrue(echo().getString("checkcode").matches("[0-9]{4}"));
    }

    @Test
    void netCallsHttpServersAndUploadsAndDownloadsInsideARequest() throws Exception {
        Files.writeString(dir.resolve("body.json"), "{\"name\":\"file\"}");
        // The script calls back into the same server. A call to port 1 on loopback is refused, and
        // the call returns error true instead of throwing.
        Map<?, ?> result = (Map<?, ?>) WebApp.eval(String.format("var u = '%s'; var d = '%s'; var json = {'Content-Type': 'application/json'};"
                        + "net.downloadFile(u + '/echo.form?name=down', 'get', {}, {}, 'utf-8', d + '/get.json');"
                        + "net.downloadFile(u + '/echo.form', 'post', {name: 'posted'}, {}, 'utf-8', d + '/post.json');"
                        + "({plain: net.getForm(u + '/echo.form?name=plain', {}, {}, 'utf-8'), query: net.getForm(u + '/echo.form?x=1', {name: 'q'}, {}, 'utf-8'),"
                        + " form: net.postForm(u + '/echo.form', {name: '表单'}, {}, 'utf-8'), string: net.postString(u + '/echo.form', '{\"name\":\"s\"}', json, 'utf-8'),"
                        + " file: net.postFile(u + '/echo.form', d + '/body.json', json, 'utf-8'), refused: net.getForm('http://127.0.0.1:1/', {}, {}, 'utf-8')})",
                WebApp.url(""), dir));
        for (String call : List.of("plain", "query", "form", "string", "file")) {
            assertEquals(200, ((Map<?, ?>) result.get(call)).get("status"), call);
        }
        assertEquals("plain", new JSONObject((String) ((Map<?, ?>) result.get("plain")).get("content")).getString("name"));
        assertEquals("q", new JSONObject((String) ((Map<?, ?>) result.get("query")).get("content")).getString("name"));
        assertEquals("表单", new JSONObject((String) ((Map<?, ?>) result.get("form")).get("content")).getString("name"));
        assertEquals("s", new JSONObject((String) ((Map<?, ?>) result.get("string")).get("content")).getString("name"));
        assertEquals("file", new JSONObject((String) ((Map<?, ?>) result.get("file")).get("content")).getString("name"));
        assertEquals(true, ((Map<?, ?>) result.get("refused")).get("error"));
        assertEquals("down", new JSONObject(Files.readString(dir.resolve("get.json"))).getString("name"));
        // The POST download records the method echo.form saw, which shows the 'post' argument was
        // used.
        assertEquals("POST", new JSONObject(Files.readString(dir.resolve("post.json"))).getString("method"));

        // A hand-built multipart body with one file part named a.txt.
        String boundary = "jswebboundary";
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded text\r\n--" + boundary + "--\r\n";
        String type = "multipart/form-data; boundary=" + boundary;
        assertEquals(200, WebApp.post("/upload.form?name=a.txt", type, multipart).statusCode());
        assertEquals("uploaded text", Files.readString(WebApp.root.resolve("uploads/a.txt")));
        // A name with ../ segments points outside the uploads folder. The check below expects
        // nothing written next to the root.
        WebApp.post("/upload.form?name=../../outside.txt", type, multipart);
        assertFalse(Files.exists(WebApp.root.resolve("../outside.txt")));

        HttpResponse<String> download = WebApp.get("/download.form?path=uploads/a.txt&as=a.txt");
        assertEquals("uploaded text", download.body());
        assertEquals("attachment; filename=\"a.txt\"", download.headers().firstValue("Content-Disposition").get());
        // A path that climbs out of the root gives an empty body.
        assertEquals("", WebApp.get("/download.form?path=../../etc/passwd&as=p").body());
    }

    @Test
    void testsReportsAndRunsApisWithTheirErrorCodes() throws Exception {
        // The response holds a report for every API plus the results of single test and run calls,
        // each under its own key.
        JSONObject json = new JSONObject(WebApp.get("/tests.form").body());
        JSONObject report = json.getJSONObject("report");
        assertEquals("[{\"output\":{\"echo\":\"sample\"},\"input\":{\"name\":\"sample\"}}]",
                report.getJSONObject("tests").getJSONObject("testresult").getJSONArray("result").toString());
        // isdatasource is true for the tests API and false for hello, which also has no
        // testresult.
        assertTrue(report.getJSONObject("tests").getBoolean("isdatasource"));
        assertFalse(report.getJSONObject("hello").getBoolean("isdatasource"));
        assertFalse(report.getJSONObject("hello").has("testresult"));
        assertEquals("result", report.getJSONObject("hello").getJSONObject("metadata").getString("returntype"));
        assertEquals(2, report.getJSONObject("hello").getJSONArray("inputsamples").length());

        assertEquals(0, json.getJSONObject("samples").getInt("errorcode"));
        assertEquals("sample", json.getJSONObject("samples").getJSONArray("result").getJSONObject(0).getJSONObject("output").getString("echo"));
        // Test errors are 1 for an unknown API, 2 for no samples and 3 for no main function.
        assertEquals("1 未找到api:/absent", json.getJSONObject("missing").getInt("errorcode") + " " + json.getJSONObject("missing").getString("errormessage"));
        assertEquals("2 无测试数据", json.getJSONObject("nosamples").getInt("errorcode") + " " + json.getJSONObject("nosamples").getString("errormessage"));
        assertEquals("3 无MAIN函数", json.getJSONObject("nomain").getInt("errorcode") + " " + json.getJSONObject("nomain").getString("errormessage"));
        assertEquals(0, json.getJSONObject("run").getInt("errorcode"));
        assertEquals("hello two", json.getJSONObject("run").getJSONObject("result").getString("message"));
        // For run, an unknown API gives 1 and a script that fails gives 2.
        assertEquals(1, json.getJSONObject("runmissing").getInt("errorcode"));
        assertEquals(2, json.getJSONObject("runfails").getInt("errorcode"));
    }
}
