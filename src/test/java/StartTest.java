import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void splashThenTitleThenAssetLoading() {
        waitUntil("the splash picture /m", () -> screen() == 17 && get("GameCanvas", "loadingImage") != null, 20000);
        waitUntil("the title picture /b", () -> screen() == 0 && get("GameCanvas", "titleImage") != null, 20000);
        waitScreen(1);
    }
}
