import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts, once for all the tests, the web app at /NetStorage and the file-server stand-in
 * at /oneNet in one Jetty on port 80, as mvn jetty:run does, with a fresh root folder.
 */
public abstract class NetStorageTestBase {
    static Server server;
    static File root;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is static, so later test classes reuse the running one along with its root.
        if (server != null) return;
        root = Files.createTempDirectory("fileserver").toFile();
        // This is set before start, so the servlet at /oneNet reads it when it starts.
        System.setProperty("fileserver.root", root.getPath());
        WebAppContext app = new WebAppContext("src/main/webapp", "/NetStorage") {
            // the servlets read WEB-INF/classes/Settings.properties, which mvn jetty:run finds in target/classes
            @Override
            public Resource getResource(String path) throws MalformedURLException {
                // 17 is the length of "/WEB-INF/classes/", so /WEB-INF/classes/Settings.properties
                // is read as target/classes/Settings.properties, which must be built first.
                return path.startsWith("/WEB-INF/classes/")
                    ? Resource.newResource(new File("target/classes", path.substring(17))) : super.getResource(path);
            }
        };
        server = new Server(80);
        server.setHandler(new ContextHandlerCollection(app, new WebAppContext("stubs/oneNet", "/oneNet")));
        server.start();
    }

    /** Puts a file with the given text under the stand-in's root. */
    static File file(String path, String text) throws IOException {
        File file = new File(root, path);
        // Parent folders are made first, so a path of any depth works.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String get(String path) throws IOException {
        return new String(send(path, null), StandardCharsets.UTF_8);
    }

    static String post(String path, String form) throws IOException {
        return new String(send(path, form), StandardCharsets.UTF_8);
    }

    /** GET, or POST of a form when one is given; gives the body of the reply, whatever its status. */
    static byte[] send(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or more getInputStream throws, so the error stream is read; that can
        // be null when there is no body, which gives an empty result.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        return body.toByteArray();
    }
}
