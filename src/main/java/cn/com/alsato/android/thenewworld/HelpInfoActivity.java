/*
 * Shows the help screen layout when the activity is created.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;

public class HelpInfoActivity extends SpecActivity{
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_info);
    }
}
