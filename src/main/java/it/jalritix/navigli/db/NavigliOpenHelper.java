package it.jalritix.navigli.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uses a prebuilt database copied from assets. onCreate and onUpgrade add nothing, so the tables
 * come only from the copied file.
 */
public class NavigliOpenHelper extends SQLiteOpenHelper {
    
    private static final String TAG = NavigliOpenHelper.class.getName();
 	/**
 	 * The same name is used for the asset and for the file in the app's databases directory.
 	 */
 	private static final String DB_NAME = "navigli.db";
 	private static final int DB_VERSION = 1;    
    private final Context context; 
    private SQLiteDatabase mtaDB;    
 
    public NavigliOpenHelper(Context context) { 
    	super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }	
 
    @Override
	public void onCreate(SQLiteDatabase db) {
		
		
	}
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}
 
  /**
  * Creates a empty database on the system and rewrites it with your own database.
  * */
    public void createDataBase() throws IOException
    {
    	boolean dbExist = checkDataBase();
    	if(dbExist){
    		//do nothing - database already exist
    		Log.i(TAG, "Database already exist");
    	}else{
    		//By calling this method an empty database will be created into the default system path
        	getWritableDatabase();
        	// Creating the database first makes the databases directory exist for the
        	// FileOutputStream in copyDataBase. Closing it releases the file before it is
        	// overwritten.
        	close();
            try {
                copyDataBase();
            } catch (IOException e) {
                // Rethrown as an Error, which callers catching Exception will not catch.
                throw new Error("Error copying database");
            }
            // Reopening lets SQLiteOpenHelper check the copied file's version. If it reads 0, the
            // empty onCreate runs and the version is set to DB_VERSION.
            getWritableDatabase();
            close();
    	}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = context.getDatabasePath(DB_NAME).getPath();
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		Log.w(TAG, "Database does't exist yet.");
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	// Any SQLiteException on open, not only a missing file, counts as absent and leads to a
    	// fresh copy over it.
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream dbInputStream = context.getAssets().open(DB_NAME);
    	// Path to the just created empty db
    	
    	
    	String outFileName = context.getDatabasePath(DB_NAME).getPath();
    	
    	OutputStream dbOutpuStream = null;
    	try {
    		//Open the empty db as the output stream
    		dbOutpuStream = new FileOutputStream(outFileName);
    		//transfer bytes from the inputfile to the outputfile
    		byte[] buffer = new byte[1024];
    		int length;
    		// read returns -1 at end of stream. Data is copied in chunks of up to 1024 bytes.
    		while ((length = dbInputStream.read(buffer))>0){
    			dbOutpuStream.write(buffer, 0, length);
    		}
    		dbOutpuStream.flush();
    	} finally {
    		//Close the streams, also after a failed read or write
    		if (dbOutpuStream != null) {
    			dbOutpuStream.close();
    		}
    		dbInputStream.close();
    	}
    } 
    
    /**
     * Sets mtaDB, which closeDataBase requires. Closing before either open throws
     * NullPointerException.
     */
    public void openReadOnlyDataBase() throws SQLException{
  	  //Open the database
      String myPath = context.getDatabasePath(DB_NAME).getPath();
      mtaDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    
    public void openDataBase() throws SQLException{
  	  //Open the database
        String myPath = context.getDatabasePath(DB_NAME).getPath();
      	mtaDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
      }
  
    public void closeDataBase() throws SQLException {
  	  //Close the database
  	  mtaDB.close();	
    }
}
