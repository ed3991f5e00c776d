// Stand-in for android-transcoder's net.ypresto.androidtranscoder.MediaTranscoder (was on JCenter
// only, not served now). No video codec runs on this host, so transcodeVideo does not re-encode: it
// hands the file on unchanged, copying the input to the output path on a worker thread, and tells
// the listener as a transcoder would (progress, then completed, failed or canceled).
package net.ypresto.androidtranscoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class MediaTranscoder {
	private static volatile MediaTranscoder sInstance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MediaTranscoder");
		t.setDaemon(true);
		return t;
	});

	public interface Listener {
		void onTranscodeProgress(double progress);

		void onTranscodeCompleted();

		void onTranscodeCanceled();

		void onTranscodeFailed(Exception exception);
	}

	private MediaTranscoder() {
	}

	public static MediaTranscoder getInstance() {
		if (sInstance == null) {
			synchronized (MediaTranscoder.class) {
				if (sInstance == null) {
					sInstance = new MediaTranscoder();
				}
			}
		}
		return sInstance;
	}

	/**
	 * outFormatStrategy is never read here, while the library asks it for the output format of
	 * each track.
	 */
	public Future<Void> transcodeVideo(FileDescriptor inFileDescriptor, String outPath,
			MediaFormatStrategy outFormatStrategy, Listener listener) {
		return executor.submit(() -> {
			File out = new File(outPath);
			// the descriptor stays the caller's: it is not closed here
			FileInputStream in = new FileInputStream(inFileDescriptor);
			try (OutputStream os = new FileOutputStream(out)) {
				long size = Math.max(1, in.getChannel().size());
				long done = 0;
				byte[] buffer = new byte[64 * 1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					os.write(buffer, 0, n);
					done += n;
					// Listener calls run on the worker thread in this stub, whereas the library
					// posts them through a Handler on the calling thread's looper, or on the main
					// looper when the caller has none.
					listener.onTranscodeProgress(Math.min(1.0, (double) done / size));
				}
			} catch (InterruptedException e) {
				out.delete();
				listener.onTranscodeCanceled();
				return null;
			} catch (IOException | RuntimeException e) {
				out.delete();
				listener.onTranscodeFailed(e);
				return null;
			}
			listener.onTranscodeCompleted();
			return null;
		});
	}
}
