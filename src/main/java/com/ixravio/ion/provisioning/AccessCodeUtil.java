package com.ixravio.ion.provisioning;

import java.util.Locale;

/**
 * Reads what an access code carries. An access code is written {@code <regionId>-<code>}: the
 * region id (as the build settings name it, without '-') before the first '-', e.g.
 * {@code us1-K7PQ2M}.
 */
public final class AccessCodeUtil {

   private AccessCodeUtil() {
   }

   /**
    * @return the region id of the access code, in lower case
    * @throws IllegalArgumentException if the code carries no region
    */
   public static String decodeRegion(String accessCode) {
      int dash = (accessCode == null) ? -1 : accessCode.indexOf('-');
      if (dash <= 0 || dash == accessCode.length() - 1) {
         throw new IllegalArgumentException("No region in access code");
      }
      return accessCode.substring(0, dash).toLowerCase(Locale.ROOT);
   }
}
