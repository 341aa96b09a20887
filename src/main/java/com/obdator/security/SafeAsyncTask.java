/*
 * Wraps an AsyncTask by composition so subclasses override plain protected hooks instead of
 * extending AsyncTask. The private inner task forwards each lifecycle callback to its owner, and
 * publishProgress reaches the protected AsyncTask method through publishProgressExposed. Each
 * instance owns one inner task, created in the constructor.
 */
package com.obdator.security;

import android.os.AsyncTask;

public abstract class SafeAsyncTask<Params, Progress, Result> {
	private static class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		private final SafeAsyncTask<Params, Progress, Result> m_owner;

		public MyAsyncTask(SafeAsyncTask<Params, Progress, Result> owner) {
			m_owner = owner;
		}

		@Override
		protected Result doInBackground(Params... params) {
			return m_owner.doInBackground(params);
		}

		@Override
		protected void onCancelled() {
			m_owner.onCancelled();
		}

		@Override
		protected void onPostExecute(Result result) {
			// Exceptions from the owner's result and progress hooks are caught and dropped here,
			// so they do not propagate out of the callback.
			try {
			m_owner.onPostExecute(result);
			} catch	( Exception e ) { }
		}

		@Override
		protected void onPreExecute() {
			m_owner.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			try {
			m_owner.onProgressUpdate(values);
			} catch	( Exception e ) { }
		}

		public final void publishProgressExposed(Progress... values) {
			publishProgress(values);
		}
	}

	private final MyAsyncTask<Params, Progress, Result> m_task;

	public SafeAsyncTask() {
		m_task = new MyAsyncTask<Params, Progress, Result>(this);
	}

	protected abstract Result doInBackground(Params... params);
	
	/**
	 * Cancels with interruption only while RUNNING; a pending or finished task is left alone.
	 */
	protected final void cancelIfRunning() {
		if (m_task.getStatus() == AsyncTask.Status.RUNNING) {
			m_task.cancel(true);
		}
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return m_task.execute(params);
	}

	protected void onCancelled() { }

	protected void onPostExecute(Result result) { }

	protected void onPreExecute() { }

	protected void onProgressUpdate(Progress... values) { }

	protected final void publishProgress(Progress... values) {
		m_task.publishProgressExposed(values);
	}
}
