// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which drives the camera,
// a device that the app does not have under Robolectric. Written for this project from its caller (QR.QRCode).
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/**
 * Receives each code decoded while the preview runs.
 */
public interface DecodeCallback {
	void onDecoded(Result result);
}
