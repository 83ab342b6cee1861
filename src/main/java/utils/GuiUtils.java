package utils;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class GuiUtils {
    private static final Logger logger = Logger.getLogger(GuiUtils.class);

    /**
     * Uses the system's look and feel; on failure Swing keeps its default one.
     */
    public static void initLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
