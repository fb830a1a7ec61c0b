package com.obnomex.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Crypto helpers for TLS.
 */
public class CryptoUtil {

	/**
	 * A trust manager that trusts exactly the given certificates (PEM or DER text, each string may
	 * hold several PEM blocks), kept in an in-memory key store protected by the password.
	 *
	 * @throws GeneralSecurityException when no certificate can be read or the trust manager
	 *                                  cannot be built
	 */
	public static X509TrustManager trustManagerForCertificates(char[] password, String... certificates)
			throws GeneralSecurityException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(null, password);
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException(e);
		}

		int index = 0;
		for (String certificate : certificates) {
			Collection<? extends Certificate> certs = certificateFactory.generateCertificates(
					new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)));
			for (Certificate cert : certs) {
				keyStore.setCertificateEntry(Integer.toString(index++), cert);
			}
		}
		if (index == 0) {
			throw new IllegalArgumentException("expected non-empty set of trusted certificates");
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
			throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
		}
		return (X509TrustManager) trustManagers[0];
	}
}
