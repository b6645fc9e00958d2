/*
 * Starts one embedded Jetty server for the whole test run and gives tests the helpers they use to
 * reach it. start copies the two web folders into a temporary root, boots the application there on
 * a port the system chooses, and keeps the resulting Spring context. The request helpers all go
 * through one HttpClient, so cookies from one response go out with later requests. eval builds a
 * script engine from the context's scanner bean and fails the test if the script reports an error.
 * url, scanner and the request helpers need start to have run first; eval calls start itself.
 */
package com.dalleno.jsweb;

import com.dalleno.jsweb.engine.JsCEngine;
import com.dalleno.jsweb.spring.NashornJsApiScanner;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The web application of src/main/webapp, with the test scripts of src/test/webapp added, served
 * once per test run by an embedded Jetty on a free loopback port from a copy in a temporary folder.
 */
public class WebApp {

    /**
     * Temporary copy of the web root; tests resolve written files such as uploads against it.
     */
    public static Path root;
    public static WebApplicationContext context;
    private static String base;
    /**
     * Shared by every request, so its cookie manager carries the session id that one response sets
     * into the requests that follow.
     */
    private static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * The context check makes repeat calls return at once, and synchronized stops two test classes
     * from starting two servers. context is assigned last, so a start that throws leaves it null
     * and the next call tries again.
     */
    public static synchronized void start() throws Exception {
        if (context != null) {
            return;
        }
        root = Files.createTempDirectory("jsweb-root");
        FileUtils.copyDirectory(new File("src/main/webapp"), root.toFile());
        // Copied second, so a test file with the same name as a main file replaces it.
        FileUtils.copyDirectory(new File("src/test/webapp"), root.toFile());

        // Port 0 asks the system for a free port; the real number is read back from the connector
        // once the server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Puts annotation scanning ahead of jetty-web.xml processing, so annotated classes and
        // container initializers on the classpath are picked up.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext(root.toString(), "/");
        // Loads classes from the test classpath first, so the beans in the context have the same
        // classes the tests cast to and look up, such as NashornJsApiScanner and JedisPool.
        webapp.setParentLoaderPriority(true);
        // A failure while the application starts is thrown out of server.start instead of leaving
        // a context that answers as unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Throws if the application registered no root Spring context.
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    public static NashornJsApiScanner scanner() {
        return context.getBean(NashornJsApiScanner.class);
    }

    public static String url(String path) {
        return base + path;
    }

    public static HttpResponse<String> get(String path) throws Exception {
        // path is appended straight after host and port, so it must begin with "/".
        return send(HttpRequest.newBuilder(URI.create(url(path))));
    }

    public static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Evaluates a script in an engine made by the application's scanner, with its plugins and
     * libraries, and returns the result converted to Java objects.
     */
    public static Object eval(String script) throws Exception {
        start();
        // evalAndThrow gives back a map with a boolean under "result", the error text under
        // "errormessage" and the script's value under "return".
        Map<?, ?> result = (Map<?, ?>) ((JsCEngine) scanner().createEngine()).evalAndThrow(script);
        // The error message becomes the assertion message, so a failing script shows its own error
        // in the test report.
        assertEquals(true, result.get("result"), String.valueOf(result.get("errormessage")));
        return result.get("return");
    }
}
