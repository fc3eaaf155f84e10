package com.brareno.ui;

/**
 * Hears how the last auto login ended (PP.handleAutoLoginResult). Each finished outcome is
 * reported once.
 */
public interface AutoLoginResultHandler {
	void onAdultAuthenticationRequired();

	void onPasswordInputRequired();

	void onError(Throwable e);

	void onMemberMergeRequired();

	void onAutoLoginNotTried();

	void onSuccess();

	void onAutoLoginNotFinished();
}
