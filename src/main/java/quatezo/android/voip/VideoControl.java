/*
 * Runs the camera and video side of a call through one lazily created singleton. Every Camera
 * call, such as open, preview, reorienting and release, is posted to one background HandlerThread,
 * while the public methods set state flags on the caller's thread. Preview and sending need
 * surfaces that arrive later from TextureView listeners, so startPreview and startSendingVideo
 * record pending requests in mPreviewShouldStart and mVideoShouldStart, and
 * setPreviewSurfaceTexture and setRemoteSurfaceTexture replay those requests once a surface is
 * set. Preview frames go to the PjCamera callback, and the remote surface is handed to
 * PjCamera.setSurfaceNative. The PAL service is told the camera name, size, fps and capture
 * rotation for the active call, and TextureView matrices scale the video to crop it or letterbox
 * it.
 */
package quatezo.android.voip;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.service.PalServiceListener;

import org.pjsip.PjCamera;
import org.pjsip.PjCameraInfo;

public class VideoControl {
    private static final String LOG_TAG = "VideoControl";

    // parameters of real camera session
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    /**
     * Stored in whole frames per second. pjsip and the camera fps-range API use fps*1000, so
     * setParams divides by 1000 and startPreview multiplies by 1000.
     */
    private int mPreviewFps = 15;
    private int mPreviewFormat = ImageFormat.NV21;

    private int mRxCount;
    private boolean mIsReceiving;
    /**
     * Keyed by name, so adding a listener under an existing name replaces the old one.
     */
    private HashMap<String, ChangeListener> mListeners = new HashMap<String, ChangeListener>();

    /**
     * true scales the remote video to fill the view and crops the overflow; false letterboxes it.
     * The preview view is always cropped.
     */
    private boolean mCroppedMode = true;

    private Camera mCamera = null;
    private PjCamera mPjCamera = null;

    private PjCameraInfo mPjCameraInfo;

    /**
     * The facing constant itself is passed as the camera index to Camera.open and
     * Camera.getCameraInfo.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Camera operations are posted to this thread's looper, so they run one at a time in the order
     * they were posted.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Set on the caller's thread by startPreview and stopPreview before their posted work runs,
     * and set again on the handler thread when that work finishes or fails.
     */
    private boolean mPreviewRunning = false;
    private boolean mIsSending = false;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees; getPreferredOrientation converts it.
     */
    private int mDisplayRotation = Surface.ROTATION_90;

    /**
     * Pending-request flags: a start asked for before its surface exists is remembered here and
     * replayed when the surface arrives.
     */
    private boolean mPreviewShouldStart = false;
    private boolean mVideoShouldStart = false;
    private SurfaceTexture mRemoteSurfaceTexture;
    private SurfaceTexture mPreviewSurfaceTexture;

    private VideoControl() {
        ClientLog.i(LOG_TAG, "VideoControl created");
        // Deskphones start with the back camera; other devices start with the front camera.
        if (AppUtility.isDeskphone()) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        mThread = new HandlerThread(LOG_TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    private static VideoControl sInstance;
    /**
     * The first call creates the instance and its handler thread; later calls return that same
     * instance.
     */
    public static VideoControl getInstance() {
        if (sInstance == null) {
            sInstance = new VideoControl();
        }
        return sInstance;
    }

    /**
     * Only stops the preview. The handler thread is left running and the singleton stays in place.
     */
    public void release() {
        ClientLog.i(LOG_TAG, "release");
        stopPreview();
    }

    /**
     * Opens each camera in turn to log its facing, mounting orientation and parameters, then
     * releases it. A camera that fails to open is skipped, and one whose parameters throw is still
     * released.
     */
    static void Info() {
        ClientLog.v(LOG_TAG, "Info");
        final int CC = Camera.getNumberOfCameras();
        ClientLog.i(LOG_TAG, "Info: camera count=" + CC);
        for (int i = 0; i < CC; ++i) {
            Camera c = null;
            try {
                c = Camera.open(i);
            } catch (RuntimeException e) {
                ClientLog.e(LOG_TAG, "exception when opening camera id=" + i + " " + e.getMessage());
                continue;
            }
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            ClientLog.i(LOG_TAG, "camera " + i + ": " + (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT? "front" : "back") + " orientation " + ci.orientation);
            try {
                logCameraParams(c.getParameters());
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "exception reading camera info: " + e.getMessage());
            }
            c.release();
            ClientLog.i(LOG_TAG, "Info: camera released");
        }
    }

    /**
     * Stores the new rotation constant and posts a reorientation of the camera preview and the PAL
     * capture rotation.
     */
    void updateDisplayRotation(int rotation) {
        ClientLog.i(LOG_TAG, "updateDisplayRotation: rotation=" + rotation);
        mDisplayRotation = rotation;
        updateCameraAndPreviewOrientation();
    }

    // return value: ccw rotation in degrees; can be passed to Camera.setDisplayOrientation and PJSIP
    private int getDisplayOrientation() {
        return getPreferredOrientation(true);
    }
    private int getCaptureOrientation() {
        return getPreferredOrientation(false);
    }
    /**
     * Combines the screen rotation with the camera mounting angle. Front camera at 270 with
     * ROTATION_0: (270+0)%360=270, mirrored for display to 90, and 270 for capture. Back camera at
     * 90 with ROTATION_0: (90-0+360)%360=90 for display, negated for capture to 270.
     */
    private int getPreferredOrientation(boolean forDisplay) {
        int screenRotation = 0;
        // A value that is not one of the four constants leaves screenRotation at 0.
        switch (mDisplayRotation) {
            case Surface.ROTATION_0:    screenRotation = 0;     break;
            case Surface.ROTATION_90:   screenRotation = 90;    break;
            case Surface.ROTATION_180:  screenRotation = 180;   break;
            case Surface.ROTATION_270:  screenRotation = 270;   break;
        }
        Camera.CameraInfo ci = new Camera.CameraInfo();
        // The camera info is queried again on each call, so the result follows the currently
        // selected mCameraId.
        Camera.getCameraInfo(mCameraId, ci);
        ClientLog.i(LOG_TAG, "getPreferredOrientation: screen=" + screenRotation + " camera=" + ci.orientation + " (" + ci.facing + ")" + " forDisplay=" + forDisplay);
        int result;
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (ci.orientation + screenRotation) % 360;
            if (forDisplay) {       // mirror for display; the other side gets the "raw" picture
                result = (360 - result) % 360;
            }
        } else {
            // The back camera subtracts the screen rotation; +360 keeps the value non-negative
            // before the modulo. Only the capture value is negated.
            result = (ci.orientation - screenRotation + 360) % 360;
            if (!forDisplay) {
                result = (360 - result) % 360;
            }
        }
        ClientLog.i(LOG_TAG, "getPreferredOrientation: result=" + result);
        return result;
    }

    private void updateCameraAndPreviewOrientation() {
        // Runs on the camera thread, so it is ordered after any stop or start of the preview that
        // was posted earlier.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ClientLog.d(LOG_TAG, "updateCameraAndPreviewOrientation mCamera=" + mCamera + " mPreviewRunning=" + mPreviewRunning);
                // The camera is only reconfigured while a preview is open. The PAL rotation below
                // is sent either way.
                if (mCamera != null && mPreviewRunning) {
                    int displayOrientation = getDisplayOrientation();
                    ClientLog.i(LOG_TAG, "updateCameraAndPreviewOrientation: set camera rotation to " + displayOrientation);
                    try {
                        mCamera.stopPreview(); // according to Camera.setDisplayOrientation documentation
                        mCamera.setDisplayOrientation(displayOrientation);
                        Camera.Parameters camParams = mCamera.getParameters();
                        ClientLog.i(LOG_TAG, "updateCameraAndPreviewOrientation: preview size=" + mPreviewWidth + "x" + mPreviewHeight);
                        // Preview size is reapplied on every reorientation, so a size changed by
                        // setParams takes effect here as well.
                        camParams.setPreviewSize(mPreviewWidth, mPreviewHeight);
                        mCamera.setParameters(camParams);
                        mCamera.startPreview(); // according to Camera.setDisplayOrientation documentation
                    } catch (RuntimeException e) {
                        ClientLog.e(LOG_TAG, "updateCameraAndPreviewOrientation exception: " + e.getMessage());
                    }
                }
                // tell PAL the orientation of the captured video
                String cid = getActiveCallCid();
                // Without an active call there is no cid to send the rotation to, so only an error
                // is logged.
                if (cid == null || cid.isEmpty()) {
                    ClientLog.e(LOG_TAG, "updateCameraAndPreviewOrientation: no active call");
                } else {
                    int cameraOrientation = getCaptureOrientation();
                    MobileClientApp.sPalService.palRotateVideo(cid, cameraOrientation);
                    ClientLog.i(LOG_TAG, "updateCameraAndPreviewOrientation: set PAL rotation to " + cameraOrientation);
                }
            }
        });
    }

    private static void logCameraParams(Camera.Parameters params) {
        // currently active parameters:
        Camera.Size previewSize = params.getPreviewSize();
        // Logs the current size as height x width, while the supported sizes below are logged as
        // width x height.
        String info = " current: " + previewSize.height + "x" + previewSize.width;
        int [] previewFpsRange = new int[2];
        params.getPreviewFpsRange(previewFpsRange);
        info += "@" + previewFpsRange[0] + "-" + previewFpsRange[1];
        info += " format=" + params.getPreviewFormat();

        info += " supported: sizes=";
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            info += size.width + "x" + size.height + " ";
        }
        info += " formats=" + TextUtils.join(",", params.getSupportedPreviewFormats());
        info += " fps=";
        for (int[] fps : params.getSupportedPreviewFpsRange()) {
            // Supported fps entries shorter than two values are skipped.
            if ( fps.length >=2 ) {
                info += fps[0] + "-" + fps[1] + " ";
            }
        }
        ClientLog.i(LOG_TAG, "camera params: " + info);
    }

    // get preview parameter from pjsip; adjust them and store into real camera parameters
    public void setParams(int width, int height, int fps, int format) {
        // fps arrives multiplied by 1000 and integer division truncates it: 15000 gives 15, 14999
        // gives 14.
        mPreviewWidth = width;
        mPreviewHeight = height;
        mPreviewFps = fps / 1000;
        mPreviewFormat = format;
        // A non-empty video-quality setting overrides the size from pjsip; fps and format are left
        // alone. "QCIF" must be tested before "CIF" because it contains "CIF", and a string
        // containing both "720" and "1080" resolves to 1280x720. An unmatched string keeps the
        // passed size.
        String q = UserInfo.getVideoQuality();
        if (q.length() > 0) {
            if ( q.contains("QCIF") ) {     // Quarter CIF (176×144)
                mPreviewWidth = 176;
                mPreviewHeight = 144;
            } else if (q.contains("CIF")) {     // Common Intermediate Format (352×288)
                mPreviewWidth = 352;
                mPreviewHeight = 288;
            } else if (q.contains("640x480")) {     // VGA
                mPreviewWidth = 640;
                mPreviewHeight = 480;
            } else if (q.contains("720")) {    // 720p (1280×720)
                mPreviewWidth = 1280;
                mPreviewHeight = 720;
            } else if ( q.contains("1080")) {   // 1080 (1920x1080)
                mPreviewWidth = 1920;
                mPreviewHeight = 1080;
            }
        }
        ClientLog.i(LOG_TAG, "setParams: " + mPreviewHeight + "x" + mPreviewWidth + "@" +  mPreviewFps);
    }

    public void startPreview() {
        // Without a preview surface the request is only remembered; setPreviewSurfaceTexture calls
        // startPreview again once a texture is set.
        if (mPreviewSurfaceTexture == null) {
            ClientLog.i(LOG_TAG, "startPreview: no surface yet");
            mPreviewShouldStart = true;
            return;
        }
        mPreviewShouldStart = false;
        // Marked running before the posted work, so isPreview and setPalCamera see the preview as
        // active immediately. It is reset if opening the camera fails.
        mPreviewRunning = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ClientLog.i(LOG_TAG, "startPreview");
                // If a camera object is still held, it is reused instead of being opened a second
                // time.
                if (mCamera != null) {
                    ClientLog.e(LOG_TAG, "startPreview but camera object still held");
                } else {
                    try {
                        mCamera = Camera.open(mCameraId);
                        ClientLog.i(LOG_TAG, "startPreview: camera opened mCamera=" + mCamera);
                    } catch (RuntimeException e) {
                        ClientLog.e(LOG_TAG, "startPreview exception opening camera: " + e.getMessage());
                        mPreviewRunning = false;
                        return;
                    }
                }
                ClientLog.i(LOG_TAG, "startPreview: camera " + mCameraId + " opened");

                ClientLog.i(LOG_TAG, "startPreview: use texture" + mPreviewSurfaceTexture );
                try {
                    mCamera.setPreviewTexture(mPreviewSurfaceTexture);
                } catch (IOException e) {
                    ClientLog.e(LOG_TAG, "startPreview exception setting display: " + e.getMessage());
                    mCamera.release();
                    mCamera = null;
                    mPreviewRunning = false;
                    ClientLog.i(LOG_TAG, "startPreview: camera released");
                    return;
                }
                // Preview frames go to the PjCamera callback installed by setPjCamera; it is still
                // null if setPjCamera has not been called.
                mCamera.setPreviewCallback(mPjCamera);
                mCamera.setDisplayOrientation(getDisplayOrientation());

                // Round-trips the current values through setParams (fps*1000, then /1000) so that
                // the video-quality override is applied before the parameters are built.
                setParams(mPreviewWidth,mPreviewHeight,mPreviewFps*1000,mPreviewFormat);

                Camera.Parameters camParams = mCamera.getParameters();
                logCameraParams(camParams);

                camParams.setPreviewSize(mPreviewWidth,mPreviewHeight);
                int[] previewFpsRange = getPreviewFpsRange(mPreviewFps * 1000, camParams);
                camParams.setPreviewFpsRange(previewFpsRange[0],previewFpsRange[1]);

                camParams.setPreviewFormat(mPreviewFormat);
                // A rejected parameter set is only logged. Preview still starts with whatever
                // settings the camera accepted.
                try {
                    mCamera.setParameters(camParams);
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "startPreview exception: " + e.getMessage());
                }

                logCameraParams(camParams);
                ClientLog.i(LOG_TAG, "started preview for camera " + mCameraId + " " + mPreviewWidth + "x" + mPreviewHeight + "@" + mPreviewFps);
                mCamera.startPreview();
                mPreviewRunning = true;

                ClientLog.i(LOG_TAG, "startPreview done");
            }});
    }

    /**
     * Returns the first supported range that contains prefFps; otherwise both ends are prefFps.
     * With prefFps 15000 and supported ranges [7000,30000] and [30000,30000], the result is
     * [7000,30000].
     */
    private int[] getPreviewFpsRange(int prefFps,  Camera.Parameters camParams) {
        int [] fpsRange = new int[2];
        fpsRange[0] = prefFps;
        fpsRange[1] = prefFps;

        for (int[] fps : camParams.getSupportedPreviewFpsRange()) {
            if ( fps.length >=2 ) {
                if(fps[0] <= prefFps && fps[1] >= prefFps){
                    fpsRange[0] = fps[0];
                    fpsRange[1] = fps[1];
                    break;
                }
            }
        }
        return fpsRange;
    }

    /**
     * Blocks the caller until the camera thread has filled mPjCameraInfo. It must not be called on
     * that camera thread, because the wait would never be notified. It returns null when the id is
     * out of range or the camera cannot be opened.
     */
    public PjCameraInfo getCameraInfoSync(final int camId) {
        ClientLog.i(LOG_TAG, "getCameraInfoSync idx=" + camId);
        // Cleared first, so any failure path leaves null as the return value.
        mPjCameraInfo = null;
        // need to use sync handler, since caller of this function blocks until return value is determined
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (camId < 0 || camId >= Camera.getNumberOfCameras()) {
                    syncReturn();
                    return;
                }
                Camera cam;
                try {
                    cam = Camera.open(camId);
                } catch (Exception e) {
                    ClientLog.e("IOException", e.getMessage());
                    syncReturn();
                    return;
                }

                mPjCameraInfo = new PjCameraInfo();
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(camId, ci);
                mPjCameraInfo.facing = ci.facing;
                mPjCameraInfo.orient = ci.orientation;
                mPjCameraInfo.orient = 180;

                Camera.Parameters camParams = null;
                try {
                    camParams = cam.getParameters();
                    logCameraParams(camParams);
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "camera getParameters exception: " + e.getMessage());
                }

                // The camera is released as soon as its parameters are read, so it stays free for
                // a later startPreview.
                try {
                    cam.release();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "camera release exception: " + e.getMessage());
                }

                // If getParameters threw, the format, fps and size arrays stay unset.
                if (camParams != null) {
                    mPjCameraInfo.supportedFormat = IntegerListToIntArray(
                            camParams.getSupportedPreviewFormats());
                    mPjCameraInfo.supportedFps1000 =
                            IntArrayListToIntArray(camParams.getSupportedPreviewFpsRange());
                    mPjCameraInfo.supportedSize = CameraSizeListToIntArray(
                            camParams.getSupportedPreviewSizes());
                }

                ClientLog.i(LOG_TAG, "orientation=" + mPjCameraInfo.orient);

                syncReturn();
            }

            private void syncReturn() {
                // Uses the Runnable itself as the monitor that the caller waits on.
                synchronized (this) {
                    notify();
                }
            }
        };
        // The post happens while the monitor is held and wait() releases it, so syncReturn cannot
        // notify before the caller is waiting.
        synchronized (r) {
            mHandler.post(r);
            try {
                r.wait();
            } catch (InterruptedException e) {
                ClientLog.e(LOG_TAG, "getCameraInfoSync interrupted");
            }
        }
        ClientLog.i(LOG_TAG, "getCameraInfoSync info=" + mPjCameraInfo);
        return mPjCameraInfo;
    }

    /*
     * stop camera preview
     */
    public void stopPreview() {
        // Flags are cleared at once so that a pending start is dropped and isPreview turns false
        // before the camera thread runs.
        mPreviewShouldStart = false;
        mPreviewRunning = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ClientLog.i(LOG_TAG, "stopPreview");
                if (mCamera != null) {
                    // The frame callback is detached before stopping, so no more frames reach
                    // PjCamera.
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    ClientLog.i(LOG_TAG, "stopPreview camera released");
                    mCamera.release();
                    mCamera = null;
                }
                mPreviewRunning = false;
                ClientLog.i(LOG_TAG, "stopPreview done");
            }});
    }

    public void useFrontCamera() {
        useCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    public void useBackCamera() {
        useCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    public boolean isFrontCameraUsed() {
        return mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    // GUI query
    boolean isSendingVideo() {
        return mIsSending;
    }

    boolean isPreview() {
        // Counts a preview that is waiting for its surface as well as one that is running.
        return mPreviewShouldStart || mPreviewRunning;
    }

    public void toggleCroppedMode() {
        mCroppedMode = !mCroppedMode;
    }

    public void startSendingVideo() {
        ClientLog.d(LOG_TAG, "startSendingVideo");
        // Sending again while already sending is only logged, and the start sequence continues.
        if (mIsSending) {
            ClientLog.w(LOG_TAG, "startSendingVideo: already sending");
            // todo: or restart ??
        }
        final String cid = getActiveCallCid();
        if (cid == null) {
            ClientLog.e(LOG_TAG, "startSendingVideo without active call");
            return;
        }
        // Defers until the remote texture exists and no preview is still waiting for its surface;
        // setRemoteSurfaceTexture or setPreviewSurfaceTexture replays the request.
        if (mRemoteSurfaceTexture == null || mPreviewShouldStart) {
            ClientLog.i(LOG_TAG, "startSendingVideo: no remote texture yet");
            mVideoShouldStart = true;
            return;
        }
        mVideoShouldStart = false;
        mIsSending = true;
        // new Handler() binds to the calling thread's looper, so the caller must have one. When
        // this is replayed from setPreviewSurfaceTexture, the delayed work runs on the camera
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            MobileClientApp.sPalService.palStartVideo(cid, mPreviewWidth, mPreviewHeight, mPreviewFps);
            updateCameraAndPreviewOrientation();
            onChange();
        } }, 100);
    }

    public void stopSendingVideo() {
        ClientLog.d(LOG_TAG, "stopSendingVideo");
        if ( ! mIsSending) {
            ClientLog.w(LOG_TAG, "stopSendingVideo: not sending");
            return;
        }
        // The flag is cleared and listeners are notified before the call check, so the UI updates
        // even without an active call.
        mIsSending = false;
        onChange();
        String cid = getActiveCallCid();
        if (cid == null) {
            ClientLog.e(LOG_TAG, "stopSendingVideo without active call");
            return;
        }
        MobileClientApp.sPalService.palStopVideo(cid);
    }

    private CallConnection getActiveCall() {
        // Yields null when there is no engine or no active call.
        VoipEngine ve = VoipEngine.getInstance();
        if (ve != null) {
            return ve.getActiveCall();
        }
        return null;
    }

    private String getActiveCallCid() {
        CallConnection ac = getActiveCall();
        if (ac != null) {
            return ac.CID;
        }
        return null;
    }

    //////////// private ////////////////////////
    private void useCamera(int id) {
        // Selecting the camera that is already in use does nothing.
        if (mCameraId == id) return;
        mCameraId = id;
        setPalCamera();
    }

    /**
     * Tells PAL the device name for the current facing together with size and fps, then restarts
     * an active preview so that the newly selected camera is opened.
     */
    void setPalCamera() {
        String cameraName = (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)?
                "Back camera" : "Front camera";
        ClientLog.i(LOG_TAG, "useCamera " + cameraName);
        if (MobileClientApp.sPalService != null) {
            // set camera device parameters
            ClientLog.d(LOG_TAG, "useCamera: setDeviceVideo");
            MobileClientApp.sPalService.palSetDeviceVideo(cameraName, mPreviewWidth, mPreviewHeight, mPreviewFps, new PalServiceListener());
        }

        // If preview is active, restart preview
        boolean previewWasActive = mPreviewRunning;
        if (previewWasActive) {
            ClientLog.i(LOG_TAG, "useCamera: stop preview");
            stopPreview();
        }
        // Posted between the stop and the start, so on the camera thread it runs while no camera
        // is open and only sends the PAL rotation. startPreview then sets the display orientation
        // itself.
        updateCameraAndPreviewOrientation();
        if (previewWasActive) {
            startPreview();
        }
    }

    /**
     * Default onChange does nothing; subclasses override it to react when sending starts or stops.
     */
    abstract static class ChangeListener {
        void onChange() {}
    }
    public void addChangeListener(String name, ChangeListener listener) {
        mListeners.put(name, listener);
    }
    public void removeChangeListener(String name) {
        mListeners.remove(name);
    }
    /**
     * Called on the thread that changed the sending state. Listeners must not be added or removed
     * from inside onChange while the HashMap is being iterated.
     */
    private void onChange() {
        for (ChangeListener l : mListeners.values()) {
            l.onChange();
        }
    }

    /**
     * If sending is already on, the remote surface is handed to the native side again and the
     * camera is announced again; that restarts a running preview, which attaches the new frame
     * callback.
     */
    public void setPjCamera(PjCamera cb) {
        mPjCamera = cb;
        ClientLog.i(LOG_TAG, "setPjCamera: isSending=" + mIsSending);
        if (mIsSending) {
            setRemoteSurfaceTexture(mRemoteSurfaceTexture);
            setPalCamera();
        }
    }

    /**
     * The listener only fires for surfaces created later, so a surface that already exists is
     * handled directly below.
     */
    public void setRemoteTexture(final TextureView remoteTexture) {
        ClientLog.i(LOG_TAG, "setRemoteTexture");
        remoteTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                ClientLog.i(LOG_TAG, "remoteTexture available width=" + width + " height=" + height);
                setRemoteSurfaceTexture(surface);
                refreshTextureViewSize(remoteTexture);
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ClientLog.i(LOG_TAG, "remoteTexture destroyed");
                setRemoteSurfaceTexture(null);
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
        });
        if (remoteTexture.isAvailable()) {
            ClientLog.i(LOG_TAG, "remoteTexture already available width=" + remoteTexture.getWidth() + " height=" + remoteTexture.getHeight());
            setRemoteSurfaceTexture(remoteTexture.getSurfaceTexture());
            refreshTextureViewSize(remoteTexture);
        }
    }

    /**
     * A null texture passes a null Surface to the native side. Otherwise a Surface wrapper is
     * created for the call and released right after it.
     */
    private void setRemoteSurfaceTexture(SurfaceTexture surfaceRemote) {
        ClientLog.i(LOG_TAG, "setRemoteSurfaceTexture: " + surfaceRemote);
        mRemoteSurfaceTexture = surfaceRemote;
        Surface surface = null;
        if (surfaceRemote != null) {
            surface = new Surface(surfaceRemote);
        }
        ClientLog.i(LOG_TAG, "calling nativeSurfaceInit surface=" + surface);
        PjCamera.setSurfaceNative(surface);
        if (surface != null) {
            surface.release();
        }
        // let palservice know the camera device parameters
        if (MobileClientApp.sPalService != null) {
            // The camera device parameters are announced again whenever the remote surface
            // changes.
            String cameraName = (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? "Back camera" : "Front camera";
            ClientLog.d(LOG_TAG, "setRemoteSurfaceTexture: setDeviceVideo");
            MobileClientApp.sPalService.palSetDeviceVideo(cameraName, mPreviewWidth, mPreviewHeight, mPreviewFps, new PalServiceListener());
        }
        // Replays a startSendingVideo that was deferred because the remote texture was missing.
        if (mVideoShouldStart) {
            startSendingVideo();
        }
    }

    // update remote video window
    public void refreshTextureViewSize(TextureView textureView) {
        // Scales to the size received from the remote side, stored in the call as {width, height},
        // and follows mCroppedMode.
        CallConnection c = getActiveCall();
        if (c == null) {
            ClientLog.e(LOG_TAG, "refreshTextureViewSize no call");
            return;
        }
        int textureWidth = c.mVideoRxSize[0];
        int textureHeight = c.mVideoRxSize[1];
        setTextureViewScaling(textureView, c.mVideoRxSize[0], c.mVideoRxSize[1], mCroppedMode);
    }

    // update preview video window
    public void refreshPreviewTextureViewSize(TextureView textureView) {
        int videoWidth = 640;
        int videoHeight = 480;
        // Swaps width and height only for ROTATION_0: a 640x480 preview is treated as 480x640
        // there.
        if (mDisplayRotation != Surface.ROTATION_0) {
            videoWidth = mPreviewWidth;
            videoHeight = mPreviewHeight;
        } else {
            videoWidth = mPreviewHeight;
            videoHeight = mPreviewWidth;
        }
        setTextureViewScaling(textureView, videoWidth, videoHeight, true);
    }

    /**
     * The view stretches the video to its own size, so one axis is rescaled to restore the video's
     * aspect ratio. For a 1080x1920 view (0.5625) and 640x480 video (1.333): cropped gives
     * scaleX=1.333/0.5625≈2.37 and cuts the sides; uncropped gives scaleY=0.5625/1.333≈0.42 and
     * letterboxes.
     */
    private void setTextureViewScaling(TextureView textureView,
            int videoWidth, int videoHeight, boolean cropped) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // A zero dimension on either side would divide by zero, so nothing is applied.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            ClientLog.e(LOG_TAG, "setTextureViewScaling width=" + viewWidth + " height=" + viewHeight);
            return;
        }

        // An active call is required even when the preview view is being scaled.
        CallConnection acConn = getActiveCall();
        if (acConn == null) {
            ClientLog.e(LOG_TAG, "setTextureViewScaling no call");
            return;
        }

        ClientLog.i(LOG_TAG, "setTextureViewScaling" +
                " video=" + videoWidth + "x" + videoHeight  +
                " view=" + viewWidth + "x" + viewHeight +
                " rotation=" + mDisplayRotation);
        float textureRatio = videoWidth / (float) videoHeight;
        float viewRatio = viewWidth / (float) viewHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        boolean fit = cropped;
        if (fit ? (textureRatio < viewRatio) : (textureRatio > viewRatio)) {
            scaleY = viewRatio * (1 / textureRatio);
        } else {
            scaleX = textureRatio * (1 / viewRatio);
        }
        // Scaling about the view centre keeps the cropping or letterboxing symmetric.
        int px = viewWidth / 2;
        int py = viewHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);
        ClientLog.i(LOG_TAG, "updatePreviewTextureViewSize" +
                " view=" + viewWidth + "x" + viewHeight +
                " video=" + videoWidth + "x" + videoHeight +
                " -> scaleX=" + scaleX + " scaleY=" + scaleY
        );
        textureView.setTransform(matrix);
    }

    /**
     * Only reacts to availability callbacks; a surface that already exists when this is called is
     * not picked up here.
     */
    public void setPreviewTexture(final TextureView previewTexture) {
        ClientLog.i(LOG_TAG, "setPreviewTexture");
        previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                ClientLog.d(LOG_TAG, "previewTexture available");
                setPreviewSurfaceTexture(surface);
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ClientLog.d(LOG_TAG, "previewTexture destroyed");
                setPreviewSurfaceTexture(null);
                mHandler.post(new Runnable() {
                    // Posted after the runnable that sets the surface to null, so on the camera
                    // thread the camera is detached before the texture is released.
                    public void run() {
                        surface.release();
                    }
                });
                // Returning false keeps the SurfaceTexture alive after the view is gone. The
                // camera is detached from it on the camera thread, and it is released there afterwards.
                return false;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }
        });
    }

    private void setPreviewSurfaceTexture(SurfaceTexture _surfaceTexture) {
        // Runs on the camera thread, so texture swaps are ordered with the camera open, start and
        // stop work.
        mHandler.post(new Runnable() {
            public void run() {
                ClientLog.d(LOG_TAG, "setPreviewSurfaceTexture: " +
                        _surfaceTexture + " (was " + mPreviewSurfaceTexture + ")");
                // Setting the same texture again, including null twice, does nothing.
                if (mPreviewSurfaceTexture == _surfaceTexture) {
                    // nothing to do
                    ClientLog.i(LOG_TAG, "setPreviewSurfaceTexture: done");
                    return;
                }
                boolean isAvailable = (_surfaceTexture != null);
                if (isAvailable) {
                    ClientLog.w(LOG_TAG, "preview SurfaceTexture has changed while preview was running!");
                }
                mPreviewSurfaceTexture = _surfaceTexture;
                if (mCamera != null && mPreviewRunning) {
                    // When the surface becomes null, the texture is only detached, without
                    // stopping or restarting the preview.
                    if (isAvailable) {
                        ClientLog.i(LOG_TAG, "setPreviewSurfaceTexture: stopPreview mCamera=" + mCamera);
                        mCamera.stopPreview();
                    }
                    try {
                        ClientLog.i(LOG_TAG, "setPreviewSurfaceTexture: setPreviewTexture");
                        mCamera.setPreviewTexture(mPreviewSurfaceTexture);
                    } catch(IOException e) {
                        ClientLog.e(LOG_TAG, "setPreviewSurfaceTexture exception " + e.getMessage());
                    }
                    if (isAvailable) {
                        ClientLog.i(LOG_TAG, "setPreviewSurfaceTexture: startPreview");
                        mCamera.startPreview();
                    }
                } else if (mPreviewShouldStart) {
                    // Called from the camera thread, startPreview posts its own runnable, which
                    // runs after this one. It also clears mPreviewShouldStart, so a pending
                    // startSendingVideo can proceed if the remote texture exists.
                    startPreview();
                    if (mVideoShouldStart) {
                        startSendingVideo();
                    }
                }
                ClientLog.i(LOG_TAG, "setPreviewSurfaceTexture: done");
            }
        });
    }

    /**
     * Unboxes each element into a new array of the same length.
     */
    private static int[] IntegerListToIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];

        int i = 0;
        for (Integer val : list) {
            ret[i++] = val;
        }
        return ret;
    }

    /**
     * Flattens the fps ranges to {min0, max0, min1, max1, ...}; each entry must have at least two
     * values.
     */
    private static int[] IntArrayListToIntArray(List<int[]> list) {
        int[] ret = new int[list.size()*2];
        int i = 0;
        for (int[] val : list) {
            ret[i++] = val[0];
            ret[i++] = val[1];
        }
        return ret;
    }

    /**
     * Flattens the sizes to {w0, h0, w1, h1, ...}.
     */
    private static int[] CameraSizeListToIntArray(List<Camera.Size> list) {
        int[] ret = new int[list.size()*2];
        int i = 0;
        for (Camera.Size val : list) {
            ret[i++] = val.width;
            ret[i++] = val.height;
        }
        return ret;
    }

    /**
     * A HandlerThread named with the class log tag; mThread is built as a plain HandlerThread with
     * the same name.
     */
    private class CameraHandlerThread extends HandlerThread {
        public CameraHandlerThread() {
            super(LOG_TAG);
        }
    }

    /**
     * Attaches and detaches the camera preview on a SurfaceHolder. Its callbacks run on the
     * holder's thread, not on the camera thread.
     */
    private class LocalSurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            ClientLog.d(LOG_TAG, "surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ClientLog.d(LOG_TAG, "surfaceCreated");
            try
            {
                // Without an open camera, surface creation only logs.
                if (mCamera != null)
                    mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                ClientLog.e(LOG_TAG, "Failed to set preview surface!"
                        + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ClientLog.d(LOG_TAG, "surfaceDestroyed");
            try
            {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.setPreviewDisplay(null);
                }
            } catch (IOException e) {
                ClientLog.e(LOG_TAG, "Failed to clear preview surface!"
                        + e.getMessage());
            } catch (RuntimeException ex) {
                ClientLog.w(LOG_TAG, "Clear preview surface useless"
                        + ex.getMessage());
            }
            // Destroying this surface also clears the remote video surface on the native side.
            setRemoteSurfaceTexture(null);
        }
    }
}
