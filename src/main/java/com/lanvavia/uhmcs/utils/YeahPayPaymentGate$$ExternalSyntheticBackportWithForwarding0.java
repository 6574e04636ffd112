/*
 * Empty final class with no members and nothing callable.
 */
package com.lanvavia.uhmcs.utils;

public final class YeahPayPaymentGate$$ExternalSyntheticBackportWithForwarding0 {}
