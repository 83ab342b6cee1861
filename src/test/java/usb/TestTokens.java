package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes SoftHSM2 tokens with stubs/make-token.sh, in the folder that the build's SOFTHSM2_CONF names.
 * A label gets a suffix of this run, so tokens of earlier runs never share it.
 */
public class TestTokens {

    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L);

    public static String make(String label, String pin, String subject, String... keytoolOptions) throws Exception {
        String name = label + RUN;
        List<String> command = new ArrayList<>(Arrays.asList("sh", "stubs/make-token.sh", name, pin, subject));
        command.addAll(Arrays.asList(keytoolOptions));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return name;
    }

    public static CertInfo find(List<CertInfo> certs, String tokenName) {
        return certs.stream().filter(c -> c.getUsbInfo().getTokenName().equals(tokenName)).findFirst().orElse(null);
    }
}
