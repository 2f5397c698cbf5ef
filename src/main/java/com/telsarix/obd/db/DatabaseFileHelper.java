/*
 * Provides a prebuilt diagnostic-code database by copying the raw resource R.raw.dtc into the
 * app's database folder as "dtc.db". ensureDatabase checks whether that file is present; if not,
 * it opens the helper once so SQLiteOpenHelper creates the folder and an empty file, closes it,
 * and overwrites it with the bundled bytes, deleting the partial file if the copy throws. onCreate
 * and onUpgrade do nothing because tables and rows come only from the copied file, which
 * DtcDatabase later opens under the same name.
 */
package com.telsarix.obd.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsarix.obd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseFileHelper extends SQLiteOpenHelper {

    /**
     * DtcDbHelper opens the copied file through this same name.
     */
    public static String fileName = "dtc.db";

    /**
     * The folder where SQLiteOpenHelper keeps this app's databases, taken from the context.
     */
    private static String databasePath;

    private Context context;

    public DatabaseFileHelper(Context context) {
        super(context, fileName, null, 1);
        this.context = context;
        // Static and set by every constructor; the trailing "/" lets fileName be appended
        // directly.
        databasePath = context.getDatabasePath(fileName).getParent() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

    }

    private boolean databaseExists() {
        boolean ret = false;
        try {
            String myPath = databasePath + fileName;
            File dbfile = new File(myPath);
            ret = dbfile.exists();

        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }
        return ret;
    }

    private boolean copyFromRawResource() throws IOException {
        InputStream myInput = context.getResources().openRawResource(R.raw.dtc);
        String path= databasePath + fileName;
        OutputStream myOutput = new FileOutputStream(path);

        // Copies in 2048-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[2048];
        int length;
        try {
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } finally {
            // A failed read or write still closes both streams.
            myOutput.close();
            myInput.close();
        }
        // Reached only after a full copy; read and write errors reach the caller as IOException.
        return true;
    }

    // Copies the bundled database from the raw resource when no database file exists yet.
    public boolean ensureDatabase() {
        // Only existence is checked, not content, so a file left by an earlier run is kept as it
        // is.
        boolean dbExist = databaseExists();
        if (dbExist) {
            System.out.println(" Database exists.");
        }
        else {
            // Opening once makes SQLiteOpenHelper create the databases folder and an empty file,
            // so FileOutputStream has a directory to write into.
            this.getReadableDatabase();

            try {
                // Closed first so the helper holds no handle on the file about to be overwritten.
                this.close();
                dbExist = copyFromRawResource();
            }
            catch (IOException e) {
                e.printStackTrace();
                // Removes a partial copy so the next call copies again instead of finding an
                // existing file.
                deleteDatabase();
                dbExist = false;
            }
        }
        return dbExist;
    }

    public void deleteDatabase() {
        File file = new File(databasePath + fileName);
        if (file.exists()) {
            file.delete();
            System.out.println("delete database file.");
        }
    }
}
