/*
 * Shows a scan result: the "result" text and, if bytes are given, the "barcode_bitmap" image,
 * sized from the "width" and "height" extras.
 */
package com.bluetooth.lock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

public class ResultActivity extends Activity {
	private ImageView resultImage;
	private TextView resultText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		Bundle extras = getIntent().getExtras();

		resultImage = findViewById(R.id.result_image);
		resultText = findViewById(R.id.result_text);

		if (extras != null) {
			// Missing keys read as 0, which gives the image a zero-size layout.
			int width = extras.getInt("width");
			int height = extras.getInt("height");
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, height);
			// dp values are turned into pixels for this screen; at density 2.0, 30dp becomes 60px
			// and 20dp becomes 40px.
			float topMargin = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());
			float sideMargin = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
			lps.topMargin = (int) topMargin;
			lps.leftMargin = (int) sideMargin;
			lps.rightMargin = (int) sideMargin;
			resultImage.setLayoutParams(lps);
			String result = extras.getString("result");
			resultText.setText(result);

			byte[] b = extras.getByteArray("barcode_bitmap");
			Bitmap bitmap = null;
			// Without bitmap bytes, null is set and the image view shows nothing.
			if (b != null) {
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, null);
				// The decoded bitmap is copied into a mutable RGB_565 bitmap before display.
				bitmap = bitmap.copy( Bitmap.Config.RGB_565, true);
			}
			resultImage.setImageBitmap(bitmap);
		}
	}
}
