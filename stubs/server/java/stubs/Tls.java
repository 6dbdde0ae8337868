/*
 * Stand-in TLS for the rental service stand-in (RentalServer): a certificate made with the JDK's
 * keytool the first time RentalServer is used in this JVM (under target/), for every name the app
 * reaches over https, and a trust store holding it that this JVM's default trust manager reads
 * (javax.net.ssl.trustStore), so the app's own client trusts the stand-in.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

class Tls {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static KeyStore keyStore;

	/**
	 * Makes the certificate and trusts it, once per JVM. Must run before this JVM's first TLS
	 * client: a default trust manager, once built (Conscrypt keeps one for good), keeps the
	 * certificates it read then.
	 */
	static synchronized void trust() throws IOException {
		try {
			if (keyStore == null && System.getProperty("stub.tls.keyStore") != null) {
				// made by another copy of this class (another Robolectric sandbox) in this JVM
				keyStore = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(System.getProperty("stub.tls.keyStore"));
				keyStore.load(in, PASSWORD);
				in.close();
			}
			if (keyStore == null) {
				File target = new File("target");
				target.mkdirs();
				File dir = Files.createTempDirectory(target.toPath(), "stub-tls").toFile();
				File keys = new File(dir, "server.p12");
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
						"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=www.rental-service.example",
						"-ext", "SAN=dns:www.rental-service.example,dns:qa.rental-service.example,"
								+ "dns:maps.googleapis.com,dns:localhost",
						"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
						"-keypass", "changeit").redirectErrorStream(true).start();
				String output = new String(keytool.getInputStream().readAllBytes());
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
				KeyStore store = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(keys);
				store.load(in, PASSWORD);
				in.close();

				Certificate certificate = store.getCertificate("stub");
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(null, null);
				trust.setCertificateEntry("stub", certificate);
				File trustFile = new File(dir, "trust.p12");
				OutputStream out = new FileOutputStream(trustFile);
				trust.store(out, PASSWORD);
				out.close();

				System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
				System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
				System.setProperty("stub.tls.keyStore", keys.getAbsolutePath());
				keyStore = store;
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static synchronized SSLServerSocketFactory serverSocketFactory() throws IOException {
		trust();
		try {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, PASSWORD);
			return NanoHTTPD.makeSSLSocketFactory(keyStore, factory);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
