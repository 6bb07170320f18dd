// Stand-in for the Tencent open SDK's com.tencent.tauth.UiError (error of a QQ sign-in/share call),
// which no registry serves.
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
