/*
 * Runs the full issuing cycle on a freshly made SoftHSM2 token. A CSR is generated on the token, a
 * throwaway CA issues a certificate for its key, the certificate is installed, and login uses it.
 * It also checks that a wrong PIN, or a certificate for a key that isn't on the token, installs
 * nothing.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class TokenManagerInstallTest {

    @Test
    void certificateIssuedForTheCsrInstallsAndLogsIn() throws Exception {
        String token = TestTokens.make("csr", "1234", "CN=Csr");
        TokenManager tokenManager = new TokenManager();
        tokenManager.getCertInfoListInAllToken();

        // A wrong PIN makes genCSR return null instead of throwing.
        assertNull(tokenManager.genCSR(token, "0000", 2048, "new", "id"));
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                Base64.getDecoder().decode(tokenManager.genCSR(token, "1234", 2048, "new", "id")));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // The expected subject appears in none of the genCSR arguments, so genCSR supplies it
        // itself.
        assertEquals(new X500Name("UID=MST:123456789,CN=ABC,L=HN,C=VN"), csr.getSubject());

        PublicKey newKey = csr.getPublicKey();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        // The CA key pair lives only in memory, and the certificate it issues carries the CSR's
        // own public key, so it matches the key pair made on the token.
        String issued = issue(ca, csr.getSubject(), newKey);
        // A certificate whose key is not on the token, and a wrong PIN, install nothing.
        assertFalse(tokenManager.installCert(token, "1234", issue(ca, csr.getSubject(), ca.getPublic()), "new"));
        assertFalse(tokenManager.installCert(token, "0000", issued, "new"));
        assertTrue(tokenManager.installCert(token, "1234", issued, "new"));

        CertInfo installed = tokenManager.getCertInfoListInAllToken().stream()
                .filter(c -> c.getUsbInfo().getTokenName().equals(token) && c.getCert().getPublicKey().equals(newKey))
                .findFirst().orElse(null);
        assertNotNull(installed);
        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login = tokenManager.login(installed, "1234");
        KeyStore.PrivateKeyEntry entry = login.keySet().iterator().next();
        assertNotNull(entry);
        assertEquals(0, login.get(entry).getResultCode());

        // The login that genCSR made does not let a later wrong PIN through.
        TokenManager.close();
        assertNotNull(tokenManager.genCSR(token, "1234", 2048, "more", "id"));
        // Here a wrong PIN gives code 8, "Load failed", not code 3, "Wrong PIN".
        assertEquals(8, tokenManager.login(installed, "0000").values().iterator().next().getResultCode());
    }

    private static String issue(KeyPair ca, X500Name subject, PublicKey publicKey) throws Exception {
        // The nanosecond clock gives each issued certificate its own serial, and validity runs
        // from a minute ago to a day ahead.
        byte[] der = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
        // The certificate is sent as PEM with MIME line breaks rather than bare Base64.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }
}
