package app.live.action;

import app.core.UnitValue;
import app.live.LiveActionTask;
import app.task.Task;
import tr.com.qualavik.cutcut.live.LiveActivity;

/**
 * Runs one UI action picked by stage. Every path returns UnitValue.INSTANCE, and owner.activity
 * must be a LiveActivity or the cast throws.
 */
public final class StatusMessageTask implements Task {
    public final int stage;
    public final ActivityHolder owner;

    public StatusMessageTask(ActivityHolder holder, int i) {
        this.stage = i;
        this.owner = holder;
    }

    /**
     * The message is not stored; this constructor always selects stage 7.
     */
    public StatusMessageTask(ActivityHolder holder, String message) {
        this.stage = 7;
        this.owner = holder;
    }

    @Override
    public final Object execute() {
        switch (this.stage) {
            case 0:
                LiveActivity liveActivity = (LiveActivity) this.owner.activity;
                // Posting defers the action to the handler's thread instead of running it inside
                // execute.
                liveActivity.handler.post(new LiveActionTask(liveActivity, 28));
                return UnitValue.INSTANCE;
            case 1:
                // The only effect is the dereference, which throws NullPointerException when
                // activity is null.
                this.owner.activity.getClass();
                return UnitValue.INSTANCE;
            case 2:
                LiveActivity liveActivity2 = (LiveActivity) this.owner.activity;
                // authFailed is set before the toast, the same as in stage 3.
                liveActivity2.authFailed = true;
                liveActivity2.showToast("auth");
                return UnitValue.INSTANCE;
            case 3:
                LiveActivity liveActivity3 = (LiveActivity) this.owner.activity;
                liveActivity3.authFailed = true;
                liveActivity3.showToast("auth");
                return UnitValue.INSTANCE;
            case 4:
                LiveActivity liveActivity4 = (LiveActivity) this.owner.activity;
                liveActivity4.handler.post(new LiveActionTask(liveActivity4, 29));
                return UnitValue.INSTANCE;
            case 5:
                ((LiveActivity) this.owner.activity).showToast("No response from server");
                return UnitValue.INSTANCE;
            case 6:
                ((LiveActivity) this.owner.activity).showToast("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return UnitValue.INSTANCE;
            case 7:
                LiveActivity liveActivity5 = (LiveActivity) this.owner.activity;
                liveActivity5.handler.post(new LiveActionTask(liveActivity5, 26));
                return UnitValue.INSTANCE;
            case 8:
                ((LiveActivity) this.owner.activity).showToast("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return UnitValue.INSTANCE;
            case 9:
                ((LiveActivity) this.owner.activity).showToast("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return UnitValue.INSTANCE;
            // Any stage not listed, including negative ones, shows the handshake toast.
            default:
                ((LiveActivity) this.owner.activity).showToast("Handshake failed");
                return UnitValue.INSTANCE;
        }
    }
}
