/*
 * Checks that one scan of all tokens through TokenManager returns a CertInfo for each certificate,
 * with the details derived from the certificate's subject. Four tokens are created first, then a
 * single scan runs, and each certificate is looked up by the value TestTokens.make returned for
 * it.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TokenManagerScanTest {

    @Test
    void scanListsEachCertificateWithItsDetails() throws Exception {
        String org = TestTokens.make("org", "1234", "UID=MST:0101234567, CN=Cong ty A, O=Cong ty A, C=VN");
        String per = TestTokens.make("per", "1234", "UID=CMND:012345678, CN=Nguyen Van B, C=VN");
        // The extra arguments move the validity window into the past, so this certificate should
        // be reported as expired.
        String old = TestTokens.make("old", "1234", "UID=CCCD:001099012345, CN=Old", "-startdate", "-2y", "-validity", "30");
        String future = TestTokens.make("future", "1234", "CN=Future", "-startdate", "+1y");

        List<CertInfo> certs = new TokenManager().getCertInfoListInAllToken();

        CertInfo orgCert = TestTokens.find(certs, org);
        assertNotNull(orgCert);
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", orgCert.getUsbInfo().getLibPath());
        String orgBO = orgCert.getCertBO().toString();
        // The serial number is expected in hexadecimal, as BigInteger.toString(16) renders it.
        assertTrue(orgBO.contains("serialNumber=" + orgCert.getCert().getSerialNumber().toString(16)), orgBO);
        assertTrue(orgBO.contains("cn=Cong ty A, dn=UID=MST:0101234567, CN=Cong ty A, O=Cong ty A, C=VN"), orgBO);
        // A UID of MST:0101234567 yields tin=0101234567 with type 1, while the CMND UID below
        // yields idNo with type 2.
        assertTrue(orgBO.contains("issuerCn=Cong ty A, keyLength=2048, uid=MST:0101234567, tin=0101234567, idNo=null, type=1, expired=false"), orgBO);
        assertTrue(TestTokens.find(certs, per).getCertBO().toString()
                .contains("uid=CMND:012345678, tin=null, idNo=012345678, type=2, expired=false"));
        assertTrue(TestTokens.find(certs, old).getCertBO().toString()
                .contains("tin=null, idNo=001099012345, type=2, expired=true"));
        // Not valid yet counts as expired too; a certificate without UID has no type.
        assertTrue(TestTokens.find(certs, future).getCertBO().toString()
                .contains("uid=null, tin=null, idNo=null, type=null, expired=true"));
    }
}
