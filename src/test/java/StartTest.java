/*
 * Reaches the main menu from a fresh start and checks what the start loaded: the title picture,
 * every sprite image, and clip 2 as the sound now playing.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest extends GameTest {

    @Test
    public void splashTitleAndLoadingLeadToTheMenuAndItsTune() throws Exception {
        // The menu is reached only through screens 17 and 0, and a missing /m holds the game on 17.
        toMenu();
        assertNotNull("the title picture /b", Image.createImage(loader.getResourceAsStream("b")));
        for (Object image : (Object[]) get("GameCanvas", "spriteImages"))
            assertNotNull("every sprite image loaded", image);
        Object sound = get("GameCanvas", "currentSound");
        // The playing sound's data is the very clip-2 array held in soundClips, not a copy.
        assertSame("clip 2 plays", ((byte[][]) get("GameCanvas", "soundClips"))[2], of(sound, "data"));
        assertEquals(0, call(sound, "com.nokia.mid.sound.Sound", "getState"));
    }
}
