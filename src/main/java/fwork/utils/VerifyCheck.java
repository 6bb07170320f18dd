/*
 * Accepts an account of 1 to 100 characters; null throws.
 */
package fwork.utils;

/**
 * 输入校验
 */
public class VerifyCheck {

	/**
	 * 账号校验：1到100位
	 */
	public static boolean isMobilePhoneVerify(String account) {
		return account.length() >= 1 && account.length() <= 100;
	}
}
