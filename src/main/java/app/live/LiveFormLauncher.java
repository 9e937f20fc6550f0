/*
 * Callbacks that lead to presenting a live form. onSkipped presents it at once. onStart presents
 * it directly when the component's form is already ready. Otherwise it assembles a form loader
 * from the component's providers and loads it. The success and error handlers both wrap the same
 * LiveFormTask, so the form is presented either way.
 */
package app.live;

import callbacks.FormCallback;
import callbacks.FormListener;
import consent.FormBuilder;
import consent.FormComponent;
import consent.FormError;
import consent.FormLoader;
import consent.FormLogger;
import consent.FormModule;
import consent.FormRegistry;
import consent.FormSession;
import consent.FormSettings;
import consent.FormSupplier;
import consent.Lazy;
import consent.LiveForm;
import forms.FormPresenter;
import queue.QueueLogSink;
import support.ActivityHolder;
import support.SceneNotifier;
import tasks.TextUpdateTask;
import tr.com.qualavik.cutcut.live.LiveActivity;

public final class LiveFormLauncher implements FormCallback, FormListener {
  public final LiveActivity activity;
  public final LiveForm form;
  public final TextUpdateTask callback;
  public final boolean[] flags;

  public LiveFormLauncher(LiveActivity act, LiveForm liveForm, TextUpdateTask task, boolean[] states) {
    activity = act;
    form = liveForm;
    callback = task;
    flags = states;
  }

  @Override
  public final void onSkipped() {
    FormPresenter.present(activity, form, callback, flags);
  }

  @Override
  public final void onStart() {
    LiveFormTask next = new LiveFormTask(activity, this.form, callback, flags);

    // The form from the component is checked, but next presents the form given to this launcher.
    if (((LiveForm) FormComponent.from(activity).formProvider.get()).isReady()) {
      next.run();
    } else {
      FormRegistry registry = (FormRegistry) FormComponent.from(activity).registryProvider.get();
      FormLogger.checkThread();
      QueueLogSink onSuccess = new QueueLogSink(2, activity, next);
      ActivityHolder onError = new ActivityHolder(next);

      FormLogger.checkThread();
      FormBuilder builder = (FormBuilder) registry.builderRef.get();
      // With no builder, the error handler receives FormError code 3 and the flow still continues
      // through next.
      if (builder == null) {
        FormError noAvailableForm = new FormError("No available form can be built.", 3);
        onError.accept(noAvailableForm.build());
      } else {
        FormModule module = (FormModule) registry.moduleProvider.get();
        FormComponent component = module.component;
        ActivityHolder holder = component.appHolder;
        Lazy supplier = Lazy.of(new FormSupplier(holder, 1));
        ActivityHolder builderHolder = new ActivityHolder(builder);
        // Created empty before the session that takes it, and filled with the loader built
        // afterwards from that session, so the two can refer to each other.
        SceneNotifier loaderRef = new SceneNotifier(4);
        ActivityHolder appHolder = component.appHolder;
        Lazy executor = component.executorProvider;
        FormSettings settings = component.settings;
        Lazy handler = component.handlerProvider;
        FormSession session = new FormSession(appHolder, supplier, executor, settings, loaderRef, handler);
        QueueLogSink showTask = new QueueLogSink(3, supplier, session);
        Lazy view = component.viewProvider;
        Lazy loader = Lazy.of(new FormSession(appHolder, view, supplier, handler, builderHolder, showTask));
        // The delegate may be set only once; a second assignment throws IllegalStateException.
        if (loaderRef.delegate != null) {
          throw new IllegalStateException();
        }
        loaderRef.delegate = loader;
        ((FormLoader) loaderRef.get()).load(onSuccess, onError);
      }
    }
  }
}
