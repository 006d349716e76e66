import org.junit.Test;
public class ScratchProbeTest {
    @Test
    public void probe() throws Exception {
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.passServerTest();
        BrowserHarness.open("127.0.0.18000/a.html");
        for (int i = 0; i < 20; i++) {
            Thread.sleep(200);
            System.out.println("DBG " + canvas.page.currentDoc.address + " " + canvas.page.isLoading() + " " + canvas.display.getCurrent() + " " + BrowserHarness.screen().replace('\n','|'));
        }
    }
}
