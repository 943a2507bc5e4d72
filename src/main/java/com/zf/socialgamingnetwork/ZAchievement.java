package com.zf.socialgamingnetwork;

/**
 * One achievement as the engine sees it: its name in the strings, whether it is unlocked and its
 * progress.
 */
public class ZAchievement
{
	private final String	name;
	private final boolean	unlocked;
	private final float		progress;

	public ZAchievement( String aName, boolean aUnlocked, float aProgress )
	{
		name = aName;
		unlocked = aUnlocked;
		progress = aProgress;
	}

	public String getName()
	{
		return name;
	}

	public boolean isUnlocked()
	{
		return unlocked;
	}
}
