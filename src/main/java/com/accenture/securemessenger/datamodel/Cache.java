/*
 * Static store for app state, built on one Activity that setContext must supply before any other
 * call. Most values are written with Java serialization to private files, one file each. Messages
 * are the exception: they are AES-CBC encrypted under the static key, which loadKeys,
 * generateAndSaveKeys or setSecretKeySpec must set first. The server URL and server position live
 * in the Settings SharedPreferences instead. Some methods throw on failure, while others log the
 * error and return false or null.
 */
package com.accenture.securemessenger.datamodel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.accenture.securemessenger.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cache {
	/**
	 * clear() empties only this preferences file, not the object files named below.
	 */
	private static final String PREF_FILE ="Settings";//Shared Name
	//File Names	
	private static final String REGISTRATION = "registrationID";
	/**
	 * Each name is a separate private file opened through openFileOutput and openFileInput.
	 */
	private static final String MESSAGES = "messages";
	private static final String KEYS = "keys";
	private static final String EMAIL = "email";
	private static final String EMAILPREFERENCE = "shouldsave";
	private static final String NEEDS_BRANDING ="needsBranding";
	private static final String COLOUR_CONSTANT ="colour";
	private static final String SERVER_FILE ="serverList";
	/**
	 * Every file and preferences call goes through this Activity, so it must be set before them.
	 */
	private static Activity context;
	/**
	 * Read by saveMessages and loadMessages, so it must hold the key the messages file was written
	 * with.
	 */
	private static SecretKeySpec skeySpec;
	private static final String AES = "AES";
	// Chained blocks under a fresh IV per save, so equal plaintext blocks do not show as equal
	// bytes in the stored file.
	private static final String AES_CBC = "AES/CBC/PKCS5Padding";
	
	public static void setContext(Activity ctx){
		context = ctx;
	}
	public static Activity getContext(){
		return context;
	}
	public static void setSecretKeySpec(SecretKeySpec spec){
		skeySpec = spec;
	}
	public static SecretKeySpec getSecretKeySpec(){
		return skeySpec;
	}
	/**
	 * Reads the key object written by generateAndSaveKeys, replaces the static key with it and
	 * returns it. If no key was saved yet, openFileInput throws FileNotFoundException.
	 */
	public static SecretKeySpec loadKeys() throws ClassNotFoundException, IOException{
		Log.i("Cache", "Loading Keys");
		ObjectInputStream os = new ObjectInputStream(context.openFileInput(KEYS));
		skeySpec = (SecretKeySpec)os.readObject();
		
        os.close();
		return skeySpec;
	}
	/**
	 * Makes a new AES key, replaces the static key and overwrites the keys file. Any messages file
	 * saved under the previous key can no longer be decrypted by loadMessages afterwards.
	 */
	public static SecretKeySpec generateAndSaveKeys() throws NoSuchAlgorithmException, FileNotFoundException, IOException{
		Log.i("Cache", "Saving Keys");
		KeyGenerator kgen = KeyGenerator.getInstance(AES);
		// A 128-bit key is 16 raw bytes.
		kgen.init(128);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		skeySpec = new SecretKeySpec(raw, AES);			
		ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(KEYS, Context.MODE_PRIVATE));
			
		os.writeObject(skeySpec);
		os.flush();
		os.close();
		return skeySpec;
		
	}
	/**
	 * Does nothing when no context is set. Otherwise it needs the static key and a logged-in user.
	 */
	public static void saveMessages() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException{
		if(Cache.getContext() != null){
			Log.i("Cache", "Saving Messages");
            // The cipher is initialised without an IV, so the provider picks a random one, which
            // getIV returns below.
            Cipher cipher= Cipher.getInstance(AES_CBC);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // MODE_PRIVATE replaces any earlier messages file rather than appending to it. The IV
            // comes first in the file, unencrypted.
            FileOutputStream out = Cache.getContext().openFileOutput(MESSAGES, Context.MODE_PRIVATE);
            // The AES block size is 16 bytes, so the IV is 16 bytes, which is exactly what
            // loadMessages reads back before decrypting.
            out.write(cipher.getIV());
            CipherOutputStream eos = new CipherOutputStream(out, cipher);           
			ObjectOutputStream os = new ObjectOutputStream(eos);		
            // A copy is written, as the list screen may sort the same list meanwhile.
            os.writeObject(new ArrayList<Message>(Session.getInstance().getLoggedInUser().getMessages()));
            os.flush();
            // Closing the object stream also closes the cipher stream, which writes the final
            // padded block. Without the close, the file would end short and fail to decrypt.
            os.close();
		}
	}

	/**
	 * Reverses saveMessages: it reads the 16-byte IV, decrypts the rest, deserialises the list and
	 * replaces the logged-in user's messages. Unlike saveMessages, it has no null-context check.
	 */
	@SuppressWarnings("unchecked")
	public static void loadMessages() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, OptionalDataException, ClassNotFoundException, IOException{
		Log.i("Cache", "Loading Messages");
        FileInputStream in = Cache.getContext().openFileInput(MESSAGES);
        byte[] iv = new byte[16];
        // readFully throws EOFException if the file holds fewer than 16 bytes.
        new DataInputStream(in).readFully(iv);
        Cipher cipher= Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        CipherInputStream eis = new CipherInputStream(in, cipher);
        ObjectInputStream is = new ObjectInputStream(eis);
        ArrayList<Message> messages;
		// The finally block closes the stream even when reading or casting fails. setMessages is
		// only reached on success, so a bad file leaves the user's current list unchanged.
		try {
			messages = (ArrayList<Message>) is.readObject();
		} finally {
			is.close();
		}
	       
		Session.getInstance().getLoggedInUser().setMessages(messages);
	}
	/**
	 * Each save overwrites the file. The ID is serialised as a plain String without the message
	 * cipher.
	 */
	public static void saveRegistrationID(String registationID) throws FileNotFoundException, IOException{
		Log.i("Cache", "Saving Registration ID");
		ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(REGISTRATION, Context.MODE_PRIVATE));
		 
         os.writeObject(registationID);
         os.flush();
         os.close();
	}
	/**
	 * Throws FileNotFoundException when nothing was saved yet, so callers must handle the
	 * first-run case.
	 */
	public static String getRegistrationID() throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException{
		Log.i("Cache", "Loading Registration ID");
		ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(REGISTRATION));
		String registrationID;
			registrationID = (String)is.readObject();
		 is.close();
		 Log.e("Cache", "RegID Loaded");
		 return registrationID;
	}
	public static void saveLastUsersEmail(String email) throws FileNotFoundException, IOException{
		Log.i("Cache", "Saving users Email Address: "+ email);
		ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(EMAIL, Context.MODE_PRIVATE));
		 
         os.writeObject(email);
         os.flush();
         os.close();
	}
	public static String getLastUsersEmail() throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException{
		Log.i("Cache", "Loading Email Address");
		ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(EMAIL));
		String email;
			email = (String)is.readObject();
		 is.close();
		 Log.e("Cache", "Email Loaded: "+ email);
		 return email;
	}
	/**
	 * The boolean is boxed because writeObject stores objects. getEmailPreference unboxes it
	 * again.
	 */
	public static void saveEmailPreference(boolean save) throws FileNotFoundException, IOException{
		Log.i("Cache", "Saving users Preferences: "+ save);
		ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(EMAILPREFERENCE, Context.MODE_PRIVATE));
		Boolean b = new Boolean(save);
        os.writeObject(b);
        os.flush();
        os.close();
	}
	public static boolean getEmailPreference() throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException{
		Log.i("Cache", "Loading users Preferences");
		ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(EMAILPREFERENCE));
		boolean b;
			b = (Boolean)is.readObject();
		 is.close();
		 return b;
	}
	/**
	 * Unlike the methods above, this and the later file helpers catch every exception and only log
	 * it.
	 */
	public static void saveNeedsBranding(boolean b){
		try {
			ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(NEEDS_BRANDING, Context.MODE_PRIVATE));
			Boolean bool= new Boolean(b);
			os.writeObject(bool);
			os.flush();
			os.close();
		} catch (Exception e) {
			Log.e("Cache", "Error saving branding preference"  + e.getMessage());
		}
	}
	/**
	 * Returns false when the file is missing or unreadable, so an unsaved setting reads as no
	 * branding.
	 */
	public static boolean getNeedsBranding(){
		boolean b;
		try {
			ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(NEEDS_BRANDING));
			b = ((Boolean)is.readObject()).booleanValue();
			is.close();
		} catch (Exception e) {
			Log.e("Cache", "Error Getting branding preference"  + e.getMessage());
			b = false;
		}
		return b;
	}
	public static void saveColourConstant(String col){
		try {
			ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(COLOUR_CONSTANT, Context.MODE_PRIVATE));
			os.writeObject(col);
			os.flush();
			os.close();
		} catch (Exception e) {
			Log.e("Cache", "Error saving colour"  + e.getMessage());
		}
	}
	/**
	 * Returns null when no colour was saved or the file cannot be read.
	 */
	public static String getColourConstant(){
		String b;
		try {
			ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(COLOUR_CONSTANT));
			b = (String)is.readObject();
			is.close();
		} catch (Exception e) {
			Log.e("Cache", "Error Getting colour "  + e.getMessage());
			b = null;
		}
		return b;
	}
	public static void saveServerURL(String s){

		SharedPreferences pref = getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("server_url", s);
		editor.commit();

	}
	public static String getServerURL(){
		SharedPreferences pref = getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		// Falls back to the server_one_url string resource when no URL is stored, including after
		// clear().
		return pref.getString("server_url", context.getString(R.string.server_one_url));

	}
	/**
	 * The whole list replaces the file. Failures are logged, and the old file may remain.
	 */
	public static void saveServerList(ArrayList<ServerDetails> list){
		try {
		ObjectOutputStream os = new ObjectOutputStream(Cache.getContext().openFileOutput(SERVER_FILE, Context.MODE_PRIVATE));
		os.writeObject(list);
		os.flush();
		os.close();
	} catch (Exception e) {
		Log.e("Cache", "Error saving Server List "  + e.getMessage());
	}

	}
	@SuppressWarnings("unchecked")
	public static ArrayList<ServerDetails> getServerList(){
		ArrayList<ServerDetails> list;
		try {
			ObjectInputStream is = new ObjectInputStream(Cache.getContext().openFileInput(SERVER_FILE));
			list = (ArrayList<ServerDetails>)is.readObject();
			is.close();
		} catch (Exception e) {
			Log.e("Cache", "Error Getting Server List "  + e.getMessage());
			list = null;
		}
		return list;
	}
	
	/**
	 * Removes only the server URL and position; the keys, messages, email and other object files
	 * stay.
	 */
	public static void clear(){
		SharedPreferences pref = getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	public static void saveServerPos(int i) {
		SharedPreferences pref = getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("pos",i);
		editor.commit();
		
	}
	/**
	 * Returns position 0 when none is saved or after clear().
	 */
	public static int getServerPos(){
		return getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt("pos", 0);

	}
}
