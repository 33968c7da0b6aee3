/*
 * Drives the older screens, receivers and home-screen widget under Robolectric on a tall 360 by
 * 2400 dp screen, with a new application from TestApp.fresh before each test. Most tests first run
 * the current main screen through its whole life with openAndLeaveTheApp, so that its stored
 * Cameroon articles and followed channels exist. They then enter the older code through a
 * broadcast, a push message, a widget tap or a login dialog. Results are read back from
 * Robolectric shadows (alarms, dialogs, toasts, notifications, started activities), from the
 * stored feed tables and from the stub server's reports.
 */
package com.sellenor.africanews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.receivers.GCMIntentService;
import com.sellenor.africanews.receivers.MyAlarmReceiver;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.util.List;

/** The older screens' jobs that the widget and pushes lead into. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OlderScreensTest {

    /**
     * Replaced in setUp before every test, so no stored state carries over from one test to the
     * next.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    @Test
    public void bootSchedulesTheOlderUpdateAlarm() {
        // The broadcast is aimed at the schedule receiver by class, so only that receiver handles
        // it and no other boot receiver is involved.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setClass(app, com.sellenor.africanews.receivers.FeedUpdateScheduleReceiver.class));
        // The receiver may hand its work on, so the test gives queued work time to run before it
        // reads the alarm.
        Host.runFor(300);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm leaves the alarm in place, and only the next one is checked, so
        // this must be the update alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The pending intent's saved intent shows what will be delivered when the alarm fires.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), update.getComponent().getClassName());
        // The test sends 3000 in alarm_event for the update run and 3001 for the purge run, so
        // this value marks the scheduled alarm as the update.
        assertEquals(3000, update.getIntExtra("alarm_event", 0));
        // The rate is multiplied up from hours to milliseconds: a rate of 2 gives 60 × 60 × 1000 ×
        // 2 = 7,200,000 ms between runs.
        assertEquals(60L * 60 * 1000 * Settings.getInstance(app).getFeedUpdateRate(), alarm.interval);
    }

    /**
     * Each button tap shows its dialog after posted work, so the test waits before it takes the
     * most recent dialog Robolectric has seen.
     */
    private Dialog dialog() {
        Host.runFor(300);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The field id must belong to an EditText in the given dialog, or the cast fails.
     */
    private void fill(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    @Test
    public void registerSignInWithTheRightPasswordOnlyAndSyncTheChannels() {
        // The count taken after the main screen ran is what the sync at the end must restore.
        openAndLeaveTheApp(); // the channels that the app follows
        int followed = new MyCountryFeedDao(app).listAll().size();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The cloud button opens the sign-in dialog, whose register link opens a second dialog
        // with the name, email and two password fields.
        login.findViewById(R.id.btnCloud).performClick();
        dialog().findViewById(R.id.link_to_register).performClick();
        Dialog register = dialog();
        fill(register, R.id.reg_firstname, "Ada");
        fill(register, R.id.reg_lastname, "Njoya");
        fill(register, R.id.reg_email, "ada@mail.example");
        fill(register, R.id.reg_password, "secret1");
        fill(register, R.id.reg_password_confirm, "secret1");
        register.findViewById(R.id.btnRegister).performClick();
        // Registration is seen as done once Settings holds the social auth provider that the
        // register step records.
        Host.waitFor(() -> "Sellenor".equals(Settings.getInstance(app).getSocialAuthProvider()));

        // Logging out and clearing every channel leaves the app as on a new device, so the later
        // sync has to bring the channels back.
        Settings.getInstance(app).logOutUser(); // on a new device
        Settings.getInstance(app).clearAllChannels();
        LoginActivity login2 = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login2.findViewById(R.id.btnCloud).performClick();
        Dialog signIn = dialog();
        fill(signIn, R.id.emailEdT, "ada@mail.example");
        fill(signIn, R.id.passswordEdt, "wrong");
        signIn.findViewById(R.id.btnLogin).performClick();
        // A wrong password must show the login failure toast and keep the signed-in content
        // hidden.
        Host.waitFor(() -> app.getString(R.string.login_faild_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login2.findViewById(R.id.content_after_login).getVisibility());
        // The same dialog stays open after the failure, so the right password is typed into it
        // again.
        fill(signIn, R.id.passswordEdt, "secret1");
        signIn.findViewById(R.id.btnLogin).performClick();
        Host.waitFor(() -> login2.findViewById(R.id.content_after_login).getVisibility() == View.VISIBLE);

        // The sync reads the channels saved by the account back into storage; the wait ends when
        // their count equals the one taken before logout.
        login2.findViewById(R.id.btnSynch).performClick();
        Host.waitFor(() -> new MyCountryFeedDao(app).listAll().size() == followed);
    }

    /** The articles that the current screens stored for Cameroon, shown on a widget of a category. */
    private View widget(String category) {
        // The category is stored before the widget is created, so the provider reads it when it
        // first builds the widget's view.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Settings.getInstance(app).setFeedWidgetCategory(category);
        return widgets.getViewFor(widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_layout));
    }

    private void openAndLeaveTheApp() {
        // The main screen is created, paused, stopped and destroyed, so its stored articles and
        // channels remain while no screen is live.
        Screens.main(app, "CM", "Cameroon", "Short note").pause().stop().destroy();
    }

    private Intent push(String title) {
        // Mimics a push message of type NEW_EVENT for Cameroon's news category, with the fields
        // the receiver stores as an article.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("CODE", "CM").putExtra("TYPE", "NEW_EVENT").putExtra("CATEGORY", "news")
                .putExtra("SOURCE", "Cameroon Tribune").putExtra("TITLE", title)
                .putExtra("ARTICLE", "The port is closed until Friday.").putExtra("LINK", "https://feedsite.example/a/1")
                .putExtra("TIME", "Tue, 15 Dec 2026 10:00:00 GMT").putExtra("IMG", "floods.png");
    }

    @Test
    public void theWidgetShowsUnreadArticlesOfItsCategoryAndPages() {
        openAndLeaveTheApp();
        View widget = widget("news");
        // The first page holds the port terminal article the main screen stored under news.
        assertTrue(Host.texts(widget).toString().contains("Douala opens its new deep-water port terminal"));
        // Two taps on next lead to the page with the short note, and one tap on previous brings
        // the port article back, so paging works both ways.
        widget.findViewById(R.id.sync_next).performClick(); // past the page the next update shows: back to the first
        widget.findViewById(R.id.sync_next).performClick();
        Host.runFor(300);
        assertTrue(Host.texts(widget).toString().contains("Short note"));
        widget.findViewById(R.id.sync_previous).performClick();
        Host.runFor(300);
        assertTrue(Host.texts(widget).toString().contains("Douala opens its new deep-water port terminal"));

        // The first long title of the widget starts the old hub rather than an article screen.
        widget.findViewById(R.id.title_long_1).performClick(); // opens in the old hub
        Host.runFor(300);
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        // The hub is created with the widget's intent, and then starts the article screen it was
        // asked for.
        Robolectric.buildActivity(MainActivity.class, hub).setup();
        Host.runFor(500);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), article.getComponent().getClassName());
        // The feed_entry extra is a serializable map; its title must be one of the texts the
        // widget shows.
        java.util.Map<?, ?> entry = (java.util.Map<?, ?>) article.getSerializableExtra("feed_entry");
        assertTrue(Host.texts(widget).toString().contains((String) entry.get("title")));
    }

    @Test
    public void aNewEventPushIsStoredNotifiedAndShownOnTheWidget() {
        openAndLeaveTheApp();
        // onReceive is called directly, without a broadcast, so the push reaches the service at
        // once.
        new GCMIntentService().onReceive(app, push("Floods close the Douala port"));
        // The push is stored first, then notified; each wait checks one of these results.
        Host.waitFor(() -> Screens.stored(app, "Floods close the Douala port") != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is accepted only when its tap intent opens FeedViewActivity;
        // notifications without a content intent are skipped.
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.contentIntent != null
                && FeedViewActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())));

        // The widget is created after the push is stored, so it reads the new article among the
        // news category.
        View widget = widget("news");
        assertTrue(Host.texts(widget).toString().contains("Floods close the Douala port"));
    }

    private void pick(NewsWidgetActivity config, String entry) {
        // Only rows that are laid out are searched; the tall screen from the test's qualifiers
        // lets the whole list be laid out.
        android.widget.ListView list = config.findViewById(R.id.listViewExp);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(entry)) {
                // The row's position serves as both position and id in the click.
                list.performItemClick(list.getChildAt(i), i, i);
                // The chosen entry loads its articles before the set button is pressed.
                Host.runFor(2000);
                return;
            }
        }
        // The failure message lists every text of the list, so a missing entry shows what was
        // there instead.
        throw new AssertionError("no " + entry + " in " + Host.texts(list));
    }

    @Test
    public void theWidgetConfigurationPicksAChannelOrACategory() {
        openAndLeaveTheApp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget gets its id from the shadow manager, and the configuration screen is told
        // that id through EXTRA_APPWIDGET_ID.
        int id = widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_layout);
        Intent intent = new Intent(app, NewsWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        ActivityController<NewsWidgetActivity> configuring = Robolectric.buildActivity(NewsWidgetActivity.class, intent).setup();
        NewsWidgetActivity config = configuring.get();
        // Picking a channel shows only that channel's articles on the widget.
        pick(config, "Douala Daily"); // its articles as the current screens stored them
        config.findViewById(R.id.btn_set_widget).performClick();
        // Pausing the finished screen keeps the widget on its first page, whose first text is the
        // channel's name.
        configuring.pause(); // the finished screen is paused: the widget stays on its first page
        List<String> shown = Host.texts(widgets.getViewFor(id));
        assertEquals("Douala Daily", shown.get(0));
        assertTrue(shown.toString().contains("Heavy rains flood several districts of Douala"));
        // An article of another channel must not show after a channel is picked.
        assertFalse(shown.toString().contains("Parliament votes the new budget for schools")); // Yaounde Post's

        // A second configuration screen for the same widget id replaces the channel with a
        // category.
        config = Robolectric.buildActivity(NewsWidgetActivity.class, intent).setup().get();
        pick(config, "sport");
        config.findViewById(R.id.btn_set_widget).performClick();
        shown = Host.texts(widgets.getViewFor(id));
        // After a category is picked, the category's name is the first text and a sport article is
        // listed.
        assertEquals("sport", shown.get(0));
        assertTrue(shown.toString().contains("The Lions win their qualifier in Garoua"));
    }

    @Test
    public void theOlderUpdateAlarmReadsTheChannelsAndThePurgeAlarmDeletesOldArticles() {
        openAndLeaveTheApp();
        // The stub server publishes a new item, so only a real read of the channels can store it.
        StubServer.publish(11, "Douala buses run all night for the festival", "<p>Night buses.</p>", "Douala", false);
        // The update service is started first, as the older hub does before alarms arrive.
        app.startService(new Intent(app, FeedUpdateService.class)); // as the older hub starts it
        Host.runFor(300);
        // The same extras as the boot alarm: the country code and the update event value 3000.
        Intent update = new Intent(app, MyAlarmReceiver.class).putExtra("code", "CM").putExtra("alarm_event", 3000);
        app.sendBroadcast(update);
        Feed buses = new Feed(); // stored under each channel that read it: its own, and the country's when that is read too
        buses.setTitle("Douala buses run all night for the festival");
        // Any Feed fields left unset are ignored by listByExample, so the search is by title
        // alone; the wait ends when a copy is stored under the channel's own name.
        Host.waitFor(() -> new MyFeedDao(app).listByExample(buses).stream().anyMatch(f -> "Douala Daily".equals(f.getName())));

        // An article group with timestamp 0 is pushed for the news category, so it is older than
        // any article the purge keeps.
        com.sellenor.afriquelive.config.Settings.getInstance(app).pushFeedGroup("CM", "news", "Le Journal",
                List.of(new java.util.HashMap<>(java.util.Map.of("title", "Old news", "link", "https://feedsite.example/article/old",
                        "description", "From last week", "created", "2026-12-01 10:00:00", "timestamp", "0"))), 0);
        // The value 3001 in alarm_event runs the purge instead of the update.
        app.sendBroadcast(new Intent(app, MyAlarmReceiver.class).putExtra("code", "CM").putExtra("alarm_event", 3001));
        Host.waitFor(() -> Screens.stored(app, "Old news") == null);
        // The purge removes the old article but leaves the article just read in place.
        assertFalse(new MyFeedDao(app).listByExample(buses).isEmpty());
    }
}
