/*
 * Two startup phases, declared in the order BOOTSTRAP then EVENT.
 */
package com.alnolor.common;

public enum StartupPhase {
    BOOTSTRAP,
    EVENT
}
