// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project
// calls. An FREObject wraps one ActionScript value: here a String or a Number.
package com.adobe.fre;

public class FREObject {
   private final Object mValue;

   private FREObject(Object aValue) {
      mValue = aValue;
   }

   public static FREObject newObject(String aValue) {
      return new FREObject(aValue);
   }

   public static FREObject newObject(double aValue) {
      return new FREObject(aValue);
   }

   /** Throws ClassCastException when the value is not a String. */
   public String getAsString() {
      return (String) mValue;
   }

   /** Throws ClassCastException when the value is not a number. */
   public double getAsDouble() {
      return ((Number) mValue).doubleValue();
   }
}
