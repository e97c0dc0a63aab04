package id.pritafen.sulingsunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for a test: creates the real services, answers binds with their binders
 * and hands them the intents that the app starts them with. Make one for each test.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one instance per class, so starts and binds reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id increases with every intent handed to a started service.
     */
    private int startId;

    Host() {
        // The broadcast manager is a static singleton: receivers of an earlier test's services
        // would otherwise still hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The one running instance of a service, created at the first call; binds to it are answered.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        T service = (T) services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
            // Registering the binder lets the app's bindService calls reach this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
        }
        return service;
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    /**
     * Starts the screen as a launch does, with the playback service ready to bind.
     */
    Audio461891 startScreen() {
        audio();
        Audio461891 screen = Robolectric.buildActivity(Audio461891.class).setup().get();
        idle();
        return screen;
    }

    /**
     * Hands every started intent to its service, the ones that follow from them too, and returns
     * how many there were. An IntentService handles each intent at once, on this thread.
     */
    int deliver() {
        int count = 0;
        Intent intent;
        // Intents started while an intent is handled join this queue and are delivered in the same
        // call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            count++;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // Each IntentService is created for one intent and destroyed after it, so only
                    // static fields outlast it.
                    IntentService service = (IntentService) Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create().get();
                    // onHandleIntent is protected, so reflection calls it here on this thread
                    // instead of on the service's worker.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                } else {
                    service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // This runs broadcasts and posted work before the next intent is taken.
            idle();
        }
        return count;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves each path with its content type and body on 127.0.0.1, until stopped.
     */
    static HttpServer serve(String... pathTypeBody) throws IOException {
        // Port 0 picks a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Trailing strings that do not make a full triple are ignored.
        for (int i = 0; i + 2 < pathTypeBody.length; i += 3) {
            final String type = pathTypeBody[i + 1];
            final byte[] body = pathTypeBody[i + 2].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathTypeBody[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The exact length is given, so the answer carries a Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
