/*
 * Holds what is known about one detected token: the PKCS#11 library name and path, the token
 * object and its display name, which is trimmed, or empty when none is given.
 */
package usb;

import iaik.pkcs.pkcs11.Token;

public class USBTokenInfo {

	private String libName;

	private String libPath;

	private Token token_;
	
	private String tokenName;

	public USBTokenInfo(String libName, String libPath, Token token_, String tokenName) {
		this.libName = libName;
		this.libPath = libPath;
		this.token_ = token_;
		if(tokenName != null){
			this.tokenName = tokenName.trim();
		}else{
			this.tokenName = "";
		}
		
	}

	public String getLibPath() {
		return libPath;
	}

	public void setLibPath(String libPath) {
		this.libPath = libPath;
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
