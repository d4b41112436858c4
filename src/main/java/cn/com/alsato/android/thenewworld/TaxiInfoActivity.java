/*
 * Shows the taxi card layout and records that layout's id in the inherited currentId field.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;

public class TaxiInfoActivity extends TabMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.taxicard);
		currentId = R.layout.taxicard;
	}
}
