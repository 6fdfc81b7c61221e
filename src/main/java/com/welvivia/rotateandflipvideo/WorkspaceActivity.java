/*
 * Lets the user pick one flip or rotation for a video and then starts the transcode. onCreate
 * reads the input path from the launching intent and calls populateDetailAndThumbnail. That method
 * probes the video with FFmpeg, parses its duration and size into a VideoDetail, and then extracts
 * one PNG frame at a random second. Only after that frame is written do populateUI and
 * populateScroll build the cover, the start button and the icon strip. Each icon calls
 * clickButton, which replaces cmdArray with the FFmpeg command for its transform. The start button
 * passes cmdArray, the output path and the VideoDetail to ProcessingActivity.
 */
package com.welvivia.rotateandflipvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkspaceActivity extends Activity {

	/**
	 * Taken from MyApplication in populateDetailAndThumbnail and only checked for null here; the
	 * commands themselves run through ProcessCommand.
	 */
	FFmpeg ffmpeg;
	int screenWidth;
	int screenHeight;
	String outputVidAddress;
	String inputVidAddress;
	String inputAudioAddress;
	long t1;
	InterstitialAd mInterstitialAd;
	private static final int SELECT_VIDEO = 5;
	private static final int SELECT_AUDIO = 6;
	/**
	 * Fixed path in the app cache directory: the frame extraction writes it and the cover image
	 * reads it.
	 */
	String thumbnailAddress;
	private VideoDetail videoDetail;
	/**
	 * Complete FFmpeg argument list whose first element is the binary path from FileUtils;
	 * clickButton replaces it as a whole, and the start button sends it on.
	 */
	private String[] cmdArray;
	/**
	 * One slot per transform icon, in strip order, filled by populateScroll.
	 */
	private ImageView[] ivArray;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	ProgressDialog progressDialog;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workspace);
		
		ivArray = new ImageView[8];
		AdView mAdView = findViewById(R.id.adViewMain);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","hflip","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
		// Must be set before populateDetailAndThumbnail, because the probe and thumbnail commands
		// read this field when they are built.
		inputVidAddress=getIntent().getStringExtra("inputVidAddress");
		// A disk cache of size 1, together with cacheOnDisk(false) below, keeps the loader from
		// keeping copies of input_hd.png, whose name is the same for every video.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).diskCacheSize(1).build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		videoDetail=new VideoDetail();
		displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(false).build();
		thumbnailAddress=getApplicationContext().getCacheDir()+"/input_hd.png";
		// Removing the old file means any file at this path was written by the extraction started
		// in this activity.
		if(new File(thumbnailAddress).exists())
		{
			new File(thumbnailAddress).delete();
		}
		
		populateDetailAndThumbnail();
		
		
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_id));
		// The listener shows the ad as soon as it loads, so calling requestNewInterstitial is
		// enough to display it.
		mInterstitialAd.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mInterstitialAd.show();
			}

			
		});
		
	}
	
	
	/**
	 * Only starts the load; the listener set in onCreate does the showing.
	 */
	public void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Runs only from the thumbnail success callback, so the cover file exists by then. It must run
	 * before populateScroll, which sizes its icons from the screenWidth set here.
	 */
	@SuppressLint("NewApi")
	private void populateUI()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// The yyyyMMdd_HHmmss stamp gives each output file a new name for each second, so earlier
		// results are not overwritten.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
		.format(new Date());
		// mkdirs creates the folder and any missing parents before FFmpeg writes into it.
		if(!new File(Environment.getExternalStorageDirectory()+"/Rotate and flip").exists())
		{
			new File(Environment.getExternalStorageDirectory()+"/Rotate and flip").mkdirs();
		}
		outputVidAddress=Environment.getExternalStorageDirectory()+"/Rotate and flip"+File.separator+"Rotate and flip_"+timeStamp+".mp4";
		ImageView cover = findViewById(R.id.cover_container);
		// The cover fills the height left after the banner and a strip of screenWidth/8. For
		// example, a 1080x1920 screen with a 150 px banner gives 1920 - 150 - 135 = 1635 px.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenHeight-AdSize.SMART_BANNER.getHeightInPixels(getApplicationContext())-(screenWidth/8));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imageLoader.displayImage("file://" + getApplicationContext().getCacheDir() + "/input_hd.png", cover, displayOptions);
			cover.setLayoutParams(params);
			Button start=findViewById(R.id.button_start);
			start.setPadding(50, 50, 50, 50);
			start.setVisibility(View.VISIBLE);
			params=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			start.setLayoutParams(params);
			start.setText("Click to flip Horizontally");
			// default command: horizontal flip, now that input and output paths are known
			clickButton(-2);
		// Each tap sends whatever cmdArray the last clickButton call built.
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				requestNewInterstitial();
				Intent i=new Intent(getApplicationContext(), ProcessingActivity.class);
				Bundle b=new Bundle();
				b.putStringArray("cmdArray", cmdArray);
				b.putString("outputVidAddress", outputVidAddress);
				// VideoDetail travels as a Serializable, so ProcessingActivity receives the
				// duration and size parsed here.
				b.putSerializable("videoDetail", videoDetail);
				i.putExtras(b);
				startActivity(i);
				// Finishing removes this screen from the back stack, so going back from
				// ProcessingActivity does not return here.
				finish();

			}
		});
		
		
	}
	/**
	 * Chains two FFmpeg runs: a probe whose log fills videoDetail, then a one-frame extraction
	 * whose success builds the UI. Nothing is shown until both have finished.
	 */
	private void populateDetailAndThumbnail()
	{
		/*-------------------------check if FFmpeg instance available or not-------------------------------*/

		if(ffmpeg==null)
		{
			ffmpeg=((MyApplication)getApplicationContext()).getFfmpegInstance();
		}
		
		// With no instance the activity closes, and none of the callbacks below are ever created.
		if(ffmpeg==null)
		{
			Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{

			// Success callback of the frame extraction; populateUI comes first because
			// populateScroll depends on the screen size it sets.
			ProcessCommand.ProcessResult prThumb=new ProcessCommand.ProcessResult() {

				@Override
				public void process(String msg) {
					populateUI();
					populateScroll();
				}
			};
			ProcessCommand.ProcessResult prDetail=new ProcessCommand.ProcessResult() {

				@Override
				public void process(String message) {
					// Hours, minutes and seconds are taken from the log, with optional hundredths.
					// For example, "Duration: 00:01:05.50" gives 0*3600 + 1*60 + 5.5 = 65.5 s.
					Pattern pattern=Pattern.compile("Duration: (\\d\\d):(\\d\\d):(\\d\\d(\\.\\d\\d)?)");					
					Matcher matcher=pattern.matcher(message);

					if(matcher.find())
					{
						videoDetail.setDuration((Double.parseDouble(matcher.group(1))*60*60)+(Double.parseDouble(matcher.group(2))*60)+(Double.parseDouble(matcher.group(3))));
					}				
					// The first WxH in the log where each side has at least two digits is used.
					// For example, "640x360" gives width 640, height 360 and aspect 1.777….
					pattern=Pattern.compile("(\\d{2,})x(\\d{2,})");					
					matcher=pattern.matcher(message);

					// If the log has no WxH, no frame is extracted, and populateUI and
					// populateScroll never run.
					if(matcher.find())
					{
						Log.i("Video dimentions = ", matcher.group(0));
						message=matcher.group(0);
						videoDetail.setWidth(Integer.parseInt(message.substring(0, message.indexOf("x"))));
						videoDetail.setHeight(Integer.parseInt(message.substring(message.indexOf("x")+1, message.length())));
						// The float cast avoids integer division: 640/360 would give 1 instead of
						// about 1.78.
						videoDetail.setAspect((float)videoDetail.getWidth()/videoDetail.getHeight());
						ProcessCommand pc=new ProcessCommand();
						Random ran=new Random();
						// The seek second runs from 1 to the whole-second duration. For example,
						// 125.5 s gives a bound of 125 and x in 1..125. A duration under 1 s, or
						// one not parsed (0), seeks to 0.
						int x=(int)videoDetail.getDuration()>0?ran.nextInt((int)videoDetail.getDuration())+1:0;
						
						// Putting -ss before -i seeks the input before decoding. -vframes 1 writes
						// a single frame, -an drops audio, and -y overwrites any earlier PNG.
						pc.cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-y","-ss",""+x,"-i",inputVidAddress,"-vframes","1","-vcodec","png","-an","-y",thumbnailAddress};
						pc.context=getApplicationContext();
						pc.progressDialog=progressDialog;
						pc.videoDetail=videoDetail;
						pc.activityContext=WorkspaceActivity.this;
						// Building the UI on success only means the cover is never loaded from a
						// file that was not written.
						pc.simpleExecuteOnSuccess(prThumb);
					}									

				}
			};
			ProcessCommand pc=new ProcessCommand();
			// With only an input and no output file, FFmpeg prints the stream information and
			// exits with an error. So prDetail is passed as the failure handler, and it parses the
			// message it receives.
			pc.cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress};
			pc.context=getApplicationContext();
			pc.progressDialog=progressDialog;
			pc.videoDetail=videoDetail;
			pc.activityContext=WorkspaceActivity.this;
			pc.simpleExecuteOnFailure(prDetail);
		}
	}
	private void populateScroll()
	{
		HorizontalScrollView scrollView=findViewById(R.id.horizontalScrollView1);
		// The strip height and each icon's side are screenWidth/6, with screenWidth/20 gaps: a
		// 1080 px wide screen gives 180 px icons and 54 px gaps.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenWidth/6);
		params.addRule(RelativeLayout.ABOVE,R.id.adViewMain);
		scrollView.setLayoutParams(params);
		LinearLayout ll=findViewById(R.id.scrollLayout);
		LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(screenWidth/6, screenWidth/6);
		// All eight icons share this single params1 object, so any change to it affects all of
		// them.
		params1.setMargins(screenWidth/20, 0, 0, 0);
		// Icon 0 sends code -2 (horizontal flip), the same code populateUI selects by default.
		ivArray[0]=new ImageView(getApplicationContext());
		ivArray[0].setImageResource(R.drawable.flip_horizontal);
		ivArray[0].setLayoutParams(params1);
		ivArray[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(-2);
			}
		});
		ll.addView(ivArray[0]);

		// Code -1 selects the vertical flip.
		ivArray[1]=new ImageView(getApplicationContext());
		ivArray[1].setImageResource(R.drawable.flip_vertical);
		ivArray[1].setLayoutParams(params1);
		ivArray[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(-1);
			}
		});
		ll.addView(ivArray[1]);

		// Icons 2 to 4 send negative angles, which give counter-clockwise turns in the FFmpeg
		// rotate filter.
		ivArray[2]=new ImageView(getApplicationContext());
		ivArray[2].setImageResource(R.drawable.ccw_90);
		ivArray[2].setLayoutParams(params1);
		ivArray[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(-90);
			}
		});
		ll.addView(ivArray[2]);

		ivArray[3]=new ImageView(getApplicationContext());
		ivArray[3].setImageResource(R.drawable.ccw_180);
		ivArray[3].setLayoutParams(params1);
		ivArray[3].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(-180);
			}
		});
		ll.addView(ivArray[3]);


		ivArray[4]=new ImageView(getApplicationContext());
		ivArray[4].setImageResource(R.drawable.ccw_270);
		ivArray[4].setLayoutParams(params1);
		ivArray[4].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(-270);
			}
		});
		ll.addView(ivArray[4]);

		// Icons 5 to 7 send positive angles, which give clockwise turns.
		ivArray[5]=new ImageView(getApplicationContext());
		ivArray[5].setImageResource(R.drawable.cw_90);
		ivArray[5].setLayoutParams(params1);
		ivArray[5].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(90);
			}
		});
		ll.addView(ivArray[5]);

		ivArray[6]=new ImageView(getApplicationContext());
		ivArray[6].setImageResource(R.drawable.cw_180);
		ivArray[6].setLayoutParams(params1);
		ivArray[6].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(180);
			}
		});
		ll.addView(ivArray[6]);

		ivArray[7]=new ImageView(getApplicationContext());
		ivArray[7].setImageResource(R.drawable.cw_270);
		ivArray[7].setLayoutParams(params1);
		ivArray[7].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickButton(270);
			}
		});
		ll.addView(ivArray[7]);
	}
	/**
	 * Codes -2 and -1 are the flips, and the ±90, ±180 and ±270 codes are rotations in degrees.
	 * Any other code matches no case, so cmdArray and the button text stay as they were. Each
	 * command reads inputVidAddress and outputVidAddress when it is built, so this must run after
	 * populateUI has set the output path.
	 */
	public void clickButton(int option)
	{
		
		Button start=findViewById(R.id.button_start);
		switch(option)
		{
		case -270:
			// For quarter turns, ow=ih:oh=iw swaps the output size so the turned frame is not
			// cropped; for example, 640x360 becomes 360x640.
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=-PI*3/2:ow=ih:oh=iw","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by -270 deg.");
			break;
		case -180:
			// A half turn keeps the original width and height, so no ow or oh is given.
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=-PI","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by -180 deg.");
			break;
		case -90:
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=-PI/2:ow=ih:oh=iw","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by -90 deg.");
			break;
		case -2:
			// All cases share the encode settings: libx264 with the ultrafast preset, -threads 0
			// so the encoder picks the count, audio copied without re-encoding, and yuv420p
			// pixels.
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","hflip","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to flip Horizontally");
			break;
		case -1:
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","vflip","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to flip Vertically");
			break;
		case 90:
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=PI/2:ow=ih:oh=iw","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by 90 deg.");
			break;
		case 180:
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=PI","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by 180 deg.");
			break;
		case 270:
			cmdArray=new String[]{FileUtils.getFFmpeg(getApplicationContext(), null),"-i",inputVidAddress,"-c:v","libx264","-preset","ultrafast","-threads","0","-filter_complex","rotate=PI*3/2:ow=ih:oh=iw","-c:a","copy","-pix_fmt","yuv420p",outputVidAddress};
			start.setText("Click to rotate by 270 deg.");
			break;
		}
		
	}
}
