/*
 * Copies the extras that WorkspaceActivity put in the intent into a ProcessCommand: cmdArray,
 * outputVidAddress and a serialized VideoDetail. The text view changes only on success; a failure
 * leaves it empty and ProcessCommand shows its toast.
 */
package com.welvivia.rotateandflipvideo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Runs the command that WorkspaceActivity chose and says where the new video was saved. */
public class ProcessingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_processing);
		Bundle b = getIntent().getExtras();
		final String outputVidAddress = b.getString("outputVidAddress");
		ProcessCommand pc = new ProcessCommand();
		pc.cmdArray = b.getStringArray("cmdArray");
		// This must be the application context, because ProcessCommand casts it to MyApplication;
		// the activity itself goes to activityContext so the dialog has a window.
		pc.context = getApplicationContext();
		pc.videoDetail = (VideoDetail) b.getSerializable("videoDetail");
		pc.activityContext = this;
		pc.simpleExecuteOnSuccess(new ProcessCommand.ProcessResult() {

			@Override
			public void process(String message) {
				((TextView) findViewById(R.id.text_output)).setText("Video saved at " + outputVidAddress);
			}
		});
	}
}
