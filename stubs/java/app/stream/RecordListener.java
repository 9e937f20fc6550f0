// Stand-in for the streaming engine's MP4 recorder status listener.
package app.stream;

public interface RecordListener {
    /** 1 STARTED, 2 STOPPED, 3 RECORDING, 4 PAUSED, 5 RESUMED. */
    void onRecordStatus(int status);
}
