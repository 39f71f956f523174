package calrorel.spt.fm995.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the named assets into the g95 folder (FileUtils.getPath()), in the background.
 */
public class AssetsCopyTask extends AsyncTask<String, Void, Void> {

	private final Context context;

	public AssetsCopyTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... filenames) {
		for (String filename : filenames) {
			File target = new File(FileUtils.getPath(), filename);
			target.getParentFile().mkdirs();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = context.getAssets().open(filename);
				out = new FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// no half-copied file is left behind
				closeQuietly(out);
				out = null;
				target.delete();
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
		}
		return null;
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
