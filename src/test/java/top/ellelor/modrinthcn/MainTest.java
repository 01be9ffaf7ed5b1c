/*
 * Tests drive the Swing window that Main.main opens, using its single toggle button and reading
 * its labels as a log, then probe port 3000 with raw sockets and HTTP. The frame, panel and button
 * are found once before any test and shared by all of them. Each test leaves the server stopped,
 * so every test can begin with a click that starts it, whatever order the tests run in.
 */
package top.ellelor.modrinthcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
    /**
     * Expected base of every redirect Location; the request path and query are appended to it
     * unchanged.
     */
    private static final String MIRROR = "https://translation-mirror.example";
    private static JFrame frame;
    private static JPanel panel;
    private static JButton button;

    @BeforeClass
    public static void startProgram() {
        Main.main(new String[0]);
        // Assumes the window Main opened is the first frame the runtime reports.
        frame = (JFrame) Frame.getFrames()[0];
        panel = (JPanel) frame.getContentPane();
        for (Component component : panel.getComponents()) {
            if (component instanceof JButton) {
                button = (JButton) component;
            }
        }
    }

    /**
     * Reads on the event thread so pending label changes are visible; index order is component
     * order, so the first entries are the hint lines and later ones are log rows.
     */
    private static List<String> labels() throws Exception {
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Component component : panel.getComponents()) {
                if (component instanceof JLabel) {
                    texts.add(((JLabel) component).getText());
                }
            }
        });
        return texts;
    }

    /** Clicks the button and returns what the click logged. */
    private static List<String> click() throws Exception {
        // Counts labels before the click so the rows the click appends can be sliced off
        // afterwards.
        int before = labels().size();
        SwingUtilities.invokeAndWait(button::doClick);
        List<String> texts = labels();
        return texts.subList(before, texts.size());
    }

    private static boolean accepts() throws Exception {
        // A successful connect means something is listening; errors other than ConnectException
        // propagate and fail the test.
        try (Socket ignored = new Socket("localhost", 3000)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    private static String redirect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:3000" + path).openConnection();
        // Redirects are not followed so the 307 status and its Location header can be checked
        // directly.
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(3000);
        assertEquals(307, connection.getResponseCode());
        // Draining the body lets HttpURLConnection return the socket to its keep-alive pool.
        try (InputStream body = connection.getInputStream()) {
            while (body.read() != -1) {
            }
        }
        return connection.getHeaderField("Location");
    }

    @Test
    public void windowShowsHintsButtonAndKeepsRowsAtHeightBy30() throws Exception {
        assertEquals("Modrinth 汉化站补丁", frame.getTitle());
        assertEquals(Arrays.asList("请点击下方按钮启动服务器", "完成登录注册等操作后即可关闭服务器", "以下是服务器日志："),
                labels().subList(0, 3));
        assertEquals("开关服务器", button.getText());
        GridLayout grid = (GridLayout) panel.getLayout();
        // Rows follow the panel height only once the window is laid out, so this polls up to 50
        // times at 100 ms; for example, a 600 px panel should settle at 20 rows.
        for (int i = 0; i < 50 && (panel.getHeight() == 0 || grid.getRows() != panel.getHeight() / 30); i++) {
            Thread.sleep(100);
        }
        assertTrue(panel.getHeight() > 0);
        assertEquals(panel.getHeight() / 30, grid.getRows());
    }

    @Test
    public void firstClickStartsAndNextStops() throws Exception {
        assertEquals(Arrays.asList("服务器已启动"), click());
        assertTrue(accepts());
        assertEquals(Arrays.asList("服务器已关闭"), click());
        assertFalse(accepts());
    }

    @Test
    public void signInIsRedirectedToMirrorWithPathAndQuery() throws Exception {
        assertEquals(Arrays.asList("服务器已启动"), click());
        try {
            // The query survives the redirect, while a bare path gets no trailing question mark.
            assertEquals(MIRROR + "/auth/sign-in?code=abc&state=42", redirect("/auth/sign-in?code=abc&state=42"));
            assertTrue(labels().contains("重定向：/auth/sign-in?code=abc&state=42"));
            assertEquals(MIRROR + "/auth/sign-in", redirect("/auth/sign-in"));
        } finally {
            // Stops the server even when an assertion fails, so later tests still start from
            // stopped.
            click();
        }
    }

    @Test
    public void takenPortLogsFailureAndLaterClickStarts() throws Exception {
        // Holding port 3000 makes start fail; the log then gets a hint and the exception text, and
        // the next click must still start the server.
        try (ServerSocket taken = new ServerSocket(3000)) {
            List<String> logged = click();
            assertEquals(2, logged.size());
            assertEquals("服务器启动失败！3000端口是否被占用？", logged.get(0));
            assertTrue(logged.get(1).startsWith(BindException.class.getName()));
        }
        assertEquals(Arrays.asList("服务器已启动"), click());
        assertEquals(Arrays.asList("服务器已关闭"), click());
    }
}
