package com.teltedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.teltedex.app.DBHelper;
import com.teltedex.app.PubParam;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in: the phone around the app under Robolectric. It starts the manifest's launcher
 * activity as a launcher would, keeps the running task's top activity as the activity manager
 * does, gives its storage free space, draws the screen and turns taps into touch events.
 */
public class Phone {

  private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

  /** Starts the app in a new process and returns its launcher activity, resumed. */
  public static ActivityController<? extends Activity> start() {
    newProcess();
    Application app = RuntimeEnvironment.getApplication();
    app.registerActivityLifecycleCallbacks(new TopActivity());
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    try {
      Class<? extends Activity> main =
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      return run(Robolectric.buildActivity(main, launch));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static ActivityController<? extends Activity> run(ActivityController<? extends Activity> c) {
    running.add(c);
    return c.setup();
  }

  /**
   * Ends the process: its activities are destroyed, so that their windows stop taking the
   * invalidations that the dashboard's thread keeps posting.
   */
  public static void stop() {
    for (int i = running.size() - 1; i >= 0; i--) {
      running.get(i).destroy();
    }
    running.clear();
  }

  /** Robolectric keeps static fields between tests; a new process starts them afresh. */
  private static void newProcess() {
    PubParam.bConnect = false;
    PubParam.bValidDev = false;
    PubParam.bComm = false;
    PubParam.bMeter = true;
    PubParam.getInstance().setBLE(null);
    ShadowStatFs.registerStats("/", 1000000, 250000, 250000); // 1 GB of the 4 GB storage is free
    ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
  }

  /** Starts the activity that the app last asked for, as the system would. */
  public static Activity follow() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    try {
      Class<? extends Activity> next =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      return run(Robolectric.buildActivity(next, intent)).get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** What the screen shows of the activity. */
  public static Bitmap screen(Activity activity) {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** A finger put down and lifted at x, y of the view. */
  public static void tap(View view, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    view.dispatchTouchEvent(down);
    view.dispatchTouchEvent(up);
    down.recycle();
    up.recycle();
  }

  /** The activity manager's running task: its top is the last activity resumed. */
  private static class TopActivity implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
      ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
      task.topActivity = activity.getComponentName();
      ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
  }
}
