// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which drives the camera,
// a device that the app does not have under Robolectric. Written for this project from its caller (QR.QRCode).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The preview area of the qr_codes layout. Where the camera would deliver a frame, decodeFrame
 * takes a picture and hands it to the CodeScanner built on this view.
 */
public class CodeScannerView extends FrameLayout {
	CodeScanner scanner;

	public CodeScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Hands one camera frame to the scanner. True when a code was decoded and given to the
	 * callback; false when no scanner, preview stopped, or no code in the picture.
	 */
	public boolean decodeFrame(Bitmap frame) {
		return scanner != null && scanner.decode(frame);
	}
}
