package app.replication2;

import com.couchbase.lite.Database;

import app.actions.ReplicationNotifier;

/**
 * Waits until no first-run data pull is pending, then starts reindexing and the completion steps.
 */
class FirstRunPullTask implements Runnable
{
	final ReplicationSetup manager;
	final app.replication.ReplicationManager replicator;
	final String replicatorName;
	final Database database;

	FirstRunPullTask(ReplicationSetup manager, app.replication.ReplicationManager replicator, String replicatorName, Database database)
	{
		this.manager = manager;
		this.replicator = replicator;
		this.replicatorName = replicatorName;
		this.database = database;
	}
	
	@Override
	public void run()
	{
		// wait until no first-run data pull is still active or failed
		while (!ReplicationSetup.isNoPendingFirstRun(manager))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// The wait has no time limit; an interrupt ends the task without further steps.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}
		
		ReplicationNotifier.broadcastFirstRunProgress(true);

		try
		{
			// Fixed one-second pause between the progress broadcast and the reindexing broadcast.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		ReplicationSetup.startReindexing();
		
		Thread task = new Thread(new FirstRunCompletionTask(this));
		task.start();
	}


}
