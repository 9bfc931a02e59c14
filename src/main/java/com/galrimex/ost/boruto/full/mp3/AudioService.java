package com.galrimex.ost.boruto.full.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service the playlist screens bind to. It plays the current item of the playlist a
 * screen hands over with setPlaylist, keeping that very object: it moves the list's cursor and
 * writes its playbackState. Commands come through startService (PLAY with TRACK_INDEX, PAUSE, STOP,
 * PREVIOUS, NEXT); screens follow it through the broadcasts and the getters of the bound instance.
 * Remote tracks play from the offline cache of AudioCacheService when downloaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.galrimex.ost.boruto.full.mp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galrimex.ost.boruto.full.mp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galrimex.ost.boruto.full.mp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galrimex.ost.boruto.full.mp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galrimex.ost.boruto.full.mp3.audio.action.NEXT";
    private static final String BROADCAST = "com.galrimex.ost.boruto.full.mp3.broadcast.";
    private static final String EXTRA = "com.galrimex.ost.boruto.full.mp3.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Where the next prepared track starts, ms; used once. */
    public int startPosition;
    /** Cleared by the screens with startPosition whenever they hand over a list; they never set it. */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The asset path, cached file or URL the current item plays from. */
    private String currentSource;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that runs no cache service connects without a binder.
            cacheService = binder != null ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding here keeps the cache service alive as long as this service lives. Until the
        // connection arrives, cacheService is null and remote items play from their URL.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START is only the bind action.
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }

        // Not sticky: a killed service is not recreated by the system until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The list is marked Stopped so that a screen reading it later does not show it as
        // playing.
        releasePlayer();
        unbindService(cacheConnection);

        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }

        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given object; the playback goes on. A list of another source takes over at the
     * next command, so the one it replaces is left marked Stopped.
     */
    public void setPlaylist(Playlist playlist) {
        // Only a list that does not match the held one marks the held one Stopped. The new list's
        // own playbackState is not touched here.
        if (this.playlist != null && !this.playlist.matches(playlist)) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }

        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current item is played from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in the track, ms, or -1 without a loaded track. */
    public int getPosition() {
        // prepared is true only between onPrepared and releasePlayer, so player is non-null
        // whenever it is read here.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track, ms, or -1 without a loaded track and for a live stream. */
    public int getDuration() {
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // A seek before the track is prepared is dropped, not queued; startPosition covers
            // that case.
            player.seekTo(millis);

            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The end of the current track already follows the new mode. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays the track at the index (-1 is track 0); the paused track of this source resumes. */
    private void play(int index) {
        if (playlist != null) {
            // Any negative index becomes 0. An index past the end is passed on to setCurrentIndex
            // as it is.
            playlist.setCurrentIndex(Math.max(index, 0));

            // Playback resumes only when paused on the same source. Another track, or a source
            // that changed because the download finished meanwhile, restarts from the beginning.
            if (state == PlaybackState.Paused && sourceOf(playlist.getCurrentItem()).equals(currentSource)) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                playCurrent();
            }
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Asset names are relative to the playlist folder when one is set; other items are URLs, or
     * the cached file of a downloaded one.
     */
    private String sourceOf(AudioItem item) {
        if (item == null) {
            // Returns an empty string, never null, so callers can compare the result with equals.
            return "";
        }
        else if (item.isAsset()) {
            // For example, folder "music" and url "a.mp3" give "music/a.mp3"; with no folder the
            // result is "a.mp3".
            return playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
        }
        else if (cacheService != null && cacheService.isCached(item.url) && new File(cacheService.getFilePath(item.url)).exists()) {
            return cacheService.getFilePath(item.url);
        }
        else {
            return item.url;
        }
    }

    /**
     * Prepares the item under the list's cursor, which then plays from its start; without one the
     * playback stops and the now-playing text is cleared.
     */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        String source = sourceOf(item);
        // changed is computed before currentSource is overwritten. Replaying the same source, as
        // with repeat of one track, sends no TRACK_CHANGED.
        boolean changed = !source.equals(currentSource);

        // The previous player is released first, so two players never exist at once.
        releasePlayer();
        currentItem = item;
        currentSource = source;
        // Streaming means a non-asset item whose source is still its URL, not a cached copy.
        streaming = item != null && source.equals(item.url) && !item.isAsset();

        if (item == null) {
            setState(PlaybackState.Stopped);
        }
        else {
            setState(PlaybackState.Preparing);
        }

        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

            Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", item != null ? item.title : "");
            broadcast(intent);
        }

        if (item != null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running while the screen is off. It needs the
            // WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            try {
                if (item.isAsset()) {
                    // openFd works only for assets stored uncompressed; a compressed one throws an
                    // IOException and ends in fail().
                    AssetFileDescriptor descriptor = getAssets().openFd(source);

                    try {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    }
                    finally {
                        // The player needs the descriptor only during setDataSource, so it is
                        // closed right after.
                        descriptor.close();
                    }
                }
                else {
                    player.setDataSource(source);
                }

                // Preparing asynchronously keeps network sources off the main thread; onPrepared
                // or onError follows.
                player.prepareAsync();
            }
            catch (IOException e) {
                fail();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;

        // startPosition is consumed by the first track that prepares, whichever track it is.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }

        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The list's cursor moves by its shuffle and repeat modes; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }

        // This also runs when advance left no current item; playCurrent then stops the service.
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    /** Stopped comes first, so the error the screens show after it stays in the title. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);

        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
        broadcast(intent);
    }

    private void releasePlayer() {
        // prepared is cleared first, so the getters stop reading the player before it is released.
        prepared = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the list and tells the screens; the service is in the foreground while
     * playing.
     */
    private void setState(PlaybackState state) {
        this.state = state;

        if (playlist != null) {
            playlist.playbackState = state;
        }

        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (state == PlaybackState.Paused) {
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
        else if (state == PlaybackState.Stopped) {
            stopForeground(true);
            // stopSelf ends the service only once no screen is bound to it.
            stopSelf();
        }

        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // The player type is sent as an ordinal, so the receivers depend on the order of the
        // PlayerType constants.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private Notification buildNotification() {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so this can run on every
            // Playing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(this);
        }

        return builder.setSmallIcon(R.drawable.ic_play).setContentTitle(getNowPlayingText()).setContentText(getString(R.string.app_name)).setOngoing(true).build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
