package com.ixterex.minnajapanreg;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ships a prebuilt, read-only SQLite file in assets and copies it into the app's databases folder
 * on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    // The Android's default system path of your application database.
	private static String DB_PATH;
	private static String DB_NAME;

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 */
	public DatabaseHelper(Context context)
	{
		// DB_NAME is still unset (null) on the first construction, so the base helper may be given
		// a null name; the static fields are filled only after super returns.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		DB_NAME = context.getString(R.string.sqlite_filename);
  	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException
	{
		boolean dbExist = checkDataBase();
		if(dbExist)
		{
			// do nothing - database already exist
		}
		else
		{
			// By calling this method and empty database will be created into
			// the default system path of your application so we are gonna be
			// able to overwrite that database with our database.
			this.getReadableDatabase();
			try
			{
				File dbPath = new File(DB_PATH);
				if (dbPath.exists() == false) {
					dbPath.mkdir();
				}
				copyDataBase();
			}
			catch (IOException e)
			{
				// An IOException during the copy becomes an Error, so it escapes ordinary
				// Exception handlers.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;

		try
		{
			String myPath = DB_PATH + DB_NAME;
			// Any SQLiteException, including a missing file, is treated as "not copied yet".
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY |
																	SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		}
		catch(SQLiteException e)
		{
  			// database does't exist yet.
		}

		if(checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 **/
	private void copyDataBase() throws IOException
	{
		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;

    	// Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	// Transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// Copies in 1 KB chunks until read returns -1 at end of stream.
    	while ((length = myInput.read(buffer))>0)
    	{
    		myOutput.write(buffer, 0, length);
    	}

    	// Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}

	public SQLiteDatabase openDataBase() throws SQLException
	{
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// The database is opened read-only; writes through this handle fail.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY |
																SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	return myDataBase;
	}

	@Override
	public synchronized void close()
	{
    	if(myDataBase != null)
    	    myDataBase.close();
    	super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
