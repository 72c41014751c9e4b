/*
 * Keeps crash and ANR records in debug_crash_record.json in the app files directory. Repeats of a
 * record are merged by raising its count and time, and the whole list is rewritten after each
 * change. All writes and queries run in submission order on one executor thread, off the caller's
 * thread. The find, save and query steps are synchronized on the recorder, so the list is not
 * changed while it is serialized. Results reach a DataCallback on that executor thread.
 */
package com.prilaren.crash;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.crash.bean.AnrInfo;
import com.prilaren.crash.bean.CrashRecord;
import com.prilaren.crash.bean.ExceptionInfo;
import com.prilaren.utils.FileUtil2;
import com.prilaren.utils.JsonUtil;
import com.prilaren.utils.SharedContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashRecorder {
    private static final String TAG = "b";
    private static final String FILE_RECORDS = "debug_crash_record.json";
    private static final int TYPE_CRASH = 0;
    private static final int TYPE_ANR = 1;
    private static CrashRecorder instance = null;
    /**
     * Falls back to an empty list when the file is absent or cannot be read or parsed.
     */
    private List<CrashRecord> records = null;
    /**
     * One thread, so queued tasks run one at a time in the order submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Newest first: records with times 100 and 200 come out as 200, then 100.
     */
    private Comparator<CrashRecord> recordComparator = new Comparator<CrashRecord>() {
        @Override
        public int compare(CrashRecord o1, CrashRecord o2) {
            return Long.compare(o2.time, o1.time);
        }
    };

    /**
     * The first call reads the record file synchronously, possibly from the crash handler or the
     * watchdog thread.
     */
    public static synchronized CrashRecorder getInstance(){
        if(instance == null){
            instance = new CrashRecorder();
        }
        return instance;
    }

    private CrashRecorder(){
        records = loadRecords();
    }

    private List<CrashRecord> loadRecords(){
        List<CrashRecord> crashRecords = null;
        try {
            final File recordFile = new File(SharedContext.context.getFilesDir(), FILE_RECORDS);
            if(!recordFile.exists()){
                crashRecords = new LinkedList<>();
            }else {
                String json = FileUtil2.readFile(recordFile.getPath());
                crashRecords = JsonUtil.fromJson(json, new TypeReference<LinkedList<CrashRecord>>(){});
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashRecords = new LinkedList<>();
        }
        return crashRecords;
    }

    /**
     * Returns true when there is no list to write, the FileUtil2 result otherwise, and false on
     * any exception.
     */
    private synchronized boolean saveRecords(){
        try {
            if(records == null){
                return true;
            }
            final File recordFile = new File(SharedContext.context.getFilesDir(), FILE_RECORDS);
            final String jsonStr = JsonUtil.toJson(records);
            return FileUtil2.writeFile(jsonStr, recordFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null throwables are ignored; the callback receives the save result on the executor thread.
     */
    public void recordCrash(final Throwable throwable, final DataCallback<Boolean> callback){
        if(throwable == null){
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                findOrCreateCrashRecord(throwable);
                final boolean writeRet = saveRecords();
                Log.i(TAG, "run: recordCrash --> " + throwable.getClass().getSimpleName()+"  write --> "+writeRet );
                if(callback != null){
                    callback.onResult(writeRet);
                }
            }
        });
    }

    /**
     * Null class names and messages become "". The first crash record whose ExceptionInfo matches
     * is reused, otherwise a new one is appended.
     */
    private synchronized CrashRecord findOrCreateCrashRecord(Throwable throwable){
        final StackTraceElement[] stackTraces = throwable.getStackTrace();
        String cName = throwable.getClass().getCanonicalName();
        String msg = throwable.getMessage();
        if(cName == null){
            cName = "";
        }
        if(msg == null){
            msg = "";
        }
        final ExceptionInfo exceptionInfo = new ExceptionInfo(cName, msg, stackTraces);
        CrashRecord target = null;
        //找到相同异常的记录
        for(CrashRecord crashRecord : records){
            if(crashRecord.type != TYPE_CRASH || crashRecord.exceptionInfo == null){
                continue;
            }
            if(crashRecord.exceptionInfo.matches(exceptionInfo)){
                target = crashRecord;
                break;
            }
        }
        if(target == null){
            target = new CrashRecord();
            target.exceptionInfo = exceptionInfo;
            records.add(target);
        }
        // The same exception thrown three times leaves one record whose count has grown by three
        // and whose time is the latest. Resetting reported marks it to be reported again.
        target.type = TYPE_CRASH;
        target.time = System.currentTimeMillis();
        ++target.count;
        target.reported = false;
        return target;
    }



    /**
     * A null trace is ignored and a null activity is stored as "". No callback is given, unlike
     * recordCrash.
     */
    public void recordAnr(final String activityName, final StackTraceElement[] mainTrace){
        if(mainTrace == null){
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                findOrCreateAnrRecord(activityName == null ? "" : activityName, mainTrace);
                final boolean writeRet = saveRecords();
                Log.i(TAG, "run: recordANR --> " + activityName + "  write --> "+writeRet );
            }
        });
    }

    /**
     * Same merge as for crashes, but among ANR records matched by AnrInfo.
     */
    private synchronized CrashRecord findOrCreateAnrRecord(String activityName, StackTraceElement[] mainTrace){
        final AnrInfo anrInfo = new AnrInfo(activityName, mainTrace);
        CrashRecord target = null;
        //找到相同ANR的记录
        for(CrashRecord crashRecord : records){
            if(crashRecord.type != TYPE_ANR || crashRecord.anrInfo == null){
                continue;
            }
            if(crashRecord.anrInfo.matches(anrInfo)){
                target = crashRecord;
                break;
            }
        }
        if(target == null){
            target = new CrashRecord();
            target.anrInfo = anrInfo;
            records.add(target);
        }
        target.type = TYPE_ANR;
        target.time = System.currentTimeMillis();
        ++target.count;
        target.reported = false;
        return target;
    }

    /**
     * Queues a save of the current list without changing it; it runs after all earlier tasks.
     */
    public void flush(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean writeRet = saveRecords();
                Log.i(TAG, "run: flush --> " + writeRet );
            }
        });
    }

    /**
     * A record's reported flag must equal reported exactly, so true returns only reported
     * records, never both kinds. crash=false selects every non-crash type. The list is new, but its records are
     * shared with this recorder.
     */
    public synchronized void queryRecords(final DataCallback<List<CrashRecord>> callback, final boolean reported, final boolean crash){
        // synchronized covers only the queuing. The filtering runs later on the executor after
        // every write queued before it, so those writes are included.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<CrashRecord> querySet = null;
                if(records == null){
                    querySet = new ArrayList<>(1);
                }else {
                    querySet = new ArrayList<>();
                    for(CrashRecord crashRecord : records){
                        if(crashRecord.reported != reported){
                            continue;
                        }
                        final boolean isCrash = (crashRecord.type == TYPE_CRASH);
                        if(isCrash == crash){
                            querySet.add(crashRecord);
                        }
                    }
                    Collections.sort(querySet, recordComparator);
                }
                if(callback != null){
                    callback.onResult(querySet);
                }
            }
        });
    }
}
