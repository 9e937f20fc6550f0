/*
 * A single FormStep that presents the form through FormPresenter with the activity, form, callback
 * and flags fixed at construction. LiveFormLauncher hands it to both the success and error paths
 * of form loading.
 */
package app.live;

import callbacks.FormStep;
import consent.LiveForm;
import forms.FormPresenter;
import tasks.TextUpdateTask;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveFormTask implements FormStep {
  public final LiveActivity activity;
  public final LiveForm form;
  public final TextUpdateTask callback;
  public final boolean[] flags;

  public LiveFormTask(LiveActivity act, LiveForm f, TextUpdateTask task, boolean[] states) {
    activity = act;
    form = f;
    callback = task;
    flags = states;
  }

  @Override
  public final void run() {
    FormPresenter.present(activity, form, callback, flags);
  }
}
