/*
 * Keeps a queue of stop file uploads in the "files_backup" table of PendingDataSource and works
 * through it on a background thread. Intents carry the stop data in "parada" and a JSON array of
 * file paths in "files", and insert_new stores them as a row. Each pass of the worker loop reads
 * the queue, hands the first row's files to upload_files, and then sleeps 30 minutes. It stops the
 * service once the queue is empty. Each file goes up in its own PostImg, and the shared static
 * callback deletes the local file. It removes the row when none of the row's files is left on
 * disk. enviarTodos and enviar start the same uploads on demand, and getAllFiles lists the queued
 * files.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.entities.FileDataCallBack;
import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRequestService extends Service {

    /**
     * Last snapshot of the queue, overwritten by each worker pass and by enviarTodos.
     */
    List<CambioEstadoPendiente> pending=new ArrayList<>();
    /**
     * Shared by the static callback and upload_files; opened in onCreate, or created lazily by
     * getAllFiles when the service was never created.
     */
    private static PendingDataSource mDataSource;
    Thread thread;
    /**
     * Worker loop flag: it becomes true when a thread is started, and false on an empty queue, an
     * interrupt, or when "modo_offline" is set.
     */
    private boolean active;
    private Handler handler;
    /**
     * Runs after each successful file upload: deletes the local file, then the pending backup row
     * with that Id once none of its files is left. Errors here are only logged. It is static so
     * the static upload_files can pass it.
     */
    private static FileDataCallBack callback=new FileDataCallBack() {
        @Override
        public void onSuccess(File file,int Id) {
            try{
                file.delete();
                JSONArray files = mDataSource.getPending("files_backup", Id).getFiles();
                boolean quedan = false;
                // quedan becomes true if any listed path still exists. For example, with files [a,
                // b], a's callback deletes a but b is still present, so the row stays; b's
                // callback then finds neither file and deletes the row.
                for (int i = 0; i < files.length(); i++) quedan |= new File(files.getString(i)).exists();
                if (!quedan) mDataSource.deletePendingBackup(Id);
            }catch (Exception e){
                Log.e("Error file callback",e.getMessage());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        mDataSource=new PendingDataSource(getApplicationContext());
        mDataSource.open();
        // The thread is only built here; startService or onStartCommand start it.
        mDataSource.deleteBackup();
        thread = new Thread(task);
    }

    /**
     * The interrupt wakes the worker from its sleep, which ends the loop, and stopSelf ends the
     * service.
     */
    protected void stop_my_service(){
        Log.e("SERVICE STOPPED", "STOP...");
        if(thread!=null) thread.interrupt();
        stopSelf();
    }

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName ret=super.startService(intent);
        this.insert_new(intent);
        SharedPreferences sharedPref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
        boolean modo_offline = sharedPref.getBoolean("modo_offline",false);
        if(modo_offline){
            this.active=false;
        }else{
            this.active=true;
            thread.start();
        }
        return ret;
    }

    private void onHandleIntent(JSONObject result) {
    }

    /**
     * A row is stored only when "files" is present; "parada" is stored as given.
     */
    private void insert_new(Intent intent){
        String json_data=intent.getStringExtra("parada");
        String json_files=intent.getStringExtra("files");
        if(json_files!=null)
            mDataSource.createPending(json_data,json_files,"files_backup");
    }

    private Runnable task = new Runnable() {
        public void run()
        {
        // The first row stays queued until its callback deletes it, so a row whose uploads failed
        // is retried 30 minutes later.
        while(active){
        if(!Thread.interrupted()){
                pending=mDataSource.getAllPending("files_backup");
                if(!pending.isEmpty()){
                    try {
                        JSONObject jsonObject=pending.get(0).getData();
                        // The entry data must hold an integer "IdParada". A missing key is only
                        // printed, and the same entry is tried again on the next pass.
                        upload_files(jsonObject.getInt("IdParada"),pending.get(0).getFiles(),pending.get(0).getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else {
                    active=false;
                    stop_my_service();
                }
                    try {
                        // 1800 seconds is 30 minutes between passes.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1800));
                    } catch ( InterruptedException e ) {
                        if(e.getMessage() != null) Log.e("Error Thread Backup",e.getMessage());
                        // An interrupt, such as the one from stop_my_service, ends the loop.
                        active=false;
                    }
        }else
            active=false;}}
    };

    /**
     * A path that cannot be read from the array is printed and skipped, and the remaining paths
     * still go out.
     */
    protected static void upload_files(int IdParada, JSONArray files, int Id){
        for(int i=0; i<files.length(); i++){
            try {
                String fp = files.getString(i);
                File f = new File(fp);
                    // Each file is posted in its own PostImg with the shared callback. The
                    // callback deletes the row once the last of its files has been uploaded.
                    new PostImg(IdParada, "Sin descripciÃ³n", true,callback,Id).execute(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Flattens every queued row into (row id, file) pairs: row 7 with paths a and b gives (7, a)
     * and (7, b).
     */
    public List<android.util.Pair<Integer,File>> getAllFiles(Context context){
        if(mDataSource==null)mDataSource=new PendingDataSource(context);
        mDataSource.open();
        List<CambioEstadoPendiente> test=mDataSource.getAllPending("files_backup");
        List<android.util.Pair<Integer,File>> files=new ArrayList<>();
        for (CambioEstadoPendiente cep:test){
            int i=0;
            while(i<cep.getFiles().length()){
                try {
                    String fp = cep.getFiles().getString(i);
                    File f = new File(fp);
                    files.add(new android.util.Pair<Integer, File>(cep.getId(), f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
        return files;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handler is built here, on the thread that delivers the start command.
        handler=new Handler();
        if(intent!=null)this.insert_new(intent);
        // A new thread is started only when the loop is not running, so repeated starts while it
        // runs just add rows.
        if(!active){
            thread=new Thread(task);
        this.active=true;
        thread.start();}
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Starts uploads for every queued row in one call; the try wraps the whole loop, so a row
     * without "IdParada" also skips the rows after it.
     */
    public void enviarTodos(){
        pending=mDataSource.getAllPending("files_backup");
        if(!pending.isEmpty()){
            try {
                int i=0;
                while(i<pending.size()) {
                    upload_files(pending.get(i).getData().getInt("IdParada"), pending.get(i).getFiles(),pending.get(i).getId());
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Uploads the files of the single row with this id from the "files_backup" table.
     */
    public void enviar(Integer Id){
        CambioEstadoPendiente cep = mDataSource.getPending("files_backup",Id);
        try {
            upload_files(cep.getData().getInt("IdParada"),cep.getFiles(),cep.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
