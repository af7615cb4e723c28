/*
 * Stand-in for the support library's file provider: a read-only content provider serving files of
 * the external storage under content://<authority>/external/<path>.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileProvider extends ContentProvider {

	private static final String ROOT_NAME = "external";

	/** The content URI of a file on the external storage. */
	public static Uri a(Context context, String authority, File file) {
		try {
			String path = file.getCanonicalPath();
			String root = Environment.getExternalStorageDirectory().getCanonicalPath();
			if (path.startsWith(root + File.separator)) {
				return new Uri.Builder().scheme("content").authority(authority)
						.path(ROOT_NAME + path.substring(root.length())).build();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("Not on the external storage: " + file);
	}

	/** The file a URI names, or null when it is not on the external storage. */
	private File file(Uri uri) throws IOException {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !ROOT_NAME.equals(segments.get(0))) {
			return null;
		}
		File root = Environment.getExternalStorageDirectory().getCanonicalFile();
		File file = new File(root, TextUtils.join(File.separator, segments.subList(1, segments.size())))
				.getCanonicalFile();
		return file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
	}

	@Override
	public boolean onCreate() {
		// There is no manifest check here, unlike the library's provider, which throws
		// SecurityException when it is exported or does not grant URI permissions.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file;
		try {
			file = file(uri);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		String type = dot < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	/** Name and size of the file, for viewers that ask. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		File file;
		try {
			file = file(uri);
		} catch (IOException e) {
			return null;
		}
		if (file == null) {
			return null;
		}
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = file.length();
			}
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The library's provider deletes the file here and returns the count instead of throwing.
		throw new UnsupportedOperationException("read-only");
	}
}
