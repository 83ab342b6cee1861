/*
 * Pairs an X.509 certificate with the token it came from, plus a CertificateBO summary derived
 * from that certificate. The constructor builds the summary once through the static getCertBO. The
 * setters replace fields independently, so setCert does not refresh certBO.
 */
package usb;

import bo.CertificateBO;

import constant.PluginConstant;

import java.security.cert.X509Certificate;
import java.util.Date;

import utils.DateTimeUtils;
import utils.X509Utils;

public class CertInfo {

    private CertificateBO certBO;
    private X509Certificate cert;
    private USBTokenInfo usbInfo;

    @Override
    public String toString() {
        // The raw certificate is left out; only the summary and the token info are printed.
        return "CertInfo{" + "certBO=" + certBO + ", usbInfo=" + usbInfo + '}';
    }

    public CertInfo(X509Certificate cert, USBTokenInfo usbInfo) {
        this.cert = cert;
        this.usbInfo = usbInfo;
        certBO = getCertBO(cert);
    }

    /**
     * Returns null for a null certificate. Otherwise it flattens the certificate into strings and
     * numbers: Base64 encoding, hex serial, subject and issuer names, formatted validity dates,
     * key length and the fields parsed from the UID.
     */
    public static CertificateBO getCertBO(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        String certBase64 = X509Utils.getX509CertBase64(cert);
        // The serial is rendered as lowercase hex, so a serial of 255 becomes "ff".
        String serialNumber = cert.getSerialNumber().toString(16).toLowerCase();
        String cn = X509Utils.getSubject(cert);
        String dn = cert.getSubjectDN().toString();
        // Java prints the DN attribute with this OID as OID.<number>=value; replacing it gives
        // UID=value, a readable label.
        if (dn != null && dn.length() > 0 && dn.contains("OID.0.9.2342.19200300.100.1.1")) {
            dn = dn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }
        String validFrom = DateTimeUtils.convertDateTimeToString(cert.getNotBefore(), PluginConstant.FORMAT_DATE_TIME);
        String validTo = DateTimeUtils.convertDateTimeToString(cert.getNotAfter(), PluginConstant.FORMAT_DATE_TIME);
        String issuerDn = cert.getIssuerDN().toString();
        // The issuer DN gets the same rewrite before its CN is extracted.
        if (issuerDn != null && issuerDn.length() > 0 && issuerDn.contains("OID.0.9.2342.19200300.100.1.1") && dn != null) {
            issuerDn = issuerDn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }
        String issuerCn = X509Utils.getCNFromDN(issuerDn);
        int keyLength = X509Utils.getKeyLength(cert);
        String uid = X509Utils.getUID(cert);
        // Type, tax number and ID number are all parsed from the UID string, not from the DN.
        Long type = X509Utils.getType(uid);
        String tin = X509Utils.getTin(uid);
        String idNo = X509Utils.getIdNo(uid);

        Date now = new Date();
        boolean expired = false;
        // Any time outside the validity window counts as expired, including a certificate not yet
        // valid. For example, validity 2020/01/01 to 2021/01/01 checked on 2019/06/01 gives
        // expired = true. Exactly at notAfter, compareTo returns 0, so the certificate is not
        // expired.
        if (now.compareTo(cert.getNotAfter()) > 0 || now.compareTo(cert.getNotBefore()) < 0) {
            expired = true;
        }
        return new CertificateBO(certBase64, serialNumber, cn, dn, validFrom, validTo,
                issuerDn, issuerCn, keyLength, uid, tin, idNo, type, expired);
    }

    /**
     * @return the certBO
     */
    public CertificateBO getCertBO() {
        return certBO;
    }

    /**
     * @param certBO the certBO to set
     */
    public void setCertBO(CertificateBO certBO) {
        this.certBO = certBO;
    }

    /**
     * @return the cert
     */
    public X509Certificate getCert() {
        return cert;
    }

    /**
     * @param cert the cert to set
     */
    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * @return the usbInfo
     */
    public USBTokenInfo getUsbInfo() {
        return usbInfo;
    }

    /**
     * @param usbInfo the usbInfo to set
     */
    public void setUsbInfo(USBTokenInfo usbInfo) {
        this.usbInfo = usbInfo;
    }

}
