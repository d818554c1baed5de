/*
 * Manages up to 18 sound slots, indexed by the low 16 bits of a sound id, each holding raw audio
 * bytes and a Player created when first needed. playSfx only records the most urgent effect
 * request. The static update, run repeatedly, plays that request, advances fades, and starts music
 * queued by setMusic. At most one effect and one music track are tracked as current. Effects are
 * dropped while music plays, and music is neither started nor faded while an effect plays. Play
 * requests less than 100 ms after the last accepted one are ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager {
   /**
    * Maximum volume for each content type, in the same order as mimeTypes.
    */
   private static final int[] volumeLevels = new int[]{100, 100, 100, 60};
   private static final String[] mimeTypes = new String[]{"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};
   private byte[] data;
   private Player player;
   private VolumeControl volumeControl;
   /**
    * Current volume level, kept so fades can step from it.
    */
   private int volume;
   // low 16 bits are the slot index, high bits the priority
   private int soundId;
   private int contentType;
   private int playCount;
   // 1 unload after stop, 2 fade out, 4 fade in, 8 loop, 16 restart, 32 music
   private int flags;
   /**
    * Game time of the last play that got past the priority checks; the 100 ms throttle is measured
    * from it.
    */
   private static long lastPlayTime;
   /**
    * Effect waiting for the next update, or -1 when none is waiting.
    */
   private static int pendingSfxId;
   private static int pendingSfxFlags;
   private static int currentSfxId;
   private static int currentMusicId;
   /**
    * Music that update should start, or -1 for none.
    */
   private static int queuedMusicId;
   private static SoundManager[] sounds;

   private SoundManager(int soundId, byte[] data, int contentType) {
      this.data = null;
      this.player = null;
      this.volumeControl = null;
      this.volume = 0;
      this.soundId = 0;
      this.contentType = -1;
      this.playCount = 0;
      this.flags = 0;
      this.soundId = soundId;
      this.data = data;
      this.contentType = contentType;
   }

   static void loadSound(int id, ModelLoader loader, int options) {
      // For example, id 0x30002 gives index 2 and package entry 52. An entry of an unknown type
      // leaves the slot empty.
      int index = id & '\uffff';
      int pakId = index + 50;
      byte[] bytes;
      if((bytes = loader.getData(pakId)) != null) {
         // maps the package entry type to an index into mimeTypes
         int contentType = -1;
         int type;
         if((type = loader.getType(pakId)) == 6) {
            contentType = 0;
         } else if(type == 3) {
            contentType = 1;
         } else if(type == 7) {
            contentType = 2;
         } else if(type == 8) {
            contentType = 3;
         }

         sounds[index] = contentType >= 0?new SoundManager(id, bytes, contentType):null;
         Trace.log(new StringBuffer().append("Sound.loadSound() id=").append(id).append(", index=").append(index).append(", pakId=").append(pakId).append(", contentType=").append(contentType).append(", ").append(sounds[index]).toString());
      } else {
         Trace.log(new StringBuffer().append("Sound.loadSound() id=").append(id).append(", index=").append(index).append(", pakId=").append(pakId).append(", is not in package!").toString());
      }

   }

   static void unloadSound(int id, boolean force) {
      int index = id & '\uffff';
      if(sounds[index] != null) {
         // A sound that is still playing is only marked with flag 1; stopPlayer unloads it once it
         // stops.
         if(force || !sounds[index].isPlaying()) {
            sounds[index].unload();
         } else {
            sounds[index].flags |= 1;
         }
      }

      Trace.log(new StringBuffer().append("Sound.unloadSound() id=").append(id).append(", index=").append(index).toString());
   }

   static boolean isLoaded(int id) {
      return sounds[id & '\uffff'] != null?true:false;
   }

   static void playSfx(int id, int sfxFlags) {
      Trace.log(new StringBuffer().append("Sound.playSfx() id ").append(id & '\uffff').append(" prio ").append(id & -65536).toString());
      // A request replaces the pending one only if nothing is pending or its priority is strictly
      // higher, so with equal priorities the first request wins.
      if(sounds[id & '\uffff'] != null && (pendingSfxId < 0 || (id & -65536) > (pendingSfxId & -65536))) {
         pendingSfxId = id;
         pendingSfxFlags = sfxFlags;
      }

   }

   private static boolean isMusicPlaying() {
      return currentMusicId >= 0 && sounds[currentMusicId & '\uffff'].isPlaying()?true:false;
   }

   static void stopAll() {
      stopSound(currentSfxId);
      stopSound(currentMusicId);
   }

   private static void stopSound(int id) {
      if(id >= 0) {
         SoundManager sound;
         if((sound = sounds[id & '\uffff']) != null) {
            sound.stopPlayer();
         }
      }

   }

   private void playerCleanup() {
      Trace.log(new StringBuffer().append("Player for sound ").append(this.soundId & '\uffff').append(" unloaded (").append((this.flags & 32) != 0?"music":"sfx").append(")").toString());
      // Closes the Player and drops it, but keeps the data so a later play can create a new one.
      if(this.isPlaying()) {
         this.stopPlayer();
      }

      if(this.player != null) {
         try {
            this.player.deallocate();
            this.player.close();
         } catch (Exception e) {
            ;
         }

         this.player = null;
      }

   }

   /**
    * Clears every channel that refers to this sound, so update never reaches an empty slot through
    * them.
    */
   private void unload() {
      if(this.soundId == queuedMusicId) {
         queuedMusicId = -1;
      }
      // A sound that ended by itself still holds its channel.
      if(this.soundId == currentSfxId) {
         currentSfxId = -1;
      }
      if(this.soundId == currentMusicId) {
         currentMusicId = -1;
      }

      this.playerCleanup();
      this.data = null;
      sounds[this.soundId & '\uffff'] = null;
   }

   private void play(int playFlags) {
      try {
         // Flag 1024 skips the effect priority check, but an effect still never plays over music.
         boolean isMusic = (playFlags & 32) != 0;
         if(!isMusic) {
            if(isMusicPlaying()) {
               return;
            }

            // a playing sound effect of equal or higher priority is not interrupted
            if((playFlags & 1024) == 0 && currentSfxId >= 0 && (this.soundId & -65536) <= (currentSfxId & -65536) && sounds[currentSfxId & '\uffff'].isPlaying()) {
               return;
            }
         }

         // A throttled call returns before flags are stored and before playCount is counted.
         if(Game.currentTime - lastPlayTime < 100L) {
            return;
         }

         lastPlayTime = Game.currentTime;
         this.flags = playFlags;
         // Without the restart flag 16, a sound that already holds its channel just resumes its
         // existing Player.
         if((playFlags & 16) == 0 && this.player != null && this.soundId == (isMusic?currentMusicId:currentSfxId)) {
            this.player.start();
         } else {
            if(isMusic) {
               stopSound(currentMusicId);
            }

            // Starting music also stops the current effect.
            stopSound(currentSfxId);
            if(this.player == null) {
               this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), mimeTypes[this.contentType]);
            }

            if(isMusic) {
               currentMusicId = this.soundId;
            } else {
               currentSfxId = this.soundId;
            }

            if(this.player != null) {
               // In MMAPI, state 400 is STARTED and 300 is PREFETCHED; the loop waits until the
               // Player is ready to start.
               if(this.player.getState() == 400) {
                  this.player.deallocate();
               }

               this.player.realize();
               this.player.prefetch();

               while(this.player.getState() != 300) {
                  Thread.yield();
               }

               // Flag 8 loops forever (-1); otherwise the sound plays once.
               this.player.setLoopCount((playFlags & 8) != 0?-1:1);
               this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
               this.player.start();
               int level;
               // A fade-in starts silent and updateFade raises it step by step.
               if((playFlags & 4) != 0) {
                  level = 0;
               } else {
                  level = volumeLevels[this.contentType];
               }

               this.setVolume(level);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.stopPlayer();
      }

      ++this.playCount;
   }

   private boolean isPlaying() {
      return this.player != null && this.player.getState() == 400?true:false;
   }

   private void stopPlayer() {
      Trace.log(new StringBuffer().append("Sound.stop: id ").append(this.soundId).toString());
      if(this.player != null) {
         try {
            this.player.stop();
            this.player.deallocate();

            while(this.player.getState() == 400) {
               Thread.yield();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // A music Player is released entirely once stopped, so the next play creates a new one.
         if((this.flags & 32) != 0) {
            this.playerCleanup();
         }
      }

      this.volumeControl = null;
      // Performs an unload that unloadSound deferred while the sound was playing.
      if((this.flags & 1) != 0) {
         this.flags &= -2;
         this.unload();
      }

      if(this.soundId == currentSfxId) {
         currentSfxId = -1;
      }

      if(this.soundId == pendingSfxId) {
         pendingSfxId = -1;
         pendingSfxFlags = 0;
      }

      if(this.soundId == currentMusicId) {
         currentMusicId = -1;
      }

   }

   private void setVolume(int level) {
      if(this.volumeControl != null) {
         this.volume = level;
         this.volumeControl.setLevel(level);
      }

   }

   static void fadeOutMusic() {
      if(currentMusicId >= 0) {
         sounds[currentMusicId & '\uffff'].flags |= 2;
      }

   }

   /**
    * Each call moves the volume by 5 toward the target. A fade-in up to the wav cap of 60 takes 12
    * calls. A fade-out stops the sound once the level reaches 0 or below. Fade-in wins if both
    * flags are set. Without a volume control, a fade-out stops the sound at once.
    */
   private void updateFade() {
      if(this.volumeControl != null) {
         if((this.flags & 6) != 0) {
            int level;
            if((this.flags & 4) != 0) {
               level = this.volume + 5;
               int maxLevel = volumeLevels[this.contentType];
               if(level >= maxLevel) {
                  level = maxLevel;
                  this.flags &= -5;
               }
            } else if((level = this.volume - 5) <= 0) {
               this.stopPlayer();
               this.flags &= -3;
            }

            if(level > 0) {
               this.setVolume(level);
            }
         }
      } else if((this.flags & 2) != 0) {
         this.stopPlayer();
         this.flags &= -3;
      }

   }

   static void update() {
      // Music is neither started nor faded while an effect is playing.
      if((currentMusicId != -1 || queuedMusicId != -1) && !(currentSfxId >= 0 && sounds[currentSfxId & '\uffff'].isPlaying())) {
         if(!isMusicPlaying()) {
            if(ModelLoader.isOptionOn(0) && queuedMusicId >= 0) {
               SoundManager music = sounds[queuedMusicId & '\uffff'];
               // Music is started again only when it is not the current track or when it loops, so
               // a finished one-shot track stays silent. Option 0 must be on.
               if(currentMusicId != queuedMusicId || (music.flags & 8) != 0) {
                  music.play(music.flags);
               }
            }
         } else {
            sounds[currentMusicId & '\uffff'].updateFade();
         }
      }

      if(pendingSfxId != -1) {
         int sfxId = pendingSfxId;
         int sfxFlags = pendingSfxFlags;
         // The pending request is cleared before playing, so it is attempted only once, even if it
         // is throttled or sound is off.
         pendingSfxId = -1;
         pendingSfxFlags = 0;
         if(ModelLoader.isOptionOn(0)) {
            Trace.log(new StringBuffer().append("Sound.play: sound ").append(sfxId & '\uffff').toString());
            if(sfxId >= 0) {
               int index = sfxId & '\uffff';
               if(sounds[index] != null) {
                  sounds[index].play(sfxFlags);
               }
            }
         } else {
            Trace.log(new StringBuffer().append("Sound.play: sound ").append(sfxId & '\uffff').append(" (but sound is off)").toString());
         }
      }

      // Effect fades advance on every call, whatever happened above.
      if(currentSfxId >= 0) {
         sounds[currentSfxId & '\uffff'].updateFade();
      }

   }

   static void setMusic(int id, int musicFlags) {
      if(id >= 0) {
         int index = id & '\uffff';
         SoundManager sound;
         if((sound = sounds[index]) != null) {
            // Music loops unless flag 512 is given. It is always marked as music with restart, and
            // any fade-out flag is cleared.
            if((musicFlags & 512) == 0) {
               musicFlags |= 8;
            }

            sound.flags = (musicFlags | 32 | 16) & -3;
            queuedMusicId = id;
            Trace.log(new StringBuffer().append("setMusic: id=").append(id).append(",index=").append(index).append(", preparing to play").toString());
         } else {
            Trace.log(new StringBuffer().append("setMusic: id=").append(id).append(", music is not loaded").toString());
            queuedMusicId = -1;
         }
      } else {
         queuedMusicId = -1;
      }

      // A different current track is faded out if flag 2 was given; otherwise it stops at once.
      if(currentMusicId >= 0 && queuedMusicId != currentMusicId) {
         if((musicFlags & 2) != 0) {
            sounds[currentMusicId & '\uffff'].flags |= 2;
         } else {
            sounds[currentMusicId & '\uffff'].stopPlayer();
         }
      }

   }

   static void reset() {
      // Setting lastPlayTime to now also keeps anything from playing during the next 100 ms.
      lastPlayTime = Game.currentTime;
      stopAll();
   }

   static {
      int[] levels = new int[]{30, 10, 10, 6};
      lastPlayTime = 0L;
      pendingSfxId = -1;
      pendingSfxFlags = 0;
      currentSfxId = -1;
      currentMusicId = -1;
      queuedMusicId = -1;
      sounds = null;
      // The low 16 bits of every id must be below 18, the number of slots.
      sounds = new SoundManager[18];
   }
}
