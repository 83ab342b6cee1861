package utils;

import constant.PluginConstant;

import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Reads the certificate details that CertInfo shows. The UID attribute (OID
 * 0.9.2342.19200300.100.1.1) holds "MST:" and a tax code for an organisation, or "CMND:" or
 * "CCCD:" and an ID number for a person.
 */
public class X509Utils {
    private static final Logger logger = Logger.getLogger(X509Utils.class);

    private static final String PREFIX_TAX_CODE = "MST:";
    private static final String[] PREFIX_ID_NUMBERS = {"CMND:", "CCCD:"};

    public static String getX509CertBase64(X509Certificate cert) {
        try {
            return CommonUtils.encodeBase64(cert.getEncoded());
        } catch (Exception ex) {
            logger.error(ex);
            return null;
        }
    }

    /**
     * The subject's CN.
     */
    public static String getSubject(X509Certificate cert) {
        return getValue(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), BCStyle.CN);
    }

    /**
     * The CN of a DN written as text, such as "CN=CA, O=Org, C=VN"; null when it has none.
     */
    public static String getCNFromDN(String dn) {
        try {
            return getValue(new X500Name(dn), BCStyle.CN);
        } catch (Exception ex) {
            logger.error(ex);
            return null;
        }
    }

    /**
     * The RSA modulus in bits, 0 for another kind of key.
     */
    public static int getKeyLength(X509Certificate cert) {
        if (cert.getPublicKey() instanceof RSAPublicKey) {
            return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
        }
        return 0;
    }

    public static String getUID(X509Certificate cert) {
        return getValue(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), BCStyle.UID);
    }

    public static Long getType(String uid) {
        if (getTin(uid) != null) {
            return PluginConstant.TYPE_ORG;
        }
        if (getIdNo(uid) != null) {
            return PluginConstant.TYPE_PER;
        }
        return null;
    }

    public static String getTin(String uid) {
        return valueAfter(uid, PREFIX_TAX_CODE);
    }

    public static String getIdNo(String uid) {
        for (String prefix : PREFIX_ID_NUMBERS) {
            String idNo = valueAfter(uid, prefix);
            if (idNo != null) {
                return idNo;
            }
        }
        return null;
    }

    private static String valueAfter(String uid, String prefix) {
        if (uid == null || !uid.trim().toUpperCase().startsWith(prefix)) {
            return null;
        }
        return uid.trim().substring(prefix.length()).trim();
    }

    private static String getValue(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        if (rdns.length == 0) {
            return null;
        }
        return rdns[0].getFirst().getValue().toString();
    }
}
