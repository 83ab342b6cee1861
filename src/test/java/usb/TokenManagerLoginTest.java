/*
 * Checks TokenManager.login against two SoftHSM2 tokens made once for the class. A correct PIN
 * returns a private key whose signature the certificate verifies, and a second token can log in
 * within the same process. A wrong PIN, a certificate from the other token, and a driver path that
 * doesn't exist each give their own result code.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenManagerLoginTest {

    /**
     * Static and shared by both tests, since makeTokens builds the tokens and certificate lists
     * once.
     */
    private static final TokenManager tokenManager = new TokenManager();
    private static CertInfo certInfo;
    private static CertInfo otherCertInfo;

    @BeforeAll
    static void makeTokens() throws Exception {
        String token = TestTokens.make("login", "1234", "UID=MST:0101234567, CN=Login");
        // The two subjects differ in UID: one holds a tax code, the other an ID number.
        String other = TestTokens.make("other", "1234", "UID=CMND:012345678, CN=Other");
        List<CertInfo> certs = tokenManager.getCertInfoListInAllToken();
        certInfo = TestTokens.find(certs, token);
        otherCertInfo = TestTokens.find(certs, other);
    }

    @Test
    void loginWithThePinGivesTheCertificatesPrivateKey() throws Exception {
        Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = login("1234");
        assertEquals(0, result.getValue().getResultCode());

        byte[] data = "data".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(result.getKey().getPrivateKey());
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certInfo.getCert());
        verifier.update(data);
        // Signing with the returned key and verifying with the certificate shows that the key
        // belongs to that certificate.
        assertTrue(verifier.verify(signer.sign()));

        TokenManager.close();
        assertEquals(0, login("1234").getValue().getResultCode());
        // A second token in the same process is logged in through its own library and slot.
        assertEquals(0, tokenManager.login(otherCertInfo, "1234").values().iterator().next().getResultCode());
    }

    @Test
    void loginFailuresGiveTheirCodes() throws Exception {
        Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> wrongPin = login("0000");
        assertNull(wrongPin.getKey());
        // A wrong PIN gives a null key and code 8, not code 3.
        assertEquals(8, wrongPin.getValue().getResultCode());

        // The other token's certificate has no private key on this token.
        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> noKey = tokenManager.login(
                new CertInfo(otherCertInfo.getCert(), certInfo.getUsbInfo()), "1234");
        // The result for a missing key is stored under a null key, so it is read with get(null).
        assertEquals(6, noKey.get(null).getResultCode());

        // The token object is real and only the library path is missing, so verifyToken fails on
        // the driver with code 1.
        USBTokenInfo driverGone = new USBTokenInfo("gone", "/nonexistent/libgone.so",
                certInfo.getUsbInfo().getToken_(), "gone");
        assertEquals(1, tokenManager.verifyToken(driverGone, "1234").getResultCode());
    }

    private Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login(String pin) {
        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = tokenManager.login(certInfo, pin);
        // Each login returns exactly one entry, which maps the key, or null, to its code.
        assertEquals(1, result.size());
        return result.entrySet().iterator().next();
    }
}
