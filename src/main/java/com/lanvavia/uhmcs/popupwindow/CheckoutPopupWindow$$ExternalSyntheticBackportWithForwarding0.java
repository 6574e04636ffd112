/*
 * Declares an empty final class with no members.
 */
package com.lanvavia.uhmcs.popupwindow;

public final class CheckoutPopupWindow$$ExternalSyntheticBackportWithForwarding0 {}
