import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu music, the race music of the level and the sound effects come from /menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    private static int requestedMusic() throws Exception {
        Field music = Sound.class.getDeclaredField("musicId");
        music.setAccessible(true);
        return music.getInt(null);
    }

    @Test
    public void musicFollowsTheMode() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < ResourceIds.soundEffectsA.length; i++) {
            assertTrue(Sound.isLoaded(ResourceIds.soundEffectsA[i]));
        }
        for (int i = 0; i < ResourceIds.soundEffectsB.length; i++) {
            assertTrue(Sound.isLoaded(ResourceIds.soundEffectsB[i]));
        }
        assertEquals(0, requestedMusic());
        Phone.startPracticeRace();
        assertEquals(1 + RaceGame.getLevelData(-2, 7), requestedMusic());
    }

    /** Runs after the music test, on the started game: an effect that played to its end is unloaded. */
    @Test
    public void unloadingAnEffectThatEndedFreesItsChannel() throws Exception {
        int effect = ResourceIds.soundEffectsB[0];
        Field playing = Sound.class.getDeclaredField("sfxPlayingId");
        playing.setAccessible(true);
        playing.setInt(null, effect);
        Sound.unload(effect, false);
        Sound.update();
        assertEquals(-1, Sound.getSfxId());
    }
}
