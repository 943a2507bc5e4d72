/*
 * Finishes a percent-based achievement report using a freshly loaded achievement list. It finds
 * the entry whose id matches the task's achievementId and then unlocks it, increments it, or only
 * records it locally. Server calls reuse the owning service's loadAchievementsCallback, so a
 * successful unlock or increment triggers a full reload of the cache.
 */
package com.zf.socialgamingnetwork;

import com.google.android.gms.common.api.CommonStatusCodes;

import achievements.AchievementEntry;
import achievements.AchievementBuffer;
import achievements.AchievementsApi;
import callback.ResultListener;
import games.GameServices;
import logging.Logger;

class PercentLoadListener implements ResultListener<AchievementsApi.LoadResult >
{
	final ReportPercentTask reportTask;

	PercentLoadListener( final ReportPercentTask aTask )
	{
		reportTask = aTask;
	}

	@Override
	public void onResult( final AchievementsApi.LoadResult  result )
	{
		try
		{
			// A failed load ends the report silently, with no local update.
			if ( result.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS )
				return;

	        AchievementBuffer achievements = result.getAchievements();
			for ( AchievementEntry achievement : achievements )
			{
				if ( !achievement.getId().equals( reportTask.achievementId ) )
					continue;

				// The code treats state 0 as already unlocked, so it only refreshes the local
				// entry and makes no server call.
				if ( achievement.getState() == 0 )
				{
					reportTask.services.updateAchievement( new ZAchievement( reportTask.achievementName, true, 1.0f ) );
					break;
				}

				if ( achievement.getType() == 0 )
				{
					// A type-0 achievement has no steps and can only be unlocked, so any request
					// at or below 99.9 percent is only logged.
					if ( reportTask.percent > 99.9 )
					{
						GameServices.achievements.unlock( reportTask.services.getApiClient(), reportTask.achievementId ).setResultCallback( reportTask.services.loadAchievementsCallback );
						Logger.debug( ZGooglePlayServices.TAG, "unlocking achievement " + reportTask.achievementId );
					}
					else
						Logger.debug( ZGooglePlayServices.TAG, "standard achievement " + reportTask.achievementId + " can not be unlocked by " + Double.toString( reportTask.percent ) + " percent" );

					break;
				}

				double	current			= achievement.getCurrentSteps();
				double	total			= achievement.getTotalSteps();
				double	percentRaw		= current * 100.0 / total;
				// Worked example: 30 of 200 steps is 15 percent, and a request for 40 percent
				// gives (40 - 15) * 200 / 100 = 50 steps to increment. A request at or below the
				// current percentage makes no server call and only stores the current steps
				// locally.
				if ( percentRaw < reportTask.percent )
				{
					// convert the missing percentage into steps
					total = reportTask.percent - percentRaw;
					total *= achievement.getTotalSteps();
					total /= 100.0;

					long	progress = Math.round( total );
					// Rounding gives 0 when the gap is under half a step, and then nothing is
					// sent.
					if ( progress > 0 )
					{
						Logger.debug( ZGooglePlayServices.TAG, "updating achievement " + reportTask.achievementId + " (" + Double.toString( current ) + " steps) by " + Double.toString( progress ) + "steps" );
						GameServices.achievements.increment( reportTask.services.getApiClient(), reportTask.achievementId, (int)progress ).setResultCallback( reportTask.services.loadAchievementsCallback );
					}
				}
				else
					reportTask.services.updateAchievement( new ZAchievement( reportTask.achievementName, false, (int)current ) );

				break;
			}

			achievements.release();
		}
		catch ( Exception e )
		{
			Logger.error( ZGooglePlayServices.TAG, "Failed to reportAchievementPercent" );
		}
	}
}
