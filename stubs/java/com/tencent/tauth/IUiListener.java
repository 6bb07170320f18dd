// Stand-in for the Tencent open SDK's com.tencent.tauth.IUiListener (QQ sign-in/share callbacks),
// which no registry serves.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
