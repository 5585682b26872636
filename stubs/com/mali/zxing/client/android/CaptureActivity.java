// Stand-in for the camera barcode scanner, a device: the code is typed into one text field
// and confirmed with the keyboard's done action; Back leaves without a result.
package com.mali.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText code = new EditText(this);
		code.setSingleLine(true);
		code.setImeOptions(EditorInfo.IME_ACTION_DONE);
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", v.getText().toString()));
				finish();
				return true;
			}
		});
		setContentView(code);
	}
}
