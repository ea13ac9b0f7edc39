/*
 * Singleton created on first use that turns calendar requests into GetUpcomingShowsJob work on the
 * application's JobManager. It must first be obtained after App.onCreate has configured that
 * manager.
 */
package com.valrilin.Domain;

import com.valrilin.Domain.Jobs.GetUpcomingShowsJob;
import com.path.android.jobqueue.JobManager;

public class TraktController {

    private static TraktController instance;
    private JobManager jobManager;

    private TraktController(){
        jobManager = App.getInstance().getJobManager();
    }

    public static TraktController getInstance(){
        if (instance == null)
            instance = new TraktController();
        return instance;
    }

    public void getUpcomingShows(String startDate, int period){
        jobManager.addJob(new GetUpcomingShowsJob(startDate, period));
    }

}
