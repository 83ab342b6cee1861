/*
 * Starts the whole application in development mode with a temporary proxy config, then checks the
 * proxy system properties and the pay pages served over HTTP on two ports.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ExtendToolApplicationTest {

    @Test
    void startServesThePayPagesOnEachHttpPortAndSetsTheDevelopmentProxy() throws Exception {
        Path proxyConfig = Paths.get("config/proxy.config");
        // The proxy file exists only while main starts and is deleted even if startup fails.
        Files.write(proxyConfig, "http_host=127.0.0.1\nhttp_port=3128\nnonProxyHosts=localhost\n".getBytes());
        try {
            ExtendToolApplication.main(new String[] {"--active.mode=development"});
        } finally {
            Files.delete(proxyConfig);
        }
        try {
            // One expected string covers three properties: the host read as the HTTPS proxy host,
            // the port as the HTTP proxy port, and the non-proxy hosts.
            assertEquals("127.0.0.1:3128 localhost", System.getProperty("https.proxyHost") + ":"
                    + System.getProperty("http.proxyPort") + " " + System.getProperty("http.nonProxyHosts"));
            assertTrue(get("http://localhost:18860/pay/successed").contains("Thanh toán thành công"));
            assertTrue(get("http://localhost:18860/pay/failed").contains("Thanh toán không thành công"));
            assertTrue(get("http://localhost:18862/pay/successed").contains("Thanh toán thành công"));
        } finally {
            // Closing the context stops the server and frees its ports.
            ExtendToolApplication.ctx.close();
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
