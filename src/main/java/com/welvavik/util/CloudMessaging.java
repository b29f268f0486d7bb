/*
 * Fetches the Firebase instance-ID token, caches it in a static field and passes it to a callback.
 * Once a token is cached, later calls answer at once.
 */
package com.welvavik.util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class CloudMessaging {
	private static String mToken = null;

	public interface OnCompleteTokenListener {
		void onComplete(String token);
	}

	public static void getInstanceId(final OnCompleteTokenListener listener) {
		// A failed fetch leaves the cache null. The listener then receives null, and the next call
		// fetches again.
		if (mToken == null) {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					InstanceIdResult result = task.getResult();
					if (result != null) {
						mToken = result.getToken();
					}
				}
				sendToken(listener);
			});
		} else {
			sendToken(listener);
		}
	}

	private static void sendToken(OnCompleteTokenListener listener) {
		if (listener != null) {
			listener.onComplete(mToken);
		}
	}

}
