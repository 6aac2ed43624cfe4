/*
 * Empty final class; Device keeps one shared instance of it.
 */
package com.quarinix.oac.GLUtils;

public final class Carrier {}
