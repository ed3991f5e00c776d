// Stand-in for pjsip's Android camera description (org.pjsip.PjCameraInfo, shipped with the native
// pjsua2 build, not served by any registry): what quatezo.android.voip.VideoControl fills in.
package org.pjsip;

public class PjCameraInfo {
	public int facing;
	public int orient;
	public int[] supportedFormat = new int[0];
	public int[] supportedFps1000 = new int[0];
	public int[] supportedSize = new int[0];
}
