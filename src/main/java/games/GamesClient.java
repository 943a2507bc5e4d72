package games;

import android.content.Intent;
import android.os.RemoteException;

import achievements.AchievementBuffer;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.games.PlayGamesService;
import games.internal.service.AchievementsLoadedResult;
import games.internal.service.RequestSummaryResult;
import games.internal.service.RequestsLoadedResult;
import games.internal.service.StatusResult;
import invitations.Invitation;
import invitations.Recipient;
import invitations.Recipients;
import invitations.RequestBuffer;
import invitations.RequestDetails;

/**
 * The games client operations run against: each call asks the Play Games service and sets the
 * operation's result, or fails it with the service's status.
 */
public final class GamesClient implements Api.Client {
    private static final int PAGE_SIZE = 2;

    private static void answer(ResultHolder op, int statusCode, Object result) {
        if (statusCode == PlayGamesService.STATUS_OK) {
            op.setResult(result);
        } else {
            op.setFailedResult(new Status(statusCode));
        }
    }

    public void loadAchievements(ResultHolder op, boolean forceReload) {
        op.setResult(new AchievementsLoadedResult(new Status(CommonStatusCodes.SUCCESS), new AchievementBuffer(PlayGamesService.loadAchievements())));
    }

    /** Unlocks the achievement. */
    public void unlockAchievement(ResultHolder op, String id) {
        int code = PlayGamesService.unlockAchievement(id);
        answer(op, code, new StatusResult(new Status(code)));
    }

    /** Adds steps to an incremental achievement; it unlocks at its total. */
    public void incrementAchievement(ResultHolder op, String id, int numSteps) {
        int code = PlayGamesService.incrementAchievement(id, numSteps);
        answer(op, code, new StatusResult(new Status(code)));
    }

    public void loadInvitations(ResultHolder op, boolean forceReload) {
        op.setResult(new RequestsLoadedResult(new Status(CommonStatusCodes.SUCCESS), new RequestBuffer(PlayGamesService.loadRequests())));
    }

    /**
     * A page starts at the request pageToken names (the first when null) and holds up to two
     * (maxResults when smaller and positive); its identifier is the next page's token.
     */
    public void loadInvitationsPaged(ResultHolder op, String pageToken, boolean forceReload, int maxResults) {
        RequestBuffer requests = new RequestBuffer(PlayGamesService.loadRequests());
        try {
            int start = pageToken == null ? 0 : indexOf(requests, pageToken);
            if (start < 0) {
                op.setFailedResult(new Status(PlayGamesService.STATUS_REQUEST_UNKNOWN));
                return;
            }
            int size = maxResults > 0 ? Math.min(maxResults, PAGE_SIZE) : PAGE_SIZE;
            int count = requests.getCount();
            Invitation first = start < count ? requests.get(start) : null;
            Invitation second = size > 1 && start + 1 < count ? requests.get(start + 1) : null;
            String next = start + size < count ? requests.get(start + size).getId() : null;
            op.setResult(new RequestSummaryResult(new Status(CommonStatusCodes.SUCCESS), first, next, second));
        } finally {
            requests.release();
        }
    }

    /** Succeeds for a request the service holds. */
    public void loadRequestSummary(ResultHolder op, Invitation request, RequestDetails details) {
        RequestBuffer requests = new RequestBuffer(PlayGamesService.loadRequests());
        int code = indexOf(requests, request.getId()) >= 0 ? PlayGamesService.STATUS_OK : PlayGamesService.STATUS_REQUEST_UNKNOWN;
        requests.release();
        answer(op, code, new StatusResult(new Status(code)));
    }

    /** Sends a request to accountName, stored under requestId (a new id when null). */
    public void sendRequest(ResultHolder op, String requestId, String accountName, RequestDetails details, Recipients recipients) {
        StringBuilder names = new StringBuilder();
        for (Recipient recipient : recipients) {
            names.append(names.length() > 0 ? "," : "").append(recipient.getAccountName());
        }
        String id = PlayGamesService.sendRequest(requestId, accountName, names.toString());
        op.setResult(new RequestSummaryResult(new Status(CommonStatusCodes.SUCCESS), new Invitation(id, new Recipient(accountName), recipients), id, null));
    }

    /** Submits a score; a callback, when given, learns the outcome. */
    public void submitScore(ResultHolder callback, String leaderboardId, long score, String scoreTag) throws RemoteException {
        int code = PlayGamesService.submitScore(leaderboardId, score);
        if (callback != null) {
            answer(callback, code, new Status(code));
        }
    }

    public Intent getAchievementsIntent() {
        return PlayGamesService.getAchievementsIntent();
    }

    public Intent getLeaderboardsIntent() {
        return PlayGamesService.getLeaderboardsIntent();
    }

    /** The signed-in player's id. */
    public String fetchCurrentId(boolean forceReload) {
        return PlayGamesService.getPlayerId();
    }

    private static int indexOf(RequestBuffer requests, String id) {
        for (int i = 0; i < requests.getCount(); i++) {
            if (requests.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
