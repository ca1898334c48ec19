/*
 * Background thread that fetches, for each leaderboard period the stats screen lists, the top
 * public score and the player's own score, rank and times from Google Play Games. It writes them
 * into the activity's periodResults. Each request is awaited in turn, so the thread must not run
 * on the main thread. It then sets the activity's signedIn flag from the comparison below and
 * posts a MiscTask to the UI thread.
 */
package app.scoring;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.LeaderboardsClient.LeaderboardScores;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calnozo.kingsolo.score.StatsActivity;

import app.anim.AchievementSync;
import app.anim.PeriodResult;
import app.game.MiscTask;

public final class LeaderboardLoader extends Thread {
	public final int leaderboardIndex;
	public final long localTotal;
	public final boolean allowStale;
	public final boolean forceRefresh;
	public final StatsActivity activity;
	
	public LeaderboardLoader(	StatsActivity activity,
									int leaderboardIndex,
									long localTotal,
									boolean allowStale,
									boolean forceRefresh) {
		super();
		this.activity = activity;
		this.leaderboardIndex = leaderboardIndex;
		this.localTotal = localTotal;
		this.allowStale = allowStale;
		this.forceRefresh = forceRefresh;
		}
	
	@Override
	public final void run() {
		StatsActivity activity = this.activity;
		for (int i=0; i<StatsActivity.pversLength; i++) {
			PeriodResult result = activity.periodResults[i];
			AchievementSync signInState = activity.signInState;
			int timeSpan = StatsActivity.periodValues[i];
			boolean allowStale = this.allowStale;
			// The same leaderboard id is used for every period; when it is null the period is
			// skipped and its result keeps its earlier values.
			String leaderboardId = AchievementSync.achievementIdAt(this.leaderboardIndex);
			if (leaderboardId != null) {
				LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(signInState.activity);
				try {
					// Asks for only one top score per period.
					Task<AnnotatedData<LeaderboardScores>> task =
						leaderboardsClient.loadTopScores(leaderboardId,
																			timeSpan,
																			LeaderboardVariant.COLLECTION_PUBLIC,
																			1,
																			allowStale);
					Tasks.await(task);
					if (task.isSuccessful()) {
						AnnotatedData<LeaderboardScores> topBuffer = task.getResult(Exception.class);
						if (topBuffer != null) {
							// Data is used when the request did not allow stale data, or when the
							// data returned is fresh.
							if (!allowStale || !topBuffer.isStale()) {
								LeaderboardScores topScores = topBuffer.get();
								LeaderboardScoreBuffer scoreBuffer = topScores.getScores();
								if (scoreBuffer.getCount() > 0) {
									LeaderboardScore score = scoreBuffer.get(0);
									result.topScore = score.getRawScore();
									result.topScoreTime = score.getTimestampMillis();
									}
								// The buffers are released once their values have been copied into
								// plain fields.
								scoreBuffer.release();
								topScores.release();
								}
							}
						}
					}
				catch (Exception e) {
					}
				// A failed top-score request is swallowed, so the own-score request for the same
				// period still runs.
				try {
					Task<AnnotatedData<LeaderboardScore>> task =
						leaderboardsClient.loadCurrentPlayerLeaderboardScore(	leaderboardId,
																								timeSpan,
																								LeaderboardVariant.COLLECTION_PUBLIC);
					
					Tasks.await(task);
					if (task.isSuccessful()) {
						AnnotatedData<LeaderboardScore> myScoreBuffer = task.getResult(Exception.class);
						if (myScoreBuffer !=null) {
							if (!allowStale || !myScoreBuffer.isStale()) {
								LeaderboardScore myScore = myScoreBuffer.get();
								if (myScore != null) {
									result.ownScore = myScore.getRawScore();
									result.ownScoreTime = myScore.getTimestampMillis();
									result.ownRank = myScore.getRank();
									}
								}
							}
						}
					}
				catch (Exception e) {
					}
				}
			}
		// signedIn (a submit is due) becomes true only when some period has no player score or one
		// below localTotal; a localTotal of zero or less always leaves it false.
		activity.signedIn = false;
		if (this.localTotal > 0) {
			// For example, a localTotal of 500 against an own score of 400 in any period sets the
			// flag.
			for (int i = StatsActivity.pversLength; --i >= 0; ) {
				if (this.localTotal > activity.periodResults[i].ownScore) {
					activity.signedIn = true;
					break;
					}
				}
			}
		// Results are shown on the UI thread, since views cannot be touched from this thread.
		activity.runOnUiThread(new MiscTask(8, this));
		}

	} // LeaderboardLoader
