/*
 * Prints, under Robolectric, what TrustedCert's three checks return for two SSL errors: one built
 * from certs/leaf.pem with a news.example.com URL, one built from certs/other.pem with a URL on
 * another host. The domain check is given a one-entry allowed list. The asset check runs against
 * the app as it stands. Then ca.pem is copied from the app's assets into files/certs, and the
 * file-based check runs on both errors. Each result goes to standard output as a labelled line.
 * main hands the Run class to TaStart so that JUnit and Robolectric set up the Android host before
 * any check runs.
 */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.quadevia.tabridge.start.TaStart;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TrustedCert's example: the checks a web view's SSL error handler makes, on SSL errors for
 * certs/leaf.pem (signed by the CA in assets/certs/ca.pem) and certs/other.pem (self-signed).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.reactnativecommunity.webview.TrustedCertExample
 */
public class TrustedCertExample {

    /**
     * The process exits with 0 when the run passes and with 1 when it throws, as
     * runUnderRobolectric decides.
     */
    public static void main(String[] args) {
        TaStart.runUnderRobolectric(Run.class);
    }

    // Runs under Robolectric, the Android host
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Reads the PEM from the classpath under /certs/ and wraps it as an SSL_UNTRUSTED error.
         * Every error here has the same kind, so the checks differ only by certificate and URL.
         */
        private static SslError error(String pem, String url) throws Exception {
            try (InputStream in = TrustedCertExample.class.getResourceAsStream("/certs/" + pem)) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), url);
            }
        }

        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            SslError leaf = error("leaf.pem", "https://news.example.com/today");
            SslError other = error("other.pem", "https://badexample.com/");

            // isDomainValid takes the React Native WritableArray type. The printed list on the
            // next line is written by hand and must be kept in step with it.
            WritableArray domains = Arguments.createArray();
            domains.pushString("https://www.example.com");
            System.out.println("domains: [https://www.example.com]");
            System.out.println("isDomainValid(" + leaf.getUrl() + "): " + TrustedCert.isDomainValid(context, leaf, domains));
            System.out.println("isDomainValid(" + other.getUrl() + "): " + TrustedCert.isDomainValid(context, other, domains));

            // These run before files/certs exists, so the copy below can't affect these two
            // results.
            System.out.println("isCertificateTrustedByAssets(leaf.pem): " + TrustedCert.isCertificateTrustedByAssets(context, leaf));
            System.out.println("isCertificateTrustedByAssets(other.pem): " + TrustedCert.isCertificateTrustedByAssets(context, other));

            // mkdirs is needed because Files.copy doesn't create parent directories.
            // REPLACE_EXISTING lets a run overwrite the ca.pem a previous run left.
            File certs = new File(context.getFilesDir(), "certs");
            certs.mkdirs();
            try (InputStream ca = context.getAssets().open("certs/ca.pem")) {
                Files.copy(ca, new File(certs, "ca.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("files/certs: ca.pem");
            System.out.println("isCertificateTrusted(leaf.pem): " + TrustedCert.isCertificateTrusted(context, leaf));
            System.out.println("isCertificateTrusted(other.pem): " + TrustedCert.isCertificateTrusted(context, other));
        }
    }
}
