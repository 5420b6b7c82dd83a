/*
 * Collects static constants: empty strings, int codes and two encoded strings, the second of
 * which, ENC_TEXT_J, is set in the static block and also published as encBusinessHost.
 */
package com.ralsatec.compat;

public class CompatConstants {

    public static final String EMPTY_G = "";

    public static final int CODE_T = 11;

    public static final int CODE_L = 4;

    public static final int CODE_U = 35;

    public static final int CODE_R = 95;

    public static final int CODE_V = 46;

    public static final String EMPTY_A = "";

    public static final String EMPTY_B = "";

    public static final String EMPTY_C = "";

    public static final String EMPTY_D = "";

    public static final String EMPTY_E = "";

    public static final String EMPTY_F = "";

    public static final String EMPTY_H = "";

    public static final String EMPTY_I = "";

    public static final int CODE_N = 6;

    public static final int CODE_M = 9999;

    public static final int CODE_Z = 193;

    public static final int CODE_Y = 116;

    public static final int CODE_S = 96;

    public static final int CODE_Q = 100;

    public static final int CODE_W = 67;

    public static final int CODE_X = 85;

    public static final int CODE_P = 75;

    public static final String ENC_TEXT_K = "/TMXNQiMStsn/6hcfpH32XpKm2ho2qkep+iVU4Bos7Uy7O8efbMukMprXQKD7kje";

    public static final int CODE_O = 7;

    public static final String ENC_TEXT_J;

    // the business build's host, read by DomainHandle
    public static final String encBusinessHost;

    public CompatConstants() {
    }

    static {
        // ENC_TEXT_J must be assigned before the next line reads it; swapping the two assignments
        // fails to compile because a blank final would be read before assignment.
        ENC_TEXT_J = "Cyxo4iYyeE0Na9s8RBnvwtSUIVb/5OVnAMeFiEd3GBI=";
        // Points at the same string as ENC_TEXT_J, so changing that value changes this one too.
        encBusinessHost = ENC_TEXT_J;
    }
}
