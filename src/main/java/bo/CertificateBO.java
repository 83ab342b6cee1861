/*
 * Holds the details of one certificate: its Base64 encoding, names, dates, issuer, RSA key length,
 * the UID with the tax code or ID number parsed from it, a type code and an expiry flag. Every
 * field is final and set only by the constructor, and toString is the only member that reads them.
 */
package bo;

/**
 * The details of one certificate, as CertInfo reads them.
 */
public class CertificateBO {

    private final String certBase64;
    private final String serialNumber;
    private final String cn;
    private final String dn;
    private final String validFrom;
    private final String validTo;
    private final String issuerDn;
    private final String issuerCn;
    private final int keyLength;
    private final String uid;
    private final String tin;
    private final String idNo;
    private final Long type;
    private final boolean expired;

    public CertificateBO(String certBase64, String serialNumber, String cn, String dn, String validFrom,
            String validTo, String issuerDn, String issuerCn, int keyLength, String uid, String tin, String idNo,
            Long type, boolean expired) {
        this.certBase64 = certBase64;
        this.serialNumber = serialNumber;
        this.cn = cn;
        this.dn = dn;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerDn = issuerDn;
        this.issuerCn = issuerCn;
        this.keyLength = keyLength;
        this.uid = uid;
        this.tin = tin;
        this.idNo = idNo;
        this.type = type;
        this.expired = expired;
    }

    @Override
    public String toString() {
        // The Base64 certificate is left out of the text; every other field appears in constructor
        // order.
        return "CertificateBO{" + "serialNumber=" + serialNumber + ", cn=" + cn + ", dn=" + dn + ", validFrom="
                + validFrom + ", validTo=" + validTo + ", issuerDn=" + issuerDn + ", issuerCn=" + issuerCn
                + ", keyLength=" + keyLength + ", uid=" + uid + ", tin=" + tin + ", idNo=" + idNo + ", type=" + type
                + ", expired=" + expired + '}';
    }
}
