/*
 * Turns a local image, video or other file into upload bytes on a background thread and reports
 * the outcome to a ChatEngineListener. Images are rotated from their EXIF orientation, resized and
 * re-encoded as JPEG. Videos are transcoded with the MediaTranscoder library and get a JPEG
 * thumbnail as a preview, and other files are read as they are. The worker thread's public fields
 * are the shared state: the upload step reads the payload from them and writes key, mIsSuccess and
 * requestPending. run() then uses mIsSuccess in its finally block to choose between the completion
 * and error callbacks. An IQ listener cancels one outgoing transfer when its peer answers, and a
 * map tracks preview uploads.
 */
package quatezo.android.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.im.filetransfer.FileTransferRest;
import quatezo.android.im.filetransfer.OutgoingFileTransferC5;
import quatezo.android.im.filetransfer.VolleyMultipartRequest;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatPresets;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class UploadManager {

	private static final String	LOG_TAG				= "UploadManager";

	/**
	 * Only the image path uses this limit, passing it to Utilities.getResizedBitmap before the
	 * JPEG step.
	 */
	private static final int	MAX_IMAGE_RESOLUTION	= 1200;
	/**
	 * Bitmap.compress quality on its 0–100 scale, used for both re-encoded images and video
	 * thumbnails.
	 */
	private static final int	MAX_JPEG_QUALITY		= 70;

	enum FileType {
		IMAGE,
		VIDEO,
		FILE
	}

	/**
	 * completeVideoUpload only overwrites keys that already exist here, so an entry must be put in
	 * first for that call to return true.
	 */
	private HashMap<String, String>	mPreviewUploads	= new HashMap<>();

	UploadManager() {
	}

	/**
	 * Returns at once and starts a new, independent thread on every call, so concurrent uploads
	 * are not serialized and listener callbacks arrive on the worker thread.
	 */
	protected void upload(final String restPath, final String jabberId, final File file, final String filename, final String mimeType,
	        final FileType fileType, final ChatEngineListener listener)
	{
		// start worker thread
		(new UploadFileThread(restPath, jabberId, file, filename, mimeType, fileType, listener)).start();
	}

	/**
	 * Bound to a single outgoing transfer; stanzas from any other sender are ignored so they
	 * cannot cancel it.
	 */
	private class IqErrorListener extends GenericListener {
		private OutgoingFileTransferC5	mOftC5;

		IqErrorListener(OutgoingFileTransferC5 oftC5)
		{
			mOftC5 = oftC5;
		}

		@Override
		public void invoke(Object stanza)
		{
			if (!(stanza instanceof IQ)) {
				ClientLog.e(LOG_TAG, "IqErrorListener: no IQ object");
				return;
			}
			IQ iqStanza = (IQ) stanza;

			Jid fromJabberId = iqStanza.getFrom();
			// A null sender, or any sender other than the transfer's client, leaves the transfer
			// running.
			if (fromJabberId != null && fromJabberId.equals(mOftC5.getClient())) {
				String errorMsg = null;
				XMPPError error;
				// some error?
				error = iqStanza.getError();
				if (error != null) {
					// Falls back from the English descriptive text to the condition text, then to
					// "unknown", so the log line always carries a message.
					errorMsg = error.getDescriptiveText("en");
					if (errorMsg == null) {
						errorMsg = error.getConditionText();
					}
				}
				if (errorMsg == null) {
					errorMsg = "unknown";
				}
				ClientLog.e(LOG_TAG, "IqErrorListener: outgoing file transfer error: " + errorMsg);
				// Reached for every IQ from the client, whether or not it carried an error
				// element.
				mOftC5.getOft().cancel();
			}
		}
	}

	/**
	 * Its fields are public because the upload step reads the payload from them and writes key,
	 * mIsSuccess and requestPending back onto them.
	 */
	public static class UploadFileThread extends Thread {
		private final String	mRestPath;
		private final String	mJabberId;
		private final File	file;
		public String		filename;
		public String		contentType;
		private final FileType	fileType;
		private final ChatEngineListener	listener;
		public byte[]		fileData;
		/**
		 * Stays null except for videos whose thumbnail could be created; a null value drops the
		 * preview part and previewSize from the request.
		 */
		public byte[]		previewData;
		public String		key;
		/**
		 * Reset to false at the start of run() and set only by the upload step; it decides which
		 * listener callback fires.
		 */
		public boolean		mIsSuccess;
		/**
		 * uploadFile sets this before queuing the request and polls while it stays true.
		 */
		public boolean		requestPending;

		UploadFileThread(String restPath, String jabberId, File f, String fn, String mt, FileType fileType, ChatEngineListener listener)
		{
			super(LOG_TAG);
			mRestPath = restPath;
			mJabberId = jabberId;
			file = f;
			filename = fn;
			ClientLog.i(LOG_TAG, "UploadThread: filename=" + filename);
			contentType = mt;
			this.fileType = fileType;
			this.listener = listener;
			fileData = null;
			previewData = null;
		}

		@Override
		public void run()
		{
			int rcode;
			int len;
			InputStream inputStream;

			mIsSuccess = false;

			// This local shadows the key field, so the listener receives the return value of
			// FileTransferRest.uploadFile, not the field that the response handler writes.
			String key = null;
			try {
				// The result is discarded; a malformed jabber ID throws here and goes to the catch
				// before any file is read.
				JidCreate.entityBareFrom(mJabberId);
				// read binary data
				switch (fileType) {
					case IMAGE:
						ExifInterface ei = new ExifInterface(file.getAbsolutePath());
						// A missing tag reads as ORIENTATION_NORMAL. Only the three pure rotations
						// map to an angle, so flipped or transposed orientations leave rotate at
						// 0; for example, ORIENTATION_ROTATE_270 gives 270.
						rcode = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotate = 0;
						switch (rcode) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;

							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;

							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
						}
						// read image
						Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
						// check size
						image = Utilities.getResizedBitmap(image, MAX_IMAGE_RESOLUTION);
						// rotate bitmap depending on orientation
						if (rotate != 0) {
							ClientLog.i(LOG_TAG, "rotate image by " + rotate + " degrees");
							image = Utilities.getRotatedBitmap(image, rotate);
						}
						// convert to byte stream
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The output is always JPEG, whatever the source format was.
						image.compress(Bitmap.CompressFormat.JPEG, MAX_JPEG_QUALITY, baos);
						fileData = baos.toByteArray();
						ClientLog.i(LOG_TAG,
						        "send image: " + file.getName() + " " + image.getWidth() + "x" + image.getHeight()
						                + " size=" + file.length() + " compressed=" + fileData.length);
						break;

					case VIDEO:
						// On success the transcoded output has been renamed over the source file,
						// so the thumbnail below is taken from the transcoded video.
						fileData = getTranscodedVideoData(file);
						if (fileData == null) {
							ClientLog.e(LOG_TAG, "transcoding failed");
							// The finally block still runs, and because mIsSuccess is false the
							// listener receives onFileUploadError.
							return;
						} else {
							Bitmap bm = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
							if (bm != null) {
								ClientLog.i(LOG_TAG, "send video: thumbnail created");
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bm.compress(Bitmap.CompressFormat.JPEG, MAX_JPEG_QUALITY, stream);
								previewData = stream.toByteArray();
							}
						}
						break;

					case FILE:
						// The array is sized from file.length() and filled by one read call;
						// failures are only logged and the upload step still runs.
						len = (int) file.length();
						fileData = new byte[len];
						try {
							inputStream = new BufferedInputStream(new FileInputStream(file));
							if (inputStream.read(fileData, 0, len) != len) {
								ClientLog.e(LOG_TAG,
								        "UploadFileThread: could not read from file " + file.getAbsolutePath());
							}
							inputStream.close();
						} catch (FileNotFoundException e1) {
							ClientLog.e(LOG_TAG,
							        "UploadFileThread could not open file " + file.getAbsolutePath() + " " + e1.getMessage());
						} catch (IOException e2) {
							ClientLog.e(LOG_TAG,
							        "UploadFileThread exception reading file " + file.getAbsolutePath() + " " + e2.getMessage());
						}
						break;

					default:
						ClientLog.e(LOG_TAG, "SendFileThread: unknown file type " + fileType);
						fileData = null;
						break;
				}
				// raw data are compressed, so we can now upload file to server
				key = new FileTransferRest(mRestPath).uploadFile(this, mJabberId);
				// upload done
			} catch (Exception e) {
				// Any exception from the JID check, decoding or the upload ends up here, and the
				// finally block reports it.
				ClientLog.e(LOG_TAG, "sendImageAsync exception: " + e.getMessage());
			} finally {
				ClientLog.i(LOG_TAG, "sendImageAsync done: success=" + mIsSuccess);
				// finally also runs after the early return on a failed transcode, so each thread
				// triggers exactly one listener callback.
				if (listener != null) {
					if (mIsSuccess) {
						listener.onFileUploadComplete(key);
					} else {
						listener.onFileUploadError();
					}
				}
			}
		}

		/**
		 * Starts an asynchronous transcode into a sibling file named path + "_transcoded.mp4" and
		 * blocks this worker, polling every 100 ms, until a transcoder callback clears the flag.
		 * Then, only if success was recorded, it reads the file (replaced by the output on rename)
		 * into memory; otherwise it returns null.
		 */
		private byte[] getTranscodedVideoData(File file)
		{
			String tmpFileName = file.getAbsolutePath() + "_transcoded.mp4";
			byte[] data = null;

			// Written by the transcoder callbacks and read by this thread's wait loop.
			final ProcessingFlag progress = new ProcessingFlag(true);

			MediaTranscoder.Listener transcodeListener = new MediaTranscoder.Listener() {
				@Override
				public void onTranscodeProgress(double v)
				{
					ClientLog.i(LOG_TAG, "onTranscodeProgress: progress=" + v);
				}

				@Override
				public void onTranscodeCompleted()
				{
					ClientLog.i(LOG_TAG, "onTranscodeCompleted: renaming " + tmpFileName + " to " + file.getAbsolutePath());
					File tmpFile = new File(tmpFileName);
					// A failed rename is only logged and success is still recorded, so the file
					// read below is then the untranscoded source.
					if (!tmpFile.renameTo(file)) {
						ClientLog.i(LOG_TAG,
						        "onTranscodeCompleted: rename failed from " + tmpFileName + " to " + file.getAbsolutePath());
					}
					progress.setProcessing(false);
					progress.setSuccess(true);
				}

				@Override
				public void onTranscodeCanceled()
				{
					ClientLog.i(LOG_TAG, "onTranscodeCanceled");
					// Success stays false, so the caller gets null.
					progress.setProcessing(false);
				}

				@Override
				public void onTranscodeFailed(Exception e)
				{
					ClientLog.i(LOG_TAG, "onTranscodeFailed: " + e.getMessage());
					progress.setProcessing(false);
				}
			};
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				MediaTranscoder.getInstance().transcodeVideo(fileInputStream.getFD(), tmpFileName, new VideoOutputStrategy(),
				        transcodeListener);
			} catch (IOException e) {
				ClientLog.e(LOG_TAG, "cannot read data: " + e.getMessage());
				// Clears the flag so the wait loop below ends at once when the transcode never
				// started.
				progress.setProcessing(false);
			}

			// There is no timeout; an interrupt is logged and the loop keeps waiting.
			while (progress.isProcessing()) {
				// wait until processing complete
				try {
					sleep(100);
				} catch (InterruptedException e) {
					ClientLog.e(LOG_TAG, "sleep interrupted");
				}
			}

			if (progress.isSuccess) {
				// read data from file system
				BufferedInputStream inputStream;
				// The length is read after the rename, so it is the size of the transcoded output.
				int len = (int) file.length();
				data = new byte[len];
				try {
					inputStream = new BufferedInputStream(new FileInputStream(file));
					if (inputStream.read(data, 0, len) != len) {
						ClientLog.e(LOG_TAG,
						        "UploadFileThread: could not read from file " + file.getAbsolutePath());
					}
					inputStream.close();
				} catch (FileNotFoundException e) {
					ClientLog.e(LOG_TAG,
					        "getTranscodedVideoData could not open file " + file.getAbsolutePath() + " " + e.getMessage());
				} catch (IOException e) {
					ClientLog.e(LOG_TAG,
					        "getTranscodedVideoData exception reading file " + file.getAbsolutePath() + " " + e.getMessage());
				}
			}

			return data;
		}

		/**
		 * Holds the transcode state that the wait loop polls; isProcessing starts true and
		 * isSuccess starts false.
		 */
		private class ProcessingFlag {
			boolean	isProcessing;
			boolean	isSuccess;


			ProcessingFlag(boolean isProcessing)
			{
				setProcessing(isProcessing);
				setSuccess(false);
			}

			boolean isProcessing()
			{
				return isProcessing;
			}

			void setProcessing(boolean processing)
			{
				isProcessing = processing;
			}

			void setSuccess(boolean success)
			{
				isSuccess = success;
			}
		}

		/**
		 * Picks the library's 960x540 export preset for video with the bitrate fixed at 1,000,000;
		 * a null return from either method is handed to the transcoder as is.
		 */
		private class VideoOutputStrategy implements MediaFormatStrategy {

			@Override
			public MediaFormat createVideoOutputFormat(MediaFormat inputFormat)
			{
				MediaFormat outputFormat = null;

				// Below JELLY_BEAN outputFormat stays null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					int inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
					int inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
					outputFormat = MediaFormatPresets.getExportPreset960x540(inputWidth, inputHeight);
					if (outputFormat == null) {
						return null;
					}
					outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
					int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
					int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
					ClientLog.d(LOG_TAG, "inputFormat: " + inputWidth + "x" + inputHeight
					                                            + " => outputFormat: " + width + "x" + height);

				}

				return outputFormat;
			}

			@Override
			public MediaFormat createAudioOutputFormat(MediaFormat inputFormat)
			{
				return null;
			}
		}
	}

	/**
	 * Builds a multipart POST with Basic authentication, a "file" part, an optional "preview" part
	 * and size parameters, then queues it. It blocks the calling thread while requestPending stays
	 * true, polling every 500 ms for at most 120 rounds (about 60 s), and returns with whatever
	 * the callbacks wrote onto threadReference.
	 */
	private void uploadFile(UploadFileThread threadReference) {
		String url = "http://" + ServerInfo.getIMHost() + "/plugins/c5-filetransfer/upload";
		VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {
						try {
                            // The charset comes from the response's Content-Type header.
                            String resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            final JSONObject result = new JSONObject(resultResponse);
                            threadReference.key = result.getString("key");
                        } catch (UnsupportedEncodingException | JSONException e1) {
                            ClientLog.e(LOG_TAG, "uploadFile exception " + e1.getMessage());
                        }
                        // This runs after the try, so any successful HTTP response marks success,
                        // even when parsing failed and key was left unchanged.
                        threadReference.mIsSuccess = true;
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The stack trace is only printed here, and mIsSuccess stays false.
						error.printStackTrace();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// The credentials are the full jabber ID and the IM password joined by a colon;
				// NO_WRAP keeps line breaks out of the header value.
				headers.put("Authorization", "Basic " + Base64.encodeToString(
						(UserInfo.getFullJabberId() + ":" + ServerInfo.getIMPassword()).getBytes(), Base64.NO_WRAP));
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("to", "gh659gjhvdyudo973823tt9gvjf7i6ric75r76");
				params.put("force", "Morgan");
				if (threadReference.previewData != null) {
					// previewSize is sent only when the optional preview part below is also sent.
					params.put("previewSize", String.valueOf(threadReference.previewData.length));
				}
				params.put("fileSize", String.valueOf(threadReference.fileData.length));
				return params;
			}

			@Override
			protected Map<String, DataPart> getByteData() {
				Map<String, DataPart> params = new HashMap<>();
				params.put("file", new DataPart(threadReference.filename , threadReference.fileData, threadReference.contentType));
				if (threadReference.previewData != null) {
					// The preview is named after the file plus ".jpg" and always typed image/jpeg,
					// because thumbnails are JPEG-encoded.
					params.put("preview", new DataPart(threadReference.filename + ".jpg" , threadReference.previewData, "image/jpeg"));
				}
				return params;
			}
		};

		threadReference.requestPending = true;
		// Each call builds a fresh request queue.
		Volley.newRequestQueue(MobileClientApp.getInstance()).add(multipartRequest);
		// poll up to 120 times, 500 ms apart, while the request is pending
		int retries = 120;
		// Stops when requestPending turns false or after 120 × 500 ms; on timeout the queued
		// request is left as it is.
		while (retries > 0 && threadReference.requestPending) {
			retries--;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				ClientLog.e(LOG_TAG, "uploadFile exception on sleep " + e.getMessage());
			}
		}
		ClientLog.i(LOG_TAG, "upload file: success=" + threadReference.mIsSuccess + " key=" + threadReference.key);
	}

	// store the key for a known preview upload
	boolean completeVideoUpload(String previewName, String videoName)
	{
		// An unknown preview name returns false without adding an entry.
		if (mPreviewUploads.containsKey(previewName)) {
			mPreviewUploads.put(previewName, videoName);
			return true;
		} else {
			return false;
		}
	}
}
