/*
 * Checks TrustedCert's decisions for an SslError built from a test PEM certificate. The domain
 * check takes allowed domains from a WritableArray or from files/certs/domains.json in the app's
 * files directory, and also needs the certificate to chain to a CA. The trust checks look for that
 * CA either copied under files/certs or bundled in the assets. Each test arranges files in the
 * files directory first and then asserts the expected yes or no.
 */
package com.reactnativecommunity.webview;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Certificates: assets/certs/ca.pem (a CA), resources certs/leaf.pem (signed by it), certs/other.pem (self-signed)
@RunWith(RobolectricTestRunner.class)
public class TrustedCertTest {
    /**
     * Robolectric's application context. domainNotListed relies on files/certs/domains.json being
     * absent when that test begins.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Loads the PEM from the test resources by absolute path, parses it as X.509 and wraps it in
     * an SSL_UNTRUSTED error for the given URL, so TrustedCert sees both the certificate and the
     * host.
     */
    private static SslError error(String pem, String url) throws Exception {
        try (InputStream in = TrustedCertTest.class.getResourceAsStream("/certs/" + pem)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), url);
        }
    }

    /**
     * Creates the certs folder but not the file itself; the caller writes or copies the content.
     */
    private File certsFile(String name) {
        File file = new File(context.getFilesDir(), "certs/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Builds the bridge array form of the allowed domains that isDomainValid takes as its third
     * argument.
     */
    private static WritableArray list(String... domains) {
        WritableArray array = Arguments.createArray();
        for (String d : domains) array.pushString(d);
        return array;
    }

    @Test public void domainInListOrFile() throws Exception {
        SslError err = error("leaf.pem", "https://news.example.com/a");
        assertTrue(TrustedCert.isDomainValid(context, err, list("other.org", "https://www.example.com/")));
        Files.write(certsFile("domains.json").toPath(), "[\"other.org\", \"shop.example.com\"]".getBytes());
        // With a null list, the entry shop.example.com in domains.json is expected to accept
        // news.example.com.
        assertTrue(TrustedCert.isDomainValid(context, err, null));
        // A list that alone would fail still passes while the file lists a matching domain, so
        // both sources are expected to count.
        assertTrue(TrustedCert.isDomainValid(context, err, list("other.org")));
        // The domain is listed, but other.pem is self-signed and not issued by a stored CA, so the
        // check fails.
        assertFalse(TrustedCert.isDomainValid(context, error("other.pem", "https://news.example.com/a"), list("example.com"))); // not signed by a stored CA
    }

    @Test public void domainNotListed() throws Exception {
        SslError err = error("leaf.pem", "https://news.example.com/a");
        assertFalse(TrustedCert.isDomainValid(context, err, null)); // no list, no file
        assertFalse(TrustedCert.isDomainValid(context, err, list("example.org")));
        Files.write(certsFile("domains.json").toPath(), "[\"other.org\"]".getBytes());
        assertFalse(TrustedCert.isDomainValid(context, err, list("example.org")));
        // badexample.com ends in "example.com" as text but must not count as that domain.
        assertFalse(TrustedCert.isDomainValid(context, error("leaf.pem", "https://badexample.com"), list("example.com")));
    }

    @Test public void certificateTrustedByFilesCerts() throws Exception {
        SslError leaf = error("leaf.pem", "https://news.example.com");
        // Nothing has been written under files/certs yet, so there is no CA to chain to.
        assertFalse(TrustedCert.isCertificateTrusted(context, leaf)); // no files/certs
        try (InputStream ca = context.getAssets().open("certs/ca.pem")) {
            Files.copy(ca, certsFile("ca.pem").toPath());
        }
        // An empty domain list sits beside the CA, so the trust asserted next does not come from
        // any listed domain.
        Files.write(certsFile("domains.json").toPath(), "[]".getBytes());
        assertTrue(TrustedCert.isCertificateTrusted(context, leaf));
        // other.pem is self-signed, so the stored CA does not vouch for it.
        assertFalse(TrustedCert.isCertificateTrusted(context, error("other.pem", "https://news.example.com")));
    }

    @Test public void certificateTrustedByAssets() throws Exception {
        // Uses assets/certs/ca.pem directly, with nothing copied into the files directory.
        assertTrue(TrustedCert.isCertificateTrustedByAssets(context, error("leaf.pem", "https://news.example.com")));
        assertFalse(TrustedCert.isCertificateTrustedByAssets(context, error("other.pem", "https://news.example.com")));
        // leaf.pem was issued for a different host than shop.example.com, so the assets check also
        // compares the URL host with the certificate.
        assertFalse(TrustedCert.isCertificateTrustedByAssets(context, error("leaf.pem", "https://shop.example.com"))); // issued for another host
    }
}
