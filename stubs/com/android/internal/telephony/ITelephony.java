// Stand-in for the phone's hidden telephony interface, only for compiling CallView and SlideView.
// At run time the framework's own ITelephony is the one that loads.
package com.android.internal.telephony;

/**
 * Declares only endCall, unlike the framework interface, which declares many more methods.
 */
public interface ITelephony {
	boolean endCall();
}
