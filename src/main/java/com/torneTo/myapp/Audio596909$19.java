package com.torneTo.myapp;

import android.widget.Toast;

    final class Audio596909$19 implements Runnable {
        final Audio596909 this$0;
        @Override
        public final void run() {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio596909$19(Audio596909 audio596909) {
            this.this$0 = audio596909;
        }
    }
