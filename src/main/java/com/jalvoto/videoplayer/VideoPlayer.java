/*
 * Activity that plays the video whose URI is the launching intent's data, full screen, with an
 * optional title bar and media controls chosen by intent extras keyed by VideoPlayerFlags. With no
 * usable URI, or on a playback error, it shows a dialog whose button finishes the activity. When a
 * title is shown, its bar is hidden and shown together with the media controller.
 */
package com.jalvoto.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayer extends Activity{
	private LinearLayout ln_title_container;
	private TextView lb_title;
	private VideoView videoView;
	private Uri pathUri;
	private MediaController mediaController;
	
	/**
	 * Shared by the missing-URI path and the error listener; dismissing it through its button
	 * closes the player.
	 */
	private void getMissingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayer.this);
		
		builder.setTitle(R.string.missing_title);
		builder.setMessage(R.string.missing_uri);
		builder.setPositiveButton(R.string.missing_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * False for a null URI or one whose path is null or empty.
	 */
	private boolean isHasString(Uri uri){
		if(uri == null) return false;
		return isHasString(uri.getPath());
	}
	
	private boolean isHasString(String str){
		// True only for a non-null string with at least one character.
		if(str == null || str.equalsIgnoreCase("") || str.length() <= 0) return false;
		return true;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.videoplayer_layout);
	    
	    Intent iIntentVideoPlayer = getIntent();
	    pathUri = iIntentVideoPlayer.getData();
	    
	    Log.d(VideoPlayer.class.getName(), String.valueOf(pathUri));
	    
	    if(isHasString(pathUri)){
	    	String sVideoTitle = iIntentVideoPlayer.getStringExtra(VideoPlayerFlags.INTENT_VIDEO_TITLE);
	    	// Controls are on unless the extra is explicitly false.
	    	boolean bVideoControllerEnabled = iIntentVideoPlayer.getBooleanExtra(VideoPlayerFlags.INTENT_VIDEO_CONTROLLER_ENABLE, true);
	    	
	    	// The title container is looked up only when a title is given, so without a title it
	    	// stays null and the controller overrides leave visibility alone.
	    	if(isHasString(sVideoTitle)){
	    		ln_title_container = (LinearLayout) findViewById(R.id.title_container);
	    		lb_title = (TextView) findViewById(R.id.title);
	    		
	    		lb_title.setText(sVideoTitle);
	    	}
	    	
	    	// Forces full screen after the layout is set.
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	
	    	videoView = (VideoView) findViewById(R.id.surface_view);
		    videoView.setVideoURI(pathUri);
		    videoView.requestFocus();
		    
		    if(bVideoControllerEnabled){
			    // Anonymous subclass so the title bar appears and disappears in step with the
			    // playback controls.
			    mediaController = new MediaController(this){
					@Override
					public void hide() {
						super.hide();
						if(ln_title_container != null){
							ln_title_container.setVisibility(LinearLayout.GONE);
						}
					}
					
					@Override
					public void show() {
						if(ln_title_container != null){
							ln_title_container.setVisibility(LinearLayout.VISIBLE);
						}
						super.show();
					}
				};
				videoView.setMediaController(mediaController);
		    }
		    
		    // Returning true marks the error as handled, so VideoView does not go on to call a
		    // completion listener.
		    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d(VideoPlayer.class.getName(), "onError");
					
					getMissingDialog();
					
					return true;
				}
			});
		    
		    videoView.start();
	    }else{
	    	getMissingDialog();
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Back always finishes the activity.
		finish();
	}
}
