// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which drives the camera,
// a device that the app does not have under Robolectric. Written for this project from its caller (QR.QRCode).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes the frames given to its view (CodeScannerView.decodeFrame) with zxing while the preview
 * runs. As a single-scan scanner, the preview stops after each decoded code until startPreview.
 */
public class CodeScanner {
	private DecodeCallback decodeCallback;
	private volatile boolean previewActive;

	public CodeScanner(Context context, CodeScannerView view) {
		view.scanner = this;
	}

	public void setDecodeCallback(DecodeCallback callback) {
		decodeCallback = callback;
	}

	public void startPreview() {
		previewActive = true;
	}

	public void releaseResources() {
		previewActive = false;
	}

	boolean decode(Bitmap frame) {
		if (!previewActive)
			return false;
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
		} catch (ReaderException e) {
			return false;
		}
		previewActive = false;
		if (decodeCallback != null)
			decodeCallback.onDecoded(result);
		return true;
	}
}
