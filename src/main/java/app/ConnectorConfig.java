/*
 * Builds the embedded Tomcat factory from injected port and keystore properties. It sets one
 * primary HTTP port, then adds an extra HTTP connector for each number in a comma-separated list,
 * and an HTTPS connector for each number in a second list. On Linux the alternate keystore path
 * replaces the default one when that file exists. A bad port entry, or a keystore that cannot be
 * read, is logged or skipped so the remaining connectors are still added.
 */
package app;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import os.OperatingSystem;
import os.OperatingSystemNames;

@Configuration
public class ConnectorConfig {
    private static final Logger logger = Logger.getLogger(ConnectorConfig.class);

    @Value("${server.http.port.default}") //Default port
    private int httpPortDefault;

    @Value("${server.http.port.additionalList}") //Other ports separate by ",". ex:port1,port2
    private String httpPortAdditionalList;

    @Value("${server.https.portList}") //ports separate by ",". ex:port1,port2
    private String httpsPortList;

    @Value("${server.https.keyStore}")
    private String httpsKeyStore;

    /**
     * Used only on Linux, and only when it names an existing regular file; otherwise httpsKeyStore
     * stays in effect.
     */
    @Value("${server.https.keyStoreUbuntu}")
    private String httpsKeyStoreUbuntu;

    @Value("${server.https.keyStorePassword}")
    private String httpsKeyStorePassword;

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int REQUEST_TIMEOUT = 60 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        //Default
        if (httpPortDefault > 0) {
            // A value of zero or less skips this call, so the factory keeps its own default port.
            tomcat.setPort(httpPortDefault);
        }

        //Add HTTP more
        if (!StringUtils.isEmpty(httpPortAdditionalList)) {
            // For example "8081, x,-1" gives 8081 as a connector, "x" fails parsing and is logged,
            // and -1 is filtered out by the positive check.
            String[] ports = httpPortAdditionalList.split(",");
            for (String port : ports) {
                try {
                    int portInt = Integer.valueOf(port.trim());
                    if (portInt > 0) {
                        // createHttpConnector wraps any failure in IllegalStateException, which
                        // the catch below logs, so one bad port does not stop the loop.
                        tomcat.addAdditionalTomcatConnectors(createHttpConnector(portInt));
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }


        //Add HTTPS
        String keyStore = httpsKeyStore;
        OperatingSystemNames systemOS = OperatingSystem.getSystemOS();
        // The keystore choice is made once, before the loop, so every HTTPS port uses the same
        // keystore file and password.
        if (systemOS.equals(OperatingSystemNames.LINUX)) {
            File f = new File(httpsKeyStoreUbuntu);
            if (!f.exists() || f.isDirectory()) {
            } else {
                keyStore = httpsKeyStoreUbuntu;
            }
        }

        // HTTPS is added only when the port list, the chosen keystore path and the password are
        // all non-empty; otherwise no HTTPS connector is created.
        if (!StringUtils.isEmpty(httpsPortList) && !StringUtils.isEmpty(keyStore) && !StringUtils.isEmpty(httpsKeyStorePassword)) {
            String[] ports = httpsPortList.split(",");
            for (String port : ports) {
                try {
                    int portInt = Integer.valueOf(port.trim());
                    if (portInt > 0) {
                        Connector connector = createHttpsConnector(portInt, keyStore, httpsKeyStorePassword);
                        // Null means the keystore was missing, was a directory, or failed to
                        // configure; that port is skipped.
                        if (connector != null) {
                            tomcat.addAdditionalTomcatConnectors(connector);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        return tomcat;
    }

    private Connector createHttpConnector(int port) {
        try {
            // The protocol is given by class name, which makes the protocol handler an
            // Http11NioProtocol instance.
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme("http");
            connector.setPort(port);
            return connector;
        } catch (Exception ex) {
            throw new IllegalStateException("can't open port: " + port, ex);
        }
    }

    /**
     * Returns a configured connector, or null when the path is not an existing regular file or
     * when setup throws.
     */
    private Connector createHttpsConnector(int port, String keystorePath, String keystorePass) {
        try {
            File keystore = new File(keystorePath);

            logger.info(keystore.getAbsolutePath());
            logger.info(keystore.getPath());
            if (!keystore.exists() || keystore.isDirectory()) {
                return null;
            }

            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme("https");
            connector.setSecure(true);
            connector.setPort(port);
            logger.info(keystorePath);
            // This cast holds because the connector was created with the Http11NioProtocol class
            // name just above.
            Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
            protocol.setSSLEnabled(true);

            // The absolute path fixes a relative keystore path against the working directory at
            // the time this runs.
            protocol.setKeystoreFile(keystore.getAbsolutePath());
            protocol.setKeystorePass(keystorePass);

            return connector;
        } catch (Exception ex) {
            logger.error("can't access keystore: [" + "keystore" + "] or truststore: [" + "keystore" + "]", ex);
        }
        return null;
    }
}
