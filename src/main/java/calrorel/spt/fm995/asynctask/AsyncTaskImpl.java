/*
 * Wraps AsyncTask so that a subclass supplies only the background work and the result handling,
 * while the base class shows and hides one kind of loading indicator. The constructor picks the
 * indicator. onPreExecute shows it on the UI thread, and doInBackground forwards to
 * doInBackgroundImpl on the worker thread. Both onPostExecute and onCancelled hide it again
 * through finishLoading.
 */
package calrorel.spt.fm995.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * AsyncTask whose subclasses implement doInBackgroundImpl and onReceivedResult. While it runs it
 * can show a waiting dialog, a loading view, or a progress bar fed by publishProgresss. A cancelled
 * task never calls onReceivedResult.
 */
public abstract class AsyncTaskImpl<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private Context context;
	private ProgressDialog waitingDialog;
	private View loadingView;
	private ProgressBar progressBar;
	/**
	 * True when the progress bar shows the published percentages rather than spinning.
	 */
	private boolean isShowPercent;

	/**
	 * Shows no indicator at all; every indicator field stays null.
	 */
	public AsyncTaskImpl() {
	}

	/**
	 * Shows a waiting dialog on the given context while the task runs.
	 */
	public AsyncTaskImpl(Context context) {
		this.context = context;
	}

	/**
	 * Shows the given loading view while the task runs and hides it after.
	 */
	public AsyncTaskImpl(View loadingView) {
		this.loadingView = loadingView;
	}

	/**
	 * Shows the bar while the task runs; with isShowPercent it shows 0 to 100 as published.
	 */
	public AsyncTaskImpl(ProgressBar progressBar, boolean isShowPercent) {
		this.progressBar = progressBar;
		this.isShowPercent = isShowPercent;
	}

	public abstract Result doInBackgroundImpl(Params... params);

	/**
	 * Runs on the UI thread after the indicator has been hidden.
	 */
	public abstract void onReceivedResult(Result result);

	/**
	 * Lets code outside the task (the upload in BaseApiClient) publish progress.
	 */
	@SafeVarargs
	public final void publishProgresss(Progress... values) {
		// publishProgress is protected, so this public pass-through lets code that holds the task
		// report progress, which then arrives in onProgressUpdate on the UI thread.
		publishProgress(values);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (context != null) {
			waitingDialog = new ProgressDialog(context);
			waitingDialog.setMessage("กรุณารอสักครู่...");
			waitingDialog.setCancelable(false);
			waitingDialog.show();
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (progressBar != null) {
			// Without isShowPercent the bar keeps whatever indeterminate setting it already has
			// and is only made visible.
			if (isShowPercent) {
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(0);
			}
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		return doInBackgroundImpl(params);
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		super.onProgressUpdate(values);
		// Only the first value counts, and only when it is an Integer; e.g. publishProgresss(42)
		// moves the bar to 42 of 100. Any other Progress type is ignored.
		if (progressBar != null && isShowPercent && values.length > 0 && values[0] instanceof Integer) {
			progressBar.setProgress((Integer) values[0]);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// The indicator is hidden before the result is handed over, so onReceivedResult can show
		// its own dialogs without the waiting dialog in front of them.
		finishLoading();
		if (!isCancelled()) {
			onReceivedResult(result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		finishLoading();
	}

	private void finishLoading() {
		if (waitingDialog != null) {
			// The activity may already be gone; a dialog that cannot be dismissed is left alone.
			try {
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes a second finishLoading call skip the dialog.
			waitingDialog = null;
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
