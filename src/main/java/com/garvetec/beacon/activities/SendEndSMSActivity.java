package com.garvetec.beacon.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvetec.beacon.emitter.emitters.BaseEmitter;

import java.util.List;

/**
 * Started by Dispatcher, from the service, with the recipients under "shouldNotify". The picker
 * finishes this activity when it is dismissed.
 */
public class SendEndSMSActivity extends AppCompatActivity {
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<BaseEmitter.Recipient> recipients =
                (List<BaseEmitter.Recipient>) getIntent().getSerializableExtra("shouldNotify");
        SmsDialogHelper.showEntriesDialog(this, recipients, true);
    }
}
