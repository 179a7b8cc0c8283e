/*
 * Holds a single int constant, _all, with the value 0.
 */
package com.pelronor.cdzzt;

public class BR {
  public static final int _all = 0;
}
