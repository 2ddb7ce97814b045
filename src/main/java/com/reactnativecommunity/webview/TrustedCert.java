/*
 * Decides whether a WebView SSL error may be accepted. isDomainValid reduces the page URL to its
 * registrable domain and looks for it in the given array, then in certs/domains.json under the
 * files directory. Only a listed domain goes on to a certificate check, against each certificate
 * file in the files certs folder and then in the assets certs folder. A file passes when a trust
 * manager built from that one certificate accepts the server certificate and its names match the
 * URL host. Failures are logged and count as untrusted.
 */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;
import okhttp3.internal.tls.OkHostnameVerifier;

public class TrustedCert {
  private static final String TAG = "TRUSTED_CERT";

  @Deprecated
  private static X509TrustManager generate(InputStream reader) {
    X509TrustManager x509TrustManager = null;
    try {
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(reader);
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null, null);
      keyStore.setCertificateEntry("ca", certificate);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(keyStore);
      x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
    }
    return x509TrustManager;
  }

  @Deprecated
  private static boolean isTrusted(SslError error, InputStream reader) {
    boolean trusted = false;
    try {
      X509TrustManager manager = generate(reader);
      if(manager != null) {
        reader.close();
        // The saved SslCertificate state carries the encoded server certificate under
        // x509-certificate; it is parsed again to get an X509Certificate.
        Bundle bundle = SslCertificate.saveState(error.getCertificate());
        byte[] bytes = bundle.getByteArray("x509-certificate");
        X509Certificate x509Certificate = bytes == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        // Throws when the stored authority did not sign the certificate, so the catch leaves
        // trusted false and the hostname check is skipped.
        manager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
        trusted = OkHostnameVerifier.INSTANCE.verify(new URI(error.getUrl()).getHost(), x509Certificate);
      } else {
        Log.d(TAG, "X509TrustManager is null");
      }
    } catch (Exception e) {
        Log.d(TAG, e.getMessage());
    }
    return trusted;
  }

  @Deprecated
  public static boolean isCertificateTrustedByAssets(Context context, SslError error) {
    boolean trusted = false;
    try {
      Log.d(TAG, "checking " + error.getUrl());
      AssetManager assetManager = context.getAssets();
      String[] names = assetManager.list("certs");
      // Stops at the first asset that trusts the certificate; each file acts as its own single
      // authority.
      for(int ix = 0; ix < names.length && !trusted; ix++) {
        Log.d(TAG, "try to use: " + names[ix]);
        InputStream inputStream = assetManager.open("certs/" + names[ix]);
        trusted = isTrusted(error, inputStream);
      }

    } catch (IOException e) {
      Log.d(TAG, e.getMessage());
    }
    Log.d(TAG, error.getUrl() + " is: " + trusted);
    return trusted;
  }

  @Deprecated
  public static boolean isCertificateTrusted(Context context, SslError error) {
    boolean trusted = false;
    try {
      Log.d(TAG, "checking " + error.getUrl());
      // A missing certs folder makes listFiles return null; the resulting exception is caught and
      // the result stays false.
      File path = new File(context.getFilesDir().getPath() + "/certs/");
      File[] files = path.listFiles();
      for(int ix = 0; ix < files.length && !trusted; ix++) {
        Log.d(TAG, "try to use: " + files[ix]);
        InputStream inputStream = new FileInputStream(files[ix]);
        trusted = isTrusted(error, inputStream);
      }

    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
    }
    Log.d(TAG, error.getUrl() + " is: " + trusted);
    return trusted;
  }

  /**
   * Reads the whole stream line by line, ending each line with a newline, and closes it through
   * the reader.
   */
  private static String convertStreamToString(InputStream is) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line).append("\n");
    }
    reader.close();
    return sb.toString();
  }

  private static WritableArray jsonToArray(org.json.JSONArray json) {
    WritableArray array = Arguments.createArray();
    for (int i = 0; i < json.length(); i++)
      try {
        array.pushString(json.getString(i));
      } catch (Exception e) {
        Log.d(TAG, e.getMessage());
      }
    return array;
  }

  private static String getDomainFromUrl(String url) {
    try {
      String hostname = new URI(url).getHost();
      if (hostname == null) {
        hostname = url;
      }
      return PublicSuffixDatabase.Companion.get().getEffectiveTldPlusOne(hostname);
    } catch(URISyntaxException ex) {
        Log.d(TAG, ex.getMessage());
      return null;
    }
  }

  private static WritableArray getDomainsFromFile(Context context) {
    FileInputStream inputStream = null;
    org.json.JSONArray array = null;
    try {
      File file = new File(context.getFilesDir().getPath() + "/certs/domains.json");
      inputStream = new FileInputStream(file);
      array = new org.json.JSONArray(convertStreamToString(inputStream));
      inputStream.close();
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException io) {
        io.printStackTrace();
      }
    }
    return jsonToArray(array);
  }

  /**
   * Compares the host's registrable domain with each entry's and stops at the first match. A null
   * host or entry domain never matches, and a null array gives false.
   */
  private static boolean checkInDomainsList(String host, ReadableArray array) {
    boolean trusted = false;
    if(array != null) {
      Log.d(TAG, "found valid domains " + array);
      for(int ix = 0; ix < array.size() && !trusted; ix++) {
        try {
          String url = array.getString(ix);
          String domain = getDomainFromUrl(url);
          if (host != null && domain != null) {
            trusted = host.equals(domain);
          }
        } catch (Exception e) {
          Log.d(TAG, e.getMessage());
        }
      }
    }
    return trusted;
  }

  public static boolean isDomainValid(Context context, SslError error, ReadableArray array){
    boolean trusted = false;
    try {
      String host = getDomainFromUrl(error.getUrl());
      Log.d(TAG, "checking " + host);
      trusted = checkInDomainsList(host, array);
      if(!trusted) {
        ReadableArray domains = getDomainsFromFile(context);
        trusted = checkInDomainsList(host, domains);
      }
      // a listed domain still needs a certificate that a stored authority signed for this host
      trusted = trusted && (isCertificateTrusted(context, error) || isCertificateTrustedByAssets(context, error));
    } catch (Exception e) {
        Log.d(TAG, e.getMessage());
    }
    Log.d(TAG, error.getUrl() + " is: " + trusted);
    return trusted;
  }
}
