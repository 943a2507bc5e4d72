/*
 * Exposes one shared implementation each of the achievements, leaderboards, players and
 * invitations APIs as static final fields created at class load. The private constructor keeps the
 * class from being instantiated.
 */
package games;

import achievements.AchievementsApi;
import api.GamesSession;
import games.internal.service.AchievementsImpl;
import games.internal.service.GamesSessionImpl;
import games.internal.service.InvitationsImpl;
import games.internal.service.LeaderboardsImpl;
import invitations.InvitationsApi;
import leaderboards.LeaderboardsApi;

/**
 * The games APIs, each run against a GoogleApiClient.
 */
public final class GameServices {
    public static final AchievementsApi achievements = new AchievementsImpl();
    public static final LeaderboardsApi leaderboards = new LeaderboardsImpl();
    public static final GamesSession players = new GamesSessionImpl();
    public static final InvitationsApi invitations = new InvitationsImpl();

    private GameServices() {
    }
}
