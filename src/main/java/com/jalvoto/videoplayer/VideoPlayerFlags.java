/*
 * Keys of the intent extras VideoPlayer reads for the title text and for whether controls are
 * shown.
 */
package com.jalvoto.videoplayer;

public class VideoPlayerFlags {
	public static final String INTENT_VIDEO_TITLE 				= "player_video_title";
	public static final String INTENT_VIDEO_CONTROLLER_ENABLE 	= "player_video_controller_enable";
	
	public static void main(String[] args) {
	}
}
