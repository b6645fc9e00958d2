/*
 * Runs the command-line Main against a temporary folder that holds a copy of the application's
 * WEB-INF plus two extra scripts, one without input samples and one without a main function, and
 * checks what it prints in "test" and "code" modes. run swaps System.out for a buffer around each
 * call. The static WEBROOTPATH is saved and cleared before the tests and put back after them,
 * because other test classes read it too.
 */
package com.dalleno.jsweb.cli;

import com.dalleno.jsweb.spring.WebrootListerner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    private static Path page;
    private static String webRoot;

    @BeforeAll
    static void pageFolder() throws Exception {
        // the command-line tool runs without a web application
        webRoot = WebrootListerner.WEBROOTPATH;
        // The old value is kept in webRoot so restore can put it back.
        WebrootListerner.WEBROOTPATH = null;
        page = Files.createTempDirectory("jsweb-page");
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), page.resolve("WEB-INF").toFile());
        // Has main but no inputsamples, which test mode reports as "无测试数据".
        Files.writeString(page.resolve("WEB-INF/jsapis/nosamples.js"), "function main(p) { return p; }");
        // Has samples but no main, which test mode reports as "无MAIN函数".
        Files.writeString(page.resolve("WEB-INF/jsapis/nomain.js"), "var inputsamples = [{}];");
    }

    @AfterAll
    static void restore() {
        WebrootListerner.WEBROOTPATH = webRoot;
    }

    private static String run(String mode, String api) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, so the Chinese messages decode correctly from
        // the buffer.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // Arguments are the page folder, the mode and the API path.
            Main.main(new String[]{page.toString(), mode, api});
        } finally {
            // Restored in finally, so an exception from main does not leave later output captured.
            System.setOut(out);
        }
        // Windows line ends become "\n" so the expected strings match on any platform.
        return buffer.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    @Test
    void testModeRunsEachSampleThroughMain() {
        String out = run("test", "/hello");
        assertTrue(out.contains("input: {\"name\":\"jsweb\"}\noutput: {\"result\":true,\"message\":\"hello jsweb\"}\n"
                + "input: {\"name\":\"world\"}\noutput: {\"result\":true,\"message\":\"hello world\"}\n测试终止\n"), out);
    }

    @Test
    void testModeSaysWhatIsMissing() {
        assertTrue(run("test", "/nosamples").contains("无测试数据\n测试终止"));
        assertTrue(run("test", "/nomain").contains("无MAIN函数\n测试终止"));
        assertTrue(run("test", "/absent").contains("未找到api:/absent"));
    }

    @Test
    void codeModePrintsSamplesAndTheCallWithItsOutputCode() {
        String out = run("code", "/hello");
        assertTrue(out.contains("//path:[/hello]\n//{\"name\":\"jsweb\"}\n//{\"name\":\"world\"}\n"), out);
        assertTrue(out.contains("xhr.open(\"POST\", \"hello.form\", true);"), out);
        assertTrue(out.contains("var data = JSON.parse(xhr.responseText);"), out);
        assertTrue(out.contains("var total = data.total;"), out);
        assertTrue(out.contains("xhr.send(JSON.stringify(params));"), out);
    }
}
