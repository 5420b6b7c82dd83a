package com.ralsatec.global.status;

/**
 * Each check is a plain equality test against one literal, so a status outside 0 to 11, or equal
 * to 4, matches none of them.
 */
public class StatusCodes {
	public static boolean isCode2(int status) {
		return status == 2;
	}
	public static boolean isCode10(int status) {
		return status == 10;
	}
	public static boolean isCode11(int status) {
		return status == 11;
	}
	public static boolean isCode5(int status) {
		return status == 5;
	}
	public static boolean isCode9(int status) {
		return status == 9;
	}
	public static boolean isCode6(int status) {
		return status == 6;
	}
	public static boolean isCode8(int status) {
		return status == 8;
	}
	public static boolean isCode1(int status) {
		return status == 1;
	}
	public static boolean isCode7(int status) {
		return status == 7;
	}
	public static boolean isCode0(int status) {
		return status == 0;
	}
	public static boolean isCode3(int status) {
		return status == 3;
	}
}
