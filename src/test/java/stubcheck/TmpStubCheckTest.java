package stubcheck;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TmpStubCheckTest {
	@Test
	public void startsTwice() throws Exception {
		for (int i = 0; i < 2; i++) {
			StubServer s = StubServer.start(StubServer.PORT, new File("target/stub-data"));
			try {
				String up = new String(new URL("http://localhost:8081/updateCenter/build").openStream().readAllBytes());
				System.out.println(up);
				assertTrue(up.contains("v1.1"));
			} finally {
				s.stop();
			}
		}
	}
}
