/*
 * Bus protocols whose ordinals match the adapter's protocol numbers, so order matters.
 */
package com.telsarix.obd.protocol;

public enum Protocol {
    NONE,
    PWM,
    VPW,
    ISO_9141_2,
    ISO_14230_4_KWP_5BAUD,
    ISO_14230_4_KWP_FAST,
    ISO_15765_11B_500,
    ISO_15765_29B_500,
    ISO_15765_11B_250,
    ISO_15765_29B_250,}
