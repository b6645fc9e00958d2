/*
 * Command-line entry point that takes three arguments: a page folder, a mode and an API name. It
 * loads a Spring context from the folder's WEB-INF/jsapi.xml, has the NashornJsApiScanner scan the
 * folder, and looks up one engine by name. It then prints generated client code in mode "code", or
 * runs the engine's test samples in mode "test". Both paths repeat the same load, scan and lookup
 * steps, print a message and stop when the name is not found, and report only through standard
 * output. Any other mode does nothing.
 */
package com.dalleno.jsweb.cli;

import com.dalleno.jsweb.codegen.CodeGenerator;
import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.spring.NashornJsApiScanner;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Main {
    /**
     * Status codes from runTestSamples; 0 means the samples were handed to testsamples or an
     * exception was printed.
     */
    public static int NO_SAMPLES = 1;
    public static int NO_MAIN = 2;

    public static void main(String[] args) {
        // At least three arguments are required; fewer raise ArrayIndexOutOfBoundsException before
        // any mode check.
        String pagePath = args[0];

        String mode = args[1];
        String apiName = args[2];

        if (Objects.equals(mode, "test")) {
            runTest(pagePath, apiName);
        } else if (Objects.equals(mode, "code")) {
            generateCode(pagePath, apiName);
        }
    }

    /**
     * 构建api相关代码
     *
     * @param pagePath
     * @param apiName
     */
    private static void generateCode(String pagePath, String apiName) {
        // A relative folder is resolved against the working directory, e.g. "site" becomes
        // "<cwd>/site/WEB-INF/jsapi.xml"; the "file:" prefix makes Spring read it from the file
        // system rather than the classpath.
        String scPath = Paths.get(pagePath, "WEB-INF/jsapi.xml").toFile().getAbsolutePath();
        ApplicationContext ctx = new FileSystemXmlApplicationContext("file:" + scPath);

        // scan is called with the page folder before getJsonEngineMap is read for the lookup
        // below.
        NashornJsApiScanner scanner = ctx.getBean(NashornJsApiScanner.class);
        scanner.scan(pagePath);

        //取指定api
        JsEngine api = scanner.getJsonEngineMap().get(apiName);

        if (api == null) {
            System.out.println("未找到api:" + apiName);
            return;
        }

        CodeGenerator codeGenerator = new CodeGenerator();
        String clientCode = codeGenerator.generateCode(api, apiName);

        System.out.println(clientCode);
    }


    /**
     * 运行测试
     */
    private static void runTest(String pagePath, String apiName) {
        String scPath = Paths.get(pagePath, "WEB-INF/jsapi.xml").toFile().getAbsolutePath();
        ApplicationContext ctx = new FileSystemXmlApplicationContext("file:" + scPath);

        NashornJsApiScanner scanner = ctx.getBean(NashornJsApiScanner.class);
        scanner.scan(pagePath);

        //取指定api
        JsEngine api = scanner.getJsonEngineMap().get(apiName);

        if (api == null) {
            System.out.println("未找到api:" + apiName);
            return;
        }

        //测试
        int ret = runTestSamples(api);
        if (ret == NO_SAMPLES) {
            System.out.println("无测试数据");
        } else if (ret == NO_MAIN) {
            System.out.println("无MAIN函数");
        }
        System.out.println("测试终止");
    }

    /**
     * 运行测试数据
     *
     * @param api
     * @return
     */
    private static int runTestSamples(JsEngine api) {
        try {
            // main is checked before inputsamples, so an API missing both reports NO_MAIN.
            Object inputSamples = api.getVar("inputsamples");
            Object main = api.getVar("main");
            if (main == null) return NO_MAIN;
            if (inputSamples == null) return NO_SAMPLES;

            // The script's own testsamples function receives main and the converted samples; if it
            // is not defined, invokeFunction throws NoSuchMethodException, which is printed and
            // still yields 0.
            api.invoke("testsamples", main, inputSamples);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }


    /**
     * 在非先关探测context的情况下,获得路径
     *
     * @return
     */
    public static String getPath() {
        // Location of the jar or class folder; URL decoding turns escapes such as %20 back into
        // spaces, and a jar path like "/app/tool.jar" is cut back to "/app/" before being made
        // absolute.
        URL url = Main.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filePath.endsWith(".jar")) {
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        }
        File file = new File(filePath);
        filePath = file.getAbsolutePath();
        return filePath;
    }

}
