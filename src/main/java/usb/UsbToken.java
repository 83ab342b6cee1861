/*
 * Finds tokens through the PKCS#11 drivers listed in a properties file and works on one of them
 * through static state. initPKCS11 picks the current token, connectUSBToken opens the single
 * session on it, and login unlocks that session. The key, CSR, import and search methods all use
 * that session, so calls must follow this order. disconnectUSBToken logs out, closes the session
 * and clears it. A key pair and its certificate are tied together by one shared CKA_ID.
 */
package usb;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;

import utils.CommonUtils;

/**
 * The tokens of the PKCS#11 drivers listed in config/pkcs11.config (driver name=library path).
 * One token at a time is the current one, with at most one open session on it.
 */
public class UsbToken {

	private static final Logger logger = Logger.getLogger(UsbToken.class);

	private static final String DRIVER_CONFIG = "config/pkcs11.config";

	/**
	 * Static, so it is shared by every instance; initPKCS11 sets it and connectUSBToken reads it.
	 */
	private static USBTokenInfo currentToken;

	/**
	 * The one open session, or null; every search, key generation, signing and import runs on it.
	 */
	private static Session session;

	// Set when login succeeded on this session; the token stays logged in while any session is open.
	private static boolean loggedIn;

	/**
	 * Set only by init, and null rather than empty when no driver gave an initialized token.
	 */
	private Map<String, USBTokenInfo> tokenMap;

	/**
	 * The drivers are initialized here and never finalized: the JDK's PKCS#11 provider shares the
	 * loaded driver of each library path.
	 */
	public static UsbToken init() throws IOException {
		Properties drivers = new Properties();
		// A missing or unreadable config file makes init throw instead of returning an empty map.
		try (InputStream driversIS = Files.newInputStream(Paths.get(DRIVER_CONFIG))) {
			drivers.load(driversIS);
		}
		Map<String, USBTokenInfo> tokens = new HashMap<String, USBTokenInfo>();
		// Each property name is a driver name and its value is a library path; a path that is not
		// an existing file is skipped without a log entry.
		for (String libName : drivers.stringPropertyNames()) {
			String libPath = drivers.getProperty(libName).trim();
			if (!new File(libPath).isFile()) {
				continue;
			}
			try {
				Module module = Module.getInstance(libPath);
				module.initialize(new DefaultInitializeArgs());
				for (Slot slot : module.getSlotList(true)) {
					Token token = slot.getToken();
					// A free slot shows an uninitialized token, which holds nothing.
					if (!token.getTokenInfo().isTokenInitialized()) {
						continue;
					}
					USBTokenInfo info = new USBTokenInfo(libName, libPath, token, token.getTokenInfo().getLabel());
					// Tokens are keyed by label, so when two tokens share a label, even on
					// different drivers, only the last one found is kept.
					tokens.put(info.getTokenName(), info);
				}
			} catch (TokenException ex) {
				logger.error(libName + ": " + libPath, ex);
			}
		}
		UsbToken usbToken = new UsbToken();
		usbToken.tokenMap = tokens.isEmpty() ? null : tokens;
		return usbToken;
	}

	/**
	 * Token name to token, null when no token was found.
	 */
	public Map<String, USBTokenInfo> getTokenMap() {
		return tokenMap;
	}

	/**
	 * The map must not be null. The names come in the map's key order, which is unspecified for
	 * the HashMap that init builds.
	 */
	public String[] getTokenNameList(Map<String, USBTokenInfo> tokens) {
		return tokens.keySet().toArray(new String[0]);
	}

	/**
	 * Makes the token the current one; "0" when it still answers, else the reason.
	 */
	public static String initPKCS11(USBTokenInfo token) {
		try {
			// Reading the token info shows whether the token still answers; a removed token throws
			// here, and currentToken keeps its earlier value.
			token.getToken_().getTokenInfo();
			currentToken = token;
			return "0";
		} catch (Exception ex) {
			logger.error(ex);
			// A failure returns the exception's text, so a caller can tell success only by the
			// exact string "0".
			return String.valueOf(ex);
		}
	}

	/**
	 * Opens a session on the current token, closing the one before; -1 when none opened.
	 */
	public static long connectUSBToken() {
		// Closing first keeps at most one session open, and a session that was logged in is logged
		// out.
		disconnectUSBToken();
		try {
			session = currentToken.getToken_().openSession(Token.SessionType.SERIAL_SESSION,
					Token.SessionReadWriteBehavior.RW_SESSION, null, null);
			// When no current token has been chosen, the null dereference is caught and -1 is
			// returned as for any other failure.
			return session.getSessionHandle();
		} catch (Exception ex) {
			logger.error(ex);
			return -1;
		}
	}

	public static void disconnectUSBToken() {
		if (session != null) {
			try {
				// The flag is cleared before logout, so a failing logout can't leave it set for
				// the next session.
				if (loggedIn) {
					loggedIn = false;
					session.logout();
				}
				session.closeSession();
			} catch (Exception ex) {
				logger.error(ex);
			}
			// The session is cleared even when logout or close failed, so the next connect starts
			// with no session.
			session = null;
		}
	}

	public static boolean login(char[] pin) {
		try {
			// With no open session, the caught null dereference returns false, as a wrong PIN
			// does; loggedIn is left unchanged on failure.
			session.login(Session.UserType.USER, pin);
			loggedIn = true;
			return true;
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		}
	}

	public static List<X509PublicKeyCertificate> getCertificatesInUSBToken() throws TokenException {
		List<X509PublicKeyCertificate> certs = new ArrayList<X509PublicKeyCertificate>();
		for (PKCS11Object object : findObjects(new X509PublicKeyCertificate())) {
			certs.add((X509PublicKeyCertificate) object);
		}
		return certs;
	}

	public List<CertInfo> getCertInfoListInUSBToken(List<X509PublicKeyCertificate> certs, USBTokenInfo token)
			throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<CertInfo> list = new ArrayList<CertInfo>();
		for (X509PublicKeyCertificate cert : certs) {
			// Each stored CKA_VALUE is parsed as DER; a value that isn't a certificate throws and
			// ends the whole list.
			X509Certificate x509 = (X509Certificate) factory
					.generateCertificate(new ByteArrayInputStream(cert.getValue().getByteArrayValue()));
			list.add(new CertInfo(x509, token));
		}
		return list;
	}

	/**
	 * Generates an RSA key pair on the token, both keys under the label and one new CKA_ID.
	 *
	 * @return the CKA_ID in hex, or null on failure
	 */
	public String genKeyPair(int keyLength, String label) {
		try {
			// Twenty random bytes, 40 hex digits, form the CKA_ID that links the two keys and
			// later their certificate.
			byte[] id = new byte[20];
			new SecureRandom().nextBytes(id);

			RSAPublicKey publicKey = new RSAPublicKey();
			publicKey.getModulusBits().setLongValue((long) keyLength);
			// 65537 becomes the three bytes 01 00 01 as the public exponent.
			publicKey.getPublicExponent().setByteArrayValue(BigInteger.valueOf(65537).toByteArray());
			publicKey.getVerify().setBooleanValue(true);
			publicKey.getToken().setBooleanValue(true);
			publicKey.getLabel().setCharArrayValue(label.toCharArray());
			publicKey.getId().setByteArrayValue(id);

			RSAPrivateKey privateKey = new RSAPrivateKey();
			privateKey.getSign().setBooleanValue(true);
			privateKey.getPrivate().setBooleanValue(true);
			// A private key marked private and sensitive needs a login before use and keeps its
			// value from being revealed in plaintext; the token flag keeps it after the session
			// closes.
			privateKey.getSensitive().setBooleanValue(true);
			privateKey.getToken().setBooleanValue(true);
			privateKey.getLabel().setCharArrayValue(label.toCharArray());
			privateKey.getId().setByteArrayValue(id);

			session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), publicKey, privateKey);
			return Hex.toHexString(id);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * A PKCS#10 request for the DN and the key pair of the CKA_ID, signed on the token.
	 *
	 * @return the request's DER in Base64
	 */
	public String genCSR(String keyID, String dn) throws Exception {
		byte[] id = Hex.decode(keyID);
		RSAPublicKey publicTemplate = new RSAPublicKey();
		publicTemplate.getId().setByteArrayValue(id);
		// The first key with this CKA_ID is used; an ID with no key makes get(0) throw.
		RSAPublicKey publicKey = (RSAPublicKey) findObjects(publicTemplate).get(0);
		RSAPrivateKey privateTemplate = new RSAPrivateKey();
		privateTemplate.getId().setByteArrayValue(id);
		RSAPrivateKey privateKey = (RSAPrivateKey) findObjects(privateTemplate).get(0);

		// The modulus and exponent bytes are read as unsigned numbers (signum 1) and made into a
		// JCA public key for the request.
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
				new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue()));
		ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
		// The builder writes the request info into toBeSigned through getOutputStream and then
		// calls getSignature, which signs those bytes on the token with the private key.
		ContentSigner signer = new ContentSigner() {
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
			}

			@Override
			public OutputStream getOutputStream() {
				return toBeSigned;
			}

			@Override
			public byte[] getSignature() {
				try {
					// This mechanism hashes with SHA-256 inside the token, which matches the
					// SHA256withRSA identifier, so the bytes are passed in unhashed.
					session.signInit(Mechanism.get(PKCS11Constants.CKM_SHA256_RSA_PKCS), privateKey);
					return session.sign(toBeSigned.toByteArray());
				} catch (TokenException ex) {
					// getSignature can't throw a checked exception, so a token failure is rethrown
					// unchecked and comes out of build.
					throw new IllegalStateException(ex);
				}
			}
		};
		return CommonUtils.encodeBase64(new JcaPKCS10CertificationRequestBuilder(new X500Name(dn),
				KeyFactory.getInstance("RSA").generatePublic(keySpec)).build(signer).getEncoded());
	}

	/**
	 * Stores the certificate (Base64 or PEM) under the label and the CKA_ID of the private key
	 * that it certifies.
	 */
	public void importCertificate(String certData, String label) throws Exception {
		// PEM lines such as "-----BEGIN CERTIFICATE-----" and all whitespace are stripped, so both
		// PEM and plain Base64 decode.
		byte[] der = Base64.getDecoder().decode(certData.replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		// Only RSA certificates work here; another key type makes this cast throw.
		BigInteger modulus = ((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus();
		byte[] id = null;
		for (PKCS11Object object : findObjects(new RSAPrivateKey())) {
			RSAPrivateKey key = (RSAPrivateKey) object;
			// Keys are matched by equal modulus; when several match, the last one found supplies
			// the ID.
			if (modulus.equals(new BigInteger(1, key.getModulus().getByteArrayValue()))) {
				id = key.getId().getByteArrayValue();
			}
		}
		if (id == null) {
			throw new IllegalArgumentException("No private key on the token for " + cert.getSubjectX500Principal());
		}
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		template.getToken().setBooleanValue(true);
		template.getPrivate().setBooleanValue(false);
		template.getLabel().setCharArrayValue(label.toCharArray());
		template.getId().setByteArrayValue(id);
		template.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
		template.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
		// The serial number is stored as a DER INTEGER, so serial 5 is stored as 02 01 05.
		template.getSerialNumber().setByteArrayValue(new ASN1Integer(cert.getSerialNumber()).getEncoded());
		template.getValue().setByteArrayValue(cert.getEncoded());
		session.createObject(template);
	}

	private static List<PKCS11Object> findObjects(PKCS11Object template) throws TokenException {
		List<PKCS11Object> found = new ArrayList<PKCS11Object>();
		// The search reads batches of 16 until a batch comes back empty, and findObjectsFinal
		// always ends it so that the next search on this session can start.
		session.findObjectsInit(template);
		try {
			PKCS11Object[] objects;
			while ((objects = session.findObjects(16)).length > 0) {
				found.addAll(Arrays.asList(objects));
			}
		} finally {
			session.findObjectsFinal();
		}
		return found;
	}
}
