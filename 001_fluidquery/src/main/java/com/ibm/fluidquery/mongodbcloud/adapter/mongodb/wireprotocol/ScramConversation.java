/*
 * Computes the client messages of a SCRAM-SHA-1 login and checks the server's replies. Calls must
 * follow the order of the exchange: clientFirstMessage, verifyServerFirst with the server's first
 * message, clientFinalMessage, then verifyServerFinal with the server's last message. Each step
 * reads state stored by the step before it. The conversation counts as verified only once the
 * server signature matches.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbutil.HexCodec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of a SCRAM-SHA-1 exchange (RFC 5802) as MongoDB runs it: the password is first
 * digested as hex(MD5(user ":mongo:" password)). A step that cannot go on returns null or a
 * negative value and leaves the reason in getErrorMessage.
 */
public class ScramConversation {
	private final String user;
	private final String password;
	private final SecureRandom random;
	private String clientNonce;
	private String clientFirstBare;
	private String serverFirst;
	private String serverNonce;
	private byte[] saltedPassword;
	private String authMessage;
	private boolean verified;
	private String errorMessage;

	public ScramConversation(String user, String password, SecureRandom random) {
		this.user = user;
		this.password = password;
		this.random = random;
	}

	/** "n,,n=user,r=nonce", or null when there is no user name. */
	public byte[] clientFirstMessage() {
		if (null == user || 0 == user.length()) {
			errorMessage = "no user name given for SCRAM-SHA-1 authentication.";
			return null;
		}
		// 24 random bytes encode to a 32-character Base64 nonce.
		byte[] nonce = new byte[24];
		random.nextBytes(nonce);
		clientNonce = Base64.getEncoder().encodeToString(nonce);
		// '=' is escaped before ',' so the '=' introduced by "=2C" is not escaped again; "a,b"
		// becomes "a=2Cb".
		clientFirstBare = "n=" + user.replace("=", "=3D").replace(",", "=2C") + ",r=" + clientNonce;
		// The "n,," prefix is sent but kept out of clientFirstBare, which later becomes part of
		// the auth message.
		return ("n,," + clientFirstBare).getBytes(StandardCharsets.UTF_8);
	}

	/** Checks the server's nonce, salt and iteration count and salts the password: 0, or -1. */
	public int verifyServerFirst(String message) {
		if (null == message) {
			errorMessage = "no server challenge received.";
			return -1;
		}
		serverFirst = message;
		serverNonce = attribute(message, 'r');
		String salt = attribute(message, 's');
		String iterations = attribute(message, 'i');
		// The server nonce must extend the client nonce; a reply that drops or replaces it is
		// refused.
		if (null == serverNonce || null == salt || null == iterations || !serverNonce.startsWith(clientNonce)) {
			errorMessage = "invalid server challenge: " + message;
			return -1;
		}
		try {
			// The lowercase hex of MD5(user ":mongo:" password) stands in for the password during
			// key derivation.
			String digested = HexCodec.encode(md5(user + ":mongo:" + password), 16).toLowerCase();
			PBEKeySpec spec = new PBEKeySpec(digested.toCharArray(), Base64.getDecoder().decode(salt),
					Integer.parseInt(iterations), 160);
			saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			errorMessage = "cannot salt password: " + e.getMessage();
			return -1;
		}
		return 0;
	}

	/** "c=biws,r=nonce,p=proof", or null before a verified server challenge. */
	public byte[] clientFinalMessage() {
		if (null == saltedPassword) {
			errorMessage = "server challenge not verified.";
			return null;
		}
		String withoutProof = "c=biws,r=" + serverNonce;
		// The auth message joins client-first-bare, the server's first message and the final
		// message without its proof. It is kept for verifyServerFinal.
		authMessage = clientFirstBare + "," + serverFirst + "," + withoutProof;
		try {
			byte[] clientKey = hmac(saltedPassword, "Client Key");
			byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
			byte[] signature = hmac(storedKey, authMessage);
			for (int i = 0; i < clientKey.length; i++) {
				// The XOR in place turns the client key into the proof: ClientKey XOR
				// HMAC(StoredKey, AuthMessage).
				clientKey[i] ^= signature[i];
			}
			return (withoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey)).getBytes(StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			errorMessage = "cannot compute client proof: " + e.getMessage();
			return null;
		}
	}

	/** Checks the server signature "v=...": 0 when it matches, -1 otherwise. */
	public int verifyServerFinal(String message) {
		// A final message with no "v=" attribute is reported whole, as a server error.
		String signature = null == message ? null : attribute(message, 'v');
		if (null == signature) {
			errorMessage = null == message ? "no server signature received." : "server error: " + message;
			return -1;
		}
		try {
			byte[] expected = hmac(hmac(saltedPassword, "Server Key"), authMessage);
			// MessageDigest.isEqual takes the same time wherever the bytes differ. A signature
			// that is not Base64 counts as a mismatch.
			verified = MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			verified = false;
		}
		if (!verified) {
			errorMessage = "server signature does not match.";
			return -1;
		}
		return 0;
	}

	public boolean isVerified() {
		return verified;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	private static String attribute(String message, char name) {
		// Returns the value of the first attribute with that letter: in "r=ab,s=cd,i=4096", 'i'
		// gives "4096".
		for (String part : message.split(",")) {
			if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') {
				return part.substring(2);
			}
		}
		return null;
	}

	private static byte[] md5(String text) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}
}
