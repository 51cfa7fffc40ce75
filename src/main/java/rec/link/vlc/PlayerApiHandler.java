/*
 * Serves calls arriving on a Flutter message channel for a player plugin. Each instance is fixed
 * to one operation code, and onMessage uses that code to pick a branch. A branch reads positional
 * arguments from the incoming list and then acts on RecLinkVlcPlayerPlugin: it may call the plugin
 * directly, or go through the plugin's shared players or transcodeJobs maps. Every branch answers
 * exactly once, either with a one-element list holding the result or null, or with whatever
 * util.ErrorWrapper.wrapError builds from a Throwable raised inside its try block.
 */
package rec.link.vlc;

import android.util.LongSparseArray;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;

/**
 * Pairs the plugin to act on with the operation code that selects the onMessage branch; both are
 * final, so one handler always performs the same operation.
 */
public final class PlayerApiHandler implements BasicMessageChannel.MessageHandler {
  public final int operation;
  public final RecLinkVlcPlayerPlugin api;

  public PlayerApiHandler(RecLinkVlcPlayerPlugin api, int operation) {
    this.operation = operation;
    this.api = api;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Codes 0 to 9 have explicit cases; every other value, including negative ones, reaches
    // default and is handled as a transcode-job cancel.
    switch (operation) {
      case 0:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          // The argument casts run before the try block, so their exceptions propagate out of onMessage
          // and are not wrapped into a reply.
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);

          try {
            // The createPlayer result becomes the single element of a successful reply.
            wrapped.add(0, plugin.createPlayer(playerId));
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 1:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          PlayerConfig config = (PlayerConfig) args.get(0);

          try {
            plugin.openPlayer(config);
            // Commands without a result still add null, so every successful reply is a one-element
            // list.
            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 2:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);

          try {
            // The session is looked up in the plugin's players map directly rather than through
            // getPlayer, so an unknown id is a no-op that still replies with success.
            LongSparseArray players = plugin.players;
            PlayerSession session = (PlayerSession)
                players.get(
                    playerId.longValue());
            if (session != null) {
              // Removal comes before dispose, so the id no longer maps to the session even if
              // dispose throws and the error is wrapped.
              players.remove(playerId);
              session.dispose();
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 3:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);

          try {
            // Any exception getPlayer raises for the id is caught below and sent back through
            // wrapError like any other failure.
            PlayerSession session = plugin.getPlayer(playerId);
            MediaPlayer mediaPlayer = session.mediaPlayer;
            // Play is issued only when not already playing, so repeated play calls have no further
            // effect; a session whose mediaPlayer is null is skipped without error.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
              session.mediaPlayer.play();
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 4:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);

          try {
            PlayerSession session = plugin.getPlayer(playerId);
            MediaPlayer mediaPlayer = session.mediaPlayer;
            // Mirrors the play branch: pause is sent only while playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
              session.mediaPlayer.pause();
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 5:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);

          try {
            MediaPlayer mediaPlayer = plugin.getPlayer(playerId).mediaPlayer;
            // Unlike play and pause, stop is sent without checking the playing state.
            if (mediaPlayer != null) {
              mediaPlayer.stop();
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 6:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);
          Long position = (Long) args.get(1);

          try {
            PlayerSession session = plugin.getPlayer(playerId);
            // Unboxing happens inside the try, so a null position raises a NullPointerException
            // that is wrapped into the reply. libVLC's setTime takes milliseconds, so 90000 seeks
            // to 1:30.
            long time = position;
            MediaPlayer mediaPlayer = session.mediaPlayer;
            if (mediaPlayer != null) {
              mediaPlayer.setTime(time);
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 7:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);
          Long volumePercent = (Long) args.get(1);

          try {
            PlayerSession session = plugin.getPlayer(playerId);
            // intValue keeps the low 32 bits, so an out-of-range value wraps; for example,
            // 4294967346 becomes 50.
            int volume = volumePercent.intValue();
            MediaPlayer mediaPlayer = session.mediaPlayer;
            if (mediaPlayer != null) {
              mediaPlayer.setVolume(volume);
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 8:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          Long playerId = (Long) args.get(0);
          Double playbackRate = (Double) args.get(1);

          try {
            PlayerSession session = plugin.getPlayer(playerId);
            // Narrowing to float rounds to the nearest float; for example, 1.1 becomes about
            // 1.10000002.
            float rate = (float) playbackRate.doubleValue();
            // The rate is stored on the session before the null check, so it is recorded even when
            // there is no mediaPlayer to apply it to.
            session.playbackRate = rate;
            MediaPlayer mediaPlayer = session.mediaPlayer;
            if (mediaPlayer != null) {
              mediaPlayer.setRate(rate);
            }

            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      case 9:
        {
          RecLinkVlcPlayerPlugin plugin = this.api;
          ArrayList wrapped = new ArrayList();
          ArrayList args = (ArrayList) message;
          TranscodeRequest request = (TranscodeRequest) args.get(0);

          try {
            plugin.startTranscode(request);
            wrapped.add(0, null);
          } catch (Throwable error) {
            wrapped = util.ErrorWrapper.wrapError(error);
          }

          reply.reply(wrapped);
          break;
        }
      default:
        RecLinkVlcPlayerPlugin plugin = this.api;
        ArrayList wrapped = new ArrayList();
        ArrayList args = (ArrayList) message;
        Long jobId = (Long) args.get(0);

        try {
          LongSparseArray jobs = plugin.transcodeJobs;
          // Like disposal, a missing job id is a no-op, and the entry is removed before cancel
          // runs, so a cancel that throws still leaves the job out of the map.
          TranscodeSession job = (TranscodeSession) jobs.get(jobId.longValue());
          if (job != null) {
            jobs.remove(jobId);
            job.cancel();
          }

          wrapped.add(0, null);
        } catch (Throwable error) {
          wrapped = util.ErrorWrapper.wrapError(error);
        }

        reply.reply(wrapped);
    }
  }
}
