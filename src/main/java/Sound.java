/*
 * Plays sound effects and music through MIDP media players, keeping one loaded clip per slot in a
 * shared 18-entry table indexed by the low 16 bits of an id. Callers load clips with loadSound,
 * queue effects with playSfx or choose music with setMusic, and a later update call then starts
 * the queued effect, starts or restarts music when no effect plays, and steps volume fades. Static
 * fields track the queued effect, the ids holding the effect and music channels and the requested
 * music; each instance owns its player, volume control and flag bits. Flag 0x20 marks music, 8
 * looping, 4 fade-in, 2 fade-out, 1 unload once stopped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sound {

	/**
	 * Volume bounds per content type, indexed like mimeTypes; computeVolume scales option 2
	 * between them.
	 */
	private static final int[] minVolumes={ 30, 10, 10, 6 };
	private static final int[] maxVolumes={ 100, 30, 100, 60 };
	private static final String[] mimeTypes = {"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};

        static void log(String message){
        }
        
	// Maps a resource type to an index into mimeTypes
	private static int contentType(int id)
	{
		if(id==6)
			return 0;
		if(id==3)
			return 1;
		if(id==7)
			return 2;
		if(id==8)
			return 3;
		
		// Any other type yields -1, which makes loadSound store null in the slot.
		return -1;
	}
	
	private byte[] soundData=null;
	private Player player=null;
	private VolumeControl volumeControl=null;
	private int currentVolume=0;
	private int soundId=0;
	private int contentTypeIndex=-1;
	private int playCount=0;
	private int playFlags=0;
	/**
	 * Shared by all clips; startPlayer refuses a start less than 100 of GameScreen.frameTime after
	 * this.
	 */
	private static long lastPlayTime=0;
	/**
	 * Effect queued by playSfx for the next update, -1 when none, with its flags in sfxFlags.
	 */
	private static int sfxId=-1;
	private static int sfxFlags=0;
	/**
	 * Ids currently holding the effect and music channels, -1 when free.
	 */
	private static int sfxPlayingId=-1;
	private static int musicPlayingId=-1;
	/**
	 * Music requested by setMusic, which updateMusic starts.
	 */
	private static int musicId=-1;
	private static long lastUpdateTime=0;
	
	private static Sound[] sounds=null;


	static
	{
		// The slot is id&0xffff, so low halves must stay below 18.
		sounds=new Sound[18];
	}

	private Sound(int id, byte[] data, int type)
	{
		soundId=id;
		soundData=data;
		contentTypeIndex=type;
	}
	
	static void loadSound(int id, ResourceLoader rl, int pakIdOffset)
	{
		// Example: id 0x3000a with offset 100 reads resource 110 into slot 10.
		int index=id&0xffff;
		
		int pakId=index+pakIdOffset;
		byte[] data=rl.getData(pakId);
		if(data!=null) // Sound is in the PAK
		{
			int pakType=rl.getType(pakId);
			int type=contentType(pakType);
			sounds[index]=(type>=0? new Sound(id, data, type) : null);
			
                        log("Sound.loadSound() "+"id="+id+", index="+index+", pakId="+pakId+", contentType="+type+", "+ sounds[index]);
		}
		else // Missing sound in PAK
		{
			log("Sound.loadSound() "+"id="+id+", index="+index+", pakId="+pakId+", is not in package!");
		}
	}
	
	static void unload(int id, boolean now)
	{
		int index=id&0xffff;
		
		if(sounds[index]!=null)
		{
			// With now false a playing clip is only marked, and stopPlayer unloads it when it
			// stops.
			if(now||!sounds[index].isPlayerStarted())
				sounds[index].unloadInstance();
			else
				sounds[index].playFlags|=1; // unload once stopped
		}
		
		log("Sound.unloadSound() "+"id="+id+", index="+index);
	}
	
	static boolean isLoaded(int id)
	{
		return sounds[id&0xffff]!=null;
	}
	
	static void play(int id, int flags)
	{
		// The queue is cleared first, so a queued effect is tried once even when option 0 is off
		// or startPlayer refuses it.
		sfxId=-1;
		sfxFlags=0;
		
		if(ResourceLoader.isOptionOn(0))
		{
			log("Sound.play: sound "+(id&0xffff));
			if(id>=0)
			{
				int index=id&0xffff;
				if(sounds[index]!=null) // Loaded - play it
					sounds[index].startPlayer(flags);
			}
		}
		else
			log("Sound.play: sound "+(id&0xffff)+" (but sound is off)");
	}
	
	static void playSfx(int id, int flags)
	{
		Trace.log("Sound.playSfx() "+"id "+(id&0xffff)+" prio "+(id&0xffff0000));
		
		// File exists
		if(sounds[id&0xffff]!=null)
		{
			// Higher priority or no sfx yet
			if(sfxId<0||(id&0xffff0000)>(sfxId&0xffff0000)) {
                                // Only the high half decides; ties keep the first. Example:
                                // 0x3000b then 0x8000c keeps 0x8000c, and a later 0x50009 is
                                // ignored.
                                sfxId = id;
                                sfxFlags = flags;   
			}
		}
	}

	static int getSfxId()
	{
		return sfxPlayingId;
	}
	
	static int getMusicId()
	{
		return musicPlayingId;
	}

	static boolean isSfxPlaying()
	{
		// Relies on unloadInstance clearing these ids before a slot is emptied.
		return sfxPlayingId>=0&&sounds[sfxPlayingId&0xffff].isPlayerStarted();
	}

	static boolean isMusicPlaying()
	{
		return musicPlayingId>=0&&sounds[musicPlayingId&0xffff].isPlayerStarted();
	}
	
	static void stopAll()
	{
		stopSound(getSfxId());
		stopSound(getMusicId());
	}
	
	static void stopSound(int id)
	{
		if(id>=0)
		{
			Sound sound=sounds[id&0xffff];
			if(sound!=null)
				sound.stopPlayer();
		}
	}
        
        /**
         * Stops first if started; errors from deallocate or close are ignored so the reference is
         * always dropped.
         */
        private void releasePlayer()
	{
                log("Player for sound "+(soundId&0xffff)+" unloaded ("+((playFlags&0x20)!=0?"music":"sfx")+")");
                if (isPlayerStarted()) {
                    stopPlayer();
                }
                if(player!=null)
		{
			try
			{
				player.deallocate();
				player.close();
			}
			catch(Exception e)
			{
			}
			player=null;
		}
        }
	
	private void unloadInstance()
	{
		// Clears every channel id naming this clip so later lookups never read the emptied slot.
		if(soundId==musicId)
			musicId=-1;
		// A sound that ended by itself still holds its channel.
		if(soundId==sfxPlayingId)
			sfxPlayingId=-1;
		if(soundId==musicPlayingId)
			musicPlayingId=-1;
		
		releasePlayer();
		soundData=null;
		sounds[soundId&0xffff]=null;
	}
	
	private void startPlayer(int flags)
	{
		try
		{
			boolean music=(flags&0x20)!=0;
			
			// An sfx never interrupts playing music, nor a playing sfx of equal or higher priority unless flag 0x400 is set
                        if(!music)
                        {
				if(isMusicPlaying())
                                {
					return;
                                }
				else if((flags&0x400)==0 && sfxPlayingId>=0 && (soundId&0xffff0000)<=(sfxPlayingId&0xffff0000)
					&& sounds[sfxPlayingId&0xffff].isPlayerStarted())
						return;
			}
			
			// Skip sounds that start within a short period of the last one
			if(GameScreen.frameTime-lastPlayTime<100L)
				return;
			lastPlayTime=GameScreen.frameTime;
			
			GameScreen.animStart=0;
			playFlags=flags;

			// If the same sound is played twice in a row, reuse the existing player
			if(player!=null&&soundId==(music?musicPlayingId:sfxPlayingId))
			{
                            
				log("Sound.play: playing without reallocating");
				
				player.start();
			}
			else
			{
				log("Sound.play: reallocating and playing");
				
				// New music stops the current music; the current sfx is always stopped
				if(music)
					stopSound(musicPlayingId);
				
			 	// stopSound clears the channel ids, so this clip claims its channel only after
			 	// both stops.
			 	stopSound(sfxPlayingId);

				if(player==null)
				{
					log("Sound.play: creating player");
					player=Manager.createPlayer(new ByteArrayInputStream(soundData), mimeTypes[contentTypeIndex]);
				}
								
				if(music)
					musicPlayingId=soundId;
				else
					sfxPlayingId=soundId;
				
				if(player!=null)
				{
                                    if(player.getState()==Player.STARTED)
                                        player.deallocate();
                                
				    	player.realize();
				    	player.prefetch();
				    	// Busy-waits for PREFETCHED before setting the loop count and starting.
				    	while(player.getState()!=javax.microedition.media.Player.PREFETCHED)
                                            Thread.yield();
				    	// -1 loops without end, 1 plays once.
				    	player.setLoopCount((flags&8)!=0?-1:1);
				    	// The control can be null; setVolume then does nothing and a fade-out
				    	// stops at once.
				    	volumeControl=(VolumeControl)((Controllable)player).getControl("VolumeControl");
				    	player.start();
                                        
					// Flag 4 fades in from zero volume
					setVolume((flags&4)!=0?0:computeVolume(contentTypeIndex));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure, stopPlayer frees this clip's hold on its channel.
			stopPlayer();
		}
		
		// Counts calls that passed the early returns, failed starts included.
		playCount++;
	}

	private boolean isPlayerStarted()
	{
		return player!=null&&player.getState()==Player.STARTED;
	}
	
	private void stopPlayer()
	{		
		log("Sound.stop: id "+soundId);
		
		if(player!=null)
		{
			try
			{
				player.stop();
				// Busy-waits until the player leaves STARTED.
				while(player.getState()==Player.STARTED){
                                    Thread.yield();
                                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		
			if((playFlags&0x20)!=0)
				// Music players are released once stopped
				releasePlayer();
		}
		
		volumeControl=null;
		
		// Flag 1 is cleared before unloading, and unloadInstance already clears this clip's
		// channel ids.
		if((playFlags&1)!=0)
		{
			playFlags&=~1;
			unloadInstance();
		}
		
		// If sfx stopped, allow another to be played
		if(soundId==sfxPlayingId)
			sfxPlayingId=-1;
		
		if(soundId==sfxId)
		{
			sfxId=-1;
			sfxFlags=0;
		}
	
		if(soundId==musicPlayingId)
			musicPlayingId=-1;
	}
	
	private static int computeVolume(int i)
	{
		// Integer linear scale where option 2 at 8 gives the maximum; e.g. midi (index 1) at
		// option 4: 4*(30-10)/8+10 = 20.
		return ResourceLoader.getOption(2)*(maxVolumes[i]-minVolumes[i])/8
			+minVolumes[i];
	}

	static void applyVolumes()
	{
		// Resets both channels to the option-based level, dropping any fade level in progress.
		applyVolume(sfxPlayingId);
		applyVolume(musicPlayingId);
	}

	static void applyVolume(int id)
	{
		if(id>=0)
		{
			Sound sound=sounds[id&0xffff];
			if(sound!=null)
				sound.setVolume(computeVolume(sound.contentTypeIndex));
		}
	}

	private void setVolume(int v)
	{
		if(volumeControl!=null)
		{
			// Fades step from currentVolume, which only changes when a control exists.
			currentVolume=v;
			volumeControl.setLevel(v);
		}
	}

	static void fadeSfx()
	{
		// Marks the playing music, not an effect, for fade-out.
		if(musicPlayingId>=0)
			sounds[musicPlayingId&0xffff].playFlags|=2;
	}

	// Flag 4 fades in, flag 2 fades out and stops
	private void updateFade()
	{
		if(volumeControl!=null)
		{
			// If flags 4 and 2 are both set, fade-in runs first.
			if((playFlags&6)!=0)
			{
				int volume;
							
				if((playFlags&4)!=0)
				{
					// Example: AMR at option 8 rises 0, 5, … 100, reaching the maximum after 20
					// calls.
					volume=currentVolume+5;
					int max=computeVolume(contentTypeIndex);
					
					if(volume>=max)
					{
						volume=max;
						playFlags&=~4;
					}
				}
				else
				{
					// A fade from 20 sets 15, 10, 5, then stops on the fourth call instead of
					// setting 0.
					volume=currentVolume-5;
					
					if(volume<=0)
					{
						stopPlayer();
						playFlags&=~2;
					}
				}
								
				// Zero or negative levels are never sent to the control.
				if(volume>0)
					setVolume(volume);
			}
		}
		else if((playFlags&2)!=0) // No volume control, so stop at once
		{
			stopPlayer();
			playFlags&=~2;
		}
	}

	static void update()
	{
		// Music is handled before the queued effect, so an effect started here freezes updateMusic
		// only from the next call.
		updateMusic();

		// While music plays, startPlayer refuses effects, and play still drops them from the
		// queue.
		if(sfxId!=-1)
			play(sfxId, sfxFlags);

		// While anything plays, this keeps startPlayer refusing new starts until 100 of frameTime
		// after the last update that saw playback.
		if(isSfxPlaying()||isMusicPlaying())
			lastPlayTime=GameScreen.frameTime;

		// Only the effect's fade is stepped here; the music fade is stepped in updateMusic.
		if(sfxPlayingId>=0)
			sounds[sfxPlayingId&0xffff].updateFade();
	}

	//=========================================================================
	static void setMusic(int id, int flags)
	{
		// Only selects the track; updateMusic starts it on a later update.
		if(id>=0)
		{
			int index=id&0xffff;
			Sound sound=sounds[index];
			if(sound!=null)
			{
				// Music loops unless flag 0x200 is set
				if((flags&0x200)==0)
					flags|=8;
				// Adds the music flag and 0x10 and clears a pending fade-out; a flag 4 passed in
				// survives, so the track fades in.
				sound.playFlags=(flags|0x20|0x10)&~2;
				musicId=id;
                                log("setMusic: id="+id+",index="+index+", preparing to play");
			}
			else
			{
                                log("setMusic: id="+id+", music is not loaded");
				musicId=-1;
			}
		}
		else
		{
                        log("setMusic: no music");
			musicId=-1;
		}

		// Requesting the track already playing leaves it alone; otherwise flag 2 fades the old
		// track and its absence stops it at once.
		if(musicPlayingId>=0&&musicId!=musicPlayingId)
		{
			if((flags&2)!=0)
                        {
				log("setMusic: fade current music");
				sounds[musicPlayingId&0xffff].playFlags|=2;
                        }
			else
			{
				log("setMusic: stop current music now!");
                                sounds[musicPlayingId&0xffff].stopPlayer();
			}
		}
	}
    
	private static void updateMusic()
	{
		// If no music defined, do nothing
		if(musicPlayingId==-1 && musicId==-1)
			return;

		if(isSfxPlaying()) // Freeze all actions while sfx is playing
                {
			return;
                }
		else if(!isMusicPlaying()) // Music not playing - start
		{
			if(ResourceLoader.isOptionOn(0))
			{
                            // The music option is read but has no effect here
                            if(!ResourceLoader.isOptionOn(1))
                            {
                            }

				if(musicId>=0)
				{
					Sound sound=sounds[musicId&0xffff];
					
					// Start only if it's a new music or it loops
					if(musicPlayingId!=musicId||(sound.playFlags&8)!=0)
					{		
                                                log("Sound.updateMusic() starting music");
						sound.startPlayer(sound.playFlags);
					}
				}
			}
		}
		else if(musicPlayingId>=0)
		{
			// Reached only when musicPlayingId is set and the music is still playing.
			sounds[musicPlayingId&0xffff].updateFade();
		}
	}
	
	static void reset()
	{
		// Setting lastPlayTime to now also refuses starts for the next 100 of frameTime.
		lastPlayTime=GameScreen.frameTime;
		stopAll();
	}
}
