/*
 * Runs alarm-triggered work on a background service while a partial wake lock keeps the CPU awake.
 * scheduleAlarms builds a broadcast PendingIntent per alarm name, stores it with its listener in
 * static maps and lets the listener set the alarm. sendWakefulWork takes the shared
 * reference-counted lock, tags the intent with a work type and starts the service. onStartCommand
 * takes the lock again when it is not held or the intent is redelivered, and onHandleIntent
 * releases it ten seconds after doWakefulWork returns or throws.
 */
package com.alsavio.fitnessfamily.Managers.Alarms;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.Log;

import java.util.HashMap;

public abstract class WakefulIntentService extends IntentService  {
    public static final String ALARM_HALF_WAY="halfWayTimer";
    public static final String ALARM_WORKOUT_TIMER="workoutTimer";

    /**
     * Created lazily by registerListener and keyed by alarm name; a later registration under the
     * same name replaces the earlier listener.
     */
    static HashMap<String, AlarmListener> LISTENER;
    /**
     * One wake lock shared by every subclass and caller in the process, created on first use by
     * getLock.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;

    public static final String ALARM_WORK_TYPE="type_of_work";

    /**
     * Holds the PendingIntent last scheduled for each alarm name, so cancelAlarms can hand the
     * same one to AlarmManager.cancel.
     */
    static HashMap<String, PendingIntent> pendingIntents=new HashMap<String, PendingIntent>();

    public interface AlarmListener {
        long getMaxAge();
        void sendWakefulWork(Context ctxt);
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);
    }

    public static void registerListener(AlarmListener alarmListener, String alarmName){
        if(LISTENER==null)
            LISTENER=new HashMap<>();
        LISTENER.put(alarmName, alarmListener);
    }


    public static void removeListener(String alarmName){
        if(LISTENER!=null && !TextUtils.isEmpty(alarmName))
            LISTENER.remove(alarmName);
    }

    public static AlarmListener getListener(String alarmName){
        return LISTENER!=null && !TextUtils.isEmpty(alarmName) ? LISTENER.get(alarmName) : null;
    }


    static final String NAME="com.alsavio.fitnessfamily.Managers.background.WakefulIntentService";

    /**
     * Synchronized so that concurrent first callers cannot each create a lock. Reference counting
     * means each acquire needs its own release before the lock is actually let go.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
            lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,NAME);

            lockStatic.setReferenceCounted(true);
        }

        return lockStatic;
    }

    /**
     * The lock is acquired before startService, so the device stays awake until the service runs;
     * doWakefulWork reads the type back from the ALARM_WORK_TYPE extra.
     */
    public static void sendWakefulWork(Context ctxt, Intent i, String type){
        getLock(ctxt.getApplicationContext()).acquire();

        i.putExtra(ALARM_WORK_TYPE, type);
        ctxt.startService(i);
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService, String type){

        sendWakefulWork(ctxt, new Intent(ctxt, clsService),type);
    }

    public static synchronized void scheduleAlarms(Context context, AlarmListener alarmListener, String alarmListenerName){
        AlarmManager mgr=(AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(context.getApplicationContext(), AlarmReceiver.class);
        i.putExtra("AlarmListener", alarmListenerName);
        // The request code comes from the name table, and FLAG_UPDATE_CURRENT reuses an existing
        // matching PendingIntent while replacing its extras. Names missing from the table all get
        // 0, so they share one PendingIntent and the newest name wins.
        PendingIntent pi=PendingIntent.getBroadcast(context.getApplicationContext(),
                getAlarmIdentifierForName(alarmListenerName), i, PendingIntent.FLAG_UPDATE_CURRENT);
        registerListener(alarmListener, alarmListenerName);
        pendingIntents.put(alarmListenerName, pi);

        alarmListener.scheduleAlarms(mgr, pi, context);
    }

    /**
     * Only alarms scheduled through scheduleAlarms in this process can be cancelled, because the
     * PendingIntent is looked up in the static map; an unknown name changes nothing.
     */
    public static void cancelAlarms(Context context, String alarmListenerName){

        AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(LISTENER!=null  && LISTENER.containsKey(alarmListenerName)) {
            LISTENER.remove(alarmListenerName);
        }

        if(pendingIntents!=null  && pendingIntents.containsKey(alarmListenerName)) {

            mgr.cancel(pendingIntents.get(alarmListenerName));
            pendingIntents.remove(alarmListenerName);
        }
    }

    public WakefulIntentService(String name){
        super(name);
        // If the process dies before onHandleIntent returns, the system delivers the intent again.
        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PowerManager.WakeLock lock=getLock(this.getApplicationContext());

        // A redelivered intent arrives without the acquire that sendWakefulWork made earlier, so
        // the lock is taken again here.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        super.onStartCommand(intent, flags, startId);
        
        // Redelivery is requested whatever the superclass returned.
        return(START_REDELIVER_INTENT);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // Release the wake lock a little later so the work's side effects can finish; on the
            // main looper, as this service's worker looper quits once the work is done
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PowerManager.WakeLock lock=getLock(getApplicationContext());

                    // Each handled intent releases at most once; the check keeps release from
                    // being called on a lock that is not held.
                    if (lock.isHeld()) {
                        try {
                            lock.release();
                        } catch (Exception e) {
                            Log.i(getClass().getSimpleName(), "Exception when releasing wakelock " + e);
                        }

                    }
                }
            }, 10000);

        }
    }

    /**
     * Matching ignores case, so "Feedback3" gives 258855. A null or unlisted name returns 0.
     */
    private static int getAlarmIdentifierForName(String alarmListenerName){
        if(ALARM_HALF_WAY.equalsIgnoreCase(alarmListenerName))
            return 258852;

        if(ALARM_WORKOUT_TIMER.equalsIgnoreCase(alarmListenerName))
            return 147741;

        if("feedback1".equalsIgnoreCase(alarmListenerName))
            return 258853;

        if("feedback2".equalsIgnoreCase(alarmListenerName))
            return 258854;

        if("feedback3".equalsIgnoreCase(alarmListenerName))
            return 258855;

        if("feedback4".equalsIgnoreCase(alarmListenerName))
            return 258856;

        if("feedback5".equalsIgnoreCase(alarmListenerName))
            return 258857;

        if("feedback6".equalsIgnoreCase(alarmListenerName))
            return 258858;

        if("feedback7".equalsIgnoreCase(alarmListenerName))
            return 258859;

        if("feedback8".equalsIgnoreCase(alarmListenerName))
            return 258860;

        if("feedback9".equalsIgnoreCase(alarmListenerName))
            return 258861;

        if("feedback10".equalsIgnoreCase(alarmListenerName))
            return 258862;

        if("feedback11".equalsIgnoreCase(alarmListenerName))
            return 258863;

        if("feedback12".equalsIgnoreCase(alarmListenerName))
            return 258864;

        return 0;
    }

    /**
     * Called on the IntentService worker thread, one intent at a time, while the wake lock is
     * held.
     */
    abstract protected void doWakefulWork(Intent intent);

}
