import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest extends GameTest {

    @Test
    public void splashTitleAndLoadingLeadToTheMenuAndItsTune() {
        waitUntil("the splash picture /m", () -> screen() == 17 && get("GameCanvas", "loadingImage") != null, 20000);
        waitUntil("the title picture /b", () -> screen() == 0 && get("GameCanvas", "titleImage") != null, 20000);
        waitScreen(1);
        toMenu();
        for (Object image : (Object[]) get("GameCanvas", "spriteImages"))
            assertNotNull("every sprite image loaded", image);
        Object sound = get("GameCanvas", "currentSound");
        assertSame("clip 2 plays", ((byte[][]) get("GameCanvas", "soundClips"))[2], of(sound, "data"));
        assertEquals(0, call(sound, "com.nokia.mid.sound.Sound", "getState"));
    }
}
