/*
 * Converts a key store from one type to another. It loads the source from the stream and creates
 * an empty target of the target type. Each key entry is copied under the same alias and key
 * password, and the target is written to out with the store password. Both streams are closed even
 * when loading, a key lookup or storing throws.
 */
package com.fenbemex.streams;

import app.util.CommonUtils;
import app.util.FileOpener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public final class KeyStoreCopier {
   public static void copyKeyStore(InputStream in, OutputStream out, String sourceType, String targetType, String storePassword, String keyPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
      try {
         char[] storePass = storePassword.toCharArray();
         char[] keyPass = keyPassword.toCharArray();
         KeyStore source = FileOpener.loadKeyStore(in, storePass, sourceType);
         KeyStore target = FileOpener.loadKeyStore((InputStream) null, storePass, targetType);
         Enumeration aliases = source.aliases();

         while(aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            // Only the single certificate of each alias is carried over, not a longer chain. An
            // alias with no private key is skipped.
            if (!source.isKeyEntry(alias)) {
               continue;
            }
            target.setKeyEntry(alias, source.getKey(alias, keyPass), keyPass, new Certificate[]{source.getCertificate(alias)});
         }

         // The source's store password is reused for the target store.
         target.store(out, storePass);
      } finally {
         CommonUtils.closeQuietly(in);
         CommonUtils.closeQuietly(out);
      }

   }
}
