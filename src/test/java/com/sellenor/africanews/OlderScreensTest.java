package com.sellenor.africanews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.receivers.GCMIntentService;
import com.sellenor.africanews.receivers.MyAlarmReceiver;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The older screens' jobs that the widget and pushes lead into. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OlderScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    @Test
    public void bootSchedulesTheOlderUpdateAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setClass(app, com.sellenor.africanews.receivers.FeedUpdateScheduleReceiver.class));
        Host.runFor(300);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), update.getComponent().getClassName());
        assertEquals(3000, update.getIntExtra("alarm_event", 0));
        assertEquals(60L * 60 * 1000 * Settings.getInstance(app).getFeedUpdateRate(), alarm.interval);
    }

    @Test
    public void aRegisteredUserSignsInOnlyWithTheirPassword() {
        FeedManager manager = new FeedManager(app);
        Map<String, Object> pushed = manager.pushUserDataWithPassword("ada@mail.example", "Ada", "Njoya",
                Utils.getSHA1("secret1"), "Sellenor", "[\"Cameroon Tribune\"]");
        assertEquals("OK", pushed.get("RESP"));

        assertEquals("KO", manager.pullUserDataPw("ada@mail.example", Utils.getSHA1("wrong"), "Sellenor").get("RESP"));
        HashMap<String, Object> signedIn = manager.pullUserDataPw("ada@mail.example", Utils.getSHA1("secret1"), "Sellenor");
        assertEquals("OK", signedIn.get("RESP"));
        assertEquals("Ada", ((Map<?, ?>) signedIn.get("USER")).get("Firstname"));
    }

    /** The articles that the current screens stored for Cameroon, shown on a widget of a category. */
    private View widget(String category) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Settings.getInstance(app).setFeedWidgetCategory(category);
        return widgets.getViewFor(widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_layout));
    }

    private void openAndLeaveTheApp() {
        Screens.main(app, "CM", "Cameroon", "Short note").pause().stop().destroy();
    }

    private Intent push(String title) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("CODE", "CM").putExtra("TYPE", "NEW_EVENT").putExtra("CATEGORY", "news")
                .putExtra("SOURCE", "Cameroon Tribune").putExtra("TITLE", title)
                .putExtra("ARTICLE", "The port is closed until Friday.").putExtra("LINK", "https://feedsite.example/a/1")
                .putExtra("TIME", "Tue, 15 Dec 2026 10:00:00 GMT").putExtra("IMG", "floods.png");
    }

    private Feed stored(String title) {
        Feed example = new Feed();
        example.setTitle(title);
        return new FeedDao(app).getByExample(example);
    }

    @Test
    public void theWidgetShowsUnreadArticlesOfItsCategoryAndPages() {
        openAndLeaveTheApp();
        View widget = widget("news");
        assertTrue(Host.texts(widget).toString().contains("Douala opens its new deep-water port terminal"));
        widget.findViewById(R.id.sync_next).performClick(); // past the page the next update shows: back to the first
        widget.findViewById(R.id.sync_next).performClick();
        Host.runFor(300);
        assertTrue(Host.texts(widget).toString().contains("Short note"));
        widget.findViewById(R.id.sync_previous).performClick();
        Host.runFor(300);
        assertTrue(Host.texts(widget).toString().contains("Douala opens its new deep-water port terminal"));
    }

    @Test
    public void aNewEventPushIsStoredNotifiedAndOpensFromTheWidgetInTheOldHub() {
        Settings.getInstance(app).saveLastSelectedCountry("CM"); // chosen in the old country screen
        openAndLeaveTheApp();
        new GCMIntentService().onReceive(app, push("Floods close the Douala port"));
        Host.waitFor(() -> stored("Floods close the Douala port") != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.contentIntent != null
                && FeedViewActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())));

        View widget = widget("news");
        assertTrue(Host.texts(widget).toString().contains("Floods close the Douala port"));
        widget.findViewById(R.id.title_long_1).performClick();
        Host.runFor(300);
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(MainActivity.class, hub).setup();
        Host.runFor(500);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), article.getComponent().getClassName());
        System.out.println("ARTICLE " + article.getExtras());
    }
}
