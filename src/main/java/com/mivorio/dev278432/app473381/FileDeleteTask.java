package com.mivorio.dev278432.app473381;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread, then tells its callback whether all went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Told on the main thread when the files are deleted, or could not all be. */
	interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= still tries every file after one fails; delete also returns false for a file that
			// is already gone. With no paths the result is true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
