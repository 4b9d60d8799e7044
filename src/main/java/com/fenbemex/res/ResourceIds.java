/*
 * Holds one resource id constant for the keystore, nested under Keystore.
 */
package com.fenbemex.res;

public final class ResourceIds {
   public static final class Keystore {
      public static final int keystore = 2131427328;
   }
}
