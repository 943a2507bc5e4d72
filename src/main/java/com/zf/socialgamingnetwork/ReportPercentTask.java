/*
 * Background job that loads the achievement list and hands it to a PercentLoadListener, which
 * reads this task's fields to apply one percent report.
 */
package com.zf.socialgamingnetwork;

import games.GameServices;
import logging.Logger;

class ReportPercentTask implements Runnable
{
	final ZGooglePlayServices	services;
	/**
	 * achievementId is the value read from the string resource and used as the Play Games id;
	 * achievementName is the short name that keys the local cache.
	 */
	final String				achievementId;
	/**
	 * Requested completion in percent; for a type-0 achievement, only a value above 99.9 unlocks
	 * it.
	 */
	final double				percent;
	final String				achievementName;

	ReportPercentTask(	final ZGooglePlayServices	aServices,
						final String				aAchievementId,
						final double				aPercent,
						final String				aAchievementName )
	{
		services = aServices;
		achievementId = aAchievementId;
		percent = aPercent;
		achievementName = aAchievementName;
	}

	@Override
	public void run()
	{
		try
		{
			PercentLoadListener listener = new PercentLoadListener( this );
			GameServices.achievements.loadAchievements( services.getApiClient(), false ).setResultCallback( listener );
		}
		catch ( Exception e )
		{
			Logger.error( ZGooglePlayServices.TAG, "Failed to reportAchievementPercent" );
		}
	}
}
