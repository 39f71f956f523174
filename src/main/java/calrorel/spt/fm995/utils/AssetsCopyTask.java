/*
 * Runs off the UI thread, copying each asset name given to execute to the same relative path under
 * the g95 folder, one after another; a failure on one name does not stop the rest.
 */
package calrorel.spt.fm995.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the named assets into the g95 folder (FileUtils.getPath()), in the background.
 */
public class AssetsCopyTask extends AsyncTask<String, Void, Void> {

	private final Context context;

	public AssetsCopyTask(Context context) {
		// The application context keeps no activity alive while the task runs.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... filenames) {
		for (String filename : filenames) {
			File target = new File(FileUtils.getPath(), filename);
			target.getParentFile().mkdirs();
			try (InputStream in = context.getAssets().open(filename)) {
				FileUtils.copy(in, target);
			} catch (IOException e) {
				e.printStackTrace();
				// no half-copied file is left behind
				target.delete();
			}
		}
		return null;
	}
}
