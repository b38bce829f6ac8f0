// The hidden Android phone-service interface, declared by the app as apps of its time did: only
// the members the app calls. The host's phone service implements it.
package com.android.internal.telephony;

public interface ITelephony {

	boolean endCall();

	void silenceRinger();

	void answerRingingCall();
}
