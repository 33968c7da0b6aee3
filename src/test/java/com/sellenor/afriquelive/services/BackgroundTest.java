/*
 * Robolectric tests of what the app does without the user: a boot broadcast, alarms fired through
 * the shadow AlarmManager, a Wi-Fi broadcast, a push handed to the GCM listener service, and a
 * notification for new articles. Each test starts from TestApp.fresh() with the stub server
 * running, and most open the Cameroon main screen first. Results are read from the database, the
 * stations, files or views by polling with Host.waitFor, because the app does its work on
 * background threads. open must run before leave, fire or main.get().
 */
package com.sellenor.afriquelive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.receivers.OnBootServiceReceiver;
import com.sellenor.afriquelive.receivers.PurgeAlarmReceiver;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app does on its own: on boot, on alarms, on pushes and on network changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class BackgroundTest {

    private Application app;
    /**
     * Null until open runs, so leave and any main.get() need open first.
     */
    private ActivityController<FragmentsController> main;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    private void open() {
        // Waits until the news page lists "Short note", an article the stub server already serves
        // for CM; the purge test later checks that this article survives.
        main = Screens.main(app, "CM", "Cameroon", "Short note");
    }

    /** The user leaves the app: the main screen goes, the services stay. */
    private void leave() {
        // Takes the activity through the rest of its lifecycle in order, then runs the main thread
        // for 500 ms so that posted callbacks finish before the test goes on.
        main.pause().stop().destroy();
        Host.runFor(500);
    }

    /** Fires the scheduled alarm of a receiver (and alarm_event, when given), as its time comes. */
    private void fire(Class<?> receiver, int event) throws Exception {
        // Looks through every alarm the app has set, and sends the matching PendingIntent at once
        // without waiting for its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // alarm_event reads 0 when the extra is absent, so event 0 matches an alarm without
            // that extra, as the purge alarm is looked up. Only the first match is sent.
            if (intent.getComponent().getClassName().equals(receiver.getName()) && intent.getIntExtra("alarm_event", 0) == event) {
                alarm.operation.send();
                Host.runFor(300);
                return;
            }
        }
        // A receiver that set no matching alarm fails the test here rather than later on a data
        // wait.
        throw new AssertionError("no alarm for " + receiver.getSimpleName() + " " + event);
    }

    @Test
    public void bootStartsTheUpdateServiceAndSchedulesTheJob() {
        // Boot reads the last saved country, so the country is saved directly without opening any
        // screen.
        Settings.getInstance(app).saveLastSelectedCode("CM"); // chosen before the device restarted
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, OnBootServiceReceiver.class));
        Host.runFor(500);

        assertNotNull(FeedUpdateService.getInstance());
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // get(0) throws if no job is pending, so the update job must be the first one listed.
        assertEquals(FeedUpdateJobService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void theUpdateAlarmStoresNewServerArticles() throws Exception {
        open();
        leave();
        // Published after leave, so only the alarm run below can bring this article into the
        // database.
        StubServer.publish(11, "Douala airport gets a new runway", "<p>The runway opens in May.</p>", "Douala, airport", false);

        // The 3000 event of FeedAlarmReceiver is the alarm that this test expects to fetch new
        // server articles.
        fire(com.sellenor.afriquelive.FeedAlarmReceiver.class, 3000);

        Host.waitFor(() -> Screens.stored(app, "Douala airport gets a new runway") != null);
    }

    @Test
    public void newArticlesOfANotifiedCategoryRaiseANotificationThatOpensThem() {
        open();
        Screens.drawer(main.get(), "Options");
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first row of the options list, the new-articles choice, and then confirms the
        // dialog that the drawer tap opened.
        options.getListView().performItemClick(options.getListView().getChildAt(0), 0, 0); // new articles
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServer.publish(12, "Senate approves the new road plan", "<p>The senate approved the national road plan on"
                + " Tuesday. The roads of the north come first, then the coastal highway between Douala and Kribi, and the"
                + " works should start before the rainy season of next year.</p>", "Senate, roads", false);

        // Called on the running service instance, which exists because the main screen is open.
        FeedUpdateService.getInstance().doUpdate("CM", "news", false); // as a news page asks it

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Other notifications may be present, so the wait looks for one whose tap starts
        // FeedViewActivity; the same filter is repeated below to pick that notification.
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.contentIntent != null
                && FeedViewActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())));
        Notification notification = shadowOf(notifications).getAllNotifications().stream().filter(n -> n.contentIntent != null
                && FeedViewActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())).findFirst().get();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Senate approves the new road plan", open.getStringExtra("title"));
        // Building the activity from the notification's saved intent alone shows that the intent
        // carries enough to display the article.
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, open).setup().get();
        assertTrue(Host.texts(article.getWindow().getDecorView()).contains("Senate approves the new road plan"));
    }

    @Test
    public void theTaggingAlarmTagsTheCountrysUntaggedArticles() throws Exception {
        open();
        leave();
        // 3002 selects the tagging alarm of the same receiver; afterwards no CM article may remain
        // untagged.
        fire(com.sellenor.afriquelive.FeedAlarmReceiver.class, 3002);

        Feed country = new Feed();
        country.setCode("CM");
        Host.waitFor(() -> new MyFeedDao(app).getWithNoTag(country).isEmpty());
        // The tagging run gives this stored CM article the single tag douala.
        assertEquals("douala", Screens.stored(app, "Heavy rains flood several districts of Douala").getTags());
    }

    @Test
    public void connectingToWifiBringsInTheCountrysNewStations() {
        open();
        // Submitted to the stub server through the app's own manager, so the station exists on the
        // server but not yet locally, as the next line checks.
        new FeedManager(app).submitRadio("Radio Bonaberi", "CM", "West bank radio",
                "music", "http://streams.example/stream/bonaberi"); // listed by the server since
        assertTrue(new MyStationDao(app).findStation("Bonaberi").isEmpty());

        // The network-state receiver reads this connected Wi-Fi NetworkInfo from the broadcast
        // extra; no real connectivity changes.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));

        Host.waitFor(() -> !new MyStationDao(app).findStation("Bonaberi").isEmpty());
    }

    @Test
    public void thePurgeAlarmDeletesOldArticlesAndPictures() throws Exception {
        open();
        // Adds an article with timestamp 0 to the CM news group, so it is older than any age
        // limit, next to the recent "Short note".
        Settings.getInstance(app).pushFeedGroup("CM", "news", "Le Journal", List.of(new HashMap<>(Map.of(
                "title", "Old news", "link", "https://feedsite.example/article/old", "description", "From last week",
                "created", "2026-12-01 10:00:00", "timestamp", "0"))), 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = new File(Environment.getExternalStorageDirectory(), "data/afnews/instar");
        pictures.mkdirs();
        File old = new File(pictures, "old.png");
        File fresh = new File(pictures, "fresh.png");
        Files.write(old.toPath(), new byte[] {1});
        Files.write(fresh.toPath(), new byte[] {2});
        // Backdates old.png by 5 × 24 × 3600 × 1000 = 432,000,000 ms (five days). fresh.png keeps
        // the current time, so only old.png should be purged.
        old.setLastModified(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);

        // Event 0 matches the purge alarm, which the lookup finds with alarm_event absent or 0.
        fire(PurgeAlarmReceiver.class, 0);

        Host.waitFor(() -> Screens.stored(app, "Old news") == null);
        assertNotNull(Screens.stored(app, "Short note"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void aPushMessageForARoomReloadsThatChat() {
        Settings.getInstance(app).setUserEmail("awa@mail.example"); // topics are for signed-in users
        open();
        Screens.drawer(main.get(), "Comments");
        // The drawer tap only records the started intent under Robolectric, so the test builds
        // CommentsActivity from that intent.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> Host.texts(comments.getWindow().getDecorView()).contains("Football"));
        Screens.tap(comments.getWindow().getDecorView(), "Football");
        Host.waitFor(() -> Host.texts(comments.getWindow().getDecorView()).contains("Great win of the Lions!"));
        // Posted as another user, so the server holds the message but the open chat does not show
        // it until the push arrives.
        new FeedManager(app).postGeneralComment("CM", "moussa@mail.example", "Moussa", "Football",
                "Who saw the penalty?", null, null); // another user writes, the server pushes

        // Imitates a GCM delivery by starting the listener service with the push extras; ROOM
        // names the chat to reload.
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                .putExtra("from", "sender").putExtra("ROOM", "Football").putExtra("message", "Who saw the penalty?"));

        // The texts are joined into one string, so the message also counts when it sits inside a
        // longer text.
        Host.waitFor(() -> String.join("\n", Host.texts(comments.getWindow().getDecorView())).contains("Who saw the penalty?"));
    }
}
