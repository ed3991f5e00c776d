// Stand-in for pjsip's Android camera glue (org.pjsip.PjCamera, shipped with the native pjsua2 build,
// not served by any registry). Here there is no video device: preview frames are dropped, and the
// remote video surface is only kept.
package org.pjsip;

import android.hardware.Camera;
import android.view.Surface;

public class PjCamera implements Camera.PreviewCallback {
	private static Surface surface;

	/** Hands the remote video surface (or null to detach it) to the video engine. */
	public static void setSurfaceNative(Surface s) {
		surface = s;
	}

	/**
	 * pjsip's own PjCamera hands each frame to its native capture code.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// no video encoder here: the frame is dropped
	}
}
