package tools.taxi.indigo;

import android.app.Application;

/** The tests' application: log entries go to a closed port on this machine, not to the default log host. */
public class LocalLogApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("settings", 0).edit().putString("logUrl", "http://localhost:9/logdata").commit();
    }
}
