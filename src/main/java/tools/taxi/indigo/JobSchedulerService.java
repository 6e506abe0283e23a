/*
 * Job handler that, whenever the scheduled job runs, starts MyIndigoService with the task restart.
 */
package tools.taxi.indigo;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class JobSchedulerService extends JobService {
    final String className = this.getClass().getName();
    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context c = this.getApplicationContext();
        // From Android O on, a start from the background must use startForegroundService, after
        // which the started service has to call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.startForegroundService(new Intent(c, MyIndigoService.class).putExtra("task", "restart"));
        } else {
            c.startService(new Intent(c, MyIndigoService.class).putExtra("task", "restart"));
        }
        // The work is done once the service is started, so the job is not kept running.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
