/*
 * Holds one public integer field, test, and has no behaviour.
 */
package com.fenneria.nrfUARTv2;

public class updater {
    public int test;
}
