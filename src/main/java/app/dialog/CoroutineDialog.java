/*
 * Makes a SizedDialog a main-thread coroutine scope, one MainScope per instance; work launched
 * through getCoroutineContext is cancelled along with the scope's job in dismiss.
 */
package app.dialog;

import android.content.Context;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;

public class CoroutineDialog extends SizedDialog implements CoroutineScope {

	private final CoroutineScope scope;

	public CoroutineDialog(Context context, int contentHeight, int theme) {
		super(context, contentHeight, theme);

		scope = CoroutineScopeKt.MainScope();
	}

	@Override
	public CoroutineContext getCoroutineContext() {
		return scope.getCoroutineContext();
	}

	// Cancels the scope's job once the dialog is gone.
	@Override
	public void dismiss() {
		super.dismiss();

		final Job job = getCoroutineContext().get(Job.Key);
		if (job != null) {
			// The cast selects the cancel overload that takes a CancellationException; passing
			// null cancels the job without a custom cause.
			job.cancel((CancellationException) null);
		}
	}
}
