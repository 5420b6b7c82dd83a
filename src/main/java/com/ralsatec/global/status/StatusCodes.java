/*
 * Maps integer status and func_type values to named boolean checks. Each isCodeN method compares
 * against one literal, and the flow-named methods delegate to them. As a result, several flow
 * names resolve to the same number and cannot be told apart from the value alone. No state is
 * kept, and every method is a static comparison.
 */
package com.ralsatec.global.status;

public class StatusCodes {
	/**
	 * Each isCodeN tests exact equality only, so a negative or unlisted value simply yields false.
	 */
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

	// The func_type values of the e-mail flows, by what each flow does.
	public static boolean isRegisterType(int funcType) {
		return isCode0(funcType);
	}
	/**
	 * Some codes are shared by several names. 1 serves forgot-password, e-mail login and login
	 * reset; 2 serves the three bind checks; 6 both set-password checks; 7 callback login and
	 * login bind; 8 both change-password checks.
	 */
	public static boolean isForgotPwdType(int funcType) {
		return isCode1(funcType);
	}
	public static boolean isEmailLogin(int funcType) {
		return isCode1(funcType);
	}
	public static boolean isLoginResetPwd(int funcType) {
		return isCode1(funcType);
	}
	public static boolean isBindType(int funcType) {
		return isCode2(funcType);
	}
	public static boolean isEmailBind(int funcType) {
		return isCode2(funcType);
	}
	public static boolean isAccountCenterBind(int funcType) {
		return isCode2(funcType);
	}
	public static boolean isEmailUnbind(int funcType) {
		return isCode3(funcType);
	}
	public static boolean isSetPassword(int funcType) {
		return isCode6(funcType);
	}
	public static boolean isAccountCenterSetPwd(int funcType) {
		return isCode6(funcType);
	}
	public static boolean isCallbackLogin(int funcType) {
		return isCode7(funcType);
	}
	public static boolean isLoginBind(int funcType) {
		return isCode7(funcType);
	}
	public static boolean isChangePassword(int funcType) {
		return isCode8(funcType);
	}
	public static boolean isAccountCenterChangePwd(int funcType) {
		return isCode8(funcType);
	}
	public static boolean isLoginVerify(int funcType) {
		return isCode9(funcType);
	}
	public static boolean isChangeEmailOld(int funcType) {
		return isCode10(funcType);
	}
	public static boolean isChangeEmailNew(int funcType) {
		return isCode11(funcType);
	}
	/** The account-centre e-mail change, either its old or its new address step. */
	public static boolean isAccountCenterFlow(int funcType) {
		// Example: 10 and 11 return true, while 8 returns false even though
		// isAccountCenterChangePwd accepts it, so only the e-mail change steps count here.
		return isChangeEmailOld(funcType) || isChangeEmailNew(funcType);
	}
}
