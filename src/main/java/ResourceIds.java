/**
 * Static int tables and two constants; several ids pack a high 16-bit half and a low 16-bit half,
 * the split Sound reads as priority and slot index.
 */
public class ResourceIds
{
        static final int[] soundEffectsA = new int[]{0x10007, 0x50009, 0xa0008, 0x3000a, 0x3000f, 0x30010, 0x30011};
	static final int[] soundEffectsB = new int[]{0x3000b, 0x8000c, 0x3000d, 0x8000e};
        /** Race music tracks, the values of field 7 of RaceGame.levelData. */
        static final int[] musicTracks = new int[]{0, 1, 2, 3, 4};
        static final int[] drawOrder = new int[]{3, 1, 2, 4, 0};

        static  final int[] emptyIds = new int[0];
        static final int readyFlag = 0;

        static final int doneFlag =0;
}
