/*
 * Schedules local notifications from Lua and posts them through AlarmManager; the class is both
 * the Lua module and the broadcast receiver the alarms fire into. All state is static:
 * notificationTimes holds the sorted fire times in elapsed-realtime milliseconds, and
 * notificationMessages maps each time to its content. currentNotification and firedNotifications
 * track how far the chain has gone. scheduleNextNotification builds the notification for the next
 * queued time and sets its alarm; onReceive posts it and schedules the following one. Adding a
 * time that becomes the earliest unfired one cancels pending alarms and restarts the chain there,
 * and cancelNotification resets everything.
 */
package plugin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the bridge between Java and Lua for the plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader extends BroadcastReceiver implements JavaFunction {

  /**
   * Extra keys shared by createPendingIntent, which writes them, and onReceive, which reads them.
   */
  public static final String NOTIFICATION_ID = "notification-id";
  public static final String NOTIFICATION = "notification";
  /**
   * Request code for both PendingIntents of a scheduled alert, raised once per scheduled alert and
   * also shown as the count in the collapsed text.
   */
  private static int mIncrementalNotificationId = 0;
  /**
   * Number of queued times already scheduled. After scheduleNextNotification it is one past the
   * index just scheduled, so 1 means the first queued time.
   */
  private static int currentNotification = 0;
  /** How many queued times have fired; those stay in the queue for the inbox lines. */
  private static int firedNotifications = 0;
  /**
   * Content per fire time; the keys are the same doubles stored in notificationTimes.
   */
  private static HashMap<Double, CustomNotification> notificationMessages = new HashMap<>();
  private static List<Double> notificationTimes = new ArrayList<>();
  /**
   * Every broadcast PendingIntent created, kept so all of them can be cancelled. Entries are not
   * removed when an alarm fires.
   */
  private static List<PendingIntent> pendingIntentsList = new ArrayList<>();

  //API16
  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  public void onReceive(Context context, Intent intent) {
    // The notification was fully built when its alarm was set, so it is only posted here. The id
    // extra is always 1, so each new alert replaces the one already shown.
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Notification notification = intent.getParcelableExtra(NOTIFICATION);
    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
    notificationManager.notify(id, notification);

    // Counting before scheduling lets scheduleLuaNotification know which queue index is the next
    // unfired one.
    firedNotifications++;
    scheduleNextNotification(context);
  }

  // API16
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  Notification createNotification(CustomNotification customNotification, double timeToNotify, Context context) {
    // Runs after scheduleNextNotification has advanced currentNotification and
    // mIncrementalNotificationId, which decide between a single message and a summary. Icons are
    // looked up by resource name at run time, and a missing drawable gives id 0.
    int appLabel = context.getApplicationInfo().labelRes;
    String packName = context.getPackageName();
    int icon = context.getResources().getIdentifier("notificationicon", "drawable", packName);
    int largeIcon = context.getResources().getIdentifier("corona_statusbar_icon_default", "drawable", packName);

    String text;
    // Tapping opens the app's launch activity, with notification_type "local" and any custom
    // bundle as extras.
    Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packName)
        .putExtra("notification_type", "local")
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    Bundle custom = customNotification.getCustom();
    if (custom != null) {
      notificationIntent.putExtra("custom", custom);
    }

    // Its own request code, so building the next alert does not change the extras of the one shown.
    PendingIntent contentIntent = PendingIntent.getActivity(context, mIncrementalNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Only the first queued time shows its own message; later ones show a count. For the third
    // scheduled alert, mIncrementalNotificationId was already raised to 3, giving "You have 3 new
    // alerts".
    if (currentNotification == 1) {
      text = customNotification.getMessage();
    } else {
      text = "You have " + mIncrementalNotificationId + " new alerts";
    }

    List<Integer> color = customNotification.getColor();
    // The LED list holds on then off durations in milliseconds, read as elements 0 and 1.
    final Notification.Builder builder = new Notification.Builder(context)
        .setContentTitle(context.getString(appLabel))
        .setContentText(text)
        .setSmallIcon(icon)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setSound(customNotification.getSound())
        .setLights(Color.WHITE, customNotification.getNotificationLed().get(0), customNotification.getNotificationLed().get(1));//LED

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      builder.setGroupSummary(currentNotification > 1)
          .setGroup("draderexNotification");
    }

    // Color.argb takes alpha first, so the stored RGBA list is read in the order 3, 0, 1, 2.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      builder.setColor(Color.argb(color.get(3), color.get(0), color.get(1), color.get(2)));//Icon color

    final Notification.InboxStyle inbox = new Notification.InboxStyle();
    inbox.setBigContentTitle(context.getString(appLabel));

    if (customNotification.getUseLargeIcon())
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));

    if (currentNotification > 1)
      inbox.setSummaryText(currentNotification + " new alerts ");

    // The inbox lists the messages of every queued time up to and including this one in time
    // order, so the third time yields three lines.
    final int timeIndex = notificationTimes.indexOf(timeToNotify);
    for (int counter = 0; counter <= timeIndex; counter++) {
      inbox.addLine(notificationMessages.get(notificationTimes.get(counter)).getMessage());
    }

    builder.setStyle(inbox);
    return builder.build();
  }

  /**
   * Wraps the built notification in a broadcast to this receiver. Using mIncrementalNotificationId
   * as the request code with FLAG_UPDATE_CURRENT gives each scheduled alert its own PendingIntent.
   */
  public PendingIntent createPendingIntent(Context context, Notification notification) {
    Intent notificationIntent = new Intent(context, LuaLoader.class);
    notificationIntent.putExtra(NOTIFICATION_ID, 1);
    notificationIntent.putExtra(NOTIFICATION, notification);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mIncrementalNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    pendingIntentsList.add(pendingIntent);
    return pendingIntent;
  }

  /**
   * ELAPSED_REALTIME counts from boot on the same base as SystemClock.elapsedRealtime, which the
   * times were computed from; the double is truncated to whole milliseconds.
   */
  public void scheduleNotification(Context context, double timeToNotify, PendingIntent pendingIntent) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, (long) timeToNotify, pendingIntent);
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private void scheduleNextNotification(Context context) {
    // Does nothing once every queued time is scheduled, which ends the chain.
    if (currentNotification < notificationTimes.size()) {
      double timeToNotify = notificationTimes.get(currentNotification);
      CustomNotification customNotification = notificationMessages.get(timeToNotify);
      currentNotification++;
      mIncrementalNotificationId++;
      Notification notification = createNotification(customNotification, timeToNotify, context);
      PendingIntent pendingIntent = createPendingIntent(context, notification);
      scheduleNotification(context, timeToNotify, pendingIntent);
    }
  }

  public void cancelNotification(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes all of the app's shown notifications, cancels every alarm made here and resets the
    // queue and counters, so the next schedule starts again from index 0.
    notificationManager.cancelAll();

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (PendingIntent pi : pendingIntentsList) {
      alarmManager.cancel(pi);
      pi.cancel();

    }
    pendingIntentsList.clear();
    notificationMessages.clear();
    notificationTimes.clear();
    mIncrementalNotificationId = 0;
    currentNotification = 0;
    firedNotifications = 0;
  }

  @Override
  public int invoke(LuaState L) {
    // Register this plugin into Lua with the following functions.
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
        new JF("cancelNotification", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            cancelNotification(TPNEnvironment.getActivity().getApplicationContext());
            return 0;
          }
        }),
        new JF("scheduleNotification", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            // Below API 16 scheduling is skipped with no error, because the notification builder
            // calls need JELLY_BEAN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              createAndScheduleLuaNotification(L, TPNEnvironment.getActivity().getApplicationContext());
            }
            return 0;
          }
        })
    };
    // The first argument Lua passes on load is the module name, and both functions are registered
    // under it.
    L.register(L.checkString(1), luaFunctions);
    return 1;
  }

  //API16
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private void createAndScheduleLuaNotification(LuaState L, Context context) {
    // Argument 1 is the delay and argument 2 the options table; the time is taken before the
    // options are read.
    double timeToNotify = calculateTimeToNotify(L, 1);
    CustomNotification customNotification = createLuaNotification(L, context);
    scheduleLuaNotification(context, timeToNotify, customNotification);
  }

  /**
   * Converts a delay in seconds to an absolute elapsed-realtime time in milliseconds: 60 seconds
   * at an elapsedRealtime of 5000 gives 65000. A table argument raises a Lua error; anything other
   * than a number fails in checkNumber.
   */
  private double calculateTimeToNotify(LuaState L, int index) {
    double timeToNotify;
    if (L.isTable(index)) {
      // Loading date values is not supported
      throw new LuaRuntimeException("Using UTC time for notifications is Not Yet Implemented on Android.");
    } else {
      double seconds = L.checkNumber(index);
      timeToNotify = SystemClock.elapsedRealtime() + (seconds * 1000);
    }
    return timeToNotify;
  }

  @NonNull
  private CustomNotification createLuaNotification(LuaState L, Context context) {
    //message
    L.checkType(2, LuaType.TABLE);
    L.getField(2, "alert");
    // alert is required, and checkString raises a Lua error when it is missing or not a string.
    String message = L.checkString(-1);
    //sound
    L.getField(2, "sound");
    // The default notification sound is kept when sound is nil or cannot be resolved.
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (!L.isNil(-1)) {
      try {
        String soundNameString = L.checkString(-1);
        // The file extension is dropped because resource names have none: "ding.wav" looks up
        // raw/ding. A name that is not found gives id 0 and keeps the default sound.
        String[] splitSound = soundNameString.split("\\.");
        String finalSoundName = splitSound[0];
        int soundId = context.getResources().getIdentifier(finalSoundName, "raw", context.getPackageName());
        if (soundId != 0)
          sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
      } catch (Exception e) {
        Log.i("draderexException", "Exception getting notification SOUND from lua : " + e);
        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      }
    }
    L.pop(1);
    //iconColor
    L.getField(2, "iconColor");
    // The default is RGBA 26, 179, 255, 255. A given iconColor is a four-entry array of 0..1
    // fractions scaled by 255 and rounded up: 0.5 gives ceil(127.5) = 128.
    List<Integer> color = new ArrayList<>(Arrays.asList(26, 179, 255, 255));//icon Color RGBA
    if (!L.isNil(-1)) {
      try {
        color.clear();
        for (int i = 1; i < 5; i++) {
          L.rawGet(-1, i);
          color.add((int) Math.ceil(L.checkNumber(-1) * 255));
          L.pop(1);
        }
      } catch (Exception e) {
        Log.i("draderexException", "Exception getting notification ICON COLOR from lua : " + e);
        // Any failure drops the partly filled entries and restores the whole default, so the list
        // ends with four values.
        color = new ArrayList<>(Arrays.asList(26, 179, 255, 255));//icon Color RGBA
      }
    }
    L.pop(1);
    //useLargeIcon
    L.getField(2, "useLargeIcon");
    // toBoolean treats nil and false as off and any other value as on.
    boolean useLargeIcon = L.toBoolean(-1);
    L.pop(1);
    //LED
    L.getField(2, "led");
    // The default is 1000 ms on and 1000 ms off. A led table needs both timeOn and timeOff,
    // fractions are truncated to int, and any failure restores both defaults.
    List<Integer> notificationLed = new ArrayList<>(Arrays.asList(1000, 1000)); //LED
    if (!L.isNil(-1)) {
      try {
        notificationLed.clear();
        L.getField(-1, "timeOn");
        notificationLed.add((int) L.checkNumber(-1));
        L.pop(1);
        L.getField(-1, "timeOff");
        notificationLed.add((int) L.checkNumber(-1));
        L.pop(1);
      } catch (Exception e) {
        Log.i("draderexException", "Exception getting notification LED configurations from lua : " + e);
        notificationLed = new ArrayList<>(Arrays.asList(1000, 1000)); //LED
      }
    }
    L.pop(1);
    //CustomData
    Bundle custom = null;
    L.getField(2, "custom");
    // custom is converted only when it is a table; any other type leaves it null.
    if (L.isTable(-1)) {
      custom = LuaTools.checkBundle(L, -1);
    }
    L.pop(1);
    return new CustomNotification(message, sound, color, useLargeIcon, notificationLed, custom);
  }

  //API16
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private void scheduleLuaNotification(Context context, double timeToNotify, CustomNotification customNotification) {
    // Times are map keys, so a clash moves the new time later by one millisecond until it is free:
    // two alerts both at 65000 end at 65000 and 65001.
    while (notificationMessages.keySet().contains(timeToNotify)) {
      timeToNotify++;//In case the second is already used, we use the next available because HashMap already overrides the other value if the key is the same
    }
    notificationMessages.put(timeToNotify, customNotification);
    notificationTimes.add(timeToNotify);
    // Sorting keeps the queue in fire order, so an index compares directly with the number already
    // fired.
    Collections.sort(notificationTimes);
    final int index = notificationTimes.indexOf(timeToNotify);
    // Alarms are chained, so only a new earliest time among those not fired yet needs the chain
    // torn down and restarted from it. Later times get picked up as the chain moves forward.
    if (index == firedNotifications) {
      //This is the next alarm, need to be scheduled
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      for (PendingIntent pi : pendingIntentsList) {
        alarmManager.cancel(pi);
        pi.cancel();
      }

      pendingIntentsList.clear();
      // Restarting at this index makes scheduleNextNotification pick this time and number it index
      // + 1.
      mIncrementalNotificationId = index;
      currentNotification = index;
      scheduleNextNotification(context);
    }
  }

  /**
   * Options read from one Lua call: the color list is RGBA in 0..255, and the LED list holds the
   * on then off time in milliseconds.
   */
  private class CustomNotification {
    private String message;
    private Uri sound;
    private List<Integer> color;
    private Boolean useLargeIcon;
    private List<Integer> notificationLed;
    private Bundle custom;

    CustomNotification(String message, Uri sound, List<Integer> color, Boolean useLargeIcon, List<Integer> notificationLed, Bundle custom) {
      this.message = message;
      this.sound = sound;
      this.color = color;
      this.useLargeIcon = useLargeIcon;
      this.notificationLed = notificationLed;
      this.custom = custom;
    }

    public String getMessage() {
      return message;
    }

    public Uri getSound() {
      return sound;
    }

    public List<Integer> getColor() {
      return color;
    }

    Boolean getUseLargeIcon() {
      return useLargeIcon;
    }

    List<Integer> getNotificationLed() {
      return notificationLed;
    }

    Bundle getCustom() {
      return custom;
    }
  }

}
