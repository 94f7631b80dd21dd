/*
 * Runs a soundboard screen of 151 buttons. Each button plays a bundled raw audio clip, and a long
 * press copies that clip into the ringtone, notification or alarm folder on external storage and
 * registers it with the media store. On creation a Task shows a loading box while startupEvents
 * fills hm with button-id to raw-id pairs and wires every button. The one MediaPlayer mp is
 * replaced on each click, stopped by tapping the main image and released in onDestroy. An options
 * menu offers help, store links and quit.
 */
package com.bridanix.jeffgoldblumsoundboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Soundboard extends Activity {
	
	/**
	 * The one player shared by the button listener, the main image's stop handler and onDestroy;
	 * it stays null until the first button click.
	 */
	public MediaPlayer mp;
	
	/**
	 * Running count used as the key into mSoundMap. startupEvents increments it before each
	 * addSound, so the first button gets 1, and nothing here resets it.
	 */
	public int i = 0;
	
	ProgressDialog progressDialog;
	
	/**
	 * Assigned in onCreate and reused by showPopup every time help is chosen.
	 */
	Dialog popupDialog = null;
	
	private static final String SoundBoardName = "Jeff Goldblum Soundboard";

	
	//Initialize the sound buttons.  Bundle is required for the Activity class.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//Initialize a new task to set up the soundboard button functions
		new Task().execute();
		
		// The help dialog is built once here, bound to this activity, and only filled in when
		// showPopup runs.
		popupDialog = new Dialog(Soundboard.this);
	}
	
	/**
	 * Button view id to raw resource id. Insertion order is kept, so startupEvents visits entries
	 * in the order they are put. onContextItemSelected reads it later, so it must be filled before
	 * any long press.
	 */
	Map<Integer, Integer> hm = new LinkedHashMap<Integer, Integer>();
	
	/**
	 * Position to raw resource id, counting from 1 in hm's order. It is rebuilt by startupEvents
	 * and filled through addSound.
	 */
	public Map<Integer, Integer> mSoundMap;
	/**
	 * Holds the clip looked up for the most recent save request.
	 */
	Integer rawSoundValue = null;
	
	//Task class used to show the loading box while the soundboard buttons are set up
	public class Task extends AsyncTask<Void, Void, Void> {
		private Soundboard activity = Soundboard.this;
        /**
         * Created when the Task is constructed in onCreate, so the box is bound to the activity
         * before any of the task's callbacks run.
         */
        private ProgressDialog myDialog = new ProgressDialog(Soundboard.this);

        @Override
        protected void onPreExecute() {
            myDialog.setMessage("Loading....");
            myDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close the box before the buttons are wired.
            myDialog.setCancelable(false);
            myDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... unused) {
                // No work happens off the UI thread. This step only lets onPreExecute show the box
                // before onPostExecute does the setup.
                return null;
            }

        @Override
        protected void onPostExecute(Void unused) {
            try {
            	// The buttons are views, so they are wired here on the UI thread. Any exception
            	// from setup is dropped, and the loading box is still closed.
            	activity.startupEvents();
            } catch (Exception e) {
            }
            myDialog.dismiss();
        }
	}
	
	//Map all the sound buttons' IDs and their raw sound's resource.  
	public void startupEvents() {
		
		// Recreated on each call, so it holds only the current pass. hm is not cleared; its puts
		// simply overwrite the same keys.
		mSoundMap = new HashMap<Integer, Integer>();
		
		// There are 151 entries, sound1 to sound151, each pairing a button id with the raw clip of
		// the same number. The listed order (sound1, sound10, sound100, ...) is the order the loop
		// below visits them.
		hm.put(R.id.sound1, R.raw.sound1);
		hm.put(R.id.sound10, R.raw.sound10);
		hm.put(R.id.sound100, R.raw.sound100);
		hm.put(R.id.sound101, R.raw.sound101);
		hm.put(R.id.sound102, R.raw.sound102);
		hm.put(R.id.sound103, R.raw.sound103);
		hm.put(R.id.sound104, R.raw.sound104);
		hm.put(R.id.sound105, R.raw.sound105);
		hm.put(R.id.sound106, R.raw.sound106);
		hm.put(R.id.sound107, R.raw.sound107);
		hm.put(R.id.sound108, R.raw.sound108);
		hm.put(R.id.sound109, R.raw.sound109);
		hm.put(R.id.sound11, R.raw.sound11);
		hm.put(R.id.sound110, R.raw.sound110);
		hm.put(R.id.sound111, R.raw.sound111);
		hm.put(R.id.sound112, R.raw.sound112);
		hm.put(R.id.sound113, R.raw.sound113);
		hm.put(R.id.sound114, R.raw.sound114);
		hm.put(R.id.sound115, R.raw.sound115);
		hm.put(R.id.sound116, R.raw.sound116);
		hm.put(R.id.sound117, R.raw.sound117);
		hm.put(R.id.sound118, R.raw.sound118);
		hm.put(R.id.sound119, R.raw.sound119);
		hm.put(R.id.sound12, R.raw.sound12);
		hm.put(R.id.sound120, R.raw.sound120);
		hm.put(R.id.sound121, R.raw.sound121);
		hm.put(R.id.sound122, R.raw.sound122);
		hm.put(R.id.sound123, R.raw.sound123);
		hm.put(R.id.sound124, R.raw.sound124);
		hm.put(R.id.sound125, R.raw.sound125);
		hm.put(R.id.sound126, R.raw.sound126);
		hm.put(R.id.sound127, R.raw.sound127);
		hm.put(R.id.sound128, R.raw.sound128);
		hm.put(R.id.sound129, R.raw.sound129);
		hm.put(R.id.sound13, R.raw.sound13);
		hm.put(R.id.sound130, R.raw.sound130);
		hm.put(R.id.sound131, R.raw.sound131);
		hm.put(R.id.sound132, R.raw.sound132);
		hm.put(R.id.sound133, R.raw.sound133);
		hm.put(R.id.sound134, R.raw.sound134);
		hm.put(R.id.sound135, R.raw.sound135);
		hm.put(R.id.sound136, R.raw.sound136);
		hm.put(R.id.sound137, R.raw.sound137);
		hm.put(R.id.sound138, R.raw.sound138);
		hm.put(R.id.sound139, R.raw.sound139);
		hm.put(R.id.sound14, R.raw.sound14);
		hm.put(R.id.sound140, R.raw.sound140);
		hm.put(R.id.sound141, R.raw.sound141);
		hm.put(R.id.sound142, R.raw.sound142);
		hm.put(R.id.sound143, R.raw.sound143);
		hm.put(R.id.sound144, R.raw.sound144);
		hm.put(R.id.sound145, R.raw.sound145);
		hm.put(R.id.sound146, R.raw.sound146);
		hm.put(R.id.sound147, R.raw.sound147);
		hm.put(R.id.sound148, R.raw.sound148);
		hm.put(R.id.sound149, R.raw.sound149);
		hm.put(R.id.sound15, R.raw.sound15);
		hm.put(R.id.sound150, R.raw.sound150);
		hm.put(R.id.sound151, R.raw.sound151);
		hm.put(R.id.sound16, R.raw.sound16);
		hm.put(R.id.sound17, R.raw.sound17);
		hm.put(R.id.sound18, R.raw.sound18);
		hm.put(R.id.sound19, R.raw.sound19);
		hm.put(R.id.sound2, R.raw.sound2);
		hm.put(R.id.sound20, R.raw.sound20);
		hm.put(R.id.sound21, R.raw.sound21);
		hm.put(R.id.sound22, R.raw.sound22);
		hm.put(R.id.sound23, R.raw.sound23);
		hm.put(R.id.sound24, R.raw.sound24);
		hm.put(R.id.sound25, R.raw.sound25);
		hm.put(R.id.sound26, R.raw.sound26);
		hm.put(R.id.sound27, R.raw.sound27);
		hm.put(R.id.sound28, R.raw.sound28);
		hm.put(R.id.sound29, R.raw.sound29);
		hm.put(R.id.sound3, R.raw.sound3);
		hm.put(R.id.sound30, R.raw.sound30);
		hm.put(R.id.sound31, R.raw.sound31);
		hm.put(R.id.sound32, R.raw.sound32);
		hm.put(R.id.sound33, R.raw.sound33);
		hm.put(R.id.sound34, R.raw.sound34);
		hm.put(R.id.sound35, R.raw.sound35);
		hm.put(R.id.sound36, R.raw.sound36);
		hm.put(R.id.sound37, R.raw.sound37);
		hm.put(R.id.sound38, R.raw.sound38);
		hm.put(R.id.sound39, R.raw.sound39);
		hm.put(R.id.sound4, R.raw.sound4);
		hm.put(R.id.sound40, R.raw.sound40);
		hm.put(R.id.sound41, R.raw.sound41);
		hm.put(R.id.sound42, R.raw.sound42);
		hm.put(R.id.sound43, R.raw.sound43);
		hm.put(R.id.sound44, R.raw.sound44);
		hm.put(R.id.sound45, R.raw.sound45);
		hm.put(R.id.sound46, R.raw.sound46);
		hm.put(R.id.sound47, R.raw.sound47);
		hm.put(R.id.sound48, R.raw.sound48);
		hm.put(R.id.sound49, R.raw.sound49);
		hm.put(R.id.sound5, R.raw.sound5);
		hm.put(R.id.sound50, R.raw.sound50);
		hm.put(R.id.sound51, R.raw.sound51);
		hm.put(R.id.sound52, R.raw.sound52);
		hm.put(R.id.sound53, R.raw.sound53);
		hm.put(R.id.sound54, R.raw.sound54);
		hm.put(R.id.sound55, R.raw.sound55);
		hm.put(R.id.sound56, R.raw.sound56);
		hm.put(R.id.sound57, R.raw.sound57);
		hm.put(R.id.sound58, R.raw.sound58);
		hm.put(R.id.sound59, R.raw.sound59);
		hm.put(R.id.sound6, R.raw.sound6);
		hm.put(R.id.sound60, R.raw.sound60);
		hm.put(R.id.sound61, R.raw.sound61);			
		hm.put(R.id.sound62, R.raw.sound62);			
		hm.put(R.id.sound63, R.raw.sound63);			
		hm.put(R.id.sound64, R.raw.sound64);			
		hm.put(R.id.sound65, R.raw.sound65);			
		hm.put(R.id.sound66, R.raw.sound66);			
		hm.put(R.id.sound67, R.raw.sound67);			
		hm.put(R.id.sound68, R.raw.sound68);			
		hm.put(R.id.sound69, R.raw.sound69);			
		hm.put(R.id.sound7, R.raw.sound7);			
		hm.put(R.id.sound70, R.raw.sound70);
		hm.put(R.id.sound71, R.raw.sound71);
		hm.put(R.id.sound72, R.raw.sound72);
		hm.put(R.id.sound73, R.raw.sound73);
		hm.put(R.id.sound74, R.raw.sound74);
		hm.put(R.id.sound75, R.raw.sound75);
		hm.put(R.id.sound76, R.raw.sound76);
		hm.put(R.id.sound77, R.raw.sound77);
		hm.put(R.id.sound78, R.raw.sound78);
		hm.put(R.id.sound79, R.raw.sound79);
		hm.put(R.id.sound8, R.raw.sound8);
		hm.put(R.id.sound80, R.raw.sound80);
		hm.put(R.id.sound81, R.raw.sound81);
		hm.put(R.id.sound82, R.raw.sound82);
		hm.put(R.id.sound83, R.raw.sound83);
		hm.put(R.id.sound84, R.raw.sound84);
		hm.put(R.id.sound85, R.raw.sound85);
		hm.put(R.id.sound86, R.raw.sound86);
		hm.put(R.id.sound87, R.raw.sound87);
		hm.put(R.id.sound88, R.raw.sound88);
		hm.put(R.id.sound89, R.raw.sound89);
		hm.put(R.id.sound9, R.raw.sound9);
		hm.put(R.id.sound90, R.raw.sound90);
		hm.put(R.id.sound91, R.raw.sound91);			
		hm.put(R.id.sound92, R.raw.sound92);			
		hm.put(R.id.sound93, R.raw.sound93);			
		hm.put(R.id.sound94, R.raw.sound94);			
		hm.put(R.id.sound95, R.raw.sound95);			
		hm.put(R.id.sound96, R.raw.sound96);			
		hm.put(R.id.sound97, R.raw.sound97);			
		hm.put(R.id.sound98, R.raw.sound98);			
		hm.put(R.id.sound99, R.raw.sound99);
				
		Set<Integer> keys = hm.keySet();
		
		Iterator<Integer> it = keys.iterator();
		
		// For each pair, the loop counts up i, records the clip in mSoundMap, stores the raw id as
		// the button's tag and enables the long-press menu. Example: the first key is R.id.sound1,
		// so i becomes 1 and mSoundMap maps 1 to R.raw.sound1.
		while (it.hasNext()) {
			i++;
			int buttonId = it.next();
			Integer rawSound = hm.get(buttonId);
			addSound(i, rawSound);
			Button soundButton = (Button) findViewById(buttonId);
			// The tag is the raw id as a decimal string; btnListener parses it back with
			// Integer.parseInt.
			soundButton.setTag(rawSound.toString());
			soundButton.setOnClickListener(btnListener);
			registerForContextMenu(soundButton);
		}
		LinearLayout mainImage = (LinearLayout) findViewById(R.id.mainImage);
		// Tapping the main image stops the current clip without releasing the player; the next
		// button click resets and releases it.
		mainImage.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if (mp != null) {
					mp.stop();
				}
			}
		});
}
	
	//Button click function.  Sets the sound that is played, based on which button was clicked or set as the Tag.
	View.OnClickListener btnListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String buttonTag = v.getTag().toString();
			int viewTag = Integer.parseInt(buttonTag);
			// Resetting and releasing the previous player before creating a new one keeps at most
			// one clip playing and frees its native resources.
			if (mp != null) { //try to stop and release the player first
			mp.reset();
			mp.release();
			}
			// MediaPlayer.create returns a player that is already prepared, so start can follow
			// directly.
			mp = MediaPlayer.create(getBaseContext(), viewTag);
			mp.start();
		}
	};
	
	// The last player is released when the activity goes away.
	@Override
	protected void onDestroy() {
		if (mp != null) {
			mp.release();
		}
		super.onDestroy();
	}
	
	public void addSound(int Index, int SoundID) {
		// A later call with the same index replaces the earlier clip.
		mSoundMap.put(Index, SoundID);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Save sound as...");
		// Each item's id is the long-pressed button's view id, not a menu position. The title is
		// what tells the four options apart, and onContextItemSelected relies on both.
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Save as Ringtone");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Save as Notification");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Save as Alarm");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Cancel");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the button's view id set in onCreateContextMenu, so this finds the
		// pressed button. Its label becomes part of the saved file name.
		Button theButton = (Button) findViewById(item.getItemId());
		String ButtonText = theButton.getText().toString();
		if (item.getTitle() == "Cancel") {
		} else {
			// The same view id is the key into hm, giving the raw clip to copy.
			rawSoundValue = hm.get(item.getItemId());
			int rawSound = rawSoundValue;
			String selectedOption = item.getTitle().toString();
			if (saveAs(rawSound, ButtonText, selectedOption)) {
				Toast.makeText(this, "Sound saved.", Toast.LENGTH_SHORT).show();
			} else { Toast.makeText(this, "Sound could not be saved.", Toast.LENGTH_SHORT).show(); }
		}
		// Returning true marks the selection as consumed in every case, Cancel included.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 0, 1, 4 and 2 in display order. onOptionsItemSelected switches on these
		// ids, not on position.
		menu.add(Menu.NONE, 0, Menu.NONE, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, 1, Menu.NONE, "More Apps").setIcon(android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, 4, Menu.NONE, "Post Review").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, 2, Menu.NONE, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String url = "market://search?q=pub:\"Sample Devs\"";
		// Id 0 shows the help popup and 1 opens a store search for the publisher. Id 2 closes the
		// activity and 4 opens this package's store details page. Any other id falls through to
		// the default handling.
		switch (item.getItemId()) {
		case 0:
			showPopup();
			return true;
		case 1:
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
			return true;
		case 2:
			finish();
            return true;
		case 4:
			String detailsUrl = "market://details?id=" + this.getPackageName();
			Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
			detailsIntent.setData(Uri.parse(detailsUrl));
			startActivity(detailsIntent);
			return true;			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showPopup() {
		// The content view is set again on each call, so the text view and close button are looked
		// up fresh from the newly inflated layout.
		popupDialog.setContentView(R.layout.popup);
		popupDialog.setTitle("Help");
		popupDialog.setCancelable(true);
		//Gets the Dialog's text field and sets the help text from the string resources
		TextView text = (TextView) popupDialog.findViewById(R.id.helpText);
		text.setText(R.string.helpText);
		//Sets up the button to close the popup.
		Button button = (Button) popupDialog.findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				popupDialog.dismiss();				
			}
		});
		popupDialog.show();
	}
	
	//Save as Ringtone, etc.
	public boolean saveAs(int ressound, String buttonName, String selectedOption) {
		String path = "";
		int size;
		byte[] buffer;
		InputStream fIn = null;
		try {
			// Opens the clip bundled in the app as a stream.
			fIn = getBaseContext().getResources().openRawResource(ressound);
			} catch (Exception e) { Log.v("err",e.toString()); }
		try {
			// The whole clip is read in a single call into a buffer sized by available().
			size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
			// The context menu title selects the target folder: ringtones, notifications or alarms
			// under /sdcard/media/audio.
			if (selectedOption == "Save as Ringtone") {
				path = "/sdcard/media/audio/ringtones/";
			}
			else if (selectedOption == "Save as Notification") {
				path = "/sdcard/media/audio/notifications/";
			}
			else if (selectedOption == "Save as Alarm") {
				path = "/sdcard/media/audio/alarms/";
			}
		} catch (IOException e) {
			return false;
		}
		// Example: a button labelled Hello gives the name Hello, then " - ", then SoundBoardName,
		// then ".ogg". For a ringtone the file goes under the ringtones folder.
		String filename = buttonName + " - " + SoundBoardName + ".ogg";
		
		//Determine whether path exists; if not, create it.
		boolean exists = new File(path).exists();
		if (!exists) {
			// mkdirs also creates any missing parent folders of the target.
			new File(path).mkdirs();
		}

		//Try to write the file
		FileOutputStream save = null;
		try {
			// An existing file with the same name is overwritten.
			save = new FileOutputStream(path + filename);
			save.write(buffer);
			save.flush();
			save.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			// On a write error the stream is closed before reporting failure; an error from close
			// itself is ignored.
			try {
				save.close();
			} catch (IOException closeError) { }
			return false;
		}
		
		//Tell the MediaScanner to register the file 
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + filename)));
		
		//Register the saved file in the media store
		File file = new File(path, filename);
		
		ContentValues values = new ContentValues();
		// The record points at the written file's absolute path and is tagged audio/ogg. Ringtone,
		// notification and alarm are all flagged true, whichever folder was chosen, and the file
		// is marked as not music.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, SoundBoardName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, SoundBoardName);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// getContentUriForPath picks the media store content URI that matches the file's storage
		// location.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		getContentResolver().insert(uri, values);
		// Success is reported once the insert call returns; the URI it gives back is not checked.
		return true;
	}
}
