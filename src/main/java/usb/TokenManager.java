/*
 * Finds PKCS#11 USB tokens, lists their certificates, logs in with a PIN to find the private key
 * for a chosen certificate, and can generate a key pair with a CSR or import a certificate on a
 * token. Listing and CSR/import work go through UsbToken sessions: getUsbList fills the token map,
 * getNewSession picks a token by name, then connect, work and disconnect. Login instead registers
 * a SunPKCS11 provider for the token's library and slot and loads a static PKCS11 KeyStore shared
 * by all instances. That store stays open until close() or the next initKey.
 */
package usb;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

import utils.CommonUtils;

public class TokenManager {

	private static final Logger logger = Logger.getLogger(TokenManager.class);

	/**
	 * Set by getUsbList; used by the instance CSR, import and certificate-listing calls.
	 */
	private UsbToken usbToken = null;

	/**
	 * Token name to USBTokenInfo map; getNewSession(String) reads it, so getUsbList must run
	 * first.
	 */
	private Map usbTokenMap = null;

	/**
	 * Token last picked by getNewSession(String); getCertInfoListInToken passes it on as the owner
	 * of the certificates it reads.
	 */
	private USBTokenInfo selectedToken;

	private List<CertInfo> certList;

	public List<CertInfo> getCertList() {
		return certList;
	}

	/**
	 * Rebuilds certList on each call, so getCertList returns the latest scan. Tokens that fail to
	 * open, or hold no certificates, are skipped, and an empty list comes back if no token names
	 * are found.
	 */
	public List<CertInfo> getCertInfoListInAllToken() {
		certList = new ArrayList<CertInfo>();

		String[] tokenNames = getUsbList();
		if (tokenNames == null || tokenNames.length == 0)
			return certList;

		for (String tokenName : tokenNames) {
			List<CertInfo> tokenCertList = getCertInfoListInToken(tokenName);
			if (tokenCertList != null && !tokenCertList.isEmpty()) {
				certList.addAll(tokenCertList);
			}
		}
		return certList;
	}

	/**
	 * Returns null, not an empty array, when initialisation fails, the map is null or names can't
	 * be read; the caller treats null and empty alike.
	 */
	private String[] getUsbList() {
		try {
			usbToken = UsbToken.init();
			usbTokenMap = usbToken.getTokenMap();

			if (usbTokenMap == null) {
				logger.error("Không tìm thấy USB");
				return null;
			}

			try {
				return usbToken.getTokenNameList(usbTokenMap);
			} catch (Exception ex) {
				logger.error(ex);
				return null;
			}
		} catch (Exception ex) {
			logger.error(ex);
			return null;
		}
	}

	/**
	 * Opens the library directly, without initialisation arguments, and looks only at slots with a
	 * token present. The token counts as locked when the text of its token info contains the
	 * user-PIN-locked flag name; a missing slot or any error gives false.
	 */
	private static boolean hasLocked(String libPath, long slotId) {
		logger.info("Check Token locked?");
		try {
			CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
			String functionList = "C_GetFunctionList";
			PKCS11 tmpPKCS11 = null;
			long[] slotList = null;
			try {
				tmpPKCS11 = PKCS11.getInstance(libPath, functionList, initArgs, false);
			} catch (Exception ex) {
				logger.error(ex);
			}
			try {
				if (tmpPKCS11 != null) {
					slotList = tmpPKCS11.C_GetSlotList(true);
					for (long slot : slotList) {
						if (slot == slotId) {
							CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
							String info = tokenInfo.toString();
							logger.info(info);
							if (info != null && info.indexOf("CKF_USER_PIN_LOCKED") != -1) {
								logger.info("Token locked");
								return true;
							} else {
								logger.info("Token non locked");
							}
						}
					}
				}
				return false;
			} catch (Exception ex) {
				logger.error(ex);
			}
			return false;
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		}
	}

	/**
	 * Makes at most two passes, one second apart. A pass returns false as soon as the slot ID
	 * appears among slots with a token present. If neither pass finds it, the token is reported as
	 * removed.
	 */
	private static boolean checkTokenRemoved(String libPath, long slotId) {
		logger.info("Check Token removed?");
		int retryLoginCount = 2;
		while (retryLoginCount > 0) {
			retryLoginCount--;

			try {
				CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
				String functionList = "C_GetFunctionList";
				PKCS11 tmpPKCS11 = null;
				long[] slotList = null;
				try {
					tmpPKCS11 = PKCS11.getInstance(libPath, functionList, initArgs, false);
				} catch (Exception ex) {
					logger.error(ex);
				}
				try {
					if (tmpPKCS11 != null) {
						slotList = tmpPKCS11.C_GetSlotList(true);
						for (long slot : slotList) {
							if (slot == slotId) {
								return false;
							}
						}
					}
				} catch (Exception ex) {
					logger.error(ex);
				}
				Thread.sleep(1000);
			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return true;
	}

	private static final String PKCS11_PROVIDER_NAME = "SecureMetricST3";

	private static final String NEW_PROVIDER = "SunPKCS11-" + PKCS11_PROVIDER_NAME;

	/**
	 * Shared by every instance and filled by initKey; getAllPrivateKeyEntry reads it and close()
	 * clears it.
	 */
	private static KeyStore store;

	/**
	 * Result codes set here: 0 loaded, 1 library file missing, 2 no PKCS11 KeyStore, 3 other load
	 * failure such as a wrong PIN, 4 token removed, 5 provider reports "PKCS11 not found", 8 "load
	 * failed", 9 token locked.
	 */
	public static PKCS11MessageCode initKey(String pin, USBTokenInfo token) {
		// Logs out of any earlier store so the new provider starts from a fresh login.
		close();

		PKCS11MessageCode code = new PKCS11MessageCode();

		File file = new File(token.getLibPath());
		if (!file.exists()) {
			code.setResultCode(1);
			return code;
		}

		String config = "name=" + PKCS11_PROVIDER_NAME + "\n" + "library=" + token.getLibPath() + "\n" + "slot="
				+ Long.toString(token.getToken_().getSlot().getSlotID());

		logger.info(config);
		Provider p = null;
		try {
			// The provider name is fixed, so any earlier registration is removed before the new
			// one for this library and slot is added.
			Security.removeProvider(NEW_PROVIDER);
			p = new SunPKCS11().configure("--" + config);
			Security.addProvider(p);
		} catch (Exception e) {
			logger.error(e);
			// Any other configure failure only stops here if the slot has gone; otherwise KeyStore
			// creation is still tried.
			if ("PKCS11 not found".equals(e.getMessage())) {
				code.setResultCode(5);
				return code;
			} else if (checkTokenRemoved(token.getLibPath(), token.getToken_().getSlot().getSlotID())) {
				code.setResultCode(4);
				return code;
			}
		}

		try {
			store = KeyStore.getInstance("PKCS11");
		} catch (Exception e) {
			logger.error(e);
			if ("PKCS11 not found".equals(e.getMessage())) {
				code.setResultCode(5);
				return code;
			}
			code.setResultCode(2);
			return code;
		}

		try {
			// Loading with the PIN performs the token login.
			store.load(null, pin.toCharArray());
			code.setResultCode(0);

		} catch (Exception e) {
			logger.error(e);
			if ("Token has been removed".equals(e.getMessage())) {
				code.setResultCode(4);
				return code;
			} else if ("load failed".equals(e.getMessage())) {
				code.setResultCode(8);
			} else {
				logger.error("Sai mat khau:" + e.getMessage(), e);
				code.setResultCode(3);
			}
			// A locked token overrides code 3 or 8 with 9, while code 4 has already returned.
			if (hasLocked(token.getLibPath(), token.getToken_().getSlot().getSlotID())) {
				logger.error("Sai mat khau:" + e.getMessage(), e);
				code.setResultCode(9);
			}
		}
		return code;
	}

	public PKCS11MessageCode verifyToken(USBTokenInfo token, String pinCode) throws Exception {
		return initKey(pinCode, token);
	}

	/**
	 * Reads the shared store, so it is empty unless initKey succeeded. Keys are fetched with a
	 * null password, relying on the session that is already logged in. An entry that fails to load
	 * is logged and skipped.
	 */
	public List<KeyStore.PrivateKeyEntry> getAllPrivateKeyEntry() throws Exception {

		ArrayList keyEntries = new ArrayList();

		if (store != null) {
			Enumeration aliasesEnum = store.aliases();
			while (aliasesEnum.hasMoreElements()) {
				String alias = (String) aliasesEnum.nextElement();
				if (store.isKeyEntry(alias)) {
					try {
						PrivateKey priKey = (PrivateKey) store.getKey(alias, null);
						Certificate[] certChain = store.getCertificateChain(alias);

						keyEntries.add(new KeyStore.PrivateKeyEntry(priKey, certChain));
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		return keyEntries;
	}

	/**
	 * Returns a map with one entry. A found key maps to code 0. Failures map null to a code, and
	 * null itself is returned only if initKey gives no result.
	 */
	public Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login(CertInfo certInfo, String securePwd) {
		Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = new HashMap<KeyStore.PrivateKeyEntry, PKCS11MessageCode>();
		USBTokenInfo selectedToken = certInfo.getUsbInfo();

		PKCS11MessageCode msgCode = null;
		boolean isCheck = true;
		int retryCheckNumber = 3;

		// Only codes 4 and 5 loop again, so initKey runs at most three times. Codes 1, 2 and
		// unknown codes leave the loop and are returned below, while 3, 8 and 9 return at once.
		while (isCheck && retryCheckNumber > 0) {
			logger.info("Login to Token");
			isCheck = false;
			retryCheckNumber--;

			try {
				msgCode = initKey(securePwd, selectedToken);
			} catch (Exception ex) {
				logger.error("Login to Token fail", ex);
			}

			if (msgCode == null) {
				logger.error("Login to Token fail");
				return null;
			}

			if (msgCode.getResultCode() != 0) {
				switch (msgCode.getResultCode()) {
				case 1:
					logger.error("Login to Token fail: NOT INSTALLED DRIVER - File Driver not exist");
					break;
				case 2:
					logger.error("Login to Token fail: NOT FOUND Token");
					break;
				case 3:
					logger.error("Login to Token fail: WRONG PIN");
					result.put(null, msgCode);
					return result;
				case 4:
					isCheck = true;
					logger.error("Login to Token fail: TOKEN HAS BEEN REMOVED");
					break;
				case 5:
					isCheck = true;
					logger.error("Login to Token fail: PKCS11 NOT FOUND");
					break;
				case 8:
					logger.error("Login to Token fail: LOAD_FAILED");
					result.put(null, msgCode);
					return result;
				case 9:
					logger.error("Login to Token fail: TOKEN_LOCKED");
					result.put(null, msgCode);
					return result;
				default:
					logger.error("Login to Token fail: " + msgCode.getResultString());
					break;
				}
			}
		}

		// Also catches code 4 or 5 still present after the last retry.
		if (msgCode.getResultCode() != 0) {
			result.put(null, msgCode);
			return result;
		}

		try {
			List<KeyStore.PrivateKeyEntry> privateKeyEntryList = getAllPrivateKeyEntry();
			if (privateKeyEntryList != null && privateKeyEntryList.size() > 0) {
				for (int i = 0; i < privateKeyEntryList.size(); i++) {
					KeyStore.PrivateKeyEntry pke = privateKeyEntryList.get(i);
					X509Certificate xc = (X509Certificate) pke.getCertificate();
					if (xc != null) {
						// A key matches when its certificate's Base64-encoded DER equals that of
						// the requested certificate. Code 6 means no key matched, and 7 means
						// reading keys threw.
						if (CommonUtils.encodeBase64(xc.getEncoded())
								.equals(CommonUtils.encodeBase64(certInfo.getCert().getEncoded()))) {
							result.put(pke, msgCode);
							return result;
						}
					}
				}
			}
			logger.error("Certiticate not found key pair");
			result.put(null, new PKCS11MessageCode(6));
			return result;
		} catch (Exception ex) {
			logger.error("Get Key from Token ERROR", ex);
			result.put(null, new PKCS11MessageCode(7));
			return result;
		}
	}

	/**
	 * If getUsbList has not filled the map, the lookup throws and the exception is caught, so this
	 * gives false.
	 */
	private boolean getNewSession(String tokenName) {
		try {
			selectedToken = (USBTokenInfo) usbTokenMap.get(tokenName);
			return getNewSession(selectedToken);
		} catch (Exception ex) {
			logger.error("Create new session failed", ex);
		}
		return false;
	}

	public boolean getNewSession(USBTokenInfo token) {
		try {
			if (token != null) {
				String status = UsbToken.initPKCS11(token);
				// UsbToken.initPKCS11 reports success as the string "0"; any other value, or null,
				// counts as failure.
				if (status != null && status.compareTo("0") == 0) {
					logger.info("Load PKCS#11 library successfully");
					return true;
				}
				logger.error("Load PKCS#11 failed: " + status);
			} else {
				logger.error("Create new session failed");
			}
		} catch (Exception ex) {
			logger.error("Create new session failed", ex);
		}
		return false;
	}

	private List<CertInfo> getCertInfoListInToken(String tokenName) {
		if (!getNewSession(tokenName)) {
			logger.error("Tạo phiên làm việc với USB không thành công");
			return null;
		}

		// -1 means no session; any other value is logged as the session handle.
		long status = UsbToken.connectUSBToken();

		if (status != -1) {
			logger.info("Connect Token OK: Session = " + status);
			List<CertInfo> list = null;
			try {
				List<X509PublicKeyCertificate> certList = UsbToken.getCertificatesInUSBToken();
				list = usbToken.getCertInfoListInUSBToken(certList, selectedToken);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			// Runs even after an exception while reading certificates, in which case null is
			// returned.
			UsbToken.disconnectUSBToken();
			return list;
		}
		logger.error("Tạo phiên làm việc với USB không thành công");
		return null;
	}

	/**
	 * Logs in, generates a key pair with the given length and label, then builds a CSR for a fixed
	 * subject DN. Each exit after connecting disconnects, and each failure returns null. The keyId
	 * argument is not passed on.
	 */
	public String genCSR(String tokenName, String pwd, int keyLength, String label, String keyId) {
		if (!getNewSession(tokenName)) {
			logger.error("Tạo phiên làm việc với USB không thành công");
			return null;
		}

		long status = UsbToken.connectUSBToken();

		if (status == -1) {
			logger.error("Tạo phiên làm việc với USB không thành công");
			return null;
		} else {
			logger.info("Connect Token OK: Session = " + status);

			boolean loginStatus = UsbToken.login(pwd.toCharArray());

			if (!loginStatus) {
				logger.error("Đăng nhập Token không thành công");
				UsbToken.disconnectUSBToken();
				return null;
			}

			String keyID = usbToken.genKeyPair(keyLength, label);
			if (keyID == null) {
				logger.error("Sinh khóa không thành công");
				UsbToken.disconnectUSBToken();
				return null;
			}

			String dn = "UID=MST:123456789,CN=ABC,L=HN,C=VN";

			try {
				return usbToken.genCSR(keyID, dn);
			} catch (Exception ex) {
				logger.error("Tạo CSR không thành công", ex);
				return null;
			} finally {
				UsbToken.disconnectUSBToken();
			}
		}
	}

	/**
	 * Follows the same session, connect and login sequence as genCSR. It returns true only when
	 * the import throws nothing, and disconnects on every path after connecting.
	 */
	public boolean installCert(String tokenName, String pwd, String certData, String label) {

		if (!getNewSession(tokenName)) {
			logger.error("Tạo phiên làm việc với USB không thành công");
			return false;
		}

		long status = UsbToken.connectUSBToken();

		if (status == -1) {
			logger.error("Tạo phiên làm việc với USB không thành công");
			return false;
		} else {
			logger.info("Connect Token OK: Session = " + status);

			boolean loginStatus = UsbToken.login(pwd.toCharArray());

			if (!loginStatus) {
				logger.error("Đăng nhập Token không thành công");
				UsbToken.disconnectUSBToken();
				return false;
			}

			try {
				logger.info("st.importCertificate");
				usbToken.importCertificate(certData, label);
				return true;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				UsbToken.disconnectUSBToken();
			}
			return false;
		}
	}

	/**
	 * store becomes null only when logout succeeds. A logout failure whose message mentions token
	 * removal is not logged.
	 */
	public static void close() {
		if (store != null) {
			try {
				AuthProvider ap = (AuthProvider) store.getProvider();
				if (ap != null)
					try {
						ap.logout();
						store = null;
					} catch (Exception ex) {
						if (!ex.getMessage().contains("Token has been removed")) {
							logger.error(ex);
						}
					}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
	
}
