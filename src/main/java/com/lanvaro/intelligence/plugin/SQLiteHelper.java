/*
 * Keeps the app's local SQLite data in two tables: user, holding the saved login, and appconfig,
 * holding name/value rows named "leaflet" and "lastserver". Each kind has an add, get and delete
 * method; callers delete before adding so each get, which reads the first matching row, sees the
 * newest value. Every method opens the writable database itself, and callers close the helper when
 * done.
 */
package com.lanvaro.intelligence.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DB_NAME="db_lanvaro";
	private static final String TABLE_USER="user";
	private static final String TABLE_APPCONFIG="appconfig";
	/**
	 * Raising this makes existing databases run onUpgrade; onCreate runs only when no database
	 * file exists.
	 */
	private static final int DB_VERSION=2;
	
	public SQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: getUser reads username, token and url by cursor index 1, 2 and 3.
		String sql="create table "+TABLE_USER+" (id INTEGER PRIMARY KEY,username varchar(50) not null,token varchar(50),url varchar(50))";
		db.execSQL(sql);
		String sql2="create table "+TABLE_APPCONFIG+" (id INTEGER PRIMARY KEY,name varchar(255),value varchar(255))";
		db.execSQL(sql2);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version numbers are ignored; any upgrade just adds appconfig if absent and leaves the
		// user table and its rows as they are.
		if(!this.tableIsExist(TABLE_APPCONFIG, db)){
			String sql2="create table "+TABLE_APPCONFIG+" (id INTEGER PRIMARY KEY,name varchar(255),value varchar(255))";
			db.execSQL(sql2);
		}
	}
	 private boolean tableIsExist(String tableName,SQLiteDatabase db){
	       boolean result = false;
	       if(tableName == null){
	           return false;
	       }

	       Cursor cursor = null;
	       try {
	           // sqlite_master lists the schema; a count above zero means the table exists. Any
	           // exception leaves result false.
	           String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"+tableName.trim()+"' ";
	           cursor =db.rawQuery(sql,null);
	           if(cursor.moveToNext()){
	               int count = cursor.getInt(0);
	               if(count>0){
	                   result = true;
	               }
	           }
	           cursor.close();

	       } catch (Exception e) {
	           
	       }       
	       return result;
	   }
	 
	 //******************************本地资源*************************//
		public long addLeaflet(String leaflet){
			SQLiteDatabase db=this.getWritableDatabase();
			ContentValues cvs=new ContentValues();
			cvs.put("name", "leaflet");
			cvs.put("value", leaflet);
			return db.insert(TABLE_APPCONFIG, null, cvs);
		}
		
		public AppConfig getLeaflet(){
			AppConfig appconfig=null;
			SQLiteDatabase db=this.getWritableDatabase();
			// select * yields id, name, value, so indexes 1 and 2 are name and value; null is
			// returned when no row matches.
			Cursor cursor=db.rawQuery("select * from "+TABLE_APPCONFIG+" where name = \"leaflet\"",null);
			if(cursor.getCount() > 0){
				if (cursor.moveToFirst()) {
					appconfig=new AppConfig();
					appconfig.setName(cursor.getString(1));
					appconfig.setValue(cursor.getString(2));
				}
			}
			cursor.close();
			return appconfig;
		}
		
		public void deleteLeaflet(){
			SQLiteDatabase db=this.getWritableDatabase();
			db.execSQL("delete from "+TABLE_APPCONFIG+" where name = \"leaflet\"");
		}

	 //******************************USER*************************//
	public long addUser(String name,String token,String url){
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues cvs=new ContentValues();
		cvs.put("username", name);
		cvs.put("token", token);
		cvs.put("url", url);
		return db.insert(TABLE_USER, null, cvs);
	}
	
	public User getUser(){
		User user=null;
		SQLiteDatabase db=this.getWritableDatabase();
		// All rows are read but only the first is used; null means no saved login.
		Cursor cursor=db.rawQuery("select * from "+TABLE_USER,null);
		if(cursor.getCount() > 0){
			if (cursor.moveToFirst()) {
				user=new User();
				user.setName(cursor.getString(1));
				user.setToken(cursor.getString(2));
				user.setUrl(cursor.getString(3));
			}
		}
		cursor.close();
		return user;
	}
	
	public void deleteUser(){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("delete from "+TABLE_USER);
	}
	
	 //******************************LAST SERVER*************************//
	public long addLastServer(String lastserver){
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues cvs=new ContentValues();
		cvs.put("name", "lastserver");
		cvs.put("value", lastserver);
		return db.insert(TABLE_APPCONFIG, null, cvs);
	}
	
	public AppConfig getLastServer(){
		AppConfig appconfig=null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from "+TABLE_APPCONFIG+" where name = \"lastserver\"",null);
		if(cursor.getCount() > 0){
			if (cursor.moveToFirst()) {
				appconfig=new AppConfig();
				appconfig.setName(cursor.getString(1));
				appconfig.setValue(cursor.getString(2));
			}
		}
		cursor.close();
		return appconfig;
	}
	
	public void deleteLastServer(){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("delete from "+TABLE_APPCONFIG+" where name = \"lastserver\"");
	}

}
