/*
 * Immutable record tying a PKCS#11 Token to the library name it was loaded through and a display
 * name for the token.
 */
package com.ca.token;

import iaik.pkcs.pkcs11.Token;

public class USBInfo {

    private final String libName;
    private final Token token_;
    private final String tokenName;

    public USBInfo(String libName, Token token, String tokenName) {
        this.libName = libName;
        this.token_ = token;
        // A null name is stored as an empty string and any other name is trimmed, so getTokenName
        // never returns null.
        if (tokenName != null) {
            this.tokenName = tokenName.trim();
        } else {
            this.tokenName = "";
        }
    }

    public String getLibName() {
        return libName;
    }

    public String getTokenName() {
        return tokenName;
    }

    public Token getToken_() {
        return token_;
    }    
}
