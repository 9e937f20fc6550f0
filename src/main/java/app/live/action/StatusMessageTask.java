/*
 * Turns a stage number into a UI reaction on the LiveActivity held by owner. Stages 0, 4 and 7
 * post LiveActionTask codes 28, 29 and 26 to mainHandler. Stages 2 and 3 set stopRequested and
 * report "auth". Stages 5, 6, 8 and 9 report fixed error messages through showOnMainThread.
 */
package app.live.action;

import app.live.LiveActionTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Runs one UI action picked by stage. Every path returns Unit.INSTANCE, and owner.activity
 * must be a LiveActivity or the cast throws.
 */
public final class StatusMessageTask implements Function0 {
    /**
     * Fixed at construction; selects the branch that invoke runs each time it is called.
     */
    public final int stage;
    public final ActivityHolder owner;

    public StatusMessageTask(ActivityHolder holder, int i) {
        this.stage = i;
        this.owner = holder;
    }

    /**
     * Always builds a stage-7 task, which posts action 26.
     */
    public StatusMessageTask(ActivityHolder holder, String message) {
        this.stage = 7;
        this.owner = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.stage) {
            case 0:
                // owner.activity is read at invoke time, so the holder can have its activity set
                // after the task is built.
                LiveActivity liveActivity = (LiveActivity) this.owner.activity;
                // Posting defers the action to the handler's thread instead of running it inside
                // invoke.
                liveActivity.mainHandler.post(new LiveActionTask(liveActivity, 28));
                return Unit.INSTANCE;
            case 1:
                // Its only effect is dereferencing owner.activity, which throws
                // NullPointerException when that is null; nothing is shown.
                this.owner.activity.getClass();
                return Unit.INSTANCE;
            case 2:
                LiveActivity liveActivity2 = (LiveActivity) this.owner.activity;
                // stopRequested is set before the report, the same as in stage 3.
                liveActivity2.stopRequested = true;
                // showOnMainThread receives the literal "auth" rather than a sentence.
                liveActivity2.showOnMainThread("auth");
                return Unit.INSTANCE;
            case 3:
                LiveActivity liveActivity3 = (LiveActivity) this.owner.activity;
                liveActivity3.stopRequested = true;
                liveActivity3.showOnMainThread("auth");
                return Unit.INSTANCE;
            case 4:
                LiveActivity liveActivity4 = (LiveActivity) this.owner.activity;
                // Same posting pattern as stage 0, with action code 29.
                liveActivity4.mainHandler.post(new LiveActionTask(liveActivity4, 29));
                return Unit.INSTANCE;
            case 5:
                ((LiveActivity) this.owner.activity).showOnMainThread("No response from server");
                return Unit.INSTANCE;
            case 6:
                ((LiveActivity) this.owner.activity).showOnMainThread("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return Unit.INSTANCE;
            case 7:
                LiveActivity liveActivity5 = (LiveActivity) this.owner.activity;
                liveActivity5.mainHandler.post(new LiveActionTask(liveActivity5, 26));
                return Unit.INSTANCE;
            case 8:
                ((LiveActivity) this.owner.activity).showOnMainThread("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return Unit.INSTANCE;
            case 9:
                ((LiveActivity) this.owner.activity).showOnMainThread("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return Unit.INSTANCE;
            // Any stage not listed, including negative ones, reports the handshake failure.
            default:
                ((LiveActivity) this.owner.activity).showOnMainThread("Handshake failed");
                return Unit.INSTANCE;
        }
    }
}
