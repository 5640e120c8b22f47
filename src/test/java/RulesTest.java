/*
 * Calls the game's static readers and its score methods directly in the running MIDlet after it
 * reaches the menu. The tests cover sound-clip cutting, string reading, briefing splitting, and
 * score records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The readers and records the menus rest on, called in the running MIDlet. */
public class RulesTest extends GameTest {

    @BeforeClass
    public static void atTheMenu() {
        toMenu();
    }

    @Test
    public void readResourcePartCutsEachClipAtItsOffsets() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("target/classes/s"));
        int count = file[0];
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        // The first byte gives count. Joining clips 0 to count - 2 must give every byte after the
        // 4 + 4 * count header, so the clips lie end to end over the whole data part.
        for (int i = 0; i < count - 1; i++) {
            byte[] clip = (byte[]) call(null, "GameCanvas", "readResourcePart", "/s", i, null, 0, 1);
            assertArrayEquals("a Nokia ringing tone", new byte[] { 2, 0x4a, 0x3a }, Arrays.copyOf(clip, 3));
            clips.write(clip);
        }
        assertArrayEquals(Arrays.copyOfRange(file, 4 + 4 * count, file.length), clips.toByteArray());
    }

    @Test
    public void stringsSkipTheirFirstTwoBytes() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // An outer short of the UTF-8 length plus 2 comes before writeUTF's own length and bytes.
        // The reader must skip those first two bytes to get the text back.
        d.writeShort("任务 1".getBytes("UTF-8").length + 2);
        d.writeUTF("任务 1");
        assertEquals("任务 1", call(null, "GameCanvas", "readUtf8String", new ByteArrayInputStream(b.toByteArray()), 1));
    }

    @Test
    public void briefingsSplitAtEachHash() {
        String[] scripts = (String[]) get("GameCanvas", "stageScripts");
        String first = scripts[0];
        try {
            // Split at each hash: "##" gives an empty line between, and the trailing hash adds no
            // empty line, so four parts.
            scripts[0] = "一#二三##四#";
            assertArrayEquals(new String[] { "一", "二三", "", "四" }, (String[]) call(canvas(), "GameCanvas", "splitStageText", 0));
        } finally {
            // Puts the shared script back, since later tests in this JVM read the same array.
            scripts[0] = first;
        }
    }

    @Test
    public void aBetterScoreIsKeptPerStageAndSurvivesSaving() {
        Object game = canvas();
        int[] scores = (int[]) get("GameCanvas", "highScores");
        // 999 is below the default 1000, so it is not kept; 70000 is.
        assertFalse((Boolean) call(game, "GameCanvas", "recordScore", 999, 1, 0, false));
        assertTrue((Boolean) call(game, "GameCanvas", "recordScore", 70000, 1, 0, false));
        assertFalse("special mode records nothing", (Boolean) call(game, "GameCanvas", "recordScore", 90000, 1, 0, true));
        assertEquals("the second level's first stage is index 4", 70000, scores[4]);
        call(game, "GameCanvas", "saveScores");
        // Loading with the count 7 reads back the saved record of 7 × 4 bytes.
        call(game, "GameCanvas", "loadScores", 7);
        assertArrayEquals(new int[] { 1000, 1000, 1000, 1000, 70000, 1000, 1000 }, (int[]) get("GameCanvas", "highScores"));
        // A count of 8 needs 32 bytes, more than the 28 saved, so every score falls back to 1000.
        call(game, "GameCanvas", "loadScores", 8);
        assertEquals("a record too short for the count gives defaults", 1000, ((int[]) get("GameCanvas", "highScores"))[4]);
    }
}
