/*
 * Empty label-command class with no members.
 */
package com.lanvavia.uhmcs.utils;

public class LabelCommand {}
