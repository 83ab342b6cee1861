/*
 * Builds a PIN panel and checks that it shows an icon label, that getPIN returns the text typed
 * into its password field, and that resetForm empties it.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

class CheckPinPanelTest {

    @Test
    void panelShowsItsIconAndReadsAndResetsThePin() {
        CheckPinPanel panel = new CheckPinPanel();
        assertTrue(Arrays.stream(panel.getComponents()).anyMatch(c -> c instanceof JLabel && ((JLabel) c).getIcon() != null));
        // The first password field in the panel is taken as the PIN field.
        JPasswordField pinField = (JPasswordField) Arrays.stream(panel.getComponents())
                .filter(c -> c instanceof JPasswordField).findFirst().get();

        pinField.setText("1234");
        assertEquals("1234", panel.getPIN());
        panel.resetForm();
        assertEquals("", panel.getPIN());
    }
}
