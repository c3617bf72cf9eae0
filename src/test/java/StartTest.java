import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
        assertEquals("v1.0.0", PokerGameScreen.getVersionTag().toString());
    }
}
