/*
 * Shows a settings screen whose options are kept in a private SharedPreferences store named
 * "noiraude_prefs". onCreateView inflates the layout and binds the controls, applies defaults
 * through reset when the "install" flag is not yet true, then sets each control from its stored
 * value and attaches a listener that writes the new value. Each listener, and a successful image
 * pick, also commits "update" as true, a flag this class sets but never clears. An image picked
 * through the system picker comes back in onActivityResult and is written as PNG to a fixed file
 * on external storage, which reset deletes along with restoring every default.
 */
package com.dalneren.nlp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SettingsFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView before reset or any listener can run, so every read and write in
	 * this class goes through the one store.
	 */
	SharedPreferences prefs;
	
	/**
	 * Its context serves for the preferences, the toasts and the content resolver, so
	 * onActivityResult relies on onCreateView having run first.
	 */
	View rootView;
	/**
	 * Never assigned. The picked background goes to a fixed file path instead.
	 */
	String userImagePath = null;
	
	Button button1, button2, button3;
	
	TextView textView1;
	Switch switch1, switch2, switch3;
	/**
	 * Each bound group maps three radio ids to three fixed stored values, both when it is first
	 * checked and in its listener.
	 */
	RadioGroup radioGroup2, radioGroup3, radioGroup4, radioGroup5, radioGroup6;
	ImageButton imageButton7;
	
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	rootView = inflater.inflate(R.layout.fragment_settings, container, false);
	    	
	    	// SharedPreferences -----------------------------------------------------------------------
	    	prefs = rootView.getContext().getSharedPreferences("noiraude_prefs", Context.MODE_PRIVATE);
	    	
	    	// Init components -------------------------------------------------------------------------
	    	switch1 = (Switch) rootView.findViewById(R.id.switch1);
	    	switch2 = (Switch) rootView.findViewById(R.id.switch2);
	    	switch3 = (Switch) rootView.findViewById(R.id.switch3);
	    	radioGroup2 = (RadioGroup) rootView.findViewById(R.id.radioGroup2);
	    	radioGroup4 = (RadioGroup) rootView.findViewById(R.id.radioGroup4);
	    	radioGroup5 = (RadioGroup) rootView.findViewById(R.id.radioGroup5);
	    	radioGroup6 = (RadioGroup) rootView.findViewById(R.id.radioGroup6);
	    	imageButton7 = (ImageButton) rootView.findViewById(R.id.imageButton7);
	    	button1 = (Button) rootView.findViewById(R.id.button1);
	    	button2 = (Button) rootView.findViewById(R.id.button2);
	    	button3 = (Button) rootView.findViewById(R.id.button3);
	    	textView1 = (TextView) rootView.findViewById(R.id.textView1);
	    	
	        // Reset preferences -----------------------------------------------------------------------
	    	if(prefs.getBoolean("install", false) != true){
		    	// The flag is absent only before reset has ever run, because reset itself writes
		    	// "install" as true, so defaults are applied once. No listener is attached yet at
		    	// this point, so the control changes inside reset write nothing beyond reset's own
		    	// commits.
		    	try {
					reset(); 
				} catch (FileNotFoundException e) {}
	    	}
	    	
	    	// Touch activation ------------------------------------------------------------------------
	    	switch1.setChecked(prefs.getBoolean("touch", true));
	    	// The initial state is set before the listener is attached, so showing the stored
	    	// value does not rewrite it or raise "update". An absent key reads as on.
	    	switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			if(isChecked){
	    				prefs.edit().putBoolean("touch", true).commit();
	                }else{
	                	prefs.edit().putBoolean("touch", false).commit();
	                }
	    			// Committed as its own edit after the value, so "update" is set on every
	    			// toggle, in either direction.
	    			prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	    	
	    	// Gravity activation ----------------------------------------------------------------------
	    	switch2.setChecked(prefs.getBoolean("gravity", true));
	    	switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			if(isChecked){
	    				prefs.edit().putBoolean("gravity", true).commit();
	                }else{
	                	prefs.edit().putBoolean("gravity", false).commit();
	                }
	    			prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	    	
	    	// Variance activation ---------------------------------------------------------------------
	    	switch3.setChecked(prefs.getBoolean("variance", true));
	    	switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			if(isChecked){
	    				prefs.edit().putBoolean("variance", true).commit();
	                }else{
	                	prefs.edit().putBoolean("variance", false).commit();
	                }
	    			prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	    	
	    	// Color -----------------------------------------------------------------------------------
	    	if(prefs.getInt("color", 1) == 0){ radioGroup2.check(R.id.radio3); }
	    	else if(prefs.getInt("color", 1) == 1){ radioGroup2.check(R.id.radio4); }
	    	else if(prefs.getInt("color", 1) == 2){ radioGroup2.check(R.id.radio5); }
	        // The if-chain above leaves the group with nothing checked when the stored value is
	        // not 0, 1 or 2. The listener stores radio3 as 0, radio4 as 1 and radio5 as 2.
	        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	if(checkedId == R.id.radio3){
	            		prefs.edit().putInt("color", 0).commit();
	                }else if(checkedId == R.id.radio4){
	                	prefs.edit().putInt("color", 1).commit();
	                }else if(checkedId == R.id.radio5){
	                	prefs.edit().putInt("color", 2).commit();
	                }
	            	prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	        
	    	// Number ----------------------------------------------------------------------------------
	        textView1.setText(Integer.toString(prefs.getInt("number", 15)));
	        // The shown text, not the stored value, is what both buttons step from, so the label
	        // and "number" must stay in step; reset sets both to 15.
	        button2.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	int value = Integer.parseInt(textView1.getText().toString());
		        	// The lower bound is 0. From 15 a click shows and stores 14; at 0 the click
		        	// changes nothing and writes neither key.
		        	if(value > 0){
		        		value--;
			        	textView1.setText(Integer.toString(value));
			        	prefs.edit().putInt("number", value).commit();
			        	prefs.edit().putBoolean("update", true).commit();
		        	}
		        }
		    });
	        button3.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	int value = Integer.parseInt(textView1.getText().toString());
		        	// The upper bound is 100. From 99 a click gives 100, and later clicks do
		        	// nothing until the value is lowered.
		        	if(value < 100){
		        		value++;
			        	textView1.setText(Integer.toString(value));
			        	prefs.edit().putInt("number", value).commit();
			        	prefs.edit().putBoolean("update", true).commit();
		        	}
		        }
		    });
	        
	        // Velocity --------------------------------------------------------------------------------
	        if(prefs.getFloat("velocity", 1f) == 0.5f){ radioGroup4.check(R.id.radio9); }
	        else if(prefs.getFloat("velocity", 1f) == 1f){ radioGroup4.check(R.id.radio10); }
	        else if(prefs.getFloat("velocity", 1f) == 1.5f){ radioGroup4.check(R.id.radio11); }
	        // Exact float comparison holds because only the literals 0.5, 1 and 1.5 are ever
	        // written, and each is exactly representable. Any other stored value leaves no button
	        // checked.
	        radioGroup4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	if(checkedId == R.id.radio9){
	            		prefs.edit().putFloat("velocity", 0.5f).commit();
	                }else if(checkedId == R.id.radio10){
	                	prefs.edit().putFloat("velocity", 1f).commit();
	                }else if(checkedId == R.id.radio11){
	                	prefs.edit().putFloat("velocity", 1.5f).commit();
	                }
	            	prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	        
	        // Size ------------------------------------------------------------------------------------
	        if(prefs.getInt("size", 10) == 10){ radioGroup5.check(R.id.radio12); }
	        else if(prefs.getInt("size", 10) == 5){ radioGroup5.check(R.id.radio13); }
	        else if(prefs.getInt("size", 10) == 3){ radioGroup5.check(R.id.radio14); }
	        // The default of 10 in the reads above applies only when the key is absent. Reset
	        // stores 5, which checks radio13.
	        radioGroup5.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	if(checkedId == R.id.radio12){
	            		prefs.edit().putInt("size", 10).commit();
	                }else if(checkedId == R.id.radio13){
	                	prefs.edit().putInt("size", 5).commit();
	                }else if(checkedId == R.id.radio14){
	                	prefs.edit().putInt("size", 3).commit();
	                }
	            	prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	        
	        // Background image ------------------------------------------------------------------------
	        imageButton7.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// The toast is shown before the picker opens, and the chosen image arrives
		        	// later and asynchronously in onActivityResult.
		        	Toast.makeText(rootView.getContext(), getResources().getString(R.string.tab_settings_bg_process), Toast.LENGTH_SHORT).show();
		        	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        	photoPickerIntent.setType("image/*");
		        	// Request code 1 is the only code onActivityResult handles.
		        	startActivityForResult(photoPickerIntent, 1);
		        }
		    });
	        
	        // Mode ------------------------------------------------------------------------------------
	        if(prefs.getInt("mode", 1) == 0){ radioGroup6.check(R.id.radio15); }
	        else if(prefs.getInt("mode", 1) == 1){ radioGroup6.check(R.id.radio16); }
	        else if(prefs.getInt("mode", 1) == 2){ radioGroup6.check(R.id.radio17); }
	        // The mapping is radio15 to 0, radio16 to 1 and radio17 to 2, with the stored "mode"
	        // read as 1 when absent.
	        radioGroup6.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	if(checkedId == R.id.radio15){
	            		prefs.edit().putInt("mode", 0).commit();
	                }else if(checkedId == R.id.radio16){
	                	prefs.edit().putInt("mode", 1).commit();
	                }else if(checkedId == R.id.radio17){
	                	prefs.edit().putInt("mode", 2).commit();
	                }
	            	prefs.edit().putBoolean("update", true).commit();
	            }
	        });
	        
	        // Here the listeners are already attached, so each control that reset actually changes
	        // fires its listener. That listener commits the same default value again, plus
	        // "update".
	        button1.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	try {
						reset();
					} catch (FileNotFoundException e) {}
		        	Toast.makeText(rootView.getContext(), getResources().getString(R.string.tab_settings_reset_settings), Toast.LENGTH_SHORT).show();
		        }
		    });
	        
	        return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		// Only request 1 with RESULT_OK is handled. A cancelled pick or any other request code
		// does nothing, so no file is written and "update" is left unchanged.
		switch(requestCode) { 
		    case 1:
		        if(resultCode == Activity.RESULT_OK){
		        	try {
		        	   final Uri imageUri = imageReturnedIntent.getData();
		        	   // A FileNotFoundException from openInputStream is an IOException, so it
		        	   // reaches the error toast below, as does a file that isn't a picture or
		        	   // can't be written.
		        	   final InputStream imageStream = rootView.getContext().getContentResolver().openInputStream(imageUri);
		        	   final Bitmap pictureBitmap = BitmapFactory.decodeStream(imageStream);
		        	   // The stream is closed before the null check, so it is released even when
		        	   // the content is not an image. It stays open if decoding throws.
		        	   imageStream.close();
		        	   if (pictureBitmap == null) throw new IOException("not a picture");

		        	   ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        	   // PNG is lossless, so compress ignores the quality value of 50. The whole
		        	   // encoded image is buffered in memory before anything is written to disk.
		        	   pictureBitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);

		        	   try{
		        	       // This is the same root-level path that reset deletes, so a new pick
		        	       // overwrites the previous background.
		        	       File file = new File(Environment.getExternalStorageDirectory(), "noiraude_background.png");
		        	       FileOutputStream outStream = new FileOutputStream(file);
		        	       outStream.write(stream.toByteArray());
		        	       outStream.close();
		        	   }catch (IOException e){
		        	       // Rethrowing sends the failure to the outer catch, which shows the
		        	       // error toast and skips the "update" commit below.
		        	       e.printStackTrace();
		        	       throw e;
		        	   }

		        	   // This is reached only after the file has been fully written and closed.
		        	   prefs.edit().putBoolean("update", true).commit();
		        	
		        	} catch (IOException e) {
		        		Toast.makeText(rootView.getContext(), getResources().getString(R.string.tab_settings_bg_error), Toast.LENGTH_SHORT).show();
		        	}
		        }
		}
	}
	
	/**
	 * Writes every default first, then deletes the background file, then moves the controls to
	 * match, and sets "update" last. The stored values agree with the read defaults in
	 * onCreateView except "size", which is stored as 5 while an absent key reads as 10.
	 */
	public void reset() throws FileNotFoundException{
		prefs.edit().putBoolean("touch", true).commit();
		prefs.edit().putBoolean("gravity", true).commit();
		prefs.edit().putInt("color", 1).commit();
		prefs.edit().putInt("number", 15).commit();
		prefs.edit().putFloat("velocity", 1f).commit();
		prefs.edit().putInt("size", 5).commit();
		prefs.edit().putInt("mode", 1).commit();
		prefs.edit().putBoolean("install", true).commit();
		prefs.edit().putBoolean("variance", true).commit();
		
		File file = new File(Environment.getExternalStorageDirectory(), "noiraude_background.png");
		// The boolean result is ignored, so a missing file is not treated as an error.
		file.delete();
		
		switch1.setChecked(true);
		switch2.setChecked(true);
		switch3.setChecked(true);
		radioGroup2.check(R.id.radio4);
		radioGroup4.check(R.id.radio10);
		radioGroup5.check(R.id.radio13);
		radioGroup6.check(R.id.radio16);
		// The label is reset as well as the preference, because the number buttons step from this
		// text.
		textView1.setText("15");
		
		// Committed after all the other writes, including those made by listeners fired by the
		// control changes above.
		prefs.edit().putBoolean("update", true).commit();
	}

}
