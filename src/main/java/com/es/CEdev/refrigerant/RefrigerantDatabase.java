/*
 * Gives static read access to a bundled SQLite file of refrigerant data. copyDatabaseFromAssets
 * must run first: it copies the asset into the files directory and opens it into the shared static
 * database. Until then every query returns null. Each query runs a table lookup and turns the
 * cursor into a grid of name and value pairs through toRows.
 */
package com.es.CEdev.refrigerant;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.es.CEdev.refrigerant.RefrigerantQuery.ColumnValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RefrigerantDatabase extends SQLiteOpenHelper {

	/**
	 * Shared by all static queries; stays null until copyDatabaseFromAssets succeeds.
	 */
	public static SQLiteDatabase database;
	private final Context context;

	public RefrigerantDatabase(Context context) {
		super(context, "PTCalcLoad.sqlite", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * Overwrites any earlier copy on each call, then reopens the static handle on it. An
	 * IOException from reading or writing goes to the caller and leaves database unchanged.
	 */
	public void copyDatabaseFromAssets() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open("PTCalcLoad.sqlite");
		// Path of the copy in the app's files directory
		String outFileName = context.getFilesDir().getAbsolutePath()
				+ "/PTCalcLoad.sqlite";
		// Open the copy as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[2048];
		int length;
		// read returns -1 at the end of the asset, which ends the loop; only the bytes actually
		// read are written.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		String databasePath = context.getFilesDir().getAbsolutePath()
				+ "/PTCalcLoad.sqlite";

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.CREATE_IF_NECESSARY);

	}

	public static ColumnValue[][] queryRefrigerants() {
		String query = "ZREFRIGERANT";
		RefrigerantQuery.ColumnValue[][] rows = null;
		Cursor c;

		if (database == null)
			return null;
		c = database.query(query, null, null, null, null, null, null);
		rows = toRows(c);
		return rows;
	}

	public static ColumnValue[][] queryPressureToTemperature(String r, String p) {
		String query = "ZPRESSURETOTEMPERATURE";
		RefrigerantQuery.ColumnValue[][] rows = null;
		Cursor c;

		String[] args = { r, p };
		if (database == null)
			return null;
		// Only exact matches on both refrigerant and pressure come back; callers treat anything
		// but a single row as no result.
		c = database.query(query, null, "zrefrigerant = ? AND zpressure = ?",
				args, null, null, null);
		rows = toRows(c);

		return rows;
	}

	public static ColumnValue[][] queryTemperatureToPressure(String r, String t) {
		String query = "ZTEMPERATURETOPRESSURE";
		RefrigerantQuery.ColumnValue[][] rows = null;
		Cursor c;

		String[] args = { r, t };
		if (database == null)
			return null;
		c = database.query(query, null,
				"zrefrigerant = ? AND ztemperature = ?", args, null, null, null);
		rows = toRows(c);

		return rows;
	}

	/**
	 * Returns one array per cursor row, each holding a ColumnValue per column in cursor order,
	 * with the value read as a string. An empty cursor or a missing database gives null. An
	 * exception is printed, and whatever rows were filled so far are returned.
	 */
	public static ColumnValue[][] toRows(@NonNull Cursor c) {
		String[] columnNames;
		int i, j;
		RefrigerantQuery.ColumnValue[][] rows = null;
		if (database == null)
			return rows;
		try {
			i = 0;
			if (c.moveToFirst()) {

				rows = new ColumnValue[c.getCount()][];
				do {
					columnNames = c.getColumnNames();
					ColumnValue[] cv = new ColumnValue[columnNames.length];
					for (j = 0; j < columnNames.length; j++) {
						ColumnValue temp = new ColumnValue();
						temp.name = columnNames[j];
						temp.value = c.getString(c
								.getColumnIndex(temp.name));
						cv[j] = temp;
					}
					rows[i] = cv;
					i++;

				} while (c.moveToNext());

			}

			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;

	}
}
