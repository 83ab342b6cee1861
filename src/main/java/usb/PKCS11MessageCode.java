/*
 * Carries the integer result code of a token login and turns it into readable text. The
 * no-argument constructor leaves the code at 0, which reads as "OK".
 */
package usb;

/**
 * The result of a token login: the codes that TokenManager.initKey and login set.
 */
public class PKCS11MessageCode {

    private int resultCode;

    public PKCS11MessageCode() {
    }

    public PKCS11MessageCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultString() {
        switch (resultCode) {
        case 0:
            return "OK";
        case 1:
            return "PKCS#11 library file missing";
        case 2:
            return "Key store unavailable";
        case 3:
            return "Wrong PIN";
        case 4:
            return "Token has been removed";
        case 5:
            return "PKCS11 not found";
        case 6:
            return "Certificate has no private key on the token";
        case 7:
            return "Private key read error";
        case 8:
            return "Load failed";
        case 9:
            return "PIN locked";
        // Codes outside 0 to 9 fall here and keep their number in the text, so -1 gives "Unknown
        // result -1".
        default:
            return "Unknown result " + resultCode;
        }
    }
}
