import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		GameHarness.start();
		GameHarness.press(-6);
		GameHarness.waitFor("the splash", () -> DCTuxedo.smCurrState == 2);
		GameHarness.press(-5);
		GameHarness.press(-5);
		GameHarness.waitFor("the main menu", () -> DCTuxedo.smCurrState == 0 && GameHarness.screen() == 2);
		GameHarness.press(-5);
		GameHarness.waitFor("the intro", () -> DCTuxedo.smCurrState == 3);
	}
}
