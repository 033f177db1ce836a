package fcm.push;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.MoboConfigInstance;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Push data messages handed to the app's FCM service run their tasks (FcmMessageHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class FcmPushStartTest {

    private HttpServer yamlServer;
    private String base;

    @Before
    public void serveYaml() throws Exception {
        yamlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        yamlServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(); // /pNNNN.yml: a YAML that sets the console port NNNN
            byte[] body = path.matches("/p\\d+\\.yml") ? ("global:\n  managementConsolePort: " + path.substring(2, path.length() - 4) + "\n").getBytes(UTF_8) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        yamlServer.start();
        base = "http://127.0.0.1:" + yamlServer.getAddress().getPort();
    }

    @After
    public void stop() {
        yamlServer.stop(0);
    }

    private static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(message.build());
    }

    @Test
    public void yamlTaskAppliesTheDownloadedConfiguration() {
        push("TASK_LIST", "[{\"UPDATE_YAML\":\"" + base + "/p8481.yml\"}]");
        assertEquals(8481, MoboConfigInstance.get().getGlobal().getManagementConsolePort());
    }

    /** In a transaction the first failed task stops the rest; entries of no known task are skipped. */
    @Test
    public void aFailedTaskStopsOnlyATransaction() {
        String tasks = "[{\"OTHER\":1},{\"UPDATE_YAML\":\"" + base + "/missing.yml\"},{\"UPDATE_YAML\":\"" + base + "/p8482.yml\"}]";
        push("TASK_LIST", tasks, "IS_TRANSACTIONAL", "true");
        assertNotEquals(8482, MoboConfigInstance.get().getGlobal().getManagementConsolePort());
        push("TASK_LIST", tasks);
        assertEquals(8482, MoboConfigInstance.get().getGlobal().getManagementConsolePort());
    }
}
