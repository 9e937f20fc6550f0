package app.live;

import callbacks.FormStep;
import F0.W_2;
import forms.FormPresenter;
import tasks.TextUpdateTask;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveFormTask implements FormStep {
  public final LiveActivity activity;
  public final W_2 form;
  public final TextUpdateTask callback;
  public final boolean[] flags;

  public LiveFormTask(LiveActivity act, W_2 f, TextUpdateTask task, boolean[] states) {
    activity = act;
    form = f;
    callback = task;
    flags = states;
  }

  @Override
  public final void run() {
    LiveActivity activity = this.activity;
    TextUpdateTask callback = this.callback;
    boolean[] flags = this.flags;
    FormPresenter.present(activity, form, callback, flags);
  }
}
