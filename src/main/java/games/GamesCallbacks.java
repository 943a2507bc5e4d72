/*
 * Declares a Binder-style callback interface (it extends IInterface) through which a games service
 * hands back the outcome of requests, one method per kind of reply. Most methods deliver a
 * DataHolder of loaded rows. Others pass an integer status code, alone or with a Bundle, String,
 * flag or OperationResult, and a few pass a Status, CommitInfo or SnapshotContents. The interface
 * fixes no order among calls; implementations decide what each reply means.
 */
package games;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import commit.CommitInfo;
import result.OperationResult;
import snapshot.SnapshotContents;

/**
 * Every method returns void, so data flows only one way, into the implementation.
 */
public interface GamesCallbacks extends IInterface {
    void onAchievementsLoaded(DataHolder dataHolder);

    void onAvatarsLoaded(DataHolder dataHolder);

    void onBadgesLoaded(DataHolder dataHolder);

    /**
     * The onBundle* methods share one shape, a status code followed by a Bundle, and differ only
     * in which event they report.
     */
    void onBundleAvailable(int statusCode, Bundle bundle);

    void onBundleChanged(int statusCode, Bundle bundle);

    void onBundleCompleted(int statusCode, Bundle bundle);

    void onBundleReady(int statusCode, Bundle bundle);

    void onBundleResult(int statusCode, Bundle bundle);

    void onBundleSent(int statusCode, Bundle bundle);

    void onBundleUpdated(int statusCode, Bundle bundle);

    void onCategoriesLoaded(DataHolder dataHolder);

    void onClustersLoaded(DataHolder dataHolder);

    void onClaimsLoaded(DataHolder dataHolder);

    void onCodeReceived(int statusCode);

    void onCollectionLoaded(DataHolder dataHolder);

    /**
     * Takes no arguments, so it can signal only that something finished, not how it went.
     */
    void onCompleted();

    /**
     * Carries two separate DataHolders in a single call.
     */
    void onDataPairLoaded(DataHolder dataHolder, DataHolder otherDataHolder);

    void onDataWithCallbackLoaded(DataHolder dataHolder, SnapshotContents contents);

    void onDefinitionsLoaded(DataHolder dataHolder);

    void onEventCounted(int statusCode, int code, String value);

    void onEventsLoaded(DataHolder dataHolder);

    void onExtrasLoaded(DataHolder dataHolder);

    /**
     * Pairs the rows with a String array, as onFilteredRecordsLoaded, onOwnedDataLoaded,
     * onRoomDataLoaded, onShareInfoLoaded and onArrayDataLoaded also do.
     */
    void onFilteredDataLoaded(DataHolder dataHolder, String[] values);

    void onFilteredRecordsLoaded(DataHolder dataHolder, String[] values);

    void onFriendsLoaded(DataHolder dataHolder);

    void onGamesLoaded(DataHolder dataHolder);

    void onGameLoaded(DataHolder dataHolder);

    void onGiftsLoaded(DataHolder dataHolder);

    void onGroupsLoaded(DataHolder dataHolder);

    void onInboxLoaded(DataHolder dataHolder);

    /**
     * The onInt* methods report only an integer status, except onIntWithResult, which adds an
     * OperationResult.
     */
    void onIntAcknowledged(int statusCode);

    void onIntCompleted(int statusCode);

    void onIntNotified(int statusCode);

    void onIntWithResult(int statusCode, OperationResult result);

    void onIntReceived(int statusCode);

    void onInstancesLoaded(DataHolder dataHolder);

    void onInvitesLoaded(DataHolder dataHolder);

    void onInvitationsLoaded(DataHolder dataHolder);

    void onInvitationReceived(int statusCode, String value, boolean flag);

    void onLeaderboardsLoaded(DataHolder dataHolder);

    void onLeaveRoom(int statusCode);

    void onLevelsLoaded(DataHolder dataHolder);

    void onMatchRemoved(int statusCode);

    void onMatchesLoaded(DataHolder dataHolder);

    void onMetadataLoaded(DataHolder dataHolder);

    void onMilestonesLoaded(DataHolder dataHolder);

    void onMembersLoaded(DataHolder dataHolder);

    /**
     * Receives an array of DataHolders, so one call can carry any number of result sets.
     */
    void onMultipleDataLoaded(DataHolder[] dataHolders);

    void onNotificationsLoaded(DataHolder dataHolder);

    void onOffersLoaded(DataHolder dataHolder);

    void onOwnedDataLoaded(DataHolder dataHolder, String[] values);

    void onPlayedLoaded(DataHolder dataHolder);

    void onPlayerStatsLoaded(DataHolder dataHolder);

    void onPlayersLoaded(DataHolder dataHolder);

    void onPresenceLoaded(DataHolder dataHolder);

    void onProfilesLoaded(DataHolder dataHolder);

    void onProgressLoaded(DataHolder dataHolder);

    void onQuestsLoaded(DataHolder dataHolder);

    void onRecordsLoaded(DataHolder dataHolder);

    void onRequestsLoaded(DataHolder dataHolder);

    void onRewardsLoaded(DataHolder dataHolder);

    void onRoomCreated(int statusCode, String value);

    void onRoomDataLoaded(DataHolder dataHolder, String[] values);

    void onRoomJoined(int statusCode);

    void onRoomStatusChanged(int statusCode, boolean flag);

    void onRoomsLoaded(DataHolder dataHolder);

    void onRoomsSynced(DataHolder dataHolder);

    void onScoresLoaded(DataHolder dataHolder);

    void onSessionsLoaded(DataHolder dataHolder);

    void onShareInfoLoaded(DataHolder dataHolder, String[] values);

    void onSlotsCreated(DataHolder dataHolder);

    void onSlotsLoaded(DataHolder dataHolder);

    /**
     * Reports a snapshot commit through a CommitInfo rather than a DataHolder.
     */
    void onSnapshotCommitted(CommitInfo commitInfo);

    void onSnapshotAdded(DataHolder dataHolder);

    void onSnapshotsLoaded(DataHolder dataHolder);

    /**
     * Passes a DataHolder, an id and three SnapshotContents together in one call.
     */
    void onSnapshotsOpened(DataHolder dataHolder, String id, SnapshotContents first, SnapshotContents second, SnapshotContents third);

    void onStatsLoaded(DataHolder dataHolder);

    /**
     * The only callback that takes a full Status object instead of a bare int code.
     */
    void onStatusReceived(Status status);

    void onStringCompleted(int statusCode, String value);

    void onStringNotified(int statusCode, String value);

    /**
     * onStringReceived, onStringResultReceived, onStringSaved, onStringAcknowledged and
     * onStringUpdated take only a String; the other onString* methods also take a status code.
     */
    void onStringReceived(String value);

    void onStringResultReceived(String value);

    void onStringResult(int statusCode, String value);

    void onStringSaved(String value);

    void onStringAcknowledged(String value);

    void onStringStored(int statusCode, String value);

    void onStringUpdated(String value);

    void onTournamentsLoaded(DataHolder dataHolder);

    void onTurnsLoaded(DataHolder dataHolder);

    void onVideosLoaded(DataHolder dataHolder);

    void onParticipantsLoaded(DataHolder dataHolder);

    void onArrayDataLoaded(DataHolder dataHolder, String[] values);

    void onDataLoaded(DataHolder dataHolder);

    void onEntitiesLoaded(DataHolder dataHolder);
}
