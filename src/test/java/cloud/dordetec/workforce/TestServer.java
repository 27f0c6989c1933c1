package cloud.dordetec.workforce;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.dordetec.workforce.stubs.WorkforceServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The server replacement on a free port with a data file of the test's own, ApiClient pointed at it. */
final class TestServer {
    static final String EMPLOYEE = "maria.santos@acme.example";
    static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    final String url;
    private final Path data;
    private final WorkforceServer server;

    TestServer(Path data) throws IOException {
        this.data = data;
        server = new WorkforceServer(0, data);
        server.start();
        url = "http://127.0.0.1:" + server.port();
        System.setProperty("workforce.baseUrl", url);
        System.setProperty("google.account", EMPLOYEE);
    }

    void stop() {
        server.stop();
        System.clearProperty("workforce.baseUrl");
        System.clearProperty("google.account");
    }

    /** Writes the data file: the one employee with these shift and attendance rows. */
    void employee(String schedules, String attendance) throws IOException {
        write("{\"employees\":[{\"email\":\"" + EMPLOYEE + "\",\"schedules\":[" + schedules + "],\"attendance\":[" + attendance + "]}]}");
    }

    void write(String json) throws IOException { Files.writeString(data, json); }

    static String shift(String id, String date, String start, String end, String type, String status) {
        return "{\"id\":\"" + id + "\",\"shiftDate\":\"" + date + "\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end
            + "\",\"endsNextDay\":" + (end.compareTo(start) <= 0) + ",\"shiftType\":\"" + type + "\",\"status\":\"" + status
            + "\",\"branchName\":\"Makati\"}";
    }

    static String attendance(String date, String lastAction) {
        return "{\"workDate\":\"" + date + "\",\"lastAction\":\"" + lastAction + "\"}";
    }

    static String manilaDate(int daysFromToday) { return LocalDate.now(MANILA).plusDays(daysFromToday).toString(); }

    /** Starts MainActivity as its host does. */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Taps "Sign in with Google" and waits for the portal. */
    static MainActivity signIn(MainActivity activity) {
        find(activity, "Sign in with Google").performClick();
        await(() -> screen(activity).contains("My shifts"));
        return activity;
    }

    /** Runs the main looper until the condition holds: ApiClient answers on its own thread. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The text of every view that shows, one line each. */
    static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The shown view with this text, as a user finds it. */
    static View find(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Records ApiClient's answer. */
    static final class Result implements ApiClient.Callback {
        volatile JSONObject value;
        volatile String message;
        volatile int status = -1;
        private volatile boolean done;

        @Override public void success(JSONObject value) { this.value = value; done = true; }
        @Override public void error(String message, int statusCode) { this.message = message; status = statusCode; done = true; }

        /** Makes the call with this as its callback and waits for the answer. */
        Result await(Consumer<ApiClient.Callback> call) {
            call.accept(this);
            TestServer.await(() -> done);
            return this;
        }
    }
}
