/*
 * Runs a desktop helper that starts a Spring Boot web server together with Swing dialogs and the
 * system browser. Startup kills earlier copies of the program on Windows, then configures log4j
 * and starts the Spring context. Next it copies server URLs from the environment into public
 * static fields and applies proxy settings in development mode. Finally it loads certificates from
 * tokens and opens the UI URL. The context, token manager and URLs live in static fields that
 * other code reads through public accessors. closeApp tears everything down, and exitApp runs
 * closeApp only after the user confirms.
 */
package app;

import constant.PluginConstant;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

import os.OperatingSystem;
import os.OperatingSystemNames;

import usb.CertInfo;
import usb.TokenManager;

@SpringBootApplication
@ComponentScan(basePackages = {"controller", "ws"})
@Import({ConnectorConfig.class, WebConfig.class})
public class ExtendToolApplication {
    // Assigned in main once the Spring context has started; closeApp closes it.
    public static ConfigurableApplicationContext ctx;
    private static final Logger logger = Logger.getLogger(ExtendToolApplication.class);

    // Stays null until main reaches the TokenManager construction, so getTokenManager returns null
    // before that point.
    private static TokenManager tokenManager = null;
    private static OperatingSystemNames systemOS;

    //BCCS Connection
    public static String URL_BCCS_WS_1;
    public static String URL_BCCS_WS_2;
    public static String URL_BCCS_WS_3;
    private static String UI_URL;

    //FRAME
    private final static LoginFrame frame = new LoginFrame();

    //MODE
    public static String APP_MODE = "";
    public static String DEV_APP_MODE = "development";
    public static String PROD_APP_MODE = "production";

    public static void main(String[] args) {
        // This runs before the Spring context starts, so the ports of an earlier instance are
        // freed before the new connectors bind.
        shutdownOtherInstance();

        initLog4j();
        // Spring Boot normally sets java.awt.headless to true; turning it off lets JOptionPane and
        // Desktop.browse work.
        ctx = new SpringApplicationBuilder(ExtendToolApplication.class).headless(false).run(args);
        Environment environment = ctx.getEnvironment();
        // Must run after the context starts because it reads from its Environment; browseDesktop
        // relies on the UI_URL it sets.
        initBccsConnection(environment);
        //init params for deploy and dev

        APP_MODE = environment.getProperty("active.mode");
        //apply from config

        if (Objects.equals(APP_MODE, DEV_APP_MODE)) {
            // Objects.equals also covers a missing active.mode property (null), which simply skips
            // the proxy setup.
            setProxy();
        }

        if (PluginConstant.IS_TRIAL) {
            JOptionPane.showMessageDialog(null, PluginConstant.NOTIFY_TRIAL_VERSION, PluginConstant.APP_NAME, JOptionPane.ERROR_MESSAGE, new ImageIcon(ExtendToolApplication.class.getResource("/images/icon_small.png")));
        }

        systemOS = OperatingSystem.getSystemOS();

        // The token scan runs before the browser opens, and its certificates are only logged when
        // the list is non-null and non-empty.
        tokenManager = new TokenManager();
        List<CertInfo> certInfoList = tokenManager.getCertInfoListInAllToken();
        if (certInfoList != null && !certInfoList.isEmpty()) {
            logger.info("Tìm thấy " + certInfoList.size() + " CTS");
            logger.info(certInfoList.toString());
        }

        // If custom.server.ui is missing, UI_URL is null, new URI throws, and browseDesktop logs
        // the error and returns false.
        browseDesktop(UI_URL);
    }

    // Returns true only when the Desktop API supports BROWSE and the call returns; every
    // Throwable, including a bad URI, is logged and gives false.
    public static boolean browseDesktop(String uri) {
        logger.info("Trying to use Desktop.getDesktop().browse() with " + uri);
        try {
            if (!Desktop.isDesktopSupported()) {
                logger.error("Platform is not supported.");
                return false;
            }

            if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                logger.error("BROWSE is not supported.");
                return false;
            }

            Desktop.getDesktop().browse(new URI(uri));

            return true;
        } catch (Throwable t) {
            logger.error("Error using desktop browse.", t);
            return false;
        }
    }

    private static void shutdownOtherInstance() {
        // The RuntimeMXBean name has the form "pid@host", so the part before "@" gives this
        // process's id, for example "4120@pc" gives 4120.
        int pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        logger.info("pid: " + pid);
        // systemOS is still null on this first call from main, so it is resolved here; main
        // resolves it again later.
        if (systemOS == null) {
            systemOS = OperatingSystem.getSystemOS();
        }
        if (OperatingSystemNames.WINDOWS.equals(systemOS)) {
            // Processes are matched by the run-file name, and this process's own pid is filtered
            // out so only the other copies get killed.
            List<ProcessWindows> processList = ProcessWindows.listRunningProcessesByName(PluginConstant.RUN_FILE);
            processList.stream()
                    .filter(processWindows -> processWindows != null && processWindows.getPid() != pid)
                    .forEach(processWindows -> {
                        try {
                            logger.info("taskkill /F /PID " + processWindows.getPid());
                            Runtime.getRuntime().exec("taskkill /F /PID " + processWindows.getPid());
                        } catch (Exception ex) {
                            logger.error(ex);
                        }
                    });
        } else if (OperatingSystemNames.LINUX.equals(systemOS)) {

        }
    }

    // Each URL is null when its property is not defined.
    private static void initBccsConnection(Environment environment) {
        URL_BCCS_WS_1 = environment.getProperty("custom.server.bccs1");
        URL_BCCS_WS_2 = environment.getProperty("custom.server.bccs2");
        URL_BCCS_WS_3 = environment.getProperty("custom.server.bccs3");
        UI_URL = environment.getProperty("custom.server.ui");
    }


    public static TokenManager getTokenManager() {
        return tokenManager;
    }

    public static LoginFrame getFrame() {
        return frame;
    }

    private static void setProxy() {
        // If the file is absent, only the config folder is created, so opening it below throws and
        // the outer catch logs that no proxy was set.
        File configAppfile = new File("config/proxy.config");
        if (!configAppfile.exists()) {
            File configAppfolder = new File("config");
            if (!configAppfolder.exists()) {
                configAppfolder.mkdirs();
            }
        }
        try (InputStream configAppIS = Files.newInputStream(Paths.get("config/proxy.config"))) {
            Properties configProxy = new Properties();
            configProxy.load(configAppIS);
            String host = configProxy.getProperty("http_host");
            String port = configProxy.getProperty("http_port");
            String nonProxyHosts = configProxy.getProperty("nonProxyHosts");
            // System.setProperty rejects a null value, so a key missing from proxy.config throws
            // here and the properties after it stay unset.
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.nonProxyHosts", nonProxyHosts);
            logger.info("detecting proxies");
            List proxies = null;
            try {
                // This asks the default selector which proxy it would use for a sample HTTP URI,
                // so the log shows whether the settings above took effect.
                proxies = ProxySelector.getDefault().select(
                        new URI("http://dantri.com.vn"));
            } catch (Exception e) {
                logger.error(e);
            }
            if (proxies != null) {
                for (Object o : proxies) {
                    Proxy proxy = (Proxy) o;
                    logger.info("proxy type: " + proxy.type());
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    // A DIRECT entry has no address, so this branch logs the configured host and
                    // port values instead of a proxy address.
                    if (addr == null) {
                        logger.info("No Proxy");
                        System.setProperty("java.net.useSystemProxies", "false");
                        logger.info("Set proxies: ");
                        logger.info("proxy hostname: " + System.getProperty("http.proxyHost") + ", " + System.getProperty("https.proxyHost"));
                        logger.info("proxy port: " + System.getProperty("http.proxyPort") + ", " + System.getProperty("https.proxyPort"));
                    } else {
                        if (addr.getHostName() == null || addr.getHostName().equalsIgnoreCase("http")) {
                            logger.info("No Proxy");
                            System.setProperty("java.net.useSystemProxies", "false");
                            logger.info("Set proxies: ");
                            logger.info("proxy hostname: " + System.getProperty("http.proxyHost") + ", " + System.getProperty("https.proxyHost"));
                            logger.info("proxy port: " + System.getProperty("http.proxyPort") + ", " + System.getProperty("https.proxyPort"));
                        } else {
                            logger.info("proxy hostname: " + addr.getHostName());
                            logger.info("proxy port: " + addr.getPort());
                            logger.info("non proxy host: " + System.getProperty("http.nonProxyHosts"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    // Uses config/log4j.properties relative to the working directory when it exists; otherwise
    // BasicConfigurator sets up simple console logging.
    public static void initLog4j() {
        try {
            System.out.println("Log4JInitServlet is initializing log4j");
            String log4jLocation = "config/log4j.properties";
            File log4jFile = new File(log4jLocation);
            if (log4jFile.exists()) {
                logger.info("Initializing log4j with: " + log4jLocation);
                PropertyConfigurator.configure(log4jLocation);
                logger.info("Start Program");
            } else {
                BasicConfigurator.configure();
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    public static void closeApp() {
        // Unlike shutdownOtherInstance, this loop does not filter out the current pid, so every
        // process matching the run-file name gets a taskkill.
        List<ProcessWindows> processList = ProcessWindows.listRunningProcessesByName(PluginConstant.RUN_FILE);
        logger.info(processList);

        if (processList != null && !processList.isEmpty()) {
            for (ProcessWindows processWindows : processList) {
                try {
                    logger.info("taskkill /F /PID " + processWindows.getPid());
                    Runtime.getRuntime().exec("taskkill /F /PID " + processWindows.getPid());
                } catch (Exception ex) {
                    logger.error(ex);
                }

            }
        }
        try {
            // Closing the context stops the embedded web server and its connectors before the JVM
            // exits.
            ExtendToolApplication.ctx.close();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        try {
            // System.exit does not return normally, so the halt below runs only if exit throws.
            System.exit(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        try {
            Runtime.getRuntime().halt(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Instance method: it asks for OK/Cancel confirmation and calls closeApp only when the user
    // chooses OK.
    public void exitApp() {
        int result = JOptionPane.showConfirmDialog(null,
                PluginConstant.MESSAGE_CONFIRM_SHUTDOWN_PLUGIN,
                PluginConstant.APP_NAME,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            closeApp();
        }
    }
}
