/*
 * Checks the extra Tomcat connectors that ConnectorConfig builds from its port and keystore
 * fields, which the test sets by reflection instead of from properties. It reads the connectors
 * back as scheme:port pairs and, for the last HTTPS port, adds the keystore path.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.coyote.http11.Http11NioProtocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.test.util.ReflectionTestUtils;

class ConnectorConfigTest {

    @TempDir
    Path dir;

    @Test
    void portListsAreTrimmedAndHttpsNeedsAnExistingKeystore() throws Exception {
        // Only keystore.p12 exists at first; the Ubuntu keystore is named but not yet created.
        File keyStore = Files.createFile(dir.resolve("keystore.p12")).toFile();
        File keyStoreUbuntu = dir.resolve("keystore-ubuntu.p12").toFile();

        // The default port 18860 is not among the additional connectors, and each comma list with
        // spaces comes out as separate ports.
        assertEquals("http:18861 http:18862 https:18863 https:18864 " + keyStore.getAbsolutePath(),
                connectors(keyStore.getPath(), keyStoreUbuntu.getPath()));

        // On Linux the Ubuntu keystore wins once it exists.
        Files.createFile(keyStoreUbuntu.toPath());
        assertEquals("http:18861 http:18862 https:18863 https:18864 " + keyStoreUbuntu.getAbsolutePath(),
                connectors(keyStore.getPath(), keyStoreUbuntu.getPath()));

        // Without a keystore file the HTTPS ports are left out and the HTTP ports stay.
        assertEquals("http:18861 http:18862", connectors(dir.resolve("none.p12").toString(), dir.resolve("none").toString()));
    }

    private static String connectors(String keyStore, String keyStoreUbuntu) {
        ConnectorConfig config = new ConnectorConfig();
        ReflectionTestUtils.setField(config, "httpPortDefault", 18860);
        ReflectionTestUtils.setField(config, "httpPortAdditionalList", "18861, 18862");
        ReflectionTestUtils.setField(config, "httpsPortList", "18863, 18864");
        ReflectionTestUtils.setField(config, "httpsKeyStore", keyStore);
        ReflectionTestUtils.setField(config, "httpsKeyStoreUbuntu", keyStoreUbuntu);
        ReflectionTestUtils.setField(config, "httpsKeyStorePassword", "changeit");
        TomcatServletWebServerFactory tomcat = (TomcatServletWebServerFactory) config.servletContainer();
        // The && check means only port 18864, which is secure, is cast to Http11NioProtocol and
        // has its keystore path added, so plain HTTP connectors are never cast.
        return tomcat.getAdditionalTomcatConnectors().stream()
                .map(c -> c.getScheme() + ":" + c.getPort()
                        + (c.getSecure() && c.getPort() == 18864 ? " " + ((Http11NioProtocol) c.getProtocolHandler()).getKeystoreFile() : ""))
                .collect(Collectors.joining(" "));
    }
}
