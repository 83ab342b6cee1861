package app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExtendToolApplicationTest {

    @Test
    void startServesThePayPagesOnEachHttpPort() throws Exception {
        ExtendToolApplication.main(new String[0]);
        try {
            assertTrue(get("http://localhost:18860/pay/successed").contains("Thanh toán thành công"));
            assertTrue(get("http://localhost:18860/pay/failed").contains("Thanh toán không thành công"));
            assertTrue(get("http://localhost:18862/pay/successed").contains("Thanh toán thành công"));
        } finally {
            ExtendToolApplication.ctx.close();
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
