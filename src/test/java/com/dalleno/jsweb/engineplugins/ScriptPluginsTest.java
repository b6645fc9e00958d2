/*
 * Calls the remaining script plugins through WebApp.eval on files in a per-test temporary folder
 * and checks the results against values the JDK computes on its own: digests, zip entries, image
 * sizes and formats, exit codes and files written. Some tests build UtilsPlugIn directly. A fresh
 * instance reads memcache entries written from scripts, which shows the cache is shared beyond one
 * instance. The concurrency test checks that the cache and the named engines keep every write and
 * hand every thread the same engine.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;
import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptPluginsTest {

    @TempDir
    Path dir;

    private static String digest(String algorithm) throws Exception {
        // Lower-case hex digest of "abc", the form the codec functions are compared against.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest("abc".getBytes(StandardCharsets.UTF_8)));
    }

    private static Set<String> entries(Path zip) throws Exception {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Collected as a set, so the checks do not depend on the order of entries in the
            // archive.
            return file.stream().map(e -> e.getName()).collect(Collectors.toSet());
        }
    }

    @Test
    void codecComputesTheFiveDigests() throws Exception {
        assertEquals(List.of(digest("MD5"), digest("SHA-1"), digest("SHA-256"), digest("SHA-384"), digest("SHA-512")),
                WebApp.eval("['md5Hex', 'sha1Hex', 'sha256Hex', 'sha384Hex', 'sha512Hex'].map(function (f) { return codec[f]('abc'); })"));
    }

    @Test
    void compressZipsAFolderByExtensionAndNamedFiles() throws Exception {
        Files.createDirectories(dir.resolve("in/sub"));
        Files.writeString(dir.resolve("in/a.txt"), "a");
        Files.writeString(dir.resolve("in/sub/b.txt"), "b");
        Files.writeString(dir.resolve("in/c.js"), "c");
        // %1$s reuses the folder for all three paths. With ['txt'], c.js is left out, and entries
        // are named relative to the folder, subfolders included.
        Object result = WebApp.eval(String.format("var r = compress.zipFolder('%1$s/in', ['txt'], '%1$s/folder.zip');"
                + "compress.zipFiles({'x/y.txt': '%1$s/in/c.js'}, '%1$s/files.zip'); r", dir));
        assertEquals(Map.of("error", false), result);
        assertEquals(Set.of("a.txt", "sub/b.txt"), entries(dir.resolve("folder.zip")));
        // The map key becomes the entry name and the value is the source file.
        assertEquals(Set.of("x/y.txt"), entries(dir.resolve("files.zip")));

        // The target folder does not exist, so writing fails and the result carries error true and
        // the message.
        Map<?, ?> failed = (Map<?, ?>) WebApp.eval(String.format("compress.zipFolder('%1$s/in', ['txt'], '%1$s/none/z.zip')", dir));
        assertEquals(true, failed.get("error"));
        assertEquals("zip过程中发现异常", failed.get("errormessage"));
    }

    @Test
    void unzipExtractsAStreamedArchiveWithItsFolders() throws Exception {
        // java.util.zip writes the sizes after each entry's data
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("streamed.zip")))) {
            // Only docs/ has a folder entry. docs/sub has none, so unzipping a.txt must create it.
            zip.putNextEntry(new ZipEntry("docs/"));
            zip.putNextEntry(new ZipEntry("docs/sub/a.txt"));
            zip.write('a');
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write('b');
        }
        // The destination is passed with a trailing separator.
        ZipUtils.unzipFile(dir.resolve("streamed.zip").toString(), dir.resolve("out") + File.separator);
        assertTrue(Files.isDirectory(dir.resolve("out/docs")));
        assertEquals("a", Files.readString(dir.resolve("out/docs/sub/a.txt")));
        assertEquals("b", Files.readString(dir.resolve("out/b.txt")));
    }

    @Test
    void filesysCreatesListsSearchesReadsWritesAndDeletes() throws Exception {
        Map<?, ?> result = (Map<?, ?>) WebApp.eval(String.format("var d = '%s';"
                + "var r = {mkdir: filesys.mkdir(d + '/sub'), again: filesys.mkdir(d + '/sub'),"
                + " created: filesys.createFile(d + '/deep/er/new.log.log'), written: filesys.writeFile(d + '/sub/a.txt', '中文', 'GBK')};"
                + "r.read = filesys.readFile(d + '/sub/a.txt', 'GBK'); r.files = filesys.listFiles(d);"
                + "r.items = filesys.listFileItems(d); r.found = filesys.searchFiles(d, 'a*.t*'); r.logs = filesys.searchFiles(d, '*.log');"
                + "r.deleted = filesys.deleteFile(d + '/sub/a.txt'); r.gone = filesys.readFile(d + '/sub/a.txt', ''); r", dir));
        assertEquals(true, result.get("mkdir"));
        // mkdir on a folder that already exists returns false.
        assertEquals(false, result.get("again"));
        // createFile also makes the missing parent folders deep/er.
        assertEquals(true, result.get("created"));
        assertEquals(true, result.get("written"));
        assertEquals("中文", result.get("read"));
        // listFiles walks subfolders and returns full paths of files only. The order is not fixed,
        // so they are compared as sets.
        assertEquals(Set.of(dir + "/deep/er/new.log.log", dir + "/sub/a.txt"), Set.copyOf((List<?>) result.get("files")));
        // listFileItems gives only the direct children, folders included.
        assertEquals(Set.of("deep", "sub"), ((List<?>) result.get("items")).stream()
                .map(i -> ((FileItem) i).getFilename()).collect(Collectors.toSet()));
        // The glob a*.t* matches only a.txt, and *.log matches new.log.log, searching subfolders
        // too.
        assertEquals(List.of(dir + "/sub/a.txt"), result.get("found"));
        assertEquals(List.of(dir + "/deep/er/new.log.log"), result.get("logs"));
        assertEquals(true, result.get("deleted"));
        // Reading the deleted file gives null.
        assertNull(result.get("gone"));
    }

    @Test
    void imageReadsSizeAndResizesToAJpegFile() throws Exception {
        java.awt.image.BufferedImage source = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(source, "png", dir.resolve("in.png").toFile());
        Files.writeString(dir.resolve("not.png"), "text");
        Map<?, ?> result = (Map<?, ?>) WebApp.eval(String.format("var d = '%s';"
                + "({size: image.imageSize(d + '/in.png'), resized: image.resizeImage2File(d + '/in.png', d + '/out.jpg', 20, 10),"
                + " bad: image.imageSize(d + '/not.png'), noresponse: image.resizeImage2Response({}, d + '/in.png', 20, 10)})", dir));
        assertEquals(Map.of("w", 40, "h", 30), result.get("size"));
        assertEquals(true, result.get("resized"));
        assertEquals(Map.of("error", true), result.get("bad"));
        assertEquals(false, result.get("noresponse"));
        java.awt.image.BufferedImage out = javax.imageio.ImageIO.read(dir.resolve("out.jpg").toFile());
        assertEquals(List.of(20, 10), List.of(out.getWidth(), out.getHeight()));
        // Checks the real encoding of out.jpg through its image reader, not its name.
        assertTrue(javax.imageio.ImageIO.getImageReaders(javax.imageio.ImageIO.createImageInputStream(dir.resolve("out.jpg").toFile()))
                .next().getFormatName().equalsIgnoreCase("jpeg"));
    }

    @Test
    @Timeout(60)
    void runtimeSleepsRunsApisInTheBackgroundAndRunsPrograms() throws Exception {
        // zero.sh exits 0 after writing out.txt and three.sh exits 3. loud.sh prints a megabyte
        // before writing loud.txt, so loud.txt holding "done" shows the program got past that
        // output.
        Files.writeString(dir.resolve("zero.sh"), "echo hi > out.txt");
        Files.writeString(dir.resolve("three.sh"), "exit 3");
        Files.writeString(dir.resolve("loud.sh"), "head -c 1000000 /dev/zero; echo done > loud.txt");
        // The string form of runExe takes a command line. The array form returns the exit code,
        // and a program that cannot start gives -1. Running '/absent' in the background must not
        // make the script fail.
        Map<?, ?> result = (Map<?, ?>) WebApp.eval(String.format("var d = '%s'; var t = Date.now(); runtime.sleep(50);"
                + "runtime.runInBackground({value: 'done'}, '/background'); runtime.runInBackground({}, '/absent');"
                + "runtime.runExe('touch made.txt', d); runtime.runExe('sh loud.sh', d);"
                + "({slept: Date.now() - t >= 50, zero: runtime.runExe('sh', ['zero.sh'], d),"
                + " three: runtime.runExe('sh', ['three.sh'], d), missing: runtime.runExe('/no/such/program', [], d)})", dir));
        assertEquals(Map.of("slept", true, "zero", 0, "three", 3, "missing", -1), result);
        assertTrue(Files.exists(dir.resolve("made.txt")));
        assertEquals("done\n", Files.readString(dir.resolve("loud.txt")));
        assertEquals("hi\n", Files.readString(dir.resolve("out.txt")));
        UtilsPlugIn utils = new UtilsPlugIn();
        // The background API writes "background" asynchronously. This polls up to 50 times, 100 ms
        // apart, about five seconds in all.
        for (int i = 0; i < 50 && utils.getMemcache("background") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("done", utils.getMemcache("background"));
    }

    @Test
    void utilsHelpersAndEngines() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout to check utils.console, and finally restores it.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        Map<?, ?> result;
        try {
            result = (Map<?, ?>) WebApp.eval("utils.console('to the console'); utils.putMemcache('k', null);"
                    + "var e = utils.createEngine('calc'); e.eval('var x = 40');"
                    + "var same = utils.createOrGetEngine('calc') === e; utils.removeEngine('calc');"
                    + "var map = utils.createMap(); map.put('m', 1); var safe = utils.createSafeMap(); safe.put('s', 2);"
                    + "({uuid: utils.uuid(), md5: utils.md5('abc'), base64: utils.base64('中', 'UTF-8'), rawbase64: utils.base64('x', 'no-such'),"
                    + " converted: utils.convertNashornObj({a: [1, {b: 'c'}]}), parsed: utils.jsonParse('{\"a\":[1,2]}'),"
                    + " badjson: utils.jsonParse('not json'), json: utils.jsonStringify(utils.jsonParse('{\"a\":[1,2]}')),"
                    + " cached: utils.isMemcacheContains('k'), notcached: utils.isMemcacheContains('nothing'), cachedvalue: utils.getMemcache('k'),"
                    + " calc: e.eval('x + 2'), same: same, renewed: utils.createOrGetEngine('calc') !== e, map: map, safe: safe,"
                    + " thread: utils.threadId() == java.lang.Thread.currentThread().getId(), list: utils.createList().size(),"
                    + " paths: [utils.pathCombine([]), utils.pathCombine(['only']), utils.pathCombine(['/a', 'b', 'c'])]})");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("to the console"));
        assertTrue(String.valueOf(result.get("uuid")).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(digest("MD5"), result.get("md5"));
        // "中" is three UTF-8 bytes, which base64 turns into "5Lit". An unknown charset name gives
        // the input back unchanged.
        assertEquals("5Lit", result.get("base64"));
        assertEquals("x", result.get("rawbase64"));
        assertEquals(Map.of("a", List.of(1, Map.of("b", "c"))), result.get("converted"));
        assertEquals(Map.of("a", List.of(1, 2)), result.get("parsed"));
        // Text that is not JSON parses to null instead of throwing.
        assertNull(result.get("badjson"));
        assertEquals("{\"a\":[1,2]}", result.get("json"));
        assertEquals(List.of(true, false), List.of(result.get("cached"), result.get("notcached")));
        // A key stored with a null value still counts as contained.
        assertNull(result.get("cachedvalue"));
        // The engine may return the number as an Integer or a Double, so it is compared as a
        // double: 40 + 2 is 42.
        assertEquals(42.0, ((Number) result.get("calc")).doubleValue());
        // createOrGetEngine returns the stored engine until removeEngine drops it. After that it
        // builds a new one.
        assertEquals(List.of(true, true), List.of(result.get("same"), result.get("renewed")));
        assertEquals(List.of(Map.of("m", 1), Map.of("s", 2)), List.of(result.get("map"), result.get("safe")));
        assertEquals(List.of(true, 0), List.of(result.get("thread"), result.get("list")));
        // No parts give "", one part comes back as is, and several are joined into an absolute
        // path.
        assertEquals(List.of("", "only", new File("/a/b/c").getAbsolutePath()), result.get("paths"));
    }

    @Test
    void utilsCacheAndEnginesHoldUpUnderConcurrentCalls() throws Exception {
        // The scanner comes from the context, which exists only after start.
        WebApp.start();
        UtilsPlugIn utils = new UtilsPlugIn();
        utils.setJsApiScanner(WebApp.scanner());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // The barrier lines the four threads up twice, once before the puts and once before the
        // engine call, so both phases overlap as much as possible.
        CyclicBarrier barrier = new CyclicBarrier(4);
        try {
            List<Future<JsEngine>> engines = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                String prefix = "concurrent" + t + ":";
                engines.add(pool.submit(() -> {
                    barrier.await();
                    for (int i = 0; i < 20000; i++) {
                        utils.putMemcache(prefix + i, i);
                    }
                    barrier.await();
                    return utils.createOrGetEngine("concurrent");
                }));
            }
            for (Future<JsEngine> engine : engines) {
                // Every thread must get the same engine object for the name.
                assertSame(engines.get(0).get(), engine.get());
            }
        } finally {
            pool.shutdown();
            utils.removeEngine("concurrent");
        }
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 20000; i++) {
                // All 80,000 entries, 20,000 from each of four threads, must be present with their
                // values.
                assertEquals(i, utils.getMemcache("concurrent" + t + ":" + i));
            }
        }
    }

    @Test
    void velocityRendersATemplate() throws Exception {
        // $name is substituted and #if($n > 1) holds for n = 2, so ", many" is appended.
        assertEquals("Hi jsweb, many", WebApp.eval("velocity.velocitytemplate('Hi $name#if($n > 1), many#end', {name: 'jsweb', n: 2})"));
    }
}
