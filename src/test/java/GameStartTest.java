import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest {
	@Test(timeout = 120000)
	public void frameLoopMovesOnFromLoading() throws Exception {
		// Screen type 1 runs loadResources on the first frame, which hands on to type 2, the menus.
		Emulator.awaitMenus();
		// Slot 231 is filled by loadResources; ResourceLoaderTest reads its strings.
		assertNotNull(((Object[]) Emulator.get("GameCanvas", "resources"))[231]);
	}
}
