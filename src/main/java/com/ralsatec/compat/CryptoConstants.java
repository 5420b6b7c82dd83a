/*
 * Holds only static constants, integer codes and encoded text strings, plus one non-final static
 * string; the class has no methods, so any meaning comes from the code that reads these fields.
 */
package com.ralsatec.compat;

public class CryptoConstants {

    public static final int CODE_R = 96;
    public static final String ENC_TEXT_F = "cuSSObOhwrSpP5VgZW0SZn5dNPtwWWKm2BiU9VFBZgY=";

    public static final int CODE_X = 116;
    public static final String ENC_TEXT_G = "9yewGsA5u8uR9GWyHNDL0LnwqzoVpL7BJJfrIiycjks=";

    /**
     * Same string value as ENC_TEXT_G.
     */
    public static final String ENC_TEXT_I = "9yewGsA5u8uR9GWyHNDL0LnwqzoVpL7BJJfrIiycjks=";

    public static final int CODE_Y = 193;
    public static final String ENC_TEXT_J = "3DsDUKK+QramOKHngYJYfbEjQNvbT+puQUyhiQfBReF4cT6rTWN07fWp3bT1bSkoFYqJkwVkXqM3hJJ40d9vSg==";

    public static final int CODE_Q = 95;
    public static final String ENC_TEXT_E = "mzJgNtYwRAmFFtvMfdbOW2GT7n+r6CGYDC5XDGH1f+TeR1MdU2NYl4CZTzC1Kklp";

    public static final int CODE_S = 11;
    public static final String ENC_TEXT_D = "oNx1c0mcCL27pgBYYj8M0FYYbhJW17PED+M1cKtehET7JKO+UV14BPrzL2Oho226";

    public static final int CODE_T = 35;
    public static final String ENC_TEXT_A = "Cyxo4iYyeE0Na9s8RBnvwtrPzQLy6ZjGRuiwfcTOdVqaKhMoh2e1EjUuFBy7sO5v";

    public static final int CODE_U = 46;
    public static final String ENC_TEXT_B = "nN0IgeZjqRDrrK1N1HQ+8BPeoHWQZaC/E+DceW5rwtKf36WuA+3eqmRkJsGYr6Qw";

    public static final int CODE_V = 67;
    public static final String ENC_TEXT_C = "nN0IgeZjqRDrrK1N1HQ+8Ofjil6qXDe1OIU/ihoRjj+f36WuA+3eqmRkJsGYr6Qw";

    public static final int CODE_N = 181;
    public static final int CODE_K = 0;
    public static final int CODE_L = 18;
    public static final int CODE_M = 160;

    public static final int CODE_O = 75;
    public static final int CODE_P = 100;
    public static final int CODE_W = 85;
    /**
     * Not final, so any code can reassign it and every reader sees the last value assigned.
     */
    public static String sharedText = "";

    /**
     * The constructor does nothing; all members are static, so an instance carries no state.
     */
    public CryptoConstants() {
    }
}
