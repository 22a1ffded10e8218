package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the activities that resolve an intent, sorted against a history of choices, with one
 * shared model per history file name.
 */
class ActivityChooserModel extends DataSetObservable
{
    static final String LOG_TAG = ActivityChooserModel.class.getSimpleName();
    /**
     * Keyed by the name as passed, so "a" and "a.xml" get separate models even though both use the
     * file "a.xml".
     */
    private static final Map sDataModelRegistry = new HashMap();
    private static final Object sRegistryLock = new Object();
    /**
     * A single thread runs history reads and writes one at a time, in the order they were queued.
     */
    private static final Executor sPersistExecutor = Executors.newSingleThreadExecutor();
    final String mHistoryFileName;
    private final List mActivities = new ArrayList();
    final Context mContext;
    final List mHistoricalRecords = new ArrayList();
    boolean mHistoricalRecordsChanged = true;
    final Object mInstanceLock = new Object();
    final Handler mHandler = new Handler();
    private ActivitySorter mActivitySorter = new DefaultSorter(this, (byte)0);
    /**
     * Records beyond 50 are pruned, oldest first.
     */
    private int mHistoryMaxSize = 50;
    private boolean mCanReadHistoricalData = true;
    private Intent mIntent;
    private OnChooseActivityListener mOnChooseActivityListener;
    private boolean mReadShareHistoryCalled = false;
    
    private ActivityChooserModel(Context context, String historyFileName)
    {
        // ".xml" is added unless the name is empty, null or already ends with it; an empty name
        // means history is never read or written.
        if (TextUtils.isEmpty(historyFileName) || historyFileName.endsWith(".xml"))
            mHistoryFileName = historyFileName;
        else
            mHistoryFileName = historyFileName + ".xml";
        // The application context is kept so a cached model does not hold the caller's activity.
        mContext = context.getApplicationContext();
    }

    public static ActivityChooserModel getDataModel(Context context, String historyFileName)
    {
        ActivityChooserModel dataModel;
        synchronized (sRegistryLock) {
            dataModel = (ActivityChooserModel) sDataModelRegistry.get(historyFileName);
            if (dataModel == null) {
                dataModel = new ActivityChooserModel(context, historyFileName);
                sDataModelRegistry.put(historyFileName, dataModel);                    
            }
            synchronized (dataModel.mInstanceLock) {
                // Clearing mCanReadHistoricalData stops repeat calls from queuing more reads until
                // a persist sets it again.
                if ((dataModel.mCanReadHistoricalData) && (dataModel.mHistoricalRecordsChanged)) {
                    dataModel.mCanReadHistoricalData = false;
                    // Set even when no file name is given, so adding records stays allowed.
                    dataModel.mReadShareHistoryCalled = true;
                    if (!TextUtils.isEmpty(dataModel.mHistoryFileName)) {
                        sPersistExecutor.execute(new ReadHistoryTask(dataModel, (byte)0));
                    }
                }               
            }
        }
        return dataModel;
    }

    private boolean addHistoricalRecord(HistoricalRecord record)
    {
        synchronized (mInstanceLock) {
            boolean added = this.mHistoricalRecords.add(record);
            if (added) {
                mHistoricalRecordsChanged = true;
                pruneExcessiveHistoricalRecords();
                
                synchronized (mInstanceLock) {
                    // Adding a record before getDataModel has started a read throws, after the
                    // record was already added and pruned.
                    if (!mReadShareHistoryCalled) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }               
                    if (mHistoricalRecordsChanged) {
                        // Persisting resets the flags so the next getDataModel may queue a read
                        // again.
                        mHistoricalRecordsChanged = false;
                        mCanReadHistoricalData = true;
                        if (!TextUtils.isEmpty(mHistoryFileName)) {
                            sPersistExecutor.execute(new PersistHistoryRunnable(this, (byte)0));
                        }
                    }
                }                
                sortActivitiesIfNeeded();
            }
            return added;
        }
    }

    final void sortActivitiesIfNeeded()
    {
        synchronized (mInstanceLock) {
            // Nothing is sorted or notified while the activity list is empty.
            if ((mActivitySorter != null) && (!mActivities.isEmpty())) {
                mActivitySorter.sort(mActivities, Collections.unmodifiableList(mHistoricalRecords));
                notifyChanged();
            }               
        }
    }

    final void pruneExcessiveHistoricalRecords()
    {
        List records = this.mHistoricalRecords;
        // Example: 53 records with a maximum of 50 give excess 3, so the first three entries are
        // removed.
        int excess = records.size() - this.mHistoryMaxSize;
        if (excess <= 0)
            return;
        this.mHistoricalRecordsChanged = true;
        for (int j = 0; j < excess; j++)
        {
            records.remove(0);
        }            
    }

    /** Marks the historical records as changed. */
    static boolean access$2900(ActivityChooserModel model)
    {
        model.mHistoricalRecordsChanged = true;
        return true;
    }

    public final int getActivityCount()
    {
        synchronized (mInstanceLock) {           
            return mActivities.size();
        }
    }

    public final int getActivityIndex(ResolveInfo resolveInfo)
    {
        List activities = this.mActivities;
        int count = activities.size();
        for (int i = 0; i < count; i++) {
            // Comparison is by identity; an equal but distinct ResolveInfo yields -1.
            if (((ResolveInfoWeight)activities.get(i)).resolveInfo == resolveInfo)
                return i;
        }
        return -1;
    }

    public final ResolveInfo getActivity(int index)
    {
        synchronized (mInstanceLock) {           
            return ((ResolveInfoWeight)mActivities.get(index)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent)
    {
        synchronized (mInstanceLock) {
            // Passing the same intent does nothing; a new one rebuilds the list from the package
            // manager, and null clears it and notifies observers.
            if (mIntent != intent) {
                mIntent = intent;
                mActivities.clear();
                if (mIntent != null) {
                    List resolveInfos = mContext.getPackageManager().queryIntentActivities(mIntent, 0);

                    for (int i = 0, activityCount = resolveInfos.size(); i < activityCount; i++) {
                        ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                        mActivities.add(new ResolveInfoWeight(this, resolveInfo));
                    }
                    sortActivitiesIfNeeded();
                } else {
                    notifyChanged();
                }               
            }
        }
    }

    public final void setOnChooseActivityListener(OnChooseActivityListener listener)
    {
      mOnChooseActivityListener = listener;
    }

    public final Intent chooseActivity(int index)
    {
      Intent chooseIntent;
      ResolveInfoWeight resolveInfo;
      ComponentName componentName;
      resolveInfo = (ResolveInfoWeight)mActivities.get(index);
      componentName = new ComponentName(resolveInfo.resolveInfo.activityInfo.packageName, resolveInfo.resolveInfo.activityInfo.name);
      // The choice is made on a copy, so the stored intent keeps no component.
      chooseIntent = new Intent(mIntent);
      chooseIntent.setComponent(componentName);
      if (mOnChooseActivityListener != null) {
          Intent deliveryIntent = new Intent(chooseIntent);
          // A listener returning true consumes the choice: null is returned and no history is
          // recorded.
          if (mOnChooseActivityListener.onChooseActivity()) {
              return null;
          }               
      }
        
      addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), 1.0F));
      return chooseIntent;
    }

    public final ResolveInfo getDefaultActivity()
    {
        synchronized (mInstanceLock) {
            // The first entry of the list is reported as default; an empty list gives null.
            if (mActivities.isEmpty() == false)
                return ((ResolveInfoWeight)mActivities.get(0)).resolveInfo;
        }

        return null;
    }

    public final void setDefaultActivity(int index)
    {
        ResolveInfoWeight newDefault = (ResolveInfoWeight)this.mActivities.get(index);
        ResolveInfoWeight oldDefault = (ResolveInfoWeight)this.mActivities.get(0);
        float weight = 1.0F;
        if (oldDefault != null) {
            // The weight is 5 plus the gap between the first and the chosen entry, e.g. 3 and 1
            // give 7, and picking index 0 itself gives 5.
            weight = 5.0F + (oldDefault.weight - newDefault.weight);
        }

        ComponentName componentName = new ComponentName(newDefault.resolveInfo.activityInfo.packageName, newDefault.resolveInfo.activityInfo.name);
        addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), weight));
    }
}
