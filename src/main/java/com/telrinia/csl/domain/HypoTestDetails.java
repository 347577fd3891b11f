/*
 * Abstract contract: text and HTML renderings plus a preprocessing hook.
 */
package com.telrinia.csl.domain;

public abstract class HypoTestDetails {

  public abstract String toString();
  public abstract String toHTML();
  public abstract void maybePreProcess();
}
