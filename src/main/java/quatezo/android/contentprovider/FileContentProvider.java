/*
 * Serves app-private files to other apps, allowing only four top-level URI folders: IM, logs, Fax
 * and cache. The entry points openFile, getType and query each resolve the URI through
 * getFileFromUri first, and return null if it gives null. getFileFromUri maps the path onto the
 * app data directory, refuses anything that canonicalizes outside its top folder, and creates a
 * missing parent directory. openFile opens cache files read/write, creating them if needed, and
 * files in other folders read-only. query answers only display-name requests, deriving name and
 * size from the same URI, while insert, update and delete change nothing.
 */
package quatezo.android.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.util.Utilities;

public class FileContentProvider extends FileProvider {
	final private static String LOG_TAG = "FileContentProvider";
	/**
	 * Top-level URI folders: an allowed path starts with "/", then one of these names, then "/"
	 * (IM is spelled out literally in the check).
	 */
	final private static String URI_CACHE = "cache";
	final private static String URI_FAX = "Fax";
	final private static String URI_IM  = "IM";
	final private static String URI_LOGS  = "logs";


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ClientLog.i(LOG_TAG, "openFile: uri="+uri.toString());
		File file = getFileFromUri(uri);
		if(file == null) {
			ClientLog.e(LOG_TAG, "no valid uri for file content provider: " + uri.toString());
			return null;
		}

		ClientLog.i(LOG_TAG, "provide file " + file.getAbsolutePath());
		// Cache URIs get MODE_READ_WRITE|MODE_CREATE and others MODE_READ_ONLY, so a missing file
		// outside cache makes ParcelFileDescriptor.open throw FileNotFoundException.
		return  ParcelFileDescriptor.open(file, OpenModeFromUri(uri));
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		// Nothing is deleted; callers always get zero rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		ClientLog.i(LOG_TAG, "getType: uri="+uri.toString());
		File file = getFileFromUri(uri);
		if(file == null) {
			ClientLog.e(LOG_TAG, "getType: no valid uri for file content provider: " + uri.toString());
			return null;
		}

		// The TIFF test runs before the extension lookup, so a file Utilities.isTiffFormat accepts
		// is typed image/tiff whatever its extension, matching the .pdf to .tif rename in
		// getFilenameFromUri.
		if(Utilities.isTiffFormat(file)) {
			return "image/tiff";
		}

		// An extension the MIME map doesn't know yields a null mime and falls through to
		// application/octet-stream.
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		if(ext != null) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

			if(mime != null) {
				return mime;
			}
		}

		return "application/octet-stream";
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}


	/**
	 * Allow limited meta read commands.
	 * Currently only supports _display_name.
	 */
	@Override
	public Cursor query (Uri uri,String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		ClientLog.i(LOG_TAG, "query: uri="+uri.toString());
		File file = getFileFromUri(uri);
		if(file == null) {
			ClientLog.e(LOG_TAG, "query: uri not allowed " + uri.toString());
			return null;
		}

		// Only requests whose first projected column is _display_name are answered; a null, empty
		// or differently led projection gives a null cursor.
		if(projection == null) {
			return null;
		}

		if(projection.length == 0) {
			return null;
		}

		if(!projection[0].equals(OpenableColumns.DISPLAY_NAME)) {
			return null;
		}


		// The cursor carries all three columns in this order whatever else was projected, and _id
		// is fixed at 1.
		final String columns[] = new String[] {BaseColumns._ID, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(columns);

		// Name and size each resolve the URI again through getFileFromUri.
		cursor.addRow(new Object[] { 1, getFilenameFromUri(uri), getFileSizeFromUri(uri) });

		return cursor;
	}


	/**
	 * return file size or 0 if file not found or not allowed
	 *
	 * @param uri
	 * @return file size or 0
	 */
	private long getFileSizeFromUri(Uri uri) {
		File file = getFileFromUri(uri);
		if(file == null)
			return 0;
		return file.length();
	}

	/**
	 * return file instance if allowed, else null
	 *
	 * @param uri
	 * @return file instance
	 */
	private File getFileFromUri(Uri uri) {
		// The parent of the files directory is the app data directory, the root that both cache
		// paths and files/ paths are built on.
		String internalPath = MobileClientApp.getInstance().getFilesDir().getParent();
		File baseDir;

		if(internalPath == null)
			return null;

		// A URI with no path segments, such as one naming only the authority, is refused.
		if(uri.getLastPathSegment() == null)
			return null;

		String path = uri.getPath();
		if(path == null) {
			ClientLog.e(LOG_TAG, "getFileFromUri no path: " + uri.toString());
			return null;
		}

		// Security check:
		// Currently allowed directories: IM, logs, Fax, cache.
		if( path.startsWith("/IM/") ||
			path.startsWith("/" + URI_LOGS + "/") ||
			path.startsWith("/" + URI_CACHE + "/") ||
			path.startsWith("/" + URI_FAX + "/")) {
			// Allow
		} else {
			ClientLog.e(LOG_TAG, "getFileFromUri path not supported: " + uri.toString());
			return null;
		}

		// cache paths resolve below the app data directory, all others below files/
		String f = isCachePath(path) ? "" : "files/";
		// The prefix check guarantees a second slash, so topDir is the first segment:
		// /Fax/7_scan.pdf gives base <data>/files/Fax and target <data>/files/Fax/7_scan.pdf,
		// while /cache/a.tmp gives base <data>/cache.
		String topDir = path.substring(1, path.indexOf('/', 1));
		baseDir = new File(internalPath, f + topDir);
		File destFile = new File(internalPath, f + path);

		try {
			String basePath = baseDir.getCanonicalPath();
			String destPath = destFile.getCanonicalPath();
			// Canonical paths resolve .. and symlinks, so /IM/../x, which lands outside
			// <data>/files/IM, is refused; the trailing separator also rejects the folder itself
			// and siblings such as IMx.
			if(!destPath.startsWith(basePath + File.separator)) {
				ClientLog.e(LOG_TAG, "getFileFromUri: security check failed. " +
										 basePath + " vs " + destPath + " vs " + internalPath);
				return null;
			}
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "getFileFromUri exception " + e.getMessage());
			return null;
		}

		// Create the parent directory if not found
		File destDir = destFile.getParentFile();
		if(destDir != null) {
			if(!destDir.exists()) {
				ClientLog.i(LOG_TAG, "getFileFromUri: creating direcory " + destDir.getAbsolutePath());
				if (!destDir.mkdir()) {
					ClientLog.e(LOG_TAG, "getFileFromUri: create dir failed " + destDir.getAbsolutePath());
				}
			}
		}

		return destFile;
	}

	private String getFilenameFromUri(Uri uri) {
		String uriStr = uri.toString();
		// The name is the text after the last / of the whole URI string, so .../Fax/42_report.pdf
		// starts as 42_report.pdf.
		String name = uriStr.substring(uriStr.lastIndexOf("/") + 1);

		File file = getFileFromUri(uri);
		if(file == null) {
			return "";
		}

		if(Utilities.isTiffFormat(file)) {
			name = name.replaceAll("\\.pdf$", ".tif");
		}

		// Everything up to and including the first _ is dropped, giving report.pdf, or report.tif
		// for a TIFF; with no _, indexOf returns -1 and the full name stays.
		return name.substring(name.indexOf("_")+1);
	}


	/**
	 * Open cache files as "read/write" (created if missing), all others as "read only"
	 *
	 * @param uri
	 * @return open mode for ParcelFileDescriptor
	 */
	private int OpenModeFromUri(Uri uri) {
		int mode = 0;
		if(isCachePath(uri.getPath()))
			mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
		else
			mode = ParcelFileDescriptor.MODE_READ_ONLY;

		return mode;
	}

	private static boolean isCachePath(String path) {
		// Shared by path resolution and open-mode selection, so a cache URI gets both the
		// data-directory root and the writable mode; a null path counts as non-cache.
		return path != null && path.startsWith("/" + URI_CACHE + "/");
	}
}
